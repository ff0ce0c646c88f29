/*
 * Scans raw MPEG-2 video bytes for start codes, a 00 00 01 prefix plus one code byte, and acts on
 * the units between them. decodeConfigBytes reads the size, aspect, frame rate, profile and level
 * from a sequence header and the extension right after it. extractCodecBytes copies that header
 * pair out of an RTP packet. The formatPacket methods tag packets with a frame type: 1 for intra,
 * 3 for B or D pictures, 2 otherwise. The list variant also splits a packet into one packet per
 * picture and gives each a derived timecode.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// display aspect ratio per aspect_ratio_information; 1 (square samples) keeps the frame width
	public static final int[][] ff_mpeg2_aspect = {
		{0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100}
	};

	public static final double[] ff_mpeg1_aspect = {
		0.0, 1.0, 0.6735, 0.7031,
	    0.7615, 0.8055, 0.8437, 0.8935,
	    0.9157, 0.9815, 1.0255, 1.0695,
	    1.095, 1.1575, 1.2015
	};

	/**
	 * Frame rate numerator and denominator indexed by the 4-bit frame_rate_code; code 4 gives
	 * 30000/1001, about 29.97 fps. Entry 0 has denominator 0, so callers skip it.
	 */
	public static final int[][] ff_frame_rate_tab = {
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001},
		{30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	};
	
	/**
	 * Each 00 00 01 B3 found in the window [offset, offset+bufferLen) is parsed from a copy of the
	 * bytes after it. The loop keeps going, so a later sequence header overwrites the fields of an
	 * earlier one, and the display size is derived once, after the scan.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int bufferLen)
	{
		MPEG2CodecConfigInfo ci = new MPEG2CodecConfigInfo();
		
		for(int i=0;i<bufferLen-5;i++)
		{
			if(buffer[i+offset+0]==0 && buffer[i+offset+1]==0 && buffer[i+offset+2]==1 && buffer[i+offset+3]==(byte)0xb3)
			{
				int bufferLen2 = bufferLen-(i+4);
		
				if(bufferLen2<=0)
					break;
				
				byte[] dst = new byte[bufferLen2];
				System.arraycopy(buffer,i+offset+4,dst,0,dst.length);

				BitReader bitReader = new BitReader(dst);

				// 12-bit sizes; the sequence extension can add two higher bits later.
				ci.frameWidth = bitReader.getInt(12);
				ci.frameHeight = bitReader.getInt(12);
				
				ci.aspect_ratio_info = bitReader.getInt(4);
				// Codes 5 and above leave the aspect at 0:0, so the display width later stays
				// equal to the frame width.
				if(ci.aspect_ratio_info<ff_mpeg2_aspect.length)
				{
					ci.aspect_num = ff_mpeg2_aspect[ci.aspect_ratio_info][0];
					ci.aspect_den = ff_mpeg2_aspect[ci.aspect_ratio_info][1];
				}
				
				ci.frame_rate_index = bitReader.getInt(4);
				
				if(ci.frame_rate_index<ff_frame_rate_tab.length)
				{
					if(ff_frame_rate_tab[ci.frame_rate_index][1]>0)
					{
						ci.frameRate = (double)ff_frame_rate_tab[ci.frame_rate_index][0]/(double)ff_frame_rate_tab[ci.frame_rate_index][1];
					}
				}
				
				// bit rate, marker bit and vbv buffer size, then constrained parameters flag
				bitReader.skip(29);
				bitReader.skip(1);
				
				// Each loaded matrix is 64 eight-bit values. Both flags are consumed in order so
				// that the reader lands on the next start code.
				int loadIntraQuantizerMatrix = bitReader.getInt(1);
				if(loadIntraQuantizerMatrix>0)
				{
					bitReader.skip(8*64);
				}
				
				int loadNonIntraQuantizerMatrix = bitReader.getInt(1);
				if(loadNonIntraQuantizerMatrix>0)
				{
					bitReader.skip(8*64);
				}				
				
				// With no bits left there is no extension to read, so the scan ends with only the
				// header values.
				if(bitReader.remaining()<=0)
					break;
				
				// These 16 bits are the 00 00 of the next start code prefix; the next 16 bits read
				// 01 B5 only when a sequence extension follows directly.
				bitReader.getInt(16);
								
				int startCode = bitReader.getInt(16);
				if(startCode==0x01b5)		// extension start code
				{					
					bitReader.skip(4);	// skip sequence_extension_id

			        // The escape bit, 3-bit profile and 4-bit level together form the 8-bit
			        // profile_and_level_indication.
			        ci.escx = bitReader.getInt(1);	        		        
			        ci.profile = bitReader.getInt(3);
			        ci.level = bitReader.getInt(4);
			        ci.progressive = bitReader.getInt(1)>0;
			        
			        bitReader.skip(2); // chroma_format
			        
			        // Extension bits become bits 12 and 13: a 12-bit width of 0 with extension 1
			        // gives 4096.
			        int horizontalSizeExtension = bitReader.getInt(2);
			        if(horizontalSizeExtension>0)
			        	ci.frameWidth = ci.frameWidth | (horizontalSizeExtension<<12);
			        
					int verticalSizeExtension = bitReader.getInt(2);
					if(verticalSizeExtension>0)
						ci.frameHeight = ci.frameHeight | (verticalSizeExtension<<12);			        
				}				
 			}
		}
		
		ci.displayWidth = ci.frameWidth;
		ci.displayHeight = ci.frameHeight;
		
		// Width is rebuilt from height and aspect: 576 lines at 4:3 give 576*4/3 = 768, and 1080
		// at 16:9 give 1920.
		if(ci.aspect_num>0 && ci.aspect_den>0)
			ci.displayWidth = (ci.displayHeight*ci.aspect_num)/ci.aspect_den;
		
		return ci;		
	}
	
	/**
	 * A unit runs from one recognized start code (0xB0 to 0xBF, 0x00, 0x01 or 0xAF) to the next.
	 * Only sequence header units, and an extension unit directly after one, are kept and joined in
	 * order. The result is null when no sequence header was found.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		boolean hasSequenceHeader = false;
		int bufferLen = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if(buffer==null)
			return null;
		
		int pos = -1;
		int prevCode=-1;
		byte[] dst=null;
		List<RTPPacketFragment> listFrag = new ArrayList<RTPPacketFragment>();
		int dstSize=0;
		
		for(int i=0;i<bufferLen-5;i++)
		{
			if(buffer[i+0]==0 && buffer[i+1]==0 && buffer[i+2]==1 && (((buffer[i+3]&0xf0)==0xb0) || ((buffer[i+3]&0xff)==0) || ((buffer[i+3]&0xff)==1) || ((buffer[i+3]&0xff)==0xaf)))
			{
				if(pos>=0)
				{
					if(buffer[pos+0]==0 && buffer[pos+1]==0 && buffer[pos+2]==1 && ((buffer[pos+3]==(byte)0xb3) || (buffer[pos+3]==(byte)0xb5)))
					{
						if((byte)buffer[pos+3]==(byte)0xb3)
							hasSequenceHeader=true;
						
						// keep the sequence header and the extension that directly follows it
						if((byte)buffer[pos+3]==(byte)0xb3 || prevCode==0xb3)
						{
							listFrag.add(new RTPPacketFragment(buffer, pos, i-pos));

							dstSize+=(i-pos);
						}
						
						if((byte)buffer[pos+3]==(byte)0xb3)
							prevCode=0xb3;
						else
							prevCode=0xb5;	
									                    
					}
					else
					{
						// Any other unit breaks the chain, so an extension that does not directly
						// follow a sequence header is not copied.
						prevCode=0;	                    	
					}
				}
				
				pos=i;
			}
		}
	        
		// The last unit has no following start code, so it runs to the end of the packet.
		if(pos>=0)
		{
			if(buffer[pos+0]==0 && buffer[pos+1]==0 && buffer[pos+2]==1 && ((buffer[pos+3]==(byte)0xb3) || (buffer[pos+3]==(byte)0xb5)))
			{
				if((byte)buffer[pos+3]==(byte)0xb3)
					hasSequenceHeader=true;
				
				if((byte)buffer[pos+3]==(byte)0xb3 || prevCode==0xb3)
				{
					listFrag.add(new RTPPacketFragment(buffer, pos, bufferLen-pos));
					dstSize+=(bufferLen-pos);
				}				
		    }						
		}
		
		
		if(hasSequenceHeader && listFrag.size()>=1)
		{				
			dst = new byte[dstSize];
			int offset=0;
	        for (RTPPacketFragment fragment : listFrag)
	        {
	        	System.arraycopy(fragment.getBuffer(),fragment.getOffset(),dst,offset,fragment.getLen());
				offset+=fragment.getLen();
	        }   			
		}
		
		return dst;
	}	
	
	
	/**
	 * Prints the packet timing and the name and byte position of each known start code. It then
	 * substitutes the frame type from the last picture header into the text before printing.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{
		int bufferLen = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if(buffer==null)
			return;
		
		Map<Long,String> map = new HashMap<Long,String>();
		
		map.put(new Long(0x000001b7L),FileChunk.substring(9 - 57, ""));
		map.put(new Long(0x000001b3L),Base64.subSequence("", 294 / 55));
		map.put(new Long(0x000001b8L),Base64.subSequence("", 1234 / 228));
		map.put(new Long(0x00000100L),FileChunk.substring(80 - 74, ""));
		map.put(new Long(0x00000101L),FileChunk.substring(-16 - 13, ""));
		map.put(new Long(0x000001afL),Base64.subSequence("", 23 * 49));
		map.put(new Long(0x000001b5L),Base64.subSequence("", 83 - 60));
		map.put(new Long(0x000001b2L),FileChunk.substring(51 * 21, ""));
				
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence("", 11 * 57) + rtpPacket.getTimecode() + Base64.subSequence("", 33 * 27) + rtpPacket.getTimeoffset() + FileChunk.substring(42 - -9, ""));

		int frameType = 2;
		
		for(int i=0;i<bufferLen-3;i++)
		{
			long code = BufferUtils.byteArrayToLong(buffer,i,4);

			String strCode = (String)map.get(new Long(code));
			if(strCode!=null)
			{
				sb.append(strCode + Base64.subSequence("", 21 * 61) + i + "\n");
			}			
			
			if(buffer[i+0]==0 && buffer[i+1]==0 && buffer[i+2]==1)
			{
				if((buffer[i+3] == 0))
				{
					BitReader br = new BitReader(buffer, i+4, (buffer.length)-(i+4));
					// Skips the 10-bit temporal_reference to reach the 3-bit picture_coding_type.
					br.skip(10);
					int picture_coding_type = br.getInt(3);

					if(picture_coding_type==1)
						frameType=1;
					else if(picture_coding_type==3 || picture_coding_type==4)
						frameType=3;
				}
			}
			
		}
		
		sb.append(Base64.subSequence("", 31 * 5));
		System.out.println(sb.toString().replace(FileChunk.substring(601 / 124, ""),FLVUtils.frameTypeToString(frameType)));
	}
	
	
	static long unsetTimestamp = -1L;
	
	/**
	 * Splits a packet at its picture start codes. With one picture, the packet is retagged and
	 * returned as it is; with none, the list is empty. With several pictures, each clone points
	 * into the shared buffer, and all clones after the first get timecodes spaced by the frame
	 * rate.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long timeOffset)
	{
		List<RTPPacket> list = new ArrayList<RTPPacket>();
		int bufferLen = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if(buffer==null)
			return list;
		
		int frameType = 2;
		int pos = -1;
		int oldPos=0;
		int num=0;
		int den=0;

		int picCnt = 0;
		
		// Stepping by 3 still meets every prefix, because three consecutive bytes always include a
		// visited position and each prefix byte is 0 or 1.
		for(int i=0;i<bufferLen-3;i+=3)
		{
			if(((int)buffer[i] & 0xff)<=1)
			{
				// step back up to two bytes to land on a start code prefix
				boolean isPB = false;
				for(int j=0;j<=2;j++)
				{
					if(i>=j)
					{
						if(buffer[i-j+0]==0 &&	buffer[i-j+1]==0 && buffer[i-j+2]==1)
						{
							isPB=true;
							i-=j;
							break;
						}
					}
				}
				
				if(isPB==false)
					continue;
				
				if(buffer[i+0]==0 && buffer[i+1]==0 && buffer[i+2]==1 && buffer[i+3]==(byte)0xb3)
				{
					if(bufferLen-i>=8)
					{
						// The low nibble of the fourth byte after the start code is
						// frame_rate_code: 0x23 gives code 3, which is 25/1.
						int frame_rate_index = buffer[i+7] & 0xf;
						
						if(frame_rate_index<ff_frame_rate_tab.length)
						{
							num = ff_frame_rate_tab[frame_rate_index][0];
							den = ff_frame_rate_tab[frame_rate_index][1];						
						}
					}
					
					// Remembered so that the next split packet starts at this sequence header
					// rather than at the previous picture.
					pos = i;
				}
				
				if(buffer[i+0]==0 && buffer[i+1]==0 && buffer[i+2]==1 && buffer[i+3]==(byte)0x00)
				{
					int newFrameType = 2;
					
					if(bufferLen-i>=6)
					{
						// The type sits in bits 5 to 3 of the second byte after the start code,
						// after the 10-bit temporal_reference: 0x0F gives 1, an intra picture.
						int picType = (buffer[i+5] >> 3) & 7;
						if(picType==1)
							newFrameType=1;
						else if(picType==3 || picType==4)
							newFrameType=3;										
					}
					
					picCnt++;
					
					if(picCnt>1)
					{
						RTPPacket outPkt = rtpPacket.clone();
						
						if(pos>=0)
							oldPos=pos;
						
						pos=-1;
						
						// frameType still holds the previous picture's type, because it is
						// replaced only after this packet is cut.
						outPkt.setFrameType(frameType);
						outPkt.clearFragments();
						outPkt.addFragment(new RTPPacketFragment(buffer, oldPos, i-oldPos));
							
						
						list.add(outPkt);					
					}
					
					frameType = newFrameType;
					oldPos=i;
				}
			}
		}
		
		if(picCnt==1)
		{
			rtpPacket.setFrameType(frameType);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new RTPPacketFragment(buffer, 0, bufferLen));
			list.add(rtpPacket);
		}
		else if(picCnt>1)
		{
			RTPPacket rtpPacketClone = rtpPacket.clone();
			rtpPacketClone.setFrameType(frameType);
			rtpPacketClone.clearFragments();
			rtpPacketClone.addFragment(new RTPPacketFragment(buffer, oldPos, bufferLen-oldPos));
			list.add(rtpPacketClone);

			// fall back to 25 fps when no frame rate was found
			if(num<=0 || den<=0)
			{		
				num = 25;
				den = 1;
			}
		
			int bCount=0;
			
			// Walks backwards so that bCount holds the B pictures that follow each reference
			// picture; entry 0 keeps the incoming timecodes. At 25 fps with types I, P, B, B, the
			// P at index 1 gets 40 ms plus an offset of 120 ms. That puts it at 160 ms, after both
			// B pictures at 80 and 120 ms.
			for(int i=list.size()-1;i>=1;i--)
			{
				RTPPacket pkt = list.get(i);
				int type = pkt.getFrameType();
				
				// Integer milliseconds from timeOffset: at 30000/1001, index 1 adds 1001000/30000
				// = 33.
				long timecode = timeOffset + ( (i*den*1000) / num );
				long estimatedTimecode = timecode;
				
				if(type==3)
					bCount++;
				else
				{
					int bOffset=(bCount>0)?(bCount+1):0;
					timecode = timeOffset + ( ((i+bOffset)*den*1000) / num );
					bCount=0;
				}
				
				pkt.setTimecodeMillis(estimatedTimecode);
				pkt.setTimeoffset(timecode-estimatedTimecode);
			}
			
			
		}
		
		return list;
	}

	
	
	/**
	 * Tags the whole packet with the type of its first picture header, or 2 when there is none,
	 * and makes the full buffer its single fragment. It returns false only when the packet has no
	 * byte array.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] extraData)
	{
		int bufferLen = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if(buffer==null)
			return false;
		
		int frameType = 2;
		
		for(int i=0;i<bufferLen-5;i++)
		{	
			if(buffer[i+0]==0 && buffer[i+1]==0 && buffer[i+2]==1 && buffer[i+3]==(byte)0x00)
			{
				if(bufferLen-i>=6)
				{
					int picType = (buffer[i+5] >> 3) & 7;
					if(picType==1)
						frameType=1;
					else if(picType==3 || picType==4)
						frameType=3;										
				}
				break;
			}
		}	
		
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buffer, 0, bufferLen));	
		
		return true;
	}
}
