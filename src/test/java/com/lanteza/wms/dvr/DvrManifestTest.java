/*
 * Checks the DVR manifest model: serializing and reading back an internal manifest, codec and time
 * lookups, purging a channel manifest twice at one index, index range intersection, chunk
 * equality, single entries and time map records read back from bytes, the playlist end for stream
 * versions, and finding the first and last packet in nested holders.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DvrManifestTest
{
	private static List<DvrManifestEntry> chunks(int type, int count, long duration)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Entry i spans i * duration to (i + 1) * duration, in container g0, named type_i, with
		// size 100 + i.
		for (int i = 0; i < count; i++)
			entries.add(new DvrManifestChunkEntry(type, i, i * duration, (i + 1) * duration, new DvrChunkArtifact("g0", type + "_" + i, 100 + i)));
		return entries;
	}

	@Test
	public void serializedManifestReadsBackToTheSameEntries()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(chunks(9, 5, 2000));
		manifest.addToManifest(chunks(8, 5, 2000));
		List<DvrManifestEntry> timeMap = new ArrayList<DvrManifestEntry>();
		// The third value is the packet timecode times 90: 5000 * 90 = 450000.
		timeMap.add(new DvrManifestTimeMapEntry(0, 0, new TimeMapRecord(0, 5000, 450000, 1234567L)));
		manifest.addToManifest(timeMap);

		DvrInternalManifest copy = new DvrInternalManifest();
		// A fresh manifest filled only from the serialized bytes must report the same entries.
		copy.deserialize(manifest.serialize(false));

		for (int type : new int[]{8, 9})
		{
			List<DvrManifestEntry> expected = manifest.getRecordedEntries(type);
			List<DvrManifestEntry> actual = copy.getRecordedEntries(type);
			assertEquals(5, actual.size());
			for (int i = 0; i < expected.size(); i++)
			{
				DvrManifestChunkEntry e = (DvrManifestChunkEntry)expected.get(i);
				DvrManifestChunkEntry a = (DvrManifestChunkEntry)actual.get(i);
				assertEquals(e.getIndex(), a.getIndex());
				assertEquals(e.getStartTimecode(), a.getStartTimecode());
				assertEquals(e.getStopTimecode(), a.getStopTimecode());
				assertEquals(e.getDvrArtifact().getPath(), a.getDvrArtifact().getPath());
				assertEquals(e.getDvrArtifact().size, a.getDvrArtifact().size);
			}
		}
		// Time map entries are read back under type 998.
		DvrManifestTimeMapEntry map = (DvrManifestTimeMapEntry)copy.getRecordedEntries(998).get(0);
		assertEquals(5000, map.getTimeMapping().getPacketTimecode());
		// Chunks 0 to 4 were added, so the next index is 5.
		assertEquals(5, copy.getNextChunkIndex());
		assertEquals(1, copy.getNextTimeMapIndex());
		// The DVR time is the stop of the last type 9 chunk: 5 * 2000 = 10000.
		assertEquals(10000, copy.getDvrTime(9));
		// Types 9 and 8 were recorded; no data entries exist.
		assertTrue(copy.hasVideo() && copy.hasAudio() && !copy.hasData());
	}

	@Test
	public void codecAndTimeLookups()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> codecs = new ArrayList<DvrManifestEntry>();
		codecs.add(new DvrManifestCodecEntry(0, 0, null, null));
		codecs.add(new DvrManifestCodecEntry(1, 6000, null, null));
		manifest.addToManifest(codecs);
		// A codec entry holds from its start onward: 5999 still falls under entry 0, and 6000
		// already picks entry 1.
		assertEquals(0, manifest.getCodecEntryForTime(5999).getIndex());
		assertEquals(1, manifest.getCodecEntryForTime(6000).getIndex());
		assertNull(manifest.getMetadataEntryForTime(6000));

		manifest.addToManifest(chunks(9, 3, 2000));
		// 3000 lies inside chunk 1 (2000 to 4000), so the range widens to that chunk's bounds.
		assertEquals(2000, manifest.expandStartTime(9, 3000));
		assertEquals(4000, manifest.expandEndTime(9, 3000));
		// From 2000 on, chunks 1 and 2 remain of the three.
		assertEquals(2, manifest.getRecordedEntries(9, 2000).size());
	}

	@Test
	public void purgeAgainAtTheSameIndexKeepsTheRetainedEntries()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 2, 0);
		for (DvrManifestEntry entry : chunks(9, 10, 2000))
			channel.addToManifest(entry);
		// Ten chunks, purge at 5: four entries come back and index 4 becomes the first one kept.
		assertEquals(4, channel.purge(5).size());
		// Purging again at the same index must not remove the retained entries.
		assertEquals(0, channel.purge(5).size());
		assertEquals(4, channel.getRecordedEntries().get(0).getIndex());
	}

	@Test
	public void intersectionOfSeparateRangesIsEmpty()
	{
		// [0, 3] and [5, 9] share no index, while [0, 6] and [5, 9] share 5 to 6.
		assertTrue(IndexRange.intersection(new IndexRange(0, 3), new IndexRange(5, 9)).isEmpty());
		IndexRange overlap = IndexRange.intersection(new IndexRange(0, 6), new IndexRange(5, 9));
		assertEquals(5, overlap.getStartIndex());
		assertEquals(6, overlap.getEndIndex());
	}

	@Test
	public void equalChunksHaveEqualHashes()
	{
		DvrChunk a = new DvrChunk();
		DvrChunk b = new DvrChunk();
		for (DvrChunk chunk : new DvrChunk[]{a, b})
		{
			chunk.setDvrStart(4000);
			chunk.setDuration(2000);
			chunk.setEncrypts(null);
		}
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void metadataEntryWithoutDataReadsBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// An entry with an empty data array is written and then rebuilt by the factory, which
		// picks the subclass from the bytes.
		new DvrManifestOnMetadataEntry(3, 6000, new DvrChunkArtifact("g0", "m3", 0), new byte[0]).serialize(new DataOutputStream(bytes));
		DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(bytes.toByteArray());
		assertTrue(entry instanceof DvrManifestOnMetadataEntry);
		assertEquals(3, entry.getIndex());
		assertEquals(6000, entry.getStartTimecode());
		assertEquals("m3", ((DvrManifestOnMetadataEntry)entry).getDvrArtifact().artifact);
	}

	@Test
	public void metadataEntryWithoutDataPrints()
	{
		// Both artifact and data are null; toString must still not throw.
		assertNotNull(new DvrManifestOnMetadataEntry(3, 6000, null, null).toString());
	}

	@Test
	public void timeMapRecordsReadBackOneAfterAnother()
	{
		TimeMapRecord first = new TimeMapRecord(0, 5000, 450000, 1234567L, "cue");
		byte[] buffer = new byte[first.getSerializeSize() * 2];
		// serialize returns the offset after the written record, which becomes the start offset of
		// the second record.
		int end = new TimeMapRecord(2000, 7000, 630000, 1236567L, "cue").serialize(buffer, first.serialize(buffer, 0));
		TimeMapRecord read = new TimeMapRecord();
		// deserialize returns the bytes consumed, equal to the record's serialized size.
		assertEquals(first.getSerializeSize(), read.deserialize(buffer, 0, buffer.length));
		read.deserialize(buffer, first.getSerializeSize(), buffer.length);
		// Both records carry the same name length, so together they fill the buffer exactly.
		assertEquals(buffer.length, end);
		assertEquals(7000, read.getPacketTimecode());
		assertEquals("cue", read.getName());
	}

	@Test
	public void defaultPlaylistRequestOfStreamVersionsEndsAtTheRecordedTime()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(chunks(9, 3, 2000));
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDvrStreamStore.class}, (proxy, method, args) ->
			method.getName().equals("getManifest") ? manifest : method.getName().equals("hasVideo") ? Boolean.TRUE : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		List<IDvrStreamStore> versions = new ArrayList<IDvrStreamStore>();
		versions.add(store);
		// Three 2 s chunks end at 6000, which the playlist request takes as its end when no
		// request and no parameters are given.
		assertEquals(6000, new DvrPlayerAdapterBase(){}.getDvrPlaylistRequest(null, versions, Map.of()).getPlaylistEnd());
	}

	@Test
	public void firstPacketOfNestedGroup()
	{
		AMFPacket first = new AMFPacket(9, 1, 10);
		AMFPacket second = new AMFPacket(9, 1, 20);
		DvrPacketHolder inner = new DvrPacketHolder();
		inner.addHolder(new DvrPacketHolder(first, 9, 7, false, 0, 0));
		inner.addHolder(new DvrPacketHolder(second, 9, 7, false, 40, 3600));
		DvrPacketHolder outer = new DvrPacketHolder();
		// The inner group sits inside the outer one, so both lookups must descend a level to find
		// the first and last packets.
		outer.addHolder(inner);
		assertSame(first, DvrPacketHolder.getFirstPacket(outer));
		assertSame(second, DvrPacketHolder.getLastPacket(outer));
	}
}
