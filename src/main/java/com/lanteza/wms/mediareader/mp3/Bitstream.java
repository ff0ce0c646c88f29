package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reads the MPEG audio frames of an MP3 file one after the other from a random access reader:
 * skips an ID3v2 tag at the start, finds each frame by its header (the first one must be
 * followed by a matching header) and stops at the end of the audio data (an ID3v1 tag at the
 * end is left out). The reader stands behind the frame after readFrame().
 */
public class Bitstream
{
	public static final int ID3V2_HEADERSIZE = 10;
	public static final int ID3V1_SIZE = 128;

	private IRandomAccessReader reader = null;
	private Header header = new Header();
	private MP3HeaderData lastHeader = new MP3HeaderData();

	/** bytes of the current frame after its four header bytes */
	public int framesize = 0;
	/** the frame data (framesize bytes after the header) */
	public byte[] frame_bytes = new byte[1732];

	private long headerPos = -1;
	private long firstFramePos = -1;
	private long tailSize = -1;
	private byte[] bytes4 = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	/** file offset of the header of the current frame */
	public long header_pos()
	{
		return headerPos;
	}

	/** bytes of tag data after the audio data (an ID3v1 tag) */
	public long tail_size()
	{
		// Worked out once and cached. A read error leaves it at 0, and the file pointer is
		// restored after the check.
		if (tailSize < 0)
		{
			tailSize = 0;
			try
			{
				long length = reader.length();
				if (length >= ID3V1_SIZE)
				{
					long pos = reader.getFilePointer();
					reader.seek(length - ID3V1_SIZE);
					int len = reader.read(bytes4, 0, 3);
					reader.seek(pos);
					// An ID3v1 tag is the last 128 bytes of the file and starts with "TAG".
					if (len == 3 && bytes4[0] == 'T' && bytes4[1] == 'A' && bytes4[2] == 'G')
						tailSize = ID3V1_SIZE;
				}
			}
			catch (Exception e)
			{
			}
		}
		return tailSize;
	}

	/** goes back to the first frame */
	public void rewind()
	{
		try
		{
			// If no frame has been found yet, this goes to the start of the file.
			reader.seek(firstFramePos >= 0 ? firstFramePos : 0);
		}
		catch (Exception e)
		{
		}
		// A fresh header makes the next read sync with the looser initial check again.
		lastHeader = new MP3HeaderData();
	}

	public void closeFrame()
	{
	}

	public void close()
	{
		framesize = 0;
	}

	private final boolean readFully(byte[] buf, int len) throws Exception
	{
		int total = 0;
		while (total < len)
		{
			int n = reader.read(buf, total, len - total);
			// Stops at the end of the reader.
			if (n <= 0)
				return false;
			total += n;
		}
		return true;
	}

	/**
	 * Reads the next frame; null at the end of the audio data.
	 */
	public Header readFrame() throws Exception
	{
		long end = reader.length() - tail_size();
		long pos = reader.getFilePointer();
		// Until a frame has been accepted there is no header to match strictly against.
		boolean initial = lastHeader.header == 0;

		while (pos + 4 <= end)
		{
			reader.seek(pos);
			if (!readFully(bytes4, 4))
				return null;

			// The ID3v2 size at bytes 6-9 is synchsafe (7 bits a byte) and leaves out the 10-byte
			// header; flag 0x10 in byte 5 adds a 10-byte footer. A size of 1000 with a footer
			// skips 1020 bytes.
			if (bytes4[0] == 'I' && bytes4[1] == 'D' && bytes4[2] == '3' && pos + ID3V2_HEADERSIZE <= end)
			{
				byte[] tagHeader = new byte[ID3V2_HEADERSIZE];
				reader.seek(pos);
				readFully(tagHeader, ID3V2_HEADERSIZE);
				int tagSize = ID3V2Utils.byteArrayToIntSafeSync(tagHeader, 6, 4);
				boolean footer = (tagHeader[5] & 0x10) != 0;
				pos += ID3V2_HEADERSIZE + tagSize + (footer ? ID3V2_HEADERSIZE : 0);
				continue;
			}

			int hdr = MP3BufferedDecoder.syncHeader(initial ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC, bytes4, lastHeader);
			if (hdr != 0)
			{
				header.decode(hdr);
				int size = MP3BufferedDecoder.calculateFrameSize(header.getHeaderData());
				// The whole frame must fit before the end of the audio data.
				if (size > 0 && pos + 4 + size <= end)
				{
					if (frame_bytes.length < size)
						frame_bytes = new byte[size];
					if (!readFully(frame_bytes, size))
						return null;
					// The first frame is accepted only when a strictly matching header follows it,
					// which rejects false syncs inside other data. A frame that ends at the end of
					// the data is accepted.
					if (!initial || isFollowedByFrame(pos + 4 + size, end, hdr))
					{
						framesize = size;
						headerPos = pos;
						// lastHeader becomes the reference that later frames must strictly match.
						MP3BufferedDecoder.decodeHeader(hdr, MP3BufferedDecoder.STRICT_SYNC, lastHeader);
						if (firstFramePos < 0)
						{
							firstFramePos = pos;
							readVBRHeader();
						}
						// isFollowedByFrame may have moved the reader, so it is put back behind
						// the frame.
						reader.seek(pos + 4 + size);
						return header;
					}
				}
			}
			// If nothing matched here, move on by one byte and try again.
			pos++;
		}
		return null;
	}

	private final boolean isFollowedByFrame(long nextPos, long end, int hdr) throws Exception
	{
		if (nextPos + 4 > end)
			return true;
		reader.seek(nextPos);
		if (!readFully(bytes4, 4))
			return true;
		MP3HeaderData data = new MP3HeaderData();
		MP3BufferedDecoder.decodeHeader(hdr, MP3BufferedDecoder.STRICT_SYNC, data);
		return MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.STRICT_SYNC, bytes4, data) != 0;
	}

	/** a Xing/Info header behind the side information or a VBRI header 32 bytes in */
	private final void readVBRHeader()
	{
		MP3HeaderData data = header.getHeaderData();
		boolean mono = data.h_mode == MP3HeaderData.SINGLE_CHANNEL;
		// Side information is 17 or 32 bytes for MPEG-1 and 9 or 17 for the others (mono or not);
		// a protection bit of 0 adds 2 CRC bytes. For MPEG-1 stereo without CRC, the tag is at 32.
		int sideInfo = data.h_version == MP3HeaderData.MPEG1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		int pos = sideInfo + (data.h_protection_bit == 0 ? 2 : 0);
		// 12 bytes: the tag, the flags and the frame count.
		if (pos + 12 <= framesize)
		{
			String tag = new String(frame_bytes, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (tag.equals("Xing") || tag.equals("Info"))
			{
				int flags = toInt(frame_bytes, pos + 4);
				// Flag 0x01 means a frame count follows the flags; otherwise the count is -1.
				int frames = (flags & 0x01) != 0 ? toInt(frame_bytes, pos + 8) : -1;
				header.setVBRInfo(tag.equals("Xing"), frames);
				return;
			}
		}
		pos = 32;
		if (pos + 18 <= framesize)
		{
			String tag = new String(frame_bytes, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (tag.equals("VBRI"))
			{
				// The frame count of a VBRI header is 14 bytes past its tag.
				header.setVBRInfo(true, toInt(frame_bytes, pos + 14));
				return;
			}
		}
		header.setVBRInfo(false, -1);
	}

	private static int toInt(byte[] data, int offset)
	{
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}
}
