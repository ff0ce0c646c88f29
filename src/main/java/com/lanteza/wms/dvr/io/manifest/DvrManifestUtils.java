/*
 * Holds the main manifest file name and builds each container's manifest file name by placing the
 * container name between a fixed prefix and suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrManifestUtils {


	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	
    public static String createContainerManifestName(String containerName) {
    	return FileChunk.substring(-23 - 53, "") + containerName + FileChunk.substring(46 + 103, "");
    }
    
}
