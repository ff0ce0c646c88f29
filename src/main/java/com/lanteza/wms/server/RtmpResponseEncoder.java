/*
 * Turns a response message into bytes for the MINA demux codec. outputHeader writes the status
 * line, the headers and a length line. Plain sessions get the header buffer and each body buffer
 * as separate writes. SSL sessions go through encodeExpand, which packs everything into one
 * buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Tells the demux codec that only RtmpResponseMessage objects are routed to this encoder.
	 */
	private static final Set messageTypes;
	private static final byte[] crlf = new byte[] { '\r', '\n' };

	static {
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	public RtmpResponseEncoder()
	{
	}

	/**
	 * Returns buf's position after writing, which is the header length when buf starts empty. With
	 * headers suppressed it writes nothing and returns 0. Exceptions are printed, and the position
	 * reached so far is returned.
	 */
	public static int outputHeader(RtmpResponseMessage resp, ByteBuffer buf)
	{
		if (buf == null)
		{
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}

		if (!resp.isSendHeader())
			return 0;

		try {
			CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();

			// Status line
			String st = resp.getProtocolStr()+" ";
			buf.putString(st,ce);
			
			String statusStr = String.valueOf(resp.getResponseCode());
			buf.putString(statusStr,ce);
			String reasonStr = HTTPUtils.statusCodeToStr(resp.getResponseCode());
			buf.putString(" "+reasonStr,ce);

			buf.put(crlf);
			
			// Headers
			Map<String,String> headers = resp.getHeaders();
			// getHeaders creates the default map if none exists yet; each entry is written as key,
			// a looked-up separator, value and CRLF.
			for(Map.Entry<String,String> pairs : headers.entrySet())
			{
				buf.putString(pairs.getKey(),ce);
				buf.putString(Base64.subSequence("", 785/168),ce);
				buf.putString(pairs.getValue(),ce);
				buf.put(crlf);
			}

			long bl = 0;
			if (resp.isSendBody())
				bl = resp.getBodyLength();
				
			// A forced length of 0 or more replaces the body length and is written only when
			// positive. Otherwise the body length is always written, using 0 if the body is
			// suppressed. Example: forced 0 writes no length line, while forced -1 with sendBody
			// false writes a length of 0.
			boolean useForcedContentLength = false;
			long forcedContentLength = resp.getForcedContentLength();
			if (forcedContentLength >= 0)
			{
				bl = forcedContentLength;
				useForcedContentLength = true;
			}
			
			if (useForcedContentLength
					&& bl > 0 
					|| (!useForcedContentLength && bl >= 0))
			{
				buf.putString(FileChunk.substring(-66 + 100, ""), ce);
			
				String lenStr = String.valueOf(bl);		
				buf.putString(lenStr,ce);
				buf.put(crlf);				
			}

			buf.put(crlf);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		int l = buf.position();
		
		return l;
	}
	
	/**
	 * Copies header and all body buffers into one auto-expanding buffer that starts at body size
	 * plus 1024 bytes, then flips it and writes it once.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage resp = (RtmpResponseMessage) message;

		ByteBuffer buf1 = ByteBuffer.allocate(resp.getContentLength()+1024);
		buf1.setAutoExpand(true);
		
		try {
			outputHeader(resp, buf1);

			int blockSize = 0;
			if (resp.isSendBody())
			{
				List<ByteBuffer> bodyList = resp.getBodyList();
				Iterator<ByteBuffer> bodyI = bodyList.iterator();
				while(bodyI.hasNext())
				{
					ByteBuffer b3 = bodyI.next();
					int remaining = buf1.limit()-buf1.position();
					buf1.put(b3);
					blockSize += remaining;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		buf1.flip();

		out.write(buf1);		
	}

	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {

		// The session must carry its RtmpSessionInfo under the looked-up attribute key, or isSSL
		// throws NullPointerException.
		RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 55 - -5));

		if (si.isSSL())
		{
			encodeExpand(session,message,out);
			return;
		}
		
		try
		{
			RtmpResponseMessage resp = (RtmpResponseMessage) message;

			ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
			
			outputHeader(resp, buf);
			
			int contentLength = resp.getContentLength()+buf.position();			
			
			buf.flip();

			List<ByteBuffer> bodyList = resp.getBodyList();
			// Suppressed bodies are dropped by clearing the list, so only the header is written.
			if (!resp.isSendBody())
			{
				bodyList.clear();
			}

			// The header goes first, then each buffer is passed to out.write separately, in order.
			if (resp.isSendHeader())
				bodyList.add(0,buf);

			for(ByteBuffer b1 : bodyList)
				out.write(b1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public Set getMessageTypes() {
		return messageTypes;
	}
	
}
