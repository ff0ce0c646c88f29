/*
 * Checks the player-side answer built by generateClientHandshake: a server block copied from
 * clientHandshakeRTMPFMS3 gets a 1536-byte answer that differs from that block, while a block of
 * counting bytes is echoed back unchanged.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.*;

import org.junit.Test;

public class RequestConnectHandshakeTest
{
	@Test
	public void serverBlockCarriesDigestThatThePlayerSideAnswers()
	{
		// S0 + S1 as a player receives them
		byte[] s0s1 = new byte[1 + 1536];
		s0s1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, s0s1, 1, 1536);

		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1, 1);
		assertEquals(1536, c2.length);
		// a signed answer, not the echo of a plain handshake
		assertFalse(java.util.Arrays.equals(RequestConnectHandshake.clientHandshakeRTMPFMS3, c2));
	}

	@Test
	public void plainServerBlockIsEchoedBackByThePlayerSide()
	{
		byte[] s0s1 = new byte[1 + 1536];
		s0s1[0] = 3;
		// A counting pattern fills the block, which the player side treats as plain and returns as
		// it is.
		for (int i = 1; i < s0s1.length; i++)
			s0s1[i] = (byte)i;
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1, 1);
		assertArrayEquals(java.util.Arrays.copyOfRange(s0s1, 1, s0s1.length), c2);
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));
	}
}
