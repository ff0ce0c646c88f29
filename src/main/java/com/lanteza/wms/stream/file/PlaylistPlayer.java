/*
 * Streams a playlist of media nodes to one client, one pass at a time: each call to play(...)
 * opens the current node's reader if needed and writes a bounded run of packets to the output
 * stream. A pass that starts or seeks sends status events, metadata and a buffer-filling burst;
 * later passes pace writes by comparing elapsed wall time with the timecodes already written,
 * tightened by acknowledgment feedback carried on PlaylistTracker records. seek, pause, startPlay,
 * reset and shutdown set flags on the shared PlaylistCursor, and the next play pass acts on them.
 * advanceNode moves to the next node or ends the playlist. Cross-thread state is guarded by the
 * stream object's monitor, and bufferTime by bufferLock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Nodes to play; play(...) returns 0 when it is null or empty.
	 */
	private Playlist						playlist						= null;
	/**
	 * Reader for the node at currentIndex, created lazily and closed whenever the node changes, on
	 * reset(true) and on shutdown.
	 */
	private IMediaReader				reader							= null;
	/**
	 * Shared playback state (flags, timecodes, seek results) written by the control methods and
	 * read by play(...).
	 */
	private PlaylistCursor			cursor							= new PlaylistCursor();
	private IMediaStream				stream							= null;
	/**
	 * Index of the node being played; after the last node finishes it is clamped back to size() -
	 * 1 rather than left past the end.
	 */
	private int									currentIndex				= 0;
	/**
	 * Once true, advanceNode does nothing and play(...) skips the paced write loop until reset or
	 * a new start clears it.
	 */
	private boolean							playlistEnded				= false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; only ever grown, by ensureChunkBuffer.
	 */
	private byte[]							chunkBuffer					= null;
	/**
	 * Header reused for every direct packet write: slot 0 is the message type, slot 1 the payload
	 * length, slot 2 the timecode truncated to 32 bits.
	 */
	private int[]								rtmpHeader					= null;
	/**
	 * Guards bufferTime, which the client side sets while play(...) reads it.
	 */
	private Object							bufferLock					= null;
	/**
	 * Client buffer time last given to setBufferTime; zero or less makes a start use fixed
	 * fallback buffer times.
	 */
	private int									bufferTime					= 0;
	/**
	 * Cleared by shutdown; every locked check in play(...) then leaves the pass.
	 */
	private boolean							running							= true;
	/**
	 * Copied from the stream's player in startPlay; when false the paced loop always writes
	 * activeSeekBufferTime ahead without checking wall time.
	 */
	private boolean							throttled						= true;
	/**
	 * True once a start, seek or unpause event has been sent and its matching stop has not, so
	 * only one stop follows each start.
	 */
	private boolean							playStopPending			= false;

	/**
	 * When true, paced writes always use video filter 7 and no audio filtering.
	 */
	private boolean							skipVideoFilter			= false;
	/**
	 * Thresholds that availableBuffer must exceed before the paced loop picks video filter 3, 1 or
	 * 0, and (for maxVideoThreshold) turns on audio filtering; low, mid, high must rise for each
	 * level to be reachable.
	 */
	private int									lowVideoThreshold		= 1000;
	private int									midVideoThreshold		= 2000;
	private int									highVideoThreshold	= 3000;
	/**
	 * Defaults to highVideoThreshold once properties are read, unless its own property is set.
	 */
	private int									maxVideoThreshold		= 3000;
	/**
	 * Number of paced sends since the last reset of the send counter before any filtering may
	 * apply.
	 */
	private int									sendSeqThreshold		= 2;
	/**
	 * Configured buffer times; each start copies them into the active* fields, which are what the
	 * pacing code reads.
	 */
	private int									startBufferTime			= 2000;
	private int									seekBufferTime			= 2000;
	private int									burstBufferTime			= 1000;
	private int									activeBufferTime		= 0;
	private int									activeSeekBufferTime= 0;
	private int									activeBurstBufferTime= 0;
	/**
	 * Upper bound on how far past the current timecode a single fill or paced write may reach.
	 */
	private int									maxTimecode					= 8000;

	/**
	 * Source of PlaylistTracker sequence numbers; pre-increment makes the first sequence 1.
	 */
	private long								trackerCounter			= 0;
	/**
	 * Holds the sequence of the tracker created at the most recent start, not a timecode; -1 until
	 * the first start.
	 */
	private long								lastTrackerTC				= -1;
	/**
	 * Newest-first singly linked list of trackers, one per pass that wrote bytes; trimmed as
	 * acknowledgments arrive.
	 */
	private PlaylistTracker			trackerHead					= null;
	/**
	 * Filter chosen by the previous paced pass, kept to log changes; 7 after reset.
	 */
	private int									lastVideoFilter			= 7;
	private long								pendingBytes				= 0;
	/**
	 * Seeks and unpauses are refused while more counted trackers than this are unacknowledged;
	 * zero or less disables the check.
	 */
	private int									maxConcurrentSenders= 4;
	
	/**
	 * Set by switchName from any thread and taken with getAndSet(null) by play(...), so each
	 * request is consumed once and a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch=new AtomicReference<PlaylistSwitch>(null);
	private boolean							burstActive					= false;
	/**
	 * Checked once, on the first pass that has an open reader, to decide burstActive.
	 */
	private boolean							burstEnabled				= true;
	private boolean 						burstChecked				= true;
	
	/**
	 * Switch request passed from switchName to the next play pass; play(...) builds a node from
	 * its name and streamExt.
	 */
	class PlaylistSwitch
	{
		String name=null;
		String title=null;
		String streamExt=null;
		String group=null;
		
		double startTime=0;
		double duration=0;
		int reset=0;
		public PlaylistSwitch(String name,String title,String streamExt,String group,double startTime,double duration,int reset)
		{
			this.name=name;
			this.title=title;
			this.streamExt=streamExt;
			this.group=group;
			
			this.startTime=startTime;
			this.duration=duration;
			this.reset=reset;
		}
		@Override
		public String toString()
		{
			return Base64.subSequence("", 29 * 11) + name + FileChunk.substring(101 + 59, "");
		}
	}
	
	/**
	 * Kinds of seek stored on the cursor; play(...) dispatches on them to choose which status
	 * event the next start sends.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Reads tuning values from the stream's properties, each defaulting to its field's initial
	 * value, then applies optional seek target and video target properties to the cursor.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		rtmpHeader = new int[5];
		bufferLock = new Object();

		// Initial cursor state is written under the same monitor the control methods use.
		synchronized(this.stream)
		{
			currentIndex = 0;
			playlistEnded = false;
			cursor.setFirstStream(true);
		}

		// The logger is kept only when debug output is enabled, so the debug lines below cost
		// nothing otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(FileChunk.substring(783 / 198, ""), null);
			String videoTarget = props.getPropertyStr(FileChunk.substring(49 * 27, ""), null);

			skipVideoFilter = props.getPropertyBoolean(FileChunk.substring(53 + 8, ""), skipVideoFilter);
			lowVideoThreshold = props.getPropertyInt(FileChunk.substring(-25 - -64, ""), lowVideoThreshold);
			midVideoThreshold = props.getPropertyInt(Base64.subSequence("", -8 - -60), midVideoThreshold);
			highVideoThreshold = props.getPropertyInt(Base64.subSequence("", 831 / 253), highVideoThreshold);
			maxVideoThreshold = highVideoThreshold;
			// Order matters: maxVideoThreshold first takes the high threshold so that its own
			// property overrides it only when present.
			maxVideoThreshold = props.getPropertyInt(Base64.subSequence("", 96 + 68), maxVideoThreshold);
			sendSeqThreshold = props.getPropertyInt(Base64.subSequence("", 455 / 148), sendSeqThreshold);
			maxConcurrentSenders = props.getPropertyInt(Base64.subSequence("", 1040 / 215), maxConcurrentSenders);
			startBufferTime = props.getPropertyInt(Base64.subSequence("", 51 * 49), startBufferTime);
			seekBufferTime = props.getPropertyInt(FileChunk.substring(968 / 216, ""), seekBufferTime);
			burstBufferTime = props.getPropertyInt(Base64.subSequence("", 435 / 116), burstBufferTime);
			maxTimecode = props.getPropertyInt(Base64.subSequence("", 7 * 17), maxTimecode);
			burstEnabled = props.getPropertyBoolean(FileChunk.substring(87 - 12, ""), burstEnabled);
				
			// Active values start equal to the configured ones and are reset to them at every
			// start in play(...).
			activeBufferTime = startBufferTime;
			activeSeekBufferTime = seekBufferTime;
			activeBurstBufferTime = burstBufferTime;
			if (logger != null)
			{
				logger.debug(Base64.subSequence("", 7 * 11) + skipVideoFilter);
				logger.debug(Base64.subSequence("", 13 * 39) + lowVideoThreshold);
				logger.debug(FileChunk.substring(11 * 19, "") + midVideoThreshold);
				logger.debug(Base64.subSequence("", 55 - 15) + highVideoThreshold);
				logger.debug(Base64.subSequence("", 49 - 24) + maxVideoThreshold);
				logger.debug(FileChunk.substring(51 * 7, "") + sendSeqThreshold);
				logger.debug(Base64.subSequence("", 835 / 133) + maxConcurrentSenders);
				logger.debug(FileChunk.substring(37 - -48, "") + startBufferTime);
				logger.debug(Base64.subSequence("", 1578 / 234) + seekBufferTime);
				logger.debug(FileChunk.substring(6 - -3, "") + burstBufferTime);
				logger.debug(Base64.subSequence("", 29 * 25) + maxTimecode);
			}

			// Each accepted value sets a matching pair of seek target and video target; an unknown
			// value is logged as an error and the cursor keeps its defaults.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.substring(958 / 195, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.substring(712 / 204, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.substring(11 * 37, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.substring(45 + 102, "") + seekTarget);

				if (logger != null)
					logger.debug(FileChunk.substring(19 * 51, "") + seekTarget);
			}
			// Runs after the seek target block, so a recognised value here replaces the video
			// target just chosen there.
			if (videoTarget != null)
			{
				if (videoTarget.equalsIgnoreCase(FileChunk.substring(10 + 27, "")))
					cursor.setSeekVideoTarget(3);
				else if (videoTarget.equalsIgnoreCase(Base64.subSequence("", 12 + 26)))
					cursor.setSeekVideoTarget(1);
				else if (videoTarget.equalsIgnoreCase(Base64.subSequence("", 90 - 54)))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence("", 25 * 33) + videoTarget);

				if (logger != null)
				{
					logger.debug(FileChunk.substring(50 + 115, "") + videoTarget);
				}
			}
		}
	}
	
	/**
	 * True only when the stream has a client and client.testFlashVersion, called with an empty
	 * array, returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client=stream.getClient();
		if (client!=null)
		{
			int fvString[]={};
			int v=client.testFlashVersion(fvString);
			if (v>=0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes the stream's burst start bytes only while burstActive; a failed write is dropped so
	 * the pass continues.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (burstActive == true)
		{
			// start a burst buffer
			byte[] bytes=stream.getBurstStartStop(true);
			try
			{
				out.write(bytes);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart, writing the stop bytes under the same condition and with the
	 * same error handling.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (burstActive == true)
		{
			// end a burst buffer
			byte[] bytes=stream.getBurstStartStop(false);
			try
			{
				out.write(bytes);
			}
			catch(Exception e)
			{
			}
		}
	}

	
	/**
	 * Queues the switch; nothing changes until the next play pass runs.
	 */
	public void switchName(String name,String title,String streamExt,String group,double startTime,double duration,int reset)
	{
		pendingSwitch.set(new PlaylistSwitch(name,title,streamExt,group,startTime,duration,reset));
	}

	/**
	 * Stores the node as a global log value for the logger.info call that follows; each caller
	 * removes it again with clearLogNode.
	 */
	private final void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(63 * 17, ""), node);
	}

	/**
	 * Falls back to the playlist node at currentIndex when no node has been stored.
	 */
	private final PlaylistNode getLogNode()
	{
		// prefer the node stored in the log values, else the current playlist node
		PlaylistNode node = null;
		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", -49 - -46));
		if (node == null)
			node = playlist.get(currentIndex);
		return node;
	}

	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 43 - 28));
	}

	/**
	 * Grows the buffer only when it is missing or shorter than chunkSize; a larger buffer is kept,
	 * so 4096 bytes stays for a request of 128.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean regen = false;
		if (chunkBuffer == null)
			regen = true;
		else if (chunkBuffer.length < chunkSize)
			regen = true;

		if (regen)
			chunkBuffer = new byte[chunkSize];
	}

	/**
	 * Marks the cursor interrupted and clears running under the stream monitor, so a pass in
	 * progress leaves at its next check; the reader is closed and dropped.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	/**
	 * With force, rewinds to the first node, closes the reader and drops the tracker list and
	 * start sequence so acknowledgments from before the reset cannot steer pacing; without force
	 * only the ended flag is cleared.
	 */
	public void reset(boolean force)
	{
		synchronized(stream)
		{
			if (force)
			{
				currentIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			playlistEnded = false;
		}
	}

	/**
	 * Asks the next play pass to run its start path and fill the client buffer.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Writes reader metadata at the given timecode and returns the bytes written; with no reader,
	 * or no metadata, it writes nothing and returns 0.
	 */
	public int sendMetadata(OutputStream outputStream, long[] values, AMFObj amfReader, long timecode)
	{
		int writeCount = 0;
		if (reader == null)
			return writeCount;
		List<ByteBuffer> metaData = reader.getMetadata();
		if (metaData != null)
		{
			// Chunk size comes from the write control, which play(...) refreshes from the client
			// at the start of every pass.
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);
			Iterator<ByteBuffer> iter = metaData.iterator();
			int packetSize = 0;
			AMFDataObj seekMsgObj = null;
			// A single data message of type 18 carrying one AMF object is written before the
			// reader's metadata buffers; its bytes count in the return value but not in values.
			ResponseFunction amfSetDataFrame = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			amfSetDataFrame.createSeekMessage(Base64.subSequence("", -41 + 106));
			amfSetDataFrame.setSrc(stream.getSrc());
			amfSetDataFrame.setType(18);
			amfSetDataFrame.setTimecode(timecode);
			seekMsgObj = new AMFDataObj();
			seekMsgObj.put(FileChunk.substring(1253 / 203, ""), new AMFDataItem(FileChunk.substring(352 / 115, "")));
			amfSetDataFrame.addBody(seekMsgObj);
			writeCount += amfSetDataFrame.write(outputStream, true, chunkSize);
			// Each metadata buffer goes out as its own type 18 packet; values[4] gains its bytes
			// and values[5] counts one packet each.
			while(iter.hasNext())
			{
				ByteBuffer metaDataBuffer = (ByteBuffer) iter.next();
				byte[] buf = metaDataBuffer.array();
				rtmpHeader[0] = 18;
				rtmpHeader[1] = buf.length;
				// Only the low 32 bits of the timecode fit the header: 0x100000005 is sent as 5.
				rtmpHeader[2] = (int) (timecode & 0xffffffffL);
				packetSize = StreamUtils.directOutput(buf, rtmpHeader, true, stream.getSrc(), outputStream, amfReader, chunkBuffer, chunkSize);
				writeCount += packetSize;
				values[4] += packetSize;
				values[5] += 1;
			}
		}
		return writeCount;
	}

	/**
	 * Ends the current node with its closing audio packet and status, moving to the next node or
	 * ending the playlist.
	 */
	private final int finishNode(OutputStream outputStream, PlaylistNode node)
	{
		return advanceNode(outputStream, node, true);
	}

	/**
	 * Returns the bytes written while closing out node; does nothing once playlistEnded is set.
	 */
	private final int advanceNode(OutputStream outputStream, PlaylistNode node, boolean sendAudioEOS)
	{
		String nodeName = node.getName();
		long timecode = 0;
		int writeCount = 0;
		int packetSize = 0;
		int chunkSize = 0;
		if (!playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// The stop log event is sent once per start, guarded by the stream's flag, before the
			// index moves.
			if (sendAudioEOS)
			{
				// send final status and stop events
				if (stream.isSendPlayStopLogEvent())
				{
					putLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", -52 + 108), "", 200, nodeName);
					clearLogNode();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				// send final audio chunk
				chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);

				// Moving past the last node ends the playlist: for example, with three nodes,
				// index 2 becomes 3, so the end branch runs and the index is set back to 2.
				currentIndex++;
				if (currentIndex >= playlist.size())
				{
					// Timecodes sent to the client are playlist-wide: cursor lastTC 4000 with
					// start offset 10000 gives 14000.
					timecode = cursor.getLastTC() + cursor.getStartTCOffset();
					boolean sendPlayStop = playStopPending;
					playStopPending = false;
					if (logger != null)
						logger.debug(FileChunk.substring(57 * 13, "") + cursor.getLastTC() + Base64.subSequence("", -17 - -12) + timecode);

					// Type 8 header with zero length is the final audio chunk, written directly at
					// the absolute end timecode.
					rtmpHeader[0] = 8;
					rtmpHeader[1] = 0;
					rtmpHeader[2] = (int) (timecode & 0xffffffffL);
					packetSize = StreamUtils.directOutput(null, rtmpHeader, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					writeCount += packetSize;

					// Completion status 2 and the stop event go out only if a start was announced
					// and not yet stopped.
					if (sendPlayStop)
					{
						// send play status complete
						packetSize = stream.sendPlayStatus(outputStream, timecode, 2, 0, 0);
						writeCount += packetSize;
						if (logger != null)
							logger.debug(FileChunk.substring(17 * 17, "") + cursor.getLastTC() + Base64.subSequence("", 389 / 68) + timecode);

						// send play stop event
						packetSize = stream.sendPlayStop(outputStream, timecode, nodeName);
						writeCount += packetSize;
					}
					currentIndex = playlist.size() - 1;
					playlistEnded = true;
				}
				else
				{
					// Not the last node: the next node will send its own start, so any pending
					// stop is dropped here.
					timecode = cursor.getLastTC() + cursor.getStartTCOffset();
					playStopPending = false;
					if (logger != null)
						logger.debug(Base64.subSequence("", 1059 / 193) + cursor.getLastTC() + Base64.subSequence("", 35 - -14) + timecode);

					// send final audio chunk to finish previous node/stream playing
					rtmpHeader[0] = 8;
					rtmpHeader[1] = 0;
					rtmpHeader[2] = (int) (timecode & 0xffffffffL);
					packetSize = StreamUtils.directOutput(null, rtmpHeader, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					writeCount += packetSize;

					// send play status complete
					packetSize = stream.sendPlayStatus(outputStream, timecode, 1, 0, 0);
					writeCount += packetSize;

					// Closing the reader makes the next play pass open the node at the new
					// currentIndex, and the cursor flags make it run the start path.
					if (reader != null)
						reader.close();
					reader = null;

					// force reload of the next node
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Path without the closing audio: only a pending stop is sent, and the cursor is
				// reset.
				timecode = cursor.getLastTC() + cursor.getStartTCOffset();

				boolean sendPlayStop = playStopPending;
				playStopPending = false;

				if (sendPlayStop)
				{
					// send play stop event
					if (logger != null)
						logger.debug(Base64.subSequence("", 1102 / 194) + cursor.getLastTC() + FileChunk.substring(57 - 60, "") + timecode);
					packetSize = stream.sendPlayStop(outputStream, timecode, nodeName);
					writeCount += packetSize;
				}
				cursor.reset();
			}
		}
		return writeCount;
	}

	/**
	 * Initialises a reader without opening it; callers open it themselves so they can catch the
	 * failure and report a missing stream.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node,false);
	}
	
	/**
	 * The reader type is picked by the lowercased extension; returns null when no reader is
	 * registered for it, and opens the file only when open is true.
	 */
	private final IMediaReader createReader(PlaylistNode node,boolean open)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance=stream.getStreams().getAppInstance();
			
			String streamStorageDir = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), streamStorageDir, node.getName());
			if (open)
				reader.open(streamStorageDir, node.getName());
		}
		
		return reader;
	}

	/**
	 * Works out the node's start and stop timecodes once, caches them on the node, and returns
	 * stop minus start, never below zero.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		// A local reader, opened and closed for each lookup, so the player's own reader and its
		// position are left untouched.
		IMediaReader reader = null;
		if (!node.isStartTCValid())
		{
			long startTC = 0;

			// A start offset is snapped by a mode 1 seek; a node with no start offset starts at 0.
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
					reader = createReader(node,true);
				PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				if (seekResult != null)
				{
					startTC = seekResult.getResultTimecode();
				}
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			// With a play length, the stop is start plus length snapped by a mode 4 seek, for
			// example start 5000 and length 10000 seek to 15000; without one, the file's full
			// duration is used.
			if (node.getPlayLen() > 0)
			{
				stopTC = 0;
				if (node.getPlayStart() > 0)
				{
					stopTC = Math.round(node.getPlayStart());
				}
				stopTC = stopTC + Math.round(node.getPlayLen());

				if (reader == null)
					reader = createReader(node,true);

				PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
				if (seekResult != null)
				{
					stopTC = seekResult.getResultTimecode();
				}
				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				// we'll use the duration as the stop time
				stream.getStreams().getAppInstance().getStreamStoragePath();
				if (reader == null)
					reader = createReader(node, true);
				stopTC = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(stopTC);
		}

		// For example, a start of 4800 and a stop of 15200 give 10400.
		long stopTC = node.getStopTC() - node.getStartTC();
		if (stopTC < 0)
			stopTC = 0;

		return stopTC;
	}

	/**
	 * Returns the value that turns a node-local timecode at endIndex into playlist-wide time: the
	 * summed durations of the earlier nodes minus this node's start timecode; durations are read
	 * from this player's playlist.
	 */
	public long getNodeOffset(Playlist playlist, int endIndex)
	{
		long offset = 0L;
		for (int i = 0; i < endIndex; i++)
		{
			offset += getNodeDuration(this.playlist.get(i));
		}

		// Example: earlier durations 10000 and 20000 and a start timecode of 4000 give 26000, so
		// the node's first timecode 4000 maps to 30000.
		offset = (offset - this.playlist.get(endIndex).getStartTC());
		return offset;
	}

	/**
	 * Record of one pass's output, attached to the client's pending write tracker so that, once
	 * those bytes are acknowledged, the write listener can return it as the newest acknowledged
	 * record.
	 */
	class PlaylistTracker
	{
		long						bytesWritten	= 0;
		long						firstTC				= -1;
		long						lastTC				= -1;
		long						sequence			= 0;
		boolean					counted				= false;
		int							bufferTime		= 0;
		PlaylistTracker	next					= null;

		public PlaylistTracker()
		{
			// Sequences strictly increase in creation order, which the list walks rely on to tell
			// older from newer.
			sequence = ++trackerCounter;
		}
	}

	/**
	 * The counted flag only applies to a newly created tracker; an existing one keeps its own.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}

		return tracker;
	}
	
	/**
	 * Counts counted trackers, created at starts, that are newer than or equal to the newest
	 * acknowledged tracker, excluding the list head; an exception is logged and the count reached
	 * so far is returned.
	 */
	private final int countCountedTrackers(IMediaStream stream)
	{
		int countedTrackerCount = 0;
		try
		{
			// With no acknowledged tracker the sequence stays -1 and every counted tracker after
			// the head is included.
			long sequence = -1;

			if (stream != null)
			{
				String src = FileChunk.substring(16 + 25, "") + stream.getSrc();

				Client client = (Client) stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker originTracker = (PlaylistTracker) lastTracker.getInfo(src);
							if (originTracker != null)
								sequence = originTracker.sequence;
						}
					}
				}
			}

			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.next;
				// The list is newest first, so the walk stops at the first tracker older than the
				// acknowledged one.
				while(tracker != null && tracker.sequence >= sequence)
				{
					if (tracker.counted)
						countedTrackerCount++;
					tracker = tracker.next;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence("", 1264 / 190) + e.toString());
		}

		return countedTrackerCount;
	}

	/**
	 * One playback pass for the current node; returns the bytes written and, when any were
	 * written, records them as a new tracker at the head of the list.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int writeCount = 0;
		// Nothing is played, and no tracker recorded, for a null or empty playlist.
		if (playlist == null)
			return writeCount;
		if (playlist.size() <= 0)
			return writeCount;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running)
				return writeCount;
			// enterReader is paired with leaveReader after the labeled block; every exit from that
			// block goes through it, and the only earlier returns come before enterReader.
			this.cursor.enterReader();
		}

		Client client = (Client) stream.getClient();
		// Chunk size is refreshed from the client each pass, so a change on the client takes
		// effect at the next pass.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// These values feed only the debug summary at the end; -1 means the pass did not reach the
		// code that sets them.
		int videoFilter = -1;
		long bufferTimeVideoAdjustment = -1;
		long bufferTimeAdjustment = -1;
		long sendSeqReset = -1;
		PlaylistTracker pendingTracker = null;
		PlaylistReaderWriteResults writeResults = null;

		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this stream's tracker is stored on the write listener and read back from
		// acknowledged trackers.
		String src = Base64.subSequence("", 47 * 61) + stream.getSrc();

		// get the playlist node
		PlaylistNode node = playlist.get(currentIndex);
		// Every break out of this block skips the rest of the pass but still reaches the cleanup
		// and tracker recording below.
		playBlock:
		{
			if (node != null)
			{
				if (reader == null)
					reader = openReader(node);
				if (reader != null)
				{
					// open media node
					if (!reader.isOpen())
					{
						// Opening happens under the stream monitor; a fresh open resets the cursor
						// and requests the start path.
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							cursor.reset();
							String path = this.stream.getStreams().getAppInstance().getStreamStoragePath();
							try
							{
								reader.open(path, node.getName());
								cursor.setStartPlaying(true);
								// Stream-not-found is sent at most once per node, tracked by the
								// node's own flag.
								if (!reader.isOpen() && !node.isSentStreamNotFound())
								{
									writeCount += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.substring(1340 / 199, "") + path + "" + node.getName() + Base64.subSequence("", 56 - 42) + e.toString());
								e.printStackTrace();

							}
							// A node that cannot be opened is finished like one played to the end,
							// so playback moves on to the next node.
							if (!reader.isOpen())
							{
								writeCount += finishNode(outputStream, node);
								break playBlock;
							}
						}
					}

					// load the write parameters
					PlaylistWriteControl writeControl = cursor.getWriteControl();
					// Write limits and filters are rebuilt on every pass.
					writeControl.reset();

					writeResults = cursor.getWriteResults();

					FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
					boolean inFastPlay = (fastPlaySettings != null);
					// resetEnhanced is true when the node's play reset value exceeds 1; it is
					// passed through to every reader write.
					boolean resetEnhanced = node.getPlayReset() > 1;
					boolean isRtmpPlayer = (this.stream.getClient().getProtocol() == 1);

					// check if burst is possible
					if (burstChecked == true)
					{
						// Burst capability is evaluated only on the first checked pass, and only
						// if bursts are enabled by property.
						if (burstEnabled == true)
							burstActive = isBurstCapable(this.stream);

						burstChecked = false;
					}

					// Seamless switch: the old reader plays up to a video keyframe in the new
					// file, then the new reader takes over from that keyframe.
					PlaylistSwitch pswitch=pendingSwitch.getAndSet(null);
					if (pswitch!=null)
					{
						// start seamless switch
						System.out.println(Base64.subSequence("", 1075 / 184)+pswitch.toString());
						
						// create a reader for the new stream
						IMediaReader switchReader=null;
						// A temporary node describes the new file only for creating and opening
						// its reader.
						PlaylistNode pnode=new PlaylistNode();
						pnode.setName(pswitch.name);
						pnode.setStreamExt(pswitch.streamExt);
						switchReader=createReader(pnode, true);
						if (switchReader!=null)
						{
							long timecode=this.cursor.getLastTC();
							long vtimecode=this.cursor.getLastVideoTC();
							// find new stream keyframe
							boolean skipSeek=false;
							// Nothing has played yet, so the new reader simply replaces the old
							// one and the node takes the new name and extension.
							if (timecode<=0)
							{
								System.out.println(FileChunk.substring(292 / 88, ""));
								skipSeek=true;
								// swap current reader with the new one
								node.setName(pswitch.name);
								node.setStreamExt(pswitch.streamExt);
								if (reader!=null)
									reader.close();
								reader=switchReader;
								switchReader=null;
							}
							if (skipSeek==false)
							{
								// Audio has played but no video timecode exists, so the switch is
								// dropped and the new reader closed below.
								if (timecode>0 && vtimecode<=0)
									skipSeek = true;
								if (skipSeek==false)
								{
									if (logger != null)
										logger.debug(Base64.subSequence("", 33 * 5) + vtimecode);
									// Mode 2 seek looks for the keyframe near the last video
									// timecode sent; if no video position comes back, no switch
									// happens.
									PlaylistSeekResult seekResult = switchReader.seek(vtimecode, 2);
									if (seekResult != null)
									{
										IMediaReaderStreamPosition seekStreamPos = seekResult.getVideoStreamPos();
										if (seekStreamPos!=null)
										{
											long resultVideoTime = seekResult.getResultVideoTimecode();
											if (logger != null)
												logger.debug(Base64.subSequence("", 702 / 124)+ vtimecode+""+resultVideoTime);
											// The old reader is limited to the keyframe time so
											// the two files meet there without a gap or overlap.
											writeControl.setMaxTC(resultVideoTime);
											// write the old stream up to the keyframe
											writeCount += (int) reader.writePackets(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, counters, fastPlaySettings, resetEnhanced);
											cursor.incSendSeqCount();

											if (writeControl.getVideoFilter() != 7)
												cursor.setWaitForKeyFrame(true);
											if (cursor.isDelayedFillBuffer())
												cursor.setDelayedFillBuffer(false);

											if (logger != null)
												logger.debug(Base64.subSequence("", 57 * 49));
											//swap readers
											node.setName(pswitch.name);
											node.setStreamExt(pswitch.streamExt);
											
											// The node keeps the new name and extension so later
											// reopens, events and logs refer to the new file.
											if (reader!=null) reader.close();
											reader=switchReader;
											switchReader=null;
											// position the new reader at the keyframe location
											reader.setStreamPosition(seekStreamPos);
											// send a VODPlaySwitch event so the client knows to swap players internally
											this.stream.sendVODPlaySwitch(outputStream, pswitch.name, resultVideoTime);
											// reset serialization
											this.cursor.resetSampleDesc();
										}
									}
								}
							}
						}
						// The new reader is still set here only when it was not adopted, so it is
						// closed to avoid leaving it open.
						if (switchReader!=null)
						{
							switchReader.close();
						}
					}
					
					boolean filled = false;
					boolean doFillBuffer = false;
					boolean isZeroLength = false;
					IMediaReaderStreamPosition lastPlayStreamPos = null;
					
					// Start path, taken after a fresh open, a start, a seek, an unpause or a move
					// to the next node.
					if (cursor.isStartPlaying())
					{
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;
							cursor.setFastPlaySettings(fastPlaySettings);
							// A reset playlist announces its replay before the start event.
							if (cursor.isPlaylistReset())
							{
								// send Repeat: play event
								writeCount += this.stream.sendPlayReset(outputStream, node.getName());
								cursor.setPlaylistReset(false);
							}

							long timecode = 0;
							long startTime = 0;
							// Seek type comes from seekInternal or startPlay and decides which
							// status event goes out.
							int seekType = cursor.getSeekType();
							switch (seekType)
							{
							case PlaylistPlayer.SEEKTYPE_NONE:
							{
								// A fresh start seeks to the node's start offset, and also seeks
								// when the node's duration is 0; otherwise it starts from timecode
								// 0.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									timecode = Math.round(node.getPlayStart());
									long t1 = System.currentTimeMillis();
									PlaylistSeekResult seekResult = reader.seek(timecode, 1);
									long t2 = System.currentTimeMillis();
									// When the seek finds nothing, playback starts from the
									// beginning of the file at timecode 0.
									if (seekResult == null)
									{
										timecode = 0;
										reader.rewind();
									}
									else
									{
										// The seek target chooses between the result's video
										// position and general position; lastPlayStreamPos, when
										// valid, is where the fill writes a generated keyframe.
										switch (cursor.getSeekTarget())
										{
										case 1:

											IMediaReaderStreamPosition seekStreamPos = seekResult.getVideoStreamPos();
											boolean seekStreamPosValid = false;
											if (seekStreamPos != null)
											{
												seekStreamPosValid = seekStreamPos.isValid();
											}
											if (seekStreamPosValid)
											{
												timecode = seekResult.getResultVideoTimecode();
												reader.setStreamPosition(seekResult.getVideoStreamPos());
											}
											else
											{
												timecode = seekResult.getResultTimecode();
												reader.setStreamPosition(seekResult.getStreamPos());
											}

											lastPlayStreamPos = null;
											// For seek target 1 the keyframe position is kept only
											// for nodes with a play length of 0.
											if (node.getPlayLen() == 0)
												lastPlayStreamPos = seekStreamPos;
											break;

										case 3:

											timecode = seekResult.getResultTimecode();
											lastPlayStreamPos = seekResult.getVideoStreamPos();
											reader.setStreamPosition(seekResult.getStreamPos());
											break;

										case 4:

											timecode = seekResult.getResultTimecode();
											lastPlayStreamPos = seekResult.getVideoStreamPos();
											reader.setStreamPosition(seekResult.getStreamPos());
											break;
										}
									}
									if (logger != null)
										logger.debug(Base64.subSequence("", 6 - -31) + (t2 - t1) + Base64.subSequence("", -19 - 44) + timecode);

									cursor.setSeekReqLocation(timecode);
									cursor.setSeekResLocation(timecode);
								}
								else
								{
									timecode = 0;
								}
								// Keeps the absolute start from going negative: with an offset of
								// -2000 and timecode 500, timecode becomes 2000.
								if (timecode + cursor.getStartTCOffset() < 0)
									timecode = -cursor.getStartTCOffset();

								// asking for fill buffer
								cursor.setFillBuffer(true);
								// check duration/length
								node.setStartTC(timecode);
								// An end timecode of -1 means play to the end of the file.
								cursor.setEndTC(-1);
								// With a play length, the end is snapped by a mode 4 seek and
								// stored both as the cursor's write limit and as the node's stop.
								if (node.getPlayLen() > 0)
								{
									long stopTC = 0;
									if (node.getPlayStart() > 0)
									{
										stopTC = Math.round(node.getPlayStart());
									}
									stopTC = stopTC + Math.round(node.getPlayLen());

									PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
									if (seekResult != null)
									{
										stopTC = seekResult.getResultTimecode();
									}
									cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else
								{
									// A play length of 0 marks the node zero length, which later
									// sends no media beyond the first packets and ends the
									// playlist.
									if (node.getPlayLen() == 0)
										isZeroLength = true; 
								}
								// The next audio, video and broadcast packets will carry absolute
								// timecodes on the new timeline.
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
								// set start timecode offset
								cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
								// The offset was recomputed just above, after the node's start
								// timecode changed, so startTime equals the durations of earlier
								// nodes plus timecode minus start.
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(timecode);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								// stop the last stream (if seamlessly branching to a different file)
								if (playStopPending)
								{
									// A start already announced for the previous node is stopped
									// first, with timecode -1, and its stop is logged.
									PlaylistNode lastNode = cursor.getNode();
									if (lastNode != null)
									{
										writeCount += this.stream.sendPlayStop(outputStream, -1, lastNode.getName());

										putLogNode(lastNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(739 / 136, ""), "", 200, lastNode.getName());
										clearLogNode();

										stream.notifyActionStop();
									}
									playStopPending = false;
								}

								// Example: earlier nodes lasting 30000 and a node starting at 4000
								// give an offset of 26000, so a start at timecode 4000 is
								// announced as 30000.
								startTime = timecode + cursor.getStartTCOffset();
								writeCount += this.stream.sendPlayStart(outputStream, node.getName(), !cursor.isFirstStream(), startTime, cursor.getSeekTypes());
								// The matching stop is due when this node finishes or another
								// start replaces it.
								playStopPending = true;
							}
							break;

							case PlaylistPlayer.SEEKTYPE_SEEK:
							{
								// Seek and unpause use the location seekInternal resolved;
								// negative values are raised to 0 and then clamped so the absolute
								// time is not negative.
								timecode = cursor.getSeekResLocation();
								lastPlayStreamPos = cursor.getSeekVideoStreamPos();
								if (timecode < 0)
									timecode = 0;
								if (timecode + cursor.getStartTCOffset() < 0)
									timecode = -cursor.getStartTCOffset();

								startTime = timecode + cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(timecode);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								writeCount += this.stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), startTime, node.getName(), cursor.getSeekTypes());
								playStopPending = true;
							}
							break;
							case PlaylistPlayer.SEEKTYPE_UNPAUSE:
							{
								timecode = cursor.getSeekResLocation();
								lastPlayStreamPos = cursor.getSeekVideoStreamPos();
								if (timecode < 0)
									timecode = 0;
								if (timecode + cursor.getStartTCOffset() < 0)
									timecode = -cursor.getStartTCOffset();

								startTime = timecode + cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(timecode);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								writeCount += this.stream.sendUnpauseNotify(outputStream, startTime, node.getName(), cursor.getSeekTypes());
								playStopPending = true;
							}
							break;
							}

							// Action and log start events fire only for a plain start, not for a
							// start reached only through seeks or unpauses.
							List seekTypes = cursor.getSeekTypes();
							if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
							{
								// stream start event
								stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								stream.setSendPlayStopLogEvent(true);

								WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(113 - 16, ""), new Long(timecode));
								putLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 1731 / 251), "", 200, node.getName());
								clearLogNode();
							}

							// A disconnected client ends the pass before any media is written.
							if (!client.isConnected()) // we're out of here
								break playBlock;

							// Active buffer times are restored each start; a client that has not
							// set a buffer time gets 1000, 1000 and 500 instead.
							activeBufferTime = startBufferTime;
							activeSeekBufferTime = seekBufferTime;
							activeBurstBufferTime = burstBufferTime;
							if (getBufferTime() <= 0)
							{
								activeBufferTime = 1000;
								activeSeekBufferTime = 1000;
								activeBurstBufferTime = 500;
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence("", -44 - 54));
							}

							// render first TC
							cursor.setLastAudioWasZero(false);
							// The cursor's timecodes all restart at the new start timecode, and
							// codec state is cleared so it is sent afresh for this node.
							cursor.resetPacketCounts();
							cursor.setNode(node);
							cursor.setLastAudioTC(timecode);
							cursor.setLastVideoTC(timecode);
							cursor.setLastBroadcastTC(timecode);
							cursor.setLastVideoFastTC(timecode);
							cursor.setLastTC(timecode);
							cursor.setStartTC(timecode);
							cursor.setFirstStream(false);
							cursor.setSeekType(SEEKTYPE_NONE);
							cursor.clearSeekTypes();
							cursor.setDelayedFillBuffer(false);
							cursor.setWaitForKeyFrame(false);
							cursor.setForceVideoTC(-1);
							cursor.setLastSendBufferTime(0);
							cursor.setSendSeqCount(0);
							cursor.setAudioSampleDesc(-1);

							cursor.setVideoSampleDesc(-1);
							cursor.setLastAudioCodecConfig(null);
							cursor.setLastVideoCodecConfig(null);
							playlistEnded = false;
							// The tracker created here is counted and becomes the one recorded at
							// the end of this pass; its sequence marks where acknowledgments count
							// again.
							pendingTracker = getOrCreateTracker(pendingTracker, true);
							lastTrackerTC = pendingTracker.sequence;

							reader.startPlayback();
							
							// An empty audio packet carries the absolute start timecode, unless in
							// fast play or the client takes no audio; either way the flag is
							// cleared once.
							if (cursor.isSendAbsAudioTC())
							{
								// send an empty audio packet carrying the absolute start timecode
								if (!inFastPlay && this.stream.isReceiveAudio())
								{
									int chunkSize = cursor.getWriteControl().getChunkSize();
									ensureChunkBuffer(chunkSize);

									rtmpHeader[0] = 8;
									rtmpHeader[1] = 0;
									rtmpHeader[2] = (int) (timecode & 0xffffffffL);
									// The absolute timecode is start plus offset, raised to 0 if
									// negative.
									rtmpHeader[2] = (int) (rtmpHeader[2] + cursor.getStartTCOffset());
									if (rtmpHeader[2] < 0)
										rtmpHeader[2] = 0;

									writeCount += StreamUtils.directOutput(null, rtmpHeader, true, stream.getSrc(), outputStream, audioObj, chunkBuffer, chunkSize);
									writeResults.incAudioPackets();
								}
								cursor.setLastAudioTC(timecode);
								cursor.setSendAbsAudioTC(false);
							}

							// send onMetadata information
							if (!inFastPlay)
							{
								long mdTimecode = timecode + cursor.getStartTCOffset();
								if (mdTimecode < 0)
									mdTimecode = 0;
								// Metadata is sent at the absolute start timecode, never negative.
								writeCount += sendMetadata(outputStream, counters, dataObj, mdTimecode);
							}

							// take the client buffer time, capped by the client's maximum
							int bufferSize = 0;
							// The client's buffer time is capped by its maximum settable buffer
							// time when that maximum is positive, and remembered for the next
							// comparison.
							synchronized(bufferLock)
							{
								bufferSize = getBufferTime();
								int maximumSetBufferTime = client.getMaximumSetBufferTime();
								if (maximumSetBufferTime > 0 && bufferSize > maximumSetBufferTime)
									bufferSize = maximumSetBufferTime;
								cursor.setLastSendBufferTime(bufferSize);
							}

							if (cursor.isFillBuffer())
							{
								// maximum speed limiter on initial fill
								writeControl.setVideoFilter(7);
								writeControl.setAudioFilter(false);

								if (this.stream.isPlaying() && !isZeroLength)
								{
									// Fill limit example: start 5000, client buffer 3000, active
									// buffer 2000 and maxTimecode 8000 give 8000; an end timecode
									// of 7000 lowers it to 6999.
									long fillLength = timecode + Math.max(bufferSize, activeBufferTime);

									// never fill past stop time
									if (cursor.getEndTC() >= 0 && fillLength > cursor.getEndTC())
									{
										fillLength = cursor.getEndTC();
										if (fillLength > 0)
											fillLength = fillLength - 1;
									}

									if (fillLength > timecode + maxTimecode)
										fillLength = timecode + maxTimecode;

									writeControl.setMaxTC(fillLength);
								}
								else
								{
									// When paused or zero length, the fill writes no media beyond
									// what the keyframe step sends, and audio is skipped.
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
								}

								// A seek while playing defers the fill: nothing is sent now, the
								// delayed flag lets the next paced pass fill, and the client is
								// told to go idle immediately.
								if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									cursor.setDelayedFillBuffer(true);
									((Client) this.stream.getClient()).setImmediateIdle(true);
								}
							}
							doFillBuffer = cursor.isFillBuffer();
						}
					}

					// Burst start is written at most once per pass; the flag decides whether burst
					// end follows.
					boolean didBurst = false;

					if (doFillBuffer)
					{
						// Pacing measures elapsed wall time from this moment against timecodes
						// written from the start timecode.
						cursor.setRealStartTC(cursor.getStartTC());
						cursor.setRealStartTime(System.currentTimeMillis());

						videoFilter = writeControl.getVideoFilter();
						bufferTimeVideoAdjustment = 0;
						sendSeqReset = cursor.getSendSeqCount();

						// The fill limit is kept so it can be restored after the generated
						// keyframe, which is written with a limit of 0.
						long storedMaxTC = writeControl.getMaxTC();

						IMediaReaderStreamPosition storedPos = reader.getStreamPosition();
						IMediaReaderStreamPosition seekPos = lastPlayStreamPos;

						boolean doSeek = (seekPos != null);
						if (doSeek)
							doSeek = lastPlayStreamPos.isValid();

						boolean didSeek = false;

						// write a generated keyframe at the seek position
						if (doSeek)
						{
							if (!didBurst)
							{
								sendBurstStart(outputStream, stream);
								didBurst = true;
							}

							// The keyframe is written from the seek position with its timecode
							// forced to the start timecode, then the reader returns to its earlier
							// position.
							reader.setStreamPosition(seekPos);
							writeControl.setMaxTC(0);
							cursor.setForceVideoTC(cursor.getStartTC());
							cursor.setSeekStartStreamPos(storedPos);
							writeCount += reader.writeGeneratedKeyFrame(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, counters, fastPlaySettings, resetEnhanced);
							writeControl.setSkipAudio(false);
							cursor.setSeekStartStreamPos(null);

							// resume from the stored position
							reader.setStreamPosition(storedPos);
							writeControl.setMaxTC(storedMaxTC);
							cursor.setWaitForKeyFrame(!(cursor.getSeekTarget() == 4));
							didSeek = true;
						}

						// after a keyframe was generated, only send more when a fill limit is set
						boolean doSend = !didSeek;
						// After a generated keyframe, further media goes out only if the fill has
						// a positive limit, so a paused or deferred fill stops at the keyframe.
						if (!doSend)
						{
							if (storedMaxTC > 0)
								doSend = true;
						}

						// With nothing to send, a zero-length node still gets one empty type 9
						// packet.
						if (!doSend)
						{
							// send ZeroLength packet
							if (isZeroLength)
							{
								if (!didBurst)
								{
									sendBurstStart(outputStream, stream);
									didBurst = true;
								}
								writeCount += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, videoObj, cursor, writeControl, writeResults, counters, false);
							}
						}
						else
						{
							if (!didBurst)
							{
								sendBurstStart(outputStream, stream);
								didBurst = true;
							}
							writeCount += reader.writePackets(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, counters, fastPlaySettings, resetEnhanced);
							writeControl.setSkipAudio(false);
						}
						// A deferred fill does not count as a send, so filtering thresholds start
						// counting from the real fill.
						if (!cursor.isDelayedFillBuffer())
						{
							// count this as an actual send unless the fill was delayed
							cursor.incSendSeqCount();
						}
						filled = true;
					}

					// After the fill, the start path is closed out under the stream monitor; when
					// only the absolute audio packet was written while paused or for a zero-length
					// node, empty audio and video packets (and control bytes when paused) follow.
					if (cursor.isStartPlaying())
					{
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;

							// clean up any zero length packet waits
							if (filled && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || isZeroLength))
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(chunkSize);
								if (!inFastPlay && this.stream.isReceiveAudio())
								{
									rtmpHeader[0] = 8;
									rtmpHeader[1] = 0;
									rtmpHeader[2] = 0;
									writeCount += StreamUtils.directOutput(null, rtmpHeader, false, stream.getSrc(), outputStream, audioObj, chunkBuffer, chunkSize);
								}
								if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
									writeCount += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, videoObj, cursor, writeControl, writeResults, counters, false);
								if (!this.stream.isPlaying())
									writeCount += stream.sendControlBytes(1, outputStream);
							}

							// The start path runs once; later passes go to the paced loop.
							cursor.setFillBuffer(false);
							cursor.setStartPlaying(false);

							// A zero-length node stops immediately and ends the playlist, sending
							// the stop log event, completion status and play stop.
							if (isZeroLength)
							{
								// send play stop
								boolean sendPlayStop = playStopPending;
								playStopPending = false;

								long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
								if (stream.isSendPlayStopLogEvent())
								{
									putLogNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 925 / 165), "", 200, node.getName());
									clearLogNode();
									stream.setSendPlayStopLogEvent(false);
									stream.notifyActionStop();
								}
								if (sendPlayStop)
								{
									// send play status complete
									writeCount += this.stream.sendPlayStatus(outputStream, timecode, 2, 0, 0);

									// send play stop
									writeCount += this.stream.sendPlayStop(outputStream, timecode, node.getName());
								}
								cursor.reset();
								playlistEnded = true;
							}
							else if (writeResults.isHitEnd())
							{
								// The fill reached the node's end, so the node is finished in the
								// same pass.
								writeCount += finishNode(outputStream, node);
							}
						}
					}

					// playback loop
					if (filled)
					{
						// A filling pass writes nothing more; the paced loop begins with the next
						// pass.
						if (didBurst)
							sendBurstEnd(outputStream, stream);
					}
					else if (!playlistEnded)
					{
						// Paced loop: decides how far past the last written timecode this pass may
						// write.
						long seekTC = 0;
						long adjustedTC = 0;
						long topBufferTimecode = 0;

						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBlock;

							// While paused, paced passes write nothing.
							if (!this.stream.isPlaying())
								break playBlock;

							int bufferSize = 0;
							int lastSendBufferTime = 0;
							synchronized(bufferLock)
							{
								bufferSize = getBufferTime();

								int maximumSetBufferTime = client.getMaximumSetBufferTime();
								if (maximumSetBufferTime > 0 && bufferSize > maximumSetBufferTime)
									bufferSize = maximumSetBufferTime;

								lastSendBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(bufferSize);
							}

							long currentTime = System.currentTimeMillis();
							int bufferTime = 0;
							// The larger of the active start buffer and the client's buffer sets
							// the lead over real time.
							if (activeBufferTime > bufferSize)
								bufferTime = activeBufferTime;
							else
								bufferTime = bufferSize;

							// A deferred fill or a larger client buffer resets the send count, so
							// filtering waits again for sendSeqThreshold sends.
							if (cursor.isDelayedFillBuffer() || bufferSize > lastSendBufferTime)
							{
								cursor.setSendSeqCount(0);
							}
							long elapsedRealTime = currentTime - cursor.getRealStartTime();
							topBufferTimecode = cursor.getLastTCAdj() - cursor.getStartTC();
							// Lead example: 10000 ms elapsed, 9000 written past the start and a
							// 3000 buffer give 4000, so the pass may write 4000 past the last
							// timecode.
							adjustedTC = (elapsedRealTime - topBufferTimecode + bufferTime);

							long availableBuffer = 0;
							int responseVBuffer = 0;
							videoFilter = 7;
							boolean audioFilter = false;
							boolean suggestSeek = false;

							// Only reported in the debug summary.
							long seqAdjustedTC = adjustedTC - bufferTime;

							ClientResponseTracker lastTracker = writeListener.getLastTracker();

							// Acknowledgment feedback: the newest acknowledged tracker shows what
							// the client has received, which estimates how much written media is
							// still queued.
							if (lastTracker != null)
							{
								PlaylistTracker originTracker = (PlaylistTracker) lastTracker.getInfo(src);
								if (originTracker != null)
								{
									responseVBuffer = trackerHead.bufferTime;
									boolean findNewHead = false;
									PlaylistTracker tracker = trackerHead.next;
									PlaylistTracker matchTracker = null;
									int countedTrackers = 0;

									// An acknowledgment older than the latest start would measure
									// the old timeline, so the walk looks for the start's own
									// tracker to use instead.
									if (originTracker.sequence < lastTrackerTC)
										findNewHead = true;

									// note the largest response buffer
									// and cut off trackers older than the acknowledged one
									while(tracker != null)
									{
										// responseVBuffer ends as the largest buffer time among
										// trackers down to the acknowledged one.
										if (tracker.bufferTime > responseVBuffer)
											responseVBuffer = tracker.bufferTime;

										// The first tracker older than the acknowledged one is
										// kept and its tail detached, so the list does not grow
										// without bound.
										if (tracker.sequence < originTracker.sequence)
										{
											tracker.next = null;
											break;
										}

										if (findNewHead && tracker.sequence == lastTrackerTC)
										{
											matchTracker = tracker;
										}

										if (tracker.counted)
											countedTrackers++;
										tracker = tracker.next;
									}

									if (matchTracker != null)
										originTracker = matchTracker;

									// Feedback applies only when the acknowledged tracker is from
									// the current start or later.
									if (originTracker.sequence >= lastTrackerTC)
									{
										long responseSent = lastTracker.getSent();
										long responseSize = lastTracker.getSize();
										long responseBytesWritten = (originTracker.lastTC - originTracker.firstTC);
										// Interpolates inside the acknowledged tracker's timecode
										// span: first 10000, last 12000 with 500 of 1000 bytes
										// sent gives 11000.
										long responseTC = originTracker.firstTC + ((responseBytesWritten * responseSent) / responseSize);
										// Head's last timecode minus the acknowledged point is
										// media written but not yet delivered: 20000 - 11000 =
										// 9000.
										long backpedal = trackerHead.lastTC - responseTC;
										// Example: 9000 - 3000 buffer - 2000 seek buffer leaves
										// 4000.
										availableBuffer = backpedal - responseVBuffer - activeSeekBufferTime;
										// Two or more unacknowledged starts, or a backlog above
										// both upper thresholds, makes a throttled pass hold off
										// writing.
										if (countedTrackers >= 2 || availableBuffer > Math.max(maxVideoThreshold, highVideoThreshold))
											suggestSeek = true;

										// With defaults, a backlog of 4000 sets filter 0 and audio
										// filtering; 2500 sets 1; 1500 sets 3; 1000 or less keeps
										// 7.
										if (cursor.getSendSeqCount() > 1)
										{
											if (availableBuffer > maxVideoThreshold)
												audioFilter = true;
											if (availableBuffer > highVideoThreshold)
												videoFilter = 0;
											else if (availableBuffer > midVideoThreshold)
												videoFilter = 1;
											else if (availableBuffer > lowVideoThreshold)
												videoFilter = 3;
										}
									}
								}
							}

							// Only changes of filter are logged.
							if (lastVideoFilter != videoFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.subSequence("", 70 + 75) + src + FileChunk.substring(57 * 41, "") + lastVideoFilter + "" + videoFilter + FileChunk.substring(13 * 21, "") + availableBuffer + FileChunk.substring(-35 - -9, "") + responseVBuffer);
							}

							// no filtering in fast play, when disabled or before enough sends
							if (inFastPlay || skipVideoFilter || cursor.getSendSeqCount() < sendSeqThreshold)
							{
								// Filtering is off in fast play, when disabled by property, or
								// before enough sends.
								videoFilter = 7;
								audioFilter = false;
							}

							// check receive flushing
							int videoFlushMode = this.stream.getReceiveVideoFPS();
							// The stream's receive FPS value -2 raises filter 7 to 3, and -3
							// raises 7 or 3 to 1 and waits for a keyframe.
							if (videoFlushMode < -1)
							{
								if (videoFlushMode == -2 && videoFilter == 7)
								{
									videoFilter = 3;
								}
								else if (videoFlushMode == -3 && (videoFilter == 7 || videoFilter == 3))
								{
									videoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}

							writeControl.setVideoFilter(videoFilter);
							writeControl.setAudioFilter(audioFilter);

							lastVideoFilter = videoFilter;

							// Read back from the write control for the debug summary, along with
							// the lead values.
							videoFilter = writeControl.getVideoFilter();
							bufferTimeVideoAdjustment = seqAdjustedTC;
							sendSeqReset = cursor.getSendSeqCount();
							bufferTimeAdjustment = adjustedTC;

							if (cursor.isBreakLoop() || !running)
								break playBlock;

							// are we throttled?
							if (this.throttled)
							{
								// Written media is more than activeBurstBufferTime ahead of real
								// time plus buffer, so this pass writes nothing.
								if (adjustedTC < -activeBurstBufferTime)
									break playBlock;

								// A throttled pass writes at least activeSeekBufferTime and,
								// below, at most maxTimecode ahead.
								if (adjustedTC < activeSeekBufferTime)
									adjustedTC = activeSeekBufferTime;
								if (suggestSeek)
								{
									// Rebases the wall-clock start so the next lead is roughly the
									// real time that passes from now, letting the client drain
									// before more is sent.
									cursor.setRealStartTime(currentTime - topBufferTimecode + bufferTime);
									break playBlock;
								}

								if (adjustedTC > maxTimecode)
									adjustedTC = maxTimecode;
							}
							else
								adjustedTC = activeSeekBufferTime;
						}

						// Limit for this pass is the adjusted last timecode plus the lead.
						seekTC = cursor.getLastTCAdj() + adjustedTC;

						boolean writeDone = false;
						// Crossing the node's end clamps the limit to one below it and marks the
						// node finished even if the reader does not report the end.
						if (cursor.getEndTC() >= 0 && seekTC > cursor.getEndTC())
						{
							writeDone = true;
							seekTC = cursor.getEndTC();
							if (seekTC > 0)
								seekTC = seekTC - 1;
						}

						writeControl.setMaxTC(seekTC);
						if (!didBurst)
						{
							sendBurstStart(outputStream, stream);
							didBurst = true;
						}
						
						// Burst end follows every paced write; sendBurstEnd writes only when
						// bursts are active.
						long size = reader.writePackets(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, counters, fastPlaySettings, resetEnhanced);
						sendBurstEnd(outputStream, stream);
						writeCount += size;
						cursor.incSendSeqCount();
						// After a filtered send, writing resumes only at a keyframe.
						if (writeControl.getVideoFilter() != 7)
							cursor.setWaitForKeyFrame(true);
						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);

						synchronized(this.stream)
						{
							if (!cursor.isBreakLoop() && running)
							{
								if (writeDone)
									writeResults.setHitEnd(true);
								if (writeResults.isHitEnd())
								{
									// A node that ran to its end with a nonzero limit and no known
									// stop keeps its last timecode as the stop, which later
									// duration and offset sums use.
									if (writeControl.getMaxTC() != 0)
									{
										if (!node.isStopTCValid())
										{
											node.setStopTC(cursor.getLastTC());
										}
									}
									writeCount += finishNode(outputStream, node);
								}
							}
						}
					}
				}
			}
		}
		synchronized(this.stream)
		{
			// clean up
			cursor.leaveReader();
		}
		if (writeCount > 0 && logger != null)
		{
			String msg = "" + FileChunk.substring(61 * 11, "") + videoFilter;
			msg = msg + FileChunk.substring(14 - -54, "") + bufferTimeAdjustment;
			msg = msg + FileChunk.substring(43 + 2, "") + bufferTimeVideoAdjustment + "" + lowVideoThreshold + "" + midVideoThreshold + "" + highVideoThreshold + "" + maxVideoThreshold + "";
			msg = msg + FileChunk.substring(45 * 41, "") + sendSeqReset + "" + sendSeqThreshold + "";
			
			logger.debug(Base64.subSequence("", 1046 / 170) + writeCount + Base64.subSequence("", 218 / 68) + cursor.getLastTC() + Base64.subSequence("", 29 - -21) + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(msg);
		}
		// Passes that wrote bytes are recorded: a new uncounted tracker unless the start path made
		// one, placed at the head and attached to the client's pending write tracker under src.
		if (writeResults != null && writeCount > 0)
		{
			// record what was written in this pass
			pendingTracker = getOrCreateTracker(pendingTracker, false);
			pendingTracker.bytesWritten = writeCount;
			pendingTracker.firstTC = writeResults.getFirstTC();
			pendingTracker.lastTC = writeResults.getLastTC();
			pendingTracker.bufferTime = cursor.getLastSendBufferTime();

			pendingTracker.next = trackerHead;
			trackerHead = pendingTracker;
			writeListener.getPendingTracker().putInfo(src, pendingTracker);
		}
		return writeCount;
	}

	/**
	 * Resolves a playlist-wide seek time to a node and a position inside it and stores the result
	 * on the cursor for the next play pass; it does nothing if the reader cannot be opened.
	 */
	private final void seekInternal(long seekTC, int seekType)
	{
		if (this.playlist == null)
			return;
		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(currentIndex);
		if (node == null)
			return;

		long timecode = 0;
		synchronized(this.stream)
		{
			// Seeks and unpauses are refused, with a warning, while too many started passes are
			// still unacknowledged.
			if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxConcurrentSenders > 0)
			{
				int simultaneousSeeks = countCountedTrackers(this.stream);
				if (simultaneousSeeks > maxConcurrentSenders)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", 35 - -62) + simultaneousSeeks + "" + maxConcurrentSenders + "", this.stream, FileChunk.substring(20 - -43, ""), "", 500, node.getName());
					return;
				}
			}

			/* When we seek in a playlist, start by figuring out which
			 * media node the seek destination lies in.  We do this by looping
			 * through the individual media node lengths until we find
			 * the correct media node.  Then we continue with the traditional
			 * seek within the media node itself.
			 */
			timecode = seekTC;
			int pnodecount = playlist.size();
			int nodeindex = 0;
			// Node search example: durations 10000, 20000 and 15000 with a seek to 25000 pick
			// index 1 at 15000; a seek to 60000 goes to the last node at 30000.
			if ( pnodecount > 1) // no need if only one node in the playlist
			{
				long lasttc = 0;
				long duration = 0;
				for(nodeindex = 0; nodeindex < pnodecount; nodeindex++ )
				{
					PlaylistNode thisnode = this.playlist.get(nodeindex);
					// Each call may open and close a reader for nodes whose start or stop
					// timecodes are not cached yet.
					duration = this.getNodeDuration(thisnode);	
					// if the seek time is within the range of the node
					// OR if this is the last node (to seek beyond the end should seek to end of last node)
					if( seekTC <= lasttc + duration || nodeindex == pnodecount -1) 
					{
						timecode = seekTC - lasttc;
						break;  // we found the correct node and the corresponding timecode
					}
					else
						lasttc = lasttc + duration; //need the accumulated offset for the next node
				}
				// Moving to another node drops the current reader so the target node's reader is
				// opened below.
				if ( currentIndex != nodeindex)
				{
					// in this case we need to switch to another node
					if (reader != null)
						reader.close();
					reader = null;
					currentIndex = nodeindex;
					node = this.playlist.get(currentIndex);  // now its a different node in the playlist
				}
			}
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				// open media node
				if (!reader.isOpen())
				{
					String path = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						reader.open(path, node.getName());
						cursor.setStartPlaying(true);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence("", 52 + 11) + path + "" + node.getName() + Base64.subSequence("", 55 * 9) + e.toString());
					}

				}
				if (reader.isOpen())
				{
					// The interrupt makes a pass in progress stop so the next pass runs the start
					// path from the seek result.
					cursor.setSeeking(true);
					cursor.setInterruptPlay();

					if (!node.isStartTCValid())
					{
						getNodeDuration(node);
					}
					// The timecode within the node is shifted by the node's start timecode, since
					// its playable range may begin after the file's start.
					timecode = timecode + node.getStartTC();

					seekTC = timecode;
					IMediaReaderStreamPosition seekStreamPos = null;
					long t1 = System.currentTimeMillis();
					int seekMode = cursor.getSeekVideoTarget();
					// An unpause with seek target 1 always uses seek mode 1 instead of the video
					// target.
					if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
						seekMode = 1;
					PlaylistSeekResult seekResult = reader.seek(timecode, seekMode);
					long t2 = System.currentTimeMillis();
					// A failed seek rewinds to timecode 0.
					if (seekResult == null)
					{
						timecode = 0;
						reader.rewind();
					}
					else
					{
						switch (cursor.getSeekTarget())
						{
						case 1:

							boolean seekStreamPosValid = false;
							if (seekResult.getVideoStreamPos() != null)
								seekStreamPosValid = seekResult.getVideoStreamPos().isValid();

							if (seekStreamPosValid)
							{
								timecode = seekResult.getResultVideoTimecode();
								reader.setStreamPosition(seekResult.getVideoStreamPos());
								seekStreamPos = seekResult.getVideoStreamPos();
							}
							else
							{
								timecode = seekResult.getResultTimecode();
								reader.setStreamPosition(seekResult.getStreamPos());
							}
							break;

						case 3:

							timecode = seekResult.getResultTimecode();
							seekStreamPos = seekResult.getVideoStreamPos();
							reader.setStreamPosition(seekResult.getStreamPos());
							break;

						case 4:

							timecode = seekResult.getResultTimecode();
							seekStreamPos = seekResult.getVideoStreamPos();
							reader.setStreamPosition(seekResult.getStreamPos());
							break;
						}
					}

					{
						// The requested and resolved locations and the keyframe position are what
						// play(...) reads for the seek and unpause cases.
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekTC);
						cursor.setSeekResLocation(timecode);
						cursor.setSeekVideoStreamPos(seekStreamPos);
						// set the timecodes to reset on next packet
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
					}

					{
						// set fill buffer
						cursor.setFillBuffer(true);
					}

					// compute the end timecode of the node
					long endTC = -1;
					if (node.getPlayLen() > 0)
					{
						// A stop timecode of -1 means not yet resolved, so it is snapped by a mode
						// 4 seek and cached; an end of -1 plays to the file's end.
						if (node.getStopTC() == -1)
						{
							endTC = 0;
							if (node.getPlayStart() > 0)
							{
								endTC = Math.round(node.getPlayStart());
							}
							endTC = endTC + Math.round(node.getPlayLen());

							PlaylistSeekResult seekResultEnd = reader.seek(endTC, 4);
							if (seekResultEnd != null)
							{
								endTC = seekResultEnd.getResultTimecode();
							}
							node.setStopTC(endTC);
						}
						else
							endTC = node.getStopTC();
					}
					// set playlist real end
					cursor.setEndTC(endTC);

					// set start timecode offset
					cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
					// Both the offset and the seeking flag are set only after the node is settled,
					// so play(...) sees a consistent start.
					cursor.setSeeking(false);

					// Unpause turns the stop log event back on; both kinds log their own event
					// with the node attached.
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 11 * 25), new Long(timecode));

					// seek/pause logging
					if (seekType == SEEKTYPE_UNPAUSE)
					{
						stream.setSendPlayStopLogEvent(true);

						putLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(1080 / 169, ""), "", 200, node.getName());
						clearLogNode();
					}
					else
					{
						putLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(5 - -20, ""), "", 200, node.getName());
						clearLogNode();
					}
				}
			}
		}
	}

	public void seek(long offset)
	{
		seekInternal(offset, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int type, long offset)
	{
	}

	/**
	 * type 1 pauses, -1 toggles the current state, any other value unpauses; an unpause reseeks to
	 * offset as an unpause.
	 */
	public void pause(int type, long offset)
	{
		synchronized(stream)
		{
			boolean playing = false;
			if (type == -1)
			{
				playing = stream.isPlaying();
			}
			else
				playing = (type == 1);

			stream.setIsPlaying(!playing);

			if (playing)
			{
				PlaylistNode node = playlist.get(currentIndex);

				// The pause notice names the current node, or the stream when the node is null.
				stream.sendPauseNotify(offset, (node == null ? stream.getName() : node.getName()));

				if (node != null)
					putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(966 / 225, ""), "", 200, (node == null ? stream.getName() : node.getName()));
				if (node != null)
					clearLogNode();
			}
			else
				seekInternal(offset, SEEKTYPE_UNPAUSE);
		}
	}

	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		return (playlist.size() > 0);
	}

	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean local)
	{
		int bufferSize = 0;
		synchronized(bufferLock)
		{
			bufferSize = bufferTime;
		}
		return bufferSize;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}

	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			// Throttling follows the stream's player, which must be a MediaStreamFilePlay.
			throttled = ((MediaStreamFilePlay) (Object) stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Duration of the current node's file in seconds (reader duration divided by 1000); 0 if the
	 * reader cannot be created, opened, or playback is stopping.
	 */
	public double length()
	{
		double duration = 0;
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				// open media node
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return duration;
						String path = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					duration = reader.getDuration() / 1000.0;
				}
			}
		}
		return duration;
	}

	/**
	 * Length of the current node's file as reported by its reader; 0 in the same cases as
	 * length().
	 */
	public long size()
	{
		long length = 0;
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				// open media node
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return length;
						String path = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getLength();
				}
			}
		}
		return length;
	}

	/**
	 * Fills global log values for the stored log node, or else the current node, opening a reader
	 * if needed; open failures are ignored and nothing is set.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader != null)
			{
				// open media node
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;
						String path = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(743 / 121, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 2 + 85), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(65 + 62, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 35 * 15), new Double(reader.getDuration() / 1000.00));

					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(23 * 5, ""), node.getName());
					// One name value copies an existing log value when present, otherwise it takes
					// the node name.
					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(13 * 57, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -47 - -5), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 63 - -22), node.getName());

					// The last timecode is stored only when that value was not already set.
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.substring(255 / 51, "")))
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 515 / 141), new Long(cursor.getLastTC()));

					// Full name is the client URI, node name and file extension joined by a
					// separator; the query is appended and stored when the node has one, and the
					// query values are removed otherwise.
					String fullName = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension(); 
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 64 + 97), fullName); 

					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 118 - 101), queryStr);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(69 + 1, ""), queryStr);
						
						fullName=fullName+""+queryStr;
					}
					else
					{
						// remove query value no longer relevant
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-37 + 72, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(94 + 76, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(110 - 61, ""), fullName);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader still held when the player is collected; errors while closing are ignored.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;						
		}
		catch(Exception e)
		{
		}
		super.finalize();
	}	
}
