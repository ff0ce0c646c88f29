package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.StreamTestHost;

import java.io.File;

import org.junit.Test;

/**
 * A server-side playlist Stream whose item is a live stream: its thread relays the live
 * stream's new packets through its Publisher. As in PublisherTest the Publisher is handed a
 * stream named in the map but without an index there (its own stream type is a hidden string,
 * and the licence check refuses the packets of a stream of the map).
 */
public class StreamTest
{
	/**
	 * Frames go 40 ms apart, with a key frame at every fifth index. Indexes 0–4 give 0 … 160 with
	 * a key frame at 0; indexes 5–9 give 200 … 360 with a key frame at 200.
	 */
	private static void publish(MediaStream source, int from, int count)
	{
		for (int i = from; i < from + count; i++)
			StreamTestHost.publishVideo(source, i * 40, i % 5 == 0);
		source.flush();
	}

	/**
	 * Polls up to 100 times at 50 ms each, about 5 s, and returns quietly on time-out; the
	 * assertion after it reports the failure.
	 */
	private static void waitFor(Publisher publisher, long lastVideoTimecode) throws InterruptedException
	{
		for (int i = 0; i < 100 && publisher.getLastVideoTimecode() != lastVideoTimecode; i++)
			Thread.sleep(50);
	}

	/**
	 * The relay runs on its own thread, so the time-out keeps a stalled relay from hanging the
	 * build.
	 */
	@Test(timeout = 20000)
	public void liveItemIsRelayedThroughThePublisher() throws Exception
	{
		StreamTestHost host = new StreamTestHost(new File(System.getProperty("java.io.tmpdir")));
		MediaStream source = host.namedStream(new MediaStreamLive(), 3, "source");
		publish(source, 0, 5);

		Stream stream = Stream.createInstance(host.appInstance, "relay");
		assertEquals("relay", stream.getName());
		MediaStream relayed = new MediaStreamLive();
		// Src 8 is set apart from the source's 3.
		relayed.init(host.streams, 8, new WMSProperties());
		stream.getPublisher().setStream(relayed);
		stream.play("source", -1, -1, true);
		assertEquals(1, stream.getPlaylist().size());

		// first the source's last key frame, at the timecode of its newest packet
		waitFor(stream.getPublisher(), 0);
		assertSame(relayed, host.streams.getStream("relay"));
		assertEquals(0, stream.getPublisher().getLastVideoTimecode());

		// then what the source gets from then on, timecodes going on from there
		publish(source, 5, 5);
		waitFor(stream.getPublisher(), 200);
		assertEquals(200, stream.getPublisher().getLastVideoTimecode());

		// Waits for the relay thread to end, after which the relay name is gone from the map.
		stream.closeAndWait();
		assertNull(host.streams.getStream("relay"));
	}
}
