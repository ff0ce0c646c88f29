package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lanteza.wms.server.LicenceCheckAssert;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.StreamTestHost;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.standin.TranscoderNativeEngine;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class LiveStreamTranscoderTest
{
	/**
	 * TranscoderSessionNative's native methods need the JNI library of the engine stand-in
	 * (stubs/src/main/native/build.sh); without it the transcoder classes cannot be made at all.
	 */
	@BeforeClass
	public static void loadEngineStandIn()
	{
		assumeTrue("engine stand-in library not built", TranscoderNativeEngine.load());
	}

	@Test
	public void constructingWithoutLicenceDataFails()
	{
		LicenceCheckAssert.assertConstructionRefused(LiveStreamTranscoder::new, "LiveStreamTranscoder.<init>");
	}

	/**
	 * Loading a transcoder template stops at its XPath expressions (hidden strings), so the
	 * destinations are set up here as the template would set them; the stream counts its true
	 * and pass-through encodes from them.
	 */
	@Test
	public void destinationsCountTrueAndPassThroughEncodes()
	{
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("360p");
		TranscoderStreamDestinationVideo video = destination.addVideo();
		video.setCodec(7);
		video.setBitrate(850000);
		video.setFrameSizeWidth(640);
		video.setFrameSizeHeight(360);
		video.init(destination);
		destination.addAudio().init(destination);
		stream.putDestination(destination.getName(), destination);

		TranscoderStreamDestination passThrough = new TranscoderStreamDestination();
		passThrough.setName("source");
		passThrough.addVideo().init(passThrough);
		stream.putDestination(passThrough.getName(), passThrough);

		assertEquals(1, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());
		assertEquals(0, stream.getCountOfTrueAudioEncodes());
		assertEquals(TranscoderStream.FOURCC_YV12, video.getFourcc());
		assertTrue(destination.isAudioPassThru());
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Without a packet sorter the AAC encoder hands its frames straight to the destination's
	 * publisher (made by the licence-checked session setup, so set here), announcing each
	 * packet's size first: the codec config frame is announced by its own size, not by the size
	 * of the encoded frame it was read from.
	 */
	@Test
	public void aacFramesSentStraightToThePublisherAnnounceTheSizeTheyWrite() throws Exception
	{
		final int[] written = {0};
		MediaStream stream = new MediaStream()
		{
			public void publish()
			{
			}

			public void trim()
			{
			}

			public void addAudioData(byte[] data, int offset, int length)
			{
				written[0] += length;
			}
		};
		Publisher publisher = Publisher.createInstance(new StreamTestHost(new File(System.getProperty("java.io.tmpdir"))).appInstance);
		publisher.setStream(stream);
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("aac");
		destination.setStreamName("aac");
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(null, destination);
		set(TranscoderSessionDestination.class, sessionDestination, "publisher", publisher);

		TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
		encoder.transcodingSession = new TranscoderSession();
		set(TranscoderWorkerAudioEncoder.class, encoder, "sessionDestination", sessionDestination);
		set(TranscoderWorkerAudioEncoder.class, encoder, "sampleRate", 44100);

		// a 20-byte ADTS frame: its config frame, then the frame itself (7-byte header off, 2-byte tag on)
		TranscoderPacket packet = new TranscoderPacket(new byte[20], 20, 0, 0);
		assertTrue(encoder.sendAACFrame(packet, new byte[] {(byte)0xaf, 0, 0x12, 0x10}));
		assertEquals(4, written[0]);
		assertEquals(4, stream.getAudioSize());
		assertTrue(encoder.sendAACFrame(packet));
		assertEquals(4 + 15, written[0]);
		assertEquals(15, stream.getAudioSize());
	}
}
