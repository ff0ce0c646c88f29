/*
 * Tests the Cupertino live packetizer end to end against proxy-built server objects, and adds two
 * unit checks of the encryption helpers. Each stub is a dynamic proxy whose handler answers a few
 * method names and sends every other call to defaultValue. The main test starts the packetizer and
 * feeds it two config packets. It then feeds 21 seconds of interleaved audio and video. The first
 * chunk is checked as counters, then as parsed transport-stream bytes, and last as repeater items
 * in order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The live packetizer as the application instance starts it for a published H.264/AAC stream: init, then the stream's
 * packets through internalHandlePacket (what its runner thread does) until chunks close.
 */
public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * Builds a dynamic proxy that implements only the given interface and uses that interface's
	 * own class loader; every call on it goes to handler.
	 */
	private static Object proxy(Class<?> type, final InvocationHandler handler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	/**
	 * Fallback answer for any method a handler does not name: false for boolean, -1 for int, 0 for
	 * long, and null for every other return type.
	 */
	private static Object defaultValue(Method method)
	{
		Class<?> r = method.getReturnType();
		if (r == boolean.class)
			return Boolean.FALSE;
		if (r == int.class)
			return Integer.valueOf(-1);
		if (r == long.class)
			return Long.valueOf(0);
		return null;
	}

	/**
	 * Shared by every appInstance() call; the vhost stub returns it from getIdleWorkers.
	 */
	private static final IdleWorkersUtil idleWorkers = new IdleWorkersUtil();

	/**
	 * Wires three proxies together: the instance returns the vhost and application stubs and its
	 * own name "_definst_". It returns one WMSProperties for the properties getters and the system
	 * temp directory as the stream key path.
	 */
	private static IApplicationInstance appInstance()
	{
		final IVHost vhost = (IVHost)proxy(IVHost.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				return m.getName().equals("getIdleWorkers") ? idleWorkers : defaultValue(m);
			}
		});
		final IApplication application = (IApplication)proxy(IApplication.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				return m.getName().equals("getName") ? "live" : defaultValue(m);
			}
		});
		final WMSProperties properties = new WMSProperties();
		return (IApplicationInstance)proxy(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getVHost"))
					return vhost;
				if (n.equals("getApplication"))
					return application;
				if (n.equals("getName"))
					return "_definst_";
				// endsWith matches every getter whose name ends in Properties, so all of them
				// share the single properties object made above.
				if (n.endsWith("Properties"))
					return properties;
				if (n.equals("getStreamKeyPath"))
					return System.getProperty("java.io.tmpdir");
				return defaultValue(m);
			}
		});
	}

	/**
	 * A published stream stub named myStream, with codec ids 7 and 10 and a MediaStreamMap bound
	 * to the given instance as its getStreams result.
	 */
	private static IMediaStream stream(final IApplicationInstance appInstance)
	{
		final MediaStreamMap streams = new MediaStreamMap(appInstance);
		return (IMediaStream)proxy(IMediaStream.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getName"))
					return "myStream";
				if (n.equals("getStreams"))
					return streams;
				if (n.equals("getPublishVideoCodecId"))
					return Integer.valueOf(7);
				if (n.equals("getPublishAudioCodecId"))
					return Integer.valueOf(10);
				if (n.equals("getContextStr"))
					return "live/_definst_/myStream";
				return defaultValue(m);
			}
		});
	}

	@Test
	public void publishedStreamGivesTSChunks()
	{
		IApplicationInstance appInstance = appInstance();
		IMediaStream stream = stream(appInstance);
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		packetizer.internalStartStream(stream);
		// Right after the stream starts no chunk exists yet, so the playlist is empty.
		assertTrue(packetizer.isEmptyPlaylist());

		packetizer.internalHandlePacket(stream, CupertinoTSPacketizerTest.videoConfigPacket(0));
		packetizer.internalHandlePacket(stream, CupertinoTSPacketizerTest.audioConfigPacket(0));
		// Timeline from 0 to 21000 ms in 100 ms steps: 211 audio frames, one per step, and 43
		// video frames, one every 500 ms. The 11 video frames at multiples of 2000 ms (0 through
		// 20000) are key frames.
		for (long t = 0; t <= 21000; t += 100)
		{
			if (t % 500 == 0)
				packetizer.internalHandlePacket(stream, CupertinoTSPacketizerTest.videoFramePacket(t, t % 2000 == 0, 0, 200));
			packetizer.internalHandlePacket(stream, CupertinoTSPacketizerTest.audioFramePacket(t));
		}

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertFalse(packetizer.isEmptyPlaylist());
		// A chunk that starts at 0 and lasts at least 10000 ms spans the keys at 0, 2000, 4000,
		// 6000 and 8000, so both lower bounds agree with the 2000 ms key spacing.
		assertTrue(chunk.getVideoKeyCount() >= 5);
		assertTrue(chunk.getDuration() >= 10000);
		assertNotNull(chunk.getCodecInfoVideo());

		// The chunk's blocks, joined in list order, are the transport stream bytes that parseTS
		// reads back.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		CupertinoTSPacketizerTest.TSInfo ts = CupertinoTSPacketizerTest.parseTS(out.toByteArray());
		// Stream types from the program map per PID: in the MPEG-2 TS standard 0x1b is H.264 video
		// and 0x0f is AAC audio in ADTS.
		assertEquals(Integer.valueOf(0x1b), ts.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
		assertEquals(Integer.valueOf(0x0f), ts.streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));
		// One PES unit per counted frame on each PID.
		assertEquals(chunk.getVideoCount(), ts.pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).size());
		assertEquals(chunk.getAudioCount(), ts.pesUnits.get(CupertinoTSPacketizer.PID_AUDIO).size());
		// the first frame is the key frame at 0, with the stream's SPS ahead of its slice
		byte[] firstVideo = ts.pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).get(0);
		// Offset 9 skips the nine fixed PES header bytes, which puts it at the timestamp field.
		assertEquals(0, CupertinoTSPacketizerTest.readTimestamp(firstVideo, 9));
		// Steps past the 9 header bytes, the 5-byte timestamp, 6 further bytes and a 4-byte start
		// code to the first NAL header byte; 0x67 is an SPS NAL header.
		assertEquals(0x67, firstVideo[9 + 5 + 6 + 4] & 0xff);

		// the repeater list carries the chunk to edges: a start, its units and an end
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		// The loop keeps only items of chunk 1 and records each repeater type once, in the order
		// it first appears.
		packetizer.getRepeaterItems(items, -1);
		List<Integer> types = new ArrayList<Integer>();
		for (CupertinoRepeaterHolder item : items)
			if (item.getChunkId() == 1 && !types.contains(item.getRepeaterType()))
				types.add(item.getRepeaterType());
		// The list's string form checks the order as well as the set, so a unit item seen before
		// the start item would fail here.
		assertEquals("[1, 3, 2]", types.toString());
	}

	// a refreshed key info (a clone the key module filled in again) that holds the same key and URL is no new key
	@Test
	public void encryptionInfoWithTheSameKeyAndURLIsEqual()
	{
		// The refreshed copy gets a new key array with equal contents and a URL string built at
		// run time. Equality must therefore compare array contents and string values, not
		// references.
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.setEncKeyBytes(new byte[] {1, 2, 3, 4});
		encInfo.setEncUrl("http://keys.example.com/live/myStream.key");
		CupertinoEncInfo refreshed = encInfo.clone();
		refreshed.setEncKeyBytes(new byte[] {1, 2, 3, 4});
		refreshed.setEncUrl(new StringBuilder("http://keys.example.com/live/").append("myStream.key").toString());
		assertEquals(encInfo, refreshed);
		// Changing a single key byte is enough to make the two unequal.
		refreshed.setEncKeyBytes(new byte[] {1, 2, 3, 5});
		assertNotEquals(encInfo, refreshed);
	}

	// a key that cannot encrypt (5 bytes) leaves no clear TS in a chunk the playlist announces as encrypted
	@Test
	public void chunkThatFailsToEncryptKeepsNoClearData()
	{
		// One 188-byte block, the size of one TS packet.
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo("0102030405", new byte[] {1, 2, 3, 4, 5}, "http://keys.example.com/live/myStream.key"));
		assertTrue(chunk.getBlockList().isEmpty());
	}
}
