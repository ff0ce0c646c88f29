package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * VOD index of one MP4 file: the file's video track and its audio track as two entries.
 */
public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void open()
	{
		// The same file is indexed twice, as one video entry and one audio entry, both under the
		// stream name.
		addVideoEntry(streamName, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, playStart, playDuration));
		addAudioEntry(streamName, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, playStart, playDuration));
	}
}
