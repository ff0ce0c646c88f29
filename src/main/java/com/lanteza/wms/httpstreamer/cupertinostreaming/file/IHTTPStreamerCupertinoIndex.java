/*
 * Declares the contract for a per-stream index used in Cupertino HTTP streaming. An implementation
 * is set up by init with the application context, session, stream name, extension and a start
 * timecode and duration. indexFile then fills it with items that addIndexItem appends and
 * getIndexItem returns. getChunk and fillChunk turn those items into packetizer chunks, and
 * getPlaylistStr renders the playlist. The MP3 reader below calls the setters here to publish
 * stream mode, codec, bitrate and duration while indexing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public String getPlaylistStr(boolean isAudioOnly);

	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String streamName, String extension, String extKey, long startTimecode, long duration);
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	
	public void close();
	
	public void open();

	/**
	 * MediaReaderMP3Cupertino.indexFile adds one item per chunk in ascending start-timecode order
	 * and numbers them from 1 itself; it ignores the returned int.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	public int getIndexCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int indexItemNum);

	public String getTitleStr();
	
	public void setTitleStr(String value);

	public boolean isDoEncryption();
	
	public String getEncURL();
	
	public CupertinoEncInfo getEncInfo();

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean isAudioFilename);
	
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioFilename);
	
	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public List<String> getStreamNames();
	
	public List<String> getStreamNamesRaw();
	
	public int getStreamMode();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();

	public void setAudioCodec(int audioCodec);
	
	public int getID3Bitrate(boolean isAudioOnly);

	/**
	 * When this returns non-null, the MP3 reader puts the file's chosen attached picture into
	 * these header frames.
	 */
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	
	public String getCodecsStr();
	public String getCodecsAudioStr();

	public String getResolutionStr();

	/**
	 * In seconds: the MP3 reader sets it to its millisecond duration divided by 1000.
	 */
	public double getDuration();
	public void setDuration(double duration);

	public WMSProperties getProperties();

	/**
	 * Play start and duration are milliseconds in the MP3 reader; a play duration of zero or less
	 * there means the range runs to the end of the file.
	 */
	public long getPlayStart();
	public void setPlayStart(long playStart);

	public long getPlayDuration();
	public void setPlayDuration(long playDuration);

}
