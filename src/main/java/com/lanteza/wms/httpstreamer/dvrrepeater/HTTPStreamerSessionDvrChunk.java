/*
 * DVR chunk streaming session that fixes its connection type, protocol code and timeout in the
 * constructor and otherwise defers to the base session, adding one global log value.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		
		connectionHolder.setConnectionType(7); 
		setSessionProtocol(4);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Added after the base session's values, with an empty value.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(74 + 46, ""), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}	
}
