/*
 * Pulls a ShoutCast-style audio feed over a network session and republishes it as a live server
 * stream. init creates and publishes a clientless stream. resolveStream then turns the stream name
 * into an address and schedules a Reconnector on the vhost thread pool, which opens sessions
 * through openSession until one succeeds or connecting is disabled. Incoming bytes go from onData
 * into a decoder that calls back into FrameReceiver, which rebuilds millisecond timecodes from
 * sample counts and writes audio and metadata packets into the stream. The watchdog restarts the
 * connection when the stream stops advancing, and closeStream tears everything down. Shared state
 * is guarded by the inherited lock, while reconnectLock guards two flags: a reconnect attempt is
 * skipped while the watchdog runs, and the watchdog does nothing while a reconnect is pending.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Created lazily by onData and set back to null by openSession, so each new connection is
	 * decoded by a new decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Kept across decoders unless resetStream clears it; a new one starts with firstFrame set and
	 * timecodes at zero.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * Address produced by resolveStream; null after closeStream, which makes openSession return
	 * null and stops the Reconnector.
	 */
	private ShoutCastURL url = null;
	/**
	 * Set by doRedirect; when non-null, openSession connects here instead of url until closeStream
	 * clears it.
	 */
	private ShoutCastURL redirectURL = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Must be true for sessionClosed, resetConnection and the Reconnector to start or continue a
	 * connection attempt.
	 */
	private boolean connectEnabled = false;
	/**
	 * True from scheduleReconnect until its Reconnector finishes; guarded by reconnectLock so only
	 * one Reconnector is queued at a time.
	 */
	private boolean reconnecting = false;
	/**
	 * Set while doWatchdog runs; a Reconnector that wakes during that time skips its attempt.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	/**
	 * Header metadata packet that MetaDataProvider offers players first; being atomic, it can be
	 * read there without the lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Timed metadata packets in the order onMetaData stored them; read and pruned by
	 * MetaDataProvider under the lock and cleared on each new connection.
	 */
	private LinkedList metaDataPackets = new LinkedList();

	private String characterEncoding = FileChunk.substring(728 / 157, "");
	/**
	 * Number of MP3 frames grouped into one audio packet; with 1 or less each frame is sent on its
	 * own.
	 */
	private int mp3FramesPerPacket = 4;
	private int aacFramesPerPacket = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, onMetaData and onHeaderData still notify listeners but put no metadata into the
	 * stream.
	 */
	private boolean sendOnMetaDataEvents = true;

	public ShoutCastReceiver()
	{
		this.mediaCasterType = 2;
		this.sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(-21 - -54, ""));
	}

	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance applicationInstance, String streamName, String streamExt)
	{
		super.init(streamItem, mediaCasterItem, applicationInstance, streamName, streamExt);

		// Each property read keeps the current field value as its default, so a property that is
		// absent leaves the initializer's value in place.
		this.streamTimeout = getProperties().getPropertyInt(FileChunk.substring(74 - 71, ""), this.streamTimeout);

		this.characterEncoding = getProperties().getPropertyStr(FileChunk.substring(1213 / 208, ""), this.characterEncoding);

		this.mp3FramesPerPacket = getProperties().getPropertyInt(Base64.subSequence("", 21 * 23), this.mp3FramesPerPacket);
		this.aacFramesPerPacket = getProperties().getPropertyInt(FileChunk.substring(47 - 35, ""), this.aacFramesPerPacket);

		MediaStreamMap streams = applicationInstance.getStreams();

		int streamIndex = streams.getNextStreamIndex();

		// The stream has no client connection; this receiver feeds it directly.
		IMediaStream stream = streams.getStreamClientless(streamIndex, mediaCasterItem.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence("", 1109 / 193), "", 200, null);

		String resolvedName = mediaCasterItem.idStringToName(streamName);

		// The stream is published live without recording, and the append flag it already had is
		// kept.
		boolean record = false;
		boolean append = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");

		// Players that join later get the stored header packet and the latest timed metadata
		// through this provider.
		MetaDataProvider metaDataProvider = new MetaDataProvider();
		stream.setMetaDataProvider(metaDataProvider);

		streams.notifyPlayPublish(stream);

		stream.startPublishing();

		// The log context is filled in before the publish log entry so that entry carries the
		// vhost, application and instance names.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 68 + 89), applicationInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(233 / 37, ""), applicationInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 911 / 204), applicationInstance.getName());

		String logText = "";
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(-19 - 13, ""), logText, 200, streamName);

		stream.notifyActionPublish(streamName, record, append);

		// The stream must be set before resolveStream, because scheduleReconnect reaches the vhost
		// through getStream().
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(99 + 68, "") + this.mp3FramesPerPacket);

		// May schedule the first connection attempt; init returns without waiting for it.
		resolveStream(resolvedName);
	}

	private final IoSession openSession()
	{
		// The connect call below runs while the lock is held, so other users of the lock, such as
		// onData, wait until it returns.
		synchronized (this.lock)
		{
			if (this.url == null)
			{
				return null;
			}
			ShoutCastURL targetURL = null;
			// A pending redirect takes priority over the resolved address.
			if (this.redirectURL != null) targetURL = this.redirectURL;
			else targetURL = this.url;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence("", 4 - -39) + targetURL.toString());

			// Metadata gathered on the previous connection is discarded, so new players only see
			// what the new connection supplies.
			this.headerMetaDataPacket.set(null);
			this.metaDataPackets.clear();

			VHost vhost = (VHost) getStream().getStreams().getVHost();

			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();

			this.sessionHandler.setPath(targetURL.getPathWithQuery());
			// The next onData builds a new decoder for this connection.
			this.decoder = null;

			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			// The Reconnector treats a null session as a failed attempt and retries.
			IoSession session = mediaCasterConnection.connect(this.sessionHandler, targetURL.getIp(), targetURL.getPort(), connectionTimeout);

			return session;
		}
	}

	private final ShoutCastURL parseShoutCastURL(String urlString)
	{
		ShoutCastURL shoutCastURL = null;
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		try
		{
			// A string that java.net.URI rejects is logged and leaves host null, so null is
			// returned.
			URI uri = new URI(urlString);
			// getHost can also return null for an address with no host part, which again gives a
			// null result.
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception exception)
		{
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.subSequence("", 99 + 35) + exception.toString());
		}
		// URI reports a missing port as -1, and port 80 is used in that case.
		if (port == -1) port = 80;
		// A missing path becomes an empty string, so ShoutCastURL always gets a non-null path.
		if (path == null) path = "";
		else if (path.length() == 0) path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(-19 - -59, "") + urlString + Base64.subSequence("", 69 + 74) + host + FileChunk.substring(15 * 49, "") + port
				+ FileChunk.substring(280 / 41, "") + path);

		if (host != null)
		{
			shoutCastURL = new ShoutCastURL(host, port, path);
			// The query is attached only when present; openSession sends path and query together
			// through getPathWithQuery.
			if (query != null) shoutCastURL.setQuery(query);
		}
		return shoutCastURL;
	}

	private final void scheduleReconnect()
	{
		boolean start = false;
		// Test-and-set under reconnectLock makes concurrent callers schedule a single Reconnector;
		// only that Reconnector clears the flag again.
		synchronized (this.reconnectLock)
		{
			if (!this.reconnecting)
			{
				this.reconnecting = true;
				start = true;
			}
		}
		// The task is submitted after reconnectLock is released.
		if (start)
		{
			VHost vhost = (VHost) getStream().getStreams().getVHost();

			vhost.getThreadPool().execute(new Reconnector(this));
		}
	}

	private final boolean resolveStream(String streamName)
	{
		boolean resolved = false;
		synchronized (this.lock)
		{
			String originalName = streamName;

			IApplicationInstance instance = this.appInstance;
			// The application instance maps the stream name to the source address; null means no
			// address is known for it.
			String alias = ((ApplicationInstance) instance).internalResolveStreamAlias(streamName, this);

			if (alias != null)
			{
				this.url = parseShoutCastURL(alias);
				if (this.url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence("", 257 / 85) + alias + "" + this.url.toString());

					// Connecting is enabled before scheduling, because the Reconnector exits at
					// once when connectEnabled is false.
					this.connectEnabled = true;
					resolved = true;

					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(70 + 16, ""));

					// An address that cannot be parsed disables connecting, and the method returns
					// false.
					this.connectEnabled = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.substring(19 * 35, "") + originalName);

				// With no alias, connecting stays enabled but no attempt is scheduled here, and
				// the method returns false.
				this.connectEnabled = true;
			}
		}
		return resolved;
	}

	private final void closeStream()
	{
		synchronized (this.lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.substring(-32 - 46, "") + this.url);

			// Clearing url and connectEnabled stops a running Reconnector at its next check and
			// keeps sessionClosed from scheduling another.
			this.url = null;
			this.redirectURL = null;
			this.connectEnabled = false;

			IoSession session = getLastSession();
			if (session != null)
			{
				// The session is removed from the caster before it is closed.
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence("", 45 - 44));
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();

				// src is read before teardown so the stream can still be removed from the map if a
				// step below throws.
				int src = getStream().getSrc();
				try
				{
					IApplicationInstance instance = getAppInstance();
					if (instance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(57 * 57, ""), instance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(47 * 33, ""), instance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -46 - 36), instance.getName());
					}
					String logText = "";
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(26 - 17, ""), logText, 200, stream.getName());

					// These unpublish steps run in order inside one try; if one fails, the error
					// is logged and the rest are skipped, but removal from the map still follows.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception exception)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.substring(125 / 41, "") + exception.toString());
				}
				streams.removeStream(src);

				setStream(null);
			}
		}
	}

	public void onData(ByteBuffer buffer)
	{
		synchronized (this.lock)
		{
			// The first data after openSession builds a decoder, reusing the existing
			// FrameReceiver unless resetStream dropped it.
			if (this.decoder == null)
			{
				if (this.frameReceiver == null) this.frameReceiver = new FrameReceiver();
				this.decoder = new ShoutCastDecoder(this, this.frameReceiver);
			}
			byte[] data = null;

			int limit = buffer.limit();
			try
			{
				// The buffer's backing array is used directly when it has one; if array() throws,
				// the bytes are copied out instead.
				data = buffer.array();
			}
			catch (Exception exception)
			{
			}
			if (data == null)
			{
				data = new byte[buffer.limit()];
				buffer.get(data);
			}
			this.decoder.addData(data, 0, limit);

			IMediaStream stream = getStream();
			// Both the stream and the application count each buffer as one message of limit bytes.
			if (stream != null) stream.getMediaIOPerformance().incrementMessagesIn(limit, 1L);

			IApplicationInstance instance = getAppInstance();
			if (instance != null) instance.getIOPerformanceCounter().incrementMessagesIn(limit, 1L);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		// The else belongs to the inner if: the warning is logged only when a stream exists but
		// cannot reset its timecodes, and a null stream does nothing.
		if (stream != null) if ((stream instanceof IMediaStreamTimecodeControl))
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.subSequence("", -54 - -49));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.subSequence("", 7 * 5));
		}
	}

	public void resetStream()
	{
		if (this.decoder != null) this.decoder.reset();
		// With frameReceiver null, the next decoder gets a new one, so firstFrame is set again and
		// timecodes restart at zero.
		this.frameReceiver = null;
		// The watchdog then starts its missing-stream timing afresh.
		this.streamMissingTime = -1L;
		this.streamLastSeq = -1L;
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(836 / 153, ""));

		synchronized (this.lock)
		{
			// Whether the session is current is checked before it is removed; a reconnect follows
			// only when the current session closes and connecting is enabled.
			boolean currentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.substring(91 + 67, "") + currentSession + Base64.subSequence("", 103 + 39) + this.connectEnabled);
			if ((currentSession) && (this.connectEnabled)) scheduleReconnect();
		}
	}

	public void shutdown(boolean force)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence("", 34 - -4) + this.url);

		closeStream();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void resetConnection()
	{
		synchronized (this.lock)
		{
			// Only the most recent session is closed.
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.subSequence("", -57 + 116) + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			if (this.connectEnabled) scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	public void doRedirect(String redirect)
	{
		synchronized (this.lock)
		{
			// A redirect that cannot be parsed becomes null, so openSession falls back to url;
			// either way it only takes effect on the next openSession.
			this.redirectURL = parseShoutCastURL(redirect);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence("", 110 + 15) + this.redirectURL);
	}

	@Override
	public boolean doWatchdog()
	{
		synchronized (this.reconnectLock)
		{
			// While a Reconnector is pending, the watchdog does nothing and returns false.
			if (this.reconnecting) return false;
			this.watchdogRunning = true;
		}
		boolean result = false;
		try
		{
			// Exceptions are logged so that watchdogRunning is cleared below in every case.
			result = doWatchdogInternal();
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.substring(93 - 58, "") + exception.toString());
		}
		synchronized (this.reconnectLock)
		{
			this.watchdogRunning = false;
		}
		return result;
	}

	public boolean doWatchdogInternal()
	{
		// The method always returns false; its outcome is recorded through setStreamTimeoutReason
		// and the timestamps set at the end.
		if (validateMediaCaster())
		{
			int reason = 0;
			int streamMissing = 0;
			int timedOut = 0;
			IMediaStream stream = null;

			long now = System.currentTimeMillis();
			// reason records where the check stopped: 1 when streamTimeout is not positive, 2 with
			// no session, 4 with no stream, 100 once a stream is checked, and 101 when it has no
			// new packet.
			if (this.streamTimeout <= 0) reason = 1;
			else
			{
				synchronized (this.lock)
				{
					IoSession session = getLastSession();
					if (session == null) reason = 2;
					else
					{
						stream = getStream();
						if (stream == null) reason = 4;
						else
						{
							reason = 100;
							List playPackets = stream.getPlayPackets();
							if (playPackets.size() == 0) streamMissing = 1;
							else
							{
								// Progress is judged by the sequence number of the newest play
								// packet; the same number as last time, or no packets, counts as
								// missing.
								long seq = ((AMFPacket) playPackets.get(playPackets.size() - 1)).getSeq();
								if (seq != this.streamLastSeq) this.streamLastSeq = seq;
								else streamMissing = 1;
							}
							if (streamMissing != 0)
							{
								reason = 101;
								// The first missing check records the time, and a timeout is
								// reached once more than streamTimeout ms have passed. Example:
								// with streamTimeout 12000 and the stall first seen at 1000, a
								// check at 13001 gives 12001 > 12000 and times out, while a check
								// at 13000 does not.
								if (this.streamMissingTime == -1L) this.streamMissingTime = now;
								else if (now - this.streamMissingTime > this.streamTimeout) timedOut = 1;
							}
							else
							{
								this.streamMissingTime = -1L;
							}
							if (timedOut != 0)
							{
								// resetMediaCaster decides whether a reset may happen now. Only
								// then is the stream marked not running and forceReset called,
								// which closes the session and, if connecting is enabled,
								// schedules a Reconnector.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(now);

									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.substring(-13 - -20, "") + this.url + FileChunk.substring(258 / 79, ""));
									forceReset();
								}
							}
							else if (streamMissing == 0) setStreamRunning(true);
						}
					}
				}
			}
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(now);
		}
		return false;
	}

	public String getCharacterEncoding()
	{
		return this.characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (this.metaDataListeners)
		{
			// Listeners live in a HashSet, so adding the same one twice has no effect.
			this.metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (this.metaDataListeners)
		{
			return this.metaDataListeners.remove(listener);
		}
	}

	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		// The set is copied under its own lock and listeners are called outside it, so a listener
		// may add or remove listeners during a callback.
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (this.metaDataListeners)
		{
			listeners.addAll(this.metaDataListeners);
		}
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, headerData);
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (this.metaDataListeners)
		{
			listeners.addAll(this.metaDataListeners);
		}
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}

	public void notifyAACEncodeInfo(int sampleRate, int channels, int sampleCount)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (this.metaDataListeners)
		{
			listeners.addAll(this.metaDataListeners);
		}
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, sampleRate, channels, sampleCount);
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (this.metaDataListeners)
		{
			listeners.addAll(this.metaDataListeners);
		}
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return this.sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		// Guarded by the lock, like every other access to metaDataPackets.
		synchronized (this.lock)
		{
			this.metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			this.headerMetaDataPacket.set(packet);
		}
	}

	/**
	 * Turns decoded frames into stream packets. timecode is the running millisecond time of the
	 * latest frame, derived from a base timecode plus sampleTotal, the samples counted since the
	 * last format change, so rounding does not accumulate.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long startTimecode = 0L;
		long sampleTotal = 0L;
		long timecode = 0L;
		int frameCount = 0;
		/**
		 * -1 means no MP3 frame has been seen yet; the first call to onFrameMP3 fills these.
		 */
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0L;

		/**
		 * -1 means no AAC frame has been seen yet; the first call to onFrameAAC fills these.
		 */
		int aacSampleRate = -1;
		int aacSampleCount = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0L;
		ShoutCastReceiver.PacketInfo packetInfo = new ShoutCastReceiver.PacketInfo();
		/**
		 * Created on the first MP3 frame that is grouped with others.
		 */
		ShoutCastReceiver.PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}

		// converts a sample count at the given rate to milliseconds
		private final long toTimecode(long samples, int rate)
		{
			// Integer division truncates; for example 1152 samples at 44100 give 1152000 / 44100 =
			// 26 ms. rate must be non-zero.
			return samples * 1000L / rate;
		}

		private final AMFPacket buildMetaPacket(Map values, String handlerName, int src)
		{
			AMFDataList dataList = new AMFDataList();

			AMFDataMixedArray mixedArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled()) logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			if (logger != null) logger.debug(Base64.subSequence("", 643 / 121));

			// Keys are copied into a mixed array in the map's iteration order; four particular
			// keys are stored as numbers and all others as strings.
			for (String key : (Set<String>) values.keySet())
			{
				String value = (String) values.get(key);
				if (logger != null) logger.debug(FileChunk.substring(116 + 70, "") + key + FileChunk.substring(26 - 53, "") + value);
				if (key.equals(Base64.subSequence("", 24 - 53)))
				{
					int number = 0;
					try
					{
						// A value that is not an integer becomes 0 instead of failing the packet.
						number = Integer.parseInt(value);
					}
					catch (Exception exception)
					{
					}
					mixedArray.put(key, new AMFDataItem((double) number));
				}
				else if (key.equals(Base64.subSequence("", 123 + 80)))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception exception)
					{
					}
					mixedArray.put(key, new AMFDataItem((double) number));
				}
				else if (key.equals(FileChunk.substring(59 + 20, "")))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception exception)
					{
					}
					mixedArray.put(key, new AMFDataItem((double) number));
				}
				else if (key.equals(FileChunk.substring(21 * 17, "")))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception exception)
					{
					}
					mixedArray.put(key, new AMFDataItem((double) number));
				}
				else
				{
					mixedArray.put(key, new AMFDataItem(value));
				}
			}
			// The data list holds the handler name followed by the mixed array of values.
			dataList.add(new AMFDataItem(handlerName));
			dataList.add(mixedArray);

			byte[] data = dataList.serialize();
			int length = data.length;

			// Type 18 is the same data type set on the stream when onMetaData sends its live
			// packet, and src ties the packet to the stream.
			AMFPacket packet = new AMFPacket(18, src, length);
			packet.addData(data, 0, length);

			return packet;
		}

		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				// Listener failures are logged so metadata still reaches the stream.
				ShoutCastReceiver.this.notifyMetaDataMetaData(metaData);
			}
			catch (Exception exception)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.substring(95 - 50, "") + exception.toString());
			}
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				if ((ShoutCastReceiver.this.sendOnMetaDataEvents) && (stream != null))
				{
					// Two packets with different handler names are built: one kept with its
					// absolute timecode for players who join later, and one sent into the live
					// stream now.
					AMFPacket storedPacket = buildMetaPacket(metaData, FileChunk.substring(43 * 7, ""), stream.getSrc());

					storedPacket.setAbsTimecode(this.timecode);
					ShoutCastReceiver.this.metaDataPackets.add(storedPacket);

					AMFPacket dataPacket = buildMetaPacket(metaData, FileChunk.substring(31 + 30, ""), stream.getSrc());
					new AMFDataList(dataPacket.getData());
					stream.setDataType(18);
					// The live data packet is stamped with the running timecode of the latest
					// audio frame.
					stream.setDataTC(this.timecode, true);
					stream.setDataSize(dataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(dataPacket.getData(), 0, dataPacket.getSize());
				}
			}
		}

		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				ShoutCastReceiver.this.notifyMetaDataHeaderData(headerData);
			}
			catch (Exception exception)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.subSequence("", 62 - -1) + exception.toString());
			}
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				// Only the latest header data is kept; it is not sent live but offered to players
				// through MetaDataProvider.
				if ((ShoutCastReceiver.this.sendOnMetaDataEvents) && (stream != null)) ShoutCastReceiver.this.headerMetaDataPacket.set(buildMetaPacket(headerData, Base64.subSequence("", 63 * 63), stream.getSrc()));
			}
		}

		public void onCodecConfigAAC(AACFrame frame, byte[] data, long offset)
		{
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				if (stream != null)
				{
					// The codec configuration packet is placed at timecode 0, ahead of the frames.
					stream.setAudioTC(0L, true);
					frame.getRateIndex();
					frame.getChannelIndex();

					byte[] config = new byte[4];

					// FLV audio header 0xAF (AAC), packet type 0 = sequence header
					config[0] = -81;
					config[1] = 0;

					// The last two bytes are filled by encodeAACCodecConfig from the frame, giving
					// a 4-byte packet.
					AACUtils.encodeAACCodecConfig(frame, config, 2);
					stream.setAudioSize(config.length);
					stream.startAudioPacket();
					stream.addAudioData(config, 0, config.length);
				}
			}
		}

		public void onFrameAAC(AACFrame frame, byte[] data, long offset)
		{
			synchronized (ShoutCastReceiver.this.lock)
			{
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				if (stream != null)
				{
					int sampleCount = frame.getSampleCount();
					int sampleRate = frame.getSampleRate();
					int channels = frame.getChannels();
					// The first frame records the format and tells listeners; the check below then
					// matches, so listeners hear about it only once.
					if (this.aacSampleRate == -1)
					{
						this.aacSampleRate = sampleRate;
						this.aacChannels = channels;
						this.aacSampleCount = sampleCount;
						ShoutCastReceiver.this.notifyAACEncodeInfo(sampleRate, channels, sampleCount);
					}
					// On a format change the base moves to the current timecode and sampleTotal
					// restarts, so later times continue from where the old format ended.
					if ((this.aacSampleRate != sampleRate) || (this.aacSampleCount != sampleCount) || (this.aacChannels != channels))
					{
						this.aacSampleRate = sampleRate;
						this.aacSampleCount = sampleCount;
						this.aacChannels = channels;
						ShoutCastReceiver.this.notifyAACEncodeInfo(sampleRate, channels, sampleCount);

						this.aacTimecodeBase = this.timecode;
						this.sampleTotal = 0L;
					}
					long delta = 0L;
					// The first frame is placed at 0 as an absolute timecode. Its own samples are
					// not counted, so each later frame is stamped with the duration of the frames
					// before it.
					if (this.firstFrame)
					{
						delta = 0L;
						this.sampleTotal = 0L;

						this.timecode = 0L;
					}
					else
					{
						this.sampleTotal += sampleCount;
						// The delta is recomputed from the total sample count, not summed per
						// frame, so truncation corrects itself. Example at 44100 Hz with
						// 1024-sample frames: totals 1024, 2048, 3072, 4096 and 5120 give 23, 46,
						// 69, 92 and 116 ms, so the deltas are 23, 23, 23, 23 and then 24.
						delta = this.aacTimecodeBase + toTimecode(this.sampleTotal, sampleRate) - this.timecode;
						this.timecode += delta;
					}
					stream.setAudioTC(delta, this.firstFrame);

					// FLV audio header 0xAF (AAC), packet type 1 = raw frame
					byte[] header = new byte[2];
					header[0] = -81;
					header[1] = 1;

					// the 7-byte ADTS header is skipped
					stream.setAudioSize(header.length + frame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(data, (int) (offset + 7L), frame.getSize() - 7);
					this.firstFrame = false;
				}
			}
		}

		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frameHeader, byte[] audioHeader, byte[] frameData)
		{
			synchronized (ShoutCastReceiver.this.lock)
			{
				// The MP3 format is tracked even when no stream is set, unlike the AAC path.
				if (this.mp3Frequency == -1)
				{
					this.mp3Frequency = frequency;
					this.mp3SamplesPerFrame = samplesPerFrame;
					this.mp3Channels = channels;
					ShoutCastReceiver.this.notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				if ((this.mp3Frequency != frequency) || (this.mp3SamplesPerFrame != samplesPerFrame) || (this.mp3Channels != channels))
				{
					this.mp3Frequency = frequency;
					this.mp3SamplesPerFrame = samplesPerFrame;
					this.mp3Channels = channels;
					ShoutCastReceiver.this.notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);

					this.mp3TimecodeBase = this.timecode;
					this.sampleTotal = 0L;
				}
				IMediaStream stream = ShoutCastReceiver.this.getStream();
				if (stream != null)
				{
					long delta = 0L;
					if (this.firstFrame)
					{
						delta = 0L;
						this.sampleTotal = 0L;

						this.timecode = 0L;
					}
					else
					{
						this.sampleTotal += samplesPerFrame;
						// Same scheme as AAC: with 1152-sample frames at 44100 Hz the second frame
						// gets 26 ms and the third 52 ms.
						delta = this.mp3TimecodeBase + toTimecode(this.sampleTotal, frequency) - this.timecode;
						this.timecode += delta;
					}
					if (ShoutCastReceiver.this.mp3FramesPerPacket > 1)
					{
						// group several MP3 frames into one audio packet
						if (this.packetBuffer == null) this.packetBuffer = new ShoutCastReceiver.PacketBuffer(ShoutCastReceiver.this.mp3FramesPerPacket);
						// If the format changed since the buffered frames, they are flushed first
						// so one packet never mixes formats; packetInfo still holds the old format
						// here, while the mp3 fields already hold the new one.
						if ((this.packetInfo.isSet()) && (!this.packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels))) this.packetBuffer.flush(stream, audioHeader);
						// Only the first frame of a group sets the buffer timecode, and the whole
						// group is sent at that time.
						this.packetBuffer.setTimecode(this.timecode);
						// Only the first call allocates, so the buffer size is fixed by the first
						// frame seen.
						this.packetBuffer.setSize(frameHeader.length + frameData.length);
						this.packetBuffer.add(frameHeader, 0, frameHeader.length);
						this.packetBuffer.add(frameData, 0, frameData.length);
						this.packetBuffer.inc();
						// A full group is sent with the current frame's audio header in front.
						if (this.packetBuffer.packetCount >= ShoutCastReceiver.this.mp3FramesPerPacket) this.packetBuffer.flush(stream, audioHeader);
						this.packetInfo.setMP3channels(this.mp3Channels);
						this.packetInfo.setMP3frequency(this.mp3Frequency);
						this.packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
					}
					else
					{
						// Without grouping, each frame is its own packet: audio header, then frame
						// header, then frame data.
						stream.setAudioTC(delta, this.firstFrame);
						stream.setAudioSize(frameHeader.length + audioHeader.length + frameData.length);
						stream.startAudioPacket();
						stream.addAudioData(audioHeader, 0, audioHeader.length);
						stream.addAudioData(frameHeader, 0, frameHeader.length);
						stream.addAudioData(frameData, 0, frameData.length);
					}
					this.firstFrame = false;
				}
			}
		}

		public void onTrim()
		{
			IMediaStream stream = ShoutCastReceiver.this.getStream();
			// Trimming runs under the lock so it cannot interleave with a packet being written.
			if (stream != null) synchronized (ShoutCastReceiver.this.lock)
			{
				stream.trim();
			}
		}
	}

	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List packets, long startTimecode)
		{
			// The header packet goes first and is read without the lock, which the AtomicReference
			// allows.
			AMFPacket headerPacket = (AMFPacket) ShoutCastReceiver.this.headerMetaDataPacket.get();
			if (headerPacket != null) packets.add(headerPacket);

			synchronized (ShoutCastReceiver.this.lock)
			{
				long lastTimecode = -1L;

				AMFPacket lastPacket = null;

				// Picks the newest stored packet whose absolute timecode is at or before
				// startTimecode; the scan stops at the first later packet, so it relies on the
				// list being in time order.
				for (AMFPacket packet : (LinkedList<AMFPacket>) ShoutCastReceiver.this.metaDataPackets)
				{
					if (startTimecode < packet.getAbsTimecode()) break;
					lastPacket = packet;
					lastTimecode = packet.getAbsTimecode();
				}
				if (lastPacket != null)
				{
					packets.add(lastPacket);

					// drop stored packets older than 600000 ms, stopping at the selected one
					Iterator iterator = ShoutCastReceiver.this.metaDataPackets.iterator();
					// Example: with startTimecode 900000 and stored packets at 100000, 250000 and
					// a selected 400000, ages 800000 and 650000 exceed 600000 and are removed, and
					// the selected packet ends the loop. Pruning happens only when a packet was
					// selected.
					while (iterator.hasNext())
					{
						AMFPacket packet = (AMFPacket) iterator.next();
						long age = startTimecode - packet.getAbsTimecode();

						if (packet.getAbsTimecode() == lastTimecode) return;
						if (age > 600000L) iterator.remove();
						else return;
					}
				}
			}
		}
	}

	/**
	 * Collects several MP3 frames into one audio packet; timecode is the time of the first frame
	 * in the current group, and lastTimecode is that of the previous group sent.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int size = 0;
		int packetCount = 0;
		long unusedTime = 0L;
		int maxPackets = 0;
		long timecode = -1L;
		long lastTimecode = -1L;

		public PacketBuffer(int maxPackets)
		{
			this.maxPackets = maxPackets;
		}

		public void flush(IMediaStream stream, byte[] header)
		{
			if ((this.buffer != null) && (this.size > 0))
			{
				// The first group is sent at 0 as an absolute timecode, and later groups send the
				// gap since the previous one; for example, groups starting at 104 and 208 ms give
				// a delta of 104.
				if (this.lastTimecode < 0L) stream.setAudioTC(0L, true);
				else stream.setAudioTC(this.timecode - this.lastTimecode, false);

				this.lastTimecode = this.timecode;
				// Resetting timecode lets the next setTimecode take the first frame of the next
				// group.
				this.timecode = -1L;

				stream.setAudioSize(header.length + this.size);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(this.buffer, 0, this.size);
			}
			// Counters are cleared even when nothing was sent, so flushing an empty buffer only
			// resets them.
			this.size = 0;
			this.packetCount = 0;
		}

		public void setTimecode(long timecode)
		{
			if (this.timecode < 0L) this.timecode = timecode;
		}

		public void setSize(int frameSize)
		{
			// The * binds before <<, so capacity is twice maxPackets times the larger of the frame
			// size and 512. A 418-byte frame with 4 frames per packet gives 512 * 4 << 1 = 4096
			// bytes, and the buffer is never resized afterwards.
			if (this.buffer == null) this.buffer = new byte[Math.max(frameSize, 512) * this.maxPackets << 1];
		}

		public void inc()
		{
			this.packetCount += 1;
		}

		public void add(byte[] data, int offset, int length)
		{
			// Uses the same sizing as setSize when add is called first.
			if (this.buffer == null) this.buffer = new byte[Math.max(length, 512) * this.maxPackets << 1];
			System.arraycopy(data, offset, this.buffer, this.size, length);
			this.size += length;
		}
	}

	class PacketInfo
	{
		/**
		 * Format of the frames now grouped in the PacketBuffer; -1 means not yet recorded.
		 */
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			// True once any format is recorded, so the first grouped frame never triggers a flush.
			return (this.mp3Frequency != -1) || (this.aacFrequency != -1);
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (this.aacFrequency == frequency) && (this.aacSamplesPerFrame == samplesPerFrame) && (this.aacChannels == channels);
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (this.mp3Frequency == frequency) && (this.mp3SamplesPerFrame == samplesPerFrame) && (this.mp3Channels == channels);
		}

		public int getMP3frequency()
		{
			return this.mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return this.mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return this.mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return this.aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return this.aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return this.aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}

	/**
	 * Runs on the vhost thread pool and repeats connection attempts until one succeeds or
	 * connecting is no longer possible.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;

		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{
				// Stream state is reset once per reconnect cycle, before any attempt, so the new
				// connection starts timecodes and stall timing over.
				ShoutCastReceiver.this.resetStream();
				ShoutCastReceiver.this.resetStreamTimecodes();
				ShoutCastReceiver.this.setStreamRunning(false);
				while (true)
				{
					long now = System.currentTimeMillis();
					int delay = ShoutCastReceiver.this.getReconnectDelay(now);
					// The delay is never below 100 ms, so the loop cannot spin.
					delay = Math.max(delay, 100);
					WMSLogger logger = null;
					if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) logger = WMSLoggerFactory.getLogger(null);
					if (logger != null) logger.debug(Base64.subSequence("", -14 - -20) + delay);
					if (delay > 0) Thread.sleep(delay);

					// skip this attempt while the watchdog is running
					synchronized (ShoutCastReceiver.this.reconnectLock)
					{
						// continue returns to the sleep, so a watchdog run only postpones the
						// attempt.
						if (ShoutCastReceiver.this.watchdogRunning) continue;
					}

					MediaCasterStreamItem streamItem = ShoutCastReceiver.this.getMediaCasterStreamItem();
					// Validity is read before the lock is taken and checked together with url and
					// connectEnabled below.
					boolean valid = streamItem.isValid();

					long attemptTime = System.currentTimeMillis();

					ShoutCastReceiver.this.setConnectLastAttempt(attemptTime);

					ShoutCastReceiver.this.resetStreamTimeout();
					synchronized (ShoutCastReceiver.this.lock)
					{
						// Any of these conditions ends the cycle and clears reconnecting, so a
						// later scheduleReconnect can start a new one.
						if ((ShoutCastReceiver.this.url == null) || (!ShoutCastReceiver.this.connectEnabled) || (!valid))
						{
							synchronized (ShoutCastReceiver.this.reconnectLock)
							{
								ShoutCastReceiver.this.reconnecting = false;
							}
							return;
						}
						((ApplicationInstance) ShoutCastReceiver.this.appInstance).notifyMediaCasterConnectStart(this.receiver);
						// openSession takes the lock this thread already holds, which Java's
						// reentrant monitors allow.
						IoSession session = ShoutCastReceiver.this.openSession();
						if (session != null)
						{
							// A success records the attempt time, registers the session and clears
							// reconnecting before announcing success; a failure falls through to
							// the failure notice and the loop sleeps again.
							ShoutCastReceiver.this.setConnectLastSuccess(attemptTime);
							ShoutCastReceiver.this.addSession(session);
							synchronized (ShoutCastReceiver.this.reconnectLock)
							{
								ShoutCastReceiver.this.reconnecting = false;
							}
							((ApplicationInstance) ShoutCastReceiver.this.appInstance).notifyMediaCasterConnectSuccess(this.receiver);
							return;
						}
						((ApplicationInstance) ShoutCastReceiver.this.appInstance).notifyMediaCasterConnectFailure(this.receiver);
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, is logged and ends this
				// Reconnector.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.substring(82 + 61, "") + e.toString());
			}
		}
	}
}
