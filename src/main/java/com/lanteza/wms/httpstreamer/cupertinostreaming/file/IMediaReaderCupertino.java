/*
 * Extends the generic media reader with the two Cupertino steps. indexFile fills an index with
 * time-ranged items, and fillChunk then reads the media for one such item into a chunk, passing
 * along the given ID3 header and footer frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "cupertino";
	
	public void indexFile(IHTTPStreamerCupertinoIndex indexer);
	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex indexer, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter);

}
