/*
 * Builds an H.264 SPS bit by bit and wraps it with a PPS into an AVC decoder configuration record.
 * The tests check that H264Utils reads dimensions, cropping, frame rate, profile and level from it
 * and splits it back apart, rejects malformed records, and splits a length-prefixed unit that
 * hides a start code.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class H264UtilsTest
{
	private BitWriter bw;
	private byte[] bits = new byte[64];

	private void ue(int value)
	{
		// Unsigned Exp-Golomb: value+1 is written after one zero bit fewer than its bit length, so
		// ue(4) gives v=5, len=3, bits 00 101.
		int v = value + 1;
		int len = 32 - Integer.numberOfLeadingZeros(v);
		bw.putInt(len - 1, 0);
		bw.putInt(len, v);
	}

	/** SPS of a 1920x1080 High profile level 3.1 stream at 25 fps (1088 coded lines, 8 cropped) */
	private byte[] makeSPS()
	{
		bw = new BitWriter(bits);
		bw.putInt(8, 0x67);
		bw.putInt(8, 100);
		bw.putInt(8, 0);
		bw.putInt(8, 31);
		ue(0); // sps id
		ue(1); // chroma 4:2:0
		ue(0);
		ue(0);
		bw.putInt(1, 0);
		bw.putInt(1, 0); // no scaling matrix
		ue(0);
		ue(0); // poc type 0
		ue(2);
		ue(4); // ref frames
		bw.putInt(1, 0);
		ue(119); // 120 macroblocks wide
		ue(67); // 68 macroblocks high
		bw.putInt(1, 1); // frame_mbs_only
		bw.putInt(1, 1);
		bw.putInt(1, 1); // cropping
		ue(0);
		ue(0);
		ue(0);
		ue(4); // 8 lines off the bottom
		bw.putInt(1, 1); // vui
		bw.putInt(4, 0);
		bw.putInt(1, 1); // timing
		// num_units_in_tick 1 and time_scale 50 give a frame rate of time_scale/(2*ticks) = 25.
		bw.putLong(32, 1);
		bw.putLong(32, 50);
		bw.putInt(1, 1);
		bw.putInt(1, 1); // stop bit
		// Rounds the written bit count up to whole bytes.
		int len = (bw.count() + 7) / 8;
		// emulation prevention as a NAL unit holds it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = bits[i] & 0xff;
			// After two zero bytes, a byte of 0 to 3 gets a 0x03 inserted before it, so 00 00 01
			// becomes 00 00 03 01; the zero count restarts after the insert.
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	private byte[] makeAVCC(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps[1]);
		out.write(sps[2]);
		out.write(sps[3]);
		// 0xff sets reserved bits and a four-byte NAL length size; 0xe1 sets reserved bits and one
		// SPS. The lengths that follow are 16-bit big-endian.
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	@Test
	public void decodesAVCDecoderConfiguration()
	{
		byte[] sps = makeSPS();
		byte[] pps = new byte[] {0x68, (byte)0xeb, (byte)0xe3, (byte)0xcb, 0x22, (byte)0xc0};
		byte[] avcc = makeAVCC(sps, pps);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);
		assertNotNull(info);
		assertEquals(100, info.profileIDC);
		assertEquals(31, info.levelIDC);
		assertEquals(1920, info.width);
		// 68 macroblock rows of 16 give 1088 coded lines; the bottom crop of 4 units of 2 lines
		// leaves 1080 for display.
		assertEquals(1088, info.height);
		assertEquals(1920, info.getDisplayWidth());
		assertEquals(1080, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.001);
		assertEquals("High", H264Utils.profileIDCToString(info.profileIDC));
		assertEquals("3.1", H264Utils.levelIDCToString(info.levelIDC));

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(pps, parts.ppss.get(0));
		// Profile 100, constraint byte 0 and level 31, in hex.
		assertEquals("64001f", parts.getProfileLevelIdStr().toLowerCase());
	}

	@Test
	public void rejectsWhatIsNoAVCC()
	{
		assertNull(H264Utils.decodeAVCC(new byte[] {0, 1, 2}, 0));
		// This record starts with version 2, not the 1 that makeAVCC writes.
		assertNull(H264Utils.breakApartAVCC(new byte[] {2, 100, 0, 31, (byte)0xff, (byte)0xe1, 0, 1, 0x67}, 0, 9));
	}

	@Test
	public void findsFrameTypeAndSplitsMixedNALUnits()
	{
		// one length prefixed unit holding an SEI and, after a start code, an IDR slice
		byte[] frame = new byte[] {0, 0, 0, 9, 0x06, 0x05, 0x01, 0, 0, 0, 1, 0x65, (byte)0x88};
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(frame, 0, frame.length, 3);
		// The start code inside the unit becomes a second 4-byte length: 3 for the SEI and 2 for
		// the IDR slice.
		assertArrayEquals(new byte[] {0, 0, 0, 3, 0x06, 0x05, 0x01, 0, 0, 0, 2, 0x65, (byte)0x88}, fixed);
		// An IDR slice (type 5) gives 1; a non-IDR slice gives 2 with nal_ref_idc set (0x41) and 3
		// without it (0x01).
		assertEquals(1, H264Utils.extractFrameType(fixed, 0, fixed.length));
		assertEquals(3, H264Utils.extractFrameType(new byte[] {0, 0, 0, 2, 0x01, 0x11}, 0, 6));
		assertEquals(2, H264Utils.extractFrameType(new byte[] {0, 0, 0, 2, 0x41, 0x11}, 0, 6));
	}
}
