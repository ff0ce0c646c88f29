/*
 * Static helpers that read and write AAC stream headers: the seven-byte ADTS frame header and the
 * two-byte codec config that holds object type, rate index and channel index. Decoding goes
 * through AACFrame objects. decodeFrame fills one from a header and frameToDTSBuffer writes one
 * back. decodeFirstChunkAACP calls decodeFrame to find where frames begin. The rate and channel
 * tables turn the 4-bit and 3-bit header indices into values, and the ToIndex methods do the
 * reverse.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * All members are static and share no mutable state apart from the public tables.
 */
public class AACUtils
{
	/*
	 * Constants
	 */
	
	public static final int AAC_HEADER_SIZE = 7;
	
	/**
	 * Looked up with the 4-bit rate index taken from a header; an index past the end of this table
	 * makes decodeFrame return null.
	 */
	public static final int[] AAC_SAMPLERATES =
		{
		};

	/**
	 * Position is the 3-bit channel index from the header, so counts and indices differ from
	 * position 7 onward, where index 7 means eight channels.
	 */
	public static final int[] AAC_CHANNELS =
		{
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			8,
		};
	
	/**
	 * Accepts an offset only when a header decodes there and a second header also decodes one
	 * frame size further on, so one stray 0xFFF bit pattern in the payload is not taken as a frame
	 * start; if no offset passes, byteOffset itself is returned.
	 */
	public static int decodeFirstChunkAACP(byte[] chunk, int byteOffset, long chunkLen)
	{
		int decodeAt = byteOffset;
		for(int j=0; j<(chunkLen-AACUtils.AAC_HEADER_SIZE); j++)
		{
			AACFrame testFrame = decodeFrame(chunk, byteOffset+j);		
			// The second header is read only when its seven bytes end before chunkLen.
			if (testFrame !=  null && (j+byteOffset+testFrame.getSize() + AACUtils.AAC_HEADER_SIZE)<chunkLen)
			{
				AACFrame testNextFrame = decodeFrame( chunk, byteOffset+j+testFrame.getSize() );
				if (testNextFrame != null) 
				{
					decodeAt = byteOffset+j;
					break;
				}
			}
		}
		return decodeAt;
	}
	
	/**
	 * Returns 0 both for the first entry and for a rate not in the table, so callers cannot tell
	 * the two apart.
	 */
	public static int sampleRateToIndex(int waveRate)
	{
		int rateIndex = 0;
		for(int i=0; i<AAC_SAMPLERATES.length; i++)
		{
			if (waveRate == AAC_SAMPLERATES[i])
			{
				rateIndex = i;
				break;
			}
		}
		return rateIndex;
	}
	
	/**
	 * For example 8 gives index 7, while 7, which is absent, falls back to 0.
	 */
	public static int channelCountToIndex(int waveChannels)
	{
		int channelIndex = 0;
		for(int i=0; i<AAC_CHANNELS.length; i++)
		{
			if (waveChannels == AAC_CHANNELS[i])
			{
				channelIndex = i;
				break;
			}
		}
		return channelIndex;
	}
	
	/**
	 * Reads the rate and channel bits exactly as decodeFrame does; any offset without the sync
	 * pattern compares as different.
	 */
	public static boolean compareFrameParams(byte[] chunk, long offset, int rateIndex, int channelIndex)
	{
		boolean isSame = false;
		byte[] header = chunk;
		int i = (int)offset;

		if ((header[i + 0] & 0xff) == 255 && ((header[i + 1] & 0xf0) == 0xf0))
		{
			int _rateIndex = (int)((header[i + 2] & 0x3c) >> 2);
			int _channelIndex = (int)(((header[i + 2] & 0x01) << 2) + ((byte)(header[i + 3] >> 6) & 3));
			isSame = (rateIndex == _rateIndex && channelIndex == _channelIndex);
		}
		return isSame;
	}
	
	/**
	 * Fields are packed with += after the plain stores, so each byte must be assigned before bits
	 * are added to it. The frame size is 13 bits: 2 in byte 3, 8 in byte 4 and 3 in the top of
	 * byte 5. Size 371 gives byte 4 = 46, byte 5 top = 3 << 5, byte 3 low = 0.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int dtsOffset)
	{
		int rateIndex = frame.getRateIndex();
		int objectType = frame.getProfileObjectType();
		int chanIndex = frame.getChannelIndex();
		int chanCount = frame.getSize();
		boolean isErrorBitsPresent = frame.isErrorBitsAbsent();
		byte[] header = buffer;
		int i = dtsOffset;

		header[i + 0] = (byte)0xff;
		header[i + 1] = (byte)(0xf0 + (isErrorBitsPresent?1:0));
		// The stored object type is one more than the 2-bit header field, as decodeFrame adds 1
		// back.
		header[i + 2] = (byte)(((objectType-1) & 3) << 6);
		header[i + 2] += (byte)((rateIndex << 2)&0x3c);
		header[i + 2] += (byte)((chanIndex >> 2)&0x01);
		header[i + 3] = (byte)((chanIndex & 3) << 6);
		header[i + 5] = (byte)((chanCount & 7) << 5);
		header[i + 4] = (byte)((chanCount >> 3)&0xff);
		header[i + 3] += (byte)((chanCount >> 11) & 3);
		// The constant 0x7FF fills the low 5 bits of byte 5 and the top 6 bits of byte 6, leaving
		// byte 6's low 2 bits for the block count.
		header[i + 5] += ((0x07ff) >> 6);
		header[i + 6] = (byte)(((0x07ff) << 2)&0xff);
		header[i + 6] += (byte)(frame.getRdb() & 3);
	}
	
	public static AACFrame decodeFrame(final byte[] buffer, long dtsPos)
	{
		byte[] header = buffer;
		int i = (int)dtsPos;

		// test FF Fx xx xx
		if ((header[i + 0] & 0xff) != 0xff || ((header[i + 1] & 0xf0) != 0xf0))
			return null;

		int objectType = 0;
		int rateIndex = 0;
		int rate = 0;
		int rdb = 0;
		int chanCount = 0;
		int chanIndex = 0;
		boolean errorBitsAbsent = ((header[i + 1] & 0x01) == 0x01);
		// Masking after the shift discards sign-extended bits of the signed byte.
		objectType = (((int)(header[i + 2] >> 6) & 3) + 1);
		rateIndex = ((((int)(header[i + 2] & 0x3c) >> 2)));
		if (rateIndex < 0 || rateIndex >= AAC_SAMPLERATES.length)
			return null;
		rate = AAC_SAMPLERATES[rateIndex];
		chanIndex = (int)(((header[i + 2] & 0x01) << 2) + ((byte)(header[i + 3] >> 6) & 3));
		if (chanIndex < 0 || chanIndex >= AAC_CHANNELS.length)
			return null;
		chanCount = AAC_CHANNELS[chanIndex];
		int chunkLen = (int)(((header[i + 3] & 0x03) << 8) + (header[i + 4] & 0xff));
		// Rebuilds the 13-bit size: (46 << 3) + 3 = 371 for the example in frameToDTSBuffer. A
		// zero size rejects the header.
		chunkLen = (chunkLen << 3) + ((header[i + 5] >> 5) & 0x07);
		if (chunkLen <= 0)
			return null;
		rdb = (int)(header[i + 6] & 3);

		AACFrame frame = new AACFrame();
		frame.setChannelIndex(chanIndex);
		frame.setChannels(chanCount);
		frame.setRdb(rdb);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(rate);
		frame.setSize(chunkLen);
		frame.setErrorBitsAbsent(errorBitsAbsent);
		frame.setProfileObjectType(objectType);
		
		return frame;
	}
	
	/**
	 * Packs 5 bits of object type, 4 of rate index and 4 of channel index. Type 2, rate index 4
	 * and channel 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] data, int offset)
	{
		int profileObjectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();

		data[offset+0] = (byte)((profileObjectType <<3) & 0xff);
		data[offset+0] += (byte)((rateIndex>>1) & 0xff);
		data[offset+1] = (byte)((rateIndex<<7) & 0xff);
		data[offset+1] += (byte)((channelIndex<<3) & 0xff);
	}
	
	public static String profileObjectTypeToString(int profile)
	{
		// Profiles 0 to 34 each get a text from the helper calls below; any other value keeps this
		// default, which ends with the number itself.
		String text = Base64.subSequence("", 177 / 54)+profile+"";
		switch(profile)
		{
		case 0:
			text = Base64.subSequence("", 15 * 55);
			break;
		case 1:
			text = FileChunk.substring(122 - 67, "");
			break;
		case 2:
			text = FileChunk.substring(112 + 58, "");
			break;
		case 3:
			text = FileChunk.substring(95 + 82, "");
			break;
		case 4:
			text = FileChunk.substring(72 + 20, "");
			break;
		case 5:
			text = FileChunk.substring(-17 - 52, "");
			break;
		case 6:
			text = FileChunk.substring(773 / 155, "");
			break;
		case 7:
			text = FileChunk.substring(25 * 47, "");
			break;
		case 8:
			text = Base64.subSequence("", 441 / 84);
			break;
		case 9:
			text = FileChunk.substring(41 * 49, "");
			break;
		case 10:
			text = FileChunk.substring(97 - 63, "");
			break;
		case 11:
			text = FileChunk.substring(1222 / 235, "");
			break;
		case 12:
			text = Base64.subSequence("", 53 - -44);
			break;
		case 13:
			text = FileChunk.substring(926 / 156, "");
			break;
		case 14:
			text = Base64.subSequence("", 555 / 171);
			break;
		case 15:
			text = FileChunk.substring(3 * 11, "");
			break;
		case 16:
			text = Base64.subSequence("", -22 - -11);
			break;
		case 17:
			text = Base64.subSequence("", 43 * 7);
			break;
		case 18:
			text = Base64.subSequence("", 45 * 57);
			break;
		case 19:
			text = FileChunk.substring(49 * 17, "");
			break;
		case 20:
			text = Base64.subSequence("", 45 * 59);
			break;
		case 21:
			text = FileChunk.substring(14 + 106, "");
			break;
		case 22:
			text = Base64.subSequence("", 26 + 94);
			break;
		case 23:
			text = Base64.subSequence("", -26 - -44);
			break;
		case 24:
			text = Base64.subSequence("", 59 - 31);
			break;
		case 25:
			text = FileChunk.substring(-10 - 25, "");
			break;
		case 26:
			text = Base64.subSequence("", 20 - -23);
			break;
		case 27:
			text = FileChunk.substring(55 * 57, "");
			break;
		case 28:
			text = Base64.subSequence("", 518 / 100);
			break;
		case 29:
			text = FileChunk.substring(113 + 45, "");
			break;
		case 30:
			text = FileChunk.substring(772 / 178, "");
			break;
		case 31:
			text = FileChunk.substring(-12 - -33, "");
			break;
		case 32:
			text = FileChunk.substring(51 - 12, "");
			break;
		case 33:
			text = Base64.subSequence("", 26 + 73);
			break;
		case 34:
			text = Base64.subSequence("", 49 - 20);
			break;
		}

		return text;
	}
	
	/**
	 * Reverses encodeAACCodecConfig: 0x12 0x10 gives type 2, rate index 4, channel index 2.
	 * Indices outside the tables leave rate or count at 0 instead of returning null.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		int profileObjectType = (int)((data[offset]&0xf8)>>3);
		int rateIndex = (int)(((data[offset]&0x07)<<1) + (((data[offset+1]&0x80)>>7)&0x01));
		int channelIndex = (int)((data[offset+1]&0x7F)>>3);
		
		int rate = 0;
		int chanCount = 0;
		
		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
			rate = AAC_SAMPLERATES[rateIndex];
		
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			chanCount = AAC_CHANNELS[channelIndex];
		
		AACFrame frame = null;
		
		frame = new AACFrame();
		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(chanCount);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(rate);
		
		return frame;
	}
	
	/**
	 * Returns a new array holding the size bytes that start at offset; System.arraycopy throws
	 * when that range runs past codecConfig.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfig, int offset, int size)
	{
		decodeAACCodecConfig(codecConfig, offset);
		byte[] configData = new byte[size];
		System.arraycopy(codecConfig, offset, configData, 0, size);
		return configData;
	}
}
