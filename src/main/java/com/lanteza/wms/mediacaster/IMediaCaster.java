/*
 * Declares what the server asks of a caster. init sets it up; sessions and players are added and
 * removed; doWatchdog, the idle timeout and the reset of the stream timeout serve its upkeep;
 * forceReset and shutdown stop it. Getters and setters cover its stream, application instance,
 * definitions, id, type, stream extension and properties.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * IMediaCaster: pulls a stream from elsewhere (RTP/RTSP, ShoutCast, another server) into a
 * live stream of an application instance; MediaCaster is the common base of the implementations.
 */
public interface IMediaCaster
{
	public void resetStreamTimeout();
	public void addSession(IoSession session);
	public void removeSession(IoSession session);
	/**
	 * Takes the stream item, the caster definition, the owning application instance, the caster id
	 * and the stream extension together in one call.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public int getIdleTimeout();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	public boolean doWatchdog();
	public WMSProperties getProperties();
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	public boolean isStream();
	public void setConnectLastAttempt(long connectLastAttempt);
	public void setConnectLastSuccess(long connectLastSuccess);
	public int getMediaCasterType();
	public void setMediaCasterType(int type);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	/**
	 * The flag tells a shutdown that comes with the application's own shutdown from any other.
	 */
	public void shutdown(boolean onApplicationShutdown);
}
