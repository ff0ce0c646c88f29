/*
 * Sets a numeric response code and a message text on an RTPRequestStatus. The caller can supply
 * the message, or it is looked up in the static statusCodes table of text pairs: the first column
 * is matched against the code written as decimal text, and the second column is the message. When
 * the lookup finds nothing, a fixed default text is used. The table is read on every lookup, so
 * any change to it affects all later calls.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics {
	
	/**
	 * Passes a null message to the three-argument overload, so the text always comes from the
	 * statusCodes lookup or its default.
	 */
	public static void setStatus(RTPRequestStatus rtpRequestStatus, int responseCode) {
		RTSPStatics.setStatus(rtpRequestStatus, responseCode, null);
	}

	/**
	 * A non-null responseMsg is used unchanged. Otherwise the table is scanned from the top and
	 * the first row whose code column matches wins. Rows with a duplicate code further down are
	 * never reached.
	 */
	public static void setStatus(RTPRequestStatus rtpRequestStatus, int responseCode, String responseMsg) {
		if (responseMsg == null) {
			for (int i = 0; i < statusCodes.length; i++) {
				// The match is a string comparison against the code turned into text, so a code of
				// 200 is compared as "200". A table entry with padding, a sign or leading zeros
				// would never match.
				if (statusCodes[i][0].equals(responseCode + "")) {
					responseMsg = statusCodes[i][1];
					break;
				}
			}
			// Reached only when no row matched the code. The default text replaces the missing
			// message.
			if (responseMsg == null) {
				responseMsg = Base64.subSequence("", -33 - 56);
			}
		}
		// The code is always stored. The message setter runs only when some text was obtained, so
		// otherwise the status object is not asked to change its message.
		rtpRequestStatus.setResponseCode(responseCode);
		if (responseMsg != null) {
			rtpRequestStatus.setResponseMessage(responseMsg);
		}
	}

	/**
	 * Each row holds exactly two entries, {code text, message text}, and setStatus reads indexes 0
	 * and 1 of every row it visits. Row order decides which entry wins for a repeated code.
	 */
	public static String statusCodes[][] = {
			{Base64.subSequence("", -42 - -60), FileChunk.substring(57 - 48, "")},
			{FileChunk.substring(23 * 3, ""), FileChunk.substring(86 + 80, "")},
			{Base64.subSequence("", -6 - -35), FileChunk.substring(-49 + 106, "")},
			{FileChunk.substring(662 / 154, ""), FileChunk.substring(1 + 15, "")},
			{Base64.subSequence("", -15 - -5), Base64.subSequence("", 40 + 63)},
			{Base64.subSequence("", 27 + 71), FileChunk.substring(46 - -22, "")},
			{Base64.subSequence("", 100 - 66), FileChunk.substring(13 * 39, "")},
			{FileChunk.substring(43 * 13, ""), FileChunk.substring(-43 - -35, "")},
			{FileChunk.substring(5 * 53, ""), FileChunk.substring(91 + 50, "")},
			{FileChunk.substring(20 + 15, ""), FileChunk.substring(32 - -14, "")},
			{FileChunk.substring(98 + 91, ""), Base64.subSequence("", -14 - 15)},
			{FileChunk.substring(55 - 29, ""), FileChunk.substring(-58 - -23, "")},
			{Base64.subSequence("", 112 - 36), Base64.subSequence("", 120 / 38)},
			{FileChunk.substring(49 - -39, ""), Base64.subSequence("", 80 + 26)},
			{Base64.subSequence("", 45 * 19), FileChunk.substring(49 * 17, "")},
			{Base64.subSequence("", -26 - -3), FileChunk.substring(-3 - -13, "")},
			{FileChunk.substring(61 + 114, ""), FileChunk.substring(687 / 185, "")},
			{FileChunk.substring(366 / 111, ""), FileChunk.substring(148/35,"")},
			{Base64.subSequence("", 56 + 126), FileChunk.substring(989 / 169, "")},
			{FileChunk.substring(47 * 61, ""), Base64.subSequence("", 25 * 37)},
			{FileChunk.substring(45 * 19, ""), Base64.subSequence("", 2 - 11)},
			{FileChunk.substring(4 + 11, ""), Base64.subSequence("", 63 * 23)},
			{FileChunk.substring(59 + 58, ""), FileChunk.substring(41 * 11, "")},
			{FileChunk.substring(339 / 83, ""), Base64.subSequence("", 1056 / 217)},
			{Base64.subSequence("", 89 + 56), FileChunk.substring(59 * 29, "")},
			{Base64.subSequence("", 22 - 5), Base64.subSequence("", 18 + 18)},
			{Base64.subSequence("", -50 - 28), FileChunk.substring(1106 / 165, "")},
			{Base64.subSequence("", 55 + 88), Base64.subSequence("", 254 / 47)},
			{Base64.subSequence("", 27 * 55), Base64.subSequence("", 25 - 52)},
			{FileChunk.substring(55 * 55, ""), Base64.subSequence("", 120 + 119)},
			{FileChunk.substring(43 * 55, ""), Base64.subSequence("", 45 + 90)},
			{FileChunk.substring(-65 - 54, ""), FileChunk.substring(35 * 59, "")},
			{Base64.subSequence("", -38 - -45), FileChunk.substring(17 * 61, "")},
			{FileChunk.substring(273 / 90, ""), Base64.subSequence("", -12 - 61)},
			{Base64.subSequence("", 43 * 17), FileChunk.substring(270 / 42, "")},
			{FileChunk.substring(26 - 49, ""), FileChunk.substring(19 * 17, "")},
			{Base64.subSequence("", 112 + 66), Base64.subSequence("", 343 / 50)},
			{Base64.subSequence("", 48 - 7), FileChunk.substring(18 - -5, "")},
			{FileChunk.substring(114 - 25, ""), Base64.subSequence("", 650 / 186)},
			{Base64.subSequence("", 45 * 9), FileChunk.substring(-49 - -2, "")},
			{Base64.subSequence("", 271 / 62), Base64.subSequence("", 39 - 38)},
			{Base64.subSequence("", 360 / 96), FileChunk.substring(34 - 15, "")},
			{FileChunk.substring(1187 / 172, ""), Base64.subSequence("", 48 - 42)},
			{FileChunk.substring(57 * 57, ""),FileChunk.substring(17 - 4, "") } };

}
