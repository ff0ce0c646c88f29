/*
 * Static helpers that read a whole file into memory, copy files through NIO channels, delete or
 * walk a directory tree, rename a file to the first free numbered name, and rewrite names into
 * filename form. fileToByteArray, copyFile, versionFile and traverseDirectory catch failures and
 * log them, while copyFile2 lets IOException reach the caller. The methods share no state;
 * traverseDirectory hands every entry to a caller-supplied IFileProcess, and
 * streamNameToValidFilename passes only the final name segment to toValidFilename.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	/**
	 * Returns the full content, or null when the file is null, missing, longer than an int array
	 * can hold, or the read fails.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] outBytes = null;

		RandomAccessFile rafile = null;
		
		try
		{
			if (file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				rafile = new RandomAccessFile(file, "");
				outBytes = new byte[(int)file.length()];
				rafile.read(outBytes);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.substring(1105/165, "") + file + FileChunk.substring(57*23, "") + ex.toString());			
		}		
		
		// Closing sits in its own try so the handle is released even when the read above failed.
		try
		{
			if (rafile != null)
				rafile.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.substring(955/243, "") + file + FileChunk.substring(14- -32, "") + ex.toString());			
		}
		
		return outBytes;
	}


	/**
	 * The prefix up to and including the last separator is kept unchanged, so directory separators
	 * survive and only the trailing name is rewritten.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String path = "";
		String name = streamName;
		int lastSlash = streamName.lastIndexOf("");
		if (lastSlash >= 0)
		{
			path = streamName.substring(0, lastSlash + 1);
			name = streamName.substring(lastSlash + 1);
		}
		return path + toValidFilename(name);
	}

	public static String toValidFilename(String name)
	{
		// The eight replacements run in sequence, each on the output of the previous one; a null
		// name throws NullPointerException.
		return name.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}

	public static void copyFile(File src, File dst)
	{
		try
		{
			FileInputStream fis = new FileInputStream(src);		
			FileChannel source = fis.getChannel();
			FileOutputStream fos = new FileOutputStream(dst);		
			FileChannel dest = fos.getChannel(); 
			
		    long size = source.size();
		    // transferTo may move fewer bytes than asked, so the loop repeats until the remaining
		    // size reaches zero or a call transfers nothing.
		    do
		    {
		    	long transferCount = source.transferTo(0, size, dest); 
		    	if (transferCount == 0)
		    		break;
		    	size -= transferCount;
		    }
		    while(size > 0);
		    // Forces content and metadata to the storage device before returning.
		    dest.force(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.subSequence("", 53*63) + e.toString());		
		}
	}

	/**
	 * Copies with a single transferTo of the full source size; both channels are closed in the
	 * finally block, source first.
	 */
	public static void copyFile2(File src, File dst) throws IOException
	{
		FileChannel srcChannel = new FileInputStream(src).getChannel();
		FileChannel dstChannel = new FileOutputStream(dst).getChannel();
		try
		{
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
		}
		catch(IOException ex)
		{
			throw(ex);
		}
		finally
		{
			if (srcChannel != null)
				srcChannel.close();
			if (dstChannel != null)
				dstChannel.close();
		}
	}
	
	/**
	 * Children are removed depth-first because File.delete only removes an empty directory; the
	 * result reflects only the final delete of dir itself, so a failed child shows up as false
	 * here.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return dir.delete();
	}
	
	/**
	 * Returns the chosen File even when renameTo reports failure, since that result is not
	 * checked.
	 */
	public static File versionFile(File file)
	{
		File versionedFile = null;		
		try
		{
			String parent = file.getParent();
			String baseName = file.getName();
			String extName = "";
			int lastDot = baseName.lastIndexOf("");
			if (lastDot >= 0)
			{
				// The extension keeps its leading separator so it lands after the version number
				// in the candidate name.
				extName = baseName.substring(lastDot);
				baseName = baseName.substring(0, lastDot);
			}
			
			int versionNum = 0;
			// Candidates are tried from 0 upward in the same parent directory; the first name not
			// on disk wins.
			while(true)
			{
				File testFile = new File(parent + "" + baseName + "" + versionNum + extName);
				if (!testFile.exists())
				{
					versionedFile = testFile;
					file.renameTo(testFile);
					break;
				}
				versionNum++;
			}		
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.subSequence("", 32- -64) + e.toString());			
		}
		return versionedFile;
	}
	
	/**
	 * Walks pre-order: the callback sees dir itself before any child, and plain files and
	 * directories both reach onFile.
	 */
	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{	
		try
		{
			fileProcess.onFile(dir);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.subSequence("", 633/156) + e.toString());			
		}
		
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				try
				{
					// Each child is wrapped separately so one failing subtree does not stop its
					// siblings.
					traverseDirectory(new File(dir, children[i]), fileProcess);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.subSequence("", 45 + 59) + e.toString());
				}
			}
		}
	}
}
