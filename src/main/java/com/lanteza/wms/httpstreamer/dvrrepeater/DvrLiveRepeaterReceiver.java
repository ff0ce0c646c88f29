/*
 * Receives a repeated DVR stream on the edge side and puts each video packet back together in one
 * buffer before acting on it. init resolves the stream and packetizer names. The first video
 * fragment recreates the packetizer as a repeater edge. Each completed packet is decoded into a
 * DvrRepeaterHolder, whose type selects a reset or manifest action on the stream manager. Audio
 * and data bytes are only counted and never stored; the level fields come from NullLiveReceiver
 * and are shared with the get*Missing methods.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Holds the video packet being assembled; it is null between packets and sized to the packet's
	 * full length on its first fragment.
	 */
	private byte[] videoBuffer = null;

	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the packetizer reset happen once, on the first video fragment this receiver sees.
	 */
	private boolean firstVideo = true;
	/**
	 * Once false, stops further decrypt-related error logs, so a bad or missing secret logs one
	 * error instead of one per packet.
	 */
	private boolean reportErrors = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
	    
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		
		streamName = this.stream.getName();
		
		// Takes the name part of the parsed id string. If it contains the marker string, it is
		// decoded as a live stream URL, and the decoded name is used only when it is non-null.
		String streamNameExt = MediaCasterItem.parseIdString(streamName).getName();
		
		if(streamNameExt.indexOf(FileChunk.substring(45 + 62, "")) >= 0)
		{
			String sn = LiveMediaStreamURL.decodeURLToStreamName(streamNameExt);
			if(sn != null)
				streamName = sn;
		}
		else
		{
			streamName = streamNameExt;
		}
		
		// This name, with streamName, identifies the packetizer entry that close, resetPacketizer
		// and addVideoData all address.
		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	@Override
	public void close()
	{
		super.close();
		
		// Drops the packetizer entry for this stream so it does not outlive the receiver.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
    /**
     * Removes and recreates the packetizer while holding the map's packetizer lock, so no other
     * thread sees the gap between removal and creation; the new instance is flagged as a repeater
     * edge.
     */
    private final void resetPacketizer()
    {
		MediaStreamMap streams = stream.getStreams();
    	
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
	    	ILiveStreamPacketizer intPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	    	intPacketizer.setRepeaterEdge(true);
		}
    }
	
	/**
	 * Example: with audioLength 1000 and audioLevel 600 it returns 400; the data and video
	 * variants work the same way.
	 */
	public int getAudioMissing(int audioLength)
	{
		return audioLength - audioLevel;
	}
	
	public int getDataMissing(int dataLength)
	{
		return dataLength - dataLevel;
	}
	
	public int getVideoMissing(int videoLength)
	{
		return videoLength - videoLevel;
	}
	
	public void addAudioData(byte[] audioData, int offset, int len,int audioLength,long ts)
	{
		// The level wraps to zero once the declared packet length is reached, which makes it ready
		// for the next packet.
		audioLevel+=len;
		if (audioLevel >= audioLength)
			audioLevel = 0;
	}
	
	public void addDataData(byte[] dataData, int offset, int len,int dataLength,long ts)
	{
		dataLevel += len;
		if(dataLevel >= dataLength)
		{
			dataLevel = 0;
		}
	}
	
	/**
	 * Only the first fragment of a packet allocates; addVideoData sets the buffer back to null
	 * after each complete packet.
	 */
	private final void allocateBuffer(int videoLength)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[videoLength];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] videoData, int offset, int len,int videoLength,long ts)
	{
		if (firstVideo)
		{
			resetPacketizer();
			firstVideo=false;
		}
		
		allocateBuffer(videoLength);
		
		try
		{
			// A failed copy, such as a fragment that overruns the buffer, is logged, but
			// videoLevel still advances, so packet boundaries stay in step.
			System.arraycopy(videoData, offset, videoBuffer, videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 944 / 192), 
					FileChunk.substring(956 / 152, ""), getContextStr(), e.toString()));
		}
		
		videoLevel+=len;
		
		try
		{
			// Only a full packet is decoded; for example, videoLength 3000 arriving as 1000-byte
			// fragments is decoded on the third call.
			if (videoLevel >= videoLength && 
				videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if(liveStreamPacketizer != null && 
					liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager intPacketizer = (DvrStreamManagerBase)liveStreamPacketizer;

					intPacketizer.touch(System.currentTimeMillis());
					
					String sharedSecret = intPacketizer.getEncryptionRepeaterSharedSecret();
					
					// A buffer that looks encrypted when no shared secret is configured is
					// dropped, with a single error log.
					if(DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) &&
						StringUtils.isEmpty(sharedSecret))
					{
						if(reportErrors)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 18 + 88), 
									Base64.subSequence("", 19 * 57),
									getContextStr(),
									Base64.subSequence("", -37 - -49)));
							reportErrors = false;
						}
					}
					else
					{
						// A null result is dropped; it is logged only when a secret is set, so a
						// failure without a secret stays silent.
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, sharedSecret);
						if(holder == null)
						{
							if(reportErrors && !StringUtils.isEmpty(sharedSecret))
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(11 * 11, ""), 
										Base64.subSequence("", 89 - 18),
										getContextStr(),
										Base64.subSequence("", 127 - 49)));
								reportErrors = false;
							}
						}
						else
						{
							String versionedStreamName = holder.getVersionedStreamName();

					        // Types 3 to 6 map to reset, initial manifest, add entries and purge
					        // ranges on the manager; 100 carries a text command, and every other
					        // type is ignored.
					        switch(holder.getRepeaterType())
					        {
					        case 3:
					        	intPacketizer.resetStream();
								break;
					        case 4:
					        	intPacketizer.initialManifest(versionedStreamName, holder.getManifest());
								break;
					        case 5:
					        	intPacketizer.addManifestEntries(versionedStreamName, holder.getManifestEntries());
								break;
					        case 6:
					        	intPacketizer.purgeManifestEntries(versionedStreamName, holder.getEntryRanges());
								break;
					        case 100:
					        	String cmd = holder.getRepeaterMessage();
					        	// Only the command equal to this string rebuilds the packetizer,
					        	// in the same locked way as resetPacketizer.
					        	if(cmd.equals(FileChunk.substring(1173 / 236, "")))
					        	{
					     			synchronized(streams.getLiveStreamPacketizerLock())
					     			{
					     				streams.removeLiveStreamPacketizer(streamName, packetizerName);
					     				ILiveStreamPacketizer newStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
					     				newStreamPacketizer.setRepeaterEdge(true);
					     				
					     				IDvrStreamManager intPacketizer1 = (IDvrStreamManager)newStreamPacketizer;
					     			}
					        	}
								break;
					        default:
					        	break;
					        }
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any decoding failure is logged and swallowed so the buffer reset below still runs.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(495 / 76, "") + e.toString());
			e.printStackTrace();
		}

		// Resets after every full packet, even when decoding failed, so the next fragment starts a
		// fresh buffer.
		if (videoLevel >= videoLength)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	/**
	 * Joins the application name, instance name and stream name as a log prefix, or uses a fixed
	 * prefix plus the stream name when appInstance is null.
	 */
	public String getContextStr()
	{
		String contextStr;
		if(appInstance != null)
		{
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			contextStr = Base64.subSequence("", 33 * 29) + streamName;
		}
		
		return contextStr;
	}
}
