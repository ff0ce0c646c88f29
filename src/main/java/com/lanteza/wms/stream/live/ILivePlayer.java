/*
 * Declares what the player of a live stream offers. Setup goes through init, which receives the
 * stream and its stream map. Play is offered as calls that write to an output stream, given the
 * audio, video and data AMF objects and a counters array, and return an int, and as calls that
 * return a boolean. The remaining calls control pause, seek, reset, buffer time and closing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * ILivePlayer: sends a live stream's packets to one player stream; LivePlayer is the full
 * one, NullLivePlayer the base of the live repeater players.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters);
	public int play(OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void startPlay();
	public void close();
	public void shutdown();
	public void pause(int isPause, long timePosition);
	public void pauseRaw(int isPause, long timePosition);
	public void seek(int timePosition);
	public void resetNoLookup();
	public void reset(boolean allData);
	public void setBufferTime(int bufferTime);
	/**
	 * The three name calls take the same argument list as the file player's: name, alternate name,
	 * extension, query string, play start, play length and transition type.
	 */
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
