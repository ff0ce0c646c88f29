/*
 * Builds and serves the index for one HTTP stream request. init creates a disconnected stream and
 * then one or more HTTPStreamerSanJoseIndexItem entries: one entry per qualifying rendition of a
 * parsed media list, or a single entry for the stream itself. indexFile, open and close pass each
 * call on to every entry and log a failing entry without stopping the others. getABSTData turns an
 * entry's indexed chunk timecodes into a bootstrap box, getPlaylistStr builds a text listing of
 * all entries with that bootstrap data, and getChunk picks an entry by bitrate and asks it for a
 * chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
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
import java.util.zip.CRC32;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of a rendition's total bitrate and filled only by indexPlaylist,
	 * so it stays empty for a single-stream index. If two renditions share a bitrate, the later
	 * put replaces the earlier one here, while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every entry in creation order; the results of getStreamNames and getBitrates and the blocks
	 * in the playlist text follow this order. Adds are made under the items lock, but the loops
	 * that read this list take no lock.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext appinst,IHTTPStreamerSession httpsess,String contextStr,String streamExt,String streamName,long start,long duration)
	{
		super.init(appinst, httpsess,contextStr,streamExt,streamName,start, duration);

		// Creates a disconnected stream attached to the application's stream map with empty
		// properties, then names it from streamName and streamExt.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
    	stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		
		// content type 2: playlist, each rendition is indexed separately
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// Content that is not a playlist becomes a single entry named by the extension joined
			// to the stream name. It gets no bitrate and is never put in items, so key lookups on
			// it depend on the single-entry rule in getABSTData and getChunk.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamExt+""+streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			
			synchronized(items)
			{
				order.add(item);
			}
		}
	}
	
	/**
	 * Returns each entry's name exactly as stored, one per entry, including names that
	 * adjustStreamName would reject.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Walks the entries like getStreamNamesRaw but passes each name through adjustStreamName and
	 * drops the ones it maps to null, so the list can be shorter than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}
	
	/**
	 * Returns one value per entry in order; for the single non-playlist entry this is whatever
	 * getBitrate returns on an item whose bitrate was never set.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : order)
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}
	
	/**
	 * The key must be a bitrate string in the same form as indexPlaylist stores, e.g. "800000".
	 * Returns null for an unknown key or a rejected name, and always returns null for a
	 * single-stream index because items is empty there.
	 */
	public String bitrateStrToStreamName(String key)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = items.get(key);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
		
	/**
	 * Parses the media list and adds one entry per rendition of its first segment that passes the
	 * type filter. A null list, a missing first segment or an empty rendition list logs a warning
	 * and adds nothing. An exception is logged and ends indexing at that point, keeping any
	 * entries already added.
	 */
	public void indexPlaylist()
	{
		// Used only to identify the stream in log messages.
		String alias = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try 
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (medialist == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.subSequence("", -48 - 12)+alias+Base64.subSequence("", 58 - -52));
				return;
			}
			
			MediaListSegment segment = medialist.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.substring(61 - 56, "")+alias+Base64.subSequence("", 27 * 5));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.substring(527 / 159, "")+alias+FileChunk.substring(57 * 35, ""));
				return;
			}
			
			for (MediaListRendition rendition : renditions)
			{
				// rendition type 9, audio-only renditions are skipped
				if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
				{
					String renditionName = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					
					HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
					item.setStreamName(renditionName);
					item.setBitrate(bitrate);
					// Only playlist renditions are marked to resolve the play alias; the
					// single-stream entry in init is not.
					item.setResolvePlayAlias(true);
					
					// Every rendition gets the same start and duration as the index as a whole.
					item.setPlayStart(getPlayStart());
					item.setPlayDuration(getPlayDuration());
					
					synchronized(items)
					{
						// The key is the plain decimal string of the bitrate, e.g. 1500000 becomes
						// "1500000", which is the form getChunk builds from its int argument.
						items.put(bitrate+"", item);
						order.add(item);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence("", 37 - -13)+alias+FileChunk.substring(-17 - -53, "")+e.toString());
		}
	}
	
	/**
	 * Indexes each entry in turn; an exception from one entry is logged with the context-prefixed
	 * name and the loop moves on to the next entry.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			// This name is built only for the log line in the catch block.
			String streamName = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence("", 25 * 51)+streamName+Base64.subSequence("", 9 * 37)+e.toString());
			}
		}
	}

	/**
	 * Closes every entry with the same per-entry logging and continue-on-failure rule as
	 * indexFile.
	 */
	public void close()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.substring(45 - 29, "")+streamName+Base64.subSequence("", 110 + 86)+e.toString());
			}
		}
	}
	
	/**
	 * Opens every entry with the same per-entry logging and continue-on-failure rule as indexFile.
	 */
	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence("", 5 * 33)+streamName+Base64.subSequence("", 51 * 9)+e.toString());
			}
		}
	}
	
	/**
	 * With exactly one entry the argument is ignored and that entry is used; with several entries
	 * streamName is looked up as a bitrate key in items. No entries, a null name with several
	 * entries, or an unknown key all give null.
	 */
	public byte[] getABSTData(String streamName)
	{
		init();
		
		byte[] data = null;
		HTTPStreamerSanJoseIndexItem item = null;
		if(order.size() == 1)
			item = order.get(0);
		else if (streamName != null && order.size() > 1)
			item = items.get(streamName);
		if (item != null)
			data = getABSTData(item);
		return data;
	}

	/**
	 * Sizes a buffer from the field layout, writes the outer box, then one segment run table and
	 * one fragment run table as nested boxes, and fills each box's size placeholder once its end
	 * is known. Returns null when the entry has no indexed chunks or any step throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		
		byte[] data = null;
		if (item != null)
		{
	    	SanJoseRandomAccessBuffer ra = null;
			try
			{
				// The chunk count serves as the fragment count, and chunkIndex-1 addresses the
				// last fragment.
				int chunkIndex = item.getIndexCount();
				
				if (chunkIndex > 0)
				{
					String presentationId = "";
					String projectData = "";
					String movieIdentifier = "";
					String xmlData = "";
	
					// for each quality level
					int qualityCount = 1;
					
					// for each chunk
					int fragCount = chunkIndex;
		
					// The size is summed before writing, with all four strings empty. Each segment
					// run entry takes 8 bytes (qualityCount << 3) and each fragment entry takes 16
					// bytes (4 index + 8 timecode + 4 duration, so fragCount << 4); for example,
					// 10 fragments add 160 bytes.
					int filesize = 0;
					filesize += 4; // size of box
					filesize += 4; // name
					filesize += 4; // version, flags
					filesize += 4; // bootstrap info version
					filesize += 1; // profile, live, update, reserved
					filesize += 4; // timescale
					filesize += 8; // current media time
					filesize += 8; // smpte time code offset
					
					filesize += SanJoseUtilities.getABSTStringLength(presentationId);
					filesize += 1; // count
					filesize += 1; // qualities
					filesize += 1; // drm
					filesize += SanJoseUtilities.getABSTStringLength(projectData) + SanJoseUtilities.getABSTStringLength(movieIdentifier) + SanJoseUtilities.getABSTStringLength(xmlData);

					filesize += 1; // one segment run table
					
					filesize += 4; // size of box
					filesize += 4; // name
					filesize += 4; // version, flags
					filesize += 1; // quality entry count
					filesize += SanJoseUtilities.getABSTStringLength(projectData);
					filesize += 4; // segment run entry count
					filesize += (qualityCount << 3);

					filesize += 1; // one fragment run table
					
					filesize += 4; // size of box
					filesize += 4; // name
					filesize += 4; // version, flags
					filesize += 4; // timescale
					filesize += 1; // quality entry count
					filesize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					filesize += 4; // fragment run entry count
					filesize += (fragCount << 4);
						
					// buffer for the bootstrap (abst) box
					ra = new SanJoseRandomAccessBuffer(filesize);
					
					byte tmpbuf[] = new byte[4];
					byte ttbuf[] = new byte[8];
					
					// The start of the outer box is kept so its size placeholder can be filled at
					// the end.
					long boxBytePos = ra.getFilePointer();
					ra.write(tmpbuf); // box size placeholder
					ra.write(FileChunk.substring(31 * 35, "").getBytes());
					// One version byte of 1 followed by three zero flag bytes; the nested boxes
					// repeat this pattern.
					BufferUtils.longToByteArray(1, tmpbuf, 0, 1);
					ra.write(tmpbuf,0,1);
					BufferUtils.longToByteArray(0, tmpbuf, 0, 3);
					ra.write(tmpbuf,0,3);
					BufferUtils.intToByteArray(1, tmpbuf, 0, 4);
					ra.write(tmpbuf);	
					BufferUtils.intToByteArray(0, tmpbuf, 0, 1); // profile, live and update flags all clear
					ra.write(tmpbuf,0,1);
		
					// A timescale of 1000, matching the units in which fragment timecodes and
					// durations are written below and in which getPlaylistStr divides the
					// duration.
					BufferUtils.longToByteArray(1000, ttbuf, 0, 4);
					ra.write(ttbuf,0,4);
					long timecode = item.getIndexItem(chunkIndex-1).getStopTimecode();
					BufferUtils.longToByteArray(timecode, ttbuf, 0, 8);
					ra.write(ttbuf); // current media time: stop time of the last fragment
					BufferUtils.longToByteArray(0, ttbuf, 0, 8);
					ra.write(ttbuf); // smpte time code offset
					
					// Each string field is written as its bytes followed by a zero terminator.
					ra.write(presentationId.getBytes());
					ra.write(0);
					
					// These three single bytes fill the three one-byte fields counted as count,
					// qualities and drm in filesize.
					ra.write(1);
					ra.write(0);
					ra.write(1);
					
					ra.write(projectData.getBytes());
					ra.write(0);
					ra.write(movieIdentifier.getBytes());
					ra.write(0);
					ra.write(xmlData.getBytes());
					ra.write(0);
					
					// segment run table count
					ra.write(1);
					
					// The segment run table starts here, and its start is kept so its size can be
					// filled afterwards.
					long boxBytePos2 = ra.getFilePointer();
					ra.write(tmpbuf); // box size placeholder
					ra.write(Base64.subSequence("", 51 * 7).getBytes());
					BufferUtils.longToByteArray(1, tmpbuf, 0, 1);
					ra.write(tmpbuf,0,1);
					BufferUtils.longToByteArray(0, tmpbuf, 0, 3);
					ra.write(tmpbuf,0,3);
					// One quality entry, holding the empty projectData string.
					ra.write(1);
					ra.write(projectData.getBytes());
					ra.write(0);
					BufferUtils.longToByteArray(qualityCount, tmpbuf, 0, 4);
					ra.write(tmpbuf);
					
					int qualitySegmentCount = 1;
					// Writes one run per quality: first segment number from 1, and fragCount
					// fragments per segment. With qualityCount 1 this is the single pair (1,
					// fragCount).
					for(int qq = 0; qq < qualityCount; qq++)
					{
						// references to each quality above [1,2,3, ...]
						BufferUtils.longToByteArray(qualitySegmentCount, tmpbuf, 0, 4);
						qualitySegmentCount++;
						ra.write(tmpbuf);
		
						BufferUtils.longToByteArray(fragCount, tmpbuf, 0, 4);
						ra.write(tmpbuf);
					}
	
					// Fills the segment table's size placeholder before the next box reuses
					// boxBytePos2.
					ra.writeAtomSize(boxBytePos2);
	
					ra.write(1);
					
					// The fragment run table reuses boxBytePos2 for its own size placeholder.
					boxBytePos2 = ra.getFilePointer();
					ra.write(tmpbuf); // box size placeholder
					ra.write(FileChunk.substring(459 / 79, "").getBytes());
					BufferUtils.longToByteArray(1, tmpbuf, 0, 1);
					ra.write(tmpbuf,0,1);
					BufferUtils.longToByteArray(0, tmpbuf, 0, 3);
					ra.write(tmpbuf,0,3);
		
					BufferUtils.longToByteArray(1000, tmpbuf, 0, 4);
					ra.write(tmpbuf);
					ra.write(1);
					ra.write(movieIdentifier.getBytes());
					ra.write(0);
					
					BufferUtils.longToByteArray(fragCount, tmpbuf, 0, 4);
					ra.write(tmpbuf);
					
					// Example: a first chunk spanning 0 to 4000 is written as fragment 1, timecode
					// 0, duration 4000.
					for (int i = 0; i < fragCount; i++)
					{
						// we number them starting from one
						int fragIndex = i + 1;
						
			        	IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
		
			        	long fragmentTimecode = indexItem.getStartTimecode();
			        	long fragmentDuration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
						
						BufferUtils.longToByteArray(fragIndex, tmpbuf, 0, 4);
						ra.write(tmpbuf);
		
						BufferUtils.longToByteArray(fragmentTimecode, ttbuf, 0, 8);
						ra.write(ttbuf);
						
						BufferUtils.longToByteArray(fragmentDuration, tmpbuf, 0, 4);
						ra.write(tmpbuf);
					}
					
					ra.writeAtomSize(boxBytePos2);
	
					// The outer box is sized last, after both nested boxes, so its size covers
					// them.
					ra.writeAtomSize(boxBytePos);
					
					ra.close();
					data = ra.toArray();
					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(576 / 98, "")+e.toString());
				e.printStackTrace();
			}
		}

		return data;
	}
	
	/**
	 * Makes two passes over the entries. The first finds the largest resolution, a duration and a
	 * mime type; the second writes one block per entry with its bootstrap data, bitrate and URL.
	 * An exception is logged and the text built so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();
		
		int maxWidth = -1;
		int maxHeight = -1;
		long maxDuration = -1;
		String mimeType = null;
		
        StringBuffer sb = new StringBuffer(); 
		
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			if (height > 0 && width > 0)
			{
				// A new maximum is taken only when both sides are larger: 1280x720 followed by
				// 1920x1080 updates it, but 1920x600 after 1280x720 does not.
				if (width > maxWidth && height > maxHeight)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}
			
			// Taken from the first entry that gives a non-negative trimmed duration; later entries
			// are not compared.
			if (maxDuration < 0)
				maxDuration = item.getTrimmedDuration();
			
			// The first non-null mime type in order wins.
			if (mimeType == null)
				mimeType = item.getMimeType();
		}
		
        try 
        {
        	sb.append(Base64.subSequence("", 55 * 11));
        	sb.append(FileChunk.substring(55 * 55, ""));
        	if (streamName != null)
        	{
        		sb.append(Base64.subSequence("", 35 * 3)+xmlCleanStr(streamName)+Base64.subSequence("", 31 * 47)+"\n");
        	}
        	if (maxWidth > 0 && maxHeight > 0)
        	{
	        	sb.append(FileChunk.substring(70 + 55, "")+maxWidth+FileChunk.substring(759 / 235, "")+"\n");
	        	sb.append(FileChunk.substring(9 + 41, "")+maxHeight+Base64.subSequence("", 61 - 30)+"\n");
        	}
        	if (maxDuration > 0)
        	{
        		// The millisecond duration is shown in seconds, e.g. 95500 becomes 95.5.
        		sb.append(FileChunk.substring(-34 - 28, "")+(maxDuration/1000.0)+FileChunk.substring(3 + 42, "")+"\n");
        	}
        	if (mimeType != null)
        		sb.append(FileChunk.substring(37 * 13, "")+mimeType+FileChunk.substring(31 + 121, "")+"\n");
        	
	    	sb.append(Base64.subSequence("", 125 + 66));

        	sb.append(Base64.subSequence("", 3 * 35));
			
        	// mediaIdMap numbers the entry blocks from 1, cacheId numbers the distinct bootstrap
        	// blocks from 1, and abstCache makes entries with identical bootstrap bytes share one
        	// block.
        	int mediaIdMap = 1;
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int cacheId = 1;
			
	        for(HTTPStreamerSanJoseIndexItem item : order)
	        {
	        	// Falls back from the configured bitrate to the calculated one, then to 125000.
	        	// kbps is bitrate/1024 rounded down with a floor of 1, e.g. 800000 gives 781 and
	        	// 125000 gives 122.
	        	long bitrate = 125000;
            	if (item.getBitrate() > 0)
            	{
            		bitrate = item.getBitrate();
            	}
            	else
            	{
            		if (item.getCalculatedBitrate() > 0)
            			bitrate = item.getCalculatedBitrate();
            	}
            	
	           	long kbps = bitrate / 1024L;
            	if (kbps <= 0)
            		kbps = 1;
            	
	        	String bitrateStr = bitrate+"";
	        	String kbpsStr = kbps+"";
	        	
	        	byte[] abstData = getABSTData(item);
	        	
	        	// An entry without bootstrap data keeps id 0 and writes no bootstrap block.
	        	int currentCacheId = 0;
	        	
	        	String prefix = Base64.subSequence("", 23 - 4);
	        	if (abstData != null)
	        	{	   
	        		// With several entries, the CRC32 of the bootstrap bytes keys the cache, so
	        		// only the first entry with a given checksum writes a block and later ones
	        		// reuse its id.
	        		if (order.size() > 1)
	        		{
		        		CRC32 crc = new CRC32();
		        		crc.update(abstData, 0, abstData.length);
		        		long crc32 = crc.getValue();
		        		
		        		ABSTCacheItem cacheItem = abstCache.get(prefix+crc32);
		        		if (cacheItem == null)
		        		{
		        			cacheItem = new ABSTCacheItem(cacheId, Base64.encodeBytes(abstData, 8));
		        			cacheId++;
		        			abstCache.put(prefix+crc32, cacheItem);
		        			sb.append(FileChunk.substring(59 - 17, "")+prefix+FileChunk.substring(41 * 61, "")+cacheItem.sequenceNumber+FileChunk.substring(47 * 35, "")+cacheItem.content+FileChunk.substring(-47 - -44, "")+"\n");
		        		}
		        		currentCacheId = cacheItem.sequenceNumber;
	        		}
	        		else
	        		{
	        			// With a single entry the block is always written with id 1, without any
	        			// checksum.
	        			currentCacheId = 1;
	        			sb.append(Base64.subSequence("", 34 + 93)+prefix+Base64.subSequence("", 96 - 27)+currentCacheId+Base64.subSequence("", 17 - 10)+Base64.encodeBytes(abstData, 8)+FileChunk.substring(1 - -56, "")+"\n");
	        		}
	        	}
	        	
	        	String resolutionStr = "";
	        	int width = item.getWidth();
	        	int heigth = item.getHeight();
	        	if (width > 0 && heigth > 0)
	        		resolutionStr = Base64.subSequence("", 59 * 33)+width+FileChunk.substring(27 * 5, "")+heigth+FileChunk.substring(13 * 35, "");
	        	
        		// The URL comes from a template. The start and duration placeholders are replaced
        		// by their values when positive and removed otherwise, and the bitrate placeholder
        		// is then replaced by the full bitrate, not kbps.
        		String urlStr = FileChunk.substring(15 - 2, "");
	        	if (playStart > 0)
	        	{
	        		urlStr = urlStr.replace(FileChunk.substring(485 / 70, ""), Base64.subSequence("", 3 * 11) + playStart);
	        	}
	        	else
	        	{
	        		urlStr = urlStr.replace(FileChunk.substring(7 * 9, ""), "");
	        	}
	        	if (playDuration > 0)
	        	{
	        		urlStr = urlStr.replace(FileChunk.substring(-5 - -37, ""), FileChunk.substring(164 / 52, "") + playDuration);
	        	}
	        	else
	        	{
	        		urlStr = urlStr.replace(Base64.subSequence("", 26 + 101), "");
	        	}
	        	urlStr = urlStr.replace(FileChunk.substring(9 + 42, ""), bitrateStr);
	        	
		    	// One line per entry ties its sequence number to its bootstrap id, resolution,
		    	// kbps and URL.
		    	sb.append(FileChunk.substring(574 / 99, "")+ mediaIdMap +Base64.subSequence("", 55 - -11)+currentCacheId+Base64.subSequence("", 1616 / 246) + resolutionStr + FileChunk.substring(61 * 61, "")+kbpsStr+Base64.subSequence("", 63 * 39) + urlStr + FileChunk.substring(44 - -62, "")+"\n");
		    	
				// Metadata is written only when the entry has some.
				String metaStr = item.getMetaData();
				if (metaStr != null)
					sb.append(Base64.subSequence("", -10 - 6)+metaStr+Base64.subSequence("", 27 * 49)+"\n");
		    	sb.append(FileChunk.substring(698 / 146, ""));
		    	mediaIdMap++;
	        }
	    	sb.append(Base64.subSequence("", 742 / 188));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.substring(19 * 33, "")+e.toString());
        }
		
		return sb.toString();
	}
	
	/**
	 * A bitrate of 0 or less gives no key. A single entry is used whatever the bitrate; with
	 * several entries the bitrate's decimal string must match an items key exactly, e.g. 800000
	 * finds an entry stored with bitrate 800000 but 800 does not. No entries or no match gives
	 * null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkTimecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String bitrateKey = bitrate > 0 ? bitrate+"" : null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		if(order.size() == 1)
			item = order.get(0);
		else if (bitrateKey != null && order.size() > 1)
			item = items.get(bitrateKey);
		if (item != null)
			chunk = item.getChunk(chunkTimecode);	
		
		return chunk;
	}
}
