/*
 * Watches a media stream's play packet list on each call to monitor(), reading only the packets
 * newer than the last sequence number it saw, and turns what it finds into one integer health
 * code. Each pass tracks the timecodes of audio, video and data packets, flags jumps outside
 * positive and negative tolerances and audio-video drift, then checks startup and idle timeouts
 * measured in wall-clock time. The packet scan, the health decision and the accessors run under
 * one lock object, which getLock() also hands out. reset() returns the monitor to NOTSTARTED and
 * clears its progress and counters, but keeps every timeout and tolerance setting.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Turned on by init() when the class logger has debug enabled; while true, each monitor() pass
	 * logs one summary line at info level.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health codes kept in healthState. NOTSTARTED is the initial and reset value, HEALTHY means
	 * the stream started with no problem found, and every other code names the check that failed
	 * on the latest pass that found a problem.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards the packet scan, health state, counters and settings; getLock() exposes it so callers
	 * can synchronize with the same monitor.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	/**
	 * Once set to a problem code, this stays until a later pass finds a different problem or
	 * reset() runs, because a clean pass only moves NOTSTARTED to HEALTHY.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the newest packet already examined; -1 makes the next pass scan the whole
	 * list from index 0.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecodes of the last audio, video and data packets seen; -1 means none of that
	 * kind yet, which skips the delta checks and selects the startup-timeout path.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock time of the monitor pass that last saw each kind, not the arrival time of the
	 * packet, so the idle timeouts resolve only to the monitor interval.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found any new packet; the stream timeout is measured
	 * from here.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first pass since construction or reset(); the stream, video and audio
	 * startup timeouts are measured from it.
	 */
	protected long firstMonitorTC = -1;
	/**
	 * Wall-clock time of the previous pass, used only to report the interval between passes in the
	 * debug line.
	 */
	protected long lastMonitorTC = -1;
	
	/**
	 * Set as soon as any pass finds a non-empty packet list, and cleared only by reset().
	 */
	protected boolean	isStreamStarted = false;
	
	/**
	 * Running totals since reset() of tolerance breaches, counted whether or not the matching
	 * enable flag is set.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * A value of 0 or less turns this check off, since each timeout test also requires the setting
	 * to be positive.
	 */
	protected int streamMonitorStreamStartTimeout = 20000; // max time (ms) for start stream timeout
	protected int streamMonitorStreamTimeout = 12000; // max time (ms) to monitor for new packets
	
	/**
	 * Default 0 leaves the per-kind startup and idle timeouts off until a setter gives them a
	 * positive value.
	 */
	protected int streamMonitorVideoStartTimeout = 0; // max time (ms) to monitor for video packets to start
	protected int streamMonitorVideoTimeout = 0; // max time (ms) to monitor for new video packets
	protected int streamMonitorAudioStartTimeout = 0; // max time (ms) for to monitor for audio packets to start
	protected int streamMonitorAudioTimeout = 0; // max time (ms) to monitor for new audio packets

	// monitor for a/v timecode tolerances
	protected boolean streamMonitorVideoTCToleranceEnable = false; // enable monitoring
	/**
	 * Compared with the gap between consecutive timecodes of one kind: with 3000, a jump from 1000
	 * to 4500 (gap 3500) is a positive breach.
	 */
	protected int streamMonitorVideoTCPosTolerance = 3000; // ms
	/**
	 * A gap below this flags a backward jump: with -500, going from 1000 to 400 (gap -600) is a
	 * negative breach, while 1000 to 700 (gap -300) is not.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500; // ms
	
	protected boolean streamMonitorAudioTCToleranceEnable = false; // enable monitoring
	protected int streamMonitorAudioTCPosTolerance = 3000; // ms
	protected int streamMonitorAudioTCNegTolerance = -500; // ms
	
	protected boolean streamMonitorDataTCToleranceEnable = false; // enable monitoring
	protected int streamMonitorDataTCPosTolerance = 3000; // ms
	protected int streamMonitorDataTCNegTolerance = -500; // ms

	// monitor for audio/video TC difference
	protected boolean streamMonitorAVSyncToleranceEnable = false; // enable monitoring
	/**
	 * Largest allowed absolute gap between the latest video and audio timecodes; video at 10000
	 * and audio at 8200 differ by 1800 and breach 1500.
	 */
	protected int streamMonitorAVSyncTolerance = 1500; // video-audio tolerance (ms) 
	
	/**
	 * Stores the stream without taking the lock; setStream() is the locked way to swap it later.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * With the stream cleared, later passes read no packets, so a started stream eventually
	 * reaches the stream timeout.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears only the per-packet progress, so the next scan starts at index 0 and the first packet
	 * of each kind has no earlier timecode to compare against.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;

		lastNewPacketsRT = -1;
	}

	/**
	 * Logs the stream context, then restores the starting state under the lock; the next monitor()
	 * pass restarts every startup clock because firstMonitorTC is -1.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class)
				.info(Base64.subSequence("", 29 * 53) + getContextStr() + "");
		
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;

		}
	}

	/**
	 * Falls back to a stored string when no stream is attached, so log lines can still be built
	 * after close().
	 */
	private final String getContextStr()
	{
		return stream == null ? FileChunk.substring(13 * 53, "") : stream.getContextStr();
	}

	/**
	 * One health pass: scans new packets, updates timecode tracking and counters, then picks at
	 * most one problem code by a fixed priority. Any exception is caught and logged, so one bad
	 * pass does not reach the caller.
	 */
	public void monitor()
	{
		long rt = System.currentTimeMillis();
		
		long monitorInterval = 0;
		// On the first pass after construction or reset() lastMonitorTC is -1, so the reported
		// interval stays 0.
		if (lastMonitorTC > 0)
			monitorInterval = rt - lastMonitorTC;

		lastMonitorTC = rt;

		if (firstMonitorTC < 0)
			firstMonitorTC = rt;

		// Sequence range read in this pass, kept only for the debug line; both stay -1 when no new
		// packet is read.
		long firstTmpSeq = -1;
		long lastTmpSeq = -1;

		try
		{

			boolean hasPackets = false;
			boolean hasNewPackets = false;
			boolean videoTCPosOutOfTolerance = false;
			boolean audioTCPosOutOfTolerance = false;
			boolean dataTCPosOutOfTolerance = false;
			boolean videoTCNegOutOfTolerance = false;
			boolean audioTCNegOutOfTolerance = false;
			boolean dataTCNegOutOfTolerance = false;
			boolean avSyncOutOfTolerance = false;

			int packetCount = 0;
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;
			// Hold the gap of the latest breach of each kind in this pass, reported only in the
			// debug line.
			long audioMonitorToleranceViolation = 0;
			long videoMonitorToleranceViolation = 0;
			long dataMonitorToleranceViolation = 0;
			
			synchronized (lock)
			{
			    if (stream != null)
			    {
				    List<AMFPacket> packets = stream.getPlayPackets();
				    if (packets != null)
				    {
					    int packetListSize = packets.size();
					    if (packetListSize > 0)
					    {
					    	hasPackets = true;
					    	
					    	AMFPacket lastPktObj = packets.get(packetListSize - 1);
					    	// Assumes consecutive sequence numbers at the list's end: with 10
					    	// packets, the last at sequence 105 and lastSeq 102, the start is 10 -
					    	// 3 = 7, so indices 7 to 9 (sequences 103 to 105) are read. When
					    	// nothing is new the start equals the size and the loop does not run.
					    	int nStartIndex = lastSeq < 0 ? 0 : (int) (packetListSize - (lastPktObj.getSeq() - lastSeq));
					    	
					    	// A negative start means more packets arrived than the list holds, for
					    	// example lastSeq 80 against 105 in a list of 10 gives -15; the stored
					    	// timecodes are then cleared so the gap check does not compare against
					    	// packets that were never seen.
					    	if (nStartIndex < 0)
					    	{
					    		resetLastTimestamps();
					    		nStartIndex = 0;
					    	}
					    	
					    	for (int i = nStartIndex; i<packetListSize; i++)
					    	{
						    	AMFPacket pktObj = packets.get(i);

					    		// Advanced on every packet, including types the switch ignores, so
					    		// the next pass starts after it.
					    		lastSeq = pktObj.getSeq();	    		
					    		packetCount++;

					    		int type = pktObj.getType();
					    		
					    		long tc = pktObj.getAbsTimecode();

					    		if (firstTmpSeq<0)
					    			firstTmpSeq = lastSeq;
					    		
					    		lastTmpSeq = lastSeq;

							    switch (type)
							    {
							    	// Both breach tests run only after an earlier audio timecode
							    	// exists; the positive test comes first, so one gap is never
							    	// counted as both.
							    	case 8: // audio
							    	{
							    		if (lastAudioTC >= 0)
							    		{
								    		if (tc - lastAudioTC > streamMonitorAudioTCPosTolerance)
								    		{
								    			audioTCPosOutOfTolerance = true;
								    			audioMonitorToleranceViolation = tc - lastAudioTC;
								    			audioOutOfToleranceCount++;
								    			
								    		}
								    		else if (tc - lastAudioTC < streamMonitorAudioTCNegTolerance)
								    		{
								    			audioTCNegOutOfTolerance = true;
								    			audioMonitorToleranceViolation = tc - lastAudioTC;
								    			audioOutOfToleranceCount++;
								    		}
							    		}

							    		// Updated after the comparison, so each packet is measured
							    		// against the one just before it of the same kind.
							    		lastAudioTC = tc;
							    		lastAudioRT = rt;
							    		audioPacketCount++;

							    		break;
							    	}
							    	// Video follows the same rules as audio, with its own
							    	// tolerances and tracking fields.
							    	case 9: // video
							    	{

							    		if (lastVideoTC >= 0)
							    		{
								    		if (tc - lastVideoTC > streamMonitorVideoTCPosTolerance)
								    		{
								    			videoTCPosOutOfTolerance = true;
								    			videoMonitorToleranceViolation = tc - lastVideoTC;
								    			videoOutOfToleranceCount++;
								    		}
								    		else if (tc - lastVideoTC < streamMonitorVideoTCNegTolerance)
								    		{
								    			videoTCNegOutOfTolerance = true;
								    			videoMonitorToleranceViolation = tc - lastVideoTC;
								    			videoOutOfToleranceCount++;
								    		}
							    		}

							    		lastVideoTC = tc;
							    		lastVideoRT = rt;
							    		videoPacketCount++;

							    		break;
							    	}
							    	// Both data types share one set of timecode fields and
							    	// tolerances.
							    	case 15: // data (AMF3)
							    	case 18: // data
							    	{
							    		if (lastDataTC >= 0)
							    		{
								    		if (tc - lastDataTC > streamMonitorDataTCPosTolerance)
								    		{
								    			dataTCPosOutOfTolerance = true;
								    			dataMonitorToleranceViolation = tc - lastDataTC;
								    			dataOutOfToleranceCount++;
								    			
								    		}
								    		else if (tc - lastDataTC < streamMonitorDataTCNegTolerance)
								    		{
								    			dataTCNegOutOfTolerance = true;
								    			dataMonitorToleranceViolation = tc - lastDataTC;
								    			dataOutOfToleranceCount++;
								    			
								    		}
							    		}

							    		lastDataTC = tc;
							    		lastDataRT = rt;
							    		dataPacketCount++;

							    		break;
							    	}
							    }
							    	
					    		// Rechecked after each audio or video packet once both kinds have
					    		// been seen, so one pass can add several to the drift count.
					    		if (lastVideoTC >= 0 && lastAudioTC >= 0 && (type == 9 || type == 8))
					    		{
						    		if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
						    		{
						    			avSyncOutOfTolerance = true;
						    			avSyncOutOfToleranceCount++;
						    		}
					    		}
					    	}
					    	
					    	// False when the list held only packets already examined, which lets
					    	// the stream timeout run.
					    	hasNewPackets = packetCount > 0;
					    }
				    }
			    }

			    // -1 means no problem found in this pass; each check below runs only while it is
			    // still -1, which sets the priority.
			    int newHealthState = -1;
			    
			    if (!isStreamStarted)
			    {
			    	// Any packet in the list counts as a start, even one not new in this pass.
			    	if (hasPackets)
			    	{
			    		isStreamStarted = true;
			    	}
			    	else if ((rt - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
			    	{
				    	// Example: with the 20000 default and the first pass at 0, the first empty
				    	// pass after 20000 ms reports a startup timeout.
				    	newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
			    	}
			    }
			    
			    if (isStreamStarted && newHealthState < 0)
			    {
				    // see if new packets are being received
			    	if (hasNewPackets)
			    	{
			    		// Refreshed on every pass with new packets, so the 12000 default fires
			    		// only after more than 12 s of passes with none.
			    		lastNewPacketsRT = rt;
			    	}
			    	else if ((rt - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
			    	{
				    	newHealthState = MONITORSTATE_STREAMTIMEOUT;
			    	}
			    	
			    	// monitor video packet interval
			    	if (newHealthState < 0)
			    	{
				    	// Before any video, a positive video start timeout is measured from the
				    	// first pass; after it, the idle timeout needs both no video in this pass
				    	// and a long enough gap since the last pass that saw video.
				    	if (lastVideoTC < 0)
				    	{
				    		if (streamMonitorVideoStartTimeout > 0 && (rt - firstMonitorTC) > streamMonitorVideoStartTimeout)
				    		{
				    			newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;		
				    		}
				    	}
				    	else if (videoPacketCount <= 0 && streamMonitorVideoTimeout > 0 && (rt - lastVideoRT) > streamMonitorVideoTimeout)
				    	{
			    			// Audio is checked only when video gave no problem, so a video timeout
			    			// hides an audio one in the same pass.
			    			newHealthState = MONITORSTATE_VIDEOTIMEOUT;	    			
				    	}

				    	if (newHealthState < 0)
				    	{
					    	// Same startup and idle logic as video, using the audio settings and
					    	// tracking fields.
					    	if (lastAudioTC < 0)
					    	{
					    		if (streamMonitorAudioStartTimeout > 0 && (rt - firstMonitorTC) > streamMonitorAudioStartTimeout)
					    			newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
					    	}
					    	else if (audioPacketCount <= 0 && streamMonitorAudioTimeout > 0 && (rt - lastAudioRT) > streamMonitorAudioTimeout)
					    	{
			    				newHealthState = MONITORSTATE_AUDIOTIMEOUT;
					    	}

					    	// The tolerance checks run in turn and each enabled hit overwrites the
					    	// one before, so AV sync beats data, data beats audio and audio beats
					    	// video; within one kind a negative breach beats a positive one.
					    	if (newHealthState < 0)
					    	{
					    		// monitor a/v tc delta
						    	if (streamMonitorVideoTCToleranceEnable)
						    	{
						    		// The flags record breaches from this pass only, so an earlier
						    		// breach does not set a state here.
						    		if (videoTCNegOutOfTolerance)
						    		{
						    			newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
						    		}
						    		else if (videoTCPosOutOfTolerance)
						    		{
						    			newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
						    		}
						    	}

								if (streamMonitorAudioTCToleranceEnable)
								{
						    		if (audioTCNegOutOfTolerance)
						    		{
						    			newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
						    		}
						    		else if (audioTCPosOutOfTolerance)
						    		{
						    			newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
						    		}								
								}

						    	if (streamMonitorDataTCToleranceEnable)
						    	{
						    		if (dataTCNegOutOfTolerance)
						    		{
						    			newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
						    		}
						    		else if (dataTCPosOutOfTolerance)
						    		{
						    			newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
						    		}
						    	}
						    	
						    	// Needs both the enable flag and a drift seen in this pass; the
						    	// drift count itself grows regardless of the flag.
						    	if (streamMonitorAVSyncToleranceEnable && avSyncOutOfTolerance)
						    		newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
					    	}
				    	}
			    	}
			    }

			    // A problem overwrites the stored state; a clean pass leaves any earlier problem
			    // code in place.
			    if (newHealthState >= 0)
			    {
			    	healthState = newHealthState;
			    }
			    else
			    {
			    	// The only move into HEALTHY, taken the first clean pass after the stream has
			    	// started.
			    	if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
			    		healthState = MONITORSTATE_HEALTHY;
			    }
			    
			    // Built only when debug logging was on at init(), and logged while the lock is
			    // still held.
			    if (debugLog)
			    {
			    	StringBuffer sb = new StringBuffer();
    
			    	sb.append(FileChunk.substring(120 - 25, "") + getContextStr() + FileChunk.substring(17 * 33, ""));

			    	sb.append(Base64.subSequence("", 5 + 118) + monitorInterval);

			    	// Shows the first and last sequence read in this pass and the stored lastSeq.
			    	sb.append(FileChunk.substring(182 / 51, "") + firstTmpSeq + "" + lastTmpSeq + "" + lastSeq);

			    	sb.append(FileChunk.substring(11 * 19, "") + healthState);

			    	sb.append(FileChunk.substring(603 / 155, "") + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
		    	
			    	sb.append(Base64.subSequence("", 1 - 12) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioMonitorToleranceViolation);
			    	sb.append(Base64.subSequence("", 211 / 53) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoMonitorToleranceViolation);
			    	sb.append(FileChunk.substring(-65 - -2, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataMonitorToleranceViolation);
			    	sb.append(Base64.subSequence("", 54 + 45) + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
			    	
			    	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
			    }
			}
		}
		catch (Exception e)
		{
			// Catches anything thrown while scanning or logging; the synchronized block has
			// already released the lock and the state keeps whatever was set before the exception.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class)
					.error(Base64.subSequence("", 62 - 51) + e.toString());
		}
	}
	
	/**
	 * Read under the lock so it never sees a value halfway through a pass.
	 */
	public int getHealthState()
	{
    	synchronized (lock)
    	{
    		return healthState;
    	}
	}
	
	/**
	 * Static lookup from a health code to its display name, for use in logs or reports.
	 */
	public static String healthStateToName(int healthState)
	{
		// Returned for any code outside the defined constants.
		String stateName = FileChunk.substring(23 * 41, "");
		switch (healthState)
		{
			case MONITORSTATE_HEALTHY:
				stateName = FileChunk.substring(-54 - -8, "");
				break;
			case MONITORSTATE_NOTSTARTED:
				stateName = Base64.subSequence("", -65 - -52);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				stateName = Base64.subSequence("", 96 + 47);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				stateName = Base64.subSequence("", 58 - -7);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				stateName = FileChunk.substring(17 * 41, "");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				stateName = FileChunk.substring(-33 - -5, "");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				stateName = Base64.subSequence("", -60 - -16);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				stateName = FileChunk.substring(39 - -44, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				stateName = Base64.subSequence("", 32 - 18);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				stateName = Base64.subSequence("", 202 / 44);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				stateName = Base64.subSequence("", 47 * 29);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				stateName = FileChunk.substring(87 - 23, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				stateName = FileChunk.substring(-49 - 49, "");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				stateName = FileChunk.substring(-20 - 12, "");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				stateName = FileChunk.substring(23 * 63, "");
				break;
		}

		return stateName;
	}

	public int getStreamMonitorStreamStartTimeout()
	{
    	synchronized (lock)
    	{
    		return streamMonitorStreamStartTimeout;
    	}
	}

	/**
	 * Read on each pass, so a change takes effect on the next monitor() call; 0 or less turns the
	 * startup check off.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
    	synchronized (lock)
    	{
    		this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
    	}
	}

	public int getStreamMonitorStreamTimeout()
	{
    	synchronized (lock)
    	{
    		return streamMonitorStreamTimeout;
    	}
	}

	/**
	 * 0 or less turns the stream idle check off.
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
    	synchronized (lock)
    	{
    		this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
    	}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	/**
	 * Only decides whether video breaches can set the health code; the video breach count grows
	 * either way.
	 */
	public void setStreamMonitorVideoTCToleranceEnable(
			boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Compared as gap greater than this value, so raising it lets larger forward jumps pass.
	 */
	public void setStreamMonitorVideoTCPosTolerance(
			int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Compared as gap less than this value, so -500 allows backward steps of up to 500 ms.
	 */
	public void setStreamMonitorVideoTCNegTolerance(
			int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	/**
	 * Same gating as the video flag, applied to audio breaches.
	 */
	public void setStreamMonitorAudioTCToleranceEnable(
			boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(
			int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(
			int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	/**
	 * Same gating as the video flag, applied to the shared data timecode checks.
	 */
	public void setStreamMonitorDataTCToleranceEnable(
			boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(
			int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(
			int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	/**
	 * Drift is still measured and counted while this is false; only the health code ignores it.
	 */
	public void setStreamMonitorAVSyncToleranceEnable(
			boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared against the absolute gap, so the sign of the drift does not matter.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * A wall-clock time in milliseconds despite the name, or -1 before the first pass since
	 * reset().
	 */
	public long getFirstMonitorTC()
	{
    	synchronized (lock)
    	{
    		return firstMonitorTC;
    	}
	}
	
	/**
	 * These four counts hold totals since the last reset(), not the last pass.
	 */
	public int getAudioOutOfToleranceCount()
	{
    	synchronized (lock)
    	{
    		return audioOutOfToleranceCount;
    	}		
	}
	
	public int getVideoOutOfToleranceCount()
	{
    	synchronized (lock)
    	{
    		return videoOutOfToleranceCount;
    	}		
	}
	
	public int getDataOutOfToleranceCount()
	{
    	synchronized (lock)
    	{
    		return dataOutOfToleranceCount;
    	}		
	}
	
	public int getAvSyncOutOfToleranceCount()
	{
    	synchronized (lock)
    	{
    		return avSyncOutOfToleranceCount;
    	}		
	}
	
	/**
	 * Unlike init(), swaps the stream under the lock, so it cannot change in the middle of a
	 * packet scan.
	 */
	public void setStream(IMediaStream stream)
	{
    	synchronized (lock)
    	{
    		this.stream = stream;
    	}		
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * 0 or less turns this off; otherwise it is measured from the first pass and applies only
	 * until the first video packet.
	 */
	public void setStreamMonitorVideoStartTimeout(
			int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Applies only after video has been seen and needs a whole pass with no video before the gap
	 * is tested.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Audio counterpart of the video start timeout, checked only when video gave no problem.
	 */
	public void setStreamMonitorAudioStartTimeout(
			int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Audio counterpart of the video idle timeout, with the same 0 meaning off.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}

}
