package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * MediaReaderFactory: makes the media reader of a file extension from the vhost's media reader
 * list (the reader class is named in its MediaReaderItem), as MediaWriterFactory does for writers.
 */
public class MediaReaderFactory
{
	/**
	 * Builds a media reader for a reader name. The definition is looked up by the lower-cased name
	 * and its class is created by reflection. The reader then gets its definition and a merged
	 * copy of the properties, and the application instance is told that it was created.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList readerList, String readerName)
	{
		IMediaReader mediaReader = null;

		try
		{
			// A null name skips the lookup, and "MP4" is looked up as "mp4".
			MediaReaderItem readerItem = readerName == null ? null : readerList.getMediaReaderDef(readerName.toLowerCase());
			if (readerItem != null)
			{
				// The class needs a public no-argument constructor.
				mediaReader = (IMediaReader)Class.forName(readerItem.getBaseClass()).newInstance();

				WMSProperties props = new WMSProperties();
				// The definition's properties are copied first and the application instance's
				// media reader properties after them.
				WMSProperties.cloneProperties(readerItem.getProperties(), props);
				if (appInstance != null)
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

				mediaReader.setMediaReaderItem(readerItem);
				mediaReader.setProperties(props);

				// Only an ApplicationInstance is notified.
				if (appInstance instanceof ApplicationInstance)
					((ApplicationInstance)appInstance).notifyMediaReaderCreate(mediaReader);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: no media reader for: " + readerName);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and null is returned.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + e.toString());
		}

		return mediaReader;
	}
}
