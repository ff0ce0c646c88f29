/*
 * Serializes one Smooth Streaming track fragment as ISO base media file format boxes into a byte
 * array the caller supplies, and computes its size in advance. getFragmentSize adds up the same
 * per-box byte counts that the writeAtom methods emit, so a caller can size the buffer before
 * writing. Each box writer reserves an 8-byte header with startAtom, writes the body while
 * advancing offset, then fills the header from the measured length with stopAtom. Container boxes
 * are split into writeStart and writeStop calls that keep their body offset on the context's
 * stack, so they must be closed in reverse order of opening.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

/**
 * All members are static; per-write state lives only in the context object and the media passed
 * in.
 */
public class SmoothStreamingFragmentWriter
{
	public static final String DURATION_GUID = "";
    public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.subSequence("", 37 * 25));
    public static final String READ_AHEAD_GUID = "";
    public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.subSequence("", 121 + 97));

    /**
     * Every box begins with a 4-byte size followed by a 4-byte name, which is the space startAtom
     * skips and stopAtom fills.
     */
    public static final int ATOMHEADERSIZE = 8;
    public static final int VERSIONFLAGSSIZE = 4;
    /**
     * Sixteen bytes serve both as the length of a uuid box's identifier and, in getFragmentSize,
     * as the whole size of the fixed boxes: header 8 + version/flags 4 + one 4-byte field.
     */
    public static final int GUIDESIZE = 16;    
    
    
    
    /**
     * Same as getFragmentSize(media, true), so the mdat payload counts every packet's bytes.
     */
    public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
    {
    	return getFragmentSize(media, true);
    }
    
    /**
     * Sums getSize() over all packets, giving the mdat payload alone without its 8-byte header.
     */
    public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
    {
    	int len = 0;
    	List<SmoothStreamingMediaPacket> packets = media.packets;
    	for(SmoothStreamingMediaPacket packet:packets)
    	{
    		len+=packet.getSize();
    	}
    	return len;
    }
    
    /**
     * Mirrors the writeAtom methods byte for byte, so a layout change in any writer needs the
     * matching term changed here or the buffer will be sized wrong. Example with two packets of
     * 100 and 50 bytes, no uuid boxes and no PlayReady data: 8 + 16 + 8 + 16 + (16 + 24) + (8 + 4
     * + 2) + (8 + 150) = 260.
     */
    public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean onlyIncludeKeyFrames)
    {
    	int len = 0;
    	int numPackets = media.packets.size();
    	
    	int dataSize = 0;
    	// When the flag is true the payload is the sum of every packet's size; when false it stays
    	// zero and only box overhead plus the 8-byte mdat header are counted.
    	if(onlyIncludeKeyFrames)
    	{
    		List<SmoothStreamingMediaPacket> packets = media.packets;
    		for(SmoothStreamingMediaPacket packet:packets)
    		{
    			dataSize+=packet.getSize();
    		}
    	}
    
    	// moof
        len += ATOMHEADERSIZE;	
    	// mfhd
    	len += GUIDESIZE;	
    	// traf
    	len += ATOMHEADERSIZE;	
    	// tfhd
    	len += GUIDESIZE;	
        	// trun
    	len += GUIDESIZE + (numPackets * 12);
        	// sdtp
    	len += ATOMHEADERSIZE + VERSIONFLAGSSIZE + (numPackets); 
    	// The duration box is 44 bytes (two 8-byte values); the read-ahead box is 29 bytes plus 16
    	// per entry, the shift by 4 multiplying by 16.
    	if(media.writeUUID)
    	{
    		// uuid box track frag - duration info
    		len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 2*8;	
    		// uuid box track frag - read ahead durations
    		len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4);
    	}
    	if(media.playReadySampleData != null)
    	{
    		len += getPlayReadySize(media.playReadySampleData);
    	}
        // mdat
    	len += ATOMHEADERSIZE + dataSize;	
    	
    	return len;
    }
    
    /**
     * Returns 0 for null; otherwise 28 bytes of header, uuid and version/flags, 20 more when a key
     * id is present (3-byte algorithm id, 1-byte IV length, 16-byte key id), the 4-byte sample
     * count and getSize() bytes of sample info. Example: key id present and getSize() of 48 gives
     * 28 + 20 + 4 + 48 = 100.
     */
    public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
    {
    	int size = 0;
    	if(playReadySampleData != null)
    	{
        	int kidSize = 0;
        	if(playReadySampleData.getKeyId() != null)
        		kidSize = 20;
    		// uuid box track frag playready
    		size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE; 
    		size += kidSize;
    		size += 4;
    		size += playReadySampleData.getSize();
    	}
    	return size;
    }
    
    /**
     * Only reserves room: nothing is written, and the returned offset is where the body starts,
     * which the caller must later pass to stopAtom as startLoc.
     */
    public static int startAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	return offset + ATOMHEADERSIZE;
    }
    
    public static void stopAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, String atomName, int startLoc)
    {
    	// Body length is measured from the body start, and the header sits 8 bytes before it.
    	// Example: startLoc 108 and offset 124 give a 16-byte body and a size field of 24 written
    	// at 100.
    	int len = offset - startLoc;
    	int startLoc2 = startLoc - ATOMHEADERSIZE;
    	
    	BufferUtils.intToByteArray(len + ATOMHEADERSIZE, buffer, startLoc2, 4);
    	// Exactly 4 bytes of the name's encoding are copied, so the name must encode to at least 4
    	// bytes.
    	System.arraycopy(atomName.getBytes(), 0, buffer, startLoc2+4, 4);
    }

    /**
     * Places the header in the 8 bytes just before offset rather than before startLoc, and takes
     * its size as len + 8 instead of measuring, so offset must be the body start.
     */
    public static void stopAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, String atomName, int startLoc, int len)
    {
    	int startLoc2 = offset - ATOMHEADERSIZE;
    	
    	BufferUtils.intToByteArray(len + ATOMHEADERSIZE, buffer, startLoc2, 4);
    	System.arraycopy(atomName.getBytes(), 0, buffer, startLoc2+4, 4);
    }
    
    public static int writeStartMOOF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	// Pushed so writeStopMOOF can find this body start after the nested boxes have been
    	// written.
    	context.pushStartLoc(offset);
    	return offset;
    }
    
    public static int writeStopMOOF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	// Returns offset unchanged because the header space was already reserved at start.
    	stopAtom(buffer, offset, context, Base64.subSequence("", 312 / 53), context.popStartLoc());
    	return offset;
    }

    public static int writeStartMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    
    public static int writeStopMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.subSequence("", -30 - -49), context.popStartLoc());
    	return offset;
    }
    
    /**
     * Pops the matching start to keep the stack balanced, but the header goes directly before
     * offset and is sized from len rather than from how far offset moved.
     */
    public static int writeStopMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int len)
    {
    	stopAtom(buffer, offset, context, Base64.subSequence("", 833 / 207), context.popStartLoc(), len);
    	return offset;
    }

    public static int writeStartTRAF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	offset = startAtom(buffer, offset, context);
    	context.pushStartLoc(offset);
    	return offset;
    }
    
    public static int writeStopTRAF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
    {
    	stopAtom(buffer, offset, context, Base64.subSequence("", 740 / 217), context.popStartLoc());
    	return offset;
    }
    
    
    /**
     * Writes a fixed 16-byte box: header, zero version and flags, then the media's sequence number
     * in 4 bytes.
     */
    public static int writeAtomMFHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
    {
        // Any exception, for example from a buffer too short, is printed and swallowed; the offset
        // reached so far is returned and the header may be left unfilled. Each writeAtom method
        // below follows the same pattern.
        try
        {
        	int startLoc = offset = startAtom(buffer, offset, context);

        	// version
        	buffer[offset]=(byte)0x00;offset+=1;
        	// flags
        	BufferUtils.intToByteArray(0, buffer, offset, 3);offset+=3;
    		// sequence number
        	BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);offset+=4;
        	
        	stopAtom(buffer, offset, context, Base64.subSequence("", 13 + 120), startLoc);
        }
        catch(Exception e)
        {
        	System.out.println(Base64.subSequence("", 1031 / 249) + e.toString());
        }
        
    	return offset;
    }
    
    // track fragment header box
    public static int writeAtomTFHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
    {
    	try
    	{
    		// box header
        	int startLoc = offset = startAtom(buffer, offset, context);
        
        	// version
        	buffer[offset]=(byte)0x00;offset+=1;
        	// flags
        	BufferUtils.intToByteArray(0, buffer, offset, 3);offset+=3;
        	// track ID
        	BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);offset+=4;
        
        	stopAtom(buffer, offset, context, FileChunk.substring(47 * 49, ""), startLoc);
        }
    	catch(Exception e)
    	{
    		System.out.println(FileChunk.substring(1329 / 251, "") + e.toString());
    	}
    	return(offset);
    }
    
    // track fragment run box
    public static int writeAtomTRUN(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
    {
    	// Flags 0x0b00 set the standard trun bits for per-sample duration (0x100), size (0x200)
    	// and composition time offset (0x800), so each sample entry is 12 bytes, matching
    	// numPackets * 12 in getFragmentSize.
    	try
    	{
        	// box header
        	int startLoc = offset = startAtom(buffer, offset, context);
        
        	// version
        	buffer[offset]=(byte)0x00;offset+=1;
        	// flags, sample duration, size, ctts
        	BufferUtils.intToByteArray(0x0b00, buffer, offset, 3);offset+=3;

    		// sample count
        	int numPackets = media.packets.size();
        	BufferUtils.intToByteArray(numPackets, buffer, offset, 4);offset+=4;
        	int dts = 0;
        	// A sample's duration is the gap to the next packet's timecode; the last packet has no
        	// successor, so media.lastTimecode closes it. Example: timecodes 0 and 40 with
        	// lastTimecode 80 and timescale 10000 give 400000 for each sample.
        	for(int i=0; i<numPackets; i++)
        	{
        // sample duration
        		long duration;
        		long cts = 0;

				if (i == (numPackets-1))
				{
					// if last packet, use the media's last timecode
					duration = (media.lastTimecode - media.packets.get(i).getTimecode());
					cts = media.packets.get(i).getCTTS();
				}
				else
				{
					duration = media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode();
					cts = media.packets.get(i).getCTTS();
				}
				// Duration and the composition offset are both scaled by the timescale, and each
				// is written in 4 bytes.
				duration *= media.timescale;
				// cts is stored as an offset from dts
				int size = media.packets.get(i).getSize();
				cts *= media.timescale;

				dts += duration;
  
				BufferUtils.longToByteArray(duration, buffer, offset, 4);offset+=4;
				BufferUtils.intToByteArray(size, buffer, offset, 4);offset+=4;
				BufferUtils.longToByteArray(cts, buffer, offset, 4);offset+=4;
			}
        
        
        	stopAtom(buffer, offset, context, Base64.subSequence("", 29 + 17), startLoc);
            
        }
        catch(Exception e)
        {
        	System.out.println(FileChunk.substring(591 / 134, "") + e.toString());
        }
        	
        return(offset);
    }
    
    // sample dependency type box
    public static int writeAtomSDTP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
    {
        try
        {
        	// box header
        	int startLoc = offset = startAtom(buffer, offset, context);
        
        	// version
        	buffer[offset]=(byte)0x00;offset+=1;
        	// flags
        	BufferUtils.intToByteArray(0, buffer, offset, 3);offset+=3;
        
        	// One byte per packet, matching the numPackets term that getFragmentSize adds for this
        	// box.
        	int numPackets = media.packets.size();
        	for(int i=0; i<numPackets; i++)
        	{
        		// byte
        		int depFlags;
        		int val = media.packets.get(i).getFrameType();
        
        		// Uses the standard sdtp bit layout: frame type 1 gets 0x24 (depends on no other
        		// sample, others may depend on it); any other type gets 0x14 (depends on other
        		// samples, others may depend on it).
        		if (val == 1)
        		{
        			// keyframe
        			depFlags = 0x24;
        		}
        		else
        		{
        			// non-keyframe
        			depFlags = 0x14;
        		}
         
        		BufferUtils.longToByteArray(depFlags, buffer, offset, 1);offset++;
        	}
        
        	stopAtom(buffer, offset, context, Base64.subSequence("", 55 + 59), startLoc);
        }
        catch(Exception e)
        {
        	System.out.println(Base64.subSequence("", 21 - -20) + e.toString());
        }
        
    	return(offset);

    }

    // PlayReady sample data uuid
    public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia writerMedia)
    {
        try
        {
        	// box header
        	int startLoc = offset = startAtom(buffer, offset, context);
        	// uuid
            byte[] uuid = BufferUtils.decodeHexString(Base64.subSequence("", -54 - 28));
        	System.arraycopy(uuid, 0, buffer, offset, uuid.length); offset+=uuid.length;
        	// version
        	buffer[offset]=(byte)0x00;offset+=1;
        	// flags
        	byte[] keyId = writerMedia.playReadySampleData.getKeyId();
        	// Bit 0x1 marks that a key id section follows and bit 0x2 that the sample info carries
        	// subsample entries. Example: key id present with subsamples gives 0x3.
        	int flags = (keyId != null?0x1:0x0) + (writerMedia.playReadySampleData.isSubSamples()?0x2:0x0);
        	BufferUtils.intToByteArray(flags, buffer, offset, 3);offset+=3;

        	// Algorithm id takes 3 bytes and IV length 1, then the key id bytes; getPlayReadySize
        	// budgets 20 bytes for this section, so the key id must be 16 bytes for the sizes to
        	// agree.
        	if(keyId != null)
        	{
        		int algid = writerMedia.playReadySampleData.getAlgorithmId();
        		int ivLen = writerMedia.playReadySampleData.getIvLen();
            	// AlgorithmId
        		BufferUtils.intToByteArray(algid, buffer, offset, 3);offset+=3;
            	// ivLen
        		BufferUtils.intToByteArray(ivLen, buffer, offset, 1);offset+=1;
            	// key ID
            	System.arraycopy(keyId, 0, buffer, offset, keyId.length); offset+=keyId.length;
        	}
        	// samplecount
    		BufferUtils.intToByteArray(writerMedia.playReadySampleData.getCount(), buffer, offset, 4);offset+=4;
        	// sample info
    		List<RTPPacketFragment> fragments = (List<RTPPacketFragment>)(List)writerMedia.playReadySampleData.getFragments();
        	// Sample info is copied from each fragment in list order; the lengths must total
        	// getSize(), the amount getPlayReadySize reserved.
        	for(RTPPacketFragment fragment:fragments)
        	{
            	// sampleinfo
            	System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen()); offset+=fragment.getLen();
        	}
        
        	stopAtom(buffer, offset, context, Base64.subSequence("", 883 / 206), startLoc);
        
        }
        catch(Exception e)
        {
        	System.out.println(Base64.subSequence("", 742 / 210) + e.toString());
        }
        
        return(offset);
    }

    // duration and read ahead uuids
    public static int writeAtomUUID(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
    {
        try
        {
    	    // getFragmentSize counts both boxes under media.writeUUID, so this pair and that flag
    	    // go together.
    	    offset = writeAtomUUIDDuration(buffer, offset, context, media);
    	    offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.substring(368 / 92, "") + e.toString());
        }
    	return(offset);
    }
    
    // duration uuid
    public static int writeAtomUUIDDuration(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
    {
        try
        {
        	// Version 1 with an 8-byte start timecode and an 8-byte duration makes this box 44
        	// bytes: header 8, uuid 16, version/flags 4, two 8-byte values.
        	int startLoc = offset = startAtom(buffer, offset, context);
        
        	// uuid
        	byte[] uuid = BufferUtils.decodeHexString(FileChunk.substring(-63 - 23, ""));
        	System.arraycopy(uuid, 0, buffer, offset, uuid.length); offset+=uuid.length; 
        	// version
        	buffer[offset]=(byte)0x01;offset+=1;
        	// flags
        	BufferUtils.intToByteArray(0x0, buffer, offset, 3);offset+=3;
        	// fragment start time
        	BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);offset+=8;
        	// fragment duration
        	BufferUtils.longToByteArray(media.duration, buffer, offset, 8);offset+=8;
        
        	stopAtom(buffer, offset, context, FileChunk.substring(19 * 21, ""), startLoc);
        
        }
        catch(Exception e)
        {
        	System.out.println(Base64.subSequence("", -51 - -34) + e.toString());
        }
        
        return(offset);
    }
    
    // read ahead uuid
    public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia writerMedia)
    {
    	try
    	{
        	int startLoc = offset = startAtom(buffer, offset, context);
    
        	// uuid
        	System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length); offset+=READ_AHEAD_GUID_BYTES.length;
        	// version
        	buffer[offset]=(byte)0x01;offset+=1;
        	// flags
        	BufferUtils.intToByteArray(0x0, buffer, offset, 3);offset+=3;

        	// read ahead count
        	int len = writerMedia.readAheadDurations.length;
        	// The count gets a single byte, then 16 bytes per entry; readAheadStartTimes is
        	// indexed up to the durations' length, so it needs at least as many entries. Example:
        	// two entries make 8 + 16 + 4 + 1 + 32 = 61 bytes.
        	BufferUtils.intToByteArray(len, buffer, offset, 1);offset+=1;
        	// start time and duration of each read ahead fragment
        	for(int i=0; i<len; i++)
        	{
        		BufferUtils.longToByteArray(writerMedia.readAheadStartTimes[i], buffer, offset, 8);offset+=8;
        		BufferUtils.longToByteArray(writerMedia.readAheadDurations[i], buffer, offset, 8);offset+=8;
        	}
        
        	stopAtom(buffer, offset, context, Base64.subSequence("", 68 + 119), startLoc);
    
    	}
    	catch(Exception e)
    	{
    		System.out.println(FileChunk.substring(63 * 43, "") + e.toString());
    	}
    	
    	return(offset);
    }
}
