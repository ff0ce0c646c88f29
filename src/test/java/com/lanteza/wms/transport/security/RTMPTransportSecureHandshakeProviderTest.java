package com.lanteza.wms.transport.security;

import static org.junit.Assert.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

/**
 * A client's secure handshake (type 6) reaches this provider through RequestConnectHandshake.
 * The provider makes the server's Diffie-Hellman key through a key pair generator whose
 * algorithm name is a hidden string, so the exchange stops there: the provider logs it, leaves
 * the server block as RequestConnectHandshake made it and sets no session ciphers.
 */
public class RTMPTransportSecureHandshakeProviderTest
{
	@Test
	public void secureHandshakeAnsweredAsFarAsTheKeyExchange()
	{
		assertEquals(6, RequestConnectHandshake.getServerHandshakeType((byte)6));
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));

		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				return m.getReturnType() == int.class ? (Object)Integer.valueOf(0) : null;
			}
		});
		Client client = new Client(vhost, 7);

		// C0 C1 of a player: its block carries a digest as RequestConnectHandshake's player block does
		byte[] c0c1 = new byte[1 + 1536];
		c0c1[0] = 6;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, c0c1, 1, 1536);
		int digestOffset = RequestConnectHandshake.getDigestOffset(c0c1, 1, 0);

		byte[] plain = RequestConnectHandshake.generateServerHandshake(client, c0c1, 1, digestOffset, false);
		byte[] secure = RequestConnectHandshake.generateServerHandshake(client, c0c1, 1, digestOffset, true);
		assertEquals(1536, secure.length);
		assertTrue(Arrays.equals(plain, secure));
		assertNull(client.getRTMPEncryptHandlerIn());
		assertNull(client.getRTMPEncryptHandlerOut());

		// the provider itself, driven directly, stops at the same point
		byte[] block = Arrays.copyOf(plain, plain.length);
		new RTMPTransportSecureHandshakeProvider().generateServerHandshake(block, client, c0c1, 1, 1);
		assertArrayEquals(plain, block);
		assertEquals(8, new RTMPTransportSecureHandshakeProvider().getServerHandshakeType((byte)8));
	}
}
