/*
 * Creates a DVR manifest persister from a class name. It loads the class by reflection, checks it
 * implements IDvrManifestPersister, and initializes it with the application instance, file system
 * and stream store.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
    /**
     * Returns null on load or instantiation failure or a type mismatch, with the cause logged
     * rather than thrown.
     */
    public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String writerClassName, IDvrFileSystem fileSystem, IDvrStreamStore dvrStore)
    {
    	IDvrManifestPersister dmw = null;
        try
        {
        	Object o = Class.forName(writerClassName).newInstance();
        	if (!(o instanceof IDvrManifestPersister))
            {
        		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(15, "")+writerClassName+Base64.subSequence("", 82+100));
                o = null;
            }
        	
        	dmw = (IDvrManifestPersister)o;
        	if (dmw != null)
        	{
        		// Unlike the chunk factories, this takes no stream or chunk name; the persister
        		// gets the whole store.
        		dmw.init(appInstance, fileSystem, dvrStore);
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(6, "")+e.toString());
        	e.printStackTrace();
        }

        return dmw;
    }
}
