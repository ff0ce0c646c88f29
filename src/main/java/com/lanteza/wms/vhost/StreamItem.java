/*
 * Describes a named stream type by a base class name, a play class name, a description and a
 * free-form set of properties kept in WMSProperties. Property reads go through getPropertyStr, so
 * values come back in string form. toString renders every field and every property on one line for
 * logging.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass  = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();
	
    /**
     * Description starts empty and the property set starts empty; any constructor argument may be
     * null.
     */
    public StreamItem(String name,String baseClass,String playClass)
    {
    	this.name = name;
    	this.baseClass = baseClass;
    	this.playClass = playClass;
    }
    
    public String getBaseClass()
    {
    	return(baseClass);
    }

    public void setBaseClass(String baseClass)
    {
    	this.baseClass = baseClass;
    }
    
    public String getName()
    {
    	return(name);
    }

    public void setName(String name)
    {
    	this.name = name;
    }

    public String getPlayClass()
    {
    	return playClass;
    }
    
    public void setPlayClass(String playClass)
    {
    	this.playClass = playClass;
    }
    
    public void setProperty(String name, String value)
    {
    	properties.setProperty(name, value);
    }
    
    /**
     * Removes the key outright instead of storing an empty value.
     */
    public void clearProperty(String name)
    {
    	properties.remove(name);
    }

    public String getProperty(String name)
    {
    	return(properties.getPropertyStr(name));
    }
    
    /**
     * Returns the live object, so changes made through it show up in getProperty and toString.
     */
    public WMSProperties getProperties()
    {
    	return(properties);
    }

    public String getDescription()
    {
    	return description;
    }
    
    public void setDescription(String description)
    {
    	this.description = description;
    }
    
    /**
     * Labelled fields are appended in a fixed order, and StringBuffer writes a null field as the
     * text "null". Properties follow, separated by single spaces, each written as its key directly
     * followed by its value. For example, keys a=1 and b=2 render as "a1 b2", in the key set's
     * iteration order.
     */
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(FileChunk.substring(37 + 30,""));
    	buffer.append(name);
    	buffer.append(Base64.subSequence("",-64 - 10));
    	buffer.append(description);
    	buffer.append(Base64.subSequence("",5 * 27));
    	buffer.append(baseClass);
    	buffer.append(Base64.subSequence("",1507 / 229));
    	buffer.append(playClass);
    	buffer.append(Base64.subSequence("",69 + 72));
    	
    	String propertyString = "";
    	// The cast is needed because keySet of the property set is not typed as Set<String>.
    	for(String propertyID : (Set<String>)properties.keySet())
    	{
    		if (propertyString.length() > 0)
    			propertyString += " ";
    		propertyString += propertyID + "" + properties.get(propertyID);
    	}
    	
    	buffer.append(propertyString);
    	buffer.append(Base64.subSequence("",27 - 61));
    	return(buffer.toString());
    }
}
