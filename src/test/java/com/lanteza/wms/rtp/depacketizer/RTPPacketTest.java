/*
 * Unit tests for the RTP depacketizer classes, each building its input by hand. Inputs include an
 * RTPPacket of two fragments with start-code framing, 12-byte RTP headers with only the sequence
 * bytes set, and a dynamic proxy in place of IRTPDePacketizer that records the low sequence byte
 * of each packet it is handed. The packet tests cover start-code to length conversion, codec
 * config from both framings and clone independence. The rest cover sequence wrap counting, reading
 * across fragment boundaries, and the sorter's ordering, duplicate dropping and failure handling
 * under real timing.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPPacketTest
{
	/**
	 * These payloads build the fragments and are also checked byte by byte in the output; their
	 * lengths (4, 4, 5) set the expected offsets below.
	 */
	private static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1E };
	private static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };
	private static final byte[] IDR = { 0x65, (byte) 0x88, 0x00, 0x01, 0x02 };

	private static RTPPacket annexB()
	{
		// 4 byte and 3 byte start codes, split over fragments
		byte[] a = { 0, 0, 0, 1, SPS[0], SPS[1], SPS[2], SPS[3], 0, 0, 1 };
		// The PPS payload is the first byte of this second fragment, right after the 3-byte start
		// code that ends the first fragment.
		byte[] b = { PPS[0], PPS[1], PPS[2], PPS[3], 0, 0, 0, 1, IDR[0], IDR[1], IDR[2], IDR[3], IDR[4] };
		RTPPacket packet = new RTPPacket();
		packet.setType(9);
		packet.setCodec(7);
		packet.addFragment(new RTPPacketFragment(a));
		packet.addFragment(new RTPPacketFragment(b, 0, b.length));
		return packet;
	}

	@Test
	public void startCodesToLengths()
	{
		RTPPacket packet = annexB();
		packet.h264StartCodesToLengths();
		byte[] data = packet.toArray();
		// Each of the three start codes, whether 4 or 3 bytes long, is expected to become a 4-byte
		// length, so the size is 12 + 4 + 4 + 5 = 25.
		assertEquals(3 * 4 + SPS.length + PPS.length + IDR.length, packet.getSize());
		// The lengths are big-endian, so the low byte of the first length is at index 3 and the
		// SPS payload starts at index 4.
		assertEquals(SPS.length, data[3]);
		assertEquals(SPS[0], data[4]);
		// The second length spans indexes 8 to 11 (4 + SPS.length = 8), with its low byte at 11;
		// the third spans 16 to 19.
		assertEquals(PPS.length, data[4 + SPS.length + 3]);
		assertEquals(IDR.length, data[8 + SPS.length + PPS.length + 3]);
		assertEquals(IDR[4], data[data.length - 1]);
	}

	@Test
	public void codecConfigFromEitherFraming()
	{
		RTPPacketCodecConfigInfo info = annexB().getH264CodecConfigInfo(null);
		assertArrayEquals(SPS, info.sps);
		assertEquals(1, info.ppss.size());
		assertArrayEquals(PPS, info.ppss.get(0));

		RTPPacket lengths = annexB();
		lengths.h264StartCodesToLengths();
		assertArrayEquals(SPS, lengths.getH264CodecConfigInfo(null).sps);

		RTPPacket idrOnly = new RTPPacket();
		// This fragment is already length-prefixed (5 = IDR.length) and holds only the IDR
		// payload, so no config is present and null is expected.
		idrOnly.addFragment(new RTPPacketFragment(new byte[] { 0, 0, 0, 5, IDR[0], IDR[1], IDR[2], IDR[3], IDR[4] }));
		assertNull(idrOnly.getH264CodecConfigInfo(null));
	}

	@Test
	public void cloneKeepsOwnFragmentList()
	{
		RTPPacket packet = annexB();
		packet.setTimecode(40);
		// Clearing the copy's fragments must leave the original's two fragments in place, which
		// shows the copy owns a separate list; the timecode is carried over.
		RTPPacket copy = packet.clone();
		copy.clearFragments();
		assertEquals(0, copy.getSize());
		assertEquals(40, copy.getTimecode());
		List<RTPPacketFragment> fragments = packet.getFragments();
		assertEquals(2, fragments.size());
		assertSame(fragments.get(1), packet.getLastFragment());
	}

	@Test
	public void sequenceCountsOnOverWrap()
	{
		RTPSequence sequence = new RTPSequence();
		byte[] rtp = new byte[12];
		// Each number is written big-endian into header bytes 2 and 3; the step from 65535 to 0
		// adds 65536, so the final 1 counts as 65537.
		int[] numbers = { 65534, 65535, 0, 1 };
		for (int n : numbers)
		{
			rtp[2] = (byte) (n >> 8);
			rtp[3] = (byte) n;
			sequence.handleRTPPacket(null, rtp, 0, rtp.length);
		}
		assertEquals(65537, sequence.longValue());
	}

	@Test
	public void fragmentListReaderMovesOnAtEachFragmentEnd()
	{
		List<RTPPacketFragment> fragments = Arrays.asList(new RTPPacketFragment(new byte[] { 1, 2, 3 }),
			new RTPPacketFragment(new byte[] { 9, 9, 4, 5 }, 2, 2));
		RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, 5);
		byte[] data = new byte[5];
		reader.get(data);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, data);
		assertEquals(0, reader.remaining());

		reader = new RTPPacketFragmentListReader(fragments, 5);
		// Skipping 4 bytes passes the whole first fragment and the first byte of the second, which
		// leaves 5 as the next byte.
		reader.skip(4);
		assertEquals(5, reader.getByte());
	}

	@Test
	public void sorterDropsDuplicateAndStillReorders() throws Exception
	{
		List<Integer> sent = new ArrayList<Integer>();
		IRTPDePacketizer target = (IRTPDePacketizer) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IRTPDePacketizer.class }, (proxy, method, args) -> {
				if (method.getName().equals("handleRTPPacket"))
					synchronized (sent) { sent.add(((byte[]) args[2])[3] & 0xff); }
				return null;
			});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(target);
		RTPTrack track = new RTPTrack("1");
		// Packet 1 arrives twice, then 3 comes only a short pause before 2, so 3 must be held
		// until 2 arrives; the long pauses give the sorter time to deliver what it holds.
		int[][] feeds = { { 1, 1 }, { 3 }, { 2 } };
		int[] waits = { 800, 100, 800 };
		for (int i = 0; i < feeds.length; i++)
		{
			for (int seq : feeds[i])
				sorter.handleRTPPacket(null, track, new byte[] { (byte) 0x80, 96, 0, (byte) seq, 0 }, 0, 5);
			Thread.sleep(waits[i]);
		}
		sorter.shutdown(track);
		synchronized (sent) { assertEquals(Arrays.asList(1, 2, 3), sent); }
	}

	@Test
	public void sorterSendsEachPacketOnceWhenOneFails() throws Exception
	{
		List<Integer> sent = new ArrayList<Integer>();
		IRTPDePacketizer target = (IRTPDePacketizer) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IRTPDePacketizer.class }, (proxy, method, args) -> {
				if (method.getName().equals("handleRTPPacket"))
				{
					int seq = ((byte[]) args[2])[3] & 0xff;
					synchronized (sent) { sent.add(seq); }
					// Packet 2 is recorded before the throw, so a retry would show up as a second
					// 2 in the list.
					if (seq == 2)
						throw new IllegalStateException();
				}
				return null;
			});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(target);
		RTPTrack track = new RTPTrack("1");
		for (int seq = 1; seq <= 3; seq++)
			sorter.handleRTPPacket(null, track, new byte[] { (byte) 0x80, 96, 0, (byte) seq, 0 }, 0, 5);
		Thread.sleep(800);
		sorter.shutdown(track);
		synchronized (sent) { assertEquals(Arrays.asList(1, 2, 3), sent); }
	}
}
