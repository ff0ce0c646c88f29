package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the encoded audio, video and data packets of each destination back in timecode order before they are
 * published. The encoders of a session run on their own threads, so their output arrives out of order; every flush
 * interval the sorter hands back, in timecode order, the packets that no earlier packet can precede any more (all
 * audio and video tracks of the destination have passed their timecode) or that waited longer than the buffer size.
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * A waiting packet with the wall-clock time it entered the sorter. bufferSize is measured
	 * against that time.
	 */
	class SortEntry
	{
		TranscoderPacketSorterHolder holder;
		long arrival;

		SortEntry(TranscoderPacketSorterHolder holder)
		{
			this.holder = holder;
			this.arrival = System.currentTimeMillis();
		}
	}

	/**
	 * Entries stay sorted by timecode. The last timecodes are the highest audio and video
	 * timecodes seen, or -1 before the first.
	 */
	class DestinationQueue
	{
		List<SortEntry> entries = new ArrayList<SortEntry>();
		long lastAudioTimecode = -1;
		long lastVideoTimecode = -1;
	}

	private Object lock = new Object();
	private Map<String, DestinationQueue> destinations = new HashMap<String, DestinationQueue>();
	/**
	 * Milliseconds a packet may wait before it is forced out whatever the other tracks have
	 * reached.
	 */
	private int bufferSize = 750;
	/**
	 * Milliseconds between flushes. A value of 0 or less is waited as 1.
	 */
	private int flushInterval = 75;
	private String sorterName = "";
	private boolean running = true;
	/**
	 * Only checked for having been set (>= 0). A track counts toward the safe timecode only once
	 * its submit timecode is set.
	 */
	private long lastAudioSubmitTimecode = -1;
	private long lastVideoSubmitTimecode = -1;
	private long lastDataSubmitTimecode = -1;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastAudioSubmitTimecode = timecode;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastVideoSubmitTimecode = timecode;
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastDataSubmitTimecode = timecode;
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			DestinationQueue queue = destinations.get(destinationName);
			if (queue == null)
			{
				queue = new DestinationQueue();
				destinations.put(destinationName, queue);
			}

			// keep the queue in timecode order, packets of equal timecode in arrival order
			int pos = queue.entries.size();
			// The scan starts at the tail because new packets mostly belong near the end, so
			// insertion is usually short.
			while(pos > 0 && queue.entries.get(pos - 1).holder.packetTimecode > holder.packetTimecode)
				pos--;
			queue.entries.add(pos, new SortEntry(holder));

			// Data packets never raise these, so data alone never holds a flush back.
			if (holder.packetType == 8 && holder.packetTimecode > queue.lastAudioTimecode)
				queue.lastAudioTimecode = holder.packetTimecode;
			else if (holder.packetType == 9 && holder.packetTimecode > queue.lastVideoTimecode)
				queue.lastVideoTimecode = holder.packetTimecode;
		}
	}

	/**
	 * Hands the packets that are ready back to their senders, in timecode order.
	 *
	 * @param all  hand back every packet
	 * @return the count of packets handed back
	 */
	public int flush(boolean all)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		// One clock reading serves every destination in this flush.
		long now = System.currentTimeMillis();

		synchronized(lock)
		{
			for(DestinationQueue queue : destinations.values())
			{
				// the timecode that all audio and video tracks seen for this destination have passed
				long safeTimecode = Long.MAX_VALUE;
				// For example, audio at 1000 and video at 960 give 960. Packets up to 960 leave,
				// and the rest wait for video.
				if (queue.lastAudioTimecode >= 0 && lastAudioSubmitTimecode >= 0)
					safeTimecode = Math.min(safeTimecode, queue.lastAudioTimecode);
				if (queue.lastVideoTimecode >= 0 && lastVideoSubmitTimecode >= 0)
					safeTimecode = Math.min(safeTimecode, queue.lastVideoTimecode);
				// With no tracked audio or video, only timed-out packets leave, or everything when
				// all is set.
				if (safeTimecode == Long.MAX_VALUE)
					safeTimecode = -1;

				// the oldest waiting packet that timed out forces out everything before it
				long forceTimecode = -1;
				// The queue is sorted, so a timed-out packet also releases every lower timecode,
				// even fresh ones. For example, with bufferSize 750, a packet at 5000 that waited
				// 800 ms releases everything up to 5000.
				for(SortEntry entry : queue.entries)
				{
					if (now - entry.arrival >= bufferSize)
						forceTimecode = Math.max(forceTimecode, entry.holder.packetTimecode);
				}

				while(queue.entries.size() > 0)
				{
					SortEntry entry = queue.entries.get(0);
					long timecode = entry.holder.packetTimecode;
					// Stop at the first entry past both limits. Every entry behind it has a later
					// timecode.
					if (!all && timecode > safeTimecode && timecode > forceTimecode)
						break;
					queue.entries.remove(0);
					ready.add(entry.holder);
				}
			}
		}

		// Senders are called after the lock is released, so their work does not hold up packets
		// being added.
		for(TranscoderPacketSorterHolder holder : ready)
		{
			if (holder.sender != null)
				holder.sender.addSorterPacket(holder);
		}

		return ready.size();
	}

	/**
	 * Wakes run at once so it ends without waiting out the interval. Packets still queued are not
	 * flushed by run.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				synchronized(lock)
				{
					if (!running)
						break;
					// A wait of 0 would block until notified, hence the floor of 1. Shutdown wakes
					// the wait early.
					lock.wait(flushInterval <= 0 ? 1 : flushInterval);
					// Checked again because shutdown may have been called during the wait.
					if (!running)
						break;
				}
				flush(false);
			}
			catch(Exception e)
			{
				// An exception in one flush is logged and the loop keeps going.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: " + e.toString());
			}
		}
	}
}
