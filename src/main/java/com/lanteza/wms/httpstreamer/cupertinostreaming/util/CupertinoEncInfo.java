/*
 * Holds one stream's encryption settings: the key as a string and as raw bytes, the URL the key is
 * fetched from, an optional password-wrapped "repeater" form of the key, an internal flag and
 * lazily created properties. isValid requires both the key bytes and the URL. serialize writes a
 * version byte, the type from getEncryptionType, then encKey, encUrl and encKeyBytes, each behind
 * a 2-byte length. getSerializeSize must count exactly those bytes, so the two methods have to
 * change together. The static helpers wrap and unwrap key bytes with a cipher whose key is a
 * digest of a password.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	/**
	 * Appended to the password in both key-wrapping helpers, so changing it stops keys wrapped
	 * earlier from being unwrapped.
	 */
	public static final String KEYPARAMPREFIX = "";
	
	public final static int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes; LiveStreamPacketizerCupertinoUtils uses this as the IV size and decodes
	 * a key string only when it is twice this length, 32 characters.
	 */
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * setEncKeyBytes keeps this in step with encKeyBytes, but the three-argument constructor and
	 * setEncKey set it independently of the bytes.
	 */
	private String encKey=null;
	private String encUrl=null;
	private byte[] encKeyBytes=null;
	/**
	 * Set only through setEncRepeaterBytes; it takes part in equals and clone but is not written
	 * by serialize.
	 */
	private byte[] encRepeaterBytes=null;
	/**
	 * Compared by equals and copied by clone, but not written by serialize.
	 */
	private boolean internal = false;
	
	private WMSProperties properties = null;
	/**
	 * Creates the properties on first access, so the field stays null until then; clone copies
	 * them only if they already exist.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
		{
			properties = new WMSProperties();
		}
		
		return properties;
	}

	
	public CupertinoEncInfo()
	{
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Compares the two strings, the internal flag and both byte arrays by content; properties are
	 * not compared.
	 */
	public boolean equals(Object o)
	{
		if (o != null && o instanceof CupertinoEncInfo)
		{
			CupertinoEncInfo encInfo = (CupertinoEncInfo) o;
		
			return (StringUtils.equals(encKey, encInfo.encKey) && StringUtils.equals(encUrl, encInfo.encUrl) && (internal == encInfo.internal)) && Arrays.equals(encKeyBytes, encInfo.encKeyBytes) && Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes);
		}
		
		return false;
	}
	
	/**
	 * Copies both byte arrays and the properties into new objects, so later edits to one instance
	 * do not reach the other; the strings are shared because they cannot change.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
		
		cupertinoEncInfo.encKey = encKey;
		cupertinoEncInfo.encUrl = encUrl;

		if (encKeyBytes != null)
		{
			cupertinoEncInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, cupertinoEncInfo.encKeyBytes, 0, cupertinoEncInfo.encKeyBytes.length);
		}
		
		if (encRepeaterBytes != null)
		{
			cupertinoEncInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, cupertinoEncInfo.encRepeaterBytes, 0, cupertinoEncInfo.encRepeaterBytes.length);
		}
		
		cupertinoEncInfo.internal = internal;
		
		if (properties != null)
		{
			cupertinoEncInfo.properties = new WMSProperties();
			cupertinoEncInfo.properties.putAll(this.properties);
		}
		
		return cupertinoEncInfo;
	}

	/**
	 * A key string without decoded bytes, as getEncInfo produces for a key of the wrong length, is
	 * not valid.
	 */
	public boolean isValid()
	{
		return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Wraps key bytes. A fixed suffix is appended to the password plus KEYPARAMPREFIX, the result
	 * is digested, and the whole digest is used as the cipher key to encrypt key. Any failure is
	 * logged and null is returned, so callers must check for null. repeaterKeyToEncryptionKey
	 * reverses this only when given the same password.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] key, String password)
	{
		byte[] encryptedKey = null;
		try
		{
			String encKeyPasswordStr = password+KEYPARAMPREFIX+FileChunk.substring(-6 - -33, "");
			byte[] encKeyPasswordHash = MessageDigest.getInstance(Base64.subSequence("", 260 / 55)).digest(encKeyPasswordStr.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.substring(48 + 105, ""));
	        kgen.init(ENCKEYBITLENGTH);
	        // The key length equals the digest's output length, so the digest and cipher must
	        // agree on a usable key size; otherwise init throws and the method returns null.
	        SecretKeySpec skeySpec = new SecretKeySpec(encKeyPasswordHash, Base64.subSequence("", 1 + 99));
	        
	        Cipher cipher = Cipher.getInstance(Base64.subSequence("", 47 - -2));
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        encryptedKey = cipher.doFinal(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.substring(-37 - -10, "")+e.toString());
		}
		
		return encryptedKey;
	}
	
	/**
	 * Inverse of encryptionKeyToRepeaterKey: the same password-derived key is used in decrypt
	 * mode. A wrong password or corrupted input ends in a logged error and a null result.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String password)
	{
		byte[] encryptedKey = null;
		try
		{
			String encKeyPasswordStr = password+KEYPARAMPREFIX+FileChunk.substring(1154 / 196, "");
			byte[] encKeyPasswordHash = MessageDigest.getInstance(FileChunk.substring(466 / 85, "")).digest(encKeyPasswordStr.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.substring(934 / 145, ""));
	        kgen.init(ENCKEYBITLENGTH);
	        SecretKeySpec skeySpec = new SecretKeySpec(encKeyPasswordHash, Base64.subSequence("", 3 * 35));

	        Cipher cipher = Cipher.getInstance(FileChunk.substring(32 + 10, ""));
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        encryptedKey = cipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.substring(33 + 34, "")+e.toString());
		}

		return encryptedKey;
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

	/**
	 * Also replaces encKey with the BufferUtils.encodeHexString form of the bytes, or with null,
	 * so the two stay in step; for example, 16 key bytes give a 32-character string.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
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

	/**
	 * Written as the second byte of serialize's output.
	 */
	@Override
	public int getEncryptionType() 
	{
		return 1;
	}
	@Override
	public int getSerializeSize() 
	{
		// Starts at 2 for the version and type bytes, then adds a 2-byte length plus the body for
		// each field. For example, a 32-character key, a 20-character URL and 16 key bytes give
		// 2+2+32+2+20+2+16 = 76.
		int serializeSize = 2;
		
		serializeSize += 2;
		serializeSize += StringUtils.length(encKey);
		serializeSize += 2;
		serializeSize += StringUtils.length(encUrl);
		serializeSize += 2;
		serializeSize += ArrayUtils.length(encKeyBytes);
		
		return serializeSize;
	}
	@Override
	public byte[] serialize() 
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}
	/**
	 * Writes from offset and returns the offset just past the last byte written. The buffer needs
	 * getSerializeSize() bytes free from offset. A null field writes only its length prefix and no
	 * body.
	 */
	@Override
	public int serialize(byte[] buffer, int offset) 
	{
		// version
		buffer[offset++] = 1;
		
		// type
		buffer[offset++] = (byte)getEncryptionType();
		
		// encKey
		int encKeyLength = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyLength, buffer, offset, 2);
		offset += 2;
		if (encKey != null)
		{
			byte[] bytes = encKey.getBytes();
			System.arraycopy(bytes, 0, buffer, offset, encKeyLength);
			offset += encKeyLength;
		}
		// encUrl
		int encUrlLength = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLength, buffer, offset, 2);
		offset += 2;
		if (encUrl != null)
		{
			byte[] bytes = encUrl.getBytes();
			System.arraycopy(bytes, 0, buffer, offset, encUrlLength);
			offset += encUrlLength;
		}
		// encKeyBytes
		int encKeyBytesLength = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLength, buffer, offset, 2);
		offset += 2;
		if (encKeyBytes != null)
		{
			byte[] bytes = encKeyBytes;
			System.arraycopy(bytes, 0, buffer, offset, encKeyBytesLength);
			offset += encKeyBytesLength;
		}
		
		return offset;
	}
	
	/**
	 * The format string comes from FileChunk.substring; encKeyBytes is not among the values
	 * formatted.
	 */
	public String toString()
	{		
		return String.format(FileChunk.substring(693 / 119, ""), 
								encKey, 
								encUrl,
								Arrays.toString(encRepeaterBytes),
								internal,
								properties
							);		
	}
}
