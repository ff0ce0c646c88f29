package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Default delegate that hands out the encryption info recorded with a DVR chunk.
 * Subclasses may return a different key per chunk.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Returns null when the entry is not a chunk entry, or when it has no recorded encryptions.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
