/*
 * Serves as MINA's demux decoder: it claims every incoming buffer and wraps its bytes in a
 * MediaCasterMessage for the session handler. Each call writes an info log.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter{
	public MediaCasterDecoder()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.substring(854 / 163, ""));
	}
	
    /**
     * Always returns OK without inspecting the buffer, so this decoder accepts any incoming data.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer buffer)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.substring(35 - -27, ""));
        return (MessageDecoderResult.OK);
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in,  ProtocolDecoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence("", 523 / 91));

    	MediaCasterMessage o = new MediaCasterMessage();
        
    	// the whole buffer up to its limit becomes the message payload
    	byte[] data = new byte[in.limit()];
    	// Reads in.limit() bytes from the buffer's current position, which moves the position
    	// forward by that amount.
    	in.get(data);
    	o.setMessage(data);
		// Emits exactly one message per decode call.
		out.write(o);

        return MessageDecoderResult.OK;
    }
}
