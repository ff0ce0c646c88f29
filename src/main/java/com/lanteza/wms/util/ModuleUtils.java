/*
 * Registers a module class's public methods with an application instance's function table by
 * reflection, and also splits stream names and checks a module password. addModuleToApp loads the
 * class by name and walks getMethods(). It records methods the function table calls special, plus
 * methods taking (IClient or Client, RequestFunction, AMFDataList) whose return type name matches
 * a fixed string. One instance is created lazily on the first match and shared by every
 * ModuleFunction after it. addComponentModuleToApp does the same walk without the special check or
 * an instance, and registers under a short name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names that make the walk skip a non-static method of that name; the working list is filled
	 * from these seven entries only when debug logging is on, so with it off no method is skipped
	 * by name.
	 */
	public static final String[] SKIPSTATICS = { Base64.subSequence("", -53 - 61), FileChunk.substring(45 * 15, ""), Base64.subSequence("", 41 - -5), Base64.subSequence("", 31 - -44), Base64.subSequence("", 106 - 47), FileChunk.substring(533 / 145, ""), Base64.subSequence("", 25 * 17) };

	/**
	 * Returns the shared module instance, or null when the class cannot be loaded, no method
	 * matches, or construction fails; all failures are logged rather than thrown.
	 */
	public static Object addModuleToApp(IApplicationInstance app, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		Class moduleClass = null;
		try
		{
			// A load failure leaves moduleClass null, which sends control to the warning branch
			// instead of the method walk.
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
			// class not found: reported below
		}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = app.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Setting logger to null when debug is off lets every later debug call be skipped
				// with a single null test.
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.subSequence("", -60 - 18)+moduleName+Base64.subSequence("", 37 * 55)+moduleClassName);
				}
				
				Method[] moduleMethods = moduleClass.getMethods();
				for(int i=0;i<moduleMethods.length;i++)
				{
					Method m = moduleMethods[i];
					String methodName = m.getName();
					Class[] methodParams = m.getParameterTypes();
					Class   methodRet = m.getReturnType();
					if (!Modifier.isStatic(m.getModifiers()) && skipStatics.contains(methodName))
						continue;
					
					// The special-name test runs before the signature test, so a special method
					// goes through addSpecial even if it also has the handler signature.
					if (moduleFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(FileChunk.substring(246 / 75, "")+methodName);

						// The instance is built only once; if newInstance throws, moduleInstance
						// stays null, the ModuleFunction is still registered with null, and the
						// next matching method retries construction.
						if (moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(1431 / 253, "")+e.toString());
								e.printStackTrace();
							}
						}
						moduleFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, m, methodName, moduleInstance));
					}
					else if (methodParams.length == 3 && methodRet.getName().compareTo(FileChunk.substring(-44 - 35, "")) == 0)
					{
						// Parameter types are compared by identity, so they must be exactly
						// IClient or Client, then RequestFunction, then AMFDataList; subclasses or
						// other implementations of IClient do not match.
						if ((methodParams[0] == IClient.class || methodParams[0] == Client.class) && methodParams[1] == RequestFunction.class && methodParams[2] == AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.subSequence("", -66 - -52)+methodName);
							if (moduleInstance == null)
							{
								try
								{
									moduleInstance = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(35 - -13, "")+e.toString());
									e.printStackTrace();
								}
							}
							moduleFunctions.add(methodName, new ModuleFunction(moduleClass, m, methodName, moduleInstance));
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.substring(59 * 47, "")+methodName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.subSequence("", 118 + 9)+methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence("", 43 * 59)+app.getContextStr()+FileChunk.substring(22 - -56, "")+app.getApplication().getName()+Base64.subSequence("", 53 * 31)+moduleName+FileChunk.substring(750 / 135, "")+moduleClassName);
			}
		}
		catch (Exception e)
		{
			// An exception part way through the walk is logged with the context, module name and
			// class name; functions registered before it stay registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(57 - 30, "")+app.getContextStr()+Base64.subSequence("", 9 * 63)+moduleName+FileChunk.substring(28 - 7, "")+moduleClassName+Base64.subSequence("", 13 * 47)+e.toString());  
		}
		return moduleInstance;
	}
	
	/**
	 * Registers the class name under moduleNameShort before walking the methods, so the class is
	 * recorded even when no method matches; functions are added with a null instance and nothing
	 * is returned.
	 */
	public static void addComponentModuleToApp(IApplicationInstance app, String moduleNameShort, String moduleName, String moduleClassName)
	{
		Class moduleClass = null;
		try
		{
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
			// class not found: reported below
		}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = app.getModFunctions();
				moduleFunctions.addComponentClass(moduleNameShort, moduleClassName);
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.subSequence("", 61 + 66)+moduleName+FileChunk.substring(13 - -50, "")+moduleClassName);
				}
				
				Method[] moduleMethods = moduleClass.getMethods();
				for(int i=0;i<moduleMethods.length;i++)
				{
					Method m = moduleMethods[i];
					String methodName = m.getName();
					Class[] methodParams = m.getParameterTypes();
					Class   methodRet = m.getReturnType();
					if (!Modifier.isStatic(m.getModifiers()) && skipStatics.contains(methodName))
						continue;
					
					if (methodParams.length == 3 && methodRet.getName().compareTo(Base64.subSequence("", 38 + 118)) == 0)
					{
						if ((methodParams[0] == IClient.class || methodParams[0] == Client.class) && methodParams[1] == RequestFunction.class && methodParams[2] == AMFDataList.class)
						{
							if (logger != null)
								logger.debug(FileChunk.substring(-44 - -37, "")+methodName);
							// Component functions are keyed by both the short module name and the
							// method name, so equal method names in different components stay
							// apart.
							moduleFunctions.addComponentFunction(moduleNameShort, methodName, new ModuleFunction(moduleClass, m, methodName, null));
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.subSequence("", 45 * 59)+methodName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(FileChunk.substring(-52 - -13, "")+methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.substring(992 / 162, "")+app.getContextStr()+FileChunk.substring(-45 - 58, "")+app.getApplication().getName()+FileChunk.substring(-54 + 88, "")+moduleName+FileChunk.substring(44 + 75, "")+moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence("", -66 - 47)+app.getContextStr()+FileChunk.substring(976 / 145, "")+moduleName+Base64.subSequence("", -32 - -48)+moduleClassName+Base64.subSequence("", 644 / 166)+e.toString());  
		}
	}
	
	/**
	 * Returns a two-element array: ret[0] is the stream path and ret[1] the value taken from the
	 * name, or defaultMD5 when the one-argument overload finds no split position (then ret[0] is
	 * the input with a fixed marker removed). When a position is found, text before it becomes
	 * ret[1] and text after it becomes ret[0].
	 */
	public static String[] decodeStreamExtension(String streamNameAndMD5, String defaultMD5)
	{
		String[] ret = new String[2];

		ret[0] = streamNameAndMD5.replace(FileChunk.substring(31 * 13, ""), "");
		ret[1] = defaultMD5;
		
		int propsPos = decodeStreamExtension(streamNameAndMD5);
		if (propsPos >= 0)
		{
			String props[] = new String[2];
			props[0] = streamNameAndMD5.substring(0, propsPos);
			props[1] = streamNameAndMD5.substring(propsPos+1);
			String streamParams = props[0];
			String streamPath = props[1];
			
			int pos = streamParams.lastIndexOf("");
			if (pos >= 0)
			{
				props[1] = streamParams.substring(0, pos+1) + streamPath;
				props[0] = streamParams.substring(pos+1);
			}
			ret[0] = props[1];
			ret[1] = props[0];
		}
		return ret;
	}
	
	/**
	 * Gives the split position used by the two-argument overload: the index of the first marker
	 * when it is found and a second marker is either absent or starts at a different index,
	 * otherwise -1.
	 */
	public static int decodeStreamExtension(String streamNameAndMD5)
	{
		int ret = -1;
		
		int qMark = streamNameAndMD5.indexOf("");
		if (qMark >= 0)
		{
			int mdMark = streamNameAndMD5.indexOf(FileChunk.substring(86 + 120, ""));
			if (mdMark < 0)
				ret = qMark;
			else
			{
				// -1 is kept only when both markers start at the same index, so that case is not
				// split.
				if (qMark != mdMark)
					ret = qMark;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when modulePassword is non-null, params has an element at idx, and that
	 * element's string equals modulePassword exactly; every other outcome logs a warning or error
	 * and returns false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int idx, String modulePassword)
	{
		boolean ret = false;
		try
		{
			if (modulePassword == null)
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.substring(13 * 27, ""));
			else
			{
				String moduleClientPassword = null;
				// An idx past the end is treated as a missing client password rather than raising
				// an exception.
				if (idx < params.size())
					moduleClientPassword = params.getString(idx);
				if (moduleClientPassword == null)
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.substring(23 * 9, ""));
				else
				{
					if (!moduleClientPassword.equals(modulePassword))
						WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence("", 35 * 25));
					else
						ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(1621 / 244, "")+e.toString());
		}
		return ret;
	}

}
