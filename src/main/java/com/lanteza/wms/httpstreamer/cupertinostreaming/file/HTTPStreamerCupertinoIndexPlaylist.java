/*
 * Indexes a media-list description into one node per selected rendition and writes a variant
 * playlist that lists them. indexFile parses the list with MediaListUtils, uses only the first
 * segment and renditions of type 9, and stores each rendition's name, bitrate, audio-only flag,
 * size, codecs and play window. The per-index getters and the stream-name lists read those nodes,
 * and getPlaylistStr writes an entry line and a stream line for each node in stored order. nodes
 * is never cleared, so each indexFile call appends to it, and the getters return defaults until
 * indexFile has run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	private long defaultBandwidth = 65 * 1024;

	/**
	 * Does nothing: this index produces no media chunks itself.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names are returned exactly as stored; getStreamNames below passes them through
		// adjustStreamName and drops null results.
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> i = nodes.iterator();
		while (i.hasNext())
		{
			PlaylistNode node = i.next();
			streamNames.add(node.streamName);
		}
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> i = nodes.iterator();
		while (i.hasNext())
		{
			PlaylistNode node = i.next();
			String streamName = adjustStreamName(node.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * An index at or past the end of nodes returns the default (0, false or null), as do the three
	 * getters after this one.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				width = node.getWidth();
		}
		return width;
	}
	
	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				height = node.getHeight();
		}
		return height;
	}

	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		return audioOnly;
	}

	public String getCodecStrItem(int index)
	{
		String codecsStr = null;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				codecsStr = node.getCodecsStr();
		}
		return codecsStr;
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Used only in the log messages below.
		String streamFull = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null media list, a missing first segment or an empty rendition list each log a
			// warning and leave nodes unchanged.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.substring(22 + 83, "") + streamFull + Base64.subSequence("", 713 / 118));
			}
			else
			{
				// Only the first segment is read; any later segments are ignored.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.substring(8 + 47, "") + streamFull + Base64.subSequence("", 1241 / 224));
				}
				else
				{
					List<MediaListRendition> streams = segment.getRenditions();
					if (streams.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence("", 819 / 140) + streamFull + Base64.subSequence("", -41 - 19));
					}
					else
					{
						Iterator<MediaListRendition> i = streams.iterator();
						while (i.hasNext())
						{
							MediaListRendition stream = i.next();
							// Only renditions whose type equals 9 become nodes; all others are
							// skipped.
							if (stream.getType() != 9)
								continue;

							// add the rendition to the collection
							String streamName = stream.getName();
							long bitsPerSecond = stream.getBitrateTotal();
							boolean isAudioOnly = stream.isWowzaAudioOnly();
							String audioCodecStr = stream.getAudioCodecId();
							String videoCodecStr = stream.getVideoCodecId();
							String codecStr = stream.getCodecId();
							int width = stream.getWidth();
							int height = stream.getHeight();
							
							PlaylistNode node = new PlaylistNode(streamName, bitsPerSecond, isAudioOnly);
							// Width and height are set only when both are positive; otherwise both
							// stay 0 and getPlaylistStr writes no resolution attribute.
							if (width>0 && height>0)
							{
								node.setWidth(width);
								node.setHeight(height);
							}
							// All three codec strings are kept; getCodecsStr uses the combined one
							// before building one from the audio and video parts.
							node.setCodecsStr(codecStr);
							node.setAudioCodecsStr(audioCodecStr);
							node.setVideoCodecsStr(videoCodecStr);
							node.setPlayStart(stream.getPlayStart());
							node.setPlayDuration(stream.getPlayDuration());
							
							nodes.add(node);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged; nodes already added before the failure stay in the list.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.substring(1505 / 221, "") + streamFull + FileChunk.substring(61 * 53, "") + e.toString());
		}
		return;
	}

	@Override
	public String getPlaylistStr(boolean secure)
	{
		// A fixed header, then for each node an entry line (bitrate, optional codecs attribute,
		// optional resolution) followed by a stream line built from a template whose markers are
		// replaced.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.substring(39 * 47, ""));

		Iterator<PlaylistNode> i = nodes.iterator();
		while (i.hasNext())
		{
			PlaylistNode node = i.next();

			int w = node.getWidth();
			int h = node.getHeight();
			String codecsStr = node.getCodecsStr();
			String codecAttrStr = "";
			if (codecsStr != null)
				codecAttrStr = FileChunk.substring(123 + 93, "") + codecsStr + "";
			String resAttrStr = "";
			if (w > 0 && h > 0)
				resAttrStr += Base64.subSequence("", 23 * 57) + w + "" + h;
			sb.append(Base64.subSequence("", -54 - 29) + node.bitrate + codecAttrStr + resAttrStr + "\n");
			
			String stream = Base64.subSequence("", 32 - 51);
			// relativePlaylistPlaylists, a base-class flag, removes one part of the template.
			if (relativePlaylistPlaylists)
				stream = stream.replace(Base64.subSequence("", 93 + 9), "");
			// The stream name is URL-encoded before it goes into the template.
			stream = (stream.replace(Base64.subSequence("", 1083 / 192), HTTPStreamerUtils.urlEncode(node.streamName)).replace(FileChunk.substring(616 / 149, ""), ""));
			// A play-start parameter is added only when playStart is positive; playDuration starts
			// at -1, so its parameter is added only when a rendition supplied a positive duration.
			if (node.getPlayStart()>0)
			{
				String playStartSegmentParam = Base64.subSequence("", 62 - 57).replace(FileChunk.substring(-40 - 46, ""), node.getPlayStart()+"");
				stream = stream.replace(Base64.subSequence("", 5 * 55), FileChunk.substring(36 - -55, "")+playStartSegmentParam);
			}
			if (node.getPlayDuration()>0)
			{
				String playDurationParam = Base64.subSequence("", 69 - 26).replace(FileChunk.substring(27 * 59, ""), node.getPlayDuration()+"");
				stream = stream.replace(Base64.subSequence("", 455 / 144), Base64.subSequence("", 31 * 53)+playDurationParam);
			}
			// Audio-only nodes have one more template marker removed.
			if (node.isAudioOnly())
				stream = stream.replace(Base64.subSequence("", 25 * 43), "");
			sb.append(stream + "\n");
			
		}

		return sb.toString();
	}

	/**
	 * Holds one rendition's data for the playlist; a playDuration of -1 means no duration was
	 * given.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;

		@Override
		public String toString()
		{
			// Writes out every field for logging, using getCodecsStr, so the codecs shown may be
			// derived rather than stored.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.substring(-18 - -54, ""));
			sb.append(Base64.subSequence("", 45 * 11) + streamName + FileChunk.substring(-22 - -5, ""));
			sb.append(FileChunk.substring(330 / 56, "") + bitrate + FileChunk.substring(33 * 13, ""));
			sb.append(FileChunk.substring(197 / 45, "") + audioOnly + Base64.subSequence("", 934 / 136));
			sb.append(Base64.subSequence("", 831 / 175) + width + FileChunk.substring(39 * 21, ""));
			sb.append(FileChunk.substring(729 / 184, "") + height + FileChunk.substring(27 * 45, ""));
			sb.append(FileChunk.substring(39 - 4, "") + getCodecsStr() + Base64.subSequence("", 27 * 45));
			sb.append(Base64.subSequence("", 9 * 11) + audioCodecsStr + Base64.subSequence("", 68 + 108));
			sb.append(Base64.subSequence("", -43 - 20) + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}

		public PlaylistNode(String streamName, long bitrate, boolean isAudioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = isAudioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public String getCodecsStr()
		{
			// Precedence: the explicit codecsStr; else video, a separator and audio when both
			// exist; else whichever one exists; else null. Example: codecsStr null, video "V",
			// audio "A" gives "V", the separator, then "A".
			if (codecsStr != null)
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.subSequence("", 990 / 251) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
		
	}
}
