package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The protection header of a protected file: the DRM system id and its data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 hex digits), or null if there is none.
	 */
	public String getSystemIdAsString()
	{
		// Only a 16-byte id forms a GUID. Example: bytes 00 to 0f give
		// 00010203-0405-0607-0809-0A0B0C0D0E0F.
		if (systemId == null || systemId.length != 16)
			return null;

		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
