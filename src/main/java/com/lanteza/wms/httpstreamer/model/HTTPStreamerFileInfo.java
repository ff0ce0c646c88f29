package com.lanteza.wms.httpstreamer.model;

/**
 * The file behind an HTTP streaming session: its name, size in bytes and length in seconds.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The extension of the file: the stream name prefix (as in ext:name) or else the part after the last dot.
	 */
	public String getFileExt()
	{
		if (fileName == null)
			return null;

		int colon = fileName.indexOf(':');
		// colon > 0 means a leading colon is not a prefix. "mp4:sample.mp4" gives "mp4".
		if (colon > 0)
			return fileName.substring(0, colon);

		// A dot before the last separator is in a folder name: "a.b/file" gives "" rather than
		// "b/file".
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		return dot > slash ? fileName.substring(dot + 1) : "";
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
