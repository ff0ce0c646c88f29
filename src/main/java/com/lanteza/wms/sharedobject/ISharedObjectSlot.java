/*
 * One slot's AMF value, decoded from serialized bytes with or without a given context, plus its
 * last operation and changing client, and output to a PrintWriter.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;

/**
 * One named property (slot) of a shared object
 */
public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] byteData);
	public void setData(byte[] byteData, AMFDataContextDeserialize dc);
	public int getLastOperation();
	public void setLastOperation(int value);
	public int getLastClientId();
	public void setLastClientId(int value);
	public void flush(PrintWriter out, String indent);
}
