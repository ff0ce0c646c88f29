/*
 * Turns an MPEG transport stream into audio and video packets written to output tracks; the stream
 * may arrive bare or behind an RTP header. handleRTPPacket strips any RTP header, then
 * handleRTPPacketInner walks the buffer in 188-byte TS packets and routes each one by PID: PAT
 * sections go to parsePAT, which records the PMT PIDs, and PMT sections go to parsePMT, which
 * picks one audio PID and one video PID and creates the output tracks. An optional SCTE-35 PID is
 * parsed and printed. Audio PES data flows through startVideoFrame, appendVideoPayload and
 * finishVideoFrame, which emit ADTS AAC or MP3 frames through videoPacket; video PES data flows
 * through startPesPacket, appendPesPayload and finishPesPacket, which assemble pesPacket and write
 * it once a codec config is known. Elementary streams are routed only after a PAT and then a PMT
 * have been seen, and startup must run before the PMT so the configured PIDs, program and language
 * are in place.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Implements IRTPTimecodeProvider through getAdjTimecode; startup registers this instance as the
 * timecode provider of a generic RTCP event handler.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Size of one transport stream packet. handleRTPPacketInner steps through the buffer by this
	 * amount, and every payload length is TS_PACKETLEN minus the header bytes already consumed in
	 * that packet.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of a fixed RTP header. A buffer whose sync byte sits at this offset rather than at zero
	 * is treated as RTP-wrapped and stripped before TS parsing.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * Every TS packet must start with this byte; a packet that does not is logged and skipped
	 * whole.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	// number of bytes to skip to get to the continuity counter for each TS packet
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * SCTE-35 splice command types. Only SPLICECOMMANDTYPE_SPLICEINSERT is decoded; any other type
	 * is logged and its descriptor loop is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	/**
	 * PMT stream_type values for video. parsePMT takes its codec ids from the STREAMTYPES_VIDEO
	 * pair table, not from these constants.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	// pairs of { mpeg-ts stream type, codec id }
	public static final int[][] STREAMTYPES_VIDEO = {};

	/**
	 * PMT stream_type values for audio. parsePMT maps a stream type to a codec id through the
	 * STREAMTYPES_AUDIO pair table.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	// pairs of { mpeg-ts stream type, codec id }
	public static final int[][] STREAMTYPES_AUDIO = {};

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Stays -1 until set, and getAdjTimecode returns -1 while it is -1.
	 */
	private long syncTimecode = -1;
	private long lastTimestamp = -1;
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;

	/**
	 * PID listed for program number 0 in the PAT; packets on it only produce verbose output.
	 */
	private int patPid = -1;
	/**
	 * PIDs of the program map tables listed in the PAT. A packet whose PID is in this set is
	 * parsed as a PMT section.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Video PID chosen by parsePMT, -1 until a PMT has been seen; packets on it go to the PES
	 * video path.
	 */
	private int pendingVideoPid = -1;
	/**
	 * Audio PID chosen by parsePMT, -1 until a PMT has been seen; packets on it go to the audio
	 * frame path.
	 */
	private int audioPid = -1;

	/**
	 * PID, program and language limits read from the stream in startup, where -1 or null means no
	 * limit. parsePMT checks them in this order: PID, then language, then the first stream found.
	 */
	private int configuredVideoPid = -1;
	private int configuredAudioPid = -1;
	private String audioLanguage = null;
	private int programId = -1;

	private boolean verboseDebug = false;

	private boolean hasPendingData = false;
	/**
	 * Output tracks created by parsePMT on the first PID selection. Audio payload is ignored while
	 * audioOutputTrack is null.
	 */
	private RTPTrack audioOutputTrack = null;
	private RTPTrack videoOutputTrack = null;

	/**
	 * pcrTimecode holds the PTS of the video frame being assembled, and lastPcrTimecode holds the
	 * latest PES PTS. When the two are equal, a new PES packet is merged into the current frame
	 * instead of starting another.
	 */
	private long pcrTimecode = -1;
	private long lastPcrTimecode = -1;

	// audio
	private int audioCodec = -1;
	/**
	 * Payload length announced by the current audio PES header, or -1 when no audio frame is open.
	 * frameBytesReceived counts the bytes that have arrived, and the frame is emitted only when
	 * the two match.
	 */
	private int expectedFrameLength = -1;
	private int frameBytesReceived = 0;
	/**
	 * Cleared by finishVideoFrame once the audio output track has a codec config, or at the first
	 * frame for non-AAC audio. No audio frame is written before then.
	 */
	private boolean waitingForCodecConfig = true;
	/**
	 * 33-bit PES clock of the current audio frame, set from the DTS, or else the PTS, in
	 * startVideoFrame.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);

	/**
	 * Collects the fragments of one audio frame and writes them to audioOutputTrack. Its codec is
	 * set in init and replaced by the chosen audio codec in parsePMT.
	 */
	private RTPPacket videoPacket = new RTPPacket();

	/**
	 * ADTS header bytes still to be dropped from incoming audio payload before passthrough
	 * fragments are added: 7, or 9 when a CRC is present.
	 */
	private int codecHeaderRemaining = 0;

	/**
	 * Sampling-rate index and channel index from the last ADTS header, -1 before the first frame.
	 * A frame whose values differ triggers a new two-byte codec config.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean audioCodecConfigChanged = false;
	// 0: undecided, 1: PES holds more than one frame (buffer it), -1: one frame per PES
	private int audioBufferMode = 0;

	// audio passthrough
	private boolean audioPassthrough = true;
	// video passthrough
	private boolean videoPassthrough = true;

	/**
	 * Counts PES packets merged into one video frame because they share a PTS. Once the count
	 * passes samePtsMaxCount, a new frame starts even when the PTS is equal.
	 */
	private int samePtsCount = 0;
	private int samePtsMaxCount = 30;
	/**
	 * Becomes true once a video frame has been started, so the first PES packet does not try to
	 * finish a frame that never began.
	 */
	private boolean videoFrameStarted = false;
	/**
	 * Used when video passthrough is off. It holds the payload of the PES start packet and of the
	 * next packet, so the start code that opens the new frame can be found; scanPts and scanDts
	 * keep that PES packet's timestamps until then.
	 */
	private byte[] scanBuffer = null;
	private int scanBufferLen = 0;
	private int scanPacketCount = 0;
	private long scanPts = 0;
	private long scanDts = 0;
	private int scanExpectedPesLength = 0;
	/**
	 * Whole audio PES payload when it is buffered rather than streamed as fragments. This happens
	 * in non-passthrough mode, and in passthrough mode when audioBufferMode is 1.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Trailing bytes of the previous non-passthrough audio buffer that did not form a whole frame;
	 * they are placed in front of the next buffer.
	 */
	private byte[] audioRemainder = null;
	/**
	 * Largest audio frame seen so far. It decides whether leftover bytes are short enough to keep
	 * as audioRemainder.
	 */
	private int maxAudioFrameSize = -1;
	private boolean rtpHeaderStripLogged = false;
	/**
	 * Next expected continuity counter for the audio PID, kept as a running count and compared
	 * modulo 16. It is -1 until the first packet of a frame, and audioContinuityOk turns false at
	 * the first gap.
	 */
	private int audioContinuity = -1;
	private boolean audioContinuityOk = true;
	/**
	 * The same continuity tracking for the video PID. finishPesPacket reads videoContinuityOk when
	 * dropDiscontinuousVideo is set.
	 */
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;

	/**
	 * Set from properties in init. When dropDiscontinuousVideo is true, finishPesPacket discards a
	 * frame that had a continuity gap; logDroppedVideo logs each discarded frame.
	 */
	private boolean dropDiscontinuousVideo = false;
	private boolean logDroppedVideo = false;

	// video
	private int videoCodec = -1;
	/**
	 * Payload bytes the current video frame should hold, summed over merged PES packets. A value
	 * of 0 or -1 turns off the length check in finishPesPacket.
	 */
	private int pesExpectedLength = -1;
	private int pesBytesReceived = 0;
	/**
	 * True until a video codec config has been found and written; finishPesPacket writes no frames
	 * while it is set.
	 */
	private boolean waitingForVideoCodecConfig = true;

	/**
	 * 33-bit clocks for the current video frame. videoTimestamp is the DTS, or else the PTS.
	 * videoPts and videoDts are valid only while hasVideoPts and hasVideoDts are set.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	private RolloverLong videoPts = new RolloverLong(33);
	private boolean hasVideoPts = false;
	private RolloverLong videoDts = new RolloverLong(33);
	private boolean hasVideoDts = false;

	/**
	 * Video frame under construction: addPesPayload appends fragments to it and finishPesPacket
	 * writes it.
	 */
	private RTPPacket pesPacket = new RTPPacket();
	private int pesPacketCount = 0;

	private PendingFragment pendingFragment = new PendingFragment();
	private RTPPacketFragment pendingPacketFragment = null;
	private int pendingFragmentCount = 0;
	private boolean hasPendingFragment = false;
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> loggedPrograms = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunksLen = 0;
	private ITranscode transcoder = null;
	private int lastPacketIndex = -1;
	private int currentPacketOffset = -1;
	private byte[] currentBuffer = null;
	private int currentBufferOffset = 0;

	/**
	 * State for remuxPackets. finishPesPacket holds the latest H.264 packet in pendingRemuxPacket,
	 * and maxRemuxTimecode is the highest timecode written so far.
	 */
	private long remuxFirstTimecode = -1;
	private long remuxLastTimecode = -1;
	private boolean remuxPackets = false;
	private RTPPacket pendingRemuxPacket = null;
	private long maxRemuxTimecode = -1;

	/**
	 * SCTE-35 parsing is turned on by a property. scte35Pid is the first stream of type 0x86 seen
	 * in a PMT.
	 */
	private boolean handleScte35 = false;
	private RolloverLong scte35Timestamp = new RolloverLong(33);
	private byte[] scte35Buffer = null;
	private int scte35Continuity = -1;
	private int scte35BufferLen = 0;
	private int scte35Pid = -1;

	/**
	 * Limits how often per-packet warnings and errors reach the log.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Partial PMT sections, keyed by PMT PID, while a section spans several TS packets; pendingPAT
	 * does the same for the PAT.
	 */
	private Map<Integer, PMTHolder> pendingPMTs = new HashMap<Integer, PMTHolder>();
	private PATHolder pendingPAT = null;

	/**
	 * Static, so a value set through setDebugTSOffset applies to every instance.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Result of splice_time: the PTS read, plus the number of bytes the field took, which is 5
	 * with a time and 1 without.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int byteLength = 0;

		@Override
		public String toString()
		{
			String ret = FileChunk.substring(51 * 43, "") + ptsTime;
			return ret;
		}
	}

	/**
	 * Result of splice_descriptor: tag, length, 32-bit identifier, any bytes after the identifier,
	 * and the total bytes consumed including the tag and length bytes.
	 */
	class SpliceDescriptor
	{
		int spliceDescriptorTag = 0;
		int spliceDescriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			String ret = FileChunk.substring(25 * 37, "") + spliceDescriptorTag
				+ FileChunk.substring(8 + 89, "") + spliceDescriptorLength
				+ Base64.subSequence("", 15 * 29) + identifier
				+ FileChunk.substring(59 * 59, "")
				+ (privateBytes==null ? FileChunk.substring(423 / 98, "") : DebugUtils.formatBytesShort(privateBytes));
			return ret;
		}
	}

	/**
	 * Holds one descriptor's tag, length, system id, PID and raw data; toString formats them for
	 * logging.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			String ret = FileChunk.substring(-2 - -13, "") + descriptorTag
							+ FileChunk.substring(1238 / 178, "") + descriptorLen
							+ Base64.subSequence("", -49 - 55) + systemId
							+ Base64.subSequence("", 393 / 68) + Integer.toHexString(pid)
							+ FileChunk.substring(-51 - 58, "") + (data==null ? Base64.subSequence("", 13 * 33) : ("" + data.length + FileChunk.substring(-45 - -33, "") + DebugUtils.formatBytesShort(data)));
			return ret;
		}
	}

	/**
	 * Sets an offset that is added to every PES PTS and DTS value.
	 *
	 * @param debugTSOffset
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(FileChunk.substring(66 + 117, "") + debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}

	/**
	 * Runs super.init before using properties and debugLog. It then sets the fixed type, codec and
	 * frame type of the two reusable packets and reads the option properties.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 104 + 60));

		// Type 8 matches the track type that parsePMT gives the audio output track, which
		// videoPacket writes to.
		videoPacket.setType(8);
		videoPacket.setCodec(10);
		videoPacket.setFrameType(15);
		videoPacket.setDebugLog(debugLog);

		// Type 9 matches the video output track; parsePMT replaces this codec with the selected
		// video codec.
		pesPacket.setType(9);
		pesPacket.setCodec(7);
		pesPacket.setDebugLog(debugLog);

		// audio passthrough
		audioPassthrough = properties.getPropertyBoolean(Base64.subSequence("", 717 / 166), audioPassthrough);
		// Each option is read under two keys. The second read takes the first result as its
		// default, so the second key wins when both are set.
		audioPassthrough = properties.getPropertyBoolean(Base64.subSequence("", 207 / 55), audioPassthrough);

		// video passthrough
		videoPassthrough = properties.getPropertyBoolean(FileChunk.substring(-28 - -64, ""), videoPassthrough);
		videoPassthrough = properties.getPropertyBoolean(FileChunk.substring(413 / 124, ""), videoPassthrough);

		// remux H.264 packets
		remuxPackets = properties.getPropertyBoolean(FileChunk.substring(35 - 60, ""), remuxPackets);
		remuxPackets = properties.getPropertyBoolean(FileChunk.substring(197 / 54, ""), remuxPackets);

		// SCTE-35 stream handling
		handleScte35 = properties.getPropertyBoolean(Base64.subSequence("", 59 + 13), handleScte35);

		// drop video frames with continuity errors, and log them
		dropDiscontinuousVideo = properties.getPropertyBoolean(Base64.subSequence("", 1138 / 209), dropDiscontinuousVideo);
		logDroppedVideo = properties.getPropertyBoolean(Base64.subSequence("", 26 + 92), logDroppedVideo);

		// Largest number of extra PES packets merged into one video frame because their PTS
		// repeats.
		samePtsMaxCount = properties.getPropertyInt(FileChunk.substring(3 - -30, ""), samePtsMaxCount);

		// Only settings that differ from their defaults are logged.
		if (!audioPassthrough)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 492 / 78) + audioPassthrough);
		if (!videoPassthrough)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", -41 - -34) + videoPassthrough);
		if (remuxPackets)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 37 * 43) + remuxPackets);

		if (dropDiscontinuousVideo)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(31 * 45, ""));
		if (logDroppedVideo)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-2 - -33, ""));
	}


	/**
	 * Searches the pair table in order and returns the codec id paired with streamType, or -1 when
	 * no pair matches; parsePMT reads -1 as not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}

		return -1;
	}

	/**
	 * The same lookup over the video pair table; -1 means the stream type is not selected as
	 * video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}

		return -1;
	}

	/**
	 * Accepts a track when its sample type, lowercased, begins with either of two prefixes; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && (sampleType.toLowerCase().startsWith(Base64.subSequence("", 10 + 65)) || sampleType.toLowerCase().startsWith(FileChunk.substring(34 - -35, ""))))
			return true;
		return false;
	}

	/**
	 * Returns syncTimecode converted to the track's timescale once the RTCP handler reports time
	 * sync ready for the track, and -1 otherwise.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());

		return -1;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Must run before PMT parsing. It stores the configured audio PID, video PID, program id and
	 * audio language that parsePMT uses to select streams, and hooks this instance into RTCP
	 * handling.
	 */
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream stream = track.getRTPStream();
		configuredAudioPid = stream.getMPEGTSAudioPID();
		configuredVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads the program loop of a PAT section. length covers only the four-byte entries, because
	 * callers pass section_length minus 9 (the five header bytes and the CRC). A section_length of
	 * 21 therefore gives 12 bytes, which is three programs.
	 */
	public void parsePAT(RTPTrack track, byte[] buf, int offset, int length)
	{
		try
		{
			int dataOffset = 0;

			int count = length / 4;

			for(int i=0; i<count; i++)
			{
				// Each entry is a 16-bit program number followed by a 13-bit PID; the mask removes
				// the three reserved bits above the PID.
				int programNumber = BufferUtils.byteArrayToInt(buf, offset + dataOffset, 2);
				dataOffset+=2;

				int pid = BufferUtils.byteArrayToInt(buf, offset + dataOffset, 2) & 0x1FFF;
				dataOffset+=2;

				// Program number 0 names the network PID rather than a PMT, so it is kept out of
				// pmtPids. Adding a PID already in the set changes nothing.
				if (programNumber == 0)
					patPid = pid;
				else
					pmtPids.add(new Integer(pid));

				if (verboseDebug)
				{
					System.out.println(FileChunk.substring(24 + 35, "") + programNumber);
					System.out.println(FileChunk.substring(45 * 47, "") + Integer.toHexString(pid));
				}
			}
		}
		catch(Exception e)
		{
			// Malformed input is logged, and the entries read before the failure stay recorded.
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-34 - -12, "") + e.toString());
		}

	}

	/**
	 * Walks the elementary stream loop of a PMT body, which starts after program_info, and chooses
	 * this depacketizer's audio and video PIDs. Each entry is type (1 byte), PID (2),
	 * ES_info_length (2) and then descriptors; language codes come from ISO 639 descriptors.
	 * Streams of a program that does not match are skipped. On the first selection it creates the
	 * output track, copies track info from the input track and sets the codec ids. Later PMTs can
	 * switch PIDs only when a program id is configured.
	 */
	public void parsePMT(RTPTrack track, int pmtProgramNumber, byte[] buf, int offset, int length)
	{
		try
		{
			int dataOffset = 0;

			// These are local to each call, so "first" means first in this PMT section. With no
			// configured PID or language, the first audio entry and the first video entry are
			// chosen.
			int firstAudioPid = -1;
			int firstVideoPid = -1;

			// streams
			do
			{
				// Stream entry header: one byte of stream_type, a 13-bit PID in two bytes, then
				// the descriptor length in two bytes.
				int streamType = buf[offset + dataOffset] & 0xFF;
				dataOffset++;

				int elementaryPid = BufferUtils.byteArrayToInt(buf, offset + dataOffset, 2) & 0x1FFF;
				dataOffset+=2;

				int esInfoLength = BufferUtils.byteArrayToInt(buf, offset + dataOffset, 2) & 0x3FF;
				dataOffset += 2;

				Set<String> langSet = new HashSet<String>();
				String elementaryDesc = "";
				if (esInfoLength > 0)
				{
					int capturedLen = 0;
					// The loop needs at least a tag byte and a length byte left. Example:
					// ES_info_length 6 holding one ISO 639 descriptor of length 4 reads the tag
					// and length, records the language, reaches 6 and stops.
					while(capturedLen+2 <= esInfoLength)
					{
						int descTag = buf[offset + dataOffset + capturedLen] & 0xFF;
						capturedLen++;

						int descLen = buf[offset + dataOffset + capturedLen] & 0xFF;
						capturedLen++;

						// ISO 639 language descriptor
						if (descTag == 0x0A && descLen >= 3)
						{
							String lang = null;
							// The first three bytes of the descriptor are taken as the language
							// code. A failed read leaves lang null, and the descriptor is ignored.
							try { lang = new String(buf, offset + dataOffset + capturedLen, 3); } catch(Exception e) {}
							if (lang != null)
							{
								String lowerLang = lang.toLowerCase();
								langSet.add(lowerLang);

								if (elementaryDesc.length() > 0)
									elementaryDesc += "";
								elementaryDesc += lowerLang;
							}
						}

						capturedLen+= descLen;

						if (capturedLen >= esInfoLength)
							break;
					}

					// The stream loop advances by the declared ES_info_length, whatever the
					// descriptor walk read.
					dataOffset+=esInfoLength;
				}

				if (elementaryDesc.length() <= 0)
					elementaryDesc = FileChunk.substring(559 / 86, "");

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-7 - -18, "")
						+ Integer.toHexString(elementaryPid)
						+ FileChunk.substring(570 / 155, "") + Integer.toHexString(streamType)
						+ Base64.subSequence("", 25 * 49) + elementaryDesc
						);
				}

				// A negative programId accepts every program.
				boolean isProgramMatch = programId < 0 || programId == pmtProgramNumber;

				Integer pmtProgNo = new Integer(pmtProgramNumber);
				Integer pidNo = new Integer(elementaryPid);
				// Each program is logged only once, tracked in loggedPrograms; loggedPids does the
				// same for PIDs below.
				if (!loggedPrograms.contains(pmtProgNo))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.substring(47 * 9, "")
						+ (isProgramMatch ? FileChunk.substring(92 + 3, "") : Base64.subSequence("", 48 + 32))
						+ Base64.subSequence("", 63 * 61) + Integer.toHexString(pmtProgramNumber)
						+ Base64.subSequence("", 4 + 52) + (programId >= 0 ? (Base64.subSequence("", -38 - 24) + Integer.toHexString(programId)) : Base64.subSequence("", 49 * 53)) + ""
						);
					loggedPrograms.add(pmtProgNo);
				}

				// only enable streams specified in the program id, if present
				if (!isProgramMatch)
					continue;

				// The continue above jumps to the loop test with dataOffset already past this
				// entry, so skipping a program's stream does not stall the walk. Each stream type
				// maps to audio, to video, or to neither.
				int streamAudioCodec = streamTypeToAudioCodec(streamType);
				int streamVideoCodec = streamTypeToVideoCodec(streamType);

				if (streamAudioCodec >= 0)
				{
					boolean selectThisPid = false;

					// Selection order: a configured PID must match exactly. Otherwise a configured
					// language must appear among the entry's ISO 639 codes, compared in lowercase.
					// Otherwise the first audio entry of this PMT is chosen.
					if (configuredAudioPid >= 0)
					{
						if (configuredAudioPid == elementaryPid)
							selectThisPid = true;
						else
							selectThisPid = false;
					}
					else if (audioLanguage != null)
					{
						if (langSet.contains(audioLanguage.toLowerCase()))
							selectThisPid = true;
						else
							selectThisPid = false;
					}
					else
					{
						if (firstAudioPid < 0)
						{
							selectThisPid = true;
							firstAudioPid = elementaryPid;
						}
						else
							selectThisPid = false;
					}

					if (selectThisPid)
					{
						// A different PID replaces the current one only when a program id is
						// configured. The stream's audio PID setting is written and audioPid moves
						// to the new PID; the output track and codec stay as they were.
						if (programId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(86 + 73, "")
								+ Integer.toHexString(pmtProgramNumber)
								+ FileChunk.substring(740 / 221, "") + Integer.toHexString(elementaryPid)
								+ Base64.subSequence("", 35 + 126) + (configuredAudioPid >= 0 ? FileChunk.substring(-45 - 21, "") + Integer.toHexString(configuredAudioPid) : (audioLanguage != null ? Base64.subSequence("", 59 + 87) + audioLanguage : Base64.subSequence("", 108 + 91)))
								+ FileChunk.substring(39 * 11, "") + FLVUtils.audioCodecToString(streamAudioCodec)
								+ "" + streamType
								+ FileChunk.substring(18 - -32, "") + elementaryDesc
								);

							track.getStream().setMPEGTSAudioPID(audioPid);
							audioPid = elementaryPid;
						}
						else if (audioPid == -1)
						{
							// First selection: records the codec, moves audioPid to this PID,
							// creates the audio output track on the stream and gives videoPacket
							// the audio codec.
							loggedPids.add(pidNo);
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 27 * 25)
								+ Integer.toHexString(pmtProgramNumber)
								+ Base64.subSequence("", 985 / 195) + Integer.toHexString(elementaryPid)
								+ Base64.subSequence("", 55 + 60) + (configuredAudioPid >= 0 ? Base64.subSequence("", 63 * 21) + Integer.toHexString(configuredAudioPid) : (audioLanguage != null ? Base64.subSequence("", 60 - 20) + audioLanguage : FileChunk.substring(9 + 84, "")))
								+ FileChunk.substring(18 + 115, "") + FLVUtils.audioCodecToString(streamAudioCodec)
								+ "" + streamType
								+ FileChunk.substring(39 * 15, "") + elementaryDesc
								);

							audioCodec = streamAudioCodec;
							track.getStream().setMPEGTSAudioPID(audioPid);
							audioPid = elementaryPid;

							audioOutputTrack = new RTPTrack(FileChunk.substring(116 - 24, ""));
							track.getStream().addTrackInternal(audioOutputTrack);
							audioOutputTrack.setStream(track.getStream());
							audioOutputTrack.setTrackType(8);
							setAudioCodecId(track, audioCodec);
							videoPacket.setCodec(audioCodec);

							// Track info from the input track is copied onto the new output track
							// and its codec config extracted, so a config already in that info is
							// available before any frame arrives.
							RTPTrack inputAudioTrack = track.getStream().getTrack(Base64.subSequence("", 100 + 16));
							if (inputAudioTrack != null)
							{
								for(String key : inputAudioTrack.getTrackInfoKeys())
								{
									String val = inputAudioTrack.getTrackInfo(key);
									audioOutputTrack.addTrackInfo(key, val);
								}

								audioOutputTrack.extractCodecConfigFromTrackInfo();
							}

						}
					}

					// Each audio PID is logged once, whether or not it was selected.
					if (!loggedPids.contains(pidNo))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 28 - -64)
							+ Integer.toHexString(pmtProgramNumber)
							+ FileChunk.substring(446 / 96, "") + Integer.toHexString(elementaryPid)
							+ Base64.subSequence("", 30 + 52) + (configuredAudioPid >= 0 ? FileChunk.substring(-21 - -42, "") + Integer.toHexString(configuredAudioPid) : (audioLanguage != null ? Base64.subSequence("", 125 + 9) + audioLanguage : Base64.subSequence("", 39 * 7)))
							+ Base64.subSequence("", 28 + 8) + FLVUtils.audioCodecToString(streamAudioCodec)
							+ "" + streamType
							+ Base64.subSequence("", 53 * 35) + elementaryDesc
							);
						loggedPids.add(pidNo);
					}

				}
				else if (streamVideoCodec >= 0)
				{
					// Video has no language rule: a configured PID must match, otherwise the first
					// video entry of this PMT is chosen.
					boolean selectThisPid = false;

					if (configuredVideoPid >= 0)
					{
						if (configuredVideoPid == elementaryPid)
							selectThisPid = true;
						else
							selectThisPid = false;
					}
					else
					{
						if (firstVideoPid < 0)
						{
							selectThisPid = true;
							firstVideoPid = elementaryPid;
						}
						else
							selectThisPid = false;
					}

					if (selectThisPid)
					{
						// As for audio, a different video PID replaces the current one only when a
						// program id is configured.
						if (programId >= 0 && pendingVideoPid >= 0 && pendingVideoPid != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(10 - -11, "")
								+ Integer.toHexString(pmtProgramNumber)
								+ FileChunk.substring(53 * 41, "") + Integer.toHexString(elementaryPid)
								+ FileChunk.substring(-42 - -31, "") + (configuredVideoPid >= 0 ? Base64.subSequence("", 33 + 122) + Integer.toHexString(configuredVideoPid) : Base64.subSequence("", 371 / 54))
								+ FileChunk.substring(33 * 9, "") + FLVUtils.videoCodecToString(streamVideoCodec)
								+ "" + streamType
								);

							track.getStream().setMPEGTSVideoPID(pendingVideoPid);
							pendingVideoPid = elementaryPid;
						}
						else if (pendingVideoPid == -1)
						{
							// First video selection creates the video output track, gives
							// pesPacket the video codec and copies the input track's info so that
							// a known codec config can be extracted.
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 21 * 35)
								+ Integer.toHexString(pmtProgramNumber)
								+ Base64.subSequence("", 245 / 51) + Integer.toHexString(elementaryPid)
								+ FileChunk.substring(193 / 32, "") + (configuredVideoPid >= 0 ? FileChunk.substring(39 + 86, "") + Integer.toHexString(configuredVideoPid) : Base64.subSequence("", 927 / 246))
								+ Base64.subSequence("", 996 / 162) + FLVUtils.videoCodecToString(streamVideoCodec)
								+ "" + streamType
								);

							loggedPids.add(pidNo);

							videoCodec = streamVideoCodec;
							track.getStream().setMPEGTSVideoPID(pendingVideoPid);
							pendingVideoPid = elementaryPid;

							videoOutputTrack = new RTPTrack(Base64.subSequence("", 17 - -53));
							track.getStream().addTrackInternal(videoOutputTrack);
							videoOutputTrack.setStream(track.getStream());
							videoOutputTrack.setTrackType(9);
							setVideoCodecId(track, videoCodec);
							pesPacket.setCodec(videoCodec);

							RTPTrack inputVideoTrack = track.getStream().getTrack(FileChunk.substring(-61 - 54, ""));
							if (inputVideoTrack != null)
							{
								for(String key : inputVideoTrack.getTrackInfoKeys())
								{
									String val = inputVideoTrack.getTrackInfo(key);
									videoOutputTrack.addTrackInfo(key, val);
								}

								videoOutputTrack.extractCodecConfigFromTrackInfo();
							}

						}
					}

					if (!loggedPids.contains(pidNo))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 52 + 18)
							+ Integer.toHexString(pmtProgramNumber)
							+ FileChunk.substring(-8 - -54, "") + Integer.toHexString(elementaryPid)
							+ Base64.subSequence("", 23 * 33) + (configuredVideoPid >= 0 ? FileChunk.substring(29 - 32, "") + Integer.toHexString(configuredVideoPid) : Base64.subSequence("", 901 / 158))
							+ Base64.subSequence("", 218 / 44) + FLVUtils.videoCodecToString(streamVideoCodec)
							+ "" + streamType
							);
						loggedPids.add(pidNo);
					}

				}
				else
				{
					// SCTE-35 stream type, only when enabled
					if (handleScte35 && streamType == 0x86)
					{
						// Stream type 0x86 is treated as SCTE-35 only when handling is enabled.
						// The first such PID is kept; later ones are only logged.
						if (!loggedPids.contains(pidNo))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(57 * 3, "")
								+ Integer.toHexString(pmtProgramNumber)
								+ Base64.subSequence("", 69 + 75) + Integer.toHexString(elementaryPid)
								+ Base64.subSequence("", 120 + 57) + streamType
								);
							loggedPids.add(pidNo);
						}

						if (scte35Pid == -1)
							scte35Pid = elementaryPid;

					}
					else
					{
						// Streams that are not selectable audio, video or SCTE-35 are logged once
						// and otherwise ignored.
						if (!loggedPids.contains(pidNo))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.substring(1218 / 217, "")
								+ Integer.toHexString(pmtProgramNumber)
								+ Base64.subSequence("", 47 * 49) + Integer.toHexString(elementaryPid)
								+ FileChunk.substring(37 - 19, "") + streamType
								);

							loggedPids.add(pidNo);
						}
					}
				}


			} while (dataOffset < length);
		}
		catch(Exception e)
		{
			// An exception ends the walk, and selections made for earlier entries stay in place.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 12 - -14) + e.toString());
		}

	}

	/**
	 * Accepts either bare TS packets or TS behind an RTP header. The header is assumed only when
	 * the buffer does not start with the sync byte, is at least 200 bytes long and has the sync
	 * byte right after 12 bytes. In that case padding is removed and the offset moved past the
	 * header and any extensions before the inner parser runs.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buf, int bufOffset, int length)
	{
		// Check if packet has RTP header
		if (buf[bufOffset] != 0x47 && length >= 200 && buf[bufOffset + TS_RTPHEADER] == 0x47)
		{
			// Strip RTP header, Extensions and Pad
			int fixedLength = length;

			fixedLength = removeRTPPadding(buf, bufOffset, fixedLength);
			// The returned delta counts the bytes ahead of the TS data; bufOffset moves forward
			// and length shrinks by that amount.
			int delta = skipRTPExtensions(buf, bufOffset, fixedLength, TS_RTPHEADER);

			bufOffset += delta;
			length = fixedLength - delta;

			// Logged once per instance.
			if (!rtpHeaderStripLogged)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.substring(47 * 39, ""));
				rtpHeaderStripLogged = true;
			}
		}

		handleRTPPacketInner(address, track, buf, bufOffset, length);
	}

	/**
	 * Reads an SCTE-35 splice_time at bufOffset. When the top bit of the first byte
	 * (time_specified_flag) is set, the low bit of that byte and the next four bytes form a 33-bit
	 * PTS and 5 bytes are consumed; otherwise only the flag byte is consumed. Example: 0xFF 00 00
	 * 00 10 gives a PTS of 0x100000010 and byteLength 5.
	 */
	protected SpliceTime splice_time(byte[] buf, int bufOffset)
	{
		SpliceTime s = new SpliceTime();
		int dataOffset = 0;

		// time_specified_flag
		if (0x80 == (buf[bufOffset + dataOffset] & 0x80))
		{
			s.ptsTime = buf[bufOffset + dataOffset] & 0x01;
			dataOffset++;
			s.ptsTime <<= 8;
			s.ptsTime += (buf[bufOffset + dataOffset] & 0xFF);
			dataOffset++;
			s.ptsTime <<= 8;
			s.ptsTime += (buf[bufOffset + dataOffset] & 0xFF);
			dataOffset++;
			s.ptsTime <<= 8;
			s.ptsTime += (buf[bufOffset + dataOffset] & 0xFF);
			dataOffset++;
			s.ptsTime <<= 8;
			s.ptsTime += (buf[bufOffset + dataOffset] & 0xFF);
			dataOffset++;
		}
		else
		{
			dataOffset++;
		}

		s.byteLength = dataOffset;

		return s;
	}

	/**
	 * Reads one splice_descriptor: tag, length, then a 32-bit identifier. The length counts the
	 * bytes after the length field, so bytes beyond the 4-byte identifier are copied as private
	 * data. A length of 8 gives 4 private bytes and totalLength 10; a length of 4 or less gives
	 * none and totalLength 6, which keeps the caller's loop moving.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buf, int bufOffset)
	{
		SpliceDescriptor s = new SpliceDescriptor();
		int dataOffset = 0;

		s.spliceDescriptorTag = buf[bufOffset + dataOffset] & 0xFF;
		dataOffset++;
		s.spliceDescriptorLength = buf[bufOffset + dataOffset] & 0xFF;
		dataOffset++;
		s.identifier = buf[bufOffset + dataOffset] & 0xFF;
		dataOffset++;

		s.identifier <<= 8;
		s.identifier += (buf[bufOffset + dataOffset] & 0xFF);
		dataOffset++;

		s.identifier <<= 8;
		s.identifier += (buf[bufOffset + dataOffset] & 0xFF);
		dataOffset++;

		s.identifier <<= 8;
		s.identifier += (buf[bufOffset + dataOffset] & 0xFF);
		dataOffset++;

		if (s.spliceDescriptorLength > 4)
		{
			s.privateBytes = new byte[s.spliceDescriptorLength-4];
			// A copy that runs past the buffer is ignored and leaves zeros, but dataOffset still
			// advances by the declared size.
			try { System.arraycopy(buf, bufOffset + dataOffset, s.privateBytes, 0, s.spliceDescriptorLength-4); } catch(Exception e) { }
			dataOffset+= (s.spliceDescriptorLength-4);
		}

		s.totalLength = dataOffset;

		return s;
	}

	/**
	 * Parses the TS packets in the buffer in order: the header, then the adaptation field, then
	 * the payload by PID. offset is the packet's start relative to bufOffset, and delta is the
	 * read position inside the current 188-byte packet. Each pass ends by stepping offset by
	 * TS_PACKETLEN. Processing stops exactly at the end of the buffer, or logs a warning when
	 * fewer than 188 bytes remain.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack track, byte[] buf, int bufOffset, int length)
	{
		int offset = 0;
		do
		{
			int delta = 0;
			int startOffset = delta;

			currentPacketOffset = offset + delta;
			currentBuffer = buf;
			currentBufferOffset = bufOffset;

			// TRANSPORT PACKET HEADER
			// sync byte
			byte syncByte = buf[bufOffset + offset + delta];
			delta++;
			// A packet without the sync byte is skipped whole. The loop still steps 188 bytes, so
			// a misaligned buffer is not resynchronised.
			if(syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(6 - 5, "") + Integer.toHexString(0xFF & syncByte));
			}
			else
			{
				// transport error indicator (1 bit)
				boolean transportErrorIndicator = (0x80 == (buf[bufOffset + offset + delta] & 0x80)) ? true : false;

				// payload unit start indicator (1 bit)
				boolean payloadUnitStartIndicator = (0x40 == (buf[bufOffset + offset + delta] & 0x40)) ? true : false;

				// transport priority (1 bit)
				boolean transportPriority = (0x20 == (buf[bufOffset + offset + delta] & 0x20)) ? true : false;

				// The PID is 13 bits: the low 5 bits of this byte and all of the next byte. Bytes
				// 0x41 0x00 give PID 0x100 with payload_unit_start_indicator set.
				int pidHighVal = buf[bufOffset + offset + delta] & 0x1F;
				delta++;
				int pidLowVal = buf[bufOffset + offset + delta] & 0xFF;

				int pid = (pidHighVal << 8) + pidLowVal;

				Integer pidNo = new Integer(pid);

				delta++;

				// transport scrambling control (2 bits)
				// adaption field control (2 bits)
				int transportScrambleControl = (buf[bufOffset + offset + delta] >> 6) & 0x3;
				// adaptation_field_control: bit 1 means an adaptation field follows and bit 0
				// means a payload follows, so 3 means both and 0 means neither.
				int adaptionControl = ((buf[bufOffset + offset + delta] >> 4) & 0x3);

				// continuity counter (4 bits)
				int continuityCounter = buf[bufOffset + offset + delta] & 0xF;
				delta++;

				if (verboseDebug)
				{
					System.out.println(FileChunk.substring(35 - 24, "") + Integer.toHexString(pid));

					System.out.println(Base64.subSequence("", 41 * 7) + Integer.toHexString(syncByte));
					System.out.println(FileChunk.substring(-26 + 44, "") + transportErrorIndicator);
					System.out.println(FileChunk.substring(120 + 108, "") + payloadUnitStartIndicator);
					System.out.println(FileChunk.substring(-47 - -61, "") + transportPriority);
					System.out.println(FileChunk.substring(13 + 15, "") + transportScrambleControl);
					System.out.println(FileChunk.substring(111 - 72, "") + adaptionControl);
					System.out.println(Base64.subSequence("", 1470 / 242) + continuityCounter);
				}

				// neither adaption field nor payload
				if(adaptionControl == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(13 * 11, ""));
				}

				// The adaptation field is parsed only for its flags and clock values, which are
				// printed in verbose mode. Its end is computed from adaptation_field_length, so
				// the payload starts at the right byte whatever the field contains.
				if((adaptionControl & 0x02) == 0x02)
				{
					// ADAPTION FIELD

					// adaption field length (8 bits)
					int adaptionFieldLength = (buf[bufOffset + offset + delta] & 0xFF);
					delta++;

					// A length of zero consumes only the length byte.
					if(adaptionFieldLength > 0)
					{
						// Start of the field's contents. After the optional parts, delta is reset
						// to this plus adaptation_field_length, which skips stuffing and anything
						// not parsed, such as the extension body.
						int startAdaptionFieldData = delta;

						if(verboseDebug)
							System.out.println(FileChunk.substring(13 * 43, "") + adaptionFieldLength + Base64.subSequence("", -12 - -64) + DebugUtils.formatBytes(buf, bufOffset + offset + delta, adaptionFieldLength));

						int adaptionFieldFlags = buf[bufOffset + offset + delta] & 0xFF;

						// (1 bit)
						boolean discontinuityIndicator = (0x80 == (buf[bufOffset + offset + delta] & 0x80)) ? true : false;

						// (1 bit)
						boolean randomAccessIndicator = (0x40 == (buf[bufOffset + offset + delta] & 0x40)) ? true : false;

						// (1 bit)
						boolean elementaryStreamPriorityIndicator = (0x20 == (buf[bufOffset + offset + delta] & 0x20)) ? true : false;

						// (1 bit) PCRFlag
						boolean hasPCR = (0x10 == (buf[bufOffset + offset + delta] & 0x10)) ? true : false;

						// (1 bit) OPCRFlag
						boolean hasOPCR = (0x8 == (buf[bufOffset + offset + delta] & 0x8)) ? true : false;

						// (1 bit) SplicingPointFlag
						boolean hasSplicingPoint = (0x4 == (buf[bufOffset + offset + delta] & 0x4)) ? true : false;

						// (1 bit) TransportPrivateDataFlag
						boolean hasTransportPrivateData = (0x2 == (buf[bufOffset + offset + delta] & 0x2)) ? true : false;

						// (1 bit) AdaptationFieldExtensionFlag
						boolean hasAdaptationFieldExtension = (0x1 == (buf[bufOffset + offset + delta] & 0x1)) ? true : false;

						long programClockReferenceBase = 0;
						long programClockReferenceExtension = 0;

						long opcrBase = 0;
						long opcrExtension = 0;

						delta++;

						if (verboseDebug)
						{
							System.out.println(Base64.subSequence("", 33 * 9) + adaptionFieldLength);
							System.out.println(Base64.subSequence("", -38 - 60) + Integer.toHexString(adaptionFieldFlags));

							System.out.println(Base64.subSequence("", 921 / 221) + discontinuityIndicator);
							System.out.println(Base64.subSequence("", 13 * 11) + randomAccessIndicator);
							System.out.println(FileChunk.substring(-62 - -54, "") + elementaryStreamPriorityIndicator);

							System.out.println(FileChunk.substring(8 - 56, "") + hasPCR);
							System.out.println(FileChunk.substring(104 + 25, "") + hasOPCR);

							System.out.println(FileChunk.substring(1320 / 204, "") + hasSplicingPoint);
							System.out.println(FileChunk.substring(37 * 27, "") + hasTransportPrivateData);
							System.out.println(Base64.subSequence("", 78 + 56) + hasAdaptationFieldExtension);
						}

						// PCR / OPCR: 33 bit base, 6 reserved bits, 9 bit extension

						if(hasPCR)
						{
							// A PCR is 6 bytes: a 33-bit base, 6 reserved bits and a 9-bit
							// extension. Reading 5 bytes and shifting right by 7 keeps the base.
							// delta then moves only 4, so the 2-byte read below covers bytes 5 and
							// 6, and the 0x1FF mask keeps the extension.
							programClockReferenceBase = BufferUtils.byteArrayToLong(buf, bufOffset + offset + delta, 5) >> 7;
							delta += 4;
							programClockReferenceExtension = (BufferUtils.byteArrayToLong(buf, bufOffset + offset + delta, 2) & 0x1FF);
							delta += 2;
						}

						// The OPCR has the same 6-byte layout as the PCR.
						if(hasOPCR)
						{
							opcrBase = BufferUtils.byteArrayToLong(buf, bufOffset + offset + delta, 5) >> 7;
							delta += 4;
							opcrExtension = (BufferUtils.byteArrayToLong(buf, bufOffset + offset + delta, 2) & 0x1FF);
							delta += 2;
						}

						if(verboseDebug)
						{
							System.out.println(Base64.subSequence("", 300 / 55) + programClockReferenceBase);
							System.out.println(FileChunk.substring(578 / 159, "") + programClockReferenceExtension);
							System.out.println(Base64.subSequence("", 787 / 252) + opcrBase);
							System.out.println(Base64.subSequence("", 43 * 59) + opcrExtension);
						}

						// SPLICE

						int spliceCountdown = 0;
						// splice_countdown is a single byte.
						if (hasSplicingPoint)
						{
							spliceCountdown = (buf[bufOffset + offset + delta] & 0xFF);
							delta++;
						}

						if (verboseDebug)
						{
							System.out.println(Base64.subSequence("", 54 - 23) + spliceCountdown);
						}

						// EXTRA PRIVATE DATA

						byte[] transportPrivateDataBytes = null;
						// Private data is length-prefixed. The bytes are copied for verbose
						// output, and delta moves past them even if the copy failed.
						if(hasTransportPrivateData)
						{
							int transportPrivateDataLength = (buf[bufOffset + offset + delta] & 0xFF);
							delta++;

							transportPrivateDataBytes = new byte[transportPrivateDataLength];
							try { System.arraycopy(buf, bufOffset + offset + delta, transportPrivateDataBytes, 0, transportPrivateDataLength);  } catch(Exception e) { }
							delta+=transportPrivateDataLength;
						}

						if (verboseDebug)
						{
							if (transportPrivateDataBytes != null)
								System.out.println(Base64.subSequence("", 119 + 5) + transportPrivateDataBytes.length  + Base64.subSequence("", 360 / 102) + DebugUtils.formatBytesShort(transportPrivateDataBytes));
						}

						// ADAPTATION EXTENSION

						if(hasAdaptationFieldExtension)
						{
							// Only the extension's length byte is read; the reset to the end of
							// the field below skips the rest.
							int adaptationExtensionLength = (buf[bufOffset + offset + delta] & 0xFF);
							delta++;

							int adaptationExtensionEnd = delta + adaptationExtensionLength;
						}

						// skip to the end of the adaption field (stuffing included)
						delta = startAdaptionFieldData + adaptionFieldLength;
					}

				}

				// PAYLOAD
				if((adaptionControl & 1) == 1)
				{
					// PID 0 carries the PAT. A section that fits in its start packet is parsed at
					// once; a longer one is gathered in pendingPAT over later packets, each of
					// which must carry the next continuity counter.
					if(pid == 0) // PAT
					{
						if (verboseDebug)
						{
							System.out.println(FileChunk.substring(18 + 88, ""));
						}

						if (!payloadUnitStartIndicator)
						{
							// Continuation packet; with no pending PAT its data is ignored.
							if (pendingPAT != null)
							{
								// The rest of the packet is taken, clipped to what the section
								// still needs. With a 4-byte header 184 bytes are available, but
								// if only 30 are missing, only 30 are copied.
								int delta2 = TS_PACKETLEN - delta;
								// A wrong continuity counter discards the partial section, and the
								// next PAT start packet begins again.
								if (delta2 > 0 && pendingPAT.continuity == continuityCounter)
								{
									if (pendingPAT.offset+delta2 > pendingPAT.data.length)
										delta2 = pendingPAT.data.length-pendingPAT.offset;
									try { System.arraycopy(buf, bufOffset + offset + delta, pendingPAT.data, pendingPAT.offset, delta2); } catch(Exception e) {}
									pendingPAT.offset += delta2;
									// The next expected counter wraps at 16, so 15 is followed by
									// 0.
									pendingPAT.continuity = (continuityCounter+1) % 0x10;

									if (pendingPAT.offset >= pendingPAT.data.length)
									{
										// The collected buffer holds only the program entries, so
										// it is parsed from offset 0 over its full length.
										this.parsePAT(track, pendingPAT.data, 0, pendingPAT.data.length);
										pendingPAT = null;
									}
								}
								else
									pendingPAT = null;
							}
						}
						else
						{
							// pointer_field gives the number of bytes in this payload before the
							// section starts.
							int pointerValue =(buf[bufOffset + offset + delta] & 0xFF);
							delta++;

							int delta2 = delta + pointerValue;

							int tableId = (buf[bufOffset + offset + delta2] & 0xFF);
							delta2++;

							boolean sectionSyntaxIndicator = (0x80 == (buf[bufOffset + offset + delta2] & 0x80)) ? true : false;

							// section_length is the low 4 bits of this byte followed by the next
							// byte; it counts everything after itself, CRC included.
							int sectionLength = (buf[bufOffset + offset + delta2] & 0xF);
							delta2++;
							sectionLength <<= 8;
							sectionLength += (buf[bufOffset + offset + delta2] & 0xFF);
							delta2++;

							int transportId = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta2, 2);
							delta2+=2;

							int versionNumber = ((buf[bufOffset + offset + delta2] >> 1) & 0x1F);
							boolean currentNextIndicator = (0x1 == (buf[bufOffset + offset + delta2] & 0x1)) ? true : false;
							delta2++;

							int sectionNumber = (buf[bufOffset + offset + delta2] & 0xFF);
							delta2++;

							int sectionNumberLast = (buf[bufOffset + offset + delta2] & 0xFF);
							delta2++;

							if (verboseDebug)
							{
								System.out.println(Base64.subSequence("", 104 + 8) + tableId);
								System.out.println(Base64.subSequence("", 55 * 47) + sectionSyntaxIndicator);
								System.out.println(FileChunk.substring(18 + 122, "") + sectionLength);
								System.out.println(Base64.subSequence("", 25 - 13) + transportId);
								System.out.println(FileChunk.substring(-32 - 25, "") + versionNumber);
								System.out.println(FileChunk.substring(29 - 60, "") + currentNextIndicator);
								System.out.println(FileChunk.substring(17 * 25, "") + sectionNumber);
								System.out.println(FileChunk.substring(594 / 156, "") + sectionNumberLast);
							}

							// Bytes of the section still in this packet after the 8-byte section
							// header.
							int delta3 = TS_PACKETLEN - delta2;
							// Program loop length is section_length minus the 5 header bytes that
							// follow it and the 4-byte CRC. A size of zero or less, or of 5120 or
							// more, is treated as invalid and drops any pending PAT.
							int pendingSize = sectionLength - 9;

							if (delta3 > 0 && pendingSize > 0 && pendingSize < 5120)
							{
								// The loop does not fit: copy what is here and wait for the rest.
								if (pendingSize > delta3)
								{
									pendingPAT = new PATHolder();
									pendingPAT.data = new byte[pendingSize];
									try { System.arraycopy(buf, bufOffset + offset + delta2, pendingPAT.data, pendingPAT.offset, delta3); } catch(Exception e) {}
									pendingPAT.offset += delta3;
									pendingPAT.continuity = (continuityCounter+1) % 0x10;
								}
								else
								{
									// The loop fits in this packet, so it is parsed in place.
									parsePAT(track, buf, bufOffset+offset+delta2, sectionLength-9);
									pendingPAT = null;
								}
							}
							else
								pendingPAT = null;
						}
					}
					else if(pmtPids.contains(pidNo))
					{
						if (verboseDebug)
						{
							System.out.println(FileChunk.substring(218 / 37, ""));
						}

						if (!payloadUnitStartIndicator)
						{
							// PMT continuation works like the PAT case, but partial sections are
							// kept per PMT PID. A continuity mismatch, a missing holder or a
							// finished section removes the entry.
							PMTHolder p = pendingPMTs.get(pidNo);
							boolean remove = false;
							if(p!=null)
							{
								int delta2 = TS_PACKETLEN - delta;
								if (delta2 > 0 && p.continuity == continuityCounter)
								{
									if (p.offset+delta2 > p.data.length)
										delta2 = p.data.length-p.offset;
									try { System.arraycopy(buf, bufOffset+offset+delta, p.data, p.offset, delta2); } catch(Exception e) {}
									p.offset += delta2;
									p.continuity = (continuityCounter+1) % 0x10;
									if (p.offset >= p.data.length)
									{
										// pcrPid holds the program number saved from the start
										// packet, which parsePMT needs in order to match the
										// configured program.
										parsePMT(track, p.pcrPid, p.data, 0, p.data.length);
										remove = true;
									}
								}
								else
									remove = true;
							}
							else
								remove = true;

							if (remove)
								pendingPMTs.remove(pidNo);
						}
						else
						{
							// PMT start packet: skip pointer_field bytes, then read the fixed
							// section header.
							int pointerValue =(buf[bufOffset + offset + delta] & 0xFF);
							delta++;

							int delta2 = delta + pointerValue;

							int tableId = (buf[bufOffset + offset + delta2] & 0xFF);
							delta2++;

							boolean sectionSyntaxIndicator = (0x80 == (buf[bufOffset + offset + delta2] & 0x80)) ? true : false;

							int sectionLength = buf[bufOffset + offset + delta2] & 0xF;
							delta2++;
							sectionLength <<= 8;
							sectionLength += buf[bufOffset + offset + delta2] & 0xFF;
							// Masks section_length to 10 bits.
							sectionLength &= 0x3FF;
							delta2++;

							// sectionStart marks the first byte counted by section_length. delta2
							// - sectionStart below is therefore the 9 fixed bytes: program number
							// 2, version 1, section number 1, last section 1, PCR PID 2 and
							// program_info_length 2.
							int sectionStart = delta2;
							int programNumber = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta2, 2);
							delta2+=2;

							int versionNumber = (buf[bufOffset + offset + delta2] >> 1) & 0x1F;
							boolean currentNextIndicator = (0x1 == (buf[bufOffset + offset + delta2] & 0x1)) ? true : false;
							delta2++;

							int sectionNumber = buf[bufOffset + offset + delta2] & 0xFF;
							delta2++;

							int sectionNumberLast = buf[bufOffset + offset + delta2] & 0xFF;
							delta2++;

							// The PCR PID is 13 bits and is only printed in verbose mode.
							int pcrPid = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta2, 2) & 0x1FFF;
							delta2+=2;

							// program_info_length is masked to 10 bits; the program descriptors it
							// covers are skipped without parsing.
							int programInfoLength = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta2, 2) & 0x3FF;
							delta2+=2;

							if (verboseDebug)
							{
								System.out.println(Base64.subSequence("", 5 + 13) + tableId);
								System.out.println(FileChunk.substring(782 / 186, "") + sectionSyntaxIndicator);
								System.out.println(FileChunk.substring(29 * 27, "") + sectionLength);
								System.out.println(Base64.subSequence("", 89 - 65) + programNumber);
								System.out.println(Base64.subSequence("", 26 + 117) + currentNextIndicator);
								System.out.println(Base64.subSequence("", -74 + 89) + sectionNumber);
								System.out.println(Base64.subSequence("", 56 + 90) + sectionNumberLast);
								System.out.println(FileChunk.substring(-39 - 54, "") + Integer.toHexString(pcrPid));
								System.out.println(FileChunk.substring(-16 - 29, "") + programInfoLength);
							}

							int sumData = delta2 - sectionStart;
							if (programInfoLength > 0)
								delta2 += programInfoLength;

							// stream entries left in the section, without the CRC
							int dataRemaining = sectionLength - sumData - programInfoLength - 4;

							// dataRemaining is the size of the stream loop. For example,
							// section_length 23 with no program info leaves 23 - 9 - 0 - 4 = 10
							// bytes, which is two entries without descriptors. delta3 is how much
							// of the loop lies in this packet.
							int delta3 = TS_PACKETLEN - delta2;
							boolean remove = false;

							// Same validity window as the PAT: the loop must be positive, below
							// 5120 and start inside this packet; otherwise any pending section for
							// this PID is dropped.
							if (delta3 > 0 && dataRemaining > 0 && dataRemaining < 5120)
							{
								if (dataRemaining > delta3)
								{
									// A loop longer than the rest of the packet is stored per PID,
									// together with the next expected continuity counter and the
									// program number.
									PMTHolder p = new PMTHolder();
									p.data = new byte[dataRemaining];
									p.offset = 0;
									p.continuity = (continuityCounter+1) % 0x10;
									p.pcrPid = programNumber;
									try { System.arraycopy(buf, bufOffset + offset+delta2, p.data, p.offset, delta3); } catch(Exception e) {}
									p.offset += delta3;
									pendingPMTs.put(pidNo, p);
								}
								else
								{
									// The loop fits, so it is parsed directly from the packet
									// buffer.
									parsePMT(track, programNumber, buf, bufOffset + offset + delta2, dataRemaining);
									remove = true;
								}
							}
							else
								remove = true;

							if (remove)
								pendingPMTs.remove(pidNo);
						}

					}
					else if(patPid!=-1 && pid == patPid)
					{
						// The PID for program 0 from the PAT has no handling beyond verbose
						// output.
						if (verboseDebug)
						{
							System.out.println(Base64.subSequence("", 94 + 60));
						}

					}
					else if(scte35Pid!=-1 && pid == scte35Pid)
					{
						// Parses SCTE-35 sections, only for a PID found in a PMT while handling is
						// enabled. Each field is printed to standard output. The bounds checks
						// throw IndexOutOfBoundsException, so a truncated section or one spanning
						// several packets ends in the catch below with a throttled warning.
						// Nothing is written to the output tracks.
						try
						{
							// The payload must start inside this packet.
							if (delta >= TS_PACKETLEN)
								throw new IndexOutOfBoundsException("" + delta);

							System.out.println(DebugUtils.formatBytes(buf, bufOffset + offset + delta, TS_PACKETLEN-delta));

							int pointerField =(buf[bufOffset + offset + delta] & 0xFF);
							delta++;

							int dataOffset = delta;

							// pointer_field skips the bytes ahead of the section.
							dataOffset += pointerField;

							// table_id and section_length must lie within this packet
							if (dataOffset + 3 > TS_PACKETLEN)
								throw new IndexOutOfBoundsException("" + dataOffset);

							int tableId = buf[bufOffset + offset + dataOffset] & 0xFF;
							dataOffset++;
							System.out.println(FileChunk.substring(57 * 49, "")+Integer.toHexString(0xFF & tableId));

							boolean sectionSyntaxIndicator = (0x80 == (buf[bufOffset + offset + dataOffset] & 0x80)) ? true : false;
							boolean privateIndicator = 0x40 == (buf[bufOffset + offset + dataOffset] & 0x40) ? true : false;
							// section_length is 12 bits: the low 4 bits of this byte and the next
							// byte. The check below requires the whole section to lie in this
							// packet, because sections spanning packets are not collected here.
							int sectionLength = (buf[bufOffset + offset + dataOffset] & 0x0F) << 8;
							dataOffset++;
							sectionLength+= (buf[bufOffset + offset + dataOffset] & 0xFF);
							dataOffset++;

							// the section must lie within this packet
							if (dataOffset + sectionLength > TS_PACKETLEN)
								throw new IndexOutOfBoundsException("" + (dataOffset + sectionLength));

							System.out.println(FileChunk.substring(90 + 24, "") + sectionSyntaxIndicator);
							System.out.println(FileChunk.substring(1 + 4, "") + privateIndicator);
							System.out.println(FileChunk.substring(8 - -9, "") + sectionLength);

							int protocolVersion = buf[bufOffset + offset + dataOffset] & 0xFF;
							dataOffset++;

							System.out.println(FileChunk.substring(35 - -64, "")+protocolVersion);

							// encrypted_packet is the top bit and encryption_algorithm the next
							// six bits of this byte. The low bit starts the 33-bit pts_adjustment
							// read next.
							boolean encryptedPacket = (0x80 == (buf[bufOffset + offset + dataOffset] & 0x80)) ? true : false;
							int encryptionAlgorithm = (buf[bufOffset + offset + dataOffset] >> 1) & 0x3F;

							System.out.println(FileChunk.substring(57 - -61, "")+encryptedPacket);
							System.out.println(FileChunk.substring(367 / 73, "")+encryptionAlgorithm);

							// ptsAnchor is built from that 1 bit plus four bytes, giving a 33-bit
							// value.
							long ptsAnchor = (buf[bufOffset + offset + dataOffset] & 0x01);
							dataOffset++;
							ptsAnchor = (ptsAnchor << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
							dataOffset++;
							ptsAnchor = (ptsAnchor << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
							dataOffset++;
							ptsAnchor = (ptsAnchor << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
							dataOffset++;
							ptsAnchor = (ptsAnchor << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
							dataOffset++;

							System.out.println(Base64.subSequence("", 88 + 36)+ptsAnchor);

							int cwIndex = buf[bufOffset + offset + dataOffset] & 0xFF;
							dataOffset++;

							System.out.println(FileChunk.substring(23 * 15, "")+cwIndex);

							// Skips the upper 8 bits of the 12-bit tier. The low nibble of the
							// next byte is the top 4 bits of the 12-bit splice_command_length, so
							// bytes 0xFF 0xF0 0x14 give a length of 0x014, which is 20.
							dataOffset++;
							int tier = buf[bufOffset + offset + dataOffset] & 0x0F;
							dataOffset++;
							int spliceCommandLength = (tier << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
							dataOffset++;

							System.out.println(Base64.subSequence("", 127 + 20)+spliceCommandLength);

							// The command length is printed but not used to skip commands, so any
							// type other than splice_insert ends the parse before the descriptor
							// loop.
							int spliceCommandType = buf[bufOffset + offset + dataOffset] & 0xFF;
							dataOffset++;

							System.out.println(FileChunk.substring(10 + 86, "")+spliceCommandType);

							boolean validCommand = true;
							switch(spliceCommandType)
							{
								// splice_insert starts with a 32-bit event id, then a byte whose
								// top bit is the cancel indicator. The rest of the command is
								// present only when the event is not cancelled.
								case SPLICECOMMANDTYPE_SPLICEINSERT:
								{
									// splice_insert()
									long spliceEventId = buf[bufOffset + offset + dataOffset] & 0xFF;
									dataOffset++;
									spliceEventId = (spliceEventId << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
									dataOffset++;
									spliceEventId = (spliceEventId << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
									dataOffset++;
									spliceEventId = (spliceEventId << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
									dataOffset++;

									System.out.println(FileChunk.substring(1032 / 156, "")+spliceEventId);

									// splice_event_cancel_indicator (1 bit), reserved (7 bits)
									int spliceEventCancelIndicator = ((buf[bufOffset + offset + dataOffset]>>7) & 0x01);
									dataOffset++;

									System.out.println(FileChunk.substring(-27 - 30, "")+spliceEventCancelIndicator);

									if (spliceEventCancelIndicator == 0)
									{
										// Four flags share one byte: out_of_network,
										// program_splice, duration and splice_immediate.
										boolean outOfNetworkIndicator = (0x80 == (buf[bufOffset + offset + dataOffset] & 0x80)) ? true : false;
										boolean programSpliceFlag = 0x40 == (buf[bufOffset + offset + dataOffset] & 0x40) ? true : false;
										boolean durationFlag = 0x20 == (buf[bufOffset + offset + dataOffset] & 0x20) ? true : false;
										boolean spliceImmediateFlag = 0x10 == (buf[bufOffset + offset + dataOffset] & 0x10) ? true : false;
										dataOffset++;

										System.out.println(Base64.subSequence("", 454 / 84)+outOfNetworkIndicator);
										System.out.println(Base64.subSequence("", -10 - 33)+programSpliceFlag);
										System.out.println(FileChunk.substring(21 * 33, "")+durationFlag);
										System.out.println(FileChunk.substring(1120 / 213, "")+spliceImmediateFlag);

										// A program-wide splice carries one splice_time unless it
										// is immediate.
										if (programSpliceFlag && !spliceImmediateFlag)
										{
											SpliceTime spliceTime = splice_time(buf, bufOffset + offset + dataOffset);
											dataOffset+= spliceTime.byteLength;

											System.out.println(FileChunk.substring(164 / 40, "")+spliceTime.ptsTime);
										}

										// A component splice lists component_count entries, each a
										// one-byte tag followed by a splice_time unless the splice
										// is immediate.
										if (!programSpliceFlag)
										{
											int componentCount = (buf[bufOffset + offset + dataOffset] & 0xFF);
											dataOffset++;

											System.out.println(FileChunk.substring(127 - 54, "")+componentCount);
											for(int i=0; i<componentCount; i++)
											{
												// Ends the component loop with an exception once the
												// read position reaches the end of the packet.
												if (dataOffset >= TS_PACKETLEN)
													throw new IndexOutOfBoundsException("" + dataOffset);

												int tag = (buf[bufOffset + offset + dataOffset] & 0xFF);
												dataOffset++;

												System.out.println(Base64.subSequence("", 442 / 110)+i+Base64.subSequence("", 42 - 28)+tag);

												if (!spliceImmediateFlag)
												{
													SpliceTime componentSpliceTime = splice_time(buf, bufOffset + offset + dataOffset);
													dataOffset+= componentSpliceTime.byteLength;

													System.out.println(FileChunk.substring(-57 - 46, "")+componentSpliceTime.ptsTime);
												}
											}
										}

										// break_duration: the top bit is auto_return, and the low
										// bit plus the next four bytes form a 33-bit duration.
										if (durationFlag)
										{
											boolean autoReturnFlag = 0x80 == (buf[bufOffset + offset + dataOffset] & 0x80) ? true : false;

											System.out.println(FileChunk.substring(51 * 39, "")+autoReturnFlag);

											long breakDuration = buf[bufOffset + offset + dataOffset] & 0x01;
											dataOffset++;
											breakDuration = (breakDuration << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
											dataOffset++;
											breakDuration = (breakDuration << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
											dataOffset++;
											breakDuration = (breakDuration << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
											dataOffset++;
											breakDuration = (breakDuration << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
											dataOffset++;

											System.out.println(FileChunk.substring(221 / 69, "")+breakDuration);
										}

										// unique_program_id is 16 bits, followed by one byte each
										// for avail_num and avails_expected.
										int uniqueProgramId = (buf[bufOffset + offset + dataOffset] & 0xFF);
										dataOffset++;
										uniqueProgramId = (uniqueProgramId << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
										dataOffset++;

										System.out.println(Base64.subSequence("", 59 * 13)+uniqueProgramId);

										int availNum = (buf[bufOffset + offset + dataOffset] & 0xFF);
										dataOffset++;

										System.out.println(Base64.subSequence("", 1049 / 165)+availNum);

										int availsExpected = (buf[bufOffset + offset + dataOffset] & 0xFF);
										dataOffset++;

										System.out.println(FileChunk.substring(27 * 3, "")+availsExpected);
									}
								}
								break;

								// Any other command type is logged as a warning, and its
								// descriptors are not read.
								default:
								{
									validCommand = false;

									WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(103 - 33, "")+spliceCommandType);
								}
								break;
							}

							if (validCommand)
							{
								// descriptor_loop_length is 16 bits.
								int spliceDescriptorLength = (buf[bufOffset + offset + dataOffset] & 0xFF);
								dataOffset++;
								spliceDescriptorLength = (spliceDescriptorLength << 8) + (buf[bufOffset + offset + dataOffset] & 0xFF);
								dataOffset++;

								System.out.println(Base64.subSequence("", 1277 / 216)+spliceDescriptorLength);

								int spliceDescriptorIndex = 0;
								// Descriptors are read while at least 6 bytes (tag, length,
								// identifier) remain in the loop. Each one reduces the remaining
								// length by its totalLength, which is at least 6, so the loop
								// ends. A descriptor must also start with 6 bytes inside the
								// packet.
								while(spliceDescriptorLength >= 6)
								{
									if (dataOffset + 6 > TS_PACKETLEN)
										throw new IndexOutOfBoundsException("" + dataOffset);

									SpliceDescriptor d = splice_descriptor(buf, bufOffset + offset + dataOffset);

									System.out.println(FileChunk.substring(16 - 8, "") + spliceDescriptorIndex + Base64.subSequence("", 31 * 17) + d.toString());

									dataOffset += d.totalLength;
									spliceDescriptorLength -= d.totalLength;
									spliceDescriptorIndex++;
								}
							}
						}
						catch(Exception e)
						{
							// A parse failure only produces a throttled warning, and the packet
							// loop continues.
							if (logThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn(e.toString());
						}
					}
					else if(audioPid!=-1 && pid == audioPid || pendingVideoPid != -1 && pid == pendingVideoPid) // Audio or Video
					{
						// Packets on the selected audio or video PID. A start packet carries a PES
						// header that sets the length and timestamps of a new frame; any other
						// packet adds payload to the open frame.
						int delta2 = TS_PACKETLEN - delta;
						if (verboseDebug)
						{
							if (pid == audioPid)
								System.out.println(FileChunk.substring(19 * 29, ""));
							else if (pid == pendingVideoPid)
								System.out.println(Base64.subSequence("", 13 * 37));
							else if (pid == scte35Pid)
								System.out.println(Base64.subSequence("", 1018 / 183));
							else
								System.out.println(FileChunk.substring(78 + 62, ""));
						}

						// MPEG PES PAYLOAD
						int expectedPesLength = -1;

						// PTS value to pass along
						long pesPTS = -1;

						// DTS value to pass along
						long pesDTS = -1;

						// payload_unit_start_indicator marks the first TS packet of a PES packet.
						if(payloadUnitStartIndicator) // First packet in segment
						{
							// look for the packet start code prefix 00 00 01
							int len = 0;
							int payloadStart = delta;
							// Scans for the 00 00 01 start code. delta stops at 185 so the
							// three-byte check stays inside the 188-byte packet. Bytes passed over
							// are handed to the frame still open on this PID.
							while (delta < 185 && (buf[bufOffset + offset + delta] != 0 || buf[bufOffset + offset + delta + 1] != 0 || buf[bufOffset + offset + delta + 2] != 1))
							{
								delta++;
								len++;
							}
							if (len > 0)
							{
								// add any data ahead of the start code to the pending frame
								if (pid == audioPid)
									appendVideoPayload(track, continuityCounter, buf, bufOffset + offset + payloadStart, len);
								else if (pid == pendingVideoPid)
									appendPesPayload(track, continuityCounter, buf, bufOffset + offset + payloadStart, len);
							}

							// packet start code prefix (24 bits)
							int startCode = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta, 3);
							// After the start code come stream_id and the 16-bit
							// PES_packet_length, which counts every byte after itself.
							delta+= 3;

							int streamID = buf[bufOffset + offset + delta] & 0xFF;
							delta++;

							// PES packet length (16 bits)
							int pesPacketLength = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta, 2);
							delta+=2;

							int delta2Start = delta;

							// First flag byte; its fields are only printed in verbose mode.
							int flags1 = (buf[bufOffset + offset + delta] >> 4) & 0x3;

							boolean originalOrCopy = (0x8 == (buf[bufOffset + offset + delta] & 0x8)) ? true : false;
							boolean dataAlignmentIndicator = (0x4 == (buf[bufOffset + offset + delta] & 0x4)) ? true : false;
							boolean copyright = (0x2 == (buf[bufOffset + offset + delta] & 0x2)) ? true : false;
							boolean pts = (0x1 == (buf[bufOffset + offset + delta] & 0x1)) ? true : false;
							delta++;

							// Second flag byte. The top two bits are PTS_DTS_flags, and the
							// following bits announce ESCR, ES rate, trick mode, additional copy
							// info, PES CRC and extension, read below in that order.
							int flags2 = buf[bufOffset + offset + delta] & 0xFF;

							int ptsDtsFlags = (buf[bufOffset + offset + delta] >> 6) & 0x3;
							boolean escr = (0x20 == (buf[bufOffset + offset + delta] & 0x20)) ? true : false;
							boolean esRate = (0x10 == (buf[bufOffset + offset + delta] & 0x10)) ? true : false;
							boolean dsmTrickMode = (0x8 == (buf[bufOffset + offset + delta] & 0x8)) ? true : false;
							boolean additionalCopyInfo = (0x4 == (buf[bufOffset + offset + delta] & 0x4)) ? true : false;
							boolean pesCrc = (0x2 == (buf[bufOffset + offset + delta] & 0x2)) ? true : false;
							boolean pesExtension = (0x1 == (buf[bufOffset + offset + delta] & 0x1)) ? true : false;
							delta++;

							int pesHeaderDataLength = (buf[bufOffset + offset + delta] & 0xFF);
							delta++;

							// startPosHeader marks the start of the optional header, which is
							// PES_header_data_length bytes long. The payload length is
							// PES_packet_length minus the two flag bytes, the length byte and the
							// optional header: 1000 with a 5-byte header gives 992. A length of 0,
							// allowed for unbounded video, goes negative and is clamped to 0.
							int startPosHeader = delta;

							// payload length without the optional header
							expectedPesLength = pesPacketLength - (pesHeaderDataLength+3);

							// if it's bad, reset to zero
							if (expectedPesLength < 0)
								expectedPesLength = 0;

							if (verboseDebug)
							{
								System.out.println(FileChunk.substring(-24 - 18, "") + Integer.toHexString(flags2));
								System.out.println(Base64.subSequence("", 668 / 158) + startCode);
								System.out.println(FileChunk.substring(41 + 67, "") + Integer.toHexString(streamID));
								System.out.println(Base64.subSequence("", 51 * 3) + expectedPesLength);
								System.out.println(Base64.subSequence("", 113 - 37) + flags1);
								System.out.println(Base64.subSequence("", 15 * 25) + originalOrCopy);
								System.out.println(Base64.subSequence("", -22 - 61) + dataAlignmentIndicator);
								System.out.println(FileChunk.substring(105 + 109, "") + copyright);
								System.out.println(Base64.subSequence("", 84 + 1) + pts);
								System.out.println(Base64.subSequence("", 51 * 49) + ptsDtsFlags);
								System.out.println(FileChunk.substring(853 / 132, "") + escr);
								System.out.println(FileChunk.substring(-58 - 1, "") + esRate);
								System.out.println(Base64.subSequence("", 3 - -15) + dsmTrickMode);
								System.out.println(FileChunk.substring(-2 - 34, "") + additionalCopyInfo);
								System.out.println(Base64.subSequence("", 5 * 9) + pesCrc);
								System.out.println(FileChunk.substring(-32 - -64, "") + pesExtension);
								System.out.println(Base64.subSequence("", 108 + 86) + pesHeaderDataLength);
								if (pesHeaderDataLength > 0)
								{
									byte[] dd = new byte[pesHeaderDataLength];
									try { System.arraycopy(buf, bufOffset + offset + delta, dd, 0, dd.length); } catch(Exception e) {}
									System.out.println(Base64.subSequence("", 19 + 118) + DebugUtils.formatBytes(dd));
								}
							}

							// PTS_DTS_flags value 2 means PTS only; 3 means PTS and DTS.
							if((ptsDtsFlags & 0x2) == 0x2)
							{
								// strip off marker bits
								long ptsVal = 0;
								int startPtsPos = bufOffset + offset + delta;
								// A PTS is 33 bits spread over 5 bytes with marker bits: 3 bits
								// from the first byte, then 8, 7, 8 and 7 bits from the following
								// bytes, 33 in all. debugTSOffset is added afterwards.
								ptsVal += ((buf[bufOffset + offset + delta] >> 1) & 0x7);
								delta++;
								ptsVal <<= 8;
								ptsVal += (buf[bufOffset + offset + delta] & 0xFF);
								delta++;
								ptsVal <<= 7;
								ptsVal += ((buf[bufOffset + offset + delta] >> 1) & 0x7F);
								delta++;
								ptsVal <<= 8;
								ptsVal += (buf[bufOffset + offset + delta] & 0xFF);
								delta++;
								ptsVal <<= 7;

								// strip off marker bits
								ptsVal += ((buf[bufOffset + offset + delta] >> 1) & 0x7F);
								delta++;
								// pts is 33 bits

								pesPTS = ptsVal + debugTSOffset;

								int startDtsPos = bufOffset + offset + delta;

								// When both flags are set, a DTS follows with the same 5-byte
								// layout.
								if ((ptsDtsFlags & 0x1) == 0x1)
								{
									long dtsVal = 0;
									dtsVal += ((buf[bufOffset + offset + delta] >> 1) & 0x7);
									delta++;
									dtsVal <<= 8;
									dtsVal += (buf[bufOffset + offset + delta] & 0xFF);
									delta++;
									dtsVal <<= 7;
									dtsVal += ((buf[bufOffset + offset + delta] >> 1) & 0x7F);
									delta++;
									dtsVal <<= 8;
									dtsVal += (buf[bufOffset + offset + delta] & 0xFF);
									delta++;
									dtsVal <<= 7;
									dtsVal += ((buf[bufOffset + offset + delta] >> 1) & 0x7F);
									delta++;

									pesDTS = dtsVal + debugTSOffset;
								}
							}

							if (verboseDebug)
							{
								System.out.println(FileChunk.substring(415 / 94, "") + Integer.toHexString(pid)
									+ Base64.subSequence("", 912 / 219) + ptsDtsFlags
									+ FileChunk.substring(58 - -50, "") + pesPTS
									+ FileChunk.substring(-62 - -52, "") + pesDTS);
							}

							// ELEMENTARY STREAM CLOCK REFERENCE (6 bytes)
							int escrVal = 0;
							int escrExtension = 0;
							// ESCR is a 33-bit base and a 9-bit extension with marker bits, read
							// with BitReader; the values are only printed.
							if (escr)
							{
								byte[] escrBits = new byte[6];
								try { System.arraycopy(buf, bufOffset + offset + delta, escrBits, 0, escrBits.length); } catch(Exception e) {}
								delta+= escrBits.length;

								BitReader br = new BitReader(escrBits);
								br.skip(2);
								escrVal += br.getInt(3);
								escrVal <<= 15;
								br.skip(1);
								escrVal += br.getInt(15);
								escrVal <<= 15;
								br.skip(1);
								escrVal += br.getInt(15);
								br.skip(1);
								escrExtension += br.getInt(9);
							}

							if (verboseDebug)
							{
								System.out.println(FileChunk.substring(1185 / 203, "") + escrVal);
							}

							// ELEMENTARY STREAM RATE (3 bytes)
							int esRateVal = 0;
							// ES_rate is 22 bits between marker bits in 3 bytes; it is only
							// printed.
							if (esRate)
							{
								esRateVal = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta, 3);
								delta += 3;
								esRateVal >>= 1;
								esRateVal &= 0x3FFFFF;
							}

							if (verboseDebug)
							{
								System.out.println(Base64.subSequence("", 1490 / 233) + esRateVal);
							}

							// Trick mode and additional copy info take one byte each and are
							// skipped.
							if (dsmTrickMode)
							{
								delta++;
							}

							if (additionalCopyInfo)
							{
								delta++;
							}

							int pesCrcValue = 0;
							// The previous-PES CRC is 2 bytes and is only printed.
							if (pesCrc)
							{
								pesCrcValue = BufferUtils.byteArrayToInt(buf, bufOffset + offset + delta, 2);
								delta+=2;
							}

							if (verboseDebug)
							{
								System.out.println(Base64.subSequence("", 2 - 19) + pesCrcValue);
							}

							boolean pesPrivateDataFlag = false;
							boolean packHeaderFieldFlag = false;
							boolean programPacketSequenceCounterFlag = false;
							boolean pSTDBufferFlag = false;
							boolean pesExtensionFlag2 = false;
							byte[] pesPrivateDataBytes = null;
							byte[] pesExtensionBytes1 = null;

							int pesExtensionLength2 = 0;
							int originalStuffLength = 0;

							int pesExtensionLength3 = 0;

							byte[] pesExtensionBytes2 = null;

							// PES extension: a flag byte, then the fields it announces, in order.
							// All of them are read only for verbose output.
							if (pesExtension)
							{
								pesPrivateDataFlag = (0x80 == (buf[bufOffset + offset + delta] & 0x80)) ? true : false;
								packHeaderFieldFlag = 0x40 == (buf[bufOffset + offset + delta] & 0x40) ? true : false;
								programPacketSequenceCounterFlag = 0x20 == (buf[bufOffset + offset + delta] & 0x20) ? true : false;
								pSTDBufferFlag = 0x10 == (buf[bufOffset + offset + delta] & 0x10) ? true : false;
								pesExtensionFlag2 = 0x1 == (buf[bufOffset + offset + delta] & 0x1) ? true : false;
								delta++;

								// PES private data is a fixed 16 bytes.
								if (pesPrivateDataFlag)
								{
									pesPrivateDataBytes = new byte[16];
									try { System.arraycopy(buf, bufOffset + offset + delta, pesPrivateDataBytes, 0, pesPrivateDataBytes.length); } catch(Exception e) {}
									delta+= pesPrivateDataBytes.length;
								}

								if (packHeaderFieldFlag)
								{
									int pesExtensionLength1 = buf[bufOffset + offset + delta] & 0xFF;
									delta++;
									pesExtensionBytes1 = new byte[pesExtensionLength1];
									if (pesExtensionLength1 > 0)
									{
										try { System.arraycopy(buf, bufOffset + offset + delta, pesExtensionBytes1, 0, pesExtensionBytes1.length); } catch(Exception e) {}
										delta+= pesExtensionBytes1.length;
									}
								}

								if (programPacketSequenceCounterFlag)
								{
									pesExtensionLength2 = buf[bufOffset + offset + delta] & 0x7F;
									delta++;
									originalStuffLength = buf[bufOffset + offset + delta] & 0x3F;
									delta++;
								}

								if (pSTDBufferFlag)
								{
									int bufferSize = buf[bufOffset + offset + delta] & 0x1F;

									// buffer scale
									if ((buf[bufOffset + offset + delta] & 0x20) == 0x20)
										pesExtensionLength3 = bufferSize << 10;
									else
										pesExtensionLength3 = bufferSize << 7;

									delta++;
								}

								if (pesExtensionFlag2)
								{
									int extensionLength = buf[bufOffset + offset + delta] & 0x7F;
									delta++;
									pesExtensionBytes2 = new byte[extensionLength];
									if (extensionLength > 0)
									{
										try { System.arraycopy(buf, bufOffset + offset + delta, pesExtensionBytes2, 0, pesExtensionBytes2.length); } catch(Exception e) {}
										delta+= pesExtensionBytes2.length;
									}
								}
							}

							if (verboseDebug)
							{
								System.out.println(FileChunk.substring(1061 / 228, "") + pesPrivateDataFlag);
								System.out.println(FileChunk.substring(1038 / 182, "") + (pesPrivateDataBytes == null ? Base64.subSequence("", 424 / 79) : "" + pesPrivateDataBytes.length + Base64.subSequence("", 931 / 173) + DebugUtils.formatBytesShort(pesPrivateDataBytes)));

								System.out.println(FileChunk.substring(636 / 209, "") + packHeaderFieldFlag);
								System.out.println(FileChunk.substring(954 / 143, "") + (pesExtensionBytes1 == null ? FileChunk.substring(57 * 15, "") : "" + pesExtensionBytes1.length + FileChunk.substring(59 * 23, "") + DebugUtils.formatBytesShort(pesExtensionBytes1)));

								System.out.println(FileChunk.substring(16 + 118, "") + programPacketSequenceCounterFlag);
								System.out.println(FileChunk.substring(35 - 9, "") + pesExtensionLength2);
								System.out.println(FileChunk.substring(15 - 63, "") + originalStuffLength);

								System.out.println(Base64.subSequence("", 49 * 29) + pSTDBufferFlag);
								System.out.println(Base64.subSequence("", 59 - 13) + pesExtensionLength3);

								System.out.println(Base64.subSequence("", 957 / 154) + pesExtensionFlag2);
								System.out.println(Base64.subSequence("", 1461 / 228) + (pesExtensionBytes2 == null ? Base64.subSequence("", -13 - 36) : "" + pesExtensionBytes2.length + Base64.subSequence("", 30 - -49) + DebugUtils.formatBytesShort(pesExtensionBytes2)));
							}

							// The declared header length wins: whatever the fields above consumed,
							// delta is set to the header's declared end, so unparsed or mis-sized
							// fields do not shift the payload. Only an overrun is logged.
							if (delta - startPosHeader != pesHeaderDataLength)
							{
								if (delta - startPosHeader > pesHeaderDataLength && logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 917 / 132) + (delta-startPosHeader) + "" + pesHeaderDataLength);
								delta = startPosHeader+pesHeaderDataLength;
							}
						}

						// Audio: a start packet closes the open frame and opens a new one with the
						// header's length and timestamps. Every packet's remaining bytes are then
						// appended.
						if (pid == audioPid)
						{
							// finish pending frame
							if (payloadUnitStartIndicator)
							{
								// A frame that completed was already finished in
								// appendVideoPayload, which left expectedFrameLength at -1, so
								// this call then emits nothing. A frame still short of its length
								// is discarded by the reset at the end of finishVideoFrame.
								finishVideoFrame(track);
								startVideoFrame(track, expectedPesLength, pesPTS, pesDTS);
							}

							appendVideoPayload(track, continuityCounter, buf, bufOffset + offset + delta, TS_PACKETLEN-delta);
						}
						else if (pid == pendingVideoPid) // Video
						{
							// lastPcrTimecode takes the PES PTS when one is present. A PES without
							// a PTS leaves it unchanged, so it compares equal to the current frame
							// and is merged into it.
							if (pesPTS >= 0)
								this.lastPcrTimecode = pesPTS;

							if (videoPassthrough)
							{
								if (payloadUnitStartIndicator)
								{
									// A start packet with the same PTS as the current frame,
									// within the merge limit, extends that frame: its expected
									// length is added and it is not written separately. Otherwise
									// the current frame is finished and a new one started.
									if (samePtsCount <= samePtsMaxCount && pcrTimecode == lastPcrTimecode)
									{
										if (videoFrameStarted)
											addExpectedPesLength(track, expectedPesLength);
										samePtsCount++;
									}
									else
									{
										// videoFrameStarted keeps the first start packet from
										// finishing an empty frame.
										if (videoFrameStarted)
											finishPesPacket(track);

										startPesPacket(track, expectedPesLength, pesPTS, pesDTS);
										videoFrameStarted = true;
										pcrTimecode = lastPcrTimecode;
										this.samePtsCount = 0;
									}
								}

								// In passthrough mode, every packet's payload after the headers
								// goes into the current frame.
								appendPesPayload(track, continuityCounter, buf, bufOffset + offset + delta, TS_PACKETLEN-delta);
							}
							else if (scanBuffer != null)
							{
								// collect the payload of the following packet to find the next start code
								try { System.arraycopy(buf, bufOffset + offset + delta, scanBuffer, scanBufferLen, TS_PACKETLEN-delta); } catch(Exception e) {}
								// Second packet after a start with a new PTS. Its payload joins
								// the scan buffer, which in its 1024 bytes holds at most two
								// payloads of 184 bytes.
								scanBufferLen+= TS_PACKETLEN-delta;
								scanPacketCount++;

								if (scanPacketCount >= 2)
								{
									// Searches the buffered bytes for 00 00 01, stepping back one
									// byte when a zero precedes it so a four-byte start code is
									// included. Bytes before the code finish the previous frame,
									// and the new frame starts at the code with expected length 0,
									// which turns off the length check. If no start code is found,
									// the buffered bytes are not appended to any frame.
									for(int pos=0; pos<scanBufferLen-2; pos++)
									{
										if ((scanBuffer[pos+0] & 0xFF) == 0 && (scanBuffer[pos+1] & 0xFF) == 0 && (scanBuffer[pos+2] & 0xFF) == 1)
										{
											if (pos > 0 && (scanBuffer[pos-1] & 0xFF) == 0)
												pos--;

											if (pos > 0 && videoFrameStarted)
												appendPesPayload(track, -1, scanBuffer, 0, pos);

											if (videoFrameStarted)
												finishPesPacket(track);

											startPesPacket(track, 0, scanPts, scanDts);
											videoFrameStarted = true;

											appendPesPayload(track, -1, scanBuffer, pos, scanBufferLen-pos);
											break;
										}
									}

									// Scan state is cleared so that following packets go straight
									// into the frame.
									scanBuffer = null;
									scanPacketCount = 0;
									scanBufferLen = 0;
								}
							}
							else
							{
								// Non-passthrough start packet: a repeated PTS within the limit
								// continues the frame; otherwise the payload is buffered to locate
								// the new frame's start code.
								if (payloadUnitStartIndicator)
								{
									if (samePtsCount <= samePtsMaxCount && pcrTimecode == lastPcrTimecode)
									{
										if (videoFrameStarted)
											addExpectedPesLength(track, 0);

										samePtsCount++;
									}
									else
									{
										// buffer this packet and the next one, then split on the start code
										scanExpectedPesLength = expectedPesLength;
										scanPts = pesPTS;
										scanDts = pesDTS;
										// The PES timestamps are kept until the scan completes on
										// the next packet, because the new frame starts only then.
										scanBuffer = new byte[1024];
										scanPacketCount = 0;
										scanBufferLen = 0;

										try { System.arraycopy(buf, bufOffset + offset + delta, scanBuffer, scanBufferLen, TS_PACKETLEN-delta); } catch(Exception e) {}
										scanBufferLen+= TS_PACKETLEN-delta;
										scanPacketCount++;

										pcrTimecode = lastPcrTimecode;
										samePtsCount = 0;
									}
								}

								// While a scan is pending, payload goes to the scan buffer instead
								// of the frame.
								if (scanBuffer == null)
									appendPesPayload(track, -1, buf, bufOffset + offset + delta, TS_PACKETLEN-delta);
							}

						}

					}

				}
			}

			// Each pass of the loop consumes exactly one TS packet.
			offset += TS_PACKETLEN;

			// A buffer that is an exact multiple of 188 bytes returns here. Otherwise the loop
			// runs while a full packet remains, and a shorter tail is reported below and ignored.
			if (offset == length)
				return;
		} while(offset + TS_PACKETLEN <= length);

		if (logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 55 + 6) + (offset + TS_PACKETLEN) + "" + length);
	}

	/**
	 * Emits the audio frame opened by startVideoFrame, but only when exactly expectedFrameLength
	 * bytes arrived. In non-passthrough mode, the buffered PES, with any leftover from the
	 * previous one in front, is split into ADTS or MP3 frames, each written with its own timecode,
	 * and a short enough incomplete tail is saved. In passthrough mode, a buffered multi-frame PES
	 * is split the same way, while a single frame is written from the fragments already in
	 * videoPacket. Exceptions are swallowed, and the frame state is reset in every case.
	 */
	private final void finishVideoFrame(RTPTrack track)
	{
		try
		{
			if (expectedFrameLength > 0 && frameBytesReceived == expectedFrameLength)
			{
				int timeScale = track.getTimescale();
				// Timecode in milliseconds from the 33-bit clock: 900000 ticks at a timescale of
				// 90000 give 10000 ms.
				long timecode = Math.round(audioTimestamp.get() * 1000.0 / timeScale);

				if (!audioPassthrough && audioBuffer != null)
				{
					// The buffer was allocated with room for the remainder at its front and the
					// payload was copied after that room, so the old tail comes before the new
					// data.
					if (audioRemainder != null)
					{
						try { System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length); } catch(Exception e) {}
						audioRemainder = null;
					}

					int usedLen = 0;

					long timeStamp = audioTimestamp.get();

					if (audioCodec == 10)
					{
						// AAC: split the buffer into ADTS frames
						int offset = 0;
						int count = 0;
						while(true)
						{
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
							if (frame == null)
							{
								offset++;
								continue;
							}

							int aacEncodedLength = frame.getSize();
							if (aacEncodedLength <= 0)
							{
								offset++;
								continue;
							}

							int nextOffset = offset + aacEncodedLength;

							// A frame is accepted only when the next frame's sync word can be
							// checked, so the last frame in the buffer is not written here. It
							// stays beyond usedLen and becomes the remainder.
							if (nextOffset+2 >= audioBuffer.length)
								break;

							// next frame must start with an ADTS sync word
							if ((audioBuffer[nextOffset+0] & 0xFF) == 0xFF && (audioBuffer[nextOffset+1] & 0xF0) == 0xF0)
							{
								// The first frame, or a frame whose rate or channel index differs,
								// creates a new two-byte AAC config on the output track and flags
								// it to be written before the frame.
								boolean formatHasChanged = false;
								if (aacRateIndex >= 0)
								{
									if (!AACUtils.compareFrameParams(audioBuffer, offset, aacRateIndex, aacChannelIndex))
										formatHasChanged = true;
								}
								else
									formatHasChanged = true;

								// ADTS headers are 7 bytes, plus a 2-byte CRC when protection is
								// present; only the raw frame after them is sent.
								int skipLen = frame.isErrorBitsAbsent() ? 0 : 2;

								if (formatHasChanged)
								{
									aacRateIndex = frame.getRateIndex();
									aacChannelIndex = frame.getChannelIndex();
									byte codecConfig[] = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
									audioOutputTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();

									audioCodecConfigChanged = true;
								}

								timecode = Math.round(timeStamp * 1000.0 / timeScale);

								if (audioCodecConfigChanged)
								{
									if (audioCodec == 10)
									{
										byte[] codecConfig = audioOutputTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(7 * 61, "") + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioOutputTrack, timecode, codecConfig);
									}

									audioCodecConfigChanged = false;
								}

								videoPacket.clearFragments();
								videoPacket.setTimecode(timecode);

								// send RAW AAC
								RTPPacketFragment f = new RTPPacketFragment(audioBuffer, offset+(7+skipLen), aacEncodedLength-(7+skipLen));
								videoPacket.addFragment(f);
								videoPacket.write(audioOutputTrack, timecode);

								// The clock advances by the frame's duration in timescale units:
								// 1024 samples at 48000 Hz on a 90000 timescale add 1920.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									timeStamp+= (frame.getSampleCount() * timeScale / sampleRate);
								else
									timeStamp+= frame.getSampleCount();

								offset+= aacEncodedLength;
								usedLen = offset;

								// The largest frame so far limits how long a kept remainder may
								// be.
								maxAudioFrameSize = Math.max(maxAudioFrameSize, aacEncodedLength);

								count++;
							}
							else
								offset++;

							// Stops when fewer than 7 bytes, the size of an ADTS header, remain.
							if (offset >= audioBuffer.length-7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3
						int offset = 0;
						int count = 0;
						// MP3: each frame is a 4-byte header that syncHeader validates, followed
						// by frameSize bytes. A position without a valid header advances one byte.
						while(offset+4 < audioBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try { System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}

							int ivalue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (ivalue == 0)
							{
								offset++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(ivalue, 0, mp3Header);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								offset++;
								continue;
							}

							// A frame that runs past the buffer ends the loop once at least one
							// frame has been sent; before that, the search moves on one byte.
							if (offset+frameSize+4 > audioBuffer.length)
							{
								if (count > 0)
									break;
								offset++;
							}
							else
							{
								timecode = Math.round(timeStamp * 1000.0 / timeScale);

								videoPacket.clearFragments();
								videoPacket.setTimecode(timecode);

								RTPPacketFragment f = new RTPPacketFragment(audioBuffer, offset, frameSize+4);
								videoPacket.addFragment(f);
								videoPacket.write(audioOutputTrack, timecode);

								// 1152 samples at 44100 Hz on a 90000 timescale advance the clock
								// by 2351 ticks after integer division.
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
									timeStamp+= (sampleCount * timeScale / sampleRate);
								else
									timeStamp+= sampleCount;

								offset+= (frameSize + 4);
								usedLen = offset;

								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);

								count++;
							}
						}
					}

					// keep a plausible partial frame for the next PES packet
					int remainderLen = audioBuffer.length-usedLen;
					// Leftover bytes are kept only when no frame size is known yet or they span at
					// most three maximum frames. With a 600-byte maximum, a 1500-byte tail is kept
					// and a 2000-byte tail dropped.
					if (remainderLen > 0 && (maxAudioFrameSize <= 0 || remainderLen <= maxAudioFrameSize*3))
					{
						audioRemainder = new byte[remainderLen];
						try { System.arraycopy(audioBuffer, usedLen, audioRemainder, 0, audioRemainder.length); } catch(Exception e) {}
					}

					audioBuffer = null;
				}

				// Non-AAC audio needs no config; AAC waits until the output track has one.
				if (waitingForCodecConfig)
				{
					if (audioCodec != 10 || audioOutputTrack.isCodecConfig())
						waitingForCodecConfig = false;
				}

				// Writes a config change flagged by appendVideoPayload in passthrough mode, ahead
				// of the frame.
				if (audioCodecConfigChanged)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfig = audioOutputTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(37 * 15, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioOutputTrack, timecode, codecConfig);
					}
					audioCodecConfigChanged = false;
				}

				if (!waitingForCodecConfig && audioPassthrough)
				{
					// A non-null buffer means audioBufferMode was 1: the PES held several frames,
					// and they are split here.
					if (audioBuffer != null)
					{
						// Passthrough audio from a buffered multi-frame PES packet
						long timeStamp = audioTimestamp.get();

						int offset = 0;
						// Only the bytes that actually arrived are walked.
						int dataRemaining = frameBytesReceived;

						if (audioCodec == 10)
						{
							while(dataRemaining > 7)
							{
								long frameTimecode = Math.round(timeStamp * 1000.0 / timeScale);

								AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
								if (frame == null)
									break;

								// decodeFrame parses the header. The 7 header bytes are then
								// consumed, and frameSize, which includes them, gives the rest of
								// the frame.
								dataRemaining -= 7;
								offset += 7;

								int frameSize = frame.getSize();

								// Stops when a frame has no body or claims more bytes than remain.
								if (frameSize <= 7 || dataRemaining < frameSize-7)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(119 + 23, "") + frameTimecode);

								int skipLen = frame.isErrorBitsAbsent() ? 0 : 2;

								videoPacket.clearFragments();
								videoPacket.setTimecode(frameTimecode);

								// send RAW AAC
								RTPPacketFragment f = new RTPPacketFragment(audioBuffer, offset+skipLen, frameSize-7-skipLen);
								videoPacket.addFragment(f);
								videoPacket.write(audioOutputTrack, frameTimecode);

								// The clock advances only while data remains, so two 372-byte
								// frames in 744 bytes are stamped t and t plus one frame duration.
								dataRemaining -= (frameSize-7);
								offset += (frameSize-7);

								if (dataRemaining <= 0)
									break;

								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									timeStamp+= (frame.getSampleCount() * timeScale / sampleRate);
								else
									timeStamp+= frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// Same MP3 walk as in the non-passthrough path, but it stops at the
							// first bad header or overrun instead of searching onward.
							do
							{
								if (offset+4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try { System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}

								int ivalue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (ivalue == 0)
									break;

								MP3BufferedDecoder.decodeHeader(ivalue, 0, mp3Header);

								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0 || offset+frameSize+4 > audioBuffer.length)
									break;

								long frameTimecode = Math.round(timeStamp * 1000.0 / timeScale);

								videoPacket.clearFragments();
								videoPacket.setTimecode(frameTimecode);

								RTPPacketFragment f = new RTPPacketFragment(audioBuffer, offset, frameSize+4);
								videoPacket.addFragment(f);
								videoPacket.write(audioOutputTrack, frameTimecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
									timeStamp+= (sampleCount * timeScale / sampleRate);
								else
									timeStamp+= sampleCount;

								dataRemaining-= (frameSize+4);
								offset+= (frameSize+4);

							} while(dataRemaining>0);
						}
					}
					else
					{
						// single frame collected as fragments
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(858 / 214, "") + timecode);

						// Single-frame case: videoPacket already holds the payload without its
						// ADTS header, collected by appendVideoPayload.
						videoPacket.setTimecode(timecode);
						videoPacket.write(audioOutputTrack, timecode);
					}
				}
			}

		}
		catch(Exception e)
		{
		}

		// Resets for the next frame whatever the outcome, including after an exception.
		expectedFrameLength = -1;
		frameBytesReceived = 0;
		videoPacket.clearFragments();

		audioBufferMode = 0;
		audioBuffer = null;

		audioContinuity = -1;
		audioContinuityOk = true;
	}

	/**
	 * Writes the assembled video frame, unless the length check fails or, with
	 * dropDiscontinuousVideo, a continuity gap was seen. The timecode comes from the DTS when both
	 * PTS and DTS were present, with PTS minus DTS as the time offset. H.264 data is converted to
	 * length-prefixed units. No frame is written until a codec config has been found, either on
	 * the track or in the frame itself. Packets are then written directly, reformatted for MPEG-4
	 * or MPEG-2, or held back one step for remuxing.
	 */
	private final void finishPesPacket(RTPTrack track)
	{
		try
		{
			// A frame with a known length must match it exactly. Merged PES packets add their
			// lengths, and a length of 0 skips this test.
			if (pesExpectedLength > 0 && pesBytesReceived != pesExpectedLength || dropDiscontinuousVideo && !videoContinuityOk)
			{
				if (logDroppedVideo)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 79 + 60) + pesBytesReceived + "" + pesExpectedLength + "" + videoContinuityOk + Base64.subSequence("", 414 / 112) + videoTimestamp.get());
			}
			else
			{
				int timeScale = track.getTimescale();
				long timecode = Math.round(videoTimestamp.get() * 1000.0 / timeScale);
				long deltaMillis = 0;
				// Example: PTS 183000 and DTS 180000 at timescale 90000 give timecode 2000 ms and
				// offset 33 ms.
				if (hasVideoPts && hasVideoDts)
				{
					long tsMillis = Math.round(videoPts.get() * 1000.0 / timeScale);
					long compTimecode = Math.round(videoDts.get() * 1000.0 / timeScale);

					timecode = compTimecode;
					deltaMillis = tsMillis - compTimecode;
				}

				// Codec 7 takes the H.264 path: start codes become 4-byte lengths before config
				// extraction and writing.
				if (videoCodec == 7)
				{
					insertEmulationBytes(pesPacket);
				}

				if (waitingForVideoCodecConfig)
				{
					byte[] codecConfig = null;
					switch(videoCodec)
					{
						case 7:
						{
							// A config already on the output track, such as one copied from the
							// input track info, is used first. Otherwise the SPS and PPS found in
							// this frame are formatted with the track's profile-level bytes.
							codecConfig = videoOutputTrack.getCodecConfig();

							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo info = pesPacket.getH264CodecConfigInfo(videoOutputTrack);
								if (info != null)
								{
									byte[] profileLevelBytes = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelBytes);

									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 460 / 134) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
						}
						break;
						case 10:
						{
							codecConfig = MPEG4Utils.extractCodecBytes(pesPacket);
						}
						break;
						case 11:
						{
							codecConfig = MPEG2Utils.extractCodecBytes(pesPacket);
						}
						break;
						default:
						break;
					}

					// Once a config is found, it is written ahead of the frame and the metadata
					// flag is reset. Frames that arrive before that are dropped.
					if (codecConfig != null)
					{
						videoOutputTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();

						RTPUtils.writeCodecConfig(videoOutputTrack, videoCodec, timecode, codecConfig);
						waitingForVideoCodecConfig = false;
					}
				}

				if (!waitingForVideoCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-47 - 21, "") + timecode);

					pesPacket.setTimecode(timecode);
					pesPacket.setTimeoffset(deltaMillis);

					// Remuxing holds each H.264 packet until the next one arrives. If the new
					// timecode is lower, the held packet moves halfway between it and the highest
					// timecode written, and its offset is set to the distance moved, so its old
					// timecode is kept as its presentation time. Held 1000, new 960 and maximum
					// 940 give 950 with offset 50.
					if (videoCodec == 7 && remuxPackets)
					{
						if (pendingRemuxPacket != null)
						{
							long prevTimecode = pendingRemuxPacket.getTimecode();
							if (timecode < prevTimecode)
							{
								// move the previous packet half way back towards the last written timecode
								long newTimecode = (timecode + maxRemuxTimecode)/2;
								long newOffset = prevTimecode - newTimecode;

								pendingRemuxPacket.setTimecode(newTimecode);
								pendingRemuxPacket.setTimeoffset(newOffset);
							}
							maxRemuxTimecode = Math.max(maxRemuxTimecode, pendingRemuxPacket.getTimecode());
							pendingRemuxPacket.write(videoOutputTrack, pendingRemuxPacket.getTimecode());
						}

						// pesPacket is cleared and reused below, so a clone is held instead.
						pendingRemuxPacket = pesPacket.clone();
					}
					else
					{
						boolean skipPacket = false;

						pesPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packetList = null;
						switch(videoCodec)
						{
							case 10:
							{
								// MPEG-4 packets are reformatted in place and skipped when
								// formatPacket returns false. An MPEG-2 frame may become several
								// packets, each written with its own timecode; an empty list skips
								// the frame.
								skipPacket = !MPEG4Utils.formatPacket(pesPacket, null);
							}
							break;
							case 11:
							{
								packetList = MPEG2Utils.formatPacket(pesPacket, timecode);
								skipPacket = packetList.size() <= 0;
							}
							break;
							default:
							break;
						}

						if (!skipPacket)
						{
							if (packetList != null)
							{
								for(RTPPacket p : packetList)
								{
									p.setFixH264WrappingProblems(false);
									p.write(videoOutputTrack, p.getTimecodeMillis());
								}
							}
							else
							{
								pesPacket.setFixH264WrappingProblems(false);
								pesPacket.write(videoOutputTrack, pesPacket.getTimecodeMillis());
							}
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -45 - -34) + track.getTrackId() + FileChunk.substring(63 + 22, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Resets for the next frame, also after a drop or an exception.
		pesExpectedLength = -1;
		pesBytesReceived = 0;
		pesPacketCount = 0;
		pesPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		hasPendingFragment = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunksLen = 0;

		videoContinuity = -1;
		videoContinuityOk = true;
	}

	/**
	 * Opens an audio frame with the given PES payload length, timestamped with the DTS, or else
	 * the PTS. For AAC, 7 header bytes are marked for removal until appendVideoPayload reads the
	 * real header size.
	 */
	private final void startVideoFrame(RTPTrack track, int expectedPesLength, long pesPTS, long pesDTS)
	{
		frameBytesReceived = 0;
		expectedFrameLength = expectedPesLength;

		// ADTS header length
		codecHeaderRemaining = audioCodec == 10 ? 7 : 0;

		videoPacket.clearFragments();

		this.audioTimestamp.set(pesDTS >= 0 ? pesDTS : pesPTS);

		audioBufferMode = 0;
		audioBuffer = null;
	}

	/**
	 * Used when PES packets with the same PTS are merged into one video frame, so the expected
	 * length grows by each packet's length.
	 */
	private final void addExpectedPesLength(RTPTrack track, int expectedPesLength)
	{
		pesExpectedLength+= expectedPesLength;
	}

	/**
	 * Opens a video frame. With neither PTS nor DTS, the previous timestamp is kept, but the PTS
	 * and DTS flags are cleared so that only this PES's values feed the time offset.
	 */
	private final void startPesPacket(RTPTrack track, int expectedPesLength, long pesPTS, long pesDTS)
	{
		pesExpectedLength = expectedPesLength;
		pesBytesReceived = 0;
		pesPacket.clearFragments();
		pesPacketCount = 0;

		if (pesDTS >= 0 || pesPTS >= 0)
		{
			videoTimestamp.set(pesDTS >= 0 ? pesDTS : pesPTS);
		}

		hasVideoPts = false;
		if (pesPTS >= 0)
		{
			videoPts.set(pesPTS);
			hasVideoPts = true;
		}
		hasVideoDts = false;
		if (pesDTS >= 0)
		{
			videoDts.set(pesDTS);
			hasVideoDts = true;
		}

		pendingFragment.clear();
		pendingPacketFragment = null;
		hasPendingFragment = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunksLen = 0;
	}

	/**
	 * Adds one TS payload to the open audio frame, after checking the continuity counter (-1 skips
	 * the check). Payload is accepted only while an output track exists, a frame is open and the
	 * bytes fit the expected length; otherwise it is ignored. At the first payload of a frame, the
	 * ADTS or MP3 header decides whether the PES holds one frame, streamed as fragments without
	 * the header, or several, buffered whole. Reaching the exact length finishes the frame.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		// The first packet sets the expected next value. A counter of 15 expects 16, which matches
		// 16 % 16 = 0; any mismatch marks the frame.
		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				if (audioContinuity % 16 != continuityCounter)
					audioContinuityOk = false;
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityCounter+1;
				audioContinuityOk = true;
			}
		}

		// An expected length of 0 accepts no payload, so such PES packets never produce a frame.
		if (audioOutputTrack != null && expectedFrameLength >= 0 && frameBytesReceived+payloadLen <= expectedFrameLength)
		{
			int remainingPayloadLen = payloadLen;
			int remainingPayloadOffset = payloadOffset;

			if (audioPassthrough)
			{
				if (audioCodec == 10)
				{
					boolean formatHasChanged = false;
					AACFrame frame = null;
					if (frameBytesReceived == 0 && remainingPayloadLen >= 7)
					{
						frame = AACUtils.decodeFrame(payloadBuffer, remainingPayloadOffset);

						if (aacRateIndex >= 0)
							formatHasChanged = !AACUtils.compareFrameParams(payloadBuffer, remainingPayloadOffset, aacRateIndex, aacChannelIndex);
						else
							formatHasChanged = true;

						codecHeaderRemaining = 7;
						if (frame != null)
						{
							int skipLen = frame.isErrorBitsAbsent() ? 0 : 2;
							codecHeaderRemaining+= skipLen;
						}
					}

					if (audioBufferMode == 0 && frame != null)
					{
						// Mode 1 buffers the PES for splitting when it is longer than one ADTS
						// frame: 744 bytes with 372-byte frames give 1, and equal sizes give -1.
						audioBufferMode = expectedFrameLength > frame.getSize() ? 1 : -1;
					}

					if (formatHasChanged && frame != null)
					{
						aacRateIndex = frame.getRateIndex();
						aacChannelIndex = frame.getChannelIndex();
						byte codecConfig[] = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
						audioOutputTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();

						audioCodecConfigChanged = true;
					}
				}
				else if (audioCodec == 2)
				{
					if (frameBytesReceived == 0 && remainingPayloadLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}

						try { System.arraycopy(payloadBuffer, remainingPayloadOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}

						int ivalue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
						if (ivalue != 0)
						{
							MP3BufferedDecoder.decodeHeader(ivalue, 0, mp3Header);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							// The same decision for MP3, whose frame is frameSize plus the 4-byte
							// header.
							audioBufferMode = expectedFrameLength > frameSize+4 ? 1 : -1;
						}
					}
				}
			}

			// Buffered path: non-passthrough always buffers, and passthrough buffers only in mode
			// 1. In mode 0 (undecided) and mode -1 the payload is streamed as fragments.
			if (!audioPassthrough || audioBufferMode > 0)
			{
				// Room is left at the front for the previous remainder, which finishVideoFrame
				// copies in.
				int delta2 = audioRemainder != null ? audioRemainder.length : 0;

				if (audioBuffer == null)
					audioBuffer = new byte[expectedFrameLength+delta2];
				try { System.arraycopy(payloadBuffer, payloadOffset, audioBuffer, delta2+frameBytesReceived, payloadLen); } catch(Exception e) {}
			}
			else
			{
				// skip the header, send only payload
				if (codecHeaderRemaining > 0)
				{
					// Header bytes may straddle TS packets: a 9-byte header with 5 bytes in this
					// payload leaves 4 to drop from the next one.
					if (codecHeaderRemaining <= remainingPayloadLen)
					{
						remainingPayloadLen -= codecHeaderRemaining;
						remainingPayloadOffset += codecHeaderRemaining;
						codecHeaderRemaining = 0;
					}
					else
					{
						codecHeaderRemaining -= remainingPayloadLen;
						remainingPayloadOffset += remainingPayloadLen;
						remainingPayloadLen = 0;
					}
				}

				if (remainingPayloadLen > 0)
				{
					RTPPacketFragment f = new RTPPacketFragment(payloadBuffer, remainingPayloadOffset, remainingPayloadLen);
					videoPacket.addFragment(f);
				}
			}

			// Counts all payload bytes, header included, so the total matches the PES length.
			frameBytesReceived += payloadLen;

			if (frameBytesReceived == expectedFrameLength)	// time to send to output channel
			{
				finishVideoFrame(track);
			}
		}

	}

	/**
	 * Entry point for video payload; a continuity counter of -1 skips the gap check.
	 */
	private final void appendPesPayload(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len)
	{
		addPesPayload(track, continuityCounter, buffer, offset, len, false);
	}

	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void insertEmulationBytes(RTPPacket p)
	{
		// Rewrites the Annex B H.264 frame so each NAL unit starts with a 4-byte length in place
		// of its start code. Fragments are scanned one at a time; addPesPayload merges fragments
		// that end in 0 or 1, so a start code does not span two fragments. Each code found gets a
		// 4-byte slot, and a three-byte code gains a zero by copying the fragment into a larger
		// buffer. The previous slot is filled once the next code's position is known, and the last
		// slot is filled at the end.
		int origRTPPacketBufferPos = 0;
		int adjustStartBufferPos = -1;
		int adjustStartFragmentOffset = -1;
		int adjustStartFragmentIndex = -1;
		byte[] adjustStartFragmentBuffer = null;

		for(RTPPacketFragment f : p.getFragments())
		{
			byte[] buffer = f.getBuffer();
			int offset = f.getOffset();
			int len = f.getLen();

			boolean modified = false;

			// Steps by 3 because all three bytes of 00 00 01 are 0 or 1, so the scan lands on one
			// of them. The walk below then moves back up to two bytes to find where the code
			// starts.
			for (int pos = 0; pos < len; pos += 3)
			{
				if ((buffer[offset + pos] & 0xFF) > 1)
					continue;

				boolean foundMarker = false;
				boolean onlyOneZero = false;
				int zCount = 0;

				int spos = pos;
				while ((buffer[offset + pos] & 0xFF) <= 1)
				{
					if (pos < len - 2)
					{
						if (buffer[offset + pos + 0] == 0 && buffer[offset + pos + 1] == 0 && buffer[offset + pos + 2] == 1)
						{
							foundMarker = true;
							break;
						}
					}

					zCount++;

					// The backward walk stops after three tries or at the start of the fragment.
					// Without a match, pos returns to where the scan stood.
					if (zCount > 2 || pos <= 0)
						break;

					pos--;
				}

				if (!foundMarker)
					pos = spos;
				else
				{
					// four byte start code
					if (pos > 0 && buffer[offset + pos - 1] == 0)
					{
						// A zero before the code makes it a four-byte start code, whose four bytes
						// become the slot without resizing.
						pos--;
						onlyOneZero = true;
					}

					if (adjustStartBufferPos >= 0)
					{
						// Length of the previous unit: the distance from its slot to this code,
						// minus the 4 slot bytes. A slot at 0 and a next code at 20 give 16.
						int payloadLen = origRTPPacketBufferPos + pos - (adjustStartBufferPos + adjustStartFragmentOffset) - 4;
						BufferUtils.intToByteArray(payloadLen, adjustStartFragmentBuffer, adjustStartFragmentIndex + adjustStartFragmentOffset, 4);
					}

					if (!onlyOneZero)
					{
						// three byte start code: insert a zero to make room for the length
						int xlen = len+1;

						// A three-byte code gets a zero inserted before it, so the fragment is
						// rebuilt one byte longer, starting at offset 0.
						byte[] newBuffer = new byte[xlen];
						int newBufferPos = 0;

						if (pos > 0)
						{
							try { System.arraycopy(buffer, offset, newBuffer, newBufferPos, pos); } catch(Exception e) {}
							newBufferPos+= pos;
						}
						newBuffer[newBufferPos] = 0;
						newBufferPos++;
						try { System.arraycopy(buffer, offset + pos, newBuffer, newBufferPos, len - pos); } catch(Exception e) {}

						buffer = newBuffer;
						offset = 0;
						len = xlen;

						modified = true;
					}

					// Records where this slot is, so its length can be written once the next code
					// or the end is found.
					adjustStartBufferPos = origRTPPacketBufferPos;
					adjustStartFragmentOffset = pos;
					adjustStartFragmentIndex = offset;
					adjustStartFragmentBuffer = buffer;

					// Together with the loop's step of 3, scanning resumes past the 4-byte slot.
					pos += 2;
				}
			}

			if (modified)
			{
				f.setBuffer(buffer);
				f.setOffset(offset);
				f.setLen(len);
			}

			// Running total of fragment lengths after any insertions, used to place slots across
			// fragments.
			origRTPPacketBufferPos+= len;
		}

		// The last unit runs to the end of the packet.
		if (adjustStartBufferPos >= 0)
		{
			int payloadLen = origRTPPacketBufferPos - (adjustStartBufferPos + adjustStartFragmentOffset) - 4;
			BufferUtils.intToByteArray(payloadLen, adjustStartFragmentBuffer, adjustStartFragmentIndex + adjustStartFragmentOffset, 4);
		}

		// The packet size becomes the new total, which includes any inserted zero bytes.
		p.setSize(origRTPPacketBufferPos);
	}

	/**
	 * Adds video payload to pesPacket, checking continuity the same way the audio path does. If
	 * the last fragment ends in a byte of 0 or 1, which may be part of a start code, the new bytes
	 * are merged into it by copying both into one buffer, so insertEmulationBytes can find codes
	 * that span TS packets. Otherwise the range is added as a new fragment.
	 */
	private final void addPesPayload(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len, boolean assertPts)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if (videoContinuity % 16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter+1;
				videoContinuityOk = true;
			}
		}


		RTPPacketFragment f2 = pesPacket.getLastFragment();
		if (f2 != null)
		{
			byte[] dstBuffer = f2.getBuffer();

			int origDstBuffLen = f2.getLen();
			int dstBufferOffset = f2.getOffset();

			// a start code may span the fragment boundary, so merge with the last fragment
			if (origDstBuffLen > 0 && (dstBuffer[dstBufferOffset + origDstBuffLen-1] & 0xFF) <= 1)
			{
				byte[] newBuffer = new byte[origDstBuffLen + len];

				int pos = 0;
				try { System.arraycopy(dstBuffer, dstBufferOffset, newBuffer, pos, origDstBuffLen); } catch(Exception e) {}
				pos+= origDstBuffLen;
				try { System.arraycopy(buffer, offset, newBuffer, pos, len); } catch(Exception e) {}
				pos+= len;

				f2.setBuffer(newBuffer);
				f2.setOffset(0);
				f2.setLen(pos);

				pesBytesReceived+= len;
				pesPacket.incSize(len);

				return;
			}

		}

		pesPacket.addFragment(new RTPPacketFragment(buffer, offset, len));

		// pesBytesReceived counts payload bytes for the length check in finishPesPacket.
		pesBytesReceived+= len;
	}

	/**
	 * Partial PAT section: data is sized to the whole program loop, offset counts the bytes that
	 * have arrived, and continuity is the counter the next packet must carry.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuity = -1;
	}

	/**
	 * The same for a PMT stream loop, with pcrPid holding the section's program number.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuity = -1;
		private int pcrPid = 0;
	}

	/**
	 * A byte range with a marker value; it is cleared whenever a video frame starts or finishes.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int marker = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			marker = 0;
		}
	}

	/**
	 * A byte range held in tempChunks, which is cleared along with the video frame state.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

}
