/*
 * Declares a loader that is bound to a stream manager and loads archived recordings from a
 * configurable storage directory and file-system class.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager streamManager);
	public void loadArchivedRecordings();
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}
