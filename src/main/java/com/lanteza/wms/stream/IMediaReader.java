/*
 * Declares the contract of a VOD file reader. MediaReaderFactory sets the definition item and the
 * merged properties on a new reader before handing it out, and a player then drives it through
 * init, open, seek and packet writing until close. The packet writing calls take the caller's
 * cursor, write control, results holder, stats array and fast play settings, so part of the read
 * state is held outside the reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

/**
 * IMediaReader: reads a media file (MP4, MP3, FLV ...) for VOD play; made by MediaReaderFactory
 * from the vhost's media reader list by file extension.
 */
public interface IMediaReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	/**
	 * Takes the owning application instance and stream along with the base path and media name;
	 * open takes the path and name again.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	public void rewind();
	public void startPlayback();
	/**
	 * The seek mode is a plain int; the outcome comes back as a PlaylistSeekResult.
	 */
	public PlaylistSeekResult seek(long timecode, int seekMode);
	/**
	 * A position taken here can later be passed to setStreamPosition;
	 * IMediaReaderStreamPosition.isValid tells whether it can still be used.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition position);
	/**
	 * Writes straight to an output stream, using the audio, video and data chunk objects;
	 * dropFrames is passed in by the caller.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames);
	/**
	 * Collects AMFPacket objects into the given list instead of writing to a stream.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings);
	/**
	 * Takes the same arguments as the stream form of writePackets.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames);
	public int sendZeroLengthPacket(int type, int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream outStream, AMFObj chunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames);
}
