/*
 * Carries the state of one playlist playback from one media reader pass to the next. This covers
 * the node played, its start and end timecodes, the last timecode per track, the pending seek and
 * the buffer and key frame flags. It also remembers the sample descriptions and codec
 * configurations already sent, so repeats can be skipped. reset clears only what belongs to the
 * node played; start offsets, last timecodes and seek settings carry over. Reader passes are
 * counted under the object's lock, so an interrupt breaks a running pass and is cleared when the
 * last pass leaves.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PlaylistCursor: where playback of a playlist stands between the player and the media
 * reader: the node played, the timecodes last sent per track (each also becomes the last
 * timecode), the pending seek, the fill/start flags and the sample descriptions and codec
 * configurations already sent. It holds the write control and write results of the passes.
 */
public class PlaylistCursor
{
	/**
	 * One instance for the whole playback; each pass sets its limits on it again.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * One instance reused for every pass; getWriteResults clears it before handing it out.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;
	private PlaylistNode node = null;

	/**
	 * Number of reader passes running now; changed only inside the synchronized methods.
	 */
	private int readerCount = 0;
	private boolean breakLoop = false;
	private boolean seeking = false;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;

	private long startTC = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * -1 means no end timecode; reset puts it back to -1.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 means no forced video timecode; reset puts it back to -1.
	 */
	private long forceVideoTC = -1;

	private int seekType = 0;
	/**
	 * Kept in the order added until clearSeekTypes; reset does not touch it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	/**
	 * -1 means nothing sent yet, so the first description of a node always counts as new.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/** clears what belongs to the node played: the next node starts from scratch */
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		endTC = -1;
		forceVideoTC = -1;
		seekStartStreamPos = null;
		resetSampleDesc();
		resetPacketCounts();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/** the results of the write pass that follows: cleared each time they are asked for */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// The same object is cleared and returned each time. Results of an earlier pass are gone
		// once this is called again, so read them before asking for the next.
		writeResults.reset();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/** the timecode as the client sees it: in fast play the distance from the start is divided by the multiplier */
	public long calcTCAdj(long timecode)
	{
		// Reading the field once means a concurrent setFastPlaySettings cannot swap the settings
		// between the check and the use.
		FastPlaySettings settings = fastPlaySettings;
		if (settings == null || settings.getMultiplier() <= 0)
			return timecode;
		long start = settings.getStartTC();
		// For example, start 1000, multiplier 4 and timecode 9000 give 1000 + 8000 / 4 = 3000.
		// With multiplier 1 the timecode comes back unchanged.
		return start + Math.round(Math.abs(timecode - start) / settings.getMultiplier());
	}

	// a reader pass is running while entered; an interrupt breaks it and ends with the pass
	public synchronized void enterReader()
	{
		// Each enterReader must be matched by a leaveReader, or breakLoop is never cleared.
		readerCount++;
	}

	public synchronized void leaveReader()
	{
		// The count never goes below zero, even for an extra leave.
		if (readerCount > 0)
			readerCount--;
		// Once no pass is running, any pending break is dropped, so the next pass starts unbroken.
		if (readerCount == 0)
			breakLoop = false;
	}

	public synchronized void setInterruptPlay()
	{
		// With no pass running, nothing is set, so an interrupt does not linger to break a later
		// pass.
		breakLoop = readerCount > 0;
	}

	public synchronized boolean isBreakLoop()
	{
		// A seek in progress breaks the loop as well, until setSeeking(false).
		return breakLoop || seeking;
	}

	public synchronized void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastTCAdj()
	{
		// The overall last timecode passed through calcTCAdj, so it is scaled in fast play.
		return calcTCAdj(lastTC);
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Every per-track setter also moves lastTC, so lastTC is whichever track was set last. For
		// example, audio at 5000 and then video at 4980 leave lastTC at 4980.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		// The fast-play video timecode is kept apart and, unlike the per-track setters, never
		// moves lastTC.
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		// Counts up from whatever setSendSeqCount last stored; reset does not clear it.
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	/** forgets the sample descriptions and codec configurations sent, so the next ones are sent again */
	public void resetSampleDesc()
	{
		// After this, compareAndSet returns false for the next configuration of each track, so it
		// is sent again.
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void setLastAudioCodecConfig(byte[] config)
	{
		this.lastAudioCodecConfig = config;
	}

	public void setLastVideoCodecConfig(byte[] config)
	{
		this.lastVideoCodecConfig = config;
	}

	/** true when this audio configuration was the last one sent; else it becomes the last one */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Compared by content, so the same bytes in a new array count as already sent. A null
		// config never matches and is stored as the last one. The array is stored by reference, so
		// the caller must not change it afterwards.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, config))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	/** true when this video configuration was the last one sent; else it becomes the last one */
	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule as for audio: equal content matches, and a new or null configuration replaces
		// the stored one and returns false.
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, config))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	public void resetPacketCounts()
	{
		// Cleared by reset at the start of each node; nothing in this class reads the counts back.
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}
}
