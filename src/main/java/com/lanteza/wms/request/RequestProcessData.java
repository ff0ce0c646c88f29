package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{

	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("Vr`t6qwkwzh=wqcnpqafr+(bcg`d`h0r~zq{b7{vtuy~jv//l", 56 + 90));

        if (vhost != null)
        	 if (client != null)
        	 {
        		 IoSession ioSession = client.getIoSession();
        		 if (ioSession != null)
        			 try	{ioSession.close();} catch (Exception e) {}
        		 vhost.removeClient(client.getClientId());
        	 }
	}

    public static void processNextRequest(final IVHost vhost, final Client client, final ByteBuffer iobuffer, final int offset, final int bytesRead, final List functions)
    {
        boolean disconnectedClient = false;
        
        try
        {
	        byte[] leftOverData = client.getLeftOverData();
	        int leftOverMissing = client.getLeftOverMissing();

	        client.clearLeftOverData();

	        byte[] myData;
	        int myDataLen;
	        ContentChunk[] contentChunks;

	        iobuffer.position(0);
	        int myDataIndex = offset;

			myData = iobuffer.array();

			if (leftOverData != null)
			{
				// enough data to make a complete chunk
				if (leftOverMissing > 0 && leftOverMissing <= bytesRead)
				{
					contentChunks = new ContentChunk[leftOverMissing<bytesRead?2:1];

					// buffer left bytes and left over missing bytes
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverMissing+leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length); // left over
					System.arraycopy(myData, myDataIndex, contentChunks[0].myData, leftOverData.length, leftOverMissing); // read data

					// queue the rest of read bytes
					if (contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = myDataIndex+bytesRead;
						contentChunks[1].myData = myData;
						contentChunks[1].index = myDataIndex+leftOverMissing;
					}
				}
				else
				{
					contentChunks = new ContentChunk[1];

					// buffer left bytes and full size read data
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = bytesRead+leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length); // left over
					System.arraycopy(myData, myDataIndex, contentChunks[0].myData, leftOverData.length, bytesRead); // read data
				}
			}
			else
			{
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = myDataIndex+bytesRead;
				contentChunks[0].myData = myData;
				contentChunks[0].index = myDataIndex;
			}

			Map pendingFunctions = new HashMap();
			Map partialFunctions = client.getPartialFunctions();

			Set keySet = partialFunctions.keySet();
			for (Iterator iterator = keySet.iterator(); iterator.hasNext();)
			{
				Integer key = (Integer)iterator.next();
				pendingFunctions.put(key, partialFunctions.get(key));
				functions.add(partialFunctions.get(key));
			}

			client.clearPartialFunctions();

			List reqAMFObjs = client.getReqAMFObjs();
			AMFObj reqAMFObj = null;

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();

			IMediaStream stream = null;

			int receiveChunkSize = client.getReceiveChunkSize();

			int missingBytes = 0;
			int bufSize;

			boolean byteContainerFull = false;

			int lastObjWmsOffset = -1;
			int lastSrcId = -1;

			for (int cc = 0; cc < contentChunks.length; cc++)
			{
				myDataIndex = contentChunks[cc].index;
				myData = contentChunks[cc].myData;
				myDataLen = contentChunks[cc].myDataLen;
				
			    do
				{		
				    int amfWmsNumber = 0;
	
				    {				
				    	int oldDataIndex = myDataIndex;
				    	missingBytes = 0;
		
					    // get chunk index - parse packet header
			        
					    int headerSize = 1;
					    switch (myData[myDataIndex] & 0xC0) 
					    {
					        case 0x00: headerSize = 12; break;
					        case 0x40: headerSize = 8; break;
					        case 0x80: headerSize = 4; break;
					        case 0xC0: headerSize = 1; break;
					        default: 
					        {
					            String flashVer = client.getFlashVer();
					            if (flashVer == null) flashVer = FileChunk.substring(18 - 44, "3)#'%<\"");
					            String d = "";
								int len = 128;
								int index = oldDataIndex;
					            if (index >= 0)
								{
					                if (len > myDataLen-index)
					                	len = myDataLen-index;
					                if (len > 0)
					                	d = BufferUtils.encodeHexString(myData, index, len);
								}
					            
					            WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.substring(37 + 73, "\f.4q:6513%xq97580+:")+client.getClientId()+":"+flashVer+Base64.subSequence("2&=6", -44 - 57)+(myData[myDataIndex] & 0xC0)+FileChunk.substring(-22 - -16, "s{")+d);
					
					            if (!disconnectedClient)
					            	disconnectedClient = true;
					            disconnectClient(vhost, client);
					            break;
					        }
					    }
					    
					    int rawLsbyte = myData[myDataIndex] & 0x3F;
					    int amfObjectId = rawLsbyte;
					    if (amfObjectId <= 1)
						{
					    	myDataIndex++;
					    	int len = rawLsbyte+1;
					    	amfWmsNumber += len;
		
							if (myDataIndex+amfWmsNumber > myDataLen)
							{
					    		myDataIndex = oldDataIndex;
								break;
							}
					    	
					    	int objId64 = BufferUtils.byteArrayToInt(myData, myDataIndex, len, true);
	
					    	amfObjectId = 64+objId64;
					    	myDataIndex += len-1;
						}
					    
					    if (lastObjWmsOffset != amfObjectId)
					    {
					    	if (amfObjectId < reqAMFObjs.size())
					    		reqAMFObj = (AMFObj)reqAMFObjs.get(amfObjectId);
					    	else
					    		reqAMFObj = null;
		
					    	if (reqAMFObj == null)
					    	{
					    		reqAMFObj = new AMFObj(amfObjectId, client.getObjectEncoding());
						    	while (reqAMFObjs.size() <= amfObjectId)
						    		reqAMFObjs.add(null);
					    		reqAMFObjs.set(amfObjectId, reqAMFObj);
					    	}
					    	lastObjWmsOffset = amfObjectId;
					    }
					    
					    
					    if (myDataIndex+headerSize+amfWmsNumber > myDataLen)
					    {
				    		myDataIndex = oldDataIndex;
							break;
					    }
					    myDataIndex++;
		
						// header -> timecode
						long timecode = -1;
					    if (headerSize >= 4) 
					    {
					    	timecode = BufferUtils.byteArrayToInt(myData, myDataIndex, 3, false);
					    	reqAMFObj.setLongTimecode(timecode == 16777215);
					    	myDataIndex += 3;
					    }
	
						// header -> size && type
					    if (headerSize >= 8)
					    {
					        int size = BufferUtils.byteArrayToInt(myData, myDataIndex, 3, false);
					        myDataIndex += 3;
		
							reqAMFObj.setSize(size);
					        int type = (myData[myDataIndex] & 0x00FF);
					        myDataIndex++;
		
							reqAMFObj.setType(type);
					    }
		
						// header -> src
					    if (headerSize == 12)
					    {
					        int src = BufferUtils.byteArrayToInt(myData, myDataIndex, 4, true);
					        myDataIndex += 4;
		
							reqAMFObj.setSrc(src);
					    }
		
						// header -> long timecode
					    if (reqAMFObj.isLongTimecode())
					    {
							if (myDataIndex+4 > myDataLen)
							{
					    		myDataIndex = oldDataIndex;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(myData, myDataIndex, 4, false);
					        myDataIndex += 4;
					    }

					    int src = reqAMFObj.getSrc();
						int type = reqAMFObj.getType();
	
						int chunkSize = receiveChunkSize;
						if (headerSize >= 4)
							reqAMFObj.clearByteContainer();
	
						int remainingBytes = reqAMFObj.getSize()-reqAMFObj.getByteContainerLevel();
						if (remainingBytes < 0) 
						{
				            String flashVer = client.getFlashVer();
				            if (flashVer == null) flashVer = Base64.subSequence("!;=97.4", 24 - -60);
				            String d = "";
							int len = 128;
							int index = oldDataIndex;
				            if (index >= 0)
							{
				                if (len > myDataLen-index)
				                	len = myDataLen-index;
				                if (len > 0)
				                	d = BufferUtils.encodeHexString(myData, index, len);
							}
				            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("\u0004&,i('#.%o#8(6t}5;1<4/f", 17 + 53)+client.getClientId()+":"+flashVer+Base64.subSequence(".2", 56 - 49)+headerSize+":"+reqAMFObj.getByteContainerLevel()+":"+d);

				            if (!disconnectedClient)
				            	disconnectedClient = true;
				            disconnectClient(vhost, client);
							remainingBytes = 0;
						}
	
						if (chunkSize>remainingBytes)
							chunkSize=remainingBytes;
		
						if (myDataIndex+chunkSize > myDataLen)
						{
							missingBytes = chunkSize-(myDataLen-myDataIndex);
				    		myDataIndex = oldDataIndex;
							break;
						}
		
					    if (timecode == -1)
					    	timecode = reqAMFObj.getTimecode();
					    else if (headerSize < 12 && !reqAMFObj.isLongTimecode())
					    	reqAMFObj.setTimecode(timecode);
		
					    if (reqAMFObj.isByteContainerEmpty())
					    {
							long absTimecode = reqAMFObj.getAbsTimecode();
							// new header timecode
					    	String d = "";
					    	if (reqAMFObj.isLongTimecode())
					    	{
					    		reqAMFObj.setAbsTimecodeLong(timecode);
					    		d = FileChunk.substring(120 + 99, "7339");
					    	}
							else if (headerSize == 12)
							{
								long absTimecode1 = reqAMFObj.getAbsTimecode();
	
								// attempt to handle timecode rollover
								long absTimecode1High=absTimecode1 & 0xFFFFFFFFFF000000L;
								long absTimecode1Low=absTimecode1 & 0x0000000000FFFFFFL;
								if (absTimecode1High > 0 && absTimecode1Low <= TIMEROLLOVERSLOP && timecode >= (16777216-TIMEROLLOVERSLOP))
								{
									long newTimecode = absTimecode1High+timecode-16777216;
									reqAMFObj.setAbsTimecodeLong(newTimecode);
									d = FileChunk.substring(63 + 30, "*;62%");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.substring(847 / 189, "V`wrmz~[~bmjcbVr`t,7lpw~\u007frzz cc`oqtfkb0+c{hc*")+absTimecode1High+FileChunk.substring(111 - 29, "r <:$#b")+absTimecode1Low+FileChunk.substring(11 * 59, ")dn{7")+timecode+FileChunk.substring(45 * 27, "?!%(y")+newTimecode);
								}
								else
								{
									reqAMFObj.setAbsTimecodeShort(timecode);
									if (absTimecode == 0)
										reqAMFObj.setTimecode(timecode);
									d = FileChunk.substring(9 * 31, "dpvho");
								}
							}
							else
							{
								reqAMFObj.incAbsTimecode(timecode);
								d = Base64.subSequence("35?", 93 + 125);
							}
					    }
		
						AMFObjChunk chunk = null;
		
						// register new request chunk
						long lastReqChunkCounter = client.incAndGetLastReqChunkCounter();
		
						reqAMFObj.addChunk(myData, myDataIndex, chunkSize);
						reqAMFObj.incByteContainerLevel(chunkSize);
						reqAMFObj.setChunkCounter(lastReqChunkCounter);
		
						List chunks = null;
		
						byteContainerFull = reqAMFObj.isByteContainerFull();
						if (byteContainerFull)
						{						
							chunks = reqAMFObj.getChunks();
							if (chunks.size()>0)
								chunk = (AMFObjChunk)chunks.get(0);
		
							// clear buffer for next chunk
							reqAMFObj.clearByteContainer();
							reqAMFObj.setLongTimecode(false);
						}
						
						int pktsRemaining = 100;
						if (lastReqChunkCounter%pktsRemaining == 0)
						{		
							// process pending data limit
							long pending=0;
							long oldPending=0;
							long maxOldDiff=0;
							for(Iterator i = reqAMFObjs.iterator(); i.hasNext();)
							{
								AMFObj obj = (AMFObj)i.next();
								if (obj == null)
									continue;
								
								long objBytesRead = obj.getByteContainerLevel();
								if (objBytesRead <= 0)
									continue;

								pending += objBytesRead;
								if (obj.getChunkCounter() != lastReqChunkCounter && obj.getId() > 63)
								{
									long ccDiff = lastReqChunkCounter-obj.getChunkCounter();
									if (ccDiff > maxOldDiff)
										maxOldDiff = ccDiff;
									oldPending += objBytesRead;
								}
							}

							long maximumPendingReadBytes = client.getMaximumPendingReadBytes();

							if (maximumPendingReadBytes > 0 && oldPending > maximumPendingReadBytes)
							{
					            String flashVer = client.getFlashVer();
					            if (flashVer == null) flashVer = Base64.subSequence("(04nnum", 17 * 45);
					            WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.substring(118 + 121, "\0&4 s94.>5,7{.8?; c{wav&/kecnby4")+client.getClientId()+":"+flashVer+FileChunk.substring(131 / 33, "*>%r~xl0")+type+FileChunk.substring(105 - 93, ",~guu+")+reqAMFObj.getSize()+Base64.subSequence("%kfp[ojhOw{ub(", 500 / 97)+oldPending+">"+maximumPendingReadBytes);
				            	disconnectClient(vhost, client);
							}
						}
	
						if (byteContainerFull)
						{
							// handle full content chunk
		
							if ((type == 8 || type == 9 || type == 18 || type == 0xf))
							{
								// look for src stream
								if (src > 0)
								{
									if (src != lastSrcId)
										stream = streams.getStream(client, src);
		
									if (stream != null)
									{
										IClient streamClient = stream.getClient();
										if (streamClient != null && streamClient.getClientId() != client.getClientId())
											stream = null;
									}
									
									if (stream != null)
									{
										lastSrcId = src;

										bufSize = reqAMFObj.getSize();
										if (type == 8) 
										{						
											stream.setAudioSize(bufSize);
											stream.setAudioTC(reqAMFObj.getAbsTimecode());
											stream.setHeaderSize(headerSize);
											stream.startAudioPacket();
											for (Iterator citerator = chunks.iterator(); citerator.hasNext();)
											{
												AMFObjChunk tmpChunk = (AMFObjChunk)citerator.next();
												// parse audio chunk
												stream.addAudioData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
											}
											
										}
										else if (type == 9)
										{
											stream.setVideoSize(bufSize);
											stream.setVideoTC(reqAMFObj.getAbsTimecode());
											stream.setHeaderSize(headerSize);
											stream.startVideoPacket();
											for (Iterator citerator = chunks.iterator(); citerator.hasNext();)
											{
												AMFObjChunk tmpChunk = (AMFObjChunk)citerator.next();
												// parse video chunk
												stream.addVideoData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
											}
										}
										else if (type == 0x12 || type == 0xf)
										{
											stream.setDataType(type);
											stream.setDataSize(bufSize);
											stream.setDataTC(reqAMFObj.getAbsTimecode());
											stream.setHeaderSize(headerSize);
											stream.startDataPacket();
											for (Iterator citerator = chunks.iterator(); citerator.hasNext();)
											{
												AMFObjChunk tmpChunk = (AMFObjChunk)citerator.next();
												// parse data chunk
												stream.addDataData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
											}
										}							
		
										int mediaRead = bufSize+headerSize+(bufSize/receiveChunkSize);
	
										// keep total and stream totals
										client.incrementMediaInBytes(mediaRead);
										stream.incrementMediaInBytes(mediaRead);
									}
									else
										lastSrcId = -1;
								}
							}
		
							if (type == 1)
							{
								// set chunk size
								if (chunk != null)
								{
									int newReceiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
									if (newReceiveChunkSize > 0)
										receiveChunkSize = newReceiveChunkSize;
								}
			        			client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3)
							{
								// ignore client receive size
								int tmpClientReceiveChunkSize = 0;
								if (chunk != null)
		        					tmpClientReceiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
							}
							else if (type == 4)
							{
								// decode (oob) get bufferTime for stream 
								int udevt = 0, streamId = 0, bufferTime = 0;
								if (chunk != null)
								{
									udevt = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
			
									if (udevt == 3)
									{
										streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
										bufferTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
									}
								}
								if (udevt == 3)
								{
									if (streamId == 0)
										client.setBufferTime(bufferTime);
									else
									{
										AMFDataList amfdatalist = new AMFDataList();
										amfdatalist.add(new AMFDataItem(Base64.subSequence("vcsJ|lmi\u007fZf}t", 523 / 94)));
										amfdatalist.add(new AMFDataItem((double)0));
										amfdatalist.add(new AMFDataItem());
										amfdatalist.add(new AMFDataItem((double)bufferTime));
		
										byte[] b = amfdatalist.serialize();
		
										RequestFunction requestFunction = new RequestFunction();
										requestFunction.setSize(b.length);
										requestFunction.setSrc(streamId);
										requestFunction.setType(0x14);
										requestFunction.setTimecode(reqAMFObj.getAbsTimecode());
										requestFunction.setWmsNumber(amfObjectId);
										requestFunction.addData(b, 0, b.length);
		
										functions.add(requestFunction);
									}
								}
								else if (udevt == 6)
								{
									if (chunk != null)
										streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
		
									// respond ping -> pong
									byte[] b = {
											2, // chunk header
											0,0,0, //timestamp
											0,0,6, //messagelength
											4, //messagetype
											0,0,0,0, //src
											0,7, // udevt
											(byte)((streamId>>24)&255),(byte)((streamId>>16)&255),(byte)((streamId>>8)&255),(byte)(streamId&255) // time
									};
									ResponseFunction responseFunction = new ResponseFunction(client);
									responseFunction.addBytes(b);
									client.getRespFunctions().add(responseFunction);
								}
								else if (udevt == 7)
								{
									// ping response
									int pingTimecode = 0;
									if (chunk != null)
										pingTimecode = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									client.handlePingResult(pingTimecode, true);
								}
							}
							else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0xf || type == 0x13 || type == 0x10)
							{
								RequestFunction requestFunction = null;
		
								Integer k = new Integer(amfObjectId);
		
								requestFunction = (RequestFunction)pendingFunctions.get(k);
		
								if (reqAMFObj.getSize() <= 0)
								{
									// function with zero length is invalid
						            String flashVer = client.getFlashVer();
						            if (flashVer == null) flashVer = FileChunk.substring(46 - 26, "a{}ywnt");
						            String d = "";
		
						            if (oldDataIndex >= 0 && chunk != null)
						            	d = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
						            
						            WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.substring(182 / 31, "_cug)ybvhj/vd|p`|yy81ywuxpk:")+client.getClientId()+":"+flashVer+FileChunk.substring(21 * 39, ":.5bnh| ")+type+Base64.subSequence("k?$4*j", 9 * 51)+reqAMFObj.getSize()+":"+d);
		
						            if (!disconnectedClient)
						            	disconnectedClient = true;
						            disconnectClient(vhost, client);
								}
		
								boolean newRequest = (requestFunction == null);
								if (newRequest == false)
								{
									// an existing pending function is replaced by a new one
									newRequest = true;
								}
		
								if (newRequest)
								{
									requestFunction = new RequestFunction();
									requestFunction.setSize(reqAMFObj.getSize());
									requestFunction.setSrc(reqAMFObj.getSrc());
									requestFunction.setType(type);
									requestFunction.setTimecode(reqAMFObj.getAbsTimecode());
									requestFunction.setWmsNumber(amfObjectId);
									requestFunction.setHeaderSize(headerSize);
									
									pendingFunctions.put(k, requestFunction);

									// hide 0 length functions from pipeline handler
									if (reqAMFObj.getSize() > 0)
										functions.add(requestFunction);
								}
		
								if (requestFunction != null)
								{
									for (Iterator citerator = chunks.iterator(); citerator.hasNext();)
									{
										AMFObjChunk tmpChunk = (AMFObjChunk)citerator.next();
										requestFunction.addData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									}
									// remove function from pending functions queue
									if (byteContainerFull)
										pendingFunctions.remove(k);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("Eqkesafd+ad}|y\u007fu", 934 / 236));
			
						            if (!disconnectedClient)
						            	disconnectedClient = true;
								}					
							}
						}
						myDataIndex += chunkSize;
					}
			
			    } 
				while (myDataIndex<myDataLen);
		
			    if(myDataIndex<myDataLen) 
	    			client.setLeftOverData(myData, myDataIndex, myDataLen-myDataIndex, missingBytes);
			}

			// remove partial functions from pipeline handler queue
			for(Iterator iterator = functions.iterator(); iterator.hasNext(); )
			{
				RequestFunction function = (RequestFunction)iterator.next();
				if (function.isPartial())
				{
					client.addPartialFunction(new Integer(function.getWmsNumber()), function);
					iterator.remove();
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("vugjox\u007fCkwdCwbapec\"9\u007finrl% ", 1607 / 248)+e.toString());
			e.printStackTrace();
			return;
		}
		finally
		{
			iobuffer.release();
		}
    }
    
    public static final long TIMEROLLOVERSLOP = 250;
    
    public static class ContentChunk
    {
    	public byte[] myData = null;
    	public int myDataLen = 0;
    	public int index = 0;
    }
}
