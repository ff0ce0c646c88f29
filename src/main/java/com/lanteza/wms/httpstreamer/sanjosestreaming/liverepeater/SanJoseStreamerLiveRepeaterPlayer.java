/*
 * Feeds a repeater connection from a local San Jose packetizer. Each call to the five-argument
 * play looks up the packetizer by stream and packetizer name. It collects the repeater items newer
 * than the last sequence sent and writes them to the output stream as chunked packets. The first
 * play locks the repeater streams when the application instance holds a packetizer under the
 * repeater name, and close releases that lock. packetOutput frames each serialized item with a
 * chunk header sized by what changed since the previous packet, tracked in the AMFObj passed in,
 * then splits header and payload into pieces of the client's send chunk size.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> ownClass = SanJoseStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request next from the packetizer: -1 asks from the beginning, and after a send
	 * it is one past the newest item written.
	 */
	private long lastSequence = -1;
	
	/**
	 * Scratch space for the chunk header bytes built in packetOutput; it is grown by
	 * checkWorkBuffer but never shrunk.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer read on the previous pass; -1 makes the first successful pass count as
	 * a packetizer change.
	 */
	private int packetizerId = -1;
	
	/**
	 * Keeps the missing-packetizer warning to one log line per absence; it is set again once the
	 * packetizer is found.
	 */
	private boolean logMissingWarning = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	public SanJoseStreamerLiveRepeaterPlayer()
	{
	}
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();		
		repeaterName = mediaStream.getLiveStreamRepeater();		
		appInstance = streams.getAppInstance();
		// The check uses the repeater name, not the packetizer name, and only its result decides
		// whether the first play takes the stream lock.
		hasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	public void close()
	{
		// Releases the repeater stream lock taken on first play before the parent class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
    /**
     * Reallocates only when there is no buffer or it is smaller than size; old contents are not
     * carried over.
     */
    protected void checkWorkBuffer(int size)
    {
		boolean allocateBuffer = false;
		if(workBuffer == null)
			allocateBuffer = true;
		else if(workBuffer.length < size)
			allocateBuffer = true;
		if(allocateBuffer)
		{
			workBuffer = new byte[size];
		}    	
    }	

	/**
	 * This overload writes nothing and reports zero bytes; sending goes through the overload
	 * without a stream argument.
	 */
	public int play(IMediaStream stream, OutputStream os, AMFObj amfAudioObj,
			AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters) {
		return 0;
	}
	
	public int play(OutputStream os, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
    {
    	int sentBytes = 0;
    	
    	// The lock is attempted once per player, on the first play, whether or not a packetizer
    	// exists.
    	if(firstPlay)
    	{
			if(hasPacketizer)
			{
				String streamName = mediaStream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String userKey = FileChunk.substring(41 * 9, "");
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, userKey);
			}
    		firstPlay = false;
    	}
    	
    	// Read on every call, so a chunk size changed by the client takes effect on the next play.
    	sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();

    	// Create a send buffer the size of a chunk
    	checkWorkBuffer(sendChunkSize);

    	try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer basePacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// With no packetizer, nothing is sent and zero bytes are returned; packetizers of
			// other types are silently skipped.
			if(basePacketizer == null)
			{
				if(logMissingWarning)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(29 * 13, "") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.substring(43 - -49, "") + packetizerName);
					logMissingWarning = false;
				}
			}
			else if(basePacketizer instanceof LiveStreamPacketizerSanJose)
			{
				logMissingWarning = true;
				
				LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)basePacketizer;			
				
				List<SanJoseRepeaterHolder> sendRepeaterItems = new ArrayList<SanJoseRepeaterHolder>();
				
				int newPacketizerId = packetizer.getLiveStreamPacketizerId();
				// A new id means a new packetizer, so sequences restart: for example id 3 then 5
				// sets lastSequence to -1 and puts a repeater message ahead of every item. The
				// message key depends on whether a positive id was seen before.
				if(packetizerId != newPacketizerId)
				{
					lastSequence = -1;
					String userKey = ( packetizerId > 0 ? FileChunk.substring(74 + 84, "") : Base64.subSequence("", 830 / 232));
					sendRepeaterItems.add(SanJoseRepeaterHolder.createRepeaterMessage(userKey));
				}
				packetizerId = newPacketizerId;
				
				// Appends the items after lastSequence to the list, behind any repeater message
				// already added.
				packetizer.getRepeaterItemsSanJose(sendRepeaterItems, lastSequence);
				
				int numRptItems = sendRepeaterItems.size();
				if(numRptItems > 0)
				{
					sentBytes += sendRepeaterItems(sendRepeaterItems, os, amfAudioObj, amfVideoObj, amfDataObj, counters);
					// The last list item is taken as the newest: if it has sequence 41, the next
					// pass asks from 42.
					lastSequence = sendRepeaterItems.get(numRptItems-1).getSequence()+1;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(48 + 84, "") + e.toString());
		}

    	return sentBytes;
    }
	
    public boolean play(IMediaStream stream)
    {
    	return true;
    }
    
    public boolean play()
    {
    	return true;
    }
    
    /**
     * Serializes and writes each item in list order, skipping items whose serialization is null.
     * Every item is framed with the video AMF header state, so all share one chunk stream. An
     * exception stops the loop, but the bytes counted so far are still returned.
     */
    private final int sendRepeaterItems(List<SanJoseRepeaterHolder> repeaterItems, OutputStream os, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
    {
    	int sentBytes = 0;
    	
		try
		{
			for(SanJoseRepeaterHolder item: repeaterItems)
			{
				SanJoseRepeaterHolderSerialized sh = item.serialize();
				if(sh == null)
					continue;
				
				sentBytes += packetOutput(os, sh.getHeader(), sh.getHoffset(), sh.getHlen(), sh.getData(), sh.getDoffset(), sh.getDlen(), sh.getTimecode(), sh.getType(),
						amfVideoObj, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(41 * 29, "") + e.toString());
		}
		
    	return sentBytes;
    }
    
	/**
	 * Header state lives in amfHeaders between calls. Each of source, size/type and timecode is
	 * written only if it differs from the stored value or a full header is needed. headerType ends
	 * up 1, 4, 8 or 12 bytes: 1 when nothing changed, 4 for timecode only, 8 when size or type
	 * changed, 12 for a new header or a source change. That is because each block sets writeHeader
	 * and so forces the ones after it.
	 */
	public int packetOutput(OutputStream os, byte[] dheader, int headerOffset, int headerSize, byte[] ddata, int dataOffset, int dataSize, long timecodeLong, int type, AMFObj amfHeaders, byte[] chunkBuffer, int sendChunkSize)
	{
		int sentBytes = 0;
		try
		{
			int streamId = amfHeaders.getId();
			int src = 1;
			int packetSize = headerSize+dataSize;
			
			boolean newHeader = amfHeaders.isNew();
			
			IFasterByteArrayWriteReference fbaRef = null;
			if(os instanceof IFasterByteArrayWriteReference)
				fbaRef = (IFasterByteArrayWriteReference)os;			
			
			// timecode overflow
			if(!newHeader)
				newHeader = (timecodeLong < amfHeaders.getAbsTimecode());
			
			// Otherwise a delta is sent: stored 1000 and now 1040 gives 40, while stored 1000 and
			// now 900 gives a full header with 900.
			long timecode = timecodeLong;
			if(!newHeader)
				timecode -= amfHeaders.getAbsTimecode();
			
			amfHeaders.setAbsTimecodeLong(timecodeLong);
			boolean writeHeader = newHeader;
			amfHeaders.setNew(false);
			
			// header length: 1, 4, 8 or 12 bytes
			int headerType = 1;
			// Only the low byte of the stream id goes here; the format bits are ORed in later for
			// ids under 64.
			chunkBuffer[0] = (byte)(0xFF & streamId);
			if(writeHeader || amfHeaders.getSrc() != src)
			{
				// The source occupies bytes 8 to 11, lowest byte first, unlike the size and
				// timecode, which are written highest byte first.
				chunkBuffer[8] = (byte)(0xFF& src);
				chunkBuffer[9] = (byte)(0xFF& src>> 8);
				chunkBuffer[10] = (byte)(0xFF& src>>16);
				chunkBuffer[11] = (byte)(0xFF& src>>24);
				amfHeaders.setSrc(src);
				headerType += 4;
				writeHeader = true;
			}

			if(writeHeader || amfHeaders.getSize() != packetSize)
			{
				chunkBuffer[4] = (byte)(0xFF& packetSize>>16);
				chunkBuffer[5] = (byte)(0xFF& packetSize>> 8);
				chunkBuffer[6] = (byte)(0xFF& packetSize);
				chunkBuffer[7] = (byte)type;
				amfHeaders.setSize(packetSize);
				amfHeaders.setType(type);
				headerType += 4;
				writeHeader = true;
			}

			boolean sendExtraTimecode = false;
			if(writeHeader || (amfHeaders.getTimecode() != timecode) || amfHeaders.isLastSentAbsTimecode())
			{
				// The timecode is cut to 24 bits, so 0x1000005 becomes 5; the all-ones value is
				// sent as 0.
				long timecodeshort = (timecode & 0xFFFFFF);
				if(timecodeshort == 0xffffff)
					timecodeshort = 0;
				chunkBuffer[1] = (byte)(0xFF& timecodeshort>>16);
				chunkBuffer[2] = (byte)(0xFF& timecodeshort>> 8);
				chunkBuffer[3] = (byte)(0xFF& timecodeshort);
				// Storing the delta lets a packet repeating the same delta and size drop to the
				// 1-byte header; after a full header 0 is stored instead.
				amfHeaders.setTimecode(newHeader ? 0 : timecode);
				headerType += 3;
			}
			// When the last timecode sent was absolute, the next packet must write its timecode
			// even if the value matches.
			amfHeaders.setLastSentAbsTimecode(newHeader);

			// Ids from 64 up use an extended basic header: a format byte ending in 0 or 1 (2- or
			// 3-byte form), then id minus 64, low byte first. For example, id 70 with a 12-byte
			// header gives 0x00 0x06, and id 400 gives 0x01 0x50 0x01.
			if(streamId >= 64)
			{
				int streamIdExt = (streamId-64);
				int streamExtOffs = (streamIdExt>255) ? 3 : 2;
				byte[] streamIdBuffer = new byte[streamExtOffs];
				switch (headerType)
				{
					case 1:
						streamIdBuffer[0] = (byte)(0xc0+(streamExtOffs-2));
						break;
					case 4:
						streamIdBuffer[0] = (byte)(0x80+(streamExtOffs-2));
						break;
					case 8:
						streamIdBuffer[0] = (byte)(0x40+(streamExtOffs-2));
						break;
					case 12:
						streamIdBuffer[0] = (byte)(0x00+(streamExtOffs-2));
						break;
					
				}
				streamIdBuffer[1] = (byte)(0xFF&streamIdExt);
				if(streamIdBuffer.length == 3)
					streamIdBuffer[2] = (byte)(0xFF&(streamIdExt>>8));
	
				if(fbaRef != null)
				{
					fbaRef.write(streamIdBuffer,0,streamIdBuffer.length, true);
					// Only header bytes 1 onward follow the extended id, because byte 0 of
					// chunkBuffer is replaced by streamIdBuffer.
					byte[] tmp = new byte[headerType-1];
					System.arraycopy(chunkBuffer, 1, tmp, 0, headerType-1);
					fbaRef.write(tmp, 0, tmp.length, true);
				}
				else
				{
					os.write(streamIdBuffer,0,streamIdBuffer.length);
					os.write(chunkBuffer,1,headerType-1);
				}
				sentBytes += headerType;
				// headerType already counted one basic-header byte, so only the extra extended-id
				// bytes are added.
				sentBytes += streamIdBuffer.length-1;
			}
			else
			{
				// A 12-byte header keeps format bits 00, so no case is needed for it.
				switch (headerType)
				{
					case 1:
						chunkBuffer[0] |= 0xc0;
						break;
					case 4:
						chunkBuffer[0] |= 0x80;
						break;
					case 8:
						chunkBuffer[0] |= 0x40;
						break;
				}
				if(fbaRef != null)
				{
					byte[] tmp = new byte[headerType];
					System.arraycopy(chunkBuffer, 0, tmp, 0, headerType);
					fbaRef.write(tmp, 0, tmp.length, true);
				}
				else
					os.write(chunkBuffer,0,headerType);
				sentBytes += headerType;
			}
			if(sendExtraTimecode)
			{
				chunkBuffer[0] = (byte)(0xFF& timecode>>24);
				chunkBuffer[1] = (byte)(0xFF& timecode>>16);
				chunkBuffer[2] = (byte)(0xFF& timecode>> 8);
				chunkBuffer[3] = (byte)(0xFF& timecode);
				
				if(fbaRef != null)
				{
					byte[] tmp = new byte[4];
					System.arraycopy(chunkBuffer, 0, tmp, 0, 4);
					fbaRef.write(tmp, 0, tmp.length, true);
				}
				else
					os.write(chunkBuffer,0,4);
				sentBytes = 4;
			}

			// The payload is header bytes followed by data bytes, sent in pieces of at most
			// sendChunkSize. For example, with header 11, data 300 and chunk 128, the pieces are
			// 11+117, 128 and 55. The second and third pieces are each preceded by a continuation
			// header.
			if(packetSize > 0)
			{
				int sendLeft = headerSize+ dataSize;
				int headerOffs = 0;
				int dataOffs = 0;
				do
				{
					// The first piece follows the full header just written; later pieces get a
					// 1-byte header with format 0xC0, or the 2- or 3-byte extended form.
					if(headerOffs + dataOffs > 0)	// new chunk?
					{
						if(streamId >= 64)
						{
							int streamIdExt = (streamId-64);
							int streamExtOffs = (streamIdExt>255) ? 3 : 2;
							chunkBuffer[0] = (byte)(0xC0+(streamExtOffs-2));
							chunkBuffer[1] = (byte)(0xFF&(streamIdExt));
							if(streamExtOffs == 3)
								chunkBuffer[2] = (byte)(0xFF&(streamIdExt>>8));

							if(fbaRef != null)
							{
								byte[] tmp = new byte[streamExtOffs];
								System.arraycopy(chunkBuffer, 0, tmp, 0, streamExtOffs);
								fbaRef.write(tmp, 0, tmp.length, true);
							}
							else
								os.write(chunkBuffer,0,streamExtOffs);
							sentBytes += streamExtOffs;
						}
						else
						{
							chunkBuffer[0] = (byte)(0xFF &(0x0FF&streamId) | 0xC0);

							if(fbaRef != null)
							{
								byte[] tmp = new byte[1];
								System.arraycopy(chunkBuffer, 0, tmp, 0, 1);
								fbaRef.write(tmp, 0, tmp.length, true);
							}
							else
								os.write(chunkBuffer,0,1);
							sentBytes++;
						}
						if(sendExtraTimecode)
						{
							chunkBuffer[0] = (byte)(0xFF& timecode>>24);
							chunkBuffer[1] = (byte)(0xFF& timecode>>16);
							chunkBuffer[2] = (byte)(0xFF& timecode>> 8);
							chunkBuffer[3] = (byte)(0xFF& timecode);

							if(fbaRef != null)
							{
								byte[] tmp = new byte[4];
								System.arraycopy(chunkBuffer, 0, tmp, 0, 4);
								fbaRef.write(tmp, 0, tmp.length, true);
							}
							else
								os.write(chunkBuffer,0,4);
							sentBytes = 4;
						}
					}
					int thisSend = sendChunkSize;
					if(thisSend > sendLeft - (headerOffs + dataOffs))
						thisSend = sendLeft - (headerOffs + dataOffs);
					if(thisSend > 0)
					{
						// Header bytes are drained before data bytes, so one piece can hold the
						// end of the header and the start of the data.
						if(headerOffs < headerSize)
						{
							int len = thisSend;
							if(len > headerSize - headerOffs)
								len = headerSize - headerOffs;
							if(fbaRef != null)
								fbaRef.write(dheader,headerOffset+headerOffs,len, true);
							else
								os.write(dheader,headerOffset+headerOffs,len);
							headerOffs += len;
							sentBytes += len;
							thisSend -= len;
						}
						if(thisSend > 0 && dataOffs < dataSize)
						{
							int len = thisSend;
							if(len > dataSize - dataOffs)
								len = dataSize - dataOffs;
							if(fbaRef != null)
								fbaRef.write(ddata,dataOffset+dataOffs,len, true);
							else
								os.write(ddata,dataOffset+dataOffs,len);
							dataOffs += len;
							sentBytes += len;
							thisSend -= len;
						}
					}
				}
				while(headerOffs + dataOffs < sendLeft);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(-9 - 36, "") + e.toString());
			e.printStackTrace();
		}
		return sentBytes;
	}
}
