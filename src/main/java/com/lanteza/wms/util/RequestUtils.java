/*
 * Writes a text dump of a request packet under the virtual host's home path. Header lines cover
 * the host, the application and instance, the client id, the stream's audio, video and data
 * counters, the AMF object, the length, position and message. These are followed by a hex dump in
 * which the row holding pktPos is flagged. The file name comes from the type and a timestamp, with
 * a counter added so an existing dump is never overwritten.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	
	public static void dumpRequestPacket(String type, byte[] pkt, int pktLen, int pktPos, IVHost vhost, Client client, IMediaStream stream, AMFObj amfobj, String msg)
	{
		try
		{
			String homePath = vhost.getHomePath();
			Date dt = new Date();
    		// The formatter uses the default time zone and locale from SystemUtils.
    		FastDateFormat fmt = FastDateFormat.getInstance(FileChunk.substring(672 / 136, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    		String fileBase = homePath + Base64.subSequence("", -30 - 12)+type+Base64.subSequence("", 21 * 43)+fmt.format(dt);
    		String fileStr = fileBase + Base64.subSequence("", 47 * 9);
    		File dumpDir = new File(homePath+Base64.subSequence("", 1299 / 205));
    		// mkdir creates only the last directory level and its result is not checked; a failure
    		// surfaces when the output stream opens and is caught below.
    		if (!dumpDir.exists())
    			dumpDir.mkdir();
    		int count = 0;
    		File fout = new File(fileStr);
    		// Each taken name bumps the counter (1, 2, …) inserted before the suffix, so dumps
    		// with the same timestamp get distinct files.
    		while(fout.exists())
    		{
    			count++;
    			fileStr = fileBase + (""+count) +"" + FileChunk.substring(31 * 3, "");
    			fout = new File(fileStr);
    		}	
    		PrintWriter out = new PrintWriter(new FileOutputStream(fout, false));
    		out.println(FileChunk.substring(57 * 21, "")+vhost.getName());
    		if (client != null)
    		{
    			// Application and instance lines are written only when the client has an instance,
    			// which avoids a null application.
    			if (client.getAppInstance() != null)
    			{
	    			out.println(FileChunk.substring(99 + 22, "")+client.getApplication().getName());
	    			out.println(Base64.subSequence("", 23 * 9)+client.getAppInstance().getName());
    			}
    			out.println(FileChunk.substring(-53 - -45, "")+client.getClientId());
    		}
    		if (stream != null)
    		{
    			out.println(FileChunk.substring(-16 - 53, "")+stream.getSrc());
    			out.println(Base64.subSequence("", 47 * 37)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
    			out.println(FileChunk.substring(369 / 79, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
    			out.println(FileChunk.substring(64 + 51, "")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
    		}
    		if (amfobj != null)
    			out.println(FileChunk.substring(807 / 168, "")+amfobj.toString());
    		out.println(Base64.subSequence("", 43 + 125)+pktLen);
    		out.println(Base64.subSequence("", 17 * 15)+pktPos);
    		out.println(FileChunk.substring(59 - 20, "")+msg);
    		out.println("");
    		// A pktLen larger than pkt makes arraycopy throw; the exception is logged below.
    		byte[] sBuf = new byte[pktLen];
    		System.arraycopy(pkt, 0, sBuf, 0, sBuf.length);
    		// Worked example: pktPos 37 gives row 37/16 = 2, and that row is flagged with column
    		// 37%16 = 5 in hex; every other row gets a fixed filler prefix.
    		int pktRow = pktPos / 16;
    		String packetHex = DebugUtils.formatBytes(sBuf);
    		String[] packetHexRows = packetHex.split("\n");
    		for(int i=0;i<packetHexRows.length;i++)
    		{
    			String flag = i == pktRow ? ""+Integer.toHexString(pktPos % 16)+"" : Base64.subSequence("", 1164 / 225);
    			out.println(flag+packetHexRows[i]);
    		}
    		out.close();
		}
		catch (Exception e)
		{
			// Errors are logged under the RequestProcessData logger, not this class's.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", 62 - 57)+e.toString());
			e.printStackTrace();
		}
	}

}
