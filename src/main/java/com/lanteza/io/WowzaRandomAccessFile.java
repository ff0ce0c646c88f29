package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * @class WowzaRandomAccessFile
 * The server's random access file. It takes the modes java.io.RandomAccessFile takes
 * ("r", "rw", "rws", "rwd"); any other mode opens the file for reading and writing, or for
 * reading only when the file is there and may not be written.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		// toFileMode is static because it has to run before the super constructor call.
		super(file, toFileMode(file, mode));
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		this(new File(name), mode);
	}

	public static String toFileMode(File file, String mode)
	{
		if ("r".equals(mode) || "rw".equals(mode) || "rws".equals(mode) || "rwd".equals(mode))
			return mode;
		// A file that exists but may not be written falls back to "r" so the open does not fail. A
		// missing file gets "rw", which creates it.
		if (file != null && file.exists() && !file.canWrite())
			return "r";
		return "rw";
	}
}
