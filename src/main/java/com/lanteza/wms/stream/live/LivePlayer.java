/*
 * Streams the packets of a live media stream to one client connection, and controls where playback
 * starts, how far behind the client may fall and how it hands over to another stream. `play` sends
 * one of two ways: when `playLen` is 0 it uses `playKeyFrame`, which sends a single key frame and
 * then stops; otherwise it uses `playAll`, which calls `playAllInternal` for the stream it is
 * playing and, once a pending switch has found its hand-over point, calls it again for the new
 * stream. Each call resumes from `lastSeq`, sends through `packetOutput` and records a
 * `LiveTracker` on the client's write listener. Later calls read that tracker back to estimate how
 * far behind the client is, and drop frames to match. The `reset*` and `close` methods clear this
 * per-session state under the shared lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * When false, `isBurstCapable` is never re-evaluated and keeps its initial false, so no burst
	 * start or end markers are written.
	 */
	private boolean burstEnabled = true;
	
	/**
	 * Records one batch of packets sent by a single `playAllInternal` call; `firstTC` and `lastTC`
	 * are absolute timecodes of the first and last packets sent in that batch. Being an inner
	 * class, its constructor increments the enclosing player's `trackerSeqSource`, so sequence
	 * numbers rise per player.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker() {
			trackerSeq = ++trackerSeqSource;
		}
	}
	/**
	 * Source of `LiveTracker.trackerSeq`; it is only read and incremented by the `LiveTracker`
	 * constructor.
	 */
	protected long trackerSeqSource = 0;
	
	/**
	 * Guards the send and reset state; `playKeyFrame`, `playAllInternal`, `close` and
	 * `resetInternal` all synchronize on whatever object is installed here, so `setLock` lets a
	 * caller share this monitor with other code.
	 */
	protected Object lock = new Object();
	
    protected IMediaStreamPlay stream = null;
    protected byte[] workBuffer = null;
    protected boolean isDebugLog = false;
    /**
     * Sequence number of the last packet consumed from the play buffer, whether it was sent or
     * dropped; -1 means start from the beginning of the buffer.
     */
    protected long lastSeq = -1;
    protected long lastAudioTC = -1;
    protected long lastVideoTC = -1;
    protected long lastDataTC = -1;
    protected long lastTC = -1;
    /**
     * Absolute timecode that maps to 0 on the wire; it is set by the first audio, video or data
     * packet of a session and stays -1 until then.
     */
    protected long firstPacketTC = -1;
    protected boolean isEnhancedSeekCapable = false;
    protected boolean isBurstCapable = false;
    /**
     * True until the first packet of a session goes out; while true, the session start path sends
     * metadata, codec config and a starting key frame ahead of that packet.
     */
    protected boolean sendFirstKeyFrame = true;
    /**
     * True until the client capability checks have run once for the session; `resetInternal` sets
     * it again.
     */
    protected boolean checkStreamProperties = true;
    protected boolean sendFirstVideoFrame = true;
    protected boolean sendFirstAudioFrame = true;
    protected boolean sentPlayStart = false;
    protected boolean sendPlayStop = false;
    protected boolean sendPlaySwitch = false;
    protected long lastSendTime = -1;
    /**
     * While true, video packets are dropped until a key frame arrives, because inter frames cannot
     * be decoded without the frame they depend on.
     */
    protected boolean waitForKeyFrame = true;
    protected long lastTCOffset = 0;
    /**
     * Throttling filter used in the last pass, compared against the new one so that a change can
     * be logged; `getLastVideoFilter` exposes it.
     */
    protected int lastTCFilter = FILTER_ALL;
    /**
     * Tracker from this player's most recent send pass, whose `lastTC` is the newest timecode
     * handed to the connection.
     */
    protected LiveTracker lastSentLiveTracker = null;
    protected long trackerBufferTime = 0;
    /**
     * `trackerSeq` of the tracker created at session start; trackers read back with a lower
     * sequence belong to earlier sessions and are ignored.
     */
    protected long trackerStartSeq = -1;
    protected boolean sendStreamNotFound = true;
    /**
     * Holds back the first send until the buffer covers the smaller of the client buffer time and
     * `maximumLiveLatency`.
     */
    protected boolean waitForBufferFill = true;
    protected boolean waitForBufferKeyFrame = false;
    /**
     * Wall-clock time in milliseconds of the first buffer-fill check, used to end the wait after
     * the minimum buffer time has passed; -1 means not started.
     */
    protected long waitForBufferFillStarTime = -1;

    // 8 seconds default max bufer for delivering packets to client
    protected int maximumLiveLatency = 8000;
    
    /**
     * When true, the `behind` estimate is still computed but no frames or audio are dropped for
     * it.
     */
    protected boolean disableLowBandwidthThrottling = false;
    /**
     * Enables the backward search that starts a new session near the live edge instead of at the
     * oldest buffered packet.
     */
    protected boolean instantOn = false;
    protected int instantOnBufferTime = 0; 	// ms
    /**
     * How far behind, in milliseconds, the client may fall before each kind of video frame is
     * dropped: past 500 disposable frames go, past 1500 only key frames remain, past 3000 all
     * video is dropped.
     */
    protected int behindDropDFrames = 500; 	// ms
    protected int behindDropPFrames = 1500; // ms
    protected int behindDropKFrames = 3000; // ms
    
    /**
     * Audio is dropped once the client is this many milliseconds behind; `init` resets it to the
     * configured key frame threshold before reading its own property.
     */
    protected int behindDropAudio = behindDropKFrames; // ms

    /**
     * The receive settings seen when the last packet was sent, compared against the current client
     * settings to detect when audio or video is toggled during a session.
     */
    protected boolean lastReceiveAudio = true;
    protected boolean lastReceiveVideo = true;
    protected int lastReceiveVideoFPS = -1;
    
    /**
     * `setName` fills these in; `playLen` selects the send mode in `play`, and a positive value is
     * also the relative timecode at which `playAllInternal` ends the session.
     */
    protected double playStart = 0;
    protected double playLen = -1;	// 0=I frame
    protected int playTransition = 0;
    
    /**
     * Once true, `playKeyFrame` and `playAllInternal` return 0 immediately until a reset clears
     * it.
     */
    protected boolean playlistEnd = false;
    /**
     * Set when the play buffer is found empty; after that the `instantOn` search runs only if
     * `waitForBufferFill` is on.
     */
    protected boolean bufferEmptyOnce = false;
        
	/**
	 * `switchName` publishes a pending switch here; `playAllInternal` reads it once per call and
	 * `playAll` clears it after the switch completes.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, the first packet still goes out at 0, but `firstPacketTC` becomes 0, so every
	 * later packet carries its absolute timecode.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	// reference writes are used while the average packet size is at least referenceWritePacketSizeThreshold
	protected int packetsSent = 0;
	/**
	 * Value of `packetsSent` when the current play call began; while the two are equal no packet
	 * has been written yet in this call.
	 */
	protected int startPacketsSent = 0;
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight audio or video packet sizes, indexed by `avgPacketSizeCount` modulo
	 * 8, while `avgPacketSizeTotal` holds their running sum.
	 */
	protected int[] avgPacketSizes = new int[8];	// ring of recent packet sizes
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
		
	public LivePlayer(IMediaStreamPlay stream)
	{
		// Keeps the play handle; all parent-stream lookups go through `this.stream.getParent()`,
		// not through the stream passed to each call.
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lockObject)
	{
		lock = lockObject;
	}
	
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// False when the stream has no client; otherwise the client's version test decides, and
		// callers cache the result in `isEnhancedSeekCapable` for the session.
		boolean ret = false;
		IClient client = stream.getClient();
		if (client != null)
			ret = client.testFlashVersion(new int[]{})>=0;
		return ret;
	}

	protected boolean isBurstCapable(IMediaStream stream)
	{
		// Same client test as `isEnhancedSeekCapable`; callers evaluate it only when
		// `burstEnabled` is set.
		boolean ret = false;
		IClient client = stream.getClient();
		if (client != null)
			ret = client.testFlashVersion(new int[]{})>=0;
		return ret;
	}

	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		// Writes the stream's burst-start bytes only for burst-capable clients; any exception from
		// the write is caught and ignored, so the packet writes that follow still run.
		if (isBurstCapable)
		{
			byte[] startStopBurst = stream.getBurstStartStop(true);
			try
			{
				outputStream.write(startStopBurst);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		// Counterpart to `sendBurstStart`; callers invoke it at the end of a play call only if at
		// least one packet went out.
		if (isBurstCapable)
		{
			byte[] startStopBurst = stream.getBurstStartStop(false);
			try
			{
				outputStream.write(startStopBurst);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	protected int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket amfPacket, long timecode, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		// if enabled, wrap sendPacket in burst start/stop 
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, stream);
		
		packetsSent++;
		// The current `referenceWrite` mode, recalculated from average packet size at the end of
		// each `playAllInternal` pass, is passed on to every write.
		return StreamUtils.packetOutput(outputStream, stream, amfPacket, timecode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	protected int doSwitch(IMediaStream switchStream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters, long timecode, byte frameType, AMFPacket preChangePacket, AMFPacket postChangePacket, AMFPacket changePacket)
	{
		// Writes a switch sequence on the new stream: an empty audio packet, an end packet for AVC
		// video, play status and play start, and then the change packets. The running total `rc`
		// adds up what each write returns, and `counters` grows by index (0/1 audio bytes and
		// count, 2/3 video).
		int rc = 0;
		
		// Casts the switch stream's client to `Client` for its chunk size, so the work buffer is
		// at least one chunk long before any packet is written.
		int sendChunkSize = ((Client)switchStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		AMFPacket emptyAudioPacket = new AMFPacket(8, switchStream.getSrc(), 0);
		if (emptyAudioPacket != null)
		{
			counters[0] += 0;
			counters[1] += 1;
			
			rc += packetOutput(outputStream, switchStream, emptyAudioPacket, timecode, amfAudioObj, workBuffer, sendChunkSize);
			amfAudioObj.setNew(true);
		}
				
		AMFPacket emptyVideoPacket = null;
		// A low nibble of 7 in the FLV frame byte marks AVC (H.264) video, the only codec that
		// gets an end packet.
		if (((int)frameType&0x0F) == 7)
		{
			emptyVideoPacket = new AMFPacket(9, switchStream.getSrc(), 5);
			if (emptyVideoPacket != null)
			{
				byte[] buff = new byte[5];
				// The first byte is key frame type 1 (0x10) plus the codec id; byte 2 is the AVC
				// end-of-sequence packet type, and the remaining three zero bytes are the
				// composition time.
				buff[0] = (byte)(0x10+(byte)((int)frameType&0x0F));
				buff[1] = 2;
				buff[2] = 0;
				buff[3] = 0;
				buff[4] = 0;
				emptyVideoPacket.addData(buff, 0, buff.length);
			}
		}

		if (emptyVideoPacket != null)
		{
			counters[2] += emptyVideoPacket.getSize();
			counters[3] += 1;
			
			rc += packetOutput(outputStream, switchStream, emptyVideoPacket, timecode, amfVideoObj, workBuffer, sendChunkSize);
			amfVideoObj.setNew(true);
		}
		
		// Status and start messages carry the same timecode as the packets around them, and the
		// empty audio packet is sent again after them.
		rc += switchStream.sendPlayStatus(outputStream, timecode, 1, 0.0, 0.0);
		rc += switchStream.sendPlayStart(outputStream, switchStream.getName(), true, true, timecode, null);
				
		if (emptyAudioPacket != null)
		{
			counters[0] += 0;
			counters[1] += 1;
			
			rc += packetOutput(outputStream, switchStream, emptyAudioPacket, timecode, amfAudioObj, workBuffer, sendChunkSize);
			amfAudioObj.setNew(true);
		}
		
		if (preChangePacket != null)
		{
			// Before `preChangePacket`, a type 18 data message carrying a fixed status body is
			// written with the switch timecode.
			ResponseFunction function = new ResponseFunction(switchStream.getClient(), switchStream.getRespAMFDataObj());				
			function.createSeekMessage(Base64.subSequence("", 41 * 25));
			function.setSrc(switchStream.getSrc());
			function.setType(18);			
			function.setTimecode(timecode);
			AMFDataObj status1 = new AMFDataObj();
			status1.put(FileChunk.substring(37 * 33, ""), new AMFDataItem(FileChunk.substring(17 * 55, "")));
			function.addBody(status1);
			rc += function.write(outputStream, true, sendChunkSize);
			rc += packetOutput(outputStream, switchStream, preChangePacket, timecode, amfDataObj, workBuffer, sendChunkSize);
		}
		
		if (changePacket != null)
		{
			byte currentByte = (byte)changePacket.getFirstByte();
			AMFPacket chunkKeyPacket = null;
			// As with the empty video packet above, an AVC end packet is built only when
			// `changePacket` is AVC, and it is written just before `changePacket`.
			if (((int)currentByte&0x0F) == 7)
			{
				chunkKeyPacket = new AMFPacket(9, switchStream.getSrc(), 5);
				if (chunkKeyPacket != null)
				{
					byte[] buff = new byte[5];
					buff[0] = (byte)(0x10+(byte)((int)currentByte&0x0F));
					buff[1] = 2;
					buff[2] = 0;
					buff[3] = 0;
					buff[4] = 0;
					chunkKeyPacket.addData(buff, 0, buff.length);
				}
			}

			// For clients with enhanced seek, the AVC end packet and `changePacket` are wrapped
			// between video command start (0) and end (1) packets.
			if (isEnhancedSeekCapable)
			{
				if (chunkKeyPacket != null)
					rc += packetOutput(outputStream, switchStream, getEnhanceSeekPacket(switchStream, currentByte, true), timecode, amfVideoObj, workBuffer, sendChunkSize);
			}
			
			if (chunkKeyPacket != null)
			{
				counters[2] += chunkKeyPacket.getSize();
				counters[3] += 1;
				rc += packetOutput(outputStream, switchStream, chunkKeyPacket, timecode, amfVideoObj, workBuffer, sendChunkSize);
			}
			
			counters[2] += changePacket.getSize();
			counters[3] += 1;
			rc += packetOutput(outputStream, switchStream, changePacket, timecode, amfVideoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable)
			{
				if (chunkKeyPacket != null)
					rc += packetOutput(outputStream, switchStream, getEnhanceSeekPacket(switchStream, currentByte, false), timecode, amfVideoObj, workBuffer, sendChunkSize);
			}
			
			if (postChangePacket != null)
				rc += packetOutput(outputStream, switchStream, postChangePacket, timecode, amfVideoObj, workBuffer, sendChunkSize);
		}
			
		return rc;
	}

	
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		// Settings come from this player's own parent stream properties, and each one falls back
		// to the field's current value when its property is not set.
		WMSProperties	props = this.stream.getParent().getProperties();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.subSequence("", 73 + 90), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.subSequence("", 49 * 17), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.substring(61 - 44, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.subSequence("", -4 - -12), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.substring(47 + 45, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.substring(45 * 21, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.subSequence("", 13 * 45), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.substring(1005 / 228, ""), behindDropKFrames);
			
			// The audio threshold is first set from the key frame threshold, so a configured key
			// frame threshold also moves the audio threshold unless the audio property overrides
			// it. Example: a key frame value of 5000 and no audio property means audio is dropped
			// past 5000 ms.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.subSequence("", 86 + 22), behindDropAudio);
			
			maximumLiveLatency = props.getPropertyInt(Base64.subSequence("", 57 - 9), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.subSequence("", 47 + 42), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.subSequence("", 5 * 63), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.substring(105 + 82, ""), referenceWrite);
			burstEnabled = props.getPropertyBoolean(Base64.subSequence("", 53 - 48), burstEnabled);
		}
		// The debug flag is captured once here and gates the per-pass debug log in
		// `playAllInternal`.
		this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();	
	}


	protected boolean testVideoFrame(int flag, int currentByte)
	{
		// Takes bits 4 and 5 of the frame byte as the frame type and maps type t to bit 1<<(t-1):
		// key frame 1→1, inter 2→2, disposable 3→4. Example: 0x27 gives type 2 and bit 2, which
		// `FILTER_KEYFRAME` (1) rejects and `FILTER_PFRAME` (3) accepts.
		int tmp = (currentByte & 0x30) >> 4;
		int f = 1;
		f = f << (tmp-1);
		return (f & flag)!=0;
	}
	
	/**
	 * creates the work buffer if it is missing or too small
	 * @param workSize required size of buffer to use
	 */
	protected void checkWorkBuffer(int workSize)
	{
		boolean createBuffer = false;
		
		if (workBuffer==null)
			createBuffer = true;
		else if (workBuffer.length<workSize)
			createBuffer = true;
		
		// The buffer only ever grows, so a smaller request keeps the larger existing array.
		if (createBuffer)
			workBuffer = new byte[workSize];
	}
	
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int currentByte, boolean isStart)
	{
		AMFPacket pkt = new AMFPacket(9, stream.getSrc(), 2);
		byte[] buff = new byte[2];
		// Frame type 5 (0x50) combined with the codec nibble from `currentByte` forms a video
		// command packet.
		buff[0] = (byte)0x50;
		buff[0] = (byte)((int)buff[0]|((int)currentByte&0x0F));
		if (isStart)
			buff[1] = (byte)0x00;	// VIDEO_COMMAND CMD = 0 START
		else
			buff[1] = (byte)0x01;	// VIDEO_COMMAND CMD = 1 END
		pkt.addData(buff, 0, buff.length);
		return pkt;
	}

	protected int playKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		// Sends the latest key frame once, with play start, metadata and codec config, then empty
		// audio and AVC end packets, then play status and stop. After that `playlistEnd` makes
		// every later call return 0.
		int rc = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		// Marks the start of this call for the burst start and end logic in `packetOutput` and at
		// the end of the method.
		startPacketsSent = packetsSent;

		synchronized (lock)
		{
			int sendChunkSize = ((Client)(this.stream.getParent().getClient())).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			// Client capabilities are re-evaluated on every key-frame play call, before any packet
			// is written.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			// only check if there is a possibility of bursting
			if (burstEnabled)
			isBurstCapable = isBurstCapable(this.stream.getParent());
									
			int lastVideoCodec = -1;
			AMFPacket lastKeyFrame = getLastKeyFrame(stream);
			if (lastKeyFrame != null)
			{
				// This local shadows the `lastTC` field, so every message and packet in this path
				// is stamped 0.
				long lastTC = 0;
				lastVideoCodec = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());
				
				// A stop is sent first if a previous play start is still open, so the client never
				// sees two starts without a stop between them.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						rc += this.stream.getParent().sendPlayStop(outputStream, lastTC, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					rc += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), lastTC, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(14 - -2, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence("", 43 * 63), "", 200, this.stream.getParent().getName());
			
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					// start builds all new AMF objects
					amfDataObj.setNew(true);
					amfAudioObj.setNew(true);
					amfVideoObj.setNew(true);
				}
				
				// ** Stream Metadata **
				// ** Video Configuration **
				// ** Key Frame **
				
				// this primes the stream with first I frame
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPackets, lastTC);
						if (metaPackets.size() > 0)
						{
							ResponseFunction function = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());				
							function.createSeekMessage(Base64.subSequence("", 51 * 37));
							function.setSrc(this.stream.getParent().getSrc());
							function.setType(18);			
							function.setTimecode(lastTC);
							AMFDataObj status1 = new AMFDataObj();
							status1.put(Base64.subSequence("", -21 - 2), new AMFDataItem(Base64.subSequence("", 13 * 47)));
							function.addBody(status1);
							rc += function.write(outputStream, true, sendChunkSize);
							
							for(AMFPacket pkt :metaPackets)
							{
								rc += packetOutput(outputStream, this.stream.getParent(), pkt, lastTC, amfDataObj, workBuffer, sendChunkSize);
							}
						}
					}
					
					boolean sendChunkKeyPacket = false;

					if (sendFirstVideoFrame)
					{
						// The codec config is looked up for the key frame's absolute timecode and
						// sent before the key frame, which cannot be decoded without it.
						AMFPacket vcPacket = stream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
						if (vcPacket != null)
							rc += packetOutput(outputStream, this.stream.getParent(), vcPacket, lastTC, amfVideoObj, workBuffer, sendChunkSize);

						sendFirstVideoFrame = false;
						sendChunkKeyPacket = true;
					}

					if (sendChunkKeyPacket && isEnhancedSeekCapable)
						rc += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true), lastTC, amfVideoObj, workBuffer, sendChunkSize);
					
					// The key frame is counted in the video counters (index 2 bytes, 3 packets)
					// before it is written.
					counters[2] += lastKeyFrame.getSize();
					counters[3] += 1;

					rc += packetOutput(outputStream, this.stream.getParent(), lastKeyFrame, lastTC, amfVideoObj, workBuffer, sendChunkSize);
								
					if (sendChunkKeyPacket && isEnhancedSeekCapable)
						rc += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false), lastTC, amfVideoObj, workBuffer, sendChunkSize);
				
					AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (emptyAudioPacket != null)
					{
						counters[0] += 0;
						counters[1] += 1;
							
						rc += packetOutput(outputStream, this.stream.getParent(), emptyAudioPacket, lastTC, amfAudioObj, workBuffer, sendChunkSize);
						amfAudioObj.setNew(true);
					}

					// empty AVC packet for H.264 streams
					if (lastVideoCodec == 7)
					{
						AMFPacket emptyVideoPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (emptyVideoPacket != null)
						{
							// Counts the five-byte AVC end-of-sequence packet; for other codecs no
							// such packet is sent.
							counters[2] += 5;
							counters[3] += 1;

							byte[] buff = new byte[5];
							buff[0] = 0x17;
							buff[1] = 2;
							buff[2] = 0;
							buff[3] = 0;
							buff[4] = 0;
							emptyVideoPacket.addData(buff, 0, buff.length);
						
							rc += packetOutput(outputStream, this.stream.getParent(), emptyVideoPacket, lastTC, amfVideoObj, workBuffer, sendChunkSize);
						}
					}
						
					// The play-stop log event and stop notification fire only once, while the
					// parent's flag is still set.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence("", 47 * 57), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
	
					rc += this.stream.getParent().sendPlayStatus(outputStream, lastTC, 2, 0.0, 0.0);
					rc += this.stream.getParent().sendPlayStop(outputStream, lastTC, this.stream.getParent().getName());
					sendPlayStop = false;

					sendFirstKeyFrame = false;												
				}
				
				// Set whether or not the key frame was sent, so one key-frame play ends the
				// session even when the stream had nothing to send here.
				playlistEnd = true;
			}
		}

		// The burst end is written only if a burst start went out in this call.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return rc;
	}
	

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}


	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		// Scans from the newest packet backward for the newest audio (type 8) and video (type 9)
		// absolute timecodes, stopping once both are found; an entry stays -1 when that type is
		// absent.
		long retVals[] = {-1, -1};
		
		for (int i=packets.size()-1; i>=0; i--)
		{
			AMFPacket amfPacket = packets.get(i);

			int amfPacketType = amfPacket.getType();
			long tc = amfPacket.getAbsTimecode();
			
			if (amfPacketType == 8)
			{
				if (retVals[0] == -1)
					retVals[0] = tc;
			}
			else
			if (amfPacketType == 9)
			{
				if (retVals[1] == -1)
					retVals[1] = tc;
			}

			if (retVals[0] >= 0 && retVals[1] >= 0)
				break;
		}
	
		return retVals;                	                	
	}
	
	protected int playAll(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{		
		// Plays the current stream, then applies a switch if that pass reached the switch point,
		// then plays the new stream in the same call. The burst markers wrap the output of both
		// passes.
		int rc = 0;
		
		startPacketsSent = packetsSent;

		// first play the current stream
		rc += playAllInternal(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);

		IMediaStream switchStream = null;
		
		LivePlayerSwitch switchInfo = liveSwitch.get();
		if (switchInfo != null)
		{
			// `switchTimecodeFound` is set inside `playAllInternal` when the current stream has
			// reached the switch target, so the switch happens right after that pass.
			if (switchInfo.switchTimecodeFound)				
			{
				sendPlaySwitch = true;
				// Setting the first-frame flags makes the new stream's first audio and video
				// packets be preceded by fresh codec config.
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;
				// The key frame sequence minus one makes the next pass start exactly at the new
				// stream's key frame, because the start index is `lastSeq` minus the first
				// buffered seq plus 1.
				lastSeq = switchInfo.switchVideoKeyFrameSeq;
	
				((MediaStream)this.stream.getParent()).setJustName(switchInfo.getName());
				switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

				this.stream.getParent().getPlayer().switchPlay();

				// Clearing the reference ends the switch, and the pass below reads the new stream
				// with `switchInfo` null.
				liveSwitch.set(null);
			}
		}
		
		// then continue with the switched-to stream
		if (switchStream != null)
			rc += playAllInternal(switchStream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return rc;
	}

	
	/**
	 * One bit per frame type as produced by `testVideoFrame`: 1 key frame, 2 inter frame, 4
	 * disposable frame.
	 */
	protected static final int FILTER_ALL = 7;      // 111 all frames
	protected static final int FILTER_PFRAME = 3;   // 011 key and inter frames
	protected static final int FILTER_KEYFRAME = 1; // 001 key frames only
	protected static final int FILTER_NONE = 0;     // 000 no video frames

	protected int playAllInternal(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		// Sends from `stream`'s play buffer everything after `lastSeq`, and drops audio and video
		// frames according to how far behind the client is and what it has asked to receive. It
		// also advances a pending switch and writes session start messages on the first packet.
		// The labelled `sendBlock` lets each stage stop early while still running the common tail.
		int rc = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		int receiveVideoFPS = 1;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
				
		// Reads the receive settings under the parent stream's monitor, so the audio, video and
		// frame-rate values come from one consistent snapshot.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		synchronized (lock)
		{
			LivePlayerSwitch switchInfo = liveSwitch.get();
			
			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			if (checkStreamProperties)
			{
				// These checks run once per session, on the first pass after a reset.
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				// only check if there is a possibility of bursting
				if (burstEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());
								
				IClient mediaClient = this.stream.getParent().getClient();
				if (mediaClient != null)
				{
					// A client reporting live repeater capability is switched to original
					// timecodes for the session.
					if (mediaClient.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
								
				checkStreamProperties = false;
			}
		
			Client client = ((Client)(this.stream.getParent().getClient()));
			int sendChunkSize = client.getSendChunkSize();
			
			int behindFilter = FILTER_ALL;
			boolean behindSkipAudio = false;
			long behind = 0;
			
			// keyframe to start playback from (set by the instantOn search)
			AMFPacket startKeyFrame = null;
			
			LiveTracker lastTracker = null;

			ClientWriteListener writeListener = client.getWriteListener();
			
			// The key includes the stream source id, so each stream on the connection keeps its
			// own tracker entry on the shared write listener.
			String trackKey = FileChunk.substring(98 + 116, "")+this.stream.getParent().getSrc();
	
			int totalPackets = playPackets.size();
		
			sendBlock:
			{
				if (totalPackets==0)
				{
					// An empty buffer leaves nothing to send, and from then on the instant-on
					// search runs only if `waitForBufferFill` is on.
					bufferEmptyOnce = true;
					break sendBlock;
				}
		
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				
				//
				// wait for buffer to fill (if options and session not started)
				//
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean continueBufferWait = true;
					long currentBufferTime = System.currentTimeMillis();
					// The buffer needed before the first send is the smaller of the client buffer
					// time and `maximumLiveLatency`. Example: buffer time 3000 ms and latency 8000
					// ms give 3000 ms.
					long minBufferTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					
					// The first call starts the timer; once more than the minimum buffer time has
					// passed, the wait ends regardless of buffer depth, unless
					// `waitForBufferKeyFrame` is set.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currentBufferTime;
					else
					if (currentBufferTime-waitForBufferFillStarTime > minBufferTime && waitForBufferKeyFrame == false)
						continueBufferWait = false;
					
					// buffer fill test begin 
					if (continueBufferWait && minBufferTime > 0)
					{
						AMFPacket lastPacket = (AMFPacket)playPackets.get(totalPackets-1);
						
						// Waits while the buffered span, newest absolute timecode minus oldest, is
						// shorter than the minimum. Example: packets at 10000 and 12000 span 2000
						// ms, below 3000, so nothing is sent yet.
						if (lastPacket.getAbsTimecode()-firstPacket.getAbsTimecode() < minBufferTime)
							break sendBlock;
						else
						if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							// With no key frame known, this counts video packets and keeps waiting
							// once more than two are buffered.
							int kfFirstCount = 0;
							for(int i=0; i<totalPackets; i++)
							{
								AMFPacket packet = (AMFPacket)playPackets.get(i);
								
								if (packet.getType() == 9)
									kfFirstCount++;
								
								if (kfFirstCount > 2)
									break;
							}
							
							if (kfFirstCount > 2)
								break sendBlock;
						}
					}
					// buffer fill test end
				}
				
				//
				// find skip point if first time or timebase have wrapped start search from 0
				//
				long firstPacketSeq = firstPacket.getSeq();
				
				// Resumes just after the last consumed packet. Example: first buffered seq 100 and
				// `lastSeq` 104 give index 5 (seq 105); a `lastSeq` older than the buffer gives a
				// negative index, which is clamped to 0.
				int startIdx = 0;
				if (lastSeq != -1)
					startIdx = (int)(lastSeq - firstPacketSeq + 1L);
				if (startIdx < 0)
					startIdx = 0;
								
				//
				// stop if nothing left to send.  (buffer is stale or we have sent all packets)
				//
				if (startIdx >= totalPackets)
					break sendBlock;
				
				//
				// check if we can fastforward (instantOn) to first key frame.
				// 
				if ((bufferEmptyOnce == false || waitForBufferFill) && instantOn && sendFirstKeyFrame)
				{
					long lastPacketTC = -1L;
					int firstIdx = -1;
					trackerBufferTime = 0;
					long bufferTime = this.stream.getParent().getBufferTime();
					
					for(int i=totalPackets-1; i>=0;i--)
					{
						AMFPacket chunkPacket = (AMFPacket)playPackets.get(i);
						
						int packetType = chunkPacket.getType();
						if (packetType == 9||packetType == 8)
						{
							long tc = chunkPacket.getAbsTimecode();
							
							// The newest audio or video timecode is the reference, and every older
							// packet is measured as its distance back from it.
							if (lastPacketTC == -1)
							{
								lastPacketTC  = tc;
							}
							else
							{
								// `trackerBufferTime` records that distance until the start index
								// is fixed, and is later subtracted from the `behind` estimate.
								if (firstIdx == -1)
									trackerBufferTime = lastPacketTC - tc;
								// The first packet more than the buffer time back becomes the
								// start index. Example: with buffer time 2000 and newest 50000,
								// the first packet older than 48000 is chosen.
								if (firstIdx == -1 && lastPacketTC - tc > bufferTime)
									firstIdx = i;
							}
							
							if (packetType == 9)
							{
								boolean isKF = FLVUtils.isVideoKeyFrame(chunkPacket);
								
								if (isEnhancedSeekCapable)
								{
									// With enhanced seek the search goes on past the start index,
									// taking each key frame it meets, and stops at the first one
									// that leaves at least `instantOnBufferTime` of data after it.
									if (firstIdx != -1 && isKF)
									{
										startKeyFrame = chunkPacket;
										// stop at the first keyframe leaving at least instantOnBufferTime buffered
										if (instantOnBufferTime <= 0 || lastPacketTC - tc >= instantOnBufferTime)
											break;
									}
								}
								else
								{
									// Without enhanced seek each key frame seen replaces the last
									// one, so the one kept is the oldest key frame at or after the
									// start index.
									if (isKF)
										startKeyFrame = chunkPacket;
								}
							}							

							if (!isEnhancedSeekCapable && firstIdx != -1)
								break;
						}
					}

					// If the buffer is shorter than the buffer time, sending starts from the first
					// packet.
					if (firstIdx < 0)
						startIdx = 0;
					else
						startIdx = firstIdx;
				}
				
				// A buffer that no longer begins right after `lastSeq` means packets were lost in
				// between, so video waits for a key frame.
				if (startIdx == 0 && lastSeq != -1 && ((AMFPacket)(playPackets.get(startIdx))).getSeq() != lastSeq+1)
					waitForKeyFrame = true;

				//
				// GET PROGRESS TRACKING INFO
				//
				ClientResponseTracker lastResponseTracker = writeListener.getLastTracker();
				// The last tracker whose write has completed holds this stream's `LiveTracker`
				// from an earlier pass, or null if there is none.
				LiveTracker lastSentTrackerData = lastResponseTracker==null?null:(LiveTracker)lastResponseTracker.getInfo(trackKey);

				if (lastSentTrackerData != null && lastSentLiveTracker != null && lastSentTrackerData.trackerSeq>=trackerStartSeq)
				{
					// estimate the timecode the client has received so far
					long sentSize = lastResponseTracker.getSent();
					long totalSize = lastResponseTracker.getSize();
					
					// Interpolates how far into that batch the client has got from bytes sent
					// versus batch size. Example: `firstTC` 1000, `lastTC` 2000 and 300 of 1200
					// bytes sent give 1250.
					long sentTC = lastSentTrackerData.firstTC+(((lastSentTrackerData.lastTC-lastSentTrackerData.firstTC)*sentSize)/totalSize);
							
					// Behind is the newest timecode handed to the connection minus the client's
					// estimated position minus the instant-on buffer. Example: 5000 − 1250 − 0 =
					// 3750 ms.
					behind = lastSentLiveTracker.lastTC - sentTC - trackerBufferTime;
					
					if (disableLowBandwidthThrottling)
						behindFilter = FILTER_ALL; 
					else
					{
						// The drops grow with the lag: past the audio threshold audio is skipped;
						// past 3000 ms no video is sent, past 1500 ms key frames only, past 500 ms
						// disposable frames are dropped. Example: 3750 ms gives `FILTER_NONE` and
						// skipped audio.
						if (behind>behindDropAudio)
							behindSkipAudio = true;
						
						if (behind>behindDropKFrames)
							behindFilter = FILTER_NONE;
						else
						if (behind>behindDropPFrames)
							behindFilter = FILTER_KEYFRAME;
						else
						if (behind>behindDropDFrames)
							behindFilter = FILTER_PFRAME;
					}
		
					// Logs at debug level only when the filter changes between passes.
					if (this.lastTCFilter != behindFilter)
					{
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence("", 1091 / 202)+trackKey+Base64.subSequence("", 113 + 14)+this.lastTCFilter+""+behindFilter+Base64.subSequence("", 100 - 32)+behind+FileChunk.substring(-39 - -14, "")+lastSentLiveTracker.lastTC+Base64.subSequence("", 127 + 40)+lastSentTrackerData.lastTC+FileChunk.substring(303 / 61, "")+trackerBufferTime+Base64.subSequence("", 7 * 45)+lastTC);
					}
					
					lastTCFilter = behindFilter;
				}
				
				// Stays 0 when no usable tracker was found; `getLastTimecodeOffset` exposes it.
				lastTCOffset = behind;
				
				//
				// client requested reduced video frame rate
				//
				if (receiveVideoFPS < -1)
				{
					// A client frame-rate request can only make the filter stricter than the
					// lag-based one, never looser.
					if (receiveVideoFPS == -2)		// Half Video
					{
						if (behindFilter==FILTER_ALL)
							behindFilter = FILTER_PFRAME;
					}
					else
					if (receiveVideoFPS == -3)		// KEYFRAMES ONLY
					{
						if (behindFilter==FILTER_ALL || behindFilter==FILTER_PFRAME)
						{
							behindFilter = FILTER_KEYFRAME;
							waitForKeyFrame = true;
						}
					}
				}

				//
				// Start Switch Check
				//
				final int maxAVDiff = 300; 	// 300ms

				if (switchInfo != null)
				{
					// The switch target is looked up by name each pass; while it is missing its
					// packet list stays null and only the offset step can run.
					IMediaStream switchTest = this.stream.getParent().getStreams().getStream(switchInfo.getName());

					List switchPlayPackets = null;

					if (switchTest != null)
						switchPlayPackets = switchTest.getPlayPackets();
					
					// find the timecode offset between the streams
					if (switchInfo.switchMode == -1)
					{
						// Transition 12 forces relative mode without measuring, leaving the offset
						// at 0.
						if (switchInfo.getPlayerTransition() == 12)
						{
							switchInfo.switchMode = 1;
						}

						long offsetValue = 0;

						if (switchInfo.switchMode == -1)
						{
							// relative offset unless the streams are already close together
							switchInfo.switchMode = 1;
							
							if (switchPlayPackets != null)
							{
								if (switchPlayPackets.size() > 0)
								{
									long playSwitchTimecodesOrig[] = getLastPacketTimecodes(playPackets);
									long playSwitchTimecodesNew[] = getLastPacketTimecodes(switchPlayPackets);
									
									long aOffset = -1;
									boolean foundA = false;
									
									long vOffset = -1;
									boolean foundV = false;
									
							    	if (playSwitchTimecodesOrig[0] >= 0 && playSwitchTimecodesNew[0] >= 0)
							    	{
							    		// Offsets are new-stream minus current-stream newest
							    		// timecodes, per media type.
							    		aOffset = (playSwitchTimecodesNew[0] - playSwitchTimecodesOrig[0]);
							    		foundA = true;
							    	}
							    	
							    	if (playSwitchTimecodesOrig[1] >= 0 && playSwitchTimecodesNew[1] >= 0)
							    	{
							    		vOffset = (playSwitchTimecodesNew[1] - playSwitchTimecodesOrig[1]);
							    		foundV = true;
							    	}
							    	
							    	if (foundA && foundV)
							    	{
										// When both are known, the smaller in magnitude wins.
										// Example: video offset 250 and audio offset 400 give 250,
										// which is within 300 ms, so mode 0 and offset 0 are used.
										if (Math.abs(vOffset) < Math.abs(aOffset))
											offsetValue = vOffset;
										else
											offsetValue = aOffset;
							    	}
							    	else
							    	if (foundV)
							    	{
							    		offsetValue = vOffset;
							    	}
							    	else
							    	{
							    		// When neither type was found, `aOffset` is still -1,
							    		// which is within 300 ms and so also selects mode 0.
							    		offsetValue = aOffset;
							    	}
							    	
							    	if (Math.abs(offsetValue) <= maxAVDiff)
							    		switchInfo.switchMode = 0;
						    	}
					    	}
						}

				    	switch (switchInfo.switchMode)
				    	{
				    	case 0:
				    		switchInfo.switchTimecodeOffset = 0;
				    		break;
				    	case 1:
				    		switchInfo.switchTimecodeOffset = offsetValue;
				    		break;
				    	}
					}
					
					// if new stream loaded and still have no lastSeq from previous stream then set based upon the duration still to be sent
					if (switchInfo.lastSeq == -1 && switchPlayPackets != null)
					{
						int switchPlayPacketsSize = switchPlayPackets.size();
				    	if (switchPlayPacketsSize > 0)
				    	{
				    		long lastAudio = -1;
				    		long firstAudio = -1;
				    
				    		long lastVideo = -1;
				    		long firstVideo = -1;

				    	    long duration = 0;

				    		for(int i=startIdx; i<totalPackets; i++)
				    		{
				    			AMFPacket chunkPacket = (AMFPacket)playPackets.get(i);
				    			
				    			int type = chunkPacket.getType();
				    			long tc = chunkPacket.getAbsTimecode();
				    			
				    			if (type == 8)
				    			{
				    				if (firstAudio == -1)
				    					firstAudio = tc;
				    				
				    				lastAudio = tc;
				    			}
				    			else
					    		if (type == 9)
					    		{
				    				if (firstVideo == -1)
				    					firstVideo = tc;
				    				
				    				lastVideo = tc;
					    		}
				    		}
				    	    
				    	    // The time still to send is the larger of the video and audio spans
				    	    // from `startIdx` to the end. Example: video 40000 to 42000 and audio
				    	    // 40010 to 41900 give 2000 ms.
				    	    duration = Math.max(lastVideo-firstVideo, lastAudio-firstAudio);
				    	    
				    		lastAudio = -1;
				    		firstAudio = -1;
				    
				    		lastVideo = -1;
				    		firstVideo = -1;
				    		
				    		int indexFound = -1;
				    		
				    		// Walks the new stream backward until audio or video reaches that
				    		// duration before its newest packet of the same type; if no packet
				    		// does, the oldest packet is used.
				    		for(int i=switchPlayPacketsSize-1; i>=0; i--)
				    		{
				    			AMFPacket amfPacket = (AMFPacket)switchPlayPackets.get(i);
				    			
				    			int amfPacketType = amfPacket.getType();
				    			long tc = amfPacket.getAbsTimecode();
				    			
				    			if (amfPacketType == 8)
				    			{
				    				if (firstAudio == -1)
				    					firstAudio = tc;
				    				else
				    				if (firstAudio-tc >= duration)
				    				{
				    					indexFound = i;
				    					break;
				    				}
				    			}
				    			else
				    			if (amfPacketType == 9)
				    			{
				    				if (firstVideo == -1)
				    					firstVideo = tc;
				    				else
				    				if (firstVideo-tc >= duration)
				    				{
				    					indexFound = i;
				    					break;
				    				}
				    			}
				    		}
				    		
				    		if (indexFound < 0)
				    			indexFound = 0;
				    		
				    		switchInfo.lastSeq = ((AMFPacket)switchPlayPackets.get(indexFound)).getSeq();
						}
					}
						
					// find the next I frame
					if (switchInfo.lastSeq >= 0 && switchInfo.switchVideoKeyFrameSeq < 0 && switchPlayPackets != null)
					{
						int switchPlayPacketsSize = switchPlayPackets.size();
				    	if (switchPlayPacketsSize > 0)
				    	{
				    		long switchFirstPacketSeq = ((AMFPacket)switchPlayPackets.get(0)).getSeq();
				    		// The scan starts just after the chosen resume point in the new
				    		// stream's buffer.
				    		int switchStartIdx = (switchInfo.lastSeq == -1)?0:(int)(switchInfo.lastSeq - switchFirstPacketSeq + 1L);
				    		
				    		if (switchStartIdx < 0)
				    			switchStartIdx = 0;
				    		
				    		if (switchStartIdx < switchPlayPacketsSize)
				    		{
				    			for(int i=switchStartIdx; i<switchPlayPacketsSize; i++)
				    			{
				    				AMFPacket chunkPacket = (AMFPacket)switchPlayPackets.get(i);
				    				
				    				long seq = chunkPacket.getSeq();
				    				int type = chunkPacket.getType();
				    				
				    				// `switchInfo.lastSeq` advances over every packet scanned, so
				    				// the next pass continues from the end of this one.
				    				switchInfo.lastSeq = seq;
				    				
				    				if (type == 9)
				    				{
				    					boolean isKeyFrame = FLVUtils.isVideoKeyFrame(chunkPacket);
				    					if (isKeyFrame)
				    					{
				    						long tcVal = chunkPacket.getAbsTimecode();
				    						
				    						// Each key frame in the range overwrites these values,
				    						// so after the loop they describe the last key frame
				    						// scanned. Storing seq minus one lets `playAll` resume
				    						// exactly on it.
				    						switchInfo.switchVideoKeyFrameSeq = seq-1;
				    						// The target is the key frame's timecode shifted by
				    						// the switch offset. Example: with mode 0 (offset 0)
				    						// and a key frame at 20400, the current stream is sent
				    						// until one of its video packets reaches 20400.
				    						switchInfo.switchTimecodeTarget = tcVal+switchInfo.switchTimecodeOffset;
				    					}
				    				}
				    			}
				    		}
				    	}
					}
				}
				
				// After the session has started, turning video back on makes it wait for a key
				// frame, because the frames before it were never sent.
				if (sendFirstKeyFrame == false)
					if (lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						
						lastReceiveVideo = receiveVideo;
					}
		
				checkWorkBuffer(sendChunkSize);
				
				// Set for every packet the loop consumes, sent or dropped, so dropped packets are
				// not revisited.
				long lastSeqSent = -1;
				for(int j=startIdx; j<totalPackets; j++)
				{
					AMFPacket amfPacket = (AMFPacket)playPackets.get(j);
					AMFObj amfObj = null;
					
					long absTimecode = amfPacket.getAbsTimecode();
					long timecodeVal = 0;
					
					int amfPacketType = amfPacket.getType();

					int amfLen = 0;
					
					if (switchInfo!=null)
					{
						// Only video packets move the switch: once the current stream's video
						// reaches the target, the loop stops and this packet stays unconsumed.
						if (amfPacketType == 9 && switchInfo.switchVideoKeyFrameSeq >= 0)
						{
							if (absTimecode >= switchInfo.switchTimecodeTarget && !switchInfo.switchTimecodeFound)
								switchInfo.switchTimecodeFound = true;
						}
						
						if (switchInfo.switchTimecodeFound)
						{
							break;
						}
					}
					
					switch(amfPacketType)
					{
						case 9:
						{
							int currentByte = amfPacket.getFirstByte();
							int curVideoCodec = FLVUtils.getVideoCodec(currentByte);

							// With video off, non-AVC video is skipped entirely; AVC packets go on
							// and are cut down to their header further below.
							if (!receiveVideo)
								if (curVideoCodec != 7)
									break;
							
							// Frames the filter rejects are counted as dropped (index 6 bytes, 7
							// packets), and their size still feeds the average packet size.
							if (behindFilter != FILTER_ALL)
								if (!testVideoFrame(behindFilter, currentByte))
								{
									amfLen = amfPacket.getSize();
									counters[6] += amfLen;
									counters[7] += 1;
									break;
								}

							if (waitForKeyFrame)
							{
								if (FLVUtils.isVideoKeyFrame(amfPacket))
								{
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence("", 27 - -60));
									waitForKeyFrame = false;
								}
								else 
									break;
							}

							// The first packet sent goes out at timecode 0, and later packets are
							// offset from it. Example: first 50000 and next 50040 give 40; with
							// original timecodes, `firstPacketTC` becomes 0 and the next packet is
							// sent as 50040.
							if (firstPacketTC == -1)
							{
								firstPacketTC = absTimecode;
								timecodeVal = 0;
								
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								timecodeVal = absTimecode-firstPacketTC;
							}
							
							// Audio and video older than the session's first packet are dropped.
							if (timecodeVal < 0)
								break;
							
							lastTC = timecodeVal;
							lastVideoTC = timecodeVal;

							// video turned off: keep only the AVC header bytes
							if (!receiveVideo)
								if (curVideoCodec == 7)
								{
									// The packet is cloned before being cut to at most five bytes,
									// so the packet held in `playPackets` keeps its full size.
									int stripLen = Math.min(amfPacket.getSize(),5);
									amfPacket = amfPacket.clone();
									amfPacket.truncatePacket(stripLen);
								}

							amfLen = amfPacket.getSize();
							counters[2] += amfLen;
							counters[3] += 1;
							amfObj = amfVideoObj;
						}
						break;
						case 8:
						{
							if (!receiveAudio)
								break;

							// Audio is dropped while the client lags past the audio threshold.
							if (behindSkipAudio)
								break;
							
							if (firstPacketTC == -1)
							{
								firstPacketTC = absTimecode;
								timecodeVal = 0;

								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								timecodeVal = absTimecode - firstPacketTC;
							}
							
							if (timecodeVal < 0)
								break;
							
							lastTC = timecodeVal;
							lastAudioTC = timecodeVal;
																																																																																
							amfLen = amfPacket.getSize();
							counters[0] += amfLen;
							counters[1] += 1;
							amfObj = amfAudioObj;
						}
						break;
						// Data packets of types 15 and 18 are never dropped; a negative relative
						// timecode is clamped to 0 instead.
						case 15:
						case 18:
							if (firstPacketTC == -1)
							{
								firstPacketTC = absTimecode;
								timecodeVal = 0;
								
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								timecodeVal = absTimecode-firstPacketTC;
								
								if (timecodeVal < 0)
									timecodeVal = 0;
							}

							lastTC = timecodeVal;
							lastDataTC = timecodeVal;
																			
							counters[4] += amfPacket.getSize();
							counters[5] += 1;

							amfObj = amfDataObj;
							break;
						default:
							// Any other packet type is logged and not sent, but it still counts as
							// consumed.
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.subSequence("", 48 + 58)+amfPacket.getType());
							break;
					}	
					
					if (amfLen > 0)
					{
						// Set the average packet size so we know when to switch to reference writes
						avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
						avgPacketSizeTotal += amfLen;
						avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = amfLen;
						avgPacketSizeCount++;					
					}
					
					// A null AMF object means the packet was filtered out, so nothing below runs
					// for it.
					if (amfObj != null)
					{
						if (!sentPlayStart)
						{
							// The first packet sent in a session triggers the live play start; if
							// an earlier start is still open, a stop is sent first.
							if (sendPlayStop)
							{
								rc += this.stream.getParent().sendPlayStop(outputStream, timecodeVal, this.stream.getParent().getName());
								sendPlayStop = false;
							}
							
							rc += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), timecodeVal, firstPacketTC);
							sentPlayStart = true;
							sendPlayStop = true;
							this.stream.getParent().setSendPlayStopLogEvent(true);
							
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 39 * 23), new Long(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence("", 980 / 252), "", 200, this.stream.getParent().getName());
					
							this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
							
							// start builds all new AMF objects
							amfDataObj.setNew(true);
							amfAudioObj.setNew(true);
							amfVideoObj.setNew(true);
						}
						
						if (sendPlaySwitch)
						{
							// After a switch, the first packet sent announces the new stream name,
							// followed by its metadata packets.
							sendPlaySwitch = false;
		
							rc += this.stream.getParent().sendLivePlaySwitch(outputStream, stream.getName(), timecodeVal);

							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaPackets, amfPacket.getAbsTimecode());
								if (metaPackets.size() > 0)
								{
									for(AMFPacket pkt :metaPackets)
									{
										rc += packetOutput(outputStream, this.stream.getParent(), pkt, timecodeVal, amfDataObj, workBuffer, sendChunkSize);
									}
								}
							}
						}

						// One tracker covers the whole pass; its first and last timecodes are
						// absolute so that the lag estimate can compare them with
						// `lastSentLiveTracker`.
						if (lastTracker == null)
						{
							lastTracker = new LiveTracker();
							lastTracker.firstTC = absTimecode;
						}
						lastTracker.lastTC = absTimecode;
						
						boolean sendChunkKeyPacket = false;

						// Session start: metadata first, then codec config and a starting key
						// frame, all sent ahead of the current packet even when that packet is
						// audio.
						if (sendFirstKeyFrame)
						{
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaPackets, amfPacket.getAbsTimecode());
								if (metaPackets.size() > 0)
								{
									ResponseFunction function = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());				
									function.createSeekMessage(Base64.subSequence("", 444 / 118));
									function.setSrc(this.stream.getParent().getSrc());
									function.setType(18);			
									function.setTimecode(timecodeVal);
									AMFDataObj status1 = new AMFDataObj();
									status1.put(Base64.subSequence("", 461 / 69), new AMFDataItem(Base64.subSequence("", 57 * 9)));
									function.addBody(status1);
									rc += function.write(outputStream, true, sendChunkSize);
									
									for(AMFPacket pkt :metaPackets)
									{
										rc += packetOutput(outputStream, this.stream.getParent(), pkt, timecodeVal, amfDataObj, workBuffer, sendChunkSize);
									}
								}
							}
							
							boolean foundLastKeyframe = true;
							// Without an instant-on key frame, the stream's latest key frame is
							// used, and the group-of-pictures replay below is skipped.
							if (startKeyFrame == null)
							{
								startKeyFrame = getLastKeyFrame(stream);
								foundLastKeyframe = false;
							}
							
							// With video off, no starting key frame is sent.
							if (!receiveVideo)
								startKeyFrame = null;
							
							if (startKeyFrame != null)
							{
								if (sendFirstVideoFrame)
								{
									AMFPacket vcPacket = stream.getVideoCodecConfigPacket(startKeyFrame.getAbsTimecode());
									if (vcPacket != null)
										rc += packetOutput(outputStream, this.stream.getParent(), vcPacket, timecodeVal, amfObj, workBuffer, sendChunkSize);

									sendFirstVideoFrame = false;
									sendChunkKeyPacket = true;
								}
								
								if (sendChunkKeyPacket && isEnhancedSeekCapable)
									rc += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), true), timecodeVal, amfObj, workBuffer, sendChunkSize);
								
								counters[2] += startKeyFrame.getSize();
								counters[3] += 1;
																			
								// The key frame goes out with the current packet's relative
								// timecode, so it lines up with what follows.
								rc += packetOutput(outputStream, this.stream.getParent(), startKeyFrame, timecodeVal, amfVideoObj, workBuffer, sendChunkSize);
								amfVideoObj.setNew(true);
															
								if (isEnhancedSeekCapable)
								{
									// This is the index of the packet right after the key frame.
									// Example: key frame seq 200 with first buffered seq 190 gives
									// index 11.
									int lastKeyFrameIdx = (int)(startKeyFrame.getSeq()-firstPacketSeq+1);
									
									if (foundLastKeyframe)
										waitForKeyFrame = false;
									
									// resend the non-disposable video frames between the keyframe and the current packet
									if (foundLastKeyframe && lastKeyFrameIdx >= 0 && lastKeyFrameIdx < totalPackets)
									{
										int sentGoP = 0;
										// Sends every non-disposable video frame between the key
										// frame and the current packet, all stamped with the
										// current timecode, so the decoder reaches the current
										// picture at once.
										for(int i=lastKeyFrameIdx; i<j; i++)
										{
											AMFPacket pkt = (AMFPacket)playPackets.get(i);
											
											if (pkt.getType() == 9)
											{
												int packetFrameType = FLVUtils.getFrameType(pkt.getFirstByte());
												// Frame type 3 marks disposable frames, which
												// nothing depends on, so they are skipped.
												if (packetFrameType!=3)
												{
													counters[2] += pkt.getSize();
													counters[3] += 1;
													
													rc += packetOutput(outputStream, this.stream.getParent(), pkt, timecodeVal, amfVideoObj, workBuffer, sendChunkSize);
													sentGoP++;
												}
											}
										}
									}
								}

								if (sendChunkKeyPacket && isEnhancedSeekCapable)
									rc += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), false), timecodeVal, amfObj, workBuffer, sendChunkSize);
								
								sendChunkKeyPacket = false;
							}

							// From here on, only trackers created in this session count for the
							// lag estimate.
							trackerStartSeq = lastTracker.trackerSeq;
							
							sendFirstKeyFrame = false;
							
							// Snapshots the receive settings so later passes can detect toggles.
							lastReceiveAudio = receiveAudio;
							lastReceiveVideo = receiveVideo;
							lastReceiveVideoFPS = receiveVideoFPS;
						}
						else
						{
							// audio was toggled: send seek and an empty audio packet
							if (lastReceiveAudio != receiveAudio)
							{
								// When audio comes back a seek message goes out first; in both
								// directions an empty audio packet is sent.
								if (receiveAudio)
								{
									rc += this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), timecodeVal);
								}
								
								AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (emptyAudioPacket != null)
								{
									counters[0] += 0;
									counters[1] += 1;
										
									rc += packetOutput(outputStream, this.stream.getParent(), emptyAudioPacket, timecodeVal, amfAudioObj, workBuffer, sendChunkSize);
								}

								lastReceiveAudio = receiveAudio;
							}
						}
						
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							// The first audio packet of a session or switch is preceded by an
							// empty audio packet and the audio codec config for its timecode.
							if (amfPacketType == 8 && sendFirstAudioFrame)
							{
								AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (emptyAudioPacket != null)
								{
									counters[0] += 0;
									counters[1] += 1;
										
									rc += packetOutput(outputStream, this.stream.getParent(), emptyAudioPacket, timecodeVal, amfAudioObj, workBuffer, sendChunkSize);
									amfAudioObj.setNew(true);
								}
								
								AMFPacket acPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
								if (acPacket != null)
									rc += packetOutput(outputStream, this.stream.getParent(), acPacket, timecodeVal, amfObj, workBuffer, sendChunkSize);

								sendFirstAudioFrame = false;
							}
							else
							if (amfPacketType == 9 && sendFirstVideoFrame)
							{
								// The first video packet gets its codec config and is marked so
								// that it is wrapped in video command start and end packets.
								AMFPacket vcPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
								if (vcPacket != null)
									rc += packetOutput(outputStream, this.stream.getParent(), vcPacket, timecodeVal, amfObj, workBuffer, sendChunkSize);

								sendFirstVideoFrame = false;
								sendChunkKeyPacket = true;
							}
						}
											
						if (sendChunkKeyPacket && isEnhancedSeekCapable)
							rc += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true), timecodeVal, amfObj, workBuffer, sendChunkSize);
							
						rc += packetOutput(outputStream, this.stream.getParent(), amfPacket, timecodeVal, amfObj, workBuffer, sendChunkSize);
						
						if (sendChunkKeyPacket && isEnhancedSeekCapable)
							rc += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false), timecodeVal, amfObj, workBuffer, sendChunkSize);
					}
					
					lastSeqSent = amfPacket.getSeq();
					
					if (playLen > 0)
					{
						// The session ends once the relative timecode reaches the rounded
						// `playLen`. Example: `playLen` 30000.4 stops at the first packet at or
						// past 30000.
						if (timecodeVal>=Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.substring(48 - -11, ""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}

							rc += this.stream.getParent().sendPlayStatus(outputStream, timecodeVal, 2, 0.0, 0.0);
							rc += this.stream.getParent().sendPlayStop(outputStream, timecodeVal, this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
				}							
				// When this pass dropped inter frames, the next pass must restart video at a key
				// frame.
				if (behindFilter==FILTER_NONE || behindFilter==FILTER_KEYFRAME)  
					waitForKeyFrame = true;
				// When nothing was consumed, `lastSeq` keeps its earlier value.
				if (lastSeqSent != -1)
					lastSeq = lastSeqSent;
			}
		
			long avgPacketSize = 0;
			// The mode is re-decided only after more than 16 samples (twice the ring). Example:
			// eight recent sizes totalling 4800 give an average of 600, which is at least the
			// default 500, so reference writes are used.
			if (avgPacketSizeCount > (avgPacketSizes.length<<1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{
				long currentTime = System.currentTimeMillis();
				long sendTimeDiff = lastSendTime==-1?0:currentTime-lastSendTime;
				lastSendTime = currentTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.substring(1212 / 251, "")+this.stream.getParent().getClientId()+FileChunk.substring(396 / 111, "")+(rc)+""+avgPacketSize+Base64.subSequence("", 5 * 21)+behindFilter+FileChunk.substring(421 / 103, "")+sendTimeDiff+Base64.subSequence("", 38 + 122)+behind+Base64.subSequence("", 748 / 135)+this.referenceWrite);
			}
			
			if (lastTracker != null)
			{
				// The tracker records what this pass's writes returned and is attached to the
				// listener's pending tracker, so a later pass can read back how much of it reached
				// the client.
				lastTracker.totalLen = rc;
				lastSentLiveTracker = lastTracker;
				writeListener.getPendingTracker().putInfo(trackKey, lastTracker);
			}
		}
		
		return rc;
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long counters[])
    {
		// `playLen` 0 selects single-key-frame mode; any other value plays the live stream.
		if (playLen == 0)
			return playKeyFrame(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);

		return playAll(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
    }
	
	public int play(OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long counters[])
	{
		int rc = 0;
		
		if (!stream.getParent().isOpen())
			return 0;
		
		// Looks up the current stream by the parent's name on each call; if it is not found,
		// nothing is sent and 0 is returned.
		IMediaStream currentStream = this.stream.getParent().getStreams().getStream(stream.getParent().getName());
	
		if (currentStream != null)
			rc += play(currentStream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
		
    	return rc;
    }

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}
	
	public boolean play()
	{
		// Stream-not-found is sent at most once per session, because only `resetInternal` sets
		// `sendStreamNotFound` back to true.
		IMediaStream currentStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		
		if (currentStream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		
		sendStreamNotFound = false;
		
		return currentStream != null;
	}

	public void startPlay()
	{		
	}
	
	public void close()
	{
		// Clearing `lastSeq` under the lock makes the next pass start from the beginning of the
		// buffer.
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}
	
	public void shutdown()
	{
	}

	// ** Trick Play Control **
	public void pause(int isPause, long timePosition)
	{
		
	}

	public void pauseRaw(int isPause, long timePosition)
	{
		
	}

	public void seek(int timePosition)
	{		
	}
	
	protected void resetInternal(boolean allData, boolean lockData)
	{
		// Returns every per-session flag and timecode to its starting value and drops any pending
		// switch, so the next play call starts a new session.
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
	    lastTC = -1;
	    firstPacketTC = -1;
	    
	    sendFirstKeyFrame = true;
	    checkStreamProperties = true;
	    sendFirstVideoFrame = true;
	    sendFirstAudioFrame = true;
	    sentPlayStart = false;
	    lastSendTime = -1;
	    waitForKeyFrame = true;
	    lastTCOffset = 0;
	    lastSentLiveTracker = null;
	    trackerStartSeq = -1;
	    trackerBufferTime = 0;
	    
	    lastReceiveAudio = true;
	    lastReceiveVideo = true;
	    lastReceiveVideoFPS = -1;

	    playlistEnd = false;
	    bufferEmptyOnce = false;
	    sendStreamNotFound = true;
	    waitForBufferFillStarTime = -1;
			
	    liveSwitch.set(null);
	    sendPlaySwitch = false;
	    
	    // With lookup, `lastSeq` is set to the stream's newest packet, so playback resumes with
	    // packets that arrive after the reset.
	    if (lockData)
	    {
	    	IMediaStream currentStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			if (currentStream != null)
			{
				AMFPacket lastPacket = getLastPacket(currentStream);
				if (lastPacket != null)
					lastSeq = lastPacket.getSeq();
			}
	    }	
		}
    }

	public void resetNoLookup()
	{
		// Logs the play-stop event and notifies stop only if it is still pending, then resets
		// without the stream lookup.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 34 - -6), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.substring(33 + 60, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}

	public void reset(boolean allData)
	{		
		// Same stop logging as `resetNoLookup`, but the reset then positions `lastSeq` at the
		// stream's newest packet.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(492 / 164, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.substring(-28 - -36, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(allData, true);
	}
	
	public void setBufferTime(int bufferTime)
	{		
	}
	
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}
	
	@Override
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Optionally maps the target name through the media caster name mapping, as set in the
		// stream type's properties, then stores a pending switch that `playAllInternal` picks up
		// on its next pass.
		IMediaStream stream = this.stream.getParent();
		
		IApplicationInstance streamAppInstance = stream.getStreams().getAppInstance();
		
		String streamType = this.stream.getParent().getStreamType();
		
		boolean isMapCasterStreamNames = false;
		
		StreamItem def = streamAppInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (def != null)
			isMapCasterStreamNames = def.getProperties().getPropertyBoolean(FileChunk.substring(12 + 72, ""), isMapCasterStreamNames);
			
		if (isMapCasterStreamNames)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(streamAppInstance, stream.getClient(), name);		
		
		LivePlayerSwitch playerSwitch = new LivePlayerSwitch(name, altName, playTransition);
		liveSwitch.set(playerSwitch);
	}
		
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The stored values take effect at the next `play` call and session start; `playLen` 0
		// selects key-frame-only mode.
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}
	
	public void interruptPlay()
	{
	}
	
	/**
	 * 	Updates streaminfo global
	 */
	public void updateLoggingValues()
	{
		// Stores `lastTC`, clamped to 0 before any packet, only when the global value has not been
		// set yet.
		long currentVideoTime = lastTC;
		
		if (currentVideoTime < 0)
			currentVideoTime = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.subSequence("", 103 + 111)))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(27 * 35, ""), new Long(currentVideoTime));		
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;		
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;		
	}

	public int getLastVideoFilter()
	{
		// Returns the video filter chosen in the last pass with a usable tracker: 7 all frames, 3
		// key and inter frames, 1 key frames only, 0 no video.
		return lastTCFilter;	
	}
	
	public long getLastTimecodeOffset()
	{
		// The last lag estimate in milliseconds, 0 when no tracker could be used.
		return lastTCOffset;		
	}
	
}
