/*
 * Contract for the index of one fragment-streamed stream: init binds it to an application context,
 * a session, a stream and a play window, indexFile builds its fragment list, and it then serves
 * the playlist string and ABST data and hands out the chunk for a bitrate and chunk number, while
 * its stream names and bitrates are listed for multi-bitrate use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String contextStr, String streamExt, String streamName, long playStart, long playDuration);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	public String getPlaylistStr();

	public byte[] getABSTData(String queryString);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkNumber);

	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();

	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public IApplicationInstance getAppInstance();

	public IMediaStream getStream();

	public String getStreamName();

	public String getStreamExt();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
}
