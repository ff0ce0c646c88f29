/*
 * Holds the key material and settings for one PlayReady-protected stream: key ID, seed, content
 * key, checksum, license URL, algorithm and IV length. Callers fill it through setters, and
 * PlayReadyUtils.parseKeyFile builds one from a key file. From these fields it builds a header
 * string and wraps that string's bytes into a binary protection header. It also writes a
 * length-prefixed binary record for the DVR encryption interface. isComplete tells whether the
 * fields needed for encryption are set. The getters hand out the stored arrays themselves, while
 * clone gives the copy its own arrays.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{

    public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = ""; 
    public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
		
	/**
	 * Defaults to CTR, so a new instance needs only a content key, checksum and license URL to
	 * pass isComplete.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte keyId[] = null;
	byte seed[] = null;
	byte contentKey[] = null;
	byte checksum[] = null;
	String licenseURL = null;
	/**
	 * Defaults to 16; within this class it is only stored, copied by clone and written into the
	 * serialized record.
	 */
	private int ivLen = 16;
	
	@Override
	public String toString()
	{

		StringBuffer str = new StringBuffer();

		// Each null byte field is printed as a fixed placeholder instead of being hex or Base64
		// encoded, so a partly filled instance can still be printed; a null licenseURL is
		// concatenated as is.
		str.append(Base64.subSequence("", -38 - -54));
		str.append(Base64.subSequence("", 615 / 131) + getKeyIdAsString() + Base64.subSequence("", 35 - 33));

		str.append(Base64.subSequence("", 31 * 29) + ((contentKey == null) ? Base64.subSequence("", 3 + 122) : BufferUtils.encodeHexString(contentKey)) + FileChunk.substring(9 * 27, ""));
		str.append(FileChunk.substring(65 + 118, "") + ((contentKey == null) ? Base64.subSequence("", 31 * 27) : Base64.encodeBytes(contentKey)) + Base64.subSequence("", 36 - 47));

		str.append(Base64.subSequence("", 1045 / 181) + ((checksum == null) ? Base64.subSequence("", 480 / 151) : BufferUtils.encodeHexString(checksum)) + FileChunk.substring(43 - 21, ""));
		str.append(Base64.subSequence("", 368 / 83) + ((checksum == null) ? FileChunk.substring(63 - 58, "") : Base64.encodeBytes(checksum)) + Base64.subSequence("", 98 + 95));

		str.append(FileChunk.substring(685 / 153, "") + licenseURL + FileChunk.substring(13 * 13, ""));
		str.append(FileChunk.substring(27 + 113, "") + algorithmId + FileChunk.substring(11 * 57, ""));

		str.append(Base64.subSequence("", 25 * 33) + ((seed == null) ? Base64.subSequence("", 29 * 39) : BufferUtils.encodeHexString(seed)) + "");

		str.append("");

		return str.toString();
	}

	public boolean isComplete()
	{
	    // Key ID and seed are not required here, and a key ID is optional elsewhere too
	    // (getWRMHeaderStr falls back to length 16 without one).
	    return contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}

	public String getKeyIdAsString()
	{
		// Upper-case hex of the key ID, or the empty string when none is set.
		String keyIdStr = (keyId == null) ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();

		// Only a 16-byte key ID (32 hex digits) goes through the regrouping into 8, 4, 4, 4 and 12
		// digit pieces; any other length is returned as plain hex.
		if (keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);

		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	
	/**
	 * Builds the header text from the key length, the algorithm name, the byte-swapped key ID in
	 * Base64, the checksum in Base64 and the license URL; null values become empty strings.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr = (checksum == null) ? "" : Base64.encodeBytes(checksum);
		String urlStr = (licenseURL == null) ? "" : licenseURL;
		int keyIdLen = (keyId == null) ? 16 : keyId.length;
		String keyIdB64 = "";
		
		if (keyId != null)
		{
			// Byte swap KeyID before encoding
			byte keyIdCopy[] = new byte[keyId.length];
			// Working on a copy leaves the stored keyId in its original byte order.
			System.arraycopy(keyId, 0, keyIdCopy, 0, keyId.length);
			
			// A 16-byte ID gets the little-endian GUID layout: bytes 0-3 reversed, 4-5 and 6-7
			// swapped, 8-15 unchanged, so 00 01 02 03 04 05 06 07 … becomes 03 02 01 00 05 04 07
			// 06 …; other lengths are encoded unswapped.
			if (keyId.length == 16)
			{
				keyIdCopy[0] = keyId[3];
				keyIdCopy[1] = keyId[2];
				keyIdCopy[2] = keyId[1];
				keyIdCopy[3] = keyId[0];
				keyIdCopy[4] = keyId[5];
				keyIdCopy[5] = keyId[4];
				keyIdCopy[6] = keyId[7];
				keyIdCopy[7] = keyId[6];
			}
			
			keyIdB64 = Base64.encodeBytes(keyIdCopy);
		}

		return
		FileChunk.substring(40 + 39, "")+
		keyIdLen+
		FileChunk.substring(59 * 33, "")+
		PlayReadyUtils.algorithmIdToString(algorithmId)+
		Base64.subSequence("", 1 - 10)+
		keyIdB64+
		Base64.subSequence("", 21 + 75)+
		checksumStr+
		Base64.subSequence("", -2 - -20)+
		urlStr+
		Base64.subSequence("", 459 / 68);
	}

	/**
	 * Returns null, after logging, if any step throws.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		byte protectionHeaderBytes[] = null;
		
		try
		{
			// An unsupported charset name throws here and leads to the null return; a result
			// shorter than two bytes fails on the next allocation with a negative size.
			byte headerBytes1[] = getWRMHeaderStr().getBytes(Base64.subSequence("", 42 - 54));
			
			// Skip the first two bytes and swap the bytes of each pair
			byte headerBytes2[] = headerBytes1;
			// Drops the first two bytes and swaps each following pair: A B C D E F becomes D C F
			// E; when the remaining length is odd, the last byte stays zero.
			headerBytes1 = new byte[headerBytes2.length - 2];
			for (int i = 0; i < headerBytes1.length / 2; i++)
			{
				headerBytes1[i * 2 + 0] = headerBytes2[2 + i * 2 + 1];
				headerBytes1[i * 2 + 1] = headerBytes2[2 + i * 2 + 0];
			}
			
			int idx = 0;
			// Sized for the 4-byte total length, the five 2-byte fields (10 bytes) and 10240
			// trailing bytes left zero; a 1000-byte header gives 11254, and that full size is what
			// goes into the length field.
			protectionHeaderBytes = new byte[4 + headerBytes1.length + 10 + 10240];
			
			// Total size
			BufferUtils.intToByteArray(protectionHeaderBytes.length, protectionHeaderBytes, idx, 4, true);
			idx+=4;
			
			protectionHeaderBytes[idx++] = 2;
			protectionHeaderBytes[idx++] = 0;
			
			protectionHeaderBytes[idx++] = 1;
			protectionHeaderBytes[idx++] = 0;

			// Header length
			BufferUtils.intToByteArray(headerBytes1.length, protectionHeaderBytes, idx, 2, true);
			idx+=2;
			
			System.arraycopy(headerBytes1, 0, protectionHeaderBytes, idx, headerBytes1.length);
			idx += headerBytes1.length;

			// The rest of the buffer after these two fields stays zero.
			protectionHeaderBytes[idx++] = 3;
			protectionHeaderBytes[idx++] = 0;
			
			protectionHeaderBytes[idx++] = 0;
			protectionHeaderBytes[idx++] = 40;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.substring(989/148,"") + e.toString());
		}
		return protectionHeaderBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

    public int getAlgorithmId()
    {
        return algorithmId;
    }

    public void setAlgorithmId(int algorithmId)
    {
        this.algorithmId = algorithmId;
    }

    // IDvrEncryptionInfo support
    public int getEncryptionType()
    {
        // Constant type code; serialize writes the same value as its second byte.
        return 2;
    }        
    
    public int getSerializeSize()
    {
        // Two leading bytes, two 4-byte ints, then each of the five fields adds its length plus a
        // 2-byte length prefix (the final 10). With a 16-byte key ID, 16-byte content key, 8-byte
        // checksum, no seed and a 30-character URL: 2+4+4+16+0+16+8+30+10 = 90.
        return 2+4+4+ ArrayUtils.length(keyId)+ArrayUtils.length(seed)+ArrayUtils.length(contentKey)+ArrayUtils.length(checksum)+StringUtils.length(licenseURL)+10;
    }
    
	public byte[] serialize()
    {
    	// The array is exactly getSerializeSize long, so the field lengths must not change between
    	// the two calls.
    	byte data[] = new byte[getSerializeSize()];
        serialize(data,0);
        return data;
    }        
    
    /**
     * Writes bytes 1 and 2, the algorithm ID and IV length, then keyId, seed, contentKey, checksum
     * and licenseURL in that order, each after a 2-byte length. A null field writes length 0 and
     * no bytes. The caller must leave getSerializeSize bytes free from destPos, and the return
     * value is the position just past the record.
     */
    public int serialize(byte[] data,int destPos)
    {
        int startPos = 0;
        
        data[destPos++] = 1;
        data[destPos++] = 2;

        BufferUtils.intToByteArray(algorithmId,data,destPos,4);
        destPos+=4;

        BufferUtils.intToByteArray(ivLen,data,destPos,4);
        destPos+=4;

        int len = ArrayUtils.length(keyId);
        BufferUtils.intToByteArray(len,data,destPos,2);
        destPos+=2;
        if (keyId != null)
        {
        	System.arraycopy(keyId,0,data,destPos,len);
            destPos+=len;
        }
        
    	len = ArrayUtils.length(seed);
        BufferUtils.intToByteArray(len,data,destPos,2);
        destPos+=2;
        if (seed != null)
        {
        	System.arraycopy(seed,0,data,destPos,len);
            destPos+=len;
        }

    	len = ArrayUtils.length(contentKey);
        BufferUtils.intToByteArray(len,data,destPos,2);
        destPos+=2;
        if (contentKey != null)
        {
        	System.arraycopy(contentKey,0,data,destPos,len);
            destPos+=len;
        }

    	len = ArrayUtils.length(checksum);
        BufferUtils.intToByteArray(len,data,destPos,2);
        destPos+=2;
        if (checksum != null)
        {
        	System.arraycopy(checksum,0,data,destPos,len);
            destPos+=len;
        }
        
    	len = StringUtils.length(licenseURL);
        BufferUtils.intToByteArray(len,data,destPos,2);
        destPos+=2;
        if (licenseURL != null)
        {
        	System.arraycopy(licenseURL.getBytes(),0,data,destPos,len);
            destPos+=len;
        }
        
        return destPos;
    }
    
	@Override
	public Object clone()throws CloneNotSupportedException 
	{
		// Builds a fresh instance rather than using super.clone, and gives each non-null byte
		// array its own copy so later changes to one side's arrays do not reach the other; the
		// immutable URL string is shared.
		PlayReadyKeyInfo copy = new PlayReadyKeyInfo();

		copy.algorithmId = algorithmId;
		copy.ivLen = ivLen;
		copy.licenseURL = licenseURL;
		
		if (keyId != null)
		{
			copy.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, copy.keyId ,0, copy.keyId.length);
		}
		
		if (seed != null)
		{
			copy.seed = new byte[seed.length];
			System.arraycopy(seed, 0, copy.seed ,0, copy.seed.length);
		}

		if (contentKey != null)
		{
			copy.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, copy.contentKey ,0, copy.contentKey.length);
		}

		if (checksum != null)
		{
			copy.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, copy.checksum ,0, copy.checksum.length);
		}
		
		return copy;
    }
}
