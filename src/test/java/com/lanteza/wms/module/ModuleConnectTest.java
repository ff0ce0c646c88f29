package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An RTMP connect, begun past ServerHandler's licence check of the session's first message.
 * ModuleConnect.connect stops where it splits the application name at a separator that is a hidden
 * (empty) string; past that point the test takes the steps connect takes next: the application
 * and its instance are created and the client joins the instance; the check of the new connection
 * then stops at the licence check (MediaStreamBase.sinfo holds no licence data).
 */
public class ModuleConnectTest
{
	public static class CallModule
	{
		public String called = null;

		public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params)
		{
			called = handlerName;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void connectReachesApplicationInstance() throws Exception
	{
		String home = new File(tmp.getRoot(), "vhost").getPath();
		new File(home).mkdirs();
		// VHost.applicationExists looks for home+<hidden separator>+appName
		new File(home+"live").mkdirs();

		VHostSingleton.getInstance("connecttest", true);
		VHostSingleton.init("connecttest", home);
		IVHost vhost = VHostSingleton.getInstance("connecttest");
		try
		{
			Client client = new Client(vhost, 1);
			AMFDataList params = new AMFDataList();
			params.add("connect");
			params.add(1.0);
			AMFDataObj connectInfo = new AMFDataObj();
			connectInfo.put("app", "live");
			params.add(connectInfo);
			try
			{
				ModuleConnect.connect(vhost, client, new RequestFunction(), params);
				fail("connect went past the application name");
			}
			catch(StringIndexOutOfBoundsException e)
			{
			}

			IApplication app = vhost.getApplication("live");
			IApplicationInstance appInstance = app.getAppInstance("inst");
			client.init(appInstance);
			assertTrue(vhost.isApplicationLoaded("live"));
			assertTrue(app.isAppInstanceLoaded("inst"));
			assertSame(appInstance, client.getAppInstance());

			// a call that no module defines reaches a module's onCall handler (registered as
			// ModuleUtils.addModuleToApp registers special handlers; their names are hidden strings)
			CallModule module = new CallModule();
			appInstance.getModFunctions().addSpecial(ModuleFunctions.SPECIALFUNCTIONS[0], new ModuleFunction(CallModule.class,
				CallModule.class.getMethod("onCall", String.class, IClient.class, RequestFunction.class, AMFDataList.class), "onCall", module));
			AMFDataList call = new AMFDataList();
			call.add("undefinedCall");
			call.add(2.0);
			call.add(new AMFDataObj());
			byte[] body = call.serialize(0);
			RequestFunction request = new RequestFunction();
			request.setType(0x14);
			request.setSize(body.length);
			request.addData(body, 0, body.length);
			RequestProcessFunctions.processFunctions(vhost, client, Collections.singletonList(request));
			assertEquals("undefinedCall", module.called);

			// a connect whose bandwidth-check parameter is false asks for no check (the property name is hidden)
			AMFDataList bwParams = new AMFDataList();
			bwParams.add("connect");
			bwParams.add(1.0);
			bwParams.add(new AMFDataObj());
			bwParams.add(false);
			new ModuleFLVPlayback().onConnect(client, new RequestFunction(), bwParams);
			assertEquals(Boolean.FALSE, client.getProperties().get(ModuleFLVPlayback.DOBWCHECKPROP));

			// the lengths of an array of streams are looked up name by name
			final List<String> asked = new ArrayList<String>();
			((ApplicationInstance)appInstance).setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
			{
				public String resolvePlayAlias(IApplicationInstance instance, String name)
				{
					asked.add(name);
					return null;
				}

				public String resolveStreamAlias(IApplicationInstance instance, String name)
				{
					return name;
				}
			});
			AMFDataMixedArray names = new AMFDataMixedArray();
			names.put("0", "first");
			names.put("1", "second");
			AMFDataList lengthParams = new AMFDataList();
			lengthParams.add("getStreamLength");
			lengthParams.add(0.0);
			lengthParams.add(new AMFDataItem());
			lengthParams.add(names);
			ModuleCore.getStreamLength(client, new RequestFunction(), lengthParams);
			assertEquals(Arrays.asList("first", "second"), asked);
			try
			{
				appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), new byte[ModuleConnect.lc.length]);
				fail("the new connection passed the licence check");
			}
			catch(NullPointerException e)
			{
				// the licence check finds no licence data
			}
		}
		finally
		{
			VHostSingleton.shutdown("connecttest");
		}
	}
}
