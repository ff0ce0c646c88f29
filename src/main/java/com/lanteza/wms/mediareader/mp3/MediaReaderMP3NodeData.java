package com.lanteza.wms.mediareader.mp3;

/**
 * Data a playlist node keeps with the MP3 reader that plays it (held by MediaReaderMP3).
 */
public class MediaReaderMP3NodeData
{
	/**
	 * Holds no fields, so every instance carries the same (empty) data.
	 */
	public MediaReaderMP3NodeData()
	{
	}
}
