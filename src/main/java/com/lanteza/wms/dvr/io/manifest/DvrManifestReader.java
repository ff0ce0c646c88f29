/*
 * Rebuilds the in-memory DVR manifest from the file system. loadManifestFromFileSystem first reads
 * the main manifest; only when that succeeds does it list the containers, parse each one's
 * manifest with DvrManifestContainerParser and convert the raw holders into typed manifest entries
 * by type code, adding one list per container. After all containers it purges entries outside the
 * configured window. Each load replaces both the manifest and the main manifest info, which the
 * getters then expose.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {

	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Replaced with a fresh empty manifest at the start of every load, so a failed load leaves an
	 * empty manifest rather than stale entries.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest() {
		return this.manifest;
	}

	public DvrManifestHolder getMainManifestInfo() {
		return this.mainManifest;
	}

	/**
	 * Returns true only when the main manifest was found and no exception escaped; a container
	 * whose manifest cannot be read is skipped and does not make the result false.
	 */
	public boolean loadManifestFromFileSystem() {
		boolean validManifest = false;

		// Initialize / Empty initial manifest
		this.manifest = new DvrInternalManifest();
		mainManifest = null;

		try {

			// Populate main manifest from main manifest file
			mainManifest = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
			if (mainManifest != null) {

				// Create container manifest parser
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);

				// Loop through container folders to process each container manifest
				String containers[] = fileSystem.listContainers();
				// With no containers the load still counts as valid and leaves an empty manifest.
				if (containers != null && containers.length > 0) {
					for (int i = 0; i < containers.length; i++) {

						// Retrieve filesystem child directory name for current processing container manifest
						String containerName = containers[i];

						// Find/Read all the entries in current container manifest file from filesystem 
						List<DvrEntryHolder> containerEntries = containerParser.retrieveContainerManifest(containerName);
						if (containerEntries != null) {

							// Create container manifest entry list
							List<DvrManifestEntry> listMapEntries = new ArrayList<DvrManifestEntry>();

							// Translate container manifest entries to internal manifest entries
							for (DvrEntryHolder entryHolder : containerEntries) {
								DvrManifestEntry mapEntry = null;
								MediaCodecInfoAudio audioCodec = null;
								MediaCodecInfoVideo videoCodec = null;

								// The type code picks the entry class: 999 builds a codec entry,
								// 998 a time map entry, 0 an onMetadata entry, and 8, 9 and 18
								// chunk entries; any other code is logged and dropped.
								switch (entryHolder.type) {
								case 999:
									// A null or empty decoded buffer leaves that codec null, so a
									// codec entry may carry audio only, video only or neither.
									byte audioHexBuffer[] = Base64.decode(entryHolder.audioCodec);
									if (audioHexBuffer != null && audioHexBuffer.length > 0) {
										audioCodec = new MediaCodecInfoAudio();
										audioCodec.deserialize(audioHexBuffer, 0, audioHexBuffer.length);
									}

									byte videoHexBuffer[] = Base64.decode(entryHolder.videoCodec);
									if (videoHexBuffer != null && videoHexBuffer.length > 0) {
										videoCodec = new MediaCodecInfoVideo();
										videoCodec.deserialize(videoHexBuffer, 0, videoHexBuffer.length);
									}

									mapEntry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, audioCodec, videoCodec);
									break;
								case 8:
								case 9:
								case 18:
									// Chunk entries are kept only when their file exists in the
									// container; otherwise mapEntry stays null and the entry is
									// dropped without a log message.
									if(doesArtifactExist(containerName, entryHolder.path)) {
										DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerName, entryHolder.path, entryHolder.size);
										mapEntry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, chunkArtifact);
										// Encryption info is attached only when the manifest entry
										// carried the attribute.
										if(entryHolder.encBase64 != null) {
											DvrEncryptionInfoHolder currEncryptionInfo = new DvrEncryptionInfoHolder();
											currEncryptionInfo.deserializeBase64(entryHolder.encBase64);
											((DvrManifestChunkEntry)mapEntry).setEncryptions(currEncryptionInfo);
										}
									}
									break;
								case 0:
									// onMetadata entries need their file to exist as well, while
									// time map entries below need no file check.
									if(doesArtifactExist(containerName, entryHolder.path)) {
										DvrChunkArtifact onMetadataArtifact = new DvrChunkArtifact(containerName, entryHolder.path, entryHolder.size);
										byte onMetadataBuffer[] = Base64.decode(entryHolder.metadata);
										mapEntry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, onMetadataArtifact, onMetadataBuffer);
									}
									break;
								case 998:
									TimeMapRecord timeMapRecord = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.packetTime90, entryHolder.utcTime, entryHolder.name);
									mapEntry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.start, timeMapRecord);
									break;
								default:
									WMSLogger.getLogger(logClass).warn(FileChunk.substring(63 - -39, "") + entryHolder);
								}
								if (mapEntry != null) {
									listMapEntries.add(mapEntry);
								}
							}

							// Add all entries to manifest 
							manifest.addToManifest(listMapEntries);
						}
					}
				}

				// Continuous window purge for manifest
				int maxWindowSeconds = mainManifest.getPropertyInt(FileChunk.substring(-44 - -35, ""), 0);
				if (maxWindowSeconds > 0) {
					DvrManifestEntryRangeGroup purgeRange = manifest.getEntriesToPurge(maxWindowSeconds);
					manifest.purgeEntries(purgeRange);
				} 
				
				// valid 1st-pass manifest load from fs
				validManifest = true;
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(47 + 119, ""), FileChunk.substring(-28 - -44, "")), ex);
			ex.printStackTrace();
		}
		return validManifest;
	}

	protected boolean doesArtifactExist(String containerDirectory, String artifactName) {
		boolean exists =  false;
		// Without a file system every lookup fails, so every chunk and onMetadata entry would be
		// dropped.
		if(this.fileSystem != null) {
			exists = this.fileSystem.exists(containerDirectory, artifactName);
		}
		return exists;
	}
}
