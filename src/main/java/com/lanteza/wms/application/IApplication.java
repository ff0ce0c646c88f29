/*
 * A server-side application under a vhost. It loads, looks up and shuts down named application
 * instances and notifies listeners added through addApplicationInstanceListener as instances come
 * and go. It also reports its paths, properties and running time, and connection and I/O counters
 * either in total or for one type number.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean join);
	public void shutdownAppInstance(String appInstanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
}

