package com.lanteza.wms.stream.live;

/**
 * LivePlayerSwitch: a pending switch of a live player to another stream: the player looks
 * for a key frame of the new stream (switchVideoKeyFrameSeq) and switches once the old
 * stream has reached its timecode (switchTimecodeTarget).
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String altName = null;
	private int playerTransition = 0;

	/**
	 * A value of -1 in the fields below means the field is not set yet.
	 */
	public long lastSeq = -1;
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;
	/**
	 * This stays false until the old stream's timecode target has been reached.
	 */
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String altName, int playerTransition)
	{
		this.name = name;
		this.altName = altName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}


	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
