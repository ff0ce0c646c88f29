package com.lanteza.wms.stream;

/**
 * MediaStreamDisconnected: a stream that is not part of its MediaStreamMap and carries no media;
 * it gives a media reader the stream name, extension and query string (e.g. to read a file's
 * duration) without publishing or playing anything.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		this.name = name;
		this.ext = ext;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = queryStr;
	}

	public void shutdown()
	{
		player = null;
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
