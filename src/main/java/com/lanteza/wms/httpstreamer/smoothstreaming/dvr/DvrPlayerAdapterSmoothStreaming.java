/*
 * Builds XML manifests for recorded (DVR) streams. One path describes a single stream store and
 * returns bytes. The other builds a multi-bitrate playlist with one audio track and one video
 * quality level per bitrate, and returns a string. Both paths fetch manifest entries per track
 * type through getLiveEntries (8 for audio, 9 for video) and look up the codec entry active at the
 * requested start time. The format helpers then turn these into stream index, quality level and
 * chunk-time fragments. Millisecond timings are multiplied by 10000 into 100-ns units against a
 * timescale of 10000000, and each public method logs and returns null on any exception.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on members not declared in this class: getLiveEntries, calculateDuration, calcBitrate,
 * determineStreamVersion and the debug flag. They therefore come from DvrPlayerAdapterBase or its
 * ancestors.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> LOG_CLASS = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to every log message format in this class.
	 */
	private static final Object LOG_PREFIX = Base64.subSequence("", 19 * 3);

	public DvrPlayerAdapterSmoothStreaming()
	{
		super();
	}

	/**
	 * Returns null when the store is null, has no video, yields no video entries, or when any step
	 * throws. Otherwise it returns the manifest encoded with the platform default charset. An
	 * audio track is appended only when the store reports audio.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		try
		{
			// Get audio or video type requested
			boolean isLiveRequest = true;
			// Without a request, the codec lookup uses start time 0 and the request counts as
			// live.
			long requestStartTB = 0;
			if (dvrPlaylistRequest != null)
			{
				requestStartTB = dvrPlaylistRequest.getPlaylistStart();
				isLiveRequest = dvrPlaylistRequest.isLiveRequest();
			}

			// define if we're building a live absolute manifest
			boolean isLive = isLiveRequest && dvrStreamStore.isRecording();

			IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
			// Only used in the live header written below.
			int minimumAvailableChunks = dvrStreamManager.getMinimumAvailableChunks();

			StringBuffer xmlEntries = new StringBuffer();

			//create xml header
			xmlEntries.append(FileChunk.substring(43 * 57, "")).append("\n");

			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.substring(396 / 71, ""), LOG_PREFIX, dvrStreamStore));
				return null;
			}

			// 9 = video track type
			List<DvrManifestEntry> videoEntries = getLiveEntries(9, dvrStreamStore, dvrPlaylistRequest);

			if (videoEntries == null || videoEntries.isEmpty())
				return null;

			// The codec entry comes from the video store's manifest at the requested start time.
			// It is reused for the audio track below, and stays null unless the lookup returns a
			// DvrManifestCodecEntry.
			Object codecInfo = dvrStreamStore.getManifest().getCodecEntryForTime(requestStartTB);
			DvrManifestCodecEntry manifestCodecInfoVideo = null;
			if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
			{
				DvrManifestCodecEntry entry = (DvrManifestCodecEntry) codecInfo;
				manifestCodecInfoVideo = entry;
			}

			long duration = calculateDuration(videoEntries);
			// Example: a 60 s window and 90000 ms of entries give min(90000, 60000) = 60000 ms. A
			// window of 0 or less gives 0.
			long storageDurationSec = determineDvrWindowDuration(dvrStreamManager.getDvrStorageWindowSeconds(), duration);

			long timescale = 10000000;

			// convert ms to 100-ns units
			duration = duration * 10000;
			// Despite its name, this held milliseconds; after this step 60000 ms becomes 600000000
			// units.
			storageDurationSec = storageDurationSec * 10000;

			// Opening fields carry the total duration and the timescale.
			xmlEntries.append(String.format(FileChunk.substring(196 / 60, ""), duration, timescale));

			if (isLive)
			{
				// A live manifest adds the minimum chunk count and the window length. The non-live
				// format takes no arguments.
				xmlEntries.append(String.format(Base64.subSequence("", 403 / 102), minimumAvailableChunks, storageDurationSec));
			}
			else
				xmlEntries.append(String.format(Base64.subSequence("", 408 / 131)));

			xmlEntries.append("\n");

			// the absolute playlist is always fMP4
			boolean fMP4 = true;

			// Because fMP4 is true, this value is used only if calcBitrate returns 0 or less for
			// the video entries.
			int videoBitRate = 400000;

			xmlEntries.append(buildVideoTrack(videoEntries, isLive, manifestCodecInfoVideo, fMP4, videoBitRate));

			if (dvrStreamStore.hasAudio())
			{
				// 8 = audio track type
				List<DvrManifestEntry> audioEntries = getLiveEntries(8, dvrStreamStore, dvrPlaylistRequest);

				// 12500000 / 1000 = 12500, likewise only a fallback for the computed audio
				// bitrate.
				int audioBitRate = 12500000 / 1000;

				xmlEntries.append(buildAudioTrack(audioEntries, isLive, manifestCodecInfoVideo, fMP4, audioBitRate));
			}

			// The closing element follows the last track.
			xmlEntries.append(Base64.subSequence("", -26 - 60));

			return xmlEntries.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.subSequence("", 1 + 85), LOG_PREFIX, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Works in milliseconds and caps the window at the recorded duration. The seconds-to-ms
	 * product is computed as an int, so it is meaningful only for windows up to 2147483 seconds.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration)
	{
		long storageDurationSec = 0;
		if (dvrStorageWindowSeconds > 0)
		{
			storageDurationSec = Math.min(duration, (dvrStorageWindowSeconds) * 1000);
		}
		return storageDurationSec;
	}

	/**
	 * Resolves stores in three steps: first one stream for audio, then one store per playlist
	 * bitrate key, then the live flag. Audio is emitted before video. The video stream index,
	 * total duration, window and chunk-time list all come from the first video store that has
	 * entries; the remaining stores each add a quality level.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, Map<String, String> parameters, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String playlistName, boolean fMP4, SmoothStreamingLivePlaylist streamingPlaylist, DvrPlaylistRequest dvrPlaylistRequest)
	{
		long requestStartTB = 0;
		if (dvrPlaylistRequest != null)
			requestStartTB = dvrPlaylistRequest.getPlaylistStart();
		try
		{
			StringBuffer xmlEntries = new StringBuffer();

			if (debug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.subSequence("", 55 * 53), LOG_PREFIX, dvrPlaylistRequest, appInstance.getName(), sessionInfo, playlistName));

			String dvrManagerId = sessionInfo.getDvrManagerId();
			IDvrStreamStore streamStoreForAudio = null;

			// -1 means not yet read. The first audio or video store reaching the checks below
			// fills it in.
			int minimumAvailableChunks = -1;

			// pick the stream used for the audio track: the playlist's audio stream, else the first stream
			String lowestAudioStreamName = null;
			String defaultAudioStreamName = null;
			int audioBitRate = 12500000 / 1000;
			String audioStreamName = streamingPlaylist.getAudioStreamName();

			List<String> keys = streamingPlaylist.getBitrates();
			// Keys are bitrate strings, so a non-numeric key throws NumberFormatException, which
			// ends in the catch block and a null result. Entries without a stream name are ignored
			// for audio selection.
			for (String key : keys)
			{
				int bitrate = Integer.parseInt(key);
				SmoothStreamingLivePlaylistEntry entry = streamingPlaylist.get(key);
				String streamName = entry.getStreamName();
				if (streamName == null)
					continue;

				// The first named entry becomes the fallback audio stream, and its key becomes the
				// default audio bitrate. Example: keys 300000 then 800000 give audioBitRate
				// 300000, even if the second stream is the one named for audio.
				if (defaultAudioStreamName == null)
				{
					defaultAudioStreamName = streamName;
					audioBitRate = bitrate;
				}

				if (streamName.equals(audioStreamName))
				{
					lowestAudioStreamName = streamName;
				}
			}

			// No entry matched the playlist's audio stream name, so the first named stream is
			// used.
			if (lowestAudioStreamName == null)
				lowestAudioStreamName = defaultAudioStreamName;

			// A missing manager or store is only logged. The audio store may still be taken from a
			// video store in the next loop.
			IDvrStreamManager dvrStreamManagerForAudio = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, lowestAudioStreamName, false);
			if (dvrStreamManagerForAudio == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.substring(-26 - 35, ""), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), lowestAudioStreamName));
			}
			else
			{
				String versionNum = determineStreamVersion(dvrStreamManagerForAudio, parameters, lowestAudioStreamName);

				streamStoreForAudio = dvrStreamManagerForAudio.getStreamStore(versionNum);
				if (streamStoreForAudio == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.subSequence("", 24 + 55), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), lowestAudioStreamName, versionNum));
				}
			}

			// Keyed by bitrate string. HashMap iteration order, not playlist order, later decides
			// track numbers and which store supplies the stream index and chunk times.
			Map<String, IDvrStreamStore> videoStoresByKey = new HashMap<String, IDvrStreamStore>();

			boolean isRecording = true;
			boolean isLive = false;

			keys = streamingPlaylist.getBitrates();
			// Entries whose manager or store cannot be resolved are skipped and add nothing to the
			// manifest.
			for (String key : keys)
			{
				SmoothStreamingLivePlaylistEntry entry = streamingPlaylist.get(key);
				IDvrStreamStore streamStore = null;
				String streamName = entry.getStreamName();
				IDvrStreamManager dvrStreamManagerForVideo = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
				if (dvrStreamManagerForVideo == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.substring(889 / 196, ""), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}
				String versionNum = determineStreamVersion(dvrStreamManagerForVideo, parameters, streamName);

				streamStore = dvrStreamManagerForVideo.getStreamStore(versionNum);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.substring(61 * 9, ""), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), streamName, versionNum));
					continue;
				}

				videoStoresByKey.put(key, streamStore);

				// A single non-recording store clears the flag for the whole playlist. With no
				// resolved stores it stays true.
				if (!streamStore.isRecording())
					isRecording = false;

				// If no audio store was resolved earlier, the first video store in playlist order
				// that carries audio is used instead.
				if (streamStoreForAudio == null)
				{
					if (streamStore.hasAudio())
						streamStoreForAudio = streamStore;
				}
			}

			// determine live status based on recording state of streams and
			// whether the caller
			// specifically requested the live stream
			isLive = isRecording;
			// A null request leaves live status to the recording state alone.
			if (dvrPlaylistRequest != null)
			{
				isLive = isLive && dvrPlaylistRequest.isLiveRequest();
			}

			Object codecInfo;
			DvrManifestCodecEntry manifestCodecInfoAudio = null;

			long duration = 0;

			long timescale = 10000000;

			// get the audio track
			StringBuffer xmlEntriesAudio = new StringBuffer();
			// The audio fragment stays empty when no store with audio was found.
			if (streamStoreForAudio != null && streamStoreForAudio.hasAudio())
			{
				codecInfo = streamStoreForAudio.getManifest().getCodecEntryForTime(requestStartTB);
				if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
				{
					DvrManifestCodecEntry entry = (DvrManifestCodecEntry) codecInfo;
					manifestCodecInfoAudio = entry;
				}

				// Taken from the audio store's manager when audio is present, before any video
				// store can set it.
				if (minimumAvailableChunks == -1)
					minimumAvailableChunks = streamStoreForAudio.getDvrManager().getMinimumAvailableChunks();

				// 8 = audio track type
				List<DvrManifestEntry> manifestEntries = getLiveEntries(8, streamStoreForAudio, dvrPlaylistRequest);
				if (manifestEntries != null && !manifestEntries.isEmpty())
				{
					// The override applies only to non-fMP4 output; fMP4 bitrates are computed
					// from the entries in formatAudioQualityLevel. The playlist's positive entry
					// bitrate comes first, then its audio bitrate string. If neither is set, the
					// first key's bitrate remains.
					if (!fMP4)
					{
						if (streamingPlaylist.getEntryBitrateAudio() > 0)
						{
							audioBitRate = streamingPlaylist.getEntryBitrateAudio();
						}
						else
						{
							if (streamingPlaylist.getAudioBitrate() != null)
							{
								audioBitRate = Integer.parseInt(streamingPlaylist.getAudioBitrate());
							}
						}
					}

					xmlEntriesAudio.append(buildAudioTrack(manifestEntries, isLive, manifestCodecInfoAudio, fMP4, audioBitRate));
				}
				else
				{
					// The audio track is left out when its store has no entries.
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.subSequence("", 922 / 155), LOG_PREFIX, streamStoreForAudio.getContextStr()));
				}
			}

			// get all the video tracks now
			IDvrStreamStore dvrStreamStoreVideo;
			// Counts emitted video quality levels, starting at 0. Stores with no entries do not
			// advance it.
			int j = 0;
			StringBuffer xmlEntriesVideo = new StringBuffer();

			String vidHeader = "";
			long duration3 = 0;

			// Set once the first store with entries has supplied the shared stream index,
			// duration, window and chunk times.
			boolean fFirst = false;
			for (String key : videoStoresByKey.keySet())
			{
				int bitrate = Integer.parseInt(key);
				dvrStreamStoreVideo = videoStoresByKey.get(key);
				if (dvrStreamStoreVideo == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.subSequence("", 1318 / 231), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), key));
					continue;
				}

				if (minimumAvailableChunks == -1)
					minimumAvailableChunks = dvrStreamStoreVideo.getDvrManager().getMinimumAvailableChunks();

				// 9 = video track type
				List<DvrManifestEntry> manifestEntries = getLiveEntries(9, dvrStreamStoreVideo, dvrPlaylistRequest);

				codecInfo = dvrStreamStoreVideo.getManifest().getCodecEntryForTime(requestStartTB);
				DvrManifestCodecEntry manifestCodecInfoVideo = null;
				if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
				{
					DvrManifestCodecEntry entryTmp = (DvrManifestCodecEntry) codecInfo;
					manifestCodecInfoVideo = entryTmp;
				}

				if (manifestEntries.size() > 0)
				{
					if (!fFirst)
					{
						// The track count passed is the number of resolved stores, including any
						// that later turn out to have no entries.
						xmlEntriesVideo.append(formatVideoStreamIndex(videoStoresByKey.size(), manifestEntries, isLive, manifestCodecInfoVideo));
						xmlEntriesVideo.append("\n");

						duration = calculateDuration(manifestEntries);
						duration3 = determineDvrWindowDuration(dvrStreamStoreVideo.getDvrManager().getDvrStorageWindowSeconds(), duration);
						vidHeader = formatChunkTimes(manifestEntries, isLive);
						fFirst = true;
					}

					// fMP4 is passed as false here, so each quality level reports its bitrate key
					// rather than a computed rate.
					xmlEntriesVideo.append(formatVideoQualityLevel(j, manifestEntries, manifestCodecInfoVideo, false, bitrate));
					xmlEntriesVideo.append("\n");
					j++;
				}
			}

			// Chunk times from the first store follow all quality levels, then the stream index is
			// closed.
			xmlEntriesVideo.append(vidHeader);
			xmlEntriesVideo.append(Base64.subSequence("", 585 / 123));
			xmlEntriesVideo.append("\n");

			// convert ms to 100-ns units
			duration = duration * 10000;

			duration3 = duration3 * 10000;

			if (isLive)
			{
				// Within this branch isLive is true, so the conditional always takes its first
				// operand.
				xmlEntries.append(String.format(Base64.subSequence("", 56 - 20), duration, timescale, minimumAvailableChunks, duration3, isLive ? FileChunk.substring(17 * 11, "") : Base64.subSequence("", 745 / 162)));
			}
			else
				xmlEntries.append(String.format(Base64.subSequence("", 85 + 69), duration, timescale));

			xmlEntries.append("\n");
			// Final order is header, audio track, video tracks, closing element.
			xmlEntries.append(xmlEntriesAudio);
			xmlEntries.append(xmlEntriesVideo);
			xmlEntries.append(FileChunk.substring(91 + 68, ""));

			return xmlEntries.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.substring(118 - 90, ""), LOG_PREFIX, playlistName), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An empty entry list yields an empty string. Otherwise the fragments are a stream index
	 * declaring one track, quality level 0, one chunk line per entry, then a closing element.
	 */
	private final String buildAudioTrack(List<DvrManifestEntry> manifestEntries, boolean isLive, DvrManifestCodecEntry manifestCodecInfoAudio, boolean fMP4, int audioBitRate)
	{
		StringBuffer xmlEntries = new StringBuffer();

		int numChunks = manifestEntries.size();
		if (numChunks > 0)
		{
			xmlEntries.append(formatAudioStreamIndex(1, manifestEntries, isLive));
			xmlEntries.append("\n");
			xmlEntries.append(formatAudioQualityLevel(0, manifestEntries, manifestCodecInfoAudio, fMP4, audioBitRate));
			xmlEntries.append("\n");
			xmlEntries.append(formatChunkTimes(manifestEntries, isLive));
			xmlEntries.append(FileChunk.substring(96 - 44, "")).append("\n");
		}
		return xmlEntries.toString();

	}

	private final String formatAudioStreamIndex(int numAudioTracks, List<DvrManifestEntry> audioManifestEntries, boolean isLive)
	{
		String audioXml = "";

		int numAudioChunks = audioManifestEntries.size();
		if (numAudioChunks > 0)
		{
			String name = "";
			String subtype = String.format(FileChunk.substring(-16 - -6, ""));
			// Arguments in order: chunk count, track count, subtype.
			audioXml = String.format(Base64.subSequence("", 33 * 25), numAudioChunks, numAudioTracks, subtype);
		}
		return audioXml;
	}

	/**
	 * With fMP4 the bitrate is computed from the entries, and the given value is used only when
	 * that result is 0 or less. An empty list returns an empty string without touching the codec
	 * entry.
	 */
	private final String formatAudioQualityLevel(int trackNum, List<DvrManifestEntry> audioManifestEntries, DvrManifestCodecEntry manifestCodecInfoAudio, boolean fMP4, int audioBitRate)
	{
		String audioXml = "";
		int numAudioChunks = audioManifestEntries.size();
		if (numAudioChunks > 0)
		{
			int bitrateAudio = audioBitRate;
			if (fMP4)
			{
				bitrateAudio = calcBitrate(audioManifestEntries);
				if (bitrateAudio <= 0)
					bitrateAudio = audioBitRate;
			}

			MediaCodecInfoAudio codecInfoAudio = manifestCodecInfoAudio.getAudioCodec();
			int codecId = codecInfoAudio.getCodecId();
			int sampleRate = codecInfoAudio.getAudioSampleFrequency();
			// Codec configuration bytes are written as a hex string.
			String codecPrivateData = BufferUtils.encodeHexString(codecInfoAudio.getCodecConfig());
			String fourCC = FileChunk.substring(44 - -23, "");
			String tag = FileChunk.substring(5 * 51, "");
			// 10 = AAC
			if (codecId == 10)
			{
				fourCC = Base64.subSequence("", 1018 / 169);
				tag = Base64.subSequence("", 29 * 23);
			}
			// 2 = MP3
			else if (codecId == 2)
			{
				fourCC = FileChunk.substring(63 - 16, "");
				tag = Base64.subSequence("", 30 + 64);
			}
			String formatTag = FileChunk.substring(875 / 144, "");
			// Argument order: track number, bitrate, fourCC, sample rate, channel count, tag,
			// private data.
			audioXml = String.format(formatTag, trackNum, bitrateAudio, fourCC, sampleRate, codecInfoAudio.getAudioChannels(), tag, codecPrivateData);
		}
		return audioXml;
	}

	/**
	 * Mirrors buildAudioTrack: stream index declaring one track, quality level 0, chunk lines,
	 * then a closing element, or an empty string when there are no entries.
	 */
	private final String buildVideoTrack(List<DvrManifestEntry> manifestEntries, boolean isLive, DvrManifestCodecEntry manifestCodecInfoVideo, boolean fMP4, int videoBitRate)
	{
		StringBuffer xmlEntries = new StringBuffer();

		int numChunks = manifestEntries.size();
		if (numChunks > 0)
		{
			xmlEntries.append(formatVideoStreamIndex(1, manifestEntries, isLive, manifestCodecInfoVideo));
			xmlEntries.append("\n");
			xmlEntries.append(formatVideoQualityLevel(0, manifestEntries, manifestCodecInfoVideo, fMP4, videoBitRate));
			xmlEntries.append("\n");
			xmlEntries.append(formatChunkTimes(manifestEntries, isLive));
			xmlEntries.append(Base64.subSequence("", 538 / 79)).append("\n");
		}
		return xmlEntries.toString();
	}

	private final String formatVideoStreamIndex(int numVideoTracks, List<DvrManifestEntry> videoManifestEntries, boolean isLive, DvrManifestCodecEntry manifestCodecInfoVideo)
	{
		String videoXml = "";

		int numVideoChunks = videoManifestEntries.size();
		if (numVideoChunks > 0)
		{
			MediaCodecInfoVideo codecInfoVideo = manifestCodecInfoVideo.getVideoCodec();
			int height = codecInfoVideo.getDisplayHeight();
			int width = codecInfoVideo.getDisplayWidth();

			String name = "";
			String subtype = String.format(FileChunk.substring(61 * 17, ""));
			// Display width and height are each passed twice, in the order chunk count, track
			// count, width, height, width, height, subtype.
			videoXml = String.format(Base64.subSequence("", -2 - -27), numVideoChunks, numVideoTracks, width, height, width, height, subtype);
		}
		return videoXml;
	}

	private final String formatVideoQualityLevel(int trackNum, List<DvrManifestEntry> videoManifestEntries, DvrManifestCodecEntry manifestCodecInfoVideo, boolean fMP4, int videoBitRate)
	{
		String videoXml = "";
		int numVideoChunks = videoManifestEntries.size();
		if (numVideoChunks > 0)
		{
			// Same rule as for audio: the computed rate wins unless it is 0 or less.
			int bitrateVideo = videoBitRate;
			if (fMP4)
			{
				bitrateVideo = calcBitrate(videoManifestEntries);
				if (bitrateVideo <= 0)
					bitrateVideo = videoBitRate;
			}

			MediaCodecInfoVideo codecInfoVideo = manifestCodecInfoVideo.getVideoCodec();
			int height = codecInfoVideo.getDisplayHeight();
			int width = codecInfoVideo.getDisplayWidth();
			byte[] confData = codecInfoVideo.getCodecConfig();

			String codecPrivateData = "";
			// Splits the avcC configuration into its parts. If parsing returns null, the private
			// data stays an empty string.
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(confData, 0, confData.length);
			if (parts != null)
			{
				// convert to Smooth private data
				byte[] newCodecPrivateData = H264Utils.configPartsToSmoothPrivateData(parts);
				// The converted configuration is hex-encoded behind a fixed prefix.
				codecPrivateData = Base64.subSequence("", 55 * 45) + BufferUtils.encodeHexString(newCodecPrivateData) + "";
			}

			String fourCC = Base64.subSequence("", 38 + 25);
			String formatTag = Base64.subSequence("", 23 * 49);
			// Argument order: track number, bitrate, fourCC, width, height, private data.
			videoXml = String.format(formatTag, trackNum, bitrateVideo, fourCC, width, height, codecPrivateData);
		}
		return videoXml;
	}

	/**
	 * Used for both audio and video entries, despite the parameter name. Emits one line per entry
	 * with its start and duration in 100-ns units.
	 */
	private final String formatChunkTimes(List<DvrManifestEntry> videoManifestEntries, boolean isLive)
	{
		StringBuffer chunkList = new StringBuffer();
		int numVideoChunks = videoManifestEntries.size();
		if (numVideoChunks > 0)
		{
			for (int i = 0; i < numVideoChunks; i++)
			{
				DvrManifestEntry videoManifestEntry = videoManifestEntries.get(i);
				long duration = 0;
				long startTimestamp = videoManifestEntry.getStartTimecode();
				long stopTimestamp = videoManifestEntry.getStopTimecode();

				// A zero start is moved to 1 ms before the duration is computed. Example: start 0,
				// stop 2000 gives start 1 and duration 1999 ms. That is written as 10000 and
				// 19990000.
				if (startTimestamp == 0)
					startTimestamp = 1;

				duration = (stopTimestamp - startTimestamp);

				// convert ms to 100-ns units
				startTimestamp = startTimestamp * 10000;
				duration = duration * 10000;

				chunkList.append(String.format(FileChunk.substring(85 - 10, ""), startTimestamp, duration)).append("\n");
			}
		}
		return chunkList.toString();
	}
}
