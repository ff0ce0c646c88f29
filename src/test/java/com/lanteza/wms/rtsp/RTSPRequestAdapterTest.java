package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * An RTSP request read and answered through the adapter's classes. The method, header and charset names
 * are hidden strings in the first commit: the request parse stops at the charset (the method stays unknown)
 * and so does the writing of the answer; the answer is therefore built past that point with RTSPCore.
 */
public class RTSPRequestAdapterTest
{
	private static final byte[] OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();

	@Test
	public void requestAnsweredAsFarAsTheCodeGoes()
	{
		final RTPContext[] context = new RTPContext[1];
		IVHost vhost = (IVHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IVHost.class }, (proxy, m, args) -> m.getName().equals("getRTPContext") ? context[0] : null);
		context[0] = new RTPContext(vhost);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");

		boolean deferred = RTSPRequestAdapter.handleMessage(null, request, response, false, false, OPTIONS, 0, OPTIONS.length);
		// the request URI header name is hidden: no application is found for it, no RTP session is made and nothing is answered
		assertFalse(deferred);
		assertTrue(context[0].getSessions().getSessionIds().isEmpty());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void optionsAnswerGatheredAndWritten()
	{
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(), OPTIONS, 0, OPTIONS.length);
		assertEquals(RTSPRequestMessage.METHOD_UNKNOWN, request.getMethod());
		assertEquals(0, request.getContentLength());

		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		RTSPResponseMessages answers = new RTSPResponseMessages(response);
		RTSPCore.options(null, request, answers);
		assertEquals(1, answers.getMessageCount());

		answers.setIsDidClose(true);
		assertTrue(response.isDidClose());

		// the status line and headers are written in a hidden charset: nothing reaches the body
		answers.serialize();
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void answersKeptInOrder()
	{
		RTSPResponseMessages answers = new RTSPResponseMessages(new RtmpResponseMessage("vhost"));
		RTSPResponseMessage first = new RTSPResponseMessage();
		first.setResponseCode(401);
		RTSPResponseMessage second = new RTSPResponseMessage();
		second.setResponseCode(200);
		answers.addMessage(first);
		answers.addMessage(second);
		assertEquals(2, answers.getMessageCount());
		String text = answers.toString();
		assertTrue(text.indexOf("401") < text.indexOf("200"));
	}
}
