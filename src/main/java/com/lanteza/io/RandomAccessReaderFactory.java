package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A factory class for instantiating an IRandomAccessReader instance
 */
public class RandomAccessReaderFactory
{
	/**
	 * Creates an instance of a random access reader
	 *
	 * @param applicationInstance Application instance
	 * @param className Class of RandomAccessReader to create
	 * @param mediaName Media name (ex filename)
	 * @param readChunkSize Size for read buffer
	 * @param rootDir root directory
	 * @param stream Media stream, may be null
	 * @return An instance of a random access reader
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance applicationInstance, String className, String mediaName, String readChunkSize, String rootDir,IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		
		try
		{
			reader = (IRandomAccessReader)Class.forName(className).newInstance();
			if (reader != null)
			{
				reader.init(applicationInstance, stream, mediaName, readChunkSize, rootDir);
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream!=null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					
					IClient client = stream.getClient();
					if (client!=null)
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.subSequence("",35*41)+e.toString());
			e.printStackTrace();
		}
		
		return reader;
	}

}
