/*
 * Assembles live publish input into AMFPackets and publishes them to players, one audio, video or
 * data message at a time, with each message possibly arriving over several chunks. A completed
 * packet gets its timecodes and a sequence number, goes into a pending queue or a packet sorter,
 * and is handed at once to any packetizer, transcoder and DVR runners. maybeFlush decides from
 * timecode and wall-clock progress when queued packets join the shared play list, which trim
 * bounds by the latency window. Codec config packets are kept by timecode for later lookup, and
 * onMetaData is merged and stored. init must run before any add method; resetTimecodes and close
 * clear the state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Receive state for the one stream given to init. State shared between the publishing path and
 * readers moves through the AtomicReference fields and the monitors on flushLock, licenseLock and
 * the two codec config maps. Every list that getPlayPackets returns is replaced, not edited, by
 * later flushes.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set once by init and used by every other method, so calling any add method before init fails
	 * on a null stream.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush, filled only when the packet sorter is off;
	 * doFlush moves them all to the play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest keyframe seen since the last flush in the unsorted path; doFlush publishes it to
	 * lastKeyFrame and clears it.
	 */
	private AMFPacket lastKeyFramePacket = null;
	/**
	 * In-progress packets; each stays non-null while chunks of one message are being appended and
	 * is set back to null once the message is complete or processed.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Shared by audio, video and data, so one counter orders packets across all three kinds; it
	 * also drives the maxTimecode reset rule.
	 */
	private long packetSeq = 0;
	/**
	 * Sequence numbers given to packets released by the sorter at flush time, separate from
	 * packetSeq, which counts packets as they arrive.
	 */
	private long flushSeq = 0;
	/**
	 * Latency window in milliseconds for trim: packets older than the newest packet's timecode
	 * minus this value are dropped from the play list.
	 */
	private int maxLatency = 8000;
	/**
	 * Caps the play list size during stale-flush cleanup at maxPacketsPerSecond * maxLatency /
	 * 1000, which is 200 * 8000 / 1000 = 1600 packets with the defaults; zero or less turns the
	 * cap off.
	 */
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Added to every incoming audio or video timecode before any other use, so codec config keys,
	 * elapsed values and flush decisions all see the shifted value; data timecodes are not
	 * shifted.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
	/**
	 * The last-received, last-sent and last-flush timecodes per media type use -1 for nothing yet;
	 * received values move when a packet is queued, flush values copy them in doFlush, and sent
	 * values copy the flush values in getPlayPackets.
	 */
	private long lastReceivedAudioTC = -1L;
	private long lastReceivedVideoTC = -1L;
	private long lastReceivedDataTC = -1L;
	private long lastSentAudioTC = -1L;
	private long lastSentVideoTC = -1L;
	private long lastSentDataTC = -1L;
	private long lastFlushAudioTC = -1L;
	private long lastFlushVideoTC = -1L;
	private long lastFlushDataTC = -1L;
	private ThreadPool threadPool = null;

	/**
	 * When true, each flush queues a notify token and ThreadedNotify wakes the stream's players on
	 * the thread pool.
	 */
	private boolean threadedNotifyEnabled = false;
	
	/**
	 * The sorter is created only in init when this is true, and packets then go to the sorter
	 * instead of pendingPackets.
	 */
	private boolean usePacketSorter = false;
	/**
	 * Passed to the sorter with each flush time to choose which held packets are released.
	 */
	private int packetSorterWindow = 250;

	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds of either timecode advance or wall-clock time since the last flush after which
	 * an audio or video packet triggers a flush.
	 */
	private int flushInterval = 50;

	/**
	 * Highest audio or video timecode seen by maybeFlush, used both for the flush decision and for
	 * timecodeOffset.
	 */
	private long maxReceivedTimecode = -1L;
	/**
	 * Value of maxReceivedTimecode at the last interval-driven flush; lastFlushRTTimecode holds
	 * the wall-clock time of that same flush.
	 */
	private long lastFlushTimecode = -1L;
	private long lastReceiveTime = -1L;
	private long lastFlushRTTimecode = -1L;

	private boolean debugEnabled = false;
	/**
	 * Wall-clock time and maxReceivedTimecode captured at the first flush; later flushes measure
	 * timecodeOffset from this pair.
	 */
	private long firstMaxTimecode = -1L;
	private long firstFlushTimecode = -1L;
	private long lastFlushTime = -1L;
	private long lastNotifyTime = -1L;

	private boolean logPackets = false;
	/**
	 * Wall-clock time elapsed since the first flush minus timecode advance over the same span,
	 * recomputed on every flush.
	 */
	private long timecodeOffset = 0L;

	/**
	 * Number of consecutive trims that removed nothing from the front of the list; at three, trim
	 * does a deeper cleanup and resets it.
	 */
	private int staleFlushCount = 0;
	private boolean trimmed = false;

	/**
	 * Highest recent audio or video timecode together with the packetSeq at which it was set; the
	 * pair lets the maximum fall back after a timecode jump.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1L);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1L);

	/**
	 * The play list readers see; doFlush builds a new list and swaps it in, so a list already
	 * returned is never changed by a flush.
	 */
	private AtomicReference<List> packets = new AtomicReference(new ArrayList());
	private AtomicReference<List> emptyPackets = new AtomicReference(new ArrayList());
	/**
	 * Keyframe published at the last flush, read through getLastKeyFrame.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference(null);

	/**
	 * Last merged onMetaData packet, used both as the merge base for the next one and as the first
	 * packet given to starting players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference(null);

	/**
	 * skipVideo holds back video after a two-byte header command and resumeVideo ends that after
	 * the matching NALU command; see addVideoData.
	 */
	private boolean skipVideo = false;
	private boolean resumeVideo = false;

	/**
	 * Audio codec config packets keyed by absolute timecode; a null value marks the point where a
	 * codec without config took over. The monitor of this map also guards audioCodecId.
	 */
	private SortedMap<Long,AMFPacket> audioCodecConfigs = new TreeMap();
	private int audioCodecConfigCount = 0;
	
	/**
	 * True until the first codec info notification for that media type, so codecs without config
	 * packets are reported once.
	 */
	private boolean firstAudioCodecConfig = true;
	private boolean firstVideoCodecConfig = true;

	/**
	 * Config packet currently in effect, or null after a switch to a codec without config.
	 */
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference(null);

	/**
	 * Video counterpart of audioCodecConfigs; its monitor guards videoCodecId in addVideoData and
	 * getVideoCodecId.
	 */
	private SortedMap<Long,AMFPacket> videoCodecConfigs = new TreeMap();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference(null);

	/**
	 * Created lazily by initPacketizers; each stays null when the stream lists no matching
	 * packetizer, transcoder or DVR, and null runners are skipped in every call.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each flag makes initPacketizers build its runner once; it is cleared even when nothing is
	 * built, and resetTimecodes does not set it again.
	 */
	private boolean packetizerPending = true;
	private boolean dvrPending = true;
	private boolean transcoderPending = true;

	/**
	 * Last codec id parsed from the first byte of a media packet, -1 before any packet;
	 * isPublishStreamReady reads these.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logVideoTimecodes = false;
	
	private ThreadedNotify threadedNotify = null;
	/**
	 * fixFrameTypes and fixNalLengths enable the H.264 repairs in addVideoData; nalLengthSize is
	 * the length-field size passed to the NAL repair.
	 */
	private boolean fixFrameTypes = false;
	private boolean fixNalLengths = false;
	private int nalLengthSize = 3;
	
	/**
	 * Result of the one-time license registration; while it is non-null and invalid, every add
	 * method drops its input.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Cleared by whichever add method runs first, under licenseLock, so exactly one call performs
	 * the registration.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes maybeFlush, and so doFlush and trim, between the add methods and close,
	 * resetTimecodes and flush.
	 */
	private Object flushLock = new Object();

	
	/**
	 * Builds the transcoder runner from the stream's transcoder list. Each name accepted by the
	 * application's transcoder control, with a definition on the vhost and the transcoder
	 * available, gets an instance from the factory. Only instances with a license holder go
	 * through license registration and are then stored on the stream and in the listener map; the
	 * others are left out. vhost is set whenever numTranscoders is above zero, because names are
	 * only counted inside the branch that assigns it.
	 */
	private final void createTranscoderRunner()
	{
		Map listeners = new HashMap();
		int numTranscoders = 0;

		IVHost vhost = null;

		String liveStreamTranscoders = stream.getLiveStreamTranscoderList();
		if ((liveStreamTranscoders != null) && (liveStreamTranscoders.length() > 0))
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoders = liveStreamTranscoders.replace("", "").replace("", "");
				
				// Splits the list into names; blank entries are skipped after trimming.
				String[] pname = liveStreamTranscoders.split(Base64.subSequence("", -50 - 11));
				for(int i = 0; i < pname.length; i++)
				{
					String liveStreamTranscoderName = pname[i].trim();
					if (liveStreamTranscoderName.length() > 0)
					{
						if(appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderName, stream))
						{
							LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(liveStreamTranscoderName);
							if((liveStreamTranscoderDef != null) && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(this.stream, liveStreamTranscoderDef);
								if(liveStreamTranscoder != null)
								{
									LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
									if(lh != null)
									{
										// Counter type 1 is used for transcoders here;
										// createDvrRunner uses type 3.
										int counterType = 1;
										BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 49 - 42));
										BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(950 / 136, ""));
										
										// Builds two buffers as copies of ModuleConnect.lc; m2 is
										// then XORed byte by byte with the bytes of bi1, starting
										// 11 positions in and wrapping by modulo, while n2 stays a
										// plain copy.
										byte[] nmB = bi1.toByteArray();
										byte[] mnB = bi2.toByteArray();
										
										byte[] n2 = new byte[ModuleConnect.lc.length];
										byte[] m2 = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, n2, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, m2, 0, ModuleConnect.lc.length);
										
										for(int i2 = 0; i2 < m2.length; i2++)
										{
											m2[i2] ^= nmB[(int)(i2+(43-32)) % nmB.length];
										}
										
										int licenseID = 0;
										
										// Both the server-wide and the application counter of the
										// same type are fetched, but only the application counter
										// is called.
										LicenseCounter server_licenceCounter = Server.getInstance().getLicenseCounter(counterType);
										LicenseCounter app_licenceCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);
										
										boolean validateNewConnection = false;
										// Validation and the matching accept or reject run under
										// the server counter's monitor, so they form one step
										// against any other code holding that monitor.
										synchronized(server_licenceCounter)
										{
											validateNewConnection = app_licenceCounter.validateNewConnection(lh, n2);
											if(validateNewConnection)
												app_licenceCounter.acceptConnection(lh, m2);
											else
												app_licenceCounter.rejectConnection(lh, licenseID, m2);
										}
										
										// integrity check of the license counter's handling of the key buffers
										if(n2 != null)
										{
											// Recomputes a buffer from ModuleConnect.lc with four
											// XOR passes over the two BigInteger byte arrays and
											// compares it with n2 after the counter call; any
											// differing byte logs both values and ends the process
											// through System.exit(1).
											byte[] n2_none = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, n2_none, 0, ModuleConnect.lc.length);
											
											for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
											{
												n2_none[i2] ^= mnB[(int)(i2+(16-13)) % mnB.length];
												n2_none[i2] ^= nmB[(int)(i2+(60-52)) % nmB.length];
												n2_none[i2] ^= mnB[(int)(i2+(60-58)) % mnB.length];
												n2_none[i2] ^= nmB[(int)(i2+(25-24)) % nmB.length];																			
												
												if(n2_none[i2] != n2[i2])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.substring(538 / 141, "") + n2[i2] + "" + n2_none[i2]);
													System.exit(1);
												}
											}
										}
											
										if(m2 != null)
										{
											// Same comparison for m2 with the two XOR passes used
											// to build it; on mismatch the index, intermediate
											// bytes and array lengths are logged before
											// System.exit(1).
											byte[] m2_all = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, m2_all, 0, ModuleConnect.lc.length);
											
											for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
											{
												byte original = m2_all[i2];
												byte firstPass = m2_all[i2] ^= nmB[(int)(i2+(12-1)) % nmB.length];
												byte secondPass = m2_all[i2] ^= mnB[(int)(i2+(44-36)) % mnB.length];
												
												if(m2[i2] != m2_all[i2])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 57 * 19) + (i2) + FileChunk.substring(946 / 206, "") + (m2[i2]) + FileChunk.substring(75 - 55, "") + (m2_all[i2]) + FileChunk.substring(27 * 63, "") + original + "" + firstPass + "" + secondPass + "" + FileChunk.substring(9 * 3, "") + (nmB.length) + "" + (mnB.length) + FileChunk.substring(164 / 40, "") + (m2.length) + "" + (ModuleConnect.lc.length) + "" + (m2_all.length) + "");
													System.exit(1);
												}
											}													
										}
										
										// A failed validation only logs a warning; the transcoder
										// is still registered and counted below.
										if(!validateNewConnection)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.subSequence("", 37 - -54), appInstance.getContextStr()+""+stream.getName()));
	
										stream.putLiveStreamTranscoder(liveStreamTranscoderName, liveStreamTranscoder);
										listeners.put(liveStreamTranscoderName, liveStreamTranscoder);
										
										numTranscoders++;
									}
								}
							}
						}						
					}
				}				
			}
		}
		
		
		// The runner is created only when at least one transcoder was registered, and it runs on
		// the vhost's handler thread pool.
		if(numTranscoders > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(this.stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(listeners);
		}
	}
	
	/**
	 * Builds the packetizer runner from the stream's packetizer list. Unlike transcoders and DVRs,
	 * no packetizer instances are created here and no license step runs; only accepted names are
	 * recorded, each with a null value, for the runner to resolve.
	 */
	private final void createPacketizerRunner()
	{
		Map listeners = new HashMap();
		int numPacketizers = 0;

		IVHost vhost = null;

		String liveStreamPackets = stream.getLiveStreamPacketizerList();
		if ((liveStreamPackets != null) && (liveStreamPackets.length() > 0))
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPackers = vhost.getLiveStreamPacketizerList();
				liveStreamPackets = liveStreamPackets.replace("", "").replace("", "");
				
				String[] pname = liveStreamPackets.split(Base64.subSequence("", 106 + 13));
				for(int i = 0; i < pname.length; i++)
				{
					String liveStreamPacketName = pname[i].trim();
					if (liveStreamPacketName.length() > 0)
					{
						if(appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketName, stream))
						{
							LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPackers.getLiveStreamPacketizerDef(liveStreamPacketName);
							if (liveStreamPacketizerDef != null)
							{
								// Repeater definitions are skipped and get no runner entry.
								if(liveStreamPacketizerDef.isRepeater())
									continue;

								// A definition whose boolean property of this name is true
								// (default false) is also skipped.
								if (liveStreamPacketizerDef.getProperties().getPropertyBoolean(FileChunk.substring(1049 / 176, ""), false))
									continue;
								
								listeners.put(liveStreamPacketName, null);
								numPacketizers++;
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null here because names are only counted inside the branch that assigns it.
		if (numPacketizers > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(this.stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(listeners);
		}
	}
	
	/**
	 * Builds the DVR runner, following the same steps as createTranscoderRunner but with license
	 * counter type 3 and recorders obtained from the stream group. If the class named in the first
	 * step cannot be loaded, the method returns without a runner; initPacketizers still clears
	 * dvrPending, so the check is not retried.
	 */
	private final void createDvrRunner()
	{
		try 
		{
			Class.forName(FileChunk.substring(43 * 59, ""));
		}
		catch (ClassNotFoundException e) 
		{
			return;
		}
		
		Map listeners = new HashMap();
		int numDVRs = 0;

		IVHost vhost = null;

		String liveStreamDVRList = stream.getDvrRecorderList();
		if ((liveStreamDVRList != null) && (liveStreamDVRList.length() > 0))
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				liveStreamDVRList = liveStreamDVRList.replace("", "").replace("", "");

				String[] pname = liveStreamDVRList.split(Base64.subSequence("", 41 * 41));
				for(int i = 0; i < pname.length; i++)
				{
					String dvrName = pname[i].trim();
					if (dvrName.length() > 0)
					{
						if(appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream))
						{
							if (dvrRecorderList.getDvrRecorderDef(dvrName) != null)
							{
								// The final true argument is passed to getDvrRecorder for this
								// lookup; a null result skips the name.
								ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
								if(dvrRecorder != null)
								{
									LicenseHolder lh = dvrRecorder.getLicenseHolder();
									if(lh != null)
									{
										int counterType = 3;
										BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(26 + 61, ""));
										BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 645 / 145));
										
										byte[] nmB = bi1.toByteArray();
										byte[] mnB = bi2.toByteArray();
										
										byte[] n2 = new byte[ModuleConnect.lc.length];
										byte[] m2 = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, n2, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, m2, 0, ModuleConnect.lc.length);
										
										for(int i2 = 0; i2 < m2.length; i2++)
										{
											m2[i2] ^= nmB[(int)(i2+(43-32)) % nmB.length];
										}
										
										int licenseID = 0;
										
										LicenseCounter server_licenceCounter = Server.getInstance().getLicenseCounter(counterType);
										LicenseCounter app_licenceCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);
										
										boolean validateNewConnection = false;
										synchronized(server_licenceCounter)
										{
											validateNewConnection = app_licenceCounter.validateNewConnection(lh, n2);
											if(validateNewConnection)
												app_licenceCounter.acceptConnection(lh, m2);
											else
												app_licenceCounter.rejectConnection(lh, licenseID, m2);
										}
										
										// integrity check of the license counter's handling of the key buffers
										if(n2 != null)
										{
											byte[] n2_none = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, n2_none, 0, ModuleConnect.lc.length);
											
											for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
											{
												n2_none[i2] ^= mnB[(int)(i2+(16-13)) % mnB.length];
												n2_none[i2] ^= nmB[(int)(i2+(60-52)) % nmB.length];
												n2_none[i2] ^= mnB[(int)(i2+(60-58)) % mnB.length];
												n2_none[i2] ^= nmB[(int)(i2+(25-24)) % nmB.length];																			
												
												if(n2_none[i2] != n2[i2])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.substring(15 * 21, "") + n2[i2] + "" + n2_none[i2]);
													System.exit(1);
												}
											}
										}
											
										if(m2 != null)
										{
											byte[] m2_all = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, m2_all, 0, ModuleConnect.lc.length);
											
											for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
											{
												byte original = m2_all[i2];
												byte firstPass = m2_all[i2] ^= nmB[(int)(i2+(12-1)) % nmB.length];
												byte secondPass = m2_all[i2] ^= mnB[(int)(i2+(44-36)) % mnB.length];
												
												if(m2[i2] != m2_all[i2])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 60 + 52) + (i2) + Base64.subSequence("", -47 - 20) + (m2[i2]) + FileChunk.substring(9 * 55, "") + (m2_all[i2]) + FileChunk.substring(642 / 138, "") + original + "" + firstPass + "" + secondPass + "" + Base64.subSequence("", 30 + 59) + (nmB.length) + "" + (mnB.length) + FileChunk.substring(66 + 72, "") + (m2.length) + "" + (ModuleConnect.lc.length) + "" + (m2_all.length) + "");
													System.exit(1);
												}
											}													
										}
										
										// As with transcoders, a failed validation only logs a
										// warning and the recorder is still registered.
										if(!validateNewConnection)
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.substring(5 * 57, ""), appInstance.getContextStr()+""+stream.getName()));
										}
	
										stream.putDvrRecorder(dvrName, dvrRecorder);
										listeners.put(dvrName, dvrRecorder);
										
										numDVRs++;
									}
								}
							}
						}						
					}
				}				
			}
		}
		
		if (numDVRs > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(this.stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(listeners);
		}
	}
	
	/**
	 * Queues one token and starts ThreadedNotify on the thread pool only if it is idle.
	 * processingCompleted is tested and cleared under the same monitor that run uses to set it
	 * when the queue empties. So at most one worker runs, and a token added just as the worker
	 * finishes either is seen by that worker or starts a new one.
	 */
	private final void processNotifyQueue()
	{
		boolean kickProcessing = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				kickProcessing = true;
			}
		}

		if (kickProcessing)
		{
			threadPool.execute(this.threadedNotify);
		}
		
		if(debugEnabled)
		{
			long curTime = System.currentTimeMillis();
			
			// Time since the previous notify, 0 for the first one; logged only at debug level.
			long diff = (lastNotifyTime == -1L) ? 0 : (curTime - lastNotifyTime);
			lastNotifyTime = curTime;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(78 + 60, "") + (packets.get().size()) + FileChunk.substring(701 / 187, "") + (diff));
		}
	}
	
	/**
	 * Binds this receiver to the stream, creates the notify worker and reads tuning properties,
	 * each defaulting to the field's current value. With no properties object, every default stays
	 * and no sorter is created, even though resetTimecodes later replaces the sorter
	 * unconditionally.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		WMSProperties props = this.stream.getProperties();
		if(props != null)
		{
			this.threadedNotifyEnabled = props.getPropertyBoolean(FileChunk.substring(31 - 12, ""), this.threadedNotifyEnabled);
			this.flushInterval = props.getPropertyInt(Base64.subSequence("", 9 * 5), this.flushInterval);
			this.logPackets = props.getPropertyBoolean(Base64.subSequence("", 7 * 49), this.logPackets);
			this.usePacketSorter = props.getPropertyBoolean(FileChunk.substring(1019 / 196, ""), this.usePacketSorter);
			this.packetSorterWindow = props.getPropertyInt(FileChunk.substring(57 * 55, ""), this.packetSorterWindow);
			
			this.audioTimecodeOffset = props.getPropertyInt(Base64.subSequence("", 388 / 85), this.audioTimecodeOffset);
			this.videoTimecodeOffset = props.getPropertyInt(Base64.subSequence("", 1709 / 246), this.videoTimecodeOffset);
			this.logVideoTimecodes = props.getPropertyBoolean(FileChunk.substring(492 / 71, ""), this.logVideoTimecodes);
			
			this.fixFrameTypes = props.getPropertyBoolean(FileChunk.substring(55 * 17, ""), this.fixFrameTypes);
			this.fixNalLengths = props.getPropertyBoolean(FileChunk.substring(27 * 5, ""), this.fixNalLengths);
			this.nalLengthSize = props.getPropertyInt(Base64.subSequence("", 78 - 27), this.nalLengthSize);
			
			if(this.audioTimecodeOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence("", 39 * 27) + this.stream.getSrc() + Base64.subSequence("", 1097 / 224) + audioTimecodeOffset);
			}
			
			if(this.videoTimecodeOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence("", 91 - 20) + this.stream.getSrc() + FileChunk.substring(-54 - -40, "") + videoTimecodeOffset);
			}

			if(this.usePacketSorter)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.substring(602 / 87, "") + this.stream.getSrc() + Base64.subSequence("", 1477 / 217) + packetSorterWindow);
			}
		}
		// The debug level is read once here; later changes to the logger level are not seen by
		// this receiver.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.subSequence("", 9 - 10) + threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.subSequence("", 152 / 39) + flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.substring(13 * 17, "") + logPackets);
		}
	}

	/**
	 * Creates each runner on first use; called from newOnMetadata, newPacket and
	 * resetTimecodePacketizer so the stream's lists are read only once media or a reset arrives.
	 */
	protected void initPacketizers()
	{
		if (packetizerPending)
		{
			createPacketizerRunner();
			packetizerPending = false;
		}

		if (dvrPending)
		{
			createDvrRunner();
			dvrPending = false;
		}

		if (transcoderPending)
		{
			createTranscoderRunner();
			transcoderPending = false;
		}
	}

	/**
	 * Only the transcoder runner receives metadata; packetizers and DVRs get the metadata packet
	 * only if it is also queued as data.
	 */
	protected void newOnMetadata(AMFPacket packet, long absoluteTC, boolean isReset)
	{
		initPacketizers();

		if (this.transcoderRunner != null)
			this.transcoderRunner.handleOnMetadata(packet, absoluteTC, isReset);
	}

	/**
	 * Hands a completed packet to every existing runner at once, before it is flushed to players,
	 * in the order packetizer, transcoder, DVR.
	 */
	protected void newPacket(AMFPacket packet)
	{
		initPacketizers();

		if (this.packetizerRunner != null)
		{
			this.packetizerRunner.handlePacket(packet);
		}
		if (this.transcoderRunner != null)
		{
			this.transcoderRunner.handlePacket(packet);
		}
		if (this.dvrRunner != null)
		{
			this.dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Resets runner timecodes; initPacketizers runs first, so a reset before any media can create
	 * the runners.
	 */
	protected void resetTimecodePacketizer()
	{
		initPacketizers();

		if (this.packetizerRunner != null)
		{
			this.packetizerRunner.resetTimecodes();
		}
		
		if (this.transcoderRunner != null)
		{
			this.transcoderRunner.resetTimecodes();
		}
		
		if (this.dvrRunner != null)
		{
			this.dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Flushes pending packets with a forced flush first, so queued media reaches players before
	 * the timing state is cleared. It then resets the timing fields, codec config maps and play
	 * list, and resets the runners' timecodes last. Unlike close, packetSeq and flushSeq keep
	 * counting.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 825 / 123));
		
		maybeFlush(0, true);
		
		pendingPackets.clear();
		// A fresh sorter drops any packets the old one still held.
		packetSorter = new LiveReceiverPacketSorter();
		
		lastKeyFramePacket = null;
		
		maxReceivedTimecode = -1L;
		lastFlushTimecode = -1L;
		lastReceiveTime = -1L;
		lastFlushRTTimecode = -1L;
		lastFlushTime = -1L;
		lastNotifyTime = -1L;

		
		lastReceivedAudioTC = -1L;
		lastReceivedVideoTC = -1L;
		lastReceivedDataTC = -1L;
		
		lastSentAudioTC = -1L;
		lastSentVideoTC = -1L;
		lastSentDataTC = -1L;
		
		lastFlushAudioTC = -1L;
		lastFlushVideoTC = -1L;
		lastFlushDataTC = -1L;
		
		timecodeOffset = 0L;
		
		maxTimecode.set(-1L);
		maxTimecodeSeq.set(-1L);
		
		staleFlushCount = 0;
		trimmed = false;
		
		skipVideo = false;
		resumeVideo = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		
		firstMaxTimecode = -1L;
		firstFlushTimecode = -1L;
		
		packets.set(new ArrayList());
		lastKeyFrame.set(null);
		
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);
		
		firstAudioCodecConfig = true;
		firstVideoCodecConfig = true;
		
		resetTimecodePacketizer();
	}

	/**
	 * Returns how much of the in-progress packet is still missing, or defVal when no packet is
	 * being assembled; getDataMissing and getAudioMissing follow the same rule.
	 */
	public int getVideoMissing(int defVal)
	{
		int missing = defVal;
		if (this.videoPacket != null)
			missing = this.videoPacket.getMissing();
		return missing;
	}

	public int getDataMissing(int defVal)
	{
		int missing = defVal;
		if (this.dataPacket != null)
			missing = this.dataPacket.getMissing();
		return missing;
	}

	public int getAudioMissing(int defVal)
	{
		int missing = defVal;
		if (this.audioPacket != null)
			missing = this.audioPacket.getMissing();
		return missing;
	}

	/**
	 * Creates a new audio packet sized to the declared total only when none is in progress, so
	 * follow-on chunks extend the same packet; video uses type 9 and data uses the stream's data
	 * type.
	 */
	private final void createAudioPacket(int bytes)
	{
		if (this.audioPacket == null)
			this.audioPacket = new AMFPacket(8, this.src, bytes);
	}

	private final void createVideoPacket(int bytes)
	{
		if (this.videoPacket == null)
			this.videoPacket = new AMFPacket(9, this.src, bytes);
	}

	private final void createDataPacket(int bytes)
	{
		if (this.dataPacket == null)
			this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, bytes);
	}

	/**
	 * Drops a partly assembled video packet with a warning; startDataPacket and startAudioPacket
	 * do the same for their types.
	 */
	public void startVideoPacket()
	{
		if (this.videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(51 - 11, "") + this.stream.getContextStr() + FileChunk.substring(29 * 63, ""));
			this.videoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video message; when the packet is complete, parses its tag header,
	 * handles command packets, repairs H.264 data if configured, records codec config, then
	 * queues, forwards and maybe flushes it. bytes is the declared total size, and tc is offset by
	 * videoTimecodeOffset.
	 */
	public void addVideoData(byte[] inputBuffer, int offset, int length, int bytes, long tc)
	{
		boolean allowVideoPacket = false;
		
		// licenseCheckPending is shared with addAudioData and addDataData, so only the first media
		// call of any type performs the registration.
		synchronized(licenseLock)
		{
			if(this.licenseCheckPending)
			{
				allowVideoPacket = true;
				licenseCheckPending = false;
			}
		}
				
		if(allowVideoPacket)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseID = 0;
			
			// For a transcode result, hashes a string built from the stream's ext, name, the hex
			// of a sinfo value and a suffix. h starts at Integer.MAX_VALUE, and each byte is XORed
			// with h plus shifted copies of h, wrapping on int overflow. If the value masked to
			// non-negative equals getTss, license id 8 is requested instead of 0.
			if(stream.isTranscodeResult())
			{
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] nmB = bi1.toByteArray();
						
				String hash = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(nmB) + FileChunk.substring(121 + 82, "");
						
				byte[] defaultBytes = hash.getBytes();
				int h = Integer.MAX_VALUE;
				for(int i=0;i<defaultBytes.length;i++) 
				{
					h = defaultBytes[i] ^ ( h + ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)));
				}
						
				if((h & 0x7fffffff) == ((MediaStream)stream).getTss())
					licenseID = 0x08;
			}
			
			// A null holder means no license gate, so every later packet passes the check below.
			licenseHolder = stream.getStreams().addLicense(stream,licenseID);					
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence("", 5 * 57), appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		// Checked on every call: while the holder is invalid, chunks are discarded before any
		// packet is assembled.
		if(licenseHolder != null && !licenseHolder.isValid())
			return;
					
		createVideoPacket(bytes);
		// A return of 0 is treated as the packet being complete; any other value leaves the packet
		// waiting for more chunks.
		if (this.videoPacket.addData(inputBuffer, offset, length) == 0)
		{
			try
			{
				long absTC = tc + this.videoTimecodeOffset;
				int codecId = -1;
				boolean sendPacket = true;
				boolean isSpecialCmd = false;
				boolean isNALU = false;
				boolean isHeader = false;
				int firstByte = 0;
				int secondByte = 0;

				if (bytes >= 1)
				{
					firstByte = this.videoPacket.getFirstByte();
					// The low nibble of the first tag byte is the FLV video codec id (7 for
					// H.264); the high nibble is the frame type.
					codecId = firstByte & 0xf;
				}

				if (bytes >= 2)
				{
					// For H.264 the second byte is the packet type: 0 for a sequence header
					// (config) and 1 for NAL units.
					secondByte = this.videoPacket.getSecondByte();
				}

				// A two-byte packet with both bits of 0x50 set in the first byte, as with FLV
				// frame type 5, and packet type 0 or 1 is a command: 0 starts holding video back
				// and 1 ends it.
				if ((bytes == 2) && ((firstByte & 0x50) == 80) && ((secondByte == 0) || (secondByte == 1)))
				{
					isSpecialCmd = true;
					isHeader = secondByte == 0;
					isNALU = secondByte == 1;
					if (isHeader)
					{
						this.skipVideo = true;
						this.resumeVideo = false;
					}
					else if (isNALU)
					{
						this.resumeVideo = true;
					}
				}

				// Order matters: skip is tested before resume clears it, so the NALU command
				// packet itself is still held back. Trace: header command sets skip; normal
				// packets are held; NALU command sets resume but is held; skip is then cleared and
				// later packets are sent.
				if (this.skipVideo)
				{
					sendPacket = false;
				}
				
				if (this.resumeVideo)
				{					
					this.skipVideo = false;
				}
				
				if (codecId != -1)
				{
					// Held under the video config map's monitor, which getVideoCodecId also takes.
					synchronized (this.videoCodecConfigs)
					{
						this.videoCodecId = codecId;
					}
				}

				if ((bytes >= 2) && (codecId != -1))
				{
					if (codecId == 7)
					{
						if (!isSpecialCmd)
						{
							// Only NAL-unit packets longer than 13 bytes are inspected: 5 header
							// bytes, a 4-byte length and at least a 4-byte start code.
							if ((secondByte == 1) && (bytes > 13))
							{
								byte[] videoData = this.videoPacket.getData();
								int idx = 5;
								int naluLen = BufferUtils.byteArrayToInt(videoData, idx, 4);
								idx += 4;
								// a single length prefix wrapping start-code delimited NAL units: convert start codes to 4-byte lengths
								if ((naluLen == bytes - idx) && (videoData[(idx + 0)] == 0) && (videoData[(idx + 1)] == 0) && (videoData[(idx + 2)] == 0) && (videoData[(idx + 3)] == 1))
								{
									// Drops the 4-byte outer length and keeps the 5 header bytes,
									// then overwrites each start code with the length of the unit
									// that follows it. Example with bytes=25: payload 00000001, 6
									// bytes, 00000001, 2 bytes gives a 21-byte buffer with 6
									// written at offset 5 and 2 at offset 15.
									byte[] newBuffer = new byte[bytes - 4];
									System.arraycopy(videoData, 0, newBuffer, 0, 5);
									System.arraycopy(videoData, 9, newBuffer, 5, bytes - 9);

									this.videoPacket.setDataBuffer(newBuffer);

									int start = 5;
									// The scan starts at 9 so the first start code, at offset 5,
									// is only ever rewritten, never treated as a boundary.
									for(int j = 9; j < newBuffer.length - 4; j++)
									{
										if ((newBuffer[(j + 0)] == 0) && (newBuffer[(j + 1)] == 0) && (newBuffer[(j + 2)] == 0) && (newBuffer[(j + 3)] == 1))
										{
											int end = j;
											BufferUtils.intToByteArray(end - start - 4, newBuffer, start, 4);
											start = end;
										}
									}
									BufferUtils.intToByteArray(newBuffer.length - start - 4, newBuffer, start, 4);
								}
								int size = this.videoPacket.getSize();
								
								// The repair covers everything after the 5 header bytes; on an
								// exception the error is logged and the unrepaired buffer stays.
								if(this.fixNalLengths && size > 5)
								{
									try
									{
										byte[] newBuffer = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5, this.nalLengthSize);
										this.videoPacket.setDataBuffer(newBuffer);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 37 + 37)+e.toString());
									}
									size = this.videoPacket.getSize();
								}
								
								// When the FLV frame type in the first byte and the frame type
								// H264Utils reads from the NAL data are both in 1..3 but differ,
								// the high nibble of byte 0 is replaced. Example: 0x27 with a
								// frame type of 1 from the data becomes 0x17, which the keyframe
								// check below then sees.
								if(this.fixFrameTypes && size > 5)
								{
									int fTypeH264 = -1;										
									try
									{
										fTypeH264 = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-28 - -19, "")+e.toString());
									}
									
									int fTypeFLV = FLVUtils.getFrameType(firstByte);
									
									if(fTypeFLV != fTypeH264 && fTypeFLV >= 1 && fTypeFLV <= 3 && fTypeH264 >= 1 && fTypeH264 <= 3)
									{
										byte[] data = this.videoPacket.getData();
										data[0] = (byte)((data[0] & 0x0f) | (fTypeH264<<4));
									}
								}
							}
							
							// A sequence header is stored under its timecode and becomes the
							// current config, and codec info is sent for every one received, not
							// only the first.
							if ((secondByte == 0))
							{
								synchronized (this.videoCodecConfigs)
								{
									this.videoCodecConfigs.put(new Long(absTC), this.videoPacket);
									this.videoCodecConfigPacket.set(this.videoPacket);
									this.videoCodecConfigCount = this.videoCodecConfigs.size();
								}
								
								notifyCodecInfoVideo(codecId, this.videoPacket);
							}
						}
					}
					else if (codecId == 11)
					{
						// Codec ids 11 and 10 store config packets with packet type 0 the same
						// way; notifyCodecInfoVideo decodes them with the MPEG-2 and MPEG-4
						// helpers.
						if (!isSpecialCmd)
						{
							if ((secondByte == 0))
							{
								synchronized (this.videoCodecConfigs)
								{
									this.videoCodecConfigs.put(new Long(absTC), this.videoPacket);
									this.videoCodecConfigPacket.set(this.videoPacket);
									this.videoCodecConfigCount = this.videoCodecConfigs.size();
								}

								notifyCodecInfoVideo(codecId, this.videoPacket);
							}
						}
					}
					else if (codecId == 10)
					{
						if (!isSpecialCmd)
						{
							if ((secondByte == 0))
							{
								synchronized (this.videoCodecConfigs)
								{
									this.videoCodecConfigs.put(new Long(absTC), this.videoPacket);
									this.videoCodecConfigPacket.set(this.videoPacket);
									this.videoCodecConfigCount = this.videoCodecConfigs.size();
								}
								
								notifyCodecInfoVideo(codecId, this.videoPacket);
							}
						}
					}
					else
					{
						// A codec without config packets records a null entry at this timecode
						// when a config was in effect, so lookups from here on find no config; its
						// codec info is sent only the first time.
						if (this.videoCodecConfigPacket.get() != null)
						{
							synchronized (this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(absTC), null);
								this.videoCodecConfigPacket.set(null);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
						}
						
						if(this.firstVideoCodecConfig)
						{
							notifyCodecInfoVideo(codecId, this.videoPacket);
							this.firstVideoCodecConfig = false;
						}
					}
				}

				// Elapsed time is measured from the previous video packet that was sent, and is 0
				// for the first one.
				long elapsed = 0L;
				if(this.lastReceivedVideoTC != -1L)
					elapsed = absTC - this.lastReceivedVideoTC;
				
				if (this.debugEnabled && this.logPackets)
				{
					String bytesStr = "" + bytes;
					while (bytesStr.length() < 5)
						bytesStr = "" + bytesStr;

					String commentStr = FileChunk.substring(286 / 72, "") + this.videoPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(710 / 160, "") + this.getSrc() + (Base64.subSequence("", 38 - 18)) + bytesStr + Base64.subSequence("", -19 - 61) + this.lastReceivedVideoTC + commentStr + "");
				}

				
				if (sendPacket)
				{
					// Held-back packets get no sequence number and leave lastReceivedVideoTC
					// unchanged.
					this.packetSeq += 1L;
					this.lastReceivedVideoTC = absTC;
					
					// The maximum follows rising timecodes but also resets to the current one
					// after more than 10 packets without a rise. Example: max 5000 set at seq 100;
					// packets at tc 1000 and up leave it until seq 111, where 111 - 100 = 11 sets
					// it to the current timecode.
					if ((this.packetSeq - this.maxTimecodeSeq.get() > 10L) || ((absTC > this.maxTimecode.get())))
					{
						this.maxTimecode.set(absTC);
						this.maxTimecodeSeq.set(this.packetSeq);
					}

					this.videoPacket.setTimecodes(elapsed, absTC);
					// With the sorter on, sequence numbers come from flushSeq in doFlush;
					// otherwise packetSeq is stamped now and the packet is queued for the next
					// flush.
					if(this.usePacketSorter)
						this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
					else
					{
						this.videoPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.videoPacket);
					}
					
					// The keyframe is published at the next flush. When timecode logging is on,
					// for H.264 with at least 5 bytes, the 3-byte composition time offset at bytes
					// 2 to 4 is added to the logged timecode.
					if (FLVUtils.isVideoKeyFrame(this.videoPacket))
					{
						this.lastKeyFramePacket = this.videoPacket;
						if(this.logVideoTimecodes)
						{
							long kfAbsTC = this.videoPacket.getAbsTimecode();
							long kfRawTC = kfAbsTC;
							if(codecId == 7 && bytes >= 5)
								kfAbsTC += BufferUtils.byteArrayToLong(this.videoPacket.getData(), 2, 3);
							
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 31 * 23) + this.stream.getStreams().getAppInstance().getContextStr() + "" + this.stream.getName() + (FileChunk.substring(5 * 63, "")) + kfRawTC + Base64.subSequence("", 849 / 159) + kfAbsTC);
						}
					}
					
					// Runners see the packet before the flush decision, so they receive media even
					// while players wait for the next flush.
					newPacket(this.videoPacket);

					// Audio and video flush only when the interval has passed; see maybeFlush.
					maybeFlush(absTC, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1460 / 222, "") + e.toString());
			}
			this.videoPacket = null;
		}
	}
	
	/**
	 * Builds codec info for an audio packet and passes it to the stream. MP3 (2) and AAC (10) are
	 * decoded from the packet, and any other id reports just the id. When decoding fails or yields
	 * nothing, no notification is sent; exceptions from the stream's handlers are logged, not
	 * thrown.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		
		switch(codecId)
		{
			case 2:
				try 
				{
					byte[] videoData = packet.getData();
					// An MP3 frame header is read from the 4 bytes after the 1-byte tag header, so
					// more than 5 bytes are required.
					if(videoData.length > 1 + 4)
					{
						byte[] buf = new byte[4];
						MP3HeaderData frame_header = new MP3HeaderData();
						System.arraycopy(videoData, 1, buf, 0, 4);
						
						int header = MP3BufferedDecoder.syncHeader((byte)0, buf, frame_header);
						if(header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, frame_header);
							
							int channels = 2;
							// Mode 3 is single channel; every other mode is reported as 2
							// channels.
							switch(frame_header.h_mode)
							{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
							}	
							
							mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(2);
							mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(frame_header.h_layer));
							mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frame_header));
							mediaCodecInfoAudio.setAudioChannels(channels);
							mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frame_header));										
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(9 * 35, "") + this.stream.getContextStr() + Base64.subSequence("", 47 * 19) + e.toString());
				}
				break;
			case 10:
				try 
				{
					byte[] videoData = packet.getData();
					// The AAC config starts after the sound flags byte and the AAC packet type
					// byte, and the whole remainder is copied as the codec config.
					int offset = 2;
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(videoData, offset);
					if(aacFrame != null)
					{
						byte[] config = new byte[videoData.length - offset];
						System.arraycopy(videoData, offset, config, 0, config.length);

						mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(10);
						mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
						mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaCodecInfoAudio.setCodecConfig(config);											
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(280 / 74, "") + this.stream.getContextStr() + FileChunk.substring(15 - 1, "") + e.toString());
				}
				break;
			default:
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(codecId);
				break;
		}

		if(mediaCodecInfoAudio != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoAudio(mediaCodecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(61 + 70, "") + this.stream.getContextStr() + (FileChunk.substring(545 / 124, "")) + e.toString());
			}
		}
	}
	
	/**
	 * Builds video codec info from a config packet whose payload starts after 5 header bytes,
	 * which is also copied as the codec config. H.264 (7) is decoded as AVC configuration, 10 and
	 * 11 with the MPEG-4 and MPEG-2 helpers, and any other id reports the id only. A decode that
	 * returns null or throws sends nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		
		switch(codecId)
		{
			case 7:
				try 
				{
					byte[] videoData = packet.getData();
					int offset = 5;
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoData, offset);
					if(configInfo != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();

						int configlen = videoData.length - offset;
						byte[] config = new byte[configlen];
						System.arraycopy(videoData, offset, config, 0, config.length);
						
						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoLevel(configInfo.levelIDC);
						mediaCodecInfoVideo.setVideoProfile(configInfo.profileIDC);
						mediaCodecInfoVideo.setVideoWidth(configInfo.width);
						mediaCodecInfoVideo.setVideoHeight(configInfo.height);
						mediaCodecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						mediaCodecInfoVideo.setFrameRate(configInfo.frameRate);
						mediaCodecInfoVideo.setCodecConfig(config);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 98 + 38) + this.stream.getContextStr() + Base64.subSequence("", 31 * 9) + e.toString());
				}
				break;				
			case 10:
				try 
				{
					byte[] videoData = packet.getData();
					int offset = 5;
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(videoData, offset, videoData.length - offset);
					if(configInfo != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();

						int configlen = videoData.length - offset;
						byte[] config = new byte[configlen];
						System.arraycopy(videoData, offset, config, 0, config.length);
						
						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoLevel(configInfo.level);
						mediaCodecInfoVideo.setVideoProfile(configInfo.profile);
						mediaCodecInfoVideo.setVideoWidth(configInfo.frameWidth);
						mediaCodecInfoVideo.setVideoHeight(configInfo.frameHeight);
						mediaCodecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						mediaCodecInfoVideo.setFrameRate(configInfo.frameRate);
						mediaCodecInfoVideo.setCodecConfig(config);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 1268 / 195) + this.stream.getContextStr() + FileChunk.substring(23 * 23, "") + e.toString());
				}
				break;				
			case 11:
				try 
				{
					byte[] videoData = packet.getData();
					int offset = 5;
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(videoData, offset, videoData.length - offset);
					if(configInfo != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();

						int configlen = videoData.length - offset;
						byte[] config = new byte[configlen];
						System.arraycopy(videoData, offset, config, 0, config.length);

						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoLevel(configInfo.level);
						mediaCodecInfoVideo.setVideoProfile(configInfo.profile);
						mediaCodecInfoVideo.setVideoWidth(configInfo.frameWidth);
						mediaCodecInfoVideo.setVideoHeight(configInfo.frameHeight);
						mediaCodecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						mediaCodecInfoVideo.setFrameRate(configInfo.frameRate);
						mediaCodecInfoVideo.setCodecConfig(config);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 33 * 51) + this.stream.getContextStr() + FileChunk.substring(49 * 49, "") + e.toString());
				}
				break;
			default:
				mediaCodecInfoVideo = new MediaCodecInfoVideo();
				mediaCodecInfoVideo.setCodecId(codecId);
				break;
		}

		if(mediaCodecInfoVideo != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoVideo(mediaCodecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -46 - -59) + this.stream.getContextStr() + Base64.subSequence("", 53 * 33) + e.toString());
			}
		}
	}


	public void startDataPacket()
	{
		if (this.dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 43 * 17) + this.stream.getContextStr() + Base64.subSequence("", -34 - 37));
			this.dataPacket = null;
		}
	}

	/**
	 * Appends one chunk of a data message. When the message is complete, it is parsed as an AMF
	 * list: an onMetaData-style command is merged with earlier metadata, sent to the stream and
	 * the transcoder, and stored. Other data is queued and flushed at once, while a wrapped
	 * full-info message is only stored as metadata. License handling matches addVideoData.
	 */
	public void addDataData(byte[] inputBuffer, int offset, int length, int bytes, long tc)
	{
		AMFPacket metaDataPacket = null;

		AMFDataList amfList = null;

		boolean isFullInfo = false;
		boolean allowDataPacket = false;
		
		synchronized(licenseLock)
		{
			if(this.licenseCheckPending)
			{
				allowDataPacket = true;
				licenseCheckPending = false;
			}
		}
				
		if(allowDataPacket)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseID = 0;
			
			if(stream.isTranscodeResult())
			{
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] nmB = bi1.toByteArray();
						
				String hash = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(nmB) + FileChunk.substring(15 * 51, "");
						
				byte[] defaultBytes = hash.getBytes();
				int h = Integer.MAX_VALUE;
				for(int i=0;i<defaultBytes.length;i++) 
				{
					h = defaultBytes[i] ^ ( h + ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)));
				}
						
				if((h & 0x7fffffff) == ((MediaStream)stream).getTss())
					licenseID = 0x08;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream,licenseID);					
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence("", 39 - 10), appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if(licenseHolder != null && !licenseHolder.isValid())
			return;
		
		createDataPacket(bytes);
		if (this.dataPacket.addData(inputBuffer, offset, length) == 0)
		{
			boolean isReset = false;

			byte[] metaData = null;
			try
			{
				metaData = this.dataPacket.getData();
				if ((metaData != null) && (metaData.length > 0))
				{
					int srcOffset = 0;
					// A leading zero byte is skipped before AMF parsing.
					if (metaData[0] == 0) {
						srcOffset++;
					}
					amfList = new AMFDataList(metaData, srcOffset, metaData.length - srcOffset);

					// Only lists of at least two items whose first item is a string (AMF type 2)
					// are treated as commands.
					if ((amfList.size() > 1) && (amfList.get(0).getType() == 2))
					{
						String metadataCommand = amfList.getString(0);

						boolean mergeOnMetadata = this.stream.isMergeOnMetadata();
						// This wrapper command marks full metadata: it forces merging, flags a
						// reset for the transcoder, strips the wrapper name and keeps the message
						// out of the data queue.
						if (metadataCommand.equals(FileChunk.substring(49 * 45, "")))
						{
							isReset = true;
							isFullInfo = true;

							mergeOnMetadata = true;

							amfList.remove(0);
						}

						if ((amfList.size() > 1) && (amfList.get(0).getType() == 2) && (amfList.getString(0).equalsIgnoreCase(FileChunk.substring(39 * 3, ""))))
						{
							int infoType = amfList.get(1).getType();
							// Metadata must be an AMF object (3) or ECMA array (8); anything else
							// leaves the message as plain data.
							if ((infoType == 3) || (infoType == 8))
							{
								AMFDataObj amfDataObj = new AMFDataObj();
								AMFPacket mergePacket;
								AMFDataList dataList;
								Iterator keys;
								String key;
								// Merging starts from the keys of the stored metadata and then
								// overlays the new keys, so new values win and keys missing from
								// the new message are kept.
								if (mergeOnMetadata)
								{
									mergePacket = (AMFPacket)this.metadataPacket.get();
									if (mergePacket != null)
									{
										dataList = null;
										try
										{
											dataList = new AMFDataList(mergePacket.getData());
										}
										catch (Exception e) {}

										if ((dataList != null) && (dataList.size() > 1))
										{
											int mergeInfoType = dataList.get(1).getType();
											if (mergeInfoType == 3)
											{
												AMFDataObj mergeDataObj = (AMFDataObj)dataList.get(1);
												keys = mergeDataObj.getKeys().iterator();
												while (keys.hasNext())
												{
													key = (String)keys.next();
													amfDataObj.put(key, mergeDataObj.get(key));
												}
											}
											else if (mergeInfoType == 8)
											{
												AMFDataMixedArray mergeDataMixedArray = (AMFDataMixedArray)dataList.get(1);
												keys = mergeDataMixedArray.getKeys().iterator();
												while (keys.hasNext())
												{
													key = (String)keys.next();
													amfDataObj.put(key, mergeDataMixedArray.get(key));
												}
											}
										}
									}
								}
								
								if (infoType == 3)
								{
									AMFDataObj dataObj = (AMFDataObj)amfList.get(1);
									keys = dataObj.getKeys().iterator();
									while (keys.hasNext())
									{
										key = (String)keys.next();
										amfDataObj.put(key, dataObj.get(key));
									}
								}
								else if (infoType == 8)
								{
									AMFDataMixedArray dataMixedArray = (AMFDataMixedArray)amfList.get(1);
									keys = dataMixedArray.getKeys().iterator();
									while (keys.hasNext())
									{
										key = (String)keys.next();
										amfDataObj.put(key, dataMixedArray.get(key));
									}
								}

								// The merged keys are rebuilt as a fresh two-item list and
								// serialized into a type 18 packet with source 0, whatever type
								// the input used.
								dataList = new AMFDataList();
								dataList.add(new AMFDataItem(FileChunk.substring(29 * 29, "")));
								dataList.add(amfDataObj);

								metaData = dataList.serialize();

								metaDataPacket = new AMFPacket(18, 0, metaData.length);
								metaDataPacket.addData(metaData, 0, metaData.length);

								this.stream.notifyActionOnMetaData(metaDataPacket);
								
								newOnMetadata(metaDataPacket, tc, isReset);
								
								// Stored after the stream and transcoder are notified;
								// onStreamStart hands this packet to starting players.
								this.metadataPacket.set(metaDataPacket);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A parse or merge failure is logged; unless the wrapper had already been seen,
				// the message is still queued as plain data below.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.subSequence("", -25 - -19) + e.toString());
			}

			try
			{
				// Data is not shifted by any offset and always forces a flush, so it reaches
				// players without waiting for the interval.
				if (!isFullInfo)
				{
					long elapsed = 0L;
					if(this.lastReceivedDataTC != -1L)
						elapsed = tc - this.lastReceivedDataTC;
					
					this.lastReceivedDataTC = tc;
					this.packetSeq += 1L;
					this.dataPacket.setTimecodes(elapsed, tc);
					if(this.usePacketSorter)
						this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
					else
					{
						this.dataPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.dataPacket);
					}
					newPacket(this.dataPacket);

					maybeFlush(tc, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(544 / 150, "") + e.toString());
			}
			
			this.dataPacket = null;
		}
	}

	/**
	 * Expects the whole first audio tag byte: true when its high nibble is 10, for example 0xAF.
	 */
	public boolean isAAC(int codecId)
	{
		return (codecId & 0xF0) == 160;
	}

	/**
	 * True when the low nibble of the value is 7, the FLV H.264 codec id.
	 */
	public boolean isH264(int codecId)
	{
		return (codecId & 0xF) == 7;
	}

	public void startAudioPacket()
	{
		if (this.audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 33 * 17) + this.stream.getContextStr() + FileChunk.substring(35 * 31, ""));
			this.audioPacket = null;
		}
	}

	/**
	 * Appends one chunk of an audio message; the steps match addVideoData without command packets
	 * or repairs. The codec id is the high nibble of the first byte, and an AAC packet with packet
	 * type 0 is stored as codec config. Every completed audio packet is sent.
	 */
	public void addAudioData(byte[] inputBuffer, int offset, int length, int bytes, long tc)
	{
		boolean allowAudioPacket = false;
		
		synchronized(licenseLock)
		{
			if(this.licenseCheckPending)
			{
				allowAudioPacket = true;
				licenseCheckPending = false;
			}
		}
				
		if(allowAudioPacket)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseID = 0;
			
			if(stream.isTranscodeResult())
			{
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] nmB = bi1.toByteArray();
						
				String hash = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(nmB) + FileChunk.substring(70 + 7, "");
						
				byte[] defaultBytes = hash.getBytes();
				int h = Integer.MAX_VALUE;
				for(int i=0;i<defaultBytes.length;i++) 
				{
					h = defaultBytes[i] ^ ( h + ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)));
				}
						
				if((h & 0x7fffffff) == ((MediaStream)stream).getTss())
					licenseID = 0x08;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream,licenseID);					
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence("", 8 - 55), appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if(licenseHolder != null && !licenseHolder.isValid())
			return;
					
		createAudioPacket(bytes);
		if (this.audioPacket.addData(inputBuffer, offset, length) == 0)
		{
			try
			{
				long absTC = tc + this.audioTimecodeOffset;
				int codecId = -1;
				boolean sendPacket = true;
				boolean isSpecialCmd = false;
				int secondByte = 0;

				if (bytes >= 1)
				{
					codecId = this.audioPacket.getFirstByte() >> 4 & 0xF;
				}
				
				if(bytes >= 2)
				{
					secondByte = this.audioPacket.getSecondByte();
				}

				if (codecId != -1)
				{
					synchronized (this.audioCodecConfigs)
					{
						this.audioCodecId = codecId;
					}
				}

				if ((bytes >= 2) && (codecId != -1))
				{
					if (codecId == 10)
					{
						if (!isSpecialCmd)
						{
							if ((secondByte == 0))
							{
								synchronized (this.audioCodecConfigs)
								{
									this.audioCodecConfigs.put(new Long(absTC), this.audioPacket);
									this.audioCodecConfigPacket.set(this.audioPacket);
									this.audioCodecConfigCount = this.audioCodecConfigs.size();									
								}
								
								notifyCodecInfoAudio(codecId, this.audioPacket);
								// Clearing the flag here means a later switch to a codec without
								// config packets sends no codec info.
								this.firstAudioCodecConfig = false;
							}
						}
					}
					else
					{
						// Switching from AAC to another codec records a null config entry at this
						// timecode, as for video.
						if (this.audioCodecConfigPacket.get() != null)
						{
							synchronized (this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(absTC), null);
								this.audioCodecConfigPacket.set(null);
								this.audioCodecConfigCount = this.audioCodecConfigs.size();
							}
						}
						
						if(this.firstAudioCodecConfig)
						{
							notifyCodecInfoAudio(codecId, this.audioPacket);
							this.firstAudioCodecConfig = false;
						}
					}
				}

				long elapsed = 0L;
				
				if(this.lastReceivedAudioTC != -1L)
					elapsed = absTC - this.lastReceivedAudioTC;
				
				if (this.debugEnabled && this.logPackets)
				{
					String bytesStr = "" + bytes;
					while(bytesStr.length() < 5)
						bytesStr = "" + bytesStr;

					String commentStr = Base64.subSequence("", 12 - -31) + this.audioPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 78 + 115) + this.getSrc() + (Base64.subSequence("", 764 / 157)) + bytesStr + FileChunk.substring(51 - -11, "") + this.lastReceivedAudioTC + commentStr + "");
				}

				if (sendPacket)
				{
					this.packetSeq += 1L;
					this.lastReceivedAudioTC = absTC;
					
					if ((this.packetSeq - this.maxTimecodeSeq.get() > 10L) || ((absTC > this.maxTimecode.get())))
					{
						this.maxTimecode.set(absTC);
						this.maxTimecodeSeq.set(this.packetSeq);
					}
					
					this.audioPacket.setTimecodes(elapsed, absTC);
					
					if(this.usePacketSorter)
						this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
					else
					{
						this.audioPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.audioPacket);
					}
					
					newPacket(this.audioPacket);

					maybeFlush(absTC, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(15 * 27, "") + e.toString());
			}
			this.audioPacket = null;
		}
	}

	/**
	 * These read the current play list; the list is swapped, not edited, so size and first or last
	 * entries belong to one flush.
	 */
	public int getPacketCount()
	{
		return ((List)this.packets.get()).size();
	}

	public long getLastPacketTC()
	{
		long lastTC = -1L;

		List gopList = (List)this.packets.get();
		
		int size = gopList.size();
		if (size > 0)
		{
			lastTC = ((AMFPacket)gopList.get(size - 1)).getAbsTimecode();
		}
		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1L;

		List gopList = (List)this.packets.get();
		
		int size = gopList.size();
		if (size > 0)
		{
			firstTC = ((AMFPacket)gopList.get(0)).getAbsTimecode();
		}
		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		List gopList = (List)this.packets.get();
		int size = gopList.size();
		if (size > 0)
		{
			return (AMFPacket)gopList.get(size - 1);
		}
		return null;
	}

	/**
	 * Marks the last flushed timecodes as sent and returns the current play list. The list is
	 * never changed by later flushes, but it is the same object other callers receive.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;
		return (List)this.packets.get();
	}

	/**
	 * Builds the next play list by copying the current one and adding newly released packets. With
	 * the sorter they come from the sorter and are renumbered with flushSeq; otherwise the whole
	 * pending queue is moved. It then trims the list, records the flushed timecodes, swaps the
	 * list in, notifies if configured and recomputes timecodeOffset. flushTC is the wall-clock
	 * time from maybeFlush.
	 */
	private final void doFlush(long tc, boolean isData, long flushTC)
	{
		int numFlushPackets = 0;
		
		List gopList = new ArrayList();
		gopList.addAll((List)this.packets.get());

		if(this.usePacketSorter)
		{
			List packets = packetSorter.getPackets(flushTC, this.packetSorterWindow);
			
			AMFPacket curPacket = null;
			AMFPacket lastKeyFramePacket = null;
			
			for(int p=0;p<packets.size();p++)
			{
				curPacket = (AMFPacket)packets.get(p);
				this.flushSeq += 1;
				curPacket.setSeq(this.flushSeq);
				if(FLVUtils.isVideoKeyFrame(curPacket))
					lastKeyFramePacket = curPacket;
				
				gopList.add(curPacket);
				numFlushPackets++;
			}

			// In the sorter path, only a keyframe among the released packets replaces
			// lastKeyFrame.
			if(lastKeyFramePacket != null)
				this.lastKeyFrame.set(lastKeyFramePacket);
		}
		else
		{		
			gopList.addAll(this.pendingPackets);
			numFlushPackets = this.pendingPackets.size();
			this.pendingPackets.clear();
	
			if (this.lastKeyFramePacket != null)
			{
				this.lastKeyFrame.set(this.lastKeyFramePacket);
				this.lastKeyFramePacket = null;
			}
		}

		trim(gopList);

		int numPackets = gopList.size();

		this.lastFlushAudioTC = this.lastReceivedAudioTC;
		this.lastFlushVideoTC = this.lastReceivedVideoTC;
		this.lastFlushDataTC = this.lastReceivedDataTC;
		
		this.packets.set(gopList);
		
		if(this.threadedNotifyEnabled)
		{
			processNotifyQueue();
		}
		
		long offset = 0L;
		
		if(this.firstFlushTimecode == -1L)
		{
			this.firstFlushTimecode = flushTC;
			this.firstMaxTimecode = this.maxReceivedTimecode;
		}
		else
		{
			long tcElapsed = flushTC - this.firstFlushTimecode;
			long maxElapsed = maxReceivedTimecode - this.firstMaxTimecode;
			// Example: the first flush at wall time 10000 with max timecode 0; a later flush at
			// 15000 with max timecode 4800 gives 5000 - 4800 = 200.
			offset = tcElapsed - maxElapsed;
		}
		
		this.timecodeOffset = offset;
		
		if(this.debugEnabled)
		{
			long curTime = flushTC;
			
			long diff = (lastFlushTime == -1L) ? 0 : (curTime - lastFlushTime);
			lastFlushTime = curTime;
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 411 / 94) + threadedNotifyEnabled + FileChunk.substring(150 / 43, "") + numFlushPackets + Base64.subSequence("", 47 * 19) + numPackets + FileChunk.substring(462 / 112, "") + diff + FileChunk.substring(90 + 114, "") + timecodeOffset);
		}		
	}
	
	/**
	 * Decides whether to flush and runs doFlush under flushLock. Data and forced calls always
	 * flush and leave the interval marks alone. Audio and video raise the max timecode, set the
	 * marks on first use and flush when timecode or wall clock has moved flushInterval past the
	 * marks. Time is only checked when packets arrive; nothing runs on a timer.
	 */
	private final void maybeFlush(long tc, boolean isData)
	{
		boolean flush = isData;

		long curTime = System.currentTimeMillis();

		synchronized(this.flushLock)
		{
			if (!flush)
			{
				this.maxReceivedTimecode = (tc > this.maxReceivedTimecode) ? tc : this.maxReceivedTimecode;
				this.lastFlushTimecode = (this.lastFlushTimecode == -1L) ? this.maxReceivedTimecode : this.lastFlushTimecode;
				this.lastReceiveTime = curTime;
				this.lastFlushRTTimecode = (this.lastFlushRTTimecode == -1L) ? this.lastReceiveTime : this.lastFlushRTTimecode;
					
				// Example with flushInterval 50: the mark is at 1000, so a packet at 1040 does not
				// flush, but one at 1050 does and moves the mark to 1050; the wall-clock test
				// works the same way in milliseconds.
				flush = (this.maxReceivedTimecode >= (this.lastFlushTimecode + this.flushInterval)) || (this.lastReceiveTime >= (this.lastFlushRTTimecode + this.flushInterval));
	
				
				if(this.debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-10 - -2, "") + flush + "" + this.threadedNotifyEnabled + "" + this.flushInterval + Base64.subSequence("", 79 + 124) + (this.maxReceivedTimecode) + "" + (this.lastFlushTimecode + this.flushInterval) + Base64.subSequence("", 69 + 100) + (this.lastReceiveTime) + "" + (this.lastFlushRTTimecode + this.flushInterval));
	
				if(flush)
				{
					this.lastFlushTimecode = this.maxReceivedTimecode;
					this.lastFlushRTTimecode = this.lastReceiveTime;
				}				
			}
			
			if(flush)
				doFlush(tc, isData, curTime);									
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return (AMFPacket)this.lastKeyFrame.get();
	}

	/**
	 * Bounds the list by the latency window, measured from its last packet, and prunes old codec
	 * config entries. The front is cut only while its packets are too old, so stale packets behind
	 * a newer one stay. After three flushes with nothing cut, a deeper pass runs. Called only from
	 * doFlush, under flushLock.
	 */
	public void trim(List<AMFPacket> gopList)
	{
		int numPackets = gopList.size();
		if (numPackets == 0)
			return;

		int numRemoved = 0;

		long curTC = ((AMFPacket)gopList.get(numPackets - 1)).getAbsTimecode();
		// Example: maxLatency 8000 and last timecode 20000 give 12000; leading packets below 12000
		// are removed.
		long oldestTC = curTC - this.maxLatency;
		
		while(numPackets > 0 && ((AMFPacket)gopList.get(0)).getAbsTimecode() < oldestTC)
		{
			gopList.remove(0);
			numPackets--;
			numRemoved++;
		}
		
		if(numRemoved == 0)
		{
			this.staleFlushCount++;
		}
		else
		{
			this.staleFlushCount = 0;
			this.trimmed = true;
		}
		
		if(this.staleFlushCount >= 3 && numPackets > 0)
		{
			// drop everything up to the last packet that is older than the latency window
			int lastFound = -1;
			for(int i=numPackets - 1;i>=0;i--)
			{
				AMFPacket curPacket = (AMFPacket)gopList.get(i);
				if(curPacket.getAbsTimecode() < oldestTC)
				{
					lastFound = i;
					break;
				}
			}

			int numRemoved2 = 0;
			
			for(int n=0;n<=lastFound;n++)
			{
				gopList.remove(0);
				numPackets--;
				numRemoved2++;
			}
			
			if(this.maxPacketsPerSecond > 0)
			{
				// Example: the defaults give 1600; a list of 1700 loses its 100 oldest packets.
				int maxPackets = this.maxPacketsPerSecond * this.maxLatency / 1000;
				
				if(numPackets > maxPackets)
				{
					while(numPackets > maxPackets)
					{
						gopList.remove(0);
						numPackets--;
						numRemoved2++;
					}
				}				
			}
			this.staleFlushCount = 0;
		}
					
		// Past 10 entries, config entries older than the first remaining packet are pruned,
		// keeping the newest two of them, so the config in effect at the window start stays.
		// Example: 12 entries with 7 older ones remove 5; with 2 or fewer older ones nothing is
		// removed.
		if (this.audioCodecConfigCount > 10)
		{
			try 
			{
				if(gopList.size() > 0)
				{
					int codecConfigCt = 0;
					long firstTC = ((AMFPacket)gopList.get(0)).getAbsTimecode();
					synchronized(this.audioCodecConfigs)
					{
						Iterator iterC = this.audioCodecConfigs.keySet().iterator();
						while(iterC.hasNext())
						{
							Long configTC = (Long)iterC.next();
							if(configTC >= firstTC)
								break;
							codecConfigCt++;
						}
						
						codecConfigCt -= 2;
						
						for(int c=0;c<codecConfigCt;c++)
						{
							Long configTC1 = (Long)this.audioCodecConfigs.firstKey();
							this.audioCodecConfigs.remove(configTC1);
							
							if(this.audioCodecConfigs.size() <= 0)
								break;
						}
						this.audioCodecConfigCount = this.audioCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 62 - 31) + e.toString());
			}
		}
	
		if (this.videoCodecConfigCount > 10)
		{
			try 
			{
				if(gopList.size() > 0)
				{
					int codecConfigCt = 0;
					long firstTC = ((AMFPacket)gopList.get(0)).getAbsTimecode();
					synchronized(this.videoCodecConfigs)
					{
						Iterator iterC = this.videoCodecConfigs.keySet().iterator();
						while(iterC.hasNext())
						{
							Long configTC = (Long)iterC.next();
							if(configTC >= firstTC)
								break;
							codecConfigCt++;
						}
						
						codecConfigCt -= 2;
						
						for(int c=0;c<codecConfigCt;c++)
						{
							Long configTC1 = (Long)this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(configTC1);
							
							if(this.videoCodecConfigs.size() <= 0)
								break;
						}
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(266 / 65, "") + e.toString());
			}
		}
	}
	
	/**
	 * Does nothing; trimming happens in trim(List) on each flush.
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return this.maxLatency;
	}

	/**
	 * Takes effect at the next flush, when trim uses it for both the cutoff and the packet cap.
	 */
	public void setMaximumLiveLatency(int ms)
	{
		this.maxLatency = ms;
	}

	public int getSrc()
	{
		return this.src;
	}

	/**
	 * Used only when a new packet is created, so a packet already being assembled keeps its old
	 * value.
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Only the transcoder runner is shut down; packetizer and DVR runners are not touched here.
	 */
	public void shutdown()
	{
		if (this.transcoderRunner != null)
			this.transcoderRunner.shutdown();
	}

	/**
	 * Closes the transcoder runner and flushes pending packets to the current list, then clears
	 * the play list, codec configs, queues, sequence counters and timecode state. The runners stay
	 * referenced, so media added after close is still sent to them.
	 */
	public void close()
	{
		if (this.transcoderRunner != null)
			this.transcoderRunner.close();
		
		maybeFlush(0, true);
		
		packets.set(new ArrayList());
		emptyPackets.set(new ArrayList());
		lastKeyFrame.set(null);

		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);

		lastKeyFramePacket = null;
		pendingPackets.clear();
		packetSeq = 0;
		flushSeq = 0;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		skipVideo = false;
		resumeVideo = false;
		
		firstMaxTimecode = -1L;
		firstFlushTimecode = -1L;
		lastFlushTime = -1L;
		lastNotifyTime = -1L;

		maxReceivedTimecode = -1L;
		lastFlushTimecode = -1L;
		
		timecodeOffset = 0L;
		
		maxTimecode.set(-1L);
		maxTimecodeSeq.set(-1L);
		
		staleFlushCount = 0;
		trimmed = false;
	}

	public long getMaxTimecode()
	{
		return this.maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	public void updateLoggingValues()
	{
		// Takes the highest last-received timecode across the three types, using 0 when none has
		// been received, and stores it only if the global log value is not set yet.
		long maxTC = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if(maxTC < 0L)
		{
			maxTC = 0L;
		}

		if(!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.substring(16 - -56, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(498 / 88, ""), new Long(maxTC));
	}
	
	public long getLastReceivedAudioTC()
	{
		return this.lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return this.lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return this.lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return this.lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return this.lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}
	
	/**
	 * Returns the config in effect at tc: an entry exactly at tc, else the newest entry before tc,
	 * else the earliest entry when tc precedes all of them. Example with entries at 0 and 5000:
	 * 5000 gives the 5000 entry, 4999 and -10 give the 0 entry. The result may be null after a
	 * codec switch, or when the map is empty.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		AMFPacket codecConfigPacket = null;
		Long keyTC = new Long(tc);
		synchronized (this.audioCodecConfigs)
		{
			if(this.audioCodecConfigs.size() > 0)
			{
				SortedMap tailMap = this.audioCodecConfigs.tailMap(keyTC);
				if ((tailMap.size() > 0) && ((Long)tailMap.firstKey()).longValue() == tc)
				{
					codecConfigPacket = (AMFPacket)tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap headMap = this.audioCodecConfigs.headMap(keyTC);
					if (headMap.size() > 0)
					{
						codecConfigPacket = (AMFPacket)headMap.get(headMap.lastKey());
					}
					else
					{
						codecConfigPacket = (AMFPacket)this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
					}
				}
			}
		}
		return codecConfigPacket;
	}
	
	/**
	 * Registers a config packet from outside the receive path; it also becomes the current config,
	 * even if its timecode is older than existing entries.
	 */
	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
		synchronized (this.audioCodecConfigs)
		{
			this.audioCodecConfigs.put(new Long(tc), packet);
			this.audioCodecConfigPacket.set(packet);
			this.audioCodecConfigCount = this.audioCodecConfigs.size();
		}		
	}

	/**
	 * Same lookup rules as getAudioCodecConfigPacket, for video.
	 */
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		AMFPacket codecConfigPacket = null;
		Long keyTC = new Long(tc);
		synchronized (this.videoCodecConfigs)
		{
			if(this.videoCodecConfigs.size() > 0)
			{
				SortedMap tailMap = this.videoCodecConfigs.tailMap(keyTC);
				if ((tailMap.size() > 0) && ((Long)tailMap.firstKey()).longValue() == tc)
				{
					codecConfigPacket = (AMFPacket)tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap headMap = this.videoCodecConfigs.headMap(keyTC);
					if (headMap.size() > 0)
					{
						codecConfigPacket = (AMFPacket)headMap.get(headMap.lastKey());
					}
					else
					{
						codecConfigPacket = (AMFPacket)this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
					}
				}
			}
		}
		return codecConfigPacket;
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
		synchronized (this.videoCodecConfigs)
		{
			this.videoCodecConfigs.put(new Long(tc), packet);
			this.videoCodecConfigPacket.set(packet);
			this.videoCodecConfigCount = this.videoCodecConfigs.size();
		}		
	}

	/**
	 * Adds the stored merged metadata to a starting player's list so it gets the current metadata
	 * first; nothing is added before any metadata arrives.
	 */
	public void onStreamStart(List gopList, long tc)
	{
		AMFPacket metadataPacket = (AMFPacket)this.metadataPacket.get();
		if (metadataPacket != null)
			gopList.add(metadataPacket);
	}

	/**
	 * Forces a flush only when pending packets exist; with the sorter on, pendingPackets stays
	 * empty, so this never flushes.
	 */
	public void flush()
	{
		if(pendingPackets.size() > 0)
		{
			this.maybeFlush(0, true);
		}
	}
	
	/**
	 * Worker that wakes players after flushes. Each queued token is removed under the queue's
	 * monitor and triggers one doIdle on the client of every play stream with this stream's name.
	 * processingCompleted is set under the same monitor when the queue is found empty, which lets
	 * processNotifyQueue start a new worker.
	 */
	class ThreadedNotify implements Runnable
	{
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			List playStreams = null;

			while (true)
			{
				synchronized (this.notifyQueue)
				{
					if(notifyQueue.size()==0)
					{
						this.processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}

				playStreams = this.appInstance.getPlayStreamsByName(this.stream.getName());
				if (playStreams == null)
				{
					// With no play streams, the token is used up and the loop moves on to the next
					// one.
					continue;
				}

				Iterator iter = playStreams.iterator();
				while(iter.hasNext())
				{
					IMediaStream s = (IMediaStream)iter.next();
					((Client)s.getClient()).doIdle();
				}
			}
		}
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) 
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	/**
	 * Read under the video config map's monitor, which addVideoData uses when writing the id.
	 */
	public int getVideoCodecId() 
	{
		synchronized (this.videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (this.audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized (this.audioCodecConfigs)
		{
			videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized (this.audioCodecConfigs)
		{
			audioCodecId = codecId;
		}
	}
	
	/**
	 * Ready when every checked type has a known codec id and, for AAC (10) or H.264 (7), at least
	 * one config map entry, where null entries from codec switches also count. Example: checkVideo
	 * with codec 7 and an empty map gives false; codec 2 with no config gives true.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean publishStreamReady = true;
		
		if(checkAudio)
		{
			int audioCodecId = getAudioCodecId();
			if(audioCodecId != -1)
			{
				if(audioCodecId == 10)
				{
					int audioCodecConfigCt = 0;
					synchronized (audioCodecConfigs)
					{
						audioCodecConfigCt = audioCodecConfigs.size();
					}

					if(audioCodecConfigCt <= 0)
					{
						publishStreamReady = false;
					}
				}
			}
			else
				publishStreamReady = false;
		}
		
		if(checkVideo)
		{
			int videoCodecId = getVideoCodecId();
			if(videoCodecId != -1)
			{
				if(videoCodecId == 7)
				{
					int videoCodecConfigCt = 0;
					synchronized (videoCodecConfigs)
					{
						videoCodecConfigCt = videoCodecConfigs.size();
					}
	
					if(videoCodecConfigCt <= 0)
					{
						publishStreamReady = false;
					}
				}
			}
			else
				publishStreamReady = false;
		}
		
		return publishStreamReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	/**
	 * Zero or less turns the cap off during trim's stale-flush cleanup.
	 */
	public void setMaximumPacketsPerSecond(int maxPackets)
	{
		maxPacketsPerSecond = maxPackets;
	}
}
