/*
 * indexFile copies the file's metadata, duration, bitrate and video details into the index item,
 * then walks the video key frames and groups them into fragments of about the target length, or
 * cuts fixed time slices when there are none, adding each through addItem. fillChunk places the
 * cursor on a fragment's first samples and writes its audio and video samples up to the fragment's
 * bound, each track preceded by a codec config tag, through addTag. Both hold the reader's lock
 * while they use the cursor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * MP4 reader of the fragment format: cuts the file into fragments on video key frames
 * (by time when it holds no video) and fills a fragment with the file's samples as FLV tags.
 */
public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	/**
	 * Target fragment length in milliseconds, replaced by the index's chunk duration target when
	 * the index has an application context.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * A fragment may close this much early: with the defaults it ends at the first key frame 9500
	 * ms or more after its start.
	 */
	private int chunkDurationMarginMs = 500;

	// the fragment duration is the index's (its chunk duration setting)
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		HTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null && index.getApplicationContext() != null)
		{
			index.init();
			chunkDurationMs = index.chunkDurationTarget;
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
				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(this.duration);
				// Bits per second from size in bytes and duration in ms: 1,250,000 bytes over
				// 10,000 ms gives 1,250,000 * 8 * 1000 / 10,000 = 1,000,000.
				if (this.length > 0 && this.duration > 0)
					indexItem.setCalculatedBitrate(this.length * 8 * 1000 / this.duration);

				QTAtomtrak videoTrack = container == null ? null : container.getMoovAtom().getVideoTrack(trackIndexVideo);
				QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				if (videoStbl != null)
				{
					indexItem.setWidth(videoStbl.getFrameWidth());
					indexItem.setHeight(videoStbl.getFrameHeight());
					indexItem.setDisplayWidth(videoStbl.getDisplayWidth());
					indexItem.setDisplayHeight(videoStbl.getDisplayHeight());
					AVCCData avcc = videoStbl.getAVCCData();
					if (avcc != null)
					{
						indexItem.setAvcLevel(avcc.getAvcLevel());
						indexItem.setAvcProfile(avcc.getAvcProfile());
					}
				}

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				// The list ends at the play window's end clipped to the file: duration 60,000 ms,
				// start 5,000 and play duration 30,000 give 35,000; a play duration of zero or
				// less means to the end.
				long endTC = this.duration;
				if (playDuration > 0)
					endTC = Math.min(this.duration, playStart + playDuration);

				// With no key frames the file is cut into fixed time slices below.
				int keyCount = cursor.getVideoKeyFrameCount();
				int idx = 0;
				if (keyCount > 0)
				{
					long startTC = -1;
					long startSample = -1;
					for (int i = 0; i < keyCount; i++)
					{
						long keySample = cursor.getVideoKeyFrameSample(i);
						if (keySample < 0)
							continue;
						long keyTC = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(keySample));
						if (keyTC >= endTC)
							break;
						// the fragment list starts on the last key frame at or before the play start
						if (startTC < 0 || keyTC <= playStart)
						{
							// Also taken for the first usable key frame, so a play start before it
							// begins the list on that key frame.
							startTC = keyTC;
							startSample = keySample;
							continue;
						}
						// Trace with defaults: key frames every 3000 ms from 0 skip 3000, 6000 and
						// 9000 (under 9500 after the start) and close the first fragment at
						// 12,000.
						if (keyTC - startTC < chunkDurationMs - chunkDurationMarginMs)
							continue;

						// The closing key frame is this fragment's exclusive bound and the next
						// one's start, so each key frame is read in one fragment.
						idx = addItem(indexItem, idx, startTC, keyTC, startSample, keySample);
						startTC = keyTC;
						startSample = keySample;
					}
					// The tail runs to the end time with no sample bound, so fillChunk stops it by
					// time; with no key frame before the end no fragment is made.
					if (startTC >= 0 && endTC > startTC)
						idx = addItem(indexItem, idx, startTC, endTC, startSample, -1);
				}
				else
				{
					// Slices of the target length from the play start, negatives taken as 0: start
					// 0 and end 25,000 give 0-10,000, 10,000-20,000 and 20,000-25,000.
					long startTC = playStart > 0 ? playStart : 0;
					while (startTC < endTC)
					{
						long stopTC = Math.min(startTC + chunkDurationMs, endTC);
						idx = addItem(indexItem, idx, startTC, stopTC, -1, -1);
						startTC = stopTC;
					}
				}

				IHTTPStreamerSession session = indexItem.getIndex() == null ? null : indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
					session.putFileInfo(indexItem.getStreamName(), new HTTPStreamerFileInfo(indexItem.getStreamName(), length, ((double)duration / 1000.0)));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error("MediaReaderH264SanJose.indexFile: " + e.toString());
			}
		}
	}

	/**
	 * Numbers fragments from 1: the count is raised before use and returned, and callers pass the
	 * returned value back so numbers keep rising.
	 */
	private final int addItem(HTTPStreamerSanJoseIndexItem indexItem, int idx, long startTC, long stopTC, long startSample, long lastSample)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setIndex(++idx);
		item.setStartTimecode(startTC);
		item.setStopTimecode(stopTC);
		item.setStartVideoSample(startSample);
		item.setLastVideoSample(lastSample);
		indexItem.addIndexItem(item);
		return idx;
	}

	public void fillChunk(IHTTPStreamerSanJoseIndexItem chunkItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTC = chunkItem.getStartTimecode();
				long stopTC = chunkItem.getStopTimecode();
				long startVideoSample = -1;
				long lastVideoSample = -1;
				if (chunkItem instanceof HTTPStreamerSanJoseIndexItemH264)
				{
					startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)chunkItem).getStartVideoSample();
					lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)chunkItem).getLastVideoSample();
				}

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				// Mode 1 when the fragment has video sample bounds; otherwise 2 or 3, chosen by
				// whether audioCodec is 2.
				chunk.setStreamMode(startVideoSample >= 0 ? 1 : (audioCodec == 2 ? 2 : 3));

				// position the cursor on the fragment's first sample
				long audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTC));
				long dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startTC));
				// With video the full position goes to the fragment's starting key frame; without
				// it only the audio sample is set.
				if (startVideoSample >= 0)
					setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
				else
					cursor.setAudioSample(audioSample);
				cursor.resetVideoAtEnd();
				cursor.resetAudioAtEnd();

				// Each fragment gets its own config tags, one before its first audio sample and
				// one before its first video sample.
				boolean videoConfigSent = false;
				boolean audioConfigSent = false;
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					long sample = cursor.getSample();

					// Video stops at the next fragment's key frame, which is left for that
					// fragment.
					if (type == H264Cursor.TYPE_VIDEO && lastVideoSample >= 0 && sample >= lastVideoSample)
						break;
					// Audio and other samples stop at the stop time; video does too when the
					// fragment has no sample bound.
					if (timecode >= stopTC && (type != H264Cursor.TYPE_VIDEO || lastVideoSample < 0))
						break;

					if (type == H264Cursor.TYPE_AUDIO || type == H264Cursor.TYPE_VIDEO)
					{
						long sampleDesc = getSampleDesc(cursor, sample, type);
						// Tag header length: 1 byte, 2 for audio when audioCodec is 10, 5 for
						// video.
						int headerSize = 1;
						if (type == H264Cursor.TYPE_AUDIO && !audioConfigSent)
						{
							byte[] config = getAudioCodecConfig(sampleDesc);
							if (config != null)
								addTag(chunk, 8, timecode, new byte[]{(byte)audioType, 0x00}, config);
							audioConfigSent = true;
						}
						if (type == H264Cursor.TYPE_VIDEO && !videoConfigSent)
						{
							byte[] config = getVideoCodecConfig(sampleDesc);
							if (config != null)
								addTag(chunk, 9, timecode, new byte[]{0x17, 0x00, 0x00, 0x00, 0x00}, config);
							videoConfigSent = true;
						}
						if (type == H264Cursor.TYPE_AUDIO && audioCodec == 10)
							headerSize = 2;
						if (type == H264Cursor.TYPE_VIDEO)
							headerSize = 5;

						H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
						int dataLen = raPacket == null ? 0 : (int)raPacket.getSize();
						if (dataLen > 0)
						{
							byte[] header = new byte[headerSize];
							header[0] = getFirstByte(cursor);
							// Byte 1 is 0x01 in two- and five-byte headers; bytes 2 to 4 hold the
							// composition offset in ms, 24 bits high byte first, so 66 ms gives 00
							// 00 42.
							if (headerSize > 1)
								header[1] = 0x01;
							if (headerSize > 2)
							{
								int ctts = cursor.getCTTSMillis();
								header[2] = (byte)((ctts >> 16) & 0xff);
								header[3] = (byte)((ctts >> 8) & 0xff);
								header[4] = (byte)(ctts & 0xff);
							}
							byte[] data = new byte[dataLen];
							System.arraycopy(raPacket.getBuffer(), raPacket.boffset, data, 0, dataLen);
							addTag(chunk, type, timecode, header, data);
							if (type == H264Cursor.TYPE_AUDIO)
								chunk.incAudioCount();
							else
							{
								chunk.incVideoCount();
								if (cursor.isKeyFrame())
									chunk.incVideoKeyCount();
							}
						}
					}
					cursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error("MediaReaderH264SanJose.fillChunk: " + e.toString());
			}
		}
	}

	/**
	 * Joins header and payload into one tag framed by the chunk's RTMP header and footer for the
	 * tag length; data size grows by the payload only, so a 5-byte video header with 1000 bytes
	 * gives a 1005-byte tag and adds 1000.
	 */
	private final void addTag(LiveStreamPacketizerSanJoseChunk chunk, int type, long timecode, byte[] header, byte[] data)
	{
		byte[] tag = new byte[header.length + data.length];
		System.arraycopy(header, 0, tag, 0, header.length);
		System.arraycopy(data, 0, tag, header.length, data.length);
		chunk.addRTMPHeader(type, tag.length, timecode);
		chunk.addBlock(tag, 0, tag.length);
		chunk.addRTMPFooter(tag.length);
		chunk.incDataSize(data.length);
	}
}
