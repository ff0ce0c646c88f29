/*
 * Builds a DVR chunk writer from a class name given at run time: it loads the class by reflection,
 * checks it implements IDvrChunkWriter, and initializes it with the application instance, stream,
 * file system and chunk name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

    /**
     * Returns null if the class cannot be loaded or instantiated, or is of the wrong type, and
     * logs the reason instead of throwing.
     */
    public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClassName, IDvrFileSystem fileSystem, String chunkName)
    {
    	IDvrChunkWriter dcw = null;
        try
        {
        	Object o = Class.forName(writerClassName).newInstance();
        	if (!(o instanceof IDvrChunkWriter))
            {
        		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(3, "")+writerClassName+Base64.subSequence("", 52));
                o = null;
            }
        	
        	// A wrong-type object was set to null above, so this cast cannot throw.
        	dcw = (IDvrChunkWriter)o;
        	if (dcw != null)
        	{
        		// Unlike the reader factory, no I/O performance trackers are attached here.
        		dcw.init(appInstance, stream, fileSystem, chunkName);
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(92, "")+e.toString());
        	e.printStackTrace();
        }

        return dcw;
    }

  }
