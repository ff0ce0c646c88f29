/*
 * Holds the per-application settings for Cupertino streaming and passes VOD lifecycle events on to
 * registered listeners. init reads the bitrate, codec, resolution, playlist and host settings from
 * the application properties after the base class has initialized. It then derives
 * calculatePlaylistBitrates from the two use-calculated flags. Listeners are kept in a set guarded
 * by the set's own monitor. Each notify method takes a snapshot of that set, calls the listeners
 * outside the lock, and logs and skips any listener that throws. The rest of the class is plain
 * getters and setters for the settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Field values are the defaults used when init finds no matching property; each setter can
	 * change them afterwards.
	 */
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	
	private int bitrateAdjustmentFactor = 110;
	
	private String playlistHostDomain = null;
	private String playlistHostProtocol = FileChunk.substring(49 * 37, "");
	
	/**
	 * Being a HashSet, registering the same listener twice keeps one entry, and the order in which
	 * listeners are called is not defined. Every access synchronizes on this set.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance,HTTPStreamerItem item)
	{
		// The base class is initialized first, and only then are the properties read through
		// getProperties.
		super.init(appInstance,item);

		WMSProperties props = getProperties();
		// Each read passes the field's current value as the fallback argument, so these lines only
		// replace the declared defaults.
		defaultVideoBitrate = props.getPropertyInt(Base64.subSequence("", 63 - 23), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.substring(3 * 5, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.subSequence("", 23 * 43), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.subSequence("", -53 - 2), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.subSequence("", -28 + 103), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.subSequence("", -44 - -9), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.subSequence("", 33 - 29), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.substring(786 / 140, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.subSequence("", 89 - 15), relativePlaylistPlaylists);
		calculateCodecs = props.getPropertyBoolean(FileChunk.substring(24 - 15, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.subSequence("", 41 + 24), calculateResolution);
		// playlistHostDomain starts as null and is passed as its own fallback, so it stays null
		// unless a property supplies it.
		playlistHostDomain = props.getPropertyStr(FileChunk.substring(172 / 57, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.substring(65 + 52, ""), playlistHostProtocol);
		// This is derived once here. Later calls to setUseCalculatedVideoBitrate or
		// setUseCalculatedAudioBitrate do not update it; only setCalculatePlaylistBitrates does.
		calculatePlaylistBitrates = (useCalculatedVideoBitrate || useCalculatedAudioBitrate);
	}
    
	/**
	 * Adding a listener that is already registered leaves the set unchanged.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodNotify)
	{
		synchronized(vodActionNotifiers)
		{
			vodActionNotifiers.add(vodNotify);
		}
	}

	/**
	 * Returns true only when the listener was registered before this call.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodNotify)
	{
		synchronized(vodActionNotifiers)
		{
			return vodActionNotifiers.remove(vodNotify);
		}
	}
	
	/**
	 * Copies the listeners under the lock so callbacks run without holding it. A listener may then
	 * add or remove listeners during its callback without a ConcurrentModificationException. The
	 * method returns null when the set is empty, so callers skip the loop without allocating a
	 * list.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionNotifiers()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = null;
		synchronized(vodActionNotifiers)
		{
			if (vodActionNotifiers.size() > 0)
				notifiers = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifiers);
		}
		return notifiers;
	}
	
	/**
	 * Calls onCreate on each snapshotted listener. An Exception from one listener is logged with
	 * its text and the loop continues, so later listeners still run. Errors are not caught and end
	 * the loop.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onCreate(vodIndex, appCtx, httpSession, externalFilePath, localFilePath, fileKey);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 27 * 49)+e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-catch pattern as notifyVODListenerOnCreate, calling onInit with the same
	 * arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onInit(vodIndex, appCtx, httpSession, externalFilePath, localFilePath, fileKey);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(126 - 104, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern, calling onOpen; a listener added during this loop is not called until the next
	 * notification.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onOpen(vodIndex, appCtx, httpSession, externalFilePath, localFilePath, fileKey);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", -19 - -6)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern, calling onIndex with the index and file paths.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onIndex(vodIndex, appCtx, httpSession, externalFilePath, localFilePath, fileKey);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(967 / 198, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern for the start of filling a chunk, passing the index item, the chunk and the
	 * closeOnComplete flag.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean closeOnComplete)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onFillChunkStart(vodIndex, indexItem, chunk, closeOnComplete);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 61 * 63)+e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern for the end of filling a chunk, with the same arguments as the start
	 * notification.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean closeOnComplete)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onFillChunkEnd(vodIndex, indexItem, chunk, closeOnComplete);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 713 / 144)+e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive the data
	 * packet and its ID3 frames; the rest are skipped without any log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean closeOnComplete, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					if (notifier instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)notifier).onFillChunkDataPacket(vodIndex, indexItem, chunk, closeOnComplete, dataPacket, id3Frames);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 40 - -21)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern, calling onDestroy with only the index.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex vodIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = copyVODActionNotifiers();
		if (notifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onDestroy(vodIndex);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.substring(-64 - -37, "")+e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Reports the value derived in init or the last value passed to the setter, whichever came
	 * later.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value init derived; the two use-calculated flags are left as they are.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Stays 0 unless a property or the setter supplies a value.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	
	/**
	 * Null unless a property or the setter supplies a domain.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * Starts from the FileChunk.substring value computed when the object is built, and init may
	 * replace it with a property value.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
}
