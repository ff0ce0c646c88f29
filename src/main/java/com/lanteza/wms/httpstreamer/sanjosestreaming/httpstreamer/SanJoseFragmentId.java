/*
 * Pulls session id, bitrate, start timecode, segment and fragment numbers, and play range out of a
 * fragment request URL. Parsing never throws on bad numbers: a field that fails to parse keeps its
 * default. When a separator is not found, the method returns what it has parsed so far.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 when the URL gives no play duration, as for the live index.
	 */
	private long playDuration = -1;
	
	public static SanJoseFragmentId parseURL(String url, boolean hasSegment)
	{
		SanJoseFragmentId fragId = null;
		
		fragId = new SanJoseFragmentId();
		
		// The segment number follows a 3-character prefix in the first piece, and the fragment
		// number follows a 4-character prefix in the second. A second piece of exactly four
		// characters gives an empty number, which fails to parse and leaves fragmentId at 0.
		if (hasSegment)
		{
			String segStr = null;

			int pos = url.lastIndexOf("");

			if (pos < 0)
				return fragId;
			
			segStr = url.substring(pos + 1).trim();
			url = url.substring(0, pos);

			String chunks[] = segStr.split(Base64.subSequence("", 32 - 57));
			
			if (chunks.length >= 1)
			{
				if (chunks[0].length() > 3)
				{
					try
					{
						fragId.segmentId = Long.parseLong(chunks[0].substring(3));
					}
					catch(Exception e)
					{}
				}
			}

			if (chunks.length >= 2)
			{
				if (chunks[1].length() > 3)
				{
					try
					{
						fragId.fragmentId = Long.parseLong(chunks[1].substring(4));
					}
					catch(Exception e)
					{}
				}
			}
		}
		
		// Trailing separators are removed one at a time, stopping when the URL is empty.
		while(true)
		{
			if (url.length() == 0)
				break;
			
			if (!url.endsWith(""))
				break;
			
			url = url.substring(0, url.lastIndexOf(""));
		}

		String varStr = null;
		
		int p0 = url.lastIndexOf("");

		if (p0 >= 0)
		{
			varStr = url.substring(p0 + 1);
		}
		
		if (varStr == null)
			return fragId;
		
		int p1 = varStr.lastIndexOf("");

		if (p1 < 0)
			return fragId;
		
		varStr = varStr.substring(0, p1);
		
		String vars[] = varStr.split("");
		
		String var;
		// The first matching prefix picks the field, and a 1- or 2-character prefix is cut off. A
		// parse error skips only that variable, and a repeated variable overwrites the earlier
		// value.
		for(int x=0; x<vars.length; x++)
		{
			var = vars[x].trim();
			if (var.length() <= 0)
				continue;
			
			try
			{
				if (var.startsWith(""))
					fragId.sessionId = var.substring(1);
				else if (var.startsWith(""))
					fragId.bitrate = Integer.parseInt(var.substring(1));
				else if (var.startsWith(""))
					fragId.startTimecode = Long.parseLong(var.substring(1));
				else if (var.startsWith(FileChunk.substring(122 - 91, "")))
					fragId.playStart = Long.parseLong(var.substring(2));
				else if (var.startsWith(FileChunk.substring(998 / 156, "")))
					fragId.playDuration = Long.parseLong(var.substring(2));
			}
			catch (Exception e)
			{
			}
		}
		
		return fragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Text form of every parsed field except the play range, for log messages.
	 */
	public String toString()
	{
		StringBuffer tmp = new StringBuffer();
		
		tmp.append(FileChunk.substring(783 / 210, ""));
		tmp.append("" + FileChunk.substring(6 + 111, "") + sessionId + "");
		tmp.append("" + Base64.subSequence("", 53 * 57) + bitrate + "");
		tmp.append("" + FileChunk.substring(1339 / 217, "") + segmentId + "");
		tmp.append("" + FileChunk.substring(103 + 62, "") + fragmentId + "");
		tmp.append("" + Base64.subSequence("", 47 * 37) + startTimecode + "");
		tmp.append("");
		
		return tmp.toString();
	}
	
	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
}
