package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an AVC decoder configuration record (avcC): the sequence parameter set
 * and the picture parameter sets, NAL unit bytes without length or start code.
 */
public class H264CodecConfigParts
{
	public int nalLengthSize = 4;
	public byte[] sps = null;
	/**
	 * Every SPS of the record in order; sps is the first of them.
	 */
	public List<byte[]> spss = new ArrayList<byte[]>();
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H264CodecConfigParts()
	{
	}

	/**
	 * profile_idc, constraint flags and level_idc of the SPS as six hex digits (the SDP
	 * profile-level-id of RFC 6184); "" when there is no SPS.
	 */
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return "";
		// Skips the one byte NAL header: bytes 1 to 3 are profile_idc, constraint flags and
		// level_idc.
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	/**
	 * The parameter sets in Base64, comma separated, SPS first (the SDP sprop-parameter-sets of
	 * RFC 6184).
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer buf = new StringBuffer();
		if (sps != null)
			buf.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
		{
			// Commas go only between entries, so with no SPS the first PPS starts the string.
			if (buf.length() > 0)
				buf.append(',');
			buf.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return buf.toString();
	}
}
