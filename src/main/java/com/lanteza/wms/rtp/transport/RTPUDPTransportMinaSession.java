/*
 * Wraps one MINA IoSession and its RTPUDPHandler so that RTP code can send datagrams; until init
 * sets a session, write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoAcceptor;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
    public IoSession session = null;
    public RTPUDPHandler udpHandler = null;
    
    public void init(IoSession session, RTPUDPHandler udpHandler)
    {
    	this.session = session;
    	this.udpHandler = udpHandler;
    }
    
    @Override
    public void write(byte[] outBytes, int size, int len, SocketAddress sendAddr)
    {
        try
        {
            if (session != null)
            {
                // When the target differs from the session's peer and the session belongs to an
                // acceptor, a new session from the same local service address to sendAddr carries
                // the packet.
                if (sendAddr != null && !sendAddr.equals(session.getRemoteAddress()) && session.getService() instanceof IoAcceptor)
                {
                	((IoAcceptor) session.getService()).newSession(sendAddr, session.getServiceAddress()).write(ByteBuffer.wrap(outBytes, size, len));
                }
                else
                {
                	// In both branches the size argument serves as the offset into outBytes and
                	// len as the byte count.
                	session.write(ByteBuffer.wrap(outBytes, size, len));
                }
				// The sent count rises only after a write call returns without throwing.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.subSequence("", 116 + 112) + e.toString());
        }        	
	}    
}
