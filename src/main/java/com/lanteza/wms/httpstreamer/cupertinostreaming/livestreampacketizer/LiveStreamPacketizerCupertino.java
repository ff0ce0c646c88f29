/*
 * Builds live segmented chunks and their playlists from incoming media packets.
 * internalHandlePacket passes each packet to a CupertinoPacketHandler, which calls back through
 * the chunk writer (this object by default) with startChunk, addToChunk and endChunk. addToChunk
 * converts packets into TS, MP3 or AAC blocks with the CupertinoTSPacketizer, and sortTS
 * interleaves audio and video by timecode. encryptTS and encryptAudioTS hold one block back so the
 * encryptor learns which block is final, then append it to the open chunk. Finished chunks go into
 * bounded sorted maps, and the playlist and codec strings are rebuilt for readers under
 * playlistLock. Every chunk start, unit and end is also appended to a sequenced repeater list, and
 * encInfo under encInfoLock may be replaced per chunk by the application's mod functions.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes are stored on each chunk and compared in addToChunk to pick the TS, MP3 or AAC
	 * converter; startChunk writes a TS header only for STREAMMODE_TS and an audio ID3 tag header
	 * for the other two.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	
	// the maximum number of chunks to track/keep in the map
	public final static int MAXCHUNKCOUNT = 10;
	// the maximum number of chunks to log
	public final static int MAXCHUNKLOGCOUNT = 10;
	// the maximum number of chunks to include in the index
	public final static int PLAYLISTCHUNKCOUNT = 3;
	// the maximum number of chunks to cache repeater items
	public final static int REPEATERCHUNKCOUNT = 3;	
	// the target chunk duration in milliseconds
	public final static int CHUNKDURATIONTARGET = 10000;
	// the tolerance value to use when calculating the splitting point of a chunk
	public final static int CHUNKDURATIONTOLERANCE = 500;
	public final static int PLAYSTARTTOLERANCE = 500;
	// the number of audio packets to group together
	public final static int AUDIOGROUPCOUNT = 3;
	// the number to time to wait for codec config packets at the start of a stream
	public final static int WAITFORCODECTIME = 8000;
	
	/**
	 * Working copies of the constants, replaced by init from properties; the ones that drive
	 * chunking are copied into the packet handler by applyPacketHandlerSettings.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264Baseline = false;
	private boolean audioOnly = false;
	/**
	 * -1 leaves the AAC profile alone; init passes the value to the TS packetizer and logs it only
	 * when it is zero or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * These limits, chunkBreakOnPTS and packetSortTime are not used by this class directly; they
	 * are only forwarded to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * Drives the second encryption source in init, which is consulted only when encryptionEnabled
	 * is false; it becomes the start of the key URL written into each chunk.
	 */
	private String encryptionUrlPrefix = null;
	private boolean encryptionEnabled = false;
	/**
	 * When non-null, applyRepeaterKey turns the encryption key into repeater bytes with it, and
	 * the start methods can turn repeater bytes back into a key.
	 */
	private String encryptionPassword = null;	//if set, this will enable repeater keys
	
	/**
	 * Chooses between the two entry templates in both playlist builders.
	 */
	private boolean extendedM3u8 = true;
	
	private boolean debugChunkOverhead = false;

	/**
	 * Appended after each entry's duration in both playlists; setTitleStr changes it for later
	 * builds only.
	 */
	private String titleStr = "";
	/**
	 * Copied into every new chunk, and it picks one of two texts for a playlist header line.
	 */
	private boolean cacheable = false;
	
	private Object chunkLock = new Object();	// synchronizes changes to the chunk maps and repeater list
	/**
	 * Finished chunks keyed by chunk index. The sorted order lets trimming drop firstKey, which is
	 * the oldest chunk, and lets the builders read a tail window. The audio map is only filled for
	 * audio-only renditions.
	 */
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunkMap = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the top of every startChunk before use, so the first chunk gets index 1.
	 */
	private int chunkSequence = 0;
	private int completedChunkCount = 0;
	
	/**
	 * Holds fixed helper text until the first buildVideoPlaylist; it is only ever replaced as a
	 * whole string under playlistLock.
	 */
	String playlistStr = Base64.subSequence("", 537 / 84);
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = FileChunk.substring(1406 / 235, "");
	String codecsAudioStr = null;
	private Object playlistLock = new Object(); // guards the playlist and codec strings

	/**
	 * Set by the first start call made with lastFlag true, so key derivation from repeater bytes
	 * runs at most once per instance; nothing in this class clears it.
	 */
	private boolean encryptionKeyDerived = false;

	/**
	 * One converter for the whole stream; video codec config reaches it through
	 * videoCodecConfigIngest in addToChunk, so it must see packets in order.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * internalResetStream replaces this handler and must re-apply the settings, because the new
	 * instance has not been given them.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Each repeater item takes the current value and then increments it. Items are removed only
	 * from the front of the list, so getRepeaterItems can turn a sequence into a list index by
	 * subtracting the first item's sequence.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * These stay -1 until the first startChunk; sortTS interleaves only when both codecs are set
	 * and otherwise sends holders straight to encryption.
	 */
	private int currentStreamMode = -1;
	private int currentAudioCodec = -1;
	private int currentVideoCodec = -1;
	
	/**
	 * The chunks being filled; both are null between endChunk and the next startChunk, and after
	 * resetStream.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;

	/**
	 * Codec info of the previously finished chunk, compared in the end methods to flag a chunk
	 * whose codecs changed.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
	
	/**
	 * Guards encInfo and both encryptors. Java monitors are reentrant, so applyRepeaterKey can
	 * take it while refreshEncryptionKey already holds it.
	 */
	private Object encInfoLock = new Object();
	private CupertinoEncInfo encInfo = null;
	/**
	 * Built per chunk by createEncryptors and closed at endChunk or reset; the audio encryptor
	 * exists only for audio-only renditions.
	 */
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	
	/**
	 * One-block look-behind slots used by encryptTS and encryptAudioTS.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Interleaving queues drained by sortTS in timecode order.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();

	/**
	 * Rolling bitrate over recent finished chunks, one calculator per rendition; it is read under
	 * chunkLock.
	 */
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
	
	/**
	 * Rolling-window bitrate: a ring buffer of the last PLAYLISTCHUNKCOUNT chunk sizes and
	 * durations, with running totals so that each addChunk costs constant time.
	 */
	class BitrateCalculator
	{
		/**
		 * Stays -1 until the first chunk is added.
		 */
		long bitrate=-1;
		int chunkCount=0;
		long totalBytes=0;
		long totalDuration=0;
		
		/**
		 * Sized by the constant, not by the configurable playlistChunkCount.
		 */
		int windowSizes[] = new int[PLAYLISTCHUNKCOUNT];
		long windowDurations[] = new long[PLAYLISTCHUNKCOUNT];
		
		/**
		 * Adds one finished chunk. Size is treated as bytes and duration as milliseconds, so bits
		 * per second = bytes × 8 × 1000 / ms. Example: three 1,250,000-byte chunks of 10000 ms
		 * give 3,750,000 × 8000 / 30000 = 1,000,000. A zero total duration sets the bitrate to 1
		 * instead of dividing by zero.
		 */
		public void addChunk(int size,long duration)
		{
			// With a window of 3, the fourth chunk arrives with chunkCount 3. Slot 3 % 3 = 0 still
			// holds the first chunk, so its size and duration leave the totals before the new
			// chunk overwrites that slot.
			if (chunkCount >= windowSizes.length)
			{
				// subtract the duration/size from the end of the chunk list
				totalBytes -= windowSizes[chunkCount % windowSizes.length];
				totalDuration -= windowDurations[chunkCount % windowSizes.length];
			}
			
			// add the duration/size to the front of the chunk list
			totalBytes += size;
			totalDuration += duration;
			windowSizes[chunkCount % windowSizes.length] = size;
			windowDurations[chunkCount % windowSizes.length] = duration;
			
			// calculate the bitrate based on the stats we have collected so far
			if (totalDuration > 0)
				bitrate = (totalBytes * 8 * 1000) / totalDuration;
			else
				bitrate = 1; // eventually, the duration will be valid
			
			// Incremented after the slot writes, so on the next call chunkCount % length points at
			// the oldest slot.
			chunkCount++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	/**
	 * When not empty, the header frames are serialized at every chunk start and the footer frames
	 * at every chunk end. The Audio pair is used only for audio-only renditions, and all four
	 * sizes add to the reported bitrates.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();

	/**
	 * Defaults to this object. The packet handler only receives a new writer when
	 * applyPacketHandlerSettings next runs, in init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	
	/**
	 * Optional; without a handler, data packets of type 18 or 15 produce no output.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest entry duration kept across playlist builds so the advertised target duration does
	 * not shrink; -1 until the first build.
	 */
	private long maxVideoChunkDuration = -1;
	private long maxAudioChunkDuration = -1;
	
	/**
	 * Static lookup that needs no instance. Four lookups run in order, and each passes the
	 * previous result as its default, so the last source that defines its key wins. The
	 * application-level keys therefore override the packetizer definition's. With no key anywhere
	 * the result is CHUNKDURATIONTARGET, 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance,String streamName)
	{
		WMSProperties props = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties liveStreamPacketizerProperties = null;
		
		// The per-stream packetizer definition may be missing; then only the application
		// properties are consulted.
		LiveStreamPacketizerItem livePacketizer = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (livePacketizer != null)
		{
			liveStreamPacketizerProperties = livePacketizer.getProperties();
		}
		
		int lvalue = CHUNKDURATIONTARGET;
		
		if (liveStreamPacketizerProperties != null)
		{
			// look for an override on the live packetizer definition
			lvalue = liveStreamPacketizerProperties.getPropertyInt(FileChunk.substring(31 + 6, ""), lvalue);
		}
		
		//then fall back to the generic value
		lvalue = props.getPropertyInt(FileChunk.substring(66 - 31, ""), lvalue);
		
		if (liveStreamPacketizerProperties != null)
		{
			// look for an override on the live packetizer definition
			lvalue = liveStreamPacketizerProperties.getPropertyInt(Base64.subSequence("", 35 * 13), lvalue);
		}

		lvalue = props.getPropertyInt(Base64.subSequence("", 197 / 34), lvalue);
		
		return lvalue;
	}
	
	/**
	 * Reads each setting from a pair of packetizer property keys, where the second key overrides
	 * the first when present. Some values are then overridden by application or HTTP streamer
	 * properties. It then configures the packet handler and TS packetizer, logs the chunk
	 * settings, and sets up encryption from one of three sources.
	 */
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance,LiveStreamPacketizerItem livePacketizer)
	{
		super.init(streamName, streamType, appInstance, livePacketizer);

		WMSProperties props = getProperties();
		WMSProperties vhostProperties = appInstance.getProperties();
		WMSProperties streamerProperties = appInstance.getHTTPStreamerProperties();
		
		// get properties from livePktzer
		titleStr = props.getPropertyStr(Base64.subSequence("", 27 + 87), titleStr);
		
		// For extendedM3u8 the application-instance keys are read last, so they override the
		// packetizer ones.
		extendedM3u8 = props.getPropertyBoolean(Base64.subSequence("", 27 + 53), extendedM3u8);
		extendedM3u8 = props.getPropertyBoolean(FileChunk.substring(77 + 115, ""), extendedM3u8);

		//get properties from the application instance
		extendedM3u8 = vhostProperties.getPropertyBoolean(Base64.subSequence("", -17 - 22), extendedM3u8);
		extendedM3u8 = vhostProperties.getPropertyBoolean(Base64.subSequence("", 787 / 151), extendedM3u8);

		maxChunkCount = props.getPropertyInt(FileChunk.substring(19 - 2, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.substring(27 * 41, ""), maxChunkCount);
		
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence("", 647 / 189), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence("", 118 - 22), maxChunkLogCount);

		playlistChunkCount = props.getPropertyInt(FileChunk.substring(191 / 38, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.subSequence("", 502 / 117), playlistChunkCount);

		repeaterChunkCount = props.getPropertyInt(Base64.subSequence("", 379 / 56), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.subSequence("", 117 - 79), repeaterChunkCount);

		chunkDurationTarget = props.getPropertyInt(Base64.subSequence("", 116 + 117), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.substring(-37 - 1, ""), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence("", 666 / 121), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.substring(908 / 190, ""), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(Base64.subSequence("", 31 * 7), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.substring(52 + 118, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(FileChunk.substring(60 - 59, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.substring(39 * 45, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.substring(53 - -32, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence("", 90 + 100), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.substring(71 + 88, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.substring(112 - 31, ""), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(FileChunk.substring(98 - 97, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.substring(26 + 92, ""), packetSortTime);
		
		forceH264Baseline = props.getPropertyBoolean(Base64.subSequence("", 395 / 65), forceH264Baseline);
		forceH264Baseline = props.getPropertyBoolean(Base64.subSequence("", -25 - 17), forceH264Baseline);
		// The HTTP streamer properties are read after the packetizer ones, so a value there wins;
		// audioOnly below follows the same order.
		forceH264Baseline = streamerProperties.getPropertyBoolean(FileChunk.substring(1011 / 149, ""), forceH264Baseline);
		forceH264Baseline = streamerProperties.getPropertyBoolean(FileChunk.substring(48 - -33, ""), forceH264Baseline);
		
		audioOnly = props.getPropertyBoolean(FileChunk.substring(58 - 22, ""), audioOnly);
		audioOnly = streamerProperties.getPropertyBoolean(FileChunk.substring(-51 - -17, ""), audioOnly);
		
		forceAACProfile = props.getPropertyInt(Base64.subSequence("", 39 * 63), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.subSequence("", 47 * 21), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence("", 43 * 9), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.substring(91 + 42, ""), debugAACTimecodes);
		
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.substring(707 / 222, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.substring(656 / 143, ""), debugMP3Timecodes);
		
		debugChunkOverhead = props.getPropertyBoolean(FileChunk.substring(3 * 47, ""), debugChunkOverhead);
		
		cacheable = props.getPropertyBoolean(FileChunk.substring(825 / 187, ""), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.substring(27 * 31, ""), cacheable);
		
		audioGroupCount = props.getPropertyInt(Base64.subSequence("", 25 * 7), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.subSequence("", 25 * 57), audioGroupCount);
		
		// encryption stuff
		encryptionUrlPrefix=props.getPropertyStr(FileChunk.substring(182 / 47, ""),encryptionUrlPrefix);
		encryptionUrlPrefix = vhostProperties.getPropertyStr(Base64.subSequence("", 23 * 15),encryptionUrlPrefix);
		encryptionEnabled = props.getPropertyBoolean(FileChunk.substring(127 - 98, ""),encryptionEnabled);
		encryptionEnabled = vhostProperties.getPropertyBoolean(Base64.subSequence("", 15 * 35), encryptionEnabled);
		encryptionPassword = props.getPropertyStr(Base64.subSequence("", 863 / 129),encryptionPassword);
		encryptionPassword = vhostProperties.getPropertyStr(FileChunk.substring(44 + 113, ""),encryptionPassword);

		// The handler receives the values as they stand now; int and boolean settings are passed
		// by value, so later changes to these fields do not reach it until the next call.
		applyPacketHandlerSettings();
		
		tsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		tsPacketizer.setForceAACProfile(forceAACProfile);

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 41 * 41) + contextStr + FileChunk.substring(49 + 26, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(285 / 41, "") + contextStr + Base64.subSequence("", 722 / 112) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(99 - 30, "") + contextStr + FileChunk.substring(59 - -31, "") + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 61 - 11) + contextStr + FileChunk.substring(377 / 83, "") + playlistChunkCount);
		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(11 * 11, "") + contextStr + Base64.subSequence("", 6 - 20));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 57 * 55) + contextStr + Base64.subSequence("", 74 + 37) + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		// encInfo
		if (encryptionEnabled)
		{
			// First source: the application's mod functions fill a fresh CupertinoEncInfo, which
			// is kept only if it reports itself valid.
			CupertinoEncInfo encInfoTmp = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfoTmp,-1,1);
			if (encInfoTmp.isValid())
			{
				synchronized(encInfoLock)
				{
					encInfo = encInfoTmp;
				}
			}
		}
		else if (encryptionUrlPrefix != null)
		{
			// create the encKeyObject - this is what we use to generate the hex key
			byte[] encryptionKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			// A null key from the streamer context leaves encInfo unset, so createEncryptors later
			// builds nothing.
			if (encryptionKey != null)
			{
				// notify the mod functions of the new key
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encryptionKey);
				
				String encUrl = encryptionUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
					
				// The key URL is the prefix followed by the application name, the instance name,
				// the URL-encoded stream name and a fixed suffix.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.substring(851 / 122, "");
				synchronized(encInfoLock)
				{
					// The hex string and the raw bytes of the same key are stored together with
					// the URL.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encryptionKey), encryptionKey, encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			// Third source, used when neither the encryption flag nor the prefix is set: a utility
			// lookup by application and stream name. A null result leaves encryption off.
			CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(tmpEncInfo != null)
			{
				synchronized(encInfoLock)
				{
					encInfo = tmpEncInfo;
				}
			}
		}
		
		// The reference is read once under the lock, and the logging below works on the local copy
		// without holding encInfoLock.
		CupertinoEncInfo encInfoLocal = null;
		synchronized(encInfoLock)
		{ 
			encInfoLocal = encInfo;
		}
		if (encInfoLocal != null)
		{
			// Reached only when encInfo is set, which applyRepeaterKey depends on whenever a
			// password is configured.
			applyRepeaterKey();
			
			if (encInfoLocal.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 1269 / 218) + contextStr + Base64.subSequence("", -54 - 35) + encInfoLocal.getEncKey().substring(28));
				
			if (encInfoLocal.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 560 / 92) + contextStr + Base64.subSequence("", -32 - 3) + encInfoLocal.getEncUrl());
		}
	}
	
	/**
	 * Derives repeater bytes from the current key bytes and encryptionPassword and stores them on
	 * encInfo. With no password, or a null result, encInfo is left unchanged. Callers invoke it
	 * only after encInfo is non-null.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encInfoLock)
		{
			byte[] newRepeaterKey = null;
			if (encryptionPassword !=null)
				newRepeaterKey = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(),encryptionPassword);
			if (newRepeaterKey != null)
				encInfo.setEncRepeaterBytes(newRepeaterKey);
		}
	}
	
	/**
	 * Closes and drops both encryptors. endChunk and resetStream call it, so every chunk gets
	 * fresh encryptors from createEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encInfoLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
		
	/**
	 * Builds the chunk's encryptors from the current encInfo. Nothing is created when encInfo is
	 * null or invalid, and encryptTS then passes blocks through unchanged. The chunk index is
	 * narrowed to int for the encryptor.
	 */
	private final void createEncryptors(long chunkIndex)
	{
		synchronized(encInfoLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encInfo, (int) chunkIndex);

				if (audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int) chunkIndex);
				}
			}
		}
	}

	/**
	 * Per-chunk refresh for the mod-function source only. The mod functions edit a clone, or a
	 * blank object when none exists, so encInfo changes only if the result is valid and differs by
	 * equals. The mod call runs without holding encInfoLock.
	 */
	private final void refreshEncryptionKey(long chunkIndex)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfoTmp = null;
			
			synchronized(encInfoLock)
			{
				if (encInfo == null)
				{
					encInfoTmp = new CupertinoEncInfo();
				}
				else
				{
					encInfoTmp = encInfo.clone();
				}
			}
			
			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, encInfoTmp, chunkIndex, 3);
			if (encInfoTmp.isValid())
			{
				synchronized(encInfoLock)
				{
					// only apply if it's different than the existing key
					if (!encInfoTmp.equals(encInfo))
					{
						encInfo = encInfoTmp;
						applyRepeaterKey();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the current settings and the chunk writer into whichever packet handler is installed;
	 * called from init and after internalResetStream replaces the handler.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Returns the shared instance, not a copy; the start methods can still change its key fields
	 * in place later.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encInfoLock)
		{
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the packet handler together with everything it buffered, configures a fresh one,
	 * and then clears chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.subSequence("", 744 / 204) + stream.getContextStr() + "");
	
		packetHandler = new CupertinoPacketHandler();
		applyPacketHandlerSettings();

		resetStream();		
	}

	/**
	 * Drops the open chunks, pending and queued holders, codec history, encryptors and every
	 * finished chunk, then republishes the now-empty video playlist. The audio playlist is not
	 * rebuilt here, so its previous text stays until the next audio chunk ends.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;

		pendingVideoTS = null;
		pendingAudioTS = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioChunkCodecInfo = null;
		
		closeEncryptors();
		
		synchronized(chunkLock)
		{
			videoChunkMap.clear();
			audioChunkMap.clear();
			
			buildVideoPlaylist();
		}
		
		// A default repeater item is appended after the reset, except when the newest item already
		// has repeater type 4. This runs under a second acquisition of chunkLock, so a reader can
		// see the emptied maps before the item exists.
		synchronized(chunkLock)
		{	
			boolean addRepeater = true;
			int size = repeaterList.size();
			if (size > 0)
			{
				CupertinoRepeaterHolder item = repeaterList.get(size-1);
				if (item.getRepeaterType() == 4)
					addRepeater = false;
			}
			
			if (addRepeater)
			{
				CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				
				repeaterList.add(item);
			}
		}
	}

	/**
	 * touch records the arrival time before the handler possibly calls back into startChunk,
	 * addToChunk or endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * The order matters. The sequence is bumped, the key is refreshed for that index, and the URL
	 * and repeater bytes are snapshotted under encInfoLock. The chunks are created next, and only
	 * then the encryptors, so the first header block is encrypted with this chunk's key. Timecodes
	 * are in milliseconds, and the second holder timecode is timecode × 90, e.g. 2000 → 180000.
	 */
	public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode)
	{
		// increment the current sequence # when we're starting a new chunk
		chunkSequence++;

		currentStreamMode = streamMode;
		currentAudioCodec = audioCodec;
		currentVideoCodec = videoCodec;

		refreshEncryptionKey(chunkSequence);
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		synchronized(encInfoLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}
		
		startChunkTS(chunkSequence, false, streamMode, audioCodec, videoCodec, timecode, encUrl, encRepeaterBytes);
		if (audioOnly)
		{
			// The audio-only chunk uses AAC mode unless currentVideoCodec is 2, then MP3. It
			// shares the URL and repeater bytes from the same snapshot.
			int tmpStreamMode = STREAMMODE_AAC;

			if (currentVideoCodec == 2)
			{
				tmpStreamMode = STREAMMODE_MP3;
			}
			
			startChunkAudioTS(chunkSequence, false, tmpStreamMode, audioCodec, videoCodec, timecode, encUrl, encRepeaterBytes);
		}
		
		createEncryptors(chunkSequence);
		
		if (streamMode == STREAMMODE_TS)
		{
			// Type 18 holders are never queued by sortTS, so this format header is appended ahead
			// of any media in the new chunk.
			byte[] header = tsPacketizer.getTSHeader(7, currentVideoCodec);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, header, 0, header.length, timecode, timecode * 90);
			sortTS(tsHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] header = tsPacketizer.getAudioID3TagHeader(timecode * 90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, header, 0, header.length, timecode, timecode * (long) 90);
			sortTS(tsHolder, false);
		}

		// Custom ID3 header frames, if any, follow the format header in the main chunk.
		if (!id3Header.isEmpty())
		{
			byte[] header = id3Header.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, header, 0, header.length, timecode, timecode * (long) 90);
			sortTS(tsHolder, false);
		}
		
		// The audio-only chunk gets its own ID3 tag header and then the optional custom audio
		// header; sortAudioTS does no interleaving.
		if (audioOnly)
		{
			byte[] id3Tag = tsPacketizer.getAudioID3TagHeader(timecode * 90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Tag, 0, id3Tag.length,timecode,timecode*(long)90);
			sortAudioTS(tsHolder, false);
				
			if (!id3HeaderAudio.isEmpty())
			{
				byte[] header = id3HeaderAudio.serialize(true, true, 0);
				tsHolder = new CupertinoTSHolder(18, -1, header, 0, header.length, timecode, timecode * (long) 90);
				sortAudioTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Footers are added first. Then both paths are flushed: sortTS drains the queues by timecode,
	 * and the null call releases the held-back block with its final flag. Only after that are the
	 * chunks closed, so no block is left behind. The encryptors are closed last because the flush
	 * still uses them.
	 */
	public void endChunk(long timecode)
	{
		if (!id3Footer.isEmpty())
		{
			byte[] footer = id3Footer.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, footer, 0, footer.length,timecode,timecode*(long)90);
			sortTS(tsHolder, false);
		}
		
		if(audioOnly && !id3FooterAudio.isEmpty())
		{
			byte[] footer = id3FooterAudio.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, footer, 0, footer.length,timecode,timecode*(long)90);
			sortAudioTS(tsHolder, false);
		}
		
		sortTS(null, true);
		sortAudioTS(null, true);
		endChunkTS(timecode);
		
		if (audioOnly)
		{
			endChunkAudioTS(timecode);
		}
		
		closeEncryptors();
	}
	
	/**
	 * The audio-only path carries a single stream, so holders go straight to encryptAudioTS; a
	 * flush sends null to release the held block.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		// pass the audio through directly
		
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		if (flush)
			encryptAudioTS(null);
	}
	
	/**
	 * Merges the two queues by timecode. Without a flush, a unit is emitted only while both queues
	 * are non-empty, because a later arrival on the empty side could still be earlier; a flush
	 * drains whatever remains. Ties go to audio, since video is taken only when strictly earlier.
	 * Example: video [40], audio [40, 80] → audio 40, video 40, then it stops with audio 80
	 * waiting.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		// Until both codecs are known there is nothing to interleave, and holders of every type go
		// straight to encryption in arrival order.
		if (currentAudioCodec == -1 || currentVideoCodec == -1)
		{
			if (tsHolder != null)
			{
				encryptTS(tsHolder);
			}
		}
		else
		{
			// put the audio/video units in sorted order
	
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
				case 8:
					audioTSQueue.add(tsHolder);
					break;
					
				case 9:
					videoTSQueue.add(tsHolder);
					break;
					
				// Other types, such as headers and data tags, are not ordered and go out at once,
				// ahead of any media still queued.
				default:
					encryptTS(tsHolder);
				}
			}
			
			boolean processUnit = false;
			if (flush)
				processUnit = (videoTSQueue.size() > 0 || audioTSQueue.size() > 0);
			else
				processUnit = (videoTSQueue.size() > 0 && audioTSQueue.size() > 0);
			
			while (processUnit)
			{
				long videoTimeCode = Long.MAX_VALUE;
				long audioTimeCode = Long.MAX_VALUE;
				
				if (videoTSQueue.size() > 0)
					videoTimeCode = videoTSQueue.get(0).getTimecode();
				if (audioTSQueue.size() > 0)
					audioTimeCode = audioTSQueue.get(0).getTimecode();
					
				if (videoTimeCode < audioTimeCode)
				{
					CupertinoTSHolder item = videoTSQueue.remove(0);
					encryptTS(item);
				}
				else
				{
					CupertinoTSHolder item = audioTSQueue.remove(0);
					encryptTS(item);
				}
				
				if (flush)
					processUnit = (videoTSQueue.size() > 0 || audioTSQueue.size() > 0);
				else
					processUnit = (videoTSQueue.size() > 0 && audioTSQueue.size() > 0);
			}
		}
		
		// The flush ends with a null call, which releases the held-back block with the last-block
		// flag.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Keeps one holder pending: each call encrypts and appends the previous holder, then parks the
	 * new one. This one-step delay tells the encryptor whether a block is the chunk's last, which
	 * is true only for a null call. Example: A, B, null → A encrypted as non-final when B arrives,
	 * B as final on null. A null encryptor result leaves the block unchanged; otherwise the
	 * encrypted copy replaces it with offset 0.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingVideoTS != null)
		{
			// encrypt the chunk before adding it to the list of blocks on the chunk
			synchronized(encInfoLock)
			{
				if (videoEncryptor != null)
				{
					byte[] encBlock = videoEncryptor.encryptChunk(pendingVideoTS.getBlock(),pendingVideoTS.getOffset(),pendingVideoTS.getLen(), tsHolder == null);
					if (encBlock != null)
					{
						pendingVideoTS.setBlock(encBlock);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encBlock.length);
					}
				}
			}

			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		
		pendingVideoTS = tsHolder;
	}
	
	/**
	 * Audio-only twin of encryptTS, using audioEncryptor and addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTS != null)
		{
			// encrypt the chunk before adding it to the list of blocks on the chunk
			synchronized(encInfoLock)
			{	
				if (audioEncryptor != null)
				{
					byte[] encBlock = audioEncryptor.encryptChunk(pendingAudioTS.getBlock(),pendingAudioTS.getOffset(),pendingAudioTS.getLen(), tsHolder == null);
					if (encBlock != null)
					{
						pendingAudioTS.setBlock(encBlock);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encBlock.length);
					}
				}
			}
		
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}
		
		pendingAudioTS = tsHolder;
	}

	// converts a packet holder into TS/MP3/AAC units and queues them on the current chunks
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		// Builds at most one holder for the main chunk and one for the audio-only chunk; both keep
		// the packet's millisecond and ×90 timecodes and its data length.
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder tsHolderAudio = null;
		
		// Type 8 holders carry a list of packets converted together. The main chunk's format
		// follows currentStreamMode, while the audio-only copy follows the packet codec: 2 goes
		// through the MP3 converter, 10 through the AAC one, and any other codec produces no copy.
		if (packetHolder.getType() == 8)
		{
			byte[] block = null;
			
			if (currentStreamMode == STREAMMODE_MP3)
			{
				block = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			}
			else if (currentStreamMode == STREAMMODE_AAC)
			{
				block = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			}
			else
			{
				block = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			}
			
			if (block != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			
			if (audioOnly)
			{
				block = null;
				if (packetHolder.getCodec() == 2)
				{
					block = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				}
				else if (packetHolder.getCodec() == 10)
				{
					block = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				}
				
				if (block != null)
				{
					tsHolderAudio = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolderAudio.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config packets only update the packetizer's state and add no block.
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] block = tsPacketizer.videoPacketToTS(packetHolder);
				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			// call the handler to add the data packet attributes to the list of ID3 frames and add them to the stream
			
			ID3Frames dataTags = null;

			// The field is read once into a local, so the null check and the call use the same
			// handler even if setDataHandler runs in between.
			IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
			if (handler != null)
			{
				dataTags = new ID3Frames();
				handler.onFillChunkDataPacket(packetHolder,packetHolder.getPacket(), dataTags);
				// A handler that adds no frames causes the data packet to be dropped.
				if (dataTags.getSize() <= 0)
					dataTags = null;
			}
			
			if (dataTags != null)
			{
				byte[] block = null;
				if (currentStreamMode == STREAMMODE_MP3)
				{
					block = tsPacketizer.dataPacketsToMP3(dataTags);
				}
				else if (currentStreamMode == STREAMMODE_AAC)
				{
					block = tsPacketizer.dataPacketsToAAC(dataTags);
				}
				else
				{
					// Only the TS form takes the packet's ×90 timecode; the MP3 and AAC forms take
					// the frames alone.
					block = tsPacketizer.dataPacketsToTS(dataTags, packetHolder.getTimecode90());
				}
				
				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
				
				if (audioOnly)
				{
					block = null;
					if (packetHolder.getCodec() == 2)
					{
						block = tsPacketizer.dataPacketsToMP3(dataTags);
					}
					else if (packetHolder.getCodec() == 10)
					{
						block = tsPacketizer.dataPacketsToAAC(dataTags);
					}
					
					if (block != null)
					{
						tsHolderAudio = new CupertinoTSHolder(18, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(),packetHolder.getTimecode90());
						tsHolderAudio.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}
		
		if (tsHolder != null)
			sortTS(tsHolder, false);
		if (tsHolderAudio != null)
			sortAudioTS(tsHolderAudio, false);
	}
	
	/**
	 * Stamps the codec info on any open chunk; between chunks only the type 6 repeater item
	 * records it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// copy the codec info into the current chunks
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);

		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence);
		item.setRepeaterType(6);
		item.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterList.add(item);
		}	
	}
	
	/**
	 * Video counterpart of setCodecInfoAudio, recording a type 5 repeater item.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// copy the codec info into the current chunks
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);

		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence);
		item.setRepeaterType(5);
		item.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterList.add(item);
		}	
	}
	/**
	 * Opens the audio-only chunk and records a type 11 repeater item carrying the sequence, mode,
	 * codecs, key URL, start timecode and repeater bytes.
	 */
	public void startChunkAudioTS(int chunkSequence, boolean lastFlag, int streamMode, int audioCodec, int videoCodec, long startTimeCode, String encUrl, byte[] repeaterBytes)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// derive the encryption key from the repeater key once
		if (lastFlag && !encryptionKeyDerived)
		{
			// Runs only for callers passing lastFlag true; startChunk always passes false. The
			// password turns the repeater bytes back into key bytes, and both the hex and raw
			// forms are written into encInfo in place.
			synchronized(encInfoLock)
			{
				if (repeaterBytes != null && encryptionPassword != null && encInfo != null)
				{
					byte[] encryptionKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterBytes, encryptionPassword);
					if (encryptionKey != null)
					{
						encInfo.setEncKeyBytes(encryptionKey);
						encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKey));
						encInfo.setEncRepeaterBytes(repeaterBytes);
					}
				}
			}
			// Set even when nothing was derived, so a later call with lastFlag true does not try
			// again.
			encryptionKeyDerived = true;
		}
			
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkSequence);
		currentAudioChunk.setStartTimecode(startTimeCode);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(repeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		// record the chunk start for repeaters
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, chunkSequence, streamMode, audioCodec, videoCodec, encUrl, startTimeCode, repeaterBytes);
		item.setRepeaterType(11);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterList.add(item);
		}
	}
	
	/**
	 * Main-chunk twin of startChunkAudioTS; its repeater item keeps the constructor's default
	 * type.
	 */
	public void startChunkTS(int chunkSequence, boolean lastFlag, int streamMode, int audioCodec, int videoCodec, long startTimeCode, String encUrl, byte[] repeaterBytes)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// derive the encryption key from the repeater key once
		if (lastFlag && !encryptionKeyDerived)
		{
			synchronized(encInfoLock)
			{
				if (repeaterBytes != null && encryptionPassword != null && encInfo != null)
				{
					byte[] encryptionKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterBytes, encryptionPassword);
					if (encryptionKey != null)
					{
						encInfo.setEncKeyBytes(encryptionKey);
						encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKey));
						encInfo.setEncRepeaterBytes(repeaterBytes);
					}
				}
			}
			encryptionKeyDerived = true;
		}
			
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkSequence);
		currentVideoChunk.setStartTimecode(startTimeCode);
		currentVideoChunk.setCacheable(cacheable);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(repeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);
		
		// record the chunk start for repeaters
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, chunkSequence, streamMode, audioCodec, videoCodec, encUrl, startTimeCode, repeaterBytes);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterList.add(item);
		}
	}
	
	// terminate the current chunk (i.e. parent write to the index/playlist)
	public void endChunkAudioTS(long timeCode)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// Three separate try blocks keep the close going: a failure while recording the end item
		// or computing stats still lets publishing run, and currentAudioChunk is cleared at the
		// end.
		try
		{
			if (currentAudioChunk != null)
			{
				// The end item carries the chunk index and the end timecode, with type 12.
				CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), timeCode);
				item.setRepeaterType(12);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterList.add(item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", -48 - -49) + getContextStr() + Base64.subSequence("", 95 + 77) + e.toString());
		}
		 
		long duration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				// Duration is the end timecode minus the start timecode, e.g. 30000 − 20000 =
				// 10000 ms.
				duration = timeCode - currentAudioChunk.getStartTimecode();

				// detect if we need to force a codec change notice
				boolean forceCodecInfo = false;
				// The chunk is flagged only when both it and the previous chunk have codec info
				// and the two differ. A chunk without info still replaces the history, so the next
				// chunk is not compared.
				if (lastAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						forceCodecInfo = true;
				}
				lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				
				currentAudioChunk.setNewCodecInfo(forceCodecInfo);
				currentAudioChunk.setDuration(duration);
				 
				// Zero means every chunk is logged; otherwise only chunk indexes up to the limit
				// are, e.g. 1 to 10 with the default.
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 11 * 55) + getContextStr() + Base64.subSequence("", 61 * 63) + currentAudioChunk.getChunkIndex() + Base64.subSequence("", 27 + 60) + currentAudioChunk.getAudioCount() + FileChunk.substring(49 * 3, "") + duration);

				if (debugChunkOverhead)
				{
					long chunkSize = currentAudioChunk.getDataSize();
					long rawChunkSize = 0;
					for(LiveStreamingCupertinoBlock encBlock : currentAudioChunk.getBlockList())
						rawChunkSize += encBlock.getLen();
					// Raw is the sum of block lengths and data is the payload counted by
					// incDataSize. The integer math followed by /100.0 gives a percent with two
					// decimals, e.g. raw 1,100,000 and data 1,000,000 give 100000 × 10000 /
					// 1000000 = 1000 → 10.0.
					double overhead = (rawChunkSize - chunkSize) * 10000 / chunkSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 45 * 41) + getContextStr() + Base64.subSequence("", 92 + 119) + currentAudioChunk.getChunkIndex() + Base64.subSequence("", 262 / 39) + rawChunkSize + "" + chunkSize + Base64.subSequence("", 4 + 58) + overhead + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 2 - -33) + getContextStr() + FileChunk.substring(107 + 106, "") + e.toString());
		}

		try {
			// Falls back to chunkSequence when no chunk was open.
			int largestChunk = chunkSequence;
			
			synchronized(chunkLock)
			{
				if (currentAudioChunk != null)
				{
					// The bitrate update, map insert, trim and rebuild happen in one chunkLock
					// section, so other holders of that lock never see the map and the playlist
					// out of step.
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(),duration);
					audioChunkMap.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					largestChunk = currentAudioChunk.getChunkIndex();
				}

				// Trimming goes by map size only, dropping the smallest indexes first.
				trimAudioChunks(largestChunk);
				
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(5 * 51, "") + getContextStr() + Base64.subSequence("", 21 - 60) + e.toString());
		}
		
		// Cleared even after a failure so the next chunk starts clean.
		currentAudioChunk = null;
	}
	// terminate the current chunk (i.e. parent write to the index/playlist)
	public void endChunkTS(long timeCode)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// Same three-stage close as endChunkAudioTS. It also checks video codec changes, prunes
		// the repeater list through trimVideoChunks and counts completed chunks.
		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), timeCode);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterList.add(item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 4 - -42) + getContextStr() + Base64.subSequence("", 11 - -38) + e.toString());
		}
		
		long duration = 0;
		try
		{
			if (currentVideoChunk != null)
			{
				duration = timeCode - currentVideoChunk.getStartTimecode();

				// detect if we need to force a codec change notice
				boolean forceCodecInfo = false;
				// A change in either the audio or the video codec flags the chunk; each side is
				// compared only when both chunks carry that info.
				if (lastAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
						forceCodecInfo = true;
				}
				if (lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
						forceCodecInfo = true;
				}
				lastAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				
				currentVideoChunk.setNewCodecInfo(forceCodecInfo);
				currentVideoChunk.setDuration(duration);
				 
				if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(119 - 52, "") + getContextStr() + FileChunk.substring(23 * 53, "") + currentVideoChunk.getChunkIndex() + Base64.subSequence("", -43 - 13) + currentVideoChunk.getAudioCount() + "" + currentVideoChunk.getVideoCount() + "" + currentVideoChunk.getVideoKeyCount() + FileChunk.substring(41 - -14, "") + duration);

				if (debugChunkOverhead)
				{
					long chunkSize = currentVideoChunk.getDataSize();
					long rawChunkSize = 0;
					for(LiveStreamingCupertinoBlock encBlock : currentVideoChunk.getBlockList())
						rawChunkSize += encBlock.getLen();
					double overhead = (rawChunkSize - chunkSize) * 10000 / chunkSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 18 + 5) + getContextStr() + Base64.subSequence("", 518 / 112) + currentVideoChunk.getChunkIndex() + FileChunk.substring(297 / 45, "") + rawChunkSize + "" + chunkSize + Base64.subSequence("", 58 - 5) + overhead + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 35 + 26) + getContextStr() + FileChunk.substring(65 - 3, "") + e.toString());
		}

		try {
			// Falls back to chunkSequence when no chunk was open. The value also sets the cut-off
			// for repeater pruning.
			int largestChunk = chunkSequence;
			
			synchronized(chunkLock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrateCalculator.addChunk(currentVideoChunk.getSize(),duration);
					videoChunkMap.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					largestChunk = currentVideoChunk.getChunkIndex();
				}

				trimVideoChunks(largestChunk);
				
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(43 * 51, "") + getContextStr() + FileChunk.substring(1000 / 189, "") + e.toString());
		}
		
		completedChunkCount++;
		
		currentVideoChunk = null;
	}
	
	/**
	 * Records a type 13 repeater item and then appends the block to the audio-only chunk, updating
	 * its counts. The item reads currentAudioChunk's index, so callers must only call this while
	 * an audio chunk is open.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder chunk)
	{
		touch(System.currentTimeMillis()); //update the last packet time
		
		// record the unit for repeaters
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), chunk);
		item.setRepeaterType(13);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterList.add(item);			
		}

		if (currentAudioChunk != null)
		{
			byte[] block = chunk.getBlock();
			
			switch(chunk.getType())
			{
			case 8:
				currentAudioChunk.incAudioCount();
				break;
				
			case 9:
				currentAudioChunk.incVideoCount();
				if (chunk.isKey())
					currentAudioChunk.incVideoKeyCount();
				break;
			}
			
			// Type 8 raises the audio count, and type 9 raises the video count and, for key units,
			// the key count. The data size grows by the payload length, not by the block length.
			currentAudioChunk.addBlock(block, chunk.getOffset(), chunk.getLen());
			currentAudioChunk.incDataSize(chunk.getDataLen());
		}
	}
	
	// add the TS coded chunk to the chunk
	public void addToChunkTS(CupertinoTSHolder chunk)
	{
		// Main-chunk twin of addToChunkAudioTS, with a default-type repeater item; it too requires
		// an open currentVideoChunk.
		touch(System.currentTimeMillis()); //update the last packet time
		
		// record the unit for repeaters
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), chunk);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterList.add(item);			
		}
		
		if (currentVideoChunk != null)
		{
			byte[] block = chunk.getBlock();
			
			switch(chunk.getType())
			{
			case 8:
				currentVideoChunk.incAudioCount();
				break;
				
			case 9:
				currentVideoChunk.incVideoCount();
				if (chunk.isKey())
					currentVideoChunk.incVideoKeyCount();
				break;
			}
			
			currentVideoChunk.addBlock(block, chunk.getOffset(), chunk.getLen());
			currentVideoChunk.incDataSize(chunk.getDataLen());
		}
	}
	
	/**
	 * Returns -1 when the list is empty, else the newest item's sequence; pair it with
	 * getRepeaterItems to fetch only new items.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(chunkLock)
		{
			int size = repeaterList.size();
			if (size > 0)
			{
				CupertinoRepeaterHolder item = repeaterList.get(size-1);	
				lastSequence = item.getSequence();
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * Appends into the caller's list under chunkLock. A negative start returns everything.
	 * Otherwise the start becomes an index by subtracting the first item's sequence: first 100 and
	 * start 105 give items from index 5 on. A start older than the list, or past its end, adds
	 * nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaters, long sequenceStart)
	{
		synchronized(chunkLock)
		{
			// if no value has been set in the index, return the entire thing
			if (sequenceStart < 0)
			{
				repeaters.addAll(repeaterList);
			}
			else
			{
				int maxSize = repeaterList.size();
				if (maxSize > 0)
				{
					// find our offset into the repeater list
					int offset = (int) (sequenceStart - repeaterList.get(0).getSequence());
					if (offset >= 0)
					{
						for(int idx=offset; idx < maxSize; idx++)
						{
							CupertinoRepeaterHolder item = repeaterList.get(idx);
							repeaters.add(item);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the lowest chunk indexes until at most maxChunkCount audio chunks remain.
	 */
	private final void trimAudioChunks(int chunkSequence)
	{
		// trim off any chunks we have on tap that are over the set amount
		while(audioChunkMap.size() > maxChunkCount)
		{
			audioChunkMap.remove(audioChunkMap.firstKey());
		}
	}
	/**
	 * Besides trimming the map, drops repeater items from the front whose chunk id is below
	 * chunkSequence − repeaterChunkCount, stopping at the first newer one. Example: index 20 with
	 * a count of 3 drops items of chunks 16 and lower. This relies on the items being in chunk
	 * order, and it runs under chunkLock, which guards repeaterList.
	 */
	private final void trimVideoChunks(int chunkSequence)
	{
		// trim off any chunks we have on tap that are over the set amount
		while(videoChunkMap.size() > maxChunkCount)
		{
			videoChunkMap.remove(videoChunkMap.firstKey());
		}
		
		// trim off any repeater items that are more than X old
		int maxSize = repeaterList.size();
		while (maxSize > 0)
		{
			CupertinoRepeaterHolder item = repeaterList.get(0);
			if (item.getChunkId() < chunkSequence - repeaterChunkCount)
			{
				repeaterList.remove(0);
				maxSize--;
			}
			else
				maxSize = 0;
		}
	}
	
	/**
	 * Maps a filename to a chunk index through the utility. A negative index, a parse exception or
	 * an already trimmed index gives null. Only the video map is searched.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk retChunk = null;
		
		try
		{
			int chunkSequence = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkSequence >= 0)
			{
				synchronized(chunkLock)
				{
					retChunk = videoChunkMap.get(new Integer(chunkSequence));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(63 * 45, "") + e.toString());
		}
		
		return retChunk;
	}
	/**
	 * Audio-map twin of getChunkByFilename.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk retChunk = null;
		
		try
		{
			int chunkSequence = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkSequence >= 0)
			{
				synchronized(chunkLock)
				{
					retChunk = audioChunkMap.get(new Integer(chunkSequence));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 53 * 21) + e.toString());
		}
		
		return retChunk;
	}
	
	/**
	 * Exposes the playlist lock so callers can read several of the strings below as one consistent
	 * set.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}
	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}
	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}
	
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}
	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * True when the published text equals a fixed marker string; compared under playlistLock.
	 */
	public boolean isEmptyPlaylist()
	{
		synchronized(playlistLock)
		{
			return playlistStr.equals(FileChunk.substring(15 * 19, ""));
		}
	}

	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr.equals(FileChunk.substring(888 / 138, ""));
		}
	}
	
	/**
	 * Caller holds chunkLock. Builds the audio-only playlist from the last playlistChunkCount
	 * chunks: header lines with the cache flag, target duration and first index, then per chunk an
	 * optional key line, a duration and title line, and an entry. Keys are read as startIndex +
	 * offset, so the map must hold consecutive indexes. Exceptions are logged, and whatever text
	 * was built is still published.
	 */
	private final void buildAudioPlaylist()
	{
		String newCodecsAudioStr = null;
		
		StringBuffer list = new StringBuffer();
		list.append(FileChunk.substring(6 + 20, ""));
		try
		{
			int setSize = audioChunkMap.size();
			if (setSize > 0)
			{
				int listSize = playlistChunkCount;
				// Example: 10 chunks with playlistChunkCount 3 give streamStart 7, listing
				// firstKey+7 to firstKey+9; with only 2 chunks it clamps to 0 and lists both.
				int streamStart = setSize - listSize;
				if (streamStart < 0)
					streamStart = 0;
				
				// The text appended above survives only when the map is empty.
				list.setLength(0);
	
				int startIndex = (int) audioChunkMap.get(audioChunkMap.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunkMap.get(new Integer(startIndex + streamStart));

				list.append(Base64.subSequence("", 128 / 42));
				
				// we have to make sure we're not allowing for the playlist entry duration to fall back since it was higher before than the previous items
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > (5 * chunkDurationTarget))
					maxAudioChunkDuration = chunkDurationTarget;
				
				//find the longest
				for(int idx=streamStart; idx < setSize; idx++)
				{
					// The running maximum is reset to the target when unset or above five times
					// the target, then raised to the longest chunk in the window. Example: target
					// 10000 with a stored 60000 resets to 10000, and a 12000 ms chunk lifts it to
					// 12000.
					LiveStreamPacketizerCupertinoChunk chunk = audioChunkMap.get(new Integer(startIndex + idx));
					if (chunk.getDuration() > maxAudioChunkDuration)
						maxAudioChunkDuration = chunk.getDuration();
				}

				list.append(Base64.subSequence("", 33 * 35) + (cacheable ? Base64.subSequence("", 43 * 9) : Base64.subSequence("", 31 + 111)) + "\n");
				list.append(FileChunk.substring(-55 - -6, ""));
				list.append(LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioChunkDuration) + "\n");
				list.append(FileChunk.substring(420 / 139, "") + tmpChunk.getChunkIndex() + "\n");
				
				String lastEncUrl = "";
	
				for(int idx=streamStart; idx < setSize; idx++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunkMap.get(new Integer(startIndex + idx));
					
					// The codecs string comes from the first listed chunk only.
					if (newCodecsAudioStr == null)
						newCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
				
					String encUrl = chunk.getEncUrl();
					// append encKeyUrl on any key change
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						// A key line is written for the first chunk with a URL and again whenever
						// the URL changes, ignoring case; a null or empty URL writes nothing.
						String lformat = Base64.subSequence("", 7 + 125).replace("", FileChunk.substring(1093 / 173, ""));
						String additionalPath = "";
						
						if (encUrl.indexOf("") >= 0)
							additionalPath = "";
						
						lformat = lformat.replace(Base64.subSequence("", 13 - -63), encUrl + additionalPath + FileChunk.substring(-41 - -46, ""));
	
						list.append(lformat + "\n");
						
						lastEncUrl = encUrl;
					}
	
					// pick the entry template for extended or standard playlists
					String entryTemplate = FileChunk.substring(6 - -1, "");
					if (extendedM3u8)
						entryTemplate = FileChunk.substring(7 - 22, "");
					
					list.append(FileChunk.substring(46 - 14, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					// The entry name combines the chunk index with a file extension chosen by the
					// chunk's stream mode.
					list.append(entryTemplate.replace(Base64.subSequence("", 33 * 15),"".replace(Base64.subSequence("", 3 * 51), chunk.getChunkIndex() + "")).replace(Base64.subSequence("", 43 * 33), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(24 + 26, "") + e.toString());
			e.printStackTrace();
		}
			 
		// Both strings are swapped together, so readers holding playlistLock see a matching pair.
		synchronized(playlistLock)
		{
			codecsAudioStr = newCodecsAudioStr;
			playlistAudioStr = list.toString();
		}
	}
	
	/**
	 * Same windowing as buildAudioPlaylist over videoChunkMap. It also takes codec and resolution
	 * strings from the first listed chunk and writes a marker line before any chunk that
	 * endChunkTS flagged as a codec change. An empty map publishes the initial text with null
	 * codec and resolution strings.
	 */
	private final void buildVideoPlaylist()
	{
		String newCodecsAudioStr = null;
		String newCodecsStr = null;
		String newResStr = null;
		
		StringBuffer list = new StringBuffer();
		list.append(Base64.subSequence("", 58 - 60));
		try
		{
			int setSize = videoChunkMap.size();
			if (setSize > 0)
			{
				int listSize = playlistChunkCount;
				int streamStart = setSize - listSize;
				if (streamStart < 0)
					streamStart = 0;
				
				list.setLength(0);
	
				int startIndex = (int) videoChunkMap.get(videoChunkMap.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk tmpChunk = videoChunkMap.get(new Integer(startIndex + streamStart));

				list.append(FileChunk.substring(380 / 109, ""));
				
				// we have to make sure we're not allowing for the playlist entry duration to fall back since it was higher before than the previous items
				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > (5 * chunkDurationTarget))
					maxVideoChunkDuration = chunkDurationTarget;
				
				//find the longest
				for(int idx=streamStart; idx < setSize; idx++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunkMap.get(new Integer(startIndex + idx));
					if (chunk.getDuration() > maxVideoChunkDuration)
						maxVideoChunkDuration = chunk.getDuration();
				}

				list.append(FileChunk.substring(55 - -11, "") + (cacheable ? FileChunk.substring(979 / 156, "") : FileChunk.substring(6 - 20, "")) + "\n");
				list.append(Base64.subSequence("", 111 + 11));
				list.append(LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoChunkDuration) + "\n");
				list.append(FileChunk.substring(241 / 39, "") + tmpChunk.getChunkIndex() + "\n");
				
				String lastEncUrl = "";
	
				for(int idx=streamStart; idx < setSize; idx++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunkMap.get(new Integer(startIndex + idx));
					
					if (newCodecsAudioStr == null)
						newCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (newCodecsStr == null)
						newCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264Baseline);
					if (newResStr == null)
						newResStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
				
					String encUrl = chunk.getEncUrl();
					// append encKeyUrl on any key change
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String lformat = Base64.subSequence("", 22 + 20).replace("", Base64.subSequence("", 22 + 84));
						String additionalPath = "";
						
						if (encUrl.indexOf("") >= 0)
							additionalPath = "";
						
						lformat = lformat.replace(FileChunk.substring(236 / 41, ""), encUrl + additionalPath + Base64.subSequence("", 101 + 65));
	
						list.append(lformat + "\n");
						
						lastEncUrl = encUrl;
					}
	
					// pick the entry template for extended or standard playlists
					String entryTemplate = Base64.subSequence("", 59 * 9);
					if (extendedM3u8)
						entryTemplate = Base64.subSequence("", 96 + 7);
					
					// Set in endChunkTS when the codec info differs from the previous chunk's.
					if (chunk.isNewCodecInfo())
						list.append(FileChunk.substring(245 / 74, ""));
					
					list.append(Base64.subSequence("", 104 + 2) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					list.append(entryTemplate.replace(FileChunk.substring(12 + 55, ""),"".replace(FileChunk.substring(1495 / 242, ""), chunk.getChunkIndex() + "")).replace(Base64.subSequence("", 133 / 37), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(-62 - -7, "") + e.toString());
			e.printStackTrace();
		}
			 
		synchronized(playlistLock)
		{
			// Video and audio codec strings are joined with a fixed separator when both exist;
			// otherwise whichever one exists is used.
			if (newCodecsStr != null && newCodecsAudioStr != null)
				codecsStr = newCodecsStr + FileChunk.substring(3 * 55, "") + newCodecsAudioStr;
			else if (newCodecsStr != null)
				codecsStr = newCodecsStr;
			else if (newCodecsAudioStr != null)
				codecsStr = newCodecsAudioStr;
			else
				codecsStr = null;
			
			resolutionStr = newResStr;
			playlistStr = list.toString();
		}
	}
	
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}

	/**
	 * Window bitrate plus the ID3 header and footer bytes spread over one target duration.
	 * Example: a 200-byte header at 10000 ms adds 200 × 8000 / 10000 = 160. Before any chunk the
	 * base is -1, and the ID3 terms are still added to it.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = -1;
		
		synchronized(chunkLock)
		{
			bitrate = videoBitrateCalculator.getBitrate();
			
			if (chunkDurationTarget > 0)
				bitrate += (id3Header.getSize() * 8L * 1000L) / chunkDurationTarget + (id3Footer.getSize() * 8L * 1000L) / chunkDurationTarget;
		}
		
		return bitrate;
	}

	/**
	 * Audio-only counterpart of getCalculatedBitrate, using the audio calculator and the audio ID3
	 * frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = -1;
		
		synchronized(chunkLock)
		{
			bitrate = audioBitrateCalculator.getBitrate();
			
			if (chunkDurationTarget > 0)
				bitrate += (id3HeaderAudio.getSize() * 8L * 1000L) / chunkDurationTarget + (id3FooterAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
		}
		
		return bitrate;
	}

	/**
	 * These getters return the live objects, so frames added by callers apply from the next chunk
	 * start or end.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler only picks up the new writer at the next applyPacketHandlerSettings call.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * addToChunk reads it once per data packet; null turns data tags off.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	class FlushResults
	{
	}
}
