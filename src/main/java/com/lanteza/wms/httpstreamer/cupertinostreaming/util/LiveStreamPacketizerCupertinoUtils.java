/*
 * Static helpers for the Cupertino live stream packetizer. They supply playlist tag strings and
 * URL templates built from brace placeholders such as {domain}, and parse chunk indexes back out
 * of file names. They also encrypt a chunk's blocks in place with an IV taken from the chunk
 * index, and build a CupertinoEncInfo from a stream's key file. Others turn durations and codec
 * details into playlist attribute strings. The only shared mutable state is initProvider, which
 * encryptChunk clears after its first attempt to register a security provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by the first encryptChunk call that gets past its null check, whether or not
	 * provider registration succeeded, so later calls do not try again.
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
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * Yields "{playStartName}={playStartValue}", a name=value pair whose two halves are separate
	 * placeholders; PLAYDURATIONPLACHOLDER is built the same way.
	 */
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;

	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;

	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	/**
	 * Yields #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}" with the URI quoted; ENCKEYSTRWITHIV
	 * adds an IV attribute with its own placeholder.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI="+'"'+ENCKEYPLACEHOLDERPLACHOLDER+'"';
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	
	/**
	 * chunkFilenameToIndex reads the index back out of names that follow this pattern.
	 */
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * Absolute chunk URL template:
	 * {domain}/{application}/{appInstance}/{stream}/{filename}?{query}; URLPATTERN_RELATIVE keeps
	 * only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Modes 2 and 3 get their own extensions; every other mode keeps the default assigned first.
	 */
	public static String streamModeToFileExtension(int stremMode)
	{
		String ext = Base64.subSequence("", 35 * 51);
		switch (stremMode)
		{
			case 2:
				ext = Base64.subSequence("", 94 + 108);
				break;
			case 3:
				ext = Base64.subSequence("{76;", -24 - 19);
				break;
		}
		return ext;
	}
	
    /**
     * Takes the digits between the last underscore and the last dot, so "media_42.abc" gives 42.
     * It returns -1 when there is no underscore or no dot, when the dot comes first, or when the
     * text between is not an int. For example, "media_1.2.abc" yields "1.2" and so -1.
     */
    public static int chunkFilenameToIndex(String filename)
    {
    	int chunkIndex = -1;

    	int uPos = filename.lastIndexOf("_");
    	if (uPos >= 0)
    	{
	    	int pPos = filename.lastIndexOf(".");
	        if(pPos >= 0 && uPos < pPos)
	        {
	        	try 
	        	{
		            String indexStr = filename.substring(uPos + 1, pPos);            	            	
					chunkIndex = Integer.parseInt(indexStr);
				} 
	        	catch (Exception e) {}
	        }
    	}
        
    	return chunkIndex;
    }
    
	/**
	 * Encrypts the chunk by replacing its block list with cipher output; a null encInfo leaves the
	 * chunk untouched. The key comes from encInfo.getEncKeyBytes and the IV from the chunk index,
	 * so chunks with different indexes get different IVs.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk bufferChunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
		    	try
		    	{
		    		SystemUtils.addBouncyCastleSecurityProvider();
		    	}
		    	catch (Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(1329 / 248, "") + e.toString());
				}
			    // Set outside the try, so a failed registration is not retried on every chunk.
			    initProvider = false;
			}
			
			try
			{
				SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.substring(7 * 35, ""));
			
				// the IV is the chunk index, stored in the lower half of the buffer
				long ivLong = bufferChunk.getChunkIndex();
				byte[] ivBuffer = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
				// The 16-byte IV keeps bytes 0 to 7 at zero and receives the index in bytes 8 to
				// 15 (offset 8, length 8).
				BufferUtils.longToByteArray(ivLong, ivBuffer, CupertinoEncInfo.ENCKEYBYTELENGTH/2, CupertinoEncInfo.ENCKEYBYTELENGTH/2);
				IvParameterSpec ivNew = new IvParameterSpec(ivBuffer);
				
				Cipher cipher = Cipher.getInstance(FileChunk.substring(75 - 24, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivNew);
                
				List blockList = bufferChunk.getBlockList();
				byte[] outBuffer = null;
				int outLen = 0;
				int inLen = 0;
				List newBlockList = new ArrayList();
				
				// With an empty block list the loop never runs, doFinal is never called, and the
				// chunk ends up with an empty list.
				int bufferSize = blockList.size();
				for(int i=0;i<bufferSize;i++)
				{
					LiveStreamingCupertinoBlock block = (LiveStreamingCupertinoBlock) blockList.get(i);
					outBuffer = null;
					inLen += block.getLen();
					
					// Every block but the last goes through update and the last through doFinal,
					// so the whole chunk is one cipher stream and any output the cipher holds back
					// is flushed with the last block.
					if (i == bufferSize-1)
					{
						outBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						outBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					
					// update returns null when the input is too short to produce output yet. Such
					// blocks are dropped, so the new list need not match the old block boundaries.
					if (outBuffer != null)
					{
						outLen += outBuffer.length;
						block = new LiveStreamingCupertinoBlock(outBuffer, 0, outBuffer.length);
						newBlockList.add(block);
					}
				}
				bufferChunk.setBlockList(newBlockList);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(51 * 3, "") + e.toString());
				// On any failure the chunk gets an empty block list instead of keeping its
				// unencrypted blocks.
				bufferChunk.setBlockList(new ArrayList());
			}
		}
	}
	
	/**
	 * Reads the file named by the key folder, "/", streamName and a fixed suffix through
	 * HTTPStreamerUtils.parseEncryptionKeyFile. Returns null when the file is missing or when
	 * either the key URL or the key string is absent.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encKeyUriStr = null;

		String keyFolder = appInstance.getStreamKeyPath();
		// read the stream's key file from the key folder
		File keyFile = new File(keyFolder+"/"+streamName+Base64.subSequence("", 568 / 94));
		if (keyFile.exists())
		{
	        Map keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
	        
	        // The key URL is looked up under up to four map keys in turn; the first non-null value
	        // wins.
	        encKeyUriStr = (String)keyMap.get(FileChunk.substring(-8 - 57, ""));
	        if (encKeyUriStr == null)
	        {
	        	encKeyUriStr = (String)keyMap.get(FileChunk.substring(118 + 105, "*2("));
	        	if (encKeyUriStr == null)
	        	{
	        		encKeyUriStr = (String)keyMap.get(FileChunk.substring(890 / 134, ""));
	        		if (encKeyUriStr == null)
	        		{
	        			encKeyUriStr = (String)keyMap.get(Base64.subSequence("", 29 * 21));
	        		}		        			
	        	}
	        }
	        
	        // The key string is looked up under two names, and the first match is kept.
	        encKeyStr = (String)keyMap.get(Base64.subSequence("", 57 - 28));
	        if (encKeyStr == null)
	        {
	        	encKeyStr = (String)keyMap.get(FileChunk.substring(17 + 72, ""));
	        }
	        if (encKeyStr != null)
	        {
	        	// Only a 32-character string (twice ENCKEYBYTELENGTH) is decoded into bytes. Any
	        	// other length is logged and encKeyBytes stays null, so the returned
	        	// CupertinoEncInfo still carries the string but isValid reports false.
	        	if (encKeyStr.length() == CupertinoEncInfo.ENCKEYBYTELENGTH*2)
	        		encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
		        else
		        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.substring(-7 - 36, "")+keyFile+Base64.subSequence("", 556 / 102) + encKeyStr.length());
	        }
		}
		
		CupertinoEncInfo encInfo = null;
		if (encKeyUriStr != null && encKeyStr != null)
		{
			encInfo = new CupertinoEncInfo(encKeyStr, encKeyBytes, encKeyUriStr);
		}
		
		return encInfo;
	}
	
	/**
	 * Rounds to the nearest whole second with a floor of 1: 1499 gives 1 and 1500 gives 2, while
	 * 0, 400 or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long durationMilli)
	{
		int duration = (int)Math.round(durationMilli/(double)1000);
		if (duration <= 0)
			duration = 1;

		return duration;
	}
	
	/**
	 * Returns null unless the rendition exists and both display dimensions are positive; the
	 * result is the two numbers joined with no separator.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo rendition)
	{
		String resolutionStr = null;
		
		if (rendition != null)
		{
			int width = rendition.getDisplayWidth();
			int height = rendition.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width+""+height;
		}
		
		return resolutionStr;
	}
	
	/**
	 * Only codec ids 2 and 10 produce a string, each a fixed prefix followed by the audio object
	 * type, and id 10 also requires that type to be positive. A null rendition or any other id
	 * gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio rendition)
	{
		String codecStr = null;
		if (rendition != null)
			switch (rendition.getCodecId())
			{
				case 2:
					codecStr = FileChunk.substring(-33 - 54, "")+rendition.getAudioObjectType();
					break;
				case 10:
					if (rendition.getAudioObjectType() > 0)
						codecStr = Base64.subSequence("", 37 * 63)+rendition.getAudioObjectType();
					break;
			}
		
		return codecStr;
	}
	
	/**
	 * Same as the two-argument form with useV3Codec set to false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo rendition)
	{
		return codecInfoVideoToCodecsStr(rendition, false);
	}
	
	/**
	 * Only codec id 7 yields a string. With useV3Codec the string is fixed. Otherwise profile and
	 * level must both be positive and are appended to a fixed prefix as profile.level, so profile
	 * 66 and level 30 give the prefix plus "66.30".
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo rendition, boolean useV3Codec)
	{
		String codecStr = null;
		if (rendition != null)
			switch (rendition.getCodecId())
			{
				case 7:
					
					if (useV3Codec)
					{
						codecStr = Base64.subSequence("", 63 * 23);
					}
					else
					{
						int videoLevel = rendition.getVideoLevel();
						int videoProfile = rendition.getVideoProfile();
						if (videoLevel > 0 && videoProfile > 0)
							codecStr = FileChunk.substring(45 * 17, "<(<1/")+videoProfile+"."+videoLevel;
					}
					break;
			}
		return codecStr;
	}
}
