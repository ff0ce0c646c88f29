package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Stream: a server-side playlist published as a live stream: the items (media files, or
 * live streams when the start is below 0) are published one after another through a
 * Publisher by a thread of its own, each item's timecodes going on from the last item's;
 * with repeat set the playlist starts over at its end.
 */
public class Stream implements Runnable
{
	/**
	 * Milliseconds slept between rounds. The sleep is outside the lock, so play and close can get
	 * in.
	 */
	private static final int PLAY_INTERVAL = 50;

	private String name = null;
	private Publisher publisher = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = 0;
	private boolean repeat = false;
	private Object lock = new Object();

	private IPublishingProvider provider = null;
	private Thread thread = null;
	private boolean running = false;
	private boolean published = false;

	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		return createInstance(Publisher.createInstance(vhost, applicationName), name);
	}

	public static Stream createInstance(IApplicationInstance appInstance, String name)
	{
		return createInstance(Publisher.createInstance(appInstance), name);
	}

	private static Stream createInstance(Publisher publisher, String name)
	{
		// null when no publisher could be made.
		if (publisher == null)
			return null;
		Stream stream = new Stream();
		stream.publisher = publisher;
		stream.name = name;
		return stream;
	}

	private Stream()
	{
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}


	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * Adds an item to the playlist (reset: in place of the playlist, playing it at once).
	 * @param itemName media file (with its prefix) or live stream name
	 * @param start start in milliseconds; -1 = a live stream, -2 = a live stream if there is one, else the file
	 * @param length milliseconds to play, -1 = to the end
	 */
	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (reset)
			{
				// Reset drops the current provider and restarts at index 0. A running thread keeps
				// going and picks up the new list.
				closeProvider();
				playlist.clear();
				currentIndex = 0;
			}
			// The new item's index is the list size before adding.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));

			// The thread starts on the first call only; later calls just extend or replace the
			// playlist.
			if (thread == null)
			{
				running = true;
				thread = new Thread(this, "PublishStream-" + name);
				// A daemon thread does not keep the JVM running.
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	public List<PlaylistItem> getPlaylist()
	{
		synchronized(lock)
		{
			return new ArrayList<PlaylistItem>(playlist);
		}
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	private long nextTimeOffset()
	{
		long last = Math.max(publisher.getLastAudioTimecode(), Math.max(publisher.getLastVideoTimecode(), publisher.getLastDataTimecode()));
		// Offset for the next item: 0 if nothing has been sent, else one past getMaxTimecode(). A
		// max of 10000 makes the next item start at 10001.
		return last < 0 ? 0 : publisher.getMaxTimecode() + 1;
	}

	private IPublishingProvider openProvider(PlaylistItem item)
	{
		long timeOffset = nextTimeOffset();
		IPublishingProvider ret = null;
		int start = item.getStart();
		// -2, or any start below -1, is live only if the stream exists now. Otherwise the media
		// file is read from its beginning.
		boolean isLive = start < 0 && publisher.getAppInstance().getStreams().getStream(item.getName()) != null;
		if (start == -1 || isLive)
		{
			ret = new PublishingProviderLive(publisher, timeOffset, item.getName());
		}
		else
		{
			ret = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			if (start > 0)
				ret.seek(start);
		}
		// A length of 0 or -1 leaves the provider's duration unchanged.
		if (item.getLength() > 0)
			ret.setDuration(item.getLength());
		ret.setRealTimeStartTime(System.currentTimeMillis());
		return ret;
	}

	public void run()
	{
		while (true)
		{
			// Each round runs under the lock, so play and close wait until the provider's play
			// returns.
			synchronized(lock)
			{
				if (!running)
					break;

				// Publishing happens once, on the first round that has an item. If it fails, the
				// thread ends.
				if (!published && currentIndex < playlist.size())
				{
					try
					{
						publisher.publish(name);
						published = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: publish: " + e.toString());
						running = false;
						break;
					}
				}

				boolean more = false;
				if (currentIndex < playlist.size())
				{
					try
					{
						if (provider == null)
							provider = openProvider(playlist.get(currentIndex));
						more = provider.play(publisher);
					}
					catch (Exception e)
					{
						// more stays false, so a failing item, or one whose provider could not be
						// opened, is closed and skipped.
						WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + playlist.get(currentIndex) + ": " + e.toString());
					}
					if (!more)
					{
						closeProvider();
						currentIndex++;
						// Without repeat, the index rests at the list's end and the loop idles
						// until play adds an item there.
						if (currentIndex >= playlist.size() && repeat)
							currentIndex = 0;
					}
				}
			}

			try
			{
				Thread.sleep(PLAY_INTERVAL);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the thread without closing the publisher.
				break;
			}
		}
	}

	/** stops publishing and frees the publisher */
	public void close()
	{
		synchronized(lock)
		{
			// The thread sees running false on its next round and exits.
			running = false;
			closeProvider();
			if (published)
				publisher.unpublish();
			published = false;
			// The publisher is closed even if nothing was published.
			publisher.close();
		}
	}

	public void closeAndWait()
	{
		Thread waitFor = null;
		synchronized(lock)
		{
			waitFor = thread;
		}
		close();
		// Joining from the stream's own thread would wait forever, so that case returns at once.
		// An interrupt also ends the wait early.
		if (waitFor != null && waitFor != Thread.currentThread())
		{
			try
			{
				waitFor.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
