/*
 * Turns recorded DVR stream data into HTTP streaming responses: a binary bootstrap box describing
 * segments and fragments, F4M XML manifests for one stream or for several bitrates, and media
 * chunks built from stored audio and video. Bootstrap building sizes a buffer, writes an outer box
 * holding one segment run table box and one fragment run table box, then backfills each box size.
 * Chunk conversion parses stored chunks into AMF packets, wraps each as a holder, turns it into a
 * block, optionally encrypts it, and appends it to the chunk. The instance keeps a bootstrap
 * version counter shared by every call and an optional encryptor applied to every added block.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Inherits the debug flag and helpers such as getLiveEntries and getDvrProperties from
 * DvrPlayerAdapterBase; every public method here returns null rather than throwing when it cannot
 * build its result.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase {

	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	/**
	 * Passed as the first argument to the error and warning format strings so messages from this
	 * adapter share a prefix.
	 */
	private static final Object logPrefix = Base64.subSequence("", 832/196);
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	/**
	 * When non-null, encryptAndAdd replaces every block with its encrypted bytes before it enters
	 * a chunk; when null, blocks are added as produced.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written as the bootstrap info version and post-incremented each time buildAbst reaches that
	 * write, so the first response carries 0, the next 1, and so on, across all streams served by
	 * this instance.
	 */
	private int abstCounter = 0;

	/**
	 * Converts one packet holder to a block with SanJoseUtilities.holderToRTMPBlock and hands it
	 * to encryptAndAdd. Audio (type 8) and video (type 9) holders flagged as codec config are
	 * dropped, while any other type is always converted; a null block is skipped. The config
	 * holders from generateVideoConfigHolder and generateAudioConfigHolder are created with the
	 * config flag false, so they pass this filter, while config packets parsed by
	 * createPacketHolder do not.
	 */
	private final void addHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder){
		SanJoseTSHolder tsHolder = null;
		if(holder.getType() == 8){
			if(!holder.isCodecConfig()){
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if(block != null){
					tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
					// addToChunk adds this value to the chunk's data size, so that total follows
					// the holder's data length rather than the block length, which may grow
					// through block framing or encryption.
					tsHolder.setDataLen(holder.getDataLen());
					encryptAndAdd(chunk, tsHolder);
				}
			}
		}
		else if(holder.getType() == 9){
			if(!holder.isCodecConfig()){
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if(block != null){
					tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());	
					if(holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					encryptAndAdd(chunk, tsHolder);
				}
			}
		}else{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if(block != null){
				tsHolder = new SanJoseTSHolder(holder.getType(),holder.getCodec(),block,0,block.length,holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				encryptAndAdd(chunk, tsHolder);
			}
		}
	}
	
	/**
	 * Null packets are ignored. If the encryptor returns null, the original unencrypted bytes are
	 * kept rather than dropping the packet.
	 */
	private final void encryptAndAdd(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder packet){
	
		if(packet==null)	return;

		if(encryptor != null)
		{
			byte[] block = packet.getBlock();
			int offset = packet.getOffset();
			int len = packet.getLen();

			// The whole visible range of the block is encrypted; the result replaces block, offset
			// and length together because its size can differ from the input range.
			byte[] encryptedBlock = encryptor.encryptChunk(block, offset, len,true);
			if(encryptedBlock != null)
			{
				packet.setBlock(encryptedBlock);
				packet.setOffset(0);
				packet.setLen(encryptedBlock.length);
			}	
		}

		addToChunk(chunk, packet);
	}
 
	/**
	 * Does nothing when chunk is null. Audio and video packets bump their counters and key video
	 * frames also bump the key count; any other type, such as the type 18 header, only contributes
	 * bytes and data size.
	 */
	private final void addToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder packet){
		
		if(chunk != null){
			byte[] block = packet.getBlock();
			switch(packet.getType()){
				case 8:
					chunk.incAudioCount();
					break;
				
				case 9:
					chunk.incVideoCount();
					if(packet.isKey())
						chunk.incVideoKeyCount();
					break;	
			}
			chunk.addBlock(block, packet.getOffset(), packet.getLen());
			chunk.incDataSize(packet.getDataLen());
		}
	}


	/**
	 * Fetches the entries for the request and builds the bootstrap box from them; no entries gives
	 * null, and any exception is logged with the store's context string and also yields null.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx,IDvrStreamStore dvrstore, DvrPlaylistRequest playlistReq)
	{
		try
		{
			List<DvrManifestEntry> entries = getLiveEntries(dvrstore, playlistReq);			
			if (entries == null  || entries.isEmpty())
				return null;

			return buildAbst(httpStreamerCtx,dvrstore,entries, dvrstore.getStreamName(),playlistReq);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(4-(-51),""),logPrefix, dvrstore.getContextStr()),e);
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Computes the exact byte count of every field first, allocates the buffer with it, writes the
	 * outer box with its two inner boxes, and backfills the three size fields. Returns null for
	 * empty entries, a null store or any exception.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrstore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest playlistReq)
	{
		if (CollectionUtils.isEmpty(entries) || dvrstore == null)
			return null;

		// get the playlist values
		SanJoseDvrPlaylistValues pl = getPlaylistValues(httpStreamerCtx);

		// Factor from manifest time to the written time scale, which is pl.maxPlaylistSize per
		// 1000 manifest units. With a time scale of 1000 the factor is 1.0 and a stop timecode of
		// 60000 stays 60000; with 90000 the factor is 90 and 60000 becomes 5400000.
		double timescaleConversion = ((double) pl.maxPlaylistSize) / 1000.0;

		int segmentTableCount = entries.size();

		// The live bit is set only when the request is live and the store is still recording.
		boolean isLive = playlistReq.isLiveRequest();
		if (dvrstore != null)
			isLive = isLive && dvrstore.isRecording();

		SanJoseRandomAccessBuffer ras = null;
		
		long firstTimecode = -1;
		long lastTimecode = -1;
		
		try
		{
			// get the base values
			int segmentRunEntryCount = 1;
			String moviePresentationId = streamName;
			String timestamp = FileChunk.substring(9*9,"");
			String lastTrackUUID = "";
			String nextTrackId = "";
			String location = "";
			String qualityDefinition = "";
			
			DvrManifestEntry firstEntry = entries.get(0);
			DvrManifestEntry lastEntry = entries.get(entries.size() - 1);
			
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", -58-15), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",15-(-46)), lastEntry));
			}

			int trackFragmentRunBoxEntryCount = segmentTableCount;

			// This running total follows the write order below field by field; any field added to
			// or removed from the writes must be mirrored here, as the buffer is created from this
			// size.
			int abstTableSize = 0;
			abstTableSize += 8; 	// box size + box type
			abstTableSize += 4; 	// version and flags
			abstTableSize += 4; 	// bootstrap info version
			abstTableSize += 1; 	// Profile | Live | Update | Reserved
			abstTableSize += 4; 	// time scale
			abstTableSize += 8; 	// current media time
			abstTableSize += 8; 	// smpte time code offset
			abstTableSize += SanJoseUtilities.getABSTStringLength(moviePresentationId);
			abstTableSize += 1;
			abstTableSize += 1;
			abstTableSize += 1;
			abstTableSize += SanJoseUtilities.getABSTStringLength(timestamp)
					+ SanJoseUtilities.getABSTStringLength(lastTrackUUID)
					+ SanJoseUtilities.getABSTStringLength(nextTrackId);
			abstTableSize += 1;	// segment run table count

			//
			// Segment Run Table Box
			abstTableSize += 8; 	// box size + box type
			abstTableSize += 4; 	// version and flags
			abstTableSize += 1;	// quality entry count
			abstTableSize += SanJoseUtilities.getABSTStringLength(location);
			abstTableSize += 4;	// segment run entry count
			// Each segment run entry is 8 bytes, two 4-byte values, matching the writes in the
			// loop below.
			abstTableSize += segmentRunEntryCount << 3;

			abstTableSize += 1;	// fragment run table count

			//
			// Fragment Run Table Box
			abstTableSize += 8; 	// box size + box type
			abstTableSize += 4; 	// version and flags
			abstTableSize += 4; 	// time scale
			abstTableSize += 1;	// quality entry count
			abstTableSize += SanJoseUtilities.getABSTStringLength(qualityDefinition);
			abstTableSize += 4;	// fragment run entry count
			// Each fragment entry is 16 bytes (4-byte id, 8-byte start, 4-byte duration). This
			// counts one per manifest entry, an upper bound because buildFragmentEntries may emit
			// fewer.
			abstTableSize += trackFragmentRunBoxEntryCount << 4;
			
			ras = new SanJoseRandomAccessBuffer(abstTableSize);
			
			byte[] intBuf = new byte[4];
			byte[] longBuf = new byte[8];

			// Start of the outer box; writeAtomSize uses it at the end to fill in the size
			// placeholder written next.
			long stream_start = ras.getFilePointer();
			// intBuf is still all zeros here, so this reserves the 4-byte size field.
			ras.write(intBuf); // box size - fill in later
			ras.write(Base64.subSequence("", 53*35).getBytes());

			// Version byte 1 followed by three zero flag bytes.
			BufferUtils.longToByteArray((long) 1, intBuf, 0, 1);
			ras.write(intBuf, 0, 1);

			// flags
			BufferUtils.longToByteArray((long)0, intBuf, 0, 3);
			ras.write(intBuf, 0, 3);
			// bootstrap info version, incremented on every request
			BufferUtils.intToByteArray(this.abstCounter++, intBuf, 0, 4);
			ras.write(intBuf);

			int profile = 0;
			boolean live = isLive;
			boolean update = true;

			// Packs profile into bits 6 and 7, live into bit 5 and update into bit 0. With profile
			// 0, live true and update true the byte is 32 + 1 = 33 (0x21); when not live it is 1.
			int outByte = 0;
			outByte += profile << 6;
			outByte += (live ? 1 : 0) << 5;
			outByte += (update ? 1 : 0);
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",1038/157), profile, live, update, outByte));
			}
			BufferUtils.intToByteArray(outByte, intBuf, 0, 1);
			ras.write(intBuf, 0, 1);

			// time scale
			BufferUtils.longToByteArray((long) pl.maxPlaylistSize, longBuf, 0, 4);
			ras.write(longBuf, 0, 4);

			// Current media time is the last entry's stop timecode converted to the written time
			// scale.
			long currTimecode = Math.round(timescaleConversion * lastEntry.getStopTimecode());

			BufferUtils.longToByteArray(currTimecode, longBuf, 0, 8);
			ras.write(longBuf);

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",-37-15),currTimecode));
			}

			// Zero timecode offset.
			BufferUtils.longToByteArray((long) 0, longBuf, 0, 8);
			ras.write(longBuf);
			// strings are written null terminated
			ras.write(moviePresentationId.getBytes());
			ras.write(0);
			ras.write(1);
			ras.write(0);
			ras.write(1);
			ras.write(timestamp.getBytes());
			ras.write(0);
			ras.write(lastTrackUUID.getBytes());
			ras.write(0);
			ras.write(nextTrackId.getBytes());
			ras.write(0);
			// segment run table count
			ras.write(1);
			//
			// Start the segment run table box
			//
			long assetBoxStartIndex = ras.getFilePointer();
			ras.write(intBuf); // box size - fill in later
			ras.write(Base64.subSequence("", -3-(-17)).getBytes()); // type
			BufferUtils.longToByteArray((long) 1, intBuf, 0, 1);
			ras.write(intBuf, 0, 1);
			// flags
			BufferUtils.longToByteArray((long) (update ? 1 : 0), intBuf, 0, 3);
			ras.write(intBuf, 0, 3);
			// quality entry count
			ras.write(1);
			ras.write(location.getBytes());
			ras.write(0);

			BufferUtils.longToByteArray((long) segmentRunEntryCount, intBuf, 0, 4);
			ras.write(intBuf);
			// With one run entry this writes the pair (1, entry count); for 30 manifest entries
			// the pair is (1, 30).
			int segmentCounter = 1;
			for (int i = 0; i < segmentRunEntryCount; i++)
			{
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",67+12),i,segmentCounter,segmentTableCount));
				}
				BufferUtils.longToByteArray((long) segmentCounter, intBuf, 0, 4);
				ras.write(intBuf);
				BufferUtils.longToByteArray((long) segmentTableCount, intBuf, 0, 4);
				ras.write(intBuf);
				segmentCounter++;
			}

			// Sizes the segment run table box right after its last byte and before the next box
			// starts; the outer box is sized last, after both inner boxes are complete.
			ras.writeAtomSize(assetBoxStartIndex);
			// fragment run table count
			ras.write(1);

			// Start of the fragment run table box, kept for backfilling its size.
			long fragmentTableIndex = ras.getFilePointer();
			ras.write(intBuf); // box size - fill in later
			ras.write(FileChunk.substring(59*15,"").getBytes()); // type
			BufferUtils.longToByteArray((long) 1, intBuf, 0, 1);
			ras.write(intBuf, 0, 1);
			// flags
			BufferUtils.longToByteArray((long) (update ? 1 : 0), intBuf, 0, 3);
			ras.write(intBuf, 0, 3);
			// time scale
			BufferUtils.intToByteArray(pl.maxPlaylistSize, intBuf, 0, 4);
			ras.write(intBuf);
			// quality entry count
			ras.write(1);
			ras.write(qualityDefinition.getBytes());
			ras.write(0);
			// now let's get the segment duration
			FragmentEntries fragEntries = buildFragmentEntries(entries,pl.playlistChunkCount);
			// Write the fragment count
			BufferUtils.longToByteArray((long) fragEntries.entries.size(), intBuf, 0, 4);
			ras.write(intBuf);
			for(FragmentEntry frag : fragEntries.entries){
				BufferUtils.longToByteArray((long) frag.id, intBuf, 0, 4);
				ras.write(intBuf);
				
				// Start and duration are scaled like the current media time; the duration is
				// rounded and cast to int because it is written as 4 bytes.
				long startTime = Math.round(timescaleConversion * frag.startTime);
				int duration = (int) Math.round(timescaleConversion * frag.duration);
				
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(61*9,""),frag.id, frag.startTime,startTime,frag.duration,duration));
				}
				BufferUtils.longToByteArray((long) startTime, longBuf, 0, 8);
				ras.write(longBuf);
				BufferUtils.intToByteArray((int) duration, intBuf, 0, 4);
				ras.write(intBuf);
			}
			
			if(super.debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",107-66), fragEntries.totalDuration));

			ras.writeAtomSize(fragmentTableIndex);
			
			// Sized last so its length includes both finished inner boxes.
			ras.writeAtomSize(stream_start);

			ras.close();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("",16-7),logPrefix, streamName),e);
			e.printStackTrace();
			return null;
		}
		
		if(ras != null){
			ABSTData abstData = new ABSTData();
			abstData.bytes = ras.toArray();
			abstData.firstTimecode = firstTimecode;
			abstData.lastTimecode = lastTimecode;
		}

		// ras is non-null here because every exception inside the try returns null first.
		return ras.toArray();

	}
	
	/**
	 * Emits a fragment entry for the first manifest entry and for each later entry whose duration
	 * differs by more than fragmentThreshold from the last emitted entry's duration. Durations
	 * 2000, 2000, 2050, 4000, 4000 with threshold 100 emit two entries (first and fourth).
	 * Comparing with the last emitted value lets slow drift add up: 2000, 2080, 2160 emits the
	 * first and third. totalDuration sums every entry, emitted or not; an empty list yields no
	 * entries and total 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrManifestEntry> entries, int fragmentThreshold){
	
		FragmentEntries fragEntries = new FragmentEntries();
		
		long duration = 0;
		long currDuration = 0;
		long lastDuration = -1;
		
		//
		// This attempts to group the fragments by duration
		//
		for(DvrManifestEntry entry : entries){
			
			currDuration = entry.getDuration();
			duration += currDuration;
			
			// lastDuration starts at -1 so the first entry is always emitted.
			if (lastDuration == -1 || Math.abs(currDuration - lastDuration) > fragmentThreshold){
				
				FragmentEntry fragEntry = new FragmentEntry(entry.getIndex(),entry.getStartTimecode(),currDuration);
				fragEntries.entries.add(fragEntry);			
				
				lastDuration = currDuration;
			}			
		}	
		fragEntries.totalDuration = duration;
		
		return fragEntries;
	}
	
	/**
	 * Result of buildFragmentEntries: the grouped run entries and the summed duration of all
	 * manifest entries.
	 */
	protected class FragmentEntries{
		
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString(){
			return String.format(FileChunk.substring(253/68,""),this.entries.size(),this.totalDuration);
		}
	}
	
	/**
	 * id is the manifest entry index; startTime and duration are still in manifest units and are
	 * scaled only when written.
	 */
	protected class FragmentEntry{
		
		public int id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(int id, long start, long duration){
			this.id = id;
			this.startTime = start;
			this.duration = duration;
		}
		
		@Override
		public String toString(){
			return String.format(Base64.subSequence("",80-3), this.id,this.duration,this.startTime);
		}
	}
	
	/**
	 * Builds one media chunk from a video and/or audio DvrChunk. Timing and index come from the
	 * video entry when the video pair is complete, otherwise from the audio entry; null when
	 * neither pair is complete. Blocks are appended in a fixed order: size header, video config,
	 * audio config, remaining video packets, then remaining audio packets, so audio follows all
	 * video rather than being interleaved by time.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerCtx, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		boolean hasAudio = false;
		boolean hasVideo = false;

		if (videoEntry != null && videoChunk != null)
			hasVideo = true;

		if (audioEntry != null && audioChunk != null)
			hasAudio = true;

		if (!hasAudio && !hasVideo)
			return null;

		int streamMode = 1;
		long startTimecode = 0;
		long stopTimecode = 0;
		int index = 0;
		
		if(hasVideo){
			startTimecode = videoEntry.getStartTimecode();
			stopTimecode = videoEntry.getStopTimecode();
			index = videoEntry.getIndex();
		}
		else if(hasAudio){
			startTimecode = audioEntry.getStartTimecode();
			stopTimecode = audioEntry.getStopTimecode();
			index = audioEntry.getIndex();
		}
		
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(index);
		
		chunk.setStartTimecode(startTimecode);

		// The chunk is marked not cacheable with no encryption URL or repeater bytes, and stream
		// mode 1.
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);

		chunk.setStreamMode(streamMode);
		
		chunk.setDuration(stopTimecode - startTimecode);

		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());


		//
		// Write the header so we have room for the stats
		//
		byte[] header = new byte[8];
		System.arraycopy(Base64.subSequence("", 486/106).getBytes(), 0,header, 4, 4);
		// Type 18 is neither audio nor video, so addToChunk adds only its bytes without touching
		// the media counters.
		SanJoseTSHolder packetHolder = new SanJoseTSHolder(18, -1, header, 0, header.length, startTimecode);
		
		encryptAndAdd(chunk, packetHolder);

		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk);

		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// The first packet of each list is consumed only as the source for a config holder;
			// the loops below start at index 1, so it is never added as an ordinary packet.
			SanJosePacketHolder fakeVideoHolder = generateVideoConfigHolder(startTimecode, videoPackets.get(0));
			if (fakeVideoHolder != null)
				 addHolder(chunk, fakeVideoHolder);
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder fakeAudioHolder = generateAudioConfigHolder(startTimecode, audioPackets.get(0));
			if (fakeAudioHolder != null)
				addHolder(chunk, fakeAudioHolder);
		}

		if (videoPackets != null && !videoPackets.isEmpty())
		{
			for (int i = 1; i < videoPackets.size(); i++)
			{
				SanJosePacketHolder holder = createPacketHolder(videoPackets.get(i));
				
				addHolder(chunk, holder);
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
			{
				SanJosePacketHolder holder = createPacketHolder(audioPackets.get(i));
				addHolder(chunk, holder);
			}
		}

		
		// Writes the total chunk size into the first 4 bytes of the header block, at that block's
		// own offset, filling the placeholder reserved above; this must run after every block has
		// been added.
		LiveStreamingSanJoseBlock initBlock = (LiveStreamingSanJoseBlock) chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), initBlock.getBuffer(), initBlock.getOffset(), 4);
		
		return chunk;
	}
	
	/**
	 * Builds a video sequence header holder from the codec info that createPacketHolder decoded
	 * from the first packet, which exists only when that packet is an H.264 (codec 7) config
	 * packet that decoded. Otherwise null is returned.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket firstVideoPacket)
	{
		SanJosePacketHolder holder = null;
		
		SanJosePacketHolder videoConfigHolder = createPacketHolder(firstVideoPacket);
		if (videoConfigHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) videoConfigHolder.getCodecInfo();
			if (videoInfo != null)
			{
				byte[] configBuffer = videoInfo.getCodecConfig();
				if (configBuffer != null)
				{
					// Follows the FLV video tag body layout: 0x17 is key frame (1) in the high
					// nibble and codec 7 in the low nibble, byte 1 = 0 marks a sequence header,
					// bytes 2 to 4 stay zero, and the config starts at 5; 40 config bytes give a
					// 45-byte body.
					byte[] data = new byte[configBuffer.length + 5];
					data[0] = 0x17;
					data[1] = 0;
					System.arraycopy(configBuffer, 0, data, 5, configBuffer.length);
					AMFPacket fakePacket = new AMFPacket(9, 0, data.length);
					fakePacket.setAbsTimecode(timecode);
					fakePacket.addData(data, 0, data.length);

					// Created with the config flag false so addHolder does not drop it.
					holder = new SanJosePacketHolder(fakePacket, 9, 7, false, timecode);
				}
			}
		}
		
		return holder;
	}

	/**
	 * Same as the video case for AAC (codec 10): returns null unless the first packet is an AAC
	 * config packet whose codec info decoded.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket firstAudioPacket)
	{
		SanJosePacketHolder holder = null;
		
		SanJosePacketHolder audioConfigHolder = createPacketHolder(firstAudioPacket);
		if (audioConfigHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) audioConfigHolder.getCodecInfo();
			if (audioInfo != null)
			{
				byte[] configBuffer = audioInfo.getCodecConfig();
				if (configBuffer != null)
				{
					// 0xAF is the FLV audio header byte for codec 10 with the highest rate, 16-bit
					// and stereo bits set, and byte 1 = 0 marks a sequence header; a 2-byte config
					// gives a 4-byte body.
					byte[] data = new byte[configBuffer.length + 2];
					data[0] = (byte) 0xAF;
					data[1] = 0;
					System.arraycopy(configBuffer, 0, data, 2, configBuffer.length);
					AMFPacket fakePacket = new AMFPacket(8, 0, data.length);
					fakePacket.setAbsTimecode(timecode);
					fakePacket.addData(data, 0, data.length);

					holder = new SanJosePacketHolder(fakePacket, 8, 10, false, timecode);
				}
			}
		}
		
		return holder;
	}


	/**
	 * Wraps an AMF packet with its absolute timecode, config and key flags, and codec id from
	 * FLVUtils; the codec id stays 0 for types other than 8 and 9. For config packets it also
	 * decodes codec info, which the generate*ConfigHolder methods depend on.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet){
		
		long timecode = packet.getAbsTimecode();   
		boolean codecConfig = FLVUtils.isAudioCodecConfig(packet)||FLVUtils.isVideoCodecConfig(packet);
		boolean is_key = FLVUtils.isVideoKeyFrame(packet);
		
		int codecId = 0;
		int type = packet.getType();
		if(type==8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if(type==9)
			codecId = FLVUtils.getVideoCodec(packet);
		
		SanJosePacketHolder holder = new SanJosePacketHolder(packet,type,codecId,codecConfig,timecode);
		holder.setKey(is_key);

		if(codecConfig){
			if(type==9 && codecId==7){

				H264CodecConfigInfo h264ConfigInfo = null;
				// The packet must hold at least one byte after the 5-byte video header before AVCC
				// decoding from offset 5 is attempted.
				if(packet.getSize()>5)
					h264ConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);

				if(h264ConfigInfo != null){

					// Keeps only the bytes after the header; generateVideoConfigHolder later
					// re-wraps exactly these bytes behind a new 5-byte header.
					byte[] avcc_data = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, avcc_data, 0, avcc_data.length);

					MediaCodecInfoVideo avccCodecInfo = new MediaCodecInfoVideo();
					avccCodecInfo.setCodecId(7);
					avccCodecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
					avccCodecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
					avccCodecInfo.setVideoWidth(h264ConfigInfo.width);
					avccCodecInfo.setVideoHeight(h264ConfigInfo.height);
					avccCodecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
					avccCodecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
					avccCodecInfo.setFrameRate(h264ConfigInfo.frameRate);
					avccCodecInfo.setCodecConfig(avcc_data);
					
					holder.setCodecInfo(avccCodecInfo);
				}

			}
			else if(type==8){

				if(codecId==10){

					AACFrame firstAACFrame = null;
					// At least 2 bytes must follow the 2-byte audio header before decoding from
					// offset 2.
					if(packet.getSize()>=4)
						firstAACFrame = AACUtils.decodeAACCodecConfig(packet.getData(),2);

					if(firstAACFrame != null){

						byte[] audioSpecData = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, audioSpecData, 0, audioSpecData.length);

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(firstAACFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(firstAACFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(firstAACFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(firstAACFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(audioSpecData);
						
						holder.setCodecInfo(audioCodecInfo);
					}

				}
				else if(codecId==2){
					
					// Needs the 1-byte audio header plus 4 bytes for the header copied from offset
					// 1.
					if(packet.getSize() >= 5){

						byte[] header = new byte[4];
						MP3HeaderData data = new MP3HeaderData();
						
						System.arraycopy(packet.getData(), 1, header, 0, header.length);
						int headerInt = MP3BufferedDecoder.syncHeader((byte)0, header, data);
						if(headerInt != 0){
							
							MP3BufferedDecoder.decodeHeader(headerInt, 0, data);
							
							int channelCount = 2;
							// Mode 3 maps to one channel; modes 0 to 2 and any other value keep
							// the default of two.
							switch(data.h_mode)
							{
								case 0:
									channelCount = 2;
									break;
							
								case 1:
									channelCount = 2;
									break;
									
								case 2:
									channelCount = 2;
									break;
									
								case 3:
									channelCount = 1;
									break;
							}
							
							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(data.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(data));
							audioCodecInfo.setAudioChannels(channelCount);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(data));
						}
					}	
				
				}	
							
			}
		}
		
		return holder;
	}
	
	/**
	 * Looks up the codec and metadata entries in effect at the first entry's start timecode and
	 * passes them to the full overload; returns null for a null store, no entries or any
	 * exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrstore, DvrPlaylistRequest playlistReq)
	{
		if (dvrstore == null)
			return null;
		
		try
		{
			List<DvrManifestEntry> entries = getLiveEntries(dvrstore, playlistReq);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(31*49,""), logPrefix, dvrstore.getContextStr()));
				return null;
			}
			
			long timecode = entries.get(0).getStartTimecode();
	
			IDvrManifest manifest = dvrstore.getManifest();
			DvrManifestCodecEntry encArgs = null;
	
			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(timecode);
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				encArgs = (DvrManifestCodecEntry) codecEntry;
	
			DvrManifestOnMetadataEntry metadata = null;
	
			DvrManifestOnMetadataEntry metadataEntry = manifest.getMetadataEntryForTime(timecode);
			if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
				metadata = (DvrManifestOnMetadataEntry) metadataEntry;
	
			String resultF4M = getPlaylistF4M(httpStreamerCtx, dvrstore, dvrstore.getStreamName(), entries, encArgs, metadata, playlistReq);
			
			if (super.debug)
			{
				System.out.println(Base64.subSequence("",29+49) + resultF4M);
			}
	
			return resultF4M;	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("",801/140),logPrefix, dvrstore.getContextStr()),e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Copies the record's bytes into a new array so the packet does not share the record's buffer;
	 * null or empty data yields a packet with no data buffer. recordIn must not be null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry recordIn)
	{
		AMFPacket metadataPacket = new AMFPacket();

		byte[] tempMetaData = recordIn.getData();
		if (tempMetaData != null)
		{
			int length = tempMetaData.length;
			if (length > 0)
			{
				byte[] tempNewMetaData = new byte[length];
				System.arraycopy(tempMetaData, 0, tempNewMetaData, 0, length);
				metadataPacket.setDataBuffer(tempNewMetaData);
			}
		}

		return metadataPacket;
	}
	
	/**
	 * Converts metadata into a type 18 block and exposes a window that skips the first 11 bytes
	 * and the last 4: a 115-byte block gives offset 11 and size 100. Returns null when metadata is
	 * null; a block under 16 bytes gives a size of 0 or less, which hasMetaBlock rejects.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metadata, long timecode){
		
		MetaBlockHolder hold = new MetaBlockHolder();
		
		if(metadata==null)	
			return null;
		
		AMFPacket persistedMetaDataPkt = createAMFPacketFromMetadataRecord(metadata);
		if (persistedMetaDataPkt == null)
			return null;
		
		hold.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(persistedMetaDataPkt, 18, -1, false, timecode));
		hold.boffset = 11;
		hold.bsize = hold.block.length - 15;	
		
		int skip = 0;
		if (hold.block[hold.boffset + skip] == 0)	  
			skip++;
		
		return hold;
	}
	
	/**
	 * The constructor takes height first, then width.
	 */
	class DimensionHolder{
		public int height;
		public int width;
		
		
		DimensionHolder(int h, int w){
			this.height = h;
			this.width = w;
		}
	}
	
	/**
	 * A block plus the offset and size of the part that is parsed and Base64-encoded.
	 */
	class MetaBlockHolder{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	class ABSTData{
		byte[] bytes = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}
	
	/**
	 * Reads width and height from item 1 of the AMF list parsed from the metadata window, when
	 * that item is an object (type 3) or a mixed array (type 8). A missing block, a parse failure,
	 * fewer than two items or any other type give 0x0.
	 */
	private final DimensionHolder getDimensions(MetaBlockHolder metaBlock){
		
		DimensionHolder holder = new DimensionHolder(0,0);
		
		if (metaBlock == null || metaBlock.block == null)
			return holder;
		
		AMFDataList metaDataAmf = null;
		
		try
		{
			metaDataAmf = new AMFDataList(metaBlock.block, metaBlock.boffset, metaBlock.bsize);
		}
		catch (Exception e) { }
		
		if (metaDataAmf == null || metaDataAmf.size() < 2)
			return holder;

		int type = metaDataAmf.getType(1);
		if(type==3){
		
			AMFDataObj obj = (AMFDataObj) metaDataAmf.get(1);
			holder.width = obj.getInt(Base64.subSequence("",-10+116));
			holder.height = obj.getInt(FileChunk.substring(90+45,""));
			
		}else if(type==8){
			
			AMFDataMixedArray dataObj = (AMFDataMixedArray) metaDataAmf.get(1);
			holder.width = dataObj.getInt(Base64.subSequence("",63*61));
			holder.height = dataObj.getInt(FileChunk.substring(99-84,""));
		}
		
		return holder;
	}
	

	/**
	 * Builds the single-stream manifest XML. A live stream (store recording and live request) uses
	 * dvrStorePath as the base URL and writes the DVR window element; otherwise the playlist name
	 * and a duration in seconds are written. Any exception is logged and yields null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrstore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry codecEntry,
			DvrManifestOnMetadataEntry metadata, DvrPlaylistRequest playlistReq)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		// get the playlist values
		SanJoseDvrPlaylistValues pl = getPlaylistValues(httpStreamerCtx);

		try
		{
			// If the store is not recording, it's not a live stream
			boolean isLiveStream = false;
			
			if(dvrstore.isRecording() && playlistReq.isLiveRequest())
				isLiveStream = true;
			
			long playlistStart = 0;
			if(playlistReq != null)
				playlistStart = playlistReq.getPlaylistStart();

			String baseUrl = null;
			if(isLiveStream){
				baseUrl = pl.dvrStorePath;
			}
			else
				baseUrl = pl.dvrPlaylistName;
			
			long startTimecode = 0;
			long stopTimecode = 0;
			int duration = 0;
			
			int length = entries.size();
			
			// Seconds are truncated at each end separately: start 10500 and stop 70900 give 10 and
			// 70, so duration 60. With a single entry all three stay 0.
			if(length>1){
				DvrManifestEntry entry = entries.get(0);
				startTimecode = entry.getStartTimecode() / 1000;
				
				entry = entries.get(length-1);
				stopTimecode = entry.getStopTimecode() / 1000;
				duration = (int) (stopTimecode-startTimecode);
				
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(98-90,""),entries.get(0)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(605/117,""),entries.get(length-1)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(56-17,""),startTimecode,stopTimecode,duration));
				}
			}

			StringBuffer xml = new StringBuffer();
			
			DimensionHolder dimHolder = new DimensionHolder(0,0);
			String encUrl = Base64.subSequence("", 15*23);
			
			// Try to find the dimensions in the codec entry
			if (codecEntry != null)
			{
				MediaCodecInfoVideo mediaVideoInfo = codecEntry.getVideoCodec();
				if(mediaVideoInfo != null && mediaVideoInfo.isVideo()){
					dimHolder.width = mediaVideoInfo.getVideoWidth();
					dimHolder.height = mediaVideoInfo.getVideoHeight();
				}
			}
			
			// Metadata is converted with the request's playlist start as its timecode, 0 when
			// there is no request.
			MetaBlockHolder permMetaHolder = createMetaBlockHolder(metadata, playlistStart);
			if((dimHolder.height<=0 || dimHolder.width<=0) && hasMetaBlock(permMetaHolder))
				dimHolder = getDimensions(permMetaHolder);
			
			String metadataBase64 = null;
			if(hasMetaBlock(permMetaHolder))
				metadataBase64 = Base64.encodeBytes(permMetaHolder.block, permMetaHolder.boffset, permMetaHolder.bsize, 8);
			
			xml.append(FileChunk.substring(5*61,""));
			xml.append(FileChunk.substring(592/121,"")+pl.dvrManifestName+FileChunk.substring(749/133,"")+"\n");
			
			if (streamName != null)
				xml.append(FileChunk.substring(25*45,"")+escapeText(streamName)+FileChunk.substring(-56-60,"")+"\n");
			
			if(dimHolder.width>0 && dimHolder.height>0){
				xml.append(FileChunk.substring(-21-(-45),"")+dimHolder.width+FileChunk.substring(13+18,"")+"\n");
				xml.append(FileChunk.substring(51-(-2),"")+dimHolder.height+FileChunk.substring(36-19,"")+"\n");		
			}
			
			xml.append(Base64.subSequence("",915/210)+pl.dvrBasePath+Base64.subSequence("",31*23)+"\n");			
			xml.append(Base64.subSequence("",41*21)+baseUrl+FileChunk.substring(63*17,"")+"\n");
			xml.append(Base64.subSequence("",707/145)+pl.dvrDefaultFile+FileChunk.substring(34+66,"")+"\n");
			
			String son = Base64.subSequence("",	13*51);
			// The DVR window element is formatted from the storage window only when the manifest
			// name differs from this value; otherwise the default text is kept.
			if(!Base64.subSequence("",1274/220).equals(pl.dvrManifestName)){
				
				int dvrStorageDurationSec = 0;
				
				dvrStorageDurationSec = dvrstore.getDvrManager().getDvrStorageWindowSeconds();
				
				// a non-positive storage window is written as -1
				if(dvrStorageDurationSec<=0)
					dvrStorageDurationSec = -1;
				
				son = String.format(Base64.subSequence("",8+30),dvrStorageDurationSec);
			}

			if(isLiveStream){
				xml.append("\t"+son+"\n");
			}else{
				xml.append(Base64.subSequence("",1228/248)+duration+FileChunk.substring(11-15,"")+"\n");
			}
			
			// A fixed bitrate of 125000 fills both placeholders, since a single stream carries no
			// measured bitrate.
			int totalBitRate = 125000;
			
			String bitrateFlavors = "";
			String resolutionAttr = "";
			
			if(dimHolder.width>0 && dimHolder.height>0){
				resolutionAttr = Base64.subSequence("",63*5)+dimHolder.width+Base64.subSequence("",15*41)+dimHolder.height+FileChunk.substring(34-38,"");
			}
			xml.append(FileChunk.substring(955/160,"")+resolutionAttr+bitrateFlavors+Base64.subSequence("",45+31)+replaceStartPlaceholder(Base64.subSequence("",30-24),totalBitRate)+
					FileChunk.substring(15*53,"")+"\n");
			
			if(metadataBase64 != null)
				xml.append(Base64.subSequence("",41*35)+metadataBase64+FileChunk.substring(48-27,"")+"\n");
			
			xml.append(Base64.subSequence("",39-(-6)));
			
			xml.append(FileChunk.substring(89-44,"")+encUrl+FileChunk.substring(-20-42,"")+replaceStopPlaceholder(FileChunk.substring(486/72,""),startTimecode,totalBitRate)+
					FileChunk.substring(226/42,"")+"\n");
			
			xml.append(FileChunk.substring(-49-(-56),""));
			
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(725/106,""),xml.toString()));
			}

			return xml.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("",1296/189),logPrefix, streamName),e);
			e.printStackTrace();
			
			return null;
		}	
	}
	
	/**
	 * A block is usable only when present with a positive window size.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder holder){
		return holder != null && holder.block != null && holder.bsize > 0;
	}

	/**
	 * Reads the DVR properties for the context afresh on every call, so property changes apply to
	 * the next request.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		WMSProperties dvrProps = getDvrProperties(httpStreamerCtx);
		SanJoseDvrPlaylistValues values = new SanJoseDvrPlaylistValues(dvrProps);
		return values;
	}
	

	// only the bitrate is filled in; the start timecode is not used
	private final String replaceStopPlaceholder(String entry, long startTimecode, long bitrate)
	{
		String bitrateStr = "" + bitrate;

		String result = entry.replace(FileChunk.substring(457/127,""), bitrateStr).replace(Base64.subSequence("",102+81), "");
		return result;
	}

	/**
	 * Replaces one placeholder token with the decimal bitrate passed in and removes a second
	 * token.
	 */
	private final String replaceStartPlaceholder(String entry, long totalBitRate)
	{
		String timeStr = "" + totalBitRate;

		String result = entry.replace(FileChunk.substring(53*59,""), timeStr).replace(Base64.subSequence("",102+17), "");
		return result;
	}

	/**
	 * Returns the text unchanged, so stream names and output paths enter the XML as given.
	 */
	private final String escapeText(String text)
	{
		return text;
	}

	/**
	 * Builds one manifest listing every stream of the index, pairing stream names with the
	 * bitrates list by position. Each stream needs a store and entries; one missing store or empty
	 * entry list aborts with null. Codec and metadata are looked up at the request's playlist
	 * start. The header is built after the loop because live state, window, dimensions and
	 * duration depend on every stream.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, String appVersion, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String outputPath, IHTTPStreamerSanJoseIndex indexObj, DvrPlaylistRequest playlistReq)
	{
		long playlistStart = 0;
		boolean isLiveStream = true;
		
		if(playlistReq != null){
			playlistStart = playlistReq.getPlaylistStart();
			isLiveStream = playlistReq.isLiveRequest();
		}
		
		// get the playlist values
		SanJoseDvrPlaylistValues pl = getPlaylistValues(httpStreamerCtx);
		
		StringBuffer xml = new StringBuffer();
		
		if (super.debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",25*9),logPrefix, playlistReq, appInstance.getName(), sessionInfo, outputPath));
		}
		
		// shortest duration over all streams, -1 until the first stream is seen
		long duration = -1;
		
		try
		{
			DimensionHolder totalDimHolder = new DimensionHolder(0,0);

			List bitrates = indexObj.getBitrates();
			List streamNames = indexObj.getStreamNames();

			int totalDVRWindow = 0;
			StringBuffer mediaEntryBuffer = new StringBuffer();

			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder dimHolder = new DimensionHolder(0,0);
				
				String streamName = (String) streamNames.get(i);
				String fullStoreStr = sessionInfo.getStreamVersionName(streamName, true);
				
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), fullStoreStr);
				
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(118-19,""),logPrefix, streamName));
					return null;
				}
				
				// Live requires every store to be recording; with no request, live starts as true.
				if(!store.isRecording())
					isLiveStream = false;
				
				List<DvrManifestEntry> entries = getLiveEntries(store, playlistReq);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("",55*17),logPrefix, store.getContextStr()));
					return null;
				}
	
				IDvrManifest manifest = store.getManifest();
				DvrManifestCodecEntry encArgs = null;

				DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistStart);
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					encArgs = (DvrManifestCodecEntry) codecEntry;
				
				DvrManifestOnMetadataEntry metadata = null;

				DvrManifestOnMetadataEntry metadataEntry = manifest.getMetadataEntryForTime(playlistStart);
				if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
					metadata = (DvrManifestOnMetadataEntry) metadataEntry;
				
				String resolution = FileChunk.substring(31*55,"");
				
				if(store.hasVideo() && encArgs != null)
				{
					MediaCodecInfoVideo mediaVideoInfo = encArgs.getVideoCodec();
					if(mediaVideoInfo != null && mediaVideoInfo.isVideo()){
						dimHolder.width = mediaVideoInfo.getVideoWidth();
						dimHolder.height = mediaVideoInfo.getVideoHeight();
					}
				}
				
				MetaBlockHolder permMetaHolder = createMetaBlockHolder(metadata, playlistStart);
				// Metadata is consulted only for stores with video, and only replaces the
				// dimensions when its width is larger.
				if(store.hasVideo() && ((dimHolder.width<=0 || dimHolder.height<=0) && hasMetaBlock(permMetaHolder))){
					DimensionHolder persistedHolder = getDimensions(permMetaHolder);
					if(persistedHolder.width>dimHolder.width){
						dimHolder.width = persistedHolder.width;
						dimHolder.height = persistedHolder.height;
					}
				}
				
				String metadataBase64 = null;
				if(hasMetaBlock(permMetaHolder))
					metadataBase64 = Base64.encodeBytes(permMetaHolder.block, permMetaHolder.boffset, permMetaHolder.bsize, 8);
				
				long startTimecode = 0;
				int streamDuration = 0;
				
				int length = entries.size();
				if(length>1){
					startTimecode = entries.get(0).getStartTimecode()/1000;
					streamDuration = (int) (entries.get(length-1).getStopTimecode()/1000 - startTimecode);
				}			
				
				// The first stream sets duration; later ones lower it. Durations 120, 90, 150 give
				// 90. If the first is 0, duration stays 0 because the minimum is only taken while
				// duration is positive.
				if(duration == -1)
					duration = streamDuration;
				if(duration>0)
					duration = Math.min(duration,streamDuration);
					
				// Elements must be Long and line up with streamNames by index.
				long bitrate = (Long) bitrates.get(i);
				
				// Kilobits use 1024: 800000 gives 781, and anything under 1024 gives 0, raised to
				// 1.
				long bitrateInKBPS = bitrate / 1024;
				
				// make sure we have a valid kbps value
				if(bitrateInKBPS<=0)
					bitrateInKBPS = 1;
				
				String bitrateStr = bitrate + "";
				String queryString = bitrateInKBPS + "";
				String optionalResolutionStr = "";
				
				if(dimHolder.width>0 && dimHolder.height>0){
					optionalResolutionStr = FileChunk.substring(208/41,"")+dimHolder.width+Base64.subSequence("",124+54)+dimHolder.height+
					Base64.subSequence("",19+116);
					
					// Width and height maxima are kept separately, so 1280x720 and 960x1080
					// streams give 1280x1080.
					if(dimHolder.width>totalDimHolder.width)
						totalDimHolder.width = dimHolder.width;
					
					if(dimHolder.height>totalDimHolder.height)
						totalDimHolder.height = dimHolder.height;
				}
				
				int storeWindowInSec = store.getDvrManager().getDvrStorageWindowSeconds();
				
				// The overall window is the smallest positive store window; if no store has one it
				// stays 0 and is written as -1.
				if(storeWindowInSec>0){
					if(totalDVRWindow==0)
						totalDVRWindow = storeWindowInSec;
					else
						totalDVRWindow = Math.min(totalDVRWindow, storeWindowInSec);
				}
				
	    	    // Shared prefix that ties a stream's two media elements together through its
	    	    // bitrate.
	    	    String groupInfoBlock =  Base64.subSequence("", 50-(-8))+bitrateStr;
	    	    
				mediaEntryBuffer.append(Base64.subSequence("",4-19)+groupInfoBlock+FileChunk.substring(-43-(-2),"")+resolution+Base64.subSequence("",35*35)
						+replaceStopPlaceholder(Base64.subSequence("",29-(-51)),startTimecode,bitrate)+FileChunk.substring(356/56,"")+"\n");
				
				mediaEntryBuffer.append(String.format(Base64.subSequence("",-34-(-58)),groupInfoBlock,optionalResolutionStr, queryString,
						replaceStartPlaceholder(Base64.subSequence("",687/156),bitrate))+"\n");
				
				if(metadataBase64 != null)
					mediaEntryBuffer.append(Base64.subSequence("",-77+122)+metadataBase64+FileChunk.substring(57*13,"")+"\n");
				
				mediaEntryBuffer.append(FileChunk.substring(110-91,""));	
			}
			
			xml.append(Base64.subSequence("",9*17));	
			xml.append(Base64.subSequence("",30-(-20))+pl.dvrManifestName+Base64.subSequence("",15*25)+"\n");	
			
			if (outputPath != null)
				xml.append(Base64.subSequence("", 591/156)+escapeText(outputPath)+Base64.subSequence("",803/238)+"\n");
			
			if(totalDimHolder.width>0 && totalDimHolder.height>0){
				xml.append(Base64.subSequence("", 227/40)+totalDimHolder.width+Base64.subSequence("",288/70)+"\n");
				xml.append(Base64.subSequence("",-58-(-31))+totalDimHolder.height+FileChunk.substring(539/133,"")+"\n");		
			}
			
			xml.append(FileChunk.substring(658/213,"")+pl.dvrBasePath+FileChunk.substring(-12-(-3),"")+"\n");			

			String baseUrl = null;
			if(isLiveStream){
				baseUrl = pl.dvrStorePath;
			}
			else
				baseUrl = pl.dvrPlaylistName;
			
			xml.append(Base64.subSequence("",87+71)+baseUrl+FileChunk.substring(59*17,"")+"\n");
			xml.append(Base64.subSequence("",53*55)+pl.dvrDefaultFile+FileChunk.substring(48+51,"")+"\n");
			
			String son = FileChunk.substring(7-(-16),"");
			if(!FileChunk.substring(572/91,"").equals(pl.dvrManifestName)){
				
				// a non-positive storage window is written as -1
				if(totalDVRWindow<=0)
					totalDVRWindow = -1;
				
				son = String.format(Base64.subSequence("",-42-(-57)),totalDVRWindow);
			}

			if(isLiveStream){
				xml.append("\t"+son+"\n");
			}else{
				xml.append(FileChunk.substring(345/67,"")+duration+Base64.subSequence("",122+88)+"\n"); 
			}
			
			xml.append(mediaEntryBuffer);
			xml.append(Base64.subSequence("",25+7));	
	
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("",37-3),xml.toString()));
			}
	
			return xml.toString();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("",55-35),logPrefix, appVersion),e);
			e.printStackTrace();
		}

		return null;
	}
	
}
