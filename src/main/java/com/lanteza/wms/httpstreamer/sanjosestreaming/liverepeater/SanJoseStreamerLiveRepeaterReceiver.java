/*
 * Receives repeater traffic on an edge and replays it into a local San Jose packetizer. Video
 * bytes are gathered into a buffer of demuxBufferSize bytes. When it is full, one repeater item is
 * deserialized and dispatched by type to chunk start, chunk end, chunk content, stream reset,
 * codec info, metadata or repeater-message handling. Audio and data bytes are only counted against
 * their levels, never stored. The first video data, and a matching repeater message, replace the
 * packetizer with a fresh repeater-edge one under the packetizer lock, and close removes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> ownClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private boolean firstVideo = true;
	
	public SanJoseStreamerLiveRepeaterReceiver()
	{
	}
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		
		this.appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		String idName = MediaCasterItem.parseIdString(streamName).getName();
		// Only an id name containing the marker is decoded; if decoding gives null, streamName
		// keeps the full name from getName rather than the parsed id name.
		if(idName.indexOf(FileChunk.substring(57 - 40, "")) >= 0)
		{
			String encodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(idName);
			if(encodedStreamName != null)
				streamName = encodedStreamName;
		}
		else
			streamName = idName;
			
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}	

	public String getContextStr()
	{
		return appInstance.getApplication().getName()  + "" + appInstance.getName() + "" + streamName;
	}
	
	
	/**
	 * Drops any partly filled item and sets firstVideo, so the next video data recreates the
	 * packetizer and starts a new item.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownClass).info(FileChunk.substring(377 / 71, "") + getContextStr() + "" + packetizerName);
		videoBuffer = null;
		chunkCount = 0;
		firstVideo = true;
	}
	
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 1047 / 221) + getContextStr() + "" + streamName + "" + packetizerName);
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removal and re-creation run under the packetizer lock so other users of the map do not see
	 * the gap between them; the fresh instance is marked as a repeater edge.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(ownClass).info(FileChunk.substring(-61 - 52, "") + getContextStr() + "" + streamName + "" + packetizerName);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}		
	}
	
    /**
     * Bytes still needed to reach level: for level 1000 with 600 counted, 400 are missing.
     */
    public int getAudioMissing(int level)
    {
        return level - super.audioLevel;
    }

    public int getDataMissing(int level)
    {
        return level - super.dataLevel;
    }

    public int getVideoMissing(int level)
    {
        return level - super.videoLevel;
    }
    
	

    /**
     * Audio is only counted; the level wraps to 0 once an item's worth of bytes has arrived.
     */
    public void addAudioData(byte[] data, int offset, int datalen, int demuxBufferSize, long demuxTimecode) 
    {
    	super.audioLevel += datalen;
        if(super.audioLevel >= demuxBufferSize)
            super.audioLevel = 0;
    }

    public void addDataData(byte[] data, int offset, int datalen, int demuxBufferSize, long demuxTimecode)    
    {
    	super.dataLevel += datalen;
        if(super.dataLevel >= demuxBufferSize)
            super.dataLevel = 0;
    }

    /**
     * The buffer is allocated lazily for each item and the level restarts at 0 with it.
     */
    private final void allocateVideoBuffer(int demuxBufferSize)
    {
		if(videoBuffer == null)
		{
			videoBuffer = new byte[demuxBufferSize];
	        super.videoLevel = 0;
		}    	
    }
    
    public void addVideoData(byte[] data, int offset, int datalen, int demuxBufferSize, long demuxTimecode)   
    {
    	if(firstVideo)
    	{
    		resetPacketizerEdge();
    		firstVideo = false;
    	}

    	allocateVideoBuffer(demuxBufferSize);
    	
    	try
    	{
    		// A failed copy is only logged; the level below still advances, so the item boundary
    		// is kept and the buffer is discarded when full.
    		System.arraycopy(data, offset, videoBuffer, super.videoLevel, datalen);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 721 / 113) + getContextStr() + "" + packetizerName + Base64.subSequence("", -11 - -10) + e.toString());
    	}
    	super.videoLevel += datalen;

    	int repeaterType = -1;
    	try
    	{
			// An item is decoded only once the buffer is full: with size 500 and pieces of 200,
			// 200 and 100, the third piece triggers it.
			if(super.videoLevel >= demuxBufferSize && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer basePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if(basePacketizer != null && basePacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)basePacketizer;
					packetizer.touch(System.currentTimeMillis());
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if(holder != null)
					{
						repeaterType = holder.getRepeaterType();
						switch(repeaterType)
						{
							case 1:
								packetizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case 2:
								// chunkCount counts the content and metadata items since the last
								// chunk end, which clears it.
								chunkCount = 0;	
				    			packetizer.endChunkTS(holder.getTimecode());
								break;
							case 3:
				    			chunkCount++;	
				    			packetizer.addToChunkTS(holder.getHolder());
								break;
							case 4:
								packetizer.resetStream();
								break;
							case 5:
								packetizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								packetizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 7:
				    			chunkCount++;
				    			packetizer.setMetaData(holder.getHolder());
								break;
							case 100:
								// Only a message equal to one fixed key rebuilds the packetizer,
								// the same way resetPacketizerEdge does; other messages are
								// ignored.
								String messKey = holder.getRepeaterMessage();
								
								if(messKey.equals(Base64.subSequence("", 34 - -55)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer p = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										p.setRepeaterEdge(true);
										LiveStreamPacketizerSanJose sp = (LiveStreamPacketizerSanJose)p;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(740 / 191, "") + repeaterType + "" + getContextStr() + "" + packetizerName + "");
								break;
						}
					}
				}
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 101 + 94) + repeaterType + "" + getContextStr() + "" + packetizerName + Base64.subSequence("", 125 - 43) + e.toString());
    	}
    	// After a full item, the level and buffer are cleared so the next piece starts a fresh
    	// item, even when decoding failed.
    	if(super.videoLevel >= demuxBufferSize)
		{
            super.videoLevel = 0;
            videoBuffer = null;
		}
    }
    
}
