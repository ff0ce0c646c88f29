/*
 * Audio packetizer base whose only change to RTPPacketizerBase is its own baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = Base64.subSequence("&=-", 59 - -44);
	}
}
