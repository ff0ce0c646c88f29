package com.lanteza.wms.stream;

/**
 * IMediaStreamTimecodeControl: a stream whose timecodes can be reset (a new source starts).
 */
public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
