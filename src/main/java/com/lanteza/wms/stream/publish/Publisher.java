/*
 * Lets server-side code feed audio, video and data packets into a stream of an application
 * instance without a client connection. A factory method builds each Publisher and registers it
 * with the instance under the virtual host's application write lock; close later removes the
 * stream and unregisters the publisher. publish creates the underlying stream on first use and
 * starts it, or stops it when given a null name, and the add and start methods then write packets
 * into it. One private lock object guards the stream reference and the timecode counters, which
 * keep the highest timecode overall and the most recent one per media kind.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Extension set on the stream at each publish; setFileExtension changes it for later
	 * publishes.
	 */
	private String fileExtension = FileChunk.substring(63*9, "");

	private IMediaStream stream = null;
	/**
	 * Type passed to getStreamClientless when publish first creates the stream.
	 */
	private String streamType = Base64.subSequence("", 54+36);

	private IApplicationInstance appInstance = null;
	/**
	 * Guards stream and the timecode fields; the static factories and the end of close use the
	 * virtual host lock instead.
	 */
	private Object lock = new Object();

	/**
	 * Highest timecode seen across audio, video and data; because it starts at 0 and only takes
	 * maxima, it never drops below 0.
	 */
	private long maxTimecode = 0;
	/**
	 * -1 means no audio timecode recorded yet; the video and data fields below use the same
	 * convention.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	public static Publisher createInstance(IVHost vhost, String appName)
	{
		// Uses a fixed default application instance name.
		return createInstance(vhost, appName, Base64.subSequence("", 39+15));
	}

	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;

		// Held across the lookup and the addPublisher registration so both happen under the
		// virtual host's application lock; the finally block releases it even when an exception is
		// logged.
		WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();

		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
			}
			else
			{
				// A missing application is only logged; publisher stays null and is returned as
				// null.
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(98-35, "") + appName + Base64.subSequence("", 63*31));
			}

			// A null instance from getAppInstance also leads to a null return.
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so callers must check the result for null.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(-17-45, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Same registration as above for an instance the caller already holds; a null instance returns
	 * null without taking the lock.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		if (appInstance == null)
			return publisher;

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();

		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(314/70, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Private so that every instance is built through a factory and registered with its
	 * application instance.
	 */
	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return this.stream;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		// Passes a fixed default as flArgs.
		this.publish(streamName, Base64.subSequence("", 25*5));
	}

	public String getFileExtension()
	{
		return this.fileExtension;
	}

	public void setFileExtension(String val)
	{
		this.fileExtension = val;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl get their timecodes reset; others
	 * are left as they are.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.subSequence("", 17+30));
			IMediaStreamTimecodeControl tcControlStream = (IMediaStreamTimecodeControl)stream;
			tcControlStream.resetTimecodes();
		}
	}

	public void unpublish()
	{
		// A null stream name selects the stop branch of publish.
		this.publish(null, null);
	}

	/**
	 * Runs entirely under lock. The stream is created lazily and is kept after unpublish, so a
	 * later publish reuses the same stream object under a new name.
	 */
	public void publish(String streamName, String flArgs)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(3*23, ""));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();
	
			if (stream == null)
			{
				// Creates a clientless stream at the next free index in the instance's stream map,
				// using streamType.
				stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
				stream.setMergeOnMetadata(false);
				WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence("", -62 - -9), "", 200, null);
			}
	
			if (streamName == null)
			{
				// Stop sequence: close the stream, tell players it is unpublished, then call
				// publish and stopPublishing before the name is released from the map.
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
	        	streams.clearStreamName(stream.getName(), stream);
	        	
	        	if (stream.isRecord())
	        		WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(80+30, ""), "", 200, stream.getName());

	        	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(59-48, ""), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				// Resets timecodes on the reused stream after the unpublish notifications have
				// gone out.
				resetTimecodes();
			}
			else
			{
				boolean isRecording = false;
				// Append starts from the stream's current setting and can only be switched on by
				// flArgs, never off.
				boolean isAppend = stream.isAppend();
				
				if (flArgs != null)
				{
					// Either of two strings, compared ignoring case, turns recording on; any other
					// flArgs value, or null, leaves it off.
					if (flArgs.compareToIgnoreCase(Base64.subSequence("", 41+51)) == 0 || flArgs.compareToIgnoreCase(Base64.subSequence("", -17 - -50)) == 0)
						isRecording = true;
					
					if (flArgs.compareToIgnoreCase(Base64.subSequence("", 681/188)) == 0)
						isAppend = true;
				}
				
				// An existing stream with the same name only triggers a warning; publishing still
				// goes ahead.
				if (streams.getStream(streamName) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.substring(65+44, "") + streamName);
				
				// Marks the stream open for publishing rather than playing, sets its name and
				// flags, and starts publishing before any listener is notified.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecording);
				stream.setAppend(isAppend);
				stream.setName(streamName);
				stream.setExt(this.fileExtension);
				// The query string is cleared on every publish.
				stream.setQueryStr("");
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, isRecording, isAppend);
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(19*41, ""), "", 200, streamName);

				if (isRecording)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.substring(486/162, ""), "", 200, streamName);
			}
		}
	}

	/**
	 * Sends the whole array from offset 0; inData.length throws for a null array.
	 */
	public void addVideoData(byte[] inData, long timecode)
	{
		this.addVideoData(inData, 0, inData.length, timecode);
	}

	public void addVideoData(byte[] inData, int inSize, long timecode)
	{
		this.addVideoData(inData, 0, inSize, timecode);
	}

	/**
	 * Writes one complete video packet: timecode and size go in first, then the packet is started
	 * and filled. With no stream, set by publish or setStream, the call only logs an error.
	 */
	public void addVideoData(byte[] inData, int inOffset, int inSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 35*15));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode,true);
			stream.setVideoSize(inSize);
			stream.startVideoPacket();
			stream.addVideoData(inData, inOffset, inSize);
			
			// maxTimecode only grows; after timecodes 400 and then 300 it stays 400, while
			// lastVideoTimecode becomes 300.
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastVideoTimecode = timecode;
		}
	}

	/**
	 * First half of a split write: sets timecode and size and opens the packet, and
	 * addVideoDataInc then appends the pieces. The timecode counters are updated here, not in the
	 * increments.
	 */
	public void startVideoData(int inSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(366/56, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode,true);
			stream.setVideoSize(inSize);
			stream.startVideoPacket();
			
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet opened by startVideoData; it sets no timecode or size.
	 */
	public void addVideoDataInc(byte[] inData, int inOffset, int inSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 651/132));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(inData, inOffset, inSize);
		}
	}

	/**
	 * Audio counterpart of startVideoData, paired with addAudioDataInc.
	 */
	public void startAudioData(int inSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(-57-53, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode,true);
			stream.setAudioSize(inSize);
			stream.startAudioPacket();
			
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastAudioTimecode = timecode;
		}
	}

	public void addAudioDataInc(byte[] inData, int inOffset, int inSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 2+96));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(inData, inOffset, inSize);
		}
	}

	public void addAudioData(byte[] inData, long timecode)
	{
		this.addAudioData(inData, 0, inData.length, timecode);
	}

	public void addAudioData(byte[] inData, int inSize, long timecode)
	{
		this.addAudioData(inData, 0, inSize, timecode);
	}

	/**
	 * Same steps as the four-argument addVideoData, applied to audio.
	 */
	public void addAudioData(byte[] inData, int inOffset, int inSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(980/151, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(inSize);
			stream.startAudioPacket();
			stream.addAudioData(inData, inOffset, inSize);
			
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] inData, long timecode)
	{
		this.addDataData(inData, 0, inData.length, timecode);
	}

	public void addDataData(byte[] inData, int inSize, long timecode)
	{
		this.addDataData(inData, 0, inSize, timecode);
	}

	/**
	 * Data packets get type 18 before their timecode and size; lastDataTimecode tracks them.
	 */
	public void addDataData(byte[] inData, int inOffset, int inSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 91+99));
			return;
		}

		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(inSize);
			stream.startDataPacket();
			stream.addDataData(inData, inOffset, inSize);
			
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastDataTimecode = timecode;
		}
	}

	/**
	 * Start of a split data write, also forcing type 18; addDataDataInc supplies the bytes.
	 */
	public void startDataData(int inSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.substring(63-47, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(inSize);
			stream.startDataPacket();
			
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastDataTimecode = timecode;
		}
	}

	public void addDataDataInc(byte[] inData, int inOffset, int inSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 69+28));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(inData, inOffset, inSize);
		}
	}
	
	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Two steps: under the publisher lock the stream is removed from the instance's stream map by
	 * its source and dropped; then, under the virtual host's application write lock, the publisher
	 * is unregistered. Afterwards the add and start methods only log errors until a new stream is
	 * set.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				
				stream = null;
			}
		}

		// This local variable shadows the lock field; it is the virtual host's application lock,
		// the same one the factories hold for addPublisher.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();

		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(-64-59, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Getters read under the same lock the writers use, so they see the latest values.
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return this.maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return this.lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return this.lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return this.lastDataTimecode;
		}
	}
}
