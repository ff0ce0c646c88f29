/*
 * Common video de-packetizer logic that writes a finished RTPPacket to the track once RTCP time
 * sync is ready. For H.264 (codec 7) a packet is held back until codec config exists, either from
 * isCodecConfig or from SPS/PPS found in the packet itself, which are then stored on the track.
 * Before the first written H.264 packet, bytes from getCodecConfig are written as codec config at
 * the same timecode. The base isCodecConfig and getCodecConfig return false and null, so
 * subclasses supply their own.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Set to false after the first packet that gets written, so the codec config step runs once
	 * per instance.
	 */
	protected boolean isFirstPacket = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket currentPacket, boolean ignoreSyncReady)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			
			// check if we have a codec config
			boolean isCodecConfig = isCodecConfig(rtpTrack);

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

			// 7 is H.264/AVC
			if (currentPacket.getCodec() == 7 && !isCodecConfig)
			{
				// Builds codec config from SPS and PPS inside the packet, combined with the
				// track's profile-level-id bytes; if none are found the packet is not written.
				RTPPacketCodecConfigInfo info = currentPacket.getH264CodecConfigInfo(rtpTrack);
				if (info != null)
				{
					byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelIdBytes);
					rtpTrack.setCodecConfig(codecConfig);
					isCodecConfig = true;
				}
			}

			// An unsynced packet is not written; only the missing-RTCP warning check runs.
			if (!isTimeSyncReady)
				checkRTCPMissingWarning();

			if (isTimeSyncReady)
			{
				if (currentPacket.getCodec() != 7 || isCodecConfig)
				{
					long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
					if (isFirstPacket)
					{
						if (currentPacket.getCodec() == 7)
						{
							byte[] codecConfigBytes = getCodecConfig(rtpTrack);
							if (debugLog)
							{
								String codecConfigDebug = codecConfigBytes == null?FileChunk.substring(1005 / 167, ""):DebugUtils.formatBytes(codecConfigBytes);
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.substring(53 * 15, "")+codecConfigDebug);
							}
							if (codecConfigBytes != null)
								RTPUtils.writeCodecConfig(rtpTrack, timecode, codecConfigBytes);
						}
						// Cleared for any codec once a packet reaches here, so codec config is
						// tried only before the first written packet.
						isFirstPacket = false;
					}
					if (debugLog)
						currentPacket.setDebugLog(true);
					// ignoreSyncReady is passed through to write unchanged.
					currentPacket.write(rtpTrack,timecode,ignoreSyncReady);
				}
			}
			
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", 518 / 105)+e.toString());
        	e.printStackTrace();
		}
	}

}
