/*
 * Defines the shared base for play handlers attached to a media stream. init stores the owning
 * stream and the stream map in protected fields that subclasses read. Every playback, naming and
 * lifecycle operation is left abstract for each transport to implement. Only setBufferTime and
 * initLiveStreamRepeating have bodies here, both empty, so subclasses override them only when they
 * need that behavior.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
    protected MediaStreamMap streams = null;
	
    /**
     * Must run before any subclass code that reads parent or streams, because until then both
     * fields stay null.
     */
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
	public abstract int play(OutputStream output, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public abstract boolean play();
	public abstract void seek(int offset);
    public abstract void pause(int isPause, long timePosition);
	public abstract void pauseRaw(int isPause, long timePosition);
    public void setBufferTime(int bufferTime){ };
    public abstract void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
    public abstract void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
    public abstract void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
    public abstract void close();

    public abstract void interruptPlay();
    public abstract void startPlay();
    public abstract void switchPlay();

    public abstract double length();
	public abstract long size();
	
	public void initLiveStreamRepeating(String originStreamName, String packetizerName){}
}
