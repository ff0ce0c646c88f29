package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base whose empty or default-returning methods (reset, the start*Packet hooks,
 * packetComplete, flush, the codec config and codec id accessors) are left for concrete streams to
 * override; subclasses must supply publish and trim.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	/**
	 * Selectors accepted by sendControlBytes; any other value makes it send nothing and return 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client connection; it is set on the status messages built here through
	 * setSrc and forms part of getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Declared byte lengths of the packet currently being assembled on each channel; the add*Data
	 * methods compare their running counters against these to detect a complete packet.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Latest timecode per channel, either set outright or advanced by a delta through the
	 * two-argument setters; processSendDirectMessages stamps queued data with the larger of the
	 * audio and video values.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;

	/**
	 * Message type applied to the current data packet; processSendDirectMessages overwrites it for
	 * each queued message with 15 or 18 according to that message's encoding.
	 */
	protected int dataType = 18;

	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;

	/**
	 * isPlay decides whether setName and shutdown register and clear this stream's name in the
	 * parent map: only streams with isPlay false are registered.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Playback window passed on to the player through setName; the one- and two-argument setName
	 * overloads supply -2.0 and -1.0.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = FileChunk.substring(92 - 85, "");
	protected int playTransition = 0;

	protected boolean isPlaying = true;
	protected boolean isOpen = false;

	/**
	 * Stored here and forwarded to the player whenever setBufferTime runs with a player attached.
	 */
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;

	protected WMSProperties properties = new WMSProperties();

	protected String streamType = Base64.subSequence("", 848 / 208);
	/**
	 * When set, buildFastPlayObj adds its multiplier, start timecode and direction to the start,
	 * seek, switch and unpause messages; clearFastPlaySettings sets it back to null, after which
	 * those messages carry only a false flag.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Raw map from callback name to IMediaStreamCallback, filled by registerCallback and read by
	 * handleCallback; no lock guards it.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * One set holds listeners of all three notify interfaces; every access locks the set itself,
	 * and the notify methods iterate over a copy.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes counted so far for the packet in progress on each channel; each counter returns to 0
	 * when it equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Flags telling whether a stop log event should be sent for play, record and publish; they are
	 * only stored and returned in this class.
	 */
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	// live stream packetizers and repeaters
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	// serialized data message queued for delivery on the data channel
	class SendDirectMessage
	{
		byte[] bytes = null;
		/**
		 * Target encoding used when the message was serialized; processSendDirectMessages maps any
		 * positive value to data type 15 and 0 to data type 18.
		 */
		int encoding = 0;
		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}

	/**
	 * Pending direct messages, guarded by sendDirectLock. In this class the list is created only
	 * when a message is added and is set back to null when drained, so a non-null list holds at
	 * least one message and null means nothing is pending.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	// transcoders
	protected Object transcoderLock = new Object();
	/**
	 * Created on the first put by initTranscoderMap; while it is null the lookup methods return
	 * null and the snapshot method returns an empty map. Guarded by transcoderLock.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	// live dvr
	protected Object dvrLock = new Object();
	/**
	 * Same lazy scheme as transcoderMap, guarded by dvrLock.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult = false;

	protected long tss = 0;

	// live dvr recording/repeaters
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Hook run at the end of close; empty here.
	 */
	protected void reset()
	{

	}

	/**
	 * Must run before naming, shutdown or broadcasting, since those dereference parent. It copies
	 * the caller's properties into this.properties first and the application instance's stream
	 * properties second.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;

		WMSProperties.cloneProperties(properties, this.properties);

		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);

		// A stream property can preset the append flag; the current field value (false unless
		// already changed) is the default when the property is absent.
		this.isAppend = this.properties.getPropertyBoolean(Base64.subSequence("", 74 - 34), this.isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the value and forwards it to the attached player; with no player only the field
	 * changes.
	 */
	public void setBufferTime(int bufferTime)
	{
		int lastBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Per-channel hooks called before packet data is added; processSendDirectMessages calls
	 * startDataPacket after it has set type, timecode and size.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Delegates to the full setName with a null altName, an empty query string, playStart -2.0,
	 * playLen -1.0 and transition 1; the extension comes from a constant-argument lookup.
	 */
	public void setName(String streamName)
	{
		setName(streamName, null, FileChunk.substring(914 / 159, ""), "", -2.0, -1.0, 1);
	}

	/**
	 * The second argument lands in the ext position of the full setName, with altName null and the
	 * same -2.0, -1.0 and 1 defaults as the one-argument form.
	 */
	public void setName(String streamName, String altName)
	{
		setName(streamName, null, altName, "", -2.0, -1.0, 1);
	}

	/**
	 * Changes only the field: no parent registration and no player update, unlike setName.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	/**
	 * Only forwards to the player; none of this stream's fields change, and with no player the
	 * call does nothing. stopName behaves the same way.
	 */
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Full form of setName: records name, ext, window and query string on this stream and mirrors
	 * them, plus altName, to the player.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// A non-play stream is registered in the parent map under the new name before the name
		// field changes, so parent.setStreamName runs while getName() still returns the previous
		// name.
		if (!isPlay)
			parent.setStreamName(this, name);

		this.name = name;
		this.ext = ext;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = queryStr;

		// altName reaches the player only; this stream does not keep it.
		if (player != null)
			player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Tears down in a fixed order: removes the stream from the application's play streams, shuts
	 * down and drops the player, then for non-play streams clears the name registration that
	 * setName made.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();

		// Once the player is null, later forwarding calls such as setName, switchName, length and
		// size stop reaching a player.
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		this.audioTC = audioTC;
	}

	/**
	 * isSource true sets the timecode outright; false adds it as a delta. Example: with audioTC at
	 * 1000, setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives 40.
	 */
	public void setAudioTC(long timecode, boolean isSource)
	{
		if (isSource)
			audioTC = timecode;
		else
			audioTC += timecode;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		return dataTC;
	}

	/**
	 * Same absolute-or-delta rule as setAudioTC.
	 */
	public void setDataTC(long timecode, boolean isSource)
	{
		if (isSource)
			dataTC = timecode;
		else
			dataTC += timecode;
	}

	public void setDataTC(long dataTC)
	{
		this.dataTC = dataTC;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long timecode, boolean isSource)
	{
		if (isSource)
			videoTC = timecode;
		else
			videoTC += timecode;
	}

	public void setVideoTC(long videoTC)
	{
		this.videoTC = videoTC;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message whose body holds four entries, one of them a description with
	 * streamName spliced in and one the client id as a double. With a null stream it is queued on
	 * the client's response list and 0 is returned; otherwise it is written at once and the
	 * written byte count is returned. getClient() is dereferenced without a check, so a client
	 * must be set.
	 */
	public int sendPlayReset(OutputStream outStream, String streamName)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(59 * 57, ""), 0.0);
		message.setSrc(src);

		amfobj = new AMFDataObj();
		amfobj.put(Base64.subSequence("", 651 / 152), new AMFDataItem(Base64.subSequence("", 49 * 37)));
		amfobj.put(FileChunk.substring(441 / 66, ""), new AMFDataItem(FileChunk.substring(-15 - 38, "")));
		amfobj.put(Base64.subSequence("", -65 - -5), new AMFDataItem(Base64.subSequence("", 33 * 13) + streamName + ""));
		amfobj.put(FileChunk.substring(395 / 72, ""), new AMFDataItem(clientId));
		message.addBody(amfobj);

		// Pattern shared by the send methods: a null stream means queue for later delivery, and a
		// non-null stream means an immediate write using the client's send chunk size, which
		// requires the client to be a Client.
		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		return ret;
	}

	public byte[] getBurstStartStop(boolean isStart)
	{
		int control = isStart ? 32 : 31;
		byte[] bytes = new byte[] {};

		return bytes;
	}

	/**
	 * Maps a SEND_CONTROL selector to a byte array, wraps it in a ResponseFunction and queues or
	 * writes it. An unknown selector leaves response null and nothing is sent. Returns the bytes
	 * written, which is 0 when the message is queued.
	 */
	public int sendControlBytes(int control, OutputStream outStream)
	{
		int ret = 0;

		byte[] response = null;

		switch (control)
		{
		case SEND_CONTROL0:
			response = new byte[]{};
			break;
		case SEND_CONTROL1:
			response = new byte[]{};
			break;
		case SEND_CONTROL3:
			response = new byte[]{};
			break;
		case SEND_CONTROL4:
			response = new byte[]{};
			break;
		}

		if (response != null)
		{
			ResponseFunction respFcn = new ResponseFunction(getClient());
			respFcn.addBytes(response);

			// With no stream and no client the control message is dropped and 0 is returned.
			if (outStream == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(respFcn);
			}
			else
				ret += respFcn.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Same shape as sendPlayReset with one more entry: streamName is spliced into the description
	 * between a constant prefix and suffix and is also stored on its own.
	 */
	public int sendStreamNotFound(OutputStream outStream, String streamName)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(Base64.subSequence("", 97 - 55), 0.0);
		message.setSrc(src);

		amfobj = new AMFDataObj();
		amfobj.put(FileChunk.substring(-33 + 109, ""), new AMFDataItem(FileChunk.substring(1156 / 179, "")));
		amfobj.put(Base64.subSequence("", 532 / 118), new AMFDataItem(Base64.subSequence("", 595 / 87)));
		amfobj.put(Base64.subSequence("", 21 * 19), new AMFDataItem(FileChunk.substring(33 - 7, "") + streamName + FileChunk.substring(956 / 242, "")));
		amfobj.put(Base64.subSequence("", 21 * 25), new AMFDataItem(clientId));
		amfobj.put(Base64.subSequence("", 13 * 19), new AMFDataItem(streamName));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, ((Client)client).getSendChunkSize());

		return ret;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends control selector 1 first, then the stop status; the byte counts of both writes are
	 * summed into the result.
	 */
	public int sendPlayStop(OutputStream outStream, long timecode, String streamName)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL1, outStream);

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(57 * 39, ""), 0.0);
		message.setSrc(src);
		// A negative timecode leaves the message without a timecode; the write below gets the same
		// test as its flag, so the two stay in step.
		if (timecode >= 0)
			message.setTimecode(timecode);

		amfobj = new AMFDataObj();
		amfobj.put(FileChunk.substring(7 * 15, ""), new AMFDataItem(Base64.subSequence("", 45 * 15)));
		amfobj.put(Base64.subSequence("", 45 + 86), new AMFDataItem(FileChunk.substring(22 - 58, "")));
		amfobj.put(Base64.subSequence("", 487 / 84), new AMFDataItem(Base64.subSequence("", 23 * 15) + streamName + ""));
		amfobj.put(FileChunk.substring(3 * 37, ""), new AMFDataItem(clientId));
		amfobj.put(Base64.subSequence("", -14 + 32), new AMFDataItem(""));
		amfobj.put(Base64.subSequence("", 121 + 34), new AMFDataItem(streamName));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, timecode >= 0, ((Client)client).getSendChunkSize());

		return ret;
	}

	/**
	 * Builds the common body of the start, seek, switch and unpause messages: four base entries
	 * (including the description with streamName and the client id), a fast-play flag and, only
	 * when fastPlaySettings is set, the multiplier, effective start timecode and direction.
	 */
	private final AMFDataObj buildFastPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();
		AMFDataObj amfobj = new AMFDataObj();

		amfobj.put(FileChunk.substring(-53 - 51, ""), new AMFDataItem(FileChunk.substring(124 + 37, "")));
		amfobj.put(FileChunk.substring(97 + 127, ""), new AMFDataItem(Base64.subSequence("", 977 / 151)));
		amfobj.put(Base64.subSequence("", 1 + 72), new AMFDataItem(FileChunk.substring(-29 - 23, "") + streamName + ""));
		amfobj.put(Base64.subSequence("", 34 + 115), new AMFDataItem(clientId));

		boolean isFastPlay = fastPlaySettings != null;

		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// The start timecode sent is the settings' start plus its offset: start 5000 with offset
		// 250 gives 5250. The defaults for a null setting (1.0, 0 and 1) are computed but not
		// written, because the flag is false then.
		long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		amfobj.put(Base64.subSequence("", -28 - 39), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			amfobj.put(Base64.subSequence("", 49 * 61), new AMFDataItem(multiplier));
			amfobj.put(Base64.subSequence("", -46 + 103), new AMFDataItem(startTC));
			amfobj.put(Base64.subSequence("", 1417 / 253), new AMFDataItem(direction));
		}

		return amfobj;
	}

	public int sendPlaySeek(long position, long timecode, String streamName)
	{
		return sendPlaySeek(null, position, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream outStream, long position, long timecode, String streamName)
	{
		return sendPlaySeek(outStream, position, timecode, streamName, null);
	}

	/**
	 * Emits control selectors 1, 4 and 0 in that order, then either the caller's event sequence
	 * through sendPlayActions or a single timecoded status message carrying position and src in
	 * its description. It then sends the fast-play message and, when there is one, the access
	 * status message.
	 */
	public int sendPlaySeek(OutputStream outStream, long position, long timecode, String streamName, List<Integer> events)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL1, outStream);
		ret += sendControlBytes(SEND_CONTROL4, outStream);
		ret += sendControlBytes(SEND_CONTROL0, outStream);

		// When events are given they take the place of the default seek status message.
		if (events != null)
			sendPlayActions(events, outStream, timecode, position);
		else
		{
			message = new ResponseFunction(this, getRespAMFDataObj());
			message.createDefaultMessage(Base64.subSequence("", 35 * 49), 0.0);
			message.setSrc(src);
			message.setTimecode(timecode);

			amfobj = new AMFDataObj();
			amfobj.put(Base64.subSequence("", 1153 / 223), new AMFDataItem(Base64.subSequence("", 70 + 114)));
			amfobj.put(Base64.subSequence("", 63 * 21), new AMFDataItem(Base64.subSequence("", 85 - 59)));
			amfobj.put(FileChunk.substring(28 + 26, ""), new AMFDataItem(FileChunk.substring(25 + 46, "") + position + FileChunk.substring(9 * 41, "") + src + FileChunk.substring(6 - -9, "")));
			amfobj.put(FileChunk.substring(579 / 174, ""), new AMFDataItem(streamName));
			amfobj.put(Base64.subSequence("", 14 - -54), new AMFDataItem(clientId));
			message.addBody(amfobj);

			if (outStream == null)
				responseList.add(message);
			else
				ret += message.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		// The fast-play message follows on both branches, built from the same streamName.
		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(Base64.subSequence("", 29 * 33), 0.0);
		message.setSrc(src);

		amfobj = buildFastPlayObj(streamName);
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, ((Client)client).getSendChunkSize());

		// Null when the client fails the version check in createAccessStatusFunction, in which
		// case no access message is sent.
		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	/**
	 * Queues a plain start (not a switch, resume selector included) with no events.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Identical to sendPlayStart(String, long): it passes false for isSwitch, so the queued
	 * messages are the same.
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * The isBurst argument is passed on as the isSwitch parameter of sendPlayStart.
	 */
	public int sendPlaySwitch(OutputStream outStream, String streamName, boolean isBurst, long timecode)
	{
		return sendPlayStart(outStream, streamName, isBurst, timecode, null);
	}

	public int sendPlayStart(OutputStream outStream, String streamName, boolean isBurst, long timecode)
	{
		return sendPlayStart(outStream, streamName, isBurst, timecode, null);
	}

	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, long timecode, List<Integer> events)
	{
		return sendPlayStart(outStream, streamName, isSwitch, false, timecode, events);
	}

	/**
	 * The control selectors sent before the start message depend on the flags: isSwitch adds
	 * selector 1, noResume suppresses selector 4, and a non-switch adds selector 0. Example:
	 * isSwitch false with noResume false sends 4 then 0, while isSwitch true with noResume true
	 * sends only 1.
	 */
	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, boolean noResume, long timecode, List<Integer> events)
	{
		int ret = 0;
		ResponseFunction message = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isSwitch)
			ret += sendControlBytes(SEND_CONTROL1, outStream);

		if (!noResume)
			ret += sendControlBytes(SEND_CONTROL4, outStream);
		
		if (!isSwitch)
			ret += sendControlBytes(SEND_CONTROL0, outStream);

		// Event messages get the timecode as both their timecode and their position.
		if (events != null)
			sendPlayActions(events, outStream, timecode, timecode);

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(1376 / 234, ""), 0.0);
		message.setSrc(src);

		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		message.addBody(fastPlayObj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, ((Client)client).getSendChunkSize());

		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	/**
	 * Returns null when the attached client reports false from isFlashVersion90115. Otherwise it
	 * builds a type-18 play status message carrying the sample access flags that getAccess
	 * computes for this stream's current name.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		ResponseFunction accessMessage = null;

		boolean isFlashCompatible = true;
		if (client != null)
			isFlashCompatible = client.isFlashVersion90115();

		if (isFlashCompatible)
		{
			boolean []access = getAccess(client, name);

			accessMessage = new ResponseFunction(this, getRespAMFDataObj());
			accessMessage.createPlayStatusMessage(FileChunk.substring(1254 / 183, ""));
			accessMessage.setSrc(src);
			accessMessage.setType(18);

			// Adds getAccess index 2 (audio sample access) and then index 3 (video sample access);
			// the read and write flags are not sent.
			accessMessage.addBody(new AMFDataItem(access[2]));
			accessMessage.addBody(new AMFDataItem(access[3]));
		}

		return accessMessage;
	}

	/**
	 * Live start: control selector 0, a timecoded status message, then the fast-play message
	 * extended with the position as text and stamped with the same timecode, and finally the
	 * access message.
	 */
	public int sendLivePlayStart(OutputStream outStream, String streamName, long timecode, long position)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL0, outStream);

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(16 - -11, ""), 0.0);
		message.setSrc(src);
		message.setTimecode(timecode);

		amfobj = new AMFDataObj();
		amfobj.put(FileChunk.substring(13 + 27, ""), new AMFDataItem(FileChunk.substring(7 - -18, "")));
		amfobj.put(Base64.subSequence("", 186 / 33), new AMFDataItem(Base64.subSequence("", 15 * 43)));
		amfobj.put(FileChunk.substring(105 - 17, ""), new AMFDataItem(Base64.subSequence("", 17 + 13) + streamName + ""));
		amfobj.put(FileChunk.substring(9 * 63, ""), new AMFDataItem(clientId));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(13 * 61, ""), 0.0);
		message.setSrc(src);

		amfobj = buildFastPlayObj(streamName);
		// The position is appended as its decimal text, so 1500 becomes "1500".
		amfobj.put(Base64.subSequence("", 109 + 109), new AMFDataItem(position + ""));
		message.addBody(amfobj);

		message.setTimecode(timecode);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	/**
	 * Switch notice for on-demand content: a timecoded status message naming the stream in its
	 * description and on its own, a type-18 play status message built on buildFastPlayObj with one
	 * added entry, then the access message. No control bytes are sent.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String streamName, long timecode)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(Base64.subSequence("", 24 + 89), 0.0);
		message.setSrc(src);
		message.setTimecode(timecode);

		amfobj = new AMFDataObj();
		amfobj.put(Base64.subSequence("", 40 - -64), new AMFDataItem(FileChunk.substring(-60 - 26, "")));
		amfobj.put(FileChunk.substring(-28 - -49, ""), new AMFDataItem(FileChunk.substring(-47 - 12, "")));
		amfobj.put(FileChunk.substring(69 + 43, ""), new AMFDataItem(Base64.subSequence("", -19 - -54) + streamName + ""));
		amfobj.put(Base64.subSequence("", 9 + 60), new AMFDataItem(streamName));
		amfobj.put(Base64.subSequence("", 15 * 33), new AMFDataItem(Base64.subSequence("", 101 + 92)));
		amfobj.put(Base64.subSequence("", 1048 / 155), new AMFDataItem(clientId));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createPlayStatusMessage(Base64.subSequence("", 34 + 103));
		message.setSrc(src);

		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		fastPlayObj.put(FileChunk.substring(44 + 65, ""), new AMFDataItem(FileChunk.substring(30 - -18, "")));
		message.addBody(fastPlayObj);
		message.setTimecode(timecode);
		message.setType(18);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	/**
	 * Same three-message sequence as sendVODPlaySwitch; only the constant-argument strings used
	 * for codes and entries differ.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String streamName, long timecode)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(199 / 43, ""), 0.0);
		message.setSrc(src);
		message.setTimecode(timecode);

		amfobj = new AMFDataObj();
		amfobj.put(Base64.subSequence("", 751 / 117), new AMFDataItem(Base64.subSequence("", 1207 / 217)));
		amfobj.put(FileChunk.substring(57 * 13, ""), new AMFDataItem(Base64.subSequence("", 80 + 23)));
		amfobj.put(Base64.subSequence("", 40 - 36), new AMFDataItem(FileChunk.substring(-22 - 35, "") + streamName + ""));
		amfobj.put(FileChunk.substring(61 - 60, ""), new AMFDataItem(streamName));
		amfobj.put(FileChunk.substring(1098 / 226, ""), new AMFDataItem(Base64.subSequence("", 36 + 78)));
		amfobj.put(Base64.subSequence("", 56 + 95), new AMFDataItem(clientId));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createPlayStatusMessage(FileChunk.substring(878 / 187, ""));
		message.setSrc(src);

		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		fastPlayObj.put(FileChunk.substring(-22 - 32, ""), new AMFDataItem(Base64.subSequence("", 15 * 17)));
		message.addBody(fastPlayObj);
		message.setTimecode(timecode);
		message.setType(18);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	/**
	 * Live seek: control selector 0, a timecoded status message whose description embeds a fixed
	 * position of -1000 and src, then a timecoded fast-play message and the access message.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String streamName, long timecode)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL0, outStream);

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(57 + 85, ""), 0.0);
		message.setSrc(src);
		message.setTimecode(timecode);

		// Spliced into the description as text, so "-1000" appears between the constant prefix and
		// src.
		int position = -1000;

		amfobj = new AMFDataObj();
		amfobj.put(Base64.subSequence("", -26 - 15), new AMFDataItem(Base64.subSequence("", 55 * 15)));
		amfobj.put(FileChunk.substring(39 * 49, ""), new AMFDataItem(Base64.subSequence("", 1221 / 243)));
		amfobj.put(Base64.subSequence("", 11 + 8), new AMFDataItem(Base64.subSequence("", 47 - -43) + position + Base64.subSequence("", 28 - -55) + src + FileChunk.substring(-25 - -22, "")));
		amfobj.put(FileChunk.substring(127 + 42, ""), new AMFDataItem(clientId));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(FileChunk.substring(-41 - -44, ""), 0.0);
		message.setSrc(src);
		message.setTimecode(timecode);

		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		message.addBody(fastPlayObj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	public int sendPlayStatus(long timecode, int code, double length, double position)
	{
		return sendPlayStatus(null, timecode, code, length, position);
	}

	/**
	 * Sends one type-18 play status message carrying an action string chosen by code, plus length
	 * and position exactly as given. Codes 2 and 3 are preceded by control selector 1, and code 1
	 * is not.
	 */
	public int sendPlayStatus(OutputStream outStream, long timecode, int code, double length, double position)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();

		if (code == 3 || code == 2)
			ret += sendControlBytes(SEND_CONTROL1, outStream);

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createPlayStatusMessage(Base64.subSequence("", 53 * 25));
		message.setType(18);
		message.setTimecode(timecode);
		message.setSrc(src);

		// Codes other than 1, 2 and 3 keep this default action string.
		String action = FileChunk.substring(39 * 41, "");
		switch (code)
		{
		case 1:
			action = Base64.subSequence("", 51 * 9);
			break;
		case 2:
			action = FileChunk.substring(-4 - -46, "");
			break;
		case 3:
			action = FileChunk.substring(-66 - 4, "");
			break;
		}

		amfobj = new AMFDataObj();
		amfobj.put(Base64.subSequence("", -52 - -8), new AMFDataItem(FileChunk.substring(-41 - -57, "")));
		amfobj.put(Base64.subSequence("", 73 + 119), new AMFDataItem(action));
		amfobj.put(FileChunk.substring(-47 - 25, ""), new AMFDataItem(length));
		amfobj.put(Base64.subSequence("", 57 - 2), new AMFDataItem(position));

		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, true, ((Client)client).getSendChunkSize());

		return ret;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends control selector 1, then the pause status message; the timecode argument is not
	 * applied to that message.
	 */
	public int sendPauseNotify(OutputStream outStream, long timecode, String streamName)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL1, outStream);

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(Base64.subSequence("", 31 * 59), 0.0);
		message.setSrc(src);

		amfobj = new AMFDataObj();
		amfobj.put(Base64.subSequence("", 107 - 58), new AMFDataItem(Base64.subSequence("", 1369 / 198)));
		amfobj.put(FileChunk.substring(551 / 106, ""), new AMFDataItem(FileChunk.substring(-39 - -33, "")));
		amfobj.put(Base64.subSequence("", 62 - -60), new AMFDataItem(Base64.subSequence("", -65 - 21) + streamName + ""));
		amfobj.put(FileChunk.substring(-45 - -44, ""), new AMFDataItem(streamName));
		amfobj.put(Base64.subSequence("", 925 / 224), new AMFDataItem(clientId));
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, ((Client)client).getSendChunkSize());

		return ret;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outStream, timecode, streamName, null);
	}

	/**
	 * Counterpart of sendPlaySeek for resuming: control selectors 4 then 0, either the event
	 * sequence or a single timecoded status message, then the fast-play message and the access
	 * message.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName, List<Integer> events)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL4, outStream);
		ret += sendControlBytes(SEND_CONTROL0, outStream);

		if (events != null)
			sendPlayActions(events, outStream, timecode, timecode);
		else
		{
			message = new ResponseFunction(this, getRespAMFDataObj());
			message.createDefaultMessage(Base64.subSequence("", 24 + 17), 0.0);
			message.setSrc(src);
			message.setTimecode(timecode);

			amfobj = new AMFDataObj();
			amfobj.put(FileChunk.substring(-59 - 46, ""), new AMFDataItem(FileChunk.substring(45 - 40, "")));
			amfobj.put(Base64.subSequence("", -15 - 24), new AMFDataItem(FileChunk.substring(-61 - 4, "")));
			amfobj.put(Base64.subSequence("", 15 * 23), new AMFDataItem(Base64.subSequence("", 60 - -28) + streamName + ""));
			amfobj.put(Base64.subSequence("", -52 - 63), new AMFDataItem(streamName));
			amfobj.put(Base64.subSequence("", -40 - -1), new AMFDataItem(clientId));
			message.addBody(amfobj);

			if (outStream == null)
				responseList.add(message);
			else
				ret += message.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		message = new ResponseFunction(this, getRespAMFDataObj());
		message.createDefaultMessage(Base64.subSequence("", 61 * 37), 0.0);
		message.setSrc(src);

		amfobj = buildFastPlayObj(streamName);
		message.addBody(amfobj);

		if (outStream == null)
			responseList.add(message);
		else
			ret += message.write(outStream, ((Client)client).getSendChunkSize());

		ResponseFunction accessMessage = createAccessStatusFunction();
		if (accessMessage != null)
		{
			if (outStream == null)
				responseList.add(accessMessage);
			else
				ret += accessMessage.write(outStream, ((Client)client).getSendChunkSize());
		}

		return ret;
	}

	/**
	 * Emits one status message per recognized event. Event 1 builds a message describing position
	 * and src, event 2 a message naming the stream, and other values are skipped. It uses this
	 * stream's name field, not a caller-supplied name, and returns the bytes written directly.
	 */
	private final int sendPlayActions(List<Integer> events, OutputStream outStream, long timecode, long position)
	{
		int ret = 0;
		ResponseFunction message = null;
		AMFDataObj amfobj = null;

		ResponseFunctions responseList = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		// Events are handled in list order; an empty list sends nothing and returns 0.
		for (int i : events)
		{
			switch (i)
			{
			case 1:
				message = new ResponseFunction(this, getRespAMFDataObj());
				message.createDefaultMessage(Base64.subSequence("", -19 - -12), 0.0);
				message.setSrc(src);
				message.setTimecode(timecode);

				amfobj = new AMFDataObj();
				amfobj.put(FileChunk.substring(-43 - 51, ""), new AMFDataItem(FileChunk.substring(592 / 90, "")));
				amfobj.put(FileChunk.substring(725 / 172, ""), new AMFDataItem(FileChunk.substring(-14 - 36, "")));
				// The description is built from constant pieces around position and src, so
				// position 3000 with src 1 places "3000" and "1" in fixed slots.
				amfobj.put(Base64.subSequence("", 13 + 20), new AMFDataItem(FileChunk.substring(29 - 25, "") + position + FileChunk.substring(106 - 3, "") + src + FileChunk.substring(96 - 93, "")));
				amfobj.put(FileChunk.substring(33 - 14, ""), new AMFDataItem(name));
				amfobj.put(Base64.subSequence("", 37 * 61), new AMFDataItem(clientId));
				message.addBody(amfobj);

				if (outStream == null)
					responseList.add(message);
				else
					ret += message.write(outStream, true, ((Client)client).getSendChunkSize());
				break;

			case 2:
				message = new ResponseFunction(this, getRespAMFDataObj());
				message.createDefaultMessage(FileChunk.substring(921 / 173, ""), 0.0);
				message.setSrc(src);
				message.setTimecode(timecode);

				amfobj = new AMFDataObj();
				amfobj.put(FileChunk.substring(526 / 139, ""), new AMFDataItem(Base64.subSequence("", 123 - 78)));
				amfobj.put(FileChunk.substring(1042 / 233, ""), new AMFDataItem(Base64.subSequence("", -22 - 10)));
				amfobj.put(FileChunk.substring(321 / 75, ""), new AMFDataItem(Base64.subSequence("", -15 - 25) + name + ""));
				amfobj.put(Base64.subSequence("", 21 * 59), new AMFDataItem(name));
				amfobj.put(FileChunk.substring(-63 - 28, ""), new AMFDataItem(clientId));
				message.addBody(amfobj);

				if (outStream == null)
					responseList.add(message);
				else
					ret += message.write(outStream, true, ((Client)client).getSendChunkSize());
				break;
			}
		}

		return ret;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still needed to complete the current packet: declared size minus bytes counted.
	 * Example: a size of 100 with 40 counted gives 60; with the counter at 0 the result equals the
	 * full size.
	 */
	public int getAudioMissing()
	{
		return getAudioSize() - this.audioBytes;
	}

	public int getVideoMissing()
	{
		return getVideoSize() - this.videoBytes;
	}

	public int getDataMissing()
	{
		return getDataSize() - this.dataBytes;
	}

	/**
	 * Only counts bytes; the array itself is not stored here. When the running total equals the
	 * declared size, the counter returns to 0, so adding 60 and then 40 against a size of 100
	 * completes one packet.
	 */
	public void addVideoData(byte[] dataBytes, int dataStart, int dataLen)
	{
		this.videoBytes += dataLen;
		if (this.videoBytes == getVideoSize())
			this.videoBytes = 0;
	}

	public void addAudioData(byte[] dataBytes, int dataStart, int dataLen)
	{
		this.audioBytes += dataLen;
		if (this.audioBytes == getAudioSize())
			this.audioBytes = 0;
	}

	public void addDataData(byte[] dataBytes, int dataStart, int dataLen)
	{
		this.dataBytes += dataLen;
		if (this.dataBytes == getDataSize())
			this.dataBytes = 0;
	}

	public abstract void publish();

	public abstract void trim();

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Defaults for streams that keep no packet history: null packets and -1 for the maximum
	 * timecode.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces encoding 3 for the queued direct message, whatever the parameter types.
	 */
	public void sendDirectAMF3(String method, Object... params)
	{
		sendDirectInternal(method, AMFUtils.convertParams(params), 3);
	}

	/**
	 * Lets getTargetEncoding pick the encoding from the parameter types.
	 */
	public void sendDirect(String method, Object... params)
	{
		sendDirectInternal(method, AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String method)
	{
		sendDirectInternal(method, null, 3);
	}

	public void sendDirect(String method)
	{
		sendDirectInternal(method, null);
	}

	// AMF3 encoding is used when at least one parameter is a byte array, AMF0 otherwise
	public void sendDirectInternal(String method, AMFData[] params)
	{
		int encoding = getTargetEncoding(params);
		sendDirectInternal(method, params, encoding);
	}

	// serialize the call and queue it for the data channel
	public void sendDirectInternal(String method, AMFData[] params, int destEncoding)
	{
		byte[] extra = null;

		// The method name goes first, followed by the parameters in order; a null params array
		// sends the name alone.
		AMFDataList sendParams = new AMFDataList();
		sendParams.add(new AMFDataItem(method));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				sendParams.add(params[i]);
		}

		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);

		// A positive encoding switches the serializer to that target encoding and passes serialize
		// a one-byte extra array holding 0; encoding 0 passes no extra bytes.
		if (destEncoding > 0)
		{
			extra = new byte[1];
			extra[0] = 0;
			contextSerialize.setTargetEncoding(destEncoding);
		}

		byte[] buff = sendParams.serialize(contextSerialize, extra);

		// The message waits in the queue until processSendDirectMessages runs; the client's doIdle
		// is called right after queuing, which requires the client to be a Client.
		addSendDirectMessage(new SendDirectMessage(buff, destEncoding));

		IClient client = this.getClient();
		if (client != null)
			((Client)client).doIdle();
	}

	/**
	 * Creates the list on first use, so a null list keeps meaning that nothing is pending.
	 */
	private final void addSendDirectMessage(SendDirectMessage message)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();

			sendDirectMessages.add(message);
		}
	}

	// check if there are messages waiting to be sent to the player
	public boolean isSendDirectMessages()
	{
		synchronized (sendDirectLock)
		{
			// A null test is enough because the list is not left empty while non-null.
			return sendDirectMessages != null;
		}
	}

	// insert messages into data list
	public void processSendDirectMessages()
	{
		// only between data packets
		int dataMissing = getDataMissing();
		// dataMissing equals the size when no bytes have been counted, and 0 when the counter has
		// reached the size; either way no partial packet is open. Example: a size of 100 with 40
		// counted gives 60, so queued messages wait for a later call.
		if (dataMissing == 0 || getDataSize() == dataMissing)
		{
			List<SendDirectMessage> messages = null;

			synchronized (this.sendDirectLock)
			{
				if (this.sendDirectMessages != null)
				{
					// Swaps the queue out under the lock and feeds the copy outside it, so callers
					// adding messages are not blocked while packets are fed in.
					messages = new ArrayList<SendDirectMessage>();
					messages.addAll(this.sendDirectMessages);
					this.sendDirectMessages.clear();
					this.sendDirectMessages = null;
				}
			}

			if (messages != null)
			{
				long ts = Math.max(getAudioTC(), getVideoTC()); // get highest timecode from a/v
				// All messages drained in one call share the same timestamp.
				for (SendDirectMessage message : messages)
				{
					// A positive encoding gives data type 15, and 0 gives 18.
					int dataType = message.encoding > 0 ? 15 : 18;

					// Type, timecode and size are set before startDataPacket, and the size equals
					// the message length, so the single addDataData call completes the packet and
					// returns the counter to 0.
					setDataType(dataType);
					setDataTC(ts, true);
					setDataSize(message.bytes.length);
					startDataPacket();
					addDataData(message.bytes, 0, message.bytes.length);
				}

				messages.clear();
				messages = null;
			}
		}
	}

	/**
	 * Broadcast counterpart of sendDirectAMF3: serializes with encoding 3 and hands the bytes to
	 * the parent map at once.
	 */
	public void sendAMF3(String method, Object... params)
	{
		sendInternal(method, AMFUtils.convertParams(params), 3);
	}

	public void send(String method, Object... params)
	{
		sendInternal(method, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String method)
	{
		sendInternal(method, null, 3);
	}

	/**
	 * Returns 3 if any non-null parameter is an AMFDataByteArray and 0 otherwise; a null or empty
	 * array gives 0.
	 */
	private final int getTargetEncoding(AMFData[] params)
	{
		int encoding = 0;

		// a byte array parameter selects AMF3 encoding
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				// The loop does not stop at the first match, but later elements cannot set the
				// result back to 0.
				if (params[i] != null && params[i] instanceof AMFDataByteArray)
					encoding = 3;
			}
		}

		return encoding;
	}

	public void send(String method)
	{
		sendInternal(method, null);
	}

	/**
	 * Same encoding choice as the two-argument sendDirectInternal.
	 */
	public void sendInternal(String method, AMFData[] params)
	{
		int encoding = getTargetEncoding(params);
		sendInternal(method, params, encoding);
	}

	/**
	 * Serializes the call like sendDirectInternal but broadcasts it at once through
	 * parent.broadcasePlayMessage instead of queuing. The third argument carries the encoding
	 * value (0 or 3 from the callers here), and it is also passed as the last argument to
	 * broadcasePlayMessage.
	 */
	public void sendInternal(String method, AMFData[] params, int dataType)
	{
		MediaStreamMap mediaStreams = parent;

		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(method));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				amfDataList.add(params[i]);
		}

		byte[] extra = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);

		if (dataType > 0)
		{
			extra = new byte[1];
			extra[0] = 0;
			contextSerialize.setTargetEncoding(dataType);
		}

		byte[] data = amfDataList.serialize(contextSerialize, extra);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Depends on init having set parent; ByteBuffer.wrap shares the serialized array rather
		// than copying it.
		mediaStreams.broadcasePlayMessage(this, 0, buffer, dataType);
	}

	/**
	 * Marks the stream closed, closes the player if present, then runs the reset hook; unlike
	 * shutdown, it keeps the player reference.
	 */
	public void close()
	{
		isOpen = false;

		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * The receive flags and FPS limit share the instance monitor, so a value written on one thread
	 * is seen by reads on another.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Dispatches an incoming call by name. Only when the first element of the message has type 2
	 * is its value cast to String and looked up; unknown names and other types are ignored. The
	 * callback gets the whole list, including the name at index 0.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList list = function.getMessage();
		AMFData amfData = list.get(0);

		if (amfData.getType() == 2)
		{
			String callbackName = (String)amfData.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(callbackName);
			if (callback != null)
				callback.onCallback(this, function, list);
		}
	}

	public void unregisterCallback(String callbackName)
	{
		callbacks.remove(callbackName);
	}

	/**
	 * A later registration under the same name replaces the earlier one.
	 */
	public void registerCallback(String callbackName, IMediaStreamCallback callback)
	{
		callbacks.put(callbackName, callback);
	}

	/**
	 * Removal is by the constant-argument name alone; the callback argument is not consulted, so
	 * whatever is registered under that name is removed.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.subSequence("", 31 * 19));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.substring(-13 - -64, ""), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.substring(5 * 45, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.subSequence("", 11 * 41), callback);
	}

	/**
	 * All three overloads add to the same set; adding a listener that is already present has no
	 * effect.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Copies the set under its lock and calls the listeners outside it, so a listener may add or
	 * remove listeners during its callback without blocking or disturbing the iteration; call
	 * order follows the HashSet.
	 */
	public void notifyActionPlay(String name, double offset, double len, int transition)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
			listener.onPlay(this, name, offset, len, transition);
	}

	public void notifyActionPause(boolean isPause, long timeCode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
			listener.onPause(this, isPause, timeCode);
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 are told; the others are
	 * skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timeCode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, timeCode);
		}
	}

	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
			listener.onSeek(this, offset);
	}

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
			listener.onPublish(this, name, isRecord, isAppend);
	}

	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
			listener.onUnPublish(this, name, isRecord, isAppend);
	}

	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, dataPacket);
		}
	}

	/**
	 * Codec notices reach only IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, videoCodecInfo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : actionListenerCopy)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, audioCodecInfo);
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			actionListenerCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

        for (IMediaStreamActionNotify listener : actionListenerCopy)
        	listener.onStop(this);
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Thin wrappers over the shared IOPerformanceCounter that return whatever its increment
	 * methods return; updateLoggingValues later reads the in and out byte totals from the same
	 * counter.
	 */
	public long incrementMediaOutBytes(long bytes, long msgs)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, msgs);
	}

	public long incrementMediaLossBytes(long bytes, long msgs)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, msgs);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Concatenates the vhost name, application name, one of two constant-argument markers chosen
	 * by isPlay, the application instance name and the stream name, with empty separators between
	 * them.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay ? Base64.subSequence("", 47 * 59) : Base64.subSequence("", 57 * 41))+""+parent.getAppInstanceName()+""+this.name;
	}

	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}

	/**
	 * The four file methods delegate to the application instance's stream file mapper, passing
	 * this stream; a missing application instance is not checked for.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String baseName, String newExt, String directory)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, baseName, newExt, directory);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String baseName, String newExt, String directory)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, baseName, newExt, directory);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Prefers the client's per-stream data object and falls back to client.getResponseAMFObj(3);
	 * returns null when no client is attached.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes the elapsed time divided by 1000.0 under a constant-argument log key, so a timer
	 * reading of 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(700 / 121, ""), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes thirteen global log values by constant-argument keys and leaves other global values
	 * in place.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(476 / 83, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(659 / 120, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 288 / 81));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(39 * 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(19 - 16, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 5 + 86));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 35 * 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -39 - -59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 61 - 39));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(31 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 1098 / 232));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -48 - 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 10 - -31));
	}

	/**
	 * Writes byte totals, src and name into global log values, then a source path built from the
	 * client URI and the name, with the query string appended when present; play streams with a
	 * player then let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(607 / 142, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 551 / 166), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 737 / 149), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 88 + 82), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(45 * 57, ""), getName());

		IClient client = getClient();

		String streamName = getName();
		streamName = streamName == null ? "" : streamName;

		// Example: a URI value U and the name "cam1" give U followed directly by "cam1", because
		// the separator is empty; an empty name adds nothing, and a missing client gives an empty
		// URI part.
		String sourcePath = (client == null ? "" : client.getUri())+(streamName.length() > 0 ? ""+getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1460 / 222), sourcePath);
		// With a query string, both query keys receive it and it is appended to the source path
		// before the final put; without one, those two keys are removed so no earlier query value
		// remains under them.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(84 + 36, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(51 * 57, ""), queryStr);
			sourcePath += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 762 / 181));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(1001 / 144, ""));
		}
		// This put runs after the optional query append, so this key holds the path with the query
		// while the earlier key holds it without.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1 + 52), sourcePath);

		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player; size() follows the same rule.
	 */
	public double length()
	{
		double ret = 0;

		if (this.isPlay && this.player != null)
			ret = this.player.length();

		return ret;
	}

	public long size()
	{
		long ret = 0;

		if (this.isPlay && this.player != null)
			ret = this.player.size();

		return ret;
	}

	/**
	 * Deletes the stream's read file if it exists; an exception from the delete is logged and not
	 * rethrown.
	 */
	public void clear()
	{
		File f = this.getStreamFileForRead();

		if (f != null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.substring(114 - 28, "") + ex.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Computes four flags in index order (read, write, audio sample, video sample) from the
	 * client's matching access strings. For each one, an empty string grants access; otherwise the
	 * string is split, each trimmed non-empty entry is treated as a prefix, and access is granted
	 * if streamName starts with any of them.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] access = new boolean[4];

		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();

		if (readAccess.equals(""))
			access[0] = true;
		else if (readAccess.equals(""))
			access[0] = false;
		else
		{
			access[0] = false;
			// Example: entries "live" and "vod" grant "live/cam1" and "vodfile" but not "archive";
			// blank entries are skipped.
			String[] accessList = readAccess.split(Base64.subSequence("", 58 - -5));
			for (int j = 0; j < accessList.length; j++)
			{
				String accessParam = accessList[j].trim();
				if (accessParam.length() > 0)
				{
					// This is a prefix test, not an equality test, so an entry "cam" also grants
					// "camera2"; the first match ends the loop.
					if (streamName.startsWith(accessParam))
					{
						access[0] = true;
						break;
					}
				}
			}
		}

		// Same rule as read access, stored at index 1; indexes 2 and 3 below repeat it for audio
		// and video sample access.
		if (writeAccess.equals(""))
			access[1] = true;
		else if (writeAccess.equals(""))
			access[1] = false;
		else
		{
			access[1] = false;
			String[] accessList = writeAccess.split(FileChunk.substring(-52 - 57, ""));
			for (int j = 0; j < accessList.length; j++)
			{
				String accessParam = accessList[j].trim();
				if (accessParam.length() > 0)
				{
					if (streamName.startsWith(accessParam))
					{
						access[1] = true;
						break;
					}
				}
			}
		}

		if (audioSampleAccess.equals(""))
			access[2] = true;
		else if (audioSampleAccess.equals(""))
			access[2] = false;
		else
		{
			access[2] = false;
			String[] accessList = audioSampleAccess.split(FileChunk.substring(463 / 106, ""));
			for (int j = 0; j < accessList.length; j++)
			{
				String accessParam = accessList[j].trim();
				if (accessParam.length() > 0)
				{
					if (streamName.startsWith(accessParam))
					{
						access[2] = true;
						break;
					}
				}
			}
		}

		if (videoSampleAccess.equals(""))
			access[3] = true;
		else if (videoSampleAccess.equals(""))
			access[3] = false;
		else
		{
			access[3] = false;
			String[] accessList = videoSampleAccess.split(FileChunk.substring(50 - 42, ""));

			for (int j = 0; j < accessList.length; j++)
			{
				String accessParam = accessList[j].trim();
				if (accessParam.length() > 0)
				{
					if (streamName.startsWith(accessParam))
					{
						access[3] = true;
						break;
					}
				}
			}
		}

		return access;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long targetTC)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long targetTC, AMFPacket packet)
	{

	}

	public AMFPacket getVideoCodecConfigPacket(long targetTC)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long targetTC, AMFPacket packet)
	{

	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{

	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetType)
	{
		return null;
	}

	/**
	 * Joins client id and src with an empty separator: client 12 and src 3 give "123", and without
	 * a client the result is just "3".
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores the packetizer and repeater names and forwards both to the player if one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;

		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{

	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{

	}

	public boolean isPublishStreamReady(boolean noVideo, boolean noAudio)
	{
		return true;
	}

	/**
	 * Prefixes the stream name with the application instance's context string when an instance
	 * exists; otherwise returns the name alone.
	 */
	public String getContextStr()
	{
		String contextStr = getName();

		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;

		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return this.dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return this.dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the DVR recorder and repeater names and forwards them through initLiveStreamRepeating
	 * to the DVR player, not to the regular player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;

		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Looks up under dvrLock and returns null when no map exists yet or the name is absent;
	 * getLiveStreamDvr performs the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;

		synchronized(this.dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvrRecorder = dvrMap.get(name);
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * The caller must hold dvrLock; putDvrRecorder calls it inside that lock.
	 */
	private final void initDvrMap()
	{
		if (this.dvrMap == null)
			this.dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a fresh HashMap snapshot, empty when no map exists, so callers can iterate without
	 * holding dvrLock; the recorder objects themselves are shared, not copied.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> ret = new HashMap<String, ILiveStreamDvrRecorder>();

		synchronized(this.dvrLock)
		{
			if (this.dvrMap != null)
			{
				ret.putAll(this.dvrMap);
			}
		}

		return ret;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;

		synchronized(this.dvrLock)
		{
			if (this.dvrMap != null)
				liveStreamDvrRecorder = this.dvrMap.get(name);
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Returns the removed recorder, or null if the name is absent or no map exists; the map stays
	 * allocated even when it becomes empty.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrRecorderName)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;

		synchronized(this.dvrLock)
		{
			if (dvrMap != null)
			{
				liveStreamDvrRecorder = this.dvrMap.remove(dvrRecorderName);
			}
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Creates the map lazily and inserts under the lock; a second put with the same name replaces
	 * the first.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(this.dvrLock)
		{
			this.initDvrMap();
			this.dvrMap.put(name, dvrRecorder);
		}
	}

	/**
	 * The caller must hold transcoderLock; putLiveStreamTranscoder calls it inside that lock.
	 */
	private final void initTranscoderMap()
	{
		if (this.transcoderMap == null)
			this.transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Snapshot copy taken under transcoderLock, empty when no transcoder has been added.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> ret = new HashMap<String, ILiveStreamTranscoder>();

		synchronized(this.transcoderLock)
		{
			if (this.transcoderMap != null)
			{
				ret.putAll(this.transcoderMap);
			}
		}

		return ret;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;

		synchronized(this.transcoderLock)
		{
			if (this.transcoderMap != null)
				liveStreamTranscoder = this.transcoderMap.get(name);
		}
		return liveStreamTranscoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;

		synchronized(this.transcoderLock)
		{
			if (this.transcoderMap != null)
				liveStreamTranscoder = this.transcoderMap.remove(transcoderName);
		}

		return liveStreamTranscoder;
	}

	/**
	 * Same lazy create-and-put as putDvrRecorder, with a later put under the same name replacing
	 * the earlier one.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized(this.transcoderLock)
		{
			this.initTranscoderMap();
			this.transcoderMap.put(name, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

}
