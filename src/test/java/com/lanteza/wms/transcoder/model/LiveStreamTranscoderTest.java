package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lanteza.wms.server.LicenceCheckAssert;
import com.lanteza.wms.transcoder.standin.TranscoderNativeEngine;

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
		// assumeTrue in @BeforeClass skips every test of the class when the library doesn't load,
		// instead of failing them.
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
		// Codec, bitrate and frame size make this video a true encode. The "source" destination's
		// video has none of these set and counts as pass-through.
		video.setCodec(7);
		video.setBitrate(850000);
		video.setFrameSizeWidth(640);
		video.setFrameSizeHeight(360);
		video.init(destination);
		// Audio with no settings counts as pass-through, so there are no true audio encodes.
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
}
