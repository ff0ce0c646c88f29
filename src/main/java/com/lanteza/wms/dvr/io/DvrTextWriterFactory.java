/*
 * Creates a DVR text writer from a class name. It loads the class by reflection, checks it
 * implements IDvrTextWriter, and initializes it with the application instance, stream, file system
 * and chunk name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
    /**
     * Returns null when the class cannot be loaded or instantiated or is of the wrong type; the
     * cause is logged, not thrown.
     */
    public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClassName, IDvrFileSystem fileSystem, String chunkName)
    {
    	IDvrTextWriter dtw = null;
    	
        try
        {
        	Object o = Class.forName(writerClassName).newInstance();
        	if (!(o instanceof IDvrTextWriter))
            {
        		WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 30)+writerClassName+Base64.subSequence("", 84));
                o = null;
            }
        	
        	dtw = (IDvrTextWriter)o;
        	if (dtw != null)
        	{
        		// Arguments pass to init in the same order as this method's parameters, after the
        		// application instance.
        		dtw.init(appInstance, stream, fileSystem, chunkName);
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(18, "")+e.toString());
        	e.printStackTrace();
        }

        return dtw;
    }

}
