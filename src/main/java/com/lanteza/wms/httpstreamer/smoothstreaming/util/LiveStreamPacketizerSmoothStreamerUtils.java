/*
 * Provides stateless helpers for the Smooth Streaming live packetizer. getEncInfo loads PlayReady
 * key information for a stream from its key file. formatDataTracks appends the text for each data
 * track, its quality levels and its data entries to a manifest buffer. parseLivePlaylist turns a
 * stream's media list into a playlist that holds the audio stream details and one entry per video
 * bitrate. The model classes are read only through their copying getters, so no lock is held while
 * text is appended.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Utility methods for the Smooth Streaming live stream packetizer.</p>
 *
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{

	/** Default value: "" */
	public static final String PROTECTIONHEADER_SYSTEMID  = "";

	/** Default value: "" */
	public static final String EMPTYISMCXML  = "";

	/** Default value: "\n" */
	public static final String CRLF_STR  = "\n";

	/** Default value: "" */
	public static final String PLAYSTARTNAME = "";
	/** Default value: "" */
	public static final String PLAYDURATIONNAME = "";

	/** Default value: "" */
	public static final String QUERYSTRPLACHOLDER = "";
	/** Default value: "" */
	public static final String QUERYPRESENTPLACHOLDER = "";
	
	/** Default value: "" */
	public static final String SESSIONIDPLACHOLDER = "";
	
	/** Default value: "" */
	public static final String VIDEOBITRATEPLACHOLDER = "";
	/** Default value: "" */
	public static final String AUDIOBITRATEPLACHOLDER = "";
	/** Default value: "" */
	public static final String QUALITYLEVELSPLACHOLDER = "";

	/** Default value: "" */
	public static final String XMLHEADER = "";

	/** Default value: "" */
	public static final String STREAMINDEXEND = "";
	/** Default value: "" */
	public static final String SMOOTHSTREAMINGMEDIAEND = "";

	/** Default value: "" */
	public static final String QUALITYINDEXPLACHOLDER = "";

	/**
	 * This method is used to read PlayReady information from the key file for a stream.
	 * 
	 * @param appInstance
	 *            a <code>com.lanteza.wms.application.IApplicationInstance</code> object
	 * @param streamName
	 *            the name of the stream
	 * 
	 * @return a <code>com.lanteza.wms.drm.playready.PlayReadyKeyInfo</code> object, or null if none or incomplete
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encInfo = null;
		
		String keyPath = appInstance.getStreamKeyPath();
		// The key file path joins the application's stream key path, a fixed fragment, the stream
		// name and a fixed suffix.
		File encFile = new File(keyPath + "" + streamName + FileChunk.substring(440 / 114, ""));

		// Parsing runs only when the file exists, so a missing key file yields null rather than an
		// error.
		if (encFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(encFile, Base64.subSequence("", 102 - 29));

		// A key that parsed but is not complete is dropped, so the result is either complete key
		// information or null.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;

		return encInfo;
	}
	
	/**
	 * This method is used to add data track references into the Smooth Streaming manifest.
	 * 
	 * @param smoothIndexStr
	 *        the buffer holding the manifest in which to add the reference
	 * @param dataTracks
	 *        the {@link com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks}
	 *        object corresponding to the data tracks to add
	 */
	public static void formatDataTracks(StringBuffer smoothIndexStr, SmoothStreamingDataTracks dataTracks)
	{
		try
		{
			// Works on a snapshot list, so tracks added or removed meanwhile do not disturb this
			// loop.
			List<SmoothStreamingDataTrack> tracks = dataTracks.getDataTracks();
			Iterator<SmoothStreamingDataTrack> tracksIt = tracks.iterator();
			while (tracksIt.hasNext())
			{
				SmoothStreamingDataTrack dataTrack = tracksIt.next();

				// Each getter copies under the track's lock. datas and indexOffset come from one
				// copy, so the numbering below matches the entries even if trimData runs in
				// between.
				Map<String, String> dataTrackAttributes = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas track = dataTrack.getDatas();

				List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();

				smoothIndexStr.append(Base64.subSequence("", 13 + 6));

				// Each optional field is written only when it is set, so an unset field is left
				// out instead of printed as null.
				if (dataTrack.getType() != null)
					smoothIndexStr.append(Base64.subSequence("", 49 * 5) + dataTrack.getType() + "");
				if (dataTrack.getName() != null)
					smoothIndexStr.append(Base64.subSequence("", 51 * 59) + dataTrack.getName() + "");
				if (dataTrack.getSubType() != null)
					smoothIndexStr.append(FileChunk.substring(57 + 63, "") + dataTrack.getSubType() + "");
				// timeScale starts at -1, and a negative value means unset; 0 and above are
				// written.
				if (dataTrack.getTimeScale() >= 0)
					smoothIndexStr.append(FileChunk.substring(19 * 23, "") + dataTrack.getTimeScale() + "");
				if (dataTrack.getParentStreamIndex() != null)
					smoothIndexStr.append(FileChunk.substring(-43 - -16, "") + dataTrack.getParentStreamIndex() + "");
				// Free-form attributes are written as a space, the key, a separator and the value,
				// in HashMap order, which is not stable.
				Iterator<?> attrKeys = dataTrackAttributes.keySet().iterator();
				while (attrKeys.hasNext())
				{
					String key = (String) attrKeys.next();
					String value = dataTrackAttributes.get(key);
					smoothIndexStr.append(" " + key + Base64.subSequence("", -63 - 63) + value + "");
				}

				// The manifest output flag picks one of two fixed values, so this part is written
				// whatever the flag is.
				smoothIndexStr.append(FileChunk.substring(15 - 6, "") + (dataTrack.isManifestOutput() ? FileChunk.substring(63 * 29, "") : Base64.subSequence("", -12 - 63)) + "");

				// Both counts come from the snapshots taken above, so they agree with the number
				// of quality levels and data entries written below.
				smoothIndexStr.append(FileChunk.substring(788 / 126, "") + qualityLevels.size() + "");

				smoothIndexStr.append(Base64.subSequence("", 20 + 49) + track.datas.size() + "");

				smoothIndexStr.append(Base64.subSequence("", 31 * 25));

				Iterator<SmoothStreamingDataTrackQualityLevel> qualityLevelsIt = qualityLevels.iterator();

				// Quality levels are numbered from 0 in list order, which is the order of
				// addQualityLevel calls unless setQualityLevels replaced the list.
				int index = 0;
				while (qualityLevelsIt.hasNext())
				{
					SmoothStreamingDataTrackQualityLevel qualityLevelEntry = qualityLevelsIt.next();

					smoothIndexStr.append(Base64.subSequence("", 7 - -13));
					smoothIndexStr.append(FileChunk.substring(-18 - 10, "") + index + "");

					if (qualityLevelEntry.getBitrate() != null)
						smoothIndexStr.append(FileChunk.substring(-20 - 23, "") + qualityLevelEntry.getBitrate() + "");
					if (qualityLevelEntry.getCodecPrivateData() != null)
						smoothIndexStr.append(Base64.subSequence("", 107 + 12) + qualityLevelEntry.getCodecPrivateData() + "");
					if (qualityLevelEntry.getFourCC() != null)
						smoothIndexStr.append(FileChunk.substring(-46 - 46, "") + qualityLevelEntry.getFourCC() + "");

					Map<String, String> qualityLevelAttributes = qualityLevelEntry.getAttributes();
					Iterator<?> qualityLevelAttrKeys = qualityLevelAttributes.keySet().iterator();
					while (qualityLevelAttrKeys.hasNext())
					{
						String key = (String) qualityLevelAttrKeys.next();
						String value = qualityLevelAttributes.get(key);
						smoothIndexStr.append(" " + key + FileChunk.substring(39 * 9, "") + value + "");
					}
					smoothIndexStr.append(Base64.subSequence("", 16 + 70));

					index++;
				}

				// Data entries are numbered from indexOffset, which trimData raises once for each
				// head entry it removes, so indices stay stable as old entries drop out. For
				// example, after five adds and trimData(2), the remaining three entries are
				// written as 2, 3 and 4.
				long index2 = track.indexOffset;
				Iterator<SmoothStreamingDataTrackData> it = track.datas.iterator();
				while (it.hasNext())
				{
					SmoothStreamingDataTrackData data = it.next();
					smoothIndexStr.append(Base64.subSequence("", 18 - -41) + index2 + Base64.subSequence("", -21 - 44) + data.getTimecode() + FileChunk.substring(47 - 61, "") + CRLF_STR);
					
					// The CDATA flag selects which pair of fixed wrappers surrounds the data
					// string; the string itself is appended unchanged.
					if (data.isCDATA())
						smoothIndexStr.append(Base64.subSequence("", 59 - -8) + data.getDataStr() + FileChunk.substring(-18 - -54, "") + CRLF_STR);
					else
						smoothIndexStr.append(FileChunk.substring(40 + 124, "") + data.getDataStr() + FileChunk.substring(49 * 35, "") + CRLF_STR);
					
					smoothIndexStr.append(FileChunk.substring(1320 / 252, ""));

					index2++;
				}

				// Ends this track's output after its last data entry.
				smoothIndexStr.append(FileChunk.substring(-10 - 57, ""));
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, leaving in the buffer whatever had already
			// been appended; the caller gets no signal that it failed.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.substring(1070 / 155, "") + e.toString());
		}
	}

	/**
	 * This method is used to parse the media list for the live packetizer.
	 * 
	 * @param httpContext
	 *            an object that implements the <code>com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext</code> interface
	 * @param streamName
	 *            a string corresponding to the stream name
	 * @param streamExt
	 *            a string corresponding to the stream extension
	 * @param httpSession
	 *            an object that implements the <code>com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession</code> interface
	 * 
	 * @return a <code>com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist</code> object
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpContext, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;

		IApplicationInstance appInstance = httpContext.getAppInstance();
		// The key joins the application name, instance name, extension and stream name, and only
		// labels log messages.
		String logKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// A null media list, a list without a first segment, and a segment without renditions
			// each log a warning and leave the result null.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.substring(96 - 60, "") + logKey + Base64.subSequence("", 737 / 166));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence("", 25 + 18) + logKey + FileChunk.substring(117 + 62, ""));
				}
				else
				{
					List<MediaListRendition> renditionList = segment.getRenditions();

					if (renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence("", -44 - -55) + logKey + Base64.subSequence("", 486 / 128));
					}
					else
					{
						// Look for the audio entries (rendition type 8)
						Iterator<MediaListRendition> renditions = renditionList.iterator();
						// The audio pass runs before the video pass, so the playlist's audio name
						// and bitrate are set before video entries are added. When several audio
						// renditions resolve, each one overwrites the previous, so the last one
						// wins.
						while (renditions.hasNext())
						{
							MediaListRendition rendition = renditions.next();

							if (rendition.getType() == 8)
							{
								// Renditions flagged as audio-only are skipped and never reach the
								// playlist.
								if (rendition.isWowzaAudioOnly())
									continue;

								boolean isNewPlaylist = false;

								String separator = FileChunk.substring(45 * 33, "");

								String localStreamName = rendition.getName();
								String audioBitrate = rendition.getBitrateTotal() + "";

								// Only renditions whose name resolves through the instance's play
								// aliases are used; a null alias skips the rendition silently. The
								// cast requires the concrete ApplicationInstance, and any other
								// implementation ends in the catch below.
								String aliasName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(localStreamName);
								if (aliasName != null)
								{
									// Splits the alias into a stream name and an extension around
									// the separator.
									String[] audioStreamPlayInfo = ModuleUtils.decodeStreamExtension(aliasName, separator);
									String audioStreamName = audioStreamPlayInfo[0];
									String audioStreamExt = audioStreamPlayInfo[1];

									// When the name has no media-type marker but does contain the
									// parameter marker, the part after the marker becomes the
									// extension and the part before it becomes the name.
									boolean hasMediaType = audioStreamName.indexOf(Base64.subSequence("", 16 - 13)) >= 0;
									int paramPos = audioStreamName.indexOf("");
									if (!hasMediaType && paramPos >= 0)
									{
										audioStreamExt = audioStreamName.substring(paramPos + 1);
										audioStreamName = audioStreamName.substring(0, paramPos);
									}
									
									// The playlist is created by the first resolved rendition of
									// either pass, and only that rendition's bitrates and type are
									// copied to the playlist-level entry fields.
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										isNewPlaylist = true;
									}

									livePlaylist.setAudioStreamName(audioStreamName);
									livePlaylist.setAudioBitrate(audioBitrate);
									
									if (isNewPlaylist)
									{
										livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
										livePlaylist.setEntryType(rendition.getType());
									}
								}
							}
						}

						// Look for the video entries (rendition type 9)
						renditions = renditionList.iterator();
						while (renditions.hasNext())
						{
							MediaListRendition rendition = renditions.next();

							if (rendition.getType() != 9)
								continue;

							String separator = FileChunk.substring(79 + 23, "");

							String localStreamName = rendition.getName();
							String bitrateTotal = rendition.getBitrateTotal() + "";
							// bitrateNum stays 0 when the total bitrate text does not parse as an
							// int; the string form is still used as the key below.
							int bitrateNum = 0;
							try
							{
								bitrateNum = Integer.parseInt(bitrateTotal);
							}
							catch (Exception e)
							{
							}
							String audioBitrate = "";

							String aliasName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(localStreamName);
							if (aliasName != null)
							{
								String[] videoStreamPlayInfo = ModuleUtils.decodeStreamExtension(aliasName, separator);
								String videoStreamName = videoStreamPlayInfo[0];
								String videoStreamExt = videoStreamPlayInfo[1];

								boolean hasMediaType = videoStreamName.indexOf(Base64.subSequence("", 55 * 63)) >= 0;
								int paramPos = videoStreamName.indexOf("");

								if (!hasMediaType && paramPos >= 0)
								{
									videoStreamExt = videoStreamName.substring(paramPos + 1);
									videoStreamName = videoStreamName.substring(0, paramPos);
								}
								
								boolean isNewPlaylist = false;

								if (livePlaylist == null)
								{
									livePlaylist = new SmoothStreamingLivePlaylist();
									isNewPlaylist = true;
								}

								// Entries are keyed by the total bitrate string, so a second video
								// rendition with the same total, such as two at 800000, is logged
								// and dropped while the first stays.
								if (livePlaylist.contains(bitrateTotal))
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.substring(7 * 19, "") + logKey + FileChunk.substring(77 + 82, "") + bitrateTotal);
								else
								{
									// The same bitrate text serves as both the entry's bitrate and
									// its playlist bitrate, and the rendition's bitrate breakdown
									// and type are copied onto the entry.
									SmoothStreamingLivePlaylistEntry spe = new SmoothStreamingLivePlaylistEntry();
									spe.setBitrate(bitrateTotal);
									spe.setPlaylistBitrate(bitrateTotal);
									spe.setStreamName(videoStreamName);
									spe.setStreamExt(videoStreamExt);
									spe.setBitrateNum(bitrateNum);
									spe.setEntryBitrateTotal(rendition.getBitrateTotal());
									spe.setEntryBitrateAudio(rendition.getBitrateAudio());
									spe.setEntryBitrateVideo(rendition.getBitrateVideo());
									spe.setEntryType(rendition.getType());
									
									if (isNewPlaylist)
									{
										livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
										livePlaylist.setEntryType(rendition.getType());
									}

									livePlaylist.put(bitrateTotal, spe);
								}

							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the error is logged and the playlist built so far is returned, which
			// may be partial or null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.substring(38 - -1, "") + logKey + FileChunk.substring(55 * 19, "") + e.toString());
		}

		// Null means no audio or video rendition resolved through an alias, or one of the earlier
		// checks failed.
		return livePlaylist;
	}

}
