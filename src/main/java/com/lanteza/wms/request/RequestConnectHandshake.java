package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RequestConnectHandshake: the RTMP handshake blocks (1536 bytes each). The digest handshake
 * marks a block with an HMAC-SHA256 digest at a place that the block itself tells; the
 * answer to a block is signed with a key made from that block's digest. The secure
 * (encrypted) handshake adds a Diffie-Hellman key exchange (pHandshake, gHandshake), which a
 * secure handshake provider does.
 */
public class RequestConnectHandshake
{
	/**
	 * Size of C1, S1, C2 and S2; the digest offsets and the answer signature place all assume it.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	private static final String HMAC = "HmacSHA256";
	private static final String SECURE_PROVIDER_CLASS = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	// common tail of the player and server handshake keys
	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};

	// head of the player key (30 bytes) and of the server key (36 bytes), as the protocol sets them
	private static final byte[] PLAYER_KEY_HEAD = hexToBytes("47656e75696e652041646f626520466c61736820506c6179657220303031");
	private static final byte[] SERVER_KEY_HEAD = hexToBytes("47656e75696e652041646f626520466c617368204d656469612053657276657220303031");

	/**
	 * The full keys (62 and 68 bytes) make answer keys. Block digests use only the head, by
	 * passing the head length as keyLen.
	 */
	private static final byte[] playerKey = concat(PLAYER_KEY_HEAD, KEY_TAIL);
	private static final byte[] serverKey = concat(SERVER_KEY_HEAD, KEY_TAIL);

	/**
	 * Diffie-Hellman prime of the secure handshake (the 1024 bit MODP group, RFC 2409) and its generator
	 */
	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
		"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
		"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
		"FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	/**
	 * One generator is shared by every block and answer this class makes.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The server's handshake block (time 0, server version, digest in the first half)
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(new byte[] {3, 5, 1, 1}, 0, serverKey, SERVER_KEY_HEAD.length);

	/**
	 * The handshake block this server sends when it connects to another server as a player
	 */
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(new byte[] {10, 0, 32, 2}, 0, playerKey, PLAYER_KEY_HEAD.length);

	/**
	 * Set by getSecureProvider on first use; it stays null when that load fails.
	 */
	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	private static boolean secureProviderLoaded = false;

	/**
	 * Two hex digits make one byte; an odd last digit is dropped.
	 */
	private static byte[] hexToBytes(String hex)
	{
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * Only the first keyLen bytes of key are used. On any failure the error is logged and a new
	 * DIGEST_SIZE array comes back, so callers can always copy DIGEST_SIZE bytes.
	 */
	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance(HMAC);
			mac.init(new SecretKeySpec(key, 0, keyLen, HMAC));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: " + e.toString());
		}
		return new byte[DIGEST_SIZE];
	}

	/**
	 * Place of the digest in a block: first half (schema 0) or second half (schema 1)
	 */
	public static int getDigestOffset(byte[] data, int pos, int schema)
	{
		// Example: schema 0 with bytes 8 to 11 equal to 1, 2, 3, 4 gives 10 % 728 + 12 = 22.
		// Schema 0 places fall in 12..739 and schema 1 places in 776..1503, so a 32 byte digest
		// always ends inside its half.
		int base = schema == 0 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += data[pos + base + i] & 0xff;
		return (sum % 728) + base + 4;
	}

	/**
	 * Digest of a block, the 32 digest bytes left out
	 */
	private static byte[] calcDigest(byte[] data, int pos, int digestOffset, byte[] key, int keyLen)
	{
		// 1536 - 32 = 1504 bytes: the bytes before the digest and after it, joined.
		byte[] msg = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, pos, msg, 0, digestOffset);
		System.arraycopy(data, pos + digestOffset + DIGEST_SIZE, msg, digestOffset, HANDSHAKE_SIZE - digestOffset - DIGEST_SIZE);
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	private static boolean verifyDigest(byte[] data, int pos, int digestOffset, byte[] key, int keyLen)
	{
		// Only the whole block's end is checked against the array; a short block never verifies.
		if (pos + HANDSHAKE_SIZE > data.length)
			return false;
		byte[] digest = calcDigest(data, pos, digestOffset, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != data[pos + digestOffset + i])
				return false;
		}
		return true;
	}

	private static byte[] createBlock(byte[] version, int schema, byte[] key, int keyLen)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		// Random fill comes first, then time and version overwrite bytes 0..7. Signing must come
		// last, because the digest covers every other byte.
		random.nextBytes(block);
		for (int i = 0; i < 4; i++)
			block[i] = 0;
		System.arraycopy(version, 0, block, 4, 4);
		signBlock(block, schema, key, keyLen);
		return block;
	}

	private static void signBlock(byte[] block, int schema, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(block, 0, schema);
		byte[] digest = calcDigest(block, 0, digestOffset, key, keyLen);
		System.arraycopy(digest, 0, block, digestOffset, DIGEST_SIZE);
	}

	/**
	 * Answer block to a block whose digest is at digestOffset: random bytes signed (last 32
	 * bytes) with a key made from the digest.
	 */
	private static byte[] createAnswer(byte[] data, int pos, int digestOffset, byte[] key)
	{
		byte[] answer = new byte[HANDSHAKE_SIZE];
		random.nextBytes(answer);
		// The answer key is the HMAC of the peer's 32 digest bytes under the full key, so pos +
		// digestOffset must point at that digest.
		byte[] answerKey = hmac(key, key.length, data, pos + digestOffset, DIGEST_SIZE);
		byte[] signature = hmac(answerKey, answerKey.length, answer, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, answer, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return answer;
	}

	/**
	 * Place of the digest in the client's block at pos (the second half if it checks there,
	 * else the first)
	 */
	public static int getClientHandshakeLocation(byte[] data, int pos)
	{
		// Schema 1 is tried first. A block that checks in neither half still gets the schema 0
		// place.
		int offset1 = getDigestOffset(data, pos, 1);
		if (verifyDigest(data, pos, offset1, playerKey, PLAYER_KEY_HEAD.length))
			return offset1;
		return getDigestOffset(data, pos, 0);
	}

	private static int getSchema(byte[] data, int pos, int digestOffset)
	{
		// The two schema ranges do not overlap, so matching the schema 1 place decides the schema.
		return digestOffset == getDigestOffset(data, pos, 1) ? 1 : 0;
	}

	/**
	 * The server's answer to the client's block (S2)
	 */
	public static byte[] generateServerHandshake(byte[] data, int pos, int digestOffset, boolean encrypted)
	{
		return createAnswer(data, pos, digestOffset, serverKey);
	}

	/**
	 * The server's own block (S1); for an encrypted session the secure provider puts the
	 * server's key into it and sets the client's ciphers.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int pos, int digestOffset, boolean encrypted)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		// Works on a copy, so the shared static block stays the same for every connection.
		System.arraycopy(clientHandshakeRTMPFMS3, 0, block, 0, HANDSHAKE_SIZE);
		if (encrypted)
		{
			IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
			if (provider != null)
			{
				// the client's key is in the half of its block that has not the digest
				int keyVersion = getSchema(data, pos, digestOffset) == 1 ? 0 : 1;
				provider.generateServerHandshake(block, client, data, pos, keyVersion);
			}
			else
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn("RequestConnectHandshake: no secure handshake provider");
		}
		// Signed after the provider's changes so the digest covers them. The place follows bytes 8
		// to 11 of the block.
		signBlock(block, 0, serverKey, SERVER_KEY_HEAD.length);
		return block;
	}

	/**
	 * Handshake type the server answers with: 3 (plain) or the client's secure type when a
	 * secure provider is there
	 */
	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// A plain type 3 request is answered without loading the provider.
		if (clientHandshakeType == 3)
			return 3;
		IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
		if (provider != null)
			return provider.getServerHandshakeType(clientHandshakeType);
		// With no provider, every type is answered as plain 3.
		return 3;
	}

	/**
	 * The player's answer (C2) to the server's S0 S1 S2 at pos (pos points at S1)
	 */
	public static byte[] generateClientHandshake(byte[] data, int pos)
	{
		int offset = getDigestOffset(data, pos, 0);
		// The server's digest is looked for in the first half, then in the second.
		if (!verifyDigest(data, pos, offset, serverKey, SERVER_KEY_HEAD.length))
		{
			int offset1 = getDigestOffset(data, pos, 1);
			if (!verifyDigest(data, pos, offset1, serverKey, SERVER_KEY_HEAD.length))
			{
				// plain handshake: echo the server's block
				byte[] echo = new byte[HANDSHAKE_SIZE];
				System.arraycopy(data, pos, echo, 0, HANDSHAKE_SIZE);
				return echo;
			}
			offset = offset1;
		}
		return createAnswer(data, pos, offset, playerKey);
	}

	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			// The flag is set before the load, so a failed load is not tried again. Throwable also
			// covers a missing class.
			secureProviderLoaded = true;
			try
			{
				secureProvider = (IRTMPTransportSecureHandshakeProvider)Class.forName(SECURE_PROVIDER_CLASS).newInstance();
			}
			catch (Throwable e)
			{
				secureProvider = null;
			}
		}
		return secureProvider;
	}
}
