/*
 * Rebuilds manifest entries from the binary records written by the entry classes' serialize
 * methods. It reads a version byte and the type, then switches on the type. Type 0 gives a
 * metadata entry; 8, 9 and 18 give chunk entries; 999 gives a codec entry; 998 gives a time map
 * entry. Each case reads its fields in the writer's order. Unknown types, and any exception while
 * reading such as a truncated buffer, give null, so callers must check the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer data)
	{
		int type = -1, index = 0;
		long start = 0L, stop = 0L;
		
		DvrChunkArtifact artifact = null;
		DvrEncryptionInfoHolder encryptions = null;
		MediaCodecInfoVideo videoCodec = null;
		MediaCodecInfoAudio audioCodec = null;
		TimeMapRecord timemapRecord = null;
		
		try
		{
			// Skips the version byte without checking it.
			data.get();
			type = data.getInt();
			
			switch (type)
			{
				case 0:		case 8:		case 9:		case 18:
				
					// Metadata and chunk records share the index, start and artifact layout.
					// Metadata records carry no stop and end with a metadata blob instead of
					// encryption info.
					boolean metadata = type == 0;
					
					index = data.getInt();
					start = data.getLong();
					if (!metadata)
						stop = data.getLong();
					
					String artifactContainer = null;
					// A length of zero or less skips the read and leaves the container null; the
					// name below works the same way.
					int artifactContainerLength = data.getInt();
					if (artifactContainerLength > 0)
					{
						byte[] artifactContainerBytes = new byte[artifactContainerLength];
						data.get(artifactContainerBytes, 0, artifactContainerLength);
						artifactContainer = new String(artifactContainerBytes);
					}
					
					String artifactName = null;
					int artifactNameLength = data.getInt();
					if (artifactNameLength > 0)
					{
						byte[] artifactNameBytes = new byte[artifactNameLength];
						data.get(artifactNameBytes, 0, artifactNameLength);
						artifactName = new String(artifactNameBytes);
					}
					
					int artifactSize = data.getInt();
					
					// An artifact is built only when both strings are non-empty. Otherwise the
					// size is read but discarded, matching the three zero ints written for a
					// missing artifact.
					if (artifactContainer != null && artifactName != null)
						artifact = new DvrChunkArtifact(artifactContainer, artifactName, artifactSize);
					
					if (metadata)
					{
						int metadataLength = data.getInt();
						// Starts as an empty array, so a zero-length blob still yields a non-null
						// array.
						byte[] metadataBytes = new byte[0];
						if (metadataLength > 0)
						{
							metadataBytes = new byte[metadataLength];
							data.get(metadataBytes, 0, metadataLength);
						}
						return new DvrManifestOnMetadataEntry(index, start, artifact, metadataBytes);
					}
					else
					{
						// When this length is zero, the encryption holder stays null.
						int encryptionDataLength = data.getInt();
						if (encryptionDataLength > 0)
						{
							byte[] encryptionBytes = new byte[encryptionDataLength];
							data.get(encryptionBytes, 0, encryptionDataLength);
							encryptions = new DvrEncryptionInfoHolder();
							encryptions.deserialize(encryptionBytes);
						}
						
						return new DvrManifestChunkEntry(type, index, start, stop, artifact, encryptions);
					}
						
				case 999:
					
					index = data.getInt();
					start = data.getLong();
					
					// Video is read before audio, matching DvrManifestCodecEntry.serialize, and
					// both blobs are decoded from offset 0.
					int videoCodecSize = data.getInt();
					if (videoCodecSize > 0)
					{
						byte[] videoCodecData = new byte[videoCodecSize];
						data.get(videoCodecData, 0, videoCodecSize);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(videoCodecData, 0, videoCodecSize);
					}
					
					int audioCodecSize = data.getInt();
					if (audioCodecSize > 0)
					{
						byte[] audioCodecData = new byte[audioCodecSize];
						data.get(audioCodecData, 0, audioCodecSize);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(audioCodecData, 0, audioCodecSize);
					}
					
					// start is passed as the single timecode, so stop comes back equal to start.
					return new DvrManifestCodecEntry(index, start, audioCodec, videoCodec);
							
				case 998:
					
					index = data.getInt();
					start = data.getLong();
					
					// This is a length-prefixed TimeMapRecord blob; a zero length leaves the
					// record null.
					int timemapRecordSize = data.getInt();
					if (timemapRecordSize > 0)
					{
						byte[] timemapRecordData = new byte[timemapRecordSize];
						data.get(timemapRecordData, 0, timemapRecordSize);
						timemapRecord = new TimeMapRecord();
						timemapRecord.deserialize(timemapRecordData, 0, timemapRecordSize);
					}
					
					return new DvrManifestTimeMapEntry(index, start, timemapRecord);
							
					// Unknown types return null without consuming the rest of the record.
					default: return null;
			}			
			
		} catch (Exception e) {
			// Reading errors are logged here and fall through to return null. These include a
			// BufferUnderflowException from a record shorter than its length fields claim.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(63 * 21, "") + e.toString());
			e.printStackTrace();
		}
		
		return null;
	}

}
