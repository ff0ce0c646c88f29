package com.lanteza.wms.stream.live;

import com.lanteza.io.IOScheduler;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The vhost and application instance the stream tests play in, answering only what the
 * stream paths ask (stream types, media readers and writers, the file I/O scheduler, the storage
 * folder, the play streams of a name); the streams of the instance are a real MediaStreamMap.
 */
public class StreamTestHost
{
	public final StreamList streamTypes = new StreamList();
	public final MediaReaderList mediaReaders = new MediaReaderList();
	public final MediaWriterList mediaWriters = new MediaWriterList();
	public final List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final MediaStreamMap streams;

	/**
	 * A proxy of one interface whose every call goes to the handler.
	 */
	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	/**
	 * A proxy method with a primitive return type can't return null, so unanswered calls of those
	 * types get false or zero.
	 */
	private static Object defaultValue(Method method)
	{
		Class<?> r = method.getReturnType();
		if (r == boolean.class)
			return Boolean.FALSE;
		if (r == long.class)
			return Long.valueOf(0);
		if (r == int.class || r == short.class || r == byte.class)
			return Integer.valueOf(0);
		if (r == double.class)
			return Double.valueOf(0);
		if (r == float.class)
			return Float.valueOf(0);
		return null;
	}

	public StreamTestHost(final File storageDir)
	{
		final WMSReentrantReadWriteLock appLock = new WMSReentrantReadWriteLock();
		final IOScheduler ioScheduler = new IOScheduler();
		ioScheduler.init(1);
		vhost = (IVHost)proxy(IVHost.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getStreamTypes"))
					return streamTypes;
				if (n.equals("getMediaReaders"))
					return mediaReaders;
				if (n.equals("getMediaWriters"))
					return mediaWriters;
				if (n.equals("getApplicationLock"))
					return appLock;
				if (n.equals("getIOScheduler"))
					return ioScheduler;
				// Anything not matched above answers null, false or zero.
				return defaultValue(m);
			}
		});
		final ModuleFunctions modFunctions = new ModuleFunctions();
		final WMSProperties streamProperties = new WMSProperties();
		final IMediaStreamFileMapper fileMapper = new MediaStreamFileMapperBase();
		// The handler needs the map, but the map is built from appInstance itself. So the map is
		// filled in after construction, and getStreams answers null until then.
		final MediaStreamMap[] map = new MediaStreamMap[1];
		appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getVHost"))
					return vhost;
				if (n.equals("getStreams"))
					return map[0];
				if (n.equals("getModFunctions"))
					return modFunctions;
				if (n.equals("getStreamProperties"))
					return streamProperties;
				if (n.equals("getStreamFileMapper"))
					return fileMapper;
				if (n.equals("getStreamStoragePath"))
					return storageDir.getPath();
				if (n.equals("getContextStr"))
					return "vhost/app/inst";
				// Every play stream is returned whatever name is asked for. A copy is handed out
				// so that later additions don't change a list a caller already holds.
				if (n.equals("getPlayStreamsByName"))
					return new ArrayList<IMediaStream>(playStreams);
				return defaultValue(m);
			}
		});
		streams = new MediaStreamMap(appInstance);
		map[0] = streams;
	}

	/** a stream of this class in the instance's streams: named there, not indexed (as a stream of no client) */
	public MediaStream namedStream(MediaStream stream, int src, String name)
	{
		stream.init(streams, src, new WMSProperties());
		stream.setName(name);
		return stream;
	}

	/** a play stream of a client (as a play command makes it), played by this player (name it with setName) */
	public MediaStream playStream(MediaStream stream, IMediaStreamPlay player, Client client, int src)
	{
		stream.init(streams, src, new WMSProperties());
		stream.setClient(client);
		stream.setPlay(true);
		stream.setOpen(true);
		stream.setPlayer(player);
		// The player is given the stream only after setPlayer has tied the two together.
		player.init(stream, streams);
		stream.setIsPlaying(true);
		client.addPlayStreams(stream);
		// getPlayStreamsByName answers from this list, so a live stream reaches only the play
		// streams added here.
		playStreams.add(stream);
		return stream;
	}

	/** publishes a video frame (codec 2, key or inter frame, 8 bytes) into the stream, in two parts */
	public static void publishVideo(MediaStream stream, long tc, boolean keyFrame)
	{
		// 0x12 marks a key frame and 0x22 an inter frame, both codec 2. The frame is added in
		// pieces of 3 and 5 bytes, which together match the 8 set as its size.
		byte[] frame = new byte[] {(byte)(keyFrame ? 0x12 : 0x22), 1, 2, 3, 4, 5, 6, 7};
		stream.setVideoTC(tc, true);
		stream.setVideoSize(frame.length);
		stream.startVideoPacket();
		stream.addVideoData(frame, 0, 3);
		stream.addVideoData(frame, 3, frame.length - 3);
	}

	/** publishes an audio frame (codec 2, 4 bytes) into the stream */
	public static void publishAudio(MediaStream stream, long tc)
	{
		// 0x2f carries audio codec 2 in its high four bits; the other three bytes are filler.
		byte[] frame = new byte[] {0x2f, 9, 9, 9};
		stream.setAudioTC(tc, true);
		stream.setAudioSize(frame.length);
		stream.startAudioPacket();
		stream.addAudioData(frame, 0, frame.length);
	}

	/** a connected client */
	public Client client(int clientId)
	{
		Client client = new Client(vhost, clientId);
		client.setIsConnected(true);
		return client;
	}
}
