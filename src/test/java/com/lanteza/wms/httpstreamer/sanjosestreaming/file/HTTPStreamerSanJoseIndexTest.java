package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.assertFragmentRuns;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.fragmentBytes;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.parseTags;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestBytes.readString;
import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The VOD path stops twice before a fragment list exists: HTTPStreamerSanJoseIndexItem.open looks
 * the reader up by a hidden type suffix, and the MP4 parse (QTUtils.readAtomHeader, QTAtommoov's
 * track types) runs on hidden names. The test begins behind them, at the index item holding the
 * fragment list a reader makes, and reads the bootstrap box and the manifest the index serves,
 * and a fragment filled the way the readers fill it. (The mdat header of a fragment,
 * addMDATHeader, stops on the hidden box name.) Box type names are hidden, so the boxes are
 * size-prefixed without their 4 type bytes.
 */
public class HTTPStreamerSanJoseIndexTest
{
	/**
	 * Takes method-name/value pairs; any other method returns null, so an unlisted method with a
	 * primitive return type throws NullPointerException.
	 */
	static Object proxy(Class<?> type, final Object... nameValues)
	{
		return Proxy.newProxyInstance(HTTPStreamerSanJoseIndexTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
			for (int i = 0; i < nameValues.length; i += 2)
				if (m.getName().equals(nameValues[i]))
					return nameValues[i + 1];
			return null;
		});
	}

	static HTTPStreamerSanJoseIndex index()
	{
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, "getHTTPStreamerProperties", new WMSProperties());
		index.appContext = (IHTTPStreamerApplicationContext)proxy(IHTTPStreamerApplicationContext.class, "getProperties", new WMSProperties(), "getAppInstance", appInstance);
		index.appInstance = appInstance;
		index.streamName = "sample.mp4";

		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
		// The last fragment is shorter: 9500 - 8000 = 1500 ms.
		long[][] fragments = {{0, 4000}, {4000, 8000}, {8000, 9500}};
		for (int i = 0; i < fragments.length; i++)
		{
			HTTPStreamerSanJoseIndexItemH264 fragment = new HTTPStreamerSanJoseIndexItemH264();
			fragment.setIndex(i + 1);
			fragment.setStartTimecode(fragments[i][0]);
			fragment.setStopTimecode(fragments[i][1]);
			item.addIndexItem(fragment);
		}
		item.setDuration(9500);
		index.order.add(item);
		return index;
	}

	@Test
	public void bootstrapListsTheFragmentsOfTheFile()
	{
		byte[] abst = index().getABSTData((String)null);
		ByteBuffer bb = ByteBuffer.wrap(abst);
		// The leading size covers the whole array.
		assertEquals(abst.length, bb.getInt());
		assertEquals(1, bb.get());
		bb.position(bb.position() + 3);
		assertEquals(1, bb.getInt());
		assertEquals(0, bb.get()); // not live
		assertEquals(1000, bb.getInt());
		assertEquals(9500, bb.getLong()); // current media time: end of the last fragment
		assertEquals(0, bb.getLong());
		assertEquals("", readString(bb));
		bb.position(bb.position() + 7); // server and quality entries, project data, movie id, xml data, segment table count
		int asrtStart = bb.position();
		// The size includes its own 4-byte field, so the table ends at asrtStart + asrtSize.
		int asrtSize = bb.getInt();
		bb.position(bb.position() + 4);
		assertEquals(1, bb.get());
		assertEquals("", readString(bb));
		assertEquals(1, bb.getInt());
		assertEquals(1, bb.getInt()); // first segment
		assertEquals(3, bb.getInt()); // fragments in it
		assertEquals(asrtStart + asrtSize, bb.position());
		// Durations are stop minus start: 4000, 4000 and 1500.
		assertFragmentRuns(bb, new long[][] {{1, 0, 4000}, {2, 4000, 4000}, {3, 8000, 1500}});
	}

	@Test
	public void manifestCarriesTheBootstrapAndDuration()
	{
		HTTPStreamerSanJoseIndex index = index();
		String manifest = index.getPlaylistStr();
		// The manifest embeds the same bootstrap bytes, Base64-encoded.
		assertTrue(manifest.contains(Base64.encodeBytes(index.getABSTData((String)null), 8)));
		// The 9500 ms duration appears in seconds.
		assertTrue(manifest.contains("9.5"));
	}

	@Test
	public void fragmentHoldsTheReadersTags()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(0);
		byte[][] tags = {{0x17, 0, 0, 0, 0, 1, 2}, {(byte)0xaf, 1, 3}};
		int[] types = {9, 8};
		for (int i = 0; i < tags.length; i++)
		{
			// Each tag is written as a header, its data and a footer, with timecodes 0 and 40.
			chunk.addRTMPHeader(types[i], tags[i].length, 40 * i);
			chunk.addBlock(tags[i], 0, tags[i].length);
			chunk.addRTMPFooter(tags[i].length);
		}
		byte[] data = fragmentBytes(chunk);
		assertEquals(chunk.getSize(), data.length);
		List<long[]> parsed = parseTags(data);
		assertEquals(tags.length, parsed.size());
		int pos = 0;
		for (int i = 0; i < tags.length; i++)
		{
			assertArrayEquals(new long[] {types[i], 40 * i, tags[i].length}, parsed.get(i));
			assertArrayEquals(tags[i], Arrays.copyOfRange(data, pos + 11, pos + 11 + tags[i].length));
			// Each tag takes 11 header bytes, its data and 4 trailing size bytes.
			pos += 11 + tags[i].length + 4;
		}
	}
}
