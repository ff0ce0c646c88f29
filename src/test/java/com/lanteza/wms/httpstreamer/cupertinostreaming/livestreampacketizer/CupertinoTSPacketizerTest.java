/*
 * Tests CupertinoTSPacketizer and its holders, and supplies helpers that other tests reuse.
 * parseTS walks the output in 188-byte packets; it reads the PMT PID from the PAT and the stream
 * types from the PMT, and joins each PID's payload into PES units that readTimestamp can decode.
 * The packet builders make FLV-style AMF video and audio packets, either config or frame. Each
 * test builds a header first and feeds config before frames, as the packetizer expects, then
 * parses what it wrote.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The TS packetizer of the playlist+TS format: PSI tables, PES timestamps, packet splitting, packed audio,
 * and the repeater holders that carry chunks to edge servers. parseTS is the TS reader the other tests use.
 */
public class CupertinoTSPacketizerTest
{
	// avcC of a 320x240 Baseline stream: one SPS, one PPS
	public static final byte[] AVCC = new byte[] {1, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0, 9,
		0x67, 0x42, (byte)0xc0, 0x0d, (byte)0xda, 0x05, 0x07, (byte)0xec, 0x04,
		1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};

	// AAC LC, 44.1 kHz, stereo
	public static final byte[] AAC_CONFIG = new byte[] {0x12, 0x10};

	/** What a TS parse found: PMT PID and stream types, payload units per PID, packet counts. */
	public static class TSInfo
	{
		/**
		 * Stays -1 until a PAT is read, so no packet is taken for the PMT before then.
		 */
		public int pmtPID = -1;
		public Map<Integer, Integer> streamTypes = new HashMap<Integer, Integer>();
		public Map<Integer, List<byte[]>> pesUnits = new HashMap<Integer, List<byte[]>>();
		public int packetCount = 0;
	}

	/**
	 * Parses a transport stream: 0x47 sync every 188 bytes, PAT -> PMT PID, PMT (CRC checked) -> stream PIDs,
	 * continuity counters per PID without gaps, PES units joined from their packets.
	 */
	public static TSInfo parseTS(byte[] ts)
	{
		assertEquals("whole TS packets", 0, ts.length % 188);
		TSInfo info = new TSInfo();
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		Map<Integer, ByteArrayOutputStream> units = new HashMap<Integer, ByteArrayOutputStream>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			info.packetCount++;
			assertEquals("sync byte", 0x47, ts[pos] & 0xff);
			// 0x40 is the payload unit start flag; the PID is the 13 bits spanning bytes 1 and 2.
			boolean start = (ts[pos + 1] & 0x40) != 0;
			int pid = ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff);
			// Adaptation field control: bit 0x02 means an adaptation field follows, bit 0x01 means
			// a payload follows.
			int control = (ts[pos + 3] >> 4) & 0x03;
			int counter = ts[pos + 3] & 0x0f;
			Integer last = counters.get(pid);
			// Counters wrap at 4 bits, so after 15 the next packet must carry 0.
			if (last != null)
				assertEquals("continuity of PID " + pid, (last + 1) & 0x0f, counter);
			counters.put(pid, counter);
			int p = pos + 4;
			if ((control & 0x02) != 0)
				p += 1 + (ts[p] & 0xff);
			assertTrue((control & 0x01) != 0);
			if (pid == 0 || pid == info.pmtPID)
			{
				assertTrue(start);
				// Skips the pointer field that comes before each PSI section.
				p += 1 + (ts[p] & 0xff);
				int sectionLength = ((ts[p + 1] & 0x0f) << 8) | (ts[p + 2] & 0xff);
				// The section runs 3 header bytes plus section_length, CRC included; the test
				// expects crc32 over it to come out at 0.
				assertEquals("section CRC", 0, CupertinoTSPacketizer.crc32(ts, p, 3 + sectionLength));
				if (pid == 0)
					info.pmtPID = ((ts[p + 10] & 0x1f) << 8) | (ts[p + 11] & 0xff);
				else
				{
					// In the PMT, program_info_length is at bytes 10 and 11. The stream loop
					// starts after it and stops 4 bytes before the section end, where the CRC is.
					// Each entry is 5 bytes plus its own info length.
					int infoLen = ((ts[p + 10] & 0x0f) << 8) | (ts[p + 11] & 0xff);
					int e = p + 12 + infoLen;
					while (e < p + 3 + sectionLength - 4)
					{
						int esPID = ((ts[e + 1] & 0x1f) << 8) | (ts[e + 2] & 0xff);
						info.streamTypes.put(esPID, ts[e] & 0xff);
						e += 5 + (((ts[e + 3] & 0x0f) << 8) | (ts[e + 4] & 0xff));
					}
				}
				// PSI packets never enter the PES units.
				continue;
			}
			// A new unit start closes the unit that PID was building before.
			if (start)
				flushUnit(info, units, pid);
			ByteArrayOutputStream unit = units.get(pid);
			if (unit == null)
			{
				assertTrue("PES starts with a payload unit start", start);
				units.put(pid, unit = new ByteArrayOutputStream());
			}
			// Appends everything from the payload start to the end of this 188-byte packet.
			unit.write(ts, p, pos + 188 - p);
		}
		// The keys are copied because flushUnit removes entries from the map it would otherwise be
		// iterating.
		for (Integer pid : new ArrayList<Integer>(units.keySet()))
			flushUnit(info, units, pid);
		return info;
	}

	private static void flushUnit(TSInfo info, Map<Integer, ByteArrayOutputStream> units, int pid)
	{
		ByteArrayOutputStream unit = units.remove(pid);
		if (unit == null)
			return;
		byte[] pes = unit.toByteArray();
		// Each PES unit must begin with the 00 00 01 start code prefix.
		assertEquals(0, pes[0]);
		assertEquals(0, pes[1]);
		assertEquals(1, pes[2]);
		List<byte[]> list = info.pesUnits.get(pid);
		if (list == null)
			info.pesUnits.put(pid, list = new ArrayList<byte[]>());
		list.add(pes);
	}

	public static long readTimestamp(byte[] b, int pos)
	{
		// Rebuilds a 33-bit timestamp from 5 bytes, skipping the marker bits. Byte 0 gives bits
		// 32–30, bytes 1–2 give bits 29–15 and bytes 3–4 give bits 14–0.
		return (((long)(b[pos] & 0x0e)) << 29) | ((b[pos + 1] & 0xff) << 22) | (((b[pos + 2] & 0xfe)) << 14) | ((b[pos + 3] & 0xff) << 7) | ((b[pos + 4] & 0xfe) >> 1);
	}

	public static AMFPacket packet(int type, long timecode, byte... data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	public static AMFPacket videoConfigPacket(long timecode)
	{
		// Builds an FLV AVC sequence header: 0x17 is a key frame with codec 7, byte 1 stays 0 for
		// a config packet, and the composition time is 0, followed by the avcC.
		byte[] data = new byte[5 + AVCC.length];
		data[0] = 0x17;
		System.arraycopy(AVCC, 0, data, 5, AVCC.length);
		return packet(9, timecode, data);
	}

	// one frame of one NAL unit (IDR slice on key frames), composition offset cts, nalSize bytes long
	public static AMFPacket videoFramePacket(long timecode, boolean key, int cts, int nalSize)
	{
		// 5 FLV header bytes plus a 4-byte NAL length. Only the low two length bytes are set, so
		// nalSize must stay below 65536. 0x27 marks an inter frame, and the NAL header byte is
		// 0x65 for an IDR slice or 0x41 for a non-IDR slice.
		byte[] data = new byte[9 + nalSize];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[2] = (byte)(cts >> 16);
		data[3] = (byte)(cts >> 8);
		data[4] = (byte)cts;
		data[7] = (byte)(nalSize >> 8);
		data[8] = (byte)nalSize;
		data[9] = (byte)(key ? 0x65 : 0x41);
		return packet(9, timecode, data);
	}

	public static AMFPacket audioConfigPacket(long timecode)
	{
		// 0xaf marks AAC in the FLV audio header; a second byte of 0 makes this the AAC sequence
		// header, carrying AAC_CONFIG.
		return packet(8, timecode, new byte[] {(byte)0xaf, 0, AAC_CONFIG[0], AAC_CONFIG[1]});
	}

	public static AMFPacket audioFramePacket(long timecode)
	{
		// A second byte of 1 marks a raw AAC frame, followed by 4 payload bytes.
		return packet(8, timecode, new byte[] {(byte)0xaf, 1, 0x21, 0x10, 0x05, 0x00});
	}

	@Test
	public void headerHasPATAndPMTWithVideoAudioAndID3Streams()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// Video codec 7 and audio codec 10 give AVC and AAC. Two packets come out, one for the PAT
		// and one for the PMT.
		byte[] header = packetizer.getTSHeader(7, 10);
		assertEquals(2 * 188, header.length);
		TSInfo info = parseTS(header);
		assertEquals(CupertinoTSPacketizer.PID_PMT, info.pmtPID);
		assertEquals(Integer.valueOf(0x1b), info.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
		assertEquals(Integer.valueOf(0x0f), info.streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));
		assertEquals(Integer.valueOf(0x15), info.streamTypes.get(CupertinoTSPacketizer.PID_DATA));

		// MP3 audio without video: MPEG-1 audio stream type, PCR on the audio PID
		header = packetizer.getTSHeader(-1, 2);
		info = parseTS(header);
		assertNull(info.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
		assertEquals(Integer.valueOf(0x03), info.streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));
		// The PCR PID sits 8 bytes after the PMT's table_id, which comes after the 4-byte packet
		// header and the pointer byte.
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, ((header[188 + 5 + 8] & 0x1f) << 8) | (header[188 + 5 + 9] & 0xff));
		// the tables count on from the first header
		assertEquals(1, header[3] & 0x0f);
	}

	@Test
	public void videoFrameIsAnnexBPESWithPTSAndDTS()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.getTSHeader(7, 10);
		packetizer.videoCodecConfigIngest(videoConfigPacket(0));

		// The last argument is the 90 kHz time: 1000 ms × 90 = 90000.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(videoFramePacket(1000, true, 40, 400), 9, 7, false, 1000, 90000);
		holder.setKey(true);
		byte[] ts = packetizer.videoPacketToTS(holder);
		TSInfo info = parseTS(ts);
		// The 400-byte slice, together with the delimiter, SPS, PPS and headers, needs more than
		// two packets' payload.
		assertEquals(3, info.packetCount);
		// PCR and random access on the first packet
		assertEquals(0x50, ts[5] & 0xff);
		// The 33-bit PCR base equals 90000, the same as the frame's DTS.
		assertEquals(90000L, ((ts[6] & 0xffL) << 25) | ((ts[7] & 0xff) << 17) | ((ts[8] & 0xff) << 9) | ((ts[9] & 0xff) << 1) | ((ts[10] & 0x80) >> 7));

		byte[] pes = info.pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).get(0);
		assertEquals(0xe0, pes[3] & 0xff);
		// 0xc0 means both PTS and DTS are present, as they must be when the composition offset is
		// not 0.
		assertEquals(0xc0, pes[7] & 0xff);
		// PTS = DTS + cts × 90 = 90000 + 40 × 90 = 93600.
		assertEquals(90000 + 40 * 90, readTimestamp(pes, 9));
		assertEquals(90000, readTimestamp(pes, 14));
		// access unit delimiter, then SPS and PPS from the config before the IDR slice
		int es = 9 + (pes[8] & 0xff);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x09, (byte)0xf0, 0, 0, 0, 1, 0x67}, java.util.Arrays.copyOfRange(pes, es, es + 11));
		// Counts 6 delimiter bytes, then 4 start code bytes and the 9-byte SPS, then 4 start code
		// bytes and the 4-byte PPS, then the slice's 4-byte start code.
		int idr = es + 6 + 4 + 9 + 4 + 4 + 4;
		assertEquals(0x65, pes[idr] & 0xff);
		// The slice fills the rest of the PES, its 0x65 header byte included in the 400.
		assertEquals(pes.length, idr + 400);

		// a non key frame carries no parameter sets and no PCR
		holder = new CupertinoPacketHolder(videoFramePacket(1040, false, 0, 10), 9, 7, false, 1040, 93600);
		ts = packetizer.videoPacketToTS(holder);
		// A 10-byte frame fits in a single packet.
		assertEquals(1, ts.length / 188);
		pes = parseTS(ts).pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).get(0);
		// With a composition offset of 0, only the PTS is written (0x80).
		assertEquals(0x80, pes[7] & 0xff);
		// Skips the 9-byte PES header, the 5-byte PTS, the 6-byte delimiter and the 4-byte start
		// code to reach the slice header.
		assertEquals(0x41, pes[9 + 5 + 6 + 4] & 0xff);
	}

	@Test
	public void audioGroupBecomesADTSFrames()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		// The config holder, marked by true, gives the AAC settings for the headers but no output
		// frame.
		holders.add(new CupertinoPacketHolder(audioConfigPacket(0), 8, 10, true, 0, 0));
		holders.add(new CupertinoPacketHolder(audioFramePacket(0), 8, 10, false, 0, 0));
		holders.add(new CupertinoPacketHolder(audioFramePacket(23), 8, 10, false, 23, 2090));

		byte[] adts = packetizer.audioPacketsToAAC(holders);
		// Two frames, each a 7-byte ADTS header plus 4 payload bytes, give 22 bytes.
		assertEquals(2 * (7 + 4), adts.length);
		assertEquals(0xff, adts[0] & 0xff);
		// 0xf1 ends the sync word and marks MPEG-4, layer 0, with no CRC.
		assertEquals(0xf1, adts[1] & 0xff);
		// AAC LC (profile 1), 44.1 kHz (index 4), 2 channels, frame length 11
		assertEquals(0x50, adts[2] & 0xff);
		assertEquals(0x80, adts[3] & 0xc0);
		assertEquals(11, ((adts[3] & 0x03) << 11) | ((adts[4] & 0xff) << 3) | ((adts[5] & 0xe0) >> 5));

		// The header has to come first so the audio PID and its counters are set up for
		// audioPacketsToTS.
		packetizer.getTSHeader(-1, 10);
		TSInfo info = parseTS(packetizer.audioPacketsToTS(holders));
		byte[] pes = info.pesUnits.get(CupertinoTSPacketizer.PID_AUDIO).get(0);
		assertEquals(0xc0, pes[3] & 0xff);
		assertEquals(0, readTimestamp(pes, 9));
		// The PES packet length counts every byte after the 6-byte PES header.
		assertEquals(pes.length - 6, ((pes[4] & 0xff) << 8) | (pes[5] & 0xff));
	}

	@Test
	public void repeaterHolderCrossesToTheEdge()
	{
		// Offset 1 and length 3 take {1, 2, 3} out of the 5-byte array, as the block read back
		// later shows.
		CupertinoTSHolder unit = new CupertinoTSHolder(9, 7, new byte[] {9, 1, 2, 3, 9}, 1, 3, 500, 45000);
		unit.setKey(true);
		unit.setDataLen(77);
		CupertinoRepeaterHolder item = CupertinoRepeaterHolder.deserialize(new CupertinoRepeaterHolder(12, 4, unit).serialize(), 0, 0);
		// Deserializing with a length of 0 returns null rather than reading past the data.
		assertNull("truncated data", item);

		byte[] data = new CupertinoRepeaterHolder(12, 4, unit).serialize();
		item = CupertinoRepeaterHolder.deserialize(data, 0, data.length);
		// A TS holder travels as repeater type 3.
		assertEquals(3, item.getRepeaterType());
		assertEquals(12, item.getSequence());
		assertEquals(4, item.getChunkId());
		assertArrayEquals(new byte[] {1, 2, 3}, item.getHolder().getBlock());
		assertTrue(item.getHolder().isKey());
		assertEquals(77, item.getHolder().getDataLen());
		assertEquals(45000, item.getHolder().getTimecode90());

		// This constructor makes type 1, which carries codecs, a key URL, a timecode and extra
		// bytes instead of a TS holder.
		data = new CupertinoRepeaterHolder(13, 5, 1, 7, 10, "key.m3u8", 9000, new byte[] {1, 2}).serialize();
		item = CupertinoRepeaterHolder.deserialize(data, 0, data.length);
		assertEquals(1, item.getRepeaterType());
		assertEquals(7, item.getVideoCodec());
		assertEquals(10, item.getAudioCodec());
		assertEquals("key.m3u8", item.getEncUrl());
		assertEquals(9000, item.getTimecode());
		assertArrayEquals(new byte[] {1, 2}, item.getEncRepeaterBytes());
	}
}
