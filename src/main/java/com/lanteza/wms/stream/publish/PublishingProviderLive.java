/*
 * Relays a live stream, looked up by name in the publisher's application instance, into that
 * Publisher. Each play call reads the source stream's play-packet list and forwards the packets
 * whose sequence numbers are newer than the last one sent; on the first call it begins from the
 * newest packet and the last key frame. sendPacket rebases each timecode against the absolute
 * timecode where relaying began, adds timeOffset, sends codec config once before the first audio
 * and video packets, and routes each packet by type to the matching Publisher add method. seek is
 * not supported and returns false.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean sendInitial = true;
	/**
	 * Sequence number of the newest packet already handled; -1 until a packet is seen.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode treated as zero; it is set once, when relaying begins, and later packets
	 * do not move it.
	 */
	private long lastAbsTimecode = -1;
	private long playStartTime = -1;
	/**
	 * While true, video packets are dropped until a key frame arrives; audio and data still pass.
	 */
	private boolean skipToKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Wall-clock limit in milliseconds; 0 or less means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartMillis = -1;
	private boolean firstPacket = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		// If the source stream already has packets, relaying starts after its newest one, so
		// earlier packets are not replayed.
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		IMediaStream stream = streams.getStream(this.streamName);
		
		if (stream == null)
			return;
				
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return;

		AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
		this.lastSeq = lastPacket.getSeq();
		this.lastAbsTimecode = lastPacket.getAbsTimecode();
		this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	/**
	 * Returns false once duration has passed; otherwise it returns true, even when nothing was
	 * sent because the source is absent or empty.
	 */
	public boolean play(Publisher publisher)
	{
		IApplicationInstance appInstance = publisher.getAppInstance();
		MediaStreamMap streams = appInstance.getStreams();
		// Wall-clock milliseconds, used for the duration check and playStartTime, not as a media
		// timecode.
		long currentTimecode = System.currentTimeMillis();
		
		if (this.playStartMillis < 0)
			this.playStartMillis = currentTimecode;
		
		if (this.duration > 0 && (currentTimecode - this.playStartMillis) >= this.duration)
		{
			playing = false;
			return false;
		}
				
		IMediaStream stream = streams.getStream(this.streamName);
		if (stream == null)
			return playing;

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() <= 0)
			return playing;

		if (this.playStartTime < 0)
			this.playStartTime = currentTimecode;
		
		// On the first call start from the newest packet and send the last key frame.
		if (this.sendInitial)
		{
			// The newest packet sets the baseline only if the constructor found none.
			AMFPacket packet = playPackets.get(playPackets.size()-1);
			
			if (this.lastSeq == -1)
			{
				this.lastSeq = packet.getSeq();
				this.lastAbsTimecode = packet.getAbsTimecode();
			}
			
			AMFPacket videoPacket = stream.getLastKeyFrame();
			if (videoPacket != null)
			{
				// The null packet sends an empty audio packet at the baseline, which gives
				// timecode timeOffset; the key frame that follows is sent with the same fallback
				// timecode.
				sendPacket(stream,publisher,null,this.lastAbsTimecode);
				sendPacket(stream,publisher,videoPacket,this.lastAbsTimecode);
			}
			
			this.sendInitial = false;
		}

		AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
		// Send every packet newer than the last one sent
		if (lastPacket.getSeq() != this.lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.substring(210/41, "") + playPackets.size() + "" + lastPacket.getSeq() + "" + this.lastSeq);
			// Example: 10 packets, newest seq 105 and lastSeq 102 give startIndex 7, so indexes 7
			// to 9 are sent. With lastSeq 90 the result is -5 because the missed packets have left
			// the list, so sending starts at 0 and waits for a key frame.
			int startIndex = (int) (playPackets.size() - (lastPacket.getSeq() - this.lastSeq));
			if (startIndex < 0)
			{
				startIndex = 0;
				this.skipToKeyFrame = true;
			}
	
			for(int i = startIndex; i < playPackets.size(); i++)
			{
				AMFPacket packet = playPackets.get(i);
				if (this.skipToKeyFrame && packet.getType()==9)
				{
					if (!FLVUtils.isVideoKeyFrame(packet))
						continue;
					
					this.skipToKeyFrame = false;
				}
	
				sendPacket(stream,publisher,packet,-1);
				this.lastSeq = packet.getSeq();
			}
		}
		
		return playing;
	}
	
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket inPacket, long fallbackAbsTimecode)
	{
		AMFPacket metaDataPacket = null;
		long timecode = 0;
		
		AMFPacket packet = inPacket;
		
		// A negative fallback means the packet's own absolute timecode is used. Example: absolute
		// 5000, baseline 4000 and timeOffset 200 give 1200.
		long absTimecode = (fallbackAbsTimecode < 0 ? packet.getAbsTimecode() : fallbackAbsTimecode);
		timecode = absTimecode - this.lastAbsTimecode;
		// Packets older than the baseline are dropped before the metadata step.
		if (timecode<0)
			return;
		
		timecode = timecode+this.timeOffset;
		
		// Runs once per provider, on the first packet that passes the baseline check.
		if (firstPacket)
		{
			// sendOnMetadata is not declared in this class.
			if (sendOnMetadata)
			{
				// If we are linked to a metadata provider fire the onStreamStart
				// event and publish the resulting metadata data packets.
				try
				{
					IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> metaSetPackets = new ArrayList<AMFPacket>();
		
						metaProvider.onStreamStart(metaSetPackets, fallbackAbsTimecode);
		
						for (int i = 0; i < metaSetPackets.size(); i++)
						{
							metaDataPacket = metaSetPackets.get(i);
							if (metaDataPacket != null && metaDataPacket.getSize() > 0)
							{
								byte[] metaDataBytes = metaDataPacket.getData();
	
								if (metaDataBytes != null)
								{
									if (this.debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence("", 46+68) + timecode);
	
									// Each non-empty metadata packet is sent as data at the first
									// packet's timecode.
									publisher.addDataData(metaDataBytes, metaDataBytes.length, timecode);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A metadata failure is logged, and the packet itself is still sent.
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.substring(-10 - -11, "") + e.toString());
					e.printStackTrace();
				}
			}
			this.firstPacket = false;
		}
		
		if (packet == null)
		{
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.substring(446/141, "") + timecode + Base64.subSequence("", -29-47));
			publisher.addAudioData(new byte[0],0,timecode);
			return;
		}
		
		// Types 18 and 15 are sent as data, 8 as audio and 9 as video; any other type is ignored.
		switch(packet.getType())
		{
			case 18:
			case 15:
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence("", 10-44) + timecode + "" + packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), timecode);
				break;
			case 8:
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence("", 17*21) + timecode + "" + packet.getSeq());
				// The codec config that matches this packet's absolute timecode is sent once,
				// ahead of the first audio packet and at the same timecode.
				if (this.sendAudioConfig)
				{
					AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (audioConfigPacket != null)
						publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), timecode);
					
					this.sendAudioConfig = false;
				}
				publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
				break;
			case 9:
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.substring(72+47, "") + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + timecode + "" + packet.getSeq());
				
				// Same one-time config step for video.
				if (this.sendVideoConfig)
				{
					AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (videoConfigPacket != null)
						publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), timecode);
					
					this.sendVideoConfig = false;
				}
				publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
				break;
		}
	}

	/**
	 * Seeking is not supported here; both overloads return false.
	 */
	public boolean seek(long time)
	{
		return false;
	}

	public boolean seek(long time, int offset)
	{
		return false;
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
	 * Sets playStartTime, which play otherwise fills from the clock on its first call that finds
	 * packets.
	 */
	public void setRealTimeStartTime(long startTime)
	{
		this.playStartTime = startTime;
	}
}
