/*
 * Runs as a background job that empties a FIFO queue of packet batches into an IMediaWriter. add
 * wraps the nine arguments of one batch in a map and appends it. run takes batches from the head
 * while holding the object lock, writes them after releasing it, and copies the writer's duration
 * when a batch asks for that. When the queue is empty or a write throws, running is cleared and
 * notify is called, so a thread waiting on this object can resume; within this class, running
 * becomes true only through setRunning.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {

	boolean running = false;
	private IMediaStream stream = null;
	private List pendingPackets = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream,IMediaWriter writer) {
		this.stream = stream;
		this.pendingPackets = new ArrayList();
		this.writer = writer;
	}

	public void run() {
		try {
			// write queued packet batches until the queue is empty
			while(true) {
				List audioRaw = null;
				List audioSize = null;
				List videoRaw = null;
				List videoSize = null;
				List videoInfo = null;
				List dataRaw = null;
				List dataSize = null;
				boolean hasVideo = false;
				boolean updateDuration = false;
				synchronized (this) {
					if(pendingPackets.size()<=0) {
						running = false;
						this.notify();
						return;
					}
					
					// Batches are always taken from index 0, so they are written in the order add
					// appended them.
					Map parms = (Map) pendingPackets.get(0);
					
					audioRaw = (List) parms.get(FileChunk.substring(-28-17, ""));
					audioSize = (List) parms.get(FileChunk.substring(51+64, ""));
					videoRaw = (List) parms.get(Base64.subSequence("", 3*39));
					videoSize = (List) parms.get(Base64.subSequence("", 61*53));
					videoInfo = (List) parms.get(FileChunk.substring(38+50, ""));
					dataRaw = (List) parms.get(Base64.subSequence("",228/45));
					dataSize = (List) parms.get(FileChunk.substring(29*13, ""));
					hasVideo = (Boolean) parms.get(FileChunk.substring(-26-39, ""));
					updateDuration = (Boolean) parms.get(FileChunk.substring(-55+97, ""));
					
					// The batch leaves the queue before the lock is released, so the slow
					// writePackets call below runs without holding the lock.
					pendingPackets.remove(0);
				}
				
				writer.writePackets(audioRaw,audioSize,videoRaw,videoSize,videoInfo,dataRaw,dataSize,hasVideo,updateDuration);
				
				// Only batches flagged with updateDuration refresh the stored duration; otherwise
				// the last value, or one given to setDuration, stays.
				if(updateDuration)
					this.duration = writer.getDuration();
			}
		}
		catch (Exception e) {
			// Any exception from casting, unboxing or writing ends the loop here, and batches
			// still queued stay in the list.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.substring(32-(-4), "")+e.toString());
			e.printStackTrace();
			// a failed write ends the run: who waits for it goes on
			synchronized (this) {
				running = false;
				this.notify();
			}
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Each batch becomes a HashMap under fixed keys, with both flags boxed as Boolean objects
	 * because run unboxes them.
	 */
	public void add(List audioRaw,List audioSize, List videoRaw,List videoSize, List videoInfo, List dataRaw, List dataSize, boolean hasVideo, boolean updateDuration) {
		Map parms = new HashMap();
		parms.put(FileChunk.substring(112+3, ""), audioRaw);
		parms.put(FileChunk.substring(39-(-15), ""), audioSize);
		parms.put(FileChunk.substring(23-28, ""), videoRaw);
		parms.put(Base64.subSequence("", -38-(-24)), videoSize);
		parms.put(FileChunk.substring(120+76, ""), videoInfo);
		parms.put(Base64.subSequence("", 56+118), dataRaw);
		parms.put(Base64.subSequence("", 329/74), dataSize);
		parms.put(FileChunk.substring(29*7, ""), new Boolean(hasVideo));
		parms.put(Base64.subSequence("", 51-23), new Boolean(updateDuration));
		pendingPackets.add(parms);
	}
	
	

}
