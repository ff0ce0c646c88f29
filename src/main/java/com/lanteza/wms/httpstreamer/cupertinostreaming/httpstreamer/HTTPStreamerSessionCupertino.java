/*
 * Keeps the per-session state of a playlist+TS client. getIndex builds one VOD index per stream
 * name, play start and play duration on first request, running init, open and indexing in turn,
 * and notifies the Cupertino streamer context's VOD listeners after each step. Built indexes are
 * cached in indexMap; on shutdown they are closed and the same context is told of their
 * destruction. logLiveChunk and logVODChunk move the session's stream position to the end of each
 * chunk served, under the base class lock. doesFileExist checks for a VOD file in the
 * application's storage path.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP session of a playlist+TS client: holds the VOD indexes the session opened and tracks its play position.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Caches opened indexes by the key "streamName|playStart|playDuration"; every access
	 * synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexMap = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Holds the chunk index of the last VOD chunk logged. It is -1 until the first one, so the
	 * first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		connectionHolder.setConnectionType(2);
		setSessionProtocol(SESSIONPROTOCOL_CUPERTINOSTREAMING);
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes()
	{
		// Indexes are copied out and the map cleared under the lock, then closed outside it. This
		// way index.close and the listener calls never run while holding indexMap, and a later
		// getIndex finds nothing cached.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();

		synchronized(indexMap)
		{
			indexList.addAll(indexMap.values());
			indexMap.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexList)
		{
			index.close();
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			// Only a Cupertino streamer context gets the destroy notice; indexes under other
			// contexts are closed without one.
			if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnDestroy(index);
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are released before the base session shuts down.
		closeAllIndexes();

		super.shutdown();
	}

	/**
	 * True when the media file of a VOD request is in the application's storage folder.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String streamName, String streamExt, String resolvedName)
	{
		IApplicationInstance appInstance = appCtx.getAppInstance();
		// Without an application instance or a resolved name the file cannot be located, so the
		// result is false.
		if (appInstance == null || resolvedName == null)
			return false;
		String storagePath = appInstance.getStreamStoragePath();
		File file = new File(storagePath, resolvedName);
		// The name is tried as given, then with the extension appended: for "movie" with extension
		// "mp4", storage/movie is checked first, then storage/movie.mp4. isFile rejects a
		// directory, so a folder with the stream's name still gives false.
		if (!file.exists() && streamExt != null && streamExt.length() > 0)
			file = new File(storagePath, resolvedName + "." + streamExt);
		return file.isFile();
	}

	/**
	 * The index of a VOD stream of this session, made (init, open, index) on first request.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		// The same stream with a different start or duration gets its own index; for example,
		// "clip", 0 and 30000 give the key "clip|0|30000".
		String indexKey = streamName + "|" + playStart + "|" + playDuration;
		IHTTPStreamerCupertinoIndex index = null;
		// Only the lookup is locked; building the index below runs outside the lock.
		synchronized(indexMap)
		{
			index = indexMap.get(indexKey);
		}
		if (index != null)
			return index;

		IApplicationInstance appInstance = appCtx.getAppInstance();
		HTTPStreamerApplicationContextCupertinoStreamer notifyCtx = null;
		if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			notifyCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;

		boolean success = false;
		try
		{
			// A media reader content type of 2 for the extension selects a playlist index; any
			// other value selects a file index.
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			// The steps run as create notice, init, open and indexFile, each followed by its
			// listener notice, so a listener hears of a step only after that step returned without
			// throwing.
			if (notifyCtx != null)
				notifyCtx.notifyVODListenerOnCreate(index, appCtx, httpSession, streamName, resolvedName, indexKey);

			index.init(appCtx, httpSession, getSessionId(), streamExt, resolvedName, playStart, playDuration);
			if (notifyCtx != null)
				notifyCtx.notifyVODListenerOnInit(index, appCtx, httpSession, streamName, resolvedName, indexKey);

			index.open();
			if (notifyCtx != null)
				notifyCtx.notifyVODListenerOnOpen(index, appCtx, httpSession, streamName, resolvedName, indexKey);

			index.indexFile(httpSession);
			if (notifyCtx != null)
				notifyCtx.notifyVODListenerOnIndex(index, appCtx, httpSession, streamName, resolvedName, indexKey);

			// The index is cached only after every step has succeeded, so a failed build is not
			// kept and the next request for the same key tries again.
			synchronized(indexMap)
			{
				indexMap.put(indexKey, index);
			}
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
		}

		// On any failure the partly built index is closed, exceptions from close are swallowed,
		// and null goes back to the caller.
		if (!success)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}

		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			// Position updates run under the session lock inherited from HTTPStreamerSessionBase.
			synchronized(lock)
			{
				// The live position becomes the end of the chunk: a start timecode of 60000 with a
				// duration of 10000 sets it to 70000.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// After chunk 4, chunk 5 only moves the position to its own end. Chunk 9 first
				// sets the position to its own start, then to its end.
				long chunkIndex = chunk.getChunkIndex();
				// a chunk out of sequence is a seek: the position jumps to its start
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
					setStreamPosition(chunk.getStartTimecode());
				lastChunkIndex = chunkIndex;
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
}
