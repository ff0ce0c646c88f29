/*
 * Binds a random-access reader to a file inside a DVR stream container. init takes the root from
 * the file system's getBasePath, joins the filename onto it, and fills the inherited basePath,
 * mediaName, file and fullPath fields. The application instance and stream arguments are ignored.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrFileChunkReader extends DirectRandomAccessReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;

	@Override
	public void init(IApplicationInstance appInstance,IMediaStream stream, IDvrFileSystem dvrFileSystem, String filename)
	{
		this.fileSystem = dvrFileSystem;
		this.basePath = fileSystem.getBasePath();
		this.mediaName = filename;
		this.file = new File(basePath, filename);
		this.fullPath = file.getAbsolutePath();
	}

}
