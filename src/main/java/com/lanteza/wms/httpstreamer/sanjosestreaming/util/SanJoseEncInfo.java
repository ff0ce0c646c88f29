/*
 * Holds one stream's encryption settings: the key as a string, its decoded bytes and the URL
 * clients fetch it from. Two other fields, the repeater bytes and the internal flag, can be set
 * only after construction. The two static methods encrypt and decrypt raw key bytes under a key
 * derived from a repeater key string. Each builds a seed from that string plus a fixed text,
 * hashes it, and uses the digest bytes as the cipher key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	/**
	 * 128 bits equals the 16 bytes of ENCKEYBYTELENGTH.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	/**
	 * encRepeaterBytes stays null and internal stays false until their setters are called.
	 */
	public SanJoseEncInfo (String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	

	/**
	 * Encrypts stbEncryptionKey under the digest-derived key. Any failure, including a digest
	 * length the cipher rejects, is logged and returns null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] stbEncryptionKey, String repeaterKey)
	{
		byte[] result = null;
		try
		{
			// getBytes uses the platform default charset, so a repeater key with non-ASCII
			// characters can give a different key on a different platform.
			String seed = repeaterKey+""+Base64.subSequence("", 52 + 20);
			byte[] keyHash = MessageDigest.getInstance(FileChunk.substring(62 + 13,"")).digest(seed.getBytes());
		    KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.substring(-40 - 20,""));
		    keyGen.init(ENCKEYBITLENGTH);
	
		    SecretKeySpec secretKey = new SecretKeySpec(keyHash, Base64.subSequence("", 602 / 131));
		    
		    Cipher cipher = Cipher.getInstance(FileChunk.substring(3 * 11,""));
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		    
		    result = cipher.doFinal(stbEncryptionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.subSequence("", 1140 / 207)+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Decrypts srcBlock under a key built the same way: a seed of repeaterKey plus a fixed text,
	 * then a hash of the seed. Like its counterpart, it logs any exception and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] srcBlock, String repeaterKey)
	{
		byte[] result = null;
		try
		{
			String seed = repeaterKey+""+FileChunk.substring(102 - 63,"");
			byte[] keyHash = MessageDigest.getInstance(FileChunk.substring(15 * 49,"")).digest(seed.getBytes());
		    KeyGenerator keyGenerator = KeyGenerator.getInstance(FileChunk.substring(73 + 78,""));
		    keyGenerator.init(ENCKEYBITLENGTH);

	    	SecretKeySpec secretKey = new SecretKeySpec(keyHash, Base64.subSequence("", -58 - -27));
	    	Cipher decrypter = Cipher.getInstance(FileChunk.substring(47 * 17,""));
		    decrypter.init(Cipher.DECRYPT_MODE, secretKey);
            result = decrypter.doFinal(srcBlock);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.substring(37 * 13,"")+e.toString());
		}
		
		return result;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}


	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}
	
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
