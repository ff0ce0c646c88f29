package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * @class ILogNotify
 * Told of every log event that WMSLogger writes.
 */
public interface ILogNotify
{
	public void onLog(Level level, String logger, IMediaStream stream, String category, String subcategory, int logID, String logMessage);
}
