/*
 * Turns an MP3 file into time-based chunks for fragmented HTTP delivery and later fills each chunk
 * with framed MP3 frames. indexFile reads the properties once, records metadata, duration, MIME
 * type and bitrate on the index item, and splits the play range into fixed-length chunk entries.
 * fillChunk takes one of those entries, moves the reader to its start when needed, and appends
 * frames until the stop timecode is reached. Both methods hold the inherited lock because they
 * share the bitstream and currentSample.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Defaults in milliseconds, kept when no property overrides them.
	 */
	private int readAheadMs = 500;
	private int chunkDurationMs = 10000;

	/**
	 * Cleared after the first attempt even when no application context exists, so properties are
	 * looked up at most once per reader.
	 */
	private boolean needsPropertyLoad = true;
	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties appProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// The context property is read first and the app instance's HTTP streamer property
				// second, so the second wins when present; each lookup passes the current value as
				// its default.
				readAheadMs 	= props.getPropertyInt(Base64.subSequence("", 17 * 63), readAheadMs);
				readAheadMs 	= appProps.getPropertyInt(FileChunk.substring(609 / 122, ""), readAheadMs);

				chunkDurationMs 	= props.getPropertyInt(FileChunk.substring(22 - 5, ""), chunkDurationMs);
				chunkDurationMs 	= appProps.getPropertyInt(Base64.subSequence("", 53 * 3), chunkDurationMs);
			}
			needsPropertyLoad = false;
		}
	}
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);

		synchronized(lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);

				String mimeType = Base64.subSequence("", 55 * 49);

				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(this.duration);
				indexItem.setMimeType(mimeType);

				// Bits per second from bytes and milliseconds, e.g. 1,250,000 bytes over 10,000 ms
				// gives 1,250,000*8*1000/10,000 = 1,000,000; the guard avoids dividing by zero.
				if (this.streamSize > 0 && this.duration > 0)
					indexItem.setCalculatedBitrate((int)(this.streamSize * 8 * 1000 / this.duration));

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				long startTC = 0;
				long endTC = this.duration;

				// A play start or duration of zero or less means no limit, e.g. duration 25000,
				// playStart 3000 and playDuration 30000 give the range 3000..25000.
				if (playStart > 0)
					startTC = playStart;

				if (playDuration > 0)
					endTC = Math.min(this.duration, playStart + playDuration);
				
				int chunkIndex = 0;
				
				// With chunkDurationMs 10000 and the range 0..25000 this adds chunks 1 [0,10000],
				// 2 [10000,20000] and 3 [20000,25000]. An empty range, or a chunk length of zero
				// or less, adds no chunks.
				while(true)
				{
					long chunkDuration = chunkDurationMs;
					
					if (startTC + chunkDuration > endTC)
						chunkDuration = endTC - startTC;
					
					if (chunkDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
					chunkIndex++;
					chunkIndexItem.setIndex(chunkIndex);
					chunkIndexItem.setStartTimecode(startTC);
					chunkIndexItem.setStopTimecode(startTC+chunkDuration);
					// Sample bounds are set to -1, so chunks are bounded by timecode only.
					chunkIndexItem.setStartVideoSample(-1);
					chunkIndexItem.setLastVideoSample(-1);
					
					indexItem.addIndexItem(chunkIndexItem);
					
					startTC += chunkDuration;
					
					if (startTC >= endTC)
						break;
				}
				
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// Duration is given in seconds here, e.g. 25000 ms becomes 25.0.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, ((double) duration/1000.0));
					session.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is only logged, so the index item may keep whatever was already set
				// on it.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.substring(225 / 35, "") + e.toString());
			}
		}
	}

	public void fillChunk(IHTTPStreamerSanJoseIndexItem chunk, LiveStreamPacketizerSanJoseChunk rtmpChunk)
	{
		synchronized(lock)
		{
			try
			{
				long startOffset          = chunk.getStartTimecode();
				long endOffset            = chunk.getStopTimecode();
				
				rtmpChunk.setStartTimecode(startOffset);
				rtmpChunk.setDuration(endOffset-startOffset);
				rtmpChunk.setStreamMode(2);
				
				// Current read position in milliseconds, taken from the sample count.
				long filePosition = sample2TC(currentSample);
				
				// Reading continues in order only when the position is from the chunk start up to
				// half a chunk length past it. With start 20000 and chunkDurationMs 10000,
				// positions 20000..24999 continue, and 19000 or 25000 trigger a seek. A null seek
				// result leaves the reader where it was.
				if (filePosition < startOffset || filePosition >= startOffset + chunkDurationMs / 2)
				{
					PlaylistSeekResult seekResult = seek(startOffset, 3);
					if (seekResult != null)
					{
						this.setStreamPosition(seekResult.getStreamPos());
						filePosition = sample2TC(currentSample);
					}
				}
				
				while (true)
				{
					h = bitstream.readFrame();
					if (h == null)
						break;

					// A non-positive frame size ends the chunk; bitrateErrorSent limits the log to
					// one message per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-27 - 60, "") + bitstream.framesize + FileChunk.substring(24 - 40, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						int pos = 0;
						
						//Create FLV tag data from Sample data
						byte flvData[] = new byte[1 + syncHeader.length + bitstream.framesize];

						h.getSyncHeader(syncHeader);
						flvData[pos] = packetHeader[pos];
						pos += 1;
						
						System.arraycopy(syncHeader, 0, flvData, pos, syncHeader.length);
						pos += syncHeader.length;
						
						System.arraycopy(bitstream.frame_bytes, 0, flvData, pos, bitstream.framesize);
						pos += bitstream.framesize;
						
						// Each frame is wrapped as header, payload and footer, timestamped with
						// the position at which the frame starts.
						rtmpChunk.addRTMPHeader(8, flvData.length, filePosition);
						rtmpChunk.addBlock(flvData, 0, flvData.length);
						rtmpChunk.addRTMPFooter(flvData.length);
					}
					
					bitstream.closeFrame();
					
					// The frame that crosses endOffset is still added, so a chunk can run up to
					// one frame past its stop timecode.
					currentSample += samplesPerFrame;
					filePosition = sample2TC(currentSample);
					
					if (filePosition >= endOffset)
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error("" + Base64.subSequence("", 3 * 29) + e.toString());
				e.printStackTrace();
			}
		}
	}

	
}
