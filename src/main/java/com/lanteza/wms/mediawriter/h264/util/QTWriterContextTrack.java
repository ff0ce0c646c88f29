/*
 * Collects one track's samples and builds its sample tables for the movie writer. Each addPacket
 * keeps a reference to the packet bytes and feeds its size, sync flag, composition offset and
 * timing into the six table builders made in the constructor, and also reports the packet to the
 * shared context so that it can trigger periodic flushes. flush writes the buffered packets back
 * to back as one chunk, records that chunk's file offset and sample count, and with complete=true
 * adds the final duration entry and flushes each table. Timestamps and duration are in the track's
 * own timescale; the append counts let sample and chunk numbers continue those already in an
 * existing file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	

	/**
	 * -1 means not set; getWidth and getHeight then fall back to the codec configs.
	 */
	private int width = -1;
	private int height = -1;
	
	private int trackType = TRACK_UNKNOWN; // 0 - video, 1 - audio, 2 - data
	/**
	 * The constructor replaces this by track type; an unknown type keeps SAMPLE_H264.
	 */
	private int sampleType = SAMPLE_H264;

	private QTWriterContext context = null;
	/**
	 * Ticks per second for this track's timestamps and duration, converted to the context
	 * timescale where needed.
	 */
	private long timescale = 90000L;
	/**
	 * Chunks written by this object; appendChunkCount is added on top to number them.
	 */
	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;	
	
	private long sampleCount = 0;
	/**
	 * -1 until the first packet, which adds no time-to-sample entry of its own.
	 */
	private long lastTimestamp = -1;
	/**
	 * Holds the last timestamp seen until a complete flush adds the final delta to it.
	 */
	private long duration = 0;
	private long lastDelta = -1;
	
	/**
	 * Points into the caller's buffer without copying it, so the bytes must stay unchanged until
	 * the next flush writes them.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
		
	}
	/**
	 * Packets added since the last flush; flush writes and clears them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	private QTWriterTmpItem trakAtomTmpItem = null;

	/**
	 * Append values come from an existing file and default to nothing appended.
	 */
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		// Each table keeps a back reference to this track and reaches the context's temporary file
		// through it, so setTmpOut must have been called before any table fills a block.
		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);

	}

	/**
	 * Sums the item counts of all configs, not the number of configs.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for(QTWriterContextTrackCodecConfig config : codecConfigs)
		{
			count += config.getItemCount();
		}
		 
		return count;
	}
	
	/**
	 * Returns a copy of the internal list of codec configurations
	 * 
	 * @return list of QTWriterContextTrackCodecConfig
	 */
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> returnConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
		returnConfigs.addAll(this.codecConfigs);
		return returnConfigs;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}
	
	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}
	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		byte[] packetBA = null;

		try
		{
			AMFDataObj timecodeDataObj = new AMFDataObj();
			// Builds a two-item list, a fixed string and then an object holding timecode under one
			// key; if building or serialize(0) throws, the error is logged and null is returned.
			timecodeDataObj.put(Base64.subSequence("", 31 * 9), new AMFDataItem(timecode));
						
			AMFDataList dataArr = new AMFDataList();
			dataArr.add(new AMFDataItem(Base64.subSequence("", 58 - -56)));
			dataArr.add(timecodeDataObj);

			packetBA = dataArr.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.subSequence("", 34 - 1) + this.context.getOutPath() + Base64.subSequence("", 34 + 28) + e.toString());
		}

		return packetBA;
	}
	
	public void addPacket(RandomAccessFile out, byte[] packetBA, int packetOffset, int packetSize, boolean isKeyFrame, long timestamp)
	{
		// Defaults the composition offset to 0.
		addPacket(out, packetBA, packetOffset, packetSize, isKeyFrame, timestamp, 0);
	}

	public void addPacket(RandomAccessFile out, byte[] packetBA, int packetOffset, int packetSize, boolean isKeyFrame, long timestamp, long compositionTimestampOffset)
	{
		packets.add(new PacketHolder(packetBA, packetOffset, packetSize));
				
		// Rescales to movie ticks by multiplying before dividing; for example 44100 at track
		// timescale 44100 becomes 90000 at 90000.
		long adjTimecode = (timestamp * context.getTimescale())/timescale;

		context.addPacket(out, packetSize, adjTimecode);

		if (isKeyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount + 1);
			
		stsz.addSize(packetSize);
				
		ctts.addOffset(compositionTimestampOffset);
		
		// The first packet adds no entry, the second adds its own timestamp, and later ones add
		// the gap from the previous timestamp; timestamps 0, 3000, 6000 give entries 3000 and
		// 3000.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
			{
				stts.addDuration(timestamp);			
			}
			else
			{
				lastDelta = timestamp - lastTimestamp;
				stts.addDuration(lastDelta);
			}
		}
		
		lastTimestamp = timestamp;

		// Duration is the last timestamp; the final sample's length is added only by a complete
		// flush.
		duration = lastTimestamp;

 		sampleCount++;
	}
	
	public void flush(RandomAccessFile out, boolean complete)
	{
		// With no buffered packets no chunk is recorded, but a complete flush still closes the
		// tables.
		if (packets.size() > 0)
		{
			long fp = 0;
			try
			{
				// The chunk starts at the current output position; if reading it fails, the error
				// is logged and offset 0 is recorded.
				fp = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.substring(-25 - 9, "") + this.context.getOutPath() + Base64.subSequence("", 109 - 82) + e.toString());
			}
		
			stco.addOffset(fp);
			// Chunk numbers are 1-based and continue after appended chunks; the sample count is
			// the number of packets being written.
			stsc.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());		
			
			for (PacketHolder packet : packets)
			{
				try
				{
					// A failed write is logged and the loop moves on to the next packet.
					out.write(packet.buffer, packet.offset, packet.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.substring(6 - -3, "") + this.context.getOutPath() + Base64.subSequence("", 308 / 60) + e.toString());
				}
			}
			
			chunkCount++;
			// Clearing drops the references to the callers' buffers.
			packets.clear();
		}

		if (complete)
		{
			// The last sample has no following timestamp, so the previous gap is reused:
			// timestamps 0, 3000, 6000 get a third entry of 3000 and a duration of 9000. A single
			// sample gets 0. Each complete flush adds another entry, so it must run only once.
			if (lastDelta != -1)
			{
				stts.addDuration(lastDelta);
				duration = duration + lastDelta;
			}
			else
				stts.addDuration(0);
			
			// Each table writes whatever run or rows it still holds.
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
	}

	public long getDuration()
	{
		// The context's appended duration is in movie ticks: 90000 at 90000 becomes 44100 on a
		// 44100 track before this session's duration is added.
		return context.getAppendDuration() * timescale / context.getTimescale() + duration; // scale appended duration back to track scale
	}
	
	public long getDuration(long timescale)
	{
		return getDuration() * timescale / this.timescale; // append duration correctly in current timescale
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long ts)
	{
		this.timescale = ts;
	}

	/**
	 * For example 1500 ms at 90000 ticks per second gives 135000.
	 */
	public long millisToTimecode(long millis)
	{
		return (millis * timescale)/1000L;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width wins; otherwise the first config with a non-negative width supplies
		// it, and 0 is returned when none does.
		if (width >= 0)
			return width;
		else
		{
			int tmpWidth = 0;
			for(QTWriterContextTrackCodecConfig config : codecConfigs)
			{
				if (config.getVideoWidth() >= 0)
				{
					tmpWidth =  config.getVideoWidth();
					break;
				}
			}
         
			return tmpWidth;
		}
	}
	
	public int getHeight()
	{
		// An explicit height wins; otherwise it comes from the codec configs, and 0 is returned
		// when none has a usable size.
		if (height >= 0)
			return height;
		else
		{
			int tmpHeight = 0;
			for(QTWriterContextTrackCodecConfig config : codecConfigs)
			{
				if (config.getVideoWidth() >= 0)
				{
					tmpHeight = config.getVideoHeight();
					break;
				}
			}
			return tmpHeight;
		}
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}
	
	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	
}
