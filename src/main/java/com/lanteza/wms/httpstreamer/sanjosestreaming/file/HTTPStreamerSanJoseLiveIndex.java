/*
 * Builds the index for a live stream, where no file chunks are produced. init attaches a
 * disconnected placeholder stream named after the request and, for playlist content, parses the
 * media list. From the first segment it records one item per video rendition that is not
 * audio-only, keyed by bitrate text and also kept in arrival order. The name and bitrate lists
 * come from that ordered list, and bitrate lookups use the map. Both pass names through
 * adjustStreamName. The playlist, chunk and ABST methods return null, and open, close and
 * indexFile do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal text of each rendition's total bitrate. With duplicate bitrates, the
	 * later item replaces the earlier one here, while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Keeps renditions in playlist order; every list returned by the getters follows this order.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String contextStr, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext,httpSession,contextStr,streamExt,streamName,playStart,playDuration);

		MediaStreamMap streams = appInstance.getStreams();

		// Gives getStream a non-null stream object even though no live source is connected here.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);

		// For any other content type, no items are recorded and every list getter returns an empty
		// list.
		int contentIOType = appInstance.getMediaReaderContentType(streamExt);
		// content type 2: playlist
		if (contentIOType == 2)
		{
			indexPlaylist();
		}
	}
	
	/**
	 * Only the first segment's renditions are used. A missing media list, a missing first segment
	 * or an empty rendition list each log a warning and leave the index empty. Exceptions are
	 * logged with the application and stream names.
	 */
	public void indexPlaylist()
	{
		String appInstName = appInstance.getApplication().getName() + "" + appInstance.getName();
		String streamNameLog = appInstName + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.subSequence("", 412 / 109)+streamNameLog+Base64.subSequence("", 801 / 249));
			}
			else
			{
				MediaListSegment sampleSegment = mediaList.getFirstSegment();
				if (sampleSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.subSequence("", -48 - 32)+streamNameLog+FileChunk.substring(-20 - -8, ""));
				}
				else
				{
					List<MediaListRendition> renditions = sampleSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.subSequence("", 19 - 31)+streamNameLog+FileChunk.substring(50 - 31, ""));
					}
					else
					{
						for(MediaListRendition rendition : renditions)
						{
							// rendition type 9: video
							if(rendition.getType() == 9 && rendition.isWowzaAudioOnly()==false)
							{
								String streamName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();
								
								HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
								item.setStreamName(streamName);
								item.setBitrate(bitrate);
	
								// The map and the list are updated together under the map's lock
								// so they stay matched.
								synchronized (items)
								{							
									// For example, a rendition with a total of 800000 is stored
									// under the key "800000".
									items.put(bitrate+"", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence("", 121 - 22)+streamNameLog+FileChunk.substring(800 / 159, "")+e.toString());
		}
	}

	/**
	 * Names are returned exactly as recorded, one for each item.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			list.add(item.getStreamName());
		}
		return list;
	}
	
	/**
	 * Items whose adjusted name is null are dropped, so this list can be shorter than getBitrates
	 * and its positions may not line up with it.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String streamName = item.getStreamName();
			streamName = adjustStreamName(streamName);
			if (streamName != null)
			{
				list.add(streamName);
			}
		}
		return list;
	}

	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}

	/**
	 * Matches only the exact key text: "800000" is found, but "800k" is not. Returns null when no
	 * item matches or when alias resolution gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
		{
			streamName = item.getStreamName();
			streamName = adjustStreamName(streamName);
		}
		return streamName;
	}

	/**
	 * A live index has no file to scan, so this and the methods below do nothing or return null.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{
	}
	
	public void open()
	{
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int variant, long chunkNumber)
	{
		return null;
	}

	public byte[] getABSTData(String queryString)
	{
		return null;
	}

}
