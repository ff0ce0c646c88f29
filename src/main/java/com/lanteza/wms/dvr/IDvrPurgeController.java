/*
 * Declares a purge controller that is bound to one stream store and fed the current DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore streamStore);
	public void setCurrentDvrTime(long currentDvrTime);
	public long getCurrentTime();
	public long getLastPurgeTime();
}
