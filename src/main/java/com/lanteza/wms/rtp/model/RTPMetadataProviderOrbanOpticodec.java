/*
 * Keeps one metadata snapshot for an audio RTP stream and turns it into AMF data packets.
 * getMetadataPacket refreshes the snapshot from the stream's audio track and returns it
 * serialized. onSDES works on a copy: it merges the track details and the name, cname and note
 * fields parsed from an SDES token. Only when the copy differs from the snapshot does it replace
 * the snapshot and write a data packet into the media stream. Writing that packet needs a timecode
 * provider, set through setTimecodeProvider; without one, changes are recorded but never sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called, and sendMetaData skips sending while it is
	 * null.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Holds the first RTPStream passed to getMetadataPacket, and later calls do not replace it.
	 */
	private RTPStream stream = null;
	
	/**
	 * Mutable holder for every field that goes into the packet; the field initializers are the
	 * defaults used until a track or SDES data overrides them.
	 */
	class OnMetaDataData implements Serializable
	{
		int trackId =32;
		int bitsPerSample = 10;
		int maxBitrate =100;
		int channelCount = 2;
		int timescale = 44100;
		String encoder = FileChunk.substring(622 / 173, "");
		String sessionName ="";
		String cname ="";
		String userName= "";
		String email = "";
		String phone = "";
		String location = "";
		String toolName = "";
		String streamInfo = "";
		String sdesName= "";
		String note = "";
		
		@Override
		public String toString()
		{
			// Builds a labelled dump of every field, in the same order as they are declared.
			StringBuffer b = new StringBuffer();
			b.append(FileChunk.substring(15 * 57, ""));
			b.append(Base64.subSequence("", 67 - 6) + trackId + "");
			b.append(Base64.subSequence("", -17 - 13) + bitsPerSample + "");
			b.append(FileChunk.substring(47 - 29, "") + maxBitrate + "");
			b.append(Base64.subSequence("", 51 * 11) + channelCount + "");
			b.append(FileChunk.substring(3 * 45, "") + timescale + "");
			b.append(Base64.subSequence("", 1140 / 199) + encoder + FileChunk.substring(-39 - -49, ""));
			b.append(Base64.subSequence("", -9 - -11) + sessionName + FileChunk.substring(585 / 91, ""));
			b.append(Base64.subSequence("", -17 - -9) + cname + FileChunk.substring(-33 - -59, ""));
			b.append(Base64.subSequence("", 33 * 29) + userName + FileChunk.substring(-35 - -34, ""));
			b.append(FileChunk.substring(18 - -23, "") + email + Base64.subSequence("", 60 - -38));
			b.append(Base64.subSequence("", 3 * 9) + phone + FileChunk.substring(61 * 21, ""));
			b.append(Base64.subSequence("", 50 - 56) + location + FileChunk.substring(808 / 182, ""));
			b.append(Base64.subSequence("", 59 - -9) + toolName + Base64.subSequence("", 83 + 91));
			b.append(FileChunk.substring(-11 - -45, "") + streamInfo + Base64.subSequence("", -41 - -56));
			b.append(FileChunk.substring(115 + 84, "") + sdesName + Base64.subSequence("", 53 * 33));
			b.append(FileChunk.substring(-4 - 21, "") + note + "");
			b.append("");
			return b.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData data = new OnMetaDataData();
			data.trackId = this.trackId;
			data.bitsPerSample = this.bitsPerSample;
			data.maxBitrate = this.maxBitrate;
			data.channelCount = this.channelCount;
			data.timescale = this.timescale;
			data.encoder = this.encoder;
			data.sessionName = this.sessionName;
			data.cname = this.cname;
			data.userName = this.userName;
			data.email = this.email;
			data.phone = this.phone;
			data.location = this.location;
			data.toolName = this.toolName;
			data.streamInfo = this.streamInfo;
			data.sdesName = this.sdesName;
			data.note = this.note;
			
			return data;
		}
		
		/**
		 * Compares field by field and returns false at the first difference; this overloads equals
		 * rather than overriding equals(Object), so only calls typed as OnMetaDataData reach it.
		 */
		public boolean equals(OnMetaDataData data)
		{
					
			if(data.trackId != trackId)
				return false;
			if(data.bitsPerSample != bitsPerSample)
				return false;
			if(data.maxBitrate != maxBitrate)
				return false;
			if(data.channelCount != channelCount)
				return false;
			if(data.timescale != timescale)
				return false;
			if(!data.encoder.equals(encoder))
				return false;
			if(!data.sessionName.equals(sessionName))
				return false;	
			if(!data.cname.equals(cname))
				return false;	
			if(!data.userName.equals(userName))
				return false;	
			if(!data.email.equals(email))
				return false;	
			if(!data.phone.equals(phone))
				return false;	
			if(!data.location.equals(location))
				return false;	
			if(!data.toolName.equals(toolName))
				return false;	
			if(!data.streamInfo.equals(streamInfo))
				return false;	
			if(!data.sdesName.equals(sdesName))
				return false;	
			if(!data.note.equals(note))
				return false;	
			
			return true;
		}
	}
	
	/**
	 * Current snapshot; onSDES replaces it only when a changed copy is about to be sent.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once when the provider is created, and buildList writes this same date into every
	 * packet.
	 */
	private Date lastUpdate = new Date();
		
	/**
	 * Puts the numeric fields, the string fields and the lastUpdate date into one mixed array
	 * after a leading string item. If building fails partway, the error is logged and the list is
	 * returned possibly incomplete.
	 */
	private final AMFDataList buildList(OnMetaDataData metaData)
	{
		AMFDataList amfDataList = new AMFDataList();
				
		try
		{
			AMFDataMixedArray streamData = new AMFDataMixedArray();
			
			streamData.put(Base64.subSequence("", 60 + 52), new AMFDataItem(metaData.trackId));
			streamData.put(FileChunk.substring(463 / 138, ""), new AMFDataItem(metaData.bitsPerSample));
			streamData.put(FileChunk.substring(772 / 131, ""), new AMFDataItem(metaData.maxBitrate));
			streamData.put(FileChunk.substring(456 / 109, ""), new AMFDataItem(metaData.channelCount));
			streamData.put(FileChunk.substring(-39 + 118, ""), new AMFDataItem(metaData.timescale));
			streamData.put(Base64.subSequence("", 45 * 37), new AMFDataItem(metaData.encoder));
			streamData.put(Base64.subSequence("", 39 * 45), new AMFDataItem(lastUpdate));
			streamData.put(FileChunk.substring(1331 / 224, ""), new AMFDataItem(metaData.sessionName));
			streamData.put(FileChunk.substring(47 * 51, ""), new AMFDataItem(metaData.cname));
			streamData.put(Base64.subSequence("", -45 - -13), new AMFDataItem(metaData.userName));
			streamData.put(FileChunk.substring(9 * 33, ""), new AMFDataItem(metaData.email));
			streamData.put(Base64.subSequence("", 51 - -30), new AMFDataItem(metaData.phone));
			streamData.put(Base64.subSequence("", 257 / 58), new AMFDataItem(metaData.location));
			streamData.put(FileChunk.substring(4 + 117, ""), new AMFDataItem(metaData.toolName));
			streamData.put(FileChunk.substring(407 / 133, ""), new AMFDataItem(metaData.streamInfo));
			streamData.put(Base64.subSequence("", -42 - -30), new AMFDataItem(metaData.sdesName));
			streamData.put(FileChunk.substring(19 - 37, ""), new AMFDataItem(metaData.note));
		
			amfDataList.add(new AMFDataItem(FileChunk.substring(7 * 25, "")));
			amfDataList.add(streamData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(95 + 93, "") + e.toString());
			e.printStackTrace();
		}
		
		return amfDataList;
	}
	
	/**
	 * Returns null when building or serializing throws, and sendMetaData checks for that before
	 * writing.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte[] dataBytes = null;
		
		try
		{
			AMFDataList list = buildList(metaData);
		
			dataBytes = list.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(55 * 55, "") + e.toString());
			e.printStackTrace();
		}
		
		return dataBytes;
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if(stream == null)
			stream = rtpStream;
		
		// Only the audio track is read; if the stream has none, updateFromTrack returns early and
		// the last snapshot is serialized unchanged.
		RTPTrack track = rtpStream.getAudioTrack();
		updateFromTrack(metaData, track);
		
		return serializeMetaData(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	
	/**
	 * Overwrites channel count and timescale from the track on every call. Stream info and phone
	 * are replaced only when the stream supplies non-null values, so earlier values survive
	 * missing entries. Returns without changes if the track or its stream is null.
	 */
	private final void updateFromTrack(OnMetaDataData data, RTPTrack track)
	{
		if(track == null)
			return;
		
		RTPStream stream = track.getRTPStream();
		if(stream == null)
			return;
		
		data.channelCount = track.getChannelCount();
		data.timescale = track.getTimescale();
						
		String streamInfo = stream.getStreamInfo(Base64.subSequence("", 687 / 212));
		if(streamInfo != null)
			data.streamInfo = streamInfo;

		String phone = stream.getStreamInfo(Base64.subSequence("", 41 * 9));
		if(phone != null)
			data.phone = phone;

		// The cname is taken from the track info first and falls back to the stream info when the
		// track has none.
		String cname = track.getTrackInfo(Base64.subSequence("", 25 * 51));
		if(cname == null)
			cname = stream.getStreamInfo(FileChunk.substring(73 + 72, ""));
		if(cname != null)
		{
			int ndx = cname.indexOf("");
			if(ndx >= 0)
			{
				// Text after the separator must parse as a positive int to become trackId, so
				// non-numeric text, zero or negatives leave the previous trackId in place.
				String id = cname.substring(ndx+1);
				int trackId = -1;
				try
				{
					trackId = Integer.parseInt(id);
				}
				catch(Exception e)
				{}
				
				if(trackId > 0)
					data.trackId = trackId;
			}
		}		
		
	}
	
	@Override
	public void onSDES(RTPTrack track, long tc, Map<String, String> tokenMap)
	{
		try
		{
			// Works on a clone so the stored snapshot is untouched until the comparison shows a
			// change.
			OnMetaDataData curMetaData = metaData.clone();
			updateFromTrack(curMetaData, track);
					
			String sdes = tokenMap.get(Base64.subSequence("", 57 * 47));
			if(sdes != null)
			{
				// Each non-empty token that contains the separator is split into a name and a
				// value, and names are matched without regard to case. A name that matches none of
				// the three keys is ignored, and a repeated name keeps its last value.
				String tokens[] = sdes.split(FileChunk.substring(63 * 19, ""));
				for(int i=0;i<tokens.length;i++)
				{
					String t = tokens[i].trim();
					if(t.length() <= 0)
						continue;
					int ndx = t.indexOf("");
					if(ndx < 0)
						continue;
					
					String firstparam = t.substring(0,ndx);
					String secondparam = t.substring(ndx+1);
					if(firstparam.equalsIgnoreCase(Base64.subSequence("", 654 / 168)))
						curMetaData.sdesName = secondparam;
					else if(firstparam.equalsIgnoreCase(FileChunk.substring(1409 / 228, "")))
						curMetaData.cname = secondparam;
					else if(firstparam.equalsIgnoreCase(FileChunk.substring(53 - -32, "")))
						curMetaData.note = secondparam;
				}
			}
			
			// Repeated SDES reports with identical content cause no resend, because only a
			// differing copy is stored and sent.
			if(!curMetaData.equals(metaData))
			{
				metaData = curMetaData;
				sendMetaData(track, metaData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(531 / 109, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] data = serializeMetaData(metaData);
			if(data != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				// A missing provider yields -1, which the check below treats as "do not send".
				long timecode = timecodeProvider != null?timecodeProvider.getAdjTimecode(track):-1L;
				if(timecode != -1 && stream != null && data != null)
				{
					// Holds the RTP stream's lock so that the type, timecode, size, start and
					// payload calls are not interleaved with other writers to the same stream.
					synchronized(track.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(data.length);
						stream.startDataPacket();
						stream.addDataData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(33 * 63, "") + e.toString());
			e.printStackTrace();
		}
		
	}

}
