/*
 * Adds per-stream mapping data to a resource; -1 means unset, and VerimatrixStreamToResourceMapper
 * fills only streamName, position, positionCount and streamIndex.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public 	String	streamName = null;	
	public	long	positionCount = -1;
	int				streamIndex = -1;
	int				flags = 0;
	int				mode = 0;
	int				rotateInterval = -1;
	int				liveChunks = 0;
	int				vodChunks = 0;
}
