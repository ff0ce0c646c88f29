/*
 * Models a synchronized-text frame whose body holds an encoding byte, a 3-byte language, a
 * timestamp format byte, a content type byte, and then a run of descriptors, each a string
 * followed by a 4-byte timecode. serializeBody writes this layout, and getBodySize works out the
 * same length through getContentDescriptorsBodySize. deserializeBody rebuilds the header fields
 * and the descriptor list from a byte range. The descriptor list is one mutable list that the
 * getter and both add methods share.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;

	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

	/**
	 * Written as the first body byte.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = FileChunk.substring(1087 / 185, "");
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.subSequence("", 3 * 37), 0);
		language = Base64.subSequence("", 82 + 66);
	}

	public int serializeBody(byte[] bytes, int startpos)
	{
		int p = 0;
		try
		{
			bytes[startpos + p++] = (byte)(textEncoding & 0x0ff);

			// Exactly three bytes are copied, so a language shorter than three bytes makes this
			// throw; the exception is logged and serialization stops with the count reached.
			System.arraycopy(language.getBytes(), 0, bytes, startpos + p, 3);
			p += 3;

			bytes[startpos + p++] = (byte)(timeStampFormat & 0x0ff);
			bytes[startpos + p++] = (byte)(contentType & 0x0ff);

			// An empty list is written as a single zero byte, which matches the 1 counted by
			// getContentDescriptorsBodySize.
			if (this.contentDescriptors.size() > 0)
			{
				Iterator<ID3V2FrameSynchronizedTextDescriptor> i = this.contentDescriptors.iterator();
				while (i.hasNext())
				{
					ID3V2FrameSynchronizedTextDescriptor descriptor = i.next();
					// p advances by the count serializeString returns, and the 4-byte timecode
					// follows each string.
					int n = serializeString(descriptor.getValue(), bytes, startpos + p);
					p += n;

					long timecode = descriptor.getTimecode();
					BufferUtils.longToByteArray(timecode, bytes, startpos + p, 4);
					p += 4;
				}
			}
			else
				bytes[startpos + p++] = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 309 / 59) + e.toString());
		}
		return p;
	}

	/**
	 * Mirrors the descriptor loop in serializeBody so the computed size matches what is written.
	 * For two descriptors whose strings take 6 and 4 bytes, the result is 6+4 + 4+4 = 18.
	 */
	private final int getContentDescriptorsBodySize()
	{
		int n = 0;

		if (this.contentDescriptors.size() > 0)
		{
			Iterator<ID3V2FrameSynchronizedTextDescriptor> i = this.contentDescriptors.iterator();
			while (i.hasNext())
			{
				ID3V2FrameSynchronizedTextDescriptor descriptor = i.next();
				n += serializeStringLen(descriptor.getValue());
				n += 4;
			}
		}
		else
			n += 1;

		return n;
	}

	public void deserializeBody(byte[] bytes, int startpos, int endpos)
	{
		try
		{
			int p = startpos;
			if (p + 1 < endpos)
			{
				textEncoding = bytes[p++] & 0x0ff;
				if (p + 3 < endpos)
				{
					language = BufferUtils.byteArrayToString(bytes, p, 3);
					p += 3;
					if (p + 1 < endpos)
					{
						timeStampFormat = (byte)(bytes[p++] & 0x0ff);
						if (p + 1 < endpos)
						{
							contentType = (byte)(bytes[p++] & 0x0ff);
							// Clearing here stops a second deserialize from appending to
							// descriptors left over from an earlier read.
							this.contentDescriptors.clear();

							// The loop stops on a null string, an empty string, or fewer than 4
							// bytes left for a timecode, so a final string with no timecode is
							// dropped.
							while (true)
							{
								String s = deserializeString(bytes, p, endpos);
								if (s != null)
								{
									if (s.length() > 0)
									{
										// This skip counts one byte per character plus one
										// terminator byte.
										p += s.length() + 1;
										if (p + 4 <= endpos)
										{
											long timecode = BufferUtils.byteArrayToLong(bytes, p, 4);
											p += 4;
											this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, s));
										}
										else
											break;
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 113 + 114) + e.toString());
		}
	}

	public int getBodySize()
	{
		// The 6 is encoding (1), language (3), timestamp format (1) and content type (1). With no
		// descriptors the total is 6 + 1 = 7.
		return 6 + getContentDescriptorsBodySize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int val)
	{
		this.textEncoding = val;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String val)
	{
		this.language = val;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte val)
	{
		this.timeStampFormat = val;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte val)
	{
		this.contentType = val;
	}

	/**
	 * This is the live list, so changes made through it alter what serializeBody writes and what
	 * getBodySize reports.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return this.contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor val)
	{
		this.contentDescriptors.add(val);
	}

	public void addContentDescriptor(long timecode, String val)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, val));
	}
}
