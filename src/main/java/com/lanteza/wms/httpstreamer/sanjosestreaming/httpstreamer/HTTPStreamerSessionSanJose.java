/*
 * Session for one client of this streaming variant. It caches one index per resolved stream name:
 * getIndex builds on-demand indexes with a play range, getIndexLive builds live ones, and shutdown
 * closes them all. It also tracks the stream position from the chunks it serves, logs a seek when
 * VOD chunk numbers jump, and records which file ids have had their first ABST request.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by resolved stream name, one index per name; an index is added only after it has
	 * opened and indexed without error.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexMap = new HashMap<String, IHTTPStreamerSanJoseIndex>();

	public HTTPStreamerSessionSanJose()
	{
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes()
	{
		// Indexes are copied out and the map is cleared under its lock, then closed outside the
		// lock, so close calls never run while the map is held.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexMap)
		{
			indexList.addAll(indexMap.values());
			indexMap.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexList)
		{
			index.close();
		}
	}
	
	public void shutdown()
	{
		// Indexes close before the base shutdown; the disconnect is logged only for validated
		// sessions.
		closeAllIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null,null,FileChunk.substring(52 - 24, "o|puorg"), "disconnect", 200, this.getSessionId());	
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String urlId)
	{
		return indexMap.containsKey(urlId);
	}
	
	/**
	 * Builds a live index with play start 0 and duration -1, so no range is applied. Any failure
	 * closes the partly built index, ignores errors from that close, and returns null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		boolean success = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appCtx, httpSession, streamName, streamExt, resolvedName, 0, -1);
			index.open();
			index.indexFile(httpSession);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.subSequence("", 53 * 31) + e.toString());
		}
		
		if (!success)
		{
			try
			{
				if (index != null)
				{
					index.close();
				}
			}
			catch (Exception e) {}
			index = null;
		}
		
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		// A failed creation is not cached, so the next request for the same name tries again.
		index = indexMap.get(resolvedName);
		if (index == null)
		{
			index = createIndexLive(appCtx, httpSession, streamName, streamExt, resolvedName);
			if (index != null)
				indexMap.put(resolvedName, index);
		}
		
		return index;
	}
	
	/**
	 * The play range only takes effect when the index is first created; a later call with the same
	 * resolved name gets the cached index whatever playStart and playDuration it passes. Returns
	 * null if creation fails.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		appCtx.getAppInstance();
		index = indexMap.get(resolvedName);
		if (index == null)
		{
			boolean success = false;
			
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appCtx, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				indexMap.put(resolvedName, index);
				success = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.subSequence("", 43 + 16) + e.toString());
			}
			
			if (!success)
			{
				try
				{
					if (index != null)
					{
						index.close();
					}
				}
				catch (Exception e) {}
				index = null;
			}
		}
		
		return index;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1373 / 229), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * -1 until the first VOD chunk, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
		
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position is moved to the end of the live chunk.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk fragment)
	{
		if (fragment != null)
		{
			synchronized(lock)
			{
				long chunkIndex = fragment.getChunkIndex();
				long startTC = fragment.getStartTimecode();
				long duration = fragment.getDuration();
				
				// Chunks 4 then 5 count as in order. Chunks 4 then 9 move the position to chunk
				// 9's start and log a seek, and then the position moves to chunk 9's end.
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(startTC);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(45 * 17, ""), "seek", 200, this.stream.getName());
					}
				}
				
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTC + duration);	
			}
		}
	}
	
	private Set<String> firstRequestIds = new HashSet<String>();
	
	/**
	 * True until addFirstABSTRequest has stored the id; the check and the add are separate calls,
	 * each holding the set's lock.
	 */
	public boolean isFirstABSTRequest(String fileId)
	{
		boolean result = false;
		
		synchronized(firstRequestIds)
		{
			result = !firstRequestIds.contains(fileId);
		}
		
		return result;
	}
	
	public void addFirstABSTRequest(String fileId)
	{
		synchronized(firstRequestIds)
		{
			firstRequestIds.add(fileId);
		}
	}
}
