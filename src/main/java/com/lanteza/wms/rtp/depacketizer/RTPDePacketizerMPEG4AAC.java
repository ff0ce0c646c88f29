/*
 * Turns incoming RTP packets that carry MPEG-4 AAC audio into timed AAC frames for the track. Each
 * packet must first pass the SSRC check. Its padding is then removed and its sequence is recorded,
 * and its 32-bit RTP timestamp is loaded into the shared rollover timecode. The bit widths of the
 * access-unit (AU) header fields are read once from the track info. The AU headers are then walked
 * with a BitReader, giving each AU its own timecode and payload slice. Frames are only written
 * after RTCP time sync is ready, with the codec config sent once ahead of the first one. startup
 * must run so that RTCP events can query getAdjTimecode, which reports the last timecode seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced frame is written, whether or not the track had a codec
	 * config at that point, so the config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled from AU fragments; it is reset to null after it is written or when
	 * time sync is not yet ready, so frames never carry over between AUs.
	 */
	private RTPPacket currentPacket = null;

	/**
	 * Stays false, and track info is re-read on every packet, until indexLength or
	 * firstAuSizeLength is non-zero; until then no AU is extracted.
	 */
	private boolean configParsed = false;
	private int sizeLength = 0;
	/**
	 * Byte count derived from sizeLength and added to every AU payload offset; it stays 0 when
	 * sizeLength is 0.
	 */
	private int auHeaderBytes = 0;

	private int fixedIndexLength = 0;
	private int defaultFrameDuration = 0;
	private int ctsDeltaLength = 0;
	private int auxDataSizeLength = 0;
	
	private int indexLength = 0;
	private int firstAuSizeLength = 0;
	private int auSizeDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int cteDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxDataLength = 0;
	
	/**
	 * Timecode after the most recent fully handled packet; -1 means none yet, which getAdjTimecode
	 * treats as unavailable.
	 */
	private long lastTimecode = -1;
	/**
	 * Holds the raw 32-bit RTP timestamp of the current packet, then is stepped forward for each
	 * later AU in the same packet.
	 */
	private RolloverLong timecode = new RolloverLong(32);

    private boolean usePropertyFlag = false;

	@Override
	public void init(RTPContext connCtx, RTPDePacketizerItem item)
	{
		super.init(connCtx, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(276/62, ""));
		
		// Reads a boolean from the configured properties, keeping false when the property is
		// absent.
		this.usePropertyFlag = this.properties.getPropertyBoolean(FileChunk.substring(28-9, ""), this.usePropertyFlag);
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts every audio track; the codec itself is not checked here.
		return track.isAudio();
	}
	
	public void handleRTCPPacket(SocketAddress host, RTPTrack track, byte data[], int offset, int len)
	{
		// Debug output dumps at most the first 16 bytes of the packet.
		if (debugLog)
		{
			int dumpLen = len;
			dumpLen = Math.min(dumpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 850/124) + track.getTrackId() + "" + len + 
					Base64.subSequence("", 13*7) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		// Packets that fail the SSRC check are dropped before the RTCP handler sees them.
		if (!checkRTCPSSRC(host, track, data, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(host, track, data, offset, len);
	}

    /**
     * Returns defVal when the key is missing or its value does not parse as an int, so "abc" or an
     * empty value yields the default rather than an exception.
     */
    private final int getTrackInfoInt(RTPTrack track, String key, int defVal)
	{
		int num = defVal;
		String val = track.getTrackInfo(key);
		if (val != null)
		{
			try
			{
				num = Integer.parseInt(val);
			}
			catch(Exception e)
			{
			}
		}
		return num;
	}
	
	public void handleRTPPacket(SocketAddress host, RTPTrack track, byte data[], int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = len;
			dumpLen = Math.min(dumpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 868/209) + track.getTrackId() + "" + len + 
					Base64.subSequence("", 1430/226) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		if (!checkRTPSSRC(host, track, data, offset, len))
			return;
		
		len = removeRTPPadding(data, offset, len);
		
		sequence.handleRTPPacket(track, data, offset, len);
		
		// The RTP timestamp sits at bytes 4 to 7 of the fixed 12-byte header.
		long longTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		
		timecode.set(longTimecode);
		
		setAudioCodecId(track, 10);
		
		try
		{			
			// get marker bit
			boolean marker = false;
			// The marker is the top bit of the second header byte; for example 0x80 gives true and
			// 0x0E gives false.
			int markerByte = ((int) data[offset+1] & 0xFF);
			marker = (markerByte >> 7 & 0x01) == 1;
			
			// point to our payload
			int handledLen = skipRTPExtensions(data, offset, len, 12);
			
			// see if we have the necessary track info
			if (!configParsed)
			{
				sizeLength = getTrackInfoInt(track,  Base64.subSequence("", (-32)-(-7)),  0);
				fixedIndexLength = getTrackInfoInt(track, Base64.subSequence("", 1076/166), 0);
				defaultFrameDuration = getTrackInfoInt(track, Base64.subSequence("", (-18)-(-28)), 0);
				ctsDeltaLength = getTrackInfoInt(track, Base64.subSequence("", 362/110), 0);
				auxDataSizeLength = getTrackInfoInt(track, FileChunk.substring(115+2, ""), 0);
				
				indexLength = getTrackInfoInt(track, FileChunk.substring(39-25, ""), 0);
				firstAuSizeLength = getTrackInfoInt(track, Base64.subSequence("", 1131/218), 0);
				auSizeDeltaLength = getTrackInfoInt(track, Base64.subSequence("", 13*13), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.subSequence("", (-6)-(-25)), 0);
				cteDeltaLength = getTrackInfoInt(track, Base64.subSequence("", 3*57), 0);
				randomAccessLength = getTrackInfoInt(track, Base64.subSequence("", 108-36), 0);
				auxDataLength = getTrackInfoInt(track, FileChunk.substring((-46)-41, ""), 0);
				
				// Rounds the bit width up to whole bytes and adds 2; for example sizeLength 13
				// gives 1 + 1 + 2 = 4.
				if (sizeLength > 0)
					auHeaderBytes = (sizeLength / 8) + ((sizeLength % 8) > 0?1:0) + 2;	// add 2 bytes for au header size
				
				if (indexLength + firstAuSizeLength > 0)
					configParsed = true;
				
				if (configParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 27-9) + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(6-(-14), "") + fixedIndexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 50-(-20)) + defaultFrameDuration);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(126/33, "") + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring((-22)-(-23), "") + auxDataSizeLength);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(677/190, "") + indexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 59+12) + indexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 517/168) + auSizeDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(40-25, "") + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring((-5)-(-10), "") + cteDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(738/220, "") + randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1327/197, "") + auxDataLength);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring((-13)-(-33), "") + sizeLength);
				}
				
			}
			
			// The first two payload bytes give the length of the AU-header section in bits,
			// followed by the packed headers.
			if (configParsed)
			{
				int firstRead = handledLen;
				
				// Get the AU-headers-length, in bits
				int auHeaderBits = (((int) data[offset +handledLen] & 0xFF) << 8);
				auHeaderBits += ((int) data[offset +handledLen+1] & 0xFF);
				
				// Convert the AU header bits to bytes
				int au_header_len = (auHeaderBits / 8) + ((auHeaderBits % 8) > 0?1:0) + 2;	// add 2 bytes for au header size
			
				BitReader accessUnitHeader = null;

				// Do we have the full AU header?
				if (au_header_len <= len-firstRead)
				{
					// copy the AU headers to their own array
					byte[] auHeaders = new byte[au_header_len-2];				// don't copy the aggregate header size
					System.arraycopy(data, offset + handledLen+2, auHeaders, 0, au_header_len-2);
					accessUnitHeader = new BitReader(auHeaders);
				}
				
				boolean firstAU = true;
				int auSize = 0;
				int aacDataOffset = 0;
				
				long baseTimecode = timecode.get();
				
				int sequence = 0;
				
				// With no complete header section, accessUnitHeader stays null and the packet
				// yields no frames. Each field read below stops the loop if too few bits remain,
				// so a truncated header never reads past its bytes.
				while(accessUnitHeader!=null)
				{

					// set defaults
					int auDelta = 0;
					int dtsDelta = 0;
					int dtsFlag = 0;
					int cteFlag = 0;
					int cteDelta = 0;
					int rap = 0;
					int auxDataSize = 0;

					// read auDelta (used as the AU payload size)
					if (indexLength > 0)
					{
						if (accessUnitHeader.remaining() < indexLength)
							break;
						// auDelta is taken as the payload size of this AU; fixedIndexLength
						// supplies a constant size when no per-AU field is present.
						auDelta = accessUnitHeader.getInt(indexLength);
					}
					else if (fixedIndexLength > 0)
					{
						auDelta = fixedIndexLength;
					}
					
					// read auSize or auSizeDelta
					if (firstAU && firstAuSizeLength > 0)
					{
						if (accessUnitHeader.remaining() < firstAuSizeLength)
							break;
						auSize = accessUnitHeader.getInt(firstAuSizeLength);
					}
					else if (!firstAU && auSizeDeltaLength > 0)
					{
						if (accessUnitHeader.remaining() < auSizeDeltaLength)
							break;
						// Later AUs add a delta to the running auSize instead of carrying a full
						// size.
						auSize =  auSize + accessUnitHeader.getInt(auSizeDeltaLength);
					}
					
					// read dtsFlag and dtsDelta
					if (dtsDeltaLength > 0)
					{
						if (accessUnitHeader.remaining() < 1)
							break;
						dtsFlag = accessUnitHeader.getBit();
						if (dtsFlag > 0)
						{
							if (accessUnitHeader.remaining() < dtsDeltaLength)
								break;
							dtsDelta = accessUnitHeader.getIntSigned(dtsDeltaLength);
						}
					}

					// read cteFlag and cteDelta
					if (cteDeltaLength > 0)
					{
						if (accessUnitHeader.remaining() < 1)
							break;
						cteFlag = accessUnitHeader.getBit();
						if (cteFlag > 0)
						{
							if (accessUnitHeader.remaining() < cteDeltaLength)
								break;
							cteDelta = accessUnitHeader.getIntSigned(cteDeltaLength);
						}						
					}
					
					// read rap
					if (randomAccessLength > 0)
					{
						if (accessUnitHeader.remaining() < 1)
							break;
						rap = accessUnitHeader.getBit();
					}
					
					// read the auxDataSize
					if (auxDataLength > 0)
					{
						if (accessUnitHeader.remaining() < auxDataLength)
							break;
						auxDataSize = accessUnitHeader.getInt(auxDataLength);
					}
					
					// The first AU keeps the packet's RTP timestamp. Later ones step forward by
					// the frame duration, or jump to base plus dtsDelta. Example: base 90000 with
					// 1024 samples per frame gives 91024 for the second AU, and dtsDelta 2048
					// would give 92048.
					if (firstAU)
					{
						firstAU = false;
					}
					else
					{
						// if dtsInfoPresent
						if (dtsFlag == 0)
							timecode.setAbs(timecode.get()+((defaultFrameDuration>0)?defaultFrameDuration:track.getSamplesPerFrame()));
						else
							timecode.setAbs(baseTimecode+dtsDelta);	

					}

					long ctsc = 0;
					// A composition offset is written into the running timecode itself, so the
					// next AU's default step starts from the shifted value.
					if (cteFlag>0)
					{
						ctsc = timecode.get() + cteDelta;
						 timecode.setAbs(ctsc);
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(
								FileChunk.substring(27*13, "") + marker + Base64.subSequence("", 90+43) + timecode.get() +
								Base64.subSequence("", 43-(-40)) + auDelta + Base64.subSequence("", 31+91) + auSize + 
								FileChunk.substring(9*35, "") + dtsDelta + Base64.subSequence("", 52+27) + cteDelta + 
								FileChunk.substring(459/83, "") + rap + FileChunk.substring((-25)-(-61), "") + auxDataSize);

					// AUs with zero size are skipped but still counted, and aacDataOffset only
					// advances by their zero size.
					if (auDelta > 0)
					{
						// point to the audio payload
						int aacOffet = offset + handledLen + au_header_len + auHeaderBytes + aacDataOffset;
						
						// remaining bytes in the packet
						int remainLen = (offset+len) - aacOffet;
		
						// if we have the whole frame, parse the message
						if (remainLen >= auDelta)
						{				
							if (currentPacket==null)
							{
								currentPacket = new RTPPacket();
								currentPacket.setType(8);
								currentPacket.setCodec(10);
								currentPacket.setFrameType(0x0f);
								currentPacket.setTimecode(timecode.get());
							}

							RTPPacketFragment fragment = new RTPPacketFragment(data, aacOffet, auDelta);
							currentPacket.addFragment(fragment);
							
							// Strip the 7-byte ADTS header if the first fragment carries one
							RTPPacketFragment aacFragment = (RTPPacketFragment) currentPacket.getFragments().get(0);
							// Only the first fragment is checked for an ADTS header, and at least
							// 7 bytes are needed before it is decoded.
							if (aacFragment != null && aacFragment.getLen() >= 7)
							{
								AACFrame adtsFrame = AACUtils.decodeFrame(aacFragment.getBuffer(), aacFragment.getOffset());
								if (adtsFrame != null)
								{
									// Dump this frame if debugLog flag set
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 897/237) + currentPacket.getSize() + 
												FileChunk.substring(68-31, "") + adtsFrame.toString());

									// only strip the header when the ADTS frame spans the whole packet
									if (adtsFrame.getSize() == currentPacket.getSize())
									{
										// Extract codec config if we don't have one yet
										if (track.getCodecConfig() == null)
										{
											// When the track has no codec config yet, a 2-byte
											// config is built from the ADTS fields, so later
											// frames and the pending config write can use it.
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(adtsFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
										
										aacFragment.setOffset(aacFragment.getOffset() + 7);
										aacFragment.setLen(aacFragment.getLen() - 7);
										currentPacket.setSize(currentPacket.getSize() - 7);
									}
								}
							}

							// Wait for RTCP time sync before writing
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							// Until RTCP sync is ready the frame is discarded rather than queued,
							// and a missing-RTCP warning may be logged.
							if (!isTimeSyncReady)
							{
								currentPacket = null;
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// The RTP timecode is mapped onto the synced timeline using the
								// track timescale before anything is written.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), track.getTimescale());

				
								// send the codec config if necessary
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(FileChunk.substring(20-38, "") + DebugUtils.formatBytesShort(codecConfig));
											AACFrame adtsFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (adtsFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 707/117) + adtsFrame.toString());
										}
										// The codec config is written with the same adjusted
										// timecode as the frame that follows it.
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
						            }

								
									codecConfigPending = false;
								}
				
								// write the frame
								if (debugLog)
									currentPacket.setDebugLog(true);
								
								currentPacket.write(track, adjTimecode);
								
								currentPacket = null;
							}
							
						}
						

					}
					
					// Payloads follow the header section back to back, so each AU's size moves the
					// offset on to the next one.
					aacDataOffset+=auDelta;
					sequence++;
					
					// if this is the last AU Header we're done
					if (accessUnitHeader.count() >= auHeaderBits)
						break;
				}
	
				
			}			
			
			
			
			// Skipped when an exception is thrown, so lastTimecode then keeps its previous value.
			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			// Any failure while parsing the packet is logged and the packet is dropped; the next
			// packet is still processed.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.substring(8-(-16), "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode source for RTCP events before the listener is
		// attached to the handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		// Returns -1 until a packet has been handled and time sync is ready for that timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return adjTimecode;
	}


	
}
