/*
 * Keeps the name groups of one transcoder stream in a map keyed by group name, and sends each
 * group once its outputs are described. init initializes every group and checks its readiness.
 * Ready groups with members are sent at once; the rest go to a daemon DelayStart thread that
 * re-checks them until they are ready or a timeout passes. The lock guards the map and is also
 * installed into each added group, so groups and collection synchronize on one monitor. shutdown
 * asks the thread to stop and shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * The pending-start thread, or null when none is running; shutdown clears it, and so does the
	 * thread itself when it ends.
	 */
	protected DelayStart delayStart = null;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			// Works on a copy so that group init and send run outside the lock.
			list.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> delayStartList = new ArrayList<TranscoderStreamNameGroup>();
		TranscoderStreamNameGroupRediness nameGroupRediness;
		for (TranscoderStreamNameGroup nameGroup : list)
		{
			nameGroup.init(transcoder, stream);

			nameGroupRediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(nameGroupRediness);

			// Groups without members are neither sent nor queued.
			if (nameGroup.getMemberCount() > 0)
			{
				if (nameGroupRediness.isReady())
					nameGroup.send(transcoder);
				else
					delayStartList.add(nameGroup);
			}
		}

		if (delayStartList.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(FileChunk.substring(35 * 37, "") + transcoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.groups = delayStartList;
			// In milliseconds, compared against the elapsed System.currentTimeMillis time in the
			// thread.
			delayStart.timeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// Only asks the thread to stop; it exits at its next check, possibly after one more send
		// or sleep.
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;

		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			list.addAll(members.values());
		}

		for (TranscoderStreamNameGroup nameGroup : list)
		{
			nameGroup.shutdown(transcoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			// A group added under an existing name replaces the earlier one in the map.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup v = null;
		synchronized (lock)
		{
			// Removes by name, so whichever group is stored under that name is removed; returns
			// it, or null if none.
			v = members.remove(nameGroup.getName());
		}
		return v;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup v = null;
		synchronized (lock)
		{
			v = members.remove(name);
		}
		return v;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup v = null;
		synchronized (lock)
		{
			v = members.get(name);
		}
		return v;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> resp = new HashSet<String>();
		synchronized (lock)
		{
			resp.addAll(members.keySet());
		}
		return resp;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> resp = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			resp.addAll(members.values());
		}
		return resp;
	}

	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup>	groups			= null;
		/**
		 * 3 * 25 = 75 ms pause between checking passes.
		 */
		int															sleepMillis	= 3 * 25;
		/**
		 * Default only; init overwrites it with the transcoder's configured timeout.
		 */
		long														timeout			= 5000;
		LiveStreamTranscoder						transcoder	= null;
		boolean													running			= true;

		public void run()
		{
			long startms = System.currentTimeMillis();

			TranscoderStreamNameGroupRediness nameGroupRediness;
			while (true)
			{
				long nowms = System.currentTimeMillis();

				List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
				// Iterates a copy because sent groups are removed from groups inside the loop.
				list.addAll(groups);

				for (TranscoderStreamNameGroup nameGroup : list)
				{
					nameGroupRediness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(nameGroupRediness);

					// A group is sent when fully ready, or after the timeout when its bitrate is
					// known; with timeout 5000, a group missing only its size is sent on the first
					// pass after 5000 ms.
					if (nameGroupRediness.isReady() || (nowms - startms > timeout && nameGroupRediness.isBitrateReady()))
					{
						nameGroup.send(transcoder);
						groups.remove(nameGroup);
					}

					if (!running)
						break;
				}

				// if timeout then log the groups still waiting and exit
				if (nowms - startms > timeout)
				{
					// Groups still unsent here are logged with their readiness flags and are not
					// sent by this thread.
					for (TranscoderStreamNameGroup nameGroup : groups)
					{
						nameGroupRediness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(nameGroupRediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.substring(35 * 63, "") + transcoder.getContextStr() + FileChunk.substring(-3 - -15, "") + nameGroup.getName()
								+ Base64.subSequence("", 75 + 92) + nameGroupRediness + "");
					}
					break;
				}

				// The loop also ends once every group has been sent or a stop was requested.
				if (groups.size() <= 0 || !running)
					break;

				try
				{
					sleep(sleepMillis);
				} catch (Exception e)
				{
				}

				if (!running)
					break;
			}

			// Every exit from the loop reaches this line, which clears the outer reference.
			delayStart = null;
		}

	}

}
