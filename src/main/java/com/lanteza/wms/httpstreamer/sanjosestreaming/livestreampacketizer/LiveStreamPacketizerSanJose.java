/*
 * Builds a live stream into numbered chunks held in memory, plus a sequenced list of repeater
 * items that records chunk starts and ends, packets, metadata and codec changes. Packets enter
 * through internalHandlePacket and go to a SanJosePacketHandler that has this object as its chunk
 * writer; it calls back with startChunk, addToChunk and endChunk. On the way into a chunk, sortTS
 * interleaves audio and video by timecode, and encryptTS holds one block back before addToChunkTS
 * stores it. Finished chunks go into a sorted map under a shared lock. Each finished chunk trims
 * the history and rebuilds the playlist strings and the two ABST byte arrays that the getters
 * return.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Upper bound on finished chunks kept in the chunks map; trimChunkHistory removes the lowest
	 * keys once the map grows past it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once the chunks map holds at least this many entries.
	 */
	private int minPlaylistChunks = 1;

	/**
	 * endChunkTS logs its per-chunk summary only for chunk indexes up to this value; a value of 0
	 * logs every chunk.
	 */
	private int chunkLogLimit = 10;

	/**
	 * Number of newest chunks listed in the start ABST; the full ABST lists one more. For example,
	 * with 6 stored chunks and a window of 4, the start ABST lists the last 4 and the full ABST
	 * the last 5.
	 */
	private int abstWindowChunks = 4;
	/**
	 * Repeater items whose chunk id is more than this many below the newest chunk index are
	 * dropped from the front of repeaterItems.
	 */
	private int repeaterWindowChunks = 4;

	/**
	 * This value and the tolerance below are not used here; they are handed to the packet handler
	 * by applyPacketHandlerSettings.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;

	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;

	/**
	 * The limits from here down to packetSortTime are only passed through to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;

	private boolean chunkBreakOnPTS = true;

	private int packetSortTime = 0;

	// encryption info
	private String encryptionKeyStr = null;
	/**
	 * Used in init to turn the encryption key into repeater bytes, and in startChunkTS to turn
	 * repeater bytes back into a key.
	 */
	private String repeaterKeyStr = null;
	private boolean sanJoseEnabled = true;

	/**
	 * When true, endChunkTS compares the stored block bytes with the summed payload lengths and
	 * logs the difference as a percentage.
	 */
	private boolean logOverhead = false;

	/**
	 * Written as the id string into every ABST; init falls back to the stream name when no title
	 * property is set.
	 */
	private String title = null;
	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean cacheable = false;

	/**
	 * Returns its argument unchanged; the stream name and id pass through it before they are put
	 * into playlist text.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}

	/**
	 * Holds one built ABST: its bytes plus the first and last chunk index it lists, both -1 when
	 * no entry was written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	/**
	 * Guards chunks, repeaterItems, the playlist strings and the ABST data. getLock exposes it,
	 * and getMultibitratePlaylistF4M takes it directly on other packetizers.
	 */
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by chunk index. Because the map is sorted, firstKey is the oldest
	 * chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented once per startChunk, so the first chunk gets index 1. resetStream leaves it
	 * alone, so indexes keep rising across resets.
	 */
	private int chunkCounter = 0;

	/**
	 * Both strings are replaced as a whole by updatePlaylists and read under the lock.
	 */
	private String playlistStr = "";
	private String playlistFragmentStr = "";

	class FlushResults
	{
	}

	/**
	 * Replaced as a whole on every updateAbst, so readers under the lock see either the old or the
	 * new ABST and never a half-built one.
	 */
	private ABSTData fullAbst = new ABSTData();
	private ABSTData startAbst = new ABSTData();
	/**
	 * Stays -1 until the first ABST is built; after that it equals playlistVersion.
	 */
	private int abstBootstrapVersion = -1;

	/**
	 * Null when init found no key, in which case chunks get an empty encryption URL and null
	 * repeater bytes.
	 */
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes sure the key derivation in startChunkTS runs at most once, whether or not it
	 * succeeded.
	 */
	private boolean encKeyDerived = false;

	/**
	 * Replaced by a fresh handler on internalResetStream, which drops whatever the old one had
	 * buffered.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Each repeater item takes the current value and the counter then increments. This keeps the
	 * sequences in repeaterItems consecutive, and getRepeaterItemsSanJose depends on that to turn
	 * a sequence into a list offset.
	 */
	private long repeaterSequence = 0;

	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * Set by startChunk. A codec id of -1 makes sortTS pass holders through in arrival order
	 * instead of interleaving them.
	 */
	private int streamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * The chunk being filled. It is null between endChunkTS and the next startChunkTS, and after a
	 * reset.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;

	/**
	 * One-holder delay used by encryptTS. The block held here is written only when the next one
	 * arrives, so the encryptor can be told which block is last.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Queues for audio (type 8) and video (type 9) holders, waiting in sortTS until they can be
	 * emitted in timecode order.
	 */
	private List<SanJoseTSHolder> audioTSHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSHolders = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	/**
	 * Incremented on each ABST rebuild and written into the ABST as its version.
	 */
	private int playlistVersion = 0;
	/**
	 * Largest size of repeaterItems seen after any trim; getDebugRepeaterItemsSize reports it.
	 */
	private int maxRepeaterItems = 0;
	/**
	 * Measured once from the oldest stored chunk and kept after that; 0 means not yet measured.
	 */
	private int bitrate = 0;

	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, extension, appInstance, item);

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		this.streamName = streamName;

		title = props.getPropertyStr(Base64.subSequence("", 49 * 5), title);
		if (title == null)
			title = streamName;

		// toggle
		sanJoseEnabled = props.getPropertyBoolean(Base64.subSequence("", 413 / 101), sanJoseEnabled);
		sanJoseEnabled = props.getPropertyBoolean(Base64.subSequence("", 33 - -4), sanJoseEnabled);
		// The application properties are read after the packetizer properties, so an
		// application-level value overrides the packetizer-level one.
		sanJoseEnabled = appProps.getPropertyBoolean(Base64.subSequence("", 12 - -11), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(Base64.subSequence("", -14 - 35), sanJoseEnabled);

		// basic limits
		maxChunkCount = props.getPropertyInt(FileChunk.substring(121 - 10, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.substring(55 * 9, ""), maxChunkCount);

		minPlaylistChunks = props.getPropertyInt(FileChunk.substring(32 - 19, ""), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.substring(45 + 28, ""), minPlaylistChunks);

		chunkLogLimit = props.getPropertyInt(FileChunk.substring(105 + 5, ""), chunkLogLimit);
		chunkLogLimit = props.getPropertyInt(FileChunk.substring(119 - 114, ""), chunkLogLimit);

		// windows to keep
		abstWindowChunks = props.getPropertyInt(FileChunk.substring(25 + 13, ""), abstWindowChunks);
		abstWindowChunks = props.getPropertyInt(Base64.subSequence("", 23 * 19), abstWindowChunks);

		repeaterWindowChunks = props.getPropertyInt(Base64.subSequence("", 41 * 31), repeaterWindowChunks);
		repeaterWindowChunks = props.getPropertyInt(Base64.subSequence("", 1228 / 238), repeaterWindowChunks);

		// packetiser settings
		chunkDurationTarget = props.getPropertyInt(FileChunk.substring(47 * 11, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.substring(25 * 15, ""), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence("", 56 - -42), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.substring(3 - -48, ""), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.subSequence("", 15 + 19), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.substring(-57 - -33, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(Base64.subSequence("", 1018 / 216), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.subSequence("", 41 * 29), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence("", -35 - -45), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence("", 979 / 188), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.substring(26 - -17, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.subSequence("", 241 / 56), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(Base64.subSequence("", 623 / 170), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.substring(7 - -20, ""), packetSortTime);

		// logging
		debugLogging = props.getPropertyBoolean(Base64.subSequence("", 24 - -41), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.subSequence("", 25 * 55), debugLogging);

		debugAACTimecodes = props.getPropertyBoolean(FileChunk.substring(230 / 57, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence("", 61 * 55), debugAACTimecodes);

		logOverhead = props.getPropertyBoolean(FileChunk.substring(-65 - -44, ""), logOverhead);

		// caching
		cacheable = props.getPropertyBoolean(Base64.subSequence("", 2 - -22), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.substring(43 - 16, ""), cacheable);

		// encryption
		encryptionKeyStr = props.getPropertyStr(FileChunk.substring(21 * 17, ""), encryptionKeyStr);
		// As with the toggle above, the application property overrides the packetizer property.
		encryptionKeyStr = appProps.getPropertyStr(FileChunk.substring(55 * 49, ""), encryptionKeyStr);

		repeaterKeyStr = props.getPropertyStr(Base64.subSequence("", 255 / 68), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(Base64.subSequence("", -49 - -45), repeaterKeyStr);

		// Must come after every setting is read, because it copies the current field values into
		// the handler.
		applyPacketHandlerSettings();

		String ctxStr = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 76 - 50) + ctxStr + FileChunk.substring(2 - -58, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 55 * 23) + ctxStr + Base64.subSequence("", 57 * 25) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(35 * 5, "") + ctxStr + FileChunk.substring(3 * 43, "") + abstWindowChunks);

		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 53 * 29) + ctxStr + Base64.subSequence("", 21 - 25));

		// With a configured key string, the key comes from the vhost streamer context, and the URL
		// is built from that string plus the application, instance and stream names. Without one,
		// a utility lookup decides whether the stream has encryption info at all.
		if (encryptionKeyStr != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// If the context returns no key, encInfo stays null and no encryption info is used for
			// this stream.
			if (encKey != null)
			{
				// The module functions are told about the new key before encInfo is built from it.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String encURL = encryptionKeyStr;
				if (encURL.endsWith("") == false)
					encURL += "";
				encURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.substring(594 / 164, "");

				// Stores the key both as a hex string and as raw bytes, alongside the URL, and
				// flags it as internal.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}

		if (encInfo != null)
		{
			// Repeater bytes are derived only when both encInfo and a repeater key string exist;
			// startChunkTS performs the reverse conversion.
			byte[] encRepeaterBytes = null;
			if (repeaterKeyStr != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);

			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);

			// Only the part of the hex key from character 28 onward is logged, not the whole key.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class)
						.info(Base64.subSequence("", 426 / 86) + ctxStr + Base64.subSequence("", 246 / 52) + encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(52 + 59, "") + ctxStr + Base64.subSequence("", 1033 / 182) + encInfo.getEncUrl());
		}

	}

	/**
	 * Copies the configured limits into the current packetHandler and registers this object as its
	 * chunk writer. It runs from init and again after internalResetStream replaces the handler,
	 * because a new handler starts with its own defaults and no writer.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes()
	{
		return (encInfo == null) ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return (encInfo == null) ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the packet handler and its buffered state, builds a new one with the same
	 * settings, then clears this packetizer's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(105 - 51, "") + stream.getContextStr() + "");

		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the chunk in progress, the pending and queued holders, the encryptor and every stored
	 * chunk. The updateAbst call changes nothing once chunks is empty, so the previous playlist
	 * strings and ABST bytes stay available to readers.
	 */
	public void resetStream()
	{
		currentChunk = null;

		pendingTSHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();

		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized (lock)
		{
			chunks.clear();
			updateAbst();
		}

		// A reset marker is appended only when the last repeater item has a different type. For
		// example, two resets in a row with nothing in between add one marker, and the skipped one
		// does not use up a sequence number.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized (lock)
		{
			int size = repeaterItems.size();
			boolean add = true;

			if (size > 0)
				if (repeaterItems.get(size - 1).getRepeaterType() == repeaterHolder.getRepeaterType())
					add = false;

			if (add)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
			}
		}

	}

	/**
	 * Records the current wall-clock time through touch, then passes the packet to the handler,
	 * which decides when to call back into the chunk-writer methods.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Turns a packet holder into a block; a null block is ignored, so no metadata is set for it.
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		byte[] metaDataBuf = SanJoseUtilities.holderToRTMPBlock(holder);
		if (metaDataBuf != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), metaDataBuf, 0, metaDataBuf.length, holder.getTimecode()));
	}

	/**
	 * Attaches the metadata to the chunk in progress, if there is one, and always records it as a
	 * repeater item of type 7, even when no chunk is open.
	 */
	public void setMetaData(SanJoseTSHolder metaDataHolder)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(metaDataHolder);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, metaDataHolder);
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Stores the audio codec info on the chunk in progress and records it as a repeater item of
	 * type 6; setCodecInfoVideo below does the same for video with type 5.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Prints one line for each run of repeater items that share a type, so consecutive duplicates
	 * show once. It reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.subSequence("", 61 * 59));
		int lastType = -1;
		for (SanJoseRepeaterHolder holder : repeaterItems)
		{
			if (holder.getRepeaterType() == lastType)
				continue;

			lastType = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}
	}

	/**
	 * Opens the next chunk. The counter increments first, so indexes start at 1. The mode and
	 * codec ids are stored for sortTS, and the encryption URL and repeater bytes are passed along
	 * when encInfo exists.
	 */
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long startTimecode)
	{
		chunkCounter++;

		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

		String encURL = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encURL = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkCounter, false, streamMode, videoCodecId, audioCodecId, startTimecode, encURL, encRepeaterBytes);

		// An 8-byte header block: bytes 4 to 7 come from a constant string, and bytes 0 to 3 stay
		// zero until endChunk writes the chunk size there. After a completed endChunk nothing is
		// pending, so this holder becomes the first block added to the chunk.
		byte[] metaBlock = new byte[8];
		System.arraycopy(Base64.subSequence("", 46 - -23).getBytes(), 0, metaBlock, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, metaBlock, 0, metaBlock.length, startTimecode), false);
	}

	/**
	 * Requires a preceding startChunk, because it reads currentChunk directly. It first flushes
	 * every queued holder and the pending one, so the size it writes covers the whole chunk, and
	 * only then stores the chunk through endChunkTS.
	 */
	public void endChunk(long endTimecode)
	{
		sortTS(null, true);

		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		endChunkTS(endTimecode);

		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * When either codec id is -1, holders go straight to encryptTS in arrival order. Otherwise
	 * audio and video are queued, and any other type is emitted at once. The loop then repeatedly
	 * emits whichever queue head has the lower timecode. Normally it stops as soon as either queue
	 * is empty; on the final call it runs until both are empty. For example, with audio at 100 and
	 * 140 and video at 120, it emits audio 100 and video 120, and audio 140 waits for later video
	 * or the final flush.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean finalPacket)
	{
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioTSHolders.add(tsHolder);
						break;
					case 9:
						videoTSHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			boolean flushAll = true;
			if (finalPacket)
			{
				if (audioTSHolders.size() <= 0 && videoTSHolders.size() <= 0)
					flushAll = false;
			}
			else
			{
				if (audioTSHolders.size() <= 0 || videoTSHolders.size() <= 0)
					flushAll = false;
			}

			while (flushAll)
			{
				long atc = Long.MAX_VALUE;
				if (audioTSHolders.size() > 0)
					atc = audioTSHolders.get(0).getTimecode();

				long vtc = Long.MAX_VALUE;
				if (videoTSHolders.size() > 0)
					vtc = videoTSHolders.get(0).getTimecode();

				// A strict comparison, so when timecodes are equal the audio holder goes first.
				if (vtc < atc)
					encryptTS(videoTSHolders.remove(0));
				else
					encryptTS(audioTSHolders.remove(0));

				// begin check for the next packet
				if (finalPacket)
				{
					if (audioTSHolders.size() <= 0 && videoTSHolders.size() <= 0)
						flushAll = false;
				}
				else
				{
					if (audioTSHolders.size() <= 0 || videoTSHolders.size() <= 0)
						flushAll = false;
				}
			}
		}

		if (finalPacket)
		{
			// flush the last held holder as the final holder
			encryptTS(null);
		}
	}

	/**
	 * Writes the previously held holder to the chunk and keeps the new one pending. If the
	 * encryptor returns null, the plain block is stored unchanged.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] srcBuffer = pendingTSHolder.getBlock();
				int srcOffset = pendingTSHolder.getOffset();
				int srcLen = pendingTSHolder.getLen();
				boolean lastPacket = (tsHolder == null);

				byte[] encryptedBuffer = encryptor.encryptChunk(srcBuffer, srcOffset, srcLen, lastPacket);

				if (encryptedBuffer != null)
				{
					pendingTSHolder.setBlock(encryptedBuffer);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encryptedBuffer.length);
				}

			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = tsHolder;
	}

	/**
	 * Converts a handler packet into a block and feeds it to sortTS. Audio and video codec-config
	 * packets are dropped here, while every other type is converted. Only video carries the
	 * key-frame flag. The payload length is kept separately for the overhead log and for the
	 * bitrate measurement.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		byte[] buf = null;

		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);

				if (buf != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);

				if (buf != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);

			if (buf != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}

	/**
	 * Creates the chunk object and records a chunk-start repeater item. When derivedEncKey is true
	 * for the first time, the encryption key is rebuilt from the repeater bytes. startChunk always
	 * passes false.
	 */
	public void startChunkTS(int chunkIndex, boolean derivedEncKey, int streamMode, int videoCodecId, int audioCodecId, long startTimecode, String encURL, byte[] encRepeaterBytes)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		// derive the encryption key from the repeater key only once
		if (derivedEncKey && encKeyDerived == false)
		{
			if (encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			// Set whether or not the derivation produced a key, so a failed derivation is never
			// retried.
			encKeyDerived = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(startTimecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encURL);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, encURL, startTimecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Runs three steps, each in its own try block, so a failure in logging does not keep the chunk
	 * out of the map. The steps are: record the chunk-end repeater item, compute the duration and
	 * write the logs, then store and trim under the lock.
	 */
	public void endChunkTS(long endTimecode)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), endTimecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterItems.add(repeaterHolder);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 43 * 59) + getContextStr() + Base64.subSequence("", 107 - 72) + e.toString());
			}

		}

		if (currentChunk != null)
		{
			try
			{
				long duration = 0;

				// For example, a chunk started at 10000 and ended at 20000 gets a duration of
				// 10000.
				duration = endTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);

				if (chunkLogLimit == 0 || currentChunk.getChunkIndex() <= chunkLogLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class)
							.info(Base64.subSequence("", 2 - -62) + getContextStr() + Base64.subSequence("", 110 + 87) + currentChunk.getChunkIndex() + FileChunk.substring(95 + 111, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + ""
									+ currentChunk.getVideoKeyCount() + FileChunk.substring(101 + 112, "") + duration);

				if (logOverhead)
				{
					long bytes = 0;
					long estimatedBytes = currentChunk.getDataSize();

					Iterator<LiveStreamingSanJoseBlock> blockIterator = currentChunk.getBlockList().iterator();
					while (blockIterator.hasNext())
					{
						LiveStreamingSanJoseBlock block = blockIterator.next();
						bytes += block.getLen();
					}

					// Integer arithmetic keeps two decimals. For example, 1050 stored bytes
					// against 1000 estimated gives 50*10000/1000 = 500, then 5.0. An estimate of
					// zero throws, and the catch below logs it.
					double overorUnder = (bytes - estimatedBytes) * 10000L / estimatedBytes / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 24 + 73) + getContextStr() + Base64.subSequence("", 55 * 21) + currentChunk.getChunkIndex() + FileChunk.substring(1377 / 209, "") + bytes
							+ "" + estimatedBytes + Base64.subSequence("", -38 - 21) + overorUnder + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(28 - -7, "") + getContextStr() + Base64.subSequence("", 89 - 54) + e.toString());
			}
		}

		try
		{
			// Falls back to the latest counter value when no chunk is in progress, so trimming
			// still measures from the newest index.
			int chunkIndex = chunkCounter;

			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}

				// Trimming and the ABST rebuild happen inside the same lock as the insert, so
				// readers never see the map and the ABST out of step.
				trimChunkHistory(chunkIndex);

				updateAbst();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 57 * 5) + getContextStr() + FileChunk.substring(628 / 181, "") + e.toString());
		}

		// Until the next startChunkTS, the metadata and codec setters skip the chunk.
		currentChunk = null;
	}

	/**
	 * Must be called while a chunk is in progress, because the chunk index is read first for the
	 * repeater item. It then updates the audio, video and key-frame counts and appends the bytes.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		long ts = System.currentTimeMillis();
		touch(ts);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}

		if (currentChunk != null)
		{
			byte[] tsBytes = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			currentChunk.addBlock(tsBytes, tsHolder.getOffset(), tsHolder.getLen());
			// Adds the payload length, not the block length; the overhead log and the bitrate use
			// this sum.
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;

		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
				lastSequence = repeaterItems.get(size - 1).getSequence();
		}

		return lastSequence;
	}

	/**
	 * A negative lastSequence copies the whole list. Otherwise the start offset is the sequence
	 * minus the first retained sequence, and the item equal to lastSequence is included. For
	 * example, with sequences 40 to 45 and lastSequence 43, it adds 43, 44 and 45. A sequence
	 * already trimmed away adds nothing, and one beyond the end also adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long lastSequence)
	{
		synchronized (lock)
		{
			// return entire list; return from last sequence number
			if (lastSequence < 0)
			{
				items.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					int offset = (int) (lastSequence - repeaterItems.get(0).getSequence());
					if (offset < 0)
						return;

					for (int i = offset; i < size; i++)
						items.add(repeaterItems.get(i));
				}
			}
		}
	}

	/**
	 * Removes the oldest chunks down to maxChunkCount. It then drops repeater items from the front
	 * while their chunk id is below the newest index minus the window. For example, with index 12
	 * and window 4, it drops items for chunks below 8, stopping at the first item that qualifies
	 * to stay.
	 */
	private final void trimChunkHistory(int currentChunk)
	{
		// trim chunk list
		while (chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		// trim repeater item list
		int size = repeaterItems.size();
		while (size > 0 && repeaterItems.get(0).getChunkId() < (currentChunk - repeaterWindowChunks))
		{
			repeaterItems.remove(0);
			size--;
		}

		if (repeaterItems.size() > maxRepeaterItems)
			maxRepeaterItems = repeaterItems.size();
	}

	/**
	 * Returns null when the filename does not parse to a non-negative index or no chunk has that
	 * index; parse errors are logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk targetChunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					targetChunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(38 + 51, "") + e.toString());
		}
		return targetChunk;
	}

	/**
	 * Returns the lowest and highest stored chunk index. With an empty map, firstKey throws, the
	 * error is logged, and the result stays {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized (lock)
			{
				range[0] = chunks.firstKey().longValue();
				range[1] = chunks.lastKey().longValue();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(999 / 223, "") + e.toString());
		}
		return range;
	}

	/**
	 * Returns null for a negative index or one not in the map; the index is narrowed to int to
	 * match the map keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk targetChunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					targetChunk = chunks.get(new Integer((int) chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(116 - 45, "") + e.toString());
		}
		return targetChunk;
	}

	public boolean isPlaylistReady()
	{
		synchronized (lock)
		{
			return chunks.size() >= minPlaylistChunks;
		}
	}

	public String getPlaylistStr()
	{
		synchronized (lock)
		{
			return playlistStr;
		}
	}

	public String getPlaylistFragmentStr()
	{
		synchronized (lock)
		{
			return playlistFragmentStr;
		}
	}

	/**
	 * Returns the array held in fullAbst itself, read under the lock; getABSTStartData does the
	 * same for startAbst.
	 */
	public byte[] getABSTFullData()
	{
		synchronized (lock)
		{
			return fullAbst.bytes;
		}
	}

	public byte[] getABSTStartData()
	{
		synchronized (lock)
		{
			return startAbst.bytes;
		}
	}

	public int getABSTBoostrapVersion()
	{
		synchronized (lock)
		{
			return abstBootstrapVersion;
		}
	}

	/**
	 * Lets callers hold the lock across several of these reads so they see one consistent state.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return title;
	}

	public void setTitleStr(String title)
	{
		this.title = title;
	}

	/**
	 * Every shown caller holds the lock. Nothing changes when chunks is empty. Otherwise it
	 * measures the bitrate if that is still unset, rebuilds the playlists, bumps the version, then
	 * builds the full ABST and the start ABST with that version.
	 */
	private final void updateAbst()
	{
		try
		{
			if (chunks.size() > 0)
			{
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					long dataSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					// For example, 1250000 bytes over a duration of 10000 gives
					// 1250000*8*1000/10000 = 1000000.
					if (dataSize > 0 && duration > 0)
						bitrate = (int) (dataSize * 8 * 1000 / duration);
				}

				updatePlaylists();

				playlistVersion++;
				abstBootstrapVersion = playlistVersion;

				fullAbst = buildAbstData(true, playlistVersion);

				startAbst = buildAbstData(false, playlistVersion);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(43 + 19, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * First takes each packetizer's lock in turn to find the widest video in its newest chunk. It
	 * then writes the header, the id and that size, and appends each named stream's playlist
	 * fragment with its placeholders replaced by the bitrate at the same position in
	 * indexData.getBitrates(). The stream names and bitrates must line up by position. Any
	 * exception is logged, and the text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String id, IHTTPStreamerSanJoseIndex indexData, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		byte[] metaDataBlock = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			int maxWidth = 0;
			int maxHeight = 0;

			List<Long> bitrateList = indexData.getBitrates();

			Iterator<String> keyIter = packetizers.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key = keyIter.next();
				LiveStreamPacketizerSanJose packetizer = packetizers.get(key);

				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;

				synchronized (packetizer.lock)
				{
					chunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk != null)
					{
						codecInfoVideo = chunk.getCodecInfoVideo();
						if (codecInfoVideo != null)
						{
							int frameWidth = codecInfoVideo.getDisplayWidth();
							int frameHeight = codecInfoVideo.getDisplayHeight();

							// The height comes from the same stream as the widest width, not from
							// a separate maximum. For example, 640x360 and 1280x720 give 1280x720.
							if (frameWidth > maxWidth)
							{
								maxWidth = frameWidth;
								maxHeight = frameHeight;
							}
						}
					}
				}

			}

			sb.append(Base64.subSequence("", -5 - 7));
			sb.append(FileChunk.substring(19 * 59, ""));

			if (id != null)
				sb.append(Base64.subSequence("", 3 * 5) + xmlCleanStr(id) + Base64.subSequence("", 14 - 56) + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(Base64.subSequence("", 145 / 35) + maxWidth + Base64.subSequence("", 8 - -62) + "\n");
				sb.append(Base64.subSequence("", 1 - 14) + maxHeight + Base64.subSequence("", 39 + 11) + "\n");
			}

			sb.append(Base64.subSequence("", 51 - -49));
			sb.append(FileChunk.substring(47 * 21, ""));
			sb.append(Base64.subSequence("", 888 / 149));

			Iterator<String> streamNameIter = streamNames.iterator();
			int i = 0;
			while (streamNameIter.hasNext())
			{
				String streamName = streamNameIter.next();
				LiveStreamPacketizerSanJose packetizer = packetizers.get(streamName);
				long bitrate = bitrateList.get(i);
				// For example, 800000 gives 781. Any bitrate below 1024 is reported as 1 instead
				// of 0.
				long kbitrate = bitrate / 1024;
				if (kbitrate <= 0)
					kbitrate = 1;

				String bitrateStr = bitrate + "";
				String dataUrl = packetizer.getPlaylistFragmentStr().replace(Base64.subSequence("", 79 + 37), bitrateStr);
				dataUrl = dataUrl.replace(Base64.subSequence("", 17 * 3), kbitrate + "");
				dataUrl = dataUrl.replace(Base64.subSequence("", 121 + 51), bitrateStr);
				sb.append(dataUrl);
				i++;
			}

			sb.append(Base64.subSequence("", 1535 / 234));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 68 + 46) + e.toString());
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Builds this stream's playlist and the fragment that getMultibitratePlaylistF4M merges. The
	 * metadata comes from the oldest chunk and the frame size from the newest. The strings are
	 * replaced under the lock even after an exception, so a failure partway leaves truncated text.
	 */
	private final void updatePlaylists()
	{
		byte[] metaDataBlock = null;
		int metaDataOffset = 0;
		int metaDataLength = 0;
		StringBuffer playlistBf = new StringBuffer();
		StringBuffer playlistFragBf = new StringBuffer();

		try
		{
			int frameWidth = 0;
			int frameHeight = 0;

			// meta data
			SanJoseTSHolder metaTSHolder = getMetaDataChunk();
			if (metaTSHolder != null)
			{
				metaDataBlock = metaTSHolder.getBlock();
				// Skips the first 11 bytes of the metadata block and drops 15 bytes in total. For
				// example, a 100-byte block at offset 0 encodes bytes 11 to 95.
				metaDataOffset = metaTSHolder.getOffset() + 11;
				metaDataLength = metaTSHolder.getLen() - 15;

				int ofs = 0;
				if (metaDataBlock[metaDataOffset + ofs] == 0)
					ofs++;
			}

			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					frameWidth = codecInfoVideo.getDisplayWidth();
					frameHeight = codecInfoVideo.getDisplayHeight();
				}
			}

			String metaDataStr = null;
			if (metaDataBlock != null)
				metaDataStr = Base64.encodeBytes(metaDataBlock, metaDataOffset, metaDataLength, 8);

			String endURL = FileChunk.substring(45 * 27, "");

			// build playlist
			playlistBf.append(Base64.subSequence("", 17 - 5));
			playlistBf.append(FileChunk.substring(116 - 22, ""));

			if (streamName != null)
				playlistBf.append(Base64.subSequence("", 51 * 29) + xmlCleanStr(streamName) + Base64.subSequence("", 49 + 68) + "\n");

			if (frameWidth > 0 && frameHeight > 0)
			{
				playlistBf.append(Base64.subSequence("", 770 / 131) + frameWidth + FileChunk.substring(223 / 41, "") + "\n");
				playlistBf.append(Base64.subSequence("", 36 + 104) + frameHeight + Base64.subSequence("", 39 * 63) + "\n");
			}

			playlistBf.append(Base64.subSequence("", 56 - 24));
			playlistBf.append(FileChunk.substring(423 / 108, ""));
			playlistBf.append(FileChunk.substring(744 / 113, ""));

			// Falls back to 125000 until updateAbst has measured a bitrate.
			int bitrateInt = 125000;
			if (bitrate > 0)
				bitrateInt = bitrate;

			String resStr = "";
			if (frameWidth > 0 && frameHeight > 0)
				resStr = Base64.subSequence("", 929 / 159) + frameWidth + FileChunk.substring(6 - -44, "") + frameHeight + FileChunk.substring(622 / 114, "");

			String bitrateStr = "";
			// The bitrate text is shown divided by 1024, while the substituted value above stays
			// in the undivided unit.
			if (bitrate > 0)
				bitrateStr = Base64.subSequence("", 943 / 226) + (bitrate / 1024) + Base64.subSequence("", 93 + 42);

			playlistBf.append(Base64.subSequence("", 60 + 91) + resStr + bitrateStr
					+ FileChunk.substring(61 * 15, "") + FileChunk.substring(-59 - -58, "").replace("", bitrateInt + "")
					+ Base64.subSequence("", 429 / 134) + "\n");
			if (metaDataStr != null)
				playlistBf.append(FileChunk.substring(738 / 136, "") + metaDataStr + FileChunk.substring(20 - -37, "") + "\n");

			playlistBf.append(FileChunk.substring(3 * 43, ""));

			playlistBf.append(Base64.subSequence("", 5 - -41) + endURL
					+ Base64.subSequence("", 9 * 15) + FileChunk.substring(364 / 78, "").replace("", bitrateInt + "")
					+ FileChunk.substring(1087 / 175, "") + "\n");

			playlistBf.append(FileChunk.substring(3 * 35, ""));

			// build playlist fragment
			playlistFragBf.append(Base64.subSequence("", 39 + 97) + endURL + FileChunk.substring(988 / 171, "")
					+ Base64.subSequence("", 43 + 96).replace("", "") + Base64.subSequence("", 1339 / 232) + "\n");

			playlistFragBf.append(Base64.subSequence("", 377 / 73) + resStr + Base64.subSequence("", 23 * 43)
					+ FileChunk.substring(27 * 49, "") + FileChunk.substring(62 + 15, "")
					+ FileChunk.substring(39 - 31, "").replace("", "") + Base64.subSequence("", 78 + 47) + "\n");

			if (metaDataStr != null)
				playlistFragBf.append(Base64.subSequence("", 29 * 49) + metaDataStr + Base64.subSequence("", 66 + 47) + "\n");

			playlistFragBf.append(FileChunk.substring(53 * 25, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(-62 - 32, "") + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			playlistStr = playlistBf.toString();
			playlistFragmentStr = playlistFragBf.toString();
		}
	}

	/**
	 * Sums the exact byte length first, creates the buffer with that length, then writes the
	 * boxes. Each box's size is patched in afterward at its recorded start. The full version lists
	 * abstWindowChunks+1 of the newest chunks and the start version abstWindowChunks. Entry
	 * indexes are the first key plus a position, which assumes the stored keys are consecutive. An
	 * exception after the buffer exists still returns its partial contents.
	 */
	private final ABSTData buildAbstData(boolean full, int version)
	{
		ABSTData abstData = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		SanJoseRandomAccessBuffer buf = null;
		int len = 0;
		try
		{
			int currentChunkCount = chunks.size();
			if (currentChunkCount > 0)
			{
				String id = title;
				String drm = FileChunk.substring(11 * 33, "");
				String metadata = "";
				String url = "";
				String label = "";
				String sjPrivate = "";
				int streamCount = 1;

				int startChunkIndex = 0;

				// For example, with keys 3 to 8 (6 chunks) and a window of 4, full starts at
				// position 1 and lists chunks 4 to 8, while start begins at position 2 and lists 5
				// to 8.
				if (full)
					startChunkIndex = currentChunkCount - (abstWindowChunks + 1);
				else
					startChunkIndex = currentChunkCount - abstWindowChunks;

				if (startChunkIndex < 0)
					startChunkIndex = 0;

				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());

				int entryCount = currentChunkCount - startChunkIndex;

				int ndx = 0;
				int trackCount = streamCount;
				int chunkIndex = firstChunk.getChunkIndex();

				// size of the bootstrap box
				len += 8;
				len += 4;
				len += 4;
				len++;
				len += 4;
				len += 8;
				len += 8;

				len += SanJoseUtilities.getABSTStringLength(id);
				len++;
				len++;
				len++;

				len += SanJoseUtilities.getABSTStringLength(drm) + SanJoseUtilities.getABSTStringLength(metadata) + SanJoseUtilities.getABSTStringLength(url);

				len++;
				len += 8;
				len += 4;
				len++;
				len += SanJoseUtilities.getABSTStringLength(label);

				len += 4;
				len += (trackCount << 3);

				len++;
				len += 8;
				len += 4;
				len += 4;
				len++;
				len += SanJoseUtilities.getABSTStringLength(sjPrivate);
				len += 4;

				len += (entryCount << 4);

				buf = new SanJoseRandomAccessBuffer(len);

				byte[] intBuf = new byte[4];
				byte[] longBuf = new byte[8];

				long abstPosition = buf.getFilePointer();
				buf.write(intBuf);
				buf.write(FileChunk.substring(35 * 7, "").getBytes());
				BufferUtils.longToByteArray(1, intBuf, 0, 1);
				buf.write(intBuf, 0, 1);
				BufferUtils.longToByteArray(0, intBuf, 0, 3);
				buf.write(intBuf, 0, 3);
				BufferUtils.intToByteArray(version, intBuf, 0, 4);
				buf.write(intBuf);
				int profile = 0;
				int liveFlag = 1;
				int updateFlag = 1;
				// With the values shown, this byte is 0x20 for the live flag plus 1 for the update
				// flag, giving 0x21.
				BufferUtils.intToByteArray((profile << 6) + (liveFlag != 0 ? 0x20 : 0) + (updateFlag != 0 ? 1 : 0), intBuf, 0, 1);
				buf.write(intBuf, 0, 1);
				BufferUtils.longToByteArray(1000, longBuf, 0, 4);
				buf.write(longBuf, 0, 4);
				// Used only if the chunk at the start position is missing from the map.
				long chunkTimecode = 5000;
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(chunkIndex + startChunkIndex));
				if (chunk != null)
					chunkTimecode = chunk.getStartTimecode();

				BufferUtils.longToByteArray(chunkTimecode, longBuf, 0, 8);
				buf.write(longBuf);
				BufferUtils.longToByteArray(0, longBuf, 0, 8);
				buf.write(longBuf);

				buf.write(id.getBytes());
				buf.write(0);
				buf.write(1);
				buf.write(0);
				buf.write(1);
				buf.write(drm.getBytes());
				buf.write(0);
				buf.write(metadata.getBytes());
				buf.write(0);
				buf.write(url.getBytes());
				buf.write(0);
				buf.write(1);

				long asrtPosition = buf.getFilePointer();
				buf.write(intBuf);
				buf.write(Base64.subSequence("", 27 + 122).getBytes());
				BufferUtils.longToByteArray(1, intBuf, 0, 1);
				buf.write(intBuf, 0, 1);
				BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, intBuf, 0, 3);
				buf.write(intBuf, 0, 3);
				buf.write(1);
				buf.write(label.getBytes());
				buf.write(0);
				BufferUtils.longToByteArray(trackCount, intBuf, 0, 4);
				buf.write(intBuf);
				// Each track entry is its 1-based number followed by -1, both in four bytes.
				for (int i = 0; i < trackCount; i++)
				{
					BufferUtils.longToByteArray(ndx + 1, intBuf, 0, 4);
					buf.write(intBuf);
					BufferUtils.longToByteArray(-1L, intBuf, 0, 4);
					buf.write(intBuf);
					ndx++;
				}
				// Goes back to the recorded start and writes the size of the box just completed.
				buf.writeAtomSize(asrtPosition);

				buf.write(1);

				asrtPosition = buf.getFilePointer();
				buf.write(intBuf);
				buf.write(Base64.subSequence("", 1467 / 240).getBytes());
				BufferUtils.longToByteArray(1, intBuf, 0, 1);
				buf.write(intBuf, 0, 1);
				BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, intBuf, 0, 3);
				buf.write(intBuf, 0, 3);
				BufferUtils.longToByteArray(1000, intBuf, 0, 4);
				buf.write(intBuf);
				buf.write(1);
				buf.write(sjPrivate.getBytes());
				buf.write(0);
				BufferUtils.longToByteArray(entryCount, intBuf, 0, 4);
				buf.write(intBuf);
				for (int i = startChunkIndex; i < currentChunkCount; i++)
				{
					int newChunkIndex = chunkIndex + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = newChunkIndex;

					lastChunkIndex = newChunkIndex;

					// A gap in the keys makes this lookup null. The exception that follows is
					// caught, and the partial buffer is returned.
					LiveStreamPacketizerSanJoseChunk currentChunk = chunks.get(new Integer(chunkIndex + i));
					long duration = currentChunk.getDuration();
					long newChunkTimecode = currentChunk.getStartTimecode();

					BufferUtils.longToByteArray(newChunkIndex, intBuf, 0, 4);
					buf.write(intBuf);
					BufferUtils.longToByteArray(newChunkTimecode, longBuf, 0, 8);
					buf.write(longBuf);
					BufferUtils.longToByteArray(duration, intBuf, 0, 4);
					buf.write(intBuf);

					chunkTimecode = newChunkTimecode + duration;
					newChunkIndex++;
				}
				buf.writeAtomSize(asrtPosition);

				buf.writeAtomSize(abstPosition);

				buf.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 337 / 51) + e.toString());
			e.printStackTrace();
		}
		if (buf != null)
		{
			abstData = new ABSTData();
			abstData.bytes = buf.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		return abstData;
	}

	/**
	 * Returns the metadata holder of the oldest stored chunk, or null when there are no chunks or
	 * the oldest chunk has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaChunk = null;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk currentChunk = chunks.get(chunks.firstKey());
				if (currentChunk != null)
				{
					SanJoseTSHolder infoTSHolder = currentChunk.getMetaDataHolder();
					if (infoTSHolder != null)
						metaChunk = infoTSHolder;
				}
			}
		}
		return metaChunk;
	}

	/**
	 * Reads the video profile from the oldest stored chunk and returns 0 when there is no chunk or
	 * no video info.
	 */
	public int getProfileIDC()
	{
		int profile = 0;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk currentChunk = chunks.get(chunks.firstKey());
				if (currentChunk != null)
				{
					MediaCodecInfoVideo infoVideo = currentChunk.getCodecInfoVideo();
					if (infoVideo != null)
						profile = infoVideo.getVideoProfile();
				}
			}
		}
		return profile;
	}

	/**
	 * Returns the high-water mark set in trimChunkHistory, not the current list size, and reads it
	 * without the lock.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterItems;
	}

}
