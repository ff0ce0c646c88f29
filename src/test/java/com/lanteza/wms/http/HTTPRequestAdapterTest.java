/*
 * Tests how HTTPRequestAdapter.service passes a request to the HTTP providers of its HostPort. A
 * server-version provider whose request filter is "*" answers with status 200 and a body holding
 * the product name and build number. One left without a filter does not answer, and the body stays
 * empty.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestAdapterTest
{
	/**
	 * The request has an empty body, zero header and content lengths, and the path
	 * "ServerVersion". It carries the HostPort whose providers the adapter goes through.
	 */
	private static RtmpRequestMessage request(HostPort hostPort)
	{
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setHostPort(hostPort);
		req.setBody(ByteBuffer.wrap(new byte[0]));
		req.setHeaderLength(0);
		req.setContentLength(0);
		req.setPath("ServerVersion");
		return req;
	}

	/**
	 * A null body reads as "", which the second test relies on. The bytes are decoded with the
	 * platform default charset.
	 */
	private static String body(RtmpResponseMessage resp)
	{
		ByteBuffer b = resp.getBody();
		if (b == null)
			return "";
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		return new String(bytes);
	}

	@Test
	public void serverVersionProviderAnswersRequest()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		// The "*" filter lets this provider match the request path.
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);

		RtmpResponseMessage resp = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(request(hostPort), resp);

		assertEquals(200, resp.getResponseCode());
		String body = body(resp);
		assertTrue(body.contains(MediaStreamBase.productName));
		assertTrue(body.contains(String.valueOf(ReleaseInfo.getBuildNumber())));
	}

	@Test
	public void providerWhoseFilterDoesNotMatchIsSkipped()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		// Without setRequestFilters the provider does not match, so nothing is written to the
		// body; this test checks only the body, not the status.
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);

		RtmpResponseMessage resp = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(request(hostPort), resp);

		assertEquals("", body(resp));
	}
}
