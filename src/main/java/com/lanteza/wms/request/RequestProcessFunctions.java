/*
 * Dispatches each complete RTMP message of a client by its type byte. Commands go through a chain
 * of handlers, data messages go to the stream their message stream id names, and shared object
 * messages are walked event by event into SharedObjectActions calls. A failure in one message is
 * logged and does not stop the rest, and the client is touched after each message that is not
 * skipped.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

/**
 * RequestProcessFunctions: runs the complete request functions of an RTMP client. Commands
 * (types 20 and 17) go to the application's module functions (the first command of a
 * client that has no application yet connects it), results of the server's own calls go
 * to the client's call results, data messages (types 18 and 15) go to their stream, shared
 * object messages (types 19 and 16) go to the shared object actions event by event.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iterator = functions.iterator(); iterator.hasNext();)
		{
			RequestFunction function = (RequestFunction)iterator.next();
			// A message still gathering chunks is skipped without touching the client, and it
			// stays in the list.
			if (function.isPartial())
				continue;

			try
			{
				int type = function.getType();
				if (type == 0x14 || type == 0x11)
					processCommand(vhost, client, function);
				else if (type == 0x12 || type == 0x0f)
					processData(client, function);
				else if (type == 0x13 || type == 0x10)
					processSharedObject(client, function);
				else
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: message type not handled: " + type);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + e.toString());
			}
			// Runs after a logged exception too, since the catch does not leave the loop.
			client.touch();
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params == null || params.size() < 1)
			return;

		AMFData nameData = params.get(0);
		if (nameData == null || nameData.getType() != AMFData.AMFTYPE_STRING)
			return;
		String methodName = (String)nameData.getValue();

		IApplicationInstance appInstance = client.getAppInstance();
		// Without an application instance, any first command is handed to ModuleConnect whatever
		// its method name, and the rest of the chain does not run.
		if (appInstance == null)
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		// Handlers are tried in order: module functions, results of the server's calls, stream
		// callbacks, components, then onCall; the first that takes the message ends the chain.
		if (modFunctions != null && modFunctions.invoke(methodName, client, function, params))
			return;

		// a transaction id in the server to client range answers a call the server made
		if (params.size() >= 2 && params.get(1) != null && params.get(1).getValue() instanceof Double)
		{
			// The AMF number is cut to int, so 5.0 gives 5; only ids at or above
			// RESULTINDEX_SERVER2CLIENT count as answers.
			int transactionId = ((Double)params.get(1).getValue()).intValue();
			if (transactionId >= ClientCallResults.RESULTINDEX_SERVER2CLIENT)
			{
				client.getCallResults().handleResult(client, function, params);
				return;
			}
		}

		// Only positive message stream ids are looked up as streams.
		if (function.getSrc() > 0)
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
			{
				stream.handleCallback(function);
				return;
			}
		}

		if (modFunctions != null && modFunctions.invokeComponent(methodName, client, function, params))
			return;
		if (modFunctions != null && modFunctions.isOnCall())
		{
			modFunctions.onCall(methodName, client, function, params);
			return;
		}
		WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: no handler for method: " + methodName);
	}

	private static void processData(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Data messages with no application or with stream id 0 are dropped without a log entry.
		if (appInstance == null || function.getSrc() <= 0)
			return;

		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		if (stream != null)
			stream.handleCallback(function);
	}

	/**
	 * Shared object message: name, version, persistent flag (2), 4 reserved bytes, then
	 * events (type, 4 byte length, body). AMF3 mode messages start with one format byte.
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		if (client.getAppInstance() == null)
			return;

		byte[] data = function.getData();
		// In a type 16 message, a leading zero byte is the format byte and is skipped.
		int pos = (function.getType() == 0x10 && data.length > 0 && data[0] == 0) ? 1 : 0;
		// 14 bytes is the smallest header: 2 for the name length, 4 for the version, 4 for the
		// flag and 4 reserved, with an empty name.
		if (data.length < pos + 14)
			return;

		int nameLen = readInt(data, pos, 2);
		pos += 2;
		String soName = new String(data, pos, nameLen, java.nio.charset.StandardCharsets.UTF_8);
		pos += nameLen;
		pos += 4; // version
		// The object counts as persistent only when the flag is exactly 2; the next step skips the
		// flag and the 4 reserved bytes.
		boolean persistent = readInt(data, pos, 4) == 2;
		pos += 8;

		while (pos + 5 <= data.length)
		{
			int eventType = data[pos] & 0xff;
			int eventLen = readInt(data, pos + 1, 4);
			pos += 5;
			// A negative length, or one that runs past the end, stops the loop and drops this
			// event and any later ones.
			if (eventLen < 0 || pos + eventLen > data.length)
				break;

			switch (eventType)
			{
			case SharedObject.EVENT_USE:
				SharedObjectActions.connect(client, soName, persistent);
				break;
			case SharedObject.EVENT_RELEASE:
				SharedObjectActions.disconnect(client, soName, persistent);
				break;
			case SharedObject.EVENT_REQUEST_CHANGE:
				{
					int keyLen = readInt(data, pos, 2);
					String slot = new String(data, pos + 2, keyLen, java.nio.charset.StandardCharsets.UTF_8);
					int valuePos = pos + 2 + keyLen;
					// The value is the rest of the event after the 2 byte key length and the key:
					// with eventLen 10 and key length 3, it is 10 - 2 - 3 = 5 bytes.
					byte[] value = new byte[pos + eventLen - valuePos];
					System.arraycopy(data, valuePos, value, 0, value.length);
					SharedObjectActions.setValue(client, soName, persistent, slot, value);
				}
				break;
			case SharedObject.EVENT_SEND_MESSAGE:
				{
					// method name as an AMF string (marker 2, length, bytes), then the arguments
					int methodLen = readInt(data, pos + 1, 2);
					// pos + 1 skips the string marker, so 3 bytes come before the name: eventLen
					// 20 with a 6 byte name leaves 20 - 3 - 6 = 11 argument bytes.
					String method = new String(data, pos + 3, methodLen, java.nio.charset.StandardCharsets.UTF_8);
					int argsPos = pos + 3 + methodLen;
					byte[] args = new byte[pos + eventLen - argsPos];
					System.arraycopy(data, argsPos, args, 0, args.length);
					SharedObjectActions.send(client, soName, persistent, method, args);
				}
				break;
			case SharedObject.EVENT_REQUEST_REMOVE:
				{
					int keyLen = readInt(data, pos, 2);
					SharedObjectActions.delete(client, soName, persistent, new String(data, pos + 2, keyLen, java.nio.charset.StandardCharsets.UTF_8));
				}
				break;
			default:
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: shared object event not handled: " + eventType);
				break;
			}
			// Advancing by eventLen, not by what a case read, keeps the loop on event boundaries,
			// including after events that are not handled.
			pos += eventLen;
		}
	}

	/**
	 * Reads len bytes big-endian; with len 4, a first byte of 0x80 or more gives a negative int,
	 * which the event length check rejects.
	 */
	private static int readInt(byte[] data, int pos, int len)
	{
		int ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 8) | (data[pos + i] & 0xff);
		return ret;
	}
}
