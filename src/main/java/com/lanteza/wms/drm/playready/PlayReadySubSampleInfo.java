package com.lanteza.wms.drm.playready;

/**
 * One subsample of an encrypted sample: the bytes left clear, then the bytes encrypted.
 */
public class PlayReadySubSampleInfo
{
	/**
	 * Clear bytes come first in the subsample, then the encrypted bytes.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
