/*
 * Serves an MP3 file as an audio stream. setProperties, setMediaReaderItem and init must come
 * first, because init reads the item's extension and the read-ahead settings when it builds the
 * file reader. open then parses the first frame header to get sample rate, bitrate, frame count
 * and duration, turns ID3 tags into serialized AMF metadata, and prepares the one-byte audio tag
 * header. seek maps a timecode to a byte offset and frame-aligned sample count, and the two
 * writePackets variants read frames from there, advancing the shared currentSample that drives
 * every timestamp.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Derived fields such as duration and streamSize are valid only between a successful open and
 * close; close resets them, and getDuration treats a duration of -1 as unknown and probes the file
 * itself.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * In seek, when fewer than this many bytes remain past the estimated position, the read is
	 * shortened to reach the end of file instead.
	 */
	static public final int SYNCBLOCKSIZE = 10240; // number of bytes scanned for a frame sync when seeking
    /**
     * fileStream is the underlying reader; fileReader wraps it with read-ahead, and the Bitstream
     * reads through fileReader, so repositioning for playback goes through fileReader.
     */
    protected IRandomAccessReader fileStream = null;
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    protected Bitstream bitstream = null;
    /**
     * Stops open and readMetadata from logging the same failure repeatedly; open resets it after a
     * successful reopen of the file.
     */
    protected boolean errorReported = false;
    
    protected IMediaStream stream = null;
    /**
     * init replaces this with the stream object when one is given, so this reader shares the
     * stream's monitor rather than using a private one.
     */
    protected Object lock = new Object();
    
    /**
     * init lower-cases this value and copies it into mediaReaderExt, so the initial value of
     * mediaReaderExt is overwritten there.
     */
    protected String mediaReaderType = Base64.subSequence("", 15 * 29);
    protected String mediaReaderExt = FileChunk.substring(1 + 7, "");
    
    protected byte[] syncHeader;                // Used to store the MP3 packet header data

    protected byte packetHeader[];              // Used to store the FLV packet header data
    /**
     * Byte 0 holds the chunk basic header, bytes 1-3 the timestamp, 4-6 the payload size, 7 the
     * packet type and 8-11 the stream id; it is also reused for extended timestamps and
     * continuation headers.
     */
    protected byte workBuffer[];			    // Scratch buffer for building chunk headers
    
    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;

    protected int frequency = 0;                // Frequency of the stream.
    protected int bitrate = 0;				// Bitrate of the stream
	protected int samplesPerFrame = 0;      // Frame size for sample calculations
	protected long streamSize = 0;			// Size of the stream in bytes
	protected long headerOffset = 0;        // Offset to the audio data
	protected long tailOffset = 0;          // Size of the tag data after the audio data
	protected long maxFrames = 0;           // Total number of frames in the stream
	/**
	 * -1 means not yet computed; readMetadata sets 0 when the sample rate is unknown, and a value
	 * of 0 or less makes writePackets report end of stream at once.
	 */
	protected long duration = -1;           // Total duration in milliseconds
	protected long length = 0;              // Length of the MP3 file in bytes
	
	protected int channels = 0;             // Number of channels in the stream
	protected int layers = 3;               // MPEG layer of the stream
	
	/**
	 * Holds ByteBuffers, each wrapping one serialized AMF list; it stays null when no tags were
	 * collected and no positive duration was known.
	 */
	protected List metaData = null;
	/**
	 * When true, both writePackets variants send no audio and report end of stream immediately, so
	 * only the metadata is used.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.substring(3 - 62, "");
	
	/**
	 * Advanced by samplesPerFrame for each frame written and restored by setStreamPosition;
	 * sample2TC turns it into milliseconds for packet timestamps.
	 */
	protected long currentSample = 0;					// Sample number corresponding to current playback position
	protected boolean bitrateErrorSent = false;			// Report bit rate is zero error for only the first error

    /**
     * Both read-ahead values are passed to the wrapper in init, so changes made by setProperties
     * after init have no effect on an existing reader.
     */
    protected int readAheadSize = 16384;
    protected int readAheadTrigger = readAheadSize/2;
    protected String randomAccessReaderClass = Base64.subSequence("", 1 + 124);
    
    protected IApplicationInstance appInstance = null;
    
    protected boolean calculateMoreAccurateFrameSize = false;				// Used for CBR streams to improve accuracy of duration
    protected int calculateMoreAccurateFrameWindow = 100;		// Number of frames averaged for the more accurate duration
    
    /**
     * When true, the averaging pass in readMetadata and getDuration is skipped and the
     * header-based frame count is kept.
     */
    protected boolean isVBR = false;										// Is this a VBR stream?
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header h = null;
	
	/**
	 * Keyed by picture type, so a later picture frame of the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

    /**
     * Sizes the scratch buffers; the initial tag header byte is used only until readMetadata
     * recomputes it from channels and sample rate.
     */
    public MediaReaderMP3()
	{
		syncHeader = new byte[4];
	    packetHeader = new byte[1];
	    workBuffer = new byte[12];
	    packetHeader[0] = 0x2f;
	}
	
    /**
     * The trigger is reset to half the new read-ahead size before its own property is read, so an
     * unset trigger follows the size: a size of 32768 gives a trigger of 16384 unless overridden.
     */
    public void setProperties(WMSProperties props)
    {
        justID3Tags = props.getPropertyBoolean(FileChunk.substring(690 / 136, ""), false);
        readID3Tags = props.getPropertyBoolean(FileChunk.substring(72 + 51, ""), readID3Tags);
        readAttachedPictures = props.getPropertyBoolean(FileChunk.substring(737 / 213, ""), readAttachedPictures);
        readAheadSize = props.getPropertyInt(FileChunk.substring(66 + 102, ""), readAheadSize);
        readAheadTrigger = readAheadSize/2;
        readAheadTrigger = props.getPropertyInt(FileChunk.substring(93 - 52, ""), readAheadTrigger);
        randomAccessReaderClass = props.getPropertyStr(FileChunk.substring(94 + 3, ""), randomAccessReaderClass);
        calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.substring(84 - 26, ""), calculateMoreAccurateFrameSize);
        calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.substring(44 - 63, ""), calculateMoreAccurateFrameWindow);

        if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 85 + 110) + readAheadSize);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(124 - 96, "") + readAheadTrigger);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(1 - -48, "") + justID3Tags);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 28 - 2) + readID3Tags);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 769 / 238) + readAttachedPictures);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(23 - 57, "") + randomAccessReaderClass);
        }
    }
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Creates the reader and its read-ahead wrapper without opening them; mediaReaderItem must
	 * already be set because the file extension comes from it.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream==null?this.lock:stream;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;

        this.mediaName = mediaName;
        this.mediaExtension = mediaReaderItem.getFileExtension();

    	fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}
    
	/**
	 * An already open reader is closed first, so a reopen starts from fresh state. Any exception,
	 * including the one readMetadata throws for a non-positive duration, is logged once and not
	 * rethrown; callers see the failure only through later state such as duration.
	 */
	public void open(String streamName, String streamType)
	{
		synchronized (this.lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				fileReader.open();
				// The Bitstream must be built after both readers are open, since readMetadata
				// immediately reads the first frame through it.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(8 - 30, "") + e.toString());
				errorReported = true;
			}
		}
	}
	
	/**
	 * Closes the bitstream, then the read-ahead wrapper, then the underlying reader, each in its
	 * own try so a failure in one does not skip the next, and clears derived values so getDuration
	 * will probe again.
	 */
	public void close()
	{
		try
		{
			synchronized (this.lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

		    	try
		    	{
		    		if (fileReader!=null)
		    		{
		            	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 23*59));
		    			fileReader.close();
		    		}
		    	}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 29*61) + e.toString());
				}
				try
				{
			    	if (fileStream!=null)
			    	{
		            	WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1355 / 234, ""));
			    		fileStream.close();
			    	}
				}
			    catch(Exception e)
			    {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 606 / 186) + e.toString());
			    }
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			// The close notification is sent after the lock is released.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(11 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	/**
	 * Works in three guarded phases: header analysis and tag decoding, an optional averaging pass
	 * that refines the frame count, and a rewind plus tag header setup; a failure in one phase is
	 * logged and the next still runs.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			// The first frame header fixes the format for the whole file; header_pos and tail_size
			// then give the sizes of the leading and trailing tag data.
			Header h = bitstream.readFrame();
			if(h != null)
			{
				// Save some info for later use
				frequency = h.frequency();
				bitrate = h.bitrate();
				
				samplesPerFrame = h.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// For example, a 5,000,000 byte file with 4,096 bytes before the audio and 128
				// after gives a streamSize of 4,995,776.
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round((double)1000.0 * samplesPerFrame * maxFrames / frequency);
				else
					duration = 0;
		
				// Save channel data: modes 0-2 are two channel modes, 3 is single channel
				switch (h.mode()) 
				{
					case 0:
					case 1:
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
				}
				
				layers = h.layer();
					
				// Tags are read through a second reader, so the bitstream position after the first
				// frame is not disturbed.
				if (readID3Tags)
				{
					decodeID3V2Tags();
			    }
				
				bitstream.closeFrame();
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 352 / 73) + e.toString());
			errorReported = true;
		}
		// Rewinds and measures the file-pointer advance of each frame. The first iteration only
		// records a start position, and the loop stops once count exceeds the window, so a window
		// of 100 averages 101 frames. An average of 417.96 bytes over a streamSize of 4,995,776
		// gives round(11,952.7) = 11,953 frames.
		if(calculateMoreAccurateFrameSize && !isVBR)
		{
			// Provide a more accurate duration based on the first set of frames
			try
			{
				bitstream.rewind();
				long startPos = -1;
				int total = 0;
				int count = 0;
				
				while (true)
				{
					if (startPos > 0)
					{
						total += (int)(fileReader.getFilePointer() - startPos);
						count++;
						if (count > calculateMoreAccurateFrameWindow)
							break;
					}
					startPos = fileReader.getFilePointer();
					if (bitstream.readFrame() != null)
					{
						bitstream.closeFrame();
					}
					else
						break;
				}

				if (count > 0)
				{
					double avgFrameSize = (double)total/(double)count;
					if(avgFrameSize > 0)
					{
						maxFrames = (int)Math.round(streamSize/avgFrameSize);
						if (frequency > 0)
							duration = Math.round((double)1000.0 * samplesPerFrame * maxFrames / frequency);
					}
				}

			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(1168 / 230, "") + e.toString());
				errorReported = true;
			}
		}

		try
		{
			// Rewinds so that playback starts from the first frame after the reads above.
			bitstream.rewind();
			
			// Prep packet header for future use to avoid unnecessary calcs
			packetHeader[0] = 0x22;
			packetHeader[0] += channels - 1;
			if ( frequency >= 32000 )
	            packetHeader[0] |= 0x0C;
	        else if ( frequency >= 22050 )
	            packetHeader[0] |= 0x08;
	        else if ( frequency >= 11025 )
	            packetHeader[0] |= 0x04;
	
			// When the client check passes, the computed byte is replaced by 0x2e, or 0x2f for two
			// or more channels, ignoring the sample rate.
			if(isConfigDecodeCapable(stream))
	        {
	            packetHeader[0] = 0x2e;
				if(channels >= 2)	
					packetHeader[0] |= 0x01;
	         }
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(361 / 72, "") + e.toString());
			errorReported = true;
		}

		// Thrown after the header byte is set so open's handler logs it; with duration at 0 or
		// below, writePackets reports end of stream at once.
		if (duration <= 0)
			throw new Exception(FileChunk.substring(-54 - -12, "") + mediaName);
			
	}

    /**
     * Returns false for a null stream or a stream without a client; otherwise the client's version
     * test decides.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream)
    {
        if(stream != null)
        {
            IClient client = stream.getClient();
            if(client != null)
            {
                if(client.testFlashVersion(new int[] {  }) >= 0)
                {
					return true;
                }
            }
        }
        return false;
    }
	
	/**
	 * Opens its own reader only to get a path, and parses tags from that path as a local
	 * java.io.File. ID3v2 frames and ID3v1 fields go into one AMF object, and each key can be
	 * renamed through the virtual host's tag map. The object and the duration become separate
	 * serialized entries in metaData.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader id3FileStream = null;

		try
		{
	    	id3FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			id3FileStream.open();
			
			int count = 0;
			// Collected tag values
			AMFDataObj metaDataProps = new AMFDataObj();
			
	    	MP3File mp3File = new MP3File(new java.io.File(id3FileStream.getPath()), false);
	        if (mp3File != null)
	        {
	        	// With no stream the map stays empty, so every tag keeps its own identifier as its
	        	// key.
	        	Map mp3TagMap = new HashMap();
	        	if(this.stream != null)
	        		mp3TagMap = this.stream.getStreams().getVHost().getMp3TagMap();
	        	
				if (mp3File.hasID3v2Tag())
				{
					Iterator iter = null;
					iter = mp3File.getID3v2Tag().iterator();
					
					while (iter.hasNext())
					{
						String body = FileChunk.substring(3 * 63, "");
						String identifier = FileChunk.substring(33 * 49, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iter.next();
		
							AbstractMP3FragmentBody frameBody = frame.getBody();
							
							if (frameBody != null)
							{
								identifier = frame.getIdentifier();
								String frameIdentifier = identifier;
								// Map lookups and the picture check use only the first four
								// characters, while an unmapped frame is stored under its full
								// identifier.
								if (frameIdentifier.length() > 4)
									frameIdentifier = frameIdentifier.substring(0, 4);
								body = frameBody.getBriefDescription();
								if (body != null)
								{
									// For frames matching the picture identifier, encoding 0 and
									// type 16 are the defaults when the body lacks those fields. A
									// failure while reading the fields is ignored, and only a
									// picture with data is kept.
									if (readAttachedPictures && frameIdentifier.equals(FileChunk.substring(1385 / 224, "")))
									{
										int textEncoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte pictureData[] = null;
										
							        	try
							        	{
							        		Long textEncodingInt = (Long)frameBody.getObject(Base64.subSequence("", 123 - 47));
							        		if (textEncodingInt != null)
							        			textEncoding = textEncodingInt.intValue();
							        		Long pictureTypeInt = (Long)frameBody.getObject(Base64.subSequence("", -5 - 12));
							        		if (pictureTypeInt != null)
							        			pictureType = pictureTypeInt.intValue();
						        			mimeType = (String)frameBody.getObject(Base64.subSequence("", 27 * 31));
						        			description = (String)frameBody.getObject(Base64.subSequence("", 266 / 50));
						        			pictureData = (byte[])frameBody.getObject(FileChunk.substring(1019 / 191, ""));
							        	}
										catch(Exception e)
										{}
									
										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture frm = new ID3V2FrameAttachedPicture();
											frm.setTextEncoding(textEncoding);
											frm.setPictureType(pictureType);
											frm.setPictureData(pictureData);
											if (mimeType != null)
												frm.setMimeType(mimeType);
											if (description != null)
												frm.setDescription(description);
											attachedPictures.put(new Integer(pictureType), frm);
										}
									}
									// If the tag map has an entry for this frame and that entry
									// supplies a key, the value is stored under that key;
									// otherwise the frame identifier is used.
									Map frameMap = (Map)mp3TagMap.get(frameIdentifier);
									if (frameMap != null)
									{
										String aKey = (String)frameMap.get(Base64.subSequence("", 736 / 132));
										if (aKey != null)
											metaDataProps.put((String)aKey, new AMFDataItem(body));
										else
											metaDataProps.put(identifier, new AMFDataItem(body));
									}
									else
										metaDataProps.put(identifier, new AMFDataItem(body));
									// Counts every frame with a description, even one whose key
									// replaced an earlier value, so count can exceed the number of
									// distinct keys.
									count++;
								}
							}
								
						}
						catch(UnsupportedOperationException e)
						{
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 28) + identifier + Base64.subSequence("", 67) + body + FileChunk.substring(17 * 33, "") + e.toString());
						}
					    catch(Exception e)
					    {
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-13 - -39, "") + identifier + FileChunk.substring(33 * 59, "") + body + Base64.subSequence("", 13 * 39) + e.toString());
					    }
					}
				}
				// Each ID3v1 field is read in its own try, so one failing field does not stop the
				// rest; null or empty fields are skipped, and a field with a map entry is stored
				// under that entry's key.
				if(mp3File.hasID3v1Tag())
				{
					AbstractID3v1  id3v1Frame = mp3File.getID3v1Tag();
	
					try
					{
						if (id3v1Frame.getSongTitle() != null && id3v1Frame.getSongTitle().length() > 0)
						{
							String id3TagKey = FileChunk.substring(57 - -30, "");
							String id3TagValue = id3v1Frame.getSongTitle();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(FileChunk.substring(-64 - -10, ""));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(1159 / 203, "") + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(45 * 41, "") + e.toString());
				    }
					
					try
					{
						if (id3v1Frame.getLeadArtist() != null && id3v1Frame.getLeadArtist().length() > 0)
						{
							String id3TagKey = FileChunk.substring(29 - -12, "");
							String id3TagValue = id3v1Frame.getLeadArtist();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(FileChunk.substring(-21 - 26, ""));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(-61 - 9, "") + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(23 * 5, "") + e.toString());
				    }
					
					try
					{
						if (id3v1Frame.getAlbumTitle() != null && id3v1Frame.getAlbumTitle().length() > 0)
						{
							String id3TagKey = FileChunk.substring(38 - 36, "");
							String id3TagValue = id3v1Frame.getAlbumTitle();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(FileChunk.substring(29 + 106, ""));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(13 * 61, "") + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(17 + 22, "") + e.toString());
				    }
					
					try
					{
						if (id3v1Frame.getYearReleased() != null && id3v1Frame.getYearReleased().length() > 0)
						{
							String id3TagKey = FileChunk.substring(29 - -40, "");
							String id3TagValue = id3v1Frame.getYearReleased();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(Base64.subSequence("", 1172 / 191));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", -54 - -17) + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(39 * 63, "") + e.toString());
				    }
					
					try
					{
						if (id3v1Frame.getSongComment() != null && id3v1Frame.getSongComment().length() > 0)
						{
							String id3TagKey = Base64.subSequence("", -65 - 4);
							String id3TagValue = id3v1Frame.getSongComment();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(Base64.subSequence("", 87 - 16));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(45 * 61, "") + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 1086 / 188) + e.toString());
				    }
					
					try
					{
						if (id3v1Frame.getSongGenre() != null && id3v1Frame.getSongGenre().length() > 0)
						{
							String id3TagKey = Base64.subSequence("", 86 - 35);
							String id3TagValue = id3v1Frame.getSongGenre();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(Base64.subSequence("", 43 + 57));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 15 * 9) + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 673 / 124) + e.toString());
				    }
					
					try
					{
						if (id3v1Frame.getTrackNumberOnAlbum() != null && id3v1Frame.getTrackNumberOnAlbum().length() > 0)
						{
							String id3TagKey = Base64.subSequence("", 61 * 5);
							String id3TagValue = id3v1Frame.getTrackNumberOnAlbum();
				        	Map frameMap = (Map)mp3TagMap.get(id3TagKey);
				        	if (frameMap != null)
				        	{
				        		String aKey = (String)frameMap.get(FileChunk.substring(35 + 30, ""));
								metaDataProps.put(aKey, new AMFDataItem(id3TagValue));
				        	}
				        	else
								metaDataProps.put(id3TagKey, new AMFDataItem(id3TagValue));
							count++;
						}
					}
					catch(UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 27 - 23) + e.toString());
					}
				    catch(Exception e)
				    {
				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-2 - -31, "") + e.toString());
				    }
				}
	        }
	        
	        // The logger is kept only when debug is enabled, so the per-key logging loop is
	        // skipped otherwise.
	        WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
	        
	        // Reset on every decode so that reopening the file does not append to an earlier list.
	        metaData = null;

			if (count > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

		        if (logger != null)
			        for (int i=0; i<count; i++)
			        {
			        	String key = metaDataProps.getKey(i);
			        	AMFDataItem value = (AMFDataItem)metaDataProps.get(key);
			        	logger.debug(FileChunk.substring(11 + 36, "") + key + "" + value.toString());
			        }

				// The first entry is a two-element AMF list, a name item followed by the collected
				// tag object, serialized into one buffer.
				AMFDataList metaDataList = new AMFDataList();
				metaDataList.add((new AMFDataItem(Base64.subSequence("", 8 - -57))));
				metaDataList.add(metaDataProps);
				byte[] buff;
				buff = metaDataList.serialize();
				metaData.add(ByteBuffer.wrap(buff));
			}

			// The second entry carries the duration in seconds, for example 261,224 ms as 261.224.
			// readMetadata calls this before the averaging pass, so the value is the first-header
			// estimate.
			if (duration > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				AMFDataObj metaDataProps1 = new AMFDataObj();
				double dblDuration = duration/1000.0;
				metaDataProps1.put(Base64.subSequence("", 442 / 117), new AMFDataItem(dblDuration));

		        if (logger != null)
		        	logger.debug(Base64.subSequence("", -16 + 26) + dblDuration);

				AMFDataList metaDataList1 = new AMFDataList();
				metaDataList1.add((new AMFDataItem(FileChunk.substring(-23 - -19, ""))));
				metaDataList1.add(metaDataProps1);
				byte[] buff;
				buff = metaDataList1.serialize();
				metaData.add(ByteBuffer.wrap(buff));
			}

		}
		catch(Exception e2)
		{
		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(1006 / 176, "") + e2.toString());
			e2.printStackTrace();
		}
		// The separate tag reader is closed even if decoding failed.
		try
		{
			if (id3FileStream != null)
				id3FileStream.close();
		}
	    catch(Exception e3)
	    {
	    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 21 + 24) + e3.toString());
	    }

	}

	/**
	 * Returns the list held by this reader, or null when open produced no metadata.
	 */
	public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Returns without locking when nothing is open.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Integer division truncates: at 44100 Hz sample 88200 gives 2000 ms and sample 2,646,004
	 * gives 59,999 ms.
	 */
	protected long sample2TC(long sample)
	{
		return (sample*1000)/frequency;
	}
	
	/**
	 * Inverse of sample2TC, also truncating: 2000 ms at 44100 Hz gives 88200.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc*frequency)/1000;
	}
	
	/**
	 * Called between the slow read and decode steps in seek so the client is touched during long
	 * file access.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Clamps the timecode to 0..duration, estimates the byte position in proportion to time, then
	 * scans a block from there for the first frame sync. It returns null only when the file does
	 * not exist, and falls back to the first audio byte and sample 0 whenever no position is
	 * found.
	 */
	public PlaylistSeekResult seek(long timecode, int requestFlags)
	{
		PlaylistSeekResult seekResult = null;
		
		if (timecode <= 0)
			timecode = 0;
		
		if (!fileStream.exists())
			return null;
		
		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;
	
			long pos = -1;
			long samplePos = 0;
			IRandomAccessReader id3FileStream = null;
			
			if (timecode <= 0)
			{
				pos = headerOffset;
				samplePos = 0;
			}
			else
			{
				// With headerOffset 4,096, streamSize 4,995,776, duration 261,224 and timecode
				// 60,000, the estimate is 4,096 + 1,147,469 = 1,151,565.
				long approxPos = headerOffset+(streamSize * timecode) / duration;
				if(approxPos >= headerOffset+streamSize)
				{
					pos = headerOffset+streamSize;
					samplePos = maxFrames*samplesPerFrame;
				}
				else
				{
					try
					{
				    	id3FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						id3FileStream.open();

						long toRead = SYNCBLOCKSIZE;
						if (approxPos + toRead > id3FileStream.length())
						{
							// Near the end the start backs off by one average frame
							// (streamSize/maxFrames, or 256 if the frame count is 0) when that is
							// smaller than the position, and the read then runs to end of file.
							long frameSize = maxFrames>0?streamSize/maxFrames:256;
							if (frameSize > 0 && frameSize < approxPos)
								approxPos -= frameSize;
							toRead = id3FileStream.length()-approxPos;
						}
						
						id3FileStream.seek(approxPos);

						byte[] buff = new byte[(int)toRead];

						touchClient();
						id3FileStream.read(buff, 0, buff.length);
						touchClient();
						// Returns the offset of the first frame sync found in the buffer, or a
						// negative value when none is found.
						int syncOffset = MP3Utils.decodeFirstChunkMP3(buff, 0, buff.length, bitrate);
						touchClient();
						
						if (syncOffset >= 0)
						{
							pos = approxPos + syncOffset;
							// With 10,000 frames of 1152 samples this gives
							// 691,200,000,000/261,224 = 2,646,004 samples for 60,000 ms, which
							// sample2TC reports as 59,999 ms.
							samplePos = maxFrames*samplesPerFrame*timecode/duration;
						}
						else if ((double)(timecode*100)/(double)duration > 95.0)
						{
							pos = headerOffset+streamSize;
							samplePos = maxFrames*samplesPerFrame;
						}
					}
					catch(Exception e)
					{}
				}
			}	
			
			try
			{
				if (id3FileStream != null)
					id3FileStream.close();
			}
		    catch(Exception e)
		    {}
		    
		    PlaylistSeekResult tmpSeekResult = null;
		    
			if (pos >= 0)
			{
				MP3StreamPosition streamPosition = new MP3StreamPosition(pos, samplePos);
				tmpSeekResult = new PlaylistSeekResult(0L);
				// Reports the timecode rebuilt from the sample count, not the requested one, so it
				// lines up with what writePackets will stamp; 8 is the audio packet type used by
				// the writers.
				tmpSeekResult.setResults(streamPosition, sample2TC(samplePos), 8, 0);
				tmpSeekResult.setVideoStreamPos(null);
			}
			
			if (tmpSeekResult != null)
			{
				seekResult = tmpSeekResult;
			}
			
		}
		
		// Also reached when duration is 0 or below, so an unparsed file always seeks to the start
		// of its audio.
		if (seekResult == null)
		{
			MP3StreamPosition streamPosition = new MP3StreamPosition(headerOffset, 0);
			seekResult = new PlaylistSeekResult(0L);
			seekResult.setResults(streamPosition, 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}
	
	/**
	 * The file position comes from the underlying reader, while the sample is the last value
	 * writePackets stored.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();
		
		try
		{
			streamPosition.setSample(currentSample);
			if (fileStream != null)
				streamPosition.setFilePos(fileStream.getFilePointer());
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", -12 + 92) + e.toString());
	    }
		
		return streamPosition;
	}

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		// The cast is outside the try, so a position of another type throws to the caller instead
		// of being logged.
		MP3StreamPosition position = (MP3StreamPosition)streamPosition;
		
		try
		{
			// Seeking through the wrapper keeps its read-ahead in line with the new position;
			// restoring the sample keeps the next timestamps consistent with that position.
			if (fileReader != null)
				fileReader.seek(position.getFilePos());
			currentSample = position.getSample();
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(1390 / 212, "") + e.toString());
	    }
		
	}

	public int rewriteLastPacket(int siLen, long fullDuration, boolean sendDataWithAllKeyframes, IMediaStream stream, OutputStream out, AMFObj packet, PlaylistCursor cursor, long[] accumAndPacketCount, FastPlaySettings fastPlaySettings)
	{
		// no packet to rewrite in MP3 files
		return 0;
	}
	
	public void startPlayback()
	{
	}

	/**
	 * Audio-only files have no key frames to generate, so nothing is written and 0 bytes are
	 * reported.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj,
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults rdrResults, long[] accumAndPacketCount, FastPlaySettings fastPlaySettings,
			boolean sendDataOnKeyFrame
			)
	{
		return 0;
	}

	/**
	 * Writes MP3 frames as RTMP chunks, one audio message per frame. Each message carries the tag
	 * header byte, the 4-byte frame header and the frame body, split into chunks of the cursor's
	 * chunk size. Stops at end of file, at maxTC, after one frame when maxTC is 0, on a break
	 * request or on a zero frame size. Returns the bytes written, which are also added to
	 * accumAndPacketCount[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults rdrResults, long[] accumAndPacketCount, FastPlaySettings fastPlaySettings, boolean sendDataOnKeyFrame)
	{
        int dataIdx = 0;

		if (justID3Tags)
		{
			rdrResults.setHitEnd(true);
			return dataIdx;
		}
		
		if (duration <= 0)
		{
			rdrResults.setHitEnd(true);
			return dataIdx;
		}
		
		synchronized (lock)
		{
			if (bitstream == null)
			{
				rdrResults.setHitEnd(true);
				return dataIdx;
			}
		}
		
		// Frames are read outside the lock, but all cursor, chunk-object and output updates for a
		// frame happen inside it.
		Header h = null;
        int type = 8;		// audio packet type
		int audioCount = 0;
		long maxTC = control.getMaxTC();

		long lastAudioTC = cursor.getLastAudioTC();
		
		long lastSample = currentSample;
		
		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

			    	boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();
			        
					if (bitstream.framesize > 0)
					{
				        int channelId = audioChunkObj.getId();
				        int streamId = this.stream.getSrc();
						int si = bitstream.framesize + 5; // 5 for 1 byte prefix and 4 byte MP3 header
				        
						// A new chunk object or an absolute-timestamp request forces a full
						// 12-byte header; otherwise only fields that differ from the chunk
						// object's cached values are sent.
						boolean sendFullHeader = audioChunkObj.isNew() | sendAbsAudioTC;
				        audioChunkObj.setNew(false);
			
				        long ts = 0;
			
				        // calculate our timing based on absolute or relative mode
				        if (cursor.isSendAbsAudioTC())
				        {
				        	cursor.setSendAbsAudioTC(false);
			
				            double idx = sample2TC(lastSample) + cursor.getStartTCOffset();
				            
				            // drop frame if idx is negative
				            if (idx < 0)
				            {
								bitstream.closeFrame();
				            	continue;
				            }
				            
				            ts = (long)idx;
				        }
				        else
				        {
				        	double idx = sample2TC(lastSample);
				            ts = (long)idx - lastAudioTC;
				        }
				        lastAudioTC += ts;
				        lastSample += samplesPerFrame;
			
				        cursor.setLastAudioTC(lastAudioTC);
	                    cursor.incAudioPacketCount();
	                    cursor.setLastTC(lastAudioTC);
	                    currentSample = lastSample;
	                    
						rdrResults.setLastTC(lastAudioTC);
						rdrResults.incAudioPackets();
						audioCount++;
			
				        // Only the timestamp written to the header is zeroed; lastAudioTC and the
				        // cursor have already advanced.
				        if (sendDataOnKeyFrame)
				            ts = 0;
			
				        workBuffer[0] = (byte)(0xff&channelId);
			
				        // ptr counts header bytes: 1 for the basic header, plus 3 for the
				        // timestamp, plus 4 for size and type, plus 4 for the stream id. Since
				        // each larger header forces the smaller fields, ptr can only be 1, 4, 8 or
				        // 12.
				        int ptr = 1;
			
				        if (sendFullHeader || audioChunkObj.getSrc() != streamId)
				        {
				            // The stream id is written least significant byte first, unlike the
				            // big-endian size and timestamp fields.
				            workBuffer[8] = (byte)(0xff&streamId);
				            workBuffer[9] = (byte)(0xff&(streamId>>8));
				            workBuffer[10] = (byte)(0xff&(streamId>>16));
				            workBuffer[11] = (byte)(0xff&(streamId>>24));
				            audioChunkObj.setSrc(streamId);
				            sendFullHeader = true;
				            ptr += 4;
				        }
			
				        if (sendFullHeader || audioChunkObj.getSize() != si)
				        {
				            workBuffer[4] = (byte) (0xff & (si >> 16));
				            workBuffer[5] = (byte) (0xff & (si >> 8));
				            workBuffer[6] = (byte) (0xff & (si));
				            workBuffer[7] = (byte) (type);
				            audioChunkObj.setSize(si);
				            audioChunkObj.setType(type);
				            sendFullHeader = true;
				            ptr += 4;
				        }
			
				        // timecodes that do not fit in 24 bits are sent as an extended timestamp
				        boolean extendedTS = false;
				        if (sendFullHeader || audioChunkObj.getTimecode() != ts)
				        {
				            // Timestamps of 0xffffff or more put 0xffffff in the header and send
				            // the full 32-bit value in 4 extra bytes after it; 16,777,215 itself
				            // uses the extended form.
				            if (ts >= 0xffffff)
				            {
				                workBuffer[1] = (byte) 0xff;
				                workBuffer[2] = (byte) 0xff;
				                workBuffer[3] = (byte) 0xff;
				                extendedTS = true;
				            }
				            else
				            {
				                workBuffer[1] = (byte) (0xff & (ts >> 16));
				                workBuffer[2] = (byte) (0xff & (ts >> 8));
				                workBuffer[3] = (byte) (0xff & (ts));
				            }
				            audioChunkObj.setTimecode(ts);
				            ptr += 3;
				        }
			
				        // Channel ids of 64 or more need a two-byte basic header holding the id
				        // minus 64, with format bits 0xc0, 0x80, 0x40 or 0x00 for headers of 1, 4,
				        // 8 or 12 bytes.
				        if (channelId >= 64)
				        {
				            byte[] headerCall = new byte[2];
			
				            switch (ptr)
				            {
				                case 1:
				                    headerCall[0] = (byte) (0xc0);
				                    break;
				                case 4:
				                    headerCall[0] = (byte) (0x80);
				                    break;
				                case 8:
				                    headerCall[0] = (byte) (0x40);
				                    break;
				                case 12:
				                    headerCall[0] = (byte) (0x00);
				                    break;
				            }
			
				            headerCall[1] = (byte) ((channelId - 64) & 0xFF);
				            out.write(headerCall, 0, 2);
				            out.write(workBuffer, 1, ptr - 1);
				            dataIdx += ptr + 1;
				        }
				        else
				        {
				            // write out the extended header
				            switch (ptr)
				            {
				                // A 12-byte header leaves the format bits at zero, so it needs no
				                // case here.
				                case 1:
				                    workBuffer[0] |= 0xc0;
				                    break;
				                case 4:
				                    workBuffer[0] |= 0x80;
				                    break;
				                case 8:
				                    workBuffer[0] |= 0x40;
				                    break;
				            }
				            out.write(workBuffer, 0, ptr);
				            dataIdx += ptr;
				        }

				        if (extendedTS)
				        {
				            workBuffer[0] = (byte) (0xff & (ts >> 24));
				            workBuffer[1] = (byte) (0xff & (ts >> 16));
				            workBuffer[2] = (byte) (0xff & (ts >> 8));
				            workBuffer[3] = (byte) (0xff & (ts));
				            out.write(workBuffer, 0, 4);
				            dataIdx += 4;
				        }
			
			            // The 5 bytes counted in si beyond the frame size are this tag header byte
			            // and the 4 header bytes taken from the frame.
			            h.getSyncHeader(syncHeader);
			            
			        	out.write(packetHeader, 0, 1);
                        dataIdx += 1;
			            out.write(syncHeader, 0, 4);
                        dataIdx += 4;
	                    accumAndPacketCount[1]++;
	                    
			            // The first chunk's payload is cut by the 5 bytes already sent; each later
			            // chunk starts with a one-byte continuation header (two for high channel
			            // ids) and repeats an extended timestamp. With chunk size 128 and a
			            // 417-byte frame, the payloads are 123, 128, 128 and 38.
			            if (si > 0)
			            {
			                int chunkSize1 = bitstream.framesize;
			                int offset1 = 0;
			                int headerBytes = 5; // the first chunk already holds the packet and sync headers
				            
			                do
			                {
			                    if (headerBytes == 0)
			                    {
			                        // write byte delineator
			                    	if (channelId >= 64)
			                    	{
				                        workBuffer[0] = (byte) 0xc0;
				                        workBuffer[1] = (byte) ((channelId - 64) & 0xFF);
				                        out.write(workBuffer, 0, 2);
                            			dataIdx += 2;
			                    	}
			                    	else
			                    	{
				                        workBuffer[0] = (byte) (0xff&channelId|0xc0);
				                        out.write(workBuffer, 0, 1);
                            			dataIdx += 1;
			                    	}
			
			                        if (extendedTS)
			                        {
			                            workBuffer[0] = (byte) (0xff & (ts >> 24));
			                            workBuffer[1] = (byte) (0xff & (ts >> 16));
			                            workBuffer[2] = (byte) (0xff & (ts >> 8));
			                            workBuffer[3] = (byte) (0xff & (ts));
			                            out.write(workBuffer, 0, 4);
	                            		dataIdx += 4;
			                        }
			                    }

			                	int csize = cursor.getWriteControl().getChunkSize() - headerBytes;
			                    if (csize > (chunkSize1 - offset1))
			                    	csize = chunkSize1 - offset1;
			
							    try
							    {
						        	out.write(bitstream.frame_bytes, offset1, csize);
		                        	dataIdx += csize;
							    }
							    catch(Exception e)
							    {
							    	// A failed write is logged and the loop still advances the
							    	// offset, so the frame is not retried.
							    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(43 * 19, "") + offset1 + "" + csize + FileChunk.substring(17 + 77, "") + e.toString());
							    }
			
			                    offset1 += csize;
			                    headerBytes = 0;
			                }
			                while (offset1 != chunkSize1);
			            }
			
					    bitstream.closeFrame();
	
			            // A maxTC of 0 means one frame per call; otherwise frames are sent until
			            // the timestamp reaches maxTC.
			            if (maxTC == 0)
			            {
			            	if (audioCount > 0)
			            		break;
			            }
			            else if (lastAudioTC >= maxTC)
			            {
			            	break;
			            }
			            
					}
					else
					{
						// A zero or negative frame size stops the loop; the error is logged only
						// the first time this occurs for this reader.
						if (!bitrateErrorSent)
						{
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-24 - 22, "") + bitstream.framesize + Base64.subSequence("", 79 + 115));
						    bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			// h is null only when the loop ended because readFrame found no frame; every break
			// leaves it set, so only true end of file sets hit-end.
			if (h == null)
			{
				rdrResults.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(37 * 37, "") + e.toString());
			e.printStackTrace();
		}
		
		rdrResults.setTotalSize(dataIdx);
		accumAndPacketCount[0] += dataIdx;

        return dataIdx;
	}
	
	/**
	 * Returns the known duration when there is one; otherwise it parses the first frame through
	 * its own reader and bitstream, leaving this reader's fields untouched. Any failure yields 0,
	 * and the optional averaging pass repeats readMetadata's method on the local bitstream.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		long hDuration = 0;
		
		boolean localVBR = false;
		int localFrequency = 0;
		long localStreamSize = 0;
		long localHeaderOffset = 0;
		long localTailOffset = 0;
		long localMaxFrames = 0;
		long localDuration = 0;
		int localSamplesPerFrame = 0;
		Bitstream localBitstream = null;
		
		IRandomAccessReader id3FileReader = null;

		try
		{
			id3FileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			id3FileReader.open();
			localBitstream = new Bitstream(id3FileReader);
			Header h = localBitstream.readFrame();
			if(h != null)
			{
				// Save some info for later use
				localFrequency = h.frequency();
				localSamplesPerFrame = h.samples_per_frame();
				localHeaderOffset = localBitstream.header_pos();
				localTailOffset = localBitstream.tail_size();
				localStreamSize = id3FileReader.length() - localHeaderOffset - localTailOffset;
				localVBR = h.vbr();
				localMaxFrames = h.max_number_of_frames((int)localStreamSize);
				if (localFrequency > 0)
					localDuration = Math.round((double)1000.0 * localSamplesPerFrame * localMaxFrames / localFrequency);
				else
					localDuration = 0;
				localBitstream.closeFrame();
			}
			localBitstream.close();
			id3FileReader.close();
			// The header estimate is kept as the result unless the averaging pass below replaces
			// it.
			hDuration = localDuration;
		}
		catch(Exception e)
		{
		}
	
		if(calculateMoreAccurateFrameSize && !localVBR)
		{
			// Provide a more accurate duration based on the first set of frames
			try
			{
				localBitstream.rewind();
				long startPos = -1;
				int total = 0;
				int count = 0;
				
				while (true)
				{
					if (startPos > 0)
					{
						total += (int)(id3FileReader.getFilePointer() - startPos);
						count++;
						if (count > calculateMoreAccurateFrameWindow)
							break;
					}
					startPos = id3FileReader.getFilePointer();
					if (localBitstream.readFrame() != null)
					{
						localBitstream.closeFrame();
					}
					else
						break;
				}

				if (count > 0)
				{
					double avgFrameSize = (double)total/(double)count;
					if(avgFrameSize > 0)
					{
						localMaxFrames = (int)Math.round(localStreamSize/avgFrameSize);
						if (localFrequency > 0)
							localDuration = Math.round((double)1000.0 * localSamplesPerFrame * localMaxFrames / localFrequency);
						hDuration = localDuration;
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		// The local reader is closed again at the end, with any exception ignored, so it is
		// released even if parsing failed partway.
		if (id3FileReader != null)
		{
			try
			{
				id3FileReader.close();
			} 
			catch (Exception e) {}
		}
		
		return hDuration;
	}
	
	/**
	 * Returns 0 when init has not created a reader.
	 */
	public long getLength()
	{
		return fileStream !=null ? fileStream.length() : 0;
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int type, int timecode, boolean sendDataOnKeyFrame,	IMediaStream stream,
			OutputStream out, AMFObj chunkObj, PlaylistCursor cursor,
			PlaylistWriteControl control, PlaylistReaderWriteResults rdrResults, long[] accumAndPacketCount,
			boolean isPad)
	{
		// no code to generate zero length packet in MP3 files
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#writePackets(java.util.List, com.lanteza.wms.stream.file.PlaylistCursor, com.lanteza.wms.stream.file.PlaylistWriteControl, com.lanteza.wms.stream.file.PlaylistReaderWriteResults, long[], com.lanteza.wms.stream.FastPlaySettings)
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults rdrResults, long[] accumAndPacketCount, FastPlaySettings fastPlaySettings)
	{
		// Uses the same frame loop, timing and stop rules as the stream variant, but wraps each
		// frame in an AMFPacket tagged with its absolute timecode instead of writing chunk
		// headers. The returned total is the sum of the packet sizes, and the sendDataOnKeyFrame
		// zeroing does not apply here.
		int totalWrite = 0;
		
		if (justID3Tags)
		{
			rdrResults.setHitEnd(true);
			return totalWrite;
		}
		
		if (duration <= 0)
		{
			rdrResults.setHitEnd(true);
			return totalWrite;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				rdrResults.setHitEnd(true);
				return totalWrite;
			}
		}
		
		Header h = null;
		int audioCount = 0;
		long maxTC = control.getMaxTC();

		long lastAudioTC = cursor.getLastAudioTC();
		
		long lastSample = currentSample;
		
		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
						long ts = 0;
			
				        // calculate our timing based on absolute or relative mode
				        if (cursor.isSendAbsAudioTC())
				        {
				        	cursor.setSendAbsAudioTC(false);
			
				            double idx = sample2TC(lastSample) + cursor.getStartTCOffset();
				            
				            // drop frame if idx is negative
				            if (idx < 0)
				            {
								bitstream.closeFrame();
				            	continue;
				            }
				            
				            ts = (long)idx;
				        }
				        else
				        {
				        	double idx = sample2TC(lastSample);
				            ts = (long)idx - lastAudioTC;
				        }
				        lastAudioTC += ts;
				        lastSample += samplesPerFrame;
			
				        cursor.setLastAudioTC(lastAudioTC);
	                    cursor.incAudioPacketCount();
	                    cursor.setLastTC(lastAudioTC);
	                    currentSample = lastSample;
	                    
						rdrResults.setLastTC(lastAudioTC);
						rdrResults.incAudioPackets();
						audioCount++;
			
						// The packet carries the absolute timecode, so relative deltas in ts are
						// used only to advance lastAudioTC here.
						AMFPacket writePacket = createPacket(h);
						writePacket.setAbsTimecode(lastAudioTC);
						packetList.add(writePacket);
						
						int writeCount = writePacket.getSize();
						
						totalWrite += writeCount;
						accumAndPacketCount[1] += 1;
			
					    bitstream.closeFrame();
	
			            if (maxTC == 0)
			            {
			            	if (audioCount > 0)
			            		break;
			            }
			            else if (lastAudioTC >= maxTC)
			            {
			            	break;
			            }
			            
					}
					else
					{
						if (!bitrateErrorSent)
						{
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 29 + 58) + bitstream.framesize + Base64.subSequence("", 19 * 15));
						    bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			if (h == null)
			{
				rdrResults.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 46 - 9) + e.toString());
			e.printStackTrace();
		}
		
		rdrResults.setTotalSize(totalWrite);
		accumAndPacketCount[0] += totalWrite;

        return totalWrite;
	}
	
	/**
	 * Lays out the tag header byte at offset 0, the 4-byte frame header at 1-4 and the frame body
	 * from 5, so a 417-byte frame gives a 422-byte packet; it must be called before closeFrame,
	 * while frame_bytes still holds the current frame.
	 */
	protected AMFPacket createPacket(Header h)
	{
		// 1 byte packet header + 4 byte sync header + frame data
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		
		try
		{
			packet.getData()[0] = (byte)(packetHeader[0]);
	    	h.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 35*25) + e.toString());
			e.printStackTrace();
		}
    	
		return packet;
	}

}
