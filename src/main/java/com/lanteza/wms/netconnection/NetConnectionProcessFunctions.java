/*
 * Dispatches complete RequestFunctions for a connection; partial ones are skipped. Data messages
 * go to the media stream named by their source id. Command messages whose first item is a string
 * are routed to the connection's call-result handler, to a media stream, or to the connection
 * itself, and other message types are logged with their payload bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	/**
	 * NetConnectionProcessData passes single-element lists. The streams map and both ids are read
	 * once and shared by every message in the list.
	 */
	static public void processFunctions(INetConnection netConnection, List<RequestFunction> requestFunctions)
	{
		MediaStreamMap streams = netConnection.getStreams();
		int netConnectionID = netConnection.getNetConnectionId();
		int clientID = netConnection.getClientId();
		
		int counter = 0;
		for (Iterator<RequestFunction> iterator = requestFunctions.iterator(); iterator.hasNext();) 
		{
			counter++;
			
            boolean DoTrace = false;
            
			RequestFunction message = iterator.next();
			
			if (message.isPartial())
				continue;
            
            // Data messages with a source id of zero or less are dropped without logging.
            if (message.getType() == 18 || message.getType()==15)
            {
                int targetSrc = message.getSrc();

                if (targetSrc > 0)
                {
                	IMediaStream stream = streams.getStream(netConnection, targetSrc);
                    if (stream!=null)
                    	stream.handleCallback(message);
                }
            }
            else if (message.getType() == 20 || message.getType()==17)
            {
                AMFDataList amfData = message.getMessage();
                if (amfData != null)
                {
                    AMFData amfObj1 = amfData.get(0);
                    // Only commands whose first AMF item has type 2 are dispatched, and that item
                    // is read as the method name. Two fixed names go to the call-result handler,
                    // and any other name goes to the stream for a positive source id or to the
                    // connection.
                    if (amfObj1.getType() == 2)
                    {
                        String methodName = (String)amfObj1.getValue();
                        if (methodName.equals(FileChunk.substring(247/36,""))
                        || methodName.equals(FileChunk.substring(101+84,"")))
                        {
                            (netConnection.getCallResults()).handleResult(netConnection, message, amfData);
                        }
                        else
                        {
                            int targetSrc = message.getSrc();

                            if (targetSrc > 0)
                            {
                            	IMediaStream stream = streams.getStream(netConnection, targetSrc);
                                if (stream!=null)
                                	stream.handleCallback(message);
                            }
                            else
                            {
                            	netConnection.handleCallback(message);
                            }
                        }
                    }
                }
            }
            else
            {
            	// Any other type, such as the 16 and 19 messages passed on by
            	// NetConnectionProcessData, is logged at info level with the connection and client
            	// ids and the formatted payload.
            	DoTrace = true;
            }
            
            if (DoTrace)
            {
            	WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.substring(10-(-41),"")+netConnectionID+""+clientID+Base64.subSequence("",13*39)+DebugUtils.formatBytes(message.getData())+"\n");
            }
		}
	}
}
