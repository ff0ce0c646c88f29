/*
 * Exercises MediaStreamMap on the StreamTestHost's application instance. A stream is made by type
 * name from the vhost's stream list, found by id and by name, then removed, and a listener sees
 * each change. Name groups tie stream names together, and an equal group replaces the old one. A
 * MediaStreamDisconnected stays out of the map but still maps to a file in the storage folder.
 * Each test builds its own map; they share only the host and the "publish" type registered in
 * setUp.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.httpstreamer.MediaStreamHTTPStreamerPlay;
import com.lanteza.wms.stream.live.StreamTestHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class MediaStreamMapTest
{
	/** a stream type's class, made by name through the vhost's stream list */
	public static class PublishStream extends MediaStream
	{
		/**
		 * Left empty: the tests only need the stream to be made, not to publish or trim.
		 */
		public void publish()
		{
		}

		public void trim()
		{
		}
	}

	/**
	 * Storage root handed to the host; the file-mapping asserts expect paths directly inside it.
	 */
	private File storageDir = new File(System.getProperty("java.io.tmpdir"), "msmaptest");
	private StreamTestHost host = new StreamTestHost(storageDir);
	private IApplicationInstance appInstance = host.appInstance;

	@Before
	public void setUp()
	{
		// The item names the stream class and then its player class, and the later instanceof
		// checks expect both to be used.
		host.streamTypes.getStreamDefs().put("publish", new StreamItem("publish", PublishStream.class.getName(), MediaStreamHTTPStreamerPlay.class.getName()));
	}

	@Test
	public void createFindAndRemoveStream()
	{
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		final List<String> events = new ArrayList<String>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				// Events are recorded with the stream's src. The final check expects exactly one
				// create and one destroy, so the repeated lookup must not fire a second create.
				events.add("create " + stream.getSrc());
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
				events.add("destroy " + stream.getSrc());
			}
		});

		// The index from getNextStreamIndex becomes the stream's src, as the assert below checks.
		int streamId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamId, "publish");
		assertTrue(stream instanceof PublishStream);
		// a second lookup finds the same stream and tells no one of a new one
		assertSame(stream, streams.getStreamClientless(streamId, "publish"));
		assertEquals(streamId, stream.getSrc());
		assertEquals("publish", stream.getStreamType());
		assertTrue(stream.getPlayer() instanceof MediaStreamHTTPStreamerPlay);
		// The player made for the stream points back to it as its parent.
		assertSame(stream, stream.getPlayer().getParent());
		assertEquals(1, streams.getCount());

		// Setting the name indexes the stream under it, so both getStream and the publish name set
		// find it.
		stream.setName("camera1");
		assertSame(stream, streams.getStream("camera1"));
		assertTrue(streams.getPublishStreamNames().contains("camera1"));
		// With no mapper settings, the read file is the storage folder plus name and extension:
		// camera1 with mp4 gives storageDir/camera1.mp4.
		assertEquals(new File(storageDir, "camera1.mp4"), stream.getStreamFileForRead("camera1", "mp4", null));

		// Removing by id clears every link at once: the name lookup, the count, the stream's
		// player and a destroy event.
		streams.removeStream(streamId);
		assertNull(streams.getStream("camera1"));
		assertEquals(0, streams.getCount());
		assertNull(stream.getPlayer());
		assertEquals("[create " + streamId + ", destroy " + streamId + "]", events.toString());
	}

	@Test
	public void unknownStreamTypeMakesNoStream()
	{
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		assertNull(MediaStreamFactory.createStream("nosuchtype", streams, 1));
	}

	@Test
	public void nameGroupsIndexStreamNames()
	{
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName("show");
		group.add("show_360p");
		group.add("show_720p");
		streams.addNameGroup(group);
		// Adding the group gives it a positive id, which removeNameGroup takes later.
		assertTrue(group.getId() > 0);

		// Looking up any member's name returns all member names, the name itself included, which
		// makes two here.
		Set<String> names = streams.getNameGroupStreamNames("show_360p");
		assertEquals(2, names.size());
		assertTrue(names.contains("show_720p"));

		// the same names in another order are the same group: it takes the old one's place
		MediaStreamMapGroup same = new MediaStreamMapGroup();
		same.setName("show");
		same.add("show_720p");
		same.add("show_360p");
		assertEquals(group.toHashString(), same.toHashString());
		// Equal hash strings mean replacement rather than addition, so the group count stays at 1.
		streams.addNameGroup(same);
		assertEquals(1, streams.getNameGroups().size());
		assertSame(same, streams.getNameGroupByGroupName("show"));

		// The long id is cast to int for removal. Once the group is gone, a member lookup answers
		// null rather than an empty set.
		assertSame(same, streams.removeNameGroup((int)same.getId()));
		assertNull(streams.getNameGroupStreamNames("show_360p"));
	}

	@Test
	public void disconnectedStreamStaysOutOfTheMap()
	{
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		// A disconnected stream is not entered in the map when it is named, yet the file mapper
		// still turns clip with mp3 into storageDir/clip.mp3.
		stream.setName("clip", null, "mp3", "a=1", 0, -1, 1);
		assertNull(streams.getStream("clip"));
		assertEquals(new File(storageDir, "clip.mp3"), new MediaStreamFileMapperBase().streamToFileForRead(stream));
	}
}
