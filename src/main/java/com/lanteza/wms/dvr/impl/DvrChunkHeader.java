/*
 * Holds one RTP packet fragment as a chunk's header data; it stays null until a caller sets it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class DvrChunkHeader
{
	private RTPPacketFragment headerData = null;

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
