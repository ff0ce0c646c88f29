/*
 * Serves samples from an atom-structured media file as stream packets. init creates two
 * random-access readers on the file. open parses the container, builds an H264Cursor that steps
 * through the chosen video, audio and data tracks one sample at a time, and has readMetadata fold
 * track facts and any embedded time-zero metadata sample into one serialized AMF list. Playback
 * calls seek, then one of the writePackets variants repeatedly; each takes the cursor's current
 * sample, gets its bytes through a chain of background read-ahead requests, and either writes
 * chunk headers and payload straight to an OutputStream or wraps them in AMFPacket objects.
 * Decoder configuration packets go out whenever a sample's description index changes, and the
 * cursor, work buffer and read-ahead state are touched under lock inside open and the write loops.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Implements IMediaReader for the playback path and also serves as its own IQTDataDataToAMF, so
 * read-ahead requests convert text data-track samples through dataDataToAMF unless
 * dataDataToAMFHandler is replaced.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {

	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for the cursor, the work buffer and the read-ahead state; init swaps it for the
	 * stream object when a stream is given, so this reader and anything synchronizing on that
	 * stream share one monitor.
	 */
	protected Object lock = new Object();
	
	protected String mediaReaderType = FileChunk.substring(39 + 76, "");
	protected String mediaReaderExt = Base64.subSequence("", 126 + 89);

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.substring(3 * 9, "");
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor, created in open from the selected tracks and cleared in close; every
	 * write loop, seek and metadata scan moves it.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Second cursor used only to walk ahead of playback when planning read-ahead requests, so
	 * planning never moves the playback position; created lazily and kept across requests.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Read-ahead request currently serving sample bytes; dropped, or handed to the cache, when a
	 * lookup misses it.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Request started in the background once a served packet reports it is past the trigger of
	 * currReadAhead; it starts where currReadAhead's samples end.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, spent requests go into readAheadCache and are cleared and reused instead of
	 * allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget per read-ahead request; collection stops only once the running total exceeds it,
	 * so a request can overshoot by up to one sample.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Handed to each request as its trigger; a packet flagged isAfterTrigger causes
	 * getReadAheadPacket to start the next request early.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Index buffer size passed to the parse context in open.
	 */
	protected int indexBufferSize = 16384;
	/**
	 * Picks whether the display size or the coded frame size goes under the primary width and
	 * height keys; both pairs are published under their own keys as well.
	 */
	protected boolean useDisplaySize = true;

	/**
	 * Supplies sample bytes, both to read-ahead requests and to the metadata scan.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Used to parse the container index; open closes and nulls it when the parse context keeps no
	 * reference to it.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * List holding one ByteBuffer with the serialized metadata, built by readMetadata; null before
	 * a successful open and after close.
	 */
	protected List metaData = null;

	/**
	 * Milliseconds; -1 means unknown, which makes getDuration parse the file separately.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts copied from the cursor in open, -1 before that; videoSampleCount lets
	 * writePackets recognize the final video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer used both to build chunk headers and to hold payload prefixes; grown by
	 * checkWorkBuffer and never shrunk. Header building writes indices 0 to 11, so it must hold at
	 * least 12 bytes.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Header values for the sample being written, shared by the write loops: index 0 packet type,
	 * 1 raw payload length (filled in by directOutput), 2 timecode in milliseconds as an unsigned
	 * 32-bit value, 3 first payload byte.
	 */
	protected int[] chunkHeaderValues = null;

	/**
	 * Set together by startPlayback; here only doSendEnhanceSeek is read, and
	 * writeGeneratedKeyFrame clears it on entry, so seek markers go out at most once per
	 * startPlayback.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps open from logging the same failure repeatedly; reset when both readers open.
	 */
	protected boolean errorReported = false;

	/**
	 * First byte and prefix length placed before each audio payload; readMetadata switches them to
	 * 0x2f and 1 for certain audio tracks.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize  = 2;

	protected String randomAccessReaderClass = FileChunk.substring(1471 / 244, "");
	protected IApplicationInstance appInstance = null;

	/**
	 * Codec numbers tested in the write loops; readMetadata may set audioCodec to 2, which stops
	 * the packet-list writer from emitting audio config packets.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;

	/**
	 * Passed to the parse context so open can skip parsing either track.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Index of the track of each kind to use, counted among tracks of that kind; read in open,
	 * readMetadata and the config lookups, so changes should come before open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;

	/**
	 * Charset name dataDataToAMF uses to decode text samples.
	 */
	protected String trackDataCharSet = FileChunk.substring(-9 - -64, "");
	
	/**
	 * Sample index of the embedded metadata sample found by readMetadata, or -1; the write loops
	 * skip that sample because its contents were already merged into the metadata list.
	 */
	protected long onMetadataSample = -1;

	/**
	 * Handler given to newly built read-ahead requests for turning data-track samples into AMF
	 * bytes; defaults to this reader.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	public MediaReaderH264() {
		chunkHeaderValues = new int[5];
	}

	/**
	 * Reads tuning values from properties, each defaulting to its current value. The trigger
	 * default is recomputed from the new size before the trigger property is read, so a size of
	 * 131072 with no trigger property gives a trigger of 65536. Call before open so the parse
	 * context and read-ahead requests see the values.
	 */
	public void setProperties(WMSProperties props) {
		readAheadSize = props.getPropertyInt(Base64.subSequence("", 27 + 67), readAheadSize);
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.subSequence("", 313 / 52), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.subSequence("", 1 - -2), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.subSequence("", 29 * 33), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.substring(123 + 52, ""), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(FileChunk.substring(35 + 37, ""), useDisplaySize);
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 19 * 17) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 19 + 52) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(87 + 36, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 17 * 39) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem readerItem) {
		this.mediaReaderItem = readerItem;
	}
	
	
	/**
	 * Stores the context and creates the two readers without opening them; open does that. The
	 * mediaReaderType argument isn't read; the lower-cased field value is used for both type and
	 * extension.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream's monitor keeps write loops and other stream-locked code from
		// touching the cursor at the same time.
		this.lock = stream != null ? stream : lock;
		this.mediaReaderType  = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt  = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		// Dereferences mediaReaderItem, so setMediaReaderItem must be called first.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		// Two independent readers on the same file let index parsing and sample reads each keep
		// their own file position.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Opens both readers and parses the container under lock, then builds the cursor and metadata.
	 * fileName and mediaType aren't read; the file comes from init's arguments. Any failure is
	 * logged once and leaves container null, so isOpen reports false and most other methods return
	 * early.
	 */
	public void open(String fileName, String mediaType) {

		synchronized(lock) {
			// Reopening first runs close, which resets the cursor, metadata and counters and fires
			// the close notification.
			if(metaFileStream.isOpen())
				this.close();

			try {
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			} catch(Exception e) {
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.subSequence("", 29 * 11)+e.toString(), null, FileChunk.substring(36 - 29, ""), "", 404, mediaName);
				errorReported = true;
			}
	        if(metaFileStream != null && metaFileStream.isOpen()) {
	        	try {

	                length = metaFileStream.length();

	                QTParseContext parseContext = new QTParseContext();
	                // stream must be non-null here, since its client id is read directly.
	                parseContext.setClientId(stream.getClientId());
	                parseContext.setIndexBufferSize(indexBufferSize);
	                parseContext.setIndexFilePtr(metaFileStream);
	                parseContext.setParseAudioTrack(openAudioTrack);
	                parseContext.setParseVideoTrack(openVideoTrack);
	                
	                // The whole file length is handed to the parser as the range to scan.
	                container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
	                
	        		if(container != null) {
	        			
	        			appInstance.notifyMediaReaderOpen(this, stream);
	        			
	        			QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
	        			QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
	        			QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
	        			// Tracks absent from the file come back null from the moov atom and are
	        			// passed through to the cursor as such.
	        			cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 2);
	        			if(cursor != null) {
	        				videoSampleCount = cursor.getVideoSampleCount();
	        				audioSampleCount = cursor.getAudioSampleCount();
	        				dataSampleCount = cursor.getDataSampleCount();
	        			}
	        			
	        			// Must come after the cursor exists, because readMetadata scans the first
	        			// samples for embedded metadata and then restores the cursor.
	        			readMetadata();

	        			appInstance.notifyMediaReaderExtractMetaData(this, stream);

	        			// When the parsed index holds no reference to the index reader it is
	        			// closed now; otherwise it stays open so the index can read through it
	        			// later.
	        			if(parseContext.getIndexRefCount() <= 0) {
		                	metaFileStream.close();
		                	metaFileStream = null;
	        			}
	        			
	        		}
	        		if(container == null) {
	        			if(!errorReported)
	        				WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.subSequence("", 7 - -6), null, FileChunk.substring(15 * 37, ""), "", 500, mediaName);
	        			errorReported = true;
	        		}
	        		
	        	} catch(Exception e) {
	        		if(!errorReported)
	        			WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.substring(77 + 1, "")+e.toString(), null, FileChunk.substring(127 + 32, ""), "", 404, mediaName);
	        		errorReported = true;
	        		// Clearing container after any exception makes a half-finished parse count as
	        		// not open.
	        		container = null;
	        	}
	        }
		}
	}

	public boolean isOpen() {
		return container != null;
	}

	/**
	 * Releases both readers and the cursor and resets cached values to their unopened state; a
	 * close error is logged and the resets still run. The read-ahead requests and cache aren't
	 * touched here. appInstance must be set, since the close notification is sent last.
	 */
	public void close() {
		container = null;
		try {
			if(videoFileStream != null)
				videoFileStream.close();
			if(metaFileStream != null)
				metaFileStream.close();
			if(cursor != null)
				cursor.close();
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", 28 - 11)+e.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, stream);

	}

	/**
	 * Builds the single metadata message: first merges any embedded metadata sample found at time
	 * zero, then adds track list, audio, video, codec, size, frame-rate and duration values.
	 * Values added later overwrite embedded ones with the same key. Also sets duration in
	 * milliseconds and may switch the audio prefix settings.
	 */
	protected void readMetadata() {
		if(container == null) {
			metaData = null;
			return;
		}
		metaData = new ArrayList();
		AMFDataMixedArray metaDataObj = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		if(cursor != null && cursor.getDataSampleCount()>0) {
			// Saved so the scan below can move the cursor freely and then put it back.
			IMediaReaderStreamPosition streamPosition = getStreamPosition();

			// look for embedded metadata in the first data samples at time zero
			for(int i=0; i<10; i++) {
				
				int cursorType = cursor.getCurrentType();

				// Only samples at time zero can supply embedded metadata; the scan stops at the
				// first later sample.
				if(cursor.getTimeMillis()>0)
					break;
				// Only data samples are read; up to ten samples of any kind are stepped over
				// looking for one.
				if(cursorType == 18 || cursorType == 15) {
					try {
						long fileLoc = cursor.getFileLoc();
						long size = cursor.getSize();

						if(size > 0) {
							// Reads straight from videoFileStream, bypassing read-ahead; a short
							// read skips the sample.
							byte[] value = new byte[(int) size];
							videoFileStream.seek(fileLoc);
							long lenRead = videoFileStream.read(value, 0, (int) size);
							if(lenRead == size) {
								AMFDataList metaDataList = new AMFDataList(value);
								// type 2: string
								if(metaDataList != null && metaDataList.size()>1 && metaDataList.get(0).getType() == 2) {
									// A leading marker string is dropped so the name check below
									// looks at the real message name.
									if(metaDataList.getString(0).equals(FileChunk.substring(-19 - -24, ""))) {
										metaDataList.remove(0);
									}
									if(metaDataList.size()>1 && metaDataList.get(0).getType() == 2) {
										// The name must match case-insensitively, and the second
										// element must be an object or mixed array; its keys are
										// then copied into metaDataObj.
										if(metaDataList.getString(0).equalsIgnoreCase(FileChunk.substring(526 / 82, ""))) {
											int metaDataType = metaDataList.get(1).getType();
											// type 3: object, type 8: mixed array
											if(metaDataType == 3 || metaDataType == 8) {
												AMFDataObj crtMetaDataObj = null;
		
												if(metaDataType == 3) {
													crtMetaDataObj = (AMFDataObj) metaDataList.get(1);
													
													List<String> keys = (List<String>) (List) crtMetaDataObj.getKeys();
													for(String key: keys) {
														metaDataObj.put(key, crtMetaDataObj.get(key));
													}
		
												} else if(metaDataType == 8) {
													AMFDataMixedArray mixedMetaDataObj = (AMFDataMixedArray)metaDataList.get(1);
													
													List<String> keys = (List<String>) (List) mixedMetaDataObj.getKeys();
													for(String key: keys) {
														metaDataObj.put(key, mixedMetaDataObj.get(key));
													}
												}
												
												// Recording the sample ends the scan and makes the
												// write loops skip it later.
												onMetadataSample = cursor.getSample();
											}
		
										}
									}
								}
							}
						}
					} catch(Exception e) {
					}
				}
				
				if(onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				if(cursor.isAtEnd())
					break;
			}
			
			// Restores the cursor so playback still begins at the first sample.
			setStreamPosition(streamPosition);
		}

		// One entry per track in file order: timescale, duration, a fixed string, and the list of
		// sample data types; null tracks are skipped.
		AMFDataArray atomList = new AMFDataArray();
		
		int trakCount = moovAtom.getTrakCount();
		for(int t=0; t<trakCount; t++) {
			QTAtomtrak trakAtom = moovAtom.getTrak(t);
			if(trakAtom == null)
				continue;
			
			AMFDataObj atomObj = new AMFDataObj();
			
			atomObj.put(Base64.subSequence("", 859 / 204),new AMFDataItem(trakAtom.getMdiaAtom().getTimescale()));
			atomObj.put(Base64.subSequence("", 62 + 105),new AMFDataItem(trakAtom.getMdiaAtom().getDuration()));
			atomObj.put(Base64.subSequence("", -16 - -12),new AMFDataItem(Base64.subSequence("", -37 - -17)));
			
			AMFDataArray atomDataTypes = new AMFDataArray();
			List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for(String dataType: dataTypes) {
				AMFDataObj dataTypeObj = new AMFDataObj();
				dataTypeObj.put(Base64.subSequence("", 47 * 61),new AMFDataItem(dataType));
				atomDataTypes.add(dataTypeObj);
			}
			
			atomObj.put(Base64.subSequence("", 1604 / 245),atomDataTypes);

			atomList.add(atomObj);
		}

		metaDataObj.put(FileChunk.substring(15 * 61, ""), atomList);
		
		if(audioStbl != null) {
			// Audio channel count, and the audio track's timescale under its own key.
			metaDataObj.put(FileChunk.substring(660 / 135, ""),  new AMFDataItem(audioStbl.getAudioChannels()));
			metaDataObj.put(Base64.subSequence("", -8 - 4),  new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
		}
		if(videoStbl != null) {
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			double frameRate = 0;
			if(videoStbl.getTimeToSample() != null) {
				// Frame rate is the timescale over the entry at (0,1) of the time-to-sample table,
				// e.g. 30000 / 1001 gives 29.97.
				frameRate = (double) timescale / (long)videoStbl.getTimeToSample().get(0,1);
			}
			metaDataObj.put(Base64.subSequence("", 1301 / 221),  new AMFDataItem(frameRate));
		}
		metaDataObj.put(Base64.subSequence("", 289 / 60),  new AMFDataItem(2.0));

		if(videoStbl != null) {
			AVCCData avccData = videoStbl.getAVCCData();
			if(avccData != null) {
				metaDataObj.put(Base64.subSequence("", -4 - 14),  new AMFDataItem(avccData.getAvcLevel()));
			    metaDataObj.put(FileChunk.substring(-46 - -12, ""),  new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		if(audioStbl != null)
			metaDataObj.put(FileChunk.substring(40 - -20, ""),  new AMFDataItem((String) audioStbl.getDataTypes().get(0)));
		if(videoStbl != null)
			metaDataObj.put(FileChunk.substring(39 * 49, ""),  new AMFDataItem((String) videoStbl.getDataTypes().get(0)));
		
		if(videoStbl != null) {
			// Only the primary width and height depend on useDisplaySize; the four puts after it
			// always add frame and display sizes under separate keys.
			if(useDisplaySize) {
				metaDataObj.put(Base64.subSequence("", -44 - -28), new AMFDataItem(videoStbl.getDisplayWidth()));
				metaDataObj.put(Base64.subSequence("", 59 - 5), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else {
				metaDataObj.put(FileChunk.substring(56 - 23, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				metaDataObj.put(Base64.subSequence("", 13 - -42), new AMFDataItem(videoStbl.getFrameHeight()));
			}
			metaDataObj.put(Base64.subSequence("", 41 - 50), new AMFDataItem(videoStbl.getFrameWidth()));
			metaDataObj.put(FileChunk.substring(-23 - 8, ""), new AMFDataItem(videoStbl.getFrameHeight()));
			metaDataObj.put(Base64.subSequence("", -52 - 27), new AMFDataItem(videoStbl.getDisplayWidth()));
			metaDataObj.put(Base64.subSequence("", 37 * 53), new AMFDataItem(videoStbl.getDisplayHeight()));
			// A second frame rate, taken from the sample table, is added only when positive.
			double frameRate = videoStbl.getFrameRate();
			if(frameRate > 0)
				metaDataObj.put(Base64.subSequence("", 830 / 207), new AMFDataItem(frameRate));
		}
		// Offset of the moov atom plus 8.
		metaDataObj.put(FileChunk.substring(464 / 87, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		double audioDuration = 0;
		if(audioTrack != null) {
			long timescale = audioTrack.getMdiaAtom().getTimescale();
			long duration = audioTrack.getMdiaAtom().getDuration();
			// Each track's duration in seconds is its duration over its timescale, e.g. 441000 /
			// 44100 gives 10.0.
			audioDuration = (double)duration / (double)timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", -27 - -40)+audioDuration+""+timescale+""+duration);
		}
		
		double videoDuration = 0;
		if(videoTrack != null) {
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			long duration = videoTrack.getMdiaAtom().getDuration();
			videoDuration = (double)duration / (double)timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(-65 - -47, "")+videoDuration+""+timescale+""+duration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(37 * 47, "")+Math.max(audioDuration, videoDuration));

		// The longer track sets the duration: 10.0 s of audio and 9.9 s of video give 10.0 s,
		// cached as 10000 ms.
		double duration = Math.max(audioDuration, videoDuration);

		this.duration = Math.round(duration * 1000);
		metaDataObj.put(FileChunk.substring(91 + 118, ""), new AMFDataItem(duration));

		AMFDataList metaDataList = new AMFDataList();
		// Serialized as a two-element list, a name item followed by the merged object, and kept as
		// the only entry in metaData.
		metaDataList.add(new AMFDataItem(Base64.subSequence("", -4 - 20)));
		metaDataList.add(metaDataObj);
		byte[] metaData = metaDataList.serialize();
		
		this.metaData.add(ByteBuffer.wrap(metaData));

		if(audioStbl != null) {
			List<String> audioDataTpes = audioStbl.getDataTypes();
			
	        // Config for sample description 0; null when the track carries none.
	        byte[] audioDecoderData = getAudioCodecConfig(0);

	        // Because && binds tighter than ||, the switch happens for a track whose types include
	        // the first value, or for one with the second value and no decoder config. It then
	        // uses a one-byte audio prefix and audioCodec 2.
	        if(audioDataTpes.contains(FileChunk.substring(45 * 45, "")) || audioDataTpes.contains(Base64.subSequence("", 348 / 53)) && audioDecoderData == null) {
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			
		}
		
	}

	/**
	 * Returns the cached duration once open has run. Before that it opens a fresh reader, parses
	 * the whole container just for the two track durations, and closes the reader again. Any
	 * failure yields 0, and the result isn't cached, so each call before open repeats the parse.
	 */
	public long getDuration() {
		if(duration >= 0)
			return duration;

		double duration = 0;

		IRandomAccessReader readerForDuration = null;

		try {
			readerForDuration = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			readerForDuration.open();

			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
		                
			QTMediaContainer containerForDuration = QTUtils.parseQTMediaContainer(readerForDuration, readerForDuration.length(), parseContext);

			QTAtomtrak videoTrack = containerForDuration.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = containerForDuration.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0;
			if(audioTrack != null) {
				long timescale = audioTrack.getMdiaAtom().getTimescale();
				long duration1 = audioTrack.getMdiaAtom().getDuration();
				audioDuration = (double)duration1 / (double)timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 13 * 57)+audioDuration+""+timescale+""+duration1);
			}

			double videoDuration = 0;
			if(videoTrack != null) {
				long timescale = videoTrack.getMdiaAtom().getTimescale();
				long duration1 = videoTrack.getMdiaAtom().getDuration();
				videoDuration = (double)duration1 / (double)timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.substring(41 * 49, "")+videoDuration+""+timescale+""+duration1);
			}
			duration = Math.max(audioDuration, videoDuration);
		} catch(Exception e) {}

		if(readerForDuration != null) {
			try { readerForDuration.close(); } catch(Exception e) {}
		}
		
		return Math.round(duration * 1000);
	}

	/**
	 * Snapshot of the three track positions. A data track at its end is stored as -1 so
	 * setStreamPosition can restore that state; with no container an empty position comes back.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		if(container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(
					cursor.getAudioSample(),
					cursor.getVideoSample(),
					cursor.isAtDataEnd() ? -1 : cursor.getDataSample()
		);
	}

	/**
	 * Restores a snapshot from getStreamPosition. A negative audio or video sample leaves that
	 * track where it is, while a negative data sample marks the data track ended. The cast means
	 * only H264StreamPosition values are accepted.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position) {
		if(container == null)
			return;

		H264StreamPosition streamPosition = (H264StreamPosition) position;
		
		long audioSample = streamPosition.getAudioSample();
		long videoSample = streamPosition.getVideoSample();
		long dataSample = streamPosition.getDataSample();
		
		if(audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if(videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if(dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
		
	}

	public long getLength() {
		// Length of the sample reader, not the length field set in open.
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension() {
		return mediaExtension;
	}
	
	public List getMetadata() {
		return metaData;
	}

	public String getPath() {
		return basePath;
	}

	/**
	 * Moves all three tracks to sample 0; does nothing before open.
	 */
	public void rewind() {
		if(container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	public PlaylistSeekResult seek(long timecodeValue, int seekMode) {
		
		// Negative times are clamped to 0 before seeking.
		if(timecodeValue <= 0)
			timecodeValue = 0;
		
		return internalSeek(timecodeValue, seekMode);
	}

	/**
	 * Computes two positions for a millisecond target: an exact one from the nearest audio, video
	 * and data samples, stored with setResults, and one aligned to a video key frame, stored with
	 * setVideoStreamPos. The cursor's positions aren't changed here; only the at-end flags of
	 * tracks that resolved are cleared.
	 */
	protected PlaylistSeekResult internalSeek(long timecodeValue, int seekMode) {
		PlaylistSeekResult results = new PlaylistSeekResult(timecodeValue);

		if(container == null) {
			return results;
		}

		long audioSample = -1;
		long videoSample = -1;
		long videoKeySample = -1;
		long dataSample = -1;

		if(cursor.containsAudio()) {
			long audioTimecode = cursor.audioTimeMillisToTimecode(timecodeValue);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}
		
		if(cursor.containsData()) {
			long dataTimecode = cursor.dataTimeMillisToTimecode(timecodeValue);
			dataSample = cursor.dataTimecodeToSample(dataTimecode);
			// Steps forward at most ten data samples to the first at or after the target; running
			// out of valid samples gives -1. E.g. a 5000 ms target with data at 4800, 4900 and
			// 5100 ms lands on the third.
			if(dataSample >= 0) {
				for(int i=0; i<10; i++) {
					long currTimecode = cursor.dataSampleToTimecode(dataSample);
					long millisecondTimecode = cursor.dataTimecodeToTimeMillis(currTimecode);
					if(millisecondTimecode >= timecodeValue)
						break;
					if(!cursor.getDataSampleValid(dataSample+1)) {
						dataSample = -1;
						break;
					}
					dataSample++;
				}
			}
		}

		if(cursor.containsVideo()) {
			long videoTimecode = cursor.videoTimeMillisToTimecode(timecodeValue);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);
			// Only modes 1 to 3 search for a key frame, passing the mode through; any other mode
			// leaves videoKeySample at -1, so the key-aligned position becomes all -1.
			switch(seekMode)
			{
			case 1:
				videoKeySample = cursor.videoFindKeySample(videoSample, 1);
				break;
			case 2:
				videoKeySample = cursor.videoFindKeySample(videoSample, 2);
				break;
			case 3:
				videoKeySample = cursor.videoFindKeySample(videoSample, 3);
				break;
			}
		}

		// From here on the key frame's own time, not the requested target, drives audio and data.
		if(videoKeySample >= 0) {
			long videoTimecode = cursor.videoSampleToTimecode(videoKeySample);
			long milliseconds = cursor.videoTimecodeToTimeMillis(videoTimecode);

			// align audio and data with the key frame
			long keyAudioTimecode = cursor.audioTimeMillisToTimecode(milliseconds);
			long keyAudioSample = cursor.audioTimecodeToSample(keyAudioTimecode);

			long keyDataTimecode = cursor.dataTimeMillisToTimecode(milliseconds);
			long keyDataSample = cursor.dataTimecodeToSample(keyDataTimecode);
			// Same bounded forward search as above, measured against the key frame time.
			if(keyDataSample >= 0) {
				for(int i=0; i<10; i++) {
					long currTimecode = cursor.dataSampleToTimecode(keyDataSample);
					long millisecondTimecode = cursor.dataTimecodeToTimeMillis(currTimecode);
					if(millisecondTimecode >= milliseconds)
						break;
					if(!cursor.getDataSampleValid(keyDataSample+1)) {
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}
			
			// If the audio sample found for the key time starts before it, the next audio sample
			// is taken when valid. E.g. key frame at 2002 ms and audio starting at 1997 ms moves
			// to the following audio sample.
			long audioCurrTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			if(cursor.audioTimecodeToTimeMillis(audioCurrTimecode) < milliseconds && cursor.getAudioSampleValid(keyAudioSample+1)) {
				keyAudioSample++;
				audioCurrTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}
			
			results.setVideoStreamPos(new H264StreamPosition(keyAudioSample, videoKeySample, keyDataSample));
			if(audioSample >= 0) {
				// With audio present, the key-aligned time reported is the earlier of that audio
				// start and the key frame time.
				results.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioCurrTimecode), milliseconds));
			}
			else {
				results.setResultVideoTimecode(milliseconds);
			}
			cursor.resetVideoAtEnd();
		}
		else {
			results.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}


		// The exact result time is the earlier of the audio and video start times, or whichever
		// exists; with neither it stays 0. Clearing the at-end flags lets a seek back from the end
		// play again.
		long millisecondTimecode = 0;

		if(audioSample >= 0 && videoSample >= 0) {
			long audioCurrTimecode = cursor.audioSampleToTimecode(audioSample);
			millisecondTimecode = cursor.audioTimecodeToTimeMillis(audioCurrTimecode);
			long videoCurrTimecode = cursor.videoSampleToTimecode(videoSample);
			millisecondTimecode = Math.min(millisecondTimecode, cursor.videoTimecodeToTimeMillis(videoCurrTimecode));
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if(videoSample >= 0) {
			long videoCurrTimecode = cursor.videoSampleToTimecode(videoSample);
			millisecondTimecode = cursor.videoTimecodeToTimeMillis(videoCurrTimecode);
			cursor.resetVideoAtEnd();
		}
		else if(audioSample >= 0) {
			long audioCurrTimecode = cursor.audioSampleToTimecode(audioSample);
			millisecondTimecode = cursor.audioTimecodeToTimeMillis(audioCurrTimecode);
			cursor.resetAudioAtEnd();
		}
		
		if(dataSample >= 0)
			cursor.resetDataAtEnd();
		
		results.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), millisecondTimecode, 8, 1);
		results.setResultTimecode(millisecondTimecode);
		results.setSearchTimecode(timecodeValue);
		
		return results;
	}
	
	/**
	 * Grows chunkWorkBuffer to at least chunkSize and never shrinks it; chunk sizes 128, 4096 and
	 * 128 in turn leave a 4096-byte buffer. Every writer calls it before building headers.
	 */
	protected void checkWorkBuffer(int chunkSize) {
		boolean allocate = false;
		
		if(chunkWorkBuffer == null)
			allocate = true;
		else if(chunkWorkBuffer.length < chunkSize)
			allocate = true;

		if(allocate) {
			chunkWorkBuffer = new byte[chunkSize];
		}
	}
	
	/**
	 * Arms the one-shot flags for the next writes; only the enhanced seek flag is consumed in this
	 * class.
	 */
	public void startPlayback() {
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * True when the stream has a client whose version test, given an empty requirement array,
	 * returns zero or more.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) {
        IClient client = stream.getClient();
		if(client != null) {
			int flashver[] = new int[] {};
			if(client.testFlashVersion(flashver) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers the description index recorded in the read-ahead packet for this sample and falls
	 * back to the cursor's. The lookup can block on, or start, read-ahead I/O.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type) {
		long sampleDesc = 0;
		H264ReadAheadPacket rpkt = getReadAheadPacket(type, sample);
		if(rpkt != null) {
			sampleDesc = rpkt.getSampleDesc();
		}
		else {
			sampleDesc = cursor.getSampleDesc();
		}
		
		return sampleDesc;
	}

	/**
	 * Writes video samples only, from the current cursor position, to produce a key frame for a
	 * seek. With seek target 4 it keeps going until the video sample reaches the seek start
	 * position's video sample; otherwise it stops after the first video packet written. Audio and
	 * data samples are stepped over unwritten.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames) {
		
		if(container == null) {
			return 0;
		}
		
		boolean keyFrameCreated = false;
		boolean firstFrame = true;
		
		int packets = 0;
		int size = 0;
		int videoPackets = 0;

        // Taken and cleared at once so the markers are sent only on the first call after
        // startPlayback.
        boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
        this.doSendEnhanceSeek = false;

        // -1 when no seek start position was recorded.
        long seekSample = cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
        int seekTarget = cursor.getSeekTarget();

        // Taken and cleared so the forced time applies only to this call.
        long forceVideoTC = cursor.getForceVideoTC();
        cursor.setForceVideoTC(-1);
        
		boolean enhancedSeekOK = isEnhancedSeekCapable(stream);

        int chunkSize = cursor.getWriteControl().getChunkSize();

    	checkWorkBuffer(chunkSize);

        videoFileStream.setDirecton(1);
		long timecode = 0;

		while(true) {
			synchronized(lock) {
	        	if(cursor.isBreakLoop()) {
	        		break;
	        	}

				if(this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}
	
				// The cursor's time is cut to an int here and widened back below as an unsigned
				// 32-bit value.
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long currentSample = this.cursor.getSample();
				boolean abs = false;

				long sampleDesc = getSampleDesc(this.cursor, currentSample, chunkHeaderValues[0]);

				long timecodeMillis = (long)chunkHeaderValues[2] & 0xffffffffL;
				
				switch(this.chunkHeaderValues[0])
				{
				case 9: // video
					if(!stream.isReceiveVideo()) {
						break;
					}

					// In absolute mode the header time is the forced video time plus the start
					// offset; otherwise 0 is written, so these frames add no time advance.
					abs = cursor.isSendAbsVideoTC();
					if(abs) {
						chunkHeaderValues[2] = (int) ((long)forceVideoTC + (long)cursor.getStartTCOffset());
						timecodeMillis = forceVideoTC;
						cursor.setSendAbsVideoTC(false);
					}
					else {
						chunkHeaderValues[2] = 0;
					}
					cursor.setLastVideoTC(forceVideoTC);
					cursor.incVideoPacketCount();
					
					timecode = timecodeMillis;
					
					if(dropFrames)
						chunkHeaderValues[2] = 0;
					
					// The start-of-seek marker, command 87 with parameter 0, goes before the first
					// frame only.
					if(firstFrame) {
						if(enhancedSeekOK && doSendEnhanceSeek)
							size += writeEnhancedCmd(87, 0, chunkHeaderValues[2], abs, stream, outStream, videoChunkObj, stats, chunkSize);
						firstFrame = false;
					}

					// A changed sample description resends the decoder configuration unless the
					// cursor already holds the same bytes; once a config packet went out, the
					// frame follows at relative time 0.
					if(sampleDesc != cursor.getVideoSampleDesc()) {
						byte[] codecConfig = getVideoCodecConfig(sampleDesc);
						if(!cursor.compareAndSetVideoCodecConfig(codecConfig)) {
							int vts = sendVideoTrakData(chunkHeaderValues[2], abs, stream, outStream, videoChunkObj, cursor, writeControl, writeResults, stats, dropFrames, codecConfig);
							if (vts > 0) {
								abs = false;
								chunkHeaderValues[2] = 0;
							}
						}
						cursor.setVideoSampleDesc(sampleDesc);
					}

					packets = directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, videoChunkObj, chunkWorkBuffer, chunkSize, this.cursor, false);
					size += packets;
					keyFrameCreated = true;
					
					writeResults.incVideoPackets();
					writeResults.setLastTC(forceVideoTC);
					stats[2] += packets;
					stats[3]++;

					videoPackets++;
					break;
				default:
					break;
				}

				this.cursor.moveNextSample();
				
				// Seek target 4 writes frames up to the recorded seek sample; any other target
				// returns after one video packet.
				if(seekTarget == 4) {
					if(this.cursor.getVideoSample() >= seekSample) {
						break;
					}
				}
				else {
					if(videoPackets > 0) {
				        break;
					}
				}
	
			}
		}
		
		// video is the only thing allowed an enhanced seek command
		if(!firstFrame && enhancedSeekOK && doSendEnhanceSeek) {
			// The matching end marker, parameter 1 at time 0, is written only when at least one
			// frame was.
			size += writeEnhancedCmd(87, 1, 0, false, stream, outStream, videoChunkObj, stats, chunkSize);
		}
		
		writeResults.setTotalSize(size);

		return size;
	}
	
	/**
	 * First payload byte for the cursor's current sample: the audio prefix byte, 0x17 for a video
	 * key frame and 0x27 for other video frames, and 0 for data.
	 */
	public byte getFirstByte(H264Cursor cursor) {
		byte firstByte = 0;
		switch(cursor.getCurrentType()) {
		case 8:
			firstByte = (byte) audioType; 
            break;
		case 9:
			firstByte = (byte) (cursor.isKeyFrame() ? 0x17 : 0x27);
			break;
		case 15:
		case 18:
			firstByte = (byte) 0x00;
			break;
		}
		return firstByte;
	}

    /**
     * Writes a two-byte video packet holding the command and the low byte of the parameter, e.g.
     * 87 and 1 give bytes 0x57 0x01. Without a client nothing is written. When the output
     * implements IFasterByteArrayWriteControl the packet is bracketed by writeControl calls, using
     * 1 for parameter 0 and 2 otherwise. Errors are logged and the bytes counted so far are
     * returned.
     */
    protected int writeEnhancedCmd(int command, int param1, int timecode, boolean abs, IMediaStream stream, OutputStream outStream, AMFObj chunkObj, long[] stats, int chunkSize) {
        int size = 0;
        if(stream.getClient() == null)
        	return size;

        IFasterByteArrayWriteControl fastBAWriteControl = (outStream instanceof IFasterByteArrayWriteControl) ? (IFasterByteArrayWriteControl)outStream : null;

        try {
            if(fastBAWriteControl != null)
            	fastBAWriteControl.writeControl(stream.getSrc(), true, param1==0 ? 1 : 2, null);

            int[] headerValues = new int[5];
            headerValues[1] = 0;

            headerValues[2] = timecode;
            headerValues[0] = 9;

            byte[] buf = new byte[2];
            buf[0] = (byte)command;
            buf[1] = (byte)(param1 & 0xff);

            headerValues[1] = buf.length;

            int packets = directOutputBuf(headerValues, abs, stream.getSrc(), outStream, chunkObj, chunkWorkBuffer, chunkSize, buf);
            size += packets;
            stats[2] += packets;
            stats[3]++;
            
            if(fastBAWriteControl != null)
            	fastBAWriteControl.writeControl(stream.getSrc(), false, param1==0 ? 1 : 2, null);

        } catch(Exception e) {
        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(29 * 55, "")+e.toString());
        }

        return size;
    }

	/**
	 * For type 9 writes a five-byte video packet, key-frame byte then packet type 1 and a zero
	 * composition offset, with no frame data; other types write nothing and return 0.
	 * sendAbsVideoTC forces a full header.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean sendAbsVideoTC, IMediaStream stream, OutputStream outStream, AMFObj videoChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames) {
		int size = 0;
		int packets;
		
		switch(type) {
		case 9:
			byte[] decoderData = null;
			
			QTAtommoov moovAtom = container.getMoovAtom();
			QTAtomtrak videoTrak = moovAtom != null ? moovAtom.getVideoTrack(this.trackIndexVideo) : null;
			QTAtommdia mdia = videoTrak != null ? videoTrak.getMdiaAtom() : null;
			QTAtomminf minf = mdia != null ? mdia.getMinfAtom() : null;
			QTAtomstbl stbl = minf != null ? minf.getStblAtom() : null;

			if(stbl != null) {
				long sampleDesc = cursor.getVideoSampleDesc();
				if(sampleDesc < 0)
					sampleDesc = 0;
				AVCCData avccData = stbl.getAVCCData((int) sampleDesc);
				if(avccData != null) {
					decoderData = avccData.getAvccBytes();
				}
			}

			int chunkSize = cursor.getWriteControl().getChunkSize();
	    	// The work buffer must exist before directOutputBuf builds the header in it.
	    	checkWorkBuffer(chunkSize);
			byte[] buf = new byte[5];
			int timecodeMillis = 0;
			
			int[] headerValues = new int[5];
			headerValues[1] = 0;
			
			headerValues[2] = timecode;
			headerValues[0] = 9;
			
			buf[0] = 0x17;
			buf[1] = 0x01;
			buf[2] = 0;
			buf[3] = 0;
			buf[4] = 0;
			headerValues[1] = buf.length;

			packets = directOutputBuf(headerValues, sendAbsVideoTC, stream.getSrc(), outStream, videoChunkObj, chunkWorkBuffer, chunkSize, buf);
			size += packets;
			stats[2] += packets;
			stats[3]++;

			break;
		default:
			break;
		}

		return size;
	}

	/**
	 * Follows the null-checked atom chain to the video sample table and returns the AVCC bytes for
	 * the description index, or null at any missing link. container must be non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc) {
		byte[] decoderData = null;
		
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrak = moovAtom != null ? moovAtom.getVideoTrack(this.trackIndexVideo) : null;
		QTAtommdia mdia = videoTrak != null ? videoTrak.getMdiaAtom() : null;
		QTAtomminf minf = mdia != null ? mdia.getMinfAtom() : null;
		QTAtomstbl stbl = minf != null ? minf.getStblAtom() : null;
		
		if(stbl != null) {
			AVCCData avccData = stbl.getAVCCData((int) sampleDesc);
			if(avccData != null) {
				decoderData = avccData.getAvccBytes();
			}
		}

		return decoderData;
	}
	
	/**
	 * Writes the decoder configuration as one video packet: a five-byte prefix whose second byte
	 * is 0, unlike the 1 placed before frame data, followed by the config bytes. With null config
	 * nothing is written and 0 is returned, which callers read as nothing sent.
	 */
	public int sendVideoTrakData(int timecode, boolean abs, IMediaStream stream, OutputStream outStream, AMFObj videoChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames, byte[] decoderData) {
		int size = 0;
		int packets;

		int repeatPackets = 0;

		int chunkSize = cursor.getWriteControl().getChunkSize();

    	checkWorkBuffer(chunkSize);

		byte[] buf = new byte[5+(decoderData == null ? 0 : decoderData.length)];
		
		int[] headerValues = new int[5];
		headerValues[1] = 0;
		
		headerValues[2] = timecode;
		headerValues[0] = 9;
		
		if(decoderData != null) {
			buf[0] = 0x17;
			buf[1] = 0x00;
			buf[2] = 0;
			buf[3] = 0;
			buf[4] = 0;
			System.arraycopy(decoderData, 0, buf, 5, decoderData.length);
			
			headerValues[1] = buf.length;
			// The config packet is always sent at relative time 0 with a non-absolute header,
			// whatever timecode and abs were passed.
			headerValues[2] = 0;
	
			// repeatPackets stays 0, so the packet goes out once.
			for(int i=0; i<(repeatPackets != 0 ? 2 : 1); i++) {
				packets = directOutputBuf(headerValues, false, stream.getSrc(), outStream, videoChunkObj, chunkWorkBuffer, chunkSize, buf);
				size += packets;
				stats[2] += packets;
				stats[3]++;
			}
		}

		return size;
	}
	
	/**
	 * Same atom walk as getVideoCodecConfig but for the audio track, returning the ESDS
	 * specific-config bytes or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc) {
		
		byte[] decoderData = null;
		
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak audioTrak = moovAtom != null ? moovAtom.getAudioTrack(this.trackIndexAudio) : null;
		QTAtommdia mdia = audioTrak != null ? audioTrak.getMdiaAtom() : null;
		QTAtomminf minf = mdia != null ? mdia.getMinfAtom() : null;
		QTAtomstbl stbl = minf != null ? minf.getStblAtom() : null;

		if(stbl != null) {
			ESDSData esdsData = stbl.getESDSData((int) sampleDesc);
			if(esdsData != null) {
				decoderData = esdsData.specData;
			}
		}
		
		return decoderData;
	}
	
	/**
	 * Writes the audio decoder configuration as one packet: byte 0xaf, then 0, then the config
	 * bytes. Unlike the video variant it honours the timecode and abs arguments, and it counts
	 * into the audio stats. Returns 0 with null config.
	 */
	public int sendAudioTrakData(int timecode, boolean abs, IMediaStream stream, OutputStream outStream, AMFObj chunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames, byte[] decoderData) {
		int size = 0;
		int packets;

		if(decoderData == null)
			return size;

		int chunkSize = cursor.getWriteControl().getChunkSize();

    	checkWorkBuffer(chunkSize);

		int[] headerValues = new int[5];
		headerValues[1] = 0;
		
		headerValues[2] = timecode;
		headerValues[0] = 8;
		
		byte[] buf = new byte[2+decoderData.length];	
		buf[0] = (byte) 0xaf;
		buf[1] = 0;
		System.arraycopy(decoderData, 0, buf, 2, decoderData.length);
		
		headerValues[1] = buf.length;

		packets = directOutputBuf(headerValues, abs, stream.getSrc(), outStream, chunkObj, chunkWorkBuffer, chunkSize, buf);
		size += packets;
		stats[0] += packets;
		stats[1]++;

		return size;
		
	}

	/**
	 * Normal speed is used when no fast-play settings are given or their direction is 0; any other
	 * direction goes to the trick-play writer.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames) {
		if(container == null) {
			return 0;
		}
		int size = 0;
		if(fastPlaySettings != null) {
			if(fastPlaySettings.getDirection() == 0)
				size = writePackets(stream, outStream, audioChunkObj, videoChunkObj, dataChunkObj, cursor, writeControl, writeResults, stats, dropFrames);
			else
				size = writePacketsFastPlay(stream, outStream, audioChunkObj, videoChunkObj, dataChunkObj, cursor, writeControl, writeResults, stats, fastPlaySettings, dropFrames);
		}
		else
			size = writePackets(stream, outStream, audioChunkObj, videoChunkObj, dataChunkObj, cursor, writeControl, writeResults, stats, dropFrames);
		return size;
	}

	/**
	 * Writes samples forward from the cursor until it ends, the break flag is set, a sample
	 * reaches maxTimecode, or, with maxTimecode 0, a video packet was written or more than 20
	 * samples were visited. Each kind sends one absolute timecode after its flag is set and deltas
	 * from its previous sample after that. Returns the bytes written, also stored as the total
	 * size.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames) {

		int size = 0;
		int packets = 0;
		int writeIter = 0;
		int flush = 0;
		long maxTimecode = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

        int chunkSize = cursor.getWriteControl().getChunkSize();

    	checkWorkBuffer(chunkSize);

    	long timecodeMillis = 0;

		while(true) {
			synchronized(lock) {
	        	if(cursor.isBreakLoop()) {
	        		break;
	        	}
				if(this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long currentSample = this.cursor.getSample();
				boolean abs = false;
				long sampleDesc = getSampleDesc(this.cursor, currentSample, chunkHeaderValues[0]);
				
				timecodeMillis = (long)chunkHeaderValues[2] & 0xffffffffL;
	
				// A sample at or past maxTimecode stays at the cursor for the next call.
				if(maxTimecode > 0 && timecodeMillis >= maxTimecode) {
					break;
				}
				
				switch(this.chunkHeaderValues[0])
				{
				case 8:
					if(!stream.isReceiveAudio()) {
						break;
					}
					if(writeControl.isSkipAudio() || writeControl.isAudioFilter())
						break;
	
					// Absolute mode adds the start offset, and a negative result skips the sample
					// while keeping the flag set. Otherwise the delta from the last audio time is
					// sent, e.g. 1023 ms after 1000 ms gives 23.
					abs = cursor.isSendAbsAudioTC();
					if(cursor.isSendAbsAudioTC()) {
						chunkHeaderValues[2] = (int) ((long)chunkHeaderValues[2] + (long)cursor.getStartTCOffset());
						if(chunkHeaderValues[2] < 0)
							break;
						cursor.setSendAbsAudioTC(false);
					}
					else {
						chunkHeaderValues[2] = (int) ((timecodeMillis - (long)cursor.getLastAudioTC()) & 0xffffffffL);
					}
	
					if(chunkHeaderValues[2] >= 0) {
						if(dropFrames)
							chunkHeaderValues[2] = 0;

						// A changed description sends the audio config first; after it went out
						// the frame follows at relative time 0 with a normal header.
						if(sampleDesc != cursor.getAudioSampleDesc()) {
							byte[] codecConfig = getAudioCodecConfig(sampleDesc);
							if(!cursor.compareAndSetAudioCodecConfig(codecConfig)) {
								int vts = sendAudioTrakData(chunkHeaderValues[2], abs, stream, outStream, audioChunkObj, cursor, writeControl, writeResults, stats, dropFrames, codecConfig);
								if (vts > 0) {
									abs = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setAudioSampleDesc(sampleDesc);
						}
						
						cursor.setLastAudioTC(timecodeMillis);
						cursor.incAudioPacketCount();
						packets = directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, audioChunkObj, chunkWorkBuffer, chunkSize, this.cursor, false);
						size += packets;
	
						writeResults.incAudioPackets();
						
						// stats holds byte and packet counts in pairs: 0-1 audio, 2-3 video, 4-5
						// data, 6-7 video frames refused by testVideoFrame.
						stats[0] += packets;
						stats[1]++;
					}
					break;
				case 9: // video
					// Video is still processed when the stream declines it as long as videoCodec
					// is 7; such frames are then sent header-only.
					if(!stream.isReceiveVideo() && videoCodec != 7) {
						break;
					}
	
					// While the cursor waits for a key frame, other video frames are skipped; the
					// first key frame ends the wait.
					if(cursor.isWaitForKeyFrame()) {
						if(FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
							break;
						else
							cursor.setWaitForKeyFrame(false);
					}
					
					abs = cursor.isSendAbsVideoTC();
					if(cursor.isSendAbsVideoTC()) {
						// A forced video time, when set, replaces the sample's own time in both
						// the header and the delta base.
						long forceVideoTC = cursor.getForceVideoTC();
						if(forceVideoTC >= 0) {
							chunkHeaderValues[2] = (int) ((long)forceVideoTC + (long)cursor.getStartTCOffset());
							timecodeMillis = forceVideoTC;
						}
						else {
							chunkHeaderValues[2] = (int) ((long)chunkHeaderValues[2] + (long)cursor.getStartTCOffset());
						}
						if(chunkHeaderValues[2] < 0)
							break;
						cursor.setForceVideoTC(-1);
						cursor.setSendAbsVideoTC(false);
					}
					else {
						chunkHeaderValues[2] = (int) ((timecodeMillis - (long)cursor.getLastVideoTC()) & 0xffffffffL);
					}
	
					// The write control may refuse a frame by its first byte; refused frames are
					// only counted.
					boolean frameOK = writeControl.testVideoFrame(chunkHeaderValues[3]);
					if(chunkHeaderValues[2] >= 0 && frameOK) {
						if(dropFrames)
							chunkHeaderValues[2] = 0;
						
						if(sampleDesc != cursor.getVideoSampleDesc()) {
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if(!cursor.compareAndSetVideoCodecConfig(codecConfig)) {
								int vts = sendVideoTrakData(chunkHeaderValues[2], abs, stream, outStream, videoChunkObj, cursor, writeControl, writeResults, stats, dropFrames, codecConfig);
								if (vts > 0) {
									abs = false;
									chunkHeaderValues[2] = 0;
								}
								size += vts;
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}
						
						cursor.setLastVideoTC(timecodeMillis);
						cursor.incVideoPacketCount();
						// without video only the packet header is sent
						boolean hasVideo = stream.isReceiveVideo() || videoCodec != 7;
						packets = directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, videoChunkObj, chunkWorkBuffer, chunkSize, this.cursor, !hasVideo);
						size += packets;
						
						writeResults.incVideoPackets();
						// After the final video sample a second, header-only copy of it is
						// written.
						if(videoSampleCount > 0 && currentSample == videoSampleCount-1) {
							size += directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, videoChunkObj, chunkWorkBuffer, chunkSize, this.cursor, true);
							writeResults.incVideoPackets();
						}
						
						// With maxTimecode 0 this makes the loop return right after a video
						// packet.
						flush = 1;
						stats[2] += packets;
						stats[3]++;
						break;
					}
					if(!frameOK) {
						stats[6] += chunkHeaderValues[1];
						stats[7]++;
					}
					break;
				case 15: // data
				case 18:
					// The embedded metadata sample was already merged into getMetadata's message,
					// so it isn't sent again.
					if(onMetadataSample >= 0) {
						if(currentSample == onMetadataSample)
							break;
					}

					abs = cursor.isSendAbsBroadcastTC();
					if(cursor.isSendAbsBroadcastTC()) {
						chunkHeaderValues[2] = (int) ((long)chunkHeaderValues[2] + (long)cursor.getStartTCOffset());
						if(chunkHeaderValues[2] < 0)
							break;
						cursor.setSendAbsBroadcastTC(false);
					}
					else
						chunkHeaderValues[2] = (int) ((timecodeMillis - (long)cursor.getLastBroadcastTC()) & 0xffffffffL);
					
					cursor.setLastBroadcastTC(timecodeMillis);
					cursor.incDataPacketCount();
					
					if(dropFrames)
						chunkHeaderValues[2] = 0;
					
					packets = directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, dataChunkObj, chunkWorkBuffer, chunkSize, this.cursor, false);
					size += packets;
	
					stats[4] += packets;
					stats[5]++;
					break;
				}
				
				// Recorded for every visited sample, written or skipped.
				writeResults.setLastTC(timecodeMillis);
				writeIter++;

				this.cursor.moveNextSample();
				
				if(maxTimecode == 0) {
					if(flush>0 || writeIter > 20)
						break;
				}
				else if(timecodeMillis >= maxTimecode)
					break;
			}
		}

		writeResults.setTotalSize(size);
		return size;
	}

	/**
	 * Trick-play writer: walks the cursor in the settings' direction and, after the first
	 * absolute-timed frame, sends only video key frames, retimed so playback runs faster by the
	 * multiplier. Audio samples are stepped over; data samples go out with absolute,
	 * offset-adjusted times. It returns once at least one video frame was written and maxTimecode
	 * is 0 or the adjusted time reaches maxTimecode.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames) {

		int size = 0;
		int packets = 0;
		int writeIter = 0;
		long timecodeMillis = 0;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long timeMillis = Math.round((double)1000 / (double)fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();
		
		videoFileStream.setDirecton(direction);
		
		// Reverse play clears both frame permissions on the cursor; forward play updates them per
		// frame below.
		if(direction < 0) {
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}

        int chunkSize = cursor.getWriteControl().getChunkSize();

    	checkWorkBuffer(chunkSize);

    	long maxTimecode = writeControl.getMaxTC();

		while(true) {
			synchronized(lock) {
	        	if(cursor.isBreakLoop()) {
	        		break;
	        	}
				if(this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long currentSample = this.cursor.getSample();
				boolean abs = false;
				long sampleDesc = getSampleDesc(this.cursor, currentSample, chunkHeaderValues[0]);

				timecodeMillis = (long)chunkHeaderValues[2] & 0xffffffffL;

				if(maxTimecode > 0 && timecodeMillis >= maxTimecode) {
					break;
				}
				
				boolean sendFrame = false;
				
				switch(this.chunkHeaderValues[0])
				{
				case 9:
					int videoType = FLVUtils.getFrameType(chunkHeaderValues[3]);
					if(cursor.isWaitForKeyFrame()) {
						if(videoType != 1)
							break;
						else
							cursor.setWaitForKeyFrame(false);
					}

					sendFrame = true;

					boolean sendAbsVideoTC = cursor.isSendAbsVideoTC();
					abs = cursor.isSendAbsVideoTC();

	                if(sendAbsVideoTC) {
	                	long forceVideoTC = cursor.getForceVideoTC();
	                	
	                	if(forceVideoTC >= 0) {
	                		chunkHeaderValues[2] = (int) ((long)forceVideoTC + (long)cursor.getStartTCOffset());
	                		timecodeMillis = forceVideoTC;
	                	}
	                	else {
	                		chunkHeaderValues[2] = (int) ((long)chunkHeaderValues[2] + (long)cursor.getStartTCOffset());
	                	}
	                	if(chunkHeaderValues[2] < 0)
	                		break;

	                	cursor.setForceVideoTC(-1);
	                	cursor.setSendAbsVideoTC(false);
	                	// The fast timeline starts from this frame's time, so later deltas are
	                	// measured from it.
	                	cursor.setLastVideoFastTC(timecodeMillis);
	                }
	                else {
	                	// only key frames are sent, with timecodes scaled by the multiplier
						long fastTC = cursor.getLastVideoFastTC()-startTC;
						// The delta is the scaled distance from startTC minus how far
						// lastVideoFastTC already is past startTC. E.g. startTC 10000, multiplier
						// 4, lastVideoFastTC 10000 and a key frame at 14000 give round(4000 / 4) -
						// 0 = 1000.
						long fastTCOutput = Math.round(Math.abs(startTC-timecodeMillis)/multiplier)-fastTC;
		                sendFrame = (videoType == 1 ? true : false);
		                
		                if(sendFrame) {
		                	chunkHeaderValues[2] = (int)(fastTCOutput&0xffffffffL);
			                cursor.incLastVideoFastTC(fastTCOutput);
		                }
	                }

					if(sendFrame) {
						if(dropFrames)
							chunkHeaderValues[2] = 0;

						if(sampleDesc != cursor.getVideoSampleDesc()) {
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if(!cursor.compareAndSetVideoCodecConfig(codecConfig)) {
								int vts = sendVideoTrakData(chunkHeaderValues[2], abs, stream, outStream, videoChunkObj, cursor, writeControl, writeResults, stats, dropFrames, codecConfig);
								if (vts > 0) {
									abs = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}
						
						cursor.setLastVideoTC(timecodeMillis);
						cursor.incVideoPacketCount();
						packets = directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, videoChunkObj, chunkWorkBuffer, chunkSize, this.cursor, false);
						size += packets;

						stats[2] += packets;
						stats[3]++;

						writeIter++;
						writeResults.incVideoPackets();
						
						boolean isKeyFrame = videoType == 1 ? true : false;
						// Forward play allows P-frames after any sent frame and D-frames after a
						// sent key frame; a skipped frame withdraws the same permissions.
						if(direction > 0) {
							cursor.setVideoCanPFrame(true);
							if(isKeyFrame)
								cursor.setVideoCanDFrame(true);
						}
					}
					else {
						if(direction > 0) {
							cursor.setVideoCanPFrame(false);
							if(videoType == 1)
								cursor.setVideoCanDFrame(false);
						}
					}
					break;
				case 15:
				case 18:
					if(onMetadataSample >= 0) {
						if(currentSample == onMetadataSample)
							break;
					}

					// Data always goes out with an absolute time: sample time plus start offset,
					// adjusted by calcTCAdj; a negative sum skips the sample.
					abs = true;
					long newTimecode = ((long)chunkHeaderValues[2] & 0xffffffffL)+cursor.getStartTCOffset();
					if(newTimecode < 0)
						break;

					chunkHeaderValues[2] = (int) (cursor.calcTCAdj(newTimecode) & 0xffffffffL);
						
					if(dropFrames)
						chunkHeaderValues[2] = 0;

					packets = directOutput(chunkHeaderValues, currentSample, abs, stream.getSrc(), outStream, dataChunkObj, chunkWorkBuffer, chunkSize, this.cursor, false);
					size += packets;
					cursor.setLastBroadcastTC(timecodeMillis);
					cursor.incDataPacketCount();
					
					stats[4] += packets;
					stats[5]++;
					break;
				}

				writeResults.setLastTC(timecodeMillis);
				// The cursor moves backward for reverse play and forward otherwise.
				if(direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				// No early exit happens until a video frame has been written.
				if(writeIter > 0 && (maxTimecode == 0 || cursor.calcTCAdj(timecodeMillis) >= maxTimecode))
					break;
			}
		}

		writeResults.setTotalSize(size);
		return size;
	}

	/**
	 * Writes one sample as a chunked message: a header with only the fields that changed since
	 * chunkObj's last message, then the payload cut into chunkSize pieces, each later piece led by
	 * a continuation header. Video gets a 5-byte prefix and audio audioExtraSize bytes before the
	 * sample bytes from the read-ahead packet. Returns bytes written including headers; errors are
	 * logged and the partial count returned.
	 */
	protected int directOutput(int[] chunkHeaderValues, long currentSample, boolean abs, int streamid, OutputStream outStream, AMFObj chunkObj, byte[] hdr, int chunkSize, H264Cursor cursor, boolean onlyFirstPacket) {
        int size = 0;
        try
        {
        	long timecodeValue = chunkHeaderValues[2] & 0xffffffffL;
        	int length = 0;
        	int type = chunkHeaderValues[0];
        	
        	byte pktBuf[] = null;
        	int pktOffset = 0;

			H264ReadAheadPacket rpkt = getReadAheadPacket(type, currentSample);
			if(rpkt != null) {
				pktBuf = rpkt.getBuffer();
				pktOffset = rpkt.getBufferOffet();
				int pktLength = (int)rpkt.getSize();
				// A data sample whose first byte is 0 is sent as type 15 whatever the cursor's
				// type.
				if(pktLength > 0 && (type == 18 || type == 15) && (pktBuf[pktOffset] == 0))
					type = 15;
				length = pktLength;
			}

        	// Header-only mode keeps the prefix but drops the sample bytes, so video sends just
        	// its 5 prefix bytes.
        	if(onlyFirstPacket) {
        		length = 0;
        	}

        	// Hands the raw sample length back to the caller through the shared array.
        	chunkHeaderValues[1] = length;
        	
        	int firstByteSize = 0;
        	if(type == 8)
        		firstByteSize = audioExtraSize;
        	else if(type == 9)		// video
        		firstByteSize = 5; 
        	
            // The sent length includes the prefix, e.g. a 300-byte video sample is sent as 305.
            length += firstByteSize;

        	int fmtid = chunkObj.getId();
            // A fresh chunkObj or an absolute timecode forces every header field to be written.
            boolean dirtyFmt = chunkObj.isNew() | abs;
            chunkObj.setNew(false);

            int sizeSent = 1;
            // hdr layout: [0] basic header, [1-3] 24-bit timestamp, [4-6] 24-bit length, [7] type,
            // [8-11] stream id in little-endian order; writing its first sizeSent bytes sends
            // exactly the chosen fields.
            hdr[0] = (byte) (0xff & fmtid);

            // A stream id change forces length and type to follow as well, since dirtyFmt becomes
            // true.
            if(dirtyFmt || chunkObj.getSrc() != streamid) {
	            hdr[8] = (byte) (0xff & streamid);
	            hdr[9] = (byte) (0xff & (streamid >> 8));
	            hdr[10] = (byte)(0xff & (streamid >> 16));
	            hdr[11] = (byte)(0xff & (streamid >> 24));
	            chunkObj.setSrc(streamid);
	            sizeSent += 4;
	            dirtyFmt = true;
	        }

            if(dirtyFmt || chunkObj.getSize() != length || chunkObj.getType() != type) {
	            hdr[4] = (byte) (0xff & (length >> 16));
	            hdr[5] = (byte) (0xff & (length >> 8));
	            hdr[6] = (byte) (0xff & length);
	            hdr[7] = (byte) type;
	            chunkObj.setSize(length);
	            chunkObj.setType(type);
	            sizeSent += 4;
	            dirtyFmt = true;
	        }

            boolean extendedHeader = false;
        	// A time of 0xffffff or more writes 0xffffff here and the full 32-bit value in four
        	// extra bytes after the header, e.g. 20000000 ms.
        	if(timecodeValue>=0xffffff)
        	{
        		hdr[1] = -1;
        		hdr[2] = -1;
        		hdr[3] = -1;
        		extendedHeader = true;
        	}
        	else
        	{
        		hdr[1] = (byte) ((timecodeValue >> 16) & 0xffL);
        		hdr[2] = (byte) ((timecodeValue >> 8) & 0xffL);
        		hdr[3] = (byte) (timecodeValue & 0xffL);
        	}
            chunkObj.setTimecode(timecodeValue);
        	// The timestamp is always included in this method, so sizeSent ends as 4, 8 or 12.
        	sizeSent += 3;

	        boolean fmtOut = true;
	        
	        // Chunk stream ids of 64 and up use a 2-byte basic header, or 3 bytes with id minus 64
	        // written low byte first; the format bits go in that first byte and hdr is sent from
	        // index 1.
	        if(fmtid>=64)
            {
	            byte[] fmtbuf;
	            int scid = fmtid-64;
	            int sclen = scid > 0xff ? 3 : 2;
	            fmtbuf = new byte[sclen];
	            switch(sizeSent) {
	            case 1:		// time + size + type + stream id
	            	fmtbuf[0] = (byte) (0xc0+(sclen-2));
	            	break;
	            case 4:		// time only
	            	fmtbuf[0] = (byte) (0x80+(sclen-2));
	            	break;
	            case 8:		// time + size + type
	            	fmtbuf[0] = (byte) (0x40+(sclen-2));
	            	break;
	            case 12:	// no meta data
	            	fmtbuf[0] = (byte) (0x00+(sclen-2));
	            	break;
	            }
	            fmtbuf[1] = (byte) (0xff & scid);
	            if(sclen == 3)
	            	fmtbuf[2] = (byte) (0xff & (scid>>8));
	            outStream.write(fmtbuf, 0, sclen);
	            size += sizeSent+1;

	            outStream.write(hdr, 1, sizeSent-1);
	            fmtOut = false; 
            }
        	
        	if(fmtOut)
	        {
	            // For ids under 64 the top two bits of hdr[0] select the header form: 0xc0 no
	            // fields, 0x80 time only, 0x40 time, length and type, and 00 all fields.
	            switch(sizeSent) {
	            case 1:		// time + size + type + stream id
	            	hdr[0] |= 0xc0;
	            	break;
	            case 4:		// time only
	            	hdr[0] |= 0x80;
	            	break;
	            case 8:		// time + size + type
	            	hdr[0] |= 0x40;
	            	break;
	            }
	            outStream.write(hdr, 0, sizeSent);
	            size += sizeSent;
	        }
        	if(extendedHeader) {
        		hdr[0] = (byte) ((timecodeValue >> 24) & 0xffL);
        		hdr[1] = (byte) ((timecodeValue >> 16) & 0xffL);
        		hdr[2] = (byte) ((timecodeValue >> 8) & 0xffL);
        		hdr[3] = (byte) (timecodeValue & 0xffL);
        		outStream.write(hdr, 0, 4);
        		size += 4;
        	}
	        
        	boolean firstPacket = true;

            if(length>0)
	        {
	            int written = 0;
	            int chunksize;
	            do {
	            	// write an id for the subsequent read
		            if(written>0) {
		            	if(fmtid>=64)
		            	{
				            int scid = fmtid-64;
				            int sclen = scid > 0xff ? 3 : 2;
				            hdr[0] = (byte) (0xc0+(sclen-2));
				            hdr[1] = (byte) (0xff & scid);
				            if(sclen == 3)
				            	hdr[2] = (byte) (0xff & (scid>>8));
				            outStream.write(hdr, 0, sclen);
				            size += sclen;
		            	}
		            	else {
		            		hdr[0] = (byte) (0xff & fmtid | 0xc0);
		            		outStream.write(hdr, 0, 1);
		            		size += 1;
		            	}
		            	if(extendedHeader) {
		            		hdr[0] = (byte) ((timecodeValue >> 24) & 0xffL);
		            		hdr[1] = (byte) ((timecodeValue >> 16) & 0xffL);
		            		hdr[2] = (byte) ((timecodeValue >> 8) & 0xffL);
		            		hdr[3] = (byte) (timecodeValue & 0xffL);
		            		outStream.write(hdr, 0, 4);
		            		size += 4;
		            	}
		            }
		            // The last piece takes whatever remains, e.g. 305 bytes in 128-byte chunks go
		            // as 128, 128 and 49.
		            chunksize = chunkSize;
		            if(chunksize > length-written)
		            	chunksize = length-written;

		            try {
		            	// The first piece starts with the prefix, built in hdr now that the header
		            	// is out: first byte, 1, and for video the 24-bit composition offset in
		            	// milliseconds.
		            	if(firstByteSize > 0 && firstPacket) {
	                    	hdr[0] = getFirstByte(cursor);
	                    	hdr[1] = 1;

	                    	if(firstByteSize >= 5 && cursor.getCurrentType() == 9) {
	                    		int compositionTime = cursor.getCTTSMillis();
	                    		hdr[2] = (byte)(compositionTime >> 16 & 0xff);
	                    		hdr[3] = (byte)(compositionTime >> 8 & 0xff);
	                    		hdr[4] = (byte)(compositionTime & 0xff);
	                    	}
	                    	
	                    	outStream.write(hdr, 0, firstByteSize);
		            	}

		            	if(pktBuf != null) {
		            		// The first piece carries firstByteSize fewer sample bytes so prefix
		            		// and sample fill it exactly, e.g. 123 sample bytes after a 5-byte
		            		// prefix in a 128-byte chunk.
		            		int pktSize = firstPacket ? (chunksize - firstByteSize) : chunksize;
		            		outStream.write(pktBuf, pktOffset, pktSize);
		            		pktOffset += pktSize;
		            		
		            	}
			            firstPacket = false;
		            }
		            catch(Exception e) {
		            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(63 * 17, "")+e.toString());
		            	e.printStackTrace();
		            }
		            size += chunksize;
		            written += chunksize;
	            }
	            while(written!=length);
	        }
        }catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", 69 - 44)+e.toString());
        	e.printStackTrace();
        }
        return size;

	}

	/**
	 * Same header and chunking scheme as directOutput for a payload already built in data;
	 * chunkHeaderValues[1] must already hold its length. Unlike directOutput the timestamp is left
	 * out when it matches chunkObj's last one, so sizeSent can also be 1.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean abs, int streamid, OutputStream outStream, AMFObj chunkObj, byte[] hdr, int chunkSize, byte[] data) {
        int size = 0;
        try
        {
        	long timecodeValue = (long)chunkHeaderValues[2] & 0xffffffffL;

        	int length = chunkHeaderValues[1];
        	int type = chunkHeaderValues[0];

        	int fmtid = chunkObj.getId();
            boolean dirtyFmt = chunkObj.isNew() | abs;
            chunkObj.setNew(false);

            int sizeSent = 1;
            hdr[0] = (byte) (0xff & fmtid);

            if(dirtyFmt || chunkObj.getSrc() != streamid) {
	            hdr[8] = (byte) (0xff & streamid);
	            hdr[9] = (byte) (0xff & (streamid >> 8));
	            hdr[10] = (byte)(0xff & (streamid >> 16));
	            hdr[11] = (byte)(0xff & (streamid >> 24));
	            chunkObj.setSrc(streamid);
	            sizeSent += 4;
	            dirtyFmt = true;
	        }

            if(dirtyFmt || chunkObj.getSize() != length || chunkObj.getType() != type) {
	            hdr[4] = (byte) (0xff & (length >> 16));
	            hdr[5] = (byte) (0xff & (length >> 8));
	            hdr[6] = (byte) (0xff & length);
	            hdr[7] = (byte) type;
	            chunkObj.setSize(length);
	            chunkObj.setType(type);
	            sizeSent += 4;
	            dirtyFmt = true;
	        }

            boolean extendedHeader = false;
	        // The time is sent only when the header is already dirty or differs from chunkObj's
	        // last time.
	        if(dirtyFmt || chunkObj.getTimecode() != timecodeValue)
	        {
	        	if(timecodeValue>=0xffffff)
	        	{
	        		hdr[1] = -1;
	        		hdr[2] = -1;
	        		hdr[3] = -1;
	        		extendedHeader = true;
	        	}
	        	else
	        	{
	        		hdr[1] = (byte) ((timecodeValue >> 16) & 0xffL);
	        		hdr[2] = (byte) ((timecodeValue >> 8) & 0xffL);
	        		hdr[3] = (byte) (timecodeValue & 0xffL);
	        	}
	            chunkObj.setTimecode(timecodeValue);
	        	sizeSent += 3;
	        }

	        boolean fmtOut = true;
	        
	        if(fmtid>=64)
            {
	            byte[] fmtbuf;
	            int scid = fmtid-64;
	            int sclen = scid > 0xff ? 3 : 2;
	            fmtbuf = new byte[sclen];
	            switch(sizeSent) {
	            case 1:		// time + size + type + stream id
	            	fmtbuf[0] = (byte) (0xc0+(sclen-2));
	            	break;
	            case 4:		// time only
	            	fmtbuf[0] = (byte) (0x80+(sclen-2));
	            	break;
	            case 8:		// time + size + type
	            	fmtbuf[0] = (byte) (0x40+(sclen-2));
	            	break;
	            case 12:	// no meta data
	            	fmtbuf[0] = (byte) (0x00+(sclen-2));
	            	break;
	            }
	            fmtbuf[1] = (byte) (0xff & scid);
	            if(sclen == 3)
	            	fmtbuf[2] = (byte) (0xff & (scid>>8));
	            outStream.write(fmtbuf, 0, sclen);
	            size += sizeSent+1;

	            outStream.write(hdr, 1, sizeSent-1);
	            fmtOut = false; 
            }
        	
        	if(fmtOut)
	        {
	            switch(sizeSent) {
	            case 1:		// time + size + type + stream id
	            	hdr[0] |= 0xc0;
	            	break;
	            case 4:		// time only
	            	hdr[0] |= 0x80;
	            	break;
	            case 8:		// time + size + type
	            	hdr[0] |= 0x40;
	            	break;
	            }
	            outStream.write(hdr, 0, sizeSent);
	            size += sizeSent;
	        }
        	if(extendedHeader) {
        		hdr[0] = (byte) ((timecodeValue >> 24) & 0xffL);
        		hdr[1] = (byte) ((timecodeValue >> 16) & 0xffL);
        		hdr[2] = (byte) ((timecodeValue >> 8) & 0xffL);
        		hdr[3] = (byte) (timecodeValue & 0xffL);
        		outStream.write(hdr, 0, 4);
        		size += 4;
        	}
	        
            int chunksize;

            if(length>0)
	        {
	            int written = 0;
	            do {
	            	// write an id for the subsequent read
		            if(written>0) {
		            	if(fmtid>=64)
		            	{
				            int scid = fmtid-64;
				            int sclen = scid > 0xff ? 3 : 2;
				            hdr[0] = (byte) (0xc0+(sclen-2));
				            hdr[1] = (byte) (0xff & scid);
				            if(sclen == 3)
				            	hdr[2] = (byte) (0xff & (scid>>8));
				            outStream.write(hdr, 0, sclen);
				            size += sclen;
		            	}
		            	else {
		            		hdr[0] = (byte) (0xff & fmtid | 0xc0);
		            		outStream.write(hdr, 0, 1);
		            		size += 1;
		            	}
		            	if(extendedHeader) {
		            		hdr[0] = (byte) ((timecodeValue >> 24) & 0xffL);
		            		hdr[1] = (byte) ((timecodeValue >> 16) & 0xffL);
		            		hdr[2] = (byte) ((timecodeValue >> 8) & 0xffL);
		            		hdr[3] = (byte) (timecodeValue & 0xffL);
		            		outStream.write(hdr, 0, 4);
		            		size += 4;
		            	}
		            }
		            chunksize = chunkSize;
		            if(chunksize > length-written)
		            	chunksize = length-written;

		            try {
	            		// Payload pieces are copied straight from data at the running offset; no
	            		// prefix is added here.
	            		outStream.write(data, written, chunksize);
		            }
		            catch(Exception e) {
		            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", -16 - 36)+e.toString());
		            }
	            	
		            size += chunksize;
		            written += chunksize;
	            }
	            while(written!=length);
	        }
        }catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.substring(1442 / 238, "")+e.toString());
        	e.printStackTrace();
        }
        return size;

	}
	
	/**
	 * Walks every sample with a fresh cursor, leaving the playback cursor alone, and logs each
	 * whose size is zero or less or at least maxPacketSize, then logs the count of steps taken.
	 * Requires an open container.
	 */
	public void debugPackets(int maxPacketSize) {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);

		int currentSample = 0;
		while(true) {
			int size = (int)cursor.getSize();
			cursor.getTimeMillis();
			if(size <= 0 || size >= maxPacketSize)
				logger.info(FileChunk.substring(49 * 61, "")+size+""+maxPacketSize);
			
			cursor.moveNextSample();
			if(cursor.isAtEnd())
				break;
			currentSample++;
		}
		logger.info(FileChunk.substring(13 + 28, "")+currentSample);
	}

	/**
	 * Builds and schedules the next read-ahead request. The read-ahead cursor starts where the
	 * previous request ended or, with none, at the playback cursor, and collects sample locations
	 * until their total exceeds readAheadSize or the tracks end. With a 65536 budget and
	 * 30000-byte samples, three samples are taken, 90000 bytes. Returns null when the read-ahead
	 * cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest oldReadAheadRequest) {
		H264ReadAheadRequest readAheadRequest = null;
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		if(cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);

		// Continuing from the old request's end position keeps consecutive requests from
		// overlapping.
		if(oldReadAheadRequest != null)
			cursorReadAhead.setCurrentPosition(oldReadAheadRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if(!cursorReadAhead.isAtEnd()) {
			// Reused requests are cleared but keep their data track and handler from when they
			// were built.
			if(readAheadCache.size()>0) {
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else {
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataTrack);
				readAheadRequest.setDataDataToAMFHandler(this.dataDataToAMFHandler);
			}
			
			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);

			long packetLength = 0;
			do {
				long sampleSize = cursorReadAhead.getSize();
				
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				
				readAheadRequest.addPacket(type, sample, cursorReadAhead.getFileLoc(), sampleSize, sampleDesc);
				packetLength += sampleSize;

				cursorReadAhead.moveNextSample();
				
				if(packetLength > readAheadSize)
					break;
				
			} while(!cursorReadAhead.isAtEnd());

			if(readAheadRequest != null) {
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// With a stream the request is queued on the virtual host's I/O scheduler; its
				// reads run there.
				if(stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
			}
		}
		return readAheadRequest;
	}

	/**
	 * Returns the buffered packet for a sample, searching the current request, then the queued
	 * next one, then a freshly started request from the playback position, waiting for each to
	 * finish first. Misses retire a request to the cache or drop it. A hit past the trigger starts
	 * the next request so it loads while this one is consumed; null means no request holds the
	 * sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample) {
		H264ReadAheadPacket rpkt = null;

		// do/while(false) lets each stage break out as soon as the sample is found.
		do {
			if(currReadAhead != null) {
				currReadAhead.waitForComplete();
				rpkt = currReadAhead.getReadAheadPacket(type, sample);
				if(rpkt != null)
					break;

				if(cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}

			// The queued request is promoted to current before being searched.
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if(currReadAhead != null) {
				currReadAhead.waitForComplete();
				rpkt = currReadAhead.getReadAheadPacket(type, sample);
				if(rpkt != null)
					break;

				if(cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}

			// Starting a request here and waiting on it blocks the caller on the read.
			currReadAhead = tiggerNextReadAhead(null);
			if(currReadAhead != null) {
				currReadAhead.waitForComplete();
				rpkt = currReadAhead.getReadAheadPacket(type, sample);
				if(rpkt == null) {
					if(cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}while(false);
		
		// Only one request is queued ahead at a time, and it continues from the end of the current
		// one.
		if(rpkt != null && nextReadAhead == null && rpkt.isAfterTrigger) {
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}

		return rpkt;
	}

	/**
	 * Packet-list writer: builds AMFPacket objects with absolute timecodes instead of writing
	 * chunks, using the same stopping rules as the stream writer. With maxTimecode 0 it returns
	 * when the last sample handled produced a video frame or more than 20 packets were built.
	 * Audio config packets are built only when audioCodec is 10.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings) {
		
		int size = 0;
		int packetCount = 0;
		boolean writeIter = false;
		
		long timecodeMillis = 0;

		long maxTimecode = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		while(true) {
			synchronized(lock) {
	        	// Also stops when the reader has been closed, since close nulls the cursor.
	        	if(cursor.isBreakLoop() || this.cursor == null) {
	        		break;
	        	}
				if(this.cursor.isAtEnd()) {
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long currentSample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, currentSample, chunkHeaderValues[0]);
				
				timecodeMillis = (long)chunkHeaderValues[2] & 0xffffffffL;
	
				if(maxTimecode > 0 && timecodeMillis >= maxTimecode) {
					break;
				}
				
				switch(chunkHeaderValues[0])
				{
				case 8:
					if(!stream.isReceiveAudio()) {
						break;
					}
					if(writeControl.isSkipAudio() || writeControl.isAudioFilter())
						break;
	
					cursor.setLastAudioTC(timecodeMillis);
					cursor.incAudioPacketCount();

					// The audio description index is updated only when a config packet was built,
					// so a null config is looked up again on the next audio sample.
					if(audioCodec == 10 && sampleDesc != cursor.getAudioSampleDesc()) {
						byte[] codecConfig = getAudioCodecConfig(sampleDesc);
						if(!cursor.compareAndSetAudioCodecConfig(codecConfig)) {
							AMFPacket amfPacket = audioConfigPacket(chunkHeaderValues[2], codecConfig);
							if(amfPacket != null) {
								amfPacket.setAbsTimecode(timecodeMillis);

								packets.add(amfPacket);
								packetCount++;
								size += amfPacket.getSize();
								stats[0] += amfPacket.getSize();
								stats[1]++;
								
								cursor.setAudioSampleDesc(sampleDesc);
								
							}
						}
					}

					AMFPacket ap = getFramePacket(chunkHeaderValues, currentSample);
					if(ap != null) {
						ap.setAbsTimecode(timecodeMillis);
						
						packets.add(ap);
						packetCount++;
						size += ap.getSize();
						// Audio and data packets clear writeIter, so only a video packet as the
						// latest one ends the loop early.
						writeIter = false;

						writeResults.incAudioPackets();

						stats[0] += ap.getSize();
						stats[1]++;
					}

					break;
				case 9: // video
					if(!stream.isReceiveVideo()) {
						break;
					}
	
					if(cursor.isWaitForKeyFrame()) {
						if(FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
							break;
						else
							cursor.setWaitForKeyFrame(false);
					}

					// Refused frames are counted in stats 6 and 7 and not built.
					boolean frameOK = writeControl.testVideoFrame(chunkHeaderValues[3]);
					if(frameOK) {
						if(sampleDesc != cursor.getVideoSampleDesc()) {
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if(!cursor.compareAndSetVideoCodecConfig(codecConfig)) {
								AMFPacket amfPacket = videoConfigPacket(chunkHeaderValues[2], codecConfig);
								if(amfPacket != null) {
									amfPacket.setAbsTimecode(timecodeMillis);

									packets.add(amfPacket);
									packetCount++;
									size += amfPacket.getSize();
									
									writeResults.incVideoPackets();
									
									stats[2] += amfPacket.getSize();
									stats[3]++;
	
									cursor.setVideoSampleDesc(sampleDesc);
								}
							}
						}

						cursor.setLastVideoTC(timecodeMillis);
						cursor.incVideoPacketCount();

						ap = getFramePacket(chunkHeaderValues, currentSample);
						if(ap != null) {
							ap.setAbsTimecode(timecodeMillis);

							packets.add(ap);
							packetCount++;
							size += ap.getSize();
							writeIter = true;

							writeResults.incVideoPackets();

							stats[2] += ap.getSize();
							stats[3]++;
						}
					}
					else {
						stats[6] += chunkHeaderValues[1];
						stats[7]++;
					}
					break;
				case 15: // data
				case 18:
					if(onMetadataSample >= 0) {
						if(currentSample == onMetadataSample)
							break;
					}

					cursor.incDataPacketCount();

					ap = getFramePacket(chunkHeaderValues, currentSample);
					if(ap != null) {
						ap.setAbsTimecode(timecodeMillis);

						packets.add(ap);
						packetCount++;
						size += ap.getSize();
						writeIter = false;

						writeResults.incDataPackets();
						
						stats[4] += ap.getSize();
						stats[5]++;
					}

					break;
				}
				
				writeResults.setLastTC(timecodeMillis);
				
				this.cursor.moveNextSample();
				
				if(maxTimecode == 0) {
					if(writeIter || packetCount > 20)
						break;
				}
				else if(timecodeMillis >= maxTimecode)
					break;
			}
		}

		writeResults.setTotalSize(size);
		
		return size;
	}

	/**
	 * Builds the video decoder config packet: a 5-byte prefix with second byte 0, then the config
	 * bytes from offset 5. Returns null when there is no config.
	 */
	private final AMFPacket videoConfigPacket(int timecodeMillis, byte[] mpgDecoderData) {
		AMFPacket amfPacket = null;
		
		if(mpgDecoderData != null) {
			amfPacket = new AMFPacket(9, 0, mpgDecoderData.length + 5);
			byte[] data = amfPacket.getData();
			
			data[0] = 0x17;
			data[1] = 0x00;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			
			amfPacket.addDataEx(mpgDecoderData, 0, 5, mpgDecoderData.length);
		}
		
		return amfPacket;
	}

	/**
	 * Builds the audio decoder config packet: bytes 0xaf and 0, then the config bytes from offset
	 * 2. Returns null when there is no config.
	 */
	private final AMFPacket audioConfigPacket(int timecodeMillis, byte[] mpgDecoderData) {
		AMFPacket amfPacket = null;
		
		if(mpgDecoderData != null) {
			amfPacket = new AMFPacket(8, 0, mpgDecoderData.length + 2);
			byte[] data = amfPacket.getData();
			
			data[0] = (byte) 0xaf;
			data[1] = 0x00;
			
			amfPacket.addDataEx(mpgDecoderData, 0, 2, mpgDecoderData.length);
		}

		return amfPacket;
	}

	/**
	 * Builds one frame packet from the read-ahead buffer with the per-type prefix: 5 bytes for
	 * video, audioExtraSize for audio, none for data. Returns null when the sample isn't buffered
	 * or is empty; exceptions are logged and also give null.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long currentSample) {
		AMFPacket amfPacket = null;
		try {
			int type = chunkHeaderValues[0]; 

        	int packetLength = 0;
			H264ReadAheadPacket rpkt = getReadAheadPacket(type, currentSample);
			if(rpkt != null) {
				packetLength = (int)rpkt.getSize();
			}
			if(packetLength > 0) {
	        	int firstByteSize = 5;
	        	if(type == 8)
	        		firstByteSize = audioExtraSize;
	        	else if(type == 18 || type == 15)
	        		firstByteSize = 0;

				amfPacket = new AMFPacket(chunkHeaderValues[0], 0, packetLength+firstByteSize);
				byte[] buf = amfPacket.getData();
				// For data samples this byte is overwritten, since the sample bytes are copied
				// from offset 0.
				buf[0] = (byte) chunkHeaderValues[3];
                if(firstByteSize > 1)
                	buf[1] = 1;
				
				// The composition offset is read from the playback cursor, which still points at
				// this sample.
				if(firstByteSize == 5) {
					int compositionTime = cursor.getCTTSMillis();
					buf[2] = (byte)(compositionTime >> 16 & 0xff);
					buf[3] = (byte)(compositionTime >> 8 & 0xff);
					buf[4] = (byte)(compositionTime & 0xff);
				}

				byte pktBuf[] = null;
	        	int pktOffset = 0;

	        	if(rpkt != null) {
	        		pktBuf = rpkt.getBuffer();
					pktOffset = rpkt.boffset;
				}

				amfPacket.addDataEx(pktBuf, pktOffset, firstByteSize, packetLength);
			}
		} catch(Exception e) {
        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", 49 * 35)+e.toString());
        	e.printStackTrace();
		}
		
		return amfPacket;
	}
	
	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	/**
	 * Read by open and the config lookups, so a change takes effect for tracks chosen afterwards.
	 */
	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}
	
	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	/**
	 * The track counts give 0 before open.
	 */
	public int getTrackCountVideo() {
		int count = 0;
		if(container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;
	}

	public int getTrackCountAudio() {
		int count = 0;
		if(container != null)
			count = container.getMoovAtom().getAudioTrackCount();
		return count;
	}

	public int getTrackCountData() {
		int count = 0;
		if(container != null)
			count = container.getMoovAtom().getDataTrackCount();
		return count;
	}

	/**
	 * Gives an empty string before open.
	 */
	public String getTrackLanguageAudio(int id) {
		String trackLanguage = "";
		if(container != null) {
			trackLanguage = container.getMoovAtom().getAudioTrackLanguage(id);
		}
		return trackLanguage;
	}
	
	public String getTrackLanguageData(int id) {
		String trackLanguage = "";
		if(container != null) {
			trackLanguage = container.getMoovAtom().getDataTrackLanguage(id);
		}
		return trackLanguage;
	}
	
	/**
	 * Finds the id-th data track by media type and returns its header track id, or -1 when not
	 * open or absent.
	 */
	public long getTrackDataTrackId(int id) {
		long trackId = -1;
		if(container != null) {
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, id);
			if(trackAtom != null) {
				trackId = trackAtom.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int id) {
		long trackId = -1;
		if(container != null) {
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, id);
			if(trackAtom != null) {
				trackId = trackAtom.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	/**
	 * Same lookup returning the track atom itself, or null.
	 */
	public QTAtomtrak getTrackDataAtom(int id) {
		QTAtomtrak trackAtom = null;
		if(container != null) {
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, id);
		}
		return trackAtom;
	}

	public QTAtomtrak getTrackAudioAtom(int id) {
		QTAtomtrak trackAtom = null;
		if(container != null) {
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, id);
		}
		return trackAtom;
	}

	public QTAtomtrak getTrackVideoAtom(int id) {
		QTAtomtrak trackAtom = null;
		if(container != null) {
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, id);
		}
		return trackAtom;
	}

	public long getTrackVideoTrackId(int id) {
		long trackId = -1;
		if(container != null) {
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, id);
			if(trackAtom != null) {
				trackId = trackAtom.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}
	
	/**
	 * Width from the video track header, or -1 when not open or absent.
	 */
	public long getTrackVideoWidth(int id) {
		long width = -1;
		if(container != null) {
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, id);
			if(trackAtom != null) {
				width = trackAtom.getTkhdAtom().getTrackWidth();
			}
		}
		return width;
	}

	public long getTrackVideoHeight(int id) {
		long height = -1;
		if(container != null) {
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, id);
			if(trackAtom != null) {
				height = trackAtom.getTkhdAtom().getTrackHeight();
			}
		}
		return height;
	}
	
	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns a text data-track sample into a serialized AMF list of a name and an object with three
	 * fixed keys plus the decoded text. Tracks of any other type, or no track, give null. The
	 * decoding charset is trackDataCharSet.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrak, byte[] data, int offset, int length) {
		byte[] amfData = null;

		AMFDataList amf = null;
		
		QTAtomstbl dataAtomstbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		// data track type 2: text
		if(dataAtomstbl != null && dataAtomstbl.getDataTrackType() == 2) {

			amf = new AMFDataList();
			AMFDataObj metaObj = new AMFDataObj();
			amf.add(new AMFDataItem(FileChunk.substring(15 - -61, "")));
			amf.add(metaObj);

			String language = dataTrak.getLanguageStr();
			
			metaObj.put(Base64.subSequence("", -62 - 63), new AMFDataItem(""));
			// The track id comes from trackIndexData, not from the dataTrak passed in.
			metaObj.put(FileChunk.substring(79 + 75, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
			metaObj.put(Base64.subSequence("", 281 / 84), new AMFDataItem(language));
			
			if(length >= 2) {
				int textLen = 0;

				// text samples start with a two byte length
				int stringLen = BufferUtils.byteArrayToInt(data, offset, 2);
				
				textLen += 2;
				
				// Text is added only when the declared length is positive and fits the sample,
				// e.g. bytes 0x00 0x05 then five text bytes in a 7-byte sample give stringLen 5,
				// which fits.
				if(stringLen > 0 && stringLen <= length-textLen) {
					String trackData = "";
					try {
						// An unknown charset leaves the text as an empty string.
						trackData = new String(data, offset+textLen, length-textLen, trackDataCharSet);
					} catch (Exception e) {
					}

					metaObj.put(FileChunk.substring(58 - 22, ""), new AMFDataItem(trackData));
				}
			}

		}

		// Serialized from position 0; a null list means null is returned.
		if(amf != null)
			amfData = amf.serialize(0);

		return amfData;
	}

}
