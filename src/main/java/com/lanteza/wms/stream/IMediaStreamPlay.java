/*
 * Declares the player that feeds a stream. It is bound to its stream and stream map by init, is
 * given a name with play start, length and transition, and then produces output.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * IMediaStreamPlay: the player that feeds a stream (file, live, media caster, RTP ...),
 * as MediaStreamPlay implements it.
 */
public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public IMediaStream getParent();
	public void shutdown();
	public void reset(boolean sendunpublish);
	public void resetNoLookup();
	/**
	 * Writes to the output with the audio, video and data objects, keeps counts in counters and
	 * returns an int.
	 */
	public int play(OutputStream output, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public boolean play();
	public void seek(int offset);
	public void pause(int isPause, long timePosition);
	public void pauseRaw(int isPause, long timePosition);
	public void setBufferTime(int bufferTime);
	/**
	 * setName, switchName and stopName take the same parameters.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String originStreamName, String packetizerName);
	public void updateLoggingValues();
}
