/*
 * Indexes one on-demand media file for segmented HTTP delivery and fills its chunks. init creates
 * a disconnected placeholder stream and reads the key URL prefix, key path and encryption flag
 * from the server and then the application properties. open gets a media reader for the stream
 * extension, and keeps it only if it implements IMediaReaderCupertino. indexFile has that reader
 * build the item list, chooses the file's encryption info and attaches it to each item. fillChunk
 * later passes each item to the reader with the ID3 header/footer pair for the requested mode,
 * then encrypts the chunk if the item has encryption info; close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the reader implements IMediaReaderCupertino; while null,
	 * indexFile and fillChunk skip all reader work.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encKeyUrlPrefix = null;
	private String encKeyPath = null;
	/**
	 * Four ID3 frame sets: a header/footer pair for normal output and a pair for audio-only
	 * output; fillChunk hands one pair to the reader and getID3Bitrate measures the same pair.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, keys come from the module callbacks rather than from the internal key path that
	 * uses encKeyUrlPrefix.
	 */
	private boolean encryptionEnabled = false;
	private String sessionId = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);

		// Pick the header/footer pair that matches audioOnly so the reader writes into the set
		// that getID3Bitrate will measure.
		ID3Frames id3FramesHeaderLocal = null;
		ID3Frames id3FramesFooterLocal = null;
		if (audioOnly)
		{
			id3FramesHeaderLocal = this.id3FramesHeaderAudio;
			id3FramesFooterLocal = this.id3FramesFooterAudio;
		}
		else
		{
			id3FramesHeaderLocal = this.id3FramesHeader;
			id3FramesFooterLocal = this.id3FramesFooter;
		}
		
		// With no reader the chunk is left unfilled, but it still goes through the encryption step
		// below if the item carries encInfo.
		if (this.mediaReader != null)
		{
			this.mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext, this, item, chunk, audioOnly, id3FramesHeaderLocal, id3FramesFooterLocal);
		}

		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			// The callback runs with stage value 3 and the chunk index before encryptChunk, so it
			// sees this chunk's encInfo first.
			if (this.encryptionEnabled)
			{
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) this.httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			}
			// Runs whenever the item has encInfo, even with encryptionEnabled false, so chunks
			// that use an internally generated key are encrypted too.
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext httpCtx, IHTTPStreamerSession httpSession, String cupertinoSessionId, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The base init runs first; the lines below use appInstance and the base fields only after
		// it.
		super.init(httpCtx, httpSession, cupertinoSessionId, streamExt, streamName, playStart, playDuration);
		MediaStreamMap streams = appInstance.getStreams();
		// The placeholder stream is registered with the application's stream map; open later
		// reaches the app instance and vhost through its getStreams().
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		this.sessionId = cupertinoSessionId;

		WMSProperties serverProperties = httpCtx.getProperties();
		WMSProperties properties = appInstance.getProperties();
		// Each setting is read twice: the server value, defaulting to the field's current value,
		// and then the application value, which overrides it when present.
		this.encKeyUrlPrefix = serverProperties.getPropertyStr(Base64.subSequence("", 47 * 19), encKeyUrlPrefix);
		this.encKeyUrlPrefix = properties.getPropertyStr(Base64.subSequence("", 45 * 47), encKeyUrlPrefix);
		this.encKeyPath = serverProperties.getPropertyStr(FileChunk.substring(21 * 29, ""), encKeyPath);
		this.encKeyPath = properties.getPropertyStr(FileChunk.substring(14 - -7, ""), encKeyPath);
		this.encryptionEnabled = serverProperties.getPropertyBoolean(Base64.subSequence("", 27 - -5), encryptionEnabled);
		this.encryptionEnabled = properties.getPropertyBoolean(Base64.subSequence("", 43 + 53), encryptionEnabled);
	}

	/**
	 * indexFile picks the file-level encInfo in one of three ways: the module callback when
	 * encryptionEnabled is set, a generated key when encKeyUrlPrefix is set, or a per-stream
	 * lookup otherwise. It then assigns encInfo to each item.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// The reader must fill items here, before the loop below walks them.
		if (this.mediaReader != null)
			this.mediaReader.indexFile(this);

		String streamFull = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		if (this.encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// Stage value 1 with chunk index -1 asks for whole-file info; the result replaces
			// this.encInfo only if isValid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, -1, 1);
			if (encInfo.isValid())
				this.encInfo = encInfo;
		}
		else if (encKeyUrlPrefix != null)
		{
			// A null key leaves this.encInfo as it was, so no internal key URL is built.
			byte encKey[] = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// A null session only skips the creation callback; the key is still used.
				if (httpStreamerSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino) httpStreamerSession, encKey);

				String encUrl = encKeyUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";

				// The key URL is the prefix plus the application name, the instance name and the
				// URL-encoded session id, so each session gets its own key URL.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(sessionId) + Base64.subSequence("", 121 + 58);

				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, streamName);

		if (this.encInfo != null)
		{
			// Only the part of the key from position 28 onward goes into the log.
			if (this.encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(1088 / 187, "") + streamFull + Base64.subSequence("", 46 - 16) + this.encInfo.getEncKey().substring(28));
			if (this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(35 - -17, "") + streamFull + FileChunk.substring(26 + 104, "") + this.encInfo.getEncUrl());
		}

		// The counter is incremented before each callback, so items are numbered 1, 2, 3… in
		// iteration order.
		long index = 0;
		// Values carry forward: each item gets the last valid info seen. For example, if the
		// callback gives valid info for items 1 and 3 but not for item 2, item 2 reuses item 1's
		// info.
		CupertinoEncInfo lastEncInfo = this.encInfo;
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();
		while(iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iterator.next();

			if (this.encryptionEnabled)
			{
				CupertinoEncInfo encInfo = null;
				// Each callback gets either a new object or a clone of the file-level info, so
				// changes made for one item are not written into this.encInfo.
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
				index++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, index, 2);
				if (encInfo.isValid())
				{
					// An equal result keeps the existing instance, so consecutive items with
					// matching info share one object.
					if (!encInfo.equals(lastEncInfo))
						lastEncInfo = encInfo;
				}
			}

			// With encryption disabled, every item gets this.encInfo, which may be null; fillChunk
			// then skips encryption for those items.
			item.setEncInfo(lastEncInfo);
		}
	}

	@Override
	public void close()
	{
		// Reader errors during close are logged and not rethrown.
		super.close();

		try
		{
			if (this.mediaReader != null)
				this.mediaReader.close();
			this.mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence("", 317 / 88) + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		// Any earlier reader is released before a new one is created.
		if (this.mediaReader != null)
			close();

		this.mediaReader = null;

		try
		{
			// The reader type is the stream extension plus a fixed suffix; the factory looks it up
			// among the vhost's registered media readers.
			String readerType = streamExt + FileChunk.substring(85 + 23, "");
			IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), readerType);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String streamPath = appInstance.getStreamStoragePath();
				// The reader is initialised and then opened, both with the application's stream
				// storage path and the stream name.
				mediaReader.init(appInstance, this.stream, readerType, streamPath, streamName);
				mediaReader.open(streamPath, streamName);
				// A reader that cannot fill chunks is closed at once and an error is logged;
				// mediaReader stays null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					this.mediaReader = (IMediaReaderCupertino) mediaReader;
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence("", 66 + 23) + streamExt + "" + streamName);
				}
			}
		}
		catch(Exception e)
		{
			// On any failure mediaReader stays null, so indexFile and fillChunk skip the reader.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.substring(1440 / 234, "") + e.toString());
		}
	}

	/**
	 * Turns the ID3 bytes added to each chunk into bits per second, treating chunkDurationTarget
	 * as milliseconds. Example: a 200-byte header and 50-byte footer with a 10000 ms target give
	 * 200*8*1000/10000 = 160 and 50*8000/10000 = 40, so 200. Each term is truncated on its own,
	 * and the multiplication is done in long so the product does not overflow int. A target of
	 * zero or less returns 0, which avoids dividing by zero.
	 */
	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		int id3Bitrate = 0;

		ID3Frames id3FramesHeaderLocal = null;
		ID3Frames id3FramesFooterLocal = null;
		if (audioOnly)
		{
			id3FramesHeaderLocal = this.id3FramesHeaderAudio;
			id3FramesFooterLocal = this.id3FramesFooterAudio;
		}
		else
		{
			id3FramesHeaderLocal = this.id3FramesHeader;
			id3FramesFooterLocal = this.id3FramesFooter;
		}

		if (chunkDurationTarget > 0)
		{
			id3Bitrate += (int) (id3FramesHeaderLocal.getSize() * 8l * 1000l / ((long) this.chunkDurationTarget));
			id3Bitrate += (int) (id3FramesFooterLocal.getSize() * 8l * 1000l / ((long) this.chunkDurationTarget));
		}
		return id3Bitrate;
	}

	public IMediaReaderCupertino getMediaReader()
	{
		return this.mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return this.id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return this.id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return this.id3FramesFooterAudio;
	}
}
