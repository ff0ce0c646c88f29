/*
 * An output stream that, when a response carries more than one media stream, keeps each stream's
 * RTMP chunk bytes in its own buffer and then writes them out interleaved. The caller runs
 * startResponseStreams, then startStreamPlay for each stream, then stopResponseStreams. In
 * between, writes go to the buffer of the most recently added stream. At stop, interleaveStreams
 * reads the chunk headers in each buffer to find whole-message lengths and copies one message from
 * each stream in turn. With a single stream, every write goes straight to the parent class.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/*
 * Used when muxing multiple streams together into a single response.
 * 
 * This interleaves bytes at the encoded AMF response level, where
 * the data consists of clean RTMP chunks with chunk headers (0, 1, 2, or 3).
 */
public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl {

	/**
	 * True only between a startResponseStreams call with two or more streams and the following
	 * stopResponseStreams.
	 */
	private boolean interleaving = false;
	/**
	 * The current target of writes; each addStream replaces it with the new stream's buffer.
	 */
	private ByteBuffer buffer = null;
	StreamInfo[] streamInfos;
	/**
	 * The next free slot in streamInfos, so startStreamPlay may be called at most streamCount
	 * times.
	 */
	int streamIndex = 0;
	
	/**
	 * dts is the byte position within the message and csize is the chunk size. Each boundary after
	 * the start gets the one-byte header ct, and the parent's count and currPos advance by one for
	 * each header byte. With csize 128, dts 100 and len 200, the method writes 28 bytes, ct, 128
	 * bytes, ct, 44 bytes, and returns 202.
	 */
	public int write(byte[] b, int off, int len, int dts, byte ct, int csize) {
		int offset = 0;
		int writeLen = 0;
		if(interleaving)
		{
			int next = 0;
			int total = 0;
			int copied = 0;
			int needed = len;
			do
			{
				offset = dts % csize;
				next = csize - offset;
				if(next==csize && dts > 0)
				{
					write(new byte[] {ct},0,1);
					count++;
					currPos++;
					total++;
				}

				writeLen = next > needed ? needed : next;
				write(b, off + copied, writeLen);
				copied += writeLen;
				dts += writeLen;
				needed -= writeLen;
				total += writeLen;
				
			} while(needed!=0);
			
			offset = total;
		}
		else
		{
			offset = super.write(b, off, len, dts, ct, csize);
		}
		
		return offset;
	}

	public void write(byte[] b, int off, int len) {
		// The buffer auto-expands, so writes never run out of room while interleaving.
		if(interleaving)
			buffer.put(b, off, len);
		else
			super.write(b, off, len);
	}

	public void write(int b) {
		write(new byte[] {(byte)b},0,1);
	}

	public void write(byte[] b) {
		write(b,0,b.length);
	}

	// write the buffered chunks of all streams to the output, one chunk per stream in turn
	private final void interleaveStreams()
	{
		boolean streamEmpty = false;
		int streamCount = streamInfos.length;
		for(int i=0;i<streamCount;i++)
		{
			StreamInfo si = streamInfos[i];
			// flip switches each buffer from writing to reading. The backing array, position and
			// limit are cached for the parsing loop.
			si.buffer.flip();
			si.position = 0;
			si.limit = si.buffer.limit();
			si.data = si.buffer.array();
		}
		
		do
		{
			streamEmpty=false;
			for(int i=0;i<streamCount;i++)
			{
				StreamInfo si = streamInfos[i];
				byte[] data = si.data;
				int pos = si.position;
				
				if(pos==si.limit)
					continue;
				
				// The top two bits select the header size (0 gives 12 bytes, 0x40 gives 8, 0x80
				// gives 4, 0xC0 gives 1), counting the first byte. The low six bits are the chunk
				// stream id.
				int val = data[pos] & 0xff;
				int chunkType = val & 0xC0;
				int chunkId = data[pos] & 0x3F;
				int chunkHeaderSize = 0;
				int numChunkIdBytes = 1;
				int size = 0;
				
				switch (chunkType) {
					case 0:
							chunkHeaderSize = 12;
		                break;
		            case 64:
		            		chunkHeaderSize = 8;
		                break;
		            case 128:
		            		chunkHeaderSize = 4;
		                break;
		            case 192:
		            		chunkHeaderSize = 1;
		                break;
				}
				
				pos++;
				
				// chunk ids 0 and 1 mean that one or two more chunk id bytes follow
				if(chunkId <= 1)
				{
					int n = chunkId+1;
					numChunkIdBytes += n;
					// For example, id 0 followed by the byte 5 gives chunk id 69.
					chunkId = 64 + BufferUtils.byteArrayToInt(data, pos, n,true);
					pos += n;
				}


				// Headers of type 1 to 3 leave out fields, so the last size, type and timecode for
				// each chunk id are kept here and reused.
				AMFObj amfObj = (AMFObj)si.amfObjects.get(new Integer(chunkId));
				if(amfObj == null)
				{
					amfObj = new AMFObj(chunkId);
					si.amfObjects.put(new Integer(chunkId), amfObj);
				}

				size = amfObj.getSize();

				// Starting at -1 means a one-byte header never triggers the extended-timecode read
				// below.
				int timecode = -1;		// reset the timecode to -1 since each RTMP packet may set it or otherwise.
				if(chunkHeaderSize >= 4)
				{
					
					timecode = BufferUtils.byteArrayToInt(data, pos, 3, false);
					
					if(timecode != 0xFFFFFF)		// 0xFFFFFF means an extended timecode follows
						amfObj.setTimecode(timecode);
					
					pos += 3;
				}

				if(chunkHeaderSize >= 8)
				{
					size = BufferUtils.byteArrayToInt(data, pos, 3, false);
					pos += 3;
					amfObj.setSize(size);
					val = data[pos];
					amfObj.setType(0xff & val);
					pos+=1;
				}
				if(chunkHeaderSize == 12)
				{
					amfObj.setSrc(BufferUtils.byteArrayToInt(data, pos, 4, true));
					pos += 4;
				}
				
				int extTimeOffset=0;
				if(timecode == 0xFFFFFF)		// read the 4 byte extended timecode
				{
					amfObj.setTimecode(BufferUtils.byteArrayToInt(data, pos, 4, false));
					pos += 4;
					chunkHeaderSize += 4;
					extTimeOffset = 4;
				}

				// Counts the continuation chunks after the first one. A size of 300 with chunk
				// size 128 needs 2 (128+128+44). A size of 256 gives 2-1=1 because it fills
				// exactly two chunks. A size of 0 needs none.
				int numNeeded = (size / si.chunkSize);

				if(size > 0 )
				{
					if( (size % si.chunkSize) == 0)
						numNeeded--;
				}

				// Adds the full first header (including any extended timecode), its extra id
				// bytes, each continuation header's id bytes and extended timecode, and the
				// payload. A type-0 header with a one-byte id and a 300-byte payload at chunk size
				// 128 gives 12+0+2+0+300 = 314.
				int bytesToCopy = chunkHeaderSize + (numChunkIdBytes-1) + (numNeeded*numChunkIdBytes) + (numNeeded*extTimeOffset) + size;
				
				super.write(data,si.position,bytesToCopy);
				si.position += bytesToCopy;

				// Despite its name, the flag is set when this stream still holds bytes, so the
				// outer loop repeats until every buffer is drained.
				if(si.position < si.limit)
					streamEmpty=true;
			}
			
		}while(streamEmpty);
		
	}
	
	public void startResponseStreams(IClient client, ResponseStreams responseStreams) {
		interleaving = responseStreams.size()>1;
		if(interleaving)
		{
			int streamCount = responseStreams.size();
			streamInfos = new StreamInfo[streamCount];
			streamIndex = 0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.substring(6 - 38, "") + streamCount);
		}
	}

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams) {
		if(interleaving)
		{
			interleaveStreams();
		}
		// Reset in every case, so later writes go to the parent.
		interleaving=false;
	}

	public void startStreamPlay(IMediaStream stream) {
		if(interleaving)
		{
			addStream(stream);
		}
	}

	public void stopStreamPlay(IMediaStream stream) {
		if(interleaving)
		{
			removeStream(stream);
		}
	}
	
	/**
	 * Holds one stream's buffer and parsing state. The client's audio, video and data objects are
	 * copied (id, size and timecode) so parsing updates the copies. chunkSize is replaced by the
	 * client's send chunk size.
	 */
	class StreamInfo {
		ByteBuffer buffer = null;
		AMFObj audioObj, videoObj, dataObj;
		Map amfObjects = new HashMap();
		byte data[];
		int position, limit;
		int chunkSize = 128;
		
		public StreamInfo(ByteBuffer buffer,AMFObj audioObj, AMFObj videoObj,AMFObj dataObj, Client client)
		{
			this.buffer = buffer;
			this.audioObj = new AMFObj(audioObj.getId());
			this.audioObj.setSize(audioObj.getSize());
			this.audioObj.setTimecode(audioObj.getTimecode());
			amfObjects.put(new Integer(audioObj.getId()), this.audioObj);
			
			this.videoObj = new AMFObj(videoObj.getId());
			this.videoObj.setSize(videoObj.getSize());
			this.videoObj.setTimecode(videoObj.getTimecode());
			amfObjects.put(new Integer(videoObj.getId()), this.videoObj);
			
			this.dataObj = new AMFObj(dataObj.getId());
			this.dataObj.setSize(dataObj.getSize());
			this.dataObj.setTimecode(dataObj.getTimecode());
			amfObjects.put(new Integer(dataObj.getId()), this.dataObj);
			
			this.chunkSize = client.getSendChunkSize();

		}
	}
	
	private final void addStream(IMediaStream stream)
	{
		Client client = (Client)stream.getClient();
		
		AMFObj audioObj, videoObj, dataObj;
		audioObj = client.getRespAMFAudioObj(stream);
		videoObj = client.getRespAMFVideoObj(stream);
		dataObj = client.getRespAMFDataObj(stream);
		
		// Each stream gets its own 64 KiB auto-expanding buffer. Assigning the field sends all
		// later writes to it.
		buffer = ByteBuffer.allocate(65536, false);
		buffer.setAutoExpand(true);
		streamInfos[streamIndex++] = new StreamInfo(buffer,audioObj, videoObj, dataObj,client);
	}

	private final void removeStream(IMediaStream stream)
	{
	}
	
	
}
