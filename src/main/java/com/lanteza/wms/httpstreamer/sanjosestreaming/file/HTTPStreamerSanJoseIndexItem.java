/*
 * Represents one media file within a San Jose index: it carries descriptive metadata (frame and
 * display size, bitrates, AVC profile and level, MIME type), an ordered list of sub-items that
 * serve as chunk entries, and a media reader. The expected order of calls is open, then indexFile,
 * then getChunk. open resolves the name and picks a reader by extension, keeping it only if it
 * implements the San Jose reader interface. indexFile lets that reader populate this item.
 * getChunk maps a 1-based chunk number onto a sub-item and has the reader fill a new chunk.
 * Without a reader, indexFile does nothing and getChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;

	protected int width = -1;
	protected int height = -1;

	protected int displayWidth = -1;
	protected int displayHeight = -1;
	
	/**
	 * -1 means unknown; getTrimmedDuration falls back to this value when no sub-items exist.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;

	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;

	protected String mimeType = FileChunk.substring(98 - 10, "");
	
	// sub items
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();

	// reader
	protected IMediaReaderSanJose mediaReader = null;
	
	/**
	 * The owning index supplies the app instance, HTTP session, stream and extension that open()
	 * needs.
	 */
	protected HTTPStreamerSanJoseIndex index = null;
	
	/**
	 * When false, open() uses streamName exactly as set.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;	
	protected long playDuration = -1;	
    
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the position of the item just added; for example, the third call returns 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null for positions at or past the end. A negative position still reaches
	 * ArrayList.get and throws IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		IHTTPStreamerSanJoseIndexItem ret = null;
		if (index < items.size())
			ret = (IHTTPStreamerSanJoseIndexItem)items.get(index);
		return ret;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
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

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Takes the span from the first sub-item's start timecode to the last sub-item's stop
	 * timecode. For example, a first start of 2000 and a last stop of 62000 give 60000. With no
	 * sub-items it returns duration, which is -1 if duration was never set.
	 */
	public long getTrimmedDuration()
	{
		long trimmedDuration = 0;
		if(items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			
			trimmedDuration = lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		else
		{
			trimmedDuration = duration;
		}
		return trimmedDuration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * The reader receives this item so it can add sub-items and set metadata; before a successful
	 * open this call does nothing.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if(mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * If the reader's close throws, the exception is only logged and the field keeps the old
	 * reader, because the null assignment is skipped.
	 */
	public void close()
	{
		try
		{
			if(mediaReader != null) mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.substring(357 / 92, "")+e.toString());
		}
	}
	
	/**
	 * Any earlier reader is closed first, so reopening does not leave two readers open.
	 */
	public void open()
	{
		if(mediaReader != null)
			close();
	
		mediaReader = null;
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

	        String query = "";
	        String extensionDelim       = Base64.subSequence("", 39 - -45);

			String streamName = this.streamName;

			// The cast requires the index's app instance to be an ApplicationInstance.
			if(this.resolvePlayAlias) streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if(streamName != null)
			{
				String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, extensionDelim);
				streamName = streamNameAr[0];
				query = streamNameAr[1];
					        
				String markerStr = FileChunk.substring(4 + 91, "");
				boolean markerFound = (streamName.indexOf(markerStr) >=0) ? true : false;
				int queryDelimPos = streamName.indexOf("");
				
				if(markerFound == false)
				{
					if(queryDelimPos >= 0)
					{
						query = streamName.substring(queryDelimPos+1);
						streamName = streamName.substring(0, queryDelimPos);
					}
				}
				
				// The reader type is built from the decoded extension part, not from the remaining
				// query.
				String mediaReaderType = streamNameAr[1] + Base64.subSequence("", 65 - 41);
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,appInstance.getStreams().getVHost().getMediaReaders(),mediaReaderType);
				if(mediaReader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					// The reader is initialised before it is opened; both calls use the same
					// storage path and stripped name.
					mediaReader.init(appInstance, index.getStream(), mediaReaderType, storageDir, streamName);
					mediaReader.open(storageDir, streamName);
					// A reader without the San Jose interface is closed and logged, and
					// mediaReader stays null, so later getChunk calls return null.
					if( mediaReader instanceof IMediaReaderSanJose)
					{
						this.mediaReader = (IMediaReaderSanJose)mediaReader;
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence("", 1203 / 189) + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged only; mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence("", 37 * 53) + e.toString());
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if(mediaReader != null)
			{
				// Chunk numbers are 1-based: chunk 1 uses sub-item 0. Chunk 0 gives -1, which
				// throws inside the try and yields null. Numbers past the last sub-item also yield
				// null.
				int chunkIndex = (int)(chunkNumber - 1);
	
				if(chunkIndex < items.size())
				{
					IHTTPStreamerSanJoseIndexItem indexItem = items.get(chunkIndex);
					
					// If fillChunk throws after this line, the exception is logged and the partly
					// filled chunk is still returned.
					chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
					mediaReader.fillChunk(indexItem, chunk);
					chunk.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence("", 25 * 63) + e.toString());
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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
