/*
 * Creates a DVR text reader from a class name. It loads the class by reflection, checks it
 * implements IDvrTextReader, and initializes it with the application instance, stream, file system
 * and chunk name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;
	
    /**
     * The stream comes last in this signature but second in the init call. Returns null if loading
     * fails or the type does not match.
     */
    public static IDvrTextReader createInstance(IApplicationInstance appInstance, String readerClassName, IDvrFileSystem fileSystem, String chunkName, IMediaStream stream)
    {
    	IDvrTextReader dtr = null;
    	
        try
        {
        	Object o = Class.forName(readerClassName).newInstance();
        	if (!(o instanceof IDvrTextReader))
            {
        		WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 6)+readerClassName+FileChunk.substring(1715, ""));
                o = null;
            }

        	dtr = (IDvrTextReader)o;
        	if (dtr != null)
        	{
        		// init receives the stream before the file system, an order that differs from this
        		// method's parameter order.
        		dtr.init(appInstance, stream, fileSystem, chunkName);
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(6, "")+e.toString());
        	e.printStackTrace();
        }

        return dtr;
    }
}
