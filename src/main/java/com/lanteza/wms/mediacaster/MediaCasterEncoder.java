/*
 * Serves as MINA's demux encoder for ByteBuffer messages, writing each message to the output
 * unchanged. Construction and each call write an info log.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Holds only ByteBuffer.class, and the demux factory routes outgoing messages to this encoder
	 * by this set. The set is unmodifiable.
	 */
	private static final Set messageTypes;
	
	static 
	{
		Set types = new HashSet();
		types.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(types);
	}
	
	public MediaCasterEncoder()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence("", 53 - -14));
	}
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.substring(-16 - -32, ""));
		
        // The cast throws ClassCastException for any message that is not a ByteBuffer.
        out.write((ByteBuffer) message);
	}

	public Set getMessageTypes() 
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.substring(17 + 98, ""));
		return messageTypes;
	}
}
