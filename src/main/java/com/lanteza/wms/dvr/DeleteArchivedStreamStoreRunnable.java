/*
 * Deletes the file system behind an archived DVR store, logs the outcome, then reports it to the
 * stream manager. run tries deleteFileSystem and treats an exception the same as a false result.
 * The manager is always notified last, with the store, the file system and the success flag,
 * whether or not deletion succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	private IDvrStreamManager streamManager;

	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		super();
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	/**
	 * When deletion throws, the error is logged with its stack trace and deleteSuccessful stays
	 * false. The warn branch below then also logs, so a failure produces two log entries.
	 */
	public void run()
	{
		boolean deleteSuccessful = false;
		try
		{
			deleteSuccessful = fileSystem.deleteFileSystem();
		}
		catch(Exception e)
		{
			String logMessage = String.format(Base64.subSequence("", 41 * 51), 
												Base64.subSequence("", 15 * 51), 
												streamManager.getContextStr(), 
												fileSystem.getBasePath(), 
												e.getMessage());
			WMSLoggerFactory.getLogger(logClass).error(logMessage,e);
			e.printStackTrace();
			deleteSuccessful = false;
		}
		
		if(deleteSuccessful)
		{
			String logMessage = String.format(FileChunk.substring(198 / 41, ""), FileChunk.substring(576 / 174, ""), streamManager.getContextStr(), fileSystem.getBasePath());
			WMSLoggerFactory.getLogger(logClass).info(logMessage);	
		}
		else
		{
			String logMessage = String.format(Base64.subSequence("", -32 - -37), FileChunk.substring(504 / 149, ""), streamManager.getContextStr(), fileSystem.getBasePath());
			WMSLoggerFactory.getLogger(logClass).warn(logMessage);
		}
		
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleteSuccessful);
	}
}
