/*
 * Drives DvrPurgeController on a store in a temporary folder, with chunk files written to disk and
 * matching entries in the manifest. Setting the current DVR time triggers the purge: files and
 * whole containers outside the window and retention are deleted, the manifest's recorded and live
 * lists shrink, and the player adapter moves a start before the window to the window's start. A
 * window of 0 keeps everything.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrPurgeControllerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// thirty 2 s video chunks on disk: 0-13 in container g0, 14-29 in g1
	private static List<File> recordChunks(DvrTestStore store) throws Exception
	{
		// Chunk files go under the store's base path, one directory per container.
		File streamDir = new File(store.getFileSystem().getBasePath());
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < 30; i++)
		{
			String container = i < 14 ? "g0" : "g1";
			// Called for every chunk, so it is called again for a container that already exists.
			store.getFileSystem().createContainer(container);
			File file = new File(new File(streamDir, container), "v" + i);
			Files.write(file.toPath(), new byte[]{(byte)i, 1, 2, 3});
			files.add(file);
			// The artifact size 4 matches the four bytes written to each file.
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, new DvrChunkArtifact(container, "v" + i, 4)));
		}
		store.addManifestEntries(entries);
		return files;
	}

	@Test
	public void purgeRemovesChunksOlderThanTheWindow() throws Exception
	{
		// The last argument is the window: 10 s here.
		DvrTestStore store = DvrTestStore.create(tmp.getRoot(), "myStream", 10);
		List<File> files = recordChunks(store);

		// at 60 s with a 10 s window, chunks 0-23 are out; the last 10 of those are kept a while
		store.getPurgeController().setCurrentDvrTime(60000);

		// All of g0 (0 to 13) is deleted; 14 to 23 are outside the window but among the ten kept.
		for (int i = 0; i < 30; i++)
			assertEquals("chunk " + i, i >= 14, files.get(i).exists());
		// The container directory goes too once all its chunks are deleted.
		assertFalse(files.get(0).getParentFile().exists());
		// Chunks 14 to 29 remain: 16 entries.
		assertEquals(16, store.getManifest().getRecordedEntries(9).size());
		assertEquals(14, store.getManifest().getRecordedEntries(9).get(0).getIndex());
		// chunks that end inside the window are the live list
		assertEquals(6, store.getManifest().getLiveEntries(9, 0).size());
		// Chunk 24 spans 48000 to 50000 and ends on the window start, so the live list holds
		// chunks 24 to 29.
		assertEquals(48000, store.getManifest().getLiveEntries(9, 0).get(0).getStartTimecode());
		// The purge records the time it was run for.
		assertEquals(60000, store.getPurgeController().getLastPurgeTime());
	}

	@Test
	public void startBeforeTheWindowMovesToTheWindowStart() throws Exception
	{
		DvrTestStore store = DvrTestStore.create(tmp.getRoot(), "myStream", 10);
		recordChunks(store);
		store.getPurgeController().setCurrentDvrTime(60000);
		// A start of 0 lies before the window, so it moves to 60000 - 10000 = 50000.
		assertEquals(50000, new DvrPlayerAdapterBase()
		{
			long start()
			{
				return determineDvrStartTime(9, 0, store);
			}
		}.start());
	}

	@Test
	public void noWindowKeepsEverything() throws Exception
	{
		DvrTestStore store = DvrTestStore.create(tmp.getRoot(), "myStream", 0);
		List<File> files = recordChunks(store);

		store.getPurgeController().setCurrentDvrTime(60000);

		for (File file : files)
			assertTrue(file.exists());
		// Without a window no chunk is purged.
		assertEquals(30, store.getManifest().getRecordedEntries(9).size());
	}
}
