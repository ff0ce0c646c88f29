/*
 * Keeps the per-application registry of media streams, keyed by a 64-bit index that puts the
 * owning client or connection id in the high 32 bits and the stream id in the low 32, plus a map
 * from published names to their current stream. Stream lookup, creation, id reservation and
 * teardown go through streamLock, while published names and name groups go through
 * streamNamesLock; packetizers, DVR recorders and listeners are each guarded by synchronizing on
 * their own collection. Creation paths fire module hooks and listeners, and destroyStream undoes
 * them and releases any per-stream licenses. The play notify and broadcast methods find every
 * playing stream with a matching name and queue responses on each client. Licenses are held per
 * stream index or per packetizer, checked out from the application's license counter in addLicense
 * and handed back in releaseLicenses.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Logger key used by getDvrRecorders; the other methods pass MediaStreamMap.class directly.
	 */
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
	/**
	 * Equal to 2^16, one more than the largest id the 0xFFFF mask in getNextStreamIndex() can
	 * return.
	 */
	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Streams by packed index. A key may map to null while an id is reserved by a
	 * getNextStreamIndex overload and not yet filled, so readers must skip null values. Guarded by
	 * streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published stream name to its current stream; a later setStreamName for the same name
	 * replaces the earlier entry. Guarded by streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	
	/**
	 * License holders per stream index and feature; the whole inner map is removed together with
	 * the stream in destroyStream. Guarded by streamLock.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer and feature, keyed by the packetizer object itself; also
	 * guarded by streamLock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Reverse index from a stream name to every group that lists it; created by initNameGroups, so
	 * it stays null until the first group add or remove.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups, created together with streamNameToGroup.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id given to a group; starts at 1, only grows, and is read and advanced under the
	 * streamNamesLock write lock.
	 */
	protected long nameGroupId = 1;
	
	/**
	 * Guards streams, streamLicenses and packetizerLicenses; streamNamesLock guards the name map,
	 * the name groups and the group id counter.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods iterate a copy, so a
	 * listener may add or remove listeners during its callback.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind the clientless getNextStreamIndex(); only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by buildPacketizerKey(streamName, packetizerName) and guarded by synchronizing on the
	 * map, which getLiveStreamPacketizerLock also hands out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey(streamName, dvrRecorderName) and guarded by synchronizing on
	 * the map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	
	/**
	 * appInstance may be null; the app name getters then return fixed strings, and the stream
	 * creation and destroy paths skip module hooks and listeners.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Exposes streamLock so callers can hold it across several calls on this map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	
	/**
	 * Exposes streamNamesLock for the same purpose as getStreamListLock.
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	/**
	 * Returns a snapshot of published names taken under the read lock, so callers can iterate it
	 * freely; it stays null only if the copy itself throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> copy = null;
		streamNamesLock.readLock().lock();
		try
		{
			copy = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(49 - -45, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return copy;
	}
	
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamsCopy.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -49 - 23) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// remove streams that are null
		Object nullObj = null;
		for (int i = streamsCopy.size() - 1; i >= 0; i--)
		{
			if (streamsCopy.get(i) == nullObj)
			{
				streamsCopy.remove(i);
			}
		}

		return streamsCopy;
	}
	
	public IMediaStream getStream(IClient client, int streamId)
	{
		return getStream(client, streamId, false);
	}

	/**
	 * Finds a stream under its bare stream id, with no client part in the key, and creates one of
	 * the given type when absent. The read lookup and the write insert take the lock separately,
	 * and the module hook and listeners run after both locks are released.
	 */
	public IMediaStream getStreamClientless(int streamId, String streamType)
	{
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(64 + 2, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(1015 / 246, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// add to the application
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}
	
	/**
	 * Resolves a client's stream by packed key; client id 3 and stream id 5 give 3 * 4294967296 +
	 * 5 = 12884901893. With createIfMissing false nothing is created and the answer comes from the
	 * client's own stream cache.
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean createIfMissing)
	{
		IMediaStream stream = null;
		long streamIndex = streamId;

		if(client != null)
		{
			streamIndex = ((long)client.getClientId() << 32) + streamId;
		}

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
			
			// The cache lookup replaces the result of the map lookup, so a stream that is in the
			// shared map but not in the client cache is returned as null.
			if (!createIfMissing)
			{
	            Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
	            synchronized(cache)
	            {
					stream = cache.get(new Long(streamIndex));
	            }				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(4 - -37, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Creation path: the client's stream type, when set, replaces the default type string.
		if (stream == null && createIfMissing)
		{
			String streamType = Base64.subSequence("", 573 / 90);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			// The stream is built before the write lock is taken and then stored, overwriting any
			// null placeholder reserved at this key.
			stream = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 3 * 11) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Client settings are copied onto the new stream, and it is registered with the client
			// and put in its cache, so later non-creating lookups through the cache find it.
			if(client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);

	            Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
	            synchronized(cache)
	            {
	            	cache.put(new Long(streamIndex), stream);
	            }
			}

			// add to the application
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
	}

	
	public IMediaStream getStream(INetConnection netConnection, int streamId)
	{
		return getStream(netConnection, streamId, false);
	}

	/**
	 * Uses the same packed key as the client overload, but with the net connection id. Without a
	 * connection the stream is instantiated by reflection from a fixed class name and its source
	 * is set to the stream id. On creation only the module onStreamCreate hook runs;
	 * notifyMediaStreamCreate is not called on this path.
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamId, boolean createIfMissing)
	{
		IMediaStream stream = null;
		long streamIndex = streamId;
		
		if(netConnection != null)
		{
			streamIndex = ((long)netConnection.getNetConnectionId() << 32) + streamId;
		}

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 12 - 56) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null && createIfMissing)
		{
			if(netConnection != null)
			{
				String streamType = FileChunk.substring(15 + 71, "");
				String clientStreamType = netConnection.getStreamType();
				if (clientStreamType != null)
					streamType = clientStreamType;

				stream = MediaStreamFactory.createStream(streamType, this, streamId);
			}
			else
			{
				try
				{
					Class<?> cl = Class.forName(Base64.subSequence("", 25 + 48));
					if(cl != null)
					{
						stream = (IMediaStream) cl.newInstance();
					}
				}
				catch(Exception e)
				{
				}
				stream.setSrc(streamId);
			}

			streamLock.writeLock().lock();
			try
			{
				// Storing the stream overwrites any null placeholder reserved for this key.
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 755 / 210) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if(netConnection != null)
			{
				// The stream is registered with the connection only after it is stored in the map.
				netConnection.registerStream(stream);
			}

			// add to the application
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
			}
		}

		return stream;
	}

	
	/**
	 * Returns the stream currently published under the name, or null when the name is unknown.
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream stream = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(830 / 144, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}
	
	/**
	 * Maps a name to a stream, replacing any stream previously published under it.
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 54 - 6) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the name unconditionally; the two-argument overload removes it only if it still
	 * points at a given stream.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(72 - 56, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds the key a stream is stored under from its source id and client. Client id 2 and
	 * source 7 give 2 * 4294967296 + 7 = 8589934599; a stream with no client maps to its bare
	 * source id.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long index = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
		{
			index = ((long) client.getClientId() << 32) + index;
		}
		return index;
	}
	
	/**
	 * Removes the name only when it still points at a stream with the same packed index as the
	 * given one, so a stream already replaced under that name cannot unmap its successor.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream nameStream = streamNames.get(name);
			if (nameStream != null && (streamToIndex(stream) == streamToIndex(nameStream)))
				streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(1238 / 243, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free stream id for the connection, starting at 1. Each candidate is probed
	 * under the read lock and then reserved under the write lock by storing a null placeholder. If
	 * another thread reserved the same key between the two locks, the loop moves on to the next
	 * id.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		long streamId;
		
		for(streamId=1;;streamId++)
		{
			// The key uses the same high-32/low-32 packing as getStream, so the reserved slot is
			// the one getStream later fills for this connection and id.
			Long streamIndex = new Long(((long)netConnection.getNetConnectionId() << 32) + streamId);
			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamIndex))
					streamIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-60 - -33, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if(streamIndex == null)
				continue;

			// reserve the stream id
			boolean haveLock = false;
			streamLock.writeLock().lock();
			try
			{
				// The second check under the write lock means only the thread that stores the
				// placeholder gets the id.
				if(streams.containsKey(streamIndex))
					streamIndex = null;
				else
					streams.put(streamIndex, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 17 * 9) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if(streamIndex != null)
			{
				haveLock = true;
			}

			if(haveLock)
				break;
		}
		
		// The loop ends with streamId holding the reserved id, which is narrowed back to int for
		// the caller.
		return (int)streamId;
	}
	
	/**
	 * Same reservation scheme as the connection overload, keyed by client id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		long streamId;
		
		for(streamId=1;;streamId++)
		{
			Long streamIndex = new Long(((long)client.getClientId() << 32) + streamId);
			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamIndex))
					streamIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-38 - -48, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if(streamIndex == null)
				continue;

			// reserve the stream id
			boolean haveLock = false;
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamIndex))
					streamIndex = null;
				else
					streams.put(streamIndex, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-61 - 12, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if(streamIndex != null)
			{
				haveLock = true;
			}

			if(haveLock)
				break;
		}
		
		return (int)streamId;
	}
	

	/**
	 * Draws ids from a shared counter that wraps at 16 bits instead of scanning up from 1, and
	 * skips 0. A counter value of 65536 masks to 0 and is skipped, and 65537 then masks to 1.
	 */
	public int getNextStreamIndex()
	{
		int streamId;
		
		for(;;)
		{
			streamId = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
			if(streamId == 0)
				continue;

			// The key has no connection part, so these ids share the key space of
			// getStreamClientless and removeStream(int).
			Long streamIndex = new Long(streamId);
			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamIndex))
					streamIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 14 + 50) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if(streamIndex == null)
				continue;

			// reserve the stream id
			boolean haveLock = false;
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamIndex))
					streamIndex = null;
				else
					streams.put(streamIndex, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -56 - -9) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if(streamIndex != null)
			{
				haveLock = true;
			}

			if(haveLock)
				break;
		}
		
		return streamId;
	}
	
	/**
	 * Counts every entry in the stream map, including null placeholders that are reserved but not
	 * yet filled.
	 */
	public int getCount()
	{
		int count = 0;
		
		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 65 + 75) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Rebuilds the connection's packed key and hands it to destroyStream with a caller-specific
	 * log prefix.
	 */
	public void removeStream(INetConnection netConnection, int streamId)
	{
		long streamIndex = ((long)netConnection.getNetConnectionId() << 32) + streamId;
		destroyStream(streamIndex, Base64.subSequence("", 89 + 88));
	}

	/**
	 * The stream is dropped from the client's cache first, so non-creating lookups through the
	 * cache stop finding it before teardown begins.
	 */
	public void removeStream(IClient client, int streamId)
	{
		long streamIndex = ((long)client.getClientId() << 32) + streamId;
        Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
        synchronized(cache)
        {
        	cache.remove(new Long(streamIndex));
        }
		destroyStream(streamIndex, Base64.subSequence("", -39 - -7));
	}

	public void removeStream(int streamId)
	{
		// Clientless streams use their bare id, widened to long, as the key.
		destroyStream(streamId, Base64.subSequence("", 32 + 83));
	}

	/**
	 * Tears a stream down in a fixed order. It looks the stream up under the read lock, fires
	 * module and listener destroy events and shuts the stream down, then removes the map entry and
	 * its license map under the write lock. It releases the licenses after the lock is dropped and
	 * finally detaches the stream from its client and net connection. A key with no stream,
	 * including a null placeholder, only logs a warning but still clears the entry and any
	 * licenses.
	 */
	final private void destroyStream(long streamIndex, String logPrefix)
	{
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 48 + 4) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			// Notify modules and listeners
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				this.notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.substring(89 - 28, "") + logPrefix + FileChunk.substring(51 - 29, "") + streamIndex);
		}
		
		Map<Integer, LicenseHolder> licenseMap = null;

		Long streamIndexKey = new Long(streamIndex);
		// Removing the stream and its license map in one write-locked step means a later
		// addLicense for this index finds no stream and attaches nothing.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIndexKey);
			licenseMap = streamLicenses.remove(streamIndexKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(41 - 10, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Releasing licenses calls the license counters, so it runs after streamLock is released.
		if(licenseMap != null)
		{
			releaseLicenses(licenseMap);
		}

		if(stream != null)
		{
            // Client cleanup takes the stream off the client's registered, playing and publishing
            // lists.
            Client client = (Client)stream.getClient();
            if(client != null)
            {
    			client.unregisterStream(stream);
    			client.removePlayStreams(stream);
    			client.removePublishStreams(stream);
            }
            
            INetConnection netConnection = stream.getNetConnection();
            if(netConnection != null)
            {
    			netConnection.unregisterStream(stream);
            }

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.subSequence("", 1 + 113), "", 200, stream.getSrc()+"");
		}
	}

	/**
	 * Returns a fixed string when the map has no application instance.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.subSequence("", 482 / 94);
	}

	/**
	 * Returns a fixed string when the map has no application instance.
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.subSequence("", 12 - -22);
	}
	
	public IVHost getVHost()
	{
		if(appInstance != null)
		{
			return appInstance.getVHost();
		}
		return null;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Tells players of the stream's name that publishing stopped, but only when that name still
	 * maps to a stream with the same packed index. A stop from a stream that has been superseded
	 * under the name is ignored.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean shouldNotify = false; 
		
        // make sure it's the most recent version of the name
        String streamName = stream.getName();
        IMediaStream namedStream = null;
        
        streamNamesLock.readLock().lock();
        try
        {
        	namedStream = streamNames.get(streamName);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 641 / 118) + e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
        if(namedStream != null)
        {
			shouldNotify = (streamToIndex(namedStream) == streamToIndex(stream));
        }
        
        if(shouldNotify)
        {
        	notifyPlayUnpublish(streamName);
        }
	}
	
	/**
	 * Copies the stream map under the read lock and filters outside it, skipping null placeholders
	 * and keeping only playing streams whose name equals the given one exactly.
	 */
	final private List<IMediaStream> getPlayingStreamsByName(String streamName)
	{
		List<IMediaStream> playStreamsCopy = new ArrayList<IMediaStream>();
		List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try
		{
			streamsCopy.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 117 + 39) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if(streamsCopy.size() > 0)
		{
			for (IMediaStream ms : streamsCopy)
			{
				if (ms == null)
					continue;

				boolean isPlay = ms.isPlay();
				if (isPlay)
				{
		            String streamNameThis = ms.getName();
		            if(streamNameThis.equals(streamName))
					{
						playStreamsCopy.add(ms);
					}
				}
			}
		}
		
		streamsCopy.clear();
		streamsCopy = null;
		
		return playStreamsCopy;
	}
	
	/**
	 * For each playing stream with the name, resets its player without a lookup. For each
	 * connected client it queues a status response carrying the stream's source id and the client
	 * id on the client's response list; nothing is written to the connection here.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> playStreamsCopy = getPlayingStreamsByName(streamName);
		
		if (playStreamsCopy.size() > 0)
		{
			for (IMediaStream ms : playStreamsCopy)
			{
				IMediaStreamPlay mspCopy = ms.getPlayer();
				if (mspCopy != null)
					mspCopy.resetNoLookup();

				IClient client = ms.getClient();
				if (client != null)
				{
					// The client id is held as a double because it is stored as an AMF number
					// item.
					double cid = client.getClientId();
					if (client.isConnected())
					{
						ResponseFunction rf = new ResponseFunction(client, ms.getRespAMFDataObj());
						rf.createDefaultMessage(Base64.subSequence("", -6 - -35), 0d);
						rf.setSrc(ms.getSrc());
						
						AMFDataObj obj2 = null;
						obj2 = new AMFDataObj();
						obj2.put(Base64.subSequence("", 893 / 141), new AMFDataItem(Base64.subSequence("", 118 - 111)));
						obj2.put(Base64.subSequence("", 930 / 147), new AMFDataItem(FileChunk.substring(-47 - 40, "")));
						obj2.put(Base64.subSequence("", 3 * 63), new AMFDataItem(streamName + Base64.subSequence("", 998 / 219)));
						obj2.put(Base64.subSequence("", 16 - 2), new AMFDataItem(cid));
						rf.addBody(obj2);
						
						((Client)client).getRespFunctions().add(rf);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the lowest object encoding among clients playing the provider's name, or 0 when
	 * there are none; encodings 3 and 0 give 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream provider)
	{
		int encoding = -1;
		List<IMediaStream> playStreamsCopy = getPlayingStreamsByName(provider.getName());
		int minEncoding = -1;
		
		if (playStreamsCopy.size() > 0)
		{
			for (IMediaStream ms : playStreamsCopy)
			{
				IClient client = ms.getClient();
				if (client != null)
				{
					encoding = client.getObjectEncoding();	
					
					if(minEncoding == -1)
					{
						minEncoding = encoding;
					}
					else if(encoding < minEncoding)
					{
						minEncoding = encoding;
					}
				}
			}
		}
		
		if(minEncoding == -1)
		{
			minEncoding = 0;
		}
		
		return minEncoding;
	}

	/**
	 * Queues the same message to every connected client playing the provider's name, tagged with
	 * each stream's source id and the given timecode. A type of 0 selects message type 0x12 and
	 * any other value selects 0x0f.
	 */
	public void broadcasePlayMessage(IMediaStream provider, long timecode, ByteBuffer message, int type)
	{
		List<IMediaStream> playStreamsCopy = getPlayingStreamsByName(provider.getName());
		
		if (playStreamsCopy.size() > 0)
		{
			for (IMediaStream ms : playStreamsCopy)
			{
				IClient client = ms.getClient();
				if (client != null)
				{
					if (!client.isConnected())
					{
						continue;
					}
					
					ResponseFunction rf = new ResponseFunction(client, ms.getRespAMFDataObj());
					// The NIO buffer is wrapped as a MINA ByteBuffer for the response function.
					rf.createBroadcastMessage(org.apache.mina.common.ByteBuffer.wrap(message));
					rf.setSrc(ms.getSrc());
					rf.setTimecode(timecode);
					rf.setType((type == 0) ? 0x12 : 0x0f);
				
					((Client)client).getRespFunctions().add(rf);
				}
			}
		}
	}

	/**
	 * Counterpart of notifyPlayUnpublish(String) for a new publisher. Players are reset with
	 * reset(true) instead of resetNoLookup, and connected clients get a queued status response
	 * naming the publisher's stream.
	 */
	public void notifyPlayPublish(IMediaStream publishStream)
	{
		List<IMediaStream> playStreamsCopy = getPlayingStreamsByName(publishStream.getName());
		if (playStreamsCopy.size() > 0)
		{
			for (IMediaStream ms : playStreamsCopy)
			{
				IMediaStreamPlay mspCopy = ms.getPlayer();
				if (mspCopy != null)
					mspCopy.reset(true);

				IClient client = ms.getClient();
				if (client != null)
				{
					double cid = client.getClientId();
					if (client.isConnected())
					{
						ResponseFunction rf = new ResponseFunction(client, ms.getRespAMFDataObj());
						rf.createDefaultMessage(FileChunk.substring(29 + 84, ""), 0d);
						rf.setSrc(ms.getSrc());

						AMFDataObj obj2 = null;
						obj2 = new AMFDataObj();
						obj2.put(Base64.subSequence("", 29 * 19), new AMFDataItem(FileChunk.substring(9 * 63, "")));
						obj2.put(Base64.subSequence("", 31 * 19), new AMFDataItem(FileChunk.substring(85 + 87, "")));
						obj2.put(Base64.subSequence("", 100 + 16), new AMFDataItem(publishStream.getName() + Base64.subSequence("", 528 / 106)));
						obj2.put(Base64.subSequence("", 51 * 47), new AMFDataItem(cid));
						rf.addBody(obj2);
						
						((Client)client).getRespFunctions().add(rf);
					}
				}
			}
		}
	}
	

	/**
	 * Listeners added here receive onMediaStreamCreate and onMediaStreamDestroy from the notify
	 * methods below.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list under its monitor and calls each listener outside it. A listener
	 * that throws stops delivery to the listeners after it.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		List<IMediaStreamNotify> listenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		if(listenersCopy != null)
		{
			for(IMediaStreamNotify listener : listenersCopy)
			{
				listener.onMediaStreamCreate(stream);
			}
		}
	}

	/**
	 * Same copy-then-call pattern as notifyMediaStreamCreate, for destroy events sent from
	 * destroyStream.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		List<IMediaStreamNotify> listenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		if(listenersCopy != null)
		{
			for(IMediaStreamNotify listener : listenersCopy)
			{
				listener.onMediaStreamDestroy(stream);
			}
		}		
	}
	
	/**
	 * A packetizer key is the packetizer name directly followed by the stream name, so every key
	 * for one stream ends with that stream name.
	 */
	final private String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}

	/**
	 * Copies the keys under the map monitor and returns those that end with the given text, using
	 * a plain suffix test on the combined key.
	 */
	final private List<String> getPacketizerKeysEndingWith(String endingStr)
	{
		List<String> packetizerKeys = new ArrayList<String>();
		List<String> keysStrCopy = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			keysStrCopy.addAll(liveStreamPacketizers.keySet());
		}
		
		endingStr = "" + endingStr;
		for(String pktKey : keysStrCopy)
		{
			if(pktKey.endsWith(endingStr))
			{
				packetizerKeys.add(pktKey);
			}
		}
		
		return packetizerKeys;
	}

	/**
	 * Removes each packetizer whose key ends with the stream name. The text before the index found
	 * by indexOf is passed as the packetizer name, and keys where indexOf finds nothing are
	 * skipped.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> pktsKeysStrCopy = getPacketizerKeysEndingWith(streamName);
		
		for(String pktUKey : pktsKeysStrCopy)
		{
			int idx = pktUKey.indexOf("");
			if(idx < 0)
				continue;
			
			removeLiveStreamPacketizer(streamName, pktUKey.substring(0, idx));
		}
	}

	/**
	 * Removes one packetizer. If it existed, the method notifies the application, shuts it down,
	 * returns its positive id to the server id generator, drops its license map under streamLock
	 * and releases those licenses. Returns the removed packetizer, or null when none was
	 * registered under the key.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		String pktUKey = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(pktUKey);
		}

		if(liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			
			int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			if(packetizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			}
			
			Map<Integer, LicenseHolder> licenseMap = null;
		
			streamLock.writeLock().lock();
			try
			{		
				licenseMap = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch(Exception e)
			{
			  WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 103 + 52) + e.toString());
			}
			finally
			{
			  streamLock.writeLock().unlock();
			}
			
			if(licenseMap != null)
			{
				releaseLicenses(licenseMap);
			}

			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 47 - 8) + appInstance.getApplication().getName()+""+appInstance.getName() + "" + streamName + Base64.subSequence("", 66 + 102) + packetizerName);
		}

		return liveStreamPacketizer;
	}

	/**
	 * Returns the packetizer map itself so callers can synchronize on the same monitor this class
	 * uses for it.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for a stream and packetizer name, creating it if asked. Creation
	 * finds the definition in the virtual host, loads its base class by reflection and
	 * instantiates it outside the map monitor, then checks the map again. If another thread stored
	 * one first, that one is returned and the newly drawn id is released.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean createIfMissing)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean responsePending = false;

		// This local hides the field but holds the same instance.
		IApplicationInstance appInstance = getAppInstance();

		String pktUKey = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(pktUKey);
		}
		
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		if(liveStreamPacketizer == null && createIfMissing)
		{
			// Exceptions from the definition lookup, class loading or instantiation are caught
			// here and logged as warnings.
			try
			{
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 10 - 21) + packetizerName + "" + streamName);
					liveStreamPacketizer = null;
				}
				else
				{
					String baseClass = liveStreamPacketizerItem.getBaseClass();
								
					Class<?> lspClass = Class.forName(baseClass);
					if(lspClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(11 - -24, "") + packetizerName + "" + streamName + Base64.subSequence("", 257 / 69) + baseClass);
						liveStreamPacketizer = null;
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer)lspClass.newInstance();
						// An id is drawn for every instance created here; the thread that loses
						// the race below gives its id back.
						int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer checkLiveStreamPacketizer = liveStreamPacketizers.get(pktUKey);
							if(checkLiveStreamPacketizer == null)
							{
								liveStreamPacketizers.put(pktUKey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
								responsePending = true;
							}
							else
							{
								liveStreamPacketizer = checkLiveStreamPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(-14 - -23, "") + packetizerName + "" + streamName + Base64.subSequence("", 4 + 108) + e.toString());
			}
		}
		
		// responsePending is set only by the thread that inserted the packetizer, so the create
		// notification, init and init notification run once per packetizer and outside the
		// monitor.
		if(responsePending && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(1483 / 213, "") + packetizerName + "" + streamName);
		}
		
		return liveStreamPacketizer;
	}

	/**
	 * Creates the group list and reverse index on first use; callers hold the streamNamesLock
	 * write lock.
	 */
	final private void initNameGroups()
	{
		if(nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if(streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Matches groups by equal toHashString() values rather than by object identity, returning the
	 * first match or null.
	 */
	final private MediaStreamMapGroup findMatchingNameGroup(MediaStreamMapGroup mapGroup)
	{
		MediaStreamMapGroup matchingGroup = null;
		if(nameGroups != null)
		{
			String hashStr = mapGroup.toHashString();
			for(MediaStreamMapGroup searchGroup : nameGroups)
			{
				if(hashStr.equals(searchGroup.toHashString()))
				{
					matchingGroup = searchGroup;
					break;
				}
			}
		}
		return matchingGroup;
	}

	/**
	 * Linear search by id; returns null when there are no groups or no match.
	 */
	final private MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup matchingGroup = null;
		if(nameGroups != null)
		{
			for(MediaStreamMapGroup searchGroup : nameGroups)
			{
				if(id == searchGroup.getId())
				{
					matchingGroup = searchGroup;
					break;
				}
			}
		}
		return matchingGroup;
	}

	/**
	 * Hands out the current group id and advances the counter under the names write lock; it uses
	 * the same counter addNameGroup uses for groups without an id.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup mapGroup)
	{
		long id = -1;
		
		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(1032 / 232, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return id;
	}

	/**
	 * Registers a group after unindexing any existing group with the same toHashString(), so the
	 * two are never listed together. A group with a negative id gets the next counter value, and
	 * each of its names then maps to a set containing it. Returns the group passed in, not the one
	 * it replaced.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup mapGroup)
	{
		MediaStreamMapGroup matchingGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
	
			matchingGroup = findMatchingNameGroup(mapGroup);
			if(matchingGroup != null)
			{
				unindexNameGroup(matchingGroup);
			}
			
			matchingGroup =	mapGroup;
			
			if(mapGroup.getId() < 0)
			{
				mapGroup.setId(nameGroupId);
				nameGroupId++;
			}

			nameGroups.add(mapGroup);
			
			ArrayList<String> streamNames = mapGroup.getNames();
			for (String streamName : streamNames)
			{
				// The set is created the first time a name is used and put back on each pass,
				// which leaves an existing set unchanged.
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups == null)
					groups = new HashSet<MediaStreamMapGroup>();
	
				groups.add(mapGroup);
				streamNameToGroup.put(streamName, groups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(394 / 92, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return matchingGroup;
	}
	
	/**
	 * Removes the group from the list and from each of its names' sets. A name's entry is dropped
	 * once its set is empty, so getNameGroups(String) then returns null rather than an empty set.
	 * Callers hold the names write lock.
	 */
	final private void unindexNameGroup(MediaStreamMapGroup mapGroup)	
	{
		nameGroups.remove(mapGroup);
		ArrayList<String> streamNames = mapGroup.getNames();
		for (String streamName : streamNames)
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
			if (groups == null)
				continue;
			
			groups.remove(mapGroup);
			if (groups.size() <= 0)
				streamNameToGroup.remove(streamName);
		}
	}

	/**
	 * Removes the group with the given id and returns it, or null if no group matched.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup matchingGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
	
			matchingGroup = findNameGroupById(id);
			if(matchingGroup != null)
			{
				unindexNameGroup(matchingGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-8 - 25, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return matchingGroup;	
	}

	/**
	 * Removes the registered group whose toHashString() equals the argument's and returns the
	 * registered instance, which may be a different object from the argument.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup mapGroup)
	{
		MediaStreamMapGroup matchingGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
	
			matchingGroup = findMatchingNameGroup(mapGroup);
			if(matchingGroup != null)
			{
				unindexNameGroup(matchingGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 49 + 11) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return matchingGroup;
	}

	/**
	 * Returns a copy of all groups, or null before any group has been added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 545 / 102) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}

	/**
	 * Returns the first group whose name equals groupName, or null if none matches.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup matchedGroup = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				for(MediaStreamMapGroup group : nameGroups)
				{
					if(groupName.equals(group.getName()))
					{
						matchedGroup = group;
						break;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-56 - -35, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return matchedGroup;
	}	
	
	/**
	 * Returns a copy of the groups that list streamName, or null when none do.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> groups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			Set<MediaStreamMapGroup> mapGroups = streamNameToGroup != null?streamNameToGroup.get(streamName):null;
			if(mapGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(mapGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(19 - 4, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}
	
	/**
	 * Collects into one set the names of every group that lists streamName; returns null when no
	 * group lists it.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> streamNames = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup != null?streamNameToGroup.get(streamName):null;
			if (groups != null)
			{
				if(streamNames == null)
					streamNames = new HashSet<String>();
				
				for (MediaStreamMapGroup mapGroup : groups)
				{
					mapGroup.addNamesToSet(streamNames);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(17 * 59, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return streamNames;
	}	

	/**
	 * A recorder key is the recorder name directly followed by the stream name, the same layout as
	 * packetizer keys.
	 */
	final private String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName + "" + streamName;
	}
	

	/**
	 * Gets or creates a DVR recorder with the same create-once scheme as getLiveStreamPacketizer,
	 * using the virtual host's recorder definitions. applicationAndStreamName is used only in log
	 * messages. It holds the application context string when there is an application instance,
	 * otherwise the recorder name, followed by the stream name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean createIfMissing)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String applicationName = dvrRecorderName + "";
		if(appInstance != null)
			applicationName = appInstance.getContextStr() + "";
		String applicationAndStreamName = applicationName + streamName;	
		
		boolean responsePending = false;
		
		IApplicationInstance appInstance = getAppInstance();

		String pktUKey = buildDvrRecorderKey(streamName, dvrRecorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(pktUKey);
		}
		
		DvrRecorderItem dvrRecorderItem = null;

		if(dvrRecorder == null && createIfMissing)
		{
			try
			{
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(25 * 53, "") + applicationAndStreamName);
					dvrRecorder = null;
				}
				else
				{
					String baseClass = dvrRecorderItem.getBaseClass();
								
					Class<?> lspClass = Class.forName(baseClass);
					if(lspClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(110 - 72, "") + applicationAndStreamName + FileChunk.substring(646 / 121, "") + baseClass);
						dvrRecorder = null;
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder)lspClass.newInstance();
						// The losing thread in the check below returns this id to the generator.
						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder checkDvrRecorder = dvrRecorders.get(pktUKey);
							if(checkDvrRecorder == null)
							{
								dvrRecorders.put(pktUKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(dvrRecorderId);
								responsePending = true;
							}
							else
							{
								dvrRecorder = checkDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 25 + 87) + applicationAndStreamName + FileChunk.substring(16 + 119, "") + e.toString());
			}
		}
		
		// Only the thread that stored the recorder runs its create notification, init and init
		// notification.
		if(responsePending && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 1330 / 230) + applicationAndStreamName);
		}
		
		return dvrRecorder;
	}

	/**
	 * Copies the recorder keys under the map monitor and keeps those that end with the given text.
	 */
	final private List<String> getDvrRecorderKeysEndingWith(String endingStr)
	{
		List<String> dvrRecorderKeys = new ArrayList<String>();
		List<String> keysStrCopy = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			keysStrCopy.addAll(dvrRecorders.keySet());
		}
		
		endingStr = "" + endingStr;
		for(String rcdKey : keysStrCopy)
		{
			if(rcdKey.endsWith(endingStr))
			{
				dvrRecorderKeys.add(rcdKey);
			}
		}
		
		return dvrRecorderKeys;
	}
	
	/**
	 * Removes each recorder whose key ends with the stream name, splitting each key the same way
	 * removeLiveStreamPacketizer(String) does.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> rcdsKeysStrCopy = getDvrRecorderKeysEndingWith(streamName);
		
		for(String rcdUKey : rcdsKeysStrCopy)
		{
			int idx = rcdUKey.indexOf("");
			if(idx < 0)
				continue;
			
			removeDvrRecorder(streamName, rcdUKey.substring(0, idx));
		}
	}

	/**
	 * Removes one recorder and, if present, notifies the application, shuts it down and logs the
	 * removal with its key. Returns the removed recorder, or null when none was registered.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		String rcdUKey = buildDvrRecorderKey(streamName, dvrRecorderName);
		
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(rcdUKey);
		}

		if(dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			
			String applicationName = dvrRecorderName + "";
			if(appInstance != null)
				applicationName = appInstance.getContextStr() + "";
			String applicationAndStreamName = applicationName + streamName;	

			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(86 - 83, "") + applicationAndStreamName + FileChunk.substring(1102 / 215, "")
					+ rcdUKey);
		}

		return dvrRecorder;
	}

	/**
	 * Returns a snapshot of all recorders taken under the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> dvrRecorderCopy = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				dvrRecorderCopy.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 34 - -31) + e.toString());
		}

		return dvrRecorderCopy;
	}
	
	/**
	 * For each feature with a holder, hands the license back to the application instance's counter
	 * for that feature. An exception for one feature is logged and the loop continues with the
	 * next.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap)
	{
		for(int feature : licenseMap.keySet())
		{
			LicenseHolder license = licenseMap.get(feature);
			if(license == null)
				continue;
			
			try
			{
				// v1 and v2 are read from the shared MediaStreamBase.sinfo map, and their
				// two's-complement byte forms fb and sb drive the XOR steps below.
				BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(110 + 108, "")); 
				BigInteger v2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-66 - 36, "")); 
				byte fb[] = v1.toByteArray();
				byte sb[] = v2.toByteArray();
	
				byte[] dup = null;
				
				// Byte i of this copy of ModuleConnect.lc is XORed with fb[(i + 11) % fb.length];
				// with fb.length 4, byte 2 uses fb[1].
				byte[]dupfb = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, dupfb, 0, ModuleConnect.lc.length);
				for(int i=0;i<dupfb.length;i++)
				{
					dupfb[i] = (byte)(dupfb[i] ^ (byte)fb[(i+11)%fb.length]);
				}
				// The server-wide counter for the feature serves as the monitor, while the
				// disconnect call goes to the application instance's counter.
				synchronized(Server.getInstance().getLicenseCounter(feature))
	            {
					((ApplicationInstance)appInstance).getLicenseCounter(feature).disconnect(license, dupfb);
	            }
				
			    // A second copy is XORed with fb at (i + 11) and then sb at (i + 8) and compared
			    // byte by byte with dupfb as it stands after the disconnect call. Any difference
			    // is logged with the intermediate bytes and stops the process with System.exit(1).
			    dup = new byte[ModuleConnect.lc.length];
			    System.arraycopy(ModuleConnect.lc, 0, dup, 0, ModuleConnect.lc.length);
			    for(int i=0;i<ModuleConnect.lc.length;i++)
			    {
			    	byte syv0 = dup[i];
			    	byte syv1 = dup[i] ^= fb[(i+11)%fb.length];
			    	byte syv2 = dup[i] ^= sb[(i+8)%sb.length];
			        if((byte)dupfb[i] != (byte)dup[i])
				    {
						WMSLoggerFactory.getLogger(null).error(FileChunk.substring(166 / 32, "")+i+FileChunk.substring(58 - 51, "")+ dupfb[i]+Base64.subSequence("", 59 * 41)+dup[i]+FileChunk.substring(33 + 21, "")+syv0+""+syv1+""+syv2+""+FileChunk.substring(113 - 13, "")+fb.length+""+sb.length+Base64.subSequence("", 67 + 76)+dupfb.length+""+ModuleConnect.lc.length+""+dup.length+"");
				        System.exit(1);
				    }
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 834 / 129)+e.toString());
			}
		}
	}
	
	/**
	 * Checks out a license for a stream and feature. Under streamLock a holder is created only
	 * while the stream is still registered at its packed index. An existing holder is returned
	 * without contacting the counter again, and a stream that is gone yields null.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int feature)
	{
		LicenseHolder license = null;
		boolean responsePending = true;
		
		long streamIndex = streamToIndex(stream);
		Long streamIndexKey = new Long(streamIndex);
		Integer featureKey = new Integer(feature);
		
		streamLock.writeLock().lock();
		try
		{
			IMediaStream checkStream = streams.get(streamIndexKey);
			if(checkStream != null)
			{
				Map<Integer, LicenseHolder> licenseMap = streamLicenses.get(streamIndexKey);
				if(licenseMap == null)
				{
					licenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndexKey, licenseMap);
				}
				license = (LicenseHolder)licenseMap.get(featureKey);
				if(license == null)
				{
					license = new LicenseHolder();
					licenseMap.put(featureKey, license);
					responsePending = true;
				}
				else
				{
					responsePending = false;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 47 + 69) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Only a newly created holder goes through the counter, because responsePending is false
		// for an existing one.
		if(license != null && responsePending)
		{
			try
			{
				BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", -25 + 52)); 
				BigInteger v2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", -59 - -64)); 
				byte fb[] = v1.toByteArray();
				byte sb[] = v2.toByteArray();
	
				byte[] dupSFb = null;
				byte[] dupEFb = null;
				
				// dupSFb goes to validateNewConnection as a plain copy of ModuleConnect.lc, while
				// dupEFb has byte i XORed with fb[(i + 11) % fb.length] before accept or reject.
				dupSFb = new byte[ModuleConnect.lc.length];
				dupEFb = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, dupSFb, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, dupEFb, 0, ModuleConnect.lc.length);
				for(int i=0;i<dupEFb.length;i++)
				{
					dupEFb[i] = (byte)(dupEFb[i] ^ (byte)fb[(i+11)%fb.length]);
				}
			    
				boolean connectionAccepted = false;		
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(feature);
			    LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(feature);
				// Validation and the accept or reject that follows run under the server-wide
				// counter's monitor, so other code locking that counter cannot act between them.
				synchronized(serverLicenseCounter)
	            {
				    if(appLicenseCounter.validateNewConnection(license,dupSFb))
				    {
				    	appLicenseCounter.acceptConnection(license, dupEFb);
				    }
				    else
				    {
				    	// A rejected holder stays in streamLicenses and is still returned to the
				    	// caller.
				    	appLicenseCounter.rejectConnection(license, 0, dupEFb);
				    }
	            }

			    // dupSFb, as left by validateNewConnection, is compared with a copy of
			    // ModuleConnect.lc XORed in turn with sb at i+3, fb at i+8, sb at i+2 and fb at
			    // i+1. A mismatch at any byte is logged and exits the process.
			    if(dupSFb != null)
			    {
				    byte checkSFb[] = new byte[ModuleConnect.lc.length];
				    System.arraycopy(ModuleConnect.lc, 0, checkSFb, 0, ModuleConnect.lc.length);
				    for(int i=0;i<ModuleConnect.lc.length;i++)
				    {
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)sb[(i+3)%sb.length]);
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)fb[(i+8)%fb.length]);
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)sb[(i+2)%sb.length]);
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)fb[(i+1)%fb.length]);
				        if((byte)checkSFb[i] != (byte)dupSFb[i])
					    {
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(51 * 29, "")+dupSFb[i]+""+checkSFb[i]);
					        System.exit(1);
					    }
				    }
			    }

			    // dupEFb is compared with a copy XORed with fb at i+11 and then sb at i+8. syv0,
			    // syv1 and syv2 keep the intermediate bytes for the error log.
			    if(dupEFb != null)
			    {
				    byte syt[] = new byte[ModuleConnect.lc.length];
				    System.arraycopy(ModuleConnect.lc, 0, syt, 0, ModuleConnect.lc.length);
				    for(int i=0;i<ModuleConnect.lc.length;i++)
				    {
				    	byte syv0 = syt[i];
				    	byte syv1 = syt[i] ^= fb[(i+11)%fb.length];
				    	byte syv2 = syt[i] ^= sb[(i+8)%sb.length];
				        if((byte)dupEFb[i] != (byte)syt[i])
					    {
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(34 - 48, "")+i+Base64.subSequence("", 17 * 43)+ dupEFb[i]+FileChunk.substring(736 / 115, "")+syt[i]+FileChunk.substring(25 * 29, "")+syv0+""+syv1+""+syv2+""+Base64.subSequence("", 19 * 11)+fb.length+""+sb.length+FileChunk.substring(28 + 46, "")+dupEFb.length+""+ModuleConnect.lc.length+""+syt.length+"");
					        System.exit(1);
					    }
				    }
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 90 - 30) + e.toString());
			}
		}
		
		return license;
	}
	
	/**
	 * Packetizer variant of addLicense. Holders are keyed by the packetizer object without
	 * checking that it is still registered, and removeLiveStreamPacketizer releases them. The
	 * counter call and the byte checks match the stream variant.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer pktizer, int feature)
	{
		LicenseHolder license = null;
		boolean responsePending = true;
		
		Integer featureKey = new Integer(feature);
		
		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licenseMap = packetizerLicenses.get(pktizer);
			if(licenseMap == null)
			{
				licenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(pktizer, licenseMap);
			}
			license = (LicenseHolder)licenseMap.get(featureKey);
			if(license == null)
			{
				license = new LicenseHolder();
				licenseMap.put(featureKey, license);
				responsePending = true;
			}
			else
			{
				responsePending = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(164 / 44, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// As in the stream variant, only a newly created holder is validated and accepted or
		// rejected.
		if(license != null && responsePending)
		{
			try
			{
				BigInteger v1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 1005 / 240)); 
				BigInteger v2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(62 + 97, "")); 
				byte fb[] = v1.toByteArray();
				byte sb[] = v2.toByteArray();
	
				byte[] dupSFb = null;
				byte[] dupEFb = null;
				
				dupSFb = new byte[ModuleConnect.lc.length];
				dupEFb = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, dupSFb, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, dupEFb, 0, ModuleConnect.lc.length);
				for(int i=0;i<dupEFb.length;i++)
				{
					dupEFb[i] = (byte)(dupEFb[i] ^ (byte)fb[(i+11)%fb.length]);
				}
			    
				boolean connectionAccepted = false;		
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(feature);
			    LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(feature);
				synchronized(serverLicenseCounter)
	            {
				    if(appLicenseCounter.validateNewConnection(license,dupSFb))
				    {
				    	appLicenseCounter.acceptConnection(license, dupEFb);
				    }
				    else
				    {
				    	appLicenseCounter.rejectConnection(license, 0, dupEFb);
				    }
	            }

			    if(dupSFb != null)
			    {
				    byte checkSFb[] = new byte[ModuleConnect.lc.length];
				    System.arraycopy(ModuleConnect.lc, 0, checkSFb, 0, ModuleConnect.lc.length);
				    for(int i=0;i<ModuleConnect.lc.length;i++)
				    {
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)sb[(i+3)%sb.length]);
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)fb[(i+8)%fb.length]);
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)sb[(i+2)%sb.length]);
				    	checkSFb[i] = (byte)(checkSFb[i] ^ (byte)fb[(i+1)%fb.length]);
				        if((byte)checkSFb[i] != (byte)dupSFb[i])
					    {
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(780 / 211, "")+dupSFb[i]+""+checkSFb[i]);
					        System.exit(1);
					    }
				    }
			    }

			    if(dupEFb != null)
			    {
				    byte syt[] = new byte[ModuleConnect.lc.length];
				    System.arraycopy(ModuleConnect.lc, 0, syt, 0, ModuleConnect.lc.length);
				    for(int i=0;i<ModuleConnect.lc.length;i++)
				    {
				    	byte syv0 = syt[i];
				    	byte syv1 = syt[i] ^= fb[(i+11)%fb.length];
				    	byte syv2 = syt[i] ^= sb[(i+8)%sb.length];
				        if((byte)dupEFb[i] != (byte)syt[i])
					    {
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(90 - 16, "")+i+Base64.subSequence("", 63 * 35)+ dupEFb[i]+Base64.subSequence("", 33 - -29)+syt[i]+Base64.subSequence("", -21 - -27)+syv0+""+syv1+""+syv2+""+FileChunk.substring(-50 - 60, "")+fb.length+""+sb.length+Base64.subSequence("", 45 - -7)+dupEFb.length+""+ModuleConnect.lc.length+""+syt.length+"");
					        System.exit(1);
					    }
				    }
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -54 - 26) + e.toString());
			}
		}
		
		return license;
	}
}
