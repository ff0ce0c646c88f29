package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.transcoder.standin.TranscoderNativeEngine;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamTranscoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The licence check refuses with a LicensingException whose message is a hidden string; decoding
	 * it (RTMPRequestAdapter.fN of an empty text) fails, so the refusal can come out as that
	 * NumberFormatException, thrown in the constructor's licence check.
	 */
	static void assertRefusedByLicenceCheck(Exception e, String constructor)
	{
		String stack = Arrays.toString(e.getStackTrace());
		assertTrue(e.toString(), stack.contains(constructor));
		assertTrue(e.toString(), e instanceof LicensingException || (e instanceof NumberFormatException && stack.contains("RTMPRequestAdapter.fN")));
	}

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
		try
		{
			new LiveStreamTranscoder();
			fail("the transcoder was made without licence data");
		}
		catch (Exception e)
		{
			assertRefusedByLicenceCheck(e, "LiveStreamTranscoder.<init>");
		}
	}

	/**
	 * A session is configured from a transcoder template. Loading stops at the template's XPath
	 * expressions (hidden strings): no destination comes from the file. The session then begins
	 * behind that point with destinations set up as the template would set them.
	 */
	@Test
	public void sessionDestinationsFromATemplate() throws Exception
	{
		File template = tmp.newFile("transcode.xml");
		Files.write(template.toPath(), ("<Root><Transcode><Encodes><Encode><Enable>true</Enable><Name>360p</Name>"
				+ "<StreamName>mp4:${SourceStreamName}_360p</StreamName><Video><Codec>H.264</Codec><Bitrate>850000</Bitrate>"
				+ "<FrameSize><Width>640</Width><Height>360</Height></FrameSize></Video><Audio><Codec>PassThru</Codec></Audio>"
				+ "</Encode></Encodes></Transcode></Root>").getBytes(StandardCharsets.UTF_8));

		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamUtils.loadTemplate(null, stream, template.toURI().toString());
		assertTrue(stream.getDestinations().isEmpty());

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

		// the session itself is made on the engine stand-in; its init needs a LiveStreamTranscoder, which the licence check stops
		TranscoderSession session = new TranscoderSession();
		assertEquals(0, session.getNativeObj());
	}
}
