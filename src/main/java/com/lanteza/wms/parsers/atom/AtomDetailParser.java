/*
 * Each static parser takes a box's payload through data and reads fixed-width fields at offsets
 * past the version/flags word, or for uuid boxes past the 16-byte guid and version/flags. It then
 * returns a new holder. Reads are preceded by length checks that fall back to zeros, empty arrays
 * or null when the payload is short, so a short box yields a default holder.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the payload of single fragment boxes (mfhd, tfhd, trun, sdtp and the uuid boxes written
 * by the fragment and DVR chunk writers) into their data holders.
 */
public class AtomDetailParser
{
	public static final int GUIDSIZE = 16;
	public static final int VERSIONFLAGSSIZE = 4;

	/**
	 * A null box or null payload becomes an empty array, so each parser then returns its default
	 * holder.
	 */
	private static byte[] data(IAtom atom)
	{
		byte[] data = atom == null ? null : atom.getData();
		return data == null ? new byte[0] : data;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// The sequence is the 32-bit value after version/flags; under 8 bytes it is 0.
		int sequence = data.length >= 8 ? BufferUtils.byteArrayToInt(data, VERSIONFLAGSSIZE, 4) : 0;
		return new MfhdData(sequence);
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// The track id sits right after version/flags, with the same length check as mfhd.
		int trackId = data.length >= 8 ? BufferUtils.byteArrayToInt(data, VERSIONFLAGSSIZE, 4) : 0;
		return new TfhdData(trackId);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = data(atom);
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		if (data.length >= 8)
		{
			// Flags are the 24 bits after the version byte; the sample count follows at offset 4.
			int flags = BufferUtils.byteArrayToInt(data, 1, 3);
			int count = BufferUtils.byteArrayToInt(data, VERSIONFLAGSSIZE, 4);
			int pos = VERSIONFLAGSSIZE + 4;
			if ((flags & 0x01) != 0)
				pos += 4; // data offset
			if ((flags & 0x04) != 0)
				pos += 4; // first sample flags
			for (int i = 0; i < count; i++)
			{
				int duration = 0;
				int size = 0;
				int ctts = 0;
				// Per-sample fields come in the order duration (0x100), size (0x200), flags
				// (0x400) and composition offset (0x800), 4 bytes each, and are absent when their
				// flag is clear. For example, flags 0x301 with count 2 start at 12 and read 8
				// bytes per sample. A truncated field ends the loop, and the records already built
				// are kept.
				if ((flags & 0x100) != 0)
				{
					if (pos + 4 > data.length)
						break;
					duration = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				if ((flags & 0x200) != 0)
				{
					if (pos + 4 > data.length)
						break;
					size = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				if ((flags & 0x400) != 0)
					pos += 4; // sample flags
				if ((flags & 0x800) != 0)
				{
					if (pos + 4 > data.length)
						break;
					ctts = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				records.add(new TrunDataRecord(duration, size, ctts));
			}
		}
		return new TrunData(records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// One flag byte per sample follows version/flags; a payload of 4 bytes or fewer gives an
		// empty array.
		int len = Math.max(0, data.length - VERSIONFLAGSSIZE);
		byte[] flags = new byte[len];
		if (len > 0)
			System.arraycopy(data, VERSIONFLAGSSIZE, flags, 0, len);
		return new SdtpData(flags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		long startTime = 0;
		long duration = 0;
		if (data.length >= pos + VERSIONFLAGSSIZE)
		{
			// The version byte picks the width: 1 gives 64-bit start and duration, anything else
			// 32-bit, so version 0 needs 16+4+8 = 28 bytes. Start time is read first, although the
			// holder takes duration first.
			int version = data[pos];
			pos += VERSIONFLAGSSIZE;
			int len = version == 1 ? 8 : 4;
			if (data.length >= pos + 2 * len)
			{
				startTime = BufferUtils.byteArrayToLong(data, pos, len);
				duration = BufferUtils.byteArrayToLong(data, pos + len, len);
			}
		}
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		// The count is one unsigned byte, clamped to the whole 16-byte entries present: a count of
		// 3 with 40 bytes left gives 2.
		int count = data.length > pos ? (data[pos] & 0xff) : 0;
		pos++;
		count = Math.max(0, Math.min(count, (data.length - pos) / 16));
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		byte[] metaData = null;
		if (data.length >= pos + 4)
		{
			// The declared length is capped at the bytes left; zero or negative leaves metaData
			// null.
			int len = Math.min(BufferUtils.byteArrayToInt(data, pos, 4), data.length - pos - 4);
			pos += 4;
			if (len > 0)
			{
				metaData = new byte[len];
				System.arraycopy(data, pos, metaData, 0, len);
			}
		}
		return new UUIDMetadataData(metaData);
	}

	/**
	 * Codec uuid box: guid, version/flags, 16 bit bitrate, 32 bit timescale, 16 bit size of the
	 * serialized codec info and the codec info itself (its type decides audio or video).
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Skips guid (16), version/flags (4), the 16-bit bitrate and the 32-bit timescale, so the
		// size field is at offset 26.
		int pos = GUIDSIZE + VERSIONFLAGSSIZE + 2 + 4;
		int type = -1;
		int codec = -1;
		MediaCodecInfoBase codecInfo = null;
		if (data.length >= pos + 2)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			// Nine bytes cover the byte before the 32-bit type at pos+1 and the 32-bit codec at
			// pos+5. Type 9 builds video info and 8 audio info; any other type keeps the raw codec
			// number and null info.
			if (size >= 9 && data.length >= pos + size)
			{
				type = BufferUtils.byteArrayToInt(data, pos + 1, 4);
				if (type == 9)
					codecInfo = new MediaCodecInfoVideo();
				else if (type == 8)
					codecInfo = new MediaCodecInfoAudio();
				if (codecInfo != null)
				{
					// Deserializes from pos up to pos+size, the end offset, then takes the codec
					// id from the result.
					codecInfo.deserialize(data, pos, pos + size);
					codec = codecInfo.getCodecId();
				}
				else
					codec = BufferUtils.byteArrayToInt(data, pos + 5, 4);
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * DVR chunk header uuid box: guid, version/flags, dvr start, real start, packet start and the
	 * packet start in 90kHz units (64 bit each), media type and sequence (32 bit each), then the
	 * length of the serialized encryption info and the info itself. The box carries no chunk
	 * duration or bitrate: these stay 0.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		long dvrStart = 0;
		long realStart = 0;
		long packetStart = 0;
		long packetStart90 = 0;
		DvrEncryptionInfoHolder encrypts = null;
		if (data.length >= pos + 32)
		{
			dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
			realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
			packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
			// The extra 8 bytes skip the media type and sequence, which are not kept.
			pos += 32 + 8;
			if (data.length >= pos + 4)
			{
				// An encryption block of length 0, or one longer than the bytes left, leaves
				// encrypts null.
				int len = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
				if (len > 0 && data.length >= pos + len)
				{
					byte[] enc = new byte[len];
					System.arraycopy(data, pos, enc, 0, len);
					encrypts = new DvrEncryptionInfoHolder();
					encrypts.deserialize(enc);
				}
			}
		}
		return new UUIDDvrHeaderData(dvrStart, realStart, packetStart, packetStart90, 0, 0, encrypts);
	}
}
