package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264/AVC helpers: the AVC decoder configuration record (avcC, ISO/IEC 14496-15), the
 * sequence parameter set (ITU-T H.264 7.3.2.1) and NAL unit framing (length prefixed as in
 * FLV/MP4 or start code delimited as in Annex B).
 */
public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	public static final byte[] STARTCODE = {0, 0, 0, 1};

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 44:
			return "CAVLC 4:4:4";
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 83:
			return "Scalable Baseline";
		case 86:
			return "Scalable High";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 118:
			return "Multiview High";
		case 122:
			return "High 4:2:2";
		case 128:
			return "Stereo High";
		case 244:
			return "High 4:4:4";
		}
		return profileIDC + "";
	}

	public static String levelIDCToString(int levelIDC)
	{
		// level_idc 9 is level 1b; otherwise it is ten times the level, e.g. 30 gives "3" and 31
		// gives "3.1".
		if (levelIDC == 9)
			return "1b";
		if (levelIDC % 10 == 0)
			return (levelIDC / 10) + "";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/**
	 * Splits an avcC record into its parameter sets; null when the bytes are no avcC record.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		// Needs configurationVersion 1 and at least the six fixed header bytes plus one more.
		if (data == null || len < 7 || offset + len > data.length || data[offset] != 1)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		int pos = offset + 4;
		// Low two bits are the length size minus one: 3 means 4 byte NAL lengths.
		parts.nalLengthSize = (data[pos++] & 0x03) + 1;
		// Low five bits count the SPSs; the upper three bits are reserved.
		int numSPS = data[pos++] & 0x1f;
		for (int i = 0; i < numSPS; i++)
		{
			// A truncated SPS rejects the whole record, but a truncated PPS only ends the PPS
			// list.
			byte[] nal = readParameterSet(data, pos, end);
			if (nal == null)
				return null;
			pos += 2 + nal.length;
			parts.spss.add(nal);
			if (parts.sps == null)
				parts.sps = nal;
		}
		// A record that ends after its SPSs has no PPS count, and ppss stays empty.
		if (pos < end)
		{
			int numPPS = data[pos++] & 0xff;
			for (int i = 0; i < numPPS; i++)
			{
				byte[] nal = readParameterSet(data, pos, end);
				if (nal == null)
					break;
				pos += 2 + nal.length;
				parts.ppss.add(nal);
			}
		}
		// null when the SPS count was 0.
		return parts.sps == null ? null : parts;
	}

	private static byte[] readParameterSet(byte[] data, int pos, int end)
	{
		if (pos + 2 > end)
			return null;
		int nalLen = BufferUtils.byteArrayToInt(data, pos, 2);
		// A zero length counts as malformed, the same as a length running past the end.
		if (nalLen <= 0 || pos + 2 + nalLen > end)
			return null;
		byte[] nal = new byte[nalLen];
		System.arraycopy(data, pos + 2, nal, 0, nalLen);
		return nal;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return data == null ? null : decodeAVCC(data, 0);
	}

	/**
	 * Decodes the first SPS of an avcC record; null when the record or its SPS cannot be read.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || offset >= data.length)
			return null;
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null)
			return null;
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info != null)
			info.nalLengthSize = parts.nalLengthSize;
		return info;
	}

	/**
	 * Removes the emulation prevention bytes (00 00 03) of a NAL unit.
	 */
	public static byte[] nalToRBSP(byte[] data, int offset, int len)
	{
		// The output is never longer than the input, so len bytes are enough.
		byte[] out = new byte[len];
		int outLen = 0;
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xff;
			// After two zero bytes a 03 is dropped and the zero count restarts, e.g. 00 00 03 01
			// becomes 00 00 01.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out[outLen++] = (byte)b;
		}
		byte[] ret = new byte[outLen];
		System.arraycopy(out, 0, ret, 0, outLen);
		return ret;
	}

	private static int readUE(BitReader br)
	{
		// ue(v): n leading zeros, then n bits, value 2^n - 1 + bits; e.g. 00111 is 3 + 3 = 6.
		int leadingZeros = 0;
		while (br.getBit() == 0)
		{
			leadingZeros++;
			// Bounds the prefix so a long run of zero bits throws instead of reading on.
			if (leadingZeros > 31)
				throw new IllegalArgumentException("exp-Golomb code too long");
		}
		if (leadingZeros == 0)
			return 0;
		return (int)((1L << leadingZeros) - 1 + br.getLong(leadingZeros));
	}

	private static int readSE(BitReader br)
	{
		int k = readUE(br);
		// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
		return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
	}

	private static void skipScalingList(BitReader br, int size)
	{
		// Parsed only to move the reader past the list; the deltas wrap modulo 256, and once
		// nextScale is 0 no more deltas are read.
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
				nextScale = (lastScale + readSE(br) + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	/**
	 * Indexed by aspect_ratio_idc 1 to 16; 0 is unspecified and is never looked up, and 255
	 * carries explicit values.
	 */
	private static final int[][] SAR_TABLE = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	/**
	 * Decodes a sequence parameter set NAL unit (with its one byte NAL header).
	 */
	public static H264CodecConfigInfo decodeSPS(byte[] data, int offset, int len)
	{
		// Low five bits of the NAL header byte must be type 7.
		if (data == null || len < 4 || (data[offset] & 0x1f) != NALTYPE_SPS)
			return null;
		try
		{
			// The header byte is skipped and emulation prevention is removed before any bit is
			// read.
			byte[] rbsp = nalToRBSP(data, offset + 1, len - 1);
			BitReader br = new BitReader(rbsp);
			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = br.getInt(8);
			info.constraintFlags = br.getInt(8);
			info.levelIDC = br.getInt(8);
			readUE(br); // seq_parameter_set_id

			int separateColourPlane = 0;
			int p = info.profileIDC;
			// Only these profiles carry chroma format, bit depth and scaling matrix fields; all
			// others are parsed as 4:2:0.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = readUE(br);
				if (info.chromaFormatIDC == 3)
					separateColourPlane = br.getBit();
				readUE(br); // bit_depth_luma_minus8
				readUE(br); // bit_depth_chroma_minus8
				br.skip(1); // qpprime_y_zero_transform_bypass_flag
				if (br.getBit() == 1) // seq_scaling_matrix_present_flag
				{
					// 4:4:4 has 12 lists, the rest 8; the first six are 4x4 (16 entries), the
					// others 8x8 (64).
					int count = info.chromaFormatIDC != 3 ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (br.getBit() == 1)
							skipScalingList(br, i < 6 ? 16 : 64);
					}
				}
			}

			readUE(br); // log2_max_frame_num_minus4
			int picOrderCntType = readUE(br);
			if (picOrderCntType == 0)
				readUE(br); // log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				br.skip(1); // delta_pic_order_always_zero_flag
				readSE(br); // offset_for_non_ref_pic
				readSE(br); // offset_for_top_to_bottom_field
				int cycle = readUE(br);
				for (int i = 0; i < cycle; i++)
					readSE(br);
			}
			readUE(br); // max_num_ref_frames
			br.skip(1); // gaps_in_frame_num_value_allowed_flag
			int widthInMbs = readUE(br) + 1;
			int heightInMapUnits = readUE(br) + 1;
			info.frameMbsOnly = br.getBit() == 1;
			if (!info.frameMbsOnly)
				br.skip(1); // mb_adaptive_frame_field_flag
			br.skip(1); // direct_8x8_inference_flag

			info.width = widthInMbs * 16;
			// Without frame_mbs_only, map units are field pairs, so the height doubles; e.g. 68
			// map units progressive give 1088.
			info.height = heightInMapUnits * 16 * (info.frameMbsOnly ? 1 : 2);

			if (br.getBit() == 1) // frame_cropping_flag
			{
				info.cropLeft = readUE(br);
				info.cropRight = readUE(br);
				info.cropTop = readUE(br);
				info.cropBottom = readUE(br);
			}
			// Separate colour planes are cropped like monochrome (ChromaArrayType 0).
			int chromaArrayType = separateColourPlane == 1 ? 0 : info.chromaFormatIDC;
			int cropUnitX = 1;
			int cropUnitY = info.frameMbsOnly ? 1 : 2;
			if (chromaArrayType != 0)
			{
				cropUnitX = chromaArrayType == 3 ? 1 : 2;
				cropUnitY *= chromaArrayType == 1 ? 2 : 1;
			}
			// Crop offsets count chroma sample units: progressive 4:2:0 uses 2x2, so a 1088 line
			// picture with cropBottom 4 gives 1080.
			int croppedWidth = info.width - cropUnitX * (info.cropLeft + info.cropRight);
			int croppedHeight = info.height - cropUnitY * (info.cropTop + info.cropBottom);

			// An SPS that ends before the VUI flag still decodes, with no SAR or frame rate.
			if (br.remaining() > 0 && br.getBit() == 1) // vui_parameters_present_flag
				decodeVUI(br, info);

			info.displayHeight = croppedHeight;
			info.displayWidth = croppedWidth;
			// Only the width is scaled, rounded to nearest: 720 at 16:11 gives (11520 + 5) / 11 =
			// 1047.
			if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
				info.displayWidth = (int)(((long)croppedWidth * info.sarWidth + info.sarHeight / 2) / info.sarHeight);
			return info;
		}
		catch (RuntimeException e)
		{
			// Any read past the end or overlong code gives null, never partial info.
			return null;
		}
	}

	private static void decodeVUI(BitReader br, H264CodecConfigInfo info)
	{
		try
		{
			if (br.getBit() == 1) // aspect_ratio_info_present_flag
			{
				int idc = br.getInt(8);
				// 255 carries explicit 16 bit width and height; an unknown idc leaves 1:1.
				if (idc == 255)
				{
					info.sarWidth = br.getInt(16);
					info.sarHeight = br.getInt(16);
				}
				else if (idc > 0 && idc < SAR_TABLE.length)
				{
					info.sarWidth = SAR_TABLE[idc][0];
					info.sarHeight = SAR_TABLE[idc][1];
				}
			}
			if (br.getBit() == 1) // overscan_info_present_flag
				br.skip(1);
			if (br.getBit() == 1) // video_signal_type_present_flag
			{
				// Skips video_format and video_full_range_flag; the colour description is 24 bits.
				br.skip(4);
				if (br.getBit() == 1)
					br.skip(24);
			}
			if (br.getBit() == 1) // chroma_loc_info_present_flag
			{
				readUE(br);
				readUE(br);
			}
			if (br.getBit() == 1) // timing_info_present_flag
			{
				long numUnitsInTick = br.getLong(32);
				long timeScale = br.getLong(32);
				if (numUnitsInTick > 0 && timeScale > 0)
					info.frameRate = (double)timeScale / (2 * numUnitsInTick);
			}
		}
		catch (RuntimeException e)
		{
			// a truncated VUI leaves the values read so far
		}
	}

	/**
	 * The FLV frame type of a frame of length prefixed NAL units: 1 key frame (IDR slice), 3
	 * disposable (non reference slice), 2 other inter frame; -1 when no slice is found.
	 */
	public static int extractFrameType(byte[] data, int offset, int len)
	{
		int ret = -1;
		int pos = offset;
		int end = offset + len;
		// Needs the 4 length bytes plus at least the NAL header byte.
		while (pos + 5 <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = data[pos] & 0x1f;
			int nalRefIdc = (data[pos] >> 5) & 0x03;
			// An IDR slice decides at once; otherwise the last slice found decides.
			if (nalType == NALTYPE_IDR)
				return 1;
			// Types 1 to 4 are non-IDR slices and data partitions; nal_ref_idc 0 means no other
			// picture references this one.
			if (nalType >= NALTYPE_SLICE && nalType <= 4)
				ret = nalRefIdc == 0 ? 3 : 2;
			pos += nalLen;
		}
		return ret;
	}

	private static int startCodeLen(byte[] data, int pos, int end, int minStartCode)
	{
		// Returns 3, 4 or 0; with minStartCode 4 a three byte 00 00 01 does not count.
		if (pos + 3 <= end && data[pos] == 0 && data[pos + 1] == 0)
		{
			if (minStartCode <= 3 && data[pos + 2] == 1)
				return 3;
			if (pos + 4 <= end && data[pos + 2] == 0 && data[pos + 3] == 1)
				return 4;
		}
		return 0;
	}

	/**
	 * Rewrites an FLV H.264 frame whose 4 byte length prefixed NAL units also hold start code
	 * delimited NAL units so that every NAL unit has its own 4 byte length. The first offset
	 * bytes (the FLV video header) are copied as they are. startCodeSize 3 finds 00 00 01 and
	 * 00 00 00 01 start codes, 4 finds only 00 00 00 01.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int startCodeSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + len + 64);
		out.write(data, 0, offset);
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			// A bad or overrunning length takes the rest of the frame as one unit.
			if (nalLen <= 0 || pos + nalLen > end)
				nalLen = end - pos;
			int unitEnd = pos + nalLen;
			int nalStart = pos;
			int i = pos;
			while (i < unitEnd)
			{
				int sc = startCodeLen(data, i, unitEnd, startCodeSize);
				if (sc > 0)
				{
					// Bytes before each start code become their own unit; an empty piece, as when
					// a unit opens with a start code, is dropped.
					writeLengthPrefixed(out, data, nalStart, i - nalStart);
					i += sc;
					nalStart = i;
				}
				else
					i++;
			}
			writeLengthPrefixed(out, data, nalStart, unitEnd - nalStart);
			pos = unitEnd;
		}
		return out.toByteArray();
	}

	private static void writeLengthPrefixed(ByteArrayOutputStream out, byte[] data, int offset, int len)
	{
		if (len <= 0)
			return;
		out.write(BufferUtils.intToByteArray(len, 4), 0, 4);
		out.write(data, offset, len);
	}

	/**
	 * Finds the SPS and PPS NAL units in a start code delimited (Annex B) frame; null when the
	 * frame holds no SPS or no PPS.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		byte[] sps = null;
		List<byte[]> ppss = new ArrayList<byte[]>();
		int end = offset + len;
		int i = offset;
		int nalStart = -1;
		// i runs up to end inclusive so the last NAL unit is flushed at end.
		while (i <= end)
		{
			int sc = i < end ? startCodeLen(data, i, end, 3) : 0;
			if (sc > 0 || i == end)
			{
				if (nalStart >= 0 && i > nalStart)
				{
					int nalEnd = i;
					// Zero bytes just before a start code are trimmed as part of a 4 byte code;
					// the last unit keeps its trailing zeros.
					while (nalEnd > nalStart && data[nalEnd - 1] == 0 && i < end)
						nalEnd--;
					int nalType = data[nalStart] & 0x1f;
					byte[] nal = new byte[nalEnd - nalStart];
					System.arraycopy(data, nalStart, nal, 0, nal.length);
					// Only the first SPS is kept; every PPS is kept.
					if (nalType == NALTYPE_SPS && sps == null)
						sps = nal;
					else if (nalType == NALTYPE_PPS)
						ppss.add(nal);
				}
				if (i == end)
					break;
				i += sc;
				nalStart = i;
			}
			else
				i++;
		}
		if (sps == null || ppss.size() == 0)
			return null;
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = ppss;
		return info;
	}

	/**
	 * Builds an avcC record from a SPS and its PPSs.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info)
	{
		if (info == null || info.sps == null || info.sps.length < 4 || info.ppss == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1); // configurationVersion
		out.write(info.sps, 1, 3); // profile, compatibility, level
		// Reserved bits set, length size minus one 3.
		out.write(0xff); // 4 byte NAL unit lengths
		// Reserved bits set, SPS count 1; only info.sps is written.
		out.write(0xe1); // one SPS
		writeParameterSet(out, info.sps);
		// The PPS count takes a single byte.
		out.write(info.ppss.size());
		for (byte[] pps : info.ppss)
			writeParameterSet(out, pps);
		return out.toByteArray();
	}

	private static void writeParameterSet(ByteArrayOutputStream out, byte[] nal)
	{
		// 16 bit big-endian length before each parameter set.
		out.write((nal.length >> 8) & 0xff);
		out.write(nal.length & 0xff);
		out.write(nal, 0, nal.length);
	}

	/**
	 * The smooth streaming codec private data of an avcC record: the SPS followed by each PPS
	 * behind a 00 00 00 01 start code (the format string of the manifest puts the first start code).
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The SPS goes without a leading start code.
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(STARTCODE, 0, STARTCODE.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Turns an FLV H.264 frame of length prefixed NAL units into start code delimited fragments;
	 * a key frame (frameType 1) gets the SPS and PPSs of the configuration in front.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		RTPPacketFragmentList list = new RTPPacketFragmentList();
		// Without config parts, 4 byte NAL lengths are assumed.
		int nalLengthSize = parts != null ? parts.nalLengthSize : 4;
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			list.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
			list.addPacketFragment(new RTPPacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				list.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
				list.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
			}
		}
		int pos = offset;
		int end = offset + len;
		while (pos + nalLengthSize <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalLengthSize);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = data[pos] & 0x1f;
			// On a key frame with config parts, in-band SPS and PPS are dropped, since the
			// config's copies were already put in front.
			if (!(frameType == 1 && parts != null && (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS)))
			{
				list.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
				list.addPacketFragment(new RTPPacketFragment(data, pos, nalLen));
			}
			pos += nalLen;
		}
		return list;
	}
}
