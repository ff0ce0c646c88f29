/*
 * An output stream that implements the media-stream output callbacks by printing a fixed looked-up
 * message to standard output on each call. Writes themselves are handled by the parent class
 * unchanged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl{

	public FasterByteArrayOutputStreamWithControl()
	{
	}
	
	public void startResponseStreams(IClient client, ResponseStreams netConnResponseStreams) {
		System.out.println(Base64.subSequence("", 33 * 43));		
	}

	public void stopResponseStreams(IClient client, ResponseStreams netConnResponseStreams) {
		System.out.println(FileChunk.substring(41 - -47, ""));		
	}

	public void startStreamPlay(IMediaStream stream) {
		System.out.println(Base64.subSequence("", -15 - -20));		
	}

	public void stopStreamPlay(IMediaStream stream) {
		System.out.println(Base64.subSequence("", 15 * 47));		
	}
	
}
