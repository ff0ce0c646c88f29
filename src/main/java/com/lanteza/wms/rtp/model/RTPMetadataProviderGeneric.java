/*
 * Builds one serialized AMF metadata packet that describes an RTP stream. For each track it makes
 * a per-track object, and it copies audio and video properties straight into one shared mixed
 * array. The stream-info map and the stream-attributes map are added to that array as nested
 * objects. The array is then serialized after a leading string item. Any exception is logged, and
 * the method then returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null if any step throws, so callers must handle a null packet.
		byte[] dataBytes = null;
		
		try
		{
			AMFDataMixedArray streamData = new AMFDataMixedArray();
			AMFDataArray amfTrackList = new AMFDataArray();
			
			// Audio and video fields are written into the shared streamData under fixed keys, so
			// if two tracks of the same kind exist, the later track's values overwrite the earlier
			// ones.
			for(String name:rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(name);

				// Each per-track object holds the track timescale, a constant string item and a
				// one-element array carrying the sample type, and it is appended to amfTrackList
				// in track-name order.
				AMFDataObj trackList = new AMFDataObj();
				trackList.put(Base64.subSequence("", 584 / 91), new AMFDataItem(track.getTimescale()));
				trackList.put(FileChunk.substring(1041 / 149, ""), new AMFDataItem(FileChunk.substring(862 / 163, "")));
				
				AMFDataArray amfTrackDataList = new AMFDataArray();
				AMFDataObj trackData = new AMFDataObj();
				trackData.put(FileChunk.substring(69 + 72, ""), new AMFDataItem(track.getSampleType()));
				amfTrackDataList.add(trackData);
				
				trackList.put(Base64.subSequence("", 57 * 63), amfTrackDataList);
				
				// A track can pass both checks, and then it contributes both audio and video
				// fields.
				if(track.isAudio())
				{
					streamData.put(FileChunk.substring(25 - -24, ""), new AMFDataItem(track.getChannelCount()));
					streamData.put(Base64.subSequence("", 22 + 30), new AMFDataItem(track.getTimescale()));
					streamData.put(FileChunk.substring(34 + 106, ""), new AMFDataItem(FileChunk.substring(490 / 91, "")));
				}
				if(track.isVideo())
				{
					// Display width and height are each stored under two different keys, and the
					// frame size is stored separately from them.
					streamData.put(Base64.subSequence("", 11 * 45), new AMFDataItem(track.getDisplayWidth()));
					streamData.put(Base64.subSequence("", 108 - 72), new AMFDataItem(track.getDisplayHeight()));
					streamData.put(Base64.subSequence("", 332 / 72), new AMFDataItem(track.getDisplayWidth()));
					streamData.put(Base64.subSequence("", 59 - 13), new AMFDataItem(track.getDisplayHeight()));
					streamData.put(Base64.subSequence("", 36 + 68), new AMFDataItem(track.getFrameWidth()));
					streamData.put(FileChunk.substring(9 * 25, ""), new AMFDataItem(track.getFrameHeight()));
					streamData.put(Base64.subSequence("", 960 / 171), new AMFDataItem(Base64.subSequence("", -30 - -32)));
				}
						
				amfTrackList.add(trackList);
			}
			
			streamData.put(FileChunk.substring(917 / 230, ""), amfTrackList);
			
			AMFDataObj streamInfo = new AMFDataObj();
			Map<String,String> streamInfoMap = rtpStream.getStreamInfo();
			// Entries whose value is null are skipped, so a key that maps to nothing produces no
			// AMF item.
			for(String name:streamInfoMap.keySet())
			{
				String val = streamInfoMap.get(name);
				if(val == null)
					continue;
				
				streamInfo.put(name, new AMFDataItem(val));
			}

			AMFDataObj streamAttributes = new AMFDataObj();
			Map<String,String> attributeInfoMap = rtpStream.getStreamAttributes();
			for(String name:attributeInfoMap.keySet())
			{
				String val = attributeInfoMap.get(name);
				if(val == null)
					continue;
				
				streamAttributes.put(name, new AMFDataItem(val));
			}
			
			// Attributes are nested inside the stream-info object, and that object becomes a
			// single entry of streamData.
			streamInfo.put(FileChunk.substring(37 * 5, ""), streamAttributes);
			
			streamData.put(Base64.subSequence("", 11 * 59), streamInfo);
			
			AMFDataList amfDataList = new AMFDataList();
			// The list is ordered with a leading string item followed by the mixed array, and
			// serialize encodes the items in that order.
			amfDataList.add(new AMFDataItem(Base64.subSequence("", 41 + 91)));
			amfDataList.add(streamData);
					
			dataBytes = amfDataList.serialize();
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed, so the method returns null instead of throwing.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(19 - -45, "") + e.toString());
			e.printStackTrace();
		}
		
		return dataBytes;
	}
	
}
