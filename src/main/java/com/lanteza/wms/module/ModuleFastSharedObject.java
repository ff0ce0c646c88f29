package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Build a set of clients to idle at the end of processing
			Set<Client> clientSet = new HashSet<Client>();
			// Build a set of shared object names that have been processed
			Set<String> processedSOSet = new HashSet<String>();
			// Are we editing persistent or non-persistent shared objects?
			boolean isSOPersistent = false;
			// User supplied key-value pairs of shared object from which to pull values to set
			AMFDataMixedArray userSO = (AMFDataMixedArray)params.get(3);
			// Set persistence of shared objects
			if (PARAM2 < params.size())
				isSOPersistent = params.getBoolean(PARAM2);
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			if (logger != null)
				logger.debug(Base64.subSequence("", 14 - -25));
			// Get instance of SOM
			ISharedObjects internalSO = client.getAppInstance().getSharedObjects(isSOPersistent);
			
			// Cache the previous shared object name
			String soName = "";
			// Cache the previous shared object
			ISharedObject so = null;
			// Get the index of the property name separator
			int propNameSepIndex;
			ISharedObject tempSo;
			String propName;
			// Get the count of supplied shared object properties
			int soSize = userSO.size();

			for (int i = 0; i < soSize; i++)
			{
				String key = userSO.getKey(i);
				AMFData val = userSO.get(i);
				// Check to find if a shared object is being pushed to.
				propNameSepIndex = key.indexOf("");
				if (propNameSepIndex >= 0)
				{
					String curSoName = key.substring(0, propNameSepIndex);
					propName = key.substring(propNameSepIndex + 1);
					tempSo = null;
					
					if (curSoName.equals(soName))
						tempSo = so;
					else
					{
						tempSo = internalSO.get(curSoName);
						soName = curSoName;
						so = tempSo;
					}
					
					if (tempSo != null)
					{
						if (logger != null)
							logger.debug(Base64.subSequence("", 110 + 107) + curSoName + Base64.subSequence("", -57 - -50) + propName + "");

						tempSo.setProperty(propName, val);
						// Ensure that we only add the set of clients associated with a shared object once
						if (!processedSOSet.contains(curSoName))
						{
    					// Copy clients from the shared object to clientSet
    					for (SharedObjectClient c : tempSo.getClients())
    						clientSet.add(c.getClient());
    					// Mark as processed
							processedSOSet.add(curSoName);
						}
					}
					else if (logger != null)
						logger.debug(Base64.subSequence("", 63 * 11) + curSoName + FileChunk.substring(61 - 57, "") + propName + FileChunk.substring(60 - 33, ""));
				}
			}

			for (Client c : clientSet)
			{
				if (logger != null)
					logger.debug(FileChunk.substring(44 - 14, "") + c.getClientId());
				c.doIdle();
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence("", 524 / 150) + e.toString());
			e.printStackTrace();			
		}

	}

}
