/*
 * Static helpers that find the DVR stream manager behind a stream and split versioned stream
 * names. A name whose text after its last dot matches a pattern maps to the part before that dot.
 * That base name and the packetizer name look up a live stream packetizer in the application's
 * stream map, and the packetizer counts as a DVR manager only if it implements IDvrStreamManager.
 * Store lookups then ask that manager for a named or default store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

//Class that can be used to simplify a number of common tasks that need to find references to the packetizer stream manager
public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
	private static final Object dummy = Base64.subSequence("", 269 / 85);

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInst, String packetizerName, String streamName)
	{
		IDvrStreamManager mgr = getStreamManager(appInst, packetizerName, streamName, false);
		if (mgr == null)
			return null;
		return mgr.getStreamStore( streamName);
	}
	
	/**
	 * Falls back to the full name when no version suffix is recognized, so a versioned name and
	 * its base reach the same manager; isCreate is passed straight through to the packetizer
	 * lookup.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInst, String packetizerName, String streamName, boolean isCreate)
	{
		// determine the stream packetizer mgr for the version of this stream
		Object tmpMediaSyncObj=null;
		MediaStreamMap smap = appInst.getStreams();
		String appStreamName = parseVersionedStreamForBase(streamName);
		if(appStreamName==null) appStreamName = streamName;
        IDvrStreamManager psmgr = getDvrManagerByStreamName(smap, packetizerName, appStreamName, isCreate);
        return psmgr;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap smap, String packetizerName, String streamBaseName, boolean isCreate)
	{	
        IDvrStreamManager dvrStreamManager = null;

		if(streamBaseName!=null)
        {
			ILiveStreamPacketizer packetizer = smap.getLiveStreamPacketizer(streamBaseName, packetizerName, isCreate);
			// instanceof is false for null, so a missing packetizer yields null rather than an
			// exception.
			if(packetizer instanceof IDvrStreamManager)
			{   
				dvrStreamManager = (IDvrStreamManager)packetizer;
			}                       
        }

		return dvrStreamManager;
	}
	
	/**
	 * Passes isCreate as true, so this lookup may create the packetizer; it returns null when the
	 * application has no stream map or no DVR manager is found.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInst, String flvPlayback, String streamName)
	{
		Object tmpMediaSyncObj = null;
        MediaStreamMap smap = appInst.getStreams();
        if (smap==null) return null;
		IDvrStreamManager psmgr = getStreamManager(appInst, flvPlayback, streamName, true);
		if(psmgr!=null && streamName!=null)
		{
			return psmgr.getDefaultStreamingStore();
		}
		return null;
	}

	/**
	 * Splits at the last dot. Returns null when there is no dot, when the dot is the last
	 * character, or when the suffix fails the pattern match.
	 */
	public static String parseVersionedStreamForBase(String versionedStream)
	{
		int seperatorIndex = versionedStream.lastIndexOf('.');
		if(seperatorIndex != -1 && versionedStream.length() > seperatorIndex +1)
		{
			String version = versionedStream.substring(seperatorIndex+1);
			if(version.matches(FileChunk.substring(108 - 20, "")))
			{
				return versionedStream.substring(0,seperatorIndex);
			}
		}
		return null;
	}

	/**
	 * Parses the text after the last dot as an int, so cam.12 gives 12, while a missing dot or a
	 * non-numeric suffix gives -1. No pattern is applied, so a suffix such as -2 parses to -2,
	 * which discoverStreams then rejects as negative.
	 */
	public static int parseVersionedStreamForVersion(String versionedStream)
	{
		int version=-1;
		int seperatorIndex = versionedStream.lastIndexOf('.');
		if(seperatorIndex != -1)
		{
			String tmpVersion = versionedStream.substring(seperatorIndex+1);
			try
			{
				return Integer.parseInt(tmpVersion);
			}
			catch (Exception e)
			{
				//An unparseable version leaves the result at -1
			}
		}
		return version;
	}
}
