package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * MediaStreamFilePlay: the player of a stream that plays media files (VOD): each play
 * command puts a node in the stream's playlist (play types 1 and 3 start a new playlist,
 * 0 and 2 append) and a PlaylistPlayer sends the nodes one after another.
 */
public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * The same Playlist object is handed to the PlaylistPlayer in init, so nodes added by setName
	 * are seen by the player on its next pass.
	 */
	protected Playlist playlist = null;
	protected PlaylistPlayer playlistPlayer = null;
	protected boolean throttled = true;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.playlist = new Playlist();
		// The player needs the stream here because it locks on it and reads its properties in its
		// constructor.
		this.playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** true when the player sends no faster than the client plays (sends ahead by the buffer time only) */
	public boolean isThrottled()
	{
		return throttled;
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (playTransition == 1 || playTransition == 3)
			playlist.clear();
		// A negative start is stored as 0, so a node's start is never below zero.
		playlist.add(new PlaylistNode(name, ext, queryStr, (playStart > 0 ? playStart : 0), playLen, playTransition));
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The switch is only queued here; the player applies it at the start of its next play
		// pass.
		playlistPlayer.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public int play(OutputStream output, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return playlistPlayer.play(parent, output, audioObj, videoObj, dataObj, counters);
	}

	public boolean play()
	{
		return playlistPlayer.play();
	}

	public void shutdown()
	{
		playlistPlayer.shutdown();
	}

	public void reset(boolean force)
	{
		playlistPlayer.reset(force);
	}

	/** an unpublished live stream does not touch files being played */
	public void resetNoLookup()
	{
	}

	public void seek(int offset)
	{
		playlistPlayer.seek(offset);
	}

	public void pause(int type, long offset)
	{
		playlistPlayer.pause(type, offset);
	}

	public void pauseRaw(int type, long offset)
	{
		playlistPlayer.pauseRaw(type, offset);
	}

	public void setBufferTime(int bufferTime)
	{
		playlistPlayer.setBufferTime(bufferTime);
	}

	/** stops the item played and closes its reader; the stream may play again */
	public void close()
	{
		playlistPlayer.interruptPlay();
		playlistPlayer.reset(true);
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		playlistPlayer.switchPlay();
	}

	public double length()
	{
		return playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer.size();
	}

	public void updateLoggingValues()
	{
		playlistPlayer.updateLoggingValues();
	}
}
