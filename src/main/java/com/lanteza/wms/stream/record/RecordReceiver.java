/*
 * Buffers the audio, video and data packets of one media stream and hands them in timed batches to
 * a MediaStreamRecordWriter, which runs on a single-thread executor. Callers pass packet fragments
 * through the start*Packet and add*Data pairs. When a packet is complete, queue*Frame stores it
 * with a timestamp delta for its track, and publishReadyFrames decides whether enough time has
 * built up to flush a batch. Metadata commands found in data packets go straight to the media
 * writer and are not queued. publish() flushes what remains, waits for the writer thread, copies
 * its duration and resets all state; nothing is flushed early until startPublishing has set
 * publishing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum span in milliseconds of queued media before a batch is handed to the writer;
	 * publishReadyFrames uses the larger of this and the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5 * 1000;
 
	IMediaStream mediaStream = null;

	
	/**
	 * The packet being assembled for each track; null between packets and allocated at the
	 * packet's total size on its first fragment.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Completed packets waiting to be flushed; each list pairs index by index with the matching
	 * times list.
	 */
	private List audioData = new ArrayList();
	private List videoData = new ArrayList();
	private List dataData = new ArrayList();
	
	/**
	 * Per-packet timestamp deltas: a track's first entry holds the absolute timestamp and later
	 * entries hold the gap since that track's previous packet. dataTypes runs parallel to
	 * dataTimes.
	 */
	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();
	
	/**
	 * Absolute timestamp of each track's last completed packet, -1 until one arrives; the next
	 * delta is measured from it.
	 */
	private long lastAudioTs = -1;
	private long lastVideoTs = -1;
	private long lastDataTs = -1;
	
	/**
	 * first*Ts is a track's first timestamp and *EndTs is the running sum of its deltas, so end
	 * minus first is the span queued so far.
	 */
	private long audioEndTs = -1;
	private long firstAudioTs = -1;
	private	long videoEndTs = -1;
	private long dataEndTs = -1;
	private long firstVideoTs = -1;
	private long firstDataTs = -1;

	/**
	 * Completed packets per track since the last reset; a count of zero means that track is
	 * ignored in window checks.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * startTs is the start of the current flush window: -1 until chosen, then moved forward by
	 * bufferTime after each flush. minFirstTs is the earliest first timestamp across tracks, taken
	 * when the first batch is built.
	 */
	private long startTs = -1;
	private long minFirstTs = -1;

	/**
	 * firstWrite stays true until the first batch reaches the writer. The *Adjusted flags mark
	 * whether a track's first time entry has been shifted by timeOffset, the value returned by
	 * FLVUtils.adjustFirstPacketTCs.
	 */
	private boolean firstWrite = true;
	private boolean audioTimesAdjusted = false;
	private boolean videoTimesAdjusted = false;
	private boolean dataTimesAdjusted = false;
	private long	timeOffset = 0;
	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * recording controls whether completed packets are queued; publishing controls whether
	 * publishReadyFrames may flush them.
	 */
	private boolean recording = true;
	private boolean publishing = false;

	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards the codec ids, because the getters and setters below may run on other threads than
	 * the packet feed; both ids stay -1 until a complete packet sets them.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	
	public RecordReceiver(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}

	/**
	 * Lazily builds a pool with one core and one maximum thread, a 3 second keep-alive and an
	 * unbounded queue, so writer runs execute one at a time in submission order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return executor;
	}

	/**
	 * Asks for an orderly shutdown and logs any failure. The reference is dropped in every case,
	 * so the next flush creates a fresh executor.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 63 + 70) + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Picks a writer from the virtual host's registered writers by the stream's lowercased
	 * extension and copies the versionFile and waitForVideoKeyFrame settings. Those settings take
	 * effect only if set before the writer is created.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		String ext = stream.getExt().toLowerCase();
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	public void init()
	{
		recording = true;
	}
	
	/**
	 * publish() clears recording when a session ends, so a new publish after that first discards
	 * all queued state and starts from fresh timestamps and a new writer.
	 */
	public void startPublishing()
	{
		if(!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Drops queued packets and all timing state and forgets both writers, so ensureRecordWriter
	 * creates new ones. Partly assembled packet buffers, codec ids and duration are kept.
	 */
	public void resetRecord()
	{
		audioData = new ArrayList();
		videoData = new ArrayList();
		dataData = new ArrayList();
		
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();
		
		lastAudioTs = -1;
		lastVideoTs = -1;
		lastDataTs = -1;
		
		audioEndTs = -1;
		firstAudioTs = -1;
		videoEndTs = -1;
		dataEndTs = -1;
		firstVideoTs = -1;
		firstDataTs = -1;

		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		startTs = -1;
		minFirstTs = -1;

		firstWrite = true;
		audioTimesAdjusted = false;
		videoTimesAdjusted = false;
		dataTimesAdjusted = false;
		timeOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;		
	}
	
	/**
	 * Creates the media writer and record writer once per session, using a non-null mediaWriter as
	 * the marker. On failure it logs and leaves both null, so the next call tries again.
	 */
	private final void ensureRecordWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 52 - 39) + e.toString());
			e.printStackTrace();
			return;
		}
	}
		
	/**
	 * Marks the start of a new video packet. A partly built buffer left over is discarded with a
	 * warning so its bytes are not merged into the next packet.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(9 - -24, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Collects fragments into videoBuffer until its position reaches totalBytes. Example:
	 * totalBytes 1000 sent as 600 then 400; the first call allocates 1000 and stores 600, and the
	 * second fills the buffer and queues it. A fragment that would overflow throws, and the
	 * exception is logged below.
	 */
	public void addVideoData(byte[] videoData, int dataIdx, int bytesRead, int totalBytes, long ts)
	{
		ensureRecordWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(totalBytes);
			videoBuffer.put(videoData, dataIdx, bytesRead);
			if (videoBuffer.position() == totalBytes)
			{
				if(totalBytes > 0)
				{
					// Video codec id is the low four bits of the first byte, as in an FLV video
					// tag header.
					int videoCodecId = videoBuffer.get(0) & 0x0f;
					synchronized(codecLock)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				queueVideoFrame(ts);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 10 + 9) + e.toString());
			e.printStackTrace();
			return;
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 44 - 33));
			dataBuffer = null;
		}
	}

	/**
	 * Assembles fragments the same way as video. A completed packet is then parsed as AMF: a
	 * recognized metadata command is copied key by key into the media writer and dropped, and
	 * anything else is queued with the stream's data type.
	 */
	public void addDataData(byte[] dataData, int dataIdx, int bytesRead, int totalBytes, long ts)
	{
		ensureRecordWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(totalBytes);
			dataBuffer.put(dataData, dataIdx, bytesRead);

			if (dataBuffer.position() == totalBytes)
			{
				boolean bAddData = true;
				try
				{
					dataBuffer.flip();
					// array() returns the whole backing array, whose length equals totalBytes
					// because allocate used that size.
					byte[] readBuff = dataBuffer.array();
					if(readBuff != null && readBuff.length > 0)
					{
						int startIdx = 0;
						// A leading zero byte is skipped before the AMF values are parsed.
						if (readBuff != null && readBuff[0] == 0)
							startIdx++;
						
						AMFDataList amfData = new AMFDataList(readBuff, startIdx, readBuff.length - startIdx);

						// AMF type 2: string, 3: object, 8: mixed array
						if (amfData.size() >= 3 && amfData.get(0).getType() == 2 && amfData.get(1).getType() == 2)
						{
							String command = amfData.getString(0);
							String widthType = amfData.getString(1);
							// Only a packet whose first two strings both match the expected pair
							// counts as metadata; the third value may be an object or a mixed
							// array.
							if (command.equals(FileChunk.substring(37 - 63, "")) && widthType.equals(Base64.subSequence("", 837 / 247)))
							{
								bAddData = false;
								if (amfData.get(2).getType() == 3)
								{
									AMFDataObj metaData = (AMFDataObj)amfData.get(2);
									for (Object key : metaData.getKeys())
									{
										String item = (String)key;
										AMFData metaValue = metaData.get(item);

										if(mediaWriter != null)
											mediaWriter.putMetaData(item, metaValue);
									}
								}
								else if (amfData.get(2).getType() == 8)
								{
									AMFDataMixedArray metaData = (AMFDataMixedArray)amfData.get(2);
									for (Object key : metaData.getKeys())
									{
										String item = (String)key;
										AMFData metaValue = (AMFData)metaData.get(item);
										
										if(mediaWriter != null)
											mediaWriter.putMetaData(item, metaValue);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure only logs. bAddData stays true, so the packet is still
					// queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.substring(13 * 51, "") + e.toString());
				}

				if (bAddData)
				{
					queueDataFrame(ts, mediaStream.getDataType());
				}
				else
				{
					// queueDataFrame normally clears the buffer; it is skipped for metadata, so
					// the buffer is cleared here.
					dataBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 29 - -20) + e.toString());
			e.printStackTrace();
			return;
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 145 / 34));
			audioBuffer = null;
		}
	}

	/**
	 * Unlike the video path, a zero-length fragment is not written. With totalBytes 0, the empty
	 * packet is queued at once and no codec id is read.
	 */
	public void addAudioData(byte[] audioData, int dataIdx, int bytesRead, int totalBytes, long ts)
	{
		ensureRecordWriter();
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(totalBytes);
			if (bytesRead > 0)
				audioBuffer.put(audioData, dataIdx, bytesRead);
			if (audioBuffer.position() == totalBytes)
			{
				if(totalBytes > 0)
				{
					// Audio codec id is the high four bits of the first byte, the sound format
					// field of an FLV audio tag.
					int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0f;
					synchronized(codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				queueAudioFrame(ts);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.substring(1358 / 211, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The first packet after a reset stores its absolute ts; each later packet stores the gap
	 * since the previous one. Example: ts 1000, 1040, 1080 give 1000, 40, 40. lastVideoTs is
	 * updated even when not recording, and the buffer is cleared either way.
	 */
	private final void queueVideoFrame(long ts)
	{
		boolean timecodeDiscontinuity = lastVideoTs == -1;
		long time = lastVideoTs == -1 ? 0 : ts - lastVideoTs;
		long delta = timecodeDiscontinuity ? ts : time;

		lastVideoTs = ts;
		if (recording)
		{
			// Rewinds so the writer reads the packet from its first byte.
			videoBuffer.rewind();
			videoData.add(videoBuffer);
			videoTimes.add(new Long(delta));
			publishReadyFrames(-1, delta, -1);
		}
		videoBuffer = null;
	}

	/**
	 * Same delta rule as video, with the data type recorded in the parallel list.
	 */
	private final void queueDataFrame(long ts, int dataType)
	{
		boolean timecodeDiscontinuity = lastDataTs == -1;
		long time = lastDataTs == -1 ? 0 : ts - lastDataTs;
		long delta = timecodeDiscontinuity ? ts : time;

		lastDataTs = ts;
		if (recording)
		{
			dataBuffer.rewind();
			dataData.add(dataBuffer);
			dataTimes.add(new Long(delta));
			dataTypes.add(new Integer(dataType));
			publishReadyFrames(-1, -1, delta);
		}
		dataBuffer = null;
	}

	/**
	 * Same delta rule as video, applied to the audio track.
	 */
	private final void queueAudioFrame(long ts)
	{
		boolean timecodeDiscontinuity = lastAudioTs == -1;
		long time = lastAudioTs == -1 ? 0 : ts - lastAudioTs;
		long delta = timecodeDiscontinuity ? ts : time;

		lastAudioTs = ts;
		if (recording)
		{
			audioBuffer.rewind();
			audioData.add(audioBuffer);
			audioTimes.add(new Long(delta));
			publishReadyFrames(delta, -1, -1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Callers pass -1 for the two tracks they are not reporting, so only the non-negative delta
	 * updates its track's count and span.
	 */
	private final void publishReadyFrames(long audioDelta, long videoDelta, long dataDelta)
	{
		ensureRecordWriter();

		// 
		// Hands queued audio, video and data packets to the record writer in chunks
		// of at least RECORD_CHUNKTIME milliseconds.
		//
		int bufferTime = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());
		// Example: audio deltas 1000, 40, 40 leave firstAudioTs 1000 and audioEndTs 1080.
		if (audioDelta >= 0)
		{
			audioCount++;
			if (firstAudioTs == -1)
				firstAudioTs = audioEndTs = audioDelta;
			else
				audioEndTs += audioDelta;
		}
		else if (videoDelta >= 0)
		{
			videoCount++;
			if (firstVideoTs == -1)
				firstVideoTs = videoEndTs = videoDelta;
			else
				videoEndTs += videoDelta;
		}
		else if (dataDelta >= 0)
		{
			dataCount++;
			if (firstDataTs == -1)
				firstDataTs = dataEndTs = dataDelta;
			else
				dataEndTs += dataDelta;
		}	

		if (startTs == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
			startTs = Math.min(Math.min(firstAudioTs, firstVideoTs), firstDataTs);

		// no startTs yet: take it from the first track that has packets, once that track spans more than bufferTime
		if (startTs == -1)
		{
			// Because of the else-if chain, audio decides whenever it has packets, even if its
			// span is still too short; video is checked only when there is no audio.
			if (audioCount > 0)
			{
				if (audioEndTs > firstAudioTs + bufferTime)
					startTs = firstAudioTs;
			}
			else if (videoCount > 0)
			{
				if (videoEndTs > firstVideoTs + bufferTime)
					startTs = firstVideoTs;
			}
			else if (dataCount > 0)
			{
				if (dataEndTs > firstDataTs + bufferTime)
					startTs = firstDataTs;
			}
		}
		
		// Packets stay queued until publishing starts and a window start exists.
		if (!publishing || startTs < 0)
			return;
	
		long minTs = 0;
		// A track with no packets counts as unbounded so it does not hold back the flush. The
		// check uses audio and video only: with startTs 1000 and bufferTime 5000, flushing waits
		// until both ends reach 6000.
		long audioEnd = audioCount > 0 ? audioEndTs : Long.MAX_VALUE; 
		long videoEnd = videoCount > 0 ? videoEndTs : Long.MAX_VALUE; 
		long dataEnd = dataCount > 0 ? dataEndTs : Long.MAX_VALUE; 
		minTs = Math.min(audioEnd, videoEnd);
		if(minTs < startTs + bufferTime)
			return;

		int audioTimesSize = audioTimes.size();
		int videoTimesSize = videoTimes.size();
		int dataTimesSize = dataTimes.size();
		
		// On the first batch, records the earliest first timestamp and lets
		// FLVUtils.adjustFirstPacketTCs rewrite the first time entries. The offset it returns is
		// kept for tracks that are still empty.
		if (firstWrite)
		{
			audioEnd = audioCount > 0 ? firstAudioTs : Long.MAX_VALUE; 
			videoEnd = videoCount > 0 ? firstVideoTs : Long.MAX_VALUE; 
			dataEnd = dataCount > 0 ? firstDataTs : Long.MAX_VALUE; 
			minTs = Math.min(audioEnd, videoEnd);
			minTs = Math.min(minTs, dataEnd);
			minFirstTs = minTs;

			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
			audioTimesAdjusted = audioTimesSize > 0;
			videoTimesAdjusted = videoTimesSize > 0;
			dataTimesAdjusted = dataTimesSize > 0;
		}
		
		// A track that first gets packets after the first write has its first entry shifted once
		// by the same timeOffset.
		if (!audioTimesAdjusted && audioTimesSize > 0)
		{
			long ts = ((Long) audioTimes.get(0)).longValue();
			audioTimes.set(0, new Long(ts - timeOffset));
			audioTimesAdjusted = true;
		}
		if (!videoTimesAdjusted && videoTimesSize > 0)
		{
			long ts = ((Long) videoTimes.get(0)).longValue();
			videoTimes.set(0, new Long(ts - timeOffset));
			videoTimesAdjusted = true;
		}
		if (!dataTimesAdjusted && dataTimesSize > 0)
		{
			long ts = ((Long) dataTimes.get(0)).longValue();
			dataTimes.set(0, new Long(ts - timeOffset));
			dataTimesAdjusted = true;
		}

		// The current lists become the batch, and fresh lists take any entries carried back below.
		List audioToStream = audioData;
		List videoToStream = videoData;
		List dataToStream = dataData;
		List audioTimesToStream = audioTimes;
		List videoTimesToStream = videoTimes;
		List dataTimesToStream = dataTimes;
		List dataTypesToStream = dataTypes;

		audioData = new ArrayList();
		videoData = new ArrayList();
		dataData = new ArrayList();
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();

		Object es;
		Object eo;

		// Walks the batch from its end and moves each trailing entry whose value plus minFirstTs
		// reaches the window end back into the new queue. It stops at the first entry below that
		// point. Inserting at index 0 keeps the moved entries in order.
		ListIterator t = audioTimesToStream.listIterator(audioTimesToStream.size());
		ListIterator d = audioToStream.listIterator(audioToStream.size());
		while (t.hasPrevious() && d.hasPrevious())
		{
			es = t.previous();
			eo = d.previous();
			if ((minFirstTs + ((Long) es).longValue()) < startTs + bufferTime)
				break;
			audioTimes.add(0, es);
			audioData.add(0, eo);
			t.remove();
			d.remove();
		}

		t = videoTimesToStream.listIterator(videoTimesToStream.size());
		d = videoToStream.listIterator(videoToStream.size());
		while (t.hasPrevious() && d.hasPrevious())
		{
			es = t.previous();
			eo = d.previous();
			if ((minFirstTs + ((Long) es).longValue()) < startTs + bufferTime)
				break;
			videoTimes.add(0, es);
			videoData.add(0, eo);
			t.remove();
			d.remove();
		}

		t = dataTimesToStream.listIterator(dataTimesToStream.size());
		// For data, types are walked together with times and payloads.
		ListIterator ty = dataTypesToStream.listIterator(dataTypesToStream.size());
		
		d = dataToStream.listIterator(dataToStream.size());
		while (t.hasPrevious() && d.hasPrevious() && ty.hasPrevious())
		{
			es = t.previous();
			Object ey = ty.previous();
			eo = d.previous();
			
			if ((minFirstTs + ((Long) es).longValue()) < startTs + bufferTime)
				break;
			dataTimes.add(0, es);
			dataTypes.add(0, ey);
			dataData.add(0, eo);
			
			t.remove();
			d.remove();
		}

		// The batch is added under the writer's monitor. setRunning happens before execute, so a
		// flush that arrives while the writer is running does not submit it again. The final false
		// here differs from publish's true.
		if(recordWriter != null)
		{
			synchronized (recordWriter)
			{
				recordWriter.add(audioToStream, videoToStream, dataToStream, audioTimesToStream, videoTimesToStream, dataTimesToStream, dataTypesToStream, firstWrite, false);
				
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}

		firstWrite = false;
		// The next window starts bufferTime later, so each flush needs one more bufferTime of
		// media.
		startTs += bufferTime;
	}	

	/**
	 * Bytes still needed for the packet in progress; with no packet in progress, all of totalBytes
	 * is missing. The two methods below work the same way.
	 */
	public int getAudioMissing(int totalBytes)
	{
		int missingAudio = totalBytes;
		if (audioBuffer != null)
			missingAudio = totalBytes - audioBuffer.position();
		return missingAudio;
	}

	public int getVideoMissing(int totalBytes)
	{
		int missingVideo = totalBytes;
		if (videoBuffer != null)
			missingVideo = totalBytes - videoBuffer.position();
		return missingVideo;
	}

	public int getDataMissing(int totalBytes)
	{
		int missingData = totalBytes;
		if (dataBuffer != null)
			missingData = totalBytes - dataBuffer.position();
		return missingData;
	}

	/**
	 * Final flush. It returns early if recording is off or no packets were counted. Otherwise it
	 * applies the same first-write adjustment, hands every remaining queued list to the writer
	 * with the final flag true, waits for the writer, and copies its duration. The finally block
	 * always resets state and clears recording and publishing.
	 */
	public void publish()
	{
		try
		{
			if (!recording || audioCount + videoCount + dataCount <= 0)
				return;

			// 
			// Records remaining data buffers to the record writer.
			//
			
			ensureRecordWriter();

			if(recordWriter != null)
			{
				synchronized(recordWriter)
				{
					int audioTimesSize = audioTimes.size();
					int videoTimesSize = videoTimes.size();
					int dataTimesSize = dataTimes.size();
					
					if (firstWrite && (audioTimesSize + videoTimesSize + dataTimesSize) > 0)
					{
						long audioEnd = audioCount > 0 ? firstAudioTs : Long.MAX_VALUE; 
						long videoEnd = videoCount > 0 ? firstVideoTs : Long.MAX_VALUE; 
						long dataEnd = dataCount > 0 ? firstDataTs : Long.MAX_VALUE; 
						long minTs = Math.min(audioEnd, videoEnd);
						long firstTS = Math.min(minTs, dataEnd);
						minFirstTs = firstTS;

						timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
						audioTimesAdjusted = audioTimesSize > 0;
						videoTimesAdjusted = videoTimesSize > 0;
						dataTimesAdjusted = dataTimesSize > 0;
					}
					
					if (!audioTimesAdjusted && audioTimesSize > 0)
					{
						long ts = ((Long) audioTimes.get(0)).longValue();
						audioTimes.set(0, new Long(ts - timeOffset));
						audioTimesAdjusted = true;
					}
					if (!videoTimesAdjusted && videoTimesSize > 0)
					{
						long ts = ((Long) videoTimes.get(0)).longValue();
						videoTimes.set(0, new Long(ts - timeOffset));
						videoTimesAdjusted = true;
					}
					if (!dataTimesAdjusted && dataTimesSize > 0)
					{
						long ts = ((Long) dataTimes.get(0)).longValue();
						dataTimes.set(0, new Long(ts - timeOffset));
						dataTimesAdjusted = true;
					}
					
					recordWriter.add(audioData, videoData, dataData, audioTimes, videoTimes, dataTimes, dataTypes, firstWrite, true);
					
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}
							
				synchronized (recordWriter)
				{
					// wait() releases the writer's monitor so the writer thread can enter it, and
					// returns once that object is notified.
					if (recordWriter.isRunning())
						recordWriter.wait();
				}
				
				shutdownExecutor();	
				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 4 + 72) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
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
	 * When the global log value matches one setting, stores the stream file's path, its last path
	 * component, its size (0 if absent) and the duration in seconds as global log values.
	 * Otherwise it stores zero size and zero duration.
	 */
	public void updateLoggingValues()
	{
        String logValue = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(21 * 23, ""));
        if(logValue != null)
        {
        	if(logValue.equals(FileChunk.substring(11 + 29, "")))
        	{
	        	File streamFile = mediaStream.getStreamFileForRead();
	        	
	        	String streamFilePath = streamFile.getPath();
	        	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(340 / 84, ""), streamFilePath);
	        	
	        	String lastPart = "";
	        	// split treats its argument as a regular expression. An empty last component is
	        	// not stored.
	        	String[] parts = streamFilePath.split(FileChunk.substring(66 + 33, ""));
	        	if(parts.length > 0)
	        		lastPart = parts[parts.length-1];
	        	
	        	if(lastPart.length() > 0)
	        		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 13 * 9), lastPart);
	        	
	        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 62 - 11), new Long(streamFile.exists() ? streamFile.length() : 0));
	        	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(200 / 38, ""), new Double(getDuration() / 1000.0));
        	}
        	else
        	{
	        	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(18 - -2, ""), new Long(0));
	        	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(29 * 51, ""), new Double(0));
        	}
        }
	}	
	
	/**
	 * Converts the millisecond duration to seconds; for example, 12500 gives 12.5.
	 */
	public double length()
	{
		return(getDuration() / 1000.0);
	}
	
	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long fileSize = 0;
		
    	File streamFile = mediaStream.getStreamFileForRead();
    	if(streamFile != null )
    		fileSize = streamFile.exists() ? streamFile.length() : 0;
    	
    	return fileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	

	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	/**
	 * Lets a caller override the detected codec id; the next complete packet of that track
	 * overwrites it again.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
}
