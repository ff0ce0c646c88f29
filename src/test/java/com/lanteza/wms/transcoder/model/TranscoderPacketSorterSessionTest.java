/*
 * Checks the order in which TranscoderPacketSorterSession hands packets back to their sender.
 * Video, audio and data packets go in out of order under one destination name. A Sender records
 * the timecode of each packet it is handed, so each assertion reads the release order from that
 * list. flush(false) may release a packet only once every track has reached its timecode, or once
 * the packet has waited longer than the buffer size. flush(true) releases whatever is left.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The packet sorter puts the encoders' output back in timecode order before it is published.
 */
public class TranscoderPacketSorterSessionTest
{
	/**
	 * Records each released packet's timecode in release order. sendSorterHolder always reports
	 * success, so a send never holds a packet back.
	 */
	static class Sender implements ITranscoderWorkerSorterSender
	{
		List<Long> timecodes = new ArrayList<Long>();

		public String getName()
		{
			return "dest";
		}

		public void setName(String name)
		{
		}

		public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
		{
			timecodes.add(sorterHolder.packetTimecode);
		}

		public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
		{
			return true;
		}
	}

	/**
	 * Each packet carries three bytes of data. The tests pass 9 for video, 8 for audio and 18 for
	 * data, which are the FLV tag type numbers.
	 */
	private static TranscoderPacketSorterHolder holder(Sender sender, int type, long timecode)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sender, type, timecode);
		holder.addFragment(new byte[] {1, 2, 3}, 0, 3);
		return holder;
	}

	@Test
	public void packetsGoOutInTimecodeOrderOnceAllTracksPassedThem()
	{
		Sender sender = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		// A buffer of 60000 is far longer than these tests run, so no packet is released for its
		// age until the second test sets the buffer to 0.
		sorter.setBufferSize(60000);
		sorter.addAudioSubmitTimecode(0);
		sorter.addVideoSubmitTimecode(0);

		sorter.addVideoPacket("dest", holder(sender, 9, 40));
		sorter.addAudioPacket("dest", holder(sender, 8, 23));
		sorter.addVideoPacket("dest", holder(sender, 9, 0));
		sorter.addAudioPacket("dest", holder(sender, 8, 46));
		sorter.addDataPacket("dest", holder(sender, 18, 30));

		// audio has reached 46 and video 40: everything up to 40 can go, the audio at 46 waits
		assertEquals(4, sorter.flush(false));
		// Video 0 was added after video 40 but still goes out first, so the sorter orders by
		// timecode across all tracks, not by arrival.
		assertEquals("[0, 23, 30, 40]", sender.timecodes.toString());

		// A forced flush no longer waits for the other tracks, so the audio packet at 46 goes out
		// alone.
		assertEquals(1, sorter.flush(true));
		assertEquals(46L, (long)sender.timecodes.get(4));
	}

	@Test
	public void packetsThatWaitedLongerThanTheBufferGoOut()
	{
		Sender sender = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		sorter.setBufferSize(60000);
		sorter.addAudioSubmitTimecode(0);
		sorter.addVideoSubmitTimecode(0);

		// the audio lags at 10, so the video waits for it
		sorter.addAudioPacket("dest", holder(sender, 8, 10));
		sorter.addVideoPacket("dest", holder(sender, 9, 80));
		sorter.addVideoPacket("dest", holder(sender, 9, 40));
		// Audio has reached only 10, so 10 is the highest timecode every track has passed; the
		// video packets at 40 and 80 stay behind it.
		assertEquals(1, sorter.flush(false));
		assertEquals("[10]", sender.timecodes.toString());

		// until it waited longer than the buffer size
		sorter.setBufferSize(0);
		// With a zero buffer both waiting video packets are old enough, and they leave sorted (40
		// before 80) even though 80 was added first.
		assertEquals(2, sorter.flush(false));
		assertEquals("[10, 40, 80]", sender.timecodes.toString());
	}
}
