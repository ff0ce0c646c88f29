/*
 * Static helpers for MPEG audio: mapping a layer number to an object type, finding the first
 * trustworthy frame in a raw byte chunk, building a WAVEFORMATEX block from a frame header, and
 * reading the layer bits straight from header bytes. Header parsing uses MP3BufferedDecoder, which
 * fills an MP3HeaderData that the later decodeHeader, frame-size and frequency calls read, so
 * syncHeader has to run first. The helpers keep no shared state, and each call builds its own
 * header object.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * decodeFirstChunkMP3 rejects any candidate header whose computed frame size is larger than
	 * this.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1, 2 or 3, including 4 or -1 from getLayer, falls back to object
		// type 34.
		int objectType = OBJECTTYPE_MPEG1_LAYER3; // MP3

		switch (layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}

	/**
	 * Returns the chunk-relative offset of the first frame judged real, or -1. It tries a 4-byte
	 * header at every position below len - 4, groups valid headers by their bits outside 0x7f3ff,
	 * then counts per group the frames that have another group member exactly fsize + 4 bytes
	 * later. The group with the highest count wins, and with no chained frame the result is -1
	 * even if headers were found. iLen appears only in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] chunk, int offset, long len, int iLen)
	{
		int iRet = -1;

		byte[] tmpIncomingBytes = new byte[4];
		MP3HeaderData mp3header = new MP3HeaderData();

		Map framesInfoMap = new HashMap();
		// offset holds the first header seen and offsetGood the first frame whose successor was
		// found; offsets and framesizes are parallel lists, and offsetMap maps each offset to
		// itself for lookup.
		class FrameInfo
		{
			public String info;
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();

			public FrameInfo(int offs)
			{
				offset = offs;
			}

			public void addFrame(int offs, int fsize)
			{
				Integer offsInt = new Integer(offs);
				this.offsets.add(offsInt);
				this.offsetMap.put(offsInt, offsInt);
				this.framesizes.add(new Integer(fsize));
			}
		}

		int max = 0;
		FrameInfo find = null;
		// Every byte position is tried, so false syncs inside payload are expected, and the
		// chaining pass filters them out. A len of 4 or less skips the loop, and the method
		// returns -1.
		for (int i = 0; i < len - 4; i++)
		{
			System.arraycopy(chunk, i + offset, tmpIncomingBytes, 0, 4);
			int sync = MP3BufferedDecoder.syncHeader((byte) 0, tmpIncomingBytes, mp3header);

			if (sync != 0)
			{
				MP3BufferedDecoder.decodeHeader(sync, 0, mp3header);

				int fsize = MP3BufferedDecoder.calculateFrameSize(mp3header);
				int samples = MP3BufferedDecoder.samples_per_frame(mp3header);
				int bitrate = mp3header.bitrate_instant();

				// sanity check
				if (fsize > 0 && fsize <= LARGEST_FRAMESIZE && bitrate > 0 && samples > 0)
				{
					// Headers that differ only in bits covered by 0x7f3ff share a key, and so one
					// group.
					String key = Integer.toHexString(sync & ~0x7f3ff);
					FrameInfo header = null;
					if (framesInfoMap.containsKey(key))
					{
						header = (FrameInfo) framesInfoMap.get(key);
					}
					else
					{
						header = new FrameInfo(i);
						// info records the size, samples and bitrate of the group's first header
						// and is used only in the debug log.
						header.info = FileChunk.substring(663 / 116, "") + fsize + Base64.subSequence("", -63 - -11) + samples + Base64.subSequence("", 35 - 26) + bitrate;
						framesInfoMap.put(key, header);
					}

					if (header != null)
					{
						header.addFrame(i, fsize);
					}
				}
			}
		}

		for (String key : (Set<String>) framesInfoMap.keySet())
		{
			FrameInfo frameInfo = (FrameInfo) framesInfoMap.get(key);
			// count frames whose successor header sits right after them
			for (int i = 0; i < frameInfo.offsets.size() - 1; i++)
			{
				int tmpOffs = ((Integer) frameInfo.offsets.get(i)).intValue();
				int fsize = ((Integer) frameInfo.framesizes.get(i)).intValue();
				// A frame at offset 100 with fsize 417 counts only if a same-group header was
				// recorded at 521; the loop stops before the last recorded frame.
				int next = tmpOffs + fsize + 4;
				Integer tmpOffsObj = new Integer(next);

				// containsValue finds the offset because each map entry's value equals its key.
				if (frameInfo.offsetMap.containsValue(tmpOffsObj))
				{
					frameInfo.count = frameInfo.count + 1;

					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = tmpOffs;
				}
			}
		}

		// pick the header kind with the most chained frames
		FrameInfo found = find;
		if (found == null)
		{
			for (String key : (Set<String>) framesInfoMap.keySet())
			{
				FrameInfo frameInfo = (FrameInfo) framesInfoMap.get(key);
				// Strictly greater keeps the first maximum met in HashMap iteration order, which
				// is unspecified, so ties go to either group; a count of 0 never wins.
				if (max < frameInfo.count)
				{
					max = frameInfo.count;
					found = frameInfo;
				}
			}
		}


		// found header
		if (found != null)
		{
			// Returns the winning group's first frame with a confirmed successor, falling back to
			// its first seen header.
			iRet = (found.offsetGood == -1) ? found.offset : found.offsetGood;
			// Logged at debug level under the ShoutCastDecoder logger, with the text assembled
			// around the group info, iLen, the result and the count.
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.substring(7 * 29, "") + found.info + Base64.subSequence("", 75 + 83) + iLen + Base64.subSequence("", 94 + 109) + iRet + Base64.subSequence("", 68 + 122) + found.count + Base64.subSequence("", 11 - -32) + find);
		}

		return iRet;
	}

	/*
	 * Builds an 18-byte little-endian WAVEFORMATEX from the first MPEG audio frame:
	 * wFormatTag, nChannels, nSamplesPerSec, nAvgBytesPerSec, nBlockAlign, wBitsPerSample, cbSize.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		int idx = 0;
		byte[] mp3Info = null;
		MP3HeaderData mp3header = new MP3HeaderData();
		// A zero sync leaves mp3Info null, and the caller gets that null back.
		int sync = MP3BufferedDecoder.syncHeader((byte) 0, frame, mp3header);

		if (sync != 0)
		{
			mp3Info = new byte[18];

			MP3BufferedDecoder.decodeHeader(sync, 0, mp3header);

			int channels = 2;

			int samplesPerSecond = MP3BufferedDecoder.frequency(mp3header);
			MP3BufferedDecoder.samples_per_frame(mp3header);

			// mode 3 is single channel
			switch (mp3header.h_mode)
			{
				case 3:
					channels = 1;
					break;
				default:
					channels = 2;
					break;
			}

			// The tag's low byte depends on the layer (0x55 when h_layer is 3 or more, 0x50
			// otherwise), and its high byte is 0.
			mp3Info[idx + 0] = (byte) (mp3header.h_layer >= 3 ? (0xff & 0x55) : (0xff & 0x50));
			mp3Info[idx + 1] = (byte) (0);
			idx += 2;
			BufferUtils.intToByteArray(channels, mp3Info, idx, 2, true);
			idx += 2;
			BufferUtils.intToByteArray(samplesPerSecond, mp3Info, idx, 4, true);
			idx += 4;
			// Average bytes per second stays 0; after it, block align is 1, bits per sample 0 and
			// the extra-size field 0, so idx ends at exactly 18.
			BufferUtils.intToByteArray(0, mp3Info, idx, 4, true);
			idx += 4;
			mp3Info[idx + 0] = (byte) (1);
			mp3Info[idx + 1] = (byte) (0);
			idx += 2;
			mp3Info[idx + 0] = (byte) (0);
			mp3Info[idx + 1] = (byte) (0);
			idx += 2;
			BufferUtils.intToByteArray(0, mp3Info, idx, 2, true);
			idx += 2;
		}

		return mp3Info;
	}

	public static int getLayer(byte[] chunk, int offset, int iLen)
	{
		int layer = -1;
		if (iLen >= 2)
		{
			// With second byte 0xFB, the shift gives 0x7D, the mask leaves 1, and the layer is 4 -
			// 1 = 3; a field value of 0 yields 4. Fewer than 2 bytes returns -1.
			layer = 0xff & chunk[offset + 1];

			// layer bits are bits 1-2 of the second header byte
			layer >>= 1;
			layer &= 0x03;
			layer = 0x04 - layer;
		}
		return layer;
	}
}
