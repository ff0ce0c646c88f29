/*
 * Maps a stream to a File for reading or writing. A name, extension or directory passed in wins
 * over the stream's own name and extension and over the application instance's stream storage
 * path. Both directions resolve the same path; only the write side creates missing parent
 * directories.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/**
 * MediaStreamFileMapperBase: the default stream to file mapping: the stream name with its
 * extension, under the application instance's stream storage path (or the given directory).
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, null, null, null);
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String streamStorageDir)
	{
		return streamToFile(stream, name, ext, streamStorageDir);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, null, null, null);
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String streamStorageDir)
	{
		// The result of mkdirs is not checked, so a directory that cannot be made only shows up
		// when the file is opened.
		File file = streamToFile(stream, name, ext, streamStorageDir);
		if (file != null)
		{
			File dir = file.getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
		}
		return file;
	}

	protected File streamToFile(IMediaStream stream, String name, String ext, String streamStorageDir)
	{
		if (name == null)
			name = stream == null ? null : stream.getName();
		// With no name from either source there is no file: null comes back, so callers must check
		// for it.
		if (name == null || name.length() == 0)
			return null;
		if (ext == null)
			ext = stream == null ? null : stream.getExt();

		String dir = streamStorageDir;
		if ((dir == null || dir.length() == 0) && stream != null && stream.getStreams() != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
				dir = appInstance.getStreamStoragePath();
		}

		String fileName = name;
		// The extension is added unless the name already ends with it, ignoring case. For example,
		// "clip.MP4" with ext "mp4" stays as it is, and "clip" becomes "clip.mp4".
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;

		// With no directory at all, the File is relative to the process's working directory.
		return (dir == null || dir.length() == 0) ? new File(fileName) : new File(dir, fileName);
	}
}
