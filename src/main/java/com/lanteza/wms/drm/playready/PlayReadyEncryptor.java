/*
 * Encrypts chunks of media data with AES in CTR or CBC mode, chosen by the algorithm id taken from
 * the key info. init must run first: it registers the security provider, draws a random 64-bit
 * nonce and prepares the cipher. startEncrypt must run before each series of encryptChunk calls;
 * it derives the IV from the nonce, seeds the counter block, advances the nonce and resets the
 * block counter. CTR keeps its counter across chunks until the next startEncrypt, while CBC
 * restarts from the same IV on every chunk.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used to encrypt chunks of video or audio data using CBC or CTR modes with a given key.
 */

public class PlayReadyEncryptor
{

	/**
	 * Static, so it is shared by all instances: the first init attempts the registration and then
	 * clears the flag, even when registration failed, so no later instance retries.
	 */
	public static boolean initProvider=true;
	
	public static final int CTR_IVSIZESMALL= 8;
	public static final int CTR_IVSIZELARGE= 16;

	private SecretKeySpec keySpec=null;
	private Cipher cipher=null;
	
	private PlayReadyKeyInfo keyInfo=null;
	/**
	 * Incremented once per startEncrypt, so consecutive segments get IVs built from different
	 * values.
	 */
	private long nonce=0;	
	/**
	 * Blocks processed since the last startEncrypt; its low 24 bits are written big-endian into
	 * bytes 13 to 15 of counterBlock.
	 */
	private int blockCounter=0;
	
	private byte[] iv=null;
	private int algorithmId=1; // AES-CTR
	private int blockSize=16; // 16 bytes	
	/**
	 * Bytes 0 to 7 hold the IV and bytes 13 to 15 hold the counter; bytes 8 to 12 are never
	 * written and stay zero.
	 */
	private byte[] counterBlock=new byte[16];
	private byte[] keyStream=new byte[16]; 
	
	public PlayReadyEncryptor()
	{
	}
	
	private final void initSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.substring(423, "")+e.toString());
			}
			initProvider=false;
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo=keyInfo;
		this.algorithmId=keyInfo.getAlgorithmId();

		initSecurityProvider();
		
		// set the nonce
		SecureRandom rand= new SecureRandom();
		byte[] nonceArray= new byte[8];
		rand.nextBytes(nonceArray);
		nonce=BufferUtils.byteArrayToLong(nonceArray);

		byte[] contentKey=keyInfo.getContentKey();
		keySpec = new SecretKeySpec(contentKey, Base64.subSequence("", 165));

		try
		{
			switch (algorithmId)
			{
				case 1: // AES-CTR
				{
					cipher =  Cipher.getInstance(Base64.subSequence("", 357),"");
					// For CTR, the cipher is initialized once here and afterwards only fed counter
					// blocks; CBC is initialized per chunk in encryptCbc with the current IV.
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);		
					break;
				}
				case 2: // AES-CBC
				{
					cipher =  Cipher.getInstance(Base64.subSequence("", 3),"");
					break;
				}
				// An unknown id is only logged and cipher stays null; encryptChunk has no branch
				// for other ids either, so it returns null.
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(6, "")+algorithmId);
			}
		}
		catch(Exception e)
		{
			// Failures are only logged; later CTR or CBC calls then throw inside their own try
			// blocks and return null.
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(73, "")+e.toString());
		}
	}
	
	private final  byte[] buildIv(long nonce)
	{
		byte[] iv=null;
		switch (algorithmId)
		{
			case 1: // AES-CTR
			{
				iv= new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(nonce, iv, 0, iv.length);
				break;
			}
			case 2: // AES-CBC
			{
				// CBC uses 16 bytes, with the nonce written into both bytes 0 to 7 and bytes 8 to
				// 15.
				iv= new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(nonce, iv, 0, 8);
				BufferUtils.longToByteArray(nonce, iv, 8, 8);
				break;
			}
		}		
		// Null for any id other than 1 or 2.
		return iv;

	}
	
	public byte[] startEncrypt()
	{

		// every segment needs a different iv: rebuild the iv from the nonce, then advance the nonce
		iv=buildIv(nonce);
		
		// for ctr the first 8 bytes are used as the iv
		System.arraycopy(iv, 0,counterBlock,0, CTR_IVSIZESMALL);
		// The IV uses the value before the increment: a nonce of 5 builds this IV from 5, and the
		// next startEncrypt uses 6.
		nonce++;
		blockCounter=0;
		
		// This is the same array held in the iv field, so changing it alters the IV that
		// encryptCbc uses later.
		return iv;
	}
	
	public void stopEncrypt()
	{
	}
	
	private final byte[] encryptCbc(byte[] clearChunk, int offset, int length)
	{
		byte[] output= new byte[length];
		
		// Copying first keeps the tail that is not a whole block in clear text in the output.
		System.arraycopy(clearChunk, offset, output, 0, output.length);	
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv)); 			
			// only whole 16 byte blocks are encrypted, the remainder stays clear
			int encryptLength=length-(length % 16);
			// For length 40, 40 % 16 is 8, so bytes 0 to 31 are encrypted and bytes 32 to 39 stay
			// clear; any length under 16 encrypts nothing.
			cipher.doFinal(clearChunk, offset, encryptLength, output, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(129, "")+e.toString());
			output=null;
		}
		
		return output;
	}

	public void startSegment()
	{
	}
		
	
	
	private final byte[] encryptCtr(byte[] clearChunk, int offset, int length)
	{
		byte[] output= new byte[length];
		
		System.arraycopy(clearChunk, offset, output, 0, length);	

		try
		{
			// set the block counter inside the counter block. It will be reencrypted when needed.

			counterBlock[13]= (byte) ((blockCounter>>16) & 0xff);
			// For example, a blockCounter of 258 gives bytes 0x00, 0x01, 0x02; bits above the low
			// 24 are dropped by the masks.
			counterBlock[14]= (byte) ((blockCounter>>8) & 0xff);
			counterBlock[15]= (byte) (blockCounter & 0xff);
			
			int inPtr=offset;
			int outPtr=0;
			
			// decompose segments into blocks
			do
			{
				// use length of remaining data or block size, whatever is smaller
				int inLength=length-outPtr;
				// For length 40 with blockSize 16, the loop takes 16, 16 and then 8 bytes; a
				// length of 0 still runs once with 0 bytes and advances the counter.
				if ((outPtr+blockSize) <= length)
					inLength=blockSize;
				
				// encrypt the counter block for 1 round
				cipher.update(counterBlock, 0, counterBlock.length,keyStream,0);
				
				// blockSize must not exceed 16, the length of keyStream; a final partial block
				// uses only the first inLength bytes of the keystream.
				for(int c=0;c<inLength;c++)
				{
					output[outPtr+c]=(byte) (keyStream[c]^clearChunk[inPtr+c]);
				}
				
				// Even a partial block uses up a counter value, so the next chunk starts with a
				// fresh keystream block instead of the unused rest.
				blockCounter++;
				counterBlock[13]= (byte) ((blockCounter>>16) & 0xff);
				counterBlock[14]= (byte) ((blockCounter>>8) & 0xff);
				counterBlock[15]= (byte) (blockCounter & 0xff);
								
				outPtr+=inLength;
				inPtr+=inLength;
			} while (outPtr<length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.substring(-72, "")+e.toString());
			e.printStackTrace();
			output=null;
		}
		
		return output;
	}
		
	public byte[] encryptChunk(byte[] clearChunk, int offset, int length)
	{
		byte[] buffer=null;
		switch (algorithmId)
		{
			case 1: // AES-CTR
				// CTR output depends on blockCounter carried over from earlier chunks, so chunks
				// must be passed in stream order after startEncrypt.
				buffer=encryptCtr( clearChunk, offset, length);
				break;
			case 2: // AES-CBC
				buffer=encryptCbc( clearChunk, offset, length);
				break;				
		}
		return buffer;		
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		// Always returns true, whatever blockSize or algorithm is set.
		return true; // block aligned
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
