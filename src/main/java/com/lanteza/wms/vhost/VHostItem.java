/*
 * Holds one virtual host's entry from the host list: its name, config directory, connection limit,
 * properties and a visited flag. reset puts each field back to a fixed starting value, with the
 * name set to a fixed string, so a loader can refill an existing item in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = Base64.subSequence("",336 / 89);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	/**
	 * Zero both initially and after reset.
	 */
	private int connectionLimit = 0;
	
	@NoMBean
	public void reset()
	{
		name = FileChunk.substring(-3 - -27,"");
		configDir = "";
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}
	
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
    public WMSProperties getProperties()
    {
    	return(properties);
    }

    /**
     * Replaces the reference; a later reset clears whatever object was set here.
     */
    public void setProperties(WMSProperties properties)
    {
    	this.properties = properties;
    }

    public boolean isVisited()
    {
    	return visited;
    }

    public void setVisited(boolean visited)
    {
    	this.visited = visited;
    }

    public int getConnectionLimit()
    {
    	return connectionLimit;
    }

    public void setConnectionLimit(int connectionLimit)
    {
    	this.connectionLimit = connectionLimit;
    }
    
    /**
     * Uses the same layout as StreamItem: each property is its key directly followed by its value,
     * and properties are separated by single spaces.
     */
    public String toString()
    {	
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(Base64.subSequence("",45 * 11));
    	buffer.append(name);
    	buffer.append(FileChunk.substring(286 / 48,""));
    	buffer.append(configDir);
    	buffer.append(Base64.subSequence("",'\007' + -2));
    	buffer.append(connectionLimit);
    	buffer.append(Base64.subSequence("",17 + 81));
    	
    	String propertyString = "";
    	for(String propertyID : (Set<String>)properties.keySet())
    	{
    		if (propertyString.length() > 0)
    			propertyString += " ";
    		propertyString += propertyID + "" + properties.get(propertyID);
    	}
    	
    	buffer.append(propertyString);
    	buffer.append(Base64.subSequence("",112 + 30));
    	return(buffer.toString());
    }
}
