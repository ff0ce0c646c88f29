/*
 * Contract for a shared object: named AMF properties, the clients attached to it, error replies
 * about single slots, and flush. SharedObject implements it with versioned events and an XML file
 * for persistent objects.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

/**
 * A shared object: named properties kept in step with every connected client
 */
public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public int getVersion();

	public void setProperty(String name, AMFData value);
	public AMFData getProperty(String name);
	public int size();
	public void deleteSlot(IClient client, String name);

	/**
	 * In SharedObject, adding a client that is already attached does nothing.
	 */
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void disconnect(IClient client);
	public List<SharedObjectClient> getClients();

	public void writeSetValueError(IClient client, String soName, boolean persistent, String slot, String error);
	public void writeDeleteError(IClient client, String soName, boolean persistent, String slot, String error);
	public void flush();
}
