/*
 * Runs the server side of a Diffie-Hellman exchange inside an RTMP connect handshake and uses the
 * result to set up keystream ciphers on the client. generateServerHandshake finds the client's
 * public key in the C0C1 bytes and the slot for the server's key in the outgoing S0S1S2 buffer. It
 * then generates a key pair, writes the padded public key into that slot and computes the shared
 * secret. installRc4Handlers keys one inbound and one outbound RC4 handler from computeHmac over
 * each side's public key. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{    
	/**
	 * Sums the four bytes at pos+1532..1535, each read unsigned, takes the sum mod 632 and adds
	 * 772. Bytes 1,2,3,4 give 10, so the offset is 782. Results range from 772 to 1403.
	 */
	private static int getSchema1Offset(byte[] handShakeBytes, int handShakeBytesPos)
	{
        int serverDigestOffset = 0;
        
		for (int i = 0; i < 4; i++) 
		{
			serverDigestOffset += handShakeBytes[handShakeBytesPos + 1532 + i] & 0xff;
		}

		serverDigestOffset = serverDigestOffset % 632;
		serverDigestOffset += 8 + 764;

		return serverDigestOffset;
	}
	
	/**
	 * Uses the same scheme as getSchema1Offset but reads pos+768..771 and adds only 8, so results
	 * range from 8 to 639. Four bytes of 255 sum to 1020, 1020 % 632 = 388, so the offset is 396.
	 */
	private static int getSchema0Offset(byte[] handShakeBytes, int handShakeBytesPos)
	{
        int serverDigestOffset = 0;
        
		for (int i = 0; i < 4; i++) 
		{
			serverDigestOffset += handShakeBytes[handShakeBytesPos + 768 + i] & 0xff;
		}

		serverDigestOffset = serverDigestOffset % 632;
		serverDigestOffset += 8;

		return serverDigestOffset;
	}
	
	/**
	 * Returns the MAC of input under key, or null after logging if any step throws.
	 */
	private static byte[] computeHmac(byte[] input, byte[] key)
	{
		byte[] result = null;

		try
		{
			Mac hMac = Mac.getInstance(Base64.subSequence("",106-48));
			hMac.init(new SecretKeySpec(key, Base64.subSequence("",585)));
			hMac.update(input);
			result = hMac.doFinal();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.subSequence("",5) + ex.toString());
		}

		return result;
	}
	
	private static void installRc4Handlers(Client client,byte[] c1DHKeyBytes,byte[] s1DHKeyBytes,byte[] dhSecret)
	{
		try
		{
	        // The inbound key comes from the server's public key and the outbound key from the
	        // client's, both under the shared secret.
	        byte[] inKey = RTMPTransportSecureHandshakeProvider.computeHmac(s1DHKeyBytes, dhSecret);
	         
			IRTMPEncrypt handlerIn = new RC4();
			// Only the first 16 bytes of the MAC become the cipher key.
			handlerIn.setKey(inKey,0,16);
			client.setRTMPEncryptHandlerIn(handlerIn);        		
        		
			byte[] outKey = RTMPTransportSecureHandshakeProvider.computeHmac(c1DHKeyBytes, dhSecret);
			IRTMPEncrypt handlerOut = new RC4();
			handlerOut.setKey(outKey,0,16);
			
			// advance the outbound keystream by one handshake block
			byte[] dropbytes = new byte[1536];
			// Encrypting the zero buffer consumes 1536 keystream bytes before the handler is
			// installed. Only the outbound handler is advanced.
			handlerOut.encrypt(dropbytes, 0, dropbytes.length);
        		
			client.setRTMPEncryptHandlerOut(handlerOut);		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.subSequence("",-31) + ex.toString());
		}
	}
	
	/**
	 * Returns the requested type unchanged.
	 */
	public byte getServerHandshakeType(byte handshakeType)
	{
		return handshakeType;
	}
	
	public void generateServerHandshake(byte[] fullS0S1S2Bytes, Client client, byte[] c0c1Bytes, int c0c1BytesPos, int c1DHKeyBytesVersion)
	{
		try
		{		
			// The server offset is read from bytes 1532..1535 of the outgoing buffer, so those
			// bytes must be filled before this call. The client uses schema 0 when the version is
			// at most 0, and schema 1 otherwise.
			int s1DHKeyOffset = getSchema1Offset(fullS0S1S2Bytes, 0);
			int c1DHKeyOffset = 0;
			
			if (c1DHKeyBytesVersion <= 0)
				c1DHKeyOffset = getSchema0Offset(c0c1Bytes, c0c1BytesPos);
			else
				c1DHKeyOffset = getSchema1Offset(c0c1Bytes, c0c1BytesPos);

			byte[] s1DHKeyBytes = null;
			byte[] c1DHKeyBytes = null;

			DHParameterSpec dhParamSpec = null;
			KeyPairGenerator keyGen = null;
			KeyPair keypair = null;

			DHPublicKey publicKey = null;
			DHPublicKeySpec publicKeySpec = null;
			
			// The third argument, 1023, is the bit size of the random private exponent.
			dhParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			
			keyGen = KeyPairGenerator.getInstance(FileChunk.substring(1281,""));
			keyGen.initialize(dhParamSpec);
			keypair = keyGen.genKeyPair();
			publicKey = (DHPublicKey)keypair.getPublic();

			BigInteger dhPub = publicKey.getY();
			String dhPubStr = dhPub.toString(16);
			s1DHKeyBytes = BufferUtils.decodeHexString(dhPubStr);
						
			if (s1DHKeyBytes != null)
			{
				// Right-aligns a short key into 128 bytes. A 127-byte key lands at index 1 and
				// leaves one leading zero.
				if (s1DHKeyBytes.length < 128)
				{
					byte[] fillDHKeyBytes = new byte[128];
					System.arraycopy(s1DHKeyBytes, 0, fillDHKeyBytes, 128-s1DHKeyBytes.length, s1DHKeyBytes.length);
					s1DHKeyBytes = fillDHKeyBytes;
				}
					
				System.arraycopy(s1DHKeyBytes, 0, fullS0S1S2Bytes, s1DHKeyOffset, s1DHKeyBytes.length);
					
				// skip leading zero bytes of the client's public key
				int ps = 0;
				// With two leading zero bytes, ps ends at 2 and the parsed key is 126 bytes long.
				while(c0c1Bytes[c0c1BytesPos+c1DHKeyOffset+ps] == 0)
					ps++;
					
				c1DHKeyBytes = new byte[128-ps];
				System.arraycopy(c0c1Bytes, c0c1BytesPos+c1DHKeyOffset+ps, c1DHKeyBytes, 0, c1DHKeyBytes.length);
	
				KeyFactory keyFactory = KeyFactory.getInstance(FileChunk.substring(38,""));
					
				// The client key is parsed as a positive hexadecimal number against the same p and
				// g as the server pair.
				publicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(c1DHKeyBytes), 16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				publicKey = (DHPublicKey)keyFactory.generatePublic(publicKeySpec);
				
				KeyAgreement keyAgreement = KeyAgreement.getInstance(Base64.subSequence("",-8));
				keyAgreement.init(keypair.getPrivate());
				keyAgreement.doPhase(publicKey, true);
				byte[] dhSecret = keyAgreement.generateSecret();

				// Restores the full 128-byte block, including any leading zeros, so the outbound
				// key derivation hashes exactly the bytes found in C0C1.
				if (c1DHKeyBytes.length != 128)
				{
					c1DHKeyBytes = new byte[128];
					System.arraycopy(c0c1Bytes, c0c1BytesPos+c1DHKeyOffset, c1DHKeyBytes, 0, c1DHKeyBytes.length);
				}
					
				installRc4Handlers(client, c1DHKeyBytes, s1DHKeyBytes, dhSecret);
			}
		}
		catch(Exception ex)
		{
			// A failure here may leave the server key already written into the buffer and no
			// handlers installed.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.subSequence("",54) + ex.toString());
		}
	}
}
