/*
 * Finds one stream's archived DVR recordings in storage and gives each version's manifest to the
 * stream version handler. init must run first, because it copies the stream name, application
 * instance, version handler, storage directory and file system class from the stream manager into
 * fields that every other method reads. loadArchivedRecordings calls discoverStreams, which lists
 * storage containers and keeps the names that pass isValidStreamStoreName. It splits each kept
 * name into a base name and an integer version, and renames folders that fail the later checks.
 * The resulting sorted map from base name to version set drives loadStreamVersions, after which
 * the handler picks which existing store records and which plays.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{

	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	protected  IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	/**
	 * Set by init; discoverStreams matches container names against it, and loadStreamVersions
	 * builds versioned names from it.
	 */
	protected java.lang.String streamName;
	protected IDvrStreamVersionHandler streamVersionHandler;
	/**
	 * Passed, with fileSystemClass, to DvrFileSystemFactory each time discoverStreams or
	 * loadManifest creates a file system view.
	 */
	protected java.lang.String dvrStorageDir;
	protected java.lang.String fileSystemClass;
	
	
	/**
	 * Must run before any loading, since the other methods read the fields filled here; calling it
	 * again overwrites them, including a handler set through setStreamVersionHandler.
	 */
	@Override
	public void init(IDvrStreamManager streamManager)
	{
		dvrMgr=streamManager;
		this.streamName = streamManager.getStreamBaseName();
		appInstance = dvrMgr.getApplicationInstance();
		streamVersionHandler = dvrMgr.getStreamVersionHandler();
		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();

	}

	/**
	 * Walks base names in sorted order, because discoverStreams builds a TreeMap. Names rejected
	 * by shouldLoadStream are logged at info level and skipped, and each remaining version set
	 * goes to loadStreamVersions; with no matching containers the map is empty and nothing
	 * happens.
	 */
	@Override
	public void loadArchivedRecordings()
	{
		Map<String, SortedSet<Integer>> streams = discoverStreams();
		Iterator<Entry<String, SortedSet<Integer>>> iterator = streams.entrySet().iterator();
		Map.Entry<String, SortedSet<Integer>> entry;
		while (iterator.hasNext())
		{
			entry = iterator.next();
			String streamBaseName = entry.getKey().toString();
			SortedSet<Integer> versions = (SortedSet<Integer>) entry.getValue();
			if (!shouldLoadStream(streamBaseName, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(1080 / 175, ""), Base64.subSequence("", 15 + 25), appInstance.getContextStr(), streamBaseName));
				continue;
			}
			loadStreamVersions(versions);
		}
	}

	/**
	 * Visits versions in ascending order, so for a set {1, 3} the handler receives version 1
	 * before version 3. Versions rejected by shouldLoadStreamVersion, or with no manifest (logged
	 * at warn level), are skipped without stopping the loop.
	 */
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		String streamBaseName;
		String streamWithVersion;
		DvrManifestHolder manifest;
		// Fetched through the getter rather than the field, so a subclass override of
		// getStreamVersionHandler takes effect here.
		IDvrStreamVersionHandler versionHandler = this.getStreamVersionHandler();
		for (Iterator<Integer> i = versions.iterator(); i.hasNext();)
		{
			Integer version = i.next();
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 772 / 249), FileChunk.substring(84 + 47, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}
			streamBaseName = streamName; 
			streamWithVersion = streamName + "" + version;
			manifest = loadManifest(streamWithVersion);
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 5 * 51), Base64.subSequence("", 58 + 1), appInstance.getContextStr(), streamName, version));
				continue;
			}
			versionHandler.handleArchivedStream(dvrMgr, streamBaseName, streamWithVersion, versions, manifest);
		}			
		// Store selection runs once, after every version has been handed over, and only when the
		// manager already has stores. Order matters: the recording store is set as default first
		// and may then be replaced by a separate playing store.
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			// An existing store is reused for new recording only when the manager can record; it
			// becomes the default streaming store unless the play lookup below returns one.
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore tmpPublishStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (tmpPublishStore != null)
				{
					dvrMgr.setRecordingStreamStore(tmpPublishStore);
					dvrMgr.setDefaultStreamingStore(tmpPublishStore);
				}
			}

			//If there is a different store that should handle play/playlist requests, the setDefaultStreamStore call handles this
			IDvrStreamStore tmpPlayStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (tmpPlayStore != null)
			{
				dvrMgr.setDefaultStreamingStore(tmpPlayStore);
			}
		}

	}

	/**
	 * Allows the override the determination of whether a particular stream should be loaded.
	 * Base class returns true (meaning stream should be loaded)
	 * @param streamBaseName
	 * @param versions
	 * @return true if this stream should be loaded into the stream versions map
	 */
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions)
	{
		return true;
	}
	/**
	 * Allows the override the determination of whether a particular version should be loaded.
	 * Base class returns true (meaning version should be loaded)
	 * @param streamBaseName
	 * @param versions
	 * @return true if this stream should be loaded into the stream versions map
	 */
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}

	/**
	 * Builds the map from base name to versions out of the containers under the application
	 * context. A container that passes isValidStreamStoreName must also have an existing path
	 * (context name, container name and a fixed suffix), a parseable base name and a non-negative
	 * version. Failing any of these logs the problem and renames the folder instead of adding it.
	 * Duplicate versions collapse in the TreeSet.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamsecSessions = new TreeMap<String, SortedSet<Integer>>();
		String appContextName = appInstance.getContextStr();
		IDvrFileSystem dvrFileSys = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), appContextName);
		String[] dvrContainers = dvrFileSys.listContainers();
		// A null or empty listing returns the empty map.
		if ((dvrContainers != null) && (dvrContainers.length > 0))
		{
			String container;
			for(int i=0; i<dvrContainers.length; i++)
			{
				container = dvrContainers[i];
				if(this.isValidStreamStoreName(streamName, container))
				{
					String streamBase = null;
					// -1 means not parsed yet; parseVersionedStreamForVersion also returns -1 on
					// failure, which the check below turns into a bad folder.
					int version = -1;
					boolean isBadDvrFolder = false;
					
					if(!dvrFileSys.doesStreamContainerExist(appContextName + "" + container + "" + Base64.subSequence("", 32 + 58)))
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(-38 - 7, ""), FileChunk.substring(345 / 100, ""), appContextName, container));
						isBadDvrFolder = true;
					}
					else
					{
						String tmpDvrStreamBase = DvrStreamManagerUtils.parseVersionedStreamForBase(container);
						if (tmpDvrStreamBase == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(110 + 52, ""), FileChunk.substring(1268 / 201, ""), appContextName, container));
							isBadDvrFolder = true;
						}
						else
						{
							streamBase = tmpDvrStreamBase;
							version = DvrStreamManagerUtils.parseVersionedStreamForVersion(container);
							if (version < 0) 
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 55 + 70), Base64.subSequence("", 120 + 114), appContextName, container));
								isBadDvrFolder = true;
							}    				
						}
					}

					if(isBadDvrFolder)
					{
						this.handleBadDvrFolder(dvrFileSys, appContextName, container);
					}
					else
					{
						// The version set is created on the first container seen for a base name,
						// so later versions of that base join the same sorted set.
						if (!streamsecSessions.containsKey(streamBase)) streamsecSessions.put(streamBase, new TreeSet<Integer>());
						streamsecSessions.get(streamBase).add(version);
					}
				}
			}
		} 
		return streamsecSessions;
	}
	/**
	 * Returns false when the container name does not start with streamName, when no separator is
	 * found, or when the trailing part fails the pattern match. discoverStreams ignores such
	 * containers without renaming them, unlike bad folders.
	 */
	protected boolean isValidStreamStoreName(String streamName, String containerName)
	{
		boolean isValidName = true;
		if(containerName.startsWith(streamName + ""))
		{
			int separatorIdx =  containerName.lastIndexOf("");
			if(separatorIdx == -1)
			{
				isValidName = false;
			}
			else
			{
				String possibleVersion = containerName.substring(separatorIdx+1); 	
				if(!possibleVersion.matches(FileChunk.substring(261 / 51, "")))
				{
					isValidName=false;
				}
			}
		}
		else
		{
			isValidName = false;
		}
		return  isValidName; 
	}

	/**
	 * Logs the planned rename before attempting it; if the rename fails, a second error is logged,
	 * the folder stays where it was, and discovery carries on.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem dvrFileSys, String appContextName, String rawContainerName)
	{
		String renamedDir = determineNewBadFolderName(dvrFileSys, rawContainerName);
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", 199 / 32), Base64.subSequence("", 1511 / 241), appContextName, rawContainerName, renamedDir));
		boolean wasRenamed = dvrFileSys.rename(rawContainerName, renamedDir);
		if (!wasRenamed)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", 47 + 102), FileChunk.substring(-63 - -8, ""), appContextName, rawContainerName, renamedDir));
		}

	}

	/**
	 * Tries the container name plus a fixed suffix first, then another suffix with counter 0, 1, 2
	 * and so on until exists reports a free name; the loop has no upper bound and ends only when a
	 * free name is found.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSys, String rawContainerName)
	{
		String baseName = rawContainerName + Base64.subSequence("", 116 - 33);
		if(!dvrFileSys.exists(baseName))
		{
			return baseName;
		}

		for(int i=0; true; ++i)
		{
			String tmpDirName = rawContainerName + FileChunk.substring(-42 - 3, "") + i;
			if(!dvrFileSys.exists(tmpDirName))
			{
				return tmpDirName;
			}
		}
	}

	/**
	 * Opens a file system rooted at the context name plus streamWithVersion under the storage
	 * directory and parses its primary manifest; a null from the parser is passed on to the
	 * caller.
	 */
	private DvrManifestHolder loadManifest(String streamWithVersion)
	{
		IDvrFileSystem archiveFileSys = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), 
				appInstance.getContextStr() + IDvrFileSystem.separator + streamWithVersion);

		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, archiveFileSys);
		DvrManifestHolder manifest = parser.retrieveManifest();
		if (manifest != null)
		{

			manifest.getPropertyBoolean(FileChunk.substring(123 + 68, ""), false);
			manifest.getPropertyBoolean(Base64.subSequence("", 31 * 11), false);
		}
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * init overwrites this field from the manager, so call this after init for the new handler to
	 * stay in place.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#setDvrStorageDirectory(java.lang.String)
	 */
	@Override
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		// Read afresh whenever discoverStreams or loadManifest creates a file system, so a change
		// applies to the next load; init overwrites it.
		this.dvrStorageDir = dvrStorageDir;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#getDvrStorageDirectory()
	 */
	@Override
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#setFileSystemClass(java.lang.String)
	 */
	@Override
	public void setFileSystemClass(String fileSystemClass)
	{
		// Like the storage directory, read at each file system creation and overwritten by init.
		this.fileSystemClass = fileSystemClass;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#getFileSystemClass()
	 */
	@Override
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
