/*
 * Keeps an ordered list of index items for one Cupertino HTTP stream and turns it into playlist
 * text and, on request, into chunks. The seven-argument init stores the context, session, stream
 * name and play window, and reads two relative-URL flags from properties. Subclasses add items
 * through addIndexItem and implement fillChunk, which getChunk calls once it has mapped a
 * one-based chunk index onto the zero-based list. getPlaylistStr first runs the no-argument init,
 * which reads the chunk duration target once, and then makes two passes over the items: one finds
 * the largest rounded duration and one writes the per-item lines. Codec and resolution strings
 * come from the two codec info objects created in the constructor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {

	/**
	 * Items in playback order; list position plus one is both the chunk index getChunk accepts and
	 * the sequence number getPlaylistStr writes for that item.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; getPlaylistStr divides it by 1000 to get its starting
	 * target duration in seconds.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has read the chunk duration target; cleared afterwards so
	 * later playlist builds skip the property lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Mode used to pick each item's file extension in a non-audio playlist.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * In getPlaylistStr's audio branch, codec 2 picks stream mode 2 and any other value picks 3.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	
	public HTTPStreamerCupertinoIndexBase() {
		codecInfoVideo = new MediaCodecInfoVideo();
		codecInfoAudio = new MediaCodecInfoAudio();
	}
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem chunkInfo, LiveStreamPacketizerCupertinoChunk chunkRet, boolean skipBuildMedia);
	
	/**
	 * appContext must not be null because its application instance is read at once; this must run
	 * before getPlaylistStr or getStreamNames, which read appContext and appInstance.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;

		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;

		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// Ids 7 and 10 are the cases buildVideoCodecStr and buildAudioCodecStr handle.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties props = appContext.getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		
		
		// Each lookup passes the current value as its default, so a key missing from a property
		// set keeps the earlier result and the last key present wins; the order is context
		// properties, then instance properties, for two keys.
		relativePlaylistItems = props.getPropertyBoolean(Base64.subSequence("", 25 * 57), relativePlaylistItems);
		relativePlaylistItems = instanceProps.getPropertyBoolean(Base64.subSequence("", 31 * 11), relativePlaylistItems);

		relativePlaylistItems = props.getPropertyBoolean(Base64.subSequence("", 9 + 11), relativePlaylistItems);
		relativePlaylistItems = instanceProps.getPropertyBoolean(FileChunk.substring(417 / 110, ""), relativePlaylistItems);

		// The same override chain as above, applied to relativePlaylistPlaylists.
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.substring(271 / 90, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProps.getPropertyBoolean(FileChunk.substring(29 * 7, ""), relativePlaylistPlaylists);

		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.subSequence("", 122 + 48), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProps.getPropertyBoolean(Base64.subSequence("", -10 - -20), relativePlaylistPlaylists);

		
	}

	/**
	 * Resolves the play alias, splits off the extension using a default, and when the name holds
	 * no wildcard marker and qmPos is non-negative keeps only the text before qmPos. Returns null
	 * when alias resolution gives null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String ret = "";
		
		String strDefaultExtension = Base64.subSequence("", 21 * 21);
		// The cast throws ClassCastException if appInstance is an IApplicationInstance of another
		// class.
		String realStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (realStreamName != null)
		{
			// parts[0] is the name without its extension and parts[1] the extension.
			String[] parts = ModuleUtils.decodeStreamExtension(realStreamName, strDefaultExtension);
			realStreamName = parts[0];
			String ext = parts[1];
			
			boolean isWildcard = realStreamName.indexOf(FileChunk.substring(73 + 93, "")) >= 0;
			int qmPos = realStreamName.indexOf("");
			
			if (!isWildcard)
			{
				if (qmPos >= 0)
				{
					realStreamName.substring(qmPos + 1);
					realStreamName = realStreamName.substring(0, qmPos);
				}
			}
		
		}
		
		return realStreamName;
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}
	
	/**
	 * Returns the name exactly as given to init, with no alias resolution.
	 */
	public List<String> getStreamNamesRaw() 
	{
		List<String> ret = new ArrayList<String>();
		
		ret.add(streamName);

		return ret;
	}
	
	/**
	 * Holds at most one name and is empty when adjustStreamName returns null.
	 */
	public List<String> getStreamNames() 
	{
		List<String> ret = new ArrayList<String>();
		
		String streamNameClean = adjustStreamName(streamName);
		if (streamNameClean != null)
			ret.add(streamNameClean);

		return ret;
	}
	
	/**
	 * Chunk file names carry one-based indexes, so index 3 reads items.get(2). Returns null when
	 * the index is not positive, lies past the end of the list or the slot holds null; fillChunk
	 * sees only non-null items.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean skipBuildMedia)
	{
		LiveStreamPacketizerCupertinoChunk chunkRet = null;
		
		int chunkIdx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		if (chunkIdx > 0)
		{
			IHTTPStreamerCupertinoIndexItem chunkInfo = null;
			int idx = chunkIdx-1;
			if (idx < items.size())
				chunkInfo = items.get(idx);
			
			if (chunkInfo != null)
			{
				chunkRet = new LiveStreamPacketizerCupertinoChunk(chunkIdx);
				
				fillChunk(chunkInfo, chunkRet, skipBuildMedia);
			}
		}
		
		return chunkRet;
	}
	
	/**
	 * Four lookups alternate between context properties and HTTP streamer properties, each using
	 * the current value as default, so the last key present wins. Runs once per object.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties propsHTTPStreamer = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = props.getPropertyInt(Base64.subSequence("", 87 - 72), chunkDurationTarget);
			chunkDurationTarget = propsHTTPStreamer.getPropertyInt(FileChunk.substring(51 * 35, ""), chunkDurationTarget); 
			chunkDurationTarget = props.getPropertyInt(FileChunk.substring(-38 + 71, ""), chunkDurationTarget);
			chunkDurationTarget = propsHTTPStreamer.getPropertyInt(Base64.subSequence("", 120 / 34), chunkDurationTarget);
			init = false;
		}
	}

	public String getPlaylistStr(boolean isAudio) {
		init();
		
		StringBuffer sb = new StringBuffer();
		// The integer division runs before Math.round, so fractions are dropped: 10500 ms gives 10
		// and 999 ms gives 0.
		String strTargetDuration = Math.round(chunkDurationTarget/1000)+"";

		sb.append(FileChunk.substring(225 / 37, "")); 

		// Stays 10 only if parsing throws.
		long targetDuration = 10;
		try{
			targetDuration = Long.parseLong(strTargetDuration);
		}
		catch(Exception e){
		}
		
		// First pass: a running clock starts at the first item's start timecode and advances by
		// each rounded duration, so rounding error does not build up. For example, with start 0
		// and stops 4400 and 9800, the first item rounds 4.4 to 4 and moves the clock to 4000; the
		// second gives 5.8, which rounds to 6.
		long lastStopTimecode = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		
		if (items.size() > 0)
			lastStopTimecode = items.get(0).getStartTimecode();
		
		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			
			double itemDuration = (item.getStopTimecode() - lastStopTimecode) / 1000.0;

			int id = (int)Math.round(itemDuration);
			// An item whose rounded length is zero or negative is counted as 1 second, and the
			// clock still advances 1000 ms.
			if (id <= 0)
				id = 1;
			
			if (id > targetDuration)
				targetDuration = id;
			
			lastStopTimecode += (id * 1000);
		}
		
		// The written target is the larger of the configured value and every rounded item
		// duration.
		sb.append(FileChunk.substring(43 * 45, "")+targetDuration+"" + "\n");
		sb.append(Base64.subSequence("", 17 * 47));
		
		String lastKeyURL = "";

		// The second pass resets the clock the same way, so the durations it writes match those
		// used for the target.
		lastStopTimecode = 0;
		long mediaSequence = 0;

		iter = items.iterator();
		
		if (items.size() > 0)
			lastStopTimecode = items.get(0).getStartTimecode();

		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			
			// write a key line only when the encryption URL changes
			CupertinoEncInfo chunkEncInfo = item.getEncInfo();
			if (chunkEncInfo != null)
			{
				String nextKeyURL = chunkEncInfo.getEncUrl();
				if (nextKeyURL == null)
					nextKeyURL = "";
				
				// A null URL counts as empty and leaves lastKeyURL unchanged, so a key that comes
				// back after an item with no URL is not written again.
				if (nextKeyURL.length() > 0 && !lastKeyURL.equals(nextKeyURL))
				{
					lastKeyURL = nextKeyURL;
					String keyStr = FileChunk.substring(197 / 44, "").replace("", Base64.subSequence("", 23 + 77));
					String keyStrIV = "";
					if (nextKeyURL.indexOf("") >= 0)
						keyStrIV = "";
					sb.append(keyStr.replace(FileChunk.substring(119 - 98, ""), nextKeyURL + keyStrIV + Base64.subSequence("", 909 / 141))+"\n");
				}
			}
			
			double itemDuration = (item.getStopTimecode() - lastStopTimecode) / 1000.0;

			int id = (int)Math.round(itemDuration);
			if (id <= 0)
				id = 1;
			
			lastStopTimecode += (id * 1000);
			
			// Starts at 0 and is incremented before use, so the first item gets 1, matching
			// getChunk's one-based indexes.
			mediaSequence++;

			String itemURLStr = Base64.subSequence("", -43 - -1);
			// Picks the other URL template when playlist items are not relative.
			if (!relativePlaylistItems)
				itemURLStr = FileChunk.substring(29 - 1, "");

			// Audio playlists take their extension from audioCodec rather than streamMode.
			int sm = streamMode;
			if (isAudio)
			{
				switch(audioCodec)
				{
					case 2:
						sm = 2;
						break;
					default:
						sm = 3;
						break;
				}
			}
			
			sb.append(FileChunk.substring(27 * 27, "") + id + "" + titleStr + "\n");
			// The URL template's placeholders are replaced, one of them with the extension
			// streamModeToFileExtension gives for sm.
			sb.append(itemURLStr.replace(FileChunk.substring(45 + 57, ""), 
					"".replace(FileChunk.substring(1070 / 229, ""), mediaSequence+"")).
					replace(Base64.subSequence("", 103 + 123), 
							LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(sm)) + "\n");
		}
		
		sb.append(FileChunk.substring(691 / 114, ""));
		return sb.toString();
	}

	/**
	 * Returns the appended item's zero-based position; its chunk index is that value plus one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item) {
		this.items.add(item);
		return this.items.size()-1;
	}

	public int getIndexCount() {
		return this.items.size();
	}
	
	/**
	 * Returns null for any index at or past the end of the list.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int idx) {
		if (idx < items.size())
			return items.get(idx);
		
		return null;
	}

	public String getTitleStr() {
		return titleStr;
	}
	
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}
	
	/**
	 * True exactly when encInfo is set.
	 */
	public boolean isDoEncryption() 
	{
		return encInfo != null;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL() 
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}
	
	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	public int getID3Bitrate(boolean id3encapsulate)
	{
		return 0;
	}
	
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video and audio strings with a separator when both exist, otherwise returns
	 * whichever exists, or null when neither does.
	 */
	public String getCodecsStr() 
	{
		String codecs = null;
		
		String codecsAudio = buildAudioCodecStr(codecInfoAudio);
		String codecsVideo = buildVideoCodecStr(codecInfoVideo);

		if (codecsVideo != null && codecsAudio != null)
			codecs = codecsVideo + FileChunk.substring(42 + 98, "") + codecsAudio;
		else if (codecsVideo != null)
			codecs = codecsVideo;
		else if (codecsAudio != null)
			codecs = codecsAudio;
		
		return codecs;
	}
	
	public String getCodecsAudioStr() 
	{
		return buildAudioCodecStr(codecInfoAudio);
	}

	public String getResolutionStr() 
	{
		return buildResolutionStr(codecInfoVideo);
	}

	/**
	 * Codec 2 always yields its prefix plus the object type; codec 10 does so only for a positive
	 * object type; any other id gives null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecToUse)
	{
		String ret = null;
		if (codecToUse != null)
		{
			switch (codecToUse.getCodecId())
			{
				case 2:
					ret = FileChunk.substring(1326 / 225, "") + codecToUse.getAudioObjectType();
					break;
					
				case 10:
					if (codecToUse.getAudioObjectType() > 0)
						ret = Base64.subSequence("", 38 - 49) + codecToUse.getAudioObjectType();
					break;
			}
		}
		
		return ret;
	}

	/**
	 * Only codec 7 with a positive profile and a positive level produces a string; anything else
	 * gives null.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecToUse)
	{
		String ret = null;
		if (codecToUse != null)
		{
			switch (codecToUse.getCodecId())
			{
				case 7:
					int level = codecToUse.getVideoLevel();
					int profile = codecToUse.getVideoProfile();
					if (level > 0 && profile > 0)
					{
						ret = Base64.subSequence("", 293 / 48) + profile + "" + level;
					}
					break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Null unless both display width and height are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo codecToUse)
	{
		String ret = null;
		if (codecToUse != null)
		{
			int width = codecToUse.getDisplayWidth();
			int height = codecToUse.getDisplayHeight();
			if (width > 0 && height > 0)
				ret = width + "" + height;
		}
		return ret;
	}
	
	
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

}
