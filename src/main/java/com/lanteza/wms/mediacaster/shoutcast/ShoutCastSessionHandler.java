/*
 * Sends one text request on a MINA session as soon as it opens, built from the path stored by
 * setPath and the peer's host address, after logging it and setting the session idle timeout.
 * setPath must therefore be called before the session opens, or the request carries an empty path.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	
	/**
	 * Starts empty rather than null so the request never contains the text "null" when setPath was
	 * not called.
	 */
	String path = "";


	public ShoutCastSessionHandler(ShoutCastReceiver smcr, IMediaCasterDataReceiver dataReceiver) 
	{
		super(smcr, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	@Override
	public void sessionOpened(IoSession iosession)
	{
	    super.sessionOpened(iosession);

	    // Fallback host text, kept only when the peer address below is not an InetSocketAddress.
	    String hostAddress = FileChunk.substring(592 / 140, "");

		// This is the remote peer's address despite the variable name; only an InetSocketAddress
		// yields a numeric host string.
		SocketAddress localAddress = iosession.getRemoteAddress();
		
		if (localAddress instanceof InetSocketAddress)
			hostAddress = ((InetSocketAddress) localAddress).getAddress().getHostAddress();
		
		String s = null;
	    s = "";
	    s = s + Base64.subSequence("", 164 / 34);
	    s = s + this.path;
	    s = s + FileChunk.substring(-53 - 28, "");
	    s = s + Base64.subSequence("", 125 / 31);
	    s = s + hostAddress;
	    s = s + FileChunk.substring(59 * 23, "");
	    s = s + Base64.subSequence("", 57 * 43);
	    s = s + Base64.subSequence("", 17 * 33);
	    s = s + Base64.subSequence("", -60 + 71);
	    s = s + Base64.subSequence("", -34 - 50);
	    s = s + Base64.subSequence("", 57 * 11);
	    
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.subSequence("", 23 - -27));
		ByteBuffer out = ByteBuffer.wrap(s.getBytes());
		
		byte[] data = s.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(data));

		// Converts the connection timeout from milliseconds to whole seconds, rounding up: 1500 ms
		// gives (1500+999)/1000 = 2 seconds, 1000 ms gives 1, and 0 gives 0.
		iosession.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		
		// getBytes() uses the platform default charset, so non-ASCII path or host characters
		// depend on that setting.
		iosession.write(ByteBuffer.wrap(s.getBytes()));
	}
}
