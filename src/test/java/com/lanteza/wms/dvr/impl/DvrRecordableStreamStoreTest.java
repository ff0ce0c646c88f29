package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.server.LicenceCheckAssert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recorder (LiveStreamDvrRecorder) stays behind its licence check, so the test hands the
 * store the chunks the recorder would: groups of video packets, one group per 2 s chunk.
 * Storing a chunk stops at DvrPacketConverter.buildFragmentHeader: its box names are hidden strings.
 */
public class DvrRecordableStreamStoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Four packets 500 ms apart starting at packetTime, the first a key frame; the last holder
	 * argument is that time in 90 kHz units (ms x 90).
	 */
	private static DvrPacketHolder videoChunk(long packetTime)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(9);
		// Codec 7 matches the low nibble of each tag's first byte.
		group.setCodec(7);
		for (int f = 0; f < 4; f++)
		{
			// an H.264 FLV video tag: frame type/codec, AVC NALU, composition time 0, one 4 byte NAL unit
			byte[] tag = {(byte)(f == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 4, 0x65, (byte)f, (byte)(packetTime / 1000), 9};
			AMFPacket packet = new AMFPacket(9, 0, tag.length);
			packet.setDataBuffer(tag);
			packet.setTimecodes(500, packetTime + f * 500);

			DvrPacketHolder holder = new DvrPacketHolder(packet, 9, 7, false, packetTime + f * 500, (packetTime + f * 500) * 90);
			holder.setKey(f == 0);
			group.addHolder(holder);
		}
		return group;
	}

	@Test
	public void recorderStaysBehindItsLicenceCheck()
	{
		LicenceCheckAssert.assertConstructionRefused(LiveStreamDvrRecorder::new, "LiveStreamDvrRecorderBase.<init>");
	}

	@Test
	public void nothingIsStoredWhileNotRecording() throws Exception
	{
		DvrTestStore store = DvrTestStore.create(tmp.getRoot(), "myStream", 0);
		// -1 and an empty manifest: the chunk is turned away before anything is written.
		assertEquals(-1, store.storeChunks(2000, videoChunk(5000), -1, null, -1, null));
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());
	}
}
