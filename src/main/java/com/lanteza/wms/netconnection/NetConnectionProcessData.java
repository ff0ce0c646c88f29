/*
 * Parses incoming chunked message data for one connection by joining bytes left over from the
 * previous call with the new bytes, walking each chunk header, and appending each chunk's payload
 * to a per-chunk-stream AMFObj kept in the connection's reqAMFObjs list until that object's
 * declared size is reached. Complete audio, video and data messages are pushed into the matching
 * IMediaStream, while chunk-size, user-control, command and shared-object messages are handled
 * here or handed to NetConnectionProcessFunctions. A trailing cut-off chunk is saved with
 * setLeftOverData, and requests still partial are stored back on the connection, so the next call
 * resumes where this one stopped. The connection's leftover data and partial functions are read
 * and cleared at the start and refilled at the end, so calls for one connection depend on running
 * in order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * The pos argument is overwritten before use. The newest bytes are taken as the last len bytes
	 * before data.limit(). The data buffer is released in the finally block on every path, so the
	 * caller must not use it afterwards.
	 */
	static public void processNextRequest(INetConnection netConnection, ByteBuffer data, int pos, int len, List<RequestFunction> requestsPending)
	{
		
		try
		{
			int headerSize = 1;
			int start = 0;
			int streamSrc = -1;
			int lastObjId = -1;
			int streamId = -1;
	
			byte[] bufIn = null;
			int endpos = 0;
			
			// Leftover bytes are a chunk that was cut short last time, and they are prepended so
			// parsing restarts at that chunk's header. Example: 5 leftover bytes and len 100 give
			// a 105-byte bufIn with endpos 105.
			byte[] pparts = netConnection.getLeftOverData();
			netConnection.clearLeftOverData();
			
			if (pparts != null)
			{
				endpos = pparts.length+len;
				bufIn = new byte[endpos];
				System.arraycopy(pparts, 0, bufIn, 0, pparts.length);
				data.position(data.limit()-len);
				data.get(bufIn,pparts.length, len);
			}
			else
			{
				endpos = len;
				// Without leftovers, the buffer's backing array is used in place, so parsing
				// starts at limit-len inside it and endpos is shifted by the same amount. If
				// array() fails, bufIn stays null and the bytes are copied instead.
				try
				{
					bufIn = data.array();
					start = data.limit()-len;
					endpos += start;
				}
				catch (Exception e)
				{
				}

				if (bufIn== null)
				{
					bufIn = new byte[len];
					data.position(data.limit()-len);
					data.get(bufIn);
				}
			}
			// From here on, pos indexes bufIn, and start is reused to mark the first byte of the
			// chunk being parsed.
			pos = start;
			start = 0;
			
			
			AMFObj amfobj = null;
			int type = -1;

			int size = -1;
			long timecode = -1;
			int src = -1;

			// Requests left incomplete by the previous call are keyed by chunk stream id and put
			// back into requestsPending, so they are either finished or stored again at the end.
			Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>();
			
			Map<Integer, RequestFunction> pfs = netConnection.getPartialFunctions();
			Set<Integer> pkeys = pfs.keySet();
			for (Integer k : pkeys)
			{
				partialFunctions.put(k, pfs.get(k));
				requestsPending.add(pfs.get(k));
			}
			netConnection.clearPartialFunctions();
			
			List<AMFObj> reqAMFObjs = netConnection.getReqAMFObjs();
			MediaStreamMap streams = netConnection.getStreams();
			// Local copy of the receive chunk size; a chunk-size message below updates both this
			// value and the connection.
			int receiveChunkSize = netConnection.getReceiveChunkSize();
			IMediaStream stream = null;
	
			boolean reportedWarn = false;
			
			// Each pass parses one chunk. Whenever the header, extended timestamp or payload would
			// run past endpos, pos is reset to the chunk's first byte and the loop ends, leaving
			// that chunk as leftover data.
			for (;;)
			{
				start = pos;

				headerSize = 1;
				// The top two bits of the first byte select the header length. A 12-byte header
				// carries timestamp, size, type and stream id. An 8-byte header drops the stream
				// id, a 4-byte header keeps only the timestamp, and a 1-byte header reuses
				// everything from the previous chunk of the same stream.
				switch (bufIn[pos] & 0xC0) 
				{
					case 0x00: //00000000
						headerSize = 12;
						break;
						
					case 0x40: //01000000
						headerSize = 8;
						break;                    
					
					case 0x80: //10000000
						headerSize = 4;
						break;                    
					
					case 0xC0:    //11000000
						headerSize = 1;
						break;
					default:
						{
							String bufInStr = Integer.toHexString((int) bufIn[pos] & 0xff);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence("",55+6)+bufInStr+FileChunk.substring(63-(131-179),"")+pos);
							if (!reportedWarn)
							{
								netConnection.close();
								reportedWarn = true;
							}
						}
				}

				int rpos = 0;
	            int sjump = 0;
	
	            // The low six bits are the chunk stream id. Values 0 and 1 mean one or two extra
	            // id bytes follow, and the id becomes 64 plus their value; for example, 0x00
	            // followed by 0x05 gives id 69. pos is left on the last id byte so the later pos++
	            // steps past it, and sjump adds those bytes to the length check.
	            int val = bufIn[pos] & 0x3f;
	            if (val <= 1)
	            {
	            	pos++;
	            	rpos = val+1;
	            	sjump += rpos;
	            	
	            	if (pos+rpos > endpos)
	            	{
	            		pos = start;
	            		break;
	            	}
	            	
	            	int srcStreamLocal = BufferUtils.byteArrayToInt(bufIn, pos, rpos, true);
	            	
	            	val = 64+srcStreamLocal;
	            	pos+=rpos-1;
	            }
	            	            
	            // Per-chunk-stream state lives in reqAMFObjs, which is padded with nulls up to the
	            // id. Type, size, stream id and timecode from earlier headers therefore carry over
	            // to shorter headers. lastObjId skips the lookup when consecutive chunks share an
	            // id.
	            if (lastObjId != val)
	            {
	                amfobj = (val < reqAMFObjs.size()) ? reqAMFObjs.get(val) : null;
	                if (amfobj == null)
	                {
	                	amfobj = new AMFObj(val,netConnection.getObjectEncoding());
	                	while (reqAMFObjs.size() <= val)
	                		reqAMFObjs.add(null);
	                	reqAMFObjs.set(val, amfobj);
	                }
	            	lastObjId = val;
	            }

	            // pos still points at the first header byte here, so headerSize plus sjump spans
	            // the whole header before any field is read.
	            if (pos+headerSize+sjump > endpos)
	            {
	        		pos = start;
	        		break;
	            }
	            
	            pos++;
	
	            timecode = -1;
	            
	            //time code
	            if (headerSize >= 4)
	            {
	                timecode = BufferUtils.byteArrayToInt(bufIn, pos, 3, false);
	                
	                // A 3-byte timestamp of 0xffffff marks that a 4-byte extended timestamp
	                // follows the header.
	                amfobj.setLongTimecode(timecode == 0xffffff);
	
	                pos +=3;
	            }
	
	            //metaDataSize
	            if (headerSize >= 8)
	            {
	                size = BufferUtils.byteArrayToInt(bufIn, pos, 3, false);
	                pos+=3;
	                
	                amfobj.setSize(size);
	                amfobj.setType(bufIn[pos] & 0xff);
	                pos++;
	            }
	            
	            //streamID
	            if (headerSize == 12)
	            {
	        		streamId = BufferUtils.byteArrayToInt(bufIn, pos, 4, true);
	        		pos+=4;
	
	                amfobj.setSrc(streamId);
                }
	            
	            // The long-timecode flag stays set on the AMFObj until its message completes, so
	            // continuation chunks with 1-byte headers also consume the 4 extra bytes.
	            if (amfobj.isLongTimecode())
	            {
		            if (pos+4 > endpos)
		            {
		        		pos = start;
		        		break;
		            }

	            	timecode = BufferUtils.byteArrayToLong(bufIn, pos, 4, false);
		            amfobj.setTimecode(timecode);		            		            
		            pos+=4;
	            }

	            src = amfobj.getSrc();
	            type = amfobj.getType();
	            
	            int remain = receiveChunkSize;
	            
	            // A header of 4 bytes or more starts a new message, so bytes already collected for
	            // this chunk stream are discarded first.
	            if (headerSize >= 4)
	            	amfobj.clearByteContainer();
	            // A chunk carries what the message still needs, capped at the receive chunk size.
	            // Example: with size 300 and chunk size 128, the three chunks carry 128, 128 and
	            // 44 bytes.
	            remain = amfobj.getSize() - amfobj.getByteContainerLevel();
	            // A stored level beyond the declared size closes the connection and stops parsing
	            // the first time. After that first report, the chunk is read with no payload.
	            if (remain < 0)
	            {
	            	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.substring(49*27,"")+remain);
					if (!reportedWarn)
					{
						netConnection.close();
						reportedWarn = true;
						break;
					}
	            	remain = 0;
	            }
	            if (remain > receiveChunkSize)
	            {
	            	remain = receiveChunkSize;
	            }
	
	            if (pos+remain > endpos)
	            {
	        		pos = start;
	        		break;
	            }
	
	            // With no timestamp in the header, the stored one is reused. For 4- and 8-byte
	            // headers the header value is stored as the new timecode, while a 12-byte header's
	            // value is used as an absolute time below.
	            if (timecode == -1)
	            	timecode = amfobj.getTimecode();
	            else if (headerSize < 12 && !amfobj.isLongTimecode())
	            	amfobj.setTimecode(timecode);
	
	            // The absolute timecode changes only on a message's first chunk. An extended
	            // timestamp sets it directly and a 12-byte header sets it from the header value.
	            // Shorter headers add the timecode to it, so a 1-byte header adds the previous
	            // delta again.
	            if (amfobj.isByteContainerEmpty())
	            {
	            	long absTimecode = amfobj.getAbsTimecode();
	            	if (amfobj.isLongTimecode())
	            	{
	            		amfobj.setAbsTimecodeLong(timecode);
	            		Base64.subSequence("",1164/242);
	            	}
	            	else
	            	{
		    	        if (headerSize == 12)
		    	        {
		    	        	long currentAbsTimecode = amfobj.getAbsTimecode();
		    	        	long highBits = currentAbsTimecode & ~0xffffffL;
		    	        	long lowBits = currentAbsTimecode & 0xffffffL;
		    	        	// a timecode from just before a 24-bit rollover belongs to the previous cycle
		    	        	if (highBits > 0 && lowBits <= 250 && timecode >= 16776966L)
		    	        	{
		    	        		// The threshold 16776966 is 16777216 minus 250. Example: with
		    	        		// stored absolute 16777232 (high bits 16777216, low bits 16) and a
		    	        		// new timecode of 16777200, the stored value becomes 16777216 -
		    	        		// 16777216 + 16777200 = 16777200.
		    	        		long adjustedTimecode = highBits - 16777216L + timecode;
		    	        		amfobj.setAbsTimecodeLong(adjustedTimecode);
		    	        		Base64.subSequence("",819/175);
		    	        		WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.subSequence("",-11-37)+highBits+Base64.subSequence("",45*13)+lowBits+Base64.subSequence("",702/189)+timecode+Base64.subSequence("",437/96)+adjustedTimecode);
		    	        	}
		    	        	else
		    	        	{
		    	        		amfobj.setAbsTimecodeShort(timecode);
		    	        		// absTimecode was read before this update, so the header value
		    	        		// also becomes the stored timecode only when no absolute time had
		    	        		// been set.
		    	        		if (absTimecode == 0)
		    	        			amfobj.setTimecode(timecode);
		    	        		FileChunk.substring(-47-(-61),"");
		    	        	}
		    	        }
		    	        else
		    	        {
		    	            amfobj.incAbsTimecode(timecode);
		    	            FileChunk.substring(-66-39,"");
		    	        }
	            	}
	            }
	
	            List<AMFObjChunk> chunk = null;

				AMFObjChunk packet = null;
	            
	            amfobj.addChunk(bufIn, pos, remain);
	
	            amfobj.incByteContainerLevel(remain);
	            
	            // At full level the message is complete: its chunk list is taken, its container is
	            // cleared for the next message, and the extended-timestamp flag is reset.
	            boolean completeObj = amfobj.isByteContainerFull();
	            
	            if (completeObj)
	            {
	                chunk = amfobj.getChunks();
	                if (chunk.size()>0)
	                {
	                	packet = chunk.get(0);
	                }
	                amfobj.clearByteContainer();
	                amfobj.setLongTimecode(false);
	            }
	
	            if (completeObj)
	            {
	                // Media and data messages with a positive stream id go to a media stream, and
	                // a connection-wide target stream takes precedence over lookup by id. The
	                // lookup is repeated only when the id differs from the previous message's, and
	                // streamSrc is set to -1 when no stream is found so the next message looks
	                // again.
	                if ((type == 8 || type == 9 || type == 18 || type==15) && src > 0)
	                {
	                    if (src != streamSrc)
	                    {
	                    	IMediaStream tgtStream = ((NetConnection)netConnection).getTargetStream();
	                    	if (tgtStream!=null)
	                    		stream = tgtStream;
	                    	else
	                    		stream = streams.getStream(netConnection, src);
	                    }
	
	                    if(stream !=null)
	                    {
	                        streamSrc = src;
	                        
	                        size = amfobj.getSize();
	                        
	                        // Each message starts a new packet on the stream, and its chunks are
	                        // appended in order, each counted toward the connection's media input
	                        // bytes.
	                        if (type==8)
	                        {
	                            stream.setAudioSize(size);
	                            stream.setAudioTC(amfobj.getAbsTimecode());
	                            stream.startAudioPacket();
	                            for (AMFObjChunk c : chunk)
	                            {
	                                stream.addAudioData(c.buffer, c.offset, c.len);
	                        		((NetConnection)netConnection).incrementMediaInBytes(c.len);
	                            }
	                        }
	                        else if (type==9)
	                        {
	                            stream.setVideoSize(size);
	                            stream.setVideoTC(amfobj.getAbsTimecode());
	                            stream.startVideoPacket();
	                            for (AMFObjChunk c : chunk)
	                            {
	                                stream.addVideoData(c.buffer, c.offset, c.len);
	                        		((NetConnection)netConnection).incrementMediaInBytes(c.len);
	                            }
	                        }
	                        else if (type==18 || type==15)
	                        {
	                        	stream.setDataType(type);
	                        	stream.setDataSize(size);
	                        	stream.setDataTC(amfobj.getAbsTimecode());
	                        	stream.startDataPacket();
	                            for (AMFObjChunk c : chunk)
	                            {
	                                stream.addDataData(c.buffer, c.offset, c.len);
	                        		((NetConnection)netConnection).incrementMediaInBytes(c.len);
	                            }
	                        }
	                    }
	                    else
	                    {
	                        streamSrc = -1;
	                    }
	                }
	
	                // Data messages 18 and 15 reach this branch as well, so besides going to the
	                // stream above they also become requests below; audio and video stop here.
	                if (type != 8 && type !=9)
	                {
	                    if (type == 1)
	                    {
	                    	// A chunk-size message needs at least 4 payload bytes. A value of zero
	                    	// or less is ignored, but the current size is still written back to
	                    	// the connection.
	                    	if (packet!=null && packet.len >= 4)
	                    	{
	                    		int newChunkSize = BufferUtils.byteArrayToInt(packet.buffer, packet.offset);
	                    		if (newChunkSize > 0)
	                    			receiveChunkSize = newChunkSize;
	                    	}

	                    	netConnection.setReceiveChunkSize(receiveChunkSize);
	                    	
	                        WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.subSequence("",-58-55)+receiveChunkSize);
	                    }
	                    else if (type == 3)
	                    {
	                    	int userCtrlType = 0;
	                    	if (packet!=null)
		                    	userCtrlType = BufferUtils.byteArrayToInt(packet.buffer, packet.offset);
	                    }
	                    else if (type == 4)
	                    {
	                    	int userCtrlType = 0;
	                    	if (packet!=null)
	                    		userCtrlType = BufferUtils.byteArrayToInt(packet.buffer, packet.offset, 2);
	                        // Event 3 carries a stream id at payload offset 2 and a length at
	                        // offset 6. It is turned into a four-item AMF command on that stream
	                        // (a fixed name, 0, an empty item, then the length) and run at once
	                        // through processFunctions.
	                        if (userCtrlType == 3)
	                        {
	                        	int streamID3 = 0;
	                        	int bufLen1 = 0;
	                        	if (packet!=null)
	                        	{
	                        		streamID3 = BufferUtils.byteArrayToInt(packet.buffer, packet.offset+2, 4);
	                        		bufLen1 = BufferUtils.byteArrayToInt(packet.buffer, packet.offset+6, 4);
	                        	}
	                        	

	                        	AMFDataList amflist = new AMFDataList();
	                        	amflist.add(new AMFDataItem(FileChunk.substring(63-9,"")));
	                        	amflist.add(new AMFDataItem(0.0));
	                        	amflist.add(new AMFDataItem());
	                        	amflist.add(new AMFDataItem((double)bufLen1));
	                        	
	                        	byte[] pdata = amflist.serialize();
	                        	
		        				RequestFunction request = new RequestFunction();
		        				request.setSize(pdata.length);
		        				request.setSrc(streamID3);
		        				request.setType(20);
		        				request.setTimecode(amfobj.getAbsTimecode());
		        				request.setWmsNumber(val);
		        				request.addData(pdata, 0, pdata.length);
	
		        				List<RequestFunction> requestFunctionList = new ArrayList<RequestFunction>();
		        				requestFunctionList.add(request);
		        				
		        				NetConnectionProcessFunctions.processFunctions(netConnection, requestFunctionList);
	                        }
	                        else if (userCtrlType == 6)
	                        {
	                        	int objEnc = 0;
	                        	if (packet!=null)
	                        		objEnc = BufferUtils.byteArrayToInt(packet.buffer, packet.offset+2, 4);
	                        	// answer the ping: user control event 7 with the same timestamp
	                        	byte[] protocol = {2, 0,0,0, 0,0,6, 4, 0,0,0,0, 0,7, (byte)(objEnc>>24), (byte)(objEnc>>16), (byte)(objEnc>>8), (byte)objEnc};
	                        	// The reply is queued on the connection's response list rather
	                        	// than written here.
	                        	ResponseFunction function = new ResponseFunction(netConnection);
	                    		function.addBytes(protocol);
	                        	netConnection.getRespFunctions().add(function);
	                        }
	                        else if (userCtrlType == 7)
	                        {
	                        	int pingResult = 0;
	                        	if (packet!=null)
	                        		pingResult = BufferUtils.byteArrayToInt(packet.buffer, packet.offset+2, 4);

	                        	// Event 7 carries a 4-byte value at offset 2, which is handed to
	                        	// the connection's ping-result handler.
	                        	netConnection.handlePingResult(pingResult, true);
	                        }
	                    }
	                    else if (type == 20 || type==17 || type==18 || type==15 || type==19 || type==16)
	                    {
		                	// Command, data and shared-object messages become RequestFunctions
		                	// keyed by chunk stream id. A request left over from an earlier call
		                	// is found here by that id.
		                	RequestFunction request = partialFunctions.get(new Integer(val));
							
							boolean newParse = (request==null) ? true : false;
								
				            // A complete message of size zero or less closes the connection and
				            // stops parsing the first time it is seen in this call.
				            if (amfobj.getSize() <= 0)
				            {
			                	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.substring(61*39,"")+type+Base64.subSequence("",53*11)+amfobj.getSize());
								if (!reportedWarn)
								{
									netConnection.close();
									reportedWarn = true;
									break;
								}				            	
				            }

				            // a complete message always starts a new request
				            if (!newParse)
				            	newParse = true;
	
		                	if (newParse)
		                	{
				                request = new RequestFunction();
				                request.setSize(amfobj.getSize());
				                request.setSrc(amfobj.getSrc());
				                request.setType(type);
				                request.setTimecode(amfobj.getAbsTimecode());
				                request.setWmsNumber(val);
		                		partialFunctions.put(new Integer(val), request);
				                // Only requests with a positive size are added to the pending
				                // list.
				                if (amfobj.getSize() > 0)
				                	requestsPending.add(request);
		                	}
	
		                	if (request != null)
		                	{
	                			for (AMFObjChunk thisChunk : chunk)
			                    	request.addData(thisChunk.buffer, thisChunk.offset, thisChunk.len);
		    	                    
	                			// A finished request is run, then removed from both the pending
	                			// list and the partial map so it is not stored again for the next
	                			// call.
	                			if (completeObj)
	                			{
	                				List<RequestFunction> requestFunctionList = new ArrayList<RequestFunction>();
	                				requestFunctionList.add(request);
		                			NetConnectionProcessFunctions.processFunctions(netConnection, requestFunctionList);
		                			requestsPending.remove(request);
					            	partialFunctions.remove(new Integer(val));
	                			}
	                		}
	                		else
	                		{
	                			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence("",41-56));
	                		}
		                }
		            }
	            }
	            
	            // Step past the payload just consumed; the loop ends once all input is used.
	            pos += remain;
				
				if (pos>=endpos)
					break;
			}

			// Bytes of an unfinished chunk are kept from that chunk's first byte, so the next call
			// re-reads its header.
			if (pos < endpos)
				netConnection.setLeftOverData(bufIn, pos, endpos-pos);
			
			// Requests still reporting isPartial are moved from the caller's pending list into the
			// connection's partial store under their chunk stream id. They are put back at the
			// start of the next call.
			for (Iterator<RequestFunction> iterator = requestsPending.iterator(); iterator.hasNext();) 
			{
				RequestFunction request = iterator.next();
				if (request.isPartial())
				{
					netConnection.addPartialFunction(new Integer(request.getWmsNumber()), request);
	        		iterator.remove();
				}
			}
		}
		catch (Exception e)
		{
        	// Any exception is logged with its stack trace and ends this call without the leftover
        	// and partial-request saving steps.
        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.substring(-11-(-62),"")+e.toString());
        	e.printStackTrace();
		}
		finally
		{
			// The input buffer is released on every path, including after an exception.
			data.release();
		}
	}
}
