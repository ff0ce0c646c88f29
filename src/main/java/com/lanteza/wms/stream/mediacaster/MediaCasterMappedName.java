package com.lanteza.wms.stream.mediacaster;

/**
 * MediaCasterMappedName: a play request whose stream name has been mapped to the name of
 * the media caster stream, with the rest of the request as it came.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	/**
	 * Until set, start is 0, length -1 and transition 0.
	 */
	public double playLen = -1;
	public int playTransition = 0;
}
