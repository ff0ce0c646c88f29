/*
 * Mutable holder for per-application DVR settings: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL, tied to the application instance given
 * at construction. The setters do no validation. Defaults are empty strings for directory and
 * strategy, 0 for duration, and null for the URL and store name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	private IApplicationInstance appInstance = null;
	private String storageDir = "";
	private String archiveStrategy = "";
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl = null;
	private String storeName = null;
	
	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		super();
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString()
	{
		String template = Base64.subSequence("", 522 / 132);
		// The order of these arguments (store name, directory, strategy, duration, URL) decides
		// which value fills each placeholder of the constant template.
		return String.format(template, storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
	
	
}
