/*
 * Parses incoming RTCP compound packets for one RTP track and keeps the state that maps RTP
 * timestamps to output timecodes. Sender reports supply an NTP wall-clock time and RTP timestamp
 * pair that setTimeSyncValues stores as the sync reference. SDES chunks are turned into name/value
 * maps and pushed to registered listeners. isTimeSyncReady decides when that reference exists, or
 * falls back to RTP-only timing after a wait. convertTimeSyncTimecode then rebases each RTP
 * timestamp onto it. Receiver reports may be sent back after each RTCP packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTCPHandler 
{
	public static final int RTCPPACKETTYPE_SR 	= 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * Wall-clock base in milliseconds; -1 means no sync reference yet. It is 0 for RTP-only
	 * timing.
	 */
	private long syncTime = -1;
	private long syncTimecode = -1;
	/**
	 * Cached millisecond form of syncTimecode; -1 forces convertTimeSyncTimecode to recompute it.
	 */
	private long timecodeOffset = -1;
	private List<IRTCPEventNotify> listeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Time the first unsynced isTimeSyncReady call happened, used to time out the wait for a
	 * sender report.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest RTP timecode seen so far, used as the base when falling back to RTP-only timing.
	 */
	private long minTimecode = -1;
	private long lastRtpTimecode = -1;
	private long lastRtcpTimecode = -1;
	private RTPTrack rtpTrack = null;
	/**
	 * Unwraps the 32-bit RTP timestamp field across rollovers.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Only the first receiver report sent is logged.
	 */
	private boolean rrLogPending = true;
	private boolean sendRTCPRR = false;
	private IRTPDePacketizer dePacketizer = null;
	private boolean timescaleWarnPending = true;

	/**
	 * Builds a minimal RTCP receiver report: version 2, no report blocks, packet type 201, and a
	 * length of one word beyond the header. Its SSRC is copied from bytes 4-7 of the incoming
	 * packet, or 0 if that packet is shorter than 8 bytes.
	 */
	private final void sendReceiverReport(SocketAddress addr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		try
		{
			long ssrc = 0;
			if (length >= 8)
				ssrc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			RTPPort rtcpPort = rtpTrack.getRTCPPort();

			byte[] response = new byte[8];
			response[0] = (byte) 0x80;
			response[1] = (byte) 0xc9;
			response[2] = 0;
			response[3] = 1;
			BufferUtils.longToByteArray(ssrc, response, 4, 4);

			if (rrLogPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(
						FileChunk.substring(5 - 40, "") + ssrc + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + addr
								+ "");
				rrLogPending = false;
			}

			// Without an RTCP port the report is built but not sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(response, 0, response.length, addr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.substring(19 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	/**
	 * Walks each packet of a compound RTCP datagram. The first call binds the track and decides
	 * whether receiver reports are sent: on by default, overridable by a depacketizer property,
	 * and always off on a multicast RTP port.
	 */
	public synchronized void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			sendRTCPRR = true;
			if (dePacketizer != null)
			{
				sendRTCPRR = dePacketizer.getProperties().getPropertyBoolean(Base64.subSequence("", 454 / 124), sendRTCPRR);
			}

			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
		}

		try
		{
			rtpTrack.getRTPStream().touch();

			int type;
			int rtcpLength;
			int packetLength;
			int currentOffset = 0;
			do
			{
				// Fewer than 4 bytes cannot hold a common header, so trailing bytes are ignored.
				if (length - currentOffset < 4)
					break;

				type = ((int) buffer[currentOffset + offset + 1]) & 0xFF;
				rtcpLength = (((int) buffer[currentOffset + offset + 2]) & 0xFF) << 8;
				rtcpLength += ((int) buffer[currentOffset + offset + 3]) & 0xFF;
				rtcpLength += 1; // the length of this RTCP packet in 32-bit words minus one, including the header and any padding
				// Example: a length field of 6 becomes 7 words, so the packet spans 28 bytes.
				packetLength = rtcpLength << 2;

				synchronized (rtpTrack.getRTPStream())
				{
					if (type == RTCPPACKETTYPE_SR)
					{
						// A leading zero byte makes BigInteger read the 64-bit NTP timestamp as
						// unsigned.
						byte[] ntpBytes = new byte[(64 / 8) + 1];
						ntpBytes[0] = 0;
						System.arraycopy(buffer, currentOffset + offset + 8, ntpBytes, 1, 8);

						BigInteger ntpBigInt = new BigInteger(ntpBytes);
						BigDecimal ntpBigDec = new BigDecimal(ntpBigInt);
						// Dividing by 2^32 turns the 32.32 fixed-point value into seconds. For
						// example, seconds 1 and fraction 0x80000000 gives 1.5, which rounds to
						// 1500 ms.
						ntpBigDec = ntpBigDec.divide(new BigDecimal((double) (1L << 32)));
						long ts = Math.round((ntpBigDec.doubleValue() * 1000.0));

						int rtpOffset = 16;
						long timestampOffset = BufferUtils.byteArrayToLong(buffer, currentOffset+offset+rtpOffset, 4);
						rtpTimestamp.set(timestampOffset);

						// Sender reports set the sync reference only when the stream uses sync
						// method 1.
						if(rtpTrack.getRTPStream().getAVSyncMethod() == 1)
						{
							setTimeSyncValues(rtpTrack, ts, rtpTimestamp.get());
						}
					
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.subSequence("", 40 + 92) + rtpTrack.getTrackId() + FileChunk.substring(418 / 72, "") + ts + Base64.subSequence("", 95 - 37) + rtpTimestamp.get());
					}
					else if (type == RTCPPACKETTYPE_SDES)
					{
						byte[] buf = buffer;
						// The low five bits of the first header byte hold the number of SSRC
						// chunks.
						int count = buf[currentOffset + offset + 0] & 0x1F;

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.substring(43 * 45, "") + count);

						int itemOffset = 4;
						for (int i = 0; i < count; i++)
						{
							Map<String, String> itemMap = new HashMap<String, String>();

							Map<Integer, Integer> currentIds = new HashMap<Integer, Integer>();

							long ssrc = BufferUtils.byteArrayToLong(buffer, currentOffset + offset + itemOffset, 4);
							itemOffset += 4;

							int id;
							do
							{
								id = BufferUtils.byteArrayToInt(buf, currentOffset + offset + itemOffset, 1);
								itemOffset++;
								if (id != 0)
								{
									String itemName = formatSdesItemName(id, currentIds);
									String itemValue = "";

									int len = BufferUtils.byteArrayToInt(buf, currentOffset + offset + itemOffset, 1);
									itemOffset++;

									if (len > 0)
									{
										itemValue = BufferUtils.byteArrayToString(buf, currentOffset + offset + itemOffset, len);
										itemOffset += len;
									}

									WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.subSequence("", 100 + 26) + itemName + "" + itemValue);
									itemMap.put(itemName,itemValue);
								}
								else
								{
									// A zero item id ends the chunk; the offset is then padded to
									// the next 32-bit boundary, e.g. 13 becomes 16.
									if (itemOffset % 4 != 0)
										itemOffset += 4 - (itemOffset % 4);
									break;
								}
							}
							while ((currentOffset + itemOffset) < length);
							
							// Passes the chunk's SSRC as the second listener argument.
							notifyEventSDES(rtpTrack, ssrc, itemMap);
						}
					}
				}
				// packetLength is at least 4, so the loop always advances.
				currentOffset += packetLength;
			}
			while (currentOffset < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence("", 23 * 61) + e.toString());
			e.printStackTrace();
		}
		
		
		// Sent after parsing even if parsing threw, so the sender still sees a report.
		if (isSendRTCPRR() && addr != null)
		{
			sendReceiverReport(addr, rtpTrack, buffer, offset, length);
		}
		


	}

	/**
	 * Maps an SDES item id to a name, with a fixed name for ids 1-8 and an id-suffixed name for
	 * others. currentIds is per chunk. The first use of an id stores 0 and adds no suffix; later
	 * uses append 1, 2 and so on.
	 */
	private final String formatSdesItemName(int id, Map<Integer, Integer> currentIds)
	{
		String itemName = Base64.subSequence("", 119 - 78);
		switch (id)
		{
			case 1:
				itemName = FileChunk.substring(8 + 63, "");
				break;

			case 2:
				itemName = Base64.subSequence("", 1233 / 188);
				break;

			case 3:
				itemName = Base64.subSequence("", 5 - 50);
				break;

			case 4:
				itemName = FileChunk.substring(1032 / 203, "");
				break;

			case 5:
				itemName = Base64.subSequence("", 1130 / 193);
				break;

			case 6:
				itemName = Base64.subSequence("", -50 - 44);
				break;

			case 7:
				itemName = FileChunk.substring(-1 - -11, "");
				break;

			case 8:
				itemName = FileChunk.substring(31 * 41, "");
				break;

			default:
				itemName = Base64.subSequence("", 1092 / 241) + id;
				break;
		}

		// repeated item ids get a running number appended
		Integer idKey = Integer.valueOf(id);
		Integer idCount = currentIds.get(idKey);
		if (idCount != null)
		{
			int nextCount = idCount;
			nextCount++;
			itemName = itemName + "" + nextCount + "";
			currentIds.put(idKey, nextCount);
		}
		else
		{
			currentIds.put(idKey, 0);
		}
		return itemName;
	}

	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		// Anchors the current RTP timecode to the local clock now.
		syncTime = System.currentTimeMillis();
		syncTimecode = timecode;
		timecodeOffset = -1;
	}

	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		// A zero base makes output timecodes start from RTP time relative to the given timecode.
		syncTime = 0;
		syncTimecode = timecode;
		timecodeOffset = -1;
	}

	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ts, long timecode)
	{
		// Only the first sender report sets the reference unless the stream resyncs on every
		// report. The mask keeps the low 33 bits of the millisecond time.
		if (syncTime == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncTime = ts & 0x1FFFFFFFFL; // max timecode
			syncTimecode = timecode;
			timecodeOffset = -1;
		}
	}

	/**
	 * Non-sender-report sync methods always return true, first setting a reference from this
	 * timecode (method 2) or the minimum seen (method 3). Otherwise this waits for a sender
	 * report. After the stream's maximum wait in milliseconds, it switches the stream to method 3
	 * and reports ready; a wait of 0 or less waits forever.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		
		if(rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();

			if (syncTime == -1)
			{
				if (avSyncMethod == 2)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if(avSyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			
			return true;
		}

		boolean syncReady = (syncTime != -1);
		if (!syncReady)
		{
			if (waitStartTime == -1)
			{
				waitStartTime = System.currentTimeMillis();
			}
			else
			{
				int waitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (waitTime > 0)
				{
					if (System.currentTimeMillis() - waitStartTime > waitTime)
					{
						syncReady = true;
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence("", -47 - 7));
						rtpTrack.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode);
					}
				}
			}
		}

		return syncReady;
	}

	/**
	 * Result is syncTime + timecode*1000/timescale - round(syncTimecode*1000/timescale). Example:
	 * syncTime 5000, syncTimecode 90000, timescale 90000 and timecode 180000 give 5000 + 2000 -
	 * 1000 = 6000. A non-positive timescale is treated as 1000, with a single warning.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if (timescale <= 0)
		{
			if (timescaleWarnPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence("", 112 - 98) + timescale);
				timescaleWarnPending = false;
			}
			timescale = 1000;
		}
		
		if (timecodeOffset == -1)
		{
			timecodeOffset = Math.round(((syncTimecode * 1000.0) / timescale));
		}

		long currentAdjTimecode = syncTime + (timecode * 1000) / timescale;
		currentAdjTimecode -= timecodeOffset;

		return currentAdjTimecode;
	}

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyEventSDES(RTPTrack rtpTrack, long wallClockTime, Map<String,String> itemMap)
	{
		ArrayList<IRTCPEventNotify> copyList = null;

		synchronized(listeners)
		{
			// Listeners are called on a snapshot outside the lock, so one may add or remove
			// listeners during its callback.
			copyList = new ArrayList<IRTCPEventNotify>(listeners);
		}

		for (IRTCPEventNotify listener : copyList)
		{
			listener.onSDES(rtpTrack, wallClockTime, itemMap);
		}

	}

	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR) {
		this.sendRTCPRR = sendRTCPRR;
	}

	class RTCPTests {
		public RTCPTests(long syncTime, long syncTimecode) {
			this.syncTime = syncTime;
			this.syncTimecode = syncTimecode;

		}

		long syncTime = 0;
		long syncTimecode = 0;
	}
}
