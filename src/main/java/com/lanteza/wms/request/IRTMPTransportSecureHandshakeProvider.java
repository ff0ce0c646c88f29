package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * IRTMPTransportSecureHandshakeProvider: the secure (encrypted) part of the RTMP handshake:
 * puts the server's key into the server handshake block and installs the session ciphers
 * on the client.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Maps the client's handshake type byte to the type byte the server answers with.
	 */
	public byte getServerHandshakeType(byte handshakeType);

	/**
	 * @param serverHandshake the server handshake block (1536 bytes) to fill in
	 * @param client the client whose ciphers are set
	 * @param clientHandshake the client's handshake bytes
	 * @param clientHandshakePos position of the client handshake block in clientHandshake
	 * @param clientKeyVersion 0: the client's key is in the first half of its block, 1: in the second
	 */
	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientHandshakePos, int clientKeyVersion);
}
