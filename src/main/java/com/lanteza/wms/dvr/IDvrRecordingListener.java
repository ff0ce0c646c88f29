/*
 * Declares the callbacks a stream manager sends about a store's recording: started, paused,
 * resumed, reset and stopped. A time reset also carries video, audio, system and play times.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void recordingPaused(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void recordingResumed(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void recordingReset(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void recordingStopped(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void timeReset(DvrStreamManagerBase manager, IDvrStreamStore store, long vidTimecode, long audioTimecode, long systemTime, long playTime);
}
