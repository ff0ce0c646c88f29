/*
 * Declares the storage beneath DVR recordings: a base path holding a stream container. It offers
 * operations to create, delete, move, list and test containers and the files in them, and reports
 * absolute paths and sizes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * The separator for names inside the DVR file system is fixed at "/" whatever the host
	 * system's separator is.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newContainer);
	public boolean delete(String filename);
	public boolean delete(String parentName, String filename);
	public String[] listContainerArtifacts(String parentDirectory);
	public String[] listContainers();
	public boolean createContainer(String name);
	public boolean rename(String oldName, String newName);
	public boolean exists(String filename);
	public boolean exists(String parentName, String filename);
	public boolean doesStreamContainerExist(String streamContainerName);
	public String getAbsolutePath(String name);
	public String getBasePath();
	public long getSize(String path);
}
