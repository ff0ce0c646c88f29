/*
 * Rebuilds one encryption info object from its serialized bytes. The layout is a version byte
 * (read and ignored), a type byte, then type-specific fields where each variable field is a
 * big-endian short length followed by that many bytes. Type 1 yields a CupertinoEncInfo, type 2
 * yields a PlayReadyKeyInfo, and any other type yields null. A short or malformed buffer throws
 * inside the reads; the exception is logged and null returned.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] buffer)
	{
		// Wrapping keeps the array's default big-endian order, which every getShort and getInt
		// below relies on.
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{		
		try
		{
			buffer.get(); // version

			// get returns a signed byte, so stored type values above 127 read as negative and fall
			// to default.
			int currentEncryptionType = buffer.get();
			switch(currentEncryptionType)
			{
				case 1:
				{
					// read the bytes into their appropriate format
					short defLength = buffer.getShort();
					String encryptionMethod;
					// A zero or negative length leaves the field null and consumes no further
					// bytes, so the next length is read right after this one.
					if (defLength > 0)
					{
						byte[] dst = new byte[defLength];
						buffer.get(dst, 0, defLength);
						// The String constructor used here decodes with the platform default
						// charset, so the bytes must have been written in a compatible encoding.
						encryptionMethod = new String(dst);
					}
					else
						encryptionMethod = null;
	
					defLength = buffer.getShort();
					String encryptionSource;
					if (defLength > 0)
					{
						byte[] dst = new byte[defLength];
						buffer.get(dst, 0, defLength);
						encryptionSource = new String(dst);
					}
					else
						encryptionSource = null;
					
					defLength = buffer.getShort();
					byte[] keyIv2;
					if (defLength > 0)
					{
						keyIv2 = new byte[defLength];
						buffer.get(keyIv2, 0, defLength);
					}
					else
						keyIv2 = null;	
	
					// The constructor takes method, key/iv bytes, then source, which differs from
					// the read order of method, source, key/iv.
					CupertinoEncInfo encObj = new CupertinoEncInfo(encryptionMethod, keyIv2, encryptionSource);
					return encObj;
				}
				case 2: 
				{
					// Two 4-byte ints precede five length-prefixed fields, read in the order
					// keyId, seed, contentKey, checksum, licenseURL.
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();
					byte[] keyId = null;
					byte[] seed = null;
					byte[] contentKey = null;
					byte[] checksum = null;
					String licenseURL = null;

					int defLength = buffer.getShort();
					if (defLength > 0)
					{
						keyId = new byte[defLength];
						buffer.get(keyId, 0, defLength);
					}
					defLength = buffer.getShort();
					if (defLength > 0)
					{
						seed = new byte[defLength];
						buffer.get(seed, 0, defLength);
					}
					defLength = buffer.getShort();
					if (defLength > 0)
					{
						contentKey = new byte[defLength];
						buffer.get(contentKey, 0, defLength);
					}
					defLength = buffer.getShort();
					if (defLength > 0)
					{
						checksum = new byte[defLength];
						buffer.get(checksum, 0, defLength);
					}
					defLength = buffer.getShort();
					if (defLength > 0)
					{
						byte[] dst = new byte[defLength];
						buffer.get(dst, 0, defLength);
						licenseURL = new String(dst);
					}
					PlayReadyKeyInfo encObj = new PlayReadyKeyInfo();
					encObj.setAlgorithmId(algorithmId);
					encObj.setIvLen(ivLen);
					encObj.setKeyId(keyId);
					encObj.setSeed(seed);
					encObj.setContentKey(contentKey);
					encObj.setChecksum(checksum);
					encObj.setLicenseURL(licenseURL);
					return encObj;
				}
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(-63 - 4, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
