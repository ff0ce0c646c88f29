package com.lanteza.wms.media.mp3.model.idtags;

/**
 * An ID3v2 frame: a key for the frame map, its size with header and its bytes.
 */
public interface IID3V2Frame
{
	public String getMapIdStr();

	public int getSize();

	/**
	 * Writes the frame at pos; outputBuffer needs getSize bytes free from there.
	 */
	public int serialize(byte[] outputBuffer, int pos);
}
