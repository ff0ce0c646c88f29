/*
 * Wraps a javax.crypto Cipher that encrypts a chunk's bytes in pieces. init builds a key from the
 * SanJoseEncInfo key bytes and a 16-byte IV from the block id. encryptChunk is then called once
 * per piece, with isLast set only on the final piece so the cipher finishes with doFinal. close
 * drops the key and cipher, so init must run again before any further encryption.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static and shared by all instances: the first init in the JVM tries to register the provider
	 * and clears the flag whether or not that works, so later inits skip the attempt.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo,int encBlockId)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 47 - -44) + e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.substring(52 - -30, ""));
		
		// IV: block id in the low 8 bytes
		byte[] iv = new byte[16];
		BufferUtils.longToByteArray(encBlockId,iv,8,8);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try
		{
			// Errors here are logged, not rethrown, so init gives callers no signal of failure; if
			// no cipher was created, encryptChunk logs an error and returns null.
			cipher = Cipher.getInstance(FileChunk.substring(756 / 110, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 62 - 19) + e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	public byte[] encryptChunk(byte[] buffer,int offset,int len,boolean isLast)
	{
		byte[] encBuffer = null;
		try
		{
			// Middle pieces go through update so cipher state carries over between calls; doFinal
			// on the last piece completes the stream and returns any remaining output.
			if(isLast)
				encBuffer = cipher.doFinal(buffer, offset, len);
			else
				encBuffer = cipher.update(buffer, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 442 / 94) + e.toString());
		}

		// Null when the cipher call threw, including when init created no cipher or close has
		// already run.
		return encBuffer;
	}
}
