/*
 * Builds the index of a multi-bitrate playlist from the playlist parsed for this stream, reading
 * only its first segment. Each non-audio-only video rendition (type 9) becomes a video entry. One
 * audio entry is made from the first audio rendition (type 8), or from the first video rendition
 * when there is none. Every entry comes from createEntry, so all entries share the index's
 * extension and play window. Any exception is logged, and the entries added before it stay.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.List;

/**
 * VOD index of a multi-bitrate playlist (SMIL): one video entry per video rendition of the first
 * segment, and the audio of the first audio rendition (or else of the first video rendition).
 */
public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void open()
	{
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			MediaListSegment segment = mediaList == null ? null : mediaList.getFirstSegment();
			// A null playlist and a playlist without a first segment are treated alike: a warning
			// is logged and no entries are added.
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn("HTTPStreamerSmoothStreamerIndexPlaylist.open[" + contextStr + "]: no playlist segment");
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			MediaListRendition audioRendition = null;
			MediaListRendition firstVideoRendition = null;
			for (MediaListRendition rendition : renditions)
			{
				if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = createEntry(rendition);
					entry.setEntryBitrateVideo(rendition.getBitrateVideo());
					// The key is the number of video entries held before this one, so the
					// renditions are keyed by their order in the segment.
					addVideoEntry(String.valueOf(videoEntries.size()), entry);
					if (firstVideoRendition == null)
						firstVideoRendition = rendition;
				}
				else if (rendition.getType() == 8 && audioRendition == null)
					audioRendition = rendition;
			}

			// Falling back to the first video rendition gives a playlist with no audio rendition
			// an audio entry read from a video file; with no renditions at all, neither entry is
			// made.
			if (audioRendition == null)
				audioRendition = firstVideoRendition;
			if (audioRendition != null)
			{
				HTTPStreamerSmoothStreamerIndexEntry entry = createEntry(audioRendition);
				entry.setEntryBitrateAudio(audioRendition.getBitrateAudio());
				addAudioEntry(audioRendition.getName(), entry);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error("HTTPStreamerSmoothStreamerIndexPlaylist.open[" + contextStr + "]: " + e.toString());
		}
	}

	/**
	 * The entry is named after the rendition and marked to resolve play aliases; the playlist
	 * bitrate is set only for a positive total, as text, so 1500000 becomes "1500000".
	 */
	private final HTTPStreamerSmoothStreamerIndexEntry createEntry(MediaListRendition rendition)
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(rendition.getName(), streamExt, playStart, playDuration);
		entry.setResolvePlayAlias(true);
		if (rendition.getBitrateTotal() > 0)
			entry.setPlaylistBitrate(rendition.getBitrateTotal() + "");
		return entry;
	}
}
