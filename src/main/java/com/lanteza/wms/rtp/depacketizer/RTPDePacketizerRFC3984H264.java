/*
 * Reassembles H.264 RTP payloads into one RTPPacket per RTP timestamp, putting a 4-byte big-endian
 * length in front of each NAL unit. handleRTPPacket checks the SSRC, strips padding, and updates
 * the sequence tracker and the rollover-extended timestamp. A new timestamp hands the finished
 * frame to sendPacket. Sequence gaps either drop the late packet or discard the frame and wait for
 * the next timestamp change. sendPacket holds back one frame, so a later frame with a lower
 * timecode can be turned into a timecode plus offset. startup registers this object as the RTCP
 * timecode provider, and getAdjTimecode answers from syncTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] configBuffer = null;
	private byte[] prefixBuffer = null;
	private Object lock = new Object();
	/**
	 * Rollover-extended RTP timestamp of the last accepted packet; it stays -1 until one is
	 * accepted, so getAdjTimecode returns -1 before then.
	 */
	private long syncTimecode = -1;
	/**
	 * Extended sequence number of the last accepted packet; -1 turns off the gap check.
	 */
	private long expectedSequence = -1;
	private boolean waitForFirstFrame = false;
	private int skippedCount = 0;
	private boolean reservedFlag = false;
	/**
	 * FU-A state: lengthBuffer points to the 5-byte header already added to currentPacket, and
	 * pendingLength counts the NAL bytes gathered for it so far; flushLengthBuffer writes that
	 * count into the array later.
	 */
	private int pendingLength = 0;
	private byte[] lengthBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long lastTimecode = -1;
	/**
	 * Extended RTP timestamp of the frame being built; -1 before the first packet.
	 */
	private long lastRtpTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Consecutive sequence mismatches; every accepted packet resets it.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private boolean h264LengthPrefixed = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		// The current false value is the default when the property is absent.
		h264LengthPrefixed = this.properties.getPropertyBoolean(Base64.subSequence("", 406 / 103), h264LengthPrefixed);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(11 - -56, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(338 / 91, "") + track.getTrackId() + "" + length + Base64.subSequence("", 49 - -29) + DebugUtils.formatBytesShort(buffer, offset, readLength) + "");
		}

		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once true, the value is cached and the track is not asked again.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes pendingLength big-endian into the first four bytes of the FU-A header array, which is
	 * already a fragment of the packet, so the length field changes in place. Clearing the fields
	 * makes a second call do nothing. It must run before a new NAL unit starts or the frame is
	 * sent, or that length field stays zero.
	 */
	private final void flushLengthBuffer()
	{
		if (lengthBuffer != null)
		{
			lengthBuffer[0] = (byte) ((pendingLength >> 24) & 0xFF);
			lengthBuffer[1] = (byte) ((pendingLength >> 16) & 0xFF);
			lengthBuffer[2] = (byte) ((pendingLength >> 8) & 0xFF);
			lengthBuffer[3] = (byte) ((pendingLength) & 0xFF);
		}
		lengthBuffer = null;
		pendingLength = 0;
	}

	/**
	 * Creates a packet only when none is open, so a frame keeps the timecode of its first packet;
	 * type, codec and frame type are fixed values.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(1);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name (or a fixed text when track is null) and the
	 * current time, formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String strStreamName = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.substring(993 / 185, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		strStreamName = (track == null ? FileChunk.substring(88 + 125, "") : track.getStream().getStreamName());
		return (strStreamName + FileChunk.substring(972 / 237, "") + fdf.format(now) + FileChunk.substring(45 * 13, ""));
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 110 + 46) + track.getTrackId() + "" + length + Base64.subSequence("", 3 * 57) + DebugUtils.formatBytesShort(buffer, offset, readLength) + "");
		}

		// Packets from an unexpected SSRC are dropped before any state changes.
		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

		// Remove any padding from the length
		length=removeRTPPadding(buffer, offset, length);
		
		// Track the incoming sequence numbers
		rtpSequence.handleRTPPacket(track, buffer, offset, length);

		// Calculate the current timestamp
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// Extending the 32-bit timestamp keeps a wraparound from reading as a jump backwards.
		rolloverTimestamp.set(timestamp);

		this.setVideoCodecId(track, 7);

		try
		{
			boolean marker = ((buffer[offset + 1] >> 7) & 0x01) == 1;
			
			boolean markerFound = false;
			
			// A new timestamp completes the previous frame
			if (rolloverTimestamp.get() != lastRtpTimestamp)
			{
				// The FU-A length is completed before the frame leaves.
				if (currentPacket != null)
				{
					flushLengthBuffer();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				
				// The very first packet never counts as a frame start, so with waitForFirstFrame
				// the partly received first frame is skipped.
				if(lastRtpTimestamp >= 0)
					markerFound = true;
				
				lastRtpTimestamp = rolloverTimestamp.get();
			}
			
			// Offset of the payload, relative to offset, past the 12-byte fixed header and any
			// extension.
			int chunkOffset = skipRTPExtensions(buffer, offset, length, 12);

			if (waitForFirstFrame)
			{
				// Skip packets until a new timestamp starts the first frame
				if (!markerFound)
				{
					skippedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence("", 31 * 5) + skippedCount);
					return;
				}
				syncTimecode = rolloverTimestamp.get();
				// One below the current number, so the gap check below accepts this packet.
				expectedSequence = rtpSequence.longValue() - 1;
				waitForFirstFrame = false;
			}

			long receivedSequence = rtpSequence.longValue();
			// Example: with 100 expected, receiving 103 discards the frame and waits for a new
			// timestamp. Receiving 99 or 100 is a late or repeated packet and is dropped with no
			// other change. After more than 30 mismatches in a row, any mismatch forces a resync.
			if (expectedSequence != -1 && expectedSequence + 1 != receivedSequence)
			{
				boolean doBreak = false;
				outOfOrderCount++;

				if (outOfOrderCount > 30)
				{
					doBreak = true;
					waitForFirstFrame = true;
					skippedCount = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence("", 3 + 26) + receivedSequence + Base64.subSequence("", -16 - 17) + expectedSequence + Base64.subSequence("", 41 - 49) + outOfOrderCount);
				}
				else if (receivedSequence > expectedSequence)
				{
					doBreak = true;
					waitForFirstFrame = true;
					skippedCount = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(84 - 62, "") + receivedSequence + Base64.subSequence("", 18 - 26) + expectedSequence + FileChunk.substring(102 - 32, "") + outOfOrderCount);
				}
				else if (receivedSequence <= expectedSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence("", 19 * 61) + receivedSequence + Base64.subSequence("", 7 * 55) + expectedSequence + FileChunk.substring(-38 - -57, "") + outOfOrderCount);
					return;
				}

				// The partial frame is dropped, and later packets are skipped in the
				// waitForFirstFrame branch until the timestamp changes.
				if (doBreak)
				{
					currentPacket = null;
					expectedSequence = rtpSequence.longValue();
					return;
				}
			}

			syncTimecode = rolloverTimestamp.get();

			expectedSequence = rtpSequence.longValue();
			outOfOrderCount = 0;

			if (chunkOffset < length)
			{
				// The whole payload is appended without parsing.
				if (h264LengthPrefixed == true)
				{
					// Add the payload as is; start codes are converted to lengths when the packet is sent
					startPacket(rolloverTimestamp.get());
					RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + chunkOffset, length - chunkOffset);
					currentPacket.addFragment(fragment);
				}
				else
				{ // this handles the payload types of RFC3984
					// The NAL unit type is the low five bits of the first payload byte.
					int nalType = (buffer[offset + chunkOffset + 0] & 0x1F);
					// NAL type 30: skip a 12 byte prefix
					if (nalType == 30)
					{
						chunkOffset += 12;
						nalType = (buffer[offset + chunkOffset + 0] & 0x1F);
					}
					// Single NAL unit: the length counts the NAL header byte, so 200 payload bytes
					// put 00 00 00 C8 before the unit.
					if (nalType >= 0 && nalType <= 23) // single nal units
					{
						int chunkLength = length - chunkOffset;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(49 - -7, "") + rolloverTimestamp.get() + FileChunk.substring(927 / 166, "") + chunkLength);

						if (chunkLength > 0)
						{
							startPacket(rolloverTimestamp.get());
							flushLengthBuffer();

							// A local array, not the field, so flushLengthBuffer never rewrites
							// this size.
							byte[] lengthBuffer = new byte[4];
							lengthBuffer[0] = (byte) ((chunkLength >> 24) & 0xFF);
							lengthBuffer[1] = (byte) ((chunkLength >> 16) & 0xFF);
							lengthBuffer[2] = (byte) ((chunkLength >> 8) & 0xFF);
							lengthBuffer[3] = (byte) ((chunkLength) & 0xFF);
							RTPPacketFragment fragment = new RTPPacketFragment(lengthBuffer, 0, lengthBuffer.length);
							currentPacket.addFragment(fragment);

							fragment = new RTPPacketFragment(buffer, offset + chunkOffset, length - chunkOffset);
							currentPacket.addFragment(fragment);

						}
					}
					else if (nalType == 24) // STAP-A
					{
						// Single NAL packet aggregate
						// 0					1
						// 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5
						// F| NRI| TYPE
						// NALU SIZE
						// NALU (SIZE BYTES)
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(3 * 33, "") + rolloverTimestamp.get());
						// Skips the one-byte STAP-A header; outputOffset walks the aggregate from
						// there.
						int inputLength = length - chunkOffset - 1;
						int inputOffset = offset + chunkOffset + 1;
						int outputOffset = 0;

						// Each unit needs its 2-byte size. A size of 0 stops the loop, and a size
						// larger than the bytes left skips the unit and pushes outputOffset past
						// the end, which ends the loop.
						while (inputLength - outputOffset >= 2)
						{
							// Get the 2 byte size of this chunk
							int nalSize = BufferUtils.byteArrayToInt(buffer, inputOffset + outputOffset, 2);
							if (nalSize == 0)
								break;

							outputOffset += 2;

							// If the size is valid
							if (nalSize > 0 && nalSize <= inputLength - outputOffset)
							{
								int chunkNalType = (buffer[inputOffset + outputOffset] & 0x1f);
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(901 / 140, "") + rolloverTimestamp.get() + FileChunk.substring(569 / 115, "") + nalSize);
								}
								// Only single NAL unit types other than 14 are kept
								if (chunkNalType >= 1 && chunkNalType <= 23 && chunkNalType != 14)
								{
									startPacket(rolloverTimestamp.get());
									flushLengthBuffer();
									byte[] lengthBuffer = new byte[4];
									lengthBuffer[0] = (byte) ((nalSize >> 24) & 0xFF);
									lengthBuffer[1] = (byte) ((nalSize >> 16) & 0xFF);
									lengthBuffer[2] = (byte) ((nalSize >> 8) & 0xFF);
									lengthBuffer[3] = (byte) ((nalSize) & 0xFF);
									RTPPacketFragment fragment = new RTPPacketFragment(lengthBuffer, 0, lengthBuffer.length);
									currentPacket.addFragment(fragment);

									fragment = new RTPPacketFragment(buffer, inputOffset + outputOffset, nalSize);
									currentPacket.addFragment(fragment);
								}
							}

							// Move to the next chunk
							outputOffset += nalSize;
						}
						// Done with this packet
						return;

					}
					else if (nalType == 28 /* FU-A */ )
					{
						// Needs both the FU indicator and FU header bytes; shorter payloads add
						// nothing.
						if (chunkOffset + 1 < length)
						{
							/*
							 * FU indicator: |F|NRI|Type|, FU header: |S|E|R|Type|.
							 * The original NAL header is rebuilt from the indicator's F and NRI bits
							 * and the header's type; the 4 length bytes before it are filled in
							 * once all fragments are in.
							 */
							boolean S = ((buffer[offset + chunkOffset + 1] >> 7) & 0x01) == 1; // Start
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1040 / 184, "") + rolloverTimestamp.get() + FileChunk.substring(-60 - -37, "") + S);
	
							startPacket(rolloverTimestamp.get());

							if (S)
							{ // start fragment
								flushLengthBuffer();
								int FUindicatorNalType = (buffer[offset + chunkOffset + 0] & 0xFF);
								int FUHeaderNalType = (buffer[offset + chunkOffset + 1] & 0xFF) & 0x1F;
								// Example: indicator 0x7C and header 0x85 give (0x7C & 0xE0) |
								// 0x05 = 0x65.
								int NalType = (FUindicatorNalType & 0xE0) | FUHeaderNalType;
								lengthBuffer = new byte[5];
								// Payload after the two FU bytes plus the rebuilt header byte; for
								// example, length 1412 with chunkOffset 12 gives 1399.
								pendingLength = length - chunkOffset - 2 + 1;
								lengthBuffer[4] = (byte) (NalType & 0xFF);

								RTPPacketFragment fragment2 = new RTPPacketFragment(lengthBuffer, 0, lengthBuffer.length);
								currentPacket.addFragment(fragment2);
							}
							else
							{	// continuing fragments
								// The end bit is not read; the size is finished when the next NAL
								// unit starts or the frame is sent.
								pendingLength += (length - chunkOffset - 2);
							}
							RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + chunkOffset + 2, length - chunkOffset - 2);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 25) // STAP-B
					{
						// STAP-B, MTAP and FU-B payloads are not reassembled; they only log a
						// throttled warning and add nothing to the frame.
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence("", 9 * 29));
					}
					else if (nalType == 26) // MTAP16
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(31 * 63, ""));

					}
					else if (nalType == 27) // MTAP24
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(29 + 41, ""));
					}
					else if (nalType == 29 /* FU-B */ )
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(3 * 39, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception drops only this packet; state already changed above is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", -46 - 32) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Read at each startup; true makes handleRTPPacket skip packets until the first timestamp
		// change.
		waitForFirstFrame = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Needs an accepted packet and RTCP time sync for it; otherwise returns -1.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
	
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean marker)
	{
		if (h264LengthPrefixed == true)
			packet.h264StartCodesToLengths();
		// Hold back one packet so that out of order timecodes can be turned into offsets
		RTPPacket outPacket = null;
		// The newest frame goes out only when a later frame arrives.
		if (pendingPacket != null)
		{
			outPacket = pendingPacket;
			long outTc = outPacket.getTimecode();
			long inTc = packet.getTimecode();
			// Example: held frame at 3000, new frame at 1500, lastTimecode 0. The held frame is
			// retimed to (0 + 1500) / 2 = 750, and its offset is the sync-converted 3000 minus the
			// converted 750; the new frame keeps 1500. With no lastTimecode, the held frame is
			// retimed to 1500.
			if (inTc < outTc)
			{
				long adjOutTc = inTc;
				long adjInTc = outTc;
				if (lastTimecode != -1)
					adjOutTc = (lastTimecode + inTc) / 2;

				int timescale = track.getTimescale();
				long outTcX = rtcpHandler.convertTimeSyncTimecode(adjOutTc, timescale);
				long inTcX = rtcpHandler.convertTimeSyncTimecode(adjInTc, timescale);
				outPacket.setTimecode(adjOutTc);
				outPacket.setTimeoffset(inTcX - outTcX);
			}
		}
		pendingPacket = packet;

		if (outPacket != null)
		{
			// The sent timecode, possibly adjusted, is the lower bound for the next midpoint.
			lastTimecode = outPacket.getTimecode();
			super.sendPacket(track, outPacket, marker);
		}
	}

}
