/*
 * Collects the byte blocks of one output chunk in order, with a running byte total and per-chunk
 * metadata such as start timecode, duration, media counts, codec info and encryption data. Callers
 * append blocks with addBlock, or frame a payload by adding an RTMP header before it and a footer
 * after it. addMDATHeader then puts an eight-byte header in front, whose length field covers every
 * block already held, so it must be called after all other blocks are added. Each block is kept as
 * array, offset and length in a LiveStreamingSanJoseBlock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks in output order; size is the sum of their slice lengths for as long as only addBlock
	 * and insertBlock change it.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Holds -1 until a start timecode is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	/**
	 * Only the slice length blockLen is added to size, not the length of the whole array.
	 */
	public void addBlock(byte[] block,int blockOffset,int blockLen)
	{
		blockList.add(new LiveStreamingSanJoseBlock(block,blockOffset,blockLen));
		size += blockLen;
	}
	
	/**
	 * Shifts the block at index and later blocks back by one, and still adds blockLen to size, so
	 * the total stays the sum of slices wherever the block lands.
	 */
	public void insertBlock(int index,byte[] block,int blockOffset,int blockLen)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(block,blockOffset,blockLen));
		size += blockLen;
	}
	
	public int getSize() {
		return size;
	}
	
	/**
	 * Replaces the running total outright; later addBlock and insertBlock calls add onto this
	 * value, and addMDATHeader reads it.
	 */
	public void setSize(int size) {
		this.size = size;
	}
	
	public long getStartTimecode() {
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode) {
		this.startTimecode = startTimecode;
	}

	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList() {
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList) {
		this.blockList = blockList;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}
	
	/**
	 * dataSize is kept apart from size: adding blocks does not change it, only this method and
	 * setDataSize do.
	 */
	public void incDataSize(int incDataSize)
	{
		this.dataSize += incDataSize;
	}

	public boolean isWritePAT() {
		return writePAT;
	}

	public void setWritePAT(boolean writePAT) {
		this.writePAT = writePAT;
	}

	public void incAudioCount() {
		audioCount++;
	}

	public void incVideoCount() {
		videoCount++;
	}

	public void incVideoKeyCount() {
		videoKeyCount++;
	}
	
	public int getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount() {
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount) {
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	// 11-byte header: type, 24-bit size, 24-bit timecode plus extended byte, 24-bit stream id
	public void addRTMPHeader(int type, int bytes, long timecode) 
	{
		// Example: type 9, bytes 300 and timecode 0x01234567 give 09 00 01 2C 23 45 67 01 00 00
		// 00; a bytes value above 0xFFFFFF loses its high bits to the mask.
		byte[] rtmpHeader = new byte[11];
		int offset = 0;
		
		rtmpHeader[offset+0]=(byte)type;
		offset++;
		
		rtmpHeader[offset+0]=(byte) (0xFF&bytes>>16);
		rtmpHeader[offset+1]=(byte) (0xFF&bytes>>8);
		rtmpHeader[offset+2]=(byte) (0xFF&bytes);
		offset+=3;

		rtmpHeader[offset+0]=(byte)(0xFF&timecode>>16);
		rtmpHeader[offset+1]=(byte)(0xFF&timecode>>8);
		rtmpHeader[offset+2]=(byte)(0xFF&timecode);
		rtmpHeader[offset+3]=(byte)(0xFF&timecode>>24);
		offset+=4;
		
		rtmpHeader[offset+0]=(byte)0x00;
		rtmpHeader[offset+1]=(byte)0x00;
		rtmpHeader[offset+2]=(byte)0x00;
		offset+=3;

		addBlock(rtmpHeader,0,rtmpHeader.length);
	}
	
	// footer holds the previous tag size: payload plus the 11-byte header
	public void addRTMPFooter(int bytes)
	{
		byte[] rtmpFooter = new byte[4];
		int offset = 0;
		// Example: a 300-byte payload gives 311, written big-endian as 00 00 01 37.
		int val = bytes+11;
		rtmpFooter[offset+0]=(byte) (0xFF&val>>24);
		rtmpFooter[offset+1]=(byte) (0xFF&val>>16);
		rtmpFooter[offset+2]=(byte) (0xFF&val>>8);
		rtmpFooter[offset+3]=(byte) (0xFF&val);

		addBlock(rtmpFooter,0,rtmpFooter.length);		
	}
	
	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];
		// The length counts this 8-byte header plus every block already held: with size 1000 it
		// writes 1008, and insertBlock then raises size to 1008 as well.
		BufferUtils.intToByteArray(size+8,mdatHeader, 0, 4);
		// Bytes 4 to 7 take the first four bytes of the string returned by FileChunk.substring;
		// the copy throws if that string encodes to fewer than four bytes.
		System.arraycopy(FileChunk.substring(97 - 91, "").getBytes(), 0, mdatHeader, 4, 4);
		// Inserted at index 0 so that the header comes before all payload blocks.
		insertBlock(0, mdatHeader,0,mdatHeader.length);		
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder() {
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) {
		this.metaDataHolder = metaDataHolder;
	}
}
