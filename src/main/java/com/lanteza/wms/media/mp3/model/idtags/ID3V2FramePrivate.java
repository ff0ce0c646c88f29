/*
 * Holds a body of a zero-terminated owner string followed by raw data that runs to the end of the
 * body. serializeBody writes the owner with serializeString and then the data; getBodySize mirrors
 * that, and deserializeBody reverses it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String owner = null;
	private byte[] data = null;

	public ID3V2FramePrivate(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FramePrivate()
	{
		super(FileChunk.substring(45 * 41, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] outputBuffer, int pos)
	{
		int out = 0;

		try
		{
			out += serializeString(owner, outputBuffer, pos + out);

			if (data != null)
			{
				System.arraycopy(data, 0, outputBuffer, pos + out, data.length);
				out += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 8 + 15) + e.toString());
		}

		return out;
	}

	@Override
	public void deserializeBody(byte[] inputBuffer, int pos, int endPos)
	{
		try
		{
			// If no zero byte ends the owner, both owner and data stay unchanged.
			String str = deserializeString(inputBuffer, pos, endPos);
			if (str != null)
			{
				owner = str;
				pos += str.length() + 1;

				int len = endPos - pos;
				if (len > 0)
				{
					// The remaining bytes are copied into a new array.
					data = new byte[len];
					System.arraycopy(inputBuffer, pos, data, 0, len);
					pos += len;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(844 / 254, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return serializeStringLen(owner) + (data == null ? 0 : data.length);
	}
}
