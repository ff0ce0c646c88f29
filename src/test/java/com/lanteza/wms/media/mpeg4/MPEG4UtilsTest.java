/*
 * Checks the MPEG-4 and MPEG-2 video config decoders on hand-built headers. The first is a visual
 * object sequence and video object layer written bit by bit; the second is an 8-byte MPEG-2
 * sequence header. Each decoder gets the whole buffer, including the zero bytes after the written
 * fields.
 */
package com.lanteza.wms.media.mpeg4;

import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;

import org.junit.Test;

public class MPEG4UtilsTest
{
	@Test
	public void decodesVisualObjectSequenceAndLayer()
	{
		byte[] config = new byte[32];
		BitWriter bw = new BitWriter(config);
		// Sequence start code, then the profile-and-level byte; 0xf5 splits by nibble into profile
		// 15 and level 5.
		bw.putLong(32, 0x000001b0L);
		bw.putInt(8, 0xf5); // Advanced Simple profile, level 5
		bw.putLong(32, 0x00000120L);
		bw.putInt(1, 0);
		bw.putInt(8, 17); // video object type
		bw.putInt(1, 1);
		bw.putInt(4, 2); // verid
		bw.putInt(3, 1);
		// Aspect code 15 takes an explicit 4:3 sample ratio from the next two bytes: 640 * 4 / 3 =
		// 853.3, which gives the asserted display width of 853.
		bw.putInt(4, 15); // extended pixel aspect ratio
		bw.putInt(8, 4);
		bw.putInt(8, 3);
		bw.putInt(1, 0); // no vol control parameters
		bw.putInt(2, 0); // rectangular
		bw.putInt(1, 1);
		// A time resolution of 30000 with a fixed increment of 1001 gives 30000 / 1001 = 29.97
		// frames per second.
		bw.putInt(16, 30000);
		bw.putInt(1, 1);
		bw.putInt(1, 1); // fixed vop rate
		bw.putInt(15, 1001);
		bw.putInt(1, 1);
		bw.putInt(13, 640);
		bw.putInt(1, 1);
		bw.putInt(13, 480);
		bw.putInt(1, 1);
		bw.putInt(1, 0); // progressive

		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(config, 0, config.length);
		assertEquals(15, info.getProfile());
		assertEquals(5, info.getLevel());
		assertEquals(640, info.getFrameWidth());
		assertEquals(480, info.getFrameHeight());
		assertEquals(853, info.getDisplayWidth());
		assertEquals(480, info.getDisplayHeight());
		assertEquals(29.97, info.getFrameRate(), 0.01);
	}

	@Test
	public void decodesMpeg2SequenceHeaderAspectAndFrameRate()
	{
		// sequence header: 720x576, 16:9 display, 25 fps
		byte[] config = new byte[16];
		// Bytes 4 to 6 hold the 12-bit width and height, 0x2d0 = 720 and 0x240 = 576. In byte 7,
		// 0x33, the top nibble is aspect code 3 and the low nibble is frame-rate code 3.
		System.arraycopy(new byte[] {0, 0, 1, (byte)0xb3, 0x2d, 0x02, 0x40, 0x33}, 0, config, 0, 8);
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(config, 0, config.length);
		assertEquals(720, info.getFrameWidth());
		// With aspect code 3 the display width is 576 * 16 / 9 = 1024, and the height stays 576.
		assertEquals(1024, info.getDisplayWidth());
		assertEquals(576, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.01);

		// square samples keep the frame width
		config[7] = 0x13;
		assertEquals(720, MPEG2Utils.decodeConfigBytes(config, 0, config.length).getDisplayWidth());
	}
}
