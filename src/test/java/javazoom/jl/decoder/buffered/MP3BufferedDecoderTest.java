/*
 * Checks MP3 frame header parsing. MP3Utils turns a four-byte header into a WAVEFORMATEX block,
 * and MP3BufferedDecoder reads a header into MP3HeaderData and derives the bitrate, sample rate,
 * samples per frame and frame size from it.
 */
package javazoom.jl.decoder.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, no padding, joint stereo
	private static final byte[] MPEG1_L3_HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x64};

	@Test
	public void waveFormatFromFrameHeader()
	{
		byte[] wave = MP3Utils.mp3FrameToWaveFormatEX(MPEG1_L3_HEADER);
		// 0x55 is the WAVEFORMATEX format tag for MPEG layer III. The channel count follows at
		// offset 2 in two bytes, and the sample rate at offset 4 in four bytes.
		assertEquals(0x55, wave[0] & 0xff);
		assertEquals(2, BufferUtils.byteArrayToInt(wave, 2, 2, true));
		assertEquals(44100, BufferUtils.byteArrayToInt(wave, 4, 4, true));

		// single channel mode bits
		byte[] mono = MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC4});
		// In the last header byte, 0xC4 sets the two channel mode bits to 11, which means single
		// channel.
		assertEquals(1, BufferUtils.byteArrayToInt(mono, 2, 2, true));

		// bit rate index 15 is not allowed: no frame
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0xF0, (byte)0x64}));
	}

	@Test
	public void frameSizeAndSamples()
	{
		MP3HeaderData h = new MP3HeaderData();
		// Byte 0x90 holds bitrate index 9, which is 128 kbit/s for MPEG-1 layer III, and sample
		// rate index 0, which is 44100 Hz, with no padding bit set.
		MP3BufferedDecoder.decodeHeader(MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, MPEG1_L3_HEADER, h), 0, h);
		assertEquals(128000, h.bitrate_instant());
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(h));
		// 144 * 128000 / 44100 = 417 bytes for the whole frame. calculateFrameSize gives the size
		// less the 4 header bytes, so 413.
		assertEquals(417 - 4, MP3BufferedDecoder.calculateFrameSize(h));

		// MPEG-2 layer III, 64 kbit/s, 22050 Hz, padded: 72 * 64000 / 22050 + 1 = 209 bytes
		MP3BufferedDecoder.decodeHeader(MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, new byte[] {(byte)0xFF, (byte)0xF3, (byte)0x82, (byte)0xC4}, h), 0, h);
		assertEquals(22050, MP3BufferedDecoder.frequency(h));
		// Byte 0xF3 clears the MPEG-1 bit, so this is MPEG-2, where a layer III frame holds half
		// as many samples: 576 instead of 1152.
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(h));
		assertEquals(209 - 4, MP3BufferedDecoder.calculateFrameSize(h));
	}
}
