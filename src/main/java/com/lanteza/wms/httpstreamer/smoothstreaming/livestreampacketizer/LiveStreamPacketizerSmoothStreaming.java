/*
 * Turns one live stream's packets into separate audio and video fragments and keeps a manifest XML
 * text that describes them. Each packet enters through internalHandlePacket and goes to a packet
 * handler, which init hands this packetizer. A fragment starts as a pending entry keyed by its
 * start timecode (startFragment*). Packets are appended to it (addFragment*MediaPacket),
 * endFragment* fixes its duration, and setFragment*Header commits it to the fragment store and
 * rebuilds the manifest. Each of these steps also appends a repeater item under reapeaterItemsLock
 * and bumps a shared sequence counter. The manifest pieces are published under ismcXMLLock and
 * read back through synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Scale between the configured target durations and fragment timecodes. updateISMCXML
	 * multiplies smoothManifestTargetDuration by it (24000 * 10000 = 240,000,000 timecode units).
	 * Logging and getPlaylistDuration divide fragment durations by it.
	 */
	public final static int MILLISTOSILVERLIGHT = 10000;
		
	
	/**
	 * The stores are built with 8 and 9, the same values used as the type of audio and video
	 * repeater items.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	
	/**
	 * An entry exists from startFragment* until setFragment*Header removes it, or until
	 * clearFragment* drops all entries. put replaces an earlier fragment that has the same start
	 * timecode.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	
	/**
	 * Full manifest text. updateISMCXML replaces it as a whole while holding ismcXMLLock.
	 */
	protected String xmlISMC = FileChunk.substring(634/205, "");
	protected String xmlSmoothStreamingMedia = "";	
	
	/**
	 * The pieces of the last manifest built, kept separately so callers can fetch one part. They
	 * are written only inside updateISMCXML's ismcXMLLock block.
	 */
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards every manifest field. It is also handed to dataTracks, so data track changes and
	 * manifest publishing share one monitor.
	 */
	protected Object ismcXMLLock = new Object();
	
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * Defaults; init overwrites each of them from server properties, and the version numbers also
	 * from application properties.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	
	/**
	 * Post-incremented per started fragment, so the first fragment of each track gets id 0, and
	 * the ids restart only with a new packetizer.
	 */
	protected long nextFragmentIdVideo = 0L;
	protected long nextFragmentIdAudio = 0L;
	
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;

	/**
	 * Guards both repeater lists (which receive this same lock), repeaterSeq, and the PlayReady
	 * key info and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	protected long repeaterSeq = 0L;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	/**
	 * Set together by setPlayReadKeyInfo. Each track gets its own encryptor initialized from the
	 * same key info.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	
	/**
	 * Lets callers hold the manifest lock across several getter calls so that the pieces they read
	 * come from one rebuild.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Both repeater lists share reapeaterItemsLock, so an add on either list and the repeaterSeq
	 * bump are serialized together.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
	}
	
	/**
	 * Calls super.init first, then reads settings from server properties. Each read passes the
	 * current field value as its default, so an absent property keeps the field default. The
	 * fragment stores are configured only after the values are read. packetHandler.init runs last,
	 * after the settings and key info are in place.
	 */
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, streamExt, appInstance, packetizerItem);
		contextStr = appInstance.getContextStr()+""+streamName;

		WMSProperties serverProps = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		readAheadSize = 		serverProps.getPropertyInt(FileChunk.substring(443/64, ""), 	readAheadSize);
		smoothBufferTargetDuration = 		serverProps.getPropertyInt(FileChunk.substring(23-13, ""), 	smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = 		serverProps.getPropertyInt(FileChunk.substring(429/96, ""), 	smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = 		serverProps.getPropertyInt(Base64.subSequence("", 51*35), 		smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = 		serverProps.getPropertyInt(FileChunk.substring(51- -28, ""), 	smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = 		serverProps.getPropertyInt(FileChunk.substring(107 -64, ""), 		smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = 	serverProps.getPropertyInt(Base64.subSequence("", 24+ 77), 	smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = 	serverProps.getPropertyInt(Base64.subSequence("", 652/168), 	smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize = 		serverProps.getPropertyInt(FileChunk.substring(126/34, ""), 	smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = 		serverProps.getPropertyInt(Base64.subSequence("", 44-31), 		smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = 		serverProps.getPropertyInt(FileChunk.substring(49*57, ""), 		smoothFragmentMaximumAudioDuration);
		
		// Two keys are read into the same field. The second read uses the first result as its
		// default, so the second key wins when both are present.
		maxChunkLogCount = serverProps.getPropertyInt(Base64.subSequence("", 358/52), maxChunkLogCount);
		maxChunkLogCount = serverProps.getPropertyInt(Base64.subSequence("", 51-30), maxChunkLogCount);
		// Same pattern as maxChunkLogCount: the later key overrides the earlier one.
		packetSortTime = serverProps.getPropertyInt(FileChunk.substring(980/245, ""), packetSortTime);
		packetSortTime = serverProps.getPropertyInt(Base64.subSequence("", -9-37), packetSortTime);
		
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		// The version is read from server properties first and then from application properties,
		// so an application setting overrides the server one.
		smoothStreamingMediaMajorVersion = serverProps.getPropertyInt(FileChunk.substring(23- -10, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = serverProps.getPropertyInt(Base64.subSequence("", 943/ 171), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.substring(52+66, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.subSequence("", 5+27), smoothStreamingMediaMinorVersion);
		
		// Key info comes from the utility class, or else starts as an empty object. A module hook
		// may then fill it in. The key info is kept only if isComplete() reports true; otherwise
		// the encryptors are left as they are.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		if (playReadyKeyInfo != null)
			setPlayReadKeyInfo(playReadyKeyInfo);
		packetHandler.init(this);
	}

	/**
	 * Under reapeaterItemsLock, stores the key info and builds two fresh encryptors from it.
	 * Passing null clears both encryptors. The log line is written after the lock is released.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(92+48, "")+contextStr+FileChunk.substring(29*59, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.substring(98-43, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Read under the same lock as the setter, so a caller never sees key info without its matching
	 * encryptors being assigned.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{	
		packetHandler.startStream(stream);
	}
	
	/**
	 * Discards all handler state by replacing the handler with a new one, then clears both tracks.
	 * Each clear rebuilds the manifest and appends a type-5 repeater item.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 69-23)+stream.getContextStr()+"");
		
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
			
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	/**
	 * The same timestamp is used to mark activity and is passed to the handler, so both see one
	 * clock reading per packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{	
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		packetHandler.handlePacket(nowTime, stream, amfPacket);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterOutputItems, long lastSeqencNumber)
	{
		repeaterListAudio.getRepeaterItems(repeaterOutputItems, lastSeqencNumber);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the counter shared by both tracks, which every audio or video repeater add
	 * increments by one.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized (reapeaterItemsLock)
		{
			return this.repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterOutputItems, long lastSeqencNumber)
	{
		repeaterListVideo.getRepeaterItems(repeaterOutputItems, lastSeqencNumber);
	}
	
	/**
	 * Appends the item and bumps the shared sequence while holding the lock. When trim is true,
	 * the list is trimmed against the minimum fragment count, the target duration and the earlier
	 * of the two tracks' last start timecodes. Only endFragmentAudio passes true.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem,boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	/**
	 * Video counterpart of addAudioRepeaterItem, sharing the same lock and sequence counter.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem,boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	
	/**
	 * Builds the committed fragment from the pending one, where stop = start + duration (start
	 * 20,000,000 with duration 20,000,000 gives stop 40,000,000). The byte list holds the header
	 * data first, then each packet's fragments in arrival order. The trim bound comes from the
	 * caller and is computed before this fragment is added. The manifest is rebuilt after every
	 * commit.
	 */
	private final void commitFragment(SmoothStreamingFragments fragments,SmoothStreamingPendingFragment pendingFragment,SmoothStreamingFragmentHeader fragmentHeader,long lastFragmentStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
		
		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		
		for (SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(lastFragmentStartTimecode);
		
		updateISMCXML();
	}
	
	/**
	 * Drops pending and committed audio and rebuilds the manifest. If video still has fragments,
	 * the manifest is rebuilt without audio. If video is empty too, updateISMCXML publishes
	 * nothing and the old manifest text stays. The clear item carries no fragment id or start
	 * time.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		addAudioRepeaterItem(repeaterItem,false);
	}

	/**
	 * Registers a pending fragment under its start timecode and records a type-1 repeater item
	 * with the new id.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTimecode);
		addAudioRepeaterItem(repeaterItem,false);
	}
	
	/**
	 * A null packet is ignored. A start timecode with no pending fragment logs a warning, and the
	 * packet is dropped without a repeater item.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode,SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 116+57)+getContextStr()+Base64.subSequence("", 37*57)+startTimecode);
			return;
		}

		pendingFragment.frames.add(mediaPacket);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(2);
		repeaterItem.setStartTime(startTimecode);
		repeaterItem.setMediaPacket(mediaPacket);
		addAudioRepeaterItem(repeaterItem,false);
	}

	/**
	 * Returns the earlier of the two tracks' last start timecodes when both are positive (audio
	 * 60,000,000 and video 58,000,000 give 58,000,000). Otherwise it returns whichever is
	 * positive, or -1. A value of 0 counts as absent.
	 */
	private final long getLastFragmentStartTimecode()
	{
		long aTime = audioFragments.getLastStartTimecode();
		long vTime = videoFragments.getLastStartTimecode();
		
		if (aTime > 0 && vTime > 0)
			return Math.min(aTime, vTime);
		else if (aTime > 0)
			return aTime;
		else if (vTime > 0)
			return vTime;
		return -1;
	}
	
	/**
	 * Removing the pending entry makes a repeated call for the same start timecode a silent no-op;
	 * unlike add and end, a missing fragment is not logged. The fragment is committed before its
	 * type-3 repeater item is added.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingFragment == null)
			return;

		pendingFragment.mediaInfoAudio = mediaInfoAudio;		
		commitFragment(audioFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(3);
		repeaterItem.setStartTime(startTimecode);
		repeaterItem.setFragmentHeader(fragmentHeader);
		repeaterItem.setMediaInfoAudio(mediaInfoAudio);
		addAudioRepeaterItem(repeaterItem,false);
		
		// With maxChunkLogCount 0, every fragment is logged. Otherwise ids 0 through
		// maxChunkLogCount are logged, so the default of 10 logs 11 fragments.
		if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 73+26)+getContextStr()+FileChunk.substring(507/144, "")+pendingFragment.fragmentId+FileChunk.substring(31*51, "")+pendingFragment.frames.size()+Base64.subSequence("", 3*13)+(pendingFragment.duration/MILLISTOSILVERLIGHT));		
	}
	
	/**
	 * Sums the gaps between consecutive packet timecodes, plus the gap from the last packet to
	 * incomingStartTimecode. A negative gap is replaced by the last non-negative gap seen (0 if
	 * none). Timecodes 100, 300, 250 with incoming 500 give 200 + 200 + 250 = 650. No packets give
	 * 0; one packet gives incoming minus its timecode.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment,long incomingStartTimecode)
	{
		long duration = 0;
		long lastTime = -1;
		long lastDuration = 0;
		for (SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			long packetStartTime = mediaPacket.getTimecode();
			if (lastTime >= 0)
			{
				long dt = packetStartTime - lastTime;
				if (dt < 0)
					dt = lastDuration;
				else
					lastDuration = dt;
				duration += dt;
			}
			lastTime = packetStartTime;
		}
		
		if (lastTime >= 0)
		{
			long dt = incomingStartTimecode - lastTime;
			if (dt < 0)
				dt = lastDuration;
			duration += dt;
		}
		return duration;
	}

	/**
	 * The duration is the distance to the next fragment's start. It is recomputed from packet
	 * timecodes only when that distance is negative. The pending entry stays in the map until
	 * setFragmentAudioHeader commits it. This is the only audio step that trims the repeater list.
	 */
	public void endFragmentAudio(long startTimecode,long incomingStartTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 283/77)+getContextStr()+Base64.subSequence("", 54+109)+startTimecode);
			return;
		}
		
		pendingFragment.duration = incomingStartTimecode - startTimecode;
		if (pendingFragment.duration < 0)
			pendingFragment.duration = recalculateDuration(pendingFragment,incomingStartTimecode);		

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(4);
		repeaterItem.setStartTime(startTimecode);
		repeaterItem.setEndTime(incomingStartTimecode);
		addAudioRepeaterItem(repeaterItem,true);
	}

	/**
	 * Video counterpart of clearFragmentAudio, with the same effect on the manifest when audio is
	 * empty.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
	
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		addVideoRepeaterItem(repeaterItem,false);
	}
	/**
	 * Video counterpart of startFragmentAudio, drawing ids from nextFragmentIdVideo.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), pendingFragment);
	
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTimecode);
		addVideoRepeaterItem(repeaterItem,false);
	}
	
	/**
	 * Same null and unknown-timecode handling as addFragmentAudioMediaPacket.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode,SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 447/137)+getContextStr()+Base64.subSequence("", -17- -64)+startTimecode);
			return;
		}

		pendingFragment.frames.add(mediaPacket);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(2);
		repeaterItem.setStartTime(startTimecode);
		repeaterItem.setMediaPacket(mediaPacket);
		addVideoRepeaterItem(repeaterItem,false);
	}

	/**
	 * Same as setFragmentAudioHeader, for video: a missing fragment is silently ignored, and the
	 * commit precedes the repeater item.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if (pendingFragment == null)
			return;

		pendingFragment.mediaInfoVideo = mediaInfoVideo;
		commitFragment(videoFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(3);
		repeaterItem.setStartTime(startTimecode);
		repeaterItem.setFragmentHeader(fragmentHeader);
		repeaterItem.setMediaInfoVideo(mediaInfoVideo);
		addVideoRepeaterItem(repeaterItem,false);		
		
		if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(-21+75, "")+getContextStr()+Base64.subSequence("", 637/136)+pendingFragment.fragmentId+FileChunk.substring(105+62, "")+pendingFragment.frames.size()+FileChunk.substring(19*7, "")+(pendingFragment.duration/MILLISTOSILVERLIGHT));
	}

	/**
	 * Same duration rule as endFragmentAudio; the trimmed repeater add is on the video list.
	 */
	public void endFragmentVideo(long startTimecode,long incomingStartTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 1040/183)+getContextStr()+Base64.subSequence("", 64+95)+startTimecode);
			return;
		}
		
		pendingFragment.duration = incomingStartTimecode - startTimecode;
		if (pendingFragment.duration < 0)
			pendingFragment.duration = recalculateDuration(pendingFragment,incomingStartTimecode);		
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(4);
		repeaterItem.setStartTime(startTimecode);
		repeaterItem.setEndTime(incomingStartTimecode);
		addVideoRepeaterItem(repeaterItem,true);
	}

	/**
	 * Builds every piece in local buffers and takes ismcXMLLock only to publish them, so readers
	 * never wait on the build. Nothing is published when both tracks are empty. An exception
	 * thrown before the locked block is logged, and the previously published values stay.
	 */
	public void updateISMCXML()
	{
		try
		{
			String lookAheadFragmentCount = "";		
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideoBuffer = new StringBuffer();
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudioBuffer = new StringBuffer();
			StringBuffer xmlDataBuffer = new StringBuffer();
			StringBuffer playReadyBuffer = new StringBuffer();
			
			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataCount = dataTracks.getDataTrackCount();
			
			if (videoCount > 0 || audioCount > 0)
			{
				// Element 2 of each array can widen the window beyond the configured target. A
				// null array leaves that track out of the window choice.
				long[] audioStartStop = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStop = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				long manifestDuration = (smoothManifestTargetDuration * MILLISTOSILVERLIGHT);
				if (audioStartStop != null)
					manifestDuration = Math.max(manifestDuration, audioStartStop[2]);
				if (videoStartStop != null)
					manifestDuration = Math.max(manifestDuration, videoStartStop[2]);

				// pick the manifest time window, preferring the range covered by both audio and video
				long startTimecode = -1;
				long stopTimecode = -1;

				// The window is always manifestDuration long, with its start clamped at 0. Example
				// with a target of 240,000,000, audio [0, 300M] and video [10M, 310M]: the overlap
				// is 290M, so the window becomes [60M, 300M]. With audio [0, 100M] and video [20M,
				// 120M]: the overlap is 80M, the end is capped at 120M and the start goes
				// negative, so the window becomes [0, 240M]. With no overlap, the window ends at
				// the later stop.
				if (audioStartStop != null && videoStartStop != null)
				{
					long sttc = Math.max(audioStartStop[0], videoStartStop[0]);
					long stop = Math.min(audioStartStop[1], videoStartStop[1]);
					
					long dTime = stop - sttc;
					
					if (dTime >= manifestDuration)
					{
						stopTimecode = stop;
						startTimecode = stopTimecode - manifestDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + manifestDuration;
						}
					}
					else if (dTime > 0)
					{
						startTimecode = sttc;
						stopTimecode = startTimecode + manifestDuration;
						if (stopTimecode > Math.max(audioStartStop[1], videoStartStop[1]))
						{
							stopTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
							startTimecode = stopTimecode - manifestDuration;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + manifestDuration;
							}
						}
					}
					else
					{
						stopTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
						startTimecode = stopTimecode - manifestDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + manifestDuration;
						}
					}
				}
				else if (audioStartStop != null)
				{
					stopTimecode = audioStartStop[1];
					startTimecode = stopTimecode - manifestDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + manifestDuration;
					}
				}
				else if (videoStartStop != null)
				{
					stopTimecode = videoStartStop[1];
					startTimecode = stopTimecode - manifestDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + manifestDuration;
					}
				}
	
				// Header text built from the two version numbers and readAheadSize.
				String xmlHeader = Base64.subSequence("", 3- -37)
							+ smoothStreamingMediaMajorVersion
							+ Base64.subSequence("", -42-32)
							+ smoothStreamingMediaMinorVersion
							+ FileChunk.substring(13+113, "")
							+ readAheadSize
							+ Base64.subSequence("", 41*5)
							+ "\n";
			
				if (audioCount > 0)
				{
					// Holding the store's lock keeps the media info and the time list consistent
					// with each other while this track's text is built.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						
						xmlStreamIndexAudio = FileChunk.substring(698/184, "");

						String audioFormatData = "";
						// Codec data is added, hex-encoded, only when present.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioFormatData = FileChunk.substring(228/41, "")+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";

						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						
						xmlQualityLevelAudio = Base64.subSequence("", 42+84)
											+ audioFourCC
											+ Base64.subSequence("", 272/69)
											+ mediaInfoAudio.getAudioSamplingRate()
											+ Base64.subSequence("", 17- -17)
											+ mediaInfoAudio.getAudioChannels()
											+ FileChunk.substring(118-36, "")
											+ mediaInfoAudio.getAudioBitsPerSample()
											+ FileChunk.substring(55*59, "")
											+ mediaInfoAudio.getAudioPacketSize()
											+ Base64.subSequence("", 22+43)
											+ mediaInfoAudio.getAudioTag()
											+ ""
											+ audioFormatData
											+ Base64.subSequence("", 16+93)
											+ "\n";
			
						// Each entry holds start at [0] and stop at [1]. An entry [60M, 80M]
						// written last carries 20M as its duration.
						List timeInfoList = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator timeInfoIter = timeInfoList.iterator();
						int n = 0;
						while (timeInfoIter.hasNext())
						{
							long[] arr = (long[])timeInfoIter.next();
							n++;
							// only the last sample carries an explicit duration
							String c_d = "";
							if (n == timeInfoList.size())
								c_d = Base64.subSequence("", 190/51)+(arr[1]-arr[0])+"";
							xmlSamplesAudioBuffer.append(FileChunk.substring(118-102, "")+arr[0]+""+c_d+Base64.subSequence("", 23*35)+"\n");
						}
					}
				}
			
				if (videoCount > 0)
				{
					// Same locking and layout as the audio branch, for video.
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			
						xmlStreamIndexVideo = FileChunk.substring(3-8, "")
										+ mediaInfoVideo.getVideoWidth()
										+ Base64.subSequence("", 41*45)
										+ mediaInfoVideo.getVideoHeight()
										+ FileChunk.substring(37*41, "")
										+ mediaInfoVideo.getDisplayWidth()
										+ FileChunk.substring(987/161, "")
										+ mediaInfoVideo.getDisplayHeight()
										+ Base64.subSequence("", 51+76)
										+ Base64.subSequence("", -62- -50)
										+ Base64.subSequence("", 2+92)
										+ FileChunk.substring(53*51, "")
										+ FileChunk.substring(13- -62, "")
										+ "\n";
			
						String videoFormatData = "";
						// Codec private data is added, hex-encoded, only when present.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							videoFormatData = FileChunk.substring(43-5, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
						
						xmlQualityLevelVideo = FileChunk.substring(-28-60, "")
											+ mediaInfoVideo.getVideoFourCC()
											+ FileChunk.substring(961/205, "")
											+ mediaInfoVideo.getVideoWidth()
											+ FileChunk.substring(-42- -27, "")
											+ mediaInfoVideo.getVideoHeight()
											+ ""
											+ videoFormatData
											+ FileChunk.substring(44-36, "")
											+ "\n";
						
						List timeInfoList = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator timeInfoIter = timeInfoList.iterator();
						int n = 0;
						while (timeInfoIter.hasNext())
						{
							long[] arr = (long[])timeInfoIter.next();
							n++;
							// only the last sample carries an explicit duration
							String c_d = "";
							if (n == timeInfoList.size())
								c_d = FileChunk.substring(-63-24, "")+(arr[1]-arr[0])+"";
							xmlSamplesVideoBuffer.append(Base64.subSequence("", 834/156)+arr[0]+""+c_d+FileChunk.substring(709/121, "")+"\n");
						}
					}
				}			
			
				if (dataCount > 0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlDataBuffer,dataTracks);
				}
			
				// The protection header bytes are Base64-encoded with option 8. When the bytes are
				// null, an empty header is used.
				if (playReadyKeyInfo != null)
				{
					String protectionHeader = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeaderBytes != null)
						protectionHeader = Base64.encodeBytes(protectionHeaderBytes,8);
					
					playReadyBuffer.append(Base64.subSequence("", 1231/224));
					playReadyBuffer.append(Base64.subSequence("", 1633/254)+protectionHeader+Base64.subSequence("", -34- -22)+"\n");
					playReadyBuffer.append(FileChunk.substring(7*41, ""));
				}
			
				StringBuffer xmlISMCBuffer2 = new StringBuffer();
				// The pieces are appended in a fixed order: prefix, header, audio, video, data,
				// protection, closing text. xmlSmoothStreamingMedia keeps only the header.
				synchronized (ismcXMLLock)
				{		
					xmlISMCBuffer2.append(FileChunk.substring(63-48, ""));
					xmlISMCBuffer2.append(xmlHeader);
					xmlSmoothStreamingMedia = xmlHeader.toString();
					
					xmlIsAudio = audioCount > 0;
					if (xmlIsAudio)
					{
						xmlISMCBuffer2.append(xmlStreamIndexAudio);
						xmlISMCBuffer2.append(xmlQualityLevelAudio);
						xmlISMCBuffer2.append(xmlSamplesAudioBuffer);
						xmlISMCBuffer2.append(FileChunk.substring(-29-43, ""));
					}
					
					xmlIsVideo = videoCount > 0;
					if (xmlIsVideo)
					{
						// The appended video text has a looked-up substring removed, while the
						// xmlStreamIndexVideo field keeps the unmodified text.
						xmlISMCBuffer2.append(xmlStreamIndexVideo.toString().replace(FileChunk.substring(-42-49, ""), ""));
						xmlISMCBuffer2.append(xmlQualityLevelVideo);
						xmlISMCBuffer2.append(xmlSamplesVideoBuffer);
						xmlISMCBuffer2.append(FileChunk.substring(754/198, ""));
					}
			
					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					xmlSamplesVideo = xmlSamplesVideoBuffer.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					xmlSamplesAudio = xmlSamplesAudioBuffer.toString();
					xmlIsData = dataCount > 0;
					if (xmlIsData)
					{
						xmlISMCBuffer2.append(xmlDataBuffer);
					}
					xmlData = xmlDataBuffer.toString();
					
					xmlIsProtection = playReadyBuffer.length() > 0;
					if (xmlIsProtection)
					{
						xmlISMCBuffer2.append(playReadyBuffer);
					}
					xmlProtection = playReadyBuffer.toString();
					
					xmlISMCBuffer2.append(FileChunk.substring(10+58, ""));
					xmlISMC = xmlISMCBuffer2.toString();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence("", 93-67)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 until the video store has media info.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			
			if (mediaInfoVideo != null)
				videoBitrate = mediaInfoVideo.getVideoBitrate();
		}
		return videoBitrate;
	}

	/**
	 * Returns 0 until the audio store has media info.
	 */
	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			
			if (mediaInfoAudio != null)
				audioBitrate = mediaInfoAudio.getAudioBitrate();
		}
		return audioBitrate;
	}

	/**
	 * withHeader is passed through to the store, which chooses whether the committed header bytes
	 * are included.
	 */
	public RTPPacketFragmentList getAudioPacket(long fragmentStartTimecode,boolean withHeader)
	{
		return audioFragments.getFragmentBytes(fragmentStartTimecode,withHeader);
	}

	/**
	 * Uses quality level index 0.
	 */
	public RTPPacketFragmentList getVideoPacket(long fragmentStartTimecode,boolean withHeader)
	{
		return getVideoPacket(fragmentStartTimecode,withHeader,0);
	}

	public RTPPacketFragmentList getVideoPacket(long fragmentStartTimecode,boolean withHeader,int qualityLevelIndex)
	{
		return videoFragments.getFragmentBytes(fragmentStartTimecode,withHeader,qualityLevelIndex);
	}

	/**
	 * Each getter reads under ismcXMLLock, so it returns a value from one completed rebuild. To
	 * read several pieces together, hold getManifestLock().
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * The longer of the two tracks' durations, divided by the scale constant with integer
	 * truncation (250,000,000 gives 25,000).
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(),audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
	}

	/**
	 * A target of 0 always passes. Otherwise the check passes once the scaled playlist duration
	 * reaches the target: 25,000 against 20,000 is true.
	 */
	public boolean testPlaylistDuration(long smoothBufferTargetDurationSec)
	{
		long d = getPlaylistDuration();
		return smoothBufferTargetDurationSec == 0 || d >= smoothBufferTargetDurationSec;
	}

	/**
	 * The returned tracks object shares ismcXMLLock with the manifest fields.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return this.dataTracks;
	}
}
