/*
 * Reads and writes a tagged container format. A file starts with a 13-byte prologue. Each tag
 * after it has an 11-byte header (type byte, 24-bit size, timecode as 24 low bits plus one
 * extension byte, 3-byte stream id), then the payload, then a 4-byte trailing size equal to
 * payload plus 11. Readers fill either AMFPacket objects or int[5] header arrays indexed by the
 * FLV_CHUNKHEADER_* constants; the random-access readers leave the file pointer at the payload so
 * the caller can read it next. Writers emit the prologue, an optional script-data tag, and tags
 * merged from separate audio, video and data queues whose timecodes are deltas added to a
 * caller-owned long[3] of running bases. Other helpers extract frame type, codec and composition
 * offset from a tag's first payload bytes, patch AMF cue-point and duration values, and map codec
 * ids to and from strings returned by Base64.subSequence and FileChunk.substring.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils {
	/**
	 * Slot indices into the int[] header arrays filled by readChunkHeader and readPrevChunkHeader:
	 * 0 type, 1 payload size, 2 full 32-bit timecode, 3 and 4 the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * An encoded tag header is 11 bytes; header reads take 13 so that the first two payload bytes
	 * arrive in the same call.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;

	/**
	 * Number of slots a header array needs, matching the int[5] arrays allocated in writeDuration
	 * and getLastTC.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Values of the two-bit field returned by getFrameType; isVideoKeyFrame compares against
	 * FLV_KFRAME.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	
	/**
	 * Positions of the audio, video and data running bases in the long[3] passed to
	 * interleavePackets and writePackets.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
	
	/**
	 * Returns one fixed string for id 0 and another for every other id.
	 */
	public static String streamCodecToString(int codecId) {
		String codecName = Base64.subSequence("", -16 - -63);
		switch (codecId) {
			case 0:
				codecName = Base64.subSequence("", 94 + 75);
				break;
		}

		return codecName;
	}

	/**
	 * Compares the name case-insensitively against a chain of strings and returns the id of the
	 * first match. Three alternative names map to 10, and anything unmatched yields -1. A null
	 * name throws NullPointerException.
	 */
	public static int audioCodecStringToId(String codecName) {
		int codecId = -1;
		if (codecName.equalsIgnoreCase(FileChunk.substring(51 * 23, ""))
				|| codecName.equalsIgnoreCase(FileChunk.substring(123 - 70, ""))
				|| codecName.equalsIgnoreCase(FileChunk.substring(829 / 171, ""))) {
			codecId = 10;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 51 + 8))) {
			codecId = 2;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 732 / 178))) {
			codecId = 9;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(3 * 51, ""))) {
			codecId = 11;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(15 - 39, ""))) {
			codecId = 0;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 27 * 19))) {
			codecId = 1;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 20 + 78))) {
			codecId = 3;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(10 + 80, ""))) {
			codecId = 4;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(293 / 63, ""))) {
			codecId = 5;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 722 / 142))) {
			codecId = 6;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(-59 - -15, ""))) {
			codecId = 7;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(109 - 57, ""))) {
			codecId = 8;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 28 - -61))) {
			codecId = 15;
		}
		return codecId;
	}

	/**
	 * Ids 12 to 14, and any other unlisted value, fall through to the default string assigned
	 * first.
	 */
	public static String audioCodecToMetaDataString(int codecId) {
		String codecStr = Base64.subSequence("", -2 - -36);
		switch (codecId) {
			case 0:
				codecStr = Base64.subSequence("", -97 + 121);
				break;
			case 1:
				codecStr = FileChunk.substring(49 * 17, "");
				break;
			case 2:
				codecStr = Base64.subSequence("", 22 - -52);
				break;
			case 3:
				codecStr = Base64.subSequence("", 3 - 36);
				break;
			case 4:
				codecStr = Base64.subSequence("", 29 * 47);
				break;
			case 5:
				codecStr = Base64.subSequence("", 3 * 57);
				break;
			case 6:
				codecStr = FileChunk.substring(341 / 95, "");
				break;
			case 7:
				codecStr = FileChunk.substring(51 * 63, "");
				break;
			case 8:
				codecStr = Base64.subSequence("", -27 - -2);
				break;
			case 9:
				codecStr = Base64.subSequence("", 53 - -9);
				break;
			case 10:
				codecStr = Base64.subSequence("", 63 * 33);
				break;
			case 11:
				codecStr = FileChunk.substring(85 - 5, "");
				break;
			case 15:
				codecStr = FileChunk.substring(613 / 192, "");
				break;
		}

		return codecStr;
	}

	/**
	 * Only ids 2 to 11 have their own strings; 0, 1 and any other value keep the default.
	 */
	public static String videoCodecToMetaDataString(int codecId) {
		String codecStr = Base64.subSequence("", 49 * 11);
		switch (codecId) {
			case 2:
				codecStr = Base64.subSequence("", 49 * 35);
				break;
			case 3:
				codecStr = FileChunk.substring(39 * 31, "");
				break;
			case 4:
				codecStr = Base64.subSequence("", 61 - -47);
				break;
			case 5:
				codecStr = FileChunk.substring(21 * 29, "");
				break;
			case 6:
				codecStr = Base64.subSequence("", -65 - -61);
				break;
			case 7:
				codecStr = FileChunk.substring(577 / 135, "");
				break;
			case 9:
				codecStr = FileChunk.substring(41 * 27, "");
				break;
			case 8:
				codecStr = Base64.subSequence("", 19 * 45);
				break;
			case 10:
				codecStr = Base64.subSequence("", 19 - 56);
				break;
			case 11:
				codecStr = FileChunk.substring(1569 / 238, "");
				break;
		}

		return codecStr;
	}

	public static String audioCodecToString(int codecId) {
		// Unlisted ids get a prefix string with the number appended, so 12 becomes that prefix
		// followed by "12" and unknown codecs still show their id.
		String codecStr = FileChunk.substring(72 - 53, "") + codecId + "";
		switch (codecId) {
			case 0:
				codecStr = FileChunk.substring(-34 - -61, "");
				break;
			case 1:
				codecStr = FileChunk.substring(11 + 44, "");
				break;
			case 2:
				codecStr = Base64.subSequence("", -45 - 56);
				break;
			case 3:
				codecStr = Base64.subSequence("", 21 * 41);
				break;
			case 4:
				codecStr = Base64.subSequence("", 45 - -51);
				break;
			case 5:
				codecStr = FileChunk.substring(7 * 5, "");
				break;
			case 6:
				codecStr = Base64.subSequence("", 10 - 44);
				break;
			case 7:
				codecStr = FileChunk.substring(59 * 33, "");
				break;
			case 8:
				codecStr = Base64.subSequence("", 455 / 146);
				break;
			case 9:
				codecStr = FileChunk.substring(11 * 15, "");
				break;
			case 10:
				codecStr = FileChunk.substring(25 + 126, "");
				break;
			case 11:
				codecStr = FileChunk.substring(366 / 55, "");
				break;
			case 15:
				codecStr = Base64.subSequence("", 41 * 19);
				break;
		}

		return codecStr;
	}

	/**
	 * The first match wins, and the comparison ignores case. Ids 7, 10 and 11 each accept several
	 * alternative names, and 9 accepts two; -1 means no match.
	 */
	public static int videoCodecStringToId(String codecName) {
		int codecId = -1;
		if (codecName.equalsIgnoreCase(Base64.subSequence("", 149 / 39))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", 37 * 55))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", 45 * 29))) {
			codecId = 7;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 106 + 65))) {
			codecId = 2;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(49 + 85, ""))) {
			codecId = 3;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(39 * 37, ""))) {
			codecId = 4;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(11 * 37, ""))) {
			codecId = 5;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 17 * 7))) {
			codecId = 6;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(-29 + 111, ""))) {
			codecId = 8;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 32 + 65))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", 14 + 25))
				|| codecName.equalsIgnoreCase(FileChunk.substring(56 - -55, ""))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", 43 * 49))) {
			codecId = 10;
		} else if (codecName.equalsIgnoreCase(Base64.subSequence("", 31 * 23))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", -43 - -55))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", 1010 / 175))
				|| codecName.equalsIgnoreCase(Base64.subSequence("", 651 / 193))) {
			codecId = 11;
		} else if (codecName.equalsIgnoreCase(FileChunk.substring(29 * 35, ""))
				|| codecName.equalsIgnoreCase(FileChunk.substring(52 + 92, ""))) {
			codecId = 9;
		}
		return codecId;
	}

	public static String videoCodecToString(int codecId) {
		// As in audioCodecToString, listed ids map to fixed strings and any other id becomes a
		// prefix plus the number.
		String codecStr = Base64.subSequence("", -46 - -43) + codecId + "";
		switch (codecId) {
			case 2:
				codecStr = Base64.subSequence("", 102 - 34);
				break;
			case 3:
				codecStr = FileChunk.substring(31 + 13, "");
				break;
			case 4:
				codecStr = Base64.subSequence("", 183 / 32);
				break;
			case 5:
				codecStr = Base64.subSequence("", 681 / 209);
				break;
			case 6:
				codecStr = FileChunk.substring(-5 - 52, "");
				break;
			case 7:
				codecStr = Base64.subSequence("", -46 - 30);
				break;
			case 8:
				codecStr = FileChunk.substring(27 * 51, "");
				break;
			case 9:
				codecStr = Base64.subSequence("", -43 + 93);
				break;
			case 10:
				codecStr = FileChunk.substring(38 - 51, "");
				break;
			case 11:
				codecStr = FileChunk.substring(21 + 50, "");
				break;
		}

		return codecStr;
	}

	public static String frameTypeToString(int intframeType) {
		String frameType = "";
		switch (intframeType) {
			case 2:
				frameType = "";
				break;
			case 3:
				frameType = "";
				break;
			case 1:
				frameType = "";
				break;
		}

		return frameType;
	}

	/**
	 * Frame type is held in bits 4 and 5 of the first payload byte, kept in slot 3. The slot may
	 * hold a negative value because readChunkHeader stores the signed byte. The arithmetic shift
	 * and the mask by 3 still give the same bits: -105 (0x97) shifts to 0xFFFFFFF9 and masks to 1.
	 */
	public static int getFrameType(int[] header) {
		return (header[3] >> 4) & 3;
	}

	/**
	 * Example: first byte 0x17 gives (0x17 >> 4) & 3 = 1, the key-frame value.
	 */
	public static int getFrameType(int firstByte) {
		return (firstByte >> 4) & 3;
	}

	/**
	 * The audio codec is the upper nibble: 0xAF yields 10, and 0x2F yields 2.
	 */
	public static int getAudioCodec(int firstByte) {
		return (firstByte >> 4) & 15;
	}

	/**
	 * The video codec is the lower nibble: 0x17 yields 7.
	 */
	public static int getVideoCodec(int firstByte) {
		return (firstByte >> 0) & 15;
	}

	/**
	 * A negative byte is sign-extended by the shift, but the mask keeps only bits 4 and 5, so the
	 * result matches the unsigned value.
	 */
	public static int getFrameType(byte firstByte) {
		return (firstByte >> 4) & 3;
	}

	/**
	 * Reads one whole tag from a stream positioned at a tag header. Null comes back only for a
	 * null stream or when a read returns -1 (end of stream). An exception is logged, and the
	 * packet built so far, possibly null, is returned.
	 */
	public static AMFPacket readChunk(InputStream readFrom) {
		byte buff[] = new byte[4];
		AMFPacket packet = null;
		if (readFrom == null)
			return null;

		int itype = 0;
		int isize = 0;
		long itimecode = 0L;
		int iread = 0;

		try {
			// Read the packet header
			iread = readFrom.read(buff, 0, 1);
			if (iread == -1)
				return null;
			itype = buff[0] & 255;

			iread = readFrom.read(buff, 0, 3);
			if (iread == -1)
				return null;
			isize = BufferUtils.byteArrayToInt(buff, 0, 3, false);

			iread = readFrom.read(buff, 0, 3);
			if (iread == -1)
				return null;
			itimecode = BufferUtils.byteArrayToInt(buff, 0, 3, false);

			// Consumes the timecode extension byte and the 3-byte stream id without using them, so
			// the packet timecode holds only the low 24 bits.
			iread = readFrom.read(buff, 0, 4);
			if (iread == -1)
				return null;
			packet = new AMFPacket(itype, 0, isize);

			packet.setTimecode(itimecode);

			// Read the rest of the packet
			byte[] dataBuffer = new byte[isize];
			// The size comes from the header; with isize 0 the read returns 0 rather than -1, and
			// an empty packet results.
			iread = readFrom.read(dataBuffer);
			if (iread == -1)
				return null;
			packet.addData(dataBuffer, 0, isize);
			// Consumes the trailing size so the stream is left at the next tag header.
			iread = readFrom.read(buff, 0, 4);
			if (iread == -1)
				return null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 8 - -59) + e.toString());
		}

		return packet;
	}

	/**
	 * Uses the same layout as the stream version. readFully either fills each buffer or throws, so
	 * a short or ended input returns null rather than a partial packet.
	 */
	public static AMFPacket readChunk(DataInput readFrom) {
		byte[] headerBuffer = new byte[4];
		AMFPacket packet = null;
		if (readFrom == null)
			return null;

		try {
			// Read the packet header
			readFrom.readFully(headerBuffer, 0, 1);
			int itype = headerBuffer[0] & 255;

			readFrom.readFully(headerBuffer, 0, 3);
			int isize = BufferUtils.byteArrayToInt(headerBuffer, 0, 3, false);

			readFrom.readFully(headerBuffer, 0, 3);
			long itimecode = BufferUtils.byteArrayToInt(headerBuffer, 0, 3, false);

			// The extension byte and stream id are skipped here as well; the timecode is only the
			// low 24 bits.
			readFrom.readFully(headerBuffer, 0, 4);

			packet = new AMFPacket(itype, 0, isize);
			packet.setTimecode(itimecode);

			// Read the rest of the packet
			byte[] buff = new byte[isize];
			readFrom.readFully(buff);
			packet.addData(buff, 0, isize);

			// Consumes the trailing size so the input is left at the next tag.
			readFrom.readFully(headerBuffer, 0, 4);
		} catch (Exception e) {
			packet = null;
		}

		return packet;
	}
	
	/**
	 * Expects the file pointer just after a tag's 4-byte trailing size, which is the start of the
	 * next tag or the end of the file. It reads that size, jumps back to the start of the tag it
	 * describes and decodes that tag's header into prevHeader. Slot 0 stays 127 when readFile is
	 * null or the size is not positive. Exceptions are logged and may leave the file pointer
	 * moved.
	 */
	public static void readPrevChunkHeader(RandomAccessFile readFile, byte[] buff, int[] prevHeader)
	{
		// The value 127 in slot 0 tells callers that no header was read.
		prevHeader[0] = 127;
		if (readFile == null)
		      return;
		try
		{
			readFile.seek(readFile.getFilePointer() - 4);
			readFile.readFully(buff, 0, 4);
			int prevPointerOffSet = BufferUtils.byteArrayToInt(buff,0,4, false); 
			
			if(prevPointerOffSet> 0)
			{
				// After reading the size, the pointer is 4 bytes past where it started, so
				// stepping back size+4 lands on the tag start. Example: from pointer P, size 111
				// (a 100-byte payload) is read from P-4..P; the seek goes to P-115, the first
				// header byte of that tag.
				readFile.seek(readFile.getFilePointer() - (prevPointerOffSet + 4));
				readFile.readFully(buff, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				prevHeader[0] = (buff[0] & 255);
				prevHeader[1] = (buff[1] & 255);
				prevHeader[1] <<= 8;
				prevHeader[1] |= buff[2] & 255;
				prevHeader[1] <<= 8;
				prevHeader[1] |= buff[3] & 255;
				// Byte 7 is the timecode extension and becomes the top 8 bits, followed by bytes 4
				// to 6. Bytes 04 05 06 01 give 0x01040506.
				prevHeader[2] = (buff[7] & 255);
				prevHeader[2] <<= 8;
				prevHeader[2] |= buff[4] & 255;
				prevHeader[2] <<= 8;
				prevHeader[2] |= buff[5] & 255;
				prevHeader[2] <<= 8;
				prevHeader[2] |= buff[6] & 255;
				// These two slots are masked to 0-255, unlike readChunkHeader, which stores the
				// signed bytes.
				prevHeader[3] = (buff[11] & 255);
				prevHeader[4] = (buff[12] & 255);
				// Reading 13 bytes went 2 bytes into the payload; stepping back 2 leaves the
				// pointer at the payload start.
				readFile.seek(readFile.getFilePointer() - 2);
				
			}
		}catch(Exception e)
		{
			 WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(329 / 78, "") + e.toString());
		}
	}
	

	/**
	 * Decodes the header at the current file pointer into header and leaves the pointer at the
	 * payload start, 11 bytes further on, so the caller can read header[1] payload bytes next.
	 * Slot 0 is 127 if readFile is null or reading fails, for example when fewer than 13 bytes
	 * remain. The other slots are then unreliable.
	 */
	public static void readChunkHeader(RandomAccessFile readFile, byte[] buff, int[] header) {
		header[0] = 127;

		if (readFile == null)
			return;
		long filePointer = 0L;

		try {
			filePointer = readFile.getFilePointer();
			readFile.readFully(buff, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			header[0] = (buff[0] & 255);
			
			// The 24-bit payload size is built from bytes 1 to 3, most significant first: 00 00 64
			// gives 100.
			header[1] = (buff[1] & 255);
			header[1] <<= 8;
			header[1] |= (buff[2] & 255);
			header[1] <<= 8;
			header[1] |= (buff[3] & 255);
			
			// The timecode is assembled as in readPrevChunkHeader, with byte 7 as the top byte.
			header[2] = (buff[7] & 255);
			header[2] <<= 8;
			header[2] |= (buff[4] & 255);
			header[2] <<= 8;
			header[2] |= (buff[5] & 255);
			header[2] <<= 8;
			header[2] |= (buff[6] & 255);

			// Stored without & 255, so bytes of 128 and above become negative ints. getFrameType
			// and getVideoCodec still get the right bits, and isVideoKeyFrame(int[]) masks slot 4.
			header[3] = buff[11];
			header[4] = buff[12];

			// Seeks from the saved position rather than stepping back, so the pointer lands at the
			// payload start.
			readFile.seek(filePointer + FLV_CHUNKHEADER_HEADERSIZE);
		} catch (Exception e) {
			header[0] = 127;
		} 
	}

	/**
	 * Skips the 13-byte prologue without checking its contents. Returns false only when readFrom
	 * is null or a read returns -1. An exception is logged and true is still returned.
	 */
	public static boolean readHeader(InputStream readFrom) {
		byte[] buff = new byte[4];
		if (readFrom == null)
			return false;
		int iread = 0;

		boolean isGood = true;

		try {
			// Read the file header
			iread = readFrom.read(buff, 0, 4);
			if (iread == -1)
				return false;

			iread = readFrom.read(buff, 0, 1);
			if (iread == -1)
				return false;

			iread = readFrom.read(buff, 0, 4);
			if (iread == -1)
				return false;

			iread = readFrom.read(buff, 0, 4);
			if (iread == -1)
				return false;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(76 + 104, "") + e.toString());
		}

		return isGood;
	}

	/**
	 * Performs the same skip with readFully; any failure, including end of input, is logged and
	 * returns false.
	 */
	public static boolean readHeader(DataInput readFrom) {
		byte[] buff = new byte[4];
		if (readFrom == null)
			return false;

		boolean isGood = true;

		try {
			// Read the file header
			readFrom.readFully(buff, 0, 4);

			readFrom.readFully(buff, 0, 1);

			readFrom.readFully(buff, 0, 4);

			readFrom.readFully(buff, 0, 4);
		} catch (Exception e) {
			isGood = false;
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(59 * 19, "") + e.toString());
		}

		return isGood;
	}

	/**
	 * Writes the 13-byte prologue on its own: four prefix bytes, flags byte 5 (bits 0 and 2 set),
	 * header length 9, then a zero 4-byte trailing size ahead of the first tag. Errors are logged,
	 * and a partial prologue may remain in the stream.
	 */
	public static void writeShortHeader(OutputStream writeTo) {
		byte[] buff = new byte[4];
		if (writeTo == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 37 - 16));
			return;
		}
		try {
			buff[0] = 70;
			buff[1] = 76;
			buff[2] = 86;
			buff[3] = 1;

			writeTo.write(buff);
			buff[0] = 5;
			writeTo.write(buff, 0, 1);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			// 9 counts the prefix, the flags byte and this length field (4+1+4), which is the
			// offset where the first trailing-size field begins.
			buff[3] = 9;
			writeTo.write(buff);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;
			// There is no tag before the first one, so its back size is 0; readPrevChunkHeader
			// treats 0 as nothing to read.
			writeTo.write(buff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 6 - 38) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same prologue as the OutputStream version, for a DataOutput target.
	 */
	public static void writeShortHeader(DataOutput writeTo) {
		byte[] buff = new byte[4];
		if (writeTo == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 59 * 55));
			return;
		}
		try {
			buff[0] = 70;
			buff[1] = 76;
			buff[2] = 86;
			buff[3] = 1;

			writeTo.write(buff);
			buff[0] = 5;
			writeTo.write(buff, 0, 1);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 9;
			writeTo.write(buff);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;
			writeTo.write(buff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", -42 - -41) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the prologue and a metadata tag holding only the duration, the date and the
	 * propertyMap entries; the -1 codec ids and null encoder name are dropped by the full
	 * overload.
	 */
	public static void writeHeader(OutputStream writeTo,double duration, Map propertyMap) {
		writeHeader(writeTo, duration, -1, -1, null, propertyMap);
	}

	/**
	 * Writes the prologue and then one type-18 tag at timecode 0. Its payload is a serialized AMF
	 * list: a command string followed by a mixed array. After an exception the output may hold the
	 * prologue without the tag.
	 */
	@SuppressWarnings("unchecked")
	public static void writeHeader(OutputStream writeTo, 
			double duration,
			int videoCodecId, 
			int audioCodecId, 
			String encoderName,
			Map propertyMap) {

		byte[] buff = new byte[4];

		if (writeTo == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(5 * 13, ""));

			return;
		}

		try {
			// write the prefix
			buff[0] = 70;
			buff[1] = 76;
			buff[2] = 86;
			buff[3] = 1;

			writeTo.write(buff);

			// Write the flags
			buff[0] = 5;
			writeTo.write(buff, 0, 1);

			// Write the header size
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 9;
			writeTo.write(buff);

			// Write the first 0 data size
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;
			writeTo.write(buff);

			//
			// Build the script data packet
			//
			int packetId = 18;

			Date currDate = new Date();
			// The date is formatted with a pattern string in SystemUtils' default time zone and
			// locale, so the same instant can produce different strings on differently configured
			// servers.
			String dateStr = FastDateFormat.getInstance(Base64.subSequence("", 50 - 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currDate);

			AMFDataList amfList = new AMFDataList();
			AMFDataMixedArray amfMixedArray = new AMFDataMixedArray();

			amfMixedArray.put(FileChunk.substring(49 - 27, ""), new AMFDataItem(duration));
			amfMixedArray.put(Base64.subSequence("", 51 * 37), new AMFDataItem(dateStr));

			// A negative id means "not given", so the key is left out instead of storing -1.
			if (audioCodecId >= 0) {
				amfMixedArray.put(Base64.subSequence("", 127 - 11), new AMFDataItem(audioCodecId));
			}

			if (videoCodecId >= 0) {
				amfMixedArray.put(Base64.subSequence("", 100 - 1), new AMFDataItem(videoCodecId));
			}

			if (encoderName != null) {
				amfMixedArray.put(Base64.subSequence("", -22 - -13), new AMFDataItem(encoderName));
			}

			// Each value is wrapped in a one-element array for AMFUtils.convertParams, and a null
			// result drops that entry. Keys are treated as String, so any other key type throws
			// and stops the header after the prologue.
			if (propertyMap != null) {
				Object[] params1 = new Object[1];

				Set<String> es = propertyMap.keySet();
				for (String key : es) {
					params1[0] = propertyMap.get(key);
					AMFData[] params = AMFUtils.convertParams(params1);
					if (params != null)
						amfMixedArray.put(key, params[0]);
				}
			}

			amfList.add(new AMFDataItem(Base64.subSequence("", 1148 / 181)));
			amfList.add(amfMixedArray);

			// The size written in the tag header and in the trailing field is exactly the
			// serialized length.
			byte[] amfBytes = amfList.serialize();
			int packetSize = amfBytes.length;

			// Write the packet
			writeChunk(writeTo, ByteBuffer.wrap(amfBytes), packetSize, 0L, (byte) packetId);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(16 - -49, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Encodes one tag: header, payload and trailing size. bufferSize payload bytes are taken from
	 * the buffer's backing array, starting at arrayOffset rather than position. A null databuff
	 * still writes a header and trailing size that claim bufferSize bytes. For a buffer without an
	 * accessible array, array() throws; the exception is logged with every argument, leaving a
	 * partial tag in the stream.
	 */
	public static void writeChunk(OutputStream writeTo, ByteBuffer databuff, int bufferSize, long itimecode,
			byte itype) {

		byte[] buff = new byte[4];
		if (writeTo == null) {
			return;
		}
		try {
			buff[0] = itype;
			writeTo.write(buff, 0, 1);

			// Write the chunk size
			buff[0] = (byte) (255 & bufferSize >> 16);
			buff[1] = (byte) (255 & bufferSize >> 8);
			buff[2] = (byte) (255 & bufferSize >> 0);
			writeTo.write(buff, 0, 3);

			// Write the timecode
			buff[0] = (byte) (255 & itimecode >> 16);
			buff[1] = (byte) (255 & itimecode >> 8);
			buff[2] = (byte) (255 & itimecode >> 0);
			buff[3] = (byte) (255 & itimecode >> 24);
			writeTo.write(buff, 0, 4);

			// Write stream id (always 0);
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			writeTo.write(buff, 0, 3);

			// Write the data
			if (databuff != null) {
				byte[] abData = databuff.array();
				int offset = databuff.arrayOffset();
				if (abData != null)
					writeTo.write(abData, offset, bufferSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(11 - 44, "") + bufferSize);
			}

			// The trailing size covers the 11-byte header plus the payload. A 100-byte payload
			// gives 111, written as 00 00 00 6F. readPrevChunkHeader and getLastTC step back by
			// this value.
			int prevSize = bufferSize + 11;

			buff[0] = (byte) (255 & prevSize >> 24);
			buff[1] = (byte) (255 & prevSize >> 16);
			buff[2] = (byte) (255 & prevSize >> 8);
			buff[3] = (byte) (255 & prevSize >> 0);
			writeTo.write(buff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 17 * 47) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(65 + 47, "") + itype);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 61 * 63) + databuff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(19 - -24, "") + itimecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 791 / 229) + bufferSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 27 * 3) + buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-25 - 15, "") + writeTo);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 24 + 24) + e.toString());

			e.printStackTrace();
		}
	}

	/**
	 * Uses the same encoding as the OutputStream version, for a DataOutput target.
	 */
	public static void writeChunk(DataOutput writeTo,ByteBuffer databuff, int bufferSize, long itimecode,
			byte itype) 
	{

		byte[] buff = new byte[4];
		
		if (writeTo == null) {
			return;
		}
		try {
			buff[0] = itype;
			writeTo.write(buff, 0, 1);

			// Write the chunk size
			buff[0] = (byte) (255 & bufferSize >> 16);
			buff[1] = (byte) (255 & bufferSize >> 8);
			buff[2] = (byte) (255 & bufferSize >> 0);
			writeTo.write(buff, 0, 3);

			// Write the timecode
			buff[0] = (byte) (255 & itimecode >> 16);
			buff[1] = (byte) (255 & itimecode >> 8);
			buff[2] = (byte) (255 & itimecode >> 0);
			buff[3] = (byte) (255 & itimecode >> 24);
			writeTo.write(buff, 0, 4);

			// Write stream id (always 0);
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			writeTo.write(buff, 0, 3);

			// Write the data
			if (databuff != null) {
				byte[] abData = databuff.array();
				int offset = databuff.arrayOffset();
				if (abData != null)
					writeTo.write(abData, offset, bufferSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-37 + 114, "") + bufferSize);
			}

			int prevSize = bufferSize + 11;

			buff[0] = (byte) (255 & prevSize >> 24);
			buff[1] = (byte) (255 & prevSize >> 16);
			buff[2] = (byte) (255 & prevSize >> 8);
			buff[3] = (byte) (255 & prevSize >> 0);
			writeTo.write(buff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-64 - 21, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 34 - 59) + itype);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 27 * 63) + databuff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(657 / 213, "") + itimecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(1136 / 199, "") + bufferSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-53 - -36, "") + buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(112 + 126, "") + writeTo);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 12 - -26) + e.toString());

			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload in which every data tag gets type 18.
	 */
	public static List interleavePackets(List audioBuffers, List videoBuffers,
			List dataBuffers, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, long[] baseTimecodes) 
	{
		return interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, (List) null, baseTimecodes);
	}
	
	/**
	 * Merges three streams into one list ordered by absolute timecode, without changing the input
	 * lists. Each timecode entry is a delta added to its stream's running base, and the result
	 * then becomes that base. baseTimecodes supplies the starting bases (audio, video, data) and
	 * receives the final ones, so successive calls continue one timeline. The buffer and type
	 * lists need at least as many entries as their timecode lists. After an exception the packets
	 * merged so far are returned and baseTimecodes is unchanged.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers,
			List dataBuffers, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, List dataBufTypes, long[] baseTimecodes) 
	{
		List<AMFPacket> interleavedPackets = new ArrayList<AMFPacket>();
		try {
			long baseAudioTC = baseTimecodes[0];
			long baseVideoTC = baseTimecodes[1];
			long baseDataTC = baseTimecodes[2];

			int audioTCIdx = 0;
			int videoTCIdx = 0;
			int dataTCIdx = 0;

			while (audioTimecodes.size() != audioTCIdx || videoTimecodes.size() != videoTCIdx || dataTimecodes.size() != dataTCIdx) 
			{
				long audioTC = 0;
				long videoTC = 0;
				long dataTC = 0;

				// An exhausted stream gets Long.MAX_VALUE so it never wins while another stream
				// still has entries.
				long audioAbsTC = Long.MAX_VALUE;
				long videoAbsTC = Long.MAX_VALUE;
				long dataAbsTC = Long.MAX_VALUE;

				if (audioTimecodes.size() > audioTCIdx) {
					audioTC = ((Long) audioTimecodes.get(audioTCIdx)).longValue();
					audioAbsTC = audioTC + baseAudioTC;
				}
				if (videoTimecodes.size() > videoTCIdx) {
					videoTC = ((Long) videoTimecodes.get(videoTCIdx)).longValue();
					videoAbsTC = videoTC + baseVideoTC;
				}
				if (dataTimecodes.size() > dataTCIdx) {
					dataTC = ((Long) dataTimecodes.get(dataTCIdx)).longValue();
					dataAbsTC = dataTC + baseDataTC;
				}

				ByteBuffer buffer = null;
				AMFPacket packet = null;

				// On equal times, data goes first, then video, then audio. Example with bases 0,
				// audio deltas [0,20], video [0,33] and no data: output is video@0, audio@0,
				// audio@20, video@33.
				if (dataAbsTC <= videoAbsTC && dataAbsTC <= audioAbsTC) {
					buffer = (ByteBuffer) dataBuffers.get(dataTCIdx);
					// Without dataBufTypes every data tag gets type 18; otherwise the type comes
					// from the Integer at the same index.
					byte dataBufType = (dataBufTypes == null) ? (byte) 18 : ((Integer) dataBufTypes.get(dataTCIdx)).byteValue();
					packet = new AMFPacket();
					packet.setType(dataBufType);
					// The packet keeps the delta as its timecode and stores the absolute value
					// separately.
					packet.setTimecode(dataTC);
					packet.setAbsTimecode(dataAbsTC);
					packet.setDataBuffer(buffer);
					baseDataTC = dataAbsTC;
					dataTCIdx++;
				} else if (videoAbsTC <= audioAbsTC && videoAbsTC <= dataAbsTC) {
					buffer = (ByteBuffer) videoBuffers.get(videoTCIdx);
					packet = new AMFPacket();
					packet.setType(9);
					packet.setTimecode(videoTC);
					packet.setAbsTimecode(videoAbsTC);
					packet.setDataBuffer(buffer);
					baseVideoTC = videoAbsTC;
					videoTCIdx++;
				} else {
					buffer = (ByteBuffer) audioBuffers.get(audioTCIdx);
					packet = new AMFPacket();
					packet.setType(8);
					packet.setTimecode(audioTC);
					packet.setAbsTimecode(audioAbsTC);
					packet.setDataBuffer(buffer);
					baseAudioTC = audioAbsTC;
					audioTCIdx++;
				}
				if (packet != null) {
					interleavedPackets.add(packet);
				}
			}
			// The bases are written back only once the whole loop has finished.
			baseTimecodes[0] = baseAudioTC;
			baseTimecodes[1] = baseVideoTC;
			baseTimecodes[2] = baseDataTC;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.subSequence("", 752 / 109) + audioTimecodes.size()
							+ Base64.subSequence("", 46 - 51) + videoTimecodes.size() + FileChunk.substring(-45 - -9, "")
							+ dataTimecodes.size() + FileChunk.substring(1257 / 254, "") + e.toString());
			e.printStackTrace();
		}
		return interleavedPackets;
	}
	
	
	/**
	 * Writes already-built packets, each at its absolute timecode minus baseTC; a negative result
	 * is logged and clamped to 0. The payload length is the buffer's limit. A failure is logged
	 * and stops the loop, leaving earlier tags written.
	 */
	public static void writePackets(OutputStream outputStream, List packets, long baseTC) {
		try {
			for(int i=0;i<packets.size();i++) {
				AMFPacket packet = (AMFPacket)packets.get(i);
				ByteBuffer dataBuffer = packet.getDataBuffer();
				long absTC = packet.getAbsTimecode();
				absTC = absTC - baseTC;
				if (absTC < 0) {
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.subSequence("", -13 - -26) + packet.getAbsTimecode() + "" + baseTC);
					absTC = 0;
				}
				writeChunk(outputStream, dataBuffer, dataBuffer.limit(), absTC, (byte) packet.getType());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(730 / 115, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Overload in which every data tag gets type 18 and no timecode adjuster is used.
	 */
	public static void writePackets(OutputStream outputStream, List audioBuffers, List videoBuffers,
		List dataBuffers, List audioTimecodes, List videoTimecodes,
		List dataTimecodes, long[] baseTimecodes) {
		
		writePackets(outputStream, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, (List) null, baseTimecodes); 
	}
	
	/**
	 * Overload with no timecode adjuster.
	 */
	public static void writePackets(OutputStream outputStream, List audioBuffers, List videoBuffers,
		List dataBuffers, List audioTimecodes, List videoTimecodes,
		List dataTimecodes, List dataBufTypes, long[] baseTimecodes) {
		
		writePackets(outputStream, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataBufTypes, baseTimecodes,null); 
	}
	
	/**
	 * Uses the same merge and tie order as interleavePackets, but writes each tag immediately with
	 * its absolute timecode. The input lists are consumed from the front, so on normal return they
	 * are empty. adjustTimecode, when given, may return a replacement buffer for each data tag;
	 * null keeps the original. After an exception, the lists hold only what was not yet written,
	 * and baseTimecodes keeps its entry values.
	 */
	public static void writePackets(OutputStream outputStream, List audioBuffers, List videoBuffers,
		List dataBuffers, List audioTimecodes, List videoTimecodes,
		List dataTimecodes, List dataBufTypes, long[] baseTimecodes,
		IFLVWriterAdjustTimecode adjustTimecode) {
		try {
			long baseAudioTC = baseTimecodes[0];
			long baseVideoTC = baseTimecodes[1];
			long baseDataTC  = baseTimecodes[2];

			while (true) {
				// Stops when all three timecode lists are empty. The buffer lists are not checked,
				// so each must match its timecode list in length.
				if (audioTimecodes.size() == 0 && videoTimecodes.size() == 0 && dataTimecodes.size() == 0) {
					break;
				}
				long audioAbsTC = Long.MAX_VALUE;
				long videoAbsTC = Long.MAX_VALUE;
				long dataAbsTC  = Long.MAX_VALUE;
				if (audioTimecodes.size() > 0) {
					long audioTC = ((Long) audioTimecodes.get(0)).longValue();
					audioAbsTC = audioTC + baseAudioTC;
				}
				if (videoTimecodes.size() > 0) {
					long videoTC = ((Long) videoTimecodes.get(0)).longValue();
					videoAbsTC = videoTC + baseVideoTC;
				}
				if (dataTimecodes.size() > 0) {
					long dataTC = ((Long) dataTimecodes.get(0)).longValue();
					dataAbsTC = dataTC + baseDataTC;
				}
	
				if (dataAbsTC <= videoAbsTC && dataAbsTC <= audioAbsTC) {
					ByteBuffer buffer = (ByteBuffer) dataBuffers.get(0);
					byte dataBufType = (dataBufTypes == null) ? (byte) 18 : ((Integer) dataBufTypes.get(0)).byteValue();
					if(adjustTimecode != null) {
						ByteBuffer newBuffer = adjustTimecode.adjustDataTimecode(buffer, dataBufType, dataAbsTC);
						if(newBuffer != null)
							buffer = newBuffer;
					}
					// The timecode written here is absolute, unlike the delta stored in
					// interleaved packets.
					writeChunk(outputStream, buffer, buffer.limit(), dataAbsTC, dataBufType);
					baseDataTC = dataAbsTC;
					// dataBufTypes shrinks in step with the data lists so that index 0 always
					// refers to the same tag.
					if (dataBufTypes != null)
						dataBufTypes.remove(0);
					dataBuffers.remove(0);
					dataTimecodes.remove(0);
				} else if (videoAbsTC <= audioAbsTC && videoAbsTC <= dataAbsTC) {
					ByteBuffer buffer = (ByteBuffer) videoBuffers.get(0);
		
					writeChunk(outputStream, buffer, buffer.limit(), videoAbsTC, (byte) 9);
					baseVideoTC = videoAbsTC;
					videoBuffers.remove(0);
					videoTimecodes.remove(0);
				}
				else {
					ByteBuffer buffer = (ByteBuffer) audioBuffers.get(0);
					writeChunk(outputStream, buffer, buffer.limit(), audioAbsTC, (byte) 8);
					baseAudioTC = audioAbsTC;
					audioBuffers.remove(0);
					audioTimecodes.remove(0);
				}
			}
			baseTimecodes[0] = baseAudioTC;
			baseTimecodes[1] = baseVideoTC;
			baseTimecodes[2] = baseDataTC;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
				FileChunk.substring(126 - 80, "") + audioTimecodes.size()
					+ Base64.subSequence("", 41 - 19) + videoTimecodes.size() 
					+ FileChunk.substring(9 - -28, "") + dataTimecodes.size() 
					+ Base64.subSequence("", -4 - -48) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Subtracts the smallest head timecode from the head of each non-empty list and returns that
	 * minimum. Only heads change, which fits the delta scheme used by interleavePackets and
	 * writePackets. Example: audio head 500, video head 480 and no data give heads 20 and 0 and
	 * return 480. With all three lists empty, nothing changes and Long.MAX_VALUE is returned.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes) {
		long firstTC = 0;
		firstTC = Math.min(audioTimecodes.size() > 0 ? ((Long) audioTimecodes.get(0)).longValue() : Long.MAX_VALUE, 
		                    Math.min(videoTimecodes.size() > 0 ? ((Long) videoTimecodes.get(0)).longValue() : Long.MAX_VALUE,
		                               dataTimecodes.size() > 0 ? ((Long) dataTimecodes.get(0)).longValue() : Long.MAX_VALUE));
				
		long tc;
		if (audioTimecodes.size() > 0) {
			tc = ((Long) audioTimecodes.get(0)).longValue();
			audioTimecodes.set(0, new Long(tc - firstTC));
		}
		if (videoTimecodes.size() > 0) {
			tc = ((Long) videoTimecodes.get(0)).longValue();
			videoTimecodes.set(0, new Long(tc - firstTC));
		}
		if (dataTimecodes.size() > 0) {
			tc = ((Long) dataTimecodes.get(0)).longValue();
			dataTimecodes.set(0, new Long(tc - firstTC));
		}
		
		return firstTC;
	}

	/**
	 * Overwrites a duration double in place, so the file size does not change. First it checks a
	 * fixed layout, where the 8 bytes at offset 44 equal a given string, and writes the double at
	 * 53. Otherwise it reads the first tag after the prologue and, for type 18 or 15, searches the
	 * payload for the token and overwrites the 8 bytes after it. Errors are logged, and the file
	 * is still closed.
	 */
	public static void writeDuration(File flvFile, double duration) {
		RandomAccessFile raf = null;
		
		try {
			raf = new WowzaRandomAccessFile(flvFile.toString(), FileChunk.substring(19 * 61, ""));
			// The double goes at 53, one byte past the 8 bytes compared here.
			raf.seek(44L);
			byte[] a = new byte[8];
			raf.read(a);
			String str = "";
			// new String decodes with the platform default charset.
			try {str = new String(a); } catch(Exception e){};
			boolean abort = false;
			if(!abort && str!=null && str.equals(Base64.subSequence("", 33 * 7)))
			{
				raf.seek(53L);
				raf.writeDouble(duration);
				abort = true;
			}
			
			if(!abort)
			{
				
				// 13 is the prologue length, so this reads the first tag's header.
				raf.seek(13L);
				
				int[] prevHeader = new int[5];
				// readChunkHeader leaves the pointer at the payload start, so the next read takes
				// up to the header's payload size.
				readChunkHeader(raf, new byte[FLV_CHUNKHEADER_BUFFERSIZE], prevHeader);
				if (prevHeader[0] == 18 || prevHeader[0] == 15)
				{
					byte[] buf = new byte[prevHeader[1]];
					raf.read(buf, 0, buf.length);
					
					// AMF0 string marker followed by the key bytes and a zero byte
					byte[] durationToken = new byte[]{8,100,117,114,97,116,105,111,110,0};
					// The loop stops at the first match, because abort becomes true.
					for(int i=0; (i<buf.length-durationToken.length && !abort); i++)
					{
						abort = buf[i+0]==durationToken[0] &&
								buf[i+1]==durationToken[1] &&
								buf[i+2]==durationToken[2] &&
								buf[i+3]==durationToken[3] &&
								buf[i+4]==durationToken[4] &&
								buf[i+5]==durationToken[5] &&
								buf[i+6]==durationToken[6] &&
								buf[i+7]==durationToken[7] &&
								buf[i+8]==durationToken[8] &&
								buf[i+9]==durationToken[9];
							if(abort)
							{
								// After the read the pointer sits at the payload end, so
								// subtracting the size gives the payload start S. Adding i and the
								// token length points at the 8 bytes that follow the token: with i
								// = 30 the write goes to S+40. writeDouble stores the value
								// big-endian.
								raf.seek((raf.getFilePointer() - prevHeader[1])+i+durationToken.length);
								raf.writeDouble(duration);
							}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 5 * 17) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// Closing happens outside the first try, so the file is released even after a failure.
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-9 - 54, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Returns the file's last timecode, or 0 when neither approach succeeds. First it tries the
	 * first tag: a type-18 tag whose second AMF item is a mixed array containing a given key
	 * yields a double, which is multiplied by 1000 and rounded. Otherwise it reads the trailing
	 * size at the end of the file and decodes the last tag's header.
	 */
	public static long getLastTC(File flvFile) {
		long lastTC = 0L;
		boolean foundLastTC = false;

		if(!foundLastTC)
		{
			BufferedInputStream inFile = null;
	
			try
			{
				inFile = new BufferedInputStream(new FileInputStream(flvFile));
				FLVUtils.readHeader(inFile);
				
				// readChunk may return null for a short file. getType then throws, the exception
				// is caught, and the fallback runs.
				AMFPacket metadataPacket = FLVUtils.readChunk(inFile);
				int metadataPacketType = metadataPacket.getType();
	
				if(metadataPacketType == 18)
				{
					AMFDataList dataList = new AMFDataList(metadataPacket.getData());
					if(dataList.size() > 1)
					{
						// Only a mixed array (AMF type 8) is accepted; other second items skip to
						// the fallback.
						if(dataList.get(1).getType() == 8)
						{
							AMFDataMixedArray metadata = (AMFDataMixedArray)dataList.get(1);
							if(metadata.containsKey(FileChunk.substring(29 * 49, "")))
							{
								// Example: 12.3456 becomes 12345.6 and rounds to 12346.
								double duration = metadata.getDouble(Base64.subSequence("", -9 - -55)) * 1000.0;
								lastTC = Math.round(duration);
								foundLastTC = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 211 / 60) + e.toString());
			}
	
			try
			{
				if(inFile != null)
					inFile.close();
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 37 - 2) + e.toString());
			}
		}
		
		if(!foundLastTC)
		{
			
			RandomAccessFile inFile = null;
	
			try
			{
				inFile = new WowzaRandomAccessFile(flvFile.toString(), "");
	
				long fSize = inFile.length();
	
				// The file must be longer than the 13-byte prologue plus one 4-byte size before a
				// last tag is assumed.
				if (fSize > 17L)
				{
					inFile.seek(fSize - 4L); // read size of last chunk
					// RandomAccessFile.readInt reads big-endian, matching how writeChunk stores
					// the trailing size.
					int compChunkSize = inFile.readInt();
	
					if (compChunkSize > 0)
					{
						// Example: fSize 1000 and size 111 seek to 885, the last tag's first
						// header byte.
						inFile.seek(fSize - (compChunkSize + 4));
						int[] prevHeader = new int[5];
						readChunkHeader(inFile, new byte[FLV_CHUNKHEADER_BUFFERSIZE], prevHeader);
						// The mask makes the value unsigned 32-bit, so a timecode with the top bit
						// set does not turn negative.
						lastTC = prevHeader[FLV_CHUNKHEADER_ITIMECODE] & 0x00000000ffffffffL;
					}
				}
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 22 + 51) + e.toString());
			}
	
			try
			{
				if (inFile != null)
					inFile.close();
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 13 + 74) + e.toString());
			}
			
		}
		return lastTC;
	}
	
	
	/**
	 * A key frame needs frame type 1 in bits 4 and 5 of the first byte. For video codec 7 the
	 * second byte must also be 1, so first byte 0x17 with second byte 0 is not a key frame.
	 * Non-video packets and packets under 2 bytes give false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet) {
		boolean isKeyFrame = false;
		if (packet.getType() == 9 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = packet.getSecondByte();
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * True for a video packet of at least 2 bytes with codec 7, 10 or 11 whose second byte is 0.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet) {
		boolean result = false;
		if (packet.getType() == 9 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			if ((videoCodec == 7 || videoCodec == 10 || videoCodec == 11)
				&& secondByte == 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * True for an audio packet with codec 10 in the upper nibble and second byte 0, for example
	 * 0xAF 0x00.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet) {
		boolean result = false;
		if (packet.getType() == 8 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0) {
				result = true;
			}
		}
		return result;
	}

	
	/**
	 * For codec-2 audio of at least 5 bytes, MP3Utils.getLayer parses the payload after the first
	 * byte; otherwise -1.
	 */
	public static int getAudioMP3Layer(AMFPacket packet) {
		int layer = -1;
		if(packet.getType() == 8 && packet.getSize() >= 2 && FLVUtils.getAudioCodec(packet.getFirstByte()) == 2 && packet.getSize() >= 5) {
			layer = MP3Utils.getLayer(packet.getData(),1,packet.getSize()-1);
		}
		return layer;
	}
	
	/**
	 * Returns -1 unless the packet is audio with at least one byte.
	 */
	public static int getAudioCodec(AMFPacket packet) {
		int codec = -1;
		if(packet.getType() == 8 && packet.getSize() >= 1) {
			codec = FLVUtils.getAudioCodec(packet.getFirstByte());
		}
		return codec;
	}

	/**
	 * Returns -1 unless the packet is video with at least one byte.
	 */
	public static int getVideoCodec(AMFPacket packet) {
		int codec = -1;
		if(packet.getType() == 9 && packet.getSize() >= 1) {
			codec = FLVUtils.getVideoCodec(packet.getFirstByte());
		}
		return codec;
	}
	
	/**
	 * Returns 0 unless the packet is video, at least 5 bytes long, and uses codec 7, 10 or 11.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet) {
		int tcoffset = 0;
		if(packet.getType() == 9 && packet.getSize() >= 5) {
			byte[] dataBuffer = packet.getData();
			int videoCodecId = FLVUtils.getVideoCodec(dataBuffer[0]&0xff);
			if(videoCodecId == 7 || videoCodecId == 11 || videoCodecId == 10) {
				tcoffset = getVideoTimecodeOffset(dataBuffer);
			}
		}
		return tcoffset;
	}
	
	/**
	 * Reads the 24-bit value at bytes 2 to 4 for codecs 7, 10 and 11, and returns 0 for shorter
	 * arrays or other codecs.
	 */
	public static int getVideoTimecodeOffset(byte[] dataBuffer){
		int tcoffset = 0;
		if(dataBuffer.length >= 5) {
			int videoCodecId = FLVUtils.getVideoCodec(dataBuffer[0]&0xff);
			if(videoCodecId == 7 || videoCodecId == 11 || videoCodecId == 10) {
				tcoffset = BufferUtils.byteArrayToInt(dataBuffer,2,3);
				// sign-extend the 24-bit composition time offset
				if((tcoffset & 0x00800000) == 0x00800000) {
					tcoffset = 0xff000000 | tcoffset;
				}
			}
		}
		return tcoffset;
	}

	/**
	 * Applies the same rule as isVideoKeyFrame(AMFPacket), reading absolute indices 0 and 1 so the
	 * position is ignored. There is no type check, so the caller must pass video data.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer dataBuffer) {
		boolean isKeyFrame = false;
		if (dataBuffer.limit() >= 2) {
			int firstByte = dataBuffer.get(0) & 255;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = dataBuffer.get(1) & 255;
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * Applies the same rule to a raw array, with no type check.
	 */
	public static boolean isVideoKeyFrame(byte[] dataBuffer) {
		boolean isKeyFrame = false;
		if (dataBuffer.length >= 2) {
			int firstByte = dataBuffer[0] & 255;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = dataBuffer[1] & 255;
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * Applies the same rule to a header array from readChunkHeader. Slot 0 must be 9, and slots 3
	 * and 4 hold the first two payload bytes.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader) {
		boolean isKeyFrame = false;
		if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 9) {
			isKeyFrame = FLVUtils.getFrameType(chunkHeader) == FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] & 255;
				if (FLVUtils.getVideoCodec(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	
	/**
	 * Returns a new packet with the same type, source and timecodes whose payload has the cue time
	 * rewritten. Returns null when the packet is empty, has no buffer or is not a matching cue
	 * point, or when an exception occurs.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket cuePacket,
			long nsTimecode) {
		AMFPacket newCuePacket = null;
		try {
			if (cuePacket.getSize() > 0) {

				ByteBuffer dataBuffer = cuePacket.getDataBuffer();
				if (dataBuffer != null) {
					ByteBuffer newDataBuffer = updateOnCuePointTimecode(
							dataBuffer, cuePacket.getType(), nsTimecode);
					if (newDataBuffer != null) {
						// Copies limit bytes starting at the position, which is 0 for a wrapped
						// array, and restores the position afterwards.
						byte[] data = new byte[newDataBuffer.limit()];
						int pos = newDataBuffer.position();
						newDataBuffer.get(data);
						newDataBuffer.position(pos);

						newCuePacket = new AMFPacket(cuePacket.getType(),
								cuePacket.getSrc(), data.length);
						newCuePacket.setTimecode(cuePacket.getTimecode());
						newCuePacket.setAbsTimecode(cuePacket.getAbsTimecode());
						newCuePacket.addData(data, 0, data.length);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.substring(52 + 84, "") + e.toString());
		}
		return newCuePacket;
	}

	/**
	 * Parses the buffer as an AMF list. The cue time is rewritten only when the first item is type
	 * 2 and equals a given name (ignoring case), and the second item is type 3 (AMFDataObj) or
	 * type 8 (AMFDataMixedArray) that already contains a given key. The new value is nsTimecode /
	 * 1000.0, so 2500 becomes 2.5. Returns a new buffer, or null when nothing changed.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer,
			int packetType, long nsTimecode) {
		ByteBuffer newDataBuffer = null;
		try {
			if (dataBuffer != null && dataBuffer.limit() > 0) {

				AMFDataList dataList = new AMFDataList(dataBuffer);
				if (dataList != null && dataList.size() >= 2
						&& dataList.get(0).getType() == 2
						&& dataList.getString(0).equalsIgnoreCase(FileChunk.substring(51 * 31, ""))) {

					int cueType = dataList.get(1).getType();
					if (cueType == 3
							|| cueType == 8) {
						boolean updated = false;
						switch (cueType) {
						case 3: {
							AMFDataObj cuePoint = (AMFDataObj) dataList.get(1);
							if (cuePoint.containsKey(FileChunk.substring(41 * 35, ""))) {
								cuePoint.put(FileChunk.substring(1036 / 183, ""), new AMFDataItem(
										nsTimecode / 1000.0));
								updated = true;
							}
							break;
						}
						case 8: {
							AMFDataMixedArray cuePoint = (AMFDataMixedArray) dataList
									.get(1);
							if (cuePoint.containsKey(FileChunk.substring(94 + 71, ""))) {
								cuePoint.put(FileChunk.substring(43 * 29, ""), new AMFDataItem(
										nsTimecode / 1000.0));
								updated = true;
							}
							break;
						}
						}
						if (updated) {
							
							// Type-15 packets are re-serialized with AMF version 3, all others
							// with version 0.
							int amfVersion = (packetType == 15)?3:0;
							byte[] data = dataList.serialize(amfVersion);
							if(data != null) {
								newDataBuffer = ByteBuffer.wrap(data);
							}
						}
					}

				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.substring(-20 - 58, "") + e.toString());
		}

		return newDataBuffer;
	}
	
	/**
	 * True for a type-18 or type-15 packet whose AMF list names a given string at index 0, or at
	 * index 1 when index 0 holds one particular other string. A leading 0 byte is skipped before
	 * parsing. At least one item must follow the match: a three-item list matching at index 1
	 * passes because 3 > 2.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet) {
		boolean result = false;
		int packetType = packet.getType();
		if ((packetType == 18) || (packetType == 15)) {
			byte[] data = packet.getData();
			if (data != null && data.length > 0) {
				int dataOffset = 0;
				if(data[0] == 0)
					dataOffset++;
				AMFDataList dataList = new AMFDataList(data, dataOffset, data.length - dataOffset);
				if (dataList.size() > 1 && dataList.get(0).getType() == 2) {
					String command = dataList.getString(0);
					int i = 0;
					if (command.equals(Base64.subSequence("", 1048 / 167))) {
						i++;
					}
					if (dataList.size() > i + 1 && (dataList.get(i).getType() == 2 && dataList.getString(i).equalsIgnoreCase(Base64.subSequence("", 43 - 25)))) {
						result = true;
					}
				}
			}
		}
		return result;
	}
}
