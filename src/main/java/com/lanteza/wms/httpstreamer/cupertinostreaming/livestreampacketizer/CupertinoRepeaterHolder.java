/*
 * Packs one live packetizer event into a flat byte array and back. Each constructor fills only the
 * fields its event type needs and leaves the rest at their defaults, while serialize writes every
 * field in a fixed order and deserialize reads them back in that same order. Variable-length
 * values are length-prefixed, with -1 marking null. Codec info objects are attached through
 * setters, and a CupertinoTSHolder is carried only when present. Any new field must be written and
 * read at the same position in both methods.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One event of a live packetizer kept for edge repeaters: 1 video chunk start, 2 video chunk end, 3 video chunk unit,
 * 4 stream reset, 5 video codec info, 6 audio codec info, 11/12/13 the same for the audio-only chunk, 100 a message.
 * serialize() and deserialize() carry it between origin and edge.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Type 4 is the default and is also what the stream-reset constructor sets; deserialize
	 * overwrites it with the type it reads.
	 */
	private int repeaterType = 4;
	private long sequence = 0;
	/**
	 * The values -1 and null mark fields an event type does not use; they are still serialized.
	 */
	private int chunkId = -1;
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private long timecode = 0;
	private byte[] encRepeaterBytes = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	// stream reset
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = 4;
	}

	// chunk start (the codec order is that of the chunk writer's startChunk)
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.repeaterType = 1;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	// chunk end
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = 2;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	// chunk unit
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = 3;
		this.chunkId = chunkId;
		this.holder = holder;
		// A null holder leaves the timecode at 0.
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	/**
	 * The layout is: int type, long sequence, int chunkId, streamMode, videoCodec and audioCodec,
	 * long timecode, then five blocks (encUrl, encRepeaterBytes, video info, audio info, message),
	 * each an int length plus bytes, then a boolean for the holder. With every optional field null
	 * and no holder, that is 4+8+16+8+5*4+1 = 57 bytes.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(repeaterType);
			out.writeLong(sequence);
			out.writeInt(chunkId);
			out.writeInt(streamMode);
			out.writeInt(videoCodec);
			out.writeInt(audioCodec);
			out.writeLong(timecode);
			// Strings are sent as UTF-8 bytes in the same length-prefixed form, with -1 for null.
			writeString(out, encUrl);
			writeBytes(out, encRepeaterBytes, 0, encRepeaterBytes == null ? 0 : encRepeaterBytes.length);
			// A codec info is sent as getSerializeSize bytes taken from the start of its
			// serialize() result, and deserialize rebuilds it through the matching deserialize
			// call.
			writeBytes(out, codecInfoVideo == null ? null : codecInfoVideo.serialize(), 0, codecInfoVideo == null ? 0 : codecInfoVideo.getSerializeSize());
			writeBytes(out, codecInfoAudio == null ? null : codecInfoAudio.serialize(), 0, codecInfoAudio == null ? 0 : codecInfoAudio.getSerializeSize());
			writeString(out, repeaterMessage);
			out.writeBoolean(holder != null);
			if (holder != null)
			{
				out.writeInt(holder.getType());
				out.writeInt(holder.getCodec());
				out.writeLong(holder.getTimecode());
				out.writeLong(holder.getTimecode90());
				out.writeInt(holder.getDataLen());
				out.writeBoolean(holder.isKey());
				// Only the holder's slice from offset for len bytes is sent, and the receiving
				// side stores it in a fresh array starting at 0. The data length and key flag
				// travel as separate fields and are restored with setters, because the rebuilt
				// holder's length is the block length.
				writeBytes(out, holder.getBlock(), holder.getOffset(), holder.getLen());
			}
			out.flush();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads fields in exactly the order serialize writes them. A buffer that ends early makes a
	 * read throw EOFException, which is an IOException, so the error is logged and null is
	 * returned.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			int repeaterType = in.readInt();
			// The stream-reset constructor is used only to set the sequence; the type read first
			// then replaces its default of 4.
			CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(in.readLong());
			item.repeaterType = repeaterType;
			item.chunkId = in.readInt();
			item.streamMode = in.readInt();
			item.videoCodec = in.readInt();
			item.audioCodec = in.readInt();
			item.timecode = in.readLong();
			item.encUrl = readString(in);
			item.encRepeaterBytes = readBytes(in);
			byte[] videoBytes = readBytes(in);
			// A length of -1 leaves the codec info null, while a zero-length block still creates
			// an object and hands it zero bytes.
			if (videoBytes != null)
			{
				item.codecInfoVideo = new MediaCodecInfoVideo();
				item.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
			}
			byte[] audioBytes = readBytes(in);
			if (audioBytes != null)
			{
				item.codecInfoAudio = new MediaCodecInfoAudio();
				item.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
			}
			item.repeaterMessage = readString(in);
			if (in.readBoolean())
			{
				int type = in.readInt();
				int codec = in.readInt();
				long holderTimecode = in.readLong();
				long holderTimecode90 = in.readLong();
				int dataLen = in.readInt();
				boolean key = in.readBoolean();
				byte[] block = readBytes(in);
				// A null block, sent with length -1, becomes a holder of length 0 over a null
				// array.
				item.holder = new CupertinoTSHolder(type, codec, block, 0, block == null ? 0 : block.length, holderTimecode, holderTimecode90);
				item.holder.setDataLen(dataLen);
				item.holder.setKey(key);
			}
			return item;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	private static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] data = value == null ? null : value.getBytes("UTF-8");
		writeBytes(out, data, 0, data == null ? 0 : data.length);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		byte[] data = readBytes(in);
		return data == null ? null : new String(data, "UTF-8");
	}

	private static void writeBytes(DataOutputStream out, byte[] data, int offset, int len) throws IOException
	{
		// Because -1 marks null, an empty array (length 0) and null stay distinct after a round
		// trip.
		if (data == null)
			out.writeInt(-1);
		else
		{
			out.writeInt(len);
			out.write(data, offset, len);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		// Any negative length, not only -1, reads as null, and no bytes are consumed after it.
		if (len < 0)
			return null;
		byte[] data = new byte[len];
		// readFully either fills all len bytes or throws EOFException when fewer remain in the
		// buffer.
		in.readFully(data);
		return data;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
