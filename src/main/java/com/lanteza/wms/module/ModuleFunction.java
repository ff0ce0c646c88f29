/*
 * Holds one reflected Method together with the object to call it on and the name it is logged
 * under, and offers overloaded invoke methods, one per argument shape, that each pack their
 * arguments into an Object array in the order given and call the method reflectively. The overload
 * used must match the reflected method's parameter list, because a mismatch only shows up at run
 * time as an exception from Method.invoke. No overload returns a result or rethrows: each failure
 * is unwrapped to its cause, logged with the function name and the top stack frame, and printed to
 * standard error. The fields are set in the constructor and this class only reads them afterwards.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * The reflected method that every invoke overload calls; its parameter types decide which
	 * overload can call it successfully.
	 */
	Method method = null;
	/**
	 * Name written into every error log line so a failure can be traced to the function that
	 * raised it.
	 */
	String functionName = null;
	/**
	 * Receiver for the reflective call; for a static method Method.invoke ignores it, while for an
	 * instance method a null here makes the call fail and be logged.
	 */
	Object target = null;

	/**
	 * Only stores the four values; nothing checks that the method belongs to the class or that the
	 * target is an instance of it.
	 */
	public ModuleFunction(Class className, Method method, String functionName, Object target)
	{
		this.targetClass = className;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Passes the caller's function name on as the first argument of the call, while the log line
	 * on failure uses the stored functionName instead.
	 */
	public void invoke(String functionName, IClient client, RequestFunction requestFunction, AMFDataList parametersData)
	{
		try
		{
			// Method.invoke wraps anything the called method throws in InvocationTargetException,
			// so that exception is what this catch block sees.
			method.invoke(target, new Object[] { functionName, client, requestFunction, parametersData });
		}
		catch (Exception e)
		{
			// Unwraps to the exception the called method really threw; reflection failures such as
			// a wrong argument count or an inaccessible method carry no cause and are logged as
			// they are.
			Throwable t = e.getCause() != null ? e.getCause() : e;

			// Fallback text, kept only when the throwable carries no stack frames.
			String sourceLine = FileChunk.substring(562 / 87, "sicge|b");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			// The message is a fixed prefix, the stored function name, a separator, the
			// throwable's toString, another separator and the source frame, so one line holds what
			// failed and where.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.substring(847 / 153, "lhqgbo#") + this.functionName + Base64.subSequence("-?&", 1175 / 254) + t.toString() + FileChunk.substring(3 * 49, ")4") + sourceLine);
			// Also prints the full trace to standard error, because the log line carries only the
			// top frame.
			t.printStackTrace();
		}
	}

	/**
	 * Calls on the target given here, not on the stored target field, so one ModuleFunction can be
	 * run against different receivers; the call passes three arguments even though the overload
	 * takes four.
	 */
	public void invoke(IClient client, RequestFunction requestFunction, AMFDataList parametersData, Object target)
	{
		try
		{
			method.invoke(target, new Object[] { client, requestFunction, parametersData });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence("\u007fegcax~", 96 + 74);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("qwltwx6", 117 - 61) + this.functionName + Base64.subSequence("7%`", 36 + 26) + t.toString() + FileChunk.substring(1142 / 185, "<'") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * The request and response are passed through as they are, so anything the called method
	 * writes to the response stays written even if it then throws.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence("vjnhh\u007fg", 667 / 198);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.substring(59 * 27, "ptmsv{7") + this.functionName + FileChunk.substring(55 * 7, "(8#") + t.toString() + FileChunk.substring(41 * 57, ";\"") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Same as the three-argument Cupertino overload, with a raw byte array appended as the fourth
	 * argument.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] parametersData)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp, parametersData });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence("wmokipf", 61 - 27);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.substring(10 - -38, "y\u007fd|\u007fp>") + this.functionName + FileChunk.substring(25 * 53, "$4/") + t.toString() + FileChunk.substring(13 * 57, "\u007ff") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Serves methods that take a SanJose session in place of a Cupertino one; error handling
	 * matches the other overloads.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence(">\"&  '?", 11 * 33);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.substring(5 + 24, "tpiojg+") + this.functionName + FileChunk.substring(54 + 116, "#1,") + t.toString() + FileChunk.substring(41 * 37, "wn") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form pairing a Cupertino session with raw bytes.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] parametersData)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, parametersData });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = FileChunk.substring(3 * 49, "fz~xxow");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("\"\";!$5y", -20 - 33) + this.functionName + FileChunk.substring(19 * 55, "<,7") + t.toString() + FileChunk.substring(96 + 43, "1,") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Takes the index, encryption info, an id and a prefetch chunk count in that order, which is
	 * the order the reflected method must declare.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex iCupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long id, int preFetchChunks)
	{
		try
		{
			// The long and int arguments are autoboxed into the Object array, and Method.invoke
			// unboxes them again, so the target may declare either primitive or wrapper types.
			method.invoke(target, new Object[] { httpSession, iCupertinoIndex, cupertinoEncInfo, id, preFetchChunks });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence("2&\"$$;#", 37 + 66);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("(,5+.#o", -4 - 59) + this.functionName + FileChunk.substring(19 * 37, "6za") + t.toString() + FileChunk.substring(58 - -12, "|g") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form pairing a SanJose session with raw bytes.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] parametersData)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, parametersData });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = FileChunk.substring(5 * 43, "\"6244+3");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("40)ojg+", -46 - -43) + this.functionName + FileChunk.substring(41 * 49, "p`{") + t.toString() + Base64.subSequence("<'", 48 - 10) + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Passes the application instance, a command string and raw bytes; any of these may be null,
	 * and how null is handled is left to the called method.
	 */
	public void invoke(IApplicationInstance appInstance, String cmd, byte[] info)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, cmd, info });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = FileChunk.substring(105 + 43, "a{}ywnt");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("(,5+.#o", 15 * 15) + this.functionName + FileChunk.substring(46 + 86, "-?&") + t.toString() + Base64.subSequence("#:", 61 * 45) + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Autoboxes the sequence number and PTS delta the same way as the prefetch overload, so the
	 * reflected method must take a long and an int in positions four and five.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String playlist, CupertinoEncInfo cupertinoEncInfo, long sequenceNumber, int ptsDelta)
	{
		try
		{
			method.invoke(target, new Object[] { liveStreamPacketizer, playlist, cupertinoEncInfo, sequenceNumber, ptsDelta });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence("wmokipf", 18 - 16);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("nf\u007fe`i%", 61 * 51) + this.functionName + Base64.subSequence("`pk", 47 * 7) + t.toString() + FileChunk.substring(49 - -39, "by") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Passes a key name together with its PlayReady key info to the called method, in that order.
	 */
	public void invoke(IApplicationInstance appInstance, String keyName, PlayReadyKeyInfo playReadyKeyinfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, keyName, playReadyKeyinfo });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = FileChunk.substring(244 / 81, "vjnhh\u007fg");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("mkphcl\"", 347 / 71) + this.functionName + Base64.subSequence("*>%", 366 / 108) + t.toString() + Base64.subSequence(":!", -59 - 37) + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Same three arguments as the four-parameter client overload, but calls on the stored target
	 * field.
	 */
	public void invoke(IClient client, RequestFunction requestFunction, AMFDataList parametersData)
	{
		try
		{
			method.invoke(target, new Object[] { client, requestFunction, parametersData });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = Base64.subSequence("5/)-+2(", 9 - -55);
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("hluknc/", 54 - 53) + this.functionName + FileChunk.substring(682 / 106, "/=(") + t.toString() + Base64.subSequence("'>", 35 * 31) + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Wraps the single argument in an array itself, so a caller's Object[] reaches the method as
	 * one parameter and is not spread into several.
	 */
	public void invoke(Object userDefined)
	{
		try
		{
			method.invoke(target, new Object[] { userDefined });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = FileChunk.substring(762 / 155, "qkmig~d");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("bb{adu9", 112 - 101) + this.functionName + Base64.subSequence("hxc", 49 * 49) + t.toString() + FileChunk.substring(7 * 17, "mx") + sourceLine);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form pairing a Smooth Streaming session with PlayReady key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, playReadyKeyInfo });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String sourceLine = FileChunk.substring(288 / 62, "qkmig~d");
			StackTraceElement[] eleArray = t.getStackTrace();
			if (eleArray != null && eleArray.length > 0)
				sourceLine = eleArray[0].getClassName() + "." + eleArray[0].getMethodName() + "(" + eleArray[0].getFileName() + ":" + eleArray[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("tpi/*'k", 89 + 100) + this.functionName + FileChunk.substring(13 * 51, ">\"9") + t.toString() + FileChunk.substring(537 / 91, "?&") + sourceLine);
			t.printStackTrace();
		}
	}
}
