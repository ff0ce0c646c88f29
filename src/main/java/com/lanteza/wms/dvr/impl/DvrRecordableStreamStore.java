package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

    private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;
	protected boolean storageSystemInitialized = false; 
	protected String streamContainer;

	
	public DvrRecordableStreamStore(IDvrStreamManager dvrMgr, String streamName)
	{
		super(dvrMgr, streamName);
		
		canRecord = true;	// recordable
		canPlay = true;		// by default	
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);

	}

	@Override
	public void init()
	{
		super.init();
	}
	
	// defer this initialization 
	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{			
			IApplicationInstance ai = super.dvrManager.getApplicationInstance();
			
			super.fileSystem = DvrFileSystemFactory.createInstance(ai, super.dvrManager.getDvrFileSystemClass(), 
					super.dvrManager.getDvrStorageDir(), streamContainer );
			super.manifestWriter = DvrManifestWriterFactory.createInstance(ai, super.manifestPersisterClass, 
					super.fileSystem, this);
			
			if (!super.fileSystem.doesFileSystemExist())
			{
				if (!super.fileSystem.createFileSystem())
				{		
					String msg = String.format(FileChunk.substring(29 * 29, ""), Base64.subSequence("", 43 * 49), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(logClass).error(msg);
				}
			}
			storageSystemInitialized= true;
		}
	}

	protected void initPurgeController()
	{
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
	
	// helper routine to generate the file system storage path for the stream
	protected String initStreamContainer(IApplicationInstance ai, String streamName) 
	{
		String s = normalizeStreamName(streamName);
		return ai.getContextStr() + IDvrFileSystem.separator + s;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry c)  
	{
		DvrChunk chunk = null;
		DvrChunkArtifact artifact = c.getDvrArtifact();
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());
		return chunk;
	}

	public void createManifest() 
	{    
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();			
	}
	
	protected void getUniqueContainerSet(SortedSet<String> set, Collection<DvrManifestEntry> c)
	{
		if (c == null) return;  // nothing to do
					
		for(DvrManifestEntry entry: c) {
			addUniqueContainer(set, entry);			
		}						
	}
		
	protected void addUniqueContainer(SortedSet<String> set, DvrManifestEntry entry)
	{
		if (entry != null)
		{
			if (entry instanceof DvrManifestChunkEntry)
			{
				DvrChunkArtifact artifact = ((DvrManifestChunkEntry) entry).getDvrArtifact();
				if (artifact != null)
					set.add(artifact.container);
			}
		}
	}

	/**
	 * Remove the chunk files for this collection of chunks
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> c) 
	{		
		if (c == null || c.isEmpty() || super.fileSystem == null) return; // short circuit, nothing to be deleted
		
		// create a sorted set of unique container paths eligible for purging
		SortedSet<String> sorted = new TreeSet<String>();

		// generate a set of unique containers to be purged
		getUniqueContainerSet(sorted, c);
				
		// remove the chunks from the file system
		//
		for(DvrManifestEntry entry: c) 
		{
			// be sure the entry is valid and if it is a chunk entry generate
			// the chunk artifact and remove the file
			if (entry  != null && entry instanceof DvrManifestChunkEntry) {				
				DvrChunkArtifact artifact = ((DvrManifestChunkEntry) entry).getDvrArtifact();				
				super.fileSystem.delete(artifact.getPath());				
			}					
		}
			
		// process each container to which a purged chunk belonged
		super.manifestWriter.purgeIndividualManifests(sorted);
	}
	
	/**
	 * for debugging/tracing
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 592 / 104), 
				FileChunk.substring(831 / 244, ""), super.streamName, super.properties);
	}

}
