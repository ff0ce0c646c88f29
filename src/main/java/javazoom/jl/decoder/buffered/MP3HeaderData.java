package javazoom.jl.decoder.buffered;

/**
 * @class MP3HeaderData
 * The fields of an MPEG audio (layer I, II, III) frame header, as MP3BufferedDecoder
 * decodes them from the header's 32 bits.
 */
public class MP3HeaderData
{
	/**
	 * These values index the sample rate table of MP3BufferedDecoder, so their order must stay.
	 */
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	/** MPEG2_LSF, MPEG1 or MPEG25_LSF */
	public int h_version = MPEG1;
	/** 1, 2 or 3 */
	public int h_layer = 0;
	/** 0 when a CRC follows the header */
	public int h_protection_bit = 1;
	/**
	 * 0 means free format; a synced header never has 15.
	 */
	public int h_bitrate_index = 0;
	/** index into the version's sample rates (0..2) */
	public int h_sample_frequency = 0;
	/**
	 * 1 adds one slot to the frame: one byte, or four in layer 1.
	 */
	public int h_padding_bit = 0;
	/** STEREO, JOINT_STEREO, DUAL_CHANNEL or SINGLE_CHANNEL */
	public int h_mode = STEREO;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int h_emphasis = 0;
	/** the 32 header bits last decoded, 0 before */
	public int header = 0;

	public MP3HeaderData()
	{
	}

	/** bit rate of this frame in bits per second, 0 for free format */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
