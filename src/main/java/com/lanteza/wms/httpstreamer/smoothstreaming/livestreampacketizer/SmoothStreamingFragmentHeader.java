package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The boxes of a fragment that come before its samples (moof and the mdat header).
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until setHeaderData is called.
	 */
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
