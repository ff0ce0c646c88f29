package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

/**
 * IMediaCasterDataReceiver: takes the raw bytes a media caster's session receives.
 */
public interface IMediaCasterDataReceiver
{
	/**
	 * Takes one chunk of bytes read by a media caster session.
	 */
	public void onData(ByteBuffer data);
}
