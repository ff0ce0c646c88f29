package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

/**
 * An encoded packet (FLV type 8, 9 or 18) waiting in the packet sorter: its fragments, its timecode and the worker that sends it.
 */
public class TranscoderPacketSorterHolder
{
	/**
	 * The fragments of one packet.
	 */
	public static class FragmentList extends RTPPacketFragmentList
	{
		public List<RTPPacketFragment> getFragmentsInternal()
		{
			return getFragments();
		}
	}

	/**
	 * May be null. The sorter then takes the packet off its queue on flush but hands it to no one.
	 */
	public ITranscoderWorkerSorterSender sender = null;
	/**
	 * 8 is audio, 9 is video and 18 is data (FLV tag types). Only 8 and 9 move the sorter's
	 * per-track timecodes.
	 */
	public int packetType = 0;
	public long packetTimecode = 0;
	public FragmentList fragmentList = new FragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}
}
