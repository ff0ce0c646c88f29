package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

/**
 * An RTSP request read and answered through the adapter's classes. The method, header and charset names
 * are hidden strings in the first commit: RTSPRequestAdapter finds no application for the request URI and
 * the request parse stops at the charset (the method stays unknown), so the test begins past that point:
 * it parses the request and gathers the OPTIONS answer with RTSPCore.
 */
public class RTSPRequestAdapterTest
{
	/**
	 * No body follows the blank line, so the content length is 0.
	 */
	private static final byte[] OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();

	@Test
	public void optionsAnswerGathered()
	{
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(), OPTIONS, 0, OPTIONS.length);
		assertEquals(0, request.getContentLength());

		RTSPResponseMessages answers = new RTSPResponseMessages(new RtmpResponseMessage("vhost"));
		// The answer is only gathered into answers, not sent; one OPTIONS request gives exactly
		// one message.
		RTSPCore.options(null, request, answers);
		assertEquals(1, answers.getMessageCount());
	}
}
