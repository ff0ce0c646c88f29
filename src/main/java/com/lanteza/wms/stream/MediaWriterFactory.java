/*
 * Builds a media writer by name. It looks up the writer's definition in the given list,
 * instantiates the configured class reflectively, and attaches the definition and the owning
 * stream. It returns null and logs when the lookup or construction fails.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList enginelist, String writername, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		
		try
		{
			// The lookup key is lower-cased; a null writername throws here, and the exception is
			// caught below, so the method returns null.
			MediaWriterItem engineitem = enginelist.getMediaWriterDef(writername.toLowerCase());
			if (engineitem != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(engineitem.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(engineitem);
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.substring(11 * 51, "")+writername);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.subSequence("", 656 / 104)+e.toString());
		}

		return mediaWriter;
	}
}
