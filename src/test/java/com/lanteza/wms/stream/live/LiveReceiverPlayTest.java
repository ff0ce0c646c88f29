package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A live stream published into a LiveReceiver reaches the LivePlayer of a play stream of the
 * same name. LiveReceiver checks the licence of a stream of the instance's map on its first
 * packet (MediaStreamMap.addLicense); with no licence data that check refuses it, so the test
 * publishes into a stream that is named in the map but has no index there (no client), for
 * which the check hands back no licence holder.
 */
public class LiveReceiverPlayTest
{
	@Test
	public void publishedPacketsReachThePlayer()
	{
		StreamTestHost host = new StreamTestHost(new File(System.getProperty("java.io.tmpdir")));
		// Stream type "live" maps to MediaStreamLive and its player MediaStreamLivePlay.
		host.streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));

		// Src 5 keeps the publishing stream apart from the play stream's src 1.
		MediaStream publishStream = host.namedStream(new MediaStreamLive(), 5, "cam");

		// the player starts at the live edge: it gets what is published from then on
		Client client = host.client(1);
		MediaStreamLivePlay player = new MediaStreamLivePlay();
		MediaStream playStream = host.playStream(new MediaStreamLive(), player, client, 1);
		playStream.setName("cam");
		player.reset(true);
		player.startPlay();
		assertTrue(player.play());

		// Video goes at 0, 40 … 360, with only the first frame a key frame. Audio goes 10 ms after
		// each frame, so the last packet is audio at 370.
		for (int i = 0; i < 10; i++)
		{
			StreamTestHost.publishVideo(publishStream, i * 40, i == 0);
			StreamTestHost.publishAudio(publishStream, i * 40 + 10);
		}
		publishStream.flush();

		// the receiver keeps the packets in timecode order for its players
		List<AMFPacket> packets = publishStream.getPlayPackets();
		assertEquals(20, packets.size());
		assertEquals(9, packets.get(0).getType());
		assertEquals(8, packets.get(1).getType());
		assertSame(packets.get(0), publishStream.getLastKeyFrame());
		assertEquals(370, publishStream.getLastPacket().getAbsTimecode());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] counters = new long[8];
		int written = player.play(out, client.getRespAMFAudioObj(playStream), client.getRespAMFVideoObj(playStream), client.getRespAMFDataObj(playStream), counters);
		assertTrue(written > 0);
		assertEquals(written, out.size());
		// the play starts with the stream's key frame and an empty audio packet, then come the ten frames and the ten audio packets
		assertEquals(11, counters[3]);
		assertEquals(11, counters[1]);
		// counters[0] totals the audio bytes: ten 4-byte frames. The empty audio packet adds
		// nothing to it.
		assertEquals(10 * 4, counters[0]);

		// nothing new: nothing more is sent
		assertEquals(0, player.play(new ByteArrayOutputStream(), client.getRespAMFAudioObj(playStream), client.getRespAMFVideoObj(playStream), client.getRespAMFDataObj(playStream), new long[8]));
	}

	@Test
	public void sorterPutsPacketsInTimecodeOrderAfterItsWindow()
	{
		// A packet leaves only once its arrival time is older than the window. Added at 1000 and
		// 1010 with a window of 250, none is old enough at 1100 (cut-off 850). At 1300 (cut-off
		// 1050) both are, and they come out by timecode, not by arrival.
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket late = new AMFPacket(8, 1, 0);
		late.setTimecodes(0, 200);
		AMFPacket early = new AMFPacket(9, 1, 0);
		early.setTimecodes(0, 100);
		sorter.addAudio(late, 1000);
		sorter.addVideo(early, 1010);

		assertEquals(0, sorter.getPackets(1100, 250).size());
		List<AMFPacket> sorted = new ArrayList<AMFPacket>(sorter.getPackets(1300, 250));
		assertEquals(2, sorted.size());
		assertSame(early, sorted.get(0));
		assertSame(late, sorted.get(1));
	}
}
