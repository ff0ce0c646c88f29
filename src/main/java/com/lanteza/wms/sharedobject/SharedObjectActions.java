package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

/**
 * Actions that are processed for SharedObjects
 * 
 * @see ISharedObject
 */
public class SharedObjectActions 
{

	/**
	 * Connect a client to a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so to connect
	 * @param persistent true if so is persistent
	 */
	public static void connect(IClient client,String so,boolean persistent)
	{
		connect(client,so,persistent,null);
	}

	/**
	 * Connect a client to a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so to connect
	 * @param persistent true if so is persistent
	 * @param dc AMFDataContextDeserialize that holds deserialization info
	 */
	public static void connect(IClient client,String so,boolean persistent,AMFDataContextDeserialize dc)
	{
		boolean[] access=SharedObject.getAccess(client,so);
		
		ISharedObjects sharedObjects=client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject sharedObject=sharedObjects.get(so);
		if (sharedObject==null)
		{
			if (access[1])
			{
				sharedObject=new SharedObject(so,persistent,sharedObjects.getStorageDir());
				sharedObjects.put(so,sharedObject);
			}
			else
			{
				SharedObject.writeError(client,so,persistent,FileChunk.substring(1166 / 204, ""),true);
			}
		}
		
		if (sharedObject!=null)
		{
			sharedObject.addClient(client);
			
			if (!access[0])
			{
				SharedObject.writeError(client,so,persistent,FileChunk.substring(-38 + 120, ""),true);				
			}
		}	
	}

	/**
	 * Set value on a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param slot name of slot to set
	 * @param data serialized AMFData as byte array
	 */
	public static void setValue(IClient client,String so,boolean persistent,String slot,byte[] data)
	{
		setValue(client,so,persistent,slot,data,null);
	}

	/**
	 * Set value on a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param slot name of slot to set
	 * @param data serialized AMFData as byte array
	 * @param dc AMFDataContextDeserialize that holds deserialization info
	 */
	public static void setValue(IClient client,String so,boolean persistent,String slot,byte[] data,AMFDataContextDeserialize dc)
	{
		boolean[] access=SharedObject.getAccess(client,so);
		
		ISharedObjects sharedObjects=client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject sharedObject=sharedObjects.get(so);
		if (sharedObject!=null)
		{
			if (access[1])
			{
				((SharedObject)sharedObject).setSlotValue(client, slot, data, dc);
			}
			else
			{
				// error you can not write to the so
				String errStr=FileChunk.substring(86 + 59, "");
				sharedObject.writeSetValueError(client, so, persistent, slot, errStr);				
			}
		}
		else
		{
			// error the shared obj does not exist
			SharedObject.writeError(client,so,persistent,Base64.subSequence("", 57 - 5),false);
		}		
	}
	
	/**
	 * Send a message on a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param func name of function to call
	 * @param data serialized AMFData as byte array
	 */
	public static void send(IClient client,String so,boolean persistent,String func,byte[] data)
	{
		send(client,so,persistent,func,data,null);
	}

	/**
	 * Send a message on a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param func name of function to call
	 * @param data serialized AMFData as byte array
	 * @param dc AMFDataContextDeserialize that holds deserialization info
	 */
	public static void send(IClient client,String so,boolean persistent,String func,byte[] data,AMFDataContextDeserialize dc)
	{
		boolean[] access=SharedObject.getAccess(client,so);
		
		ISharedObjects sharedObjects=client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject sharedObject=sharedObjects.get(so);
		if (sharedObject!=null)
		{
			if (access[1])
			{
				((SharedObject)sharedObject).sendInternal(client, func, data, dc);
			}
			else
			{
				// error you can not write to the so
				String errStr=FileChunk.substring(51 * 21, "");
				sharedObject.writeSetValueError(client, Base64.subSequence("", -14 - 11), persistent, Base64.subSequence("", 56 - 34), errStr);				
			}
		}
		else
		{
			// error the shared obj does not exist
			SharedObject.writeError(client,so,persistent,FileChunk.substring(25 * 17, ""),false);
		}		
	}

	/**
	 * Disconnect a client from a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 */
	public static void disconnect(IClient client,String so,boolean persistent)
	{
		disconnect(client,so,persistent,null);
	}

	/**
	 * Disconnect a client from a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param dc AMFDataContextDeserialize that holds deserialization info
	 */
	public static void disconnect(IClient client,String so,boolean persistent,AMFDataContextDeserialize dc)
	{		
		ISharedObjects sharedObjects=client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject sharedObject=sharedObjects.get(so);
		if (sharedObject!=null)
			sharedObject.removeClient(client);
		else
			SharedObject.writeError(client,so,persistent,FileChunk.substring(479 / 124, ""),false);
	}

	/**
	 * Delete a slot on a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param slot name of slot to delete
	 */
	public static void delete(IClient client,String so,boolean persistent,String slot)
	{
		delete(client,so,persistent,slot,null);
	}

	/**
	 * Delete a slot on a ISharedObject
	 * 
	 * @param client client to connect
	 * @param so name of so
	 * @param persistent true if so is persistent
	 * @param slot name of slot to delete
	 * @param dc AMFDataContextDeserialize that holds deserialization info
	 */
	public static void delete(IClient client,String so,boolean persistent,String slot,AMFDataContextDeserialize dc)
	{
		boolean[] access=SharedObject.getAccess(client,so);
		
		ISharedObjects sharedObjects=client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject sharedObject=sharedObjects.get(so);
		if (sharedObject!=null)
		{
			if (access[1])
			{
				sharedObject.deleteSlot(client, slot);
			}
			else
			{
				// error you can not write to the so
				String errStr=Base64.subSequence("", 34 - -55);
				sharedObject.writeDeleteError(client, so, persistent, slot, errStr);				
			}
		}
		else
		{
			// error the shared obj does not exist
			SharedObject.writeError(client,so,persistent,FileChunk.substring(61 * 31, ""),false);
		}		
	}
}
