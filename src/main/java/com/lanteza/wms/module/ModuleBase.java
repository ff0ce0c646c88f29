/*
 * Gives server modules a base of static helpers for reading the arguments of an AMF method call,
 * sending the call's result back, and sending status errors to a client or stream. Arguments are
 * read by fixed position in an AMFDataList: the method name is at index 0, the caller's callback
 * id at index 1, and user arguments start at index 3. Each sendResult overload and each
 * status-error helper builds a ResponseFunction and appends it to the client's response list
 * instead of writing it at once. invokePrevious passes a call on to the application instance's
 * module function cache.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Positions in the call's AMFDataList: PARAMn is index n+2, so PARAM1 is 3 and PARAM10 is 12.
	 */
	public final static int PARAMMETHODNAME = 0;
	public final static int PARAM1 = 3;
	public final static int PARAM2 = 4;
	public final static int PARAM3 = 5;
	public final static int PARAM4 = 6;
	public final static int PARAM5 = 7;
	public final static int PARAM6 = 8;
	public final static int PARAM7 = 9;
	public final static int PARAM8 = 10;
	public final static int PARAM9 = 11;
	public final static int PARAM10 = 12;

	/**
	 * Positions counted from 1, so CALLBACK_PARAMn is index n; sendResult reads the callback id
	 * from CALLBACK_PARAM1.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	public final static int PLAYTRANSITION_APPEND = 0;
	public final static int PLAYTRANSITION_RESET = 1;
	public final static int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public final static int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public final static int PLAYTRANSITION_STOP = 10;
	public final static int PLAYTRANSITION_SWAP = 12;
	public final static int PLAYTRANSITION_SWITCH = 13;
	public final static int PLAYTRANSITION_UNKNOWN = 14;

	public final static String PLAYTRANSITIONSTR_APPEND 		= "";
	public final static String PLAYTRANSITIONSTR_RESET 			= "";
	public final static String PLAYTRANSITIONSTR_STOP 			= "";
	public final static String PLAYTRANSITIONSTR_SWAP 			= "";
	public final static String PLAYTRANSITIONSTR_SWITCH 		= "";
	public final static String PLAYTRANSITIONSTR_UNKNOWN 		= "";

	//	information about a method call
	protected static int getParamCount(AMFDataList params)
	{
		// Counts only user arguments, leaving out the first three slots: a list of size 5 gives 2,
		// for indices 3 and 4. A list shorter than 3 gives a negative count.
		return (params.size()-3);
	}

	protected static int getCallbackParamCount(AMFDataList callbackParams)
	{
		// Leaves out slot 0 only, so a callback list of size 4 gives 3.
		return (callbackParams.size()-1);
	}

	//	params
	protected static int getParamType(AMFDataList params, int index)
	{
		// Stays AMFTYPE_NULL when the index is past the end or the slot holds a Java null.
		int dataType = AMFData.AMFTYPE_NULL;

		if (params.size() > index)
		{
			AMFData param = params.get(index);
			if (param != null)
			{
				dataType = param.getType();
			}
		}
		return dataType;
	}

	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData param = null;

		if (params.size() > index)
		{
			param = params.get(index);
		}
		return param;
	}

	/**
	 * The cast throws ClassCastException if the slot holds another AMF type; an index past the end
	 * gives null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray param = null;

		if (params.size() > index)
		{
			param = (AMFDataMixedArray)params.get(index);
		}
		return param;
	}

	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj param = null;

		if (params.size() > index)
		{
			param = (AMFDataObj)params.get(index);
		}
		return param;
	}

	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}

	/**
	 * An AMF null argument gives Java null even when a default is passed. Any other non-string
	 * type keeps the default: with default "x", a number gives "x".
	 */
	protected static String getParamString(AMFDataList params, int index, String defaultValue)
	{
		String param = defaultValue;

		if (params.size() > index)
		{
			AMFData dParam = params.get(index);

			if (dParam.getType() == AMFData.AMFTYPE_STRING)
				param = (String)dParam.getValue();
			else if (dParam.getType() == AMFData.AMFTYPE_NULL)
				param = null;
		}
		return param;
	}

	protected static Date getParamDate(AMFDataList params, int index)
	{
		Date param = null;

		if (params.size() > index)
		{
			AMFData dParam = params.get(index);

			if (dParam.getType() == AMFData.AMFTYPE_DATE)
				param = (Date)dParam.getValue();
		}
		return param;
	}

	protected static int getParamInt(AMFDataList params, int index)
	{
		return getParamInt(params, index, 0);
	}

	/**
	 * AMF numbers arrive as Double, and intValue truncates toward zero: 2.9 gives 2 and -2.9 gives
	 * -2. A non-number argument keeps the default.
	 */
	protected static int getParamInt(AMFDataList params, int index, int defaultValue)
	{
		int param = defaultValue;

		if (params.size() > index)
		{
			AMFData dParam = params.get(index);
			if (dParam.getType() == AMFData.AMFTYPE_NUMBER)
				param = ((Double)dParam.getValue()).intValue();
		}
		return param;
	}

	protected static double getParamDouble(AMFDataList params, int index)
	{
		return getParamDouble(params, index, 0);

	}

	protected static double getParamDouble(AMFDataList params, int index, double defaultValue)
	{
		double param = defaultValue;

		if (params.size() > index)
		{
			AMFData dParam = params.get(index);
			if (dParam.getType() == AMFData.AMFTYPE_NUMBER)
				param = (Double)dParam.getValue();
		}
		return param;
	}

	protected static long getParamLong(AMFDataList params, int index)
	{
		return getParamLong(params, index, 0);

	}

	/**
	 * Same truncation as getParamInt, but kept as a long, so values beyond the int range survive.
	 */
	protected static long getParamLong(AMFDataList params, int index, long defaultValue)
	{
		long param = defaultValue;

		if (params.size() > index)
		{
			AMFData dParam = params.get(index);
			if (dParam.getType() == AMFData.AMFTYPE_NUMBER)
				param = ((Double)dParam.getValue()).longValue();
		}
		return param;
	}

	protected static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params, index, false);
	}

	/**
	 * A real boolean is used as is. A string is true only if it matches one of two fixed texts,
	 * ignoring case; any other string gives false, not the default. Other types keep the default.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		boolean param = defaultValue;

		if (params.size() > index)
		{
			AMFData dParam = params.get(index);
			if (dParam.getType() == AMFData.AMFTYPE_BOOLEAN)
				param = (Boolean)dParam.getValue();
			else if (dParam.getType() == AMFData.AMFTYPE_STRING)
			{
				String strParam = (String)dParam.getValue();
				param = ((strParam.compareToIgnoreCase(FileChunk.substring(47 * 11, "")) == 0) || strParam.compareToIgnoreCase(FileChunk.substring(51 * 49, "")) == 0);
			}
		}
		return param;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList params, String result)
	{
		// A callback id of 0 or below means the caller wants no reply, so nothing is queued and
		// false is returned.
		double clientCallbackId = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (clientCallbackId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.subSequence("", 5 * 23), clientCallbackId);
			respFunction.addBody(new AMFDataItem(result));
			// Queued on the client's response list; it is not sent from here.
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	/**
	 * Runs the same callback-id test as sendResult without building a response.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		double clientCallbackId = (Double)params.get(CALLBACK_PARAM1).getValue();
		return (clientCallbackId > 0);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
	{
		double clientCallbackId = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (clientCallbackId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.substring(757 / 144, ""), clientCallbackId);
			respFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, int result)
	{
		// Widens to double, so 5 is sent as the number 5.0 through the double overload.
		return sendResult(client, params, (double)result);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, double result)
	{
		double clientCallbackId = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (clientCallbackId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.subSequence("", 61 + 39), clientCallbackId);
			respFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		double clientCallbackId = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (clientCallbackId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.substring(7 * 51, ""), clientCallbackId);
			// The AMFData is added as the body itself, with no wrapping in an AMFDataItem.
			respFunction.addBody(result);
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		// The source id of the request selects the stream; 0 or below means there is none, and
		// null is returned.
		int clientId = function.getSrc();
		IMediaStream stream = null;
		if (clientId > 0)
		{
			IApplicationInstance appInstance = getAppInstance(client);
			stream = appInstance.getStreams().getStream(client, clientId);
		}
		return stream;
	}

	/**
	 * Stops quietly if the client, its application instance or the module cache is null. Otherwise
	 * the cache gets the method name from slot 0 and the module to continue from.
	 */
	protected static void invokePrevious(Object invokedModule, IClient client, RequestFunction function, AMFDataList modParams)
	{
		if (client != null) 
		{
	        IApplicationInstance appInstance = client.getAppInstance();
	        if (appInstance != null) 
	        {
		        ModuleFunctions modCache = appInstance.getModFunctions();
		        if (modCache != null)
		        	modCache.invokePrevious(modParams.getString(PARAMMETHODNAME), invokedModule, client, function, modParams);
	        }
		}		
	}
	
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList modParams)
	{
		// Passes this module as the invoked module, so the cache can tell where the chain stands.
		invokePrevious(this, client, function, modParams);
	}
	
	/**
	 * Sends an unrequested status reply (callback id 0) whose object holds a fixed entry, the
	 * level, the code and the client id as a double. Any exception is logged and not rethrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String levelStr, String codeStr)
	{
        try
        {
          RequestFunction reqFunction = null;
        	ResponseFunction respFunction = new ResponseFunction(client);
        	respFunction.createDefaultMessage(Base64.subSequence("", 81 + 79), 0);
        	
        	AMFDataObj eStatus = null;
    		eStatus = new AMFDataObj();
    		eStatus.put(Base64.subSequence("", 485 / 77), new AMFDataItem(FileChunk.substring(59 - 29, "")));
    		eStatus.put(FileChunk.substring(595 / 98, ""), new AMFDataItem(levelStr));
        	eStatus.put(FileChunk.substring(-24 - -59, ""), new AMFDataItem(codeStr));
        	eStatus.put(FileChunk.substring(59 * 25, ""), new AMFDataItem((double)client.getClientId()));
        	respFunction.addBody(eStatus);
          client.getRespFunctions().add(respFunction);
      }
      catch (Exception e)
      {
          getLogger().error(FileChunk.substring(19 * 47, "") + e.toString());
      }
	}

	/**
	 * The stream must not be null, because its name and client are read before the try block.
	 * Errors inside the try are only logged.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String levelStr, String codeStr)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
    try
    {
    	RequestFunction reqFunction = null;

  		// Built from the stream's own response data object, not just the client.
  		ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());

    	respFunction.createDefaultMessage(FileChunk.substring(448 / 115, ""), 0);
    	// Copies the stream's source id so the client routes the status to that stream rather than
    	// to the connection.
    	respFunction.setSrc(stream.getSrc());
    	AMFDataObj eStatus = null;
    		
    	eStatus = new AMFDataObj();
    	eStatus.put(Base64.subSequence("", 84 + 13), new AMFDataItem(Base64.subSequence("", 23 * 53)));
    	eStatus.put(Base64.subSequence("", 515 / 120), new AMFDataItem(levelStr));
    	eStatus.put(FileChunk.substring(29 * 55, ""), new AMFDataItem(codeStr));
    	eStatus.put(Base64.subSequence("", 11 * 15), new AMFDataItem((double)client.getClientId()));
    	
    	respFunction.addBody(eStatus);
      client.getRespFunctions().add(respFunction);
    }
    catch (Exception e)
    {
    	WMSLoggerFactory.getLogger(null).error(FileChunk.substring(423 / 69, "") + e.toString());
    }
	}
}
