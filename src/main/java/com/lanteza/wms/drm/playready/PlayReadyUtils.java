/*
 * Helpers for PlayReady: turning an algorithm ID into its header name, building a PlayReadyKeyInfo
 * from a key file, and encrypting media payloads. Both encrypt methods call startEncrypt, then
 * encryptChunk, then stopEncrypt on the encryptor, and return the IV together with fragments that
 * keep the payload's byte order. Audio is encrypted as a single chunk. Video is walked as
 * length-prefixed units, each split into a clear leading part and an encrypted rest.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * ALGORITHMID_NONE and any unknown ID keep the default name.
	 */
	public static String algorithmIdToString(int id)
	{
		String output = Base64.subSequence("",-5+73);
		
		switch(id)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				output = Base64.subSequence("",24 - -62);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				output = Base64.subSequence("",-8 - -62);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_NONE:
			default:
				break;
		}
		return output;
	}
	
	/**
	 * Each property is looked up as keyParamPrefix plus a fixed suffix and is optional; a missing
	 * or unconvertible value leaves that field at its default, so the result may fail isComplete.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String keyParamPrefix)
	{
		String kid = null;
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		
        Map<String,String> dvrEncryptionKeyProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
        kid = dvrEncryptionKeyProps.get(keyParamPrefix + FileChunk.substring(34+78, ""));
		if (kid != null)
		{
			byte keyId[] = null;
			kid = kid.replace("", "");
			// Unlike the other byte values, the key ID text gets a fixed prefix before conversion.
			keyId = HTTPStreamerUtils.keyFileStrToBytes(Base64.subSequence("",31+66)+kid);
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}
		
		String laurl = dvrEncryptionKeyProps.get(keyParamPrefix + FileChunk.substring(123+112, ""));
		if (laurl != null)
		{
			keyInfo.setLicenseURL(laurl);
		}

		String s = dvrEncryptionKeyProps.get(keyParamPrefix + Base64.subSequence("",31*57));
		if (s != null)
		{
			byte contentKey[] = HTTPStreamerUtils.keyFileStrToBytes(s);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}
		
		s = dvrEncryptionKeyProps.get(keyParamPrefix + FileChunk.substring(-50-49, ""));
		if (s != null)
		{
			byte checksum[] = HTTPStreamerUtils.keyFileStrToBytes(s);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}
		
		s = dvrEncryptionKeyProps.get(keyParamPrefix + Base64.subSequence("",864/128));
		if (s != null)
		{
			byte seed[] = HTTPStreamerUtils.keyFileStrToBytes(s);
			if (seed != null)
				keyInfo.setSeed(seed);
		}
		
		s = dvrEncryptionKeyProps.get(keyParamPrefix + Base64.subSequence("",43*11));
		if (s != null)
		{
			// Matching is a case-insensitive substring test with CBC checked first; if neither
			// matches, the default CTR stays.
			if (s.toLowerCase().indexOf(Base64.subSequence("",72-67)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (s.toLowerCase().indexOf(Base64.subSequence("",-65 - -8)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}

		return keyInfo;
	}
	
	/**
	 * Encrypts size bytes from headerOffset as one chunk; a null chunk yields a result holding
	 * only the IV.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor,byte[] data,int headerOffset,int size)
	{
		PlayReadyEncryptionResult output = new PlayReadyEncryptionResult();
		
		byte iv[] = encryptor.startEncrypt();
		output.setIv(iv);
		
		byte encryptedChunk[] = encryptor.encryptChunk(data, headerOffset, size);
		if (encryptedChunk != null)
			output.getFragments().addPacketFragment(new RTPPacketFragment(encryptedChunk,0,encryptedChunk.length));
	
		encryptor.stopEncrypt();

		return output;
	}

	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor,byte[] data,int headerOffset,int size,int strip)
	{
		PlayReadyEncryptionResult output = new PlayReadyEncryptionResult();

		byte iv[] = encryptor.startEncrypt();
		output.setIv(iv);
		
		RTPPacketFragmentList fragments = output.getFragments();
		
		int pos=0;
		int sizeLeft = size;
		int i;
		
		boolean blockAlign = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
 		// Each unit starts with a 4-byte length i at headerOffset+pos and spans i+4 bytes. The
 		// loop stops at a non-positive length or at a unit running past size, and trailing bytes
 		// after that get no fragment.
 		while ((pos+4) <= sizeLeft )
		{
			i = BufferUtils.byteArrayToInt(data,headerOffset+pos,4);
			if (i <= 0 || (pos+4+i) > sizeLeft)
				break;

			// The clear part counts from the start of the length prefix and is capped at the unit
			// size.
			int stripSize = strip;
			if (stripSize > i+4)
				stripSize = i+4;
			
			int adjustedStripSize = stripSize;
			int encryptedChunkSize = i+4-stripSize;

			// Moves the remainder into the clear part so the encrypted part is a whole number of
			// blocks. With i=100, strip=5 and blockSize=16, 99 bytes would be encrypted; 99 % 16 =
			// 3, so 8 stay clear and 96 are encrypted.
			if (blockAlign)
			{
				// If length of chunk to be encrypted is not evenly divisible by the encryption block size!!
				if (encryptedChunkSize % blockSize != 0)
				{
					int padgSize = encryptedChunkSize % blockSize; 
					adjustedStripSize += padgSize;
					encryptedChunkSize -= padgSize; 
				}
			}

			// Adding the clear fragment before the encrypted one keeps the fragments in the same
			// order as the input bytes.
			fragments.addPacketFragment(new RTPPacketFragment(data,headerOffset+pos,adjustedStripSize));
			if (encryptedChunkSize > 0)
			{
				byte encryptedChunk[] = encryptor.encryptChunk(data, headerOffset+pos+adjustedStripSize, encryptedChunkSize);
				if (encryptedChunk != null)
					fragments.addPacketFragment(new RTPPacketFragment(encryptedChunk,0,encryptedChunk.length));
			}

			// A segment is recorded for every unit, even when its encrypted size is 0.
			output.addSegment(adjustedStripSize, encryptedChunkSize);
			pos += i+4;

			if (pos >= sizeLeft)
				break;
		}
		
		encryptor.stopEncrypt();
		
		return output;
	}
}
