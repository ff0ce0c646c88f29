package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of ISharedObjectSlot
 * 
 * @see ISharedObjectSlot
 */
public class SharedObjectSlot implements ISharedObjectSlot 
{
	/**
	 * Name of the slot
	 */
	String name;
	
	/**
	 * AMFData for this slot
	 */
	AMFData data;
	
	/**
	 * Slot version
	 */
	int slotVersion;
	
	/**
	 * ISharedObject version
	 */
	int soVersion;
	
	/**
	 * Last operation on this slot
	 */	
	int lastOperation=0;
	
	/**
	 * Last client id to make the last operation
	 */
	int lastClientId=0;
	
	/**
	 * Construct a slot by name as empty
	 * 
	 * @param _name name of slot
	 */
	public SharedObjectSlot(String _name)
	{
		init(_name,null,0);
	}

	/**
	 * Construct a slot by name and AMFData
	 * 
	 * @param _name name of slot
	 * @param _data AMFData holding the value of the slot
	 */
	public SharedObjectSlot(String _name,AMFData _data)
	{
		init(_name,_data,0);
	}

	/**
	 * Initialize the slot
	 * 
	 * @param _name name of slot
	 * @param _data AMFData holding the value of the slot
	 * @param _slotVersion version of the slot
	 */
	public void init(String _name,AMFData _data,int _slotVersion)
	{
		name=_name;
		soVersion=0;
		
		data=_data==null?new AMFDataItem():_data;

		slotVersion=_slotVersion;
	}

	/**
	 * {@inheritDoc}
	 */

	public AMFData getData()
	{
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setData(byte[] byteData)
	{
		setData(byteData,null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setData(byte[] byteData,AMFDataContextDeserialize dc)
	{
		if (byteData==null)
		{
			data=new AMFDataItem();
			return;
		}
		
		if (byteData.length==0)
		{
			data=new AMFDataItem();
			return;
		}
				
		ByteBuffer byteBuff=ByteBuffer.wrap(byteData);
		try
		{
			data=null;
			if (dc==null)
				dc=AMFData.createContextDeserialize();
			data=AMFData.deserializeInnerObject(byteBuff,dc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -6 - 62)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}		
	}

	/**
	 * Set the AMFData of the slot
	 * 
	 * @param _data AMFData holding slot value
	 */
	public void setData(AMFData _data)
	{
		data=(_data==null)?new AMFDataItem():_data;
	}

	/**
	 * Get the name of the slot
	 * 
	 * @return name of the slot
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name of the slot
	 * 
	 * @param _name name of the slot
	 */
	public void setName(String _name)
	{
		name=_name;
	}

	/**
	 * Get the version of this slot
	 * 
	 * @return version number
	 */
	public int getSlotVersion()
	{
		return slotVersion;
	}

	/**
	 * Set the version of this slot
	 * 
	 * @param _slotVersion version number
	 */
	public void setSlotVersion(int _slotVersion)
	{
		slotVersion=_slotVersion;
	}

	/**
	 * Increment slot version
	 */
	public void incSlotVersion()
	{
		slotVersion++;
	}

	/**
	 * Get version of ISharedObject
	 * 
	 * @return version number
	 */
	public int getSoVersion()
	{
		return soVersion;
	}

	/**
	 * Set version of ISharedObject
	 * 
	 * @param _soVersion version number
	 */
	public void setSoVersion(int _soVersion)
	{
		soVersion=_soVersion;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getLastOperation()
	{
		return lastOperation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLastOperation(int value)
	{
		lastOperation=value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getLastClientId()
	{
		return lastClientId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLastClientId(int value)
	{
		lastClientId=value;
	}

	/**
	 * {@inheritDoc}
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent+Base64.subSequence("", 30 - -12)+name+FileChunk.substring(-47 - -23, "")); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(indent+Base64.subSequence("", 59 * 23)+slotVersion+Base64.subSequence("", 502 / 160)); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(indent+Base64.subSequence("", 61 * 21)+soVersion+Base64.subSequence("", -39 - 51)); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(indent+Base64.subSequence("", 25 + 106)+lastOperation+FileChunk.substring(81 + 109, "")); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(indent+Base64.subSequence("", 104 - 23)+lastClientId+FileChunk.substring(121 + 56, "")); //$NON-NLS-1$ //$NON-NLS-2$
							
			if (data==null)
				out.println(indent+FileChunk.substring(15 + 112, "")); //$NON-NLS-1$
			else
			{		
				AMFDataContextSerialize dcSerialize=AMFData.createContextSerialize(3);
	
				ByteArrayOutputStream out2=new ByteArrayOutputStream();
		   		DataOutputStream dataOut=new DataOutputStream(out2);
				dataOut.write(0x11); // AMF3
				data.serialize(dataOut,dcSerialize);
			
				byte[] slotByte=out2.toByteArray();
				String slotStr=Base64.subSequence("", 115 + 21);
				try 
				{
					if (slotByte!=null)
						slotStr=Base64.encodeBytes(slotByte);
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.substring(25 - 21, "")+e.toString()); //$NON-NLS-1$
				}
				out.println(indent+Base64.subSequence("", 51 * 13)+slotStr+FileChunk.substring(666 / 190, "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence("", 1155 / 189)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Load a slot from an XML element
	 * 
	 * @param elem element holding the slot
	 * @return loaded slot or null
	 */
	public static SharedObjectSlot load(Element elem)
	{
		SharedObjectSlot slot=null;
		
		try
		{
			Node nodeName=XMLUtils.getNodeByTagName(elem,Base64.subSequence("", 9 * 39));
			Node nodeSlotVersion=XMLUtils.getNodeByTagName(elem,Base64.subSequence("", 13 * 57));
			Node nodeSoVersion=XMLUtils.getNodeByTagName(elem,FileChunk.substring(19 * 3, ""));
			Node nodeLastOp=XMLUtils.getNodeByTagName(elem,Base64.subSequence("", 52 + 109));
			Node nodeLastClientId=XMLUtils.getNodeByTagName(elem,Base64.subSequence("", 11 * 21));
			Node nodeData=XMLUtils.getNodeByTagName(elem,Base64.subSequence("", -32 - -38));
			
			if (nodeName==null || nodeSlotVersion==null || nodeSoVersion==null || nodeLastOp==null || nodeLastClientId==null || nodeData==null)
			{
				return null;
			}
			
			String strName=XMLUtils.getNodeValue(nodeName);
			String strSlotVersion=XMLUtils.getNodeValue(nodeSlotVersion);
			String strSoVersion=XMLUtils.getNodeValue(nodeSoVersion);
			String strLastOp=XMLUtils.getNodeValue(nodeLastOp);
			String strLastClientId=XMLUtils.getNodeValue(nodeLastClientId);
			String strData=XMLUtils.getNodeValue(nodeData);
			
			int slotVersion=Integer.parseInt(strSlotVersion);
			int soVersion=Integer.parseInt(strSoVersion);
			int lastOp=Integer.parseInt(strLastOp);
			Integer.parseInt(strLastClientId);
						
			AMFData data=null;
			if (!strData.equals(FileChunk.substring(49 * 43, "")))
			{
				byte[] slotByte=null;
				try
				{
					slotByte=Base64.decode(strData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence("", -57 - -42)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				if (slotByte!=null)
				{			
					if (slotByte==null)
					{
						data=new AMFDataItem();
					}
					else if (slotByte.length==0)
					{
						data=new AMFDataItem();
					}
					else
					{
						ByteBuffer byteBuff=ByteBuffer.wrap(slotByte);
						try
						{

							data=AMFData.deserializeInnerObject(byteBuff,AMFData.createContextDeserialize());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -15 - -39)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
							e.printStackTrace();					
						}
						
					}				
				}
			}
			
			slot=new SharedObjectSlot(strName,data);
			slot.setSlotVersion(slotVersion);
			slot.setSoVersion(soVersion);
			slot.setLastOperation(lastOp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence("", 43 * 29)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return slot;
	}	
}
