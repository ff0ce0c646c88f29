/*
 * Builds authentication strings by hashing groups of fields (credentials, addresses, paths, server
 * identity), concatenating those hashes with more fields and hashing again. Every hash uses one
 * shared static MessageDigest, created on first use and used only while md5Lock is held, because a
 * MessageDigest instance holds state and is not thread-safe. Each generateAuth overload and
 * generateAuthHTTP fixes its own field order, so a matching value can only be produced by building
 * the string the same way. A hashing failure is logged and gives a null result.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{

	/**
	 * Shared by all callers; digest() resets it after each call, so no input carries over from one
	 * hash to the next.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	public static String generateAuth(String username, String password,
			String remoteIp, String localIp, String resourcePath,
			String application)
	{
		// Passing null host, serverName and instanceName skips both host-dependent steps of the
		// full overload.
		return generateAuth(username, password, remoteIp, localIp, resourcePath, application, null, null, null);
	}

	public static String generateAuth(String username, String password,
			String remoteIp, String localIp, String resourcePath,
			String application, String host, String serverName, String instanceName)
	{
		// The result is hash(hash(remoteIp, resourcePath, localIp) + application [+ serverName,
		// instanceName, host] + hash(username, password [, suffix])). A null field concatenates as
		// the text "null", so it still changes the hash rather than failing.
		String temp = null;
		String temp2 = remoteIp + "" + resourcePath + "" + localIp;
		String temp3 = null;
		String temp4 = username + "" + password;
		// For a host equal, ignoring case, to either of two looked-up names, a fixed suffix is
		// added to the credentials before hashing.
		if (host != null && (host.equalsIgnoreCase(FileChunk.substring(73 - 47, "")) || host.equalsIgnoreCase(FileChunk.substring(21 * 61, ""))))
			temp4 = username + "" + password + Base64.subSequence(">56789:;<=>? !\"#$%&'()*+,-./01234", 387 / 82);

		temp3 = generateHash(temp2);
		temp = generateHash(temp4);
		temp4 = "";

		temp4 = temp4 + temp3 + "" + application + "";
		if (host != null)
		{
			temp4 = temp4 + serverName + "" + instanceName + "" + host + "";
		}

		temp4 = temp4 + temp;

		temp4 = generateHash(temp4);

		return temp4;
	}

	public static String generateAuthHTTP(String username, String password,
			String remoteIp, String localIp, String resourcePath,
			String application, String host, String serverName, String instanceName)
	{
		// Same layout as the nine-argument generateAuth, but the host check uses its own pair of
		// looked-up names and its own suffix.
		String temp = null;
		String temp2 = remoteIp + "" + resourcePath + "" + localIp;

		temp = generateHash(temp2);
		String temp3 = null;
		if (host != null)
		{
			if (host.equalsIgnoreCase(FileChunk.substring(416 / 89, "")) || host.equalsIgnoreCase(FileChunk.substring(31 * 35, "")))
				temp3 = generateHash(username + "" + password + Base64.subSequence("jabcdefghijklmno0123456789:;<=>? ", 33 - 49));
			else
				temp3 = generateHash(username + "" + password);
		}
		else
			temp3 = generateHash(username + "" + password);

		temp2 = "";

		temp2 = temp2 + temp + "" + application + "";
		if (host != null)
		{
			temp2 = temp2 + serverName + "" + instanceName + "" + host + "";
		}

		temp2 = temp2 + temp3;

		temp2 = generateHash(temp2);

		return temp2;
	}

	public static String generateAuth(String username, String password,
			String remoteIp, String localIp, String nonceStr, String resourcePath, String host, String realm)
	{
		// Two rounds: H1 = hash(username + password), then hash(remoteIp + nonceStr [+ host +
		// realm + resourcePath] + H1); a null resourcePath drops host and realm as well.
		String temp = null;
		String temp2 = username + "" + password;
		
		temp = generateHash(temp2);
		temp2 = "";
		
		temp2 = temp2 + remoteIp + "" + nonceStr + "";
		if (resourcePath != null)
		{
			temp2 = temp2 + host + "" + realm + "" + resourcePath + "";
		}

		temp2 = temp2 + temp;

		temp2 = generateHash(temp2);

		return temp2;
	}

	public static String generateAuth(String username, String password,
			String remoteIp, String localIp, String nonceStr, String resourcePath, String host)
	{
		// Single round: password and localIp first, then resourcePath, host and nonceStr only when
		// nonceStr is not null, and username last.
		String temp2 = password + "" + localIp + "";
		if (nonceStr != null)
		{
			temp2 = temp2 + resourcePath + "" + host + "" + nonceStr + "";
		}

		temp2 = temp2 + username;

		temp2 = generateHash(temp2);

		return temp2;
	}


	/**
	 * Returns the raw digest bytes, or null if the digest could not be created.
	 */
	public static byte[] generateHashBytes(byte[] raw)
	{
		byte[] mdbytes = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.substring(29 * 13, ""));

				mdbytes = md5Digest.digest(raw);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.substring(113 - 71, "") + e.toString());
		}

		return mdbytes;
	}

	/**
	 * String.getBytes() uses the platform default charset, so non-ASCII text can hash differently
	 * where that default differs.
	 */
	public static byte[] generateHashBytes(String arg)
	{
		byte[] mdbytes = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.subSequence("", 11 - -34));

				// calculating the hash
				mdbytes = md5Digest.digest(arg.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.subSequence("", 31 * 29) + e.toString());
		}

		return mdbytes;
	}

	/**
	 * Returns the digest encoded by BufferUtils.encodeHexString, or null on failure; a null arg
	 * throws a NullPointerException inside the try, which is caught and logged.
	 */
	public static String generateHash(String arg)
	{
		String md5 = null;
		byte[] mdbytes = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.subSequence("", 405 / 87));

				// calculating the hash
				mdbytes = md5Digest.digest(arg.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.subSequence("", 177 / 36) + e.toString());
		}

		// A failed digest never reaches the encoder, so callers get null instead of an exception.
		if (mdbytes != null)
			md5 = BufferUtils.encodeHexString(mdbytes);

		return md5;
	}
}
