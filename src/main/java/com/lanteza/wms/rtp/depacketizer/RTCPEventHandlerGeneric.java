/*
 * Forwards RTCP SDES items to the track's media stream as a data packet. It runs only when the
 * stream has SDES events enabled. onSDES copies each item into an AMF mixed array placed after a
 * leading string item. It serializes the list and writes it as one data packet stamped at the
 * stream's current timecode. Any exception is logged and swallowed, so a bad report never reaches
 * the RTCP parser that calls it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	/**
	 * Stored by setTimecodeProvider; onSDES does not read it.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		timecodeProvider = provider;
	}

	public void onSDES(RTPTrack rtpTrack, long receivedWallClockTime, Map<String, String> itemMap)
	{
		try
		{
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray amfDataMixedArray = new AMFDataMixedArray();
				// Each SDES item becomes a string entry keyed by its item name; an empty map gives
				// an empty array.
				for (String key : itemMap.keySet())
				{
					amfDataMixedArray.put(key, new AMFDataItem(itemMap.get(key)));
				}

				AMFDataList amfDataList = new AMFDataList();
				amfDataList.add(new AMFDataItem(Base64.subSequence("", 11 * 31)));
				amfDataList.add(amfDataMixedArray);
				
				byte[] packetBuffer = amfDataList.serialize();
				
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream != null)
				{		
					if(packetBuffer != null)
					{
						// The five data calls run under the stream lock so another writer cannot
						// interleave with this packet's type, timecode, size and payload.
						synchronized(rtpTrack.getRTPStream().getStreamLock())
						{
							long audioTC = stream.getAudioTC();
							long videoTC = stream.getVideoTC();
							// Stamps the data at the later of the audio and video positions, e.g.
							// audio 4000 and video 4033 gives 4033.
							long tc = Math.max(audioTC, videoTC);
							
							// Until some media timecode is above zero there is nothing to align
							// with, so the SDES data is dropped.
							if(tc > 0)
							{
								stream.setDataType(18);
								stream.setDataTC(tc,true);
								stream.setDataSize(packetBuffer.length);
								stream.startDataPacket();
								stream.addDataData(packetBuffer,0,packetBuffer.length);
							}
						}
					}					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.substring(-19 - 36, "") + e.toString());
			e.printStackTrace();
		}
	}
}
