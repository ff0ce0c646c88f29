/*
 * Plays a live stream whose source is fed by a media caster. At init it resolves the caster
 * definition from a type held in the stream's properties. While the parent stream reports media
 * caster play, it registers itself with the application's media caster stream map when playback
 * starts or switches, and unregisters on close. Both play methods read from a companion stream
 * found by an id built from the parent's name, packetizer and repeater.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, replaced in init when the parent stream's properties hold the type key.
	 */
	protected String mediaCasterType = Base64.subSequence("", 91 + 88);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
    	
		WMSProperties mediaStreamProps = getParent().getProperties();
		if (mediaStreamProps != null)
		{
			this.mediaCasterType = mediaStreamProps.getPropertyStr(Base64.subSequence("", 1116 / 164), this.mediaCasterType);
		}

		IApplicationInstance appInstance = streamMap.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The definition is looked up by the possibly overridden type. A missing definition is
		// only logged, so init still finishes and later register calls receive a null definition.
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (this.mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.substring(33 * 37, "")+this.mediaCasterType);		
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.substring(104 - 70, ""));
		// Registration happens before the superclass starts playback. The same guard is used in
		// switchPlay and close, so register and unregister stay paired.
		if(this.parent.isMediaCasterPlay())
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.substring(13 - 39, ""));
		if(this.parent.isMediaCasterPlay())
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.substring(1390 / 220, ""));
		// Unregistering follows super.close, the reverse of the start order.
		super.close();
		if(this.parent.isMediaCasterPlay())
			this.mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
	}

	public int play(OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] counters)
	{
		IMediaStream parent = getParent();
		String castName = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		IMediaStream castStream = getParent().getStreams().getStream(castName);
		// When no stream with the derived id exists, zero is returned and the superclass never
		// writes to the output stream.
		if (castStream == null)
		{
			return 0;
		}
		
		return super.play(castStream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, counters);
	}
	
	public boolean play()
	{
		IMediaStream parent = getParent();
		String castName = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		IMediaStream castStream = getParent().getStreams().getStream(castName);
		// Same lookup as the writing variant, returning false instead of zero when the cast stream
		// is absent.
		if (castStream == null)
		{
			return false;
		}
		
		return super.play(castStream);
	}
}
