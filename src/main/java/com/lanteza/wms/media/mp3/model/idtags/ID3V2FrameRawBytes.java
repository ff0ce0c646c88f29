/*
 * Keeps a frame body as unparsed bytes; deserializeFrame uses it for ids that no other subclass
 * handles, so such frames are written back with the same bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameRawBytes(String frameId)
	{
		super(frameId, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] outputBuffer, int pos)
	{
		int out = 0;

		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, outputBuffer, pos + out, data.length);
				out += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 51 * 33) + e.toString());
		}

		return out;
	}

	@Override
	public void deserializeBody(byte[] inputBuffer, int pos, int endPos)
	{
		// An empty body leaves data null, so getBodySize returns 0. This method has no catch, so a
		// bad range throws up to deserializeFrame, where it is logged.
		if (pos < endPos)
		{
			int len = endPos - pos;
			data = new byte[len];
			System.arraycopy(inputBuffer, pos, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		return data == null ? 0 : data.length;
	}
}
