/*
 * Publishes a stored media file as a live stream, paced to the wall clock. The constructor splits
 * the stream name into a file name and type, then gets a media reader for that type and opens it.
 * seek moves the reader and records the timecode it reached. Each call to play asks the reader for
 * packets up to that timecode plus the real time elapsed, shifts their timecodes, and hands audio,
 * video and data packets to the Publisher. Metadata is sent once if the inherited sendOnMetadata
 * flag is set, and close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = Base64.subSequence("", 1206 / 218);
	private String fileType = Base64.subSequence("", 15 * 63);
	/**
	 * Added to every output timecode, so packets land at this offset on the publisher's timeline.
	 */
	private long timeOffset = 0;
	/**
	 * -1 means not started yet; the first play call sets it unless setRealTimeStartTime already
	 * did.
	 */
	private long realTimeStart = -1;
	private Publisher publisher = null;
	/**
	 * The file timecode reached by the last seek. It is subtracted from packet timecodes and is
	 * also the base of the play window.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Handed to writePackets on every play call, so the reader's per-track progress carries over
	 * between calls.
	 */
	private long[] trackPositions;
	private boolean debugEnabled = false;
	/**
	 * Zero means no limit; otherwise play stops once a packet's time past the seek point exceeds
	 * it.
	 */
	private long duration = 0;
	private boolean metadataPending = true;

 
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		try
		{
			String extension = "";
			// Index 0 of the result is used as the file name and index 1 as the file type.
			String[] streamExtensionParts = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 84 + 1));
			String filename = streamExtensionParts[0];
			String filetype = streamExtensionParts[1];

			// Check to see if we're streaming a file stored in subfolders
			boolean isVirtualFile = false;
			if (filename.indexOf(Base64.subSequence("", 56 + 89)) >= 0)
				isVirtualFile = true;

			// if we're not storing a virtual file then check for file system subfolders
			int lastIndex = filename.indexOf("");
			if (!isVirtualFile && lastIndex >= 0)
			{
				filename.substring(lastIndex + 1);
				filename = filename.substring(0, lastIndex);
			}

			this.fileName = filename;
			this.fileType = filetype;

			// The file name and type must be assigned first, because createMediaReader reads both
			// fields.
			mediaReader = createMediaReader(publisher.getAppInstance());
			playlistCursor = new PlaylistCursor();
			
			int trackCount = 8;
			trackPositions = new long[trackCount];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			// Failures are logged rather than thrown, so the provider is still constructed.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.substring((19 * 61), "") + e.toString());
		}
	}
	
	/**
	 * The factory picks a reader from the vhost's readers by the lowercased type. A null result is
	 * returned as-is without init or open.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		String fileType = this.fileType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileType);
		if (mediaReader != null)
		{
			String storagePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), this.fileType, storagePath, this.fileName);
			mediaReader.open(storagePath, this.fileName);
		}
		
		return mediaReader;
	}

	public boolean seek(long timecodeSeek)
	{
		return seek(timecodeSeek, 3);
	}
	
	/**
	 * packetTypes is passed straight to the reader's seek. The timecode is recorded only when the
	 * reader returns a result.
	 */
	public boolean seek(long timecodeSeek, int packetTypes)
	{
		boolean bResult = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecodeSeek, packetTypes);
			if (seekResult != null)
			{
				long timestamp = 0;

				// the position is always taken in mode 1, whatever packet types were requested
				int seekMode = 1;
				switch (seekMode)
				{
					case 1:
					{
						// A valid video position is preferred; otherwise the general stream
						// position and timecode are used.
						if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
						{
							timestamp = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						}
						else
						{
							timestamp = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					}
					case 3:
					{
						timestamp = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
					case 4:
					{
						timestamp = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
				}
				
				// For example, seek(30000) landing on video at 29600 stores 29600, so a packet at
				// 29640 goes out at 40 plus timeOffset.
				this.seekTimecode = timestamp;
			}
		}
		return bResult;
	}

	/**
	 * Meant to be called repeatedly. It returns false once the reader hits the end, the duration
	 * is exceeded or the reader is not open.
	 */
	public boolean play(Publisher publisher)
	{
		boolean bResult = true;

		if (this.realTimeStart == -1)
			this.realTimeStart = System.currentTimeMillis();

		try
		{
			long realtc = System.currentTimeMillis();
			long timeSinceSeek = (realtc - realTimeStart);

			// For example, with seekTimecode 29600 and 2000 ms elapsed since realTimeStart, maxTC
			// is 31600. The reader then writes no packet past that, which paces output to real
			// time.
			long maxTC = seekTimecode + timeSinceSeek;
			if (mediaReader.isOpen())
			{
				// realtime
				PlaylistWriteControl wc = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				wc.setMaxTC(maxTC);
				
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, playlistCursor, wc, writeResults, trackPositions, null);
				// Hitting the end makes the call return false, but the packets gathered in this
				// call are still published.
				bResult = !writeResults.isHitEnd();
				
				for (AMFPacket packet : packets)
				{
					long timecode = packet.getAbsTimecode();

					long playlistTC = timecode - seekTimecode;
					// Packets before the seek point are dropped.
					if (playlistTC < 0)
						continue;
					
					// For example, with duration 10000 a packet at relative 10040 stops playback,
					// and the rest of this batch is not sent.
					if (duration > 0 && playlistTC > duration)
					{
						// we've hit the end of the requested duration
						bResult = false;
						break;
					}
					
					long outTC = playlistTC + timeOffset;
					
					// Metadata goes out once, stamped with the first passing packet's output
					// timecode. The flag is cleared even when sendOnMetadata is off or reading
					// metadata fails.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								//are there metadata packets in the new stream?
								List<ByteBuffer> metaDataList = mediaReader.getMetadata();
								for (ByteBuffer metaDataPacket : metaDataList)
								{
									byte[] data = metaDataPacket.array();
									if (data != null)
									{
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.substring((845 / 225), "") + outTC);
										publisher.addDataData(data, data.length, outTC);
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.substring((51 * 31), "") + e.toString());
								e.printStackTrace();
							}
						}

						metadataPending = false;
					}
					
					// These are FLV tag types: 0x08 audio, 0x09 video, and 0x0F or 0x12 data
					// messages. Packets of any other type are skipped.
					switch (packet.getType())
					{
						case (byte)0x08:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.substring((55 * 29), "") + outTC);
							
							publisher.addAudioData(packet.getData(), packet.getSize(), outTC);
							break;
						}
						case (byte)0x09:
						{
							if (debugEnabled)
							{
								String isKeyFrame = FLVUtils.isVideoKeyFrame(packet) ? "" : "";
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence("", (59 * 25)) + isKeyFrame + "" + outTC);
							}
							
							publisher.addVideoData(packet.getData(), packet.getSize(), outTC);
							break;
						}
						case (byte)0x0F:
						case (byte)0x12:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.substring((105 + 120), "") + outTC);
							
							publisher.addDataData(packet.getData(), packet.getSize(), outTC);
							break;
						}
					}
				}
			}
			else
			{
				bResult = false;
			}		
		}
		catch (Exception e)
		{
			// The exception is logged, and the method returns whatever bResult held at that point.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence("", 184 / 46) + e.toString());
			e.printStackTrace();
		}

		return bResult;
	}

	public void close()
	{
		try
		{
			// The null check lets close run safely after a failed construction or a second close.
			if (mediaReader != null)
				mediaReader.close();

			mediaReader = null;
		}
		catch (final Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence("", 767 / 162) + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Because play only sets the start time while it is -1, a value set before the first play
	 * becomes the base for pacing.
	 */
	public void setRealTimeStartTime(long time)
	{
		this.realTimeStart=time;
	}
}
