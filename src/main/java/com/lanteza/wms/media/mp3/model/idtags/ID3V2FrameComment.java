/*
 * Holds a comment-style body of a lead encoding byte, a zero-terminated description and a value
 * that runs to the end of the body; deserializeFrame creates it for three ids. serializeBody and
 * getBodySize follow the same layout: 1 byte, then the description with its terminator, then the
 * value bytes without a terminator. Reading switches to two-byte terminators for the UTF-16
 * encodings.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Text encoding lead byte: $00 - ISO-8859-1 [ISO-8859-1]. $01 - UTF-16 [UTF-16] encoded Unicode [UNICODE] with BOM. All strings in the same frame SHALL have the
	 * same byteorder. Terminated with $00 00. $02 - UTF-16BE [UTF-16] encoded Unicode [UNICODE] without BOM. Terminated with $00 00. $03 - UTF-8
	 * [UTF-8] encoded Unicode [UNICODE]. Terminated with $00.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(Base64.subSequence("", 11 * 55), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] outputBuffer, int pos)
	{
		int out = 0;
		try
		{
			// Only the low 8 bits of textEncoding are written; both strings are encoded with the
			// charset fixed in this method.
			outputBuffer[pos + out] = (byte) (textEncoding & 0xFF);
			out++;

			out += serializeString(description, outputBuffer, pos + out);

			// The value has no terminator, because its length is implied by the body size in the
			// header.
			if (value != null)
			{
				byte[] bs = value.getBytes(Base64.subSequence("", 119 - 98));
				System.arraycopy(bs, 0, outputBuffer, pos + out, bs.length);
				out += bs.length;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(93 - 6, "") + e.toString());
		}

		return out;
	}

	@Override
	public void deserializeBody(byte[] inputBuffer, int pos, int endPos)
	{
		try
		{
			// At least 2 bytes are required; with fewer, every field keeps its current value.
			if (pos + 1 < endPos)
			{
				textEncoding = inputBuffer[pos] & 0xFF;
				pos++;

				// UTF-16 strings end with a double zero on a character boundary
				String charset = (textEncoding == TEXTENCODING_UTF16) ? "UTF-16" : (textEncoding == TEXTENCODING_UTF16BE) ? "UTF-16BE" : null;
				int strLen = 0;
				// Steps 2 bytes at a time until a 00 00 pair on a character boundary. For example,
				// UTF-16BE bytes 00 41 00 00 stop at strLen 2, which decodes to "A".
				while (charset != null && pos + strLen + 1 < endPos && (inputBuffer[pos + strLen] != 0 || inputBuffer[pos + strLen + 1] != 0))
					strLen += 2;

				// With no terminator found, the result is null and only textEncoding changes.
				String str = (charset == null) ? deserializeString(inputBuffer, pos, endPos) : (pos + strLen + 1 < endPos) ? new String(inputBuffer, pos, strLen, charset) : null;
				if (str != null)
				{
					description = str;
					// Skips the terminator, which is one byte on the single-byte path and two for
					// UTF-16.
					pos += (charset == null) ? str.length() + 1 : strLen + 2;

					// An empty remainder leaves value as it was.
					int len = endPos - pos;
					if (len > 0)
					{
						value = (charset == null) ? BufferUtils.byteArrayToString(inputBuffer, pos, len) : new String(inputBuffer, pos, len, charset);
						pos += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 100 + 55) + e.toString());
		}

	}

	@Override
	public int getBodySize()
	{
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}
