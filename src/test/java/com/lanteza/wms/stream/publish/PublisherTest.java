package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.StreamTestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

/**
 * A Publisher publishes packets that a player of the same stream name gets. The Publisher's
 * own stream would be made from its stream type, a hidden string, and a stream of the
 * instance's map is refused by LiveReceiver's licence check (no licence data), so the test
 * hands the Publisher a live stream that is named in the map but has no index there.
 */
public class PublisherTest
{
	@Test
	public void publishedPacketsReachAPlayerOfTheStream()
	{
		StreamTestHost host = new StreamTestHost(new File(System.getProperty("java.io.tmpdir")));
		Publisher publisher = Publisher.createInstance(host.appInstance);
		assertNotNull(publisher);
		MediaStream published = new MediaStreamLive();
		// Src 9 is not used by the play stream (1).
		published.init(host.streams, 9, new com.lanteza.wms.application.WMSProperties());
		// The stream is set before publish, so publish names this stream in the map.
		publisher.setStream(published);
		publisher.publish("show");
		assertSame(published, host.streams.getStream("show"));

		Client client = host.client(2);
		MediaStreamLivePlay player = new MediaStreamLivePlay();
		MediaStream playStream = host.playStream(new MediaStreamLive(), player, client, 1);
		playStream.setName("show");
		player.reset(true);
		player.startPlay();

		for (int i = 0; i < 5; i++)
		{
			// Video frames are 4 bytes and audio 3. The last audio is at 4 * 40 + 20 = 180, the
			// maximum timecode checked below.
			publisher.addVideoData(new byte[] {(byte)(i == 0 ? 0x12 : 0x22), 1, 2, 3}, i * 40);
			publisher.addAudioData(new byte[] {0x2f, 7, 7}, i * 40 + 20);
		}
		published.flush();
		assertEquals(180, publisher.getMaxTimecode());
		assertEquals(10, published.getPlayPackets().size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] counters = new long[8];
		assertTrue(player.play(out, client.getRespAMFAudioObj(playStream), client.getRespAMFVideoObj(playStream), client.getRespAMFDataObj(playStream), counters) > 0);
		// the stream's key frame and an empty audio packet first, then the five frames and five audio packets
		assertEquals(6, counters[3]);
		assertEquals(6, counters[1]);
		// Five 3-byte audio frames.
		assertEquals(5 * 3, counters[0]);

		// unpublish: the name is free again and the stream keeps nothing for players
		publisher.unpublish();
		assertNull(host.streams.getStream("show"));
		assertEquals(0, published.getPlayPackets().size());
	}
}
