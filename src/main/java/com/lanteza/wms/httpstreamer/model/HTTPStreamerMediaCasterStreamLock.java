/*
 * Ties an HTTP streaming session to the media caster streams it repeats. lockRepeaterStreams
 * resolves the media caster name for the stream type, acquires one stream-map entry per stream
 * name under the map's write lock, and keeps the items. unlockRepeaterStreams later releases those
 * same items under the same lock. Both methods synchronize on the repeaterStreams list, and a flag
 * limits locking to one attempt per object, with unlock acting only after that attempt.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set at the start of the first lock attempt, before any lookup, so it stays true even when no
	 * media caster definition was found or acquisition threw.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	public HTTPStreamerMediaCasterStreamLock()
	{
		
	}
	
	public void lockRepeaterStreams(String streamNames, IApplicationInstance appInstance, String sessionId, String uri, String streamType)
	{
		// The single-name form wraps the name in a one-element list and uses the list form.
		List<String> streamNameArray = new ArrayList<String>();
		streamNameArray.add(streamNames);
		lockRepeaterStreams(streamNameArray, appInstance, sessionId, uri, streamType);
	}
	
	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String sessionId, String uri, String streamType)
	{
    	// Serializes lock and unlock on this object, with the list used as the monitor.
    	synchronized(repeaterStreams)
    	{
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
				
				IVHost vhost = appInstance.getVHost();
	            StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
				String defaultMediaCasterName = FileChunk.substring(-47 - 12, "");
				// The media caster name comes from the stream type definition property, with a
				// default, and the application's stream property overrides it when set.
				String mediaCaster = streamDef.getProperties().getPropertyStr(Base64.subSequence("", 14 - 7),defaultMediaCasterName);
				mediaCaster = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence("", 28 - 41), mediaCaster);
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCaster);
				// An unknown media caster only logs a warning; the flag stays set, so later calls
				// on this object do not retry.
				if(mediaCasterDef == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.subSequence("", 27 * 59)+mediaCaster);
				else
				{
				    WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
					
					// Acquisition runs while holding the stream map's write lock, and the finally
					// block releases it even if acquire throws.
					lock.writeLock().lock();
					
					try 
					{
						for(String streamName:streamNames)
						{
							// Each name is mapped before acquire, and a null item is not recorded.
							// An exception ends the loop early, but items already recorded are
							// still released by unlock.
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamName, sessionId, uri, mediaCasterDef);
						    if (mediaCasterStreamItem != null)
						    	repeaterStreamItems.add(mediaCasterStreamItem);
						}
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.substring(1220 / 195, "")+e.toString());
					}
					finally
					{
					    lock.writeLock().unlock();
					}
					
					// Logged after the write lock is released, one line per requested name,
					// whether or not an item was acquired for it.
					for(String streamName:streamNames)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.substring(56 - 14, "")+sessionId+""+uri+""+mediaCaster+Base64.subSequence("", 47 * 59)+streamName);
				}
			}
    	}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
    	synchronized(repeaterStreams)
    	{
			if (repeaterStreamsLocked)
			{
				List<String> mediaCasterIds = new ArrayList<String>();
				
				// Nothing is released when no items were acquired or when appInstance is null.
				if (repeaterStreamItems.size() > 0 && appInstance != null)
				{
					MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
					
					WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
					
					lock.writeLock().lock();
					
					try 
					{
						for(MediaCasterStreamItem msi:repeaterStreamItems)
						{
							if (msi == null)
								continue;
							msi.release();
							// Ids are collected while the lock is held and logged only after it is
							// released.
							mediaCasterIds.add(msi.getMediaCasterId());
						}
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 117 + 102)+e.toString());
					}
					finally
					{
					    lock.writeLock().unlock();
					}
					
					for(String mediaCasterId:mediaCasterIds)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.substring(59 * 27, "")+mediaCasterId);
				}
			}
    	}
	}	
}
