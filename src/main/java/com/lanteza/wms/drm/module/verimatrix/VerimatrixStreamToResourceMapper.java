/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. loadMapFile
 * splits each line into a stream name and a parameter list at the delimiter, parses the list with
 * parseResource and keeps entries with a positive position; the new map replaces the old one under
 * lock only after a complete read. streamToResource checks the file's modification time and size
 * on every call, reloads when either has changed, then copies the matching entry into a new
 * VerimatrixResourceToStream.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Parsed entry for one stream; -1 marks a value that is missing from the file or could not be
	 * parsed.
	 */
	class ResourceHolder
	{
		String	streamName = null;
		long	position = -1;
		long	positionCount = -1;
		int		streamIndex = -1;	
	}
	
	protected 	String							mapPath = null;	
	protected	IApplicationInstance			appInstance = null;
	protected 	Object							lock = new Object();	
	protected	Map<String,ResourceHolder>		map = new HashMap<String,ResourceHolder>();
	protected   long 							mapFileLastModDate = -1;
	protected   long 							mapFileLastSize = -1; 
	protected 	String							delimiter = "";
	
	/**
	 * Splits the list into parameters, and each parameter into a name and a value at a separator.
	 * Names are matched, ignoring case, against three keys that set position, positionCount and
	 * streamIndex. Unknown names and parameters without a separator are skipped, a value that is
	 * not a long becomes -1, and a repeated name overwrites the earlier value.
	 */
	public ResourceHolder parseResource(String stateString)
	{
		ResourceHolder resourceHolder = new ResourceHolder();
		stateString = stateString.trim();
		
		if (stateString.startsWith(""))
			stateString = stateString.substring(1);
		if (stateString.endsWith(""))
			stateString = stateString.substring(0, stateString.length() - 1);

		String[] stateParams = stateString.split("");
		for (int i = 0; i < stateParams.length; i++)
		{
			String stateParam = stateParams[i].trim();
			
			if (stateParam.length() > 0)
			{
				int pos = stateParam.indexOf("");
				if (pos < 0)
					continue;
				
				String p1 = stateParam.substring(0, pos).trim();
				String p2 = stateParam.substring(pos + 1).trim();
				
				if (p1.equalsIgnoreCase(FileChunk.substring(24 + 57, "")))
				{
					long longVal = -1;
					try
					{
						longVal = Long.parseLong(p2);
					}
					catch(Exception e)
					{
						
					}

					resourceHolder.position = longVal;
				}
				else if (p1.equalsIgnoreCase(FileChunk.substring(49 + 10, "")))
				{
					long longVal = -1;
					try
					{
						longVal = Long.parseLong(p2);
					}
					catch(Exception e)
					{
						
					}
					
					resourceHolder.positionCount = longVal;
				}
				else if (p1.equalsIgnoreCase(Base64.subSequence("", 28 - 18)))
				{
					long longVal = -1;
					try
					{
						longVal = Long.parseLong(p2);
					}
					catch(Exception e)
					{
						
					}
					
					resourceHolder.streamIndex = (int) longVal;
				}
			}
		}
		
		return resourceHolder;
	}	
	
	/**
	 * Reads the whole file into a fresh map and swaps it in only if the read finished. A missing
	 * file or an exception leaves the current map and the recorded date and size as they were, so
	 * after an exception the next lookup tries the load again.
	 */
	public void loadMapFile()
	{
		Map<String,ResourceHolder> newMap = new HashMap<String,ResourceHolder>();
		long newMapFileLastModDate = -1;
		long newMapFileLastSize = -1; 
		boolean loaded = false;

		BufferedReader bufferedFileReader = null;
		try
		{
			File f = new File(mapPath);
			if (f.exists() == false)
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence("", 549 / 121) + mapPath + FileChunk.substring(37 * 27, ""));
			else
			{
				bufferedFileReader = new BufferedReader(new FileReader(f));
				
				String line = null;

				while ((line = bufferedFileReader.readLine()) != null)
				{
					line = line.trim();
					
					if (line.startsWith("") || line.length() == 0)
						continue;
					
					String streamName = null;
					String resourceString = null;
					
					// Only the first delimiter splits the line; the resource part starts one
					// character after it.
					int pos = line.indexOf(delimiter);
					if (pos >= 0)
					{
						streamName = line.substring(0, pos).trim();
						resourceString = line.substring(pos + 1).trim();
						if (streamName != null && resourceString != null)
						{
							ResourceHolder resourceHolder = parseResource(resourceString);
							resourceHolder.streamName = streamName;
							if (resourceHolder.position > 0)
								newMap.put(streamName, resourceHolder);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence("", 18 + 59) + streamName);
						}
					}
				}
				
				bufferedFileReader.close();
				bufferedFileReader = null;

				newMapFileLastModDate = f.lastModified();
				newMapFileLastSize = f.length();
				loaded = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence("", 25 - -20) + e.toString());
			e.printStackTrace();
		}

		// This close covers the paths where the read failed before the reader was closed inside
		// the try block.
		try
		{
			if (bufferedFileReader != null)
				bufferedFileReader.close();
			
			bufferedFileReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence("", 46 + 79) + e.toString());
		}
				
		if (loaded == true)
		{
			int newMapSize = 0;
			synchronized(lock)
			{
				// Lookups take the same lock, so they see either the whole old map or the whole
				// new one.
				map.clear();
				map.putAll(newMap);
				if (newMapFileLastModDate > 0)
				{
					this.mapFileLastModDate = newMapFileLastModDate;
					this.mapFileLastSize = newMapFileLastSize;
				}
				
				newMapSize = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.substring(489 / 72, "") + newMapSize);
		}
	}	
	
	
	/**
	 * Compares the file's current modification time and size with those recorded at the last
	 * successful load, and a difference in either counts as a change. A missing or unreadable file
	 * reports no change, so the previous map stays in use. Before the first load the recorded
	 * values are -1, so any existing file counts as changed.
	 */
	public boolean mapFileChanged()
	{
		long newMapFileLastModDate = -1;
		long newMapFileLastSize = -1; 

		try
		{
			File f = new File(mapPath);
			if (f.exists() == true)
			{
				newMapFileLastModDate = f.lastModified();
				newMapFileLastSize = f.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.substring(-57 - 16, "") + e.toString());
		}

		boolean mapFileChanged = false;		
		if ((newMapFileLastModDate > 0 && newMapFileLastModDate != mapFileLastModDate) ||
			(newMapFileLastSize > 0 && newMapFileLastSize != mapFileLastSize))
		{
			mapFileChanged = true;
		}
		
		return mapFileChanged;
	}	
	
	/**
	 * Loads at once, so setMapPath must come first; with a null path the File constructor throws,
	 * which loadMapFile logs, and the map stays empty.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}

	/**
	 * Returns a new object for the stream's entry, or null if the stream is not mapped; the two
	 * overloads above ignore their session and packetizer arguments. A negative positionCount or
	 * streamIndex is not copied, which leaves the -1 default.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged() == true)
			loadMapFile();

		ResourceHolder resourceHolder = null;
		
		synchronized(lock)
		{
			resourceHolder = map.get(streamName);
		}
		
		VerimatrixResourceToStream verimatrixResourceToStream = null;
		if (resourceHolder != null)
		{
			verimatrixResourceToStream = new VerimatrixResourceToStream();
			verimatrixResourceToStream.streamName = resourceHolder.streamName;
			verimatrixResourceToStream.position = resourceHolder.position;
			
			if (resourceHolder.positionCount >= 0)
				verimatrixResourceToStream.positionCount = resourceHolder.positionCount;
			
			if (resourceHolder.streamIndex >= 0)
				verimatrixResourceToStream.streamIndex = resourceHolder.streamIndex;
		}
		
		return verimatrixResourceToStream;
	}	
}
