package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	/**
	 * Gets the value of the streamName property.
	 * 
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Sets the value of the streamName property.
	 * 
	 * @param streamName the name of the stream
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Gets the value of the systemBitrate property.
	 * 
	 */
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	
	/**
	 * Sets the value of the systemBitrate property.
	 * 
	 * @param systemBitrate system bit rate
	 */
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	
	/**
	 * Gets the value of the streamExt property.
	 * 
	 */
	public String getStreamExt()
	{
		return streamExt;
	}
	
	/**
	 * Sets the value of the streamExt property.
	 * 
	 * @param streamExt stream extension
	 */
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * Gets the value of the queryParams property.
	 * 
	 */
	public String getQueryParams()
	{
		return queryParams;
	}
	
	/**
	 * Sets the value of the queryParams property.
	 * 
	 * @param queryParams stream query parameters
	 */
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	
	/**
	 * Gets the value of the mediaType property.
	 * 
	 */
	public int getMediaType()
	{
		return mediaType;
	}

	/**
	 * Sets the value of the mediaType property.
	 * 
	 * @param mediaType stream media type
	 */
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	/**
	 * Gets the value of the srcName property.
	 * 
	 */
	public String getSrcName()
	{
		return srcName;
	}
	
	/**
	 * Sets the value of the srcName property.
	 * 
	 * @param srcName the source name
	 */
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.substring(47 * 47, ""));
		buf.append(Base64.subSequence("", 55 * 29)+srcName+FileChunk.substring(970 / 246, ""));
		buf.append(FileChunk.substring(27 * 35, "")+streamName+FileChunk.substring(747 / 238, ""));
		buf.append(FileChunk.substring(325 / 62, "")+streamExt+Base64.subSequence("", 39 * 39));
		buf.append(Base64.subSequence("", 43 * 17)+queryParams+FileChunk.substring(235 / 35, ""));
		buf.append(FileChunk.substring(36 + 110, "")+mediaType+"");
		buf.append(Base64.subSequence("", 113 - 7)+systemBitrate+"");
		buf.append("");
		return buf.toString();
	}
}
