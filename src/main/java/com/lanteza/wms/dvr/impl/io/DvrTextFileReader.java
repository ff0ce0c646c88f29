/*
 * Reads DVR text files relative to the stream container directory. super.init receives the file
 * system's getBasePath as the root. Afterwards file and fullPath are rebuilt from the inherited
 * basePath field and the filename, and the file system is stored in fileSystem.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrTextFileReader extends DirectTextFileReader implements IDvrTextReader
{
	private static final Class<DvrTextFileWriter> clazz = DvrTextFileWriter.class;
	protected IDvrFileSystem fileSystem;

	@Override
	public void init(IApplicationInstance appInstance,IMediaStream stream, IDvrFileSystem dvrFileSystem, String filename)
	{
		super.init(appInstance, stream, dvrFileSystem.getBasePath(), filename);
		this.fileSystem = dvrFileSystem;
		this.file = new File(basePath, filename);
		this.fullPath = file.getAbsolutePath();
	}

}
