package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses gathered while one request is handled; serialize() writes them, in order,
 * into the body of the connection's response message.
 */
public class RTSPResponseMessages
{
	/**
	 * The connection's response: the gathered responses are written into its output stream, and
	 * its close flag is set here.
	 */
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Marks the connection to be closed once the response is sent.
	 */
	public void setIsDidClose(boolean didClose)
	{
		responseMessage.setDidClose(didClose);
	}

	/**
	 * Writes the responses in the order they were added. If none were added, nothing is written.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
