/*
 * Turns DVR packet holders, each a single AMF packet or a group of them, into DvrChunk objects
 * whose bytes are a moof/mdat box header followed by the raw media payloads. The audio, video and
 * data methods share one path: toMediaPackets converts the holder, calculateBitrate sizes the
 * packets against the fragment duration, encryption entries are copied into a fresh holder,
 * buildFragmentHeader writes the boxes and serializeChunk joins header and payloads. onMetadata
 * packets take a shorter path with a metadata-only header. The class has no fields, so nothing is
 * kept between calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter
implements IDvrPacketConverter
{
    public DvrPacketConverter()
    {
    }
        
	/**
	 * Chunk timing comes from the caller's DVR start and duration plus the holder's packet, 90 kHz
	 * and real timecodes; the holder's codec info must be audio codec info or the cast throws a
	 * ClassCastException.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStartTimecode, int currentFragmentId, int fragmentDuration, 
	        DvrPacketHolder holder)
	{
		DvrChunk chunk = new DvrChunk();
		List<DvrMediaPacket> packets = toMediaPackets(holder);
		
		long packetStartTimecode = holder.getPacketTimecode();
		long packetStartTimecode90 = holder.getPacketTimecode90();
		long realStartTimecode = holder.getRealTimecode();
			
		chunk.setDvrStart(dvrStartTimecode);
		chunk.setDuration(fragmentDuration);
		chunk.setRealStart(realStartTimecode);
		chunk.setPacketStart(packetStartTimecode);
		chunk.setPacketStart90(packetStartTimecode90);
        chunk.setMediaInfoAudio((MediaCodecInfoAudio)holder.getCodecInfo());
        
        int bitrate = calculateBitrate(fragmentDuration, packets);
        chunk.setBitrate(bitrate);
        
        // Entries are copied into a new holder, so the chunk does not share the packet holder's
        // encryption container object.
        DvrEncryptionInfoHolder newEncrypts = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder oldEncrypts = holder.getEncryptions();
        if (oldEncrypts != null && !CollectionUtils.isEmpty(oldEncrypts.getEncrypts()))
        {
        	for (IDvrEncryptionInfo oldEncrypt : oldEncrypts.getEncrypts())
        	{
        		newEncrypts.addEncryption(oldEncrypt);
        	}
        }
        chunk.setEncrypts(newEncrypts);
        
        // The bitrate computed above is also written into the header, so the chunk field and the
        // header agree.
        DvrChunkHeader header = buildFragmentHeader(dvrStartTimecode, currentFragmentId, fragmentDuration, bitrate, holder);
        byte[] bytes = serializeChunk(packets, header);

        chunk.setBytes(bytes);
		
		return chunk;
	}
	
	/**
	 * The header fragment is added first, then each packet's payload fragments in packet order, so
	 * the media bytes sit right after the mdat box start written by buildFragmentHeader.
	 */
	private final byte[] serializeChunk(List<DvrMediaPacket> packets, DvrChunkHeader header)
	{
        RTPPacketFragmentList pktFragmentList = new RTPPacketFragmentList();
        pktFragmentList.addPacketFragment(header.getHeaderData());
        for (DvrMediaPacket p : packets)
        {
            SmoothStreamingMediaPacket smoothPacket = p.getSmoothMediaPacket();
                
            RTPPacketFragmentList chunkboxFragments = smoothPacket.getFragmentList();
            List<RTPPacketFragment> list = chunkboxFragments.getFragments();
            for (RTPPacketFragment fragment : list)
            	pktFragmentList.addPacketFragment(fragment);
        }
        
		return pktFragmentList.toByteArray();
	}

	/**
	 * Same steps as the audio path, except that the codec info is cast to video codec info, so the
	 * holder must carry video codec info.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStartTimecode, int currentFragmentId, int fragmentDuration, 
	        DvrPacketHolder holder)
	{
        List<DvrMediaPacket> packets = toMediaPackets(holder);
	    
		DvrChunk chunk = new DvrChunk();
		
		long packetStartTimecode = holder.getPacketTimecode();
		long packetStartTimecode90 = holder.getPacketTimecode90();
        long realStartTimecode = holder.getRealTimecode();
        
        chunk.setDvrStart(dvrStartTimecode);
        chunk.setDuration(fragmentDuration);
        chunk.setRealStart(realStartTimecode);
        chunk.setPacketStart(packetStartTimecode);
        chunk.setPacketStart90(packetStartTimecode90);
        chunk.setMediaInfoVideo((MediaCodecInfoVideo)holder.getCodecInfo());
        
        int bitrate = calculateBitrate(fragmentDuration, packets);
        chunk.setBitrate(bitrate);

        DvrEncryptionInfoHolder newEncrypts = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder oldEncrypts = holder.getEncryptions();
        if (oldEncrypts != null && !CollectionUtils.isEmpty(oldEncrypts.getEncrypts()))
        {
        	for (IDvrEncryptionInfo oldEncrypt : oldEncrypts.getEncrypts())
        	{
        		newEncrypts.addEncryption(oldEncrypt);
        	}
        }
        chunk.setEncrypts(newEncrypts);
        
        DvrChunkHeader header = buildFragmentHeader(dvrStartTimecode, currentFragmentId, fragmentDuration, bitrate, holder);
        byte[] bytes = serializeChunk(packets, header);

        chunk.setBytes(bytes);
        
        return chunk;
	}
	
	/**
	 * Converts the holder again to read packet timecodes, then writes the boxes into a buffer
	 * sized by DvrChunkCreator.getFragmentSize. The buffer holds only headers: the media size goes
	 * to writeStopMDAT, while the payloads themselves are appended later by serializeChunk. Any
	 * exception is logged and null is returned.
	 */
	private final DvrChunkHeader buildFragmentHeader(long dvrStart, int currentFragmentId, int fragmentDuration, int bitrate, 
        DvrPacketHolder holder)
	{
		DvrChunkHeader header = null;
		try
		{
			List<DvrMediaPacket> dvrPackets = toMediaPackets(holder);
			
	        ArrayList<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>(dvrPackets.size());        
	        for (DvrMediaPacket dvrPacket : dvrPackets)
	        	packets.add(dvrPacket.getSmoothMediaPacket());
	        
	        
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
	
	        SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
	        media.packets = packets;
	        // This needs at least one packet. Times are scaled by 10000, like packet timecodes in
	        // convertAmfPacket: a first packet at 15,000,000 with duration 2000 gives lastTimecode
	        // 35,000,000, and dvrStart 3000 gives startTimecode 30,000,000.
	        media.lastTimecode = packets.get(0).getTimecode()+(fragmentDuration*10000);
	        media.timescale = 1;
	        media.sequenceNumber = currentFragmentId;
	        media.startTimecode = dvrStart*10000L;
	        media.duration = fragmentDuration*10000;
	
	        IMediaCodecInfo mediaCodecInfo = holder.getCodecInfo();
	        
	        
	        int size = DvrChunkCreator.getFragmentSize(media, holder, false);
	        int mediaSize = DvrChunkCreator.getMediaSize(media);
	        
	        byte[] buffer = new byte[size];
	        int offset = 0;

	        int codec = holder.getCodec();
	        
	        // Each writer returns the offset just past what it wrote, so the calls must stay in
	        // this order: moof opens, takes the DVR chunk header and codec info uuid boxes, mfhd,
	        // and a traf holding tfhd, trun, sdtp and a uuid box, then closes before mdat starts.
	        offset = DvrChunkCreator.writeStartMOOF(buffer, offset, context);
	        offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, offset, context, holder, dvrStart, fragmentDuration, bitrate);
	        offset = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, offset, context, mediaCodecInfo, holder.getType(), codec); 
	        offset = DvrChunkCreator.writeAtomMFHD(buffer, offset, context, media);
	        offset = DvrChunkCreator.writeStartTRAF(buffer, offset, context);
	        offset = DvrChunkCreator.writeAtomTFHD(buffer, offset, context, media);
	        offset = DvrChunkCreator.writeAtomTRUN(buffer, offset, context, media);
	        offset = DvrChunkCreator.writeAtomSDTP(buffer, offset, context, media);
	        offset = DvrChunkCreator.writeAtomUUID(buffer, offset, context, media);
	        offset = DvrChunkCreator.writeStopTRAF(buffer, offset, context);

	        offset = DvrChunkCreator.writeStopMOOF(buffer, offset, context);
	        offset = DvrChunkCreator.writeStartMDAT(buffer, offset, context);
	        
	        offset = DvrChunkCreator.writeStopMDAT(buffer, offset, context, mediaSize);
	        
	        header = new DvrChunkHeader();
	        RTPPacketFragment fragment = new RTPPacketFragment(buffer, 0, size);
	        header.setHeaderData(fragment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.subSequence("", -15 - -32)+e.toString());
			e.printStackTrace();
		}
	    return header;
	}

    private final DvrChunkHeader buildMetadataHeader(long dvrStart, long relativeTimecode, AMFPacket packet)
    {
        DvrChunkHeader header = null;
        try
        {
            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
    
            int size = DvrOnMetadataChunkWriter.getFragmentSize(packet);
            
            byte[] buffer = new byte[size];
            int offset = 0;
            
            offset = DvrOnMetadataChunkWriter.writeStartMOOF(buffer, offset, context);
            offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, offset, context, packet);
            offset = DvrOnMetadataChunkWriter.writeStopMOOF(buffer, offset, context);
            
            header = new DvrChunkHeader();
            RTPPacketFragment fragment = new RTPPacketFragment(buffer, 0, size);
            header.setHeaderData(fragment);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.subSequence("", 385 / 66)+e.toString());
            e.printStackTrace();
        }
        return header;
    }

	/**
	 * Separate group packet into 0 - n individual packets.  
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder)
	{
		// A null or empty group list gives an empty result, while a non-group holder always gives
		// exactly one entry.
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		
		if (holder.isGroup())
		{
			List<DvrPacketHolder> packetHolders = holder.getHolders();
			if (packetHolders != null && !packetHolders.isEmpty())
			{
				for (DvrPacketHolder innerHolder : packetHolders)
				{
					// this may return null
					DvrMediaPacket mediaPacket = toMediaPacket(innerHolder);
					
					mediaPackets.add(mediaPacket);
				}
			}
		}
		else
		{
		    DvrMediaPacket mediaPacket = toMediaPacket(holder);
			
			mediaPackets.add(mediaPacket);
		}
		
		return mediaPackets;
	}
	
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
	{
	    DvrMediaPacket mediaPacket = null;
		
		// Only single holders convert; a group holder passed here yields null, as does an AMF
		// packet type that convertAmfPacket does not handle.
		if (!holder.isGroup())
		{
		    SmoothStreamingMediaPacket smoothPacket = convertAmfPacket(holder.getPacket());
		    long packetTimecode90 = holder.getPacketTimecode90();
		    
		    if (smoothPacket != null)
		    {
		        mediaPacket = new DvrMediaPacket(smoothPacket);
		        mediaPacket.setTimecode90(packetTimecode90);
		    }
		}
		
		return mediaPacket;
	}
	
	/**
	 * Converts a video (9), audio (8) or data (18) AMF packet into a smooth streaming media packet.
	 */
	private final SmoothStreamingMediaPacket convertAmfPacket(AMFPacket amfPacket)
	{
	    SmoothStreamingMediaPacket smoothPacket = null;

	    int packetType = amfPacket.getType();
        int packetSize = amfPacket.getSize();
        // Timecodes are scaled by 10000, so an absolute timecode of 1500 becomes 15,000,000; the
        // composition offset below gets the same scale.
        long timecode =  amfPacket.getAbsTimecode()*10000L;
        byte[] data = amfPacket.getData();
        
        // The first data byte is the tag header, masked to an unsigned value; video reads frame
        // type and codec from it, and audio reads the codec.
        int dataTagHeader = data[0]&0xff;

        if (packetType == 9)
	    {
            int frameType = FLVUtils.getFrameType(dataTagHeader);
            int videoCodec = FLVUtils.getVideoCodec(dataTagHeader);
            
            int cttsOffset = 0;
            // A composition offset is read only for video codec id 7 with at least 5 bytes;
            // otherwise it stays 0.
            if (videoCodec == 7 && packetSize >= 5)
                cttsOffset = FLVUtils.getVideoTimecodeOffset(data) * 10000;
			
			// media data follows the 5-byte video tag header
			RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
			// Example: a 1005-byte packet gives a 1000-byte payload fragment starting at index 5.
			fragmentList.addPacketFragment(new RTPPacketFragment(data, 5, packetSize-5));
            
            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(9);
            
            smoothPacket.getFragmentList().addPacketFragments(fragmentList);
            smoothPacket.setTimecode(timecode);
            smoothPacket.setCTTS(cttsOffset);
            smoothPacket.setFrameType(frameType);
	    }
	    else if (packetType == 8)
	    {
	        
	        int codecAudio = FLVUtils.getAudioCodec(dataTagHeader);
	        
	        // one header byte, two for audio codec 10
	        int offset = 1;
	        if (codecAudio == 10)
	            offset += 1;        
	        
            smoothPacket = new SmoothStreamingMediaPacket();
	        smoothPacket.setType(8);
	        smoothPacket.setTimecode(timecode);
	        
	        // Example: codec 10 with a 300-byte packet gives offset 2 and a 298-byte fragment,
	        // while other codecs give offset 1 and 299 bytes.
	        RTPPacketFragment fragment = new RTPPacketFragment(data, offset, packetSize-offset);
	        smoothPacket.getFragmentList().addPacketFragment(fragment);
	    }
	    else if (packetType == 18)
	    {
	        // Data packets keep every byte, the first included, as their payload.
	        smoothPacket = new SmoothStreamingMediaPacket();
	        smoothPacket.setType(18);
	        smoothPacket.setTimecode(timecode);
	        
            RTPPacketFragment fragment = new RTPPacketFragment(data, 0, packetSize);
            smoothPacket.getFragmentList().addPacketFragment(fragment);
	    }
	    
	    return smoothPacket;
	}

    /**
     * Same path as the audio and video methods but sets no codec info on the chunk, although the
     * holder's codec info still goes into the header.
     */
    @Override
    public DvrChunk createDvrDataChunk(long dvrStartTimecode, int currentFragmentId, int fragmentDuration, DvrPacketHolder holder)
    {
        long packetStartTimecode = holder.getPacketTimecode();
        long packetStartTimecode90 = holder.getPacketTimecode90();
        long realStartTimecode = holder.getRealTimecode();
    
        List<DvrMediaPacket> packets = toMediaPackets(holder);
        
        DvrChunk chunk = new DvrChunk();
        
        chunk.setDvrStart(dvrStartTimecode);
        chunk.setDuration(fragmentDuration);
        chunk.setRealStart(realStartTimecode);
        chunk.setPacketStart(packetStartTimecode);
        chunk.setPacketStart90(packetStartTimecode90);

        int bitrate = calculateBitrate(fragmentDuration, packets);
        chunk.setBitrate(bitrate);
        
        DvrEncryptionInfoHolder newEncrypts = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder oldEncrypts = holder.getEncryptions();
        if (oldEncrypts != null && !CollectionUtils.isEmpty(oldEncrypts.getEncrypts()))
        {
        	for (IDvrEncryptionInfo oldEncrypt : oldEncrypts.getEncrypts())
        	{
        		newEncrypts.addEncryption(oldEncrypt);
        	}
        }
        chunk.setEncrypts(newEncrypts);

        DvrChunkHeader header = buildFragmentHeader(dvrStartTimecode, currentFragmentId, fragmentDuration, bitrate, holder);
        byte[] bytes = serializeChunk(packets, header);
        
        chunk.setBytes(bytes);
        
        return chunk;
    }
    
    /**
     * Builds a zero-duration chunk whose bytes are only the metadata header buffer; the 90 kHz
     * start is the packet start times 90, so 2000 becomes 180,000. No bitrate, codec or encryption
     * info is set.
     */
    public DvrChunk createDvrOnMetadataChunk(long dvrStartTimecode, long packetStartTimecode, AMFPacket packet)
    {
        DvrChunk chunk = new DvrChunk();

        chunk.setPacketStart(packetStartTimecode);
        chunk.setPacketStart90(packetStartTimecode * 90L);
        chunk.setDvrStart(dvrStartTimecode);
        chunk.setDuration(0);
        chunk.setBytes(buildMetadataHeader(dvrStartTimecode, packetStartTimecode, packet).getHeaderData().getBuffer());
        
        return chunk;
    }
    
    /**
     * Sums the payload sizes of all packets and divides bits times 1000 by the duration in long
     * arithmetic before narrowing to int: 50,000 bytes over 2000 gives 50000*8*1000/2000 =
     * 200,000. A zero or negative duration gives 0.
     */
    private final int calculateBitrate(long chunkDuration, List<DvrMediaPacket> packets)
    {
    	long totalBytes = 0;
        for (DvrMediaPacket dvrPacket : packets)
        {
        	totalBytes += dvrPacket.getSmoothMediaPacket().getSize();
        }
        
        int bitrate = 0;
        if (chunkDuration > 0)
            bitrate = (int)((totalBytes * 8 * 1000) / chunkDuration);
        
        return bitrate;
    }
}
