package com.lanteza.util;

import java.io.File;

/**
 * @class IFileProcess
 * Called for each file and folder that FileUtils.traverseDirectory walks over.
 */
public interface IFileProcess
{
	/**
	 * Called for folders as well as files, so check isDirectory where only files matter.
	 */
	public void onFile(File file);
}
