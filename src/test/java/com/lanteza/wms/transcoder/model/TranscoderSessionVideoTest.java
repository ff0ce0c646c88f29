package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

/**
 * The frame buffer rings of a transcoder session, as the decoder, scaler and encoder workers use them.
 */
public class TranscoderSessionVideoTest
{
	@Test
	public void decoderAndEncoderRingsHoldFramesUntilTheirConsumersAreDone()
	{
		// One decoder buffer and two encoder buffers, so the decoder ring fills after one frame
		// and the encoder ring after two.
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		video.setDecoderTotalFrames(1);
		video.setEncoderTotalFrames(2);

		// decoder: a packet waits, one decoder buffer is free
		video.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(9, 0, 0)));
		assertTrue(video.isDecoderWorkWaiting());
		// getDecoderNextFrame gives a running frame number, not a ring index, or -1 while every
		// buffer is taken.
		assertEquals(0, video.getDecoderNextFrame());
		assertNotNull(video.popPacket());

		TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
		frame.decoderNextFrame = 0;
		// Counting the frame as sent is what takes the only decoder buffer, so the next call gives
		// -1.
		video.incDecoderSentFrames();
		video.addScalerDecodedFrame(frame);
		assertEquals(-1, video.getDecoderNextFrame());

		// scaler: moves the frame to encoder buffer 0 and frees the decoder buffer
		assertTrue(video.isScalerWorkWaiting());
		long encoderFrame = video.getEncoderNextFrame();
		assertEquals(0, encoderFrame);
		assertSame(frame, video.popScalerDecodedFrame());
		// The scaler frees the decoder buffer only after it has taken the frame, so the next
		// decoder frame becomes 1.
		video.incDecoderCurrentFrame();
		video.incEncoderSentFrames();
		// Encoder buffer 0 now waits on two encoders, and each must mark it done before it can be
		// reused.
		video.addEncoderFrameCounter(encoderFrame, 2);
		assertEquals(1, video.getDecoderNextFrame());

		// a second frame fills the encoder ring
		video.incEncoderSentFrames();
		// This frame has one encoder that is never marked done here, so buffer 1 stays taken.
		video.addEncoderFrameCounter(1, 1);
		assertEquals(-1, video.getEncoderNextFrame());

		// encoder buffer 0 is free only when both of its encoders are done
		video.markEncoderFrameDone(0);
		assertEquals(-1, video.getEncoderNextFrame());
		video.markEncoderFrameDone(0);
		// The number goes on to 2 rather than back to 0, while buffer 1 still waits.
		assertEquals(2, video.getEncoderNextFrame());
	}

	@Test
	public void encodersOfTheSameFrameSizeShareOneHolder()
	{
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		// Equal sizes and settings share one holder, so these three sizes give two holders.
		video.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12));
		video.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12));
		video.addEncoderFrameSize(new TranscoderVideoFrameSize(320, 180, 3, null, null, TranscoderStream.FOURCC_YV12));

		assertEquals(2, video.getEncoderFrameSizes().size());
		assertNotNull(video.getEncoderFrameSize(new TranscoderVideoFrameSize(320, 180, 3, null, null, TranscoderStream.FOURCC_YV12)));
		// A crop rectangle makes an otherwise equal size differ, so no holder matches.
		assertNull(video.getEncoderFrameSize(new TranscoderVideoFrameSize(320, 180, 3, new int[] {0, 0, 10, 10}, null, TranscoderStream.FOURCC_YV12)));
	}

	@Test
	public void audioDecoderBufferIsFreedWhenAllItsEncodersAreDone()
	{
		TranscoderSessionAudio audio = new TranscoderSessionAudio();
		audio.setDecoderTotalFrames(1);

		assertEquals(0, audio.getDecoderNextFrame());
		audio.incDecoderSentFrames();
		// Decoder buffer 0 is held until both of its encoders mark it done.
		audio.addEncoderFrameCounter(0, 2);
		assertEquals(-1, audio.getDecoderNextFrame());
		audio.markEncoderFrameDone(0);
		assertEquals(-1, audio.getDecoderNextFrame());
		audio.markEncoderFrameDone(0);
		assertEquals(1, audio.getDecoderNextFrame());

		// pass through only: the frame is done at once
		audio.incDecoderSentFrames();
		// With only pass-through outputs there are no encoders to wait on, so the frame just sent
		// is freed at once.
		audio.markEncoderAllFramesDone();
		assertEquals(2, audio.getDecoderNextFrame());
		// No packet was added, so the decoder has no work even though a buffer is free.
		assertFalse(audio.isDecoderWorkWaiting());
	}
}
