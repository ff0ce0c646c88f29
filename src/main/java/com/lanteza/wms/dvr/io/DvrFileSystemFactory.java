/*
 * Creates the DVR file system implementation named by a class name. It loads the class by
 * reflection, checks it implements IDvrFileSystem, and initializes it with the application
 * instance plus the mapped file path and file list.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
    /**
     * Returns null when loading or instantiation fails or the type does not match; the error is
     * logged.
     */
    public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fsClassName, String mappedFilePath, String mappedFileList)
    {
    	IDvrFileSystem fs = null;
        try
        {
        	Object o = Class.forName(fsClassName).newInstance();
        	if (!(o instanceof IDvrFileSystem))
            {
        		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(174, "")+fsClassName+FileChunk.substring(6, ""));
        		o = null;
            }
        	
        	fs = (IDvrFileSystem)o;
        	if (fs != null)
        	{
        		// The mapped path and list go to init unchanged; the factory does not check them.
        		fs.init(appInstance, mappedFilePath, mappedFileList);
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(5, "")+e.toString());
        	e.printStackTrace();
        }

        return fs;
    }
}
