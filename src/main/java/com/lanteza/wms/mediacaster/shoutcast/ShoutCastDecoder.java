/*
 * Turns a raw SHOUTcast/ICY byte stream into parsed header fields, in-band metadata maps and
 * individual MP3 or AAC frames, all passed to an IShoutCastFrameReceiver. addData is the single
 * entry point, and it runs under a lock. It first collects the header block up to a blank-line
 * terminator and interprets it in processHeaders. It then alternates between audio runs of
 * metaInterval bytes and length-prefixed metadata blocks. Audio bytes build up in a growable
 * buffer that processMp3Data or processAacData scans for frames and then compacts. Repeated
 * framing failures make addData hand a forced reset to the owning ShoutCastReceiver on a handler
 * thread.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
    /**
     * Upper bound on an accepted MP3 frame size; a decoded header that gives a larger size counts
     * as a sync error, the same as a non-positive size.
     */
    public static final int LARGEST_FRAMESIZE = 2889;
    /**
     * Number of audio bytes collected before the first sync search runs, and again after each
     * resync, so the start-of-stream decoders get a full window to scan.
     */
    public static final int SYNCBLOCKSIZE = 10240;

    public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

    /**
     * True once the current block (the header, or a metadata block) has been fully read, which
     * means the bytes that follow are audio; addData clears it when a metadata interval ends so
     * the next byte is read as a metadata length.
     */
    private boolean blockComplete = false;
	/**
	 * Header bytes seen so far without a terminator; readHeaderBytes puts them in front of the
	 * next input so a terminator split across calls is still found.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBlock = null;
	/**
	 * Unconsumed audio; readPosition is an index into it, and bufferedLength - readPosition bytes
	 * remain unread. It is compacted back to index 0 after each process call.
	 */
	private byte[] audioBuffer = null;
	private long bufferedLength = 0;
	private long readPosition = 0;
	
	private MP3HeaderData headerData = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;

	/**
	 * Sliding four-byte window holding the candidate MP3 frame header; processMp3Data shifts it
	 * one byte at a time until a header syncs.
	 */
	private byte[] syncBytes = new byte[4];
	/**
	 * Guards every change to the parse state; both reset and addData take it, so a reset cannot
	 * interleave with a partly parsed chunk.
	 */
	private Object lock = new Object();
	/**
	 * When true, the next audio call buffers SYNCBLOCKSIZE bytes and runs a start-of-stream sync
	 * search; decode errors set it again to force a resync.
	 */
	private boolean firstChunk = true;
	/**
	 * Reused for every header parse; processMp3Data also reads the bitrate hint from it after
	 * processHeaders has run.
	 */
	private Map<String, String> headerFields = new HashMap<String, String>();
	
	/**
	 * Audio bytes between metadata blocks, taken from the headers; 0, also on a parse failure,
	 * means the stream has no in-band metadata.
	 */
	private int metaInterval = 0;
	private int metaPosition = 0;
	private boolean readingHeaders = true;
	
    private int soundFormat = SOUNDFORMAT_MP3;
	private boolean firstAacFrame = true;
    private long lastWarningTime = -1;
    /**
     * Counts decode failures since the last reset; on the sixth failure a process method returns
     * false, which asks addData for a forced reset.
     */
    private int errorCount = 0;
    
    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
    	this.frameReceiver = frameReceiver;
    	this.receiver = receiver;
    }
    
    /**
     * Rate-limits warnings: the first call always returns true, and later calls return true only
     * when more than 5000 ms have passed since the last true. Every warning site shares this one
     * timer, so one warning silences all the others for that window.
     */
    public boolean sendWarningReport(long timeNow)
    {
    	boolean shouldReport = false;
    	if(lastWarningTime == -1)
    	{
    		shouldReport = true;
    		lastWarningTime = timeNow;
    	}
    	else if((timeNow - lastWarningTime) > 5000)
    	{
    		// report max every 5 seconds
    		shouldReport = true;
    		lastWarningTime = timeNow;
    	}
    	
    	return shouldReport;
    }
	
	/**
	 * Puts the parser back in its header-reading state and drops buffered audio. metaInterval and
	 * headerFields are left as they are; processHeaders overwrites them when the next header block
	 * is complete.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockComplete = false;
			headerBlock = null;
			pendingHeader = null;

			audioBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			
			soundFormat = SOUNDFORMAT_MP3;
			firstAacFrame = true;

			headerData = new MP3HeaderData();

			readingHeaders = true;
			firstChunk = true;
			metaPosition = 0;
			resetMetaBlock();
			errorCount = 0;
			
		}
	}
	
	/**
	 * Consumes exactly length bytes, looping until all are used. Each pass either reads header or
	 * metadata bytes while blockComplete is false, or passes audio up to the next metadata
	 * boundary. A chunk can therefore hold the header tail, several audio runs and metadata
	 * blocks. Exceptions are logged and the rest of the chunk is dropped.
	 */
	public void addData(byte[] data, int offset, int length)
	{
		boolean forceReset = false;
		
		synchronized (lock)
		{
			try
			{
				int bytesRead = 0;
	
				do
				{
					if (!blockComplete)
					{
						if (readingHeaders)
						{
							bytesRead += readHeaderBytes(data, offset + bytesRead, length - bytesRead);
							if (blockComplete)
							{
								// The header is interpreted before readingHeaders is cleared, so
								// soundFormat and metaInterval are set before the first audio byte
								// in this same chunk reaches the audio loop.
								processHeaders(this.headerBlock);
								readingHeaders = false;
								clearHeaderBlock();
							}
						}
						else
						{
							bytesRead += readMetaBlock(data, offset + bytesRead, length - bytesRead);
							if (blockComplete)
							{
								parseMetaData(this.headerBlock);
								resetMetaBlock();
							}
						}
						
					}
					
					if(bytesRead < length)
					{
						if (metaInterval > 0)
						{
							int audioBytes = length - bytesRead;
							// Caps audio at the bytes left before the metadata boundary; with
							// metaInterval 8192, metaPosition 8000 and 500 bytes left, 192 go to
							// audio and the next pass reads the metadata length byte.
							if (audioBytes >= metaInterval - metaPosition)
								audioBytes = metaInterval - metaPosition;
								
							if(audioBytes > 0)
							{
								switch(soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if(!processMp3Data(data, offset + bytesRead, audioBytes))
											forceReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if(!processAacData(data, offset + bytesRead, audioBytes))
											forceReset = true;
										break;
								}
								
								bytesRead += audioBytes;
								metaPosition += audioBytes;
							}
							
							// Reaching the interval clears blockComplete, so the next loop pass,
							// or the next call, treats the following byte as a metadata length.
							if (metaPosition == metaInterval)
							{
								blockComplete = false;
								metaPosition = 0;
							}
						}
						else
						{
							// With no metadata interval, the whole remainder of the chunk is
							// audio.
							switch(soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if(!processMp3Data(data, offset + bytesRead, length - bytesRead))
										forceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if(!processAacData(data, offset + bytesRead, length - bytesRead))
										forceReset = true;
									break;
							}
								
							bytesRead += length - bytesRead;
						}
					}
				}
				while(bytesRead != length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.substring(94 - 63, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		// The reset is scheduled after the lock is released and runs on the vhost handler pool, so
		// receiver.forceReset never runs inside addData's locked section.
		if(forceReset)
        {
            if (sendWarningReport(System.currentTimeMillis()))
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 379 / 79) + this.receiver.getStream().getName() + FileChunk.substring(7 * 5, ""));
            this.receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
        }
	}

	/**
	 * Runs receiver.forceReset and swallows any exception, so a failed reset cannot disturb the
	 * handler thread.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if(receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{}
		}
	}
	
	private final void resetMetaBlock()
	{
		metaBlockLength = -1;
		metaBlock = null;
		metaBlockPos = 0;
	}
	
	private int metaBlockLength = -1;
	private byte[] metaBlock = null;
	private int metaBlockPos = 0;
	
	/**
	 * Reads a metadata block that may span calls. On first entry the leading byte sets the size,
	 * and later calls keep copying into metaBlock until metaBlockPos reaches that size. The return
	 * value counts the length byte too.
	 */
	private final int readMetaBlock(byte[] data, int offset, int length)
	{
		int bytesRead = 0;
			
		if (metaBlockLength == -1)
		{
			// The length byte counts units of 16 bytes; a byte of 3 gives a 48-byte block, and 0
			// gives an empty block that is complete at once.
			metaBlockLength = data[offset] & 0xFF;
			metaBlockLength <<= 4;
			metaBlock = new byte[metaBlockLength];
			metaBlockPos = 0;
			bytesRead++;
			offset++;
			length--;
		}
		
		int bytes = length;
		if (bytes > metaBlockLength - metaBlockPos)
			bytes = metaBlockLength - metaBlockPos;
			
		if (bytes > 0)
		{
			System.arraycopy(data, offset, metaBlock, metaBlockPos, bytes);
			metaBlockPos += bytes;
			bytesRead += bytes;
		}
		
		if (metaBlockPos == metaBlockLength)
			blockComplete = true;
		
		return bytesRead;	
	}
	
	/**
	 * Decodes metaBlock, not the data argument, with the receiver's character encoding, and splits
	 * it into name/value fields. It strips one pair of surrounding single quotes from each value,
	 * and sends only a non-empty map to onMetaData.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (metaBlock != null && metaBlock.length > 0)
		{
			try
			{
				Map<String, String> meta = new HashMap<String, String>();
				String metaString = new String(metaBlock, this.receiver.getCharacterEncoding());
				
				String[] fields = metaString.split(FileChunk.substring(57 + 34, ""));
				for (int i = 0; i < fields.length; i++)
				{
					String field = fields[i].trim();
					if (field.length() > 0)
					{
						int pos = field.indexOf("");
						if (pos > 0)
						{
							String name = field.substring(0, pos);
							String value = field.substring(pos + 1);
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
								value = value.substring(1, value.length() - 1);
							meta.put(name, value);
						}
					}
				}
				
				if (meta.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(meta);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.substring(49 - -36, "") + e.toString());
			}
		}
	}

	private final void clearHeaderBlock()
	{
		headerBlock = null;
		metaPosition = 0;
	}
	
	/**
	 * Searches the pending bytes plus the new ones for a four-byte terminator. If none is found,
	 * the whole buffer is stored as pendingHeader. If one is found, the bytes before it become
	 * headerBlock. The return value counts only new bytes, since pending bytes were counted by an
	 * earlier call.
	 */
	private final int readHeaderBytes(byte[] data, int offset, int length)
	{
		int firstBytes = 0;
		byte[] buffer = null;
		
		if (pendingHeader != null)
		{
			// combine new and pending data
			firstBytes = pendingHeader.length;
			buffer = new byte[pendingHeader.length + length];
			System.arraycopy(pendingHeader, 0, buffer, 0, pendingHeader.length);
			System.arraycopy(data, offset, buffer, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			buffer = new byte[length];
			System.arraycopy(data, offset, buffer, 0, length);
		}
		
		int bufferPos = 0;
		while(bufferPos <= buffer.length - 4)
		{
			// the header block ends with CR LF CR LF, LF LF LF LF or CR CR CR CR
			if ((buffer[bufferPos] == '\r' && buffer[bufferPos + 1] == '\n' && buffer[bufferPos + 2] == '\r' && buffer[bufferPos + 3] == '\n')
				|| (buffer[bufferPos] == '\n' && buffer[bufferPos + 1] == '\n' && buffer[bufferPos + 2] == '\n' && buffer[bufferPos + 3] == '\n')
				|| (buffer[bufferPos] == '\r' && buffer[bufferPos + 1] == '\r' && buffer[bufferPos + 2] == '\r' && buffer[bufferPos + 3] == '\r'))
			{
				blockComplete = true;
				break;
			}
			
			bufferPos++;
		}
		
		// If there is no terminator, the loop stopped at buffer.length - 3, so decrementing makes
		// the return value equal length: every new byte is consumed and kept pending.
		if(!blockComplete)
		{
			pendingHeader = buffer;
			bufferPos--;
		}
		else
		{
			pendingHeader = null;
			headerBlock = new byte[bufferPos];
			System.arraycopy(buffer, 0, headerBlock, 0, bufferPos);
		}
		
		// Counts new bytes up to and including the terminator; with 2 pending bytes, 10 new bytes
		// and the terminator starting at index 6, this returns 4 + 6 - 2 = 8 and headerBlock holds
		// 6 bytes.
		return 4 + (bufferPos - firstBytes);
	}
	
	/**
	 * Sets soundFormat and metaInterval from the parsed fields before any status check, so they
	 * take effect even when the early returns skip the status handling. A matching media type then
	 * leads to a redirect, an onHeaderData call or a warning, depending on the status value.
	 */
	private final void processHeaders(byte[] data)
	{
		Map<String, String> fields = parseHeaderLines(data);
		
		String mediaType = fields.get(FileChunk.substring(21 * 45, ""));
		String streamStatus = fields.get(Base64.subSequence("", 20 - 42));
		String icyPubLic = fields.get(FileChunk.substring(588 / 185, ""));
		// MP3 is the default; AAC is chosen only when that header value is present and starts with
		// the expected prefix, compared in lower case.
		soundFormat = SOUNDFORMAT_MP3;
		if(icyPubLic != null && icyPubLic.toLowerCase().startsWith(Base64.subSequence("", 902 / 220)))
			soundFormat = SOUNDFORMAT_AAC;
		
		// Cleared first, so a missing or non-numeric value leaves the stream treated as having no
		// metadata blocks.
		metaInterval = 0;
		String sMetaInterval = fields.get(FileChunk.substring(97 - 18, ""));
		if(sMetaInterval != null)
		{
			try
			{
				metaInterval = Integer.parseInt(sMetaInterval);
			}
			catch(Exception e)
			{}
		}
		
		// If either key field is missing, nothing is reported to the frame receiver; only the
		// format and interval set above take effect.
		if (mediaType == null)
		{
			return;
		}
		else if (streamStatus == null)
		{
			return;
		}
		else if (mediaType.toLowerCase().startsWith(FileChunk.substring(97 + 5, "")))
		{			
			if (streamStatus.equals(FileChunk.substring(90 + 96, "")))
			{
				String redirect = fields.get(Base64.subSequence("", 1446 / 218));
				if (redirect != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.subSequence("", 31 * 27) + this.receiver.getStream().getName() + FileChunk.substring(19 + 63, "") + redirect);
					
					receiver.doRedirect(redirect);
				}
			}
			else if (streamStatus.equals(Base64.subSequence("", 505 / 156)))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.substring(1063 / 201, "") + this.receiver.getStream().getName() + Base64.subSequence("", 850 / 188));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(fields);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 793 / 236) + this.receiver.getStream().getName() + FileChunk.substring(43 * 29, "") + streamStatus);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.subSequence("", 39 - 54) + this.receiver.getStream().getName() + FileChunk.substring(288 / 80, "") + fields.get(Base64.subSequence("", -11 - -34)));
			if (streamStatus.startsWith("") && frameReceiver != null)
				frameReceiver.onHeaderData(fields);
		}
	}

	/**
	 * Normalises line endings to LF and splits into lines, skipping the empty lines that CRLF
	 * pairs leave. The first line is stored whole and as three space-separated parts; other lines
	 * are split into name/value pairs with lower-cased names. It returns the shared headerFields
	 * map, not a copy.
	 */
	private final Map<String, String> parseHeaderLines(byte[] data)
	{
		headerFields.clear();
		
		String headerString = null;
		String[] lines = null;
		
		try
		{
			headerString = new String(data, this.receiver.getCharacterEncoding());
	        headerString = headerString.replace(Base64.subSequence("", 41 + 10), "\n");
	        headerString = headerString.replace("\r", "\n");
	        lines = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 5 * 45) + e.toString());
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					// A status line with fewer than three parts throws here; the entries stored
					// before the failing index stay in the map and the error is logged.
					if (i == 0)
					{
						try
						{
							String[] fields = lines[i].split(" ");
							headerFields.put(FileChunk.substring(1431 / 215, ""), lines[i]);
							headerFields.put(FileChunk.substring(695 / 152, ""), fields[0]);
							headerFields.put(FileChunk.substring(609 / 89, ""), fields[1]);
							headerFields.put(FileChunk.substring(12 + 71, ""), fields[2]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 662 / 116) + e.toString());
						}
					}
					else
					{
						try
						{
							String[] fields = lines[i].split(FileChunk.substring(82 - 61, ""));
							if(fields.length != 2)
								fields = lines[i].split("");
							
							// A line is stored only when it splits into exactly two parts, so
							// values that contain the separator are dropped.
							if(fields.length == 2)
								headerFields.put(fields[0].toLowerCase(), fields[1]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.substring(389 / 125, "") + e.toString());
						}
					}
				}
			}
		}
		
		return headerFields;
	}

	/**
	 * Copies count bytes from the read position and advances it; callers must first check that
	 * getBytesAvailable covers count.
	 */
	private final void readAudioBytes(byte[] buffer, int start, int count)
	{
		System.arraycopy(audioBuffer, (int) readPosition, buffer, start, count);
		readPosition += count;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}

	private final long getBytesAvailable()
	{
		return bufferedLength - readPosition;
	}
	
	/**
	 * Copies the frameSize body bytes that follow the already-consumed four-byte header into a new
	 * array. It reports them with the header as four big-endian bytes, plus a one-byte config
	 * derived from channel mode and sample rate.
	 */
	private final void emitMP3Frame(MP3HeaderData frameHead, int header, int frameSize) 
	{
		int channelConfig = 0;
		int audioRate = MP3BufferedDecoder.frequency(frameHead);
		int audioSamples = MP3BufferedDecoder.samples_per_frame(frameHead);		
		
		switch (frameHead.h_mode)
		{
			case 0:
				channelConfig = 2; //STEREO;
				break;
			case 1:
				channelConfig = 2; //JOINT_STEREO;
				break;
			case 2:
				channelConfig = 2; //DUAL_CHANNEL;
				break;
			case 3:
				channelConfig = 1; //SINGLE_CHANNEL;
				break;
		}
		
		byte[] mp3Head = new byte[4];
		byte[] mp3HeadConfig = new byte[1];
		// The base 0x22 gains channelConfig - 1 and the rate bits; stereo at 44100 Hz gives 0x23 |
		// 0xC = 0x2F, and mono at 8000 Hz stays 0x22.
		mp3HeadConfig[0] = 0x22;
		mp3HeadConfig[0] += channelConfig - 1;

		if (audioRate > 22050)
			mp3HeadConfig[0] |= 0xC;
		else if (audioRate > 11025)
			mp3HeadConfig[0] |= 0x8;
		else if (audioRate > 8000)
			mp3HeadConfig[0] |= 0x4;

		mp3Head[3] = (byte) (0xFF & header);
		mp3Head[2] = (byte) (0xFF & (header >> 8));
		mp3Head[1] = (byte) (0xFF & (header >> 16));
		mp3Head[0] = (byte) (0xFF & (header >> 24));
		
		byte[] frameBuffer = new byte[frameSize];
		readAudioBytes(frameBuffer, 0, frameSize);

		if (this.frameReceiver != null)
		{
			this.frameReceiver.onFrameMP3(audioRate, audioSamples, channelConfig, mp3Head, mp3HeadConfig, frameBuffer);
		}
	}

	/**
	 * Appends the audio and, once synced, decodes whole frames from the read position. It stops
	 * when fewer than seven bytes remain or a frame is incomplete. Receivers get the shared buffer
	 * and an offset, not a copy, and the buffer is compacted after they return. A false return
	 * means too many decode failures.
	 */
	private final boolean processAacData(byte[] data, int offset, int length)
	{
		boolean ok = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			// The buffer grows only to exactly the needed size, so steady streams reallocate only
			// when a chunk outgrows the leftover tail.
			if (audioBuffer.length < bufferedLength + length)
			{
				byte[] newAudioBuffer = new byte[(int) (bufferedLength + length)];
				System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, (int) bufferedLength);
				audioBuffer = newAudioBuffer;
			}
			
			System.arraycopy(data, offset, audioBuffer, (int) bufferedLength, length);
			bufferedLength += length;
	
			// Until SYNCBLOCKSIZE bytes have built up, data is only stored; the sync search then
			// sets where decoding starts.
			if (firstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return ok;
				
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
				
				firstChunk = false;
			}
			
			int frameCount = 0;
			
			while (getBytesAvailable() >= 7)
			{
				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				if (frame == null)
				{
					firstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
                        if (sendWarningReport(System.currentTimeMillis()))
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(29 + 48, "") + this.receiver.getStream().getName() + FileChunk.substring(772 / 114, ""));
                        ok = false;
					}
					else
					{
                        if (sendWarningReport(System.currentTimeMillis()))
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(45 * 31, "") + this.receiver.getStream().getName() + FileChunk.substring(793 / 217, ""));
					}
					break;
				}
				// An incomplete frame stays in the buffer and is decoded on a later call, once the
				// remaining bytes arrive.
				if (getBytesAvailable() < frame.getSize())
					break;
				else
				{
					// The codec configuration is sent once per reset, from the first frame that
					// decodes fully.
					if (firstAacFrame)
					{
						if (frameReceiver != null)
						{
							frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
						}
						firstAacFrame = false;
					}
					if (frameReceiver != null)
					{
						frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
					}
					setReadPosition(getReadPosition() + frame.getSize());
					frameCount++;
				}
			}
			
			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();
	
			// Moves the unread tail to index 0 so readPosition can restart at 0; bytes before
			// readPosition, including skipped ones, are dropped.
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
	
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
            if (sendWarningReport(System.currentTimeMillis()))
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 475 / 97) + offset + Base64.subSequence("", 68 - 58) + length + FileChunk.substring(3 + 82, "") + e.toString());
            e.printStackTrace();
		}
		
		return ok;
	}
	
	/**
	 * Appends the audio and, after the initial sync, slides a four-byte window through the buffer.
	 * Each window that decodes to a valid header with room for its whole frame and the next header
	 * emits one frame. An out-of-range header counts as an error and forces a resync. The return
	 * value means the same as in processAacData.
	 */
	private final boolean processMp3Data(byte[] data, int offset, int length)
    {
		boolean ok = true;
		
    	try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[length];
	
	    	if (audioBuffer.length < bufferedLength + length)
	    	{
	    		byte[] newAudioBuffer = new byte[(int) (bufferedLength + length)];
	    		System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, (int)bufferedLength);
	    		audioBuffer = newAudioBuffer;
	    	}
	    	
	    	System.arraycopy(data, offset, audioBuffer, (int)bufferedLength, length);
	    	bufferedLength += length;
    	
	    	if (firstChunk)
	        {
	        	if (bufferedLength < SYNCBLOCKSIZE)
	        		return ok;
	    	
	        	// The stream's bitrate from the headers is passed as a hint to the first-sync
	        	// search; -1 means unknown or non-numeric.
	        	String strVal = headerFields.get(FileChunk.substring(59 * 7, ""));
	        	int bitRate = -1;
	        	if (strVal != null)
	        	{
		        	try
		        	{
		        		bitRate = Integer.parseInt(strVal);
		        	}
		        	catch(Exception e)
		        	{
		        		bitRate = -1;
		        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.subSequence("", 37 * 51) + strVal);
		        	}
	        	}
	        	
	            // A negative result is clamped to 0, so decoding then starts at the buffer's
	            // beginning.
	            int offOfFirstSync = MP3Utils.decodeFirstChunkMP3(audioBuffer, (int)0, bufferedLength, bitRate);
	            if(offOfFirstSync < 0)
	            	offOfFirstSync = 0;
	
	            setReadPosition(offOfFirstSync);
	        	firstChunk = false;
	        }
	
	    	long bytesAvailable = getBytesAvailable();
	    	int frameCount = 0;
	    	
	    	// Four bytes are needed to fill the window; with fewer, nothing is decoded and the
	    	// bytes wait in the buffer.
	    	if (bytesAvailable >= 4)
	        {
	            readAudioBytes(syncBytes, 0, (int) 4);
	            bytesAvailable -= 4;
	            
	            while (true)
	            {
	            	int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, headerData);
	
	                if (syncHeader != 0)
	                {
	                    MP3BufferedDecoder.decodeHeader(syncHeader, (int) 0, headerData);
	
	                    int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
	                    int frameRate = MP3BufferedDecoder.samples_per_frame(headerData);
	                    int bitrate = headerData.bitrate_instant();
	                    
	                    // An out-of-range size, bitrate or sample count counts as a decode error;
	                    // the loop stops and firstChunk makes the next call search again.
	                    if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || frameRate <= 0)
	                    {	
	                        firstChunk = true;
	                        errorCount++;
	                        if (errorCount > 5)
	                        {
                                if (sendWarningReport(System.currentTimeMillis()))
                                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 49 - 46) + this.receiver.getStream().getName() + FileChunk.substring(104 - 84, ""));
                                ok = false;
	                        }
	                        else
	                        {
                                if (sendWarningReport(System.currentTimeMillis()))
                                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 43 * 55) + this.receiver.getStream().getName() + Base64.subSequence("", 19 * 43));
	                        }
	                        break;
	                    }
	                    // The frame body plus the next four header bytes must be buffered; with
	                    // frameSize 400 and only 402 bytes available, the read position moves back
	                    // 4 so this header is read again on the next call.
	                    if ((frameSize + 4) > bytesAvailable)
	                    {
	                    	// not enough data to read larger frames
	    	            	long pos = getReadPosition();
	    	            	setReadPosition(pos - 4);
	                    	break;
	                    }
	                    else
	                    {
	                        emitMP3Frame(headerData, syncHeader, frameSize);
	                        frameCount++;
	                        
	                        // Together with the one-byte shift below, this refills the window with
	                        // the four bytes right after the frame, so the next pass tests the
	                        // next frame's header.
	                        readAudioBytes(syncBytes, 1, 3);
	                        bytesAvailable -= (frameSize + 3);
	                    }
	                }
	                else
	                {
                        if (sendWarningReport(System.currentTimeMillis()))
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(-48 - -60, "") + this.receiver.getStream().getName() + FileChunk.substring(98 + 117, ""));
	                }
	
	                // Ends the scan once every buffered byte has gone through the window.
	                if (bytesAvailable == 0) 
	                    break;
	                
	                // bump a byte
	                syncBytes[0] = syncBytes[1];
	                syncBytes[1] = syncBytes[2];
	                syncBytes[2] = syncBytes[3];
	                
	                readAudioBytes(syncBytes, 3, 1);
	                bytesAvailable -= 1;
	            }
	        }

	    	if (frameCount > 0 && frameReceiver != null)
	    		frameReceiver.onTrim();

	    	// Keeps only the bytes after readPosition, including a header that was rewound for an
	    	// incomplete frame.
	    	System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength - readPosition));
	    	bufferedLength -= readPosition;
	    	readPosition = 0;
    	}
		catch(Exception e)
		{
            if (sendWarningReport(System.currentTimeMillis()))
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 51 * 27) + offset + Base64.subSequence("", -19 - 21) + length + Base64.subSequence("", 49 + 62) + e.toString());
            e.printStackTrace();
		}
		
		return ok;
    }
}
