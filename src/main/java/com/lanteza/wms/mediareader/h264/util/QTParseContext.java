package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse of an MP4/QuickTime file: which tracks to read, the reader
 * and buffer size for sample tables read on demand and how many tables still use that reader.
 */
public class QTParseContext
{
	/**
	 * -1 until set.
	 */
	private int clientId = -1;
	/**
	 * 0 until set.
	 */
	private int indexBufferSize = 0;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Counts the tables that read through indexFilePtr; this class only ever raises it.
	 */
	private int indexRefCount = 0;
	/**
	 * Both kinds of track are parsed unless a setter turns one off.
	 */
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public QTParseContext()
	{
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}


	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
