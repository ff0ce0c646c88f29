/*
 * Writes a DvrChunk's bytes to storage through a chunk writer. The writer class name comes from
 * the stream store's properties, and the writer is built by DvrChunkWriterFactory. persistChunk
 * wraps the write and hands back the chunk it was given, whether or not the write succeeded.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
    /**
     * Opens the writer, writes the chunk's full byte array in one call and closes it; every
     * failure is logged, not thrown.
     */
    private static void writeChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
    {
    	try
    	{
	    	String appInstanceName = appInstance.getContextStr();
	
	    	String dcrClassProperty = FileChunk.substring(6, "");
	    	String dcrClass = dvrStore.getProperties().getPropertyStr(FileChunk.substring(-42, ""), dcrClassProperty);
	
	    	// A null stream is passed, so the writer is initialized with no stream.
	    	IDvrChunkWriter dcw = DvrChunkWriterFactory.createInstance(appInstance, null, dcrClass, dvrStore.getFileSystem(), chunkName);
	    	if (dcw == null)
	    	{
	    		WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.subSequence("", 2601), Base64.subSequence("", 1989), appInstanceName, dcrClass));
	    		return;
	    	}
	    	
	        dcw.open();
	        // A chunk whose bytes are null fails on the length access and lands in the logging
	        // catch below.
	        byte bytes[] = chunk.getBytes();
	        dcw.write(bytes, 0, bytes.length);
	        // Close failures are swallowed once the write call has returned.
	        try
	        {
		        dcw.close();
	        }
	        catch (Exception e)
	        {
	        	
	        }
	        dcw = null;
    	}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.subSequence("", 3), FileChunk.substring(130, ""), chunkName), e);
        	e.printStackTrace();
		}
    }

    /**
     * Returns the same chunk object unchanged, so callers cannot tell from the result whether the
     * write succeeded.
     */
    public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
    {
    	try
		{
    		writeChunk(dvrStore, appInstance, chunkName, chunk);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.subSequence("", -53), FileChunk.substring(1763, ""), chunkName), e);
        	e.printStackTrace();
		}

        return chunk;
    }
}
