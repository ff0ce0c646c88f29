package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The frame bookkeeping that the audio and video parts of a transcoder session share: the queue of source packets
 * waiting for the decoder, the ring of decoder frame buffers (a buffer is taken when a frame is sent on and freed when
 * its consumers are done with it), the count of encoders each frame went to, and the decoder filter.
 */
public abstract class TranscoderSessionFrameBase
{
	protected Object lock = new Object();

	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * Size of the decoder buffer ring, at least 1 (see setDecoderTotalFrames).
	 */
	protected long decoderTotalFrames = 1;
	/**
	 * Frame numbers only grow. Sent minus current is the count of buffers in use and never passes
	 * total.
	 */
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;

	// frame number -> count of encoders still working on the frame
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int decoderFilter = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Returns null when empty. Packets come out in the order they were added.
			return packets.isEmpty() ? null : packets.remove(0);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.get(0);
		}
	}

	/**
	 * Returns the number of the next decoder frame, or -1 when all decoder frame buffers are in use.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// For example, with total 4, sent 10 and current 6, four buffers are in use, so this
			// returns -1 until frame 6 is freed.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only if there is input and a free buffer to decode into. Video also
			// counts a packet already in process.
			return (packets.size() > 0 || isPacketInProcess()) && getDecoderNextFrame() >= 0;
		}
	}

	protected boolean isPacketInProcess()
	{
		return false;
	}

	/**
	 * Replaces any count already set for the frame. Even a count of 0 is kept until one
	 * markEncoderFrameDone removes it.
	 */
	public void addEncoderFrameCounter(long frameNum, int count)
	{
		synchronized(lock)
		{
			encoderFrameCounters.put(new Long(frameNum), new Integer(count));
			releaseDoneFrames();
		}
	}

	/**
	 * Marks one encoder done with the given frame; when all its encoders are done the frame's buffer is freed.
	 */
	public void markEncoderFrameDone(long frameNum)
	{
		synchronized(lock)
		{
			// An unknown or already finished frame only reruns the release.
			Integer count = encoderFrameCounters.get(new Long(frameNum));
			if (count != null)
			{
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(new Long(frameNum));
				else
					encoderFrameCounters.put(new Long(frameNum), new Integer(count.intValue() - 1));
			}
			releaseDoneFrames();
		}
	}

	/**
	 * Marks every frame sent so far as done (used when all encoders pass the source through).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			releaseDoneFrames();
		}
	}

	/**
	 * Frees, in order, the buffers of the sent frames that no encoder works on any more.
	 */
	protected abstract void releaseDoneFrames();

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// 0 or less becomes 1, so the ring always has at least one buffer.
		this.decoderTotalFrames = decoderTotalFrames <= 0 ? 1 : decoderTotalFrames;
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}
}
