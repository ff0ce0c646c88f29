/*
 * Groups a type number, a codec number and an IMediaCodecInfo object, and prints all three in that
 * order in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	public String toString()
	{
		return String.format(Base64.subSequence("", 764 / 161), type, codec, codecInfo);
	}

}
