/*
 * Converts the video track description to a byte record and back. The record holds a version byte,
 * then the bitrate, coded width and height, and display width and height as big-endian ints. These
 * are followed by the FourCC in modified UTF-8, the duration, and the codec private data behind a
 * 16-bit length. The record has no tag string, so the audio deserializer cannot read it, even
 * though both records start with version 1.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The video track's description for the manifest (bitrate, size, codec private data), serialized for the repeaters.
 */
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * The display size is stored separately from the coded size and is not computed from it here.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	private String videoFourCC = null;
	private byte[] videoCodecPrivateData = null;
	private long videoTrackDuration = 0;

	/**
	 * On a write failure the error is logged and null is returned instead of the record.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(1); // data version
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			// null becomes an empty string here, and deserialize turns an empty string back into
			// null.
			dos.writeUTF(videoFourCC == null ? "" : videoFourCC);
			dos.writeLong(videoTrackDuration);
			// -1 means there is no codec private data; a non-null array, even an empty one, writes
			// its length followed by its bytes.
			dos.writeShort(videoCodecPrivateData == null ? -1 : videoCodecPrivateData.length);
			if (videoCodecPrivateData != null)
				dos.write(videoCodecPrivateData);
			dos.flush();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error("SmoothStreamingMediaInfoVideo.serialize: " + e.toString());
		}
		return null;
	}

	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int len)
	{
		// The instance is created before reading so that a caller always gets one; a truncated
		// buffer leaves the unread fields at 0 or null.
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			dis.readByte(); // data version
			info.videoBitrate = dis.readInt();
			info.videoWidth = dis.readInt();
			info.videoHeight = dis.readInt();
			info.displayWidth = dis.readInt();
			info.displayHeight = dis.readInt();
			String fourCC = dis.readUTF();
			info.videoFourCC = fourCC.length() > 0 ? fourCC : null;
			info.videoTrackDuration = dis.readLong();
			// For example, length bytes 00 2A give 42 and read 42 bytes, while FF FF gives -1 and
			// leaves the data null.
			int cpdLen = dis.readShort();
			if (cpdLen >= 0)
			{
				info.videoCodecPrivateData = new byte[cpdLen];
				dis.readFully(info.videoCodecPrivateData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error("SmoothStreamingMediaInfoVideo.deserialize: " + e.toString());
		}
		return info;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
}
