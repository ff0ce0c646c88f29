/*
 * Holds incoming RTP packets in a map ordered by sequence value and hands them to the wrapped
 * depacketizer after a fixed delay, so packets that arrive out of order reach it in sequence
 * order. handleRTPPacket converts each RTP timestamp to milliseconds, stores the packet under its
 * sequence value, and starts a daemon PacketSender on the first packet. The sender releases
 * packets whose delayed timecode has fallen behind a clock driven by wall time, and rebases that
 * clock when the head packet is too far off. packetMap is shared between the two threads and
 * guarded by locking on itself. setDePacketizer must come before any delegating call, and
 * setProperties before init for the tuning values to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	
	/**
	 * Tracks the RTP sequence numbers; its longValue after each packet is the key that orders
	 * packetMap.
	 */
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;
	
	/**
	 * Keyed by sequence value, so firstKey is always the lowest pending sequence; both the
	 * receiving thread and PacketSender lock this map before touching it.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	
	/**
	 * Together with startTimecode this pins a wall-clock instant to a media timecode; both stay -1
	 * until the first packet, which also starts the sender.
	 */
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	private int bufferDelay = 500;	// ms
	private int senderIntervalMs = 10;
	/**
	 * A packet counts as out of range when its delayed timecode is more than maxLateMs plus
	 * bufferDelay away from the clock, e.g. 2000 + 500 = 2500 ms with the defaults.
	 */
	private int maxLateMs = 2000;
	
	private boolean checkSequence = false;
	
	/**
	 * Filled by setProperties and read only in init.
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Static, so it shifts timestamps for every instance; it is added in timescale units before
	 * conversion to milliseconds.
	 */
	public static long debugTSOffset = 0L;
	private String contextStreamName = "";
	private boolean needContext = true;
	
	public static void setDebugTSOffset(long _debugTSOffset)
	{
		System.out.println(FileChunk.substring(5 - -64, "")+_debugTSOffset);
		debugTSOffset = _debugTSOffset;
	}
	
	/** no-op **/
	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}

	@Override
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	/**
	 * Returns the timecode span from the lowest to the highest pending sequence, or -1 when empty;
	 * it can be negative if timestamps do not rise with sequence.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				Long firstId = packetMap.firstKey();
				PacketItem firstPacket = packetMap.get(firstId);
				PacketItem lastPacket = packetMap.get(packetMap.lastKey());
				duration = lastPacket.adjTimecode - firstPacket.adjTimecode;
			}
		}
		return duration;
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer _depacketizer)
	{
		depacketizer = _depacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] srcBuffer, int offset, int length)
	{
		depacketizer.handleRTCPPacket(addr, rtpTrack, srcBuffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] srcBuffer, int offset, int length)
	{
		sequence.handleRTPPacket(rtpTrack, srcBuffer, offset, length);
		
		// RTP timestamp is the 32-bit field at offset 4 of the header
		long timecode = BufferUtils.byteArrayToLong(srcBuffer, offset + 4, 4);
		// Scales the timestamp to milliseconds, e.g. 90000 with a 90000 timescale and no offset
		// gives 1000.
		timecode = Math.round((debugTSOffset + timecode) * 1000.0 / rtpTrack.getTimescale());
		
		// The name is resolved once, on the first packet whose stream and application instance are
		// both non-null, and is used only in log messages.
		if (needContext)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStreamName = appInstance.getContextStr()+""+stream.getStreamName();
					needContext = false;
				}
			}
		}
		
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = timecode;
			
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(Base64.subSequence("", 59 * 51));
			sender.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = srcBuffer;
		item.offset = offset;
		item.len = length;
		item.adjTimecode = timecode;
		item.seq = sequence.longValue();
		
		synchronized (packetMap)
		{
			// A repeated sequence value replaces the earlier entry for that key.
			packetMap.put(new Long(sequence.longValue()), item);
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;  
		private boolean quitRequested = false;
		private long lastSeq = -1;

		public PacketSender()
		{
		}
		
		public synchronized void quit() {
			quitRequested = true;
		}

		public void run()
		{
			PacketItem item = null;
			Long itemKey = null;
			boolean resetBaseTimeClock = false;
			String resetTrackId = null;
			
			while(running)
			{
				try
				{
					long now = System.currentTimeMillis();
					// Media time the clock has reached now: the pinned timecode plus wall time
					// elapsed since it was pinned.
					long nowTimecode = startTimecode + (now - startTimeMillis);
					
					// Drains every packet that is due this pass; the loop ends when the head
					// packet is not yet due, is out of range, or the map is empty.
					do
					{
						item = null;
					
						synchronized (packetMap)
						{
							if (packetMap.size() != 0)
							{
								itemKey = packetMap.firstKey();
								PacketItem packet = packetMap.get(itemKey);
								
								// Uses the absolute difference, so packets far in the future trip
								// the reset as well as late ones; e.g. timecode 5000 against a
								// clock at 1600 gives |5500 - 1600| = 3900, above 2500.
								long lateness = Math.abs((packet.adjTimecode + bufferDelay) - nowTimecode); 
								if (lateness > maxLateMs + bufferDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 55 * 3)+contextStreamName+""+packet.rtpTrack.getTrackId()+Base64.subSequence("", 668 / 116)+lateness);

									startTimeMillis = System.currentTimeMillis();
									// Rebases the clock so this packet's delayed timecode is the
									// current time; it is released on a later pass once the clock
									// moves past it.
									startTimecode = packet.adjTimecode + bufferDelay;
									
									resetBaseTimeClock = true;
									resetTrackId = packet.rtpTrack.getTrackId();
								}
								else if ((packet.adjTimecode + bufferDelay) < nowTimecode)
								{
									item = packet;
									packetMap.remove(itemKey);
								}
							}
						}
						
						if (item != null)
						{
							// make sure stream doesn't go idle/dormant
							item.rtpTrack.getRTPStream().touch();

							// make sure RTPDePacketizer functions are all synchronized
							synchronized (item.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
								
								// helper to check sequencing issues
								if (checkSequence)
								{
									if (lastSeq != -1 && item.seq != lastSeq + 1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 732 / 199)+contextStreamName+""+item.rtpTrack.getTrackId()+Base64.subSequence("", 50 - -18)+lastSeq+FileChunk.substring(549 / 96, "")+item.seq);
									}
									lastSeq = item.seq;
								}
							}
							
							// Checking after each delivered packet keeps a long drain from
							// delaying shutdown; the break leaves only this inner loop, and the
							// later checks end the outer one.
							synchronized (this) {
								if (quitRequested) {
									running = false;
									break;
								}
							}
						}
					} while (item != null);
					
					// synchronize time to new data
					if (resetBaseTimeClock)
					{
						resetBaseTimeClock = false;
						
						int packetsDeleted = 0;
					
						List<Long> packetIdList =  new ArrayList<Long>();
						synchronized (packetMap)
						{
							packetIdList.addAll(packetMap.keySet());
						}
						
						// now was captured before the rebase, so the elapsed part is zero or
						// slightly negative and this sits at or just below the new startTimecode.
						long triggerSyncTime = startTimecode + (now - startTimeMillis);
						
						// Works on a snapshot of keys so the map is not held locked for the whole
						// scan; entries the sender already removed come back null and are skipped.
						for(Long packetId: packetIdList)
						{
							PacketItem packet = packetMap.get(packetId);
							if (packet == null)
								continue;
							
							long lateness = Math.abs((packet.adjTimecode + bufferDelay) - triggerSyncTime); 
							if (lateness < maxLateMs + bufferDelay)
								continue;
							
							synchronized (packetMap)
							{
								packetMap.remove(packetId);
								packetsDeleted++;
							}
						}
						
						if (packetsDeleted > 0) {
							int packetsLeft = 0;
							synchronized (packetMap)
							{
								packetsLeft = packetMap.size();
							}
							
							// packets too far from the reset clock were dropped
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 851 / 147)+contextStreamName+""+resetTrackId+Base64.subSequence("", 744 / 198)+packetsDeleted+FileChunk.substring(23 + 106, "")+packetsLeft);
						}
					}
					
					synchronized (this) {
						if (quitRequested) {
							running = false;
							break;
						}
					}
					
					// Sets how often pending packets are polled; a quit request takes effect at
					// the next check, so shutdown is not immediate.
					sleep(senderIntervalMs);
					
					synchronized (this) {
						if (quitRequested) {
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception is logged and the loop keeps running; only a quit request ends
					// the thread.
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-41 - -62, "")+contextStreamName+Base64.subSequence("", 12 - 7)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One pending packet: where it came from, its buffer slice, its timecode in milliseconds and
	 * its sequence value.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		// use timecode from RTP packet and adjust it to appropriate scale in handleRTPPacket()
		public long adjTimecode = 0;
		public long seq = 0;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
		
		// Values from properties override the field defaults, which are kept when a property is
		// absent.
		bufferDelay = properties.getPropertyInt(Base64.subSequence("", 61 - 27), bufferDelay);
		senderIntervalMs = properties.getPropertyInt(FileChunk.substring(432 / 62, ""), senderIntervalMs);
		maxLateMs = properties.getPropertyInt(FileChunk.substring(9 + 35, ""), maxLateMs);
		checkSequence = properties.getPropertyBoolean(Base64.subSequence("", 1042 / 195), checkSequence);
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(45 * 41, "")+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(61 * 15, "")+senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(62 + 9, "")+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties _properties)
	{
		depacketizer.setProperties(_properties);
		properties.putAll(_properties);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);
		
		// stop the PacketSender thread
		if (sender != null)
		{
			// quit only sets a flag; the thread exits at its next check and may first deliver one
			// more packet.
			sender.quit();
		}
		sender = null;
	}

	@Override
	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
	}
}
