package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

/**
 * A VOD index of the fragment format: the manifest of a file (or of a SMIL playlist of files)
 * and its fragments by track type (8 audio, 9 video), bitrate and start time (100ns units).
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String baseStreamName, long playStart, long playDuration);

	public void open();

	public void indexFile();

	public void close();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	/**
	 * streamType is 8 for audio or 9 for video. streamIndex picks the bitrate entry. The timecode
	 * must be the exact start of a fragment, in 100ns units.
	 */
	public RTPPacketFragmentList getFragment(int streamType, int streamIndex, long timecode, boolean waitForData);

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
}
