package javazoom.jl.decoder.buffered;

/**
 * @class MP3BufferedDecoder
 * Finds and decodes MPEG audio frame headers in byte buffers (no stream needed): a header
 * is the frame's first four bytes, big-endian.
 */
public class MP3BufferedDecoder
{
	/** any valid header */
	public static final byte INITIAL_SYNC = 0;
	/** a valid header of the same version, layer and sample rate as the header data holds */
	public static final byte STRICT_SYNC = 1;

	// sample rates [version][index], version as MP3HeaderData.h_version
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}
	};

	// bit rates in kbit/s [MPEG1 ? 0 : 1][layer - 1][index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		}
	};

	/**
	 * Looks at the first four bytes of data: returns them as a big-endian int when they are
	 * a valid frame header (11 sync bits, known version, layer, bit rate and sample rate;
	 * with STRICT_SYNC also the version, layer and sample rate of the header in
	 * headerData), else 0.
	 */
	public static int syncHeader(byte syncMode, byte[] data, MP3HeaderData headerData)
	{
		if (data == null || data.length < 4)
			return 0;
		// Masking each byte stops sign extension; bytes FF FB 90 64 give 0xFFFB9064.
		int header = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if (!isSyncMark(header))
			return 0;
		// A header of 0 means nothing has been decoded yet, so the first frame passes.
		if (syncMode == STRICT_SYNC && headerData != null && headerData.header != 0)
		{
			// version, layer and sample rate bits must match the last header
			int mask = 0xFFFE0C00;
			if ((header & mask) != (headerData.header & mask))
				return 0;
		}
		return header;
	}

	private static boolean isSyncMark(int header)
	{
		// All 11 sync bits must be set. Version 1, layer 0, bit rate index 15 and sample rate
		// index 3 are reserved values.
		if ((header & 0xFFE00000) != 0xFFE00000)
			return false;
		int versionBits = (header >>> 19) & 3;
		int layerBits = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 0xf;
		int frequencyIndex = (header >>> 10) & 3;
		return versionBits != 1 && layerBits != 0 && bitrateIndex != 15 && frequencyIndex != 3;
	}

	/**
	 * Decodes the fields of header (as syncHeader returns it) into headerData.
	 * @param syncMode the mode the header was found with; the fields do not depend on it
	 */
	public static void decodeHeader(int header, int syncMode, MP3HeaderData headerData)
	{
		int versionBits = (header >>> 19) & 3;
		// syncHeader has already rejected version bits of 1.
		if (versionBits == 3)
			headerData.h_version = MP3HeaderData.MPEG1;
		else if (versionBits == 2)
			headerData.h_version = MP3HeaderData.MPEG2_LSF;
		else
			headerData.h_version = MP3HeaderData.MPEG25_LSF;
		// Layer bits 3, 2 and 1 mean layers 1, 2 and 3.
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0xf;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
		headerData.h_copyright = (header >>> 3) & 1;
		headerData.h_original = (header >>> 2) & 1;
		headerData.h_emphasis = header & 3;
		headerData.header = header;
	}

	/** sample rate in Hz, 0 when the header is not valid */
	public static int frequency(MP3HeaderData headerData)
	{
		if (headerData.h_version < 0 || headerData.h_version > 2 || headerData.h_sample_frequency < 0 || headerData.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency];
	}

	/** samples per channel in a frame */
	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return headerData.h_version == MP3HeaderData.MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	/** bit rate in bits per second, 0 for free format or a header that is not valid */
	public static int bitrate(MP3HeaderData headerData)
	{
		if (headerData.h_layer < 1 || headerData.h_layer > 3 || headerData.h_bitrate_index < 0 || headerData.h_bitrate_index > 14)
			return 0;
		// MPEG2 and MPEG2.5 share the second table.
		int table = headerData.h_version == MP3HeaderData.MPEG1 ? 0 : 1;
		return BITRATES[table][headerData.h_layer - 1][headerData.h_bitrate_index] * 1000;
	}

	/**
	 * Size in bytes of the frame after its four header bytes (side info, CRC and data),
	 * 0 or less for free format frames, whose size the header does not give.
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = bitrate(headerData);
		int frequency = frequency(headerData);
		// A free format frame has bit rate 0, so the result is -4.
		if (frequency <= 0)
			return 0;
		int frameSize;
		// Example: MPEG1 layer 3, 128000 bit/s, 44100 Hz, no padding gives 144 * 128000 / 44100 =
		// 417, so 413 is returned. A layer 1 slot is four bytes.
		if (headerData.h_layer == 1)
			frameSize = (12 * bitrate / frequency + headerData.h_padding_bit) * 4;
		else if (headerData.h_layer == 3 && headerData.h_version != MP3HeaderData.MPEG1)
			frameSize = 72 * bitrate / frequency + headerData.h_padding_bit;
		else
			frameSize = 144 * bitrate / frequency + headerData.h_padding_bit;
		return frameSize - 4;
	}
}
