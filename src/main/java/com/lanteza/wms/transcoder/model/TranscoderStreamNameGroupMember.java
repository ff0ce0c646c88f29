/*
 * Describes one member of a stream name group, identified by a destination name, and fills its
 * MediaListRendition with bitrate, codec strings and frame size taken from the matching stream
 * destination and transcoding session. checkRediness does the main work. It looks up the
 * destination and session destination by name, and takes each value either from the source
 * (destination codec -1) or from the destination's own settings and encoder. Anything it cannot
 * resolve is recorded as a flag on a readiness object. Once one pass finds nothing missing,
 * isAllReady latches true and later calls return at once. The lock can be swapped through setLock
 * so the member shares its owner's monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Guards name, the rendition reference and isAllReady; a lock installed through setLock only
	 * affects synchronized blocks entered after the swap.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Both media flags default to true; clearing one makes checkRediness skip that media type and
	 * makes its codec getter return -1.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	
	/**
	 * Set true the first time checkRediness finds nothing missing; nothing in this class sets it
	 * back to false.
	 */
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns -1 when audio is off, when either the stream destination or the session destination
	 * for name is absent, or when the destination has no audio settings. A destination codec of -1
	 * is replaced by the session's source audio codec, which may itself be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		int result =-1;

		if (isAudio)
		{
			TranscoderStreamDestination dst = stream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination tsrc = transcoderSession.getSessionDestination(name);
			if (dst != null && tsrc != null)
			{
				TranscoderStreamDestinationAudio dstAud = dst.getAudio();
				if (dstAud != null)
				{
					result = dstAud.getCodec();
					
					if (result == -1)
						result = transcoderSession.getSourceAudioCodec();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same lookup as getAudioCodec but for video: -1 on any missing piece, and a destination codec
	 * of -1 falls back to the session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		int result =-1;

		if (isVideo)
		{
			TranscoderStreamDestination dst = stream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination tsrc = transcoderSession.getSessionDestination(name);
			if (dst != null && tsrc != null)
			{
				TranscoderStreamDestinationVideo dstVid = dst.getVideo();
				if (dstVid != null)
				{
					result = dstVid.getCodec();
					
					if (result == -1)
						result = transcoderSession.getSourceVideoCodec();
				}
			}
		}
		
		return result;
	}

	/**
	 * Only ever sets flags on rediness to true, so one readiness object can gather results from
	 * several members and reports whatever any of them lacks. If the destination or session
	 * destination is not found, nothing is written and the member stays not ready.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		synchronized (lock)
		{
			// A member that was complete once is not examined again, so its rendition keeps the
			// values from that pass.
			if (isAllReady)
				return;
		}
		
		TranscoderStreamDestination dst = stream.getDestination(name);
		TranscoderSession transcoderSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination tsrc = transcoderSession.getSessionDestination(name);
		if (dst != null && tsrc != null)
		{
			// The rendition name is the session destination's stream extension followed directly
			// by its stream name.
			String streamName = tsrc.getDstStreamExt() + "" + tsrc.getDstStreamName();
			mediaListRendition.setName(streamName);
	
			boolean isMissingBitrate = false;
			boolean isMissingAudioCodec = false;
			boolean isMissingVideoCodec = false;
			boolean isMissingSize = false;
	
			// Audio
			if (dst.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio dstAud = dst.getAudio();
				// Missing audio settings count as nothing missing for audio, unlike video below,
				// where missing settings flag bitrate, codec and size.
				if (dstAud == null)
				{
					isMissingBitrate = false;
					isMissingAudioCodec = false;
				}
				else
				{
					int audioCodecId = dstAud.getCodec();
					// Codec -1 takes bitrate and codec from the session's source audio instead of
					// the destination settings.
					if (audioCodecId == -1)
					{
						if (transcoderSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int) transcoderSession.getSourceAudioBitrate());
						else
							isMissingBitrate = true;
						
						int sourceAudioCodec = transcoderSession.getSourceAudioCodec();
						if (sourceAudioCodec != -1)
						{
							// For source codec ids 10 and 2 the codec string needs the session
							// audio's codec info; any other source id builds its string from the
							// id alone and cannot be flagged missing.
							if (sourceAudioCodec == 10)
							{
								MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									isMissingAudioCodec = true;
							}
							else if (sourceAudioCodec == 2)
							{
								MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									isMissingAudioCodec = true;
							}
							else
							{
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(sourceAudioCodec);
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							}
						}
						else
							isMissingAudioCodec = true;
					}
					else if (audioCodecId == 10 || audioCodecId == 9)
					{
						// For destination codec ids 10 and 9 the bitrate comes from the
						// destination settings, where 0 or less counts as unknown.
						int dstBitrate = dstAud.getBitrate();
						if (dstBitrate > 0)
							mediaListRendition.setBitrateAudio(dstBitrate);
						else
							isMissingBitrate = true;
						
						// codec info comes from the encoder of this destination
						MediaCodecInfoAudio codecInfo = null;
						TranscoderSessionAudioEncode audenc = transcoderSession.getSessionAudio().getEncode(name);
						if (audenc != null)
							codecInfo = audenc.getCodecInfo();
						if (codecInfo != null)
							mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
						else
							isMissingAudioCodec = true;
					}
					else
					{
						// Any other explicit codec id uses the destination bitrate and builds the
						// codec string from the id, with no encoder lookup.
						int dstBitrate = dstAud.getBitrate();
						if (dstBitrate > 0)
							mediaListRendition.setBitrateAudio(dstBitrate);
						else
							isMissingBitrate = true;
	
						MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(audioCodecId);
						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
					}
				}
			}
	
			// Video
			if (dst.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo dstVid = dst.getVideo();
				// Without video settings, bitrate, codec and size are all flagged, so such a
				// member cannot become ready while video is on.
				if (dstVid == null)
				{
					isMissingBitrate = true;
					isMissingVideoCodec = true;
					isMissingSize = true;
				}
				else
				{
					int videoCodecId = dstVid.getCodec();
					// With codec -1, only source codec 7 supplies a frame size (from the session
					// video's codec info). Other source ids set the codec string but leave the
					// size neither set nor flagged.
					if (videoCodecId == -1)
					{
						if (transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int) transcoderSession.getSourceVideoBitrate());
						else
							isMissingBitrate = true;
	
						int sourceVideoCodec = transcoderSession.getSourceVideoCodec();
						if (sourceVideoCodec != -1)
						{
							if (sourceVideoCodec == 7)
							{
								MediaCodecInfoVideo codecInfo = transcoderSession.getSessionVideo().getCodecInfo();
								if (codecInfo != null)
								{
									mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
									mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
								}
								else
								{
									isMissingVideoCodec = true;
									isMissingSize = true;
								}
							}
							else
							{
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								codecInfo.setCodecId(sourceVideoCodec);
								mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
							}
						}
						else
						{
							isMissingVideoCodec = true;
							isMissingSize = true;
						}
					}
					else if (videoCodecId == 7 || videoCodecId == 8)
					{
						// Codec ids 7 and 8 take bitrate from the destination, and codec string
						// and display size from this destination's encoder, which may not exist
						// yet.
						int dstBitrate = dstVid.getBitrate();
						if (dstBitrate > 0)
							mediaListRendition.setBitrateVideo(dstBitrate);
						else
							isMissingBitrate = true;
						
						// codec info and size come from the encoder of this destination
						MediaCodecInfoVideo codecInfo = null;
						TranscoderSessionVideoEncode videoenc = transcoderSession.getSessionVideo().getEncode(name);
						if (videoenc != null)
							codecInfo = videoenc.getCodecInfo();
						if (codecInfo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
							mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
						}
						else
						{
							isMissingVideoCodec = true;
							isMissingSize = true;
						}
					}
					else
					{
						int dstBitrate = dstVid.getBitrate();
						if (dstBitrate > 0)
							mediaListRendition.setBitrateVideo(dstBitrate);
						else
							isMissingBitrate = true;
	
						MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
						codecInfo.setCodecId(videoCodecId);
						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
					}
				}
			}

			// Flags are copied only when true, so a complete member never clears a flag another
			// member set on the same object.
			if (isMissingBitrate)
				rediness.bitrateMissing = true;

			if (isMissingAudioCodec)
				rediness.audioCodecIdMissing = true;

			if (isMissingVideoCodec)
				rediness.videoCodecIdMissing = true;

			if (isMissingSize)
				rediness.sizeMissing = true;
			
			synchronized (lock)
			{
				// The ready latch needs all four checks to have passed in this same call.
				if (!isMissingBitrate && !isMissingAudioCodec && !isMissingVideoCodec && !isMissingSize)
					isAllReady = true;
			}
		}
	}
	
	/**
	 * Replaces every occurrence of a fixed marker string in the name with suffix; when the name is
	 * null, a fixed prefix is joined to the null name first.
	 */
	public String getName(String suffix)
	{
		String baseName = getName();
		if(baseName == null)
			baseName = FileChunk.substring(39 * 19, "") + name;
		return(baseName.replace(FileChunk.substring(21 * 5, ""), suffix));
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Returns the rendition object itself, not a copy, so values written by later checkRediness
	 * passes are visible to holders.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized (lock)
		{
			return mediaListRendition;
		}
	}

}
