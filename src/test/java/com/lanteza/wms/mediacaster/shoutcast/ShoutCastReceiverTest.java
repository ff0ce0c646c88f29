package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A ShoutCast media caster pulls a stream from a ShoutCast server (a local socket the test opens)
 * and publishes its MP3 frames into a live stream of the application instance.
 * The media caster stream map creates the receiver from its definition, the receiver connects to
 * the server and sends its request. The data path then stops in MediaCasterSessionHandler: the
 * session attribute names are hidden (empty) strings, so the attribute that holds the message queue
 * holds the remote address, and the received message never reaches the receiver. The test goes on
 * past that point and hands the server's bytes to the receiver (onData) itself. The receiver's own
 * stream is indexed in the instance's streams, where the live receiver's licence check (no licence
 * data) refuses its packets; the frames are published into a stream named in the map but not
 * indexed there. The character encoding of the ICY header is a hidden string, so the header
 * lines are not read and the audio stays MP3.
 */
public class ShoutCastReceiverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** an MPEG-1 layer III frame, 128 kbps, 44100 Hz, stereo, no padding: 417 bytes */
	private static byte[] mp3Frame(int fill)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = 0x00;
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)fill;
		return frame;
	}

	private static byte[] icyStream(int frameCount)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = "ICY 200 OK\r\nicy-name:test\r\ncontent-type:audio/mpeg\r\nicy-br:128\r\n\r\n".getBytes();
		out.write(header, 0, header.length);
		for (int i = 0; i < frameCount; i++)
			out.write(mp3Frame(i), 0, 417);
		return out.toByteArray();
	}

	@Test
	public void pullsFromServerAndPublishesMp3Packets() throws Exception
	{
		String home = new File(tmp.getRoot(), "vhost").getPath();
		new File(home).mkdirs();
		// VHost.applicationExists looks for home+<hidden separator>+appName
		new File(home+"live").mkdirs();

		VHostSingleton.getInstance("shoutcasttest", true);
		VHostSingleton.init("shoutcasttest", home);
		IVHost vhost = VHostSingleton.getInstance("shoutcasttest");
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket socket = null;
		MediaCasterStreamItem item = null;
		IApplicationInstance appInstance = null;
		try
		{
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
			appInstance = vhost.getApplication("live").getAppInstance("inst");

			server.setSoTimeout(10000);
			String url = "http://127.0.0.1:"+server.getLocalPort()+"/stream";
			MediaCasterItem def = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
			item = appInstance.getMediaCasterStreams().acquire(url, def);
			ShoutCastReceiver receiver = (ShoutCastReceiver)item.getMediaCaster();
			assertNotNull(receiver);
			IMediaStream castStream = receiver.getStream();
			assertEquals(url, castStream.getName());
			assertSame(castStream, appInstance.getStreams().getStream(url));

			// the receiver connects to the server and sends its request (its fixed words are hidden strings; the path of the URL is in it)
			socket = server.accept();
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			byte[] request = new byte[256];
			int n = in.read(request);
			assertTrue(n > 0);
			assertTrue(new String(request, 0, n).contains("/stream"));
			// (the session stays open: a closed session would have the receiver reconnect and reset its decoder)

			// past the session handler: the server's bytes go to the receiver, as a socket delivers them
			MediaStreamLive stream = new MediaStreamLive();
			stream.init(appInstance.getStreams(), 7, new WMSProperties());
			stream.setName("shout");
			receiver.setStream(stream);
			byte[] data = icyStream(30);
			for (int pos = 0; pos < data.length; pos += 1000)
				receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(data, pos, Math.min(pos + 1000, data.length))));
			stream.flush();

			// 29 whole frames are read (the last waits for the next header), four to a packet
			List<AMFPacket> packets = stream.getPlayPackets();
			assertEquals(7, packets.size());
			for (AMFPacket packet : packets)
			{
				assertEquals(8, packet.getType());
				assertEquals(1 + 4 * 417, packet.getSize());
				// FLV audio header: MP3, 44 kHz, 16 bit, stereo
				assertEquals(0x2F, packet.getData()[0] & 0xFF);
				assertEquals(0xFF, packet.getData()[1] & 0xFF);
			}
			// the second packet starts at frame 4: 4 * 1152 samples at 44100 Hz
			assertEquals(104, packets.get(1).getAbsTimecode());
			assertEquals(4, packets.get(1).getData()[5]);
		}
		finally
		{
			if (item != null)
				appInstance.getMediaCasterStreams().release(item, true);
			if (socket != null)
				socket.close();
			server.close();
			VHostSingleton.shutdown("shoutcasttest");
		}
	}

	@Test
	public void castersRecoverFromAFailedReconnectTask() throws Exception
	{
		String home = new File(tmp.getRoot(), "vhost").getPath();
		new File(home+"live").mkdirs();
		VHostSingleton.getInstance("rtpcastertest", true);
		VHostSingleton.init("rtpcastertest", home);
		IVHost vhost = VHostSingleton.getInstance("rtpcastertest");
		MediaCasterStreamItem item = null;
		MediaCasterStreamItem receiverItem = null;
		IApplicationInstance appInstance = null;
		try
		{
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
			appInstance = vhost.getApplication("live").getAppInstance("inst");
			final AtomicInteger failures = new AtomicInteger();
			appInstance.addMediaCasterListener(new IMediaCasterNotify2()
			{
				public void onMediaCasterCreate(IMediaCaster mediaCaster) {}
				public void onMediaCasterDestroy(IMediaCaster mediaCaster) {}
				public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {}
				public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {}
				public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {}
				public void onConnectStart(IMediaCaster mediaCaster) {}
				public void onConnectSuccess(IMediaCaster mediaCaster) {}
				public void onConnectFailure(IMediaCaster mediaCaster) { failures.incrementAndGet(); }
				public void onStreamStart(IMediaCaster mediaCaster) {}
				public void onStreamStop(IMediaCaster mediaCaster) {}
			});

			// no session description data provider loads (its class name is a hidden string), so there is no stream info:
			// the attempt fails and the reconnect task goes on trying
			item = appInstance.getMediaCasterStreams().acquire("rtpstream", new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName()));
			assertTrue(item.getMediaCaster() instanceof RTPMediaCaster);
			for (int i = 0; i < 50 && failures.get() == 0; i++)
				Thread.sleep(100);
			assertTrue(failures.get() > 0);

			// a live receiver's reconnect task that finds no URL list (as after a disconnect) ends, and a later one may start
			receiverItem = appInstance.getMediaCasterStreams().acquire("rtmp://127.0.0.1/live/src", new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName()));
			LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)receiverItem.getMediaCaster();
			receiver.setTryConnect(true);
			receiver.forceReset();
			for (int i = 0; i < 50 && receiver.isReconnectorRunning(); i++)
				Thread.sleep(100);
			assertFalse(receiver.isReconnectorRunning());
		}
		finally
		{
			if (item != null)
				appInstance.getMediaCasterStreams().release(item, true);
			if (receiverItem != null)
				appInstance.getMediaCasterStreams().release(receiverItem, true);
			VHostSingleton.shutdown("rtpcastertest");
		}
	}

	@Test
	public void decoderStartsAtTheFirstChainedFrame()
	{
		final List<byte[]> frames = new ArrayList<byte[]>();
		final int[] info = new int[3];
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), new IShoutCastFrameReceiver()
		{
			public void onHeaderData(Map<String, String> headerData)
			{
			}

			public void onMetaData(Map<String, String> metaData)
			{
			}

			public void onCodecConfigAAC(AACFrame frame, byte[] data, long offset)
			{
			}

			public void onFrameAAC(AACFrame frame, byte[] data, long offset)
			{
			}

			public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frameHeader, byte[] audioHeader, byte[] frameData)
			{
				info[0] = frequency;
				info[1] = samplesPerFrame;
				info[2] = channels;
				frames.add(frameData);
			}

			public void onTrim()
			{
			}
		});

		// a frame header that no frame follows, then the frames
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = "ICY 200 OK\r\n\r\n".getBytes();
		out.write(header, 0, header.length);
		byte[] garbage = new byte[100];
		System.arraycopy(mp3Frame(0), 0, garbage, 10, 4);
		out.write(garbage, 0, garbage.length);
		for (int i = 0; i < 26; i++)
			out.write(mp3Frame(i + 1), 0, 417);
		byte[] data = out.toByteArray();
		decoder.addData(data, 0, data.length);

		// the last frame waits for the header of the next
		assertEquals(25, frames.size());
		assertEquals(44100, info[0]);
		assertEquals(1152, info[1]);
		assertEquals(2, info[2]);
		for (int i = 0; i < frames.size(); i++)
		{
			assertEquals(413, frames.get(i).length);
			assertEquals(i + 1, frames.get(i)[0]);
		}
	}

	@Test
	public void decoderReadsTheNewHeaderAfterReset()
	{
		final List<byte[]> frames = new ArrayList<byte[]>();
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), new IShoutCastFrameReceiver()
		{
			public void onHeaderData(Map<String, String> headerData) {}
			public void onMetaData(Map<String, String> metaData) {}
			public void onCodecConfigAAC(AACFrame frame, byte[] data, long offset) {}
			public void onFrameAAC(AACFrame frame, byte[] data, long offset) {}
			public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frameHeader, byte[] audioHeader, byte[] frameData) { frames.add(frameData); }
			public void onTrim() {}
		});

		// header, a frame header that no frame follows, then the frames: the stream as it starts again after a reset
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("ICY 200 OK\r\n\r\n".getBytes(), 0, 14);
		byte[] garbage = new byte[100];
		System.arraycopy(mp3Frame(0), 0, garbage, 10, 4);
		out.write(garbage, 0, garbage.length);
		for (int i = 0; i < 26; i++)
			out.write(mp3Frame(i + 1), 0, 417);
		byte[] data = out.toByteArray();
		decoder.addData(data, 0, data.length);
		decoder.reset();
		frames.clear();
		decoder.addData(data, 0, data.length);

		assertEquals(25, frames.size());
		for (int i = 0; i < frames.size(); i++)
			assertEquals(i + 1, frames.get(i)[0]);
	}
}
