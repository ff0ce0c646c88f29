/*
 * Plays an RTP/RTSP session by pulling pending packets from a live source stream or from a file
 * reader. It hands each packet to the audio or video packetizer, which writes it to the caller's
 * output stream. playAll first runs a setup phase under the shared lock that chooses the packets,
 * the start index and the frame-drop level (tcFilter). It then runs a send loop that takes the
 * lock again for each packet, so a reset request can stop the batch part-way. VOD timing comes
 * from wall-clock time since throttleStartTime plus vodStartTC, and resetInternal clears that
 * state so the next call starts over. For interleaved sessions, each batch leaves a LiveTracker
 * with the write listener, and the next batch uses it to estimate how far the client lags behind.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	/**
	 * Sequence number the instant-on start search must reach; -1 means no target is set, so the
	 * search falls back to time distance.
	 */
	private long rtpTargetAudioPacketSeq = -1L;
	private long rtpTargetVideoPacketSeq = -1L;
	/**
	 * Wall-clock time that VOD pacing counts from; -1 until the first playAll call or
	 * resetVODThrottling sets it.
	 */
	private long throttleStartTime = -1L;
 
	/**
	 * File timecode that VOD playback starts from; vodCurrentTC is the last read limit handed to
	 * the reader, or -1 before any read.
	 */
	private long vodStartTC = -1L;
	private long vodCurrentTC = -1L;
	private PlaylistCursor vodCursor = null;
	/**
	 * Scratch array that the media reader fills through writePackets; it is allocated with eight
	 * entries when VOD streaming starts.
	 */
	private long[] vodCursorPositions = null;
	private PlaylistWriteControl vodWriteControl = null;
	private PlaylistReaderWriteResults vodWriteResults = null;
	private long vodMarker = 0;
 
	/**
	 * Turns off key-frame waiting and enhanced seek at init, because the RTP packetizers take
	 * whatever frame comes first.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		waitForKeyFrame = false;
		isEnhancedSeekCapable = false;
	}
	
	public RTPPlayer(IMediaStreamPlay streamPlay)
	{
		super(streamPlay);
	}
	
	/**
	 * Reports success without starting anything; packets are only delivered by the play overloads
	 * that take an OutputStream.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Sets the sequence that the instant-on search in playAll uses to pick the first packet to
	 * send.
	 */
	public void setRTPTargetAudioPacketSeq(long rtpTargetSeq)
	{
		rtpTargetAudioPacketSeq = rtpTargetSeq;
	}
	
	public void setRTPTargetVideoPacketSeq(long rtpTargetSeq)
	{
		rtpTargetVideoPacketSeq = rtpTargetSeq;
	}
	
	/**
	 * Picks the shared stream track when one exists, otherwise the separate video track, and
	 * returns 1 when that track has no packetizer.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		
		RTPTrack audioTrack = null;
		RTPTrack videoTrack = null;
		RTPTrack streamTrack = null;
		IRTPPacketizer audioPacketizer = null;
		IRTPPacketizer videoPacketizer = null;

		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			audioTrack = streamTrack;
			videoTrack = streamTrack;
		}		
		else
		{
			audioTrack = rtpStream.getAudioTrack();
			videoTrack = rtpStream.getVideoTrack();
		}
		
		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		
		if (videoPacketizer == null)
			return 1;

		return videoPacketizer.getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		
		RTPTrack audioTrack = null;
		RTPTrack videoTrack = null;
		RTPTrack streamTrack = null;
		IRTPPacketizer audioPacketizer = null;
		IRTPPacketizer videoPacketizer = null;
		
		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			audioTrack = streamTrack;
			videoTrack = streamTrack;
		}		
		else
		{
			audioTrack = rtpStream.getAudioTrack();
			videoTrack = rtpStream.getVideoTrack();
		}
		
		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		
		if (audioPacketizer == null)
			return 1;

		return audioPacketizer.getNextSequence();
	}
	
	/**
	 * Clears every RTP and VOD field before the base reset, all under the lock. This nulls
	 * vodCursor, so the next VOD call builds a new cursor starting from the stream's VOD start
	 * time.
	 */
	protected void resetInternal(boolean externalCall, boolean close)
	{
		synchronized(lock)
		{
			rtpTargetAudioPacketSeq = -1L;
			rtpTargetVideoPacketSeq = -1L;
			throttleStartTime = -1L;

			vodStartTC = -1L;
			vodCurrentTC = -1L;

			vodCursor = null;
			vodCursorPositions = null;
			vodWriteControl = null;
			vodWriteResults = null;

			super.resetInternal(externalCall, close);
		}
	}
	
	/**
	 * Runs only while vodCursor is null, so repeated calls keep the same cursor and timecodes
	 * until resetInternal. It also turns off buffer filling, instant-on and key-frame waiting, so
	 * VOD packets are sent as soon as they are read.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized(lock)
		{
			if (vodCursor == null)
			{
				this.vodStartTC = rtpStream.getVODStartTimeTC();
				this.vodCurrentTC = -1;
				this.playLen = rtpStream.getVODPlayLen();
				vodCursor = new PlaylistCursor();
				vodCursorPositions = new long[8];
				vodWriteControl = vodCursor.getWriteControl();
				vodWriteResults = vodCursor.getWriteResults();

				this.waitForBufferFill = false;
				this.instantOn = false;
				this.waitForKeyFrame = false;
			}				
		}				
	}
	
	/**
	 * Reads up to totalMilliseconds past the current VOD position into a new list. The reader's
	 * stream position is saved and restored around the read, so the read does not move the reader.
	 * Example: with vodCurrentTC 12000 and 2000 ms requested, the max timecode is set to 14000.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long totalMilliseconds)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		synchronized(lock)
		{
			startVODStreaming(rtpStream);

			IMediaReader mediaReader = null;
			long startTC = vodStartTC;
			if (vodCurrentTC >= 0)
				startTC = vodCurrentTC;
			
			vodWriteControl.setMaxTC(startTC + totalMilliseconds);
			
			mediaReader = rtpStream.getMediaReader();
			IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
			mediaReader.writePackets(packets, vodCursor, vodWriteControl, vodWriteResults, vodCursorPositions, null);
			mediaReader.setStreamPosition(streamPosition);
		}
		
		return packets;
	}
	
	/**
	 * Restarts pacing from the current read limit, or from lastTimeTC if nothing has been read
	 * yet. Moving the start time back 500 ms makes the next playAll read about half a second ahead
	 * of real time.
	 */
	public void resetVODThrottling(long lastTimeTC)
	{
		synchronized(lock)
		{
			if (vodCurrentTC >= 0)
				vodStartTC = vodCurrentTC;
			else
				vodStartTC = lastTimeTC;
			
			throttleStartTime = System.currentTimeMillis() - 500L;
		}		
	}
	
	/**
	 * Returns the total bytes the packetizers wrote. The counters array is laid out as pairs of
	 * byte total then packet count: audio at 0 and 1, video at 2 and 3, data at 4 and 5, and
	 * skipped video at 6 and 7. Once playlistEnd is set, every later call returns 0 at once.
	 */
	protected int playAll(IMediaStream targetStream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		int totalLen = 0;
		
		RTPTrack audioTrack = null;
		RTPTrack videoTrack = null;
		RTPTrack streamTrack = null;
		IRTPPacketizer audioPacketizer = null;
		IRTPPacketizer videoPacketizer = null;
		boolean isInterleaved = false;

		if (!stream.getParent().isOpen())
			return totalLen;
		
		if (this.playlistEnd)
			return totalLen;
			
		RTPStream rtpStream = stream.getParent().getRTPStream();
		
		RTPSession rtpSession = rtpStream.getSession();
	
		List<AMFPacket> pendingPacketList = null;

		AMFPacket lastKeyFrame = null;
		
		boolean isLive = false;

		long currentMilliseconds = System.currentTimeMillis();
		
		// 7 lets every video frame through, lower values are handed to testVideoFrame
		int tcFilter = 7;
		
		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			audioTrack = streamTrack;
			videoTrack = streamTrack;
		}		
		else
		{
			audioTrack = rtpStream.getAudioTrack();
			videoTrack = rtpStream.getVideoTrack();
		}
		
		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				isInterleaved = true;
		}
		if (videoTrack != null)
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			if (videoTrack.isInterleaved())
				isInterleaved = true;
		}

		long lastSentTC = -1L;
		long tcOffset = 0L;
		
		int videoFrameCount = 0;
		int audioFrameCount = 0;
		
		int startMediaIdx = 0;
		int mediaLen = 0;
		
		boolean bufferEmpty = false;
		
		long liveTc = 0;
		AMFPacket lastVideoIdrPacket = null;

		LiveTracker liveTracker = null;
		RTPWriteListener rtpWriteListener = null;
		// Key under which this stream's LiveTracker is stored in and read from the RTP response
		// trackers; the stream name makes it unique for each source.
		String liveTagKey = FileChunk.substring(59 * 33, "") + stream.getParent().getSrc();
		
		List<AMFPacket> tmpPacketList = null;
		
		synchronized(lock)
		{
			try
			{
				// A pending reset request clears the player state before any packets are chosen,
				// and the flag is cleared so the reset happens only once.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
				
				isLive = rtpStream.isLive();
				
				boolean isPaused = rtpStream.isPaused();				
				boolean isStreamStarted = rtpStream.isStreamStarted();				
				// A paused or not-yet-started session writes nothing, and neither does a live
				// session without a source stream.
				if (isPaused || !isStreamStarted)
					return totalLen;
				
				if (isLive  && targetStream == null)
					return totalLen;
				
				// The first call fixes the pacing origin for VOD; resetVODThrottling can move it
				// later.
				if (throttleStartTime < 0)
					throttleStartTime = currentMilliseconds;
				
				if (isLive)
				{
					pendingPacketList = this.getPlayPackets(targetStream);
					lastKeyFrame = targetStream.getLastKeyFrame();
				}
				else
				{
					startVODStreaming(rtpStream);

					// VOD reads only up to the file time that matches elapsed wall-clock time.
					// Example: vodStartTC 10000 and 3000 ms since throttleStartTime give a max
					// timecode of 13000.
					long vodTC = vodStartTC + (currentMilliseconds - throttleStartTime);
					vodWriteControl.setMaxTC(vodTC);
					vodCurrentTC = vodTC;

					pendingPacketList = new ArrayList<AMFPacket>();
					rtpStream.getMediaReader().writePackets(pendingPacketList, vodCursor, vodWriteControl, vodWriteResults, vodCursorPositions, null);
				}
				
				// A null list can only come from the live source; the VOD branch always builds a
				// list.
				if (pendingPacketList == null)
					return totalLen;

				mediaLen = pendingPacketList.size();
				// An empty batch sets bufferEmptyOnce, which turns off the instant-on start search
				// in later calls unless waitForBufferFill is still on.
				if (mediaLen <= 0)
				{
					bufferEmptyOnce = true;
					return totalLen;
				}
				
				if (sendFirstKeyFrame)
				{
					lastReceiveAudio = stream.getParent().isReceiveAudio();
					lastReceiveVideo = stream.getParent().isReceiveVideo();
				}
				
				if (isInterleaved)
					rtpWriteListener = rtpSession.getRTPWriteListener();

				AMFPacket firstPacket = (AMFPacket)pendingPacketList.get(0);			
				
				// Holds back the first send until the pending packets cover the buffer time,
				// capped at maximumLiveLatency. Example: a buffer of 3000 and a maximum of 2000
				// give 2000; a batch spanning 1500 ms returns 0. Once the wait has lasted longer
				// than the fill time and no key frame is required, trimming stops and sending
				// begins.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean doTrim = true;
					
					long desiredPTSFill = stream.getParent().getBufferTime(); 
					
					desiredPTSFill = Math.min(desiredPTSFill, maximumLiveLatency);
					
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = currentMilliseconds;
					}
					else if ((currentMilliseconds - waitForBufferFillStarTime) > desiredPTSFill && !waitForBufferKeyFrame)
					{
						doTrim = false;
					}
					
					if (doTrim && desiredPTSFill > 0)
					{
						AMFPacket lastPacket = (AMFPacket)pendingPacketList.get(mediaLen-1);
						// check for too few packets in buffer
						if ((lastPacket.getAbsTimecode()-firstPacket.getAbsTimecode()) < desiredPTSFill)
						{
							return totalLen;
						}
						// keep waiting while more than two video frames are pending without a key frame
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int videoCount = 0;
							for(int i=0; i<mediaLen; i++)
							{
								AMFPacket packet = (AMFPacket)pendingPacketList.get(i);
								if (packet.getType() == 9)
								{
									videoCount++;
									if (videoCount > 2)
										break;
								}
							}						
							
							if (videoCount > 2)
								return totalLen;
						}
					}
				}
				
				// For live play, the start index comes from the last sequence sent, found by
				// offset from the batch's first sequence. Example: lastSeq 105 and first seq 100
				// give index 6. A gap (lastSeq 90) gives -9, which is clamped to 0. An index past
				// the end means nothing is new.
				long trimmedSeq = firstPacket.getSeq();
				
				if (isLive)
				{
					if (lastSeq == -1)
						startMediaIdx = 0;
					else
						startMediaIdx = (int)((lastSeq - trimmedSeq)+1);
		
					if (startMediaIdx < 0)
						startMediaIdx = 0;
	
					if (startMediaIdx >= mediaLen)
					{
						return totalLen;
					}
				}
		
				if (!bufferEmptyOnce || waitForBufferFill)
				{
					// The instant-on search scans backward from the newest audio or video packet,
					// whose timecode becomes the reference. Example: video at 1000, audio at 1020
					// and video at 1040 in slots 0 to 2. The reference is 1040, and slot 1 sits 20
					// ms earlier, which is more than initialBufferTime (0). So sending starts at
					// slot 1 and trackerBufferTime becomes 20.
					if (instantOn && sendFirstKeyFrame)
					{
						long makeInitialFrameTc = -1;
						long initialBufferTime = 0L;
						boolean foundInitialFrame = false;
						int checkFrame = mediaLen - 1;
						startMediaIdx = -1;
						trackerBufferTime = 0L;
						while (checkFrame >= 0 && !foundInitialFrame)
						{
							AMFPacket packet = (AMFPacket)pendingPacketList.get(checkFrame);
							int type = packet.getType();
							if (type == 9 || type == 8)
							{							
								long tc = packet.getAbsTimecode();
								long seq = packet.getSeq();
								if (makeInitialFrameTc == -1)
								{
									makeInitialFrameTc = tc;
								}
								else
								{
									if (startMediaIdx == -1)
										trackerBufferTime = makeInitialFrameTc-tc;
									
									if (startMediaIdx == -1)
									{
										// With a target sequence set, the search stops at the
										// first packet, scanning backward, whose sequence is at
										// least the target; time distance is then ignored.
										if (rtpTargetAudioPacketSeq >= 0)
										{
											if (seq >= rtpTargetAudioPacketSeq)
												startMediaIdx = checkFrame;
										}
										else if ((makeInitialFrameTc-tc) > initialBufferTime)
											startMediaIdx = checkFrame;
									}
								}
								
								// Each key frame passed is kept, so after the scan this holds the
								// lowest-indexed key frame seen. It is sent as the first key frame
								// below.
								if (type == 9 && FLVUtils.isVideoKeyFrame(packet))
									lastVideoIdrPacket = packet;
								
								if (startMediaIdx != -1)
									foundInitialFrame = true;
							}
							checkFrame--;
						}
						if (startMediaIdx < 0)
							startMediaIdx = 0;
					}
				}
				
				if (isLive)
				{
					// A gap is only checked when sending would begin at slot 0; then the first
					// packet must directly follow the last one sent.
					if (startMediaIdx == 0 && mediaLen > 0 && lastSeq != -1)
					{
						AMFPacket amfPacket = (AMFPacket)pendingPacketList.get(startMediaIdx);
						if (amfPacket.getSeq() != lastSeq + 1)
						{
							// we skipped a packet, request a key frame so we have a fresh start
							waitForKeyFrame = true;
						}
					}
				}
				
				if (isInterleaved)
				{
					// Only interleaved sessions report through the write listener how much of the
					// last response has been sent, which is what the lag estimate needs.
					RTPResponseTracker lastTracker = rtpWriteListener.getLastTracker();
					LiveTracker tracker = (LiveTracker)(lastTracker==null?null:lastTracker.getInfo(liveTagKey));
					if (tracker != null && lastSentLiveTracker != null)
					{		
						// Trackers older than the one recorded when the first key frame went out
						// are ignored.
						if (tracker.trackerSeq >= trackerStartSeq)
						{
							long rtspSent = lastTracker.getSent();
							long rtspTotal = lastTracker.getSize();
							// Estimates the timecode the client has received by scaling the
							// tracker's time span by the fraction of bytes sent. Example: firstTC
							// 1000, lastTC 2000, 300 of 1200 bytes sent gives 1250.
							liveTc = tracker.firstTC + (tracker.lastTC-tracker.firstTC)*rtspSent/rtspTotal;
							// The lag is the newest timecode sent minus the estimate, less the
							// instant-on buffer. Example: 4000 - 1250 - 250 = 2500, which is then
							// compared with each drop threshold.
							tcOffset = lastSentLiveTracker.lastTC - liveTc - trackerBufferTime;
							// Past the audio threshold, bufferEmpty makes the send loop skip audio
							// packets in this batch.
							if (tcOffset > behindDropAudio)
								bufferEmpty = true;
							if (tcOffset > behindDropKFrames)
								tcFilter = 0;
							else if (tcOffset > behindDropPFrames)
								tcFilter = 1;
							else if (tcOffset > behindDropDFrames)
								tcFilter = 3;
							if (lastTCFilter != tcFilter)
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence("", 94 - 16)+liveTagKey+Base64.subSequence("", 43 + 99)+lastTCFilter+""+tcFilter+Base64.subSequence("", 489 / 109)+tcOffset+FileChunk.substring(56 - 17, "")+lastSentLiveTracker.lastTC+Base64.subSequence("", 41 * 7)+tracker.lastTC+Base64.subSequence("", 61 * 63)+trackerBufferTime+Base64.subSequence("", 60 - -60)+lastTC);
							lastTCFilter = tcFilter;
							// With throttling disabled, all video is still sent, but the computed
							// level is kept in lastTCFilter for the change log.
							if (disableLowBandwidthThrottling)
								tcFilter = 7;
						}
					}
				}
				lastTCOffset = tcOffset;
				
				// values below -1 ask for a reduced video frame rate
				int rtspEffectiveFPS = stream.getParent().getReceiveVideoFPS();
				// -2 lowers full video to level 3, and -3 lowers level 7 or 3 to level 1 and waits
				// for a key frame. A stricter level from the lag check is left as it is.
				if (rtspEffectiveFPS < -1)
				{
					if (rtspEffectiveFPS == -2)
					{
						if (tcFilter == 7)
							tcFilter = 3;
					}
					else if (rtspEffectiveFPS == -3)
					{
						if (tcFilter == 7 || tcFilter == 3)
						{
							tcFilter = 1;
							waitForKeyFrame = true;
						}
					}
				}
				
				tmpPacketList = pendingPacketList;
			}
			catch (Exception e)
			{
				// Any failure during setup is logged, and tmpPacketList stays null, so nothing is
				// sent.
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(Base64.subSequence("", 109 - 82)+e.toString());
			}
		}	

		if (tmpPacketList == null)
			return totalLen;
		
		long lastPacketSeq = -1;
		
		boolean doExit = false;
		int writePacketIdx = startMediaIdx;
		// Each pass sends one packet under the lock and releases it, so other threads can request
		// a reset between packets. The loop ends when the batch is used up, when playLen is
		// reached, or when a reset is pending.
		while (!doExit)
		{
			doExit = true;
			synchronized(lock)
			{				
				if (!rtpStream.isResetPlayStream())
				{
					if (writePacketIdx < mediaLen)
					{					
						AMFPacket amfPacket = (AMFPacket)pendingPacketList.get(writePacketIdx);

						// When video reception is switched back on, sending waits for a key frame
						// so the decoder gets a complete picture.
						if (lastReceiveVideo != stream.getParent().isReceiveVideo() && stream.getParent().isReceiveVideo())
							waitForKeyFrame = true;

						int packetType = amfPacket.getType();

						boolean isPacketsSent = false;
						int frameType = 0;
						long tc = 0;
						long seq = 0;
						boolean sendPacket = true;
						
						switch (packetType)
						{
						case 9:
							if (!stream.getParent().isReceiveVideo())
								break;
							
							frameType = amfPacket.getFirstByte();
							// Level 7 sends every video frame; lower levels leave the choice to
							// testVideoFrame using the frame's first byte.
							sendPacket = tcFilter==7;
							if (!sendPacket)
								sendPacket = testVideoFrame(tcFilter, frameType);
								
							if (sendPacket)
							{
								if (waitForKeyFrame)
								{
									if (!FLVUtils.isVideoKeyFrame(amfPacket))
										break;

									WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.substring(107 + 117, "")); 
									waitForKeyFrame = false;
								}
								
								tc = amfPacket.getAbsTimecode();
								lastTC = tc;
								lastVideoTC = tc;
															
								// Sent video adds to counters 2 and 3; filtered video adds to
								// counters 6 and 7 and reaches no packetizer.
								counters[2] += amfPacket.getSize();
								counters[3]++;
								isPacketsSent = true;
							}
							else
							{
								counters[6] += amfPacket.getSize();
								counters[7]++;
							}
							break;
						case 8:
							// Audio is dropped when the client doesn't take audio or when the lag
							// passed the audio threshold.
							if (stream.getParent().isReceiveAudio() && !bufferEmpty )
							{
								tc = amfPacket.getAbsTimecode();
								lastTC = tc;
								lastAudioTC = tc;
								
								counters[0] += amfPacket.getSize();
								counters[1]++;
								isPacketsSent = true;
							}
							break;
						// Data packets update the timecodes and counters 4 and 5 but are not
						// handed to either packetizer.
						case 15:
						case 18:
							tc = amfPacket.getAbsTimecode();
							lastTC = tc;
							lastDataTC = tc;
							
							counters[4] += amfPacket.getSize();
							counters[5]++;
							isPacketsSent = true;
							break;
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.subSequence("", -31 - -15)+amfPacket.getType());
							break;
						}
						
						if (isPacketsSent)
						{			
							// The first packet actually sent marks play as started and arms the
							// play-stop notice.
							if (!this.sentPlayStart)
							{
								if (sendPlayStop)
									sendPlayStop = false;
								
								sentPlayStart = true;
								sendPlayStop = true;
							}
				
							// The tracker covers the timecode span of this batch; it is stored
							// with the pending response when the loop ends.
							if (isInterleaved)
							{
								if (liveTracker == null)
								{
									liveTracker = new LiveTracker();
									liveTracker.firstTC = tc;
								}							
								liveTracker.lastTC = tc;
							}
							
							// On the first packet sent, the live codec config goes out ahead of
							// the chosen key frame, and the key frame is counted as video.
							// trackerStartSeq is set so that lag estimates ignore trackers from
							// before this point.
							if (sendFirstKeyFrame)
							{
								if (isLive && lastVideoIdrPacket == null)
									lastVideoIdrPacket = getLastKeyFrame(targetStream);
								
								if (!stream.getParent().isReceiveVideo())
									lastVideoIdrPacket = null;
								if (lastVideoIdrPacket != null)
								{						
									if (sendFirstVideoFrame)
									{
										if (isLive)
										{
											AMFPacket videoCodecConfig = targetStream.getVideoCodecConfigPacket(lastVideoIdrPacket.getAbsTimecode());									
											if (videoCodecConfig != null && videoPacketizer != null)
												totalLen += videoPacketizer.handleAMFPacket(outStream, targetStream, videoTrack, videoCodecConfig, tc);
										}
										sendFirstVideoFrame = false;
									}
									
									counters[2] += lastVideoIdrPacket.getSize();
									counters[3]++;
								}
								
								if (isInterleaved)
									trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;
							}
							else if (lastReceiveAudio != stream.getParent().isReceiveAudio())
							{
								AMFPacket audioPacket = new AMFPacket(8, isLive?targetStream.getSrc():0,0);
								if (audioPacket != null)
								{
									counters[0] += 0;
									counters[1]++;
								}							
							}
							
							// Sends each track's codec config (live only) just before its first
							// frame, unless the key-frame step above already did so for video.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{					
								if (packetType == 8 && sendFirstAudioFrame)
								{
									AMFPacket audioPacket = new AMFPacket(8, isLive?targetStream.getSrc():0,0);
									if (audioPacket != null)
									{
										counters[0] += 0;
										counters[1]++;
									}							
				
									if (isLive)
									{
										AMFPacket audioCodecConfig = targetStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());																
										if (audioCodecConfig != null && audioPacketizer != null)
										{
											totalLen += audioPacketizer.handleAMFPacket(outStream, targetStream, audioTrack, audioCodecConfig, tc);
										}
									}
									sendFirstAudioFrame = false;
								}
								else if (packetType == 9 && sendFirstVideoFrame)
								{	
									if (isLive)
									{
										AMFPacket videoCodecConfig = targetStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());									
										if (videoCodecConfig != null && videoPacketizer != null)
										{
											totalLen += videoPacketizer.handleAMFPacket(outStream, targetStream, videoTrack, videoCodecConfig, tc);
										}
									}
									sendFirstVideoFrame = false;
								}
							}
							
							// Only audio and video reach the packetizers, and only they advance
							// lastSentTC, which VOD reports back as its position.
							if (packetType == 9)
							{
								if (videoPacketizer != null)
									totalLen += videoPacketizer.handleAMFPacket(outStream, targetStream, videoTrack, amfPacket, tc);
								videoFrameCount++;
								lastSentTC = tc;
							}
							else if (packetType == 8)
							{
								if (audioPacketizer != null)
									totalLen += audioPacketizer.handleAMFPacket(outStream, targetStream, audioTrack, amfPacket, tc);
								audioFrameCount++;
								lastSentTC = tc;
							}
							
							lastReceiveAudio = stream.getParent().isReceiveAudio();
							lastReceiveVideo = stream.getParent().isReceiveVideo();
						}
						lastReceiveAudio = stream.getParent().isReceiveAudio();
						lastReceiveVideo = stream.getParent().isReceiveVideo();

						// The sequence is recorded even for dropped packets, so the next batch
						// resumes after them.
						seq = amfPacket.getSeq();
						lastPacketSeq = seq;
						
						// Once a sent timecode reaches playLen, the stop event is logged and
						// signalled once, and playlistEnd ends this and every later call.
						if (playLen > 0 && tc >= Math.round(playLen))
						{
							if (stream.getParent().isSendPlayStopLogEvent())
							{
								stream.getParent().setSendPlayStopLogEvent(false);
								
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.substring(124 - 39, ""), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}
							this.playlistEnd = true;
						}
						else
						{
							writePacketIdx++;					
							doExit = false;
						}
					}
				}
				
				if (doExit)
				{
					// Levels 0 and 1 drop frames that later ones depend on, so the next batch
					// waits for a key frame.
					if (tcFilter == 0 || tcFilter == 1)
						waitForKeyFrame = true;
					
					if (lastPacketSeq != -1)
						lastSeq = lastPacketSeq;
					
					// Packetizers may hold data back, so each one is flushed once per batch after
					// the loop.
					if (streamTrack != null)
						totalLen += videoPacketizer.flushPackets(outStream, targetStream, streamTrack);
					else
					{
						if (videoPacketizer != null)
							totalLen += videoPacketizer.flushPackets(outStream, targetStream, videoTrack);
						if (audioPacketizer != null)
							totalLen += audioPacketizer.flushPackets(outStream, targetStream, audioTrack);
					}
					
					// VOD stores the last audio or video timecode sent on the stream.
					if (!isLive && lastSentTC >= 0)
						rtpStream.setVODLastTimeTC(lastSentTC);
					
					if (this.isDebugLog)
					{
						long currentTime = System.currentTimeMillis();
						long dt = lastSendTime==-1?0:(currentTime - lastSendTime);			
						lastSendTime = currentTime;
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence("", 35 * 5) + stream.getParent().getClientId() + Base64.subSequence("", 83 + 4)+totalLen+Base64.subSequence("", 6 - -10)+tcFilter+Base64.subSequence("", 39 * 7)+dt + Base64.subSequence("", 52 - 39)+tcOffset);
					}
					
					// The tracker is stored as pending under liveTagKey, so the next batch can
					// read it from the last tracker and estimate the lag.
					if (isInterleaved)
					{
						if (liveTracker != null)
						{
							liveTracker.totalLen = totalLen;
							lastSentLiveTracker = liveTracker;
							rtpWriteListener.getPendingTracker().putInfo(liveTagKey, liveTracker);
						}
					}
					
					return totalLen;
				}
			}
		}
				
		return totalLen;
	}


	public int play(IMediaStream targetStream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		return playAll(targetStream, outStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
	}
	
	/**
	 * Live play looks up the source stream by the parent's name and skips writing if it is
	 * missing; VOD passes a null target and reads from the file.
	 */
	public int play(OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		int totalLen = 0;
		if (!this.stream.getParent().isOpen())
			return totalLen;
		
		RTPStream rtpStream = stream.getParent().getRTPStream();
		IMediaStream rtpSourceStream = null;
		if (rtpStream.isLive())
			rtpSourceStream = stream.getParent().getStreams().getStream(stream.getParent().getName());

		if (!(rtpSourceStream == null && rtpStream.isLive()))
			totalLen = play(rtpSourceStream, outStream, amfAudioObj, amfVideoObj, amfDataObj, counters);

		return totalLen;
	}
}
