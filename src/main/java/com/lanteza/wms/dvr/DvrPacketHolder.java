/*
 * Holds one AMF media packet, or acts as a group of nested holders, with the timecodes, codec,
 * flags, byte count and duration that DVR code reads. A holder becomes a group on its first
 * addHolder call, and the first child supplies the group's packet, timecodes and metadata packet.
 * Each later child extends the group's duration, and each non-config child adds to its count and
 * size. getFirstPacket and getLastPacket descend through nested groups to a leaf packet.
 * Encryption entries gather in a DvrEncryptionInfoHolder, which is created again if the field is
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long realTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;
		// Config packets add nothing to dataLen or duration. For a media packet, duration starts
		// as the packet's own timecode cast to int.
		if (this.packet != null && !codecConfig)
		{
			this.dataLen += computePacketSize(this.packet);
			this.duration = (int) this.packet.getTimecode();
		}
	}

	final private int computePacketSize(AMFPacket packet)
	{
		int size = packet.getSize();
		
		// Type 8 packets with audio codec 10 count 5 extra bytes, so a 200-byte one adds 205.
		if(packet.getType() == 8) {
			int codec = FLVUtils.getAudioCodec(packet);
			if(codec == 10) {
				size += 5;	// aac audio frame
			}
		}
		
		return size;
	}

	public AMFPacket getPacket()
	{
		return this.packet;
	}

	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode = timecode;
	}
	
	public long getPacketTimecode()
	{
		return this.packetTimecode;
	}
	
	public void setPacketTimecode90(long timecode90)
	{
		this.packetTimecode90 = timecode90;
	}
	
	public long getPacketTimecode90()
	{
		return this.packetTimecode90;
	}

	public void setRealTimecode(long realTimecode)
	{
		this.realTimecode = realTimecode;
	}
	
	public long getRealTimecode()
	{
		return this.realTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
	
		holders.add(holder);
		// Config children stay in the list but are neither counted nor sized. packetCount changes
		// only here, so a leaf holder always reports 0.
		if(!holder.isCodecConfig()) {
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}
		
		// The first child overwrites the group's packet, timecodes and metadata packet. Its
		// duration is not copied, so a one-child group keeps its earlier duration.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		} 
		else if (holders.size() > 1)
		{
			// Duration runs from the group's start to the end of the newest child. Example:
			// children at 1000 and 1040, with the second lasting 40, give 1040 - 1000 + 40 = 80.
			this.duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		return this.holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec()
	{
		return this.codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public int getDataLen()
	{
		return this.dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return this.codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return this.metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	public static AMFPacket getLastPacket(DvrPacketHolder item)
	{
		// holders is created only inside addHolder, just before the first add, so any group has at
		// least one child and these indexes are valid.
		if (item.isGroup())
		{
			List<DvrPacketHolder> holders = item.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}
		else
		{
			return item.getPacket();
		}
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder item)
	{
		if (item.isGroup())
		{
			return getFirstPacket(item.getHolders().get(0));
		}
		else
		{
			return item.getPacket();
		}
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		this.encryptions.addEncryption(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		this.encryptions.addEncryptions(encryptions);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	
	@Override
	public String toString()
	{
		String key = this.key ? FileChunk.substring(1683,"") : "";
		String config = this.codecConfig ? FileChunk.substring(513,"") : "";
		key = String.format(Base64.subSequence("",329), key, config);
		
		String proto = this.type == 8 ? "" : this.type == 9 ? "" : ""; 
				
		return String.format(Base64.subSequence("",219), proto, this.realTimecode, this.packetTimecode, this.packetTimecode90, this.duration, key, this.codec, this.packetCount, this.dataLen, this.encryptions.size(), this.packet);
	}
}
