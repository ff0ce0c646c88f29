/*
 * Tracks the video pipeline state of a transcoder session. The decoder packet queue and decoder
 * frame numbers come from the shared frame base, and this class adds a scaler queue of decoded
 * frames and a second ring of encoder frame numbers. getEncoderNextFrame hands out an encoder
 * frame number, incEncoderSentFrames consumes it, and releaseDoneFrames frees numbers in order
 * once no encoder counter is left for them. Encodes are kept by name in insertion order, and
 * encoder frame sizes are deduplicated by value. The queue, ring and map methods take the lock
 * inherited from the base; the plain decoder setters do not.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video part of a transcoder session: the source packets waiting for the decoder, the decoder and encoder frame
 * buffer rings, the decoded frames waiting for the scaler, the encoder frame sizes and the video encodes by destination name.
 */
public class TranscoderSessionVideo extends TranscoderSessionFrameBase
{
	/**
	 * A LinkedHashMap, so getEncodes returns encodes in the order their names were first added.
	 */
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	/**
	 * Each entry is unique by value as tested in getEncoderFrameSize, and every lookup is a linear
	 * scan over this list.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * A FIFO of decoded frames: frames are appended at the tail and popScalerDecodedFrame takes
	 * from the head.
	 */
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Size of the encoder ring; the setter turns zero or negative values into 1, so by default
	 * only one encoder frame can be outstanding.
	 */
	private long encoderTotalFrames = 1;
	/**
	 * encoderSentFrames counts the numbers handed out and encoderCurrentFrame is the oldest number
	 * not yet freed; their difference is the count of busy encoder buffers.
	 */
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = encodes.get(name);
			// An existing name returns the stored encode unchanged, so calling this twice with one
			// name creates only one encode.
			if (encode == null)
			{
				encode = new TranscoderSessionVideoEncode(name);
				encodes.put(name, encode);
			}
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// A snapshot copy, so callers can iterate after the lock is released while encodes are
			// still being added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	/**
	 * Adds an encoder frame size; encoders that share a frame size share its buffers.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// The check and the add run under one lock, so two threads adding equal sizes still
			// leave a single holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for(TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize other = holder.getVideoFrameSize();
				// Matches the same instance, or equal width, height, fit mode and fourcc plus
				// equal crop and source rectangle arrays; Arrays.equals treats two null arrays as
				// equal.
				if (other == frameSize || (other.getWidth() == frameSize.getWidth() && other.getHeight() == frameSize.getHeight()
						&& other.getFitMode() == frameSize.getFitMode() && other.getFourcc() == frameSize.getFourcc()
						&& Arrays.equals(other.getCrop(), frameSize.getCrop()) && Arrays.equals(other.getSrcRect(), frameSize.getSrcRect())))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.isEmpty() ? null : scalerDecodedFrames.remove(0);
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// True only when a decoded frame is queued and an encoder buffer is free: with total
			// 2, sent 5 and current 3, 5 - 3 = 2 fills the ring, so this is false.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * Returns the number of the next encoder frame, or -1 when all encoder frame buffers are in use.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: total 2, sent 4, current 3 gives 1 busy buffer, below 2, so 4 is returned;
			// after incEncoderSentFrames, 5 - 3 = 2 and -1 comes back until a frame is freed.
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			// Callers are expected to have a non-negative number from getEncoderNextFrame first;
			// this method itself does not check the ring limit.
			encoderSentFrames++;
		}
	}

	@Override
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frees every decoder buffer at once. The super call then clears all encoder counters,
			// and releaseDoneFrames moves encoderCurrentFrame up to encoderSentFrames.
			decoderCurrentFrame = decoderSentFrames;
			super.markEncoderAllFramesDone();
		}
	}

	/**
	 * Runs with the lock held from the base markers and advances only over frames with no counter,
	 * stopping at the first one still counted. With sent 5, current 2 and a counter left only for
	 * frame 3, current becomes 3 and stops there, even though frame 4 is done. Only the encoder
	 * ring moves here.
	 */
	@Override
	protected void releaseDoneFrames()
	{
		// encoder buffers are freed in order once no encoder works on them
		while(encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		// Zero or negative becomes 1, so the ring always has at least one buffer.
		this.encoderTotalFrames = encoderTotalFrames <= 0 ? 1 : encoderTotalFrames;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}


	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}


	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}


	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	@Override
	public boolean isPacketInProcess()
	{
		// Overrides the base hook, so isDecoderWorkWaiting counts a packet still being decoded as
		// waiting work even when the packet queue is empty.
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}
}
