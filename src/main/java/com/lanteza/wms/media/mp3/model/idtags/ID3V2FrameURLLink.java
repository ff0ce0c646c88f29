/*
 * Reads and writes a URL-link frame body that holds only the URL's bytes, with no encoding byte or
 * terminator. getBodySize is just the URL's byte length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}
	
	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}
	
	public int serializeBody(byte[]bytes, int startpos)
	{
		int p = 0;
		try
		{
			if (url != null)
			{
				// No prefix byte comes before the URL, and a null URL writes nothing and returns
				// 0.
				byte b[] = url.getBytes(FileChunk.substring(54 + 112, ""));
				System.arraycopy(b, 0, bytes, startpos + p, b.length);
				p += b.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", -81 + 88) + e.toString());
		}
		return p;
	}
	
	public void deserializeBody(byte[] bytes, int startpos, int endpos)
	{
		try
		{
			int p = startpos;
			// The whole range from startpos to endpos becomes the URL; an empty range leaves the
			// previous URL in place.
			int sl = endpos-p;
			if (sl > 0)
			{
				url = BufferUtils.byteArrayToString(bytes, p, sl);
				p += sl;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(11 * 53, "") + e.toString());
		}
	}

	
	public int getBodySize()
	{
		// The URL's bytes are all that serializeBody writes, so they are the whole body size.
		return byteStringLen(this.url);
	}
	
	public String getURL() 
	{
		return this.url;
	}

	public void setURL(String val) 
	{
		this.url = val;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
