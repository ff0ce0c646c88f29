/*
 * Holds a container name, an artifact name and an integer size, and getPath joins the two names
 * with the file-system separator.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String containerName, String artifactName, int artifactLength)
	{
		container = containerName;
		artifact = artifactName;
		size = artifactLength;
	}

	public String getPath()
	{
		// For container "c" and artifact "a" this returns "c", the separator, then "a"; null names
		// are concatenated as "null".
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 75 + 61), container, artifact, size);
	}
}
