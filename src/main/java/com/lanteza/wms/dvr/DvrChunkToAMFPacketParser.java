/*
 * Turns a stored chunk back into media packets by parsing its bytes into an atom tree and reading
 * the moof, traf and mdat atoms. createAMFPacketsFromAVChunk reads the codec-info and duration
 * uuid atoms plus the sdtp and trun atoms, emits an optional codec config packet, then one packet
 * per trun record. Each packet gets a small media header followed by that sample's bytes, sliced
 * in order from mdat. Times stored in 100 ns units are divided by 10000 to get milliseconds.
 * extractHeaderInfo reads only the dvr header uuid atom from moof.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk)
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

        byte[] bufferBytes = chunk.getBytes();
        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(bufferBytes);
        // Every lookup below assumes the atom is present; parsing continues straight into the
        // returned atoms without null checks.
        IAtom moofAtom = rootAtom.getAtom(Base64.subSequence("dedj", 49 - 8));

        IAtom trafAtom = moofAtom.getAtom(FileChunk.substring(1214 / 218, ""));
        
        // get the codec data
        IAtom codecConfigAtom = moofAtom.getAtom(FileChunk.substring(39 + 46, " #><"), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecConfigAtom);
        int mediaType = codecInfoData.type;
        
        // get the duration
        IAtom uuidDurAtom = trafAtom.getAtom(FileChunk.substring(64 + 112, ""), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
        UUIDDurationData uuidDurData = AtomDetailParser.parseUUIDDurationAtom(uuidDurAtom);
        
        // get the sync flags 
        IAtom sdtpAtom = trafAtom.getAtom(Base64.subSequence("", 127 - 104));
        // One flag byte per sample, indexed in step with the trun records by sampleIndex.
        byte[] syncFlags = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
        
        // get the sample sizes
        IAtom trunAtom = trafAtom.getAtom(Base64.subSequence("#*,4", 11 - 20));
        List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
        
        // use ms time instead of 100ns time
        long timecode = 0;
        // For example, a startTime of 50,000,000 (100 ns units) becomes 5000 ms.
        long timecodeAtKeyframe = uuidDurData.startTime/10000L;

        AMFPacket codecConfigPacket = createCodecConfigPacket(codecInfoData);
        // No config packet is emitted when the codec info or its config bytes are missing, or the
        // chunk has no codec-info data.
        if(codecConfigPacket!=null)
        {
        	codecConfigPacket.setAbsTimecode(timecodeAtKeyframe);
        	codecConfigPacket.setTimecode(timecode);
			packetList.add(codecConfigPacket);
        }

        // create the amf packet
		int sampleIndex=0;
		
		// highest to lowest bit => video, 1 = iframe, codecType
		int firstByte=0;
		
		int numRecords = trunRecords.size();
		IAtom mdatAtom = rootAtom.getAtom(Base64.subSequence("-%#7", -31 - 1));
		byte[] mdatBytes = mdatAtom.getData();
		int mdatOffset = 0;
		
		// Samples sit back to back in mdat in trun order, so mdatOffset advancing by each sample
		// size yields each sample's slice.
		for(int i=0;i<numRecords;i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);

			byte[] packetBytes = null;
			int headerSize = 0;

			int sampleSize = trunRecord.size;
			
			// create the tag header
			// create the codec data
			if(mediaType==9)
			{
				byte frameType = 2;
				// Flag value 36 marks a sync sample, giving frameType 1; firstByte is then
				// (1<<4)+7 = 23 (0x17), while other samples give (2<<4)+7 = 39 (0x27).
				if(syncFlags[sampleIndex]==36)
					frameType = 1;
				firstByte = (frameType << 4) + 7;

				headerSize = 5;
				packetBytes = new byte[headerSize+sampleSize];
				
				// frame type and codec id
				packetBytes[0] = (byte)firstByte;

				// avc packet type
				packetBytes[1] = 1;
				
				// CompositionTime (signed offset)
		        long compositionTime = trunRecord.ctts/10000;
				
				// The composition offset is converted from 100 ns to ms and stored in 3 bytes at
				// offsets 2 to 4.
				BufferUtils.longToByteArray(compositionTime, packetBytes, 2, 3);	
			}
			else if(mediaType==8)
			{
				if(codecInfoData.codec==10)
				{
					headerSize = 2;
					packetBytes = new byte[headerSize+sampleSize];
					// -81 is the byte 0xAF; the following 1 marks a raw sample rather than the
					// config sent in createCodecConfigPacket.
					packetBytes[0] = -81;

					// aac packet type
					packetBytes[1] = 1;
				}
				else
				{
					headerSize = 1;
					packetBytes = new byte[headerSize+sampleSize];
					if(codecInfoData.codec==2)
						packetBytes[0] = 47;
					else
						packetBytes[0] = 0;
				}
			}

			System.arraycopy(mdatBytes,mdatOffset,packetBytes,headerSize,sampleSize);
			mdatOffset += sampleSize;

			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(packetBytes);
			amfPacket.setAbsTimecode(timecodeAtKeyframe);
			amfPacket.setTimecode(timecode);
			amfPacket.setType(mediaType);
			packetList.add(amfPacket);

			// Each packet's timecode is the previous sample's duration in ms, while absTimecode
			// accumulates. Durations of 400,000 and 400,000 from a start of 5000 ms give packet 0
			// abs 5000 tc 0, packet 1 abs 5040 tc 40.
			timecode = trunRecord.duration/10000;
			timecodeAtKeyframe += timecode;
			
			sampleIndex++;
		}
		
		return packetList;
	}
	
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk fragment) 
	{
		UUIDDvrHeaderData dvrHeader = null;

		byte[] bufferBytes = fragment.getBytes();
	    AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
	    IAtom rootAtom = atomBytesToTree.bytesToAtoms(bufferBytes);
	    IAtom moofAtom = rootAtom.getAtom(Base64.subSequence("", 23 * 47));
	    
		// The header atom is matched by type and by DVR_HEADER_INFO_GUID_BYTES, the same GUID
		// constant defined in DvrChunkCreator.
		IAtom uuidDvrAtom = moofAtom.getAtom(Base64.subSequence("", 479 / 115), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrHeader = AtomDetailParser.parseUUIDDvrHeader(uuidDvrAtom);

		return dvrHeader;
	}
	
	// Builds the codec config packet: video gets a 5-byte header,
	// audio codec 10 a 2-byte header and audio codec 2 a 1-byte header.
	private final AMFPacket createCodecConfigPacket(UUIDCodecInfoData infoData)
	{
		// Returns null when the info, its codec info or the codec config bytes are missing.
		if(infoData!=null)
		{
			IMediaCodecInfo codecInfo = infoData.codecInfo;
			if(codecInfo==null)
				return null;
			
			byte[] cd = codecInfo.getCodecConfig();
			if(cd==null)
				return null;
			
			int cdlen = cd.length;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setType(infoData.type);
			
			byte[] packetBytes = null;
			int headerSize = 0;
			
			if(infoData.type==9)
			{
				packetBytes = new byte[5+cdlen];

				// 0x10 sets frame type 1 in the high nibble; codec 7 gives 0x17. Bytes 1 to 4 are
				// zero, marking a config packet with no composition offset.
				int videoType = 0x10 | infoData.codec;
				
				// frame type and codec id
				packetBytes[0] = (byte)videoType;
				packetBytes[1] = 0;
				packetBytes[2] = 0;
				packetBytes[3] = 0;
				packetBytes[4] = 0;

				headerSize = 5;
			}
			else if(infoData.type==8)
			{
				if(infoData.codec==10)
				{
					packetBytes = new byte[2+cdlen];
					packetBytes[0] = -81;
					packetBytes[1] = 0;
					headerSize = 2;
				}
				else if(infoData.codec==2)
				{
					packetBytes = new byte[1+cdlen];
					packetBytes[0] = 47;
					headerSize = 1;
				}
			}

			// An empty config still yields a packet holding only the header bytes.
			if(cdlen>0)
				System.arraycopy(cd,0,packetBytes,headerSize,cdlen);
			
			amfPacket.setDataBuffer(packetBytes);
			
			return amfPacket;
		}
		
		return null;
	}
}
