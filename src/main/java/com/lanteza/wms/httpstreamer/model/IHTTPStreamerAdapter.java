/*
 * Contract for an HTTP streaming handler: it receives properties, a streamer definition, a vhost
 * and an id, is set up by init, answers canHandle for a request path, serves a request given the
 * connection, request and response, and ends a streaming session on shutdownSession.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties props);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getID();
	public void setID(String id);
	public boolean canHandle(String path);
	public int getIdleFrequency();
	public void shutdownSession(IHTTPStreamerSession session);
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
