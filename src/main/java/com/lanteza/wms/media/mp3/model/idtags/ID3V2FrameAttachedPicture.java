/*
 * Models a picture frame whose body is a text-encoding byte, a MIME type string, a picture-type
 * byte, a description string and raw picture bytes. serializeBody writes these fields in that
 * order, and deserializeBody reads them back in the same order. getBodySize counts the same
 * fields. loadFile fills the picture bytes from disk and sets the MIME type by checking the file's
 * opening bytes. getMapIdStr folds the picture type into the key, so one frame set can hold one
 * picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	/**
	 * Values written as the single picture-type byte of the body.
	 */
	public static final int PICTURETYPE_OTHER						= 0x00;
	public static final int PICTURETYPE_FILEICON				= 0x01;
	public static final int PICTURETYPE_OTHERFILEICON		= 0x02;
	public static final int PICTURETYPE_COVERFRONT			= 0x03;
	public static final int PICTURETYPE_COVERBACK				= 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE	= 0x10;
	public static final int PICTURETYPE_ILLUSTRATION	= 0x12;
	public static final int PICTURETYPE_ARTISTLOGO	= 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO	= 0x14;
	
	public static final String MIMETYPES_JPEG					= "";
	public static final String MIMETYPES_PNG					= "";
	public static final String MIMETYPES_URL					= "";

	/**
	 * Written as the first body byte; deserializeBody replaces it with the stored byte.
	 */
	private int 	textEncoding = 3;

	/**
	 * mime type of the picture data
	 */
	private	String 	mimeType;

	private int		pictureType;
	
	private String	description;
	
	private	byte[]	pictureData;

	/**
	 * loadFile refuses files longer than this limit: 1024 * 1024 = 1,048,576 bytes. The field is
	 * public and non-final, so changing it affects all instances.
	 */
	public static long PICTUREMAXFILESIZE = (1024 * 1024);
	
	/**
	 * Starts with no picture data, so until data is set the body holds only the two single bytes
	 * and the two strings.
	 */
	public ID3V2FrameAttachedPicture(String idStr, int frameFlags)
	{
		super(idStr, frameFlags);
		mimeType = Base64.subSequence("", 55 * 7);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = ""; 
		pictureData  = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.subSequence("", 57 * 13), 0x0);
		mimeType = Base64.subSequence("", 25 * 19);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = ""; 
		pictureData  = null;
	}
	
	/**
	 * The destination must have getBodySize bytes free from offset; on an exception the method
	 * logs and returns the count reached so far.
	 */
	@Override
	public int serializeBody(byte[] destination, int offset)
	{		
		int bytesSaved = 0;
		try
		{
			// text encoding
			destination[offset+bytesSaved++] = (byte)(textEncoding & 0xFF); 
			// MIME type
			bytesSaved += serializeString(mimeType, destination, offset+bytesSaved);
			// picture type
			destination[offset+bytesSaved++] = (byte)(pictureType & 0xFF);
			// description
			bytesSaved += serializeString(description, destination, offset+bytesSaved);
			// Picture data
			if(pictureData != null)
			{
				// Copied raw with no terminator; its length is implied by the end of the frame
				// body.
				System.arraycopy(pictureData, 0, destination, offset+bytesSaved, pictureData.length);
				bytesSaved += pictureData.length;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 54 - -48) + e.toString());
		}
		return bytesSaved;
	}

	/**
	 * size is compared against the moving offset, so it acts as the end index within body rather
	 * than as a length from offset.
	 */
	@Override
	public void deserializeBody(byte[] body, int offset, int size)
	{
		try
		{
			// Needs at least two bytes left before reading; otherwise every field keeps its
			// previous value.
			if(offset+1 < size)
			{
				// Text encoding
				textEncoding = body[offset++] & 0xFF;
				// Mime type
				String value = deserializeString(body, offset, size);
				if(value != null)
				{
					mimeType = value;
					// Skips the string plus a one-byte terminator, counting one byte per
					// character: for mime type "abc" read from offset 1, the picture-type byte is
					// at 5.
					offset += (mimeType.length()+1);
					if(offset+1 < size)
					{
						// Picture type
						pictureType = (body[offset++] & 0xFF);
						// Description (null terminated string)
						value = deserializeString(body, offset, size);
						// If either string can't be read, the later fields keep their previous
						// values and no picture data is taken.
						if(value != null)
						{
							description = value;
							offset += (description.length()+1);
							// Everything after the description is picture data; for example, size
							// 20 with offset 7 here gives 13 bytes.
							int pictureDataSize = size-offset;
							if(pictureDataSize > 0)
							{
								pictureData = new byte[pictureDataSize];						
								// Picture data
								System.arraycopy(body, offset, pictureData, 0, pictureDataSize);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(648 / 197, "") + e.toString());
		}
	}
	
	@Override
	public String getMapIdStr()
	{
	  // Hex form of the picture type; for example, 19 (0x13) gives "13".
	  String ptStr = Integer.toHexString(pictureType);
	  if(ptStr.length()<2)
	  	ptStr = ""+ptStr;
		// Different picture types give different keys, so ID3Frames.putFrame keeps one frame per
		// type and replaces an earlier frame of the same type.
		return getIdStr()+Base64.subSequence("", 552 / 94)+ptStr;
	}

	@Override
	public int getBodySize()
	{		
		// Must stay in step with serializeBody field for field, so the reported size matches the
		// bytes actually written.
		return  1/*first byte for encoding*/+
						serializeStringLen(mimeType)+
						1/*picture type*/+
						serializeStringLen(description)+
						(this.pictureData == null?0:this.pictureData.length)/*Picture Data*/;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Stores the string's bytes in the platform default charset and leaves the MIME type
	 * unchanged.
	 */
	public void setPictureDataAsURL(String pictureDataUrl)
	{
		this.pictureData = pictureDataUrl.getBytes();
	}
	
	/**
	 * Returns true only for an existing file within PICTUREMAXFILESIZE, longer than 16 bytes, and
	 * recognised as PNG or JPEG; in every other case the frame is left unchanged and the reason is
	 * logged.
	 */
	public boolean loadFile(File file)
	{
		boolean retValue = false;
		
		RandomAccessFile raf = null;
		try
		{
			if(file.exists() == false)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence("", 61 * 19)+file.getAbsolutePath()+"");
			}
			else if(file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.substring(1156 / 250, "")+file.getAbsolutePath()+FileChunk.substring(477 / 119, "")+file.length()+Base64.subSequence("", 40 - 24)+PICTUREMAXFILESIZE);
			}
			else
			{
				// The size check above keeps this int cast in range.
				byte data[] = new byte[(int)file.length()];
				raf = new WowzaRandomAccessFile(file,"");
				raf.readFully(data);
				// raf is cleared after closing, so the cleanup below closes it only when readFully
				// threw.
				raf.close();raf = null;
				
				// The checks read up to index 9 and the failure log dumps the first 16 bytes, so
				// shorter files are rejected.
				if(data.length > 16)
				{
					// PNG  header check
					retValue = true;
					// A PNG signature has "PNG" at bytes 1 to 3, and a JFIF JPEG has "JFIF" at
					// bytes 6 to 9.
					if(data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
						mimeType = Base64.subSequence("", 11 + 104);
					// JPEG header check
					else if(data[6] == 'J' && data[7] == 'F' && data[8] == 'I' && data[9] == 'F')
						mimeType = FileChunk.substring(51 - -59, "");
					else
						retValue = false;
					// Store the data
					if(retValue)
					{
						// The array is stored as it is, so the frame keeps the bytes just read.
						pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.substring(88 + 20, "")+file.getAbsolutePath()+FileChunk.substring(1133 / 174, "")+mimeType+Base64.subSequence("", 24 - 14)+pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence("", 60 - 62)+file.getAbsolutePath()+FileChunk.substring(55 * 45, "")+BufferUtils.encodeHexString(data, 0, 16));
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.substring(16 + 118, "")+file.getAbsolutePath()+FileChunk.substring(54 - -58, "")+file.length());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", -31 - -4) + e.toString());
		}
		
		try
		{
			// Closes the file if an exception left it open.
			if(raf != null)
				raf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 74 + 114) + e.toString());
		}
		return retValue;
	}

}
