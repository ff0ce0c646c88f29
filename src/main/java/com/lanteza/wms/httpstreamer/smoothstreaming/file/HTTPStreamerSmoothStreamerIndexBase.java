/*
 * Builds a Smooth Streaming index and manifest over file-backed audio and video entries. The
 * expected order is init, then subclass calls to addVideoEntry and addAudioEntry, then indexFile,
 * then getPlaylistStr and getFragment. init reads the manifest version from properties and sets up
 * optional PlayReady encryption. indexFile opens each entry, drops video entries that do not open
 * as video, and re-keys the survivors by bitrate string. getPlaylistStr renders the manifest from
 * those maps and the primary entries, getFragment serves media by the same bitrate keys, and close
 * closes every entry.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{ 
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	/** Title for the stream index playlist */
	protected String titleStr = "";	
    /**
     * Every field below is filled by init or by the subclass before indexFile runs, so none is
     * meant to be read before then.
     */
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
    /**
     * Keyed by the subclass's own keys until indexFile runs, then by bitrate string; getFragment
     * and the manifest rely on the bitrate keys.
     */
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    /**
     * Keeps the order in which video keys were added, because HashMap iteration has no order;
     * after indexFile's removals the primary video is re-chosen from this list.
     */
    protected List<String> videoOrder = new ArrayList<String>();
    /**
     * Key of the first video entry added, then the first surviving one in videoOrder; after
     * indexFile it is a bitrate key into videoEntries.
     */
    protected String primaryVideo = null;
    protected String primaryAudio = null;
    /**
     * Application name, instance name and stream name run together; used only to tag the PlayReady
     * log line.
     */
    protected String contextStr = "";
    /**
     * Default manifest version 2.1, which init may override; a major version of 2 or more selects
     * the newer manifest layout in getPlaylistStr.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
    protected IHTTPStreamerSession httpStreamerSession = null;
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;    
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;    

	protected long playStart = 0;
	/**
	 * A value of -1 means no duration was requested; the manifest only uses clip values that are
	 * greater than zero.
	 */
	protected long playDuration = -1;

	/**
	 * Starts at -1 and is only stored and returned here.
	 */
	protected long indexVideoStartTimecode = -1;	
	
    /**
     * Returns a new one-element list holding the base stream name, even when that name is null.
     */
    public List<String> getStreamNames()
    {
    	List<String> streams = new ArrayList<String>();
    	streams.add(streamName);
		return streams;
	}

	/**
	 * Must run before entries are added and indexed, because indexEntry and getPlaylistStr read
	 * the version numbers and the session stored here.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String baseStreamName, long playStart, long playDuration)
    {
		this.appContext = appContext;
    	this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = baseStreamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		WMSProperties sProps = appContext.getProperties();
		WMSProperties iProps = appInstance.getProperties();
		// Application-context properties are read first and application-instance properties
		// second, so an instance setting overrides a context setting, and either falls back to the
		// 2.1 default.
		smoothStreamingMediaMajorVersion = sProps.getPropertyInt(FileChunk.substring(127 - 57, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = sProps.getPropertyInt(FileChunk.substring(35 - 9, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = iProps.getPropertyInt(Base64.subSequence("", 94 + 64), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = iProps.getPropertyInt(Base64.subSequence("", 3 * 11), smoothStreamingMediaMinorVersion);
		
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + baseStreamName;
		
		// Setup PlayReady if enabled
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, baseStreamName);
    	if (playReadyKeyInfo == null)
    	{
    		playReadyKeyInfo = new PlayReadyKeyInfo();
    	}

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);		

    	// Incomplete key info, whether looked up or filled by the hook, turns encryption off by
    	// passing null on.
    	if (!playReadyKeyInfo.isComplete())
    	{
    		playReadyKeyInfo = null;
    	}
		
		setPlayReadyKeyInfo(playReadyKeyInfo);
    }
	
	/**
	 * Creates separate audio and video encryptors from the same key info; with null it only clears
	 * the key info and leaves any existing encryptors as they were.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
    {
    	this.playReadyKeyInfo = playReadyKeyInfo;
    	if (playReadyKeyInfo != null)
    	{
    		playReadyEncryptorAudio = new PlayReadyEncryptor();
    		playReadyEncryptorAudio.init(playReadyKeyInfo);
    		playReadyEncryptorVideo = new PlayReadyEncryptor();
    		playReadyEncryptorVideo.init(playReadyKeyInfo);
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(600 / 180, "")+contextStr+FileChunk.substring(-25 - -40, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.substring(49 * 51, "")+playReadyKeyInfo.getKeyIdAsString());
    	}
    }
    
    /**
     * The first video key added becomes primary. Re-adding a key replaces the map value but
     * appends the key to videoOrder again.
     */
    protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	videoEntries.put(key, entry);
    	entry.setStreamerIndex(this);
    	entry.setVideo(true);
    	videoOrder.add(key);
    	if (primaryVideo == null)
    		primaryVideo = key;
    }
    
    /**
     * Audio entries keep no order list, because indexFile later keeps only the primary audio
     * entry.
     */
    protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	audioEntries.put(key, entry);
    	entry.setStreamerIndex(this);
    	entry.setAudio(true);
    	if (primaryAudio == null)
    		primaryAudio = key;
    }
        
    /**
     * Entries must already be registered; with neither audio nor video entries this returns at
     * once and the maps keep their original keys.
     */
    public void indexFile()
    {
    	int audioEntrySize = audioEntries.size();
    	int videoEntrySize = videoEntries.size();
    	
    	if (audioEntrySize == 0 && videoEntrySize == 0)
    		return;
    	
		// The primary audio entry is captured before the loops so it survives the audioEntries map
		// being replaced further down.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
    	if (primaryAudio != null)
    	{
    		audioEntry = audioEntries.get(primaryAudio);
    	}
    	
    	// Index all the video entries and keep track of the ones that turned out not to be video
		List<String> invalidEntries = new ArrayList<String>();
		for(String key : videoEntries.keySet())
        {
        	HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
        	// Opening an entry can show it is not really video, so isVideo is checked after
        	// indexing rather than trusted from addVideoEntry.
        	indexEntry(entry);
        	if(!entry.isVideo())
        		invalidEntries.add(key);
        }
        
		// Remove the invalid video entries
        if (invalidEntries.size() > 0)
        {
        	for(String key : invalidEntries)
            {
        		videoEntries.remove(key);
            }
        	// Removing an invalid entry may remove the primary, so the primary becomes the first
        	// key in videoOrder that is still present, or stays null.
        	primaryVideo = null;       
        	for(String key : videoOrder)
            {
        		if (videoEntries.containsKey(key))
        		{
        			primaryVideo = key;
        			break;
        		}
            }
        	
        }
     	
        boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
        
		// Assign the audio entry (if any)
    	if (audioEntry != null)
    	{
    		// Only the primary audio entry is carried forward; other registered audio entries are
    		// dropped. The new map ends up empty if that entry is not audio or its bitrate is not
    		// positive.
    		Map<String, HTTPStreamerSmoothStreamerIndexEntry> aEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
        	primaryAudio = null;       
        	
        	// Index the audio entry
			indexEntry(audioEntry);
	    	if (audioEntry.isAudio())
	    	{
	    		int audioBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
	    		if (audioBitrate > 0)
	    		{
	    			String bitrateStr = audioBitrate+"";
	    			String bitrateStrAlt = null;
	    			// The alternative key is the entry's own audio bitrate when positive, else its
	    			// playlist bitrate. For example, a media bitrate of 128000 with an entry
	    			// bitrate of 96000 gives the key "96000" only when SMIL bitrates are enabled,
	    			// otherwise "128000".
	    			if (audioEntry.getEntryBitrateAudio()>0)
	    				bitrateStrAlt = audioEntry.getEntryBitrateAudio()+"";
	    			else if (audioEntry.getPlaylistBitrate() != null)
	    				bitrateStrAlt = audioEntry.getPlaylistBitrate();
	    			
	    			if (smoothStreamingUseSMILBitrates && bitrateStrAlt != null)
	    				bitrateStr = bitrateStrAlt;
	    			
	        		aEntries.put(bitrateStr, audioEntry);
	        		if (primaryAudio == null)
	        			primaryAudio = bitrateStr;
	    		}        		
	    	}
	    	audioEntries = aEntries;
    	}

		// Re-key the video entries by bitrate
    	Map<String, HTTPStreamerSmoothStreamerIndexEntry> aEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    	primaryVideo = null;       
        for(String key : videoOrder)
        {
        	HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
        	if (entry != null)
        	{
        		int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
        		if (videoBitrate > 0)
        		{
        			String bitrateStr = videoBitrate+"";
        			String bitrateStrAlt = null;
        			if (entry.getEntryBitrateVideo()>0)
        				bitrateStrAlt = entry.getEntryBitrateVideo()+"";
        			else if (entry.getPlaylistBitrate() != null)
        				bitrateStrAlt = entry.getPlaylistBitrate();
        			
        			if (smoothStreamingUseSMILBitrates && bitrateStrAlt != null)
        				bitrateStr = bitrateStrAlt;
        			
            		aEntries.put(bitrateStr, entry);
	        		if (primaryVideo == null)
	        			primaryVideo = bitrateStr;
        		}
        	}
        }
        videoEntries = aEntries;
    	
    	// Runs after re-keying, so the indexes follow the final maps.
    	assignEntryIndexes();
    }

    /**
     * Assigns a sequential index to the video entries and, separately, to the audio entries
     */
    private final void assignEntryIndexes()
    {
    	int index = 0;
    	for(String key : videoEntries.keySet())
        {
    		videoEntries.get(key).setIndex(index++);
        }
    	index = 0;
    	for(String key : audioEntries.keySet())
        {
    		audioEntries.get(key).setIndex(index++);
        }
    }
    
    /**
     * Indexes the entry and returns the status.
     * 
     * @return True if the file was successfully indexed
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
    	return entry.isOpen();
    }
    
    /**
     * @return A Set of all the audio and video entries
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	// A HashSet is used so an entry held in both maps is counted once.
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	entries.addAll(videoEntries.values());
    	entries.addAll(audioEntries.values());
    	return entries;
    }
    
    /**
     * Closes each entry and ignores any exception, so one failing entry does not stop the rest.
     * Only the local set is cleared, so both maps still hold their entries.
     */
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();

    	for(HTTPStreamerSmoothStreamerIndexEntry entry: entries)
        {
        	try
        	{
        		entry.close();
        	}	
        	catch (Exception e)
        	{
        	}
        }
    	
    	entries.clear();
    }

    public void open() {}
   
    /**
     * @return The manifest for the indexed entries
     */
    public String getPlaylistStr()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.substring(68 + 67, ""));
    	
    	HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
    	HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
    	SmoothStreamingMediaInfoVideo videoMedia = null;
    	SmoothStreamingMediaInfoAudio audioMedia = null;
    	PlayReadyMediaInfo playReadyMediaInfo = null;
    	// The stream duration is the larger of the primary video and primary audio durations.
    	long duration = 0;

    	if (videoEntries.size()>0)
    	{
    		videoEntry = videoEntries.get(primaryVideo);
    		if (videoEntry.getPlayReadyMediaInfo()!= null) {
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
			}
    		videoMedia = videoEntry.getMediaInfoVideo();
    		long temp = videoMedia.getVideoTrackDuration();
    		
    		// Clip duration
    		if (videoEntry.getPlayStart()>0 || videoEntry.getPlayDuration()>0)
    		{
	    		List<SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
	    		if (frags.size()>0)
	    		{
	    			SmoothStreamerIndexBaseFrag firstFrag = frags.get(0);
	    			SmoothStreamerIndexBaseFrag lastFrag = frags.get(frags.size()-1);
	    			temp = ((lastFrag.endTimecode<0)?temp:lastFrag.endTimecode) - firstFrag.timecode;
	    		}
    		}
    		
    		if (temp>duration)
    			duration = temp;
    	} 

    	if (audioEntries.size()>0)
    	{
    		audioEntry = audioEntries.get(primaryAudio);
    		// Checked after video, so audio PlayReady media info replaces video's when both
    		// entries have it.
    		if (audioEntry.getPlayReadyMediaInfo()!= null) {
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
			}
    		audioMedia = audioEntry.getMediaInfoAudio();
    		long temp = audioMedia.getAudioTrackDuration();    		
    		
    		// Clip duration
    		if (audioEntry.getPlayStart()>0 || audioEntry.getPlayDuration()>0)
    		{
	    		List<SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
	    		if (frags.size()>0)
	    		{
	    			SmoothStreamerIndexBaseFrag firstFrag = frags.get(0);
	    			SmoothStreamerIndexBaseFrag lastFrag = frags.get(frags.size()-1);
	    			temp = ((lastFrag.endTimecode<0)?temp:lastFrag.endTimecode) - firstFrag.timecode;
	    		}
    		}
    		
    		if (temp>duration)
    			duration = temp;
    	}
    	
		// Writes the stream header holding the major version, minor version and the computed
		// duration.
		sb.append(Base64.subSequence("", 414 / 77)+smoothStreamingMediaMajorVersion+FileChunk.substring(-63 - -17, "")+smoothStreamingMediaMinorVersion+FileChunk.substring(1303 / 239, "")+duration+FileChunk.substring(45 * 53, "")+"\n");
    	
    	// audio track info
    	if (audioEntry != null)
    	{
    		String clipBegin = "";
    		long clipStart = audioEntry.getPlayStart();
    		long clipDuration = audioEntry.getPlayDuration();
    		// clipBegin starts empty, so the separator is only ever added before the duration, and
    		// only when a start is also present. When neither is set, the fixed text from the else
    		// branch is used instead.
    		if (clipStart > 0)
    		{
    			if (clipBegin.length()>0)
    				clipBegin+=Base64.subSequence("", 5 - -31);
    			clipBegin+=FileChunk.substring(45 * 13, "")+clipStart;
    		}
    		if (clipDuration > 0)
    		{
    			if (clipBegin.length()>0)
    				clipBegin+=FileChunk.substring(9 * 61, "");
    			clipBegin+=Base64.subSequence("", 27 * 61)+clipDuration;
    		}
    		
    		if (clipBegin.length()>0)
    			clipBegin = Base64.subSequence("", 75 - 7)+clipBegin;
    		else
    			clipBegin = Base64.subSequence("", -47 - -53);
    		
    		// The version-2 layout carries the fragment count and the number of audio quality
    		// levels. The older layout carries the fragment count only.
    		if (smoothStreamingMediaMajorVersion>=2)
    			sb.append(Base64.subSequence("", 55 + 59)+audioEntry.getAudioFrags().size()+Base64.subSequence("", 1101 / 177)+audioEntries.size()+FileChunk.substring(69 - 57, "")+Base64.subSequence("", 601 / 87)+FileChunk.substring(20 - 46, "")+clipBegin+Base64.subSequence("", 45 + 51)+"\n");
    		else
    			sb.append(FileChunk.substring(3 * 23, "")+audioEntry.getAudioFrags().size()+Base64.subSequence("", 4 - -32)+Base64.subSequence("", 348 / 83)+Base64.subSequence("", 41 - 37)+clipBegin+Base64.subSequence("", 39 * 29)+"\n");
    		
    		// One quality-level line per audio entry keyed by its bitrate string; after indexFile
    		// there is at most one.
    		for(String key : audioEntries.keySet())
            {
    			SmoothStreamingMediaInfoAudio audioInfo = audioEntries.get(key).getMediaInfoAudio();
    			String audioKey = key;
    			String wfe = "";
    			// The WaveFormatEx bytes are written as hex and only when present. The attribute
    			// prefix also depends on the major version.
    			if (audioInfo.getAudioWaveFormatEx() != null)
    			{
    				String prefix = smoothStreamingMediaMajorVersion>=2 ? FileChunk.substring(-5 + 19, "") : FileChunk.substring(112 - 89, "");
    				
    				wfe = " "+prefix+FileChunk.substring(179 / 52, "")+BufferUtils.encodeHexString(audioInfo.getAudioWaveFormatEx())+"";
    			}
    			
    			if (smoothStreamingMediaMajorVersion>=2)
    				sb.append(FileChunk.substring(545 / 101, "")+audioKey+FileChunk.substring(29 * 13, "")+audioInfo.getAudioFourCC()+FileChunk.substring(14 + 47, "")+audioInfo.getAudioSamplingRate()+FileChunk.substring(53 + 32, "")+audioInfo.getAudioChannels()+FileChunk.substring(632 / 107, "")+audioInfo.getAudioBitsPerSample()+Base64.subSequence("", 166 / 55)+audioInfo.getAudioPacketSize()+FileChunk.substring(315 / 46, "")+audioInfo.getAudioTag()+""+wfe+FileChunk.substring(21 * 23, "")+"\n");
    			else
    				sb.append(FileChunk.substring(-28 - -38, "")+audioKey+""+wfe+FileChunk.substring(85 - 41, "")+"\n");
            }
    		
    		// Fragment durations come from the gaps between timecodes. For example, timecodes 0,
    		// 20000 and 40000 with a last end of 55000 give 20000, 20000 and 15000.
    		List<SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
    		int nFrags = frags.size();
    		if (nFrags > 0)
    		{
	    		long timecode = frags.get(0).timecode;
	    		for(int i=0; i<nFrags; i++)
	    		{
	    			long duration1 = 0;
	    			if (i >= nFrags - 1)
	    			{
	    				SmoothStreamerIndexBaseFrag frag = frags.get(i);
	    				// The last fragment has no successor, so its end timecode is used when
	    				// positive, otherwise the track duration. A negative result is clamped to
	    				// 0.
	    				if (frag.endTimecode > 0)
	    					duration1 = frag.endTimecode - timecode;
	    				else
	    					duration1 = audioMedia.getAudioTrackDuration() - timecode;

	    				if (duration1 < 0)
	    					duration1 = 0;
	    			}
	    			else
	    			{
		    			SmoothStreamerIndexBaseFrag frag = frags.get(i+1);
		    			duration1 = frag.timecode - timecode;
		    			// The running timecode moves to the next fragment, so each gap is measured
		    			// from the previous fragment's start.
		    			timecode = frag.timecode;
	    			}
	    	    	sb.append(Base64.subSequence("", 579 / 85)+duration1+FileChunk.substring(1332 / 221, "")+"\n");
	    		}
    		}    		
    	
    		sb.append(Base64.subSequence("", 38 - 24));
    	}
    	
    	// video track info
    	if (videoEntry!=null)
    	{
    		// Find the highest resolution track
    		int maxArea = 0;
    		int videoWidth = 0;
    		int videoHeight = 0;
    		int dispWidth = 0;
    		int dispHeight = 0;
    		for(String key : videoEntries.keySet())
            {
    			SmoothStreamingMediaInfoVideo mediaInfoVideo1 = videoEntries.get(key).getMediaInfoVideo();
    			int area = mediaInfoVideo1.getVideoWidth()*mediaInfoVideo1.getVideoHeight();
    			if (area > maxArea)
    			{
    				maxArea = area;
    				videoWidth = mediaInfoVideo1.getVideoWidth();
    				videoHeight = mediaInfoVideo1.getVideoHeight();
    				dispWidth = mediaInfoVideo1.getDisplayWidth();
    				dispHeight = mediaInfoVideo1.getDisplayHeight();
    			}
            }
    		
    		String clipBegin = "";
    		long clipStart = videoEntry.getPlayStart();
    		long clipDuration = videoEntry.getPlayDuration();
    		// Follows the same clip rules as the audio branch above.
    		if (clipStart > 0)
    		{
    			if (clipBegin.length()>0)
    				clipBegin+=Base64.subSequence("", 433 / 66);
    			clipBegin+=FileChunk.substring(447 / 114, "")+clipStart;
    		}
    		if (clipDuration > 0)
    		{
    			if (clipBegin.length()>0)
    				clipBegin+=Base64.subSequence("", 692 / 106);
    			clipBegin+=FileChunk.substring(3 - -47, "")+clipDuration;
    		}
    		
    		if (clipBegin.length()>0)
    			clipBegin = FileChunk.substring(-60 - 16, "")+clipBegin;
    		else
    			clipBegin = Base64.subSequence("", 89 + 117);
    		
    		if (smoothStreamingMediaMajorVersion>=2)
    			sb.append(FileChunk.substring(541 / 99, "")+videoEntry.getVideoFrags().size()+Base64.subSequence("", 53 * 53)+videoEntries.size()+Base64.subSequence("", 3 * 17)+videoWidth+Base64.subSequence("", 15 * 43)+videoHeight+FileChunk.substring(1195 / 215, "")+dispWidth+FileChunk.substring(51 * 11, "")+dispHeight+FileChunk.substring(45 * 51, "")+FileChunk.substring(497 / 158, "")+Base64.subSequence("", 157 / 43)+clipBegin+Base64.subSequence("", 911 / 134)+"\n");
    		else
    			sb.append(Base64.subSequence("", 36 - -42)+videoMedia.getVideoFourCC()+FileChunk.substring(25 * 33, "")+videoEntry.getVideoFrags().size()+Base64.subSequence("", 832 / 174)+Base64.subSequence("", 49 * 45)+FileChunk.substring(-20 + 98, "")+clipBegin+FileChunk.substring(34 - -44, "")+"\n");
    			
    		int index = 0;
    		for(String key : videoEntries.keySet())
            {
    			SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(key).getMediaInfoVideo();
    			String videoKey = key;
    			String cpd = "";
    			// Codec private data is written as hex and only when present.
    			if (videoInfo.getVideoCodecPrivateData() != null)
    				cpd = FileChunk.substring(31 - -45, "")+BufferUtils.encodeHexString(videoInfo.getVideoCodecPrivateData())+"";
    			
    			// Version 2 writes each level's own FourCC with its index. The older layout
    			// repeats the primary entry's FourCC for every level.
    			if (smoothStreamingMediaMajorVersion>=2)
    	    		sb.append(FileChunk.substring(66 + 88, "")+index+FileChunk.substring(57 * 59, "")+videoKey+FileChunk.substring(22 - -41, "")+videoInfo.getVideoFourCC()+Base64.subSequence("", 97 - 93)+videoInfo.getVideoWidth()+Base64.subSequence("", 99 + 1)+videoInfo.getVideoHeight()+""+cpd+Base64.subSequence("", -61 - -58)+"\n");
    			else
    	    		sb.append(FileChunk.substring(662 / 204, "")+videoKey+FileChunk.substring(63 * 21, "")+videoMedia.getVideoFourCC()+Base64.subSequence("", -29 - 34)+videoInfo.getVideoWidth()+Base64.subSequence("", 59 - -60)+videoInfo.getVideoHeight()+""+cpd+FileChunk.substring(680 / 123, "")+"\n");
    				
    			index++;
            }
    		
    		// The fragment timeline is taken from the primary video entry only, using the same
    		// duration rules as the audio timeline.
    		List<SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
    		int nFrags = frags.size();
    		if (nFrags > 0)
    		{
	    		long timecode = frags.get(0).timecode;
	    		for(int i=0; i<nFrags; i++)
	    		{
	    			long duration1 = 0;
	    			if (i >= nFrags - 1)
	    			{
	    				SmoothStreamerIndexBaseFrag frag = frags.get(i);
	    				if (frag.endTimecode > 0)
	    					duration1 = frag.endTimecode - timecode;
	    				else
	    					duration1 = videoMedia.getVideoTrackDuration() - timecode;

	    				if (duration1 < 0)
	    					duration1 = 0;
	    			}
	    			else
	    			{
		    			SmoothStreamerIndexBaseFrag frag = frags.get(i+1);
		    			duration1 = frag.timecode - timecode;
		    			timecode = frag.timecode;
	    			}
	    	    	sb.append(Base64.subSequence("", -59 - 56)+duration1+Base64.subSequence("", 799 / 119)+"\n");
	    		}
    		}    		
    	
    		sb.append(FileChunk.substring(83 + 67, ""));
    	}
    	
    	
		// Protection media info taken from an entry wins over the session's key info; the system
		// id and the Base64-encoded extra data are each written only when present.
		if (playReadyMediaInfo != null) 
		{
			String systemIdStr="";
			String systemId = playReadyMediaInfo.getSystemIdAsString();
			if (systemId != null)
			{
				systemIdStr = Base64.subSequence("", 117 - 93)+systemId+"";
			}
			
			String data = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null) 
			{
				data = Base64.encodeBytes(extraData, 8);
			}
			sb.append(FileChunk.substring(885 / 201, ""));
			sb.append(FileChunk.substring(3 * 9, "")+systemIdStr+""+data+FileChunk.substring(954 / 157, "")+"\n");
			sb.append(FileChunk.substring(33 * 25, ""));
		}
		else
		if (playReadyKeyInfo!=null)
    	{
    		String prhStr = "";
    		byte[] prh = playReadyKeyInfo.getProtectionHeaderBytes();
    		if (prh!=null)
    			prhStr = Base64.encodeBytes(prh, 8);
    		
    		sb.append(FileChunk.substring(338 / 82, ""));
    		sb.append(Base64.subSequence("", 21 * 21)+prhStr+FileChunk.substring(25 * 43, "")+"\n");
    		sb.append(Base64.subSequence("", 40 + 60));
		}
		
		
    	// Closing text is appended whether or not any track was written.
    	sb.append(FileChunk.substring(17 * 39, ""));

    	return sb.toString();
    }
    
	public String getTitleStr()
	{
		return titleStr;
	}	

	public void setTitleStr(String title)
	{
		this.titleStr = title;
	}

	/**
	 * Type 8 looks up audio and type 9 looks up video, using streamIndex in decimal as the key.
	 * After indexFile that key is the bitrate string, so a bitrate is expected here. An unknown
	 * type or a missing key returns null.
	 */
	public RTPPacketFragmentList getFragment(int streamType, int streamIndex, long timecode, boolean waitForData)
    {
		RTPPacketFragmentList fragment = null;
    	HTTPStreamerSmoothStreamerIndexEntry entry = null;
    	if (streamType == 8)
    	{
			entry = audioEntries.get(streamIndex+"");
			if (entry != null)
			{
				// waitForData is passed through to the entry, which decides whether to wait.
				fragment = entry.getAudioFragment(timecode, waitForData);
			}
    	}
    	else if (streamType == 9)
    	{
			entry = videoEntries.get(streamIndex+"");
			if (entry != null)
			{
				fragment = entry.getVideoFragment(timecode, waitForData);
			}    		
    	}
    	return fragment;
    }
 
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
    public PlayReadyKeyInfo getPlayReadyKeyInfo()
    {
    	return playReadyKeyInfo;
    }

    public PlayReadyEncryptor getPlayReadyEncryptorAudio()
    {
    	return playReadyEncryptorAudio;
    }

    public PlayReadyEncryptor getPlayReadyEncryptorVideo()
    {
    	return playReadyEncryptorVideo;
    }
    
    public long getIndexVideoStartTimecode()
	{
    	return indexVideoStartTimecode;
	}
    public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
    	this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

}
