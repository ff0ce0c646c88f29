package com.lanteza.wms.transcoder.model;

/**
 * An encoder worker that the packet sorter hands its sorted packets back to for sending to the destination publisher.
 */
public interface ITranscoderWorkerSorterSender
{
	public String getName();

	public void setName(String name);

	/**
	 * The sorter calls this outside its lock, in timecode order per destination.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);

	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder);
}
