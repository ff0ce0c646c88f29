/*
 * Holds per-track protection settings (data type, algorithm ID, IV size and key ID), read and
 * written only through its getters and setters, with algorithm ID and IV size starting at zero.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.subSequence("",684/151);
	private int algorithmID = 0;		// Algorithm ID
	private int ivSize = 0;
	private byte keyID[] = null;

	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyID;
	}
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
