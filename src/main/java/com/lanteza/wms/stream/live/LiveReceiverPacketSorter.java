package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * LiveReceiverPacketSorter: puts the packets of a live stream back in timecode order:
 * each packet is held for a sort window after it arrived, and packets come out in order
 * of their absolute timecode (packets of the same timecode in order of arrival).
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet;
		long receiveTime;

		SortItem(AMFPacket packet, long receiveTime)
		{
			this.packet = packet;
			this.receiveTime = receiveTime;
		}
	}

	private LinkedList<SortItem> items = new LinkedList<SortItem>();

	public synchronized void addPacket(AMFPacket packet, long receiveTime)
	{
		long tc = packet.getAbsTimecode();
		// Walk back from the tail, because packets mostly arrive in order and the insert point is
		// then found at once.
		ListIterator<SortItem> iter = items.listIterator(items.size());
		while (iter.hasPrevious())
		{
			SortItem item = iter.previous();
			if (item.packet.getAbsTimecode() <= tc)
			{
				// previous() stepped onto the last packet with timecode <= tc, so next() moves
				// back past it. Equal timecodes then keep arrival order. If no such packet exists,
				// the iterator stays at the head.
				iter.next();
				break;
			}
		}
		iter.add(new SortItem(packet, receiveTime));
	}

	public void addAudio(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public void addVideo(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public void addData(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	/** takes off, in timecode order, the packets held for at least the sort window by currentTime */
	public synchronized List<AMFPacket> getPackets(long currentTime, int sortWindow)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (!items.isEmpty())
		{
			SortItem item = items.getFirst();
			// Only the head is tested, so a packet held long enough still waits behind an
			// earlier-timecode one. Example: received at 1000 with window 200, it is released once
			// currentTime reaches 1200.
			if (item.receiveTime + sortWindow > currentTime)
				break;
			items.removeFirst();
			ret.add(item.packet);
		}
		return ret;
	}
}
