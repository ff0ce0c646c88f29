package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * MPEG-4 Part 2 video helpers: the visual object sequence / video object layer headers
 * (ISO/IEC 14496-2 6.2.2, 6.2.3) and the picture type of a VOP.
 */
public class MPEG4Utils
{
	/**
	 * Start code values that follow the 00 00 01 prefix: 0xb0 opens a visual object sequence, 0xb6
	 * opens a VOP.
	 */
	public static final int VOS_START = 0xb0;
	public static final int VOP_START = 0xb6;

	/**
	 * Pixel aspect ratios as {num, den}, indexed by aspect_ratio_info 0..5. Entry 0 is 0/1, so it
	 * never scales the display width.
	 */
	public static final int[][] ff_mpeg4_aspect = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * The caller keeps i + 2 inside the buffer.
	 */
	private static boolean isStartCode(byte[] buffer, int i)
	{
		return buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1;
	}

	/**
	 * Decodes the VOS (profile and level) and VOL (size, aspect ratio, time base) headers.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int bufferLen)
	{
		MPEG4CodecConfigInfo ci = new MPEG4CodecConfigInfo();
		boolean volFound = false;
		// The bound i + 4 keeps buffer[i + 4] readable after a VOS code. The scan stops after the
		// first VOL header.
		for (int i = offset; i + 4 < offset + bufferLen && !volFound; i++)
		{
			if (!isStartCode(buffer, i))
				continue;
			int code = buffer[i + 3] & 0xff;
			if (code == VOS_START)
			{
				// The high nibble is the profile and the low nibble the level, so 0xf5 gives
				// profile 15, level 5.
				ci.profile_and_level_indication = buffer[i + 4] & 0xff;
				ci.profile = ci.profile_and_level_indication >> 4;
				ci.level = ci.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				// VOL start codes run from 0x20 to 0x2f. Only the first one found is decoded.
				volFound = true;
				try
				{
					decodeVOL(new BitReader(buffer, i + 4, offset + bufferLen - (i + 4)), ci);
				}
				catch (RuntimeException e)
				{
					// a truncated header leaves the values read so far
				}
			}
		}

		ci.displayWidth = ci.frameWidth;
		ci.displayHeight = ci.frameHeight;
		// Only the width is scaled. With aspect 12/11, a 720 wide frame gets 720 * 12 / 11 = 785
		// (integer division).
		if (ci.aspect_ratio_info_num > 0 && ci.aspect_ratio_info_den > 0)
			ci.displayWidth = (ci.frameWidth * ci.aspect_ratio_info_num) / ci.aspect_ratio_info_den;
		// A frame rate is set only for a fixed VOP rate. For example 30000 / 1001 gives 29.97.
		if (ci.fixed_vop_rate > 0 && ci.time_base_num > 0)
			ci.frameRate = (double)ci.time_base_den / ci.time_base_num;
		return ci;
	}

	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo ci)
	{
		br.skip(1); // random_accessible_vol
		ci.vo_type = br.getInt(8);
		ci.vo_ver_id = 1;
		if (br.getBit() == 1) // is_object_layer_identifier
		{
			ci.vo_ver_id = br.getInt(4);
			br.skip(3); // priority
		}
		ci.aspect_ratio_info = br.getInt(4);
		if (ci.aspect_ratio_info == 15)
		{
			ci.aspect_ratio_info_num = br.getInt(8);
			ci.aspect_ratio_info_den = br.getInt(8);
		}
		else if (ci.aspect_ratio_info < ff_mpeg4_aspect.length)
		{
			ci.aspect_ratio_info_num = ff_mpeg4_aspect[ci.aspect_ratio_info][0];
			ci.aspect_ratio_info_den = ff_mpeg4_aspect[ci.aspect_ratio_info][1];
		}
		ci.vol_control_parameters = br.getBit();
		if (ci.vol_control_parameters == 1)
		{
			br.skip(2); // chroma_format
			br.skip(1); // low_delay
			// The vbv_parameters block is skipped as a fixed 79 bits.
			if (br.getBit() == 1) // vbv_parameters
				br.skip(79);
		}
		ci.shape = br.getInt(2);
		if (ci.shape == 3 && ci.vo_ver_id != 1)
			br.skip(4); // video_object_layer_shape_extension
		br.skip(1); // marker
		ci.time_base_den = br.getInt(16);
		br.skip(1); // marker
		ci.fixed_vop_rate = br.getBit();
		if (ci.fixed_vop_rate == 1)
		{
			int bits = 1;
			// Uses the fewest bits that can hold values below time_base_den, with a minimum of 1.
			// A den of 30000 needs 15 bits (32768), and 25 needs 5.
			while ((1 << bits) < ci.time_base_den)
				bits++;
			ci.time_base_num = br.getInt(bits);
		}
		// Size fields are present only for rectangular shape (0). Other shapes leave width and
		// height at their defaults.
		if (ci.shape == 0)
		{
			br.skip(1);
			ci.frameWidth = br.getInt(13);
			br.skip(1);
			ci.frameHeight = br.getInt(13);
			br.skip(1);
			// The read bit is the interlaced flag, so progressive_frame becomes 1 when it is 0.
			ci.progressive_frame = br.getBit() == 1 ? 0 : 1; // interlaced
		}
	}

	/**
	 * The configuration headers (everything in front of the first VOP) of a packet that begins
	 * with them; null when the packet holds no VOL header.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int bufferLen = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return null;

		int start = -1;
		int end = bufferLen;
		boolean hasVOL = false;
		for (int i = 0; i + 3 < bufferLen; i++)
		{
			if (!isStartCode(buffer, i))
				continue;
			int code = buffer[i + 3] & 0xff;
			if (code == VOP_START)
			{
				end = i;
				break;
			}
			// The config block starts at the first VOS, 0xb5 or video object/VOL code (0x00-0x2f).
			if (start < 0 && (code == VOS_START || code == 0xb5 || code <= 0x2f))
				start = i;
			if (code >= 0x20 && code <= 0x2f)
				hasVOL = true;
		}
		// Returns null when there is no VOL, no config code, or when a VOP comes before the
		// config.
		if (!hasVOL || start < 0 || end <= start)
			return null;
		byte[] dst = new byte[end - start];
		System.arraycopy(buffer, start, dst, 0, dst.length);
		return dst;
	}

	/**
	 * Sets the frame type of the packet from its first VOP (I: 1, P and S: 2, B: 3); false when
	 * the packet holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] extraData)
	{
		int bufferLen = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return false;

		int frameType = -1;
		for (int i = 0; i + 4 < bufferLen; i++)
		{
			if (isStartCode(buffer, i) && (buffer[i + 3] & 0xff) == VOP_START)
			{
				// vop_coding_type is the top two bits after the VOP start code: 0 I, 1 P, 2 B, 3
				// S. Here 0 maps to 1, 2 maps to 3, and P and S map to 2.
				int codingType = (buffer[i + 4] >> 6) & 0x03;
				frameType = codingType == 0 ? 1 : (codingType == 2 ? 3 : 2);
				break;
			}
		}
		if (frameType < 0)
			return false;

		rtpPacket.setFrameType(frameType);
		// The fragment list is replaced by one fragment covering the whole packet.
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buffer, 0, bufferLen));
		return true;
	}
}
