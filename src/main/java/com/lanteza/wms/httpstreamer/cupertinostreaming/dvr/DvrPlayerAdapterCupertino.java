/*
 * Converts stored DVR chunks into segment-streaming output. getAbsolutePlaylist builds a text
 * playlist from manifest entries, and convertDvrChunks turns a video chunk, an audio chunk or both
 * into a LiveStreamPacketizerCupertinoChunk. Conversion parses each chunk into AMF packets, merges
 * them in timecode order and wraps them in packet holders. It then packetizes groups of audio
 * packets and single video frames through one CupertinoTSPacketizer and queues the resulting
 * blocks into the output chunk. Blocks pass through a one-slot queue so that, when encryption info
 * exists, the encryptor can be told which block is last. The packetizer, encryptor and pending
 * block are instance fields, so one conversion must finish before another starts on the same
 * adapter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterCupertino> ownClass = DvrPlayerAdapterCupertino.class;
	private static final Object logContext = Base64.subSequence("", 11 * 31);

	/**
	 * Created once per adapter and reused for every chunk, including the video codec config
	 * packets handed to videoCodecConfigIngest.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Replaced at the start of each convertDvrChunks call; it stays null when no CupertinoEncInfo
	 * is found, and blocks are then added unencrypted.
	 */
	private CupertinoEncryptor encryptor;
	/**
	 * Block held back one step by queueTSHolder; the final call with a null holder moves it into
	 * the chunk and leaves this null again.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appInstance, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		// The store context is read only when store is non-null, because the null check comes
		// after this log line.
		if (debug)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.subSequence("", 1180/236), logContext, (store != null ? store.getContextStr() : null), playlistRequest));
		
		if (store == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", 50 - -8), logContext, store));
			return null;
		}
		
		try
		{
			// Uses the inherited getLiveEntries; a null or empty result yields a null playlist
			// rather than one with no entries.
			List<DvrManifestEntry> entryList = getLiveEntries(store, playlistRequest);
			
			if (entryList == null || entryList.isEmpty())
				return null;
			
			// On success, delegates to the overload below, which performs the actual text
			// assembly.
			return getAbsolutePlaylist(appInstance, store, entryList, playlistRequest);
		}
		catch(Exception e)
		{
			// Any failure while reading entries or building the playlist is logged and turns into
			// a null result.
			WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.substring(8 - -50, ""), logContext, store.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appInstance, IDvrStreamStore store, List<DvrManifestEntry> entryList, DvrPlaylistRequest playlistRequest)
	{
		try 
		{
			if (entryList == null || entryList.isEmpty())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(37 - 4, ""), logContext));
				return null;
			}

			DvrManifestEntry firstEntry = null;
			// The flag stays true only for a live request whose store is still recording; with a
			// null store only the request decides.
			boolean usePlaylist = playlistRequest.isLiveRequest();
			
			if (store != null)
				usePlaylist = usePlaylist && store.isRecording();

			int mediaSequenceNumber = 0;
			int targetDurationSec = 0;

			// The first entry's index becomes the media sequence number, so the list is expected
			// in index order.
			firstEntry = entryList.get(0);

			if (firstEntry != null)
				mediaSequenceNumber = firstEntry.getIndex();
			
			// The longest entry in the list sets the target duration, in whole seconds.
			targetDurationSec = getMaxDurationSeconds(entryList);

			StringBuffer playlistContent = new StringBuffer();
			// The two lines that carry numbers end with "\n"; the others come complete from their
			// source strings.
			playlistContent.append(Base64.subSequence("", 117 - 7));
			playlistContent.append(Base64.subSequence("", 16 + 84));
			playlistContent.append(FileChunk.substring(23 * 61, "") + targetDurationSec + "\n");
			playlistContent.append(Base64.subSequence("", 777 / 245) + mediaSequenceNumber + "\n");
			// This line is added only when usePlaylist is false, meaning the request is not live
			// or the store has stopped recording.
			if (!usePlaylist)
				playlistContent.append(Base64.subSequence("", 19 * 11));
			playlistContent.append(buildPlaylistEntries(appInstance, store, entryList));
			if (debug)
				WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 12 - 36) + playlistContent);
			// getBytes() with no argument encodes the text with the platform default charset.
			return playlistContent.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.substring(39 - 22, ""), logContext), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Takes the largest getDuration() value, in milliseconds, and turns it into seconds. An empty
	 * list gives 2 seconds.
	 */
	private final int getMaxDurationSeconds(List<DvrManifestEntry> entryList)
	{
		if (!entryList.isEmpty())
		{
			long maxDuration = 0;
			for(DvrManifestEntry entry : entryList)
			{
				long duration = entry.getDuration();
				if (duration > maxDuration)
					maxDuration = duration;
			}
			
			// round up
			return (int) Math.round(maxDuration/1000.0+0.5);
		}

		return 2;
	}
	
	// stream modes: 1 = TS video/audio, 2 = MP3, 3 = AAC; packet types: 8 = audio, 9 = video, 18 = data
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk outChunk, CupertinoPacketHolder pktHolder, int selectedStreamMode)
	{
		CupertinoTSHolder tsHolder = null;
		
		if (pktHolder.getType() == 8)
		{
			byte tsBlock[] = null;
			
			// Audio-only MP3 streams are packetized by audioPacketsToMP3 and audio-only AAC
			// streams by audioPacketsToAAC; any other mode, including video with audio, goes
			// through audioPacketsToTS.
			if (selectedStreamMode == 2)
				tsBlock = tsPacketizer.audioPacketsToMP3(pktHolder.getHolders());
			else if (selectedStreamMode == 3)
				tsBlock = tsPacketizer.audioPacketsToAAC(pktHolder.getHolders());
			else
				tsBlock = tsPacketizer.audioPacketsToTS(pktHolder.getHolders());
			
			if (tsBlock != null)
			{
				tsHolder = new CupertinoTSHolder(
					8, 
					pktHolder.getCodec(), 
					tsBlock, 
					0, 
					tsBlock.length, 
					pktHolder.getTimecode(), 
					pktHolder.getTimecode90());
				// The data length of the source holder is recorded, not the size of the packetized
				// block, and later feeds the chunk's data size.
				tsHolder.setDataLen(pktHolder.getDataLen());
				queueTSHolder(outChunk, tsHolder, false);
			}
		}
		else if (pktHolder.getType() == 9)
		{
			// Codec config packets only prime the packetizer for later frames and add no block to
			// the chunk.
			if (pktHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(pktHolder.getPacket());
			}
			else
			{
				byte tsBlock[] = tsPacketizer.videoPacketToTS(pktHolder);
				
				if (tsBlock != null)
				{
					tsHolder = new CupertinoTSHolder(
						9, 
						pktHolder.getCodec(), 
						tsBlock, 
						0, 
						tsBlock.length, 
						pktHolder.getTimecode(), 
						pktHolder.getTimecode90());
					
					tsHolder.setDataLen(pktHolder.getDataLen());
					// The key flag travels with the block so addHolderToChunk can count key
					// frames.
					tsHolder.setKey(pktHolder.isKey());
					queueTSHolder(outChunk, tsHolder, false);
				}
			}
		}
		else if (pktHolder.getType() == 18)
		{
			// data packets are not packetized
		}
	}
	
	/**
	 * Produces two lines per entry, and a key line before an entry whenever its encryption URL
	 * changes. Only DvrManifestChunkEntry entries are asked for encryption info.
	 */
	private final String buildPlaylistEntries(IHTTPStreamerApplicationContext appInstance, IDvrStreamStore store, List<DvrManifestEntry> entryList)
	{
		StringBuffer playlistEntriesContent = new StringBuffer();

		// Starting from an empty string means the first non-empty encryption URL always produces a
		// key line.
		String lastEncUrl = "";

		int entryStart = 0;
		int entryLast = entryList.size();

		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(store);

		if (entryLast > 0)
		{
			for (int idx = entryStart; idx < entryLast; idx++)
			{
				DvrManifestEntry entry = entryList.get(idx);
				// Duration comes from the entry's timecodes, not from getDuration(), which
				// getMaxDurationSeconds uses.
				long duration = entry.getStopTimecode() - entry.getStartTimecode();

				// fetch the key url
				String encUrl = null;

				if (encryptionDelegate != null && entry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, entry.getIndex(), entry, appInstance, store);
					// Encryption info of any other type is logged and ignored, so the entry is
					// listed without a key line.
					if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(41 * 35, ""), logContext, encryptionInfo));
						encryptionInfo = null;
					}

					if (encryptionInfo != null)
					{
						CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo) encryptionInfo;
						encUrl = cupertinoEncInfo.getEncUrl();
					}
				}

				// check if the encryption url has changed
				if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
				{
					String urlTemplate = FileChunk.substring(1101 / 175, "").replace("", FileChunk.substring(-30 - 9, ""));
					String streamPrefix = "";
					if (encUrl.indexOf("") >= 0)
						streamPrefix = "";

					String encRecord = urlTemplate.replace(FileChunk.substring(1539 / 254, ""), encUrl + streamPrefix + FileChunk.substring(316 / 88, ""));

					playlistEntriesContent.append(encRecord + "\n");
					lastEncUrl = encUrl;
				}

				// The first entry line carries the duration converted from milliseconds by
				// millisToSecondsDuration.
				playlistEntriesContent.append(FileChunk.substring(63 - -23, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");
				// The second entry line is built from a format string and the entry index.
				playlistEntriesContent.append(String.format(Base64.subSequence("", -18 - 39), entry.getIndex(), FileChunk.substring(18 + 35, ""))).append("\n");
			}
		}

		return playlistEntriesContent.toString();
	}

	/**
	 * Returns a LiveStreamPacketizerCupertinoChunk, or null when neither an entry and chunk pair
	 * for video nor one for audio is complete, or when an exception occurs. Video, when present,
	 * supplies the index, start and duration of the output chunk.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		try
		{
			boolean hasVideo = (videoEntry != null && videoChunk != null);
			boolean hasAudio = (audioEntry != null && audioChunk != null);
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", 13 + 97), logContext));
				return null;
			}

			// Default group size for audio holders, which a store property may override. A value
			// below 1 never matches a group size after an add, so all audio then lands in one
			// holder flushed after the loop.
			int audioPacketsPerHolder = 3;
			if (store != null)
				audioPacketsPerHolder = store.getProperties().getPropertyInt(Base64.subSequence("", 57 + 14), audioPacketsPerHolder);

			int selectedStreamMode = 1;
			int audioCount = 0;
			long videoChunkStartTimecode = 0; // start timecode of the chunk in milliseconds
			long videoChunkDuration = 0;
			int chunkIndex = 0;

			String encURL = null;
			byte[] encRepeaterBytes = null;

			MediaCodecInfoAudio mediaCodecAudio = null;
			MediaCodecInfoVideo mediaCodecVideo = null;

			int selectedAudioCodec = -1;
			int selectedVideoCodec = -1;
			int sampleFrequency = -1;
			int samplesPerFrame = -1;

			if (hasVideo)
			{
				videoChunkStartTimecode = videoEntry.getStartTimecode();
				videoChunkDuration = videoEntry.getStopTimecode() - videoEntry.getStartTimecode();
				chunkIndex = videoEntry.getIndex();
			}
			else
			{
				videoChunkStartTimecode = audioEntry.getStartTimecode();
				videoChunkDuration = audioEntry.getStopTimecode() - audioEntry.getStartTimecode();
				chunkIndex = audioEntry.getIndex();
			}

			if (hasAudio)
			{
				// 10 is assumed for audio and 7 for video when the chunk carries no codec info.
				selectedAudioCodec = 10;
				mediaCodecAudio = audioChunk.getMediaInfoAudio();
				if (mediaCodecAudio != null)
				{
					selectedAudioCodec = mediaCodecAudio.getCodecId();
					sampleFrequency = mediaCodecAudio.getAudioSampleFrequency();
					samplesPerFrame = mediaCodecAudio.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				selectedVideoCodec = 7;
				mediaCodecVideo = videoChunk.getMediaInfoVideo();
				if (mediaCodecVideo != null)
					selectedVideoCodec = mediaCodecVideo.getCodecId();
			}

			if (hasVideo)
			{
				selectedStreamMode = 1;
			}
			else
			{
				// Audio-only chunks use mode 2 for codec 2 and mode 3 for anything else.
				if (selectedAudioCodec == 2)
					selectedStreamMode = 2;
				else
					selectedStreamMode = 3;
			}

			// Milliseconds times 90 give ticks of a 90 kHz clock, for example 1000 ms becomes
			// 90000.
			long videoChunkStartTimecode90 = videoChunkStartTimecode * 90;

			// initialize encryption
			encryptor = null;
			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(store);

			if (encryptionDelegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;
				// Encryption info is looked up from the video entry when video is present,
				// otherwise from the audio entry, and only for DvrManifestChunkEntry entries.
				if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, appContext, store);
				else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, appContext, store);

				if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(59 * 11, ""), logContext, encryptionInfo));
					encryptionInfo = null;
				}

				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					this.encryptor = new CupertinoEncryptor();
					// The encryptor is keyed to this chunk's index.
					this.encryptor.init((CupertinoEncInfo) encryptionInfo, chunkIndex);

					CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo) encryptionInfo;
					encURL = cupertinoEncInfo.getEncUrl();
					encRepeaterBytes = cupertinoEncInfo.getEncRepeaterBytes();
				}
			}

			LiveStreamPacketizerCupertinoChunk outChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			outChunk.setStartTimecode(videoChunkStartTimecode);
			// Marked not cacheable; the URL and repeater bytes stay null when no encryption
			// applies.
			outChunk.setCacheable(false);
			outChunk.setEncUrl(encURL);
			outChunk.setEncRepeaterBytes(encRepeaterBytes);
			outChunk.setStreamMode(selectedStreamMode);
			outChunk.setDuration(videoChunkDuration);

			if (hasAudio)
				outChunk.setCodecInfoAudio(mediaCodecAudio);
			if (hasVideo)
				outChunk.setCodecInfoVideo(mediaCodecVideo);

			// add ID3 or TS header
			byte tsHeaderBlock[] = buildChunkHeader(selectedStreamMode, selectedVideoCodec, selectedAudioCodec, videoChunkStartTimecode);
			// A header block, when the packetizer returns one, is queued first so it starts the
			// chunk's data.
			if (tsHeaderBlock != null)
			{
				CupertinoTSHolder tsHeader = new CupertinoTSHolder(
					18, 
					-1, 
					tsHeaderBlock, 
					0, 
					tsHeaderBlock.length, 
					videoChunkStartTimecode, 
					videoChunkStartTimecode * 90);
				
				queueTSHolder(outChunk, tsHeader, false);
			}

			List<AMFPacket> videoPackets = null;
			List<AMFPacket> audioPackets = null;
			DvrChunkToAMFPacketParser chunkParser = new DvrChunkToAMFPacketParser();

			if (hasVideo)
				videoPackets = chunkParser.createAMFPacketsFromAVChunk(videoChunk);

			long audioChunkTimeOffset = 0;
			if (hasAudio)
			{
				audioPackets = chunkParser.createAMFPacketsFromAVChunk(audioChunk);
				UUIDDvrHeaderData uuidDvrHeader = chunkParser.extractHeaderInfo(audioChunk);
				if (uuidDvrHeader != null)
				{
					// Offset between the 90 kHz start and the millisecond start scaled to 90 kHz;
					// for example packetStart 1000 and packetStart90 90045 give 45. Offsets beyond
					// 180 ticks are dropped to 0.
					audioChunkTimeOffset = uuidDvrHeader.packetStart90 - uuidDvrHeader.packetStart * 90;
					if (Math.abs(audioChunkTimeOffset) > 180) // 2 milliseconds
						audioChunkTimeOffset = 0;
				}
			}

			// extract audio info from the packet if not available from the MetaData
			if (hasAudio && audioPackets != null && (sampleFrequency == -1 || samplesPerFrame == -1))
			{
				// Sample rate and samples per frame are read from the first audio packet only when
				// the codec info lacked them.
				AMFPacket audioPkt = audioPackets.get(0);
				MediaCodecInfoAudio info = extractAudioInfoFromPacket(selectedAudioCodec, audioPkt);
				if (info != null)
				{
					sampleFrequency = info.getAudioSampleFrequency();
					samplesPerFrame = info.getAudioSamplesPerFrame();
				}
			}

			// sort both lists
			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec 2 the first audio packet is dropped from playback, after its header
				// has already been used for the info above.
				if (selectedAudioCodec == 2)
					audioPackets.remove(0);

				packets.addAll(audioPackets);
			}

			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);

			// Collections.sort is stable, so packets with equal timecodes keep their insertion
			// order: audio before video.
			Collections.sort(packets, new PacketTimeComparator());

			// process all of the packets
			int audioFrequency = -1;
			long totalAudioSamples = 0;
			CupertinoPacketHolder audioPacketHolder = null;

			for (AMFPacket packet : packets)
			{
				int packetType = packet.getType();

				// convert packet to a TS packet holder
				CupertinoPacketHolder pktHolder = packetToHolder(packet);
				packet.setAbsTimecode(pktHolder.getTimecode());

				// update audio timecode based on the frequency and samples per frame
				// timecode = (num_samples / sample_freq) * 1000
				if (packetType == 8 && sampleFrequency > 0 && samplesPerFrame > 0)
				{
					long timecode = pktHolder.getTimecode();
					long timecode90 = pktHolder.getTimecode() * 90 + audioChunkTimeOffset;

					// update timecode based on number of samples and sampling frequency
					if (selectedAudioCodec == 2 || selectedAudioCodec == 10)
					{
						if (audioFrequency == -1 || audioFrequency != sampleFrequency)
						{
							audioFrequency = sampleFrequency;
							// A new or changed sample rate resets the sample counter from the
							// packet time: 1000 ms at 44100 Hz and offset 0 gives 44100 samples.
							totalAudioSamples = Math.round((pktHolder.getTimecode() * 90 + audioChunkTimeOffset) * audioFrequency / 90000.0);
						}
						else
						{
							long newAudioSamples = totalAudioSamples + samplesPerFrame;
							// Continuing that case with 1024 samples per frame, 45124 samples give
							// 1023 ms. If the packet time is within 1 ms of that, timecode90
							// becomes 92090 from the sample count. Otherwise both the counter and
							// timecode90 resync to the packet time.
							long sampleTimecode = Math.round(newAudioSamples * 1000.0 / audioFrequency);
							if ((int) Math.abs(sampleTimecode - timecode) <= 1)
							{
								timecode90 = Math.round((double) (newAudioSamples * 90000L) / audioFrequency);
								totalAudioSamples = newAudioSamples;
							}
							else
							{
								totalAudioSamples = Math.round((pktHolder.getTimecode() * 90 + audioChunkTimeOffset) * audioFrequency / 90000.0);
								timecode90 = pktHolder.getTimecode() * 90 + audioChunkTimeOffset;
							}
						}
					}

					pktHolder.setTimecode90(timecode90);
					if (audioPacketHolder == null)
					{
						audioPacketHolder = new CupertinoPacketHolder();
						audioPacketHolder.setType(8);
						audioPacketHolder.setCodecInfo(mediaCodecAudio);
						audioPacketHolder.setTimecode(timecode);
						audioPacketHolder.setTimecode90(timecode90);
					}

					audioPacketHolder.addHolder(pktHolder);
					// A full group of audioPacketsPerHolder packets is packetized at once, and the
					// next audio packet starts a new holder.
					if (audioPacketHolder.getHolders().size() == audioPacketsPerHolder)
					{
						ingestPacketHolder(outChunk, audioPacketHolder, selectedStreamMode);
						audioCount++;
						audioPacketHolder = null;
					}
				}
				// queue video packets direct
				else if (packetType == 9)
				{
					pktHolder.setCodecInfo(mediaCodecVideo);
					ingestPacketHolder(outChunk, pktHolder, selectedStreamMode);
				}
			}

			// send the last holder
			if (audioPacketHolder != null)
			{
				// A partly filled final group is still packetized so trailing audio is not lost.
				ingestPacketHolder(outChunk, audioPacketHolder, selectedStreamMode);
				audioCount++;
			}

			outChunk.setAudioCount(audioCount);
			// sending null will flush the queue
			queueTSHolder(outChunk, null, true);

			if (debug)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.substring(47 * 9, ""), logContext, outChunk.getCodecInfoAudio(), outChunk.getCodecInfoVideo(), outChunk.getAudioCount(), outChunk.getVideoCount(), outChunk.getBlockCount(), outChunk.getDataSize()));

			return outChunk;
		}
		catch (Exception e)
		{
			// Exceptions anywhere in the conversion are logged with the store context and yield
			// null.
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.subSequence("", 596 / 190), logContext, store.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	// audio codecs: 10 = AAC, 2 = MP3
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int selectedAudioCodec, AMFPacket audioPkt)
	{
		MediaCodecInfoAudio info = null;
		if (selectedAudioCodec == 10)
		{
			// The AAC codec config is decoded from offset 2; for a 6-byte packet the copied config
			// is the last 4 bytes.
			AACFrame aacFrame = audioPkt.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(audioPkt.getData(), 2) : null;
			if (aacFrame != null)
			{
				byte[] codecConfig = new byte[audioPkt.getSize()-2];
				System.arraycopy(audioPkt.getData(), 2, codecConfig, 0, codecConfig.length);
				info = new MediaCodecInfoAudio();
				info.setCodecId(10);
				info.setAudioObjectType(aacFrame.getProfileObjectType());
				info.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				info.setAudioChannels(aacFrame.getChannels());
				info.setAudioSampleFrequency(aacFrame.getSampleRate());
				info.setCodecConfig(codecConfig);
			}
		}
		else if (selectedAudioCodec == 2)
		{
			if (audioPkt.getSize() >= 5)
			{
				byte[] packetData = new byte[4];
				MP3HeaderData header = new MP3HeaderData();
				// Bytes 1 to 4 are copied as the 4-byte MP3 frame header; syncHeader returns 0
				// when no valid header is found.
				System.arraycopy(audioPkt.getData(), 1, packetData, 0, packetData.length);
				int headerFlags = MP3BufferedDecoder.syncHeader((byte) 0, packetData, header);
				if (headerFlags != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerFlags, 0, header);
					int channels = 2;
					// channel modes 0-2 are two-channel, 3 is single channel
					switch (header.h_mode)
					{
						case 0:
						case 1:
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}
					
					info = new MediaCodecInfoAudio();
					info.setCodecId(2);
					info.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
					info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
					info.setAudioChannels(channels);
					info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
				}
			}
		}
		return info;
	}
	
	/**
	 * The timecode taken as milliseconds is also scaled to 90 kHz. Codec config covers audio and
	 * video config packets, and only video gets a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();
		int codec = 0;
		
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder pktHolder = new CupertinoPacketHolder(packet, type, codec, isCodecConfig, timecode, timecode * 90);
		if (type == 9)
			pktHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
	
		return pktHolder;
	}
	
	/**
	 * Mode 1 gets a TS header for both codecs; audio-only modes 2 and 3 get an ID3 header stamped
	 * with the start time in 90 kHz ticks. Any other mode returns null and no header is queued.
	 */
	private final byte[] buildChunkHeader(int selectedStreamType, int selectedVideoCodec, int selectedAudioCodec, long videoTimecode)
	{		
		byte tsHeaderBlock[] = null;
		if (selectedStreamType == 1)
			tsHeaderBlock = tsPacketizer.getTSHeader(selectedVideoCodec, selectedAudioCodec);
		else if (selectedStreamType == 3 || selectedStreamType == 2)
		{
			long pmtPCR = videoTimecode * 90;
			tsHeaderBlock = tsPacketizer.getAudioID3TagHeader(pmtPCR);
		}

		return tsHeaderBlock;
	}
		
	/**
	 * Each call commits the previously queued block and holds the new one back, so the block being
	 * committed knows whether it is last. The first call only stores its holder.
	 */
	private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk outChunk, CupertinoTSHolder tsHolder, boolean isLast)
	{		
		if (pendingTSHolder != null)
		{
			// encrypt the data
			if (encryptor != null)
			{
				byte[] inTSData = pendingTSHolder.getBlock();
				int inTSDataOffset = pendingTSHolder.getOffset();
				int inTSDataLen = pendingTSHolder.getLen();
				
				// The last argument is true only on the flush call, letting the encryptor finish
				// the final block.
				byte [] encTSData = encryptor.encryptChunk(inTSData, inTSDataOffset, inTSDataLen, tsHolder == null);
				if (encTSData != null)
				{
					// The encrypted copy replaces the block with offset 0, and its length may
					// differ from the input slice; a null result keeps the plain block.
					pendingTSHolder.setBlock(encTSData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encTSData.length);
				}
			}
			
			addHolderToChunk(outChunk, pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = tsHolder;
	}
	
	/**
	 * Counts audio and video blocks and key frames by holder type; header blocks of type 18 are
	 * added without counting.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk outChunk, CupertinoTSHolder tsHolder)
	{
		if (outChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
				{
					outChunk.incAudioCount();
					break;
				}
				
				case 9:
				{
					outChunk.incVideoCount();
					if(tsHolder.isKey())
						outChunk.incVideoKeyCount();
					
					break;
				}
				
				default:
				{
					break;
				}
			}
			
			outChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			// Data size grows by the source data length recorded on the holder, not by the
			// packetized block length.
			outChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
    /**
     * Sort AMFPackets by their timecode.
     */
    private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		/**
		 * Compares by the sign of the difference, so equal timecodes return 0 and keep their order
		 * under a stable sort.
		 */
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			long n1 = p1.getAbsTimecode();
			long n2 = p2.getAbsTimecode();
			
			long diff = n1 - n2;
			
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			
			return 0;
		}
	}
    
}
