package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * An RTSP request read and answered through the adapter's classes. The method, header and charset names
 * are hidden strings in the first commit: RTSPRequestAdapter finds no application for the request URI and
 * the request parse stops at the charset (the method stays unknown), so the test begins past that point:
 * it parses the request and gathers the OPTIONS answer with RTSPCore. Interleaved data ('$' frames) is
 * parsed without hidden strings, so the input paths are checked by the frames that reach the channel handler.
 */
public class RTSPRequestAdapterTest
{
	private static final byte[] OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();

	@Test
	public void optionsAnswerGathered()
	{
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(), OPTIONS, 0, OPTIONS.length);
		assertEquals(0, request.getContentLength());

		RTSPResponseMessages answers = new RTSPResponseMessages(new RtmpResponseMessage("vhost"));
		RTSPCore.options(null, request, answers);
		assertEquals(1, answers.getMessageCount());
	}

	private static RtmpRequestMessage request(RtmpSessionInfo sessionInfo, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "vhost", 34, false);
		request.setBody(ByteBuffer.wrap(body));
		request.setContentLength(body.length);
		request.setType(2);
		return request;
	}

	private static List<String> frames(RtmpSessionInfo sessionInfo)
	{
		List<String> frames = new ArrayList<String>();
		sessionInfo.addRTPInterleaveHandler(0, (addr, buf, offset, len) -> frames.add(new String(buf, offset, len)));
		return frames;
	}

	@Test
	public void dataAfterRetriedPendingRequestParsedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "test");
		List<String> frames = frames(sessionInfo);
		sessionInfo.setPendingRequest(request(sessionInfo, OPTIONS));

		RTSPRequestAdapter.service(null, request(sessionInfo, "$\0\0\2ab".getBytes()), new RtmpResponseMessage("vhost"));
		assertEquals(List.of("ab"), frames);
	}

	@Test
	public void shortTunnelChunkKeptForNextChunk()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "test");
		List<String> frames = frames(sessionInfo);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class}, (p, m, a) -> m.getName().equals("getName") ? "vhost" : null);
		IoSession responseSession = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (p, m, a) -> m.getName().equals("getAttribute") ? sessionInfo : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "tunnel");
		tunnel.setResponseSession(responseSession);

		String encoded = Base64.encodeBytes("$\0\0\4\r\n\r\n".getBytes());
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		tunnel.handleMessage(null, request(new RtmpSessionInfo(false, "post"), encoded.substring(0, 2).getBytes()), response, false);
		tunnel.handleMessage(null, request(new RtmpSessionInfo(false, "post"), encoded.substring(2).getBytes()), response, false);
		assertEquals(List.of("\r\n\r\n"), frames);
	}
}
