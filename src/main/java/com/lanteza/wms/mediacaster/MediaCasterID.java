package com.lanteza.wms.mediacaster;

/**
 * MediaCasterID: the vhost's counter of media caster ids (the caller synchronizes on it).
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public int incMediaCasterID()
	{
		// Post-increment: the first id handed out is startID itself.
		return mediaCasterID++;
	}
}
