/*
 * Exposes the server-wide services: properties, I/O and connection counters, dynamic logging
 * state, the UDP port manager, thread pools and their sizes, user agents, the command interface
 * and server listeners. Server is the implementation shown, and it is a singleton.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * In Server, typeID indexes a six-entry array, so valid ids are 0 to 5; any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int typeID);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Same indexing as the per-type I/O counters: ids 0 to 5.
	 */
	public ConnectionCounterSimple getConnectionCounter(int typeID);
	public Properties getDynamicLogProperties();
	/**
	 * In Server this both answers and marks: the first call for a name returns false, and each
	 * later call returns true.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);
	public UDPPortManager getUDPPortManager();
	/**
	 * These pools are null until Server.start creates them.
	 */
	public ThreadPool getTransportThreadPool();
	public ThreadPool getHandlerThreadPool();
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public void setCommandInterfaceHostPort(HostPort hostPort);
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public List<String> getAdminInterfaceObjectList();
	public void addServerListener(IServerNotify listener);
}
