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
	public int play(OutputStream output, AMFObj amfobjArg, AMFObj amfobjStart, AMFObj amfobjLength, long[] numbytes);
	public boolean play();
	public void seek(int offset);
	public void pause(int offset, long freeze);
	public void pauseRaw(int offset, long freeze);
	public void setBufferTime(int offset);
	public void setName(String streamname, String arg2, String arg3, String arg4, double start, double length, int mode);
	public void switchName(String streamname, String arg2, String arg3, String arg4, double start, double length, int mode);
	public void stopName(String streamname, String arg2, String arg3, String arg4, double start, double length, int mode);
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String originStreamName, String packetizerName);
	public void updateLoggingValues();
}
