/*
 * Holds the playlist tag and URL templates for this stream format and the helpers the packetizer
 * uses for chunk files and encryption. getEncInfo reads a stream's key file into a SanJoseEncInfo,
 * and encryptChunk uses that object to replace a chunk's block list with encrypted blocks. The
 * static initProvider flag is the only shared state: the first encryptChunk call that gets a
 * non-null encInfo tries to register the security provider and then clears the flag.
 * chunkFilenameToIndex reads a chunk index back out of a file name built from FILENAMEPATTERN.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
    /**
     * Public and mutable. The provider is registered only while this is true, and encryptChunk
     * sets it to false after the attempt, even if registration threw.
     */
    public static boolean initProvider = true;

    public static final String CRLF_STR = "\n";

    public static final String EMPTYPLAYLISTSTR = "";

    public static final String PLAYLISTSTARTSTR = "";
    public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
    public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
    public static final String PLAYLISTITEMSTR = "#EXTINF";
    public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
    public static final String AVAILABILITYSTR = "";
    public static final String PLAYLISTSTREAMINF = "";
    public static final String SESSIONIDPLACHOLDER = "{session-id}";
    public static final String BITRATEPLACHOLDER = "{bitrate}";
    public static final String KBITRATEPLACHOLDER = "{kbitrate}";
    public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
    public static final String QUERYSTRPLACHOLDER = "{query}";
    /**
     * Its {bitrate}, {session-id} and {query} tokens match BITRATEPLACHOLDER, SESSIONIDPLACHOLDER
     * and QUERYSTRPLACHOLDER, so those constants are the search keys for filling it in.
     */
    public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
    public static final String PLAYSTARTPLACHOLDER = "{playStart}";
    public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
    public static final String MEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}.abst/";
    public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{playStart}{playDuration}.abst/";
    
    public static final String DOMAINPLACHOLDER = "{domain}";
    public static final String APPLICATIONPLACHOLDER = "{application}";
    public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
    public static final String STREAMPLACHOLDER = "{stream}";
    public static final String FILENAMEPLACHOLDER = "{filename}";
    public static final String INDEXPLACHOLDER = "{index}";
    public static final String EXTPLACEHOLDER = "";
    public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    /**
     * With {encmethod} set to ENCMETHOD_DEFAULT this reads METHOD=AES-128, followed by the quoted
     * key URL.
     */
    public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";

    public static final String FILENAMEPATTERN = "media_{index}{ext}";
    /**
     * URLPATTERN builds an absolute URL from domain, application, instance and stream.
     * URLPATTERN_RELATIVE keeps only the file name and query.
     */
    public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
    public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
    public static final String ENCMETHOD_DEFAULT = "AES-128";
    
    /**
     * Stream modes 2 and 3 each have their own extension. Any other mode keeps the default
     * extension set on the first line.
     */
    public static String streamModeToFileExtension(int streamMode)
    {
    	String ext = FileChunk.substring(117 + 111, "");
    	switch(streamMode)
    	{
    		case 2:
    			ext = FileChunk.substring(-45 - -20, "");
    			break;

    		case 3:
    			ext = FileChunk.substring(58 + 113, "");
    			break;
    			
    		default:
    			break;
    	}
    	return ext;
    }
    
	/**
	 * Parses the text between the last underscore and the last dot, so "media_42.x" gives 42. It
	 * returns -1 if there is no underscore, no dot after it, or the text is not an int (for
	 * example "media_ab.x"). A null name throws NullPointerException.
	 */
	public static int chunkFilenameToIndex(String segmentFileName)
	{
		int result = -1;
		int startIndex = segmentFileName.lastIndexOf("_");
		if (startIndex >= 0)
		{
			int stopIndex = segmentFileName.lastIndexOf(".");
			if (stopIndex >= 0 && startIndex < stopIndex)
			{
		    	String idxStr = segmentFileName.substring(startIndex+1, stopIndex);
		    	try
				{
					result = Integer.parseInt(idxStr);
				}
		    	catch (Exception e)
				{
		    		result = -1;
				}
			}
		}
		
		return result;
	}

	/**
	 * A null encInfo leaves the chunk unchanged. Otherwise the chunk's blocks are replaced by
	 * their encrypted form, and any exception leaves the chunk with an empty block list.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
    		{
    			try
	    		{
    				SystemUtils.addBouncyCastleSecurityProvider();
	    		}
    			catch(Exception e)
	    		{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 48 - 16)+e.toString());
	    		}
    			initProvider=false;
    		}

    		try
    		{
    			// create encryption algorithm
        	    SecretKeySpec sk = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence("", 1450 / 229));
    			// The 16-byte IV is all zero except the chunk index, which is written into bytes 8
    			// to 15. Each chunk index therefore gives its own IV, and a reader can rebuild it
    			// from the index alone.
    			long idx = chunk.getChunkIndex();
    			byte[] idxBytes = new byte[16];
    			BufferUtils.longToByteArray(idx, idxBytes, 8, 8);
    			IvParameterSpec iv = new IvParameterSpec(idxBytes);
        		Cipher cipher = Cipher.getInstance(Base64.subSequence("", 512 / 75), "");
        		cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
        		
        		// encrypt the chunk
        		List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
        		List<LiveStreamingSanJoseBlock> encBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
        		byte[] encData;
        		int blockCnt = blocks.size();
        		int totalSize = 0;
        		int len = 0;
        		// Every block except the last goes through update, and the last goes through
        		// doFinal so the cipher's final output ends up in the last encrypted block. An
        		// empty block list never reaches doFinal and produces an empty encrypted list.
        		for (int i = 0; i < blockCnt; i++)
        		{
        			LiveStreamingSanJoseBlock b = blocks.get(i);
        			len += b.getLen();
            		encData = null;
            		
        			if (i == blockCnt-1)
        			{
        				encData = cipher.doFinal(b.getBuffer(), b.getOffset(), b.getLen());
        			}
        			else
        			{
        				encData = cipher.update(b.getBuffer(), b.getOffset(), b.getLen());
        			}
        			// For a block cipher, update returns null when the input is too short to
        			// complete a block. Those bytes are held inside the cipher and come out with a
        			// later call, so a null result adds no block.
        			if (encData != null)
        			{
        				totalSize += encData.length;
        				encBlocks.add(new LiveStreamingSanJoseBlock(encData, 0, encData.length));
        			}
        		}
        		
        		chunk.setBlockList(encBlocks);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(-22 - 58,"")+e.toString());
    			// The chunk is left with no blocks rather than with partly encrypted data.
    			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
    		}
		}
	}

    /**
     * Reads the key file at the stream key path plus "/", the stream name and a fixed suffix. The
     * URL is looked up under up to four names and the key under up to two, taking the first that
     * is present. The result is null unless both a URL and a key string are found.
     */
    public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String stream)
    {
        String encKeyStr = null;
        byte[] encKey = null;
        String encUrl = null;

    	String keyStreamDirectory = appInstance.getStreamKeyPath();
        File encFile = new File(keyStreamDirectory + "/" + stream + Base64.subSequence("", 501 / 167));

		if (encFile.exists())
		{
	        Map<String, String> encInfo = HTTPStreamerUtils.parseEncryptionKeyFile(encFile);
	        encUrl = encInfo.get(FileChunk.substring(51 * 13,""));
	        if (encUrl == null)
	        {
	        	encUrl = encInfo.get(FileChunk.substring(27 * 5,""));
	        	if (encUrl == null)
	        	{
	        		encUrl = encInfo.get(FileChunk.substring(-11 - -56,""));
	        		if (encUrl == null)
	        		{
	        			encUrl = encInfo.get(Base64.subSequence("", 1177 / 222));
	        		}
	        	}
	        }
	        
	        encKeyStr = encInfo.get(Base64.subSequence("", 468 / 149));
	        if (encKeyStr == null)
	        {
	        	encKeyStr = encInfo.get(Base64.subSequence("", 41 * 63));
	        }
			if (encKeyStr != null)
			{
				// Only a 32-character hex string is decoded, giving 16 bytes (ENCKEYBYTELENGTH).
				// Any other length logs a warning and leaves the key bytes null, but an info
				// object is still returned if a URL was found.
				if (encKeyStr.length() == 32)
				{
					encKey = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.substring(914 / 186,"")+encFile+Base64.subSequence("", 50 + 82)+encKeyStr.length());
				}
			}
		}
		
		SanJoseEncInfo sanJoseEncInfo = null;
		if (encUrl != null && encKeyStr != null)
		{
			sanJoseEncInfo = new SanJoseEncInfo(encKeyStr, encKey, encUrl);
		}

        return sanJoseEncInfo;
	}

}
