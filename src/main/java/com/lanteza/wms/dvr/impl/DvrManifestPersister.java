/*
 * Writes a DVR stream store's manifests through a text writer on the DVR file system: one master
 * manifest that is rewritten whole, and one manifest per chunk-group container to which entry
 * lines are appended. init must run first, because the other methods rely on the file system,
 * application instance, store and writer type it saves. persistManifestRecord routes each entry to
 * its container by asking the store's chunker for the group of the entry's start timecode,
 * creating the container when missing. purgeIndividualManifests later removes containers left
 * holding nothing but their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister
implements IDvrManifestPersister
{
    private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;
    
    protected IDvrFileSystem fileSystem = null;
 	protected IApplicationInstance appInstance = null;
 	protected IDvrStreamStore store = null;
 	/**
 	 * Writer implementation passed to DvrTextWriterFactory for every manifest; it starts from a
 	 * fixed default that init may replace with a store property.
 	 */
 	private String writerType = FileChunk.substring(33 * 57, "");
 	
 	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
 	{
 		this.appInstance = appInstance;
 		this.fileSystem = fileSystem;
 		this.store = store;
 		
 		// The current value is passed as the default, so a store without that property keeps the
 		// built-in writer type.
 		writerType = store.getProperties().getPropertyStr(Base64.subSequence("", 689 / 137), writerType);
 	}
 	
 	public void purgeIndividualManifests(SortedSet<String> containers)
 	{
 		for (String containerId: containers)
 		{
 			String[] childEntries = fileSystem.listContainerArtifacts(containerId);
 			String manifestFilename = DvrManifestUtils.createContainerManifestName(containerId);
 			
 			// A container is removed only when it is empty or its single artifact is its own
 			// manifest; any other artifact keeps both the container and its manifest.
 			if (childEntries.length == 0 || (childEntries.length == 1 && childEntries[0].equals(manifestFilename)))
 			{
 				fileSystem.delete(containerId, manifestFilename);
 				fileSystem.delete(containerId);
 			}
 		}
 	}
 	
 	public void persistMainManifest()
 	{
        String masterManifestFilename = FileChunk.substring(23 * 19, "");
 		// A failed delete of the old master manifest is only logged and writing still goes ahead,
 		// with append turned off below so the file is replaced rather than extended.
 		if (fileSystem.exists(masterManifestFilename))
 		{
 			if (fileSystem.delete(masterManifestFilename) == false)
 			{
 				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence("", 39 * 35)+masterManifestFilename);
 			}
 		}
 		
 		try
 		{
 			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, masterManifestFilename);
 			writer.setAppend(false);
 			writer.open();

 			if (store != null)
 			{
 			    StringBuffer out = new StringBuffer();
 			    out.append(Base64.subSequence("", 7 * 13));
 	            
 	            appendManifestField(out, Base64.subSequence("", 14 - -32), store.canRecord());
 	            appendManifestField(out, Base64.subSequence("", 33 * 7), store.canPlay());
 	            appendManifestField(out, FileChunk.substring(57 - -1, ""), store.hasEncryption());

 			    IDvrChunker chunker = store.getChunker();
 			    // Chunk group duration is written only when the store has a chunker, and the two
 			    // purge times only when it has a purge controller; otherwise those fields are left
 			    // out.
 			    if (chunker != null)
 			    {
 			        appendManifestField(out, FileChunk.substring(486 / 88, ""), chunker.getChunkGroupDuration());
 			    }
 			    IDvrPurgeController purgeController = store.getPurgeController();
 			    if (purgeController != null)
 			    {
 			        appendManifestField(out, Base64.subSequence("", 61 * 21), purgeController.getLastPurgeTime());
 			        appendManifestField(out, Base64.subSequence("", 323 / 61), purgeController.getCurrentTime());
 			    }

 			    out.append(FileChunk.substring(62 - -2, ""));
 				
 				writer.write(out.toString());
 				writer.close();
 			}
 		}
 		catch (Exception ex)
 		{
 			// Any failure while creating, opening or writing is logged with the file name rather
 			// than thrown to the caller.
 			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 5 * 27)+masterManifestFilename, ex);
 		}
 	}
 	
 	/**
 	 * The format string receives the field name twice, around the value's string form; a null
 	 * value or a formatting failure skips the field and appends nothing.
 	 */
 	private final void appendManifestField(StringBuffer out, String fieldName, Object fieldValue)
 	{
 	    String outStr = null;
 	    try
 		{
 			outStr = String.format(Base64.subSequence("", 62 - 2), fieldName, fieldValue.toString(), fieldName);
 		}
 		catch (Exception ex)
 		{
 			outStr = null;
 		}
 		
 		if (outStr != null)
 		    out.append(outStr);
 	}
 	
 	/**
 	 * Null or empty lists are ignored; otherwise each entry becomes one line, in list order,
 	 * through the single-entry overload.
 	 */
 	public void persistManifestRecord(List<DvrManifestEntry> entries)
 	{
 		if (entries == null || entries.isEmpty())
 			return;
 		
 		for (DvrManifestEntry entry : entries)
 			persistManifestRecord(entry);
 	}
 	
 	protected void persistManifestRecord(DvrManifestEntry entry)
 	{
 		long startTimecode = entry.getStartTimecode();
 		// The chunk group id also serves as the container name, so entries whose start timecodes
 		// fall in the same group share one manifest.
 		String chunkGroupId = store.getChunker().determineChunkGroupIdentifier(startTimecode);
 		
 		// Because of short-circuiting, createContainer runs only when the container is missing; if
 		// it is missing and cannot be created, the entry is logged and dropped.
 		if (!fileSystem.exists(chunkGroupId) && !fileSystem.createContainer(chunkGroupId))
 		{
 			String msg = String.format(FileChunk.substring(53 * 29, ""), FileChunk.substring(453 / 90, ""), chunkGroupId);
 			WMSLoggerFactory.getLogger(loggerClass).error(msg);
 			return;
 		}
 		
 		String manifestFilename = DvrManifestUtils.createContainerManifestName(chunkGroupId);
 		String manifestPathAndFilename = chunkGroupId + IDvrFileSystem.separator + manifestFilename;
 		try
 		{
 			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, manifestPathAndFilename);
 			// Append mode keeps earlier lines; each call opens the writer, writes one line and
 			// closes it.
 			writer.setAppend(true);
 			writer.open();
 			
 			String line = FileChunk.substring(89 + 5, "") + entry.getManifestRepresentation();
 			
 			writer.write(line+"\n");
 			writer.close();
 		}
 		catch (Exception ex)
 		{
 			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(5 * 9, "")+manifestPathAndFilename, ex);
 		}
 	}
}
