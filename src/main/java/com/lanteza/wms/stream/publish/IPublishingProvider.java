package com.lanteza.wms.stream.publish;

/**
 * IPublishingProvider: a source a Publisher publishes from (a media file, a live stream):
 * each call to play sends what is due by now and tells whether more is to come.
 */
public interface IPublishingProvider
{
	/**
	 * Returns whether more remains; on false, Stream closes the provider and moves to the next
	 * item.
	 */
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int packetTypes);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long startTime);
}
