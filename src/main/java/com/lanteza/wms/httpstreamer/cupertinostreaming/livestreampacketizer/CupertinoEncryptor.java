/*
 * Encrypts segment bytes with a javax.crypto Cipher built from a key taken from CupertinoEncInfo
 * and an IV built from a sequence number. init must run before encryptChunk. encryptChunk is then
 * called with bFinal false for intermediate pieces and true for the last one, and close drops the
 * key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * This flag is static and shared by all instances; it is cleared after the first attempt even
	 * if registering the provider failed.
	 */
	public static boolean initProvider = true;
		
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public CupertinoEncryptor()
	{
	}
	
	public void init(CupertinoEncInfo encInfo, int sequenceNumber)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
	 		catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(1288 / 202, "")+e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence("", 345 / 104));  
		   
		// Bytes 0 to 7 of the IV stay zero and the sequence number fills bytes 8 to 15, so each
		// sequence number gives a different IV.
		byte bIv[] = new byte[16];
		BufferUtils.longToByteArray(sequenceNumber, bIv, 8, 8);
		IvParameterSpec iv = new IvParameterSpec(bIv);
		
        try 
        {  
        	cipher = Cipher.getInstance(FileChunk.substring(59 * 33, ""), ""); 
        	cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        } 
        catch (Exception e) 
        {
        	// On failure the cipher field keeps its previous value, which is null on a fresh
        	// instance.
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 7 + 85)+e.toString());
        }
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte[] clearBytes, int offset, int len, boolean bFinal)
	{
		byte[] encrypted = null;
        try 
        {  
        	// doFinal completes the cipher operation; update may return null when the input is too
        	// short to complete a block. Any exception, including a missing cipher, makes this
        	// method return null.
        	if (bFinal)
        		encrypted = cipher.doFinal(clearBytes, offset, len);
        	else
        		encrypted = cipher.update(clearBytes, offset, len);
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(1268 / 221, "")+e.toString());
        }
        return encrypted;
	}
	
	
}
