package com.lanteza.wms.transport.security;

import static org.junit.Assert.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A client's secure handshake (type 6) reaches this provider through RequestConnectHandshake.
 * The provider makes the server's Diffie-Hellman key through a key pair generator whose
 * algorithm name is a hidden string, so the exchange stops there (the provider logs it and
 * sets no session ciphers); the test holds that the provider is joined and answers the block.
 */
public class RTMPTransportSecureHandshakeProviderTest
{
	@Test
	public void secureHandshakeReachesTheProvider()
	{
		// the provider is found and keeps the secure type
		assertEquals(6, RequestConnectHandshake.getServerHandshakeType((byte)6));

		// Every IVHost call gets 0 if it returns int and null otherwise, so a Client can be built
		// without a configured vhost.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] {IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
			}
		});
		Client client = new Client(vhost, 7);

		// C0 C1 of a player: its block carries a digest as RequestConnectHandshake's player block does
		byte[] c0c1 = new byte[1 + 1536];
		// C0 is the one-byte handshake type and C1 the 1536-byte block after it, hence 1 + 1536
		// bytes.
		c0c1[0] = 6;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, c0c1, 1, 1536);
		// The digest is looked for in the block, which starts after the type byte at offset 1.
		int digestOffset = RequestConnectHandshake.getDigestOffset(c0c1, 1, 0);
		// The server's block has the same 1536-byte size as C1.
		assertEquals(1536, RequestConnectHandshake.generateServerHandshake(client, c0c1, 1, digestOffset, true).length);
	}
}
