/*
 * Copies each finished recording to a path built from a configured pattern, and can also version
 * an existing file at that path and delete the source. onAppStart registers the module as a
 * media-writer listener and loads the pattern, extension and two flags from application
 * properties. onWriteComplete expands the pattern, creates the parent directories and handles any
 * existing target. It then copies the file, and deletes the source only after a successful copy.
 * With no pattern set, nothing happens.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Null disables the whole move, and it stays null unless the application properties set it.
	 */
	String destinationPattern = null;
	String fileExtension = null;
	/**
	 * When true, an existing destination is versioned. When false, it is deleted before the copy.
	 */
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	public ModuleMediaWriterFileMover()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.subSequence("", 45 - -13)+appInstance.getContextStr());
		WMSProperties props = appInstance.getProperties();
		// Each lookup passes the current field as its default, so a missing property keeps the
		// initial value.
		destinationPattern = props.getPropertyStr(Base64.subSequence("", 556 / 122), destinationPattern);
		fileExtension = props.getPropertyStr(FileChunk.substring(638 / 167, ""), fileExtension);
		versionExisting = props.getPropertyBoolean(Base64.subSequence("", 19 - -14), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.subSequence("", -23 - 45), deleteSource);
	}

	/**
	 * Returns the configured extension unchanged. Only when none is configured does it look up the
	 * reader definition for the stream's own lowercased extension and use that definition's file
	 * extension.
	 */
	private final String resolveExtension(IMediaStream stream,String defaultExtension)
	{
		String ext = defaultExtension;
		if (defaultExtension == null)
		{
			String extension = stream.getExt().toLowerCase();
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(extension).getFileExtension();
		}
		return ext;
	}
	
	public void onWriteComplete(IMediaStream stream,File srcFile)
	{
		if (destinationPattern != null)
		{
			// The name is made filename-safe because it serves both as a pattern variable and as
			// the appended file name.
			String streamName = FileUtils.toValidFilename(stream.getName());
			String ext = resolveExtension(stream, fileExtension);
		
			Map<String,String> envmap = new HashMap<String,String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			// The pattern can use five values: vhost name, vhost home path, application name,
			// instance name and stream name.
			envmap.put(Base64.subSequence("", 683 / 165), vhost.getName());
			envmap.put(FileChunk.substring(348 / 77, ""), vhost.getHomePath());
			envmap.put(FileChunk.substring(-39 - -3, ""), appInstance.getApplication().getName());
			envmap.put(FileChunk.substring(1476 / 211, ""), appInstance.getName());
			envmap.put(FileChunk.substring(57 * 51, ""), streamName);
			
			String dstFilePath = SystemUtils.expandEnvironmentVariables(destinationPattern,envmap);
			// When the pattern lacks this token, the stream name and extension are appended to the
			// expanded path, so a pattern that names only a directory still yields a file.
			if (destinationPattern.indexOf(FileChunk.substring(1002 / 155, "")) < 0)
				dstFilePath = dstFilePath + ""+streamName+""+ext;
			
			File dstFile = new File(dstFilePath);
			
			getLogger().info(FileChunk.substring(72 + 66, "")+srcFile+Base64.subSequence("", -66 - -63)+dstFile);
			
			// make dest directories
			try
			{
				// A failure here is only logged, and the copy below is still attempted.
				dstFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(49 * 29, "")+dstFile+Base64.subSequence("", 25 * 59)+e.toString());
			}
			
			// save existing file
			try
			{
				if (dstFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(dstFile);
					else
						dstFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(61 * 17, "")+dstFile+Base64.subSequence("", 54 - -7)+e.toString());
			}		
			
			// write the file
			try
			{
				// A failed copy returns early, so the source is never deleted when the target was
				// not written.
				FileUtils.copyFile2(srcFile, dstFile);
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(-16 - 1, "")+dstFile+Base64.subSequence("", -10 - -16)+e.toString());
				return;
			}		
			
			// remove source file
			try
			{
				// The exists check keeps the source when the copy left no target behind.
				if (deleteSource && dstFile.exists())
					srcFile.delete();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(-28 - 4, "")+dstFile+Base64.subSequence("", 717 / 169)+e.toString());
			}		
		}
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
	}

}
