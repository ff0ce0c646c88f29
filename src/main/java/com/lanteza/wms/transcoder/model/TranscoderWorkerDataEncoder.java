/*
 * Queues outgoing data-track work for one destination and sends it on this worker's run: sorted
 * packet holders, pass-through data packets and onMetaData packets. Each add method appends a
 * holder to frameQueue under the shared lock and calls runIfNeeded. run takes holders one at a
 * time under the lock, sends each outside it, and flushes any pending metadata update after every
 * holder. Pass-through packets go to the session packet sorter when one exists, otherwise straight
 * to the destination publisher; sorter holders are written to the publisher fragment by fragment
 * under the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destName = null;
	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long frameTimecode = -1;
	/**
	 * FIFO of pending work guarded by lock; run checks each holder's packet, onMetadata and sorter
	 * fields independently.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
	
		this.destName = streamDestinationData.getDestination().getName();
		
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destName);
		// The lock is taken from the session data, so queue access here is serialized with other
		// code synchronizing on that same object.
		this.lock = this.sessionData.getLock();
		this.passThrough = streamDestinationData.isPassTrough();
		this.streamDestinationData = streamDestinationData;
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket onMetaDataUpdate)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetaDataUpdate));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetaData packets are not queued here; metadata enters through
		// addPassThroughOnMetadataPacket instead.
		if (FLVUtils.isOnMetadataPacket(packet))
			return;
		
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			if (frameQueue.size() > 0)
				return true;
		}

		return false;
	}

	@Override
	public String getName()
	{
		return destName;
	}

	@Override
	public void setName(String name)
	{
		this.destName = name;
	}

	/**
	 * Returns false only when updateOnMetadata throws; the error is logged and not rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		boolean isSent = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket, timecode, isSetDataFrame);
			isSent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 929 / 173) + destName + FileChunk.substring(-16 - 43, "") + e.toString());
			e.printStackTrace();
		}
		
		return isSent;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean isSent = false;
		try
		{			
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// The whole packet becomes a single fragment keyed by its absolute timecode, so
				// the sorter can order it against the other tracks.
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 18, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destName, packetSorterHolder);
			}
			else
			{
				// With no sorter, the packet is written directly under the destination lock; a
				// null publisher skips the write but still reports success.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			isSent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 937 / 248) + destName + FileChunk.substring(-27 - -57, "") + e.toString());
			e.printStackTrace();
		}
		
		return isSent;
	}

	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean isSent = false;
		try
		{			
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
	
				if (publisher != null)
				{
					// startDataData is given the fragment count and timecode before the fragments
					// are appended incrementally.
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);

					for (RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) sorterHolder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isSent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 924 / 208) + destName + FileChunk.substring(246 / 79, "") + e.toString());
			e.printStackTrace();
		}
		
		return isSent;
	}
	
	@Override
	public void run()
	{
		// Counts holders taken in this run; the check is strict, so with maxCycleCount 2 the loop
		// handles holders at counts 0, 1 and 2 and stops at 3.
		int cycleCount = 0;
		
		while(true)
		{
			TranscoderEncodeFrameHolder holder = null;
			try
			{
				boolean finished = false;
				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						finished = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							holder = frameQueue.remove(0);
							cycleCount++;
						}
						else
							finished = true;
					}
					
					// isRunning is cleared before runIfNeeded, both under the lock, so that check
					// sees this worker as idle when work is left over.
					if (finished)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
						
				// Sending happens outside the lock so producers can keep queueing while a
				// publisher write is in progress.
				if (holder.packet != null)
					sendPassThroughPacket(holder.packet);
				
				if (holder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(holder.onMetadataPacket, holder.timecode, holder.isSetDataFrame);

				if (holder.sorterHolder != null)
					sendSorterHolder(holder.sorterHolder);
				
				// Runs after every holder, whatever its kind, and before the next holder is taken.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Failures are logged and the loop goes on to the next holder rather than ending
				// the run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(-35 - 4, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fixed at init from the destination data's pass-through flag.
	 */
	public boolean isPassThrough() {
		return passThrough;
	}
}
