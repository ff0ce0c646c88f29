/*
 * Tests the San Jose live packetizer below its packet handler. One fragment is built from four
 * packets and read back as tags and as a bootstrap box. It is then copied to an edge packetizer
 * through serialized repeater items and counted by two repeater players. liveFragment is the
 * shared fixture, and the repeater-player test also places its result in the map's packetizer
 * slot. Smaller tests cover tag encoding, the bootstrap string length, a failed encryption and the
 * growing box buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.assertFragmentRuns;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.fragmentBytes;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.parseTags;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.readString;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.StreamTestHost;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The packet handler opens each fragment with startChunk, which copies the hidden mdat box
 * name into the fragment's first block and so stops there. The test begins behind it: it
 * drives the packetizer the way the handler does after that point (startChunkTS, addToChunk,
 * the final flush and endChunkTS), reads the fragment and the bootstrap box back, and repeats
 * the stream to an edge packetizer through the serialized repeater items.
 * Box type names are hidden too, so the boxes here are size-prefixed without their 4 type bytes.
 */
public class LiveStreamPacketizerSanJoseTest
{
	/**
	 * Copies the int varargs into bytes, so values such as 0xaf and 0x17 fit. It wraps them in an
	 * AMFPacket of the given type and absolute timecode, then in a holder with that codec and key
	 * flag.
	 */
	static SanJosePacketHolder holder(int type, int codec, boolean key, long timecode, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, false, timecode);
		holder.setKey(key);
		return holder;
	}

	/**
	 * Builds chunk 1 in TS mode with codecs 7 and 10 from timecode 0. It holds a key video packet
	 * at 0, audio packets at 0 and 23, and a non-key video packet at 40.
	 */
	private LiveStreamPacketizerSanJose liveFragment()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setTitleStr("live");
		packetizer.startChunkTS(1, false, LiveStreamPacketizerSanJose.STREAMMODE_TS, 7, 10, 0, "", null);
		packetizer.addToChunk(holder(9, 7, true, 0, 0x17, 1, 0, 0, 0, 9, 9, 9));
		packetizer.addToChunk(holder(8, 10, false, 0, 0xaf, 1, 5, 6));
		packetizer.addToChunk(holder(8, 10, false, 23, 0xaf, 1, 7));
		packetizer.addToChunk(holder(9, 7, false, 40, 0x27, 1, 0, 0, 0, 8));
		// The final flush runs before endChunkTS, so the chunk is closed with all four packets in
		// it.
		packetizer.sortTS(null, true);
		// The chunk started at timecode 0, so ending it at 2000 gives the asserted duration of
		// 2000.
		packetizer.endChunkTS(2000);
		return packetizer;
	}

	@Test
	public void packetsMakeAFragmentAndABootstrap()
	{
		LiveStreamPacketizerSanJose packetizer = liveFragment();
		assertTrue(packetizer.isPlaylistReady());
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertNotNull(chunk);
		assertEquals(2000, chunk.getDuration());
		assertEquals(2, chunk.getAudioCount());
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());

		// Each parsed tag is a long array of type, timecode and data size.
		List<long[]> tags = parseTags(fragmentBytes(chunk));
		assertEquals(4, tags.size());
		// The data sizes are the byte counts passed to holder: 8, 4, 3 and 6.
		long[][] expected = {{9, 0, 8}, {8, 0, 4}, {8, 23, 3}, {9, 40, 6}};
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], tags.get(i));

		byte[] abst = packetizer.getABSTFullData();
		ByteBuffer bb = ByteBuffer.wrap(abst);
		// The box opens with its total size as a 4-byte int, equal to the array length. Next come
		// a one-byte field equal to 1 and three skipped bytes.
		assertEquals(abst.length, bb.getInt());
		assertEquals(1, bb.get());
		bb.position(bb.position() + 3);
		assertEquals(1, bb.getInt()); // bootstrap version
		assertEquals(0x21, bb.get()); // live, update
		assertEquals(1000, bb.getInt());
		assertEquals(0, bb.getLong()); // current media time: start of the window
		assertEquals(0, bb.getLong());
		assertEquals("live", readString(bb));
		bb.position(bb.position() + 7); // server and quality entries, drm, metadata, url, segment table count
		// Skips the box that starts here by jumping past its own size prefix, which leaves bb at
		// the box that assertFragmentRuns reads.
		int asrtStart = bb.position();
		int asrtSize = bb.getInt();
		bb.position(asrtStart + asrtSize);
		// The single run matches the fixture: fragment 1, start timecode 0, duration 2000.
		assertFragmentRuns(bb, new long[][] {{1, 0, 2000}}); // fragment 1
	}

	@Test
	public void repeaterItemsRebuildTheFragmentOnTheEdge()
	{
		LiveStreamPacketizerSanJose origin = liveFragment();
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		// Six items; the switch below fails on anything other than start, TS and end items.
		origin.getRepeaterItemsSanJose(items, -1);
		assertEquals(6, items.size());

		LiveStreamPacketizerSanJose edge = new LiveStreamPacketizerSanJose();
		edge.setTitleStr("live");
		for (SanJoseRepeaterHolder item : items)
		{
			// Each item is serialized (header, then data only when there is some) and parsed back
			// before dispatch, so the test covers both directions of the wire format.
			SanJoseRepeaterHolderSerialized sh = item.serialize();
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			wire.write(sh.getHeader(), sh.getHoffset(), sh.getHlen());
			if (sh.getData() != null)
				wire.write(sh.getData(), sh.getDoffset(), sh.getDlen());
			byte[] bytes = wire.toByteArray();
			SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(bytes, 0, bytes.length);
			// the receiver's dispatch
			switch (holder.getRepeaterType())
			{
				case SanJoseRepeaterHolder.REPEATER_START:
					// The edge starts the chunk with the second argument true, where the origin
					// passed false. Mode, codecs, timecode and encryption fields all come from the
					// item.
					edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
					break;
				case SanJoseRepeaterHolder.REPEATER_TS:
					// Each TS item goes straight into the edge chunk; no sortTS call comes before
					// endChunkTS here.
					edge.addToChunkTS(holder.getHolder());
					break;
				case SanJoseRepeaterHolder.REPEATER_END:
					edge.endChunkTS(holder.getTimecode());
					break;
				default:
					fail("unexpected repeater item " + holder.getRepeaterType());
			}
		}
		// Byte-equal fragments and bootstrap data show that the edge rebuilt the same chunk and
		// index from the repeater items alone.
		assertArrayEquals(fragmentBytes(origin.getChunkByIndex(1)), fragmentBytes(edge.getChunkByIndex(1)));
		assertEquals(1, edge.getChunkByIndex(1).getVideoKeyCount());
		assertArrayEquals(origin.getABSTFullData(), edge.getABSTFullData());
	}

	@Test
	public void tagTimecodeKeepsItsHighByte()
	{
		// 0x1234567 needs 25 bits, more than three bytes hold, so parseTags gets the full value
		// back only if the tag also carries the high byte.
		SanJosePacketHolder h = holder(9, 7, true, 0x1234567, 0x17, 1);
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(h);
		// 11 header bytes, the 2 data bytes and 4 trailing bytes make 17.
		assertEquals(11 + 2 + 4, tag.length);
		assertArrayEquals(new long[] {9, 0x1234567, 2}, parseTags(tag).get(0));
		// An empty holder gives null instead of a tag.
		assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder()));
		// The four-character "live" counts as 5, one byte more than its length.
		assertEquals(5, SanJoseUtilities.getABSTStringLength("live"));
	}

	// a key that cannot encrypt (5 bytes) leaves no clear data in a fragment that encryption was set up for
	@Test
	public void fragmentThatFailsToEncryptKeepsNoClearData()
	{
		// One 64-byte block of zeros.
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[64], 0, 64);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("0102030405", new byte[] {1, 2, 3, 4, 5}, "http://keys.example.com/live/myStream.key"));
		assertTrue(chunk.getBlockList().isEmpty());
	}

	@Test
	public void bufferGrowsAndFillsInBoxSizes()
	{
		// Starts with room for 4 bytes, so the 48 bytes written below force the buffer to grow.
		SanJoseRandomAccessBuffer buf = new SanJoseRandomAccessBuffer(4);
		buf.write(new byte[4]);
		// Position 4, where the inner box's size will be filled in.
		long inner = buf.getFilePointer();
		buf.write(new byte[4]);
		for (int i = 0; i < 40; i++)
			buf.write(i);
		// Each call writes, at the given position, the distance from there to the current end: 48
		// - 4 = 44 for the inner box and 48 - 0 = 48 for the outer one.
		buf.writeAtomSize(inner);
		buf.writeAtomSize(0);
		byte[] data = buf.toArray();
		assertEquals(48, data.length);
		assertEquals(48, ByteBuffer.wrap(data).getInt(0));
		assertEquals(44, ByteBuffer.wrap(data).getInt(4));
		// The last of the 40 single-byte writes, i = 39, lands at index 47, after the 8 size
		// bytes.
		assertEquals(39, data[47]);
	}

	@Test
	public void repeaterPlayersCountTheBytesTheySend()
	{
		StreamTestHost host = new StreamTestHost(new File("."));
		// canPlay answers true, every other boolean method false, and every other method null.
		final IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				return m.getReturnType() == boolean.class ? Boolean.valueOf(m.getName().equals("canPlay")) : null;
			}
		});
		// a DVR stream manager whose store can play: a new packetizer sends its start message
		final DvrStreamManagerBase manager = new DvrStreamManagerBase()
		{
			// Every stream name gets the same store stub.
			protected IDvrStreamStore constructStreamStore(String streamName)
			{
				return store;
			}

			public IDvrStreamStore getDefaultStreamingStore()
			{
				return store;
			}

			public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolderList)
			{
			}
		};
		manager.setLiveStreamPacketizerId(1);
		// A one-element array lets the anonymous map return whatever the test puts in slot 0
		// later; the fixture replaces the manager there before the second player runs.
		final ILiveStreamPacketizer[] packetizer = {manager};
		final MediaStreamMap streams = new MediaStreamMap(host.appInstance)
		{
			public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean createIfMissing)
			{
				return packetizer[0];
			}
		};
		final Client client = new Client(host.vhost, 1);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (m.getName().equals("getClient"))
					return client;
				if (m.getName().equals("getStreams"))
					return streams;
				// Any other String getter answers "live", and any other method null.
				return m.getReturnType() == String.class ? "live" : null;
			}
		});

		DvrLiveRepeaterPlayer player = new DvrLiveRepeaterPlayer();
		player.init(stream, streams);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = player.play(out, new AMFObj(6, 0), new AMFObj(7, 0), new AMFObj(5, 0), new long[8]);
		assertTrue(out.size() > 0);
		// The returned count must equal the bytes that actually reached out.
		assertEquals(out.size(), n);

		// the San Jose repeater player counts the items of the origin's fragment the same way
		packetizer[0] = liveFragment();
		SanJoseStreamerLiveRepeaterPlayer edgePlayer = new SanJoseStreamerLiveRepeaterPlayer();
		edgePlayer.init(stream, streams);
		// Cleared so that the second count is compared only with the edge player's bytes.
		out.reset();
		n = edgePlayer.play(out, new AMFObj(6, 0), new AMFObj(7, 0), new AMFObj(5, 0), new long[8]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), n);
	}
}
