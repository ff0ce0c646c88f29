package com.lanteza.wms.dvr;

/**
 * Keeps a DVR store within its storage window: as the recorded DVR time goes on,
 * the entries (and with them the chunks) that end before the window are purged.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected IDvrStreamStore streamStore = null;

	// storage window in seconds, 0 = keep everything
	protected int dvrWindowSize = 0;

	// ms of DVR time between two purges
	protected long purgeInterval = 10000;

	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	/**
	 * The window size comes from the manager. Without a manager it stays 0 and nothing is ever
	 * purged.
	 */
	public void init(IDvrStreamStore ss)
	{
		this.streamStore = ss;
		IDvrStreamManager dvrManager = ss.getDvrManager();
		if (dvrManager != null)
			this.dvrWindowSize = dvrManager.getDvrStorageWindowSeconds();
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;

		// The time is always recorded, but a purge runs at most once per purgeInterval of DVR
		// time. Example: a purge at 30,000 ms sets the next one at 40,000 ms, so 35,000 ms only
		// updates the time.
		if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime)
			return;

		purge();
		lastPurgeTime = currentDvrTime;
		nextPurgeTime = currentDvrTime + purgeInterval;
	}

	protected void purge()
	{
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(dvrWindowSize);
		if (group != null && !group.isEmpty())
			streamStore.purgeEntries(group);
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
