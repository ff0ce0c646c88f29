/*
 * Declares the per-stream DVR manager: a live stream packetizer that owns the stream stores of one
 * base stream name, with one recording store and one default store for playback. It starts,
 * pauses, resumes and stops recording, each call returning a store. It takes packet holders and
 * onMetadata packets for storage and sends events to recording and store listeners. It also
 * exposes DVR settings, such as storage window, minimum chunks, archive strategy, storage
 * directory and file-system class, along with calls that move manifest entries and repeater items
 * by stream name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Extending ILiveStreamPacketizer lets a DVR manager be used wherever a live packetizer is
 * expected.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getStreamBaseName();
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String streamStoreName, DvrManifestHolder manifestHolder);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * The parameter order here is audio, then video, then the key-frame pair.
	 * IDvrStreamStore.storeChunks takes video, audio and data instead, so arguments cannot be
	 * passed through position by position.
	 */
	public long storeChunks(int audioSeqFirst, DvrPacketHolder audioPackets, int videoSeqFirst, DvrPacketHolder videoPackets, int videoSeqKeyFrame, DvrPacketHolder videoPacketsVideoSeqKeyFrame);
	public boolean storeOnMetadata(long systemTime, AMFPacket metaDataPacket);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void removeDvrRecordingListener(IDvrRecordingListener listener);
	/**
	 * Takes the same time values, in the same order, as IDvrRecordingListener.timeReset.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long vidTimecode, long audioTimecode, long systemTime, long playTime);
	public void addDvrStoreListener(IDvrStoreListener listener);
	public void removeDvrStoreListener(IDvrStoreListener listener);
	/**
	 * The parameters match IDvrStoreListener.dvrStreamStorageDeleted after its manager argument.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore storeItem, IDvrFileSystem fileSystem, boolean deleteStatus);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public String getDvrFileSystemClass();
	/**
	 * These calls address manifests, range groups and entries by stream name. The two
	 * repeater-item methods return nothing and take the caller's list instead.
	 */
	public void initialManifest(String streamName, IDvrManifest manifestItem);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolderList);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolderList, long from);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public String getContextStr();
	public void touch(long currentTimeMilli);
}
