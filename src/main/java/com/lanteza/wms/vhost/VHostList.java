/*
 * Holds virtual-host entries read from the configuration file, keyed by name, and tells registered
 * listeners when entries are created, updated or destroyed. A reload clears each entry's visited
 * flag, reloads the file through VHostListUtils, then announces and drops every entry the load
 * left unvisited, so an entry survives only if the load marks it. The entry map and the listener
 * list are each guarded by locking on the collection itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList {
	

	/**
	 * Keyed by name and guarded by its own monitor; getVHostMap returns this live map, so callers
	 * that iterate it need the same lock to stay consistent with the methods here.
	 */
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> itemListeners = new ArrayList<IVHostItemNotify>();
	
	/**
	 * If Bootstrap supplies no URL, nothing is loaded and only a message is printed.
	 */
	public void loadConfig()
	{
		String vhostsXMLURL = Bootstrap.getVHostsXMLURL();
		if (vhostsXMLURL != null) {
			VHostListUtils.loadConfigFile(this, vhostsXMLURL);
		} else {
			System.out.println(Base64.subSequence("", -27 - -37));
        }
	}
	
	/**
	 * The order is required: flags are cleared before loading so the load can mark survivors, and
	 * removal runs only after the load. The load itself runs outside the map lock.
	 */
	public void reloadConfig()
	{
		clearVisitedFlags();
		loadConfig();
		removeUnvisitedItems();
	}
	
	private final void clearVisitedFlags() {
		synchronized(vhostMap) {
			for(VHostItem vhostItem : vhostMap.values()) {
				vhostItem.setVisited(false);
			}
		}
	}
	
	private final void removeUnvisitedItems() {
		synchronized(vhostMap) {
			// Iterates over a copy of the keys because entries are removed from the map inside the
			// loop.
			for(String name: new ArrayList<String>(vhostMap.keySet())) {
				VHostItem vhostItem = vhostMap.get(name);
				if(!vhostItem.isVisited()) {
					// Listeners are told before the entry leaves the map, while the map lock is
					// still held.
					notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(name);
				}
			}
		}

	}

	public Map<String, VHostItem> getVHostMap() {
		return vhostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify itemListener)
	{
		synchronized(itemListeners)
		{
			itemListeners.add(itemListener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify itemListener)
	{
		synchronized(itemListeners)
		{
			itemListeners.remove(itemListener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		// Listeners are copied under the lock and called outside it, so a listener can add or
		// remove listeners during its callback without a concurrent-modification failure. The
		// other notify methods follow the same pattern.
		ArrayList<IVHostItemNotify> listeners = null;
		synchronized(itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		for (IVHostItemNotify listener : listeners) {
			listener.onVHostItemCreate(vhostItem);
        }
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listeners = null;
		synchronized(itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		for (IVHostItemNotify listener : listeners) {
			listener.onVHostItemUpdate(vhostItem);
        }
	}
	
	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listeners = null;
		synchronized(itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		for (IVHostItemNotify listener : listeners) {
			listener.onVHostItemDestroy(vhostItem);
        }
	}
	
	/**
	 * Returns a snapshot copy; later changes to the map do not show in it.
	 */
	public List<String> getVHostNames() {
		ArrayList<String> vhostNames = null;
		synchronized(vhostMap) {
			vhostNames =  new ArrayList<String>(vhostMap.keySet());
		}
		return vhostNames;
	}
	
	public List<VHostItem> getVHostItems() {
		ArrayList<VHostItem> vhostItems = null;
		synchronized(vhostMap) {
			vhostItems =  new ArrayList<VHostItem>(vhostMap.values());
		}
		return vhostItems;
	}
}
