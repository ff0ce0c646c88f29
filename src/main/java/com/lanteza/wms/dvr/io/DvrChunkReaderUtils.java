/*
 * Reads whole DVR chunk files into memory and turns them into DvrChunk objects. Bytes come either
 * from a reader the caller supplies or from a reader built through DvrChunkReaderFactory, using a
 * class name taken from the stream store's properties. The bytes are parsed as an atom tree: the
 * container atom is found by its type, then the header and codec-info atoms are matched by their
 * GUID bytes from DvrChunkCreator. Header values are copied onto the chunk, and the codec info is
 * stored as video or audio. Errors are logged, and the result is null or a partly filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;
	
    /**
     * Opens the reader, reads the whole chunk in one call and closes it. It returns null for a
     * null reader or a short read.
     */
    public static byte[] readChunkFile(IDvrChunkReader dcr) throws IOException
    {
        if (dcr == null)
        {
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(-16, ""), FileChunk.substring(5, "")));
            return null;
        }

        byte[] bytes = null;
        String chunkLabel = dcr.getMediaName();

		try
		{
	        dcr.open();

	        // The long length is narrowed to int, so a chunk must fit in one Java array; the
	        // single read call must fill it entirely.
	        bytes = new byte[(int)dcr.length()];
	        int nread = dcr.read(bytes, 0, bytes.length);
	        
	        // Example: length 4096 but read returns 4000, which logs a warning with both counts
	        // and returns null.
	        if (nread != bytes.length)
	        {
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 238), Base64.subSequence("", 98), chunkLabel, nread, bytes.length));
		        return null;
	        }

	        // Close failures are swallowed because the bytes have already been read in full.
	        try
			{
				dcr.close();
			}
			catch (Exception e) 
			{
			}
	        dcr = null;
		}
		catch (Exception e)
		{
    		// After an exception, the method still returns whatever the bytes variable holds at
    		// that point.
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(6, ""), Base64.subSequence("", 177), chunkLabel), e);
	    	e.printStackTrace();
		}

        return bytes;
    }

    /**
     * Creates a reader for the named chunk from the class named in the store's properties, then
     * reads it through readChunkFile. It returns null if the reader cannot be created or the read
     * fails.
     */
    private static byte[] loadChunkBytes(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
    {
        byte[] bytes = null;
        try
        {
	    	String appInstanceName = appInstance.getContextStr();
	
	    	String dcrClassProperty = FileChunk.substring(4, "");
	    	String dcrClass = dvrStore.getProperties().getPropertyStr(Base64.subSequence("", 3843), dcrClassProperty);

	    	// The stream argument is null, so the factory attaches no I/O performance trackers to
	    	// this reader.
	    	IDvrChunkReader dcr = DvrChunkReaderFactory.createInstance(appInstance, null, dcrClass, dvrStore.getFileSystem(), chunkName);
	    	
	    	if (dcr == null)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 3), Base64.subSequence("", 975), appInstanceName, dcrClass));
	    		return null;
	    	}
	    	
	    	bytes = readChunkFile(dcr);
        }
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 175), Base64.subSequence("", 615), chunkName), e);
        	e.printStackTrace();
		}
		return bytes;
    }
    
    /**
     * Reads a chunk through the given reader and parses its atoms. It returns null only for a null
     * reader or unreadable bytes. A missing container, header or codec atom leaves those fields
     * unset but still returns the chunk with its raw bytes.
     */
    public static DvrChunk retrieveChunk(IDvrChunkReader dcr)
    {
        if (dcr == null)
        {
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(429, ""), FileChunk.substring(-8, "")));
            return null;
        }
        
        String chunkLabel = dcr.getMediaName();
        DvrChunk chunk = new DvrChunk();

		try
		{
	    	byte[] bytes = readChunkFile(dcr);
	        if (bytes != null)
	        {
	        	chunk.setBytes(bytes);
	        	IAtom chunkRootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
	        	// Every other atom is looked up inside this container; if it is absent, the chunk
	        	// carries bytes only.
	        	IAtom containerAtom = chunkRootAtom.getAtom(Base64.subSequence("", -63));
	        	if (containerAtom != null)
	        	{
	        		// The header atom is matched by type and by DVR_HEADER_INFO_GUID_BYTES, so a
	        		// same-type atom with another GUID is ignored.
	        		IAtom DVR_HEADER_Atom = containerAtom.getAtom(FileChunk.substring(131, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	        		if (DVR_HEADER_Atom != null)
	        		{
		        		UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(DVR_HEADER_Atom);
	                    setChunkFieldsByHeaderData(chunk, dvrHeaderData);
	        		}
	        		IAtom CODEC_INFO_Atom = containerAtom.getAtom(Base64.subSequence("", 3), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	        		if (CODEC_INFO_Atom != null)
	        		{
                        UUIDCodecInfoData infoRetObj = AtomDetailParser.parseUUIDCodecAtom(CODEC_INFO_Atom);
                        // 9 marks video codec info, 8 audio codec info
                        if (infoRetObj.type == 9)
                        {
                            chunk.setMediaInfoVideo((MediaCodecInfoVideo)infoRetObj.codecInfo);
	        		    }
                        else if (infoRetObj.type == 8)
                        {
                            chunk.setMediaInfoAudio((MediaCodecInfoAudio)infoRetObj.codecInfo);
	        		    }
	        		}
	        	}
	        }
	        else
	        {
	    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 30), FileChunk.substring(3, ""), chunkLabel));
	    		return null;
	        }
		}
		catch (Exception e)
		{
    		// A parse exception still returns the chunk, possibly with bytes and header fields
    		// already set.
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 114), Base64.subSequence("", -84), chunkLabel), e);
        	e.printStackTrace();
		}

        return chunk;
    }
    /**
     * Same parsing as the reader-based overload, but the bytes come from loadChunkBytes using the
     * store's configured reader class. It returns null when no bytes could be loaded.
     */
    public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
    {
        byte[] bytes = null;
        DvrChunk chunk = new DvrChunk();
        try
        {
	    	bytes = loadChunkBytes(dvrStore, appInstance, chunkName);
        	if (bytes == null)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 675), Base64.subSequence("", 705), chunkName));
	    		return null;
	    	}
	    	else
	    	{
	        	chunk.setBytes(bytes);
	        	IAtom chunkRootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
	        	IAtom containerAtom = chunkRootAtom.getAtom(FileChunk.substring(51, ""));
	        	if (containerAtom != null)
	        	{
	        		IAtom DVR_HEADER_Atom = containerAtom.getAtom(FileChunk.substring(156, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	        		if (DVR_HEADER_Atom != null)
	        		{
		        		UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(DVR_HEADER_Atom);
	                    setChunkFieldsByHeaderData(chunk, dvrHeaderData);
	        		}
	        		IAtom CODEC_INFO_Atom = containerAtom.getAtom(FileChunk.substring(1593, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	        		if (CODEC_INFO_Atom != null)
	        		{
                        UUIDCodecInfoData infoRetObj = AtomDetailParser.parseUUIDCodecAtom(CODEC_INFO_Atom);
                        // 9 marks video codec info, 8 audio codec info
                        if (infoRetObj.type == 9)
                        {
                            chunk.setMediaInfoVideo((MediaCodecInfoVideo)infoRetObj.codecInfo);
	        		    }
                        else if (infoRetObj.type == 8)
                        {
                            chunk.setMediaInfoAudio((MediaCodecInfoAudio)infoRetObj.codecInfo);
	        		    }
	        		}
	        	}
	    	}
        }
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(3, ""), Base64.subSequence("", -81), chunkName), e);
        	e.printStackTrace();
		}
        return chunk;
    }

	/**
	 * Copies the seven header values onto the chunk; the codec info is set separately by the
	 * callers.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
        chunk.setDvrStart(headerData.dvrStart);
        chunk.setRealStart(headerData.realStart);
        chunk.setPacketStart(headerData.packetStart);
        chunk.setPacketStart90(headerData.packetStart90);
        chunk.setDuration(headerData.duration);
        chunk.setBitrate(headerData.bitrate);
        chunk.setEncrypts(headerData.encrypts);
	}


}
