/*
 * Builds a DVR chunk reader from a class name given at run time, starts it, and wires it to the
 * stream's I/O counters when it can. The class is loaded and instantiated by reflection,
 * type-checked against IDvrChunkReader, then initialized with the application instance, stream,
 * file system and chunk name. Failures are logged and leave a null result instead of throwing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
	
    /**
     * Returns null when the class cannot be loaded or instantiated, or does not implement
     * IDvrChunkReader, so callers must null-check the result.
     */
    public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String readerClassName, IDvrFileSystem fileSystem, String chunkName)
    {
    	IDvrChunkReader dcr = null;
        try
        {
        	Object o = Class.forName(readerClassName).newInstance();
        	// An object of the wrong type is discarded here so that the cast below sees null
        	// rather than throwing ClassCastException.
        	if (!(o instanceof IDvrChunkReader))
            {
        		WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 1127)+readerClassName+FileChunk.substring(1403, ""));
                o = null;
            }
        	
        	dcr = (IDvrChunkReader)o;
        	if (dcr != null)
        	{
        		// init runs before the performance trackers are attached, so the trackers are set
        		// on a reader that is already initialized.
        		dcr.init(appInstance, stream, fileSystem, chunkName);

        		// With a null stream, as DvrChunkReaderUtils passes, no tracker is attached even
        		// when the reader supports tracking.
        		if (dcr instanceof ITrackRandomAccessReaderPerformance && stream != null)
                {
        			((ITrackRandomAccessReaderPerformance)dcr).setStreamIOTracker(stream.getMediaIOPerformance());

        			// The client-level counter is optional: a stream without a client gets only
        			// the stream-level tracker.
        			IClient client = stream.getClient();
        			if (client != null)
                    {
        			    ((ITrackRandomAccessReaderPerformance)dcr).setClientIOTracker(client.getTotalIOPerformanceCounter());
                    }
                }
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(37, "")+e.toString());
        	e.printStackTrace();
        }

        return dcr;
    }
}
