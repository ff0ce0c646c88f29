package com.lanteza.wms.mediareader.mp3;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The header of an MPEG audio frame as Bitstream reads it: the decoded header fields and,
 * for the first frame, the frame count of a Xing/Info or VBRI header.
 */
public class Header
{
	private MP3HeaderData headerData = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = -1;

	public Header()
	{
	}

	void decode(int header)
	{
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.STRICT_SYNC, headerData);
	}

	void setVBRInfo(boolean vbr, int vbrFrames)
	{
		this.vbr = vbr;
		this.vbrFrames = vbrFrames;
	}

	public MP3HeaderData getHeaderData()
	{
		return headerData;
	}

	/** the four header bytes */
	public void getSyncHeader(byte[] dest)
	{
		int header = headerData.header;
		// Big-endian: the first byte is the high byte.
		dest[0] = (byte)(header >>> 24);
		dest[1] = (byte)(header >>> 16);
		dest[2] = (byte)(header >>> 8);
		dest[3] = (byte)header;
	}

	/** sample rate in Hz */
	public int frequency()
	{
		return MP3BufferedDecoder.frequency(headerData);
	}

	/** bit rate in bits per second */
	public int bitrate()
	{
		return MP3BufferedDecoder.bitrate(headerData);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(headerData);
	}

	/** MPEG audio layer 1, 2 or 3 */
	public int layer()
	{
		return headerData.h_layer;
	}

	/** channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int mode()
	{
		return headerData.h_mode;
	}

	/** the stream has a Xing or VBRI header that marks it as variable bit rate */
	public boolean vbr()
	{
		return vbr;
	}

	/** size of the frame with its header */
	public int frameSize()
	{
		// calculateFrameSize leaves out the 4 header bytes.
		return MP3BufferedDecoder.calculateFrameSize(headerData) + 4;
	}

	/**
	 * Number of frames in a stream of the given size: the count of the VBR header when there
	 * is one, else the size divided by the size of a frame without padding.
	 */
	public int max_number_of_frames(int streamSize)
	{
		// -1 (no VBR header) and 0 fall through to the estimate from the size.
		if (vbrFrames > 0)
			return vbrFrames;
		// The padding bit is 0 or 1 byte. At MPEG-1 layer 3, 128 kbps and 44100 Hz, a padded
		// 418-byte frame counts as 417, so 4170000 bytes give 10000 frames.
		int size = frameSize() - headerData.h_padding_bit;
		if (size <= 0)
			return 0;
		return streamSize / size;
	}
}
