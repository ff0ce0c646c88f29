package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 parameter sets found in a frame: the sequence parameter set and the picture parameter sets.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
