/*
 * Declares the policy for versioned DVR streams: which archive strategy applies to a stream name,
 * and which existing store to reuse for recording or playing. For each archived version found,
 * given its manifest holder and the set of all version numbers, it decides whether to handle, load
 * or delete it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String version, SortedSet<Integer> versions, DvrManifestHolder holder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String version, SortedSet<Integer> versions, DvrManifestHolder holder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archive);
}
