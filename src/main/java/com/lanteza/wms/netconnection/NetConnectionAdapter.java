/*
 * Runs one connection's side of the RTMP handshake and then its message traffic, using the
 * handshake step stored on the connection to decide what each incoming request means. At step 0 it
 * writes a 1537-byte reply and returns. At step 1 it collects incoming bytes across calls in the
 * connection's leftover data until at least 3073 have arrived, then writes a generated handshake
 * reply and moves to step 2. After that, each message body goes to NetConnectionProcessData, the
 * connection runs its ping and idle checks, and queued response functions and any publish handler
 * output are written to the response stream.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{	
	/**
	 * Called once per incoming request; everything that must survive between calls (handshake
	 * step, leftover bytes, byte counters) lives on netConnection, and any exception is only
	 * logged, so state set before the failure stays as it was.
	 */
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshakeStep = netConnection.getHandshake();
	
			if (handshakeStep == 0)
			{
				OutputStream out = response.getOutputStream();
				// Index 0 holds 0x03 and the static block is copied from index 1, so arraycopy
				// throws if that block is longer than 1536 bytes.
				byte[] handshakeResponse = new byte[1537];
				handshakeResponse[0] = 0x03;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeResponse, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
	
				out.write(handshakeResponse);
				
				handshakeStep = 1;
				netConnection.setHandshake(handshakeStep);
				// Returning here skips the incoming-byte count and the output flush; the peer's
				// next data arrives on a later call at step 1.
				return;
			}
			
			int requestMessageBodyLen = request.getContentLength();		// this is the actual length of the data in this message
			int requestMessageBodyOfs = request.getHeaderLength();	// this is the offset of the cached buffer
			ByteBuffer messageBody = request.getBody(); // this is the cached buffer
			((NetConnection)netConnection).incrementTotalInBytes(requestMessageBodyLen); // used to track amount of incoming data
			
			if (handshakeStep == 1)
			{
				// An empty request has nothing to add to the buffered handshake bytes, so the step
				// is left unchanged.
				if (requestMessageBodyLen == 0)
					return;
				
				byte[] messageBodyBytes = readBody(netConnection, messageBody, requestMessageBodyOfs, requestMessageBodyLen);
				
				// Example: if the first call brings 2000 bytes they are stored as leftover; if the
				// next brings 1500, readBody joins them into 3500 bytes and the code goes on to
				// reply.
				if(messageBodyBytes.length < 3073)
				{
					// wait for more data from first or subsequent call(s)
					netConnection.setLeftOverData(messageBodyBytes, 0, messageBodyBytes.length);
					return;
				}
				// The whole joined array, including any leftover from earlier calls, is passed to
				// the generator.
				byte[] serverHandshake = RequestConnectHandshake.generateClientHandshake(messageBodyBytes, 1);
				response.getOutputStream().write(serverHandshake);
				
				handshakeStep = 2;
				netConnection.setHandshake(handshakeStep);
				// the handshake data has been consumed
				requestMessageBodyLen = 0;
				
				// The handshake callback is told of completion with a null request and null
				// parameters, and only at the moment step 2 is reached.
				INetConnectionCallResult cc = netConnection.getHandshakeResult();
				if(cc != null)
					cc.onResult(netConnection, null, null);
			}
			
			// After a handshake finishes in this same call the length was set to zero, so message
			// processing starts only with the next request.
			if (requestMessageBodyLen > 0)
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				
				// processNextRequest receives this list; entries still in it afterwards are only
				// counted in an error log.
				List requestQueue = new ArrayList();
				
				// process the incoming messages
				NetConnectionProcessData.processNextRequest(netConnection, messageBody, requestMessageBodyOfs, requestMessageBodyLen, requestQueue);
	
				if (requestQueue.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.subSequence("", 215)+requestQueue.size());
				
				// do anything that needs to be done when this packet is complete
				netConnection.packetComplete();
				netConnection.checkPingTimeout();
				netConnection.checkLastIdlePing();
				long totalInBytesConfirmed = netConnection.getTotalInBytes();
				
				// The threshold is raised before the response is queued, so the same total crosses
				// it only once; the queued function carries an empty byte array and is sent by the
				// flush below in this same call.
				if (totalInBytesConfirmed > netConnection.getNextConfirmBytesReceived())
				{
					// queue an empty response once the next confirm threshold is passed
					netConnection.incrementNextConfirmBytesReceived();
	
					long totalInBytesConfirmedCopy = totalInBytesConfirmed;
					byte[] ackBytes = {};
					ResponseFunction ackFunction = new ResponseFunction(netConnection);
					ackFunction.addBytes(ackBytes);
					netConnection.getRespFunctions().add(ackFunction);
				}
				
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
				
			// Only bytes returned by respFunctions.output are counted here; what the publish
			// handler writes is not added to the total.
			int numWritten = 0;
	
			OutputStream responseOutputStream = response.getOutputStream();
			
			ResponseFunctions respFunctions = netConnection.getRespFunctions();
			
			if(respFunctions.isPending())
				numWritten += respFunctions.output(responseOutputStream, netConnection.getSendChunkSize());
					
			INetConnectionPublisher publishHandler = netConnection.getPublishHandler();
			if(publishHandler != null)
				publishHandler.play(netConnection, responseOutputStream, new long[8]);
			((NetConnection)netConnection).incrementTotalOutBytes(numWritten);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.subSequence("", 2115)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Joins any bytes left from earlier calls with this message body; leftover is cleared first,
	 * so the caller must store the result again if it is still too short, as service does.
	 */
	private static byte[] readBody(INetConnection netConnection, ByteBuffer messageBody, int requestMessageBodyOfs, int requestMessageBodyLen)
	{
		byte[] messageBodyBytes = null;
		byte[] leftover = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		if (leftover != null)
		{
			// fill data array with remaining data
			messageBodyBytes = new byte[leftover.length+requestMessageBodyLen];
			System.arraycopy(leftover, 0, messageBodyBytes, 0, leftover.length);
			messageBody.position(requestMessageBodyOfs);
			messageBody.get(messageBodyBytes, leftover.length, requestMessageBodyLen);
		}
		else
		{
			messageBodyBytes = new byte[requestMessageBodyLen];
			messageBody.position(requestMessageBodyOfs);
			// get(byte[]) fills the whole array, which was sized to requestMessageBodyLen,
			// starting at the header offset.
			messageBody.get(messageBodyBytes);
		}
		// The buffer is released after copying, so the caller must not read messageBody again;
		// service does not, because it sets the length to zero after the handshake.
		messageBody.release();		// we're done with this buffer, release it
		
		return messageBodyBytes;
	}
	
}
