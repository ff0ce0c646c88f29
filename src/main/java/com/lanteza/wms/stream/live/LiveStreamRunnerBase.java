/*
 * Dispatches live stream events to named listeners, and subclasses decide what a packet, reset or
 * metadata event does to each one. addEvent queues an event and submits this Runnable to the
 * thread pool only when no task is already draining the queue, so events reach listeners one at a
 * time in the order they were added. With no pool, each event is handled at once on the caller's
 * thread.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LiveStreamRunnerBase: hands the packets of a live stream to its listeners (packetizers,
 * DVR recorders, transcoders) off the receiving thread: events are queued and one task at a
 * time of the handler thread pool works the queue off, so the listeners see them in order.
 * Without a thread pool the events are handed on at once.
 */
public abstract class LiveStreamRunnerBase implements Runnable
{
	/**
	 * Event kinds that handleEvent dispatches; an event of any other type reaches no listener.
	 */
	protected static final int EVENT_PACKET = 1;
	protected static final int EVENT_RESET = 2;
	protected static final int EVENT_METADATA = 3;

	class RunnerEvent
	{
		int type;
		AMFPacket packet;
		long timecode;
		/**
		 * timecode and isReset mean something only for metadata events; packet and reset events
		 * pass -1 and false.
		 */
		boolean isReset;

		RunnerEvent(int type, AMFPacket packet, long timecode, boolean isReset)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isReset = isReset;
		}
	}

	protected IMediaStream stream = null;
	protected ThreadPool threadPool = null;
	protected Map<String, Object> listeners = new HashMap<String, Object>();
	/**
	 * queue and running are read and written only under the queue lock, and together they ensure
	 * that at most one task drains the queue.
	 */
	private List<RunnerEvent> queue = new ArrayList<RunnerEvent>();
	private boolean running = false;

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected void setListeners(Map listeners)
	{
		// The map is cleared and refilled under the lock, so a handleEvent snapshot sees either
		// the old set or the new set whole. The caller's entries are copied in, so later changes
		// to the caller's map are not seen.
		synchronized(this.listeners)
		{
			this.listeners.clear();
			this.listeners.putAll(listeners);
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet, -1, false));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESET, null, -1, false));
	}

	protected void addEvent(RunnerEvent event)
	{
		if (threadPool == null)
		{
			handleEvent(event);
			return;
		}

		boolean start = false;
		synchronized(queue)
		{
			queue.add(event);
			// Only the call that finds running false starts a task, and the executor is called
			// after the lock is released.
			if (!running)
			{
				running = true;
				start = true;
			}
		}
		if (start)
			threadPool.execute(this);
	}

	public void run()
	{
		while (true)
		{
			RunnerEvent event = null;
			synchronized(queue)
			{
				// running is cleared under the same lock that addEvent checks, so an event added
				// at this moment is either taken by this loop or starts a new task.
				if (queue.isEmpty())
				{
					running = false;
					break;
				}
				event = queue.remove(0);
			}
			handleEvent(event);
		}
	}

	private void handleEvent(RunnerEvent event)
	{
		List<Map.Entry<String, Object>> entries = null;
		synchronized(listeners)
		{
			// The snapshot lets setListeners replace the listeners while an event is being
			// dispatched.
			entries = new ArrayList<Map.Entry<String, Object>>(listeners.entrySet());
		}
		for (Map.Entry<String, Object> entry : entries)
		{
			// A listener that throws is logged and skipped, and the remaining listeners still get
			// the event.
			try
			{
				switch (event.type)
				{
				case EVENT_PACKET:
					handlePacket(entry.getKey(), entry.getValue(), event.packet);
					break;
				case EVENT_RESET:
					resetStream(entry.getKey(), entry.getValue());
					break;
				case EVENT_METADATA:
					handleOnMetadata(entry.getKey(), entry.getValue(), event.packet, event.timecode, event.isReset);
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamRunnerBase.class).error("LiveStreamRunner[" + stream.getName() + "/" + entry.getKey() + "]: " + e.toString());
			}
		}
	}

	protected abstract void handlePacket(String name, Object listener, AMFPacket packet);

	protected abstract void resetStream(String name, Object listener);

	/**
	 * Metadata events are ignored unless a subclass overrides this.
	 */
	protected void handleOnMetadata(String name, Object listener, AMFPacket packet, long timecode, boolean isReset)
	{
	}
}
