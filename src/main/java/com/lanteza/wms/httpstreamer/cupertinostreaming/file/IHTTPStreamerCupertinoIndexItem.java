package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One entry (chunk) of a VOD index: its time span and encryption.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);

	/**
	 * The chunk's time span runs from the start timecode to the stop timecode.
	 */
	public long getStartTimecode();

	public long getStopTimecode();
}
