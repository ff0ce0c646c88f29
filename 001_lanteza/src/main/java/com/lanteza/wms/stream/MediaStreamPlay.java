package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
    protected MediaStreamMap streams = null;
	
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
    	this.parent = stream;
    	this.streams = streams;
    }

    public IMediaStream getParent()
    {
    	return parent;
    }
    
    public abstract void shutdown();
    public abstract void reset(boolean sendunpublish);
	public abstract void resetNoLookup();
	public abstract int play(OutputStream output, AMFObj amfobjArg, AMFObj amfobjStart, AMFObj amfobjLength, long[] numbytes);
	public abstract boolean play();
	public abstract void seek(int offset);
    public abstract void pause(int offset, long freeze);
	public abstract void pauseRaw(int offset, long freeze);
    public void setBufferTime(int offset){ };
    public abstract void setName(String streamname, String arg2, String arg3, String arg4, double start, double length, int mode);
    public abstract void switchName(String streamname, String arg2, String arg3, String arg4, double start, double length, int mode);
    public abstract void stopName(String streamname, String arg2, String arg3, String arg4, double start, double length, int mode);
    public abstract void close();

    public abstract void interruptPlay();
    public abstract void startPlay();
    public abstract void switchPlay();

    public abstract double length();
	public abstract long size();
	
	public void initLiveStreamRepeating(String originStreamName, String packetizerName){}
}
