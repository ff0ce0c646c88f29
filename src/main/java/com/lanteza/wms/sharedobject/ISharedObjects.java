/*
 * Named registry of an application instance's shared objects. It supports per-client removal,
 * updates and disconnects, flushing, storage directory settings, and listeners for create,
 * destroy, connect and disconnect notices.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

/**
 * The shared objects (persistent or not) of an application instance
 */
public interface ISharedObjects
{
	public int size();
	public ISharedObject get(String soName);
	public ISharedObject getOrCreate(String soName);
	public List<String> getObjectNames();
	public void put(String soName, ISharedObject so);
	public ISharedObject removeInternal(String soName);
	public void remove(String soName);
	public boolean exists(String soName);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
