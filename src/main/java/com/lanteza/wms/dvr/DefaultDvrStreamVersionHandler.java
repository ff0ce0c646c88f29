/*
 * Decides which DVR stream store to record into or play from, and whether an archived version is
 * loaded or deleted, mostly from the stream manager's archive strategy string. Each strategy-based
 * decision goes through getArchiveStrategy, which swaps a constant in for any exception the
 * manager throws. The store searches reverse the list from getStreamStores in place and take the
 * first match, which is the last qualifying store in the original order. handleArchivedStream asks
 * shouldLoadArchivedStream and then either loads the version into the manager or logs at info that
 * it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;
	
	/**
	 * Any exception from the manager is swallowed and replaced by a constant strategy, so callers
	 * always get a string back from this step.
	 */
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName)
	{
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch(Exception e)
		{
			return Base64.subSequence("", -39 - -56);
		}
	}

	/**
	 * Searches only when the strategy equals one constant; otherwise it returns null and no
	 * existing store is reused. Example: stores [A, B, C] where B and C can record are reversed to
	 * [C, B, A], so C is returned.
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore retval = null;
		
		String archiveStrategy = getArchiveStrategy(streamManager,streamName);
		if(Base64.subSequence("", -17 - 49).equals(archiveStrategy))
		{
			List<IDvrStreamStore> sStores = streamManager.getStreamStores();
			if(sStores!=null && !sStores.isEmpty())
			{
				Collections.reverse(sStores);
				for(IDvrStreamStore expStore : sStores)
				{
					if(expStore.canRecord())
					{
						retval = expStore;
						break;
					}
				}
			}
		}
		
		return retval;
	}
	

	/**
	 * Prefers the manager's current recording store if it can play. Otherwise it runs the same
	 * reverse scan using canPlay, and returns null if the list is null or empty or no store
	 * qualifies.
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore retval = null;
		
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		if(recordingStore!=null && recordingStore.canPlay())
		{
			retval = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> sStores = streamManager.getStreamStores();
			if(sStores!=null && !sStores.isEmpty())
			{
				Collections.reverse(sStores);
				for(IDvrStreamStore expStore : sStores)
				{
					if(expStore.canPlay())
					{
						retval = expStore;
						break;
					}
					
				}
			}
		}
		
		return retval;
	}
	
	
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String version, SortedSet<Integer> versions, DvrManifestHolder holder)
	{
		boolean retval = false;
		
		if(shouldLoadArchivedStream(streamManager, streamName, version,versions, holder))
		{
			streamManager.loadArchivedStore(version, holder);
			retval =true;
		}
		else
		{
			String format = Base64.subSequence("", -63 - 30);
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(format, FileChunk.substring(14 - 9, ""), streamManager.getApplicationInstance().getContextStr(), version));
			retval = false;		
		}
		
		return retval;
	}


	/**
	 * For one strategy constant, it loads only the newest version. Example: versions {1, 2, 3}
	 * with a version string that parses to 3 gives true, and one that parses to 2 gives false.
	 * versions.last() throws on an empty set. For any other strategy, it loads if either of two
	 * manifest boolean properties is true, each defaulting to false.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String version, SortedSet<Integer> versions, DvrManifestHolder holder)
	{
		boolean retval = false;
		
		String archivingStrategy = getArchiveStrategy(streamManager, streamName);
		
		if(archivingStrategy.equals(FileChunk.substring(41 * 41, "")))
		{
			int ver = DvrStreamManagerUtils.parseVersionedStreamForVersion(version);
			if(versions.last().intValue()==ver)
			{
				retval = true;
			}
		}
		else
		{
			boolean primaryFlag = holder.getPropertyBoolean(Base64.subSequence("", -16 - -40), false);
			boolean secondaryFlag = holder.getPropertyBoolean(Base64.subSequence("", 548 / 131), false);
			if(primaryFlag || secondaryFlag)
			{
				retval = true;
			}
		}
		
		return retval;
	}

	/**
	 * The answer depends only on the strategy resolved for the manager's base stream name: true
	 * exactly when it equals one constant.
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archive)
	{
		boolean retval = false;
		
		String archiveStrat = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		
		if(archiveStrat.equals(Base64.subSequence("", 19 * 21)))
		{
			retval = true;
		}
		
		return retval;
	}
	
}
