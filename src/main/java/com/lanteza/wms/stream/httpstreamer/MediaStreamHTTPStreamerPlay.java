/*
 * Provides a play handler for HTTP streamer streams that only records its parent stream and stream
 * map through the base init; every playback, naming and lifecycle method has an empty body.
 * Queries return fixed values: the play variants return 0 or false, length and size return 0, and
 * the timecode and video filter getters return -1.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public class MediaStreamHTTPStreamerPlay extends MediaStreamPlay
{
	public MediaStreamHTTPStreamerPlay()
	{

	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
	}

    /**
     * The overloads taking an explicit stream are protected and, like the public ones, return 0 or
     * false without reading their arguments.
     */
    protected int play(IMediaStream stream, OutputStream output, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}
	
	public int play(OutputStream output, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}
		
	protected boolean play(IMediaStream stream)
	{
		return false;
	}
	
	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{
	}
	
	public void close()
	{
	}

	public void reset(boolean sendunpublish)
	{
	}
	
	public void pause(int isPause, long timePosition)
	{
	}
	
	public void pauseRaw(int isPause, long timePosition)
	{
	}
	
	public void seek(int offset)
	{
	}
	
    public void setBufferTime(int bufferTime)
    {
    	super.setBufferTime(bufferTime);
    }

	public void shutdown()
	{
	}
	
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}
	
	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}
	
	public void updateLoggingValues()
	{
	}
	
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
	
	/**
	 * Each of these getters returns -1 whatever has happened on the stream, so callers cannot tell
	 * it apart from an unset value.
	 */
	public long getLastTimecodeOffset()
	{
		return (-1);
	}
	
	public long getLastSentVideoTC()
	{
		return (-1);
	}

	public long getLastSentAudioTC()
	{
		return (-1);
	}

	public long getLastSentDataTC()
	{
		return (-1);
	}

	public int getLastVideoFilter()
	{
		return (-1);
	}
}
