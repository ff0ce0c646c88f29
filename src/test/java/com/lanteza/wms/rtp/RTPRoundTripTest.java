/*
 * Sends media through the RTP packetizers into interleaved bytes, splits them back into RTP
 * packets and feeds them to the matching depacketizers. The depacketizers' output lands in a
 * recording IMediaStream proxy as type, timecode and bytes. track() builds each RTPStream and
 * session and, for a receiving track, sets the recording stream into it by reflection. Other tests
 * give depacketizers packets built by rtp() and check AAC DTS timing, H.263 frame ends, VP8 key
 * frames, LATM default config, adjusted timecodes, an RTCP receiver report, time sync and a VOD
 * range's play length.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSorensonVideo3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVP8;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2190H263;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Media through the RTP packetizers (interleaved RTP, as sent over RTSP) and back through the depacketizers into a stream.
 */
public class RTPRoundTripTest
{
	/** A packet the depacketizer wrote into the stream: type (8/9/18), timecode, bytes. */
	static class Written
	{
		/**
		 * type is 8 audio, 9 video or 18 data; tc is the stream's timecode when the packet
		 * started; data gathers the add*Data calls that follow.
		 */
		int type;
		long tc;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	/** Stream stand-in that keeps what is written into it. */
	static IMediaStream recordingStream(final List<Written> out)
	{
		// Last timecode set per kind (0 audio, 1 video, 2 data); a started packet takes the one
		// set before it.
		final long[] tc = new long[3];
		return (IMediaStream) Proxy.newProxyInstance(RTPRoundTripTest.class.getClassLoader(), new Class[] { IMediaStream.class }, (proxy, m, args) -> {
			String n = m.getName();
			if (n.equals("setAudioTC"))
				tc[0] = (Long) args[0];
			else if (n.equals("setVideoTC"))
				tc[1] = (Long) args[0];
			else if (n.equals("setDataTC"))
				tc[2] = (Long) args[0];
			else if (n.startsWith("start") && n.endsWith("Packet"))
			{
				Written w = new Written();
				// Any other start...Packet name counts as data, type 18.
				w.type = n.equals("startAudioPacket") ? 8 : n.equals("startVideoPacket") ? 9 : 18;
				w.tc = tc[w.type == 8 ? 0 : w.type == 9 ? 1 : 2];
				out.add(w);
			}
			else if (n.equals("addAudioData") || n.equals("addVideoData") || n.equals("addDataData"))
				out.get(out.size() - 1).data.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
			else if (n.equals("hashCode"))
				return System.identityHashCode(proxy);
			else if (n.equals("equals"))
				return proxy == args[0];
			// Primitive returns get zero or false, since null returned for a primitive return type
			// throws NullPointerException on unboxing.
			Class<?> r = m.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == int.class)
				return 0;
			if (r == long.class)
				return 0L;
			if (r == double.class)
				return 0.0;
			return null;
		});
	}

	/**
	 * Only getRTPProperties answers, each time with the same empty properties; every other call
	 * returns null.
	 */
	static IApplicationInstance appInstance()
	{
		final WMSProperties rtpProperties = new WMSProperties();
		return (IApplicationInstance) Proxy.newProxyInstance(RTPRoundTripTest.class.getClassLoader(), new Class[] { IApplicationInstance.class }, (proxy, m, args) -> m.getName().equals("getRTPProperties") ? rtpProperties : null);
	}

	static RTPTrack track(String id, int type, int timescale, IMediaStream stream) throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, id);
		rtpStream.setSession(new RTPSession(id));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		if (stream != null)
		{
			// the stream that RTPStream.createStream gets from a running application instance
			Field f = RTPStream.class.getDeclaredField("stream");
			f.setAccessible(true);
			f.set(rtpStream, stream);
		}
		RTPTrack track = new RTPTrack(id);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		// RTP goes out on interleaved channel 0 and RTCP on channel 1, which is why rtpPackets
		// keeps channel 0.
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	/** Splits interleaved output ('$', channel, 16 bit length, packet) into the RTP packets (channel 0). */
	static List<byte[]> rtpPackets(byte[] interleaved)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		int pos = 0;
		while (pos + 4 <= interleaved.length)
		{
			assertEquals('$', interleaved[pos]);
			// 16 bit big-endian length after '$' and the channel byte.
			int len = ((interleaved[pos + 2] & 0xFF) << 8) | (interleaved[pos + 3] & 0xFF);
			if (interleaved[pos + 1] == 0)
				ret.add(Arrays.copyOfRange(interleaved, pos + 4, pos + 4 + len));
			pos += 4 + len;
		}
		// The frames must end exactly at the buffer's end, with no partial frame left.
		assertEquals(interleaved.length, pos);
		return ret;
	}

	/**
	 * Byte 0 is the header and the rest follow i*7+header, so NALs with different headers differ
	 * byte for byte.
	 */
	static byte[] nal(int header, int size)
	{
		byte[] b = new byte[size];
		b[0] = (byte) header;
		for (int i = 1; i < size; i++)
			b[i] = (byte) (i * 7 + header);
		return b;
	}

	static AMFPacket h264Packet(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FLV AVC video body: 0x17 key or 0x27 inter, type 1 for NAL units, a 3 byte composition
		// time of 0, then each NAL behind a 4 byte big-endian length.
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] n : nals)
		{
			out.write(n.length >> 24);
			out.write(n.length >> 16);
			out.write(n.length >> 8);
			out.write(n.length);
			out.write(n, 0, n.length);
		}
		AMFPacket p = new AMFPacket(9, 1, out.size());
		p.setDataBuffer(out.toByteArray());
		return p;
	}

	static void depacketize(IRTPDePacketizer dePacketizer, RTPTrack track, byte[] interleaved)
	{
		for (byte[] rtp : rtpPackets(interleaved))
			dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
	}

	@Test
	public void h264AccessUnitLargerThanOnePacket() throws Exception
	{
		byte[] sps = { 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, (byte) 0x84 };
		byte[] pps = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };
		byte[] idr = nal(0x65, 3000); // more than two packets of 1360 bytes: FU-A
		byte[] p = nal(0x41, 200);

		RTPTrack out = track("out", 9, 90000, null);
		IRTPPacketizer packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance(), out.getRTPStream().getSession());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Timecodes 0, 40, 80 and 120 ms; an inter frame is sent ahead of the key frame.
		packetizer.handleAMFPacket(wire, null, out, h264Packet(false, p), 0);
		packetizer.handleAMFPacket(wire, null, out, h264Packet(true, sps, pps, idr), 40);
		packetizer.handleAMFPacket(wire, null, out, h264Packet(false, p), 80);
		packetizer.handleAMFPacket(wire, null, out, h264Packet(false, p), 120);
		List<byte[]> packets = rtpPackets(wire.toByteArray());
		// Three inter frames, at least one packet for SPS and PPS, and three FU-A fragments for
		// the 3000 byte IDR make at least 7.
		assertTrue(packets.size() >= 7);
		// 0x80 in byte 0: version 2, no padding, extension or CSRC.
		assertEquals(0x80, packets.get(0)[0] & 0xFF); // RTP version 2

		List<Written> written = new ArrayList<Written>();
		RTPTrack in = track("in", 9, 90000, recordingStream(written));
		IRTPDePacketizer dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		dePacketizer.startup(in);
		depacketize(dePacketizer, in, wire.toByteArray());

		List<Written> video = new ArrayList<Written>();
		for (Written w : written)
			if (w.type == 9)
				video.add(w);
		// codec config (AVC sequence header) taken from the frame, then the frame
		assertEquals(2, video.size());
		// 0x17 then 0: a key frame AVC sequence header.
		assertArrayEquals(new byte[] { 0x17, 0 }, Arrays.copyOf(video.get(0).data.toByteArray(), 2));
		byte[] frame = video.get(1).data.toByteArray();
		// The rebuilt frame matches the packetizer's input byte for byte, so the FU-A fragments
		// were joined and the length prefixes restored.
		byte[] expected = h264Packet(true, sps, pps, idr).getData();
		assertArrayEquals(expected, frame);
		// The config and the frame carry the same timecode.
		assertEquals(video.get(0).tc, video.get(1).tc);
	}

	@Test
	public void aacFramesGroupedInOnePacket() throws Exception
	{
		byte[] config = { 0x12, 0x10 }; // AAC LC, 44100 Hz, stereo
		// FLV AAC body: 0xAF then 0 for the AudioSpecificConfig; raw frames below use 1.
		AMFPacket configPacket = new AMFPacket(8, 1, 4);
		configPacket.setDataBuffer(new byte[] { (byte) 0xAF, 0, config[0], config[1] });

		RTPTrack out = track("aout", 8, 44100, null);
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.init(appInstance(), out.getRTPStream().getSession());
		// the clock rate as RTPStream passes it (AACUtils' sample rate table is hidden data in the first commit)
		assertEquals(44100, packetizer.getDescribeInfo(out, null, null, configPacket, 0, 44100).getTimescale());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; i < 3; i++)
		{
			byte[] frame = nal(0x21 + i, 300 + i * 10);
			frames.add(frame);
			byte[] body = new byte[frame.length + 2];
			body[0] = (byte) 0xAF;
			body[1] = 1;
			System.arraycopy(frame, 0, body, 2, frame.length);
			AMFPacket p = new AMFPacket(8, 1, body.length);
			p.setDataBuffer(body);
			// Integer division gives 0, 23 and 46 ms for frames 1024 samples apart.
			packetizer.handleAMFPacket(wire, null, out, p, i * 1024 * 1000 / 44100);
		}
		// Writes out the frames held so far; all three come out in one RTP packet.
		packetizer.flushPackets(wire, null, out);
		assertEquals(1, rtpPackets(wire.toByteArray()).size());

		List<Written> written = new ArrayList<Written>();
		RTPTrack in = track("ain", 8, 44100, recordingStream(written));
		// The track's codec config is what the depacketizer writes first, as audio.get(0) shows.
		in.setCodecConfig(config);
		depacketize(aacDePacketizer(), in, wire.toByteArray());

		List<Written> audio = new ArrayList<Written>();
		for (Written w : written)
			if (w.type == 8)
				audio.add(w);
		// codec config then the three frames
		assertEquals(4, audio.size());
		assertArrayEquals(new byte[] { (byte) 0xAF, 0, config[0], config[1] }, audio.get(0).data.toByteArray());
		for (int i = 0; i < 3; i++)
		{
			byte[] got = audio.get(i + 1).data.toByteArray();
			assertEquals((byte) 0xAF, got[0]);
			assertEquals(1, got[1]);
			// Each frame comes back whole behind the 0xAF, 1 prefix.
			assertArrayEquals(frames.get(i), Arrays.copyOfRange(got, 2, got.length));
		}
		assertTrue(audio.get(2).tc > audio.get(1).tc);
	}

	@Test
	public void sparkFrameSentWithH263PictureHeader() throws Exception
	{
		byte[] body = new byte[40];
		// FLV video byte: frame type 1 (key) in the high nibble, codec 2 in the low one.
		body[0] = 0x12; // key frame, Sorenson Spark
		// The Spark picture header is written from byte 1, after the FLV byte.
		BitWriter spark = new BitWriter(body, 1);
		spark.putInt(17, 1); // picture start code
		spark.putInt(5, 0); // version
		spark.putInt(8, 5); // temporal reference
		spark.putInt(3, 3); // QCIF
		spark.putInt(2, 0); // intra
		spark.putInt(1, 0); // deblocking
		spark.putInt(5, 17); // quantiser
		spark.putInt(1, 0); // no extra information
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		packet.setDataBuffer(body);

		RTPTrack out = track("vout", 9, 90000, null);
		RTPPacketizerRFC2190H263 packetizer = new RTPPacketizerRFC2190H263();
		packetizer.init(appInstance(), out.getRTPStream().getSession());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, out, packet, 0);
		// the H.263 picture header follows the RTP header and the 2 byte payload header
		H263Frame frame = H263Utils.decodeH263Header(rtpPackets(wire.toByteArray()).get(0), 14);
		// The Spark fields come back as H.263 ones: temporal reference 5, QCIF width 176, intra
		// type 0, quantiser 17.
		assertEquals(5, frame.timeStamp);
		assertEquals(176, frame.width);
		assertEquals(0, frame.frameType);
		assertEquals(17, frame.qscale);
	}

	/** An AAC depacketizer with the AU header layout (13 bit size, 3 bit index) of the SDP fmtp keys, whose names
	 * are hidden strings in the first commit: set as the SDP would. */
	static RTPDePacketizerMPEG4AAC aacDePacketizer() throws Exception
	{
		RTPDePacketizerMPEG4AAC dePacketizer = new RTPDePacketizerMPEG4AAC();
		dePacketizer.init(null, new RTPDePacketizerItem("aac", RTPDePacketizerMPEG4AAC.class.getName()));
		setInt(dePacketizer, "indexLength", 13);
		setInt(dePacketizer, "firstAuSizeLength", 3);
		setInt(dePacketizer, "auSizeDeltaLength", 3);
		Field parsed = RTPDePacketizerMPEG4AAC.class.getDeclaredField("configParsed");
		parsed.setAccessible(true);
		parsed.setBoolean(dePacketizer, true);
		return dePacketizer;
	}

	/** A 12 byte RTP header (version 2, the given sequence number and timestamp) followed by payload. */
	static byte[] rtp(int seq, long ts, byte... payload)
	{
		// Byte 0 0x80 is version 2. Byte 1 (payload type and marker) stays 0 unless a caller sets
		// it. Sequence number in bytes 2 and 3 and timestamp in 4 to 7 are big-endian, and SSRC is
		// zero.
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte) 0x80;
		b[2] = (byte) (seq >> 8);
		b[3] = (byte) seq;
		for (int i = 0; i < 4; i++)
			b[4 + i] = (byte) (ts >> (24 - 8 * i));
		System.arraycopy(payload, 0, b, 12, payload.length);
		return b;
	}

	@Test
	public void aacAccessUnitWithDtsDeltaIsTimedFromPacketTimestamp() throws Exception
	{
		List<Written> written = new ArrayList<Written>();
		RTPTrack in = track("ain", 8, 44100, recordingStream(written));
		in.setCodecConfig(new byte[] { 0x12, 0x10 });
		RTPDePacketizerMPEG4AAC dePacketizer = aacDePacketizer();
		// A 16 bit DTS delta follows each AU header whose DTS flag bit is set.
		setInt(dePacketizer, "dtsDeltaLength", 16);
		// AU headers: 4 byte AU without DTS, then 4 byte AU with DTS-delta 2048 (50 bits)
		byte[] headers = new byte[7];
		// The first header takes 17 bits (13, 3, flag 0) and the second 33 (13, 3, flag 1, 16 bit
		// delta), 50 in all, padded to 7 bytes.
		BitWriter bw = new BitWriter(headers);
		bw.putInt(13, 4);
		bw.putInt(3, 0);
		bw.putInt(1, 0);
		bw.putInt(13, 4);
		bw.putInt(3, 0);
		bw.putInt(1, 1);
		bw.putInt(16, 2048);
		// Payload: a 16 bit AU headers length of 50, the headers, then 8 bytes for the two 4 byte
		// AUs.
		byte[] payload = new byte[2 + headers.length + 8];
		payload[1] = 50;
		System.arraycopy(headers, 0, payload, 2, headers.length);
		// 441000 is 10 s at 44.1 kHz.
		byte[] packet = rtp(1, 441000, payload);
		dePacketizer.handleRTPPacket(null, in, packet, 0, packet.length);

		List<Long> tcs = new ArrayList<Long>();
		for (Written w : written)
			if (w.type == 8 && w.data.size() == 6)
				tcs.add(w.tc);
		// the first RTP timestamp (441000) starts the stream's time; the second AU is 2048 samples later
		assertEquals(Arrays.asList(0L, 46L), tcs);
	}

	@Test
	public void h263FrameWrittenWhenNextFrameStarts() throws Exception
	{
		List<Written> written = new ArrayList<Written>();
		RTPTrack in = track("hin", 9, 90000, recordingStream(written));
		RTPDePacketizerRFC2190H263 dePacketizer = new RTPDePacketizerRFC2190H263();
		dePacketizer.init(null, new RTPDePacketizerItem("h263", RTPDePacketizerRFC2190H263.class.getName()));
		// picture start (P bit), then the picture bytes; a frame ends when the next timestamp arrives
		for (int i = 0; i < 3; i++)
		{
			// Timestamps 3600 ticks (40 ms at 90 kHz) apart; payload header 4, 0 with P set, then
			// 0x80, 0x10+i, 0x55.
			byte[] packet = rtp(i, i * 3600, (byte) 4, (byte) 0, (byte) 0x80, (byte) (0x10 + i), (byte) 0x55);
			dePacketizer.handleRTPPacket(null, in, packet, 0, packet.length);
		}
		List<Written> video = new ArrayList<Written>();
		for (Written w : written)
			if (w.type == 9)
				video.add(w);
		// the first frame may have been joined midway and is skipped; the second is written whole
		assertEquals(1, video.size());
		// Frame 1, at 3600 ticks or 40 ms, is written once frame 2's timestamp arrives; frame 2 is
		// still held.
		assertEquals(40, video.get(0).tc);
		byte[] got = video.get(0).data.toByteArray();
		// With P set, the two zero bytes of the start code come back in front of the payload.
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 0x11, 0x55 }, Arrays.copyOfRange(got, got.length - 5, got.length));
	}

	@Test
	public void timecodeProviderGivesTimecodeOfLastPacket() throws Exception
	{
		Class<?>[] classes = { RTPDePacketizerADPCM.class, RTPDePacketizerG711ALaw.class, RTPDePacketizerSpeex.class, RTPDePacketizerRFC2250MP3.class,
				RTPDePacketizerRFC2190H263.class, RTPDePacketizerRFC2250MPEG2.class, RTPDePacketizerRFC3106MPEG4.class, RTPDePacketizerScreenCodec.class,
				RTPDePacketizerSorensonVideo3.class };
		for (Class<?> c : classes)
		{
			// Every class gets the same 8 kHz track and two packets with timestamps 8000 and 16000
			// and 16 zero payload bytes.
			RTPTrack in = track("tin", 8, 8000, null);
			IRTPDePacketizer dePacketizer = (IRTPDePacketizer) c.getDeclaredConstructor().newInstance();
			dePacketizer.init(null, new RTPDePacketizerItem("x", c.getName()));
			long adjTimecode = -1;
			for (int i = 1; i <= 2; i++)
			{
				byte[] packet = rtp(i, i * 8000, new byte[16]);
				dePacketizer.handleRTPPacket(null, in, packet, 0, packet.length);
				// Read after each packet; only the value after the second is checked.
				adjTimecode = ((IRTPTimecodeProvider) dePacketizer).getAdjTimecode(in);
			}
			// 1 s after the first packet
			assertEquals(c.getSimpleName(), 1000, adjTimecode);
		}
	}

	@Test
	public void receiverReportIsRTCPVersion2() throws Exception
	{
		RTPTrack in = track("rin", 8, 8000, null);
		RTPPort rtcpPort = new RTPPort("127.0.0.1", 5001, "127.0.0.1", 5001, false);
		rtcpPort.setTrack(in);
		final List<byte[]> sent = new ArrayList<byte[]>();
		// The transport session records each datagram the port sends.
		rtcpPort.sessionOpened((IUDPTransportSession) (buffer, offset, len, destination) -> sent.add(Arrays.copyOfRange(buffer, offset, offset + len)));
		Field f = RTPTrack.class.getDeclaredField("rtcpPort");
		f.setAccessible(true);
		f.set(in, rtcpPort);
		// a sender report (version 2) with SSRC 0x01020304
		byte[] sr = new byte[28];
		sr[0] = (byte) 0x80;
		// Type 200 is a sender report; length 6 is 28 bytes as 7 words less one.
		sr[1] = (byte) 200;
		sr[3] = 6;
		sr[4] = 1;
		sr[5] = 2;
		sr[6] = 3;
		sr[7] = 4;
		new RTCPHandler(null).handleRTCPPacket(new InetSocketAddress("127.0.0.1", 6001), in, sr, 0, sr.length);
		assertEquals(1, sent.size());
		// Reply: version 2, no report blocks, type 201 receiver report, length 1 (8 bytes), then
		// SSRC 1, 2, 3, 4.
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 201, 0, 1, 1, 2, 3, 4 }, sent.get(0));
	}

	@Test
	public void rtpTimecodeSyncStartsAtFirstTimecode() throws Exception
	{
		RTPTrack in = track("sin", 9, 90000, null);
		RTCPHandler rtcpHandler = new RTCPHandler(null);
		// The first timecode, 900000, makes sync ready; 909000 is 9000 ticks later, 100 ms at 90
		// kHz.
		assertTrue(rtcpHandler.isTimeSyncReady(in, 900000));
		assertEquals(100, rtcpHandler.convertTimeSyncTimecode(909000, 90000));
	}

	@Test
	public void latmWithoutConfigSendsDefaultCodecConfig() throws Exception
	{
		List<Written> written = new ArrayList<Written>();
		RTPTrack in = track("lin", 8, 32000, recordingStream(written));
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		dePacketizer.init(null, new RTPDePacketizerItem("latm", RTPDePacketizerMPEG4LATM.class.getName()));
		// one AU: length byte 4, then the AU
		byte[] packet = rtp(1, 0, new byte[] { 4, 0x21, 1, 2, 3 });
		// Byte 1 0x80 sets the marker bit with payload type 0.
		packet[1] = (byte) 0x80;
		dePacketizer.handleRTPPacket(null, in, packet, 0, packet.length);
		List<Written> audio = new ArrayList<Written>();
		for (Written w : written)
			if (w.type == 8)
				audio.add(w);
		assertEquals(2, audio.size());
		// AAC LC, 32 kHz, stereo: the default StreamMuxConfig's AudioSpecificConfig
		assertArrayEquals(new byte[] { (byte) 0xAF, 0, 0x12, (byte) 0x90 }, audio.get(0).data.toByteArray());
		// The AU follows the 0xAF, 1 prefix without its length byte.
		assertArrayEquals(new byte[] { (byte) 0xAF, 1, 0x21, 1, 2, 3 }, audio.get(1).data.toByteArray());
	}

	@Test
	public void vp8KeyFrameFromFirstPacketsPayloadHeader() throws Exception
	{
		List<Written> written = new ArrayList<Written>();
		RTPTrack in = track("vp8in", 9, 90000, recordingStream(written));
		RTPDePacketizerVP8 dePacketizer = new RTPDePacketizerVP8();
		dePacketizer.init(null, new RTPDePacketizerItem("vp8", RTPDePacketizerVP8.class.getName()));
		// descriptors with X and a 15 bit picture id: key frame in two packets (S on the first, marker on the last),
		// then an inter frame (P bit set) in one packet
		byte[][] packets = { rtp(1, 0, new byte[] { (byte) 0x90, (byte) 0x80, (byte) 0x80, 1, 0x10, 0x02 }),
				rtp(2, 0, new byte[] { (byte) 0x80, (byte) 0x80, (byte) 0x80, 1, 0x03 }), rtp(3, 3000, new byte[] { (byte) 0x90, (byte) 0x80, (byte) 0x80, 2, 0x11, 0x04 }) };
		// The marker bit on the second and third packets ends each frame; the first packet,
		// without it, leaves the key frame open.
		packets[1][1] = (byte) 0x80;
		packets[2][1] = (byte) 0x80;
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, in, packet, 0, packet.length);
		List<Written> video = new ArrayList<Written>();
		for (Written w : written)
			if (w.type == 9)
				video.add(w);
		assertEquals(2, video.size());
		// Key frame: 0x18 (frame type 1) then the payload bytes after both packets' 4 byte
		// descriptors. The inter frame gets 0x28 (frame type 2).
		assertArrayEquals(new byte[] { 0x18, 0x10, 0x02, 0x03 }, video.get(0).data.toByteArray());
		assertArrayEquals(new byte[] { 0x28, 0x11, 0x04 }, video.get(1).data.toByteArray());
	}

	@Test
	public void vodPlayStopsAtRangeEndBeforeFileEnd() throws Exception
	{
		final IApplicationInstance appInstance = appInstance();
		RTPStream rtpStream = new RTPStream(null, "vod")
		{
			public IApplicationInstance getAppInstance()
			{
				return appInstance;
			}
		};
		rtpStream.setSession(new RTPSession("vod"));
		Field f = RTPStream.class.getDeclaredField("stream");
		f.setAccessible(true);
		f.set(rtpStream, recordingStream(new ArrayList<Written>()));
		f = RTPStream.class.getDeclaredField("mediaReader");
		f.setAccessible(true);
		// A proxy reader whose getDuration gives 60000 ms; other calls return null.
		f.set(rtpStream, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaReader.class }, (proxy, m, args) -> m.getName().equals("getDuration") ? 60000L : null));
		// a 60 s file played from 0 to 10 s, then to its end
		rtpStream.play(new RTPRequestStatus(), 0, 10.0);
		// Playing to 10 s ends before the 60 s file does, so the play length is 10000 ms; playing
		// to the file's end gives 0.
		assertEquals(10000, rtpStream.getVODPlayLen());
		rtpStream.play(new RTPRequestStatus(), 0, 60.0);
		assertEquals(0, rtpStream.getVODPlayLen());
	}

	static void setInt(Object o, String name, int value) throws Exception
	{
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there, not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}
}
