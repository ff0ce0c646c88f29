/*
 * Handles each RTMP request for a client: type-5 requests go to FCSRequestAdapter, a request with
 * no client id creates a client on the virtual host, and every other request runs under the
 * client's request lock. For protocol 3 the sequence number orders request bodies, and early
 * arrivals wait in the client's pending map until the gap closes. Input bodies move the client
 * through handshake stages 0 to 3, after which they go to ClientWorker. Idle requests drive
 * connection validation, ping timeouts and closing. Queued function and stream output, or a
 * one-byte reply, is then written to the response stream and passed through the client's output
 * encryption handler, while readBody keeps leftover bytes on the client between requests.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Reply bytes picked by the client's response index when a request has no queued output; an
	 * index at or past the end falls back to '!'.
	 */
	final static byte responseBytes[] = {};
	static long unsetMarker = -1;
	
	/**
	 * Parses the base-36 text into BigInteger bytes, XORs each byte with two entries of key (one
	 * at i plus the array length plus 5, one at i plus a key entry picked by the array length,
	 * both wrapped by the key length), and returns the bytes as a String in the platform default
	 * charset.
	 */
	static public String fN(String b36)
	{
		byte key[] = {};
		
		BigInteger bigInt = new BigInteger(b36,36);
		byte eb[] = bigInt.toByteArray();

		int keyi = (eb.length+5);
		int keyi2 = key[eb.length % key.length]&0xff;

		for(int i=0;i<eb.length;i++)
		{
			int keyi1 = (keyi+i);
			keyi1 %= key.length;
			eb[i] ^= key[keyi1];
			
			keyi1 = (i + keyi2);
			keyi1 %= key.length;
			eb[i] ^= key[keyi1];
		}
		
		return new String(eb);
	}
	
	static public String fS(byte[] sqlbuf, String scambleVal)
	{
		return Server.fS(sqlbuf, scambleVal);
	}

	/**
	 * Decodes the character at index 11 with salt to choose a position table from
	 * ModuleConnect.getS2, and drops characters 11 and 21. Each of the remaining 23 characters (0
	 * to 10, 12 to 20, 22 to 24) is written at the position the table gives for it, so the input
	 * needs at least 25 characters and table values must lie in 0 to 22.
	 */
	public static String sDescramble2(String scrambledString,int salt)
	{
		String stringOutput="";
		int s2[] = ModuleConnect.getS2(ServerHandler.dDecode(scrambledString.substring(0+11, 0+12), salt));
		String first = scrambledString.substring(0, 11) + scrambledString.substring(0+12, 12+9) + scrambledString.substring(0+22, 22+3);
		int len=first.length();
		stringOutput = first;
		
		for(int i=0; i<len; i++)
		{
			int s2val = s2[i];
			stringOutput = stringOutput.substring(0, s2val) + first.substring(i, i+1) + stringOutput.substring(s2val+1, len);
		}
		return stringOutput;
	}
	
	/**
	 * Splits on the separator from FileChunk.substring and joins at most the first five parts,
	 * without the separator.
	 */
	static public String sUnpretty(String source)
	{
		String stringOutput="";
		String parts[] = source.split(FileChunk.substring(-19-58,"" ));
		for(int i=0; i<parts.length && i<0+5; i++)
		{
			stringOutput += parts[i];
		}
		return stringOutput;
	}
	
	/**
	 * Returns the sixth part after splitting, or null when there are five parts or fewer.
	 */
	static public String sBaggage(String source)
	{
		String parts[] = source.split(FileChunk.substring(5,"" ));
		if(parts.length > 5)
		{
			return parts[5];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Runs one request to completion; every exception is caught and printed here, so a failing
	 * request never reaches the caller.
	 */
	static public void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long startRun = System.currentTimeMillis();

		try
		{
			int handshake = -1;

			int reqType = rtmpRequest.getType();
			
			if(reqType == 5)
			{
				FCSRequestAdapter.service(rtmpRequest, rtmpResponse);
				return;
			}

			int reqClientId = rtmpRequest.getClientId();
			
			IVHost vhost  = VHostSingleton.getInstance(rtmpRequest.getVHostName());
			
			Client client = null;
			
			// A client id of -1 asks for a new client: it is created, its id is returned, and the
			// request ends with no further processing and no response byte.
			if(reqClientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence("",18+2));
				
				client = (Client)vhost.getClient(-1, true);
				int clientId = client.getClientId();
				rtmpResponse.setClientId(clientId);
				
				int protocol = rtmpRequest.getProtocol();
				if(protocol == 3)	// return clientId for RTMPT
				{
					String respString = clientId + "\n";
					client.incrementTotalOutBytes(respString.length());
					rtmpResponse.getOutputStream().write(respString.getBytes());
					// The next protocol-3 request from this client must carry the following
					// sequence number, which the reassembly below checks.
					client.setRequestRTMPTSequence(rtmpRequest.getSequence()+1);
				}
				
				client.setProtocol(protocol);
				client.setSSL(rtmpRequest.isSSL());
				client.setServerHostPort(rtmpRequest.getSessionInfo().getHostPort());
				return;
			}
			else
			{
				// An unknown id ends the request with an empty response.
				client = (Client)vhost.getClient(reqClientId);
				if(client == null)
				{
					return;
				}
			}
			
			// The per-client lock serializes requests from one client, so the pending map,
			// handshake stage and leftover data are never changed by two requests at once.
			synchronized(client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();

				WMSLogger log = null;
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					log = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				
				// Because it resets whenever the request type changes, the response index counts
				// consecutive requests of one type.
				int lastReqType = client.getLastRequestType();
				if(lastReqType != reqType)
				{
					client.resetResponseIndex();
				}
				client.setLastRequestType(reqType);

				int contentLength = rtmpRequest.getContentLength();
				int offset = rtmpRequest.getHeaderLength();
				ByteBuffer memBuf = rtmpRequest.getBody();
				
				// if RTMPT then manage the packet sequence 
				if(rtmpRequest.getProtocol() == 3)
				{
					// Example: the expected sequence is 5 and 6 and 7 are already queued; when 5
					// arrives it is queued too, the run 5, 6, 7 is drained into one body, and the
					// expected sequence becomes 8.
					long seq = rtmpRequest.getSequence();
					Long seqL = new Long(seq);
					long lastRequestRTMPTSequence = client.getRequestRTMPTSequence();

					Map requestPending = client.getRequestPending();
					
					// The in-order case: nothing is waiting and the sequence matches, so the
					// request is handled directly.
					if(requestPending.size() <= 0 && seq == lastRequestRTMPTSequence)
					{
						client.setRequestRTMPTSequence(seq+1);
					}
					else
					{
						// With more than 200 waiting entries this only logs a warning, and the
						// request is then handled as it arrived, without being queued.
						if(requestPending.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.substring(-64+17,"" ) + client.getClientId() + FileChunk.substring(19+25,"" ) + requestPending.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence("",695/161) + client.getClientId() + Base64.subSequence("",61-7) + requestPending.size() + Base64.subSequence("",-36-8) + seq + "" + client.getRequestRTMPTSequence());
						
							RequestRTMPTHolder rrh = new RequestRTMPTHolder();
							rrh.sequence = seq;
							rrh.reqType = reqType;

							// Only input bodies are copied out; the network buffer is released
							// right away because the copy must outlive this request.
							if(reqType == 2)
							{
								rrh.buffer = new byte[contentLength];
								memBuf.position(offset);
								memBuf.get(rrh.buffer, 0, contentLength);
								memBuf.release();
							}
							
							// Clearing these leaves nothing for this request to process unless the
							// drain below replaces them.
							memBuf = null;
							offset = 0;
							contentLength = 0;

							// queued until the sequence is complete, treat as idle for now
							reqType = 3;
							
							requestPending.put(seqL, rrh);
							
							// The arriving request fills the gap, so each consecutive entry from
							// here is drained in two passes: the first sizes the buffer, the
							// second removes and copies the entries in order.
							if(seq == lastRequestRTMPTSequence)
							{
								long seqcheck = seq;

								// find out how big the buffer needs to be
								int totalLength = 0;
								boolean hasReqClose = false;
								while(true)
								{
									seqL = new Long(seqcheck++);
									RequestRTMPTHolder rrh2 = (RequestRTMPTHolder)requestPending.get(seqL);
									if(rrh2 == null)
										break;
									
									if(rrh2.buffer != null)
										totalLength += rrh2.buffer.length;
									
									// A queued close request inside the run becomes a client
									// shutdown once the joined body is processed.
									if(rrh2.reqType == 4)
										hasReqClose = true;
								}
								
								ByteBuffer buffer =  null;
								
								if(totalLength > 0)
									buffer = ByteBuffer.allocate(totalLength, false);

								seqcheck = seq;
								while(true)
								{
									seqL = new Long(seqcheck++);
									RequestRTMPTHolder rrh2 = (RequestRTMPTHolder)requestPending.remove(seqL);
									if(rrh2 == null)
										break;
									
									// The expected sequence advances past each drained entry and
									// ends one past the last entry of the run.
									client.setRequestRTMPTSequence(rrh2.sequence+1);
									
									if(rrh2.buffer != null)
										buffer.put(rrh2.buffer);
								}
								
								// With data, the joined body is handled as a single input request
								// from offset 0; a run with no bodies stays an idle request.
								if(buffer != null)
								{
									buffer.position(0);
									memBuf = buffer;
									offset = 0;
									contentLength = totalLength;
									reqType = 2;
									
									if(hasReqClose)
									{
										client.setShutdownClient(true);
									}
								}
							}
							else // close connection if queue is way too large
							{
								// Out of order: the bytes held across the map are summed, and
								// exceeding the client's read limit or 200 entries flags a
								// shutdown, which the idle case below acts on in this same
								// request.
								Iterator<RequestRTMPTHolder> itr = requestPending.values().iterator();
								int totalBytesPending = 0;
								while(itr.hasNext())
								{
									RequestRTMPTHolder rrh2 = itr.next();
									if(rrh2.buffer != null)
										totalBytesPending += rrh2.buffer.length;
								}
								
								if(totalBytesPending > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
								{
									client.setShutdownClient(true);
								}
							}
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence("",29*31) + client.getClientId() + FileChunk.substring(1003/250,"" ) + requestPending.size() + Base64.subSequence("",17-60) + seq + "" + client.getRequestRTMPTSequence());
						}
					}
				}

				boolean sendResponse = true;

				byte[] headerBuffer = null;
				int headerLen	= 0;
				OutputStream outStream   = null;
				
				switch (reqType)
				{
				case 3: // idle packet
					client.touch();
					
					// Validation pings run only for protocol 1.
					if(rtmpRequest.getProtocol() == 1)
					{
						validateConnection(rtmpRequest, client);
					}
					
					// A shutdown flag set by the reassembly above or by a failed validation ping
					// makes this request close the client and skip the response.
					client.checkPingTimeout();
					
					if(client.isShutdownClient())
					{
						closeClient(client, rtmpRequest, rtmpResponse);
						sendResponse = false;
					}
					break;

				case 4: // Closing the connection
					closeClient(client, rtmpRequest, rtmpResponse);
					break;

				case 2: // input
					client.touch();
					client.incrementTotalInBytes(contentLength);		
					
					handshake = client.getHandshake();
					
					if (handshake == 0)
					{
						// Stage 0 needs one type byte plus 1536 handshake bytes; shorter input is
						// kept as leftover and joined with the next body by readBody.
						byte clientData[] = readBody(client, memBuf, offset, contentLength);
						if(log != null)log.info(FileChunk.substring(35*35,"" ) + clientData.length);

						if (clientData.length < 1537)
						{
							// not enough data try again later
							client.setLeftOverData(clientData, 0, clientData.length);
							return;
						}

						client.setHandshake(1);
						// The byte at index 1536, the last of the 1537 needed, is kept on the
						// client.
						client.setLastHandshakeByte(clientData[1536]);
						
						// A first byte of 6 marks an encrypted connection; it sets the client's
						// flag and selects the generated server handshake below.
						boolean encryptedConnection = (clientData[0] == 6) ? true : false;
						client.setEncrypted(encryptedConnection);
						
						// get the complete handshake response
						byte peerHandshakeRTMP[];
						int peerChallengeOffset = 1;
						// A nonzero byte at index 5 means the client's handshake carries a
						// challenge to locate and answer; otherwise bytes 1 to 1536 are echoed
						// back unchanged.
						if (clientData[5] != 0)
						{
							peerChallengeOffset = RequestConnectHandshake.getClientHandshakeLocation(clientData, 1);
							peerHandshakeRTMP = RequestConnectHandshake.generateServerHandshake(clientData, 1, peerChallengeOffset, encryptedConnection);
						}
						else
						{
							peerHandshakeRTMP = new byte[1536];
							System.arraycopy(clientData, 1, peerHandshakeRTMP, 0, peerHandshakeRTMP.length);
						}
						
						byte clientHandshake = RequestConnectHandshake.getServerHandshakeType(clientData[0]);

						headerLen	= 0;
						outStream = rtmpResponse.getOutputStream();
						headerBuffer = new byte[4];

						// The reply is the type byte, then the server handshake, then the answer
						// to the client's handshake.
						if(rtmpRequest.getProtocol() == 1)
						{
							headerBuffer[0] = clientHandshake;
							outStream.write(headerBuffer, 0, 1);
							headerLen++;
						}
						else // RTMPT wants an extra 1 upfront
						{
							headerBuffer[0] = 1;
							headerBuffer[1] = clientHandshake;
							outStream.write(headerBuffer, 0, 2);
							headerLen+=2;
						}

						if(encryptedConnection)
							outStream.write(RequestConnectHandshake.generateServerHandshake(client, clientData, 1, peerChallengeOffset, encryptedConnection));
						else
							outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
						
						outStream.write(peerHandshakeRTMP);
						client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + peerHandshakeRTMP.length + headerLen);
						
						// Bytes past index 1536 belong to the next stage and are saved for
						// readBody; the return skips the response section because the handshake
						// reply is already written.
						if (clientData.length > 1537)
						{
							client.setLeftOverData(clientData, 1537, clientData.length - 1537);
						}
						return;
					}
					else
					{
						boolean handshakeProcessed = false;
						
						byte clientData[] = null;
						
						// read handshake 1
						if (handshake == 1)
						{
							// Stage 1 needs more than 1536 bytes. The first 1536 are the client's
							// reply, whose first four bytes give the timebase, and the remainder
							// falls through to stage 2 in this same request.
							clientData = readBody(client, memBuf, offset, contentLength);
							if(log != null)log.debug(FileChunk.substring(-29-3,"") + clientData.length);

							if (clientData.length <= 1536)
							{
								client.setLeftOverData(clientData, 0, clientData.length);
								return;
							}

							client.setTimebase(BufferUtils.byteArrayToInt(clientData, 0)&~0L);
							handshake = 2;
							client.setHandshake(handshake);
							byte nBuff[] = new byte[clientData.length - 1536];
							System.arraycopy(clientData, 1536, nBuff, 0, nBuff.length);
							clientData = nBuff;
						}

						// read handshake 2
						if (handshake == 2)
						{
							boolean readSuccess = false;
							if (clientData == null)
							{
								clientData = readBody(client, memBuf, offset, contentLength);
							}
							if(log != null)log.debug(FileChunk.substring(59*27,"" ) + clientData.length);

							if(rtmpRequest.getProtocol() == 3)
							{
								// RTMPT has no length indicators
								readSuccess = true; 
							}
							else
							{
								// The first 12 bytes are treated as a header, with the body length
								// in the three bytes at index 4, plus one extra byte for each
								// chunk after the first. Example: length 300 with chunk size 128
								// gives 2 chunks, so 314 bytes are needed; length 256 gives 2
								// minus 1 for the exact fit, so 269.
								if (clientData.length > 12)
								{
									int cdLength = BufferUtils.byteArrayToInt(clientData, 4, 3, false);

									int chunks = cdLength / client.getReceiveChunkSize();
									if ((cdLength % client.getReceiveChunkSize()) == 0)
										chunks --;

									if (clientData.length >= (12 + cdLength + chunks))
									{
										readSuccess = true;
									}
									else
									{
										client.setLeftOverData(clientData, 0, clientData.length);
									}
								}
								else
								{
									client.setLeftOverData(clientData, 0, clientData.length);
								}
							}

							if(!readSuccess)
							{
								return;
							}
								
							// The assembled data replaces the request body, so processing starts
							// at offset 0 of the wrapped array.
							contentLength = clientData.length;
							
							memBuf = ByteBuffer.wrap(clientData);
							
							// Stage 3 is set before processing, so later requests go straight to
							// ClientWorker even if this one throws.
							handshake = 3;
							client.setHandshake(handshake);

							String clientIp = rtmpRequest.getSessionInfo().getIpAddress();
							if (clientIp != null)
								client.setIp(clientIp);

							ArrayList strParamsList = new ArrayList();

							// The first message after the handshake is parsed into strParamsList,
							// and those entries are then run by RequestProcessFunctions.
							RequestProcessData.processNextRequest(vhost, client, memBuf, 0, contentLength, strParamsList);
							client.touch();

							RequestProcessFunctions.processFunctions(vhost, client, strParamsList);
							client.touch();
							handshakeProcessed = true;
						}
					
						// After the handshake, bodies are decrypted in place in the buffer's
						// backing array and handed to ClientWorker without readBody, so leftover
						// data is not joined here.
						if(!handshakeProcessed)
						{
							IRTMPEncrypt encyptHandlerIn = client.getRTMPEncryptHandlerIn();
							if(encyptHandlerIn != null)
							{
								byte data[] = memBuf.array();
								encyptHandlerIn.encrypt(data, offset, contentLength);
							}
							
							ClientWorker.processNextReq(vhost, client, memBuf, offset, contentLength);
						}
					}
					client.touch();
										
					break;

				default:
					break;
				}

				if (sendResponse)
				{
					// The response section runs for idle, close and input requests that did not
					// return early; queued output is collected only when canSendData allows it,
					// and doneSendData below pairs with it.
					rtmpResponse.addResponseListener(client.getWriteListener());

					client.touch();
					boolean didSendData = client.canSendData();
					if (didSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();

					int outputSize = 0;

					ResponseFunctions reps = client.getRespFunctions();
					ResponseStreams  repsd = client.getRespStreams();

					IFasterByteArrayOutputStream fastStream   = (IFasterByteArrayOutputStream)rtmpResponse.getOutputStream();

					boolean needReponse = true;
					
					boolean writeFlush = false;
					
					// Protocol 1 never needs the one-byte reply; other protocols get either queued
					// output or that byte.
					if(rtmpRequest.getProtocol() == 1)
					{
						needReponse = false;
					}
					 
					// With functions or streams pending, non-protocol-1 output starts with a
					// single 1 byte, followed by function output written with the send chunk size
					// and then stream output.
					if(didSendData && (reps.isPending() || repsd.isPending()))
					{
						client.resetResponseIndex();
	
						if(rtmpRequest.getProtocol() != 1)
						{
						    byte bb[] = new byte[1];
						    bb[0] = 1;
						    fastStream.write(bb);
							outputSize += bb.length;
							writeFlush = true;
						}
						
						int respfIndex = reps.output(fastStream, client.getSendChunkSize());
						outputSize += respfIndex;
						client.touch();
	
						respfIndex = repsd.output(fastStream, client);
						outputSize += respfIndex;

						client.touch();
						needReponse = false;
					}
						
					// Without queued output, one byte from responseBytes is sent, picked by the
					// client's incrementing response index.
					if(needReponse)
					{
						byte bb[] = new byte[1];
						int rIndex = client.incResponseIndex();
						if(rIndex >= responseBytes.length)
							bb[0] = 0x21; // !
						else
							bb[0] = responseBytes[rIndex];
	
						client.touch();
	
						fastStream.write(bb);
						outputSize += bb.length;
						writeFlush = true;
					}

					if (outputSize > 0)
					{
						client.incrementTotalOutBytes(outputSize);
					}
				
					if(didSendData)
					{
						client.doneSendData();
					}

					
					// clearImmediateIdle is called on every response, but the immediate idle is
					// passed on only when the protocol is not 3.
					if(client.clearImmediateIdle())
					{
						if(rtmpRequest.getProtocol() != 3)
						{
							rtmpResponse.setImmediateIdle(true);
						}
					}
					
					// The output handler is applied to the response stream after every write
					// above, so the leading bytes are included.
					IRTMPEncrypt encyptHandlerOut = client.getRTMPEncryptHandlerOut();
					if(encyptHandlerOut != null)
					{
						fastStream.encrypt(encyptHandlerOut, writeFlush);
					}
				}
				
				// Input over protocol 1 restarts the validation clock, which delays the time-based
				// ping in validateConnection.
				if(rtmpRequest.getProtocol() == 1 && reqType == 2)
				{
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			long runTime = System.currentTimeMillis() - startRun;
		}
	}

	/**
	 * Joins any leftover bytes from the previous request with this body and clears the leftover.
	 * Only the new bytes go through input decryption, since the leftover part was decrypted when
	 * first read. Example: 1000 leftover bytes and 537 new ones give a 1537-byte array decrypted
	 * from index 1000. memBuf is released, so callers must not read it afterward.
	 */
	static private byte[] readBody(Client client, ByteBuffer memBuf, int offset, int contentLength)
	{
		byte newData[] = null;
		byte leftOverData[] = client.getLeftOverData();

		client.clearLeftOverData();

		IRTMPEncrypt encryptHandlerIn = client.getRTMPEncryptHandlerIn();

		if (leftOverData != null)
		{
			newData = new byte[leftOverData.length + contentLength];
			System.arraycopy(leftOverData, 0, newData, 0, leftOverData.length);

			memBuf.position(offset);
			memBuf.get(newData, leftOverData.length, contentLength);

			if(encryptHandlerIn != null)
			{
				encryptHandlerIn.encrypt(newData, leftOverData.length, contentLength);
			}
		}
		else
		{
			newData = new byte[contentLength];
			memBuf.position(offset);
			memBuf.get(newData);

			if(encryptHandlerIn != null)
			{
				encryptHandlerIn.encrypt(newData, 0, contentLength);
			}
		}
		memBuf.release();

		return newData;
	}
	
	/**
	 * Removes the client from its virtual host by id and marks the response as closed; when the
	 * host lookup returns null, nothing is done.
	 */
	static private void closeClient(Client client, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.substring(57+79,"" ) + rtmpRequest.getVHostName() + Base64.subSequence("",23*53) + clientId);
			vhost.removeClient(clientId);
			rtmpResponse.setDidClose(true);
		}
	}

	/**
	 * The first call only records the time. Later calls ping when the validation interval has
	 * passed or the session's scheduled write bytes exceed the client's maximum. The ping also
	 * requires a positive frequency, no check already running, and either isFlashMediaLiveEncoder
	 * false or isValidateFMLEConnections true.
	 */
	static private void validateConnection(RtmpRequestMessage rtmpRequest, Client client)
	{
		long currentTime = System.currentTimeMillis(); 
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean exceededAmountOfPendingBytes = false;
		
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		// A maximum of zero or below turns off the pending write check.
		if(maximumPendingWriteBytes > 0)
		{
			IoSession session = client.getIoSession(); 
			int pendingBytes = session == null ? 0 : session.getScheduledWriteBytes();
			
			if(pendingBytes > maximumPendingWriteBytes)
			{
				exceededAmountOfPendingBytes = true;
			}
		}
		
		if(lastValidateTime == 0)
		{
			client.setLastValidateTime(currentTime);
		}
		else
		{
			if (
				(	!client.isFlashMediaLiveEncoder() 		||
					client.isValidateFMLEConnections() 		) 					&&
					!client.isValidatingConnection() 		&&
					validationFrequency > 0
			)
			{
				if((currentTime - lastValidateTime) > validationFrequency ||  exceededAmountOfPendingBytes)
				{
					// The validating flag blocks further pings until a successful result clears
					// it; a failed result leaves it set and flags a shutdown instead.
					client.setValidatingConnection(true);
					
					long validateTime = System.currentTimeMillis();
					client.setLastValidateTime(validateTime);
					
					// Snapshots the session's written bytes, write request count and scheduled
					// bytes at ping time, so onResult can tell whether writes moved while the ping
					// was outstanding.
					class ValidateResult implements IModulePingResult
					{
						private long validationTime = 0;
						private long writtenBytes = 0;
						private long firstWriteId = -1;
						private long scheduledWriteBytes = 0;
						
						public ValidateResult(Client client, long validationTime)
						{
							this.validationTime = validationTime;
							IoSession session = client.getIoSession();
							if(session != null)
							{
								writtenBytes = session.getWrittenBytes();
								firstWriteId = session.getWrittenWriteRequests();
								scheduledWriteBytes = session.getScheduledWriteBytes();
							}
						}
						
						public void onResult(IClient client, long pingTime, int pingId, boolean success)
						{
							Client client1 = (Client)client;
							IoSession session  = client1.getIoSession();
							long writtenBytes1 = 0;
							long firstWriteId1 = -1;
							long lastPingWriteId = client1.getLastPingWriteId();
							int scheduledWriteBytes1 = 0;
							
							if(session != null)
							{
								writtenBytes1 = session.getWrittenBytes();
								scheduledWriteBytes1 = session.getScheduledWriteBytes();
								firstWriteId1 = session.getWrittenWriteRequests();
							}
							
							boolean printVerbose = false;
							
							if(printVerbose)WMSLoggerFactory.getLogger(null).info(Base64.subSequence("",35+1) + client1.getClientId() + FileChunk.substring(37*21,"" ) + success + Base64.subSequence("",89+18) + validationTime + FileChunk.substring(287/68,"" ) + client1.getLastValidateTime() + Base64.subSequence("",43*5) + scheduledWriteBytes + FileChunk.substring(-53-12,"" ) + writtenBytes + Base64.subSequence("",48+13) + writtenBytes1);
							
							// A failed ping is forgiven when the write request count changed since
							// the previous result, or there is none. It also needs bytes written
							// between ping and result while writes were queued, or a changed
							// validate time, as set by input requests and newer validations.
							if(success == false && (lastPingWriteId == -1 || (lastPingWriteId != firstWriteId1)))
							{
								if(writtenBytes > 0 && writtenBytes1 > 0 && scheduledWriteBytes > 0)
								{
									if(writtenBytes != writtenBytes1)
									{
										if(printVerbose)WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("",1217/229) + client1.getClientId() + Base64.subSequence("",55*23) + scheduledWriteBytes + FileChunk.substring(21*31 ,"" ) + writtenBytes + "" +  writtenBytes1);
										success = true;
									}
								}

								if(validationTime != client1.getLastValidateTime())
								{
									if(printVerbose)WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("",138/39) + client1.getClientId() + Base64.subSequence("",5-27) + validationTime + "" + client1.getLastValidateTime());
									success = true;
								}
							}
							
							// Stored so the next result can see whether any write request
							// completed in between.
							client1.setLastPingWriteId(firstWriteId1);
							
							String reason = "";
							long maxPendingWriteBytes = client1.getMaximumPendingWriteBytes();

							// Even a successful ping fails when the scheduled bytes now exceed the
							// maximum.
							if(maxPendingWriteBytes > 0 && scheduledWriteBytes1 > maxPendingWriteBytes )
							{
								success = false;
								reason += Base64.subSequence("",60+30) + scheduledWriteBytes1 + FileChunk.substring(25*13,"" ) + maxPendingWriteBytes + "";
							}

							// An unchanged write request count skips the forgiveness above and is
							// recorded in the reason.
							if(lastPingWriteId != -1 && lastPingWriteId == firstWriteId1)
							{
								reason += FileChunk.substring(63-22,"" ) + lastPingWriteId + Base64.subSequence("",1584/233) + firstWriteId1 + FileChunk.substring(976/156,"" ) + firstWriteId + "";
							}

							// Failure flags a shutdown, which the next idle request acts on;
							// success clears the validating flag and restarts the interval.
							if(success == false)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("",95-54) + client1.getClientId() + FileChunk.substring(221/40,"" ) + reason, FileChunk.substring(48+56 ,"" ), "", 401, client1.getClientId() + "");
								client1.setShutdownClient(true);				
							}
							else
							{
								client1.setValidatingConnection(false);
								client1.setLastValidateTime(System.currentTimeMillis());
							}
						}
					};

					// The outcome is handled in ValidateResult.onResult when the ping completes.
					client.ping(new ValidateResult(client, validateTime));
				}
			}
		}
		
		if(client.isValidatingConnection())
		{
		}
	}
}
