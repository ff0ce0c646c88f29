/*
 * Abstract base of a per-stream DVR store that turns incoming audio, video and data packet blocks
 * into persisted chunk artifacts, manifest entries and time-map records. init wires everything in
 * a fixed order: properties, storage, memory cache, packet converter, purge controller, chunker,
 * manifest, and finally a time mapper seeded from the manifest's latest time. storeChunks
 * validates each block, detects timeline jumps against the next expected packet times, maps packet
 * time to DVR time, persists each stream through addChunk and createChunkArtifact, then hands the
 * gathered entries to the stream manager outside the lock. Reads resolve manifest entries and
 * fetch chunk bodies from the memory cache, then the subclass's local store, then repeater origins
 * over HTTP. Recording flags gate every write, and registered listeners are called around each
 * chunk add and each purge.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	/**
	 * Logger category shared by every log line of this class and its subclasses' calls into it.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Built by initPacketConverter during init; while it is null every store method gets no chunk,
	 * logs a warning and returns null or false.
	 */
	protected IDvrPacketConverter packetConverter;

	//
	// AV PacketTiming and Delta Info
	//

	/**
	 *  ms allowable delta between A and V packet times for same DVR chunk store
	 */
	protected int allowableAVPacketDelta = 2000; // default 2 seconds

	/**
	 * max duration for each DVR chunk in ms.  if a chunk is larger, indicates a an issue so an error is logged
	 */
	protected int allowableMaximumChunkDuration = 120000; // 2m

    /**
     * Flag to log details regarding invalid chunks
     */
    protected boolean logInvalidChunkDetails = false;
	/**
	 * Cap on how many invalid blocks get a full dump through logInvalidChunk; a value of 0 removes
	 * the cap, see the check in storeChunks.
	 */
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Only ever incremented here, so once the cap is reached no further dumps are written for the
	 * life of this store.
	 */
	protected int numInvalidChunksLogged = 0;

	/**
	 * ms delta between expected timestamps and timestamps on current packets before resetting dvr chunk and manifest times
	 */
	protected int packetDeltaToTriggerTimeReset = 200;

	/**
	 * ms delta between expected timestamps and timestamps on current packets before sending notification to remote clusterers
	 */
	protected int packetDeltaToNotify = 200;


	/**
	 * Starts empty and is filled in initProperties by merging the manager's properties, so values
	 * read before init are the field defaults.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;

	/**
	 * Passed to DvrArtifactChunker in init, which is why initProperties must run before the
	 * chunker is built.
	 */
	protected int chunkGroupingSeconds = 600;
	/**
	 * Replaced in initProperties before initChunkCaching reads it, because init calls
	 * initProperties first.
	 */
	protected String chunkMemoryCacheClass = FileChunk.substring(35 * 47, "");
	protected String purgeControlClass = Base64.subSequence("", 49 + 120);
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	/**
	 * canRecord, isRecording and isRecordingPaused together gate storeChunks and storeOnMetadata:
	 * a write only proceeds when the first two are true and the third is false.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	/**
	 * Prefix for log messages; stays empty until init builds it from the manager's context and the
	 * stream name.
	 */
	protected String contextString = "";
	/**
	 * Guarded by its own monitor rather than the store's, so listener changes never wait on a
	 * store operation in progress.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	/**
	 * Packet time at which the next video or audio block should start; -1 means no block has been
	 * stored yet, which forces a time-map reset on the first block.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;


	/**
	 * Filled on every addChunk and on every cache miss that is later found elsewhere; null
	 * disables memory caching without breaking reads.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	/**
	 * Origin used for repeater fetches; taken from the DVR application context, or from the
	 * application's repeater origin when that is null or empty.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Once set, neither the "no origins" warning nor the "fetch failed" warning is logged again
	 * for this store; nothing here clears it.
	 */
	private boolean repeaterWarningLogged = false;


	/**
	 * Only records the manager and stream name; init must be called before any store or read,
	 * since the manifest, chunker, cache and time mapper are all created there.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Holds the instance monitor for the whole setup so no store or read can interleave with a
	 * half-built store.
	 */
	public void init() {
		synchronized (this) {
			// setup dvr context
			contextString = this.dvrManager.getContextStr() + "" + streamName;


			// A state notification is sent before any component exists.
			notifyStateChanged(Base64.subSequence("", 500 / 91));

			// The order below matters: the cache class and grouping seconds come from properties,
			// the chunker needs the grouping seconds, and the time mapper needs the manifest.
			initProperties();

			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();

			this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);

			// create manifest
			createManifest();

			// retrieve next expected times
			long nextStartTime = getNextDvrTimeFromManifest();

			// initialize the time mapper from the next start time
			this.timeMapper = new DvrTimeMapper(nextStartTime);
		}
	}

	/**
	 * Subclass hook that sets up the backing storage; it runs after properties are loaded and
	 * before the memory cache and packet converter are built.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Subclass hook for the purge controller; changeCurrentTime tolerates it being left null.
	 */
	protected abstract void initPurgeController();

	/**
	 * Overridable so a subclass can supply another converter; storeChunks and storeOnMetadata only
	 * call through it when it is non-null.
	 */
	protected void initPacketConverter() {
		packetConverter = new DvrPacketConverter();
	}

	/**
	 * The factory receives both this store and the configured class name read in initProperties.
	 */
	protected void initChunkCaching() {
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
	}

	/**
	 * Copies the manager's properties, then reads each tuning value with its field default as
	 * fallback, so a missing key leaves the defaults (600 s grouping, 2000 ms A/V delta, 120000 ms
	 * maximum chunk, 200 ms reset and notify thresholds, 10 dumps).
	 */
	protected void initProperties() {
		DvrApplicationContext ctx = getAppInstance().getDvrApplicationContext();

		// Merge all properties from dvrManager
		if (dvrManager != null) {
			this.properties.putAll(dvrManager.getProperties());
		}

		this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.subSequence("", 29 * 3), 600);

		this.allowableAVPacketDelta = this.properties.getPropertyInt(FileChunk.substring(51 * 17, ""), 2000);
		this.allowableMaximumChunkDuration = this.properties.getPropertyInt(FileChunk.substring(22 + 81, ""), 2 * 60 * 1000);
		this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(FileChunk.substring(112 + 60, ""), 200);
		this.packetDeltaToNotify = this.properties.getPropertyInt(FileChunk.substring(1379 / 198, ""), 200);

		// Invalid chunk properties
		this.maxInvalidChunksLogged = this.properties.getPropertyInt(FileChunk.substring(96 + 14, ""), 10);
		// The fallback is the field's current value, false unless a subclass changed it before
		// init.
		this.logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.subSequence("", -21 - 2), this.logInvalidChunkDetails);

		// Grab the chunk origin from the app context, falling back to the application's repeater origin
		this.repeaterChunkOriginUrl = ctx.getRepeaterChunkOriginUrl();
		// Both null and the empty string fall through to the application-level origin.
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals("")) {
			this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}

		// Read here rather than in init because initChunkCaching and the subclass storage setup
		// run after this method.
		this.chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.subSequence("", 63 * 61), "");
		this.manifestPersisterClass = this.properties.getPropertyStr(Base64.subSequence("", 34 - 38), "");

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		logger.info(String.format(Base64.subSequence("", 41 * 51), Base64.subSequence("", 81 + 59), getContextStr(), this.repeaterChunkOriginUrl));

		// The summary list is only built when info logging is enabled, so the formatting cost is
		// skipped otherwise.
		if (logger.isInfoEnabled()) {
			List<Object> logItems = new ArrayList<Object>();

			logItems.add(String.format(Base64.subSequence("", -30 - 62), FileChunk.substring(29 * 47, ""), this.chunkGroupingSeconds));
			logItems.add(String.format(FileChunk.substring(26 - 5, ""), Base64.subSequence("", 57 * 63), this.allowableAVPacketDelta));
			logItems.add(String.format(FileChunk.substring(53 * 51, ""), FileChunk.substring(54 + 88, ""), this.packetDeltaToTriggerTimeReset));
			logItems.add(String.format(Base64.subSequence("", 561 / 161), Base64.subSequence("", 11 * 47), this.packetDeltaToNotify));

			logger.info(String.format(FileChunk.substring(17 * 31, ""), FileChunk.substring(468 / 149, ""), getContextStr(), logItems));
		}
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Returns the larger of the DVR times recorded for manifest channels 8 and 9, e.g. channel 8
	 * at 10000 and channel 9 at 9960 gives 10000; gives 0 when the manifest or both channels are
	 * missing, so a fresh store starts its timeline at zero.
	 */
	protected long getNextDvrTimeFromManifest() {
		long videoTime = 0;
		long audioTime = 0;
		long dataTime = 0;

		if (manifest != null) {
			DvrChannelManifest chManifest;

			chManifest = manifest.getManifestChannel(8);
			if (chManifest != null)
				audioTime = chManifest.getDvrTime();

			chManifest = manifest.getManifestChannel(9);
			if (chManifest != null)
				videoTime = chManifest.getDvrTime();
		}

		long nextTime = videoTime;
		if (audioTime > videoTime)
			nextTime = audioTime;

		return nextTime;
	}

	/**
	 * Must assign the manifest field; init reads it straight after this call to seed the time
	 * mapper.
	 */
	public abstract void createManifest();

	/**
	 * Removes every match of a fixed regular expression from the name through String.replaceAll; a
	 * null name throws.
	 */
	protected String normalizeStreamName(String streamName) {
		return streamName.replaceAll(FileChunk.substring(-24 - 49, ""), "");
	}

	/**
	 * hasVideo, hasAudio, hasData and hasOnMetadata all answer false before the manifest exists
	 * instead of failing.
	 */
	public boolean hasVideo() {
		if (manifest != null)
			return manifest.hasVideo();
		else
			return false;
	}

	public boolean hasAudio() {
		if (manifest != null)
			return manifest.hasAudio();
		else
			return false;
	}

	public boolean hasData() {
		if (manifest != null)
			return manifest.hasData();
		else
			return false;
	}

	public boolean hasOnMetadata() {
		if (manifest != null)
			return manifest.hasOnMetadata();
		else
			return false;
	}

	public boolean canRecord() {
		return canRecord;
	}

	/**
	 * The flag only changes while not recording; during a recording the request is logged and
	 * ignored, yet the state notification is still sent. The manifest must exist, so this is only
	 * usable after init.
	 */
	public void setCanRecord(boolean canRecord) {
		if (!isRecording()) {
			this.canRecord = canRecord;
			manifest.refreshManifest();
		} else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 11 * 57), Base64.subSequence("", 5 * 45), getContextStr()));

		notifyStateChanged(Base64.subSequence("", 29 * 63));
	}

	public boolean canPlay() {
		return canPlay;
	}

	/**
	 * Unlike setCanRecord this applies at any time, including mid-recording, and then refreshes
	 * the manifest.
	 */
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
		manifest.refreshManifest();

		notifyStateChanged(FileChunk.substring(-34 - -10, ""));
	}

	public boolean hasEncryption() {
		return hasEncryption;
	}

	/**
	 * Applies at any time and refreshes the manifest so the change is visible to it; needs init to
	 * have run.
	 */
	public void setHasEncryption(boolean hasEncryption) {
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();

		notifyStateChanged(FileChunk.substring(51 - -31, ""));
	}

	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Succeeds only when recording is allowed and not already running; the pause flag is left
	 * untouched, so a store paused before start stays paused.
	 */
	public boolean startRecording() {
		boolean bSuccess = false;

		if (canRecord() && !isRecording()) {
			isRecording = true;
			bSuccess = true;
		} else if (!canRecord())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 109 + 22), Base64.subSequence("", 42 + 10), getContextStr()));
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 63 * 33), FileChunk.substring(63 - 37, ""), getContextStr()));

		notifyStateChanged(FileChunk.substring(53 + 103, ""));

		return bSuccess;
	}

	/**
	 * Pausing resets the time map to the manifest's latest time, so when recording resumes the
	 * jump in packet times triggers a reset in storeChunks and the paused interval leaves no gap
	 * in DVR time. It does not check whether recording is running.
	 */
	public boolean pauseRecording() {
		boolean bSuccess = false;

		if (!isRecordingPaused()) {
			isRecordingPaused = true;
			resetTimeMap();
			bSuccess = true;
		} else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(952 / 141, ""), Base64.subSequence("", 37 * 11), getContextStr()));

		notifyStateChanged(Base64.subSequence("", 41 + 123));

		return bSuccess;
	}

	/**
	 * Only clears the pause flag; the new time mapping is established by the next storeChunks
	 * call.
	 */
	public boolean resumeRecording() {
		boolean bSuccess = false;

		if (isRecordingPaused()) {
			isRecordingPaused = false;
			bSuccess = true;
		} else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(39 * 21, ""), Base64.subSequence("", 1361 / 225), getContextStr()));

		notifyStateChanged(FileChunk.substring(19 * 47, ""));

		return bSuccess;
	}

	/**
	 * Clears the pause flag as well, so a later startRecording begins unpaused.
	 */
	public boolean stopRecording() {
		boolean bSuccess = false;

		if (isRecording()) {
			isRecordingPaused = false;
			isRecording = false;
			bSuccess = true;
		} else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 584 / 93), FileChunk.substring(37 - 20, ""), getContextStr()));

		notifyStateChanged(FileChunk.substring(408 / 91, ""));

		return bSuccess;
	}

	@Override
	public void start() {
	}

	/**
	 * Re-anchors the mapper at the manifest's latest time under the store monitor; a no-op before
	 * init.
	 */
	@Override
	public void reset() {
		synchronized (this) {
			// reset the time map if we have one
			resetTimeMap();
		}
	}

	/**
	 * Created at the end of init; null before that, which resetTimeMap checks for.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Stores one block of up to three streams. Returns -1 when recording is off or paused, the
	 * block is invalid, or any stream maps to a negative DVR time; otherwise returns the single
	 * chunk index shared by every artifact of the block.
	 */
	@Override
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder) {
		// Rejected before taking the lock, so nothing about expected times or mapping changes
		// while recording is off.
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.substring(125 + 103, ""), FileChunk.substring(1145 / 221, ""), getContextStr(),
							(videoHolder != null ? Long.valueOf(videoHolder.getPacketTimecode()) : null), videoDuration));

			notifyStateChanged(FileChunk.substring(32 - 31, ""));

			return -1;
		}

		// Collects time-map, chunk and codec entries; they reach the manager in one batch only
		// after the lock is released, so an early return discards them all.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		long nextDvrTime = -1;
		// The reset flags and old/new mapping are captured inside the lock and used afterwards for
		// notifyTimeReset, which runs outside it.
		int resetMap = 0;
		int resetNotify = 0;
		long oldTimeStart = 0;
		long oldDvrStart = 0;
		long newTimeStart = 0;
		long newDvrStart = 0;
		long lastStartTime = -1;
		int lastIndex = -1;

		synchronized (this) {

			//
			// Timecode verification of incoming packet times and times of video chunk to audio chunk
			//
			//

			int hasVideo = 0;
			int hasAudio = 0;
			int hasData = 0;

			// Any duration or A/V alignment failure sets this and rejects the whole block, not
			// just the bad stream.
			int markInvalid = 0;

			long audioTimecode = 0;
			long videoTimecode = 0;
			long dataTimecode = 0;

			long audioRealTime = 0;
			long videoRealTime = 0;

			// read timecodes of incoming packet holders
			if (audioHolder != null) {
				hasAudio = 1;
				audioTimecode = audioHolder.getPacketTimecode();
				audioRealTime = audioHolder.getRealTimecode();
			}

			if (videoHolder != null) {
				hasVideo = 1;
				videoTimecode = videoHolder.getPacketTimecode();
				videoRealTime = videoHolder.getRealTimecode();
			}

			if (dataHolder != null) {
				hasData = 1;
				dataTimecode = dataHolder.getPacketTimecode();
			}

			// check chunk durations
			if (hasVideo == 1 && videoDuration <= 0) {
				markInvalid = 1;
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(609 / 197, ""), Base64.subSequence("", -62 - 22), getContextStr(), videoDuration));
			}
			if (hasAudio == 1 && audioDuration <= 0) {
				markInvalid = 1;
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(100 - 61, ""), FileChunk.substring(939 / 151, ""), getContextStr(), audioDuration));
			}

			// check chunk durations against the allowable maximum
			if (hasVideo == 1 && videoDuration > allowableMaximumChunkDuration) {
				markInvalid = 1;
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(25 + 78, ""), Base64.subSequence("", 63 * 41), getContextStr(), videoDuration,
								allowableMaximumChunkDuration));
			}
			if (hasAudio == 1 && audioDuration > allowableMaximumChunkDuration) {
				markInvalid = 1;
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(48 + 44, ""), FileChunk.substring(47 * 61, ""), getContextStr(), audioDuration,
								allowableMaximumChunkDuration));
			}


			// check timecodes for a discrepency
			if (hasAudio == 1 && hasVideo == 1) {
				long avDelta = Math.abs(audioTimecode - videoTimecode);
				if (avDelta > allowableAVPacketDelta) {
					markInvalid = 1;

					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(FileChunk.substring(1297 / 196, ""), FileChunk.substring(42 + 36, ""),
									getContextStr(), avDelta, allowableAVPacketDelta, audioTimecode, videoTimecode));
				}
			}

			// Rejection happens before the next expected times are updated, so a dropped block
			// does not move the reset detection baseline.
			if (markInvalid == 1) {
				// Optionally log details regarding invalid chunks
				if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0)) {
					numInvalidChunksLogged++;
					logInvalidChunk(FileChunk.substring(537 / 79, ""), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
				}

				return -1;
			}

			// Data misalignment is only warned about; the data timecode is then snapped to the
			// video timecode, or to audio when there is no video, so the data chunk shares that
			// stream's DVR time.
			if (hasVideo == 1 && hasData == 1) {
				long avDelta = Math.abs(videoTimecode - dataTimecode);
				// check timecodes for a discrepency
				if (avDelta > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(FileChunk.substring(29 * 57, ""), FileChunk.substring(48 - -52, ""),
									getContextStr(), allowableAVPacketDelta, videoTimecode, dataTimecode));
				}

				dataTimecode = videoTimecode;
			} else if (hasAudio == 1 && hasData == 1) {
				long adDelta = Math.abs(audioTimecode - dataTimecode);
				// check timecodes for a discrepency
				if (adDelta > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(FileChunk.substring(-31 - -7, ""), FileChunk.substring(744 / 190, ""),
									getContextStr(), allowableAVPacketDelta, audioTimecode, dataTimecode));
				}

				dataTimecode = audioTimecode;
			}


			//
			// Detect Time Reset including case where publisher has reset(disconnected&reconnected current stream)
			//
			//
			if (hasVideo == 1) {
				if (vNextExpectedPacketTime == -1) {
					resetMap = 1;
					resetNotify = 1;
				} else {
					long delta = Math.abs(vNextExpectedPacketTime - videoTimecode);
					if (delta > this.packetDeltaToTriggerTimeReset) {
						resetMap = 1;

						if (delta > this.packetDeltaToNotify) {
							resetNotify = 1;
						}
					}
				}
			}

			// Audio is checked the same way; either stream alone is enough to reset the map.
			if (hasAudio == 1) {
				if (aNextExpectedPacketTime == -1) {
					resetMap = 1;
					resetNotify = 1;
				} else {
					long delta = Math.abs(aNextExpectedPacketTime - audioTimecode);
					if (delta > this.packetDeltaToTriggerTimeReset) {
						resetMap = 1;

						if (delta > this.packetDeltaToNotify) {
							resetNotify = 1;
						}
					}
				}
			}


			//
			// Initialize and/or adjust the DvrTime-to-PacketTime/PTS map
			//
			//
			if (resetMap == 1) {
				nextDvrTime = getNextDvrTimeFromManifest();

				// select the appropriate time stream to reset the time map
				boolean useAudio = false;

				if (hasAudio == 1 && hasVideo == 1) {
					if (audioTimecode < videoTimecode)
						useAudio = true;
				} else if (hasVideo == 1)
					useAudio = false;
				else if (hasAudio == 1)
					useAudio = true;

				// save present mapping
				oldTimeStart = timeMapper.getPacketTime();
				oldDvrStart = timeMapper.getDvrTime();

				newDvrStart = nextDvrTime;
				long newRealTime;
				if (useAudio) {
					newTimeStart = audioTimecode;
					newRealTime = audioRealTime;
				} else {
					newTimeStart = videoTimecode;
					newRealTime = videoRealTime;
				}

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 95 - 79), FileChunk.substring(12 - 49, ""),
					getContextStr(), oldDvrStart, oldTimeStart, newDvrStart, newTimeStart, DebugUtils.formatUtcTime(newRealTime)));

				// reset map and add entry to map manifest entries
				this.timeMapper.setMapping(newDvrStart, newTimeStart);
				// E.g. a 5000 ms anchor becomes 450000 ticks for the 90 kHz field, alongside the
				// publisher's real time.
				TimeMapRecord mapping = new TimeMapRecord(newDvrStart, newTimeStart, newTimeStart*90, newRealTime); // Convert millis to 90kHz
				// The time-map entry takes the manifest's next time-map index and joins the batch
				// sent at the end.
				entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), newDvrStart, mapping));
			}


			//
			// Determine the DvrTime for each incoming packet block and store chunk artifact
			//
			//
			long vDvrTime = -1;
			long aDvrTime = -1;
			long dDvrTime = -1;
			// The next expected time is advanced before the negative check, e.g. timecode 10000
			// plus duration 2000 gives 12000, so even a block rejected here moves the baseline.
			if (hasVideo == 1) {
				vDvrTime = this.timeMapper.getDvrTime(videoTimecode);

				// update video next expected packet time
				vNextExpectedPacketTime = videoTimecode + videoDuration;

				// A negative DVR time aborts the block; the mapper keeps any new mapping set
				// above, but the entries gathered so far are never sent.
				if (vDvrTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -46 - -54), Base64.subSequence("", 59 - 58), getContextStr(), vDvrTime));
					return -1;
				}
			}

			if (hasAudio == 1) {
				aDvrTime = this.timeMapper.getDvrTime(audioTimecode);

				// update audio next expected packet time
				aNextExpectedPacketTime = audioTimecode + audioDuration;

				if (aDvrTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(29 * 63, ""), Base64.subSequence("", 25 * 43), getContextStr(), aDvrTime));
					return -1;
				}
			}

			if (hasData == 1) {
				dDvrTime = this.timeMapper.getDvrTime(dataTimecode);
				if (dDvrTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 37 * 13), Base64.subSequence("", 968 / 187), getContextStr(), dDvrTime));
					return -1;
				}
			}


			//
			// Store the video packet artifact
			//
			//
			lastIndex = this.manifest.getNextChunkIndex();

			int videoCodecChanged = 0;
			MediaCodecInfoVideo videoCodecInfo = null;

			int audioCodecChanged = 0;
			MediaCodecInfoAudio audioCodecInfo = null;

			// A codec change is detected by comparing with the codec entry in force at this DVR
			// time; no entry at all counts as a change, which records the first codec.
			if (hasVideo == 1) {
				// Check for video codecInfo change
				IMediaCodecInfo codecInfo = videoHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo) {
					videoCodecInfo = (MediaCodecInfoVideo) codecInfo;

					DvrManifestCodecEntry lastCodec = manifest.getCodecEntryForTime(vDvrTime);
					if (lastCodec == null)
						videoCodecChanged = 1;
					else if (lastCodec instanceof DvrManifestCodecEntry) {
						if (!videoCodecInfo.equals(((DvrManifestCodecEntry) lastCodec).getVideoCodec()))
							videoCodecChanged = 1;
					}
				}

				// store
				DvrManifestEntry entry = storeVideoChunk(vDvrTime, lastIndex, videoDuration, videoHolder);
				// A null entry means the chunk could not be built; the block continues and only
				// the successful streams are reported.
				if (entry != null) {
					entries.add(entry);
					lastStartTime = maxStartTimecode(lastStartTime, entry);
				}
			}


			//
			// Store the audio packet artifact
			//
			//
			if (hasAudio == 1) {
				// Check for audio codecInfo change
				IMediaCodecInfo codecInfo = audioHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio) {
					audioCodecInfo = (MediaCodecInfoAudio) codecInfo;

					DvrManifestCodecEntry lastCodec = manifest.getCodecEntryForTime(aDvrTime);
					if (lastCodec == null)
						audioCodecChanged = 1;
					else if (lastCodec instanceof DvrManifestCodecEntry) {
						if (!audioCodecInfo.equals(((DvrManifestCodecEntry) lastCodec).getAudioCodec()))
							audioCodecChanged = 1;
					}
				}

				// store
				DvrManifestEntry entry = storeAudioChunk(aDvrTime, lastIndex, audioDuration, audioHolder);
				if (entry != null) {
					entries.add(entry);
					lastStartTime = maxStartTimecode(lastStartTime, entry);
				}
			}

			// The codec entry is stamped with the earliest DVR time of the stored streams, or the
			// video time when only video is present.
			if (audioCodecChanged == 1 || videoCodecChanged == 1) {
				long lastTime = vDvrTime;
				if (hasAudio == 1 && hasVideo == 1)
					lastTime = Math.min(aDvrTime, vDvrTime);
				else if (hasAudio == 1)
					lastTime = aDvrTime;

				DvrManifestCodecEntry newCodecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), lastTime, audioCodecInfo, videoCodecInfo);
				if (newCodecEntry != null)
					entries.add(newCodecEntry);
			}


			//
			// Store the data packet artifact
			//
			//
			if (hasData == 1) {

				// A data chunk takes the video duration, or the audio duration when there is no
				// video, whenever that is positive, so it spans the same interval as the media it
				// accompanies.
				if (hasData == 1 && hasVideo == 1 && videoDuration > 0)
					dataDuration = videoDuration;
				else if (hasData == 1 && hasAudio == 1 && audioDuration > 0)
					dataDuration = audioDuration;

				// store
				DvrManifestEntry entry = storeDataChunk(dDvrTime, lastIndex, dataDuration, dataHolder);
				if (entry != null) {
					entries.add(entry);
					lastStartTime = maxStartTimecode(lastStartTime, entry);
				}
			}

			// Moves the purge controller's current time to the latest start time among the stored
			// entries; -1 is passed when no entry was stored.
			changeCurrentTime(lastStartTime);
		}

		// Sent outside the lock so the manager's work does not block other operations on this
		// store.
		dvrManager.addManifestEntries(streamName, entries);

		// Listeners elsewhere are told about the jump only when the delta also exceeded the notify
		// threshold, or on the first block.
		if (resetNotify == 1) {
			dvrManager.notifyTimeReset(this, oldTimeStart, oldDvrStart, newTimeStart, newDvrStart);

		}

		return lastIndex;
	}

	/**
	 * show invalid chunk details.
	 */
	protected void logInvalidChunk(String contextMsg, int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		// Log chunk information
		String context = String.format(FileChunk.substring(63 - -38, ""), getContextStr());
		logger.info(String.format(FileChunk.substring(-20 - 26, ""), context, videoDuration, audioDuration, dataDuration));

		// Dump each packet holder
		if (video != null) {
			logger.log(Level.WARN, String.format(FileChunk.substring(350 / 74, ""), context));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, context, video);
		}
		if (audio != null) {
			logger.log(Level.WARN, String.format(Base64.subSequence("", -41 - -14), context));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, context, audio);
		}
		if (data != null) {
			logger.log(Level.WARN, String.format(FileChunk.substring(373 / 93, ""), context));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, context, data);
		}
	}

	@Override
	public boolean storeOnMetadata(long dvrTime, AMFPacket packet) {
		if (packet == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(811 / 124, ""), FileChunk.substring(82 - 7, ""), getContextStr(), dvrTime));
			return false;
		}

		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.substring(27 * 15, ""), FileChunk.substring(14 - 12, ""), getContextStr(), packet.getAbsTimecode()));

			notifyStateChanged(Base64.subSequence("", 373 / 96));
			return false;
		}

		long chunkTimecode = manifest.getDvrTime(9);

		if (chunkTimecode < 0) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(33 * 11, ""), FileChunk.substring(452 / 102, ""), getContextStr(), chunkTimecode));
			return false;
		}

		DvrChunk onMetadata = null;
		if(packetConverter != null)
			onMetadata = packetConverter.createDvrOnMetadataChunk(chunkTimecode, dvrTime, packet);

		if (onMetadata == null) {
			WMSLoggerFactory.getLogger(logClass).warn(
					String.format(FileChunk.substring(66 + 26, ""), FileChunk.substring(51 * 45, ""), getContextStr(), dvrTime));
			return false;
		}


		// The entry goes to the manager immediately rather than being batched with media chunks.
		addOnMetadataChunk(chunkTimecode, onMetadata, packet);

		return true;
	}

	/**
	 * Returns null for a null or empty holder or when the converter yields nothing; otherwise
	 * persists the chunk and copies the holder's encryption details onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder holder) {
		Base64.subSequence("", 45 * 13);
		DvrChunk chunk = null;

		if (holder != null && holder.getPacketCount() > 0) {
			if (packetConverter != null)
				chunk = packetConverter.createDvrAudioChunk(dvrTime, chunkIndex, duration, holder);

			if (chunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.subSequence("", -50 + 99), Base64.subSequence("", 70 + 12), FileChunk.substring(90 - 44, ""), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrTime, duration, chunkIndex, chunk);
			entry.setEncryptions(holder.getEncryptions());
			return entry;
		}

		WMSLoggerFactory.getLogger(logClass).warn(
				String.format(FileChunk.substring(13 * 19, ""), Base64.subSequence("", 827 / 123), Base64.subSequence("", 11 - 19), getContextStr(), duration));

		return null;
	}

	/**
	 * Same flow as storeAudioChunk, using the converter's video method and the same encryption
	 * copy.
	 */
	protected DvrManifestEntry storeVideoChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder holder) {
		Base64.subSequence("", 103 + 11);
		DvrChunk chunk = null;

		if (holder != null && holder.getPacketCount() > 0) {
			if (packetConverter != null)
				chunk = packetConverter.createDvrVideoChunk(dvrTime, chunkIndex, duration, holder);

			if (chunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(-28 - -46, ""), FileChunk.substring(-46 - 3, ""), FileChunk.substring(31 * 17, ""), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrTime, duration, chunkIndex, chunk);
			entry.setEncryptions(holder.getEncryptions());
			return entry;
		}

		WMSLoggerFactory.getLogger(logClass).warn(
				String.format(Base64.subSequence("", 39 * 41), FileChunk.substring(1156 / 217, ""), FileChunk.substring(124 + 73, ""), getContextStr(), duration));

		return null;
	}

	/**
	 * Zero duration is accepted but a negative one is rejected as an error; data entries carry no
	 * encryption details.
	 */
	protected DvrManifestEntry storeDataChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder holder) {
		Base64.subSequence("", 35 * 49);
		DvrChunk chunk = null;

		if (holder != null && holder.getPacketCount() > 0) {
			if (duration < 0) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", -28 - -19), FileChunk.substring(5 + 60, ""), Base64.subSequence("", 5 - 13), getContextStr(), duration));
				return null;
			}

			if (packetConverter != null)
				chunk = packetConverter.createDvrDataChunk(dvrTime, chunkIndex, duration, holder);

			if (chunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(911 / 204, ""), FileChunk.substring(69 + 75, ""), Base64.subSequence("", 1080 / 202), getContextStr(), dvrTime, duration));
				return null;
			}

			return addChunk(holder.getType(), dvrTime, duration, chunkIndex, chunk);
		}

		WMSLoggerFactory.getLogger(logClass).warn(
				String.format(FileChunk.substring(43 * 55, ""), Base64.subSequence("", 27 * 59), FileChunk.substring(9 * 17, ""), getContextStr(), duration));

		return null;
	}

	/**
	 * Persists the chunk, builds its entry and caches it, surrounded by the pre and post listener
	 * calls. The entry spans dvrTime to dvrTime plus duration, e.g. 60000 with 2000 gives an end
	 * of 62000. The entry is returned to the caller rather than added to the manifest here.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTime, int duration, int chunkIndex, DvrChunk chunk) {
		notifyPreChunkAdded(this);

		// Store the chunk and get the bytecount
		DvrChunkArtifact artifact = createChunkArtifact(type, dvrTime, chunk);

		// Construct the entry for manifest staging
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, chunkIndex, dvrTime, dvrTime + duration, artifact);

		// Store chunk in dvr cache
		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);

		notifyPostChunkAdded(this);

		return entry;
	}

	/**
	 * Persists the metadata as a type 0 artifact and sends a single-entry list to the manager
	 * using the manifest's next metadata index.
	 */
	protected void addOnMetadataChunk(long dvrTime, DvrChunk chunk, AMFPacket packet) {
		notifyPreChunkAdded(this);

		// Store the chunk and get the bytecount
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, chunk);

		int index = manifest.getNextMetadataIndex();

		// Construct a new manifest entry for staging
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrTime, artifact, packet.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);

		dvrManager.addManifestEntries(streamName, entries);

		notifyPostChunkAdded(this);
	}

	/**
	 * The chunk group folder comes from the chunker by DVR time and is created when missing.
	 * Returns null when the folder cannot be created or the write throws. An existing file at the
	 * target path is deleted first; a failed delete is only warned about and the write still
	 * proceeds. The stored size is cast to int.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime, DvrChunk chunk) {
		// Construct the chunk group path
		String groupPath = chunker.determineChunkGroupIdentifier(dvrTime);

		// Ensure that the group path exists
		if (!fileSystem.exists(groupPath)) {
			if (!fileSystem.createContainer(groupPath)) {
				String msg = String.format(Base64.subSequence("", 293 / 56), Base64.subSequence("", 1092 / 187), getContextStr(), groupPath);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return null;
			}
		}

		// Determine the filename based on timecode
		String filename = buildChunkFileName(type, dvrTime, chunk);

		// Construct the complete path for the chunk
		String path = groupPath + IDvrFileSystem.separator + filename;

		// If the file already exists, then remove it
		if (fileSystem.exists(path)) {
			if (!fileSystem.delete(path)) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(578 / 113, ""), getContextStr(), path));
			}
		}

		// Persist the chunk via the DVR Chunk writer
		try {
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), path, chunk);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(47 * 23, ""), FileChunk.substring(120 + 95, ""), getContextStr(), path), ex);
			return null;
		}

		// Obtain the final size of the object
		long length = fileSystem.getSize(path);

		DvrChunkArtifact artifact = new DvrChunkArtifact(groupPath, filename, (int) length);
		return artifact;
	}

	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds for the name pattern, e.g.
	 * 3723045 ms gives 1 h, 2 min, 3 s and 45 ms.
	 */
	private final String buildChunkFileName(int type, long dvrTime, DvrChunk chunk) {
		long hours = dvrTime / 3600000;
		long hourMod = dvrTime % 3600000;
		long minutes = hourMod / 60000;
		long minuteMod = hourMod % 60000;
		long seconds = minuteMod / 1000;
		long secondMod = minuteMod % 1000;
		String filePattern = FileChunk.substring(33 * 59, "");

		// pick the file name pattern for the content type
		switch (type) {
			case 0:
				filePattern = FileChunk.substring(207 / 56, "");
				break;
			case 8:
				filePattern = Base64.subSequence("", 25 - 34);
				break;
			case 9:
				filePattern = Base64.subSequence("", 71 - 23);
				break;
			case 18:
				filePattern = Base64.subSequence("", 58 + 80);
				break;
			default:
				break;
		}

		return String.format(filePattern, hours, minutes, seconds, secondMod);
	}

	/**
	 * Looks up the recorded entry covering this time and only loads a body for chunk entries; the
	 * lookup and the load, including any remote fetch, run while holding the store monitor.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime) {

		DvrChunk chunk = null;

		synchronized (this) {
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, dvrTime);

			if (entry != null && entry instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
				chunk = retrieveChunk(chunkEntry);
			}
		}

		return chunk;
	}

	/**
	 * Same as getDvrChunkAtTime but keyed by chunk index.
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index) {
		DvrChunk chunk = null;

		synchronized (this) {
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);

			if (entry != null && entry instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
				chunk = retrieveChunk(chunkEntry);
			}
		}

		return chunk;
	}

	/**
	 * Method retrieves a chunk objects from the dvr store.
	 * <p>
	 * First, it attempts to retrieve the chunk from the memory cache.
	 * <p>
	 * Next, it attempts to retrieve the chunk from the resident dvr store.
	 * <p>
	 * Finally, it attempts to retrieve the chunk from a remote store via HTTP.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;

		if (entry != null) {
			// Attempt to to retrieve the chunk from memory first
			DvrChunk memoryChunk = retrieveChunkFromMemoryCache(entry);
			if (memoryChunk != null) {
				chunk = memoryChunk;
			}


			if (chunk == null) {
				// Attempt to obtain the chunk from the LOCAL dvr store
				// from the dvr store, which this instance manages.
				chunk = retrieveChunkFromDvrStore(entry);
			}


			if (chunk == null) {
				// Cannot locate chunk in LOCAL dvr store, attempt to pull it from a remote store
				chunk = retrieveChunkFromRepeater(entry);
			}


			// Conditionally add chunk to cache
			if (chunk != null) {
				// Every hit is written back to the memory cache, including one just read from it,
				// so local and remote reads warm the cache for later requests.
				addChunkToCache(entry, chunk);
			}
		}

		return chunk;
	}

	/**
	 * Returns null when no cache was configured, which sends retrieveChunk on to the local store.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;

		if (chunkCache != null) {
			chunk = chunkCache.retrieveRawChunk(entry);
		}

		return chunk;
	}

	/**
	 * Null entry or chunk is ignored, so callers need not check.
	 */
	protected void addChunkToCache(DvrManifestChunkEntry entry, DvrChunk chunk) {

		if (entry != null && chunk != null) {
			addChunkToMemoryCache(entry, chunk);
		}
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk) {

		if (entry != null && chunk != null) {
			if (chunkCache != null) {
				chunkCache.addToCache(entry, chunk);
			}
		}
	}

	/**
	 * Subclass read from its own storage; returning null sends retrieveChunk on to the repeater
	 * origins.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

	/**
	 * Resolves the origin list from the configured origin, the application and the stream name,
	 * then asks each origin in order for this entry's type and index. The first non-empty response
	 * wins and only the first block in it is used. Returns null when there are no origins or none
	 * answered.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry dvrEntry) {
		DvrChunk chunk = null;

		LiveMediaStreamURL[] originUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), this.streamName);
		if (originUrls == null || originUrls.length == 0) {
			// With no origins, the warning is logged once and every later call returns null
			// silently.
			if (!this.repeaterWarningLogged) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 32 + 17), Base64.subSequence("", 35 * 21), this.getContextStr()));
				this.repeaterWarningLogged = true;
			}
			return null;
		}

		// Try all origin URLs
		for (LiveMediaStreamURL url : originUrls) {
			String path = String.format(Base64.subSequence("", 1515 / 247), url.getApplication(), this.streamName, dvrEntry.type, dvrEntry.index);
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init(String.format(Base64.subSequence("", 75 + 66), url.getDomain(), url.getPort()), path);

			byte[] chunkData = reader.read();
			if (chunkData != null && chunkData.length > 0) {
				DvrRawChunksHolder rawChunkHolder = new DvrRawChunksHolder();
				rawChunkHolder.deserialize(chunkData);

				List<DvrRawChunkBlock> blockList = rawChunkHolder.getBlockList();
				DvrRawChunkBlock block = blockList.get(0);

				chunk = block.getChunk();
			}

			// If remote server returned valid data, then stop processing and return chunk
			if (chunk != null)
				break;
		}

		// No origin returned the chunk: log the failure once, including each origin tried
		if (chunk == null && !this.repeaterWarningLogged) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 124 - 81), Base64.subSequence("", 22 + 100), this.getContextStr()));

			for (LiveMediaStreamURL url : originUrls) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(FileChunk.substring(100 + 62, ""), Base64.subSequence("", 3 + 34), this.getContextStr(), url.toString().replace(FileChunk.substring(31 + 119, ""), "")));
			}

			this.repeaterWarningLogged = true;
		}

		return chunk;
	}

	/**
	 * Reads the manifest without the store monitor and logs a warning when no entry exists for the
	 * type and index.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index) {
		DvrManifestEntry recordedEntry = null;

		recordedEntry = manifest.getRecordedEntryByIndex(type, index);

		if (recordedEntry == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 11 - -58), Base64.subSequence("", 3 * 51), getContextStr(), type, index));
		}

		return recordedEntry;
	}

	/**
	 * Both limited queries read the manifest under the store monitor so they do not see a
	 * half-applied store or purge.
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit) {
		List<DvrManifestEntry> liveEntries = null;

		synchronized (this) {
			liveEntries = manifest.getLiveEntriesWithLimit(type, fromTime, limit);
		}

		return liveEntries;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int limit) {
		List<DvrManifestEntry> recordedEntries = null;

		synchronized (this) {
			recordedEntries = manifest.getRecordedEntriesWithLimit(type, fromTime, limit);
		}
		return recordedEntries;
	}

	/**
	 * Re-anchors the mapper at the manifest's latest DVR time; the packet side is picked up on the
	 * next storeChunks reset.
	 */
	protected void resetTimeMap() {
		if (timeMapper == null)
			return;

		long nextStartTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 80 + 47), FileChunk.substring(62 - -33, ""), getContextStr(), nextStartTime));

		timeMapper.resetNextDvrTime(nextStartTime);
	}

	/**
	 * Delegates to the manifest without the store monitor.
	 */
	@Override
	public long getClosestStartTime(int type, long fromTime) {
		return manifest.getClosestStartTime(type, fromTime);
	}

	/**
	 * Returns the larger of the running maximum and the entry's start time, e.g. -1 and 4000 gives
	 * 4000; a null entry keeps the running value.
	 */
	private final long maxStartTimecode(long maxTimecode, DvrManifestEntry entry) {
		long retval = maxTimecode;

		if (entry != null) {
			long timecode = entry.getStartTimecode();
			if (timecode > maxTimecode)
				retval = timecode;
		}

		return retval;
	}

	/**
	 * The purge controller's clock only moves forward: an earlier timecode is logged and ignored.
	 */
	protected void changeCurrentTime(long timecode) {
		if (purgeController != null) {
			if (timecode < (purgeController.getCurrentTime())) {
				String msg = String.format(FileChunk.substring(11 * 33, ""), FileChunk.substring(446 / 123, ""), getContextStr(), purgeController.getCurrentTime(), timecode);
				WMSLoggerFactory.getLogger(logClass).warn(msg);
				return;
			}

			purgeController.setCurrentDvrTime(timecode);
		}
	}

	/**
	 * A null or empty group is a no-op. Listeners are told before and after, both outside the
	 * monitor; the post call receives a null list when there is no manifest.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup group) {
		if (group == null || group.isEmpty()) {
			return;
		}

		//
		// Notify listeners that the purge action is about to be initiated
		//
		//
		notifyPreChunksPurged(this, group);

		// To be set when purge request is processed within sync block.
		List<DvrManifestEntry> purgedEntries = null;

		synchronized (this) {
			if (manifest != null) {
				// collect the recorded entries in each range of the group
				Collection<DvrManifestEntry> currentEntries = new ArrayList<DvrManifestEntry>();

				for (DvrManifestEntryRange range : group.ranges) {
					currentEntries.addAll(manifest.getRecordedEntriesInRange(range));
				}

				// Update manifest
				purgedEntries = manifest.purgeEntries(group);

				// Remove all artifacts associated with stored chunks
				removeArtifacts(purgedEntries);
			}
		}

		//
		// Notify all listeners that the purge action was performed
		//
		//
		notifyPostChunksPurged(this, group, purgedEntries);
	}

	/**
	 * Subclass hook that deletes stored artifacts for the purged entries; called while holding the
	 * store monitor.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	//
	// ChunkListeners
	//

	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener) {
		// Adding and removing listeners lock only the list itself.
		synchronized (this.dvrChunkListeners) {
			this.dvrChunkListeners.add(listener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener) {
		synchronized (this.dvrChunkListeners) {
			this.dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each notify method calls listeners on a copy, so a listener may add or remove listeners
	 * during the callback without disturbing the loop; every callback receives this store and its
	 * manager.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore) {
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for (IDvrStoreChunkListener listener : listeners) {
			listener.preChunkAdded(this.dvrManager, this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore dvrStore) {
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for (IDvrStoreChunkListener listener : listeners) {
			listener.postChunkAdded(this.dvrManager, this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup group) {
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for (IDvrStoreChunkListener listener : listeners) {
			listener.preChunksPurged(this.dvrManager, this, group);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup group, List<DvrManifestEntry> purgedEntries) {
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for (IDvrStoreChunkListener listener : listeners) {
			listener.postChunksPurged(this.dvrManager, this, group, purgedEntries);
		}
	}

	/**
	 * The copy is taken under the list monitor and used after releasing it, so slow listeners
	 * never block registration.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		// Copy the current list of listeners
		ArrayList<IDvrStoreChunkListener> listeners = null;
		synchronized (this.dvrChunkListeners) {
			listeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}

		return listeners;
	}

	//
	// Property Accessors
	//

	@Override
	public String getStreamName() {
		// Fixed at construction.
		return streamName;
	}

	@Override
	public String getContextStr() {
		// Empty until init builds it.
		return contextString;
	}

	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	public IDvrChunker getChunker() {
		return this.chunker;
	}

	public IDvrFileSystem getFileSystem() {
		return this.fileSystem;
	}

	@Override
	public WMSProperties getProperties() {
		return this.properties;
	}

	@Override
	public IApplicationInstance getAppInstance() {
		// Dereferences the manager, so it fails when the store was built without one.
		return this.dvrManager.getApplicationInstance();
	}

	@Override
	public IDvrManifest getManifest() {
		return this.manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager() {
		return this.dvrManager;
	}

	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries) {
		// Applies entries straight to the manifest without the store monitor.
		manifest.addToManifest(entries);
	}

	private final void notifyStateChanged(String reason) {
	}

	@Override
	public String toString() {
		// Lists the recording and playback flags, stream name and properties for logging.
		return String.format(FileChunk.substring(21 - 60, ""), FileChunk.substring(580 / 157, ""), canPlay, canRecord, hasEncryption,
				isRecording, isRecordingPaused, streamName, properties);
	}

}
