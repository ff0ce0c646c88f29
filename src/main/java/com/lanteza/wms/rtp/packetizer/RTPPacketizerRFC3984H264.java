/*
 * Turns FLV-style H.264 video packets into RTP payloads in the RFC 3984 formats, and builds the
 * matching SDP description. handleAMFPacket picks one of two packing strategies once, based on a
 * stream property. Both strategies walk the 4-byte length-prefixed NAL units that follow the
 * 5-byte video header and scale the millisecond timecode to the track timescale. Each payload is
 * queued with addPendingBlock, and the queue is handed to writePendingBlocks. Small units go out
 * alone or are grouped into STAP-A packets, and units larger than maxPacketSize are split into
 * FU-A fragments. getDescribeInfo reads the codec config packet and the track to fill the SDP
 * lines.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{

	/**
	 * Upper bound in bytes on an RTP payload, not counting the 12-byte gap each queue array leaves
	 * in front. NAL units above it are fragmented, and STAP-A groups are kept within it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be grouped by the multi-unit path. Each entry refers to an offset in
	 * the current packet's data array, so the list is flushed before that path finishes with the
	 * packet.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * In the multi-unit path, true gives equal-sized FU-A fragments and false gives maximum-sized
	 * ones with a short tail.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and total byte size of the entries in pendingFragments; callers reset both to 0 after
	 * each flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	/**
	 * Default for the strategy switch; it is replaced on the first packet by a stream property if
	 * one is set.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range; it is used in the SDP lines and when
		// writing queued blocks.
		sdpTypeId=97;
	}
	
	public int handleAMFPacket(OutputStream outputStream,IMediaStream stream,RTPTrack rtpTrack,AMFPacket amfPacket,long timecode)
	{
		// The property is read only on the first packet, so later changes to the stream's
		// properties have no effect.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties wmsProperties = stream.getProperties();
				if (wmsProperties != null)
					singleOptimization = wmsProperties.getPropertyBoolean(Base64.subSequence("",70-44), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream,stream,rtpTrack,amfPacket,timecode);
		else
			return handleAMFPacketMultiOptimization(outputStream,stream,rtpTrack,amfPacket,timecode);
	}
	
	
	public int handleAMFPacketMultiOptimization(OutputStream outputStream,IMediaStream stream,RTPTrack rtpTrack,AMFPacket amfPacket,long timecode)
	{
		int bytesWritten = 0;
		// RTCP bytes are counted for every packet, including config packets and packets too small
		// to carry a NAL unit.
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			// The packet needs the five header bytes plus at least one four-byte length field.
			// Codec config packets carry no frames and are used only by getDescribeInfo.
			if (amfPacket.getSize() >= 9)
			{
				int firstByte = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				FLVUtils.getVideoCodec(firstByte);
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					
					byte[] data = amfPacket.getData();
					int dataSize = amfPacket.getSize();
					int timeScale = rtpTrack.getTimescale();
					
					int videoOffset = FLVUtils.getVideoTimecodeOffset(data);
					// Converts milliseconds to track ticks: timecode 1000 with offset 40 at
					// timescale 90000 gives 1040*90000/1000 = 93600.
					long outTimecode = (timecode+videoOffset)*timeScale/1000;
					int nalSize = 0;
					
					lastTimecode = outTimecode;
					
					// Each unit is a four-byte length followed by the NAL bytes. i is moved past
					// the length in the body and past the NAL bytes by the loop step. A zero
					// length, or one that runs past dataSize, stops the walk.
					for(int i = 5; i + 4 <= dataSize; i += nalSize)
					{
						nalSize = BufferUtils.byteArrayToInt(data, i, 4);
						i += 4;
						if (nalSize > 0 && i + nalSize <= dataSize)
						{
							if (nalSize> maxPacketSize)
							{
								// Grouped units are sent before the fragments so the output keeps
								// the input order.
								if (pendingCount > 0)
								{
									flushPendingFragments(outputStream, pendingCount, pendingSize, outTimecode);						
									pendingCount = 0;
									pendingSize = 0;
								}
								
								
								if (isBalanced)
								{
									// Ceiling of (nalSize-1)/(maxPacketSize-2), since the first
									// NAL byte is not copied and each fragment spends two bytes on
									// FU headers. With maxPacketSize 1360 and nalSize 3000,
									// 2999/1358 is 2 remainder 283, giving 3 fragments.
									int fragCount = ((nalSize-1) / (maxPacketSize-2)) + (((nalSize-1) % (maxPacketSize-2) > 0)?1:0);
									// Ceiling division spreads the bytes evenly: 2999/3 is 999
									// remainder 2, so fragSize is 1000 and the fragments carry
									// 1000, 1000 and 999 bytes.
									int fragSize = ((nalSize-1) / fragCount) + (((nalSize-1) % fragCount) > 0?1:0);

									// Starts at 1 because the NAL header byte is not copied; its
									// bits are rebuilt in the two FU bytes.
									int fragPos = 1;
									int fragId = 0;
									// Send the fragments
									byte flagsBytes = data[i];
									do
									{
										int fragLen = fragSize;
										if (fragPos + fragLen > nalSize)
											fragLen = nalSize - fragPos;

										int queueSize = 12 + 2 + fragLen;
										byte[] queueArray = new byte[queueSize];
										PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, outTimecode);
										addPendingBlock(pendingBlock);

										// FU indicator: keeps the F and NRI bits of the NAL header
										// and sets type 28, FU-A.
										queueArray[12] = (byte)((flagsBytes & 0xe0) + 28);
										// FU header: start bit 0x80 on the first fragment, end bit
										// 0x40 when this fragment reaches nalSize, and the
										// original NAL type in the low five bits.
										queueArray[13] = (byte)(((fragId == 0) ? 0x80 : 0) + ((fragPos+fragLen == nalSize) ? 0x40 : 0) + (flagsBytes & 0x1f));

										System.arraycopy((byte[])data, i+fragPos, queueArray, 14, fragLen);

										fragPos += fragLen;
										fragId++;
									} 
									while(fragPos < nalSize);
								}
								else
								{
									int fragPos = 1;
									int fragId = 0;
									// Send the fragments
									byte flagsBytes = data[i];
									do
									{
										// Fills each fragment to the limit, so nalSize 3000 gives
										// 1358, 1358 and 283 bytes.
										int fragLen = maxPacketSize - 2;
										if (fragPos + fragLen > nalSize)
											fragLen = nalSize - fragPos;
											
										int queueSize = 12 + 2 + fragLen;
										byte[] queueArray = new byte[queueSize];
										PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, outTimecode);
										addPendingBlock(pendingBlock);
										
										
										queueArray[12] = (byte)((flagsBytes & 0xe0) + 28);
										queueArray[13] = (byte)(((fragId == 0) ? 0x80 : 0) + ((fragPos+fragLen == nalSize) ? 0x40 : 0) + (flagsBytes & 0x1f));
										
										System.arraycopy((byte[])data, i+fragPos, queueArray, 14, fragLen);
										
										fragPos += fragLen;
										fragId ++;
									} while(fragPos < nalSize);
								}								
							}
							else
							{
								// Flushes first if adding this unit would push a STAP-A past the
								// limit: one type byte, two length bytes per unit, and the unit
								// bytes. With a limit of 1360, two pending units of 600 bytes plus
								// a 200-byte unit need 1+6+1400 = 1407, so the first two are sent
								// before the third is added.
								if ((1 + 2*(pendingCount+1) + (pendingSize+nalSize)) > maxPacketSize)
								{
									flushPendingFragments(outputStream, pendingCount, pendingSize, outTimecode);
									pendingCount = 0;
									pendingSize = 0;
								}
								
								pendingFragments.add(new RTPPacketFragment(data, i, nalSize));
								pendingCount++;
								pendingSize += nalSize;
							}
						}
						else
							break;
						
						if (i >= dataSize)
							break;
					}
					
					// Sends the last group so no pending entry still refers to this packet's data.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, outTimecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					// All blocks queued for this packet, grouped or fragmented, are written
					// together with the same timecode.
					bytesWritten += writePendingBlocks(outputStream, rtpTrack,sdpTypeId);
				}
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence("",63*33)+e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;
	}
	
	/**
	 * Emits pendingFragments as one payload: a lone unit goes out unchanged as a single NAL unit
	 * packet, and two or more become a STAP-A. The list is emptied in both cases. pendingCount and
	 * pendingSize must match its contents, since they size the STAP-A array.
	 */
	private final void flushPendingFragments(OutputStream outputStream,int pendingCount,int pendingSize,long timecode)
	{
		byte[] queueArray = null;
		int queueSize = 0;
		
		int pendingFragmentCount = pendingFragments.size();
		if (pendingFragmentCount > 0)
		{
			if (pendingFragmentCount == 1)
			{
				// Single NAL unit packet
				RTPPacketFragment fragment = pendingFragments.remove(0);
				queueSize = 12 + fragment.getLen();
				queueArray = new byte[queueSize];

				PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, timecode);
				addPendingBlock(pendingBlock);

				System.arraycopy((byte[])fragment.getBuffer(), fragment.getOffset(), queueArray, 12, fragment.getLen());
			}
			else
			{
				// STAP-A aggregation packet
				queueSize = 12 + 1 + (2*pendingCount+pendingSize);
				queueArray = new byte[queueSize];

				PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, timecode);
				addPendingBlock(pendingBlock);

				int queuePos = 0;
				// STAP-A header byte, NAL type 24.
				queueArray[12+queuePos] = 24;
				queuePos ++;

				while(pendingFragmentCount > 0)
				{
					RTPPacketFragment fragment = pendingFragments.remove(0);

					// Each aggregated unit is preceded by its length in two bytes.
					BufferUtils.intToByteArray(fragment.getLen(), queueArray, 12+queuePos, 2);
					queuePos+=2;

					System.arraycopy((byte[])fragment.getBuffer(), fragment.getOffset(), queueArray, 12+queuePos, fragment.getLen());
					queuePos+=fragment.getLen();
					pendingFragmentCount--;
				}
			}
		}
	}
	
	/**
	 * Writes nothing and reports 0; both handlers pass their queued blocks to writePendingBlocks
	 * before returning.
	 */
	public int flushPackets(OutputStream outputStream,IMediaStream stream,RTPTrack rtpTrack)
	{
		int bytesWritten = 0;
		
		return bytesWritten;
	}
	
	/**
	 * Builds the SDP lines for this track and returns them with the timescale and payload type.
	 * Any exception is logged, and the returned info holds whatever text was built up to that
	 * point.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack,IMediaStream stream,AMFPacket amfPacket,AMFPacket configVideoPacket,int port,int timeScale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		
		// A non-positive timescale falls back to 90000, the usual video RTP clock.
		if (timeScale <= 0)
			timeScale = 90000;
		
		try
		{
			String fmtpLine = Base64.subSequence("",7*51);
			
			String fmtpWidthXHeightStr = null;
			String fmtpHeightXWidth = null;
			double videoFrameRate = 0;
			
			// check for property to force the use of display size
			boolean useDisplaySize = false;
			// An application RTP property chooses display dimensions over coded ones. It stays
			// false if the track, stream or instance is missing.
			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.substring(-36-14,""), useDisplaySize);
				}
			}
			
			long timeCode = (amfPacket==null?0:amfPacket.getAbsTimecode());
			// The config record starts after the five-byte video header; fewer than seven bytes
			// leaves no room for it.
			if (configVideoPacket != null && configVideoPacket.getSize()>=7)
			{
				int startIdx = 5;
				
				H264CodecConfigParts avcCodecParts = H264Utils.breakApartAVCC(configVideoPacket.getData(),startIdx,configVideoPacket.getSize()-startIdx);

				if (avcCodecParts != null)
				{
					try
					{
						// Frame rate and dimensions are optional. A decode failure is ignored, and
						// the strings from breakApartAVCC are still added below.
						H264CodecConfigInfo avcCodecInfo = H264Utils.decodeAVCC(configVideoPacket.getData(),startIdx);
						if (avcCodecInfo != null)
						{
							videoFrameRate = avcCodecInfo.frameRate;
							if (useDisplaySize)
							{
								fmtpWidthXHeightStr = avcCodecInfo.displayWidth+""+avcCodecInfo.displayHeight;
								fmtpHeightXWidth = Base64.subSequence("",632/141)+avcCodecInfo.displayHeight+""+avcCodecInfo.displayWidth;
							}
							else
							{
								fmtpWidthXHeightStr = avcCodecInfo.width+""+avcCodecInfo.height;
								fmtpHeightXWidth = FileChunk.substring(-6 - -1,"")+avcCodecInfo.height+""+avcCodecInfo.width;
							}
						}
					}
					catch(Exception e) {}
					
					String profileLevelIdStr = avcCodecParts.getProfileLevelIdStr();
					// An empty string adds nothing to the fmtp line.
					if (profileLevelIdStr.length()>0)
						fmtpLine += FileChunk.substring(43*17,"")+profileLevelIdStr.toUpperCase();

					String spropParameterSetsStr = avcCodecParts.getSpropParameterSetsStr();
					if(spropParameterSetsStr.length()>0)
						fmtpLine += FileChunk.substring(616/154,"")+spropParameterSetsStr;					
					
				}				
			}
			
			// Dimensions not found in the config packet are taken from the stream's video track.
			// The frame size is used only when both values are positive.
			if (fmtpHeightXWidth == null || fmtpWidthXHeightStr == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if (videoTrack != null)
						{
							if (fmtpHeightXWidth == null)
							{
								String fmtRet = videoTrack.getTrackInfo(FileChunk.substring(-36 - -25,""));
								if (fmtRet != null)
									fmtpHeightXWidth = fmtRet;
							}
							
							
							if (fmtpWidthXHeightStr == null)
							{
								int frameWidth = videoTrack.getFrameWidth();
								int frameHeight = videoTrack.getFrameHeight();
								if (useDisplaySize)
								{
									frameWidth = videoTrack.getDisplayWidth();
									frameHeight = videoTrack.getDisplayHeight();
								}
								if (frameWidth > 0 && frameHeight > 0)
									fmtpWidthXHeightStr = frameWidth+""+frameHeight;
							}
						}
					}
				}				
			}	
			
			
			int typeId = this.sdpTypeId;
			
			sdpBuffer.append(Base64.subSequence("",13-6)+typeId+Base64.subSequence("",23*39)+timeScale+FileChunk.substring(124+103,""));
			
			sdpBuffer.append(FileChunk.substring(49*43,"")+typeId+" "+fmtpLine+Base64.subSequence("",574/93));		
				
			// Each optional line is added only when its value was found; the frame rate is skipped
			// when it is zero.
			if (fmtpHeightXWidth != null)
				sdpBuffer.append(FileChunk.substring(43*29,"")+fmtpHeightXWidth+Base64.subSequence("",44-11));
			if (fmtpWidthXHeightStr != null)
				sdpBuffer.append(Base64.subSequence("",82+5)+typeId+" "+fmtpWidthXHeightStr+Base64.subSequence("",426/86));
			if (videoFrameRate > 0)
				sdpBuffer.append(Base64.subSequence("",105+37)+videoFrameRate+Base64.subSequence("",547/81));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(29*17, "")+e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
	
	
	/**
	 * Packs one packet's NAL units in two passes. The first pass measures them; the second sends
	 * either one STAP-A holding all of them or each unit on its own, fragmenting any above
	 * maxPacketSize. Nothing is held in pendingFragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream,IMediaStream stream,RTPTrack rtpTrack,AMFPacket amfPacket,long timecode)
	{
		int bytesWritten = 0;
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 9 && !FLVUtils.isVideoCodecConfig(amfPacket))
			{
				byte[] data = amfPacket.getData();
				int dataSize = amfPacket.getSize();
				int timeScale = rtpTrack.getTimescale();
				
				int videoOffset = FLVUtils.getVideoTimecodeOffset(data);
				long outTimecode = (timecode+videoOffset)*timeScale/1000;
				int nalSize = 0;
				
				lastTimecode = outTimecode;
				
				// first loop: measure the NAL units to decide between STAP-A and separate packets
				int reqSize = 0;
				int nalSizeCount = 0;
				boolean oversizeDetected = false;
				for(int i = 5; i + 4 <= dataSize; i += nalSize)
				{
					nalSize = BufferUtils.byteArrayToInt(data, i, 4);
					i += 4;
					if (nalSize > 0 && i + nalSize <= dataSize)
					{
						nalSizeCount ++;
						reqSize += 2 + nalSize;
						if (nalSize > maxPacketSize)
							oversizeDetected = true;
					}
					else
						break;
					
					if (i >= dataSize)
						break;
				}
				reqSize += 1;
				
				// A STAP-A is used only for two or more units, none oversized, that fit together;
				// a single oversized unit makes every unit go separately. Units of 10 and 4 bytes
				// give reqSize 12+6+1 = 19, so one STAP-A of 31 bytes including the gap.
				if (oversizeDetected || (nalSizeCount <= 1 || reqSize > maxPacketSize))
				{
					for(int i = 5; i + 4 <= dataSize; i += nalSize)
					{
						nalSize = BufferUtils.byteArrayToInt(data, i, 4);
						i += 4;
						if (nalSize > 0 && i + nalSize <= dataSize)
						{
							// Units within the limit go out as single NAL unit packets, copied
							// whole including the header byte.
							if (nalSize<= maxPacketSize)
							{
								int queueSize = 12 + nalSize;
								byte[] queueArray = new byte[queueSize];
								PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, outTimecode);
								addPendingBlock(pendingBlock);

								System.arraycopy((byte[])data, i, queueArray, 12,nalSize);
							}
							else
							{
								// Send the fragments
								int fragPos = 1;
								int fragId = 0;
								byte flagsBytes = data[i];
								do
								{
									int fragLen = maxPacketSize - 2;
									if (fragPos + fragLen > nalSize)
										fragLen = nalSize - fragPos;
										
									int queueSize = 12 + 2 + fragLen;
									byte[] queueArray = new byte[queueSize];
									PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, outTimecode);
									addPendingBlock(pendingBlock);
									
									
									// Same FU-A indicator and header as the multi-unit path. The
									// >= end test matches == here, because fragLen is clipped to
									// nalSize-fragPos.
									queueArray[12] = (byte)(28 | (flagsBytes & 0xe0));
									queueArray[13] = (byte)((fragId == 0 ? 0x80 : 0) | (fragPos+fragLen >= nalSize ? 0x40 : 0) | (flagsBytes & 0x1f));
									
									System.arraycopy((byte[])data, i+fragPos, queueArray, 14, fragLen);
									
									fragPos += fragLen;
									fragId ++;
								} while(fragPos < nalSize);
							}
						}
						else
							break;
						
						if (i >= dataSize)
							break;
					}
				}
				else
				{
					// write stap-A packet
					int queueSize = 12 + reqSize;
					byte[] queueArray = new byte[queueSize];
					PendingBlock pendingBlock = new PendingBlock(queueArray, queueSize, outTimecode);
					addPendingBlock(pendingBlock);
					
					int queuePos = 0;
					queueArray[12+queuePos] = 24;
					queuePos ++;
					// Walks the units again with the same bounds as the measuring pass, so the
					// bytes written match reqSize.
					for(int i = 5; i + 4 <= dataSize; i += nalSize)
					{
						nalSize = BufferUtils.byteArrayToInt(data, i, 4);
						i += 4;
						if (nalSize > 0 && i + nalSize <= dataSize)
						{
							BufferUtils.intToByteArray(nalSize, queueArray, 12+queuePos, 2);
							queuePos += 2;

							System.arraycopy((byte[])data, i, queueArray, 12+queuePos, nalSize);
							queuePos += nalSize;
						}
						else
							break;
						
						if (i >= dataSize)
							break;
					}					
				}
				
				// write rtp queue packets
				bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence("",-40-26)+e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;
	}
	
}
