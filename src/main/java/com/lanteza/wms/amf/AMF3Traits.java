package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF3 object traits: class name, sealed member names and the dynamic/externalizable flags
 */
public class AMF3Traits
{
	/**
	 * members holds the sealed member names in the order they were added; className starts empty,
	 * not null.
	 */
	String className = "";
	boolean dynamic = false;
	boolean externalizable = false;
	List<String> members = new ArrayList<String>();

	public AMF3Traits(String className, boolean dynamic, boolean externalizable)
	{
		this.className = className;
		this.dynamic = dynamic;
		this.externalizable = externalizable;
	}
}
