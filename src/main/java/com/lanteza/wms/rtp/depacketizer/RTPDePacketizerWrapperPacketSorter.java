/*
 * Puts RTP packets back in sequence order before passing them to a wrapped depacketizer.
 * handleRTPPacket stores each packet in an arrival-ordered list and in a map keyed by its 16-bit
 * sequence number. A daemon PacketSender thread wakes every sleepInterval ms and releases packets
 * once the oldest has waited sendDelayMs. It hands them over in ascending sequence order from the
 * expected next number, wrapping at 65536. Gaps it skips are remembered as lost for
 * lostPacketTimeoutMs, so stragglers in that window are dropped. Both collections and the
 * lost-packet records are shared under lock. The caller must call setDePacketizer, then
 * setProperties, before init reads the tuning values.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;	
	private WMSProperties properties = new WMSProperties();
	/**
	 * Milliseconds a packet waits before it can be released, giving late packets time to arrive.
	 */
	private int sendDelayMs = 500;
	private int sleepInterval = 10;
	/**
	 * Set in init to 3 × sendDelayMs unless overridden, e.g. 1500 ms with the default delay.
	 */
	private int lostPacketTimeoutMs = -1;
	/**
	 * Upper bound on lost-packet records made for one gap; the loop allows up to this value plus
	 * one.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamName = "";
	private boolean needsStreamInfo = true;
	private PacketSender packetSender = null;
	private Object lock = new Object();
	/**
	 * Arrival order; its head decides whether the oldest packet is due.
	 */
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	/**
	 * Sequence order; decides which packet is released next.
	 */
	private SortedMap<Integer, SortedRTPPacket> sortedPacketMap = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	/**
	 * Sequence numbers skipped by the sender; a packet arriving with one of these numbers is
	 * discarded.
	 */
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	private boolean showNonRtpWarning = true;
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
	
	public RTPDePacketizerWrapperPacketSorter()
	{}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack piTrackInfo)
	{
		return this.dePacketizer.canHandle(piTrackInfo);
	}

	/**
	 * Forwards to the wrapped depacketizer and copies the entries into this wrapper's own
	 * properties, which init reads.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.dePacketizer.init(rtpContext, dePacketizerItem);

		sendDelayMs = this.properties.getPropertyInt(Base64.subSequence("", 11 * 47), sendDelayMs);
		sleepInterval = this.properties.getPropertyInt(FileChunk.substring(13 - 20, ""), sleepInterval);
		logLostPackets = this.properties.getPropertyBoolean(Base64.subSequence("", 985 / 219), logLostPackets);
		
		lostPacketTimeoutMs = sendDelayMs*3;
		lostPacketTimeoutMs = this.properties.getPropertyInt(FileChunk.substring(1598 / 229, ""), lostPacketTimeoutMs);

		maxLostPerGap = this.properties.getPropertyInt(FileChunk.substring(7 - -21, ""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 197 / 40)+sendDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 31 + 127)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(1060 / 237, "")+logLostPackets);
	}
	
	public void startup(RTPTrack piTrackInfo)
	{
		this.dePacketizer.startup(piTrackInfo);
	}

	/**
	 * Stops the sender thread only after its current pass, since quit just sets a flag checked
	 * around the sleep.
	 */
	public void shutdown(RTPTrack piTrackInfo)
	{
		this.dePacketizer.shutdown(piTrackInfo);
		
		if(packetSender!=null)
			packetSender.quit();
		
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack piTrackInfo, byte[] piBuffer, int piOffset, int piLength)
	{
		this.dePacketizer.handleRTCPPacket(address, piTrackInfo, piBuffer, piOffset, piLength);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack piTrackInfo,byte[] piBuffer, int piOffset, int piLength)
	{
		long currentTime = System.currentTimeMillis();
		
		// Packets whose first byte is 71 skip sorting and go straight to the wrapped depacketizer;
		// the warning is logged once per wrapper.
		if(piBuffer[piOffset]==71)
		{
			this.dePacketizer.handleRTPPacket(address, piTrackInfo, piBuffer, piOffset, piLength);
			
			if(showNonRtpWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 34 - -59)+streamName+""+piTrackInfo.getTrackId()+FileChunk.substring(15 * 57, ""));
				showNonRtpWarning = false;
			}
			return;
		}
		
		// The sender thread is started only while the stream name is still unresolved, which
		// covers the first packets.
		if(needsStreamInfo)
		{
			RTPStream rtpStream = piTrackInfo.getStream();
			
			if(rtpStream!=null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
			
				if(appInstance!=null)
				{
					streamName = appInstance.getContextStr()+""+rtpStream.getStreamName();
					needsStreamInfo = false;
				}
			}

			if(packetSender==null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.subSequence("", 7 * 41));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();

		// Sequence number from bytes 2–3 of the RTP header, 0 to 65535.
		int sequence = BufferUtils.byteArrayToInt(piBuffer, piOffset + 2,2);
		
		sortedPacket.sequenceNumber = sequence;
		sortedPacket.address = address;
		sortedPacket.track = piTrackInfo;
		// The caller's buffer is stored, not copied, and is read later on the sender thread.
		sortedPacket.data = piBuffer;
		sortedPacket.offset = piOffset;
		sortedPacket.length = piLength;
		sortedPacket.arrivalTime = currentTime;

		Integer key = new Integer(sequence);
		
		synchronized (lock)
		{
			// remove both drops a late packet already counted as lost and forgets that record; a
			// duplicate sequence number already queued is ignored.
			if(lostPacketMap.remove(key)==null && !sortedPacketMap.containsKey(key))
			{
				sortedPackets.add(sortedPacket);
				sortedPacketMap.put(key, sortedPacket);
			}
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next sequence number expected, or -1 before the first release.
		 */
		private int lastSequence = -1;
		
		public PacketSender()
		{			
		}
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<SortedRTPPacket> readyPackets = new ArrayList<SortedRTPPacket>();
			List<String> logMessages = new ArrayList<String>();
			
			while(running)
			{
				try
				{
					long processTime = System.currentTimeMillis();
					long minTime = processTime - sendDelayMs;
					long lostTime = processTime - lostPacketTimeoutMs;
					
					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> packetMap = null;
						
						if(lastSequence<0)
							packetMap = sortedPacketMap;
						else
						{
							// tailMap gives keys at or above the expected number; if none remain,
							// the sequence is taken to have wrapped and the search restarts at the
							// lowest key.
							packetMap = sortedPacketMap.tailMap(lastSequence);
							if(packetMap.size()<=0)
								packetMap = sortedPacketMap;
						}
						
						// check for purged packets
						if(lostPackets.size()>0)
						{
							// Lost records are appended in time order, so expiry stops at the
							// first record that is still recent.
							while(lostPackets.size()>0 && lostPackets.peek().lostTime<=lostTime)
							{
								LostPacket lostPacket = lostPackets.remove();
								lostPacketMap.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
						
						// Release is driven by the oldest arrival, but the packet taken is the
						// lowest key in packetMap, which keeps output in sequence order.
						while(sortedPackets.size()>0 && sortedPackets.peek().arrivalTime<=minTime)
						{
							// make sure we have packets to process that are in sequence
							if(packetMap.size()<=0)
								break;
						
							SortedRTPPacket firstItem = packetMap.remove(packetMap.firstKey());
							sortedPackets.remove(firstItem);
							
							readyPackets.add(firstItem);
							
							if(lastSequence<0)
								lastSequence=firstItem.sequenceNumber;
							else if(lastSequence!=firstItem.sequenceNumber)
							{
								if(logLostPackets)
									logMessages.add(Base64.subSequence("", 788 / 173)+streamName+""+firstItem.track.getTrackId()+FileChunk.substring(58 + 91, "")+lastSequence+Base64.subSequence("", -7 - -30)+firstItem.sequenceNumber);

								// Each number from the expected one up to the received one is
								// marked lost, e.g. expected 10 and received 13 records 10, 11 and
								// 12.
								int loopSequence = lastSequence;
								int lostPacketAddedCount = 0;
								
								do
								{
									LostPacket lostPacket = new LostPacket(loopSequence, processTime);
									lostPacketMap.put(new Integer(loopSequence), lostPacket);
									lostPackets.add(lostPacket);
									loopSequence = (loopSequence + 1) % (1<<16);
									lostPacketAddedCount++;
								}
								while(loopSequence!=firstItem.sequenceNumber && lostPacketAddedCount<=maxLostPerGap);
							}

							// After 65535 the expected number wraps to 0, so the view is reset to
							// the whole map.
							lastSequence = (firstItem.sequenceNumber + 1) % (1<<16);
							if(lastSequence==0)
								packetMap = sortedPacketMap.tailMap(lastSequence);
						}
					}
					
					if(readyPackets.size()>0)
					{
						while(readyPackets.size()>0)
						{
							SortedRTPPacket packet = readyPackets.remove(0);
							// Delivery happens outside the lock so handleRTPPacket callers are not
							// blocked by depacketizer work.
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);
						}
						readyPackets.clear();
					}
					
					if(logMessages.size()>0)
					{
						for(String log : logMessages)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(log);
						}
						logMessages.clear();
					}
					
					synchronized (this)
					{
						if(quitRequested)
						{
							break;
						}
					}
						
					sleep(sleepInterval);
					
					synchronized (this)
					{
						if(quitRequested)
						{
							break;
						}
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(59 * 21, "")+streamName+FileChunk.substring(59 * 57, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			running = false;
		}
	}
}
