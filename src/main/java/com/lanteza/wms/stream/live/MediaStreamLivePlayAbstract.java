/*
 * Forwards each play-control call of a live-play stream to one ILivePlayer, which a subclass
 * assigns in its constructor (MediaStreamLivePlay uses a LivePlayer). Return values come straight
 * from that player. init is the only call that checks for a missing player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * MediaStreamLivePlayAbstract: the player of a stream that plays a live stream: it hands
 * everything to its live player, which a subclass sets before init.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Must be non-null before any method other than init is called, because every forwarding
	 * method dereferences it without a check.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// Skipped when no player is set, so init is the only method that tolerates a subclass
		// leaving the field null.
		if (player != null)
			player.init(stream, streams);
	}

	/**
	 * Returns whatever the player returns; NullLivePlayer, for instance, answers 0.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		return player.play(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
	}

	public int play(OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		return player.play(outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void reset(boolean allData)
	{
		player.reset(allData);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void seek(int offset)
	{
		player.seek(offset);
	}

	public void pause(int isPause, long timePosition)
	{
		player.pause(isPause, timePosition);
	}

	public void pauseRaw(int isPause, long timePosition)
	{
		player.pauseRaw(isPause, timePosition);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void close()
	{
		player.close();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	/**
	 * Has no effect for a live-play stream, and the player is not told about the switch.
	 */
	public void switchPlay()
	{
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * Only the player updates logging values here; the base class is not called.
	 */
	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}
}
