/*
 * Manifest entry recording the audio and video codec configuration in effect at one timecode,
 * always with type 999 and start equal to stop. serialize writes the version, type, index and
 * start, then the video and audio codecs as length-prefixed blobs. That is the order case 999 of
 * DvrManifestEntryFactory reads them back. The text form Base64-encodes each codec blob and leaves
 * an empty field for a missing codec.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{	
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long timecode, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 is the value the factory switches on to rebuild this class. The constructor
		// takes audio before video, while the binary record stores video first.
		super(999, index, timecode, timecode);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream data)
	{
		try
		{
			data.writeByte(1);
			data.writeInt(type);
			data.writeInt(index);
			// stop is not written because it equals start; the factory restores it by passing
			// start as the single timecode.
			data.writeLong(start);
			
			// A zero length marks a missing codec, and the factory then leaves that codec null.
			if (videoCodec == null)
				data.writeInt(0);
			else
			{
				// The buffer is sized from getSerializeSize and filled from offset 0, so the
				// length prefix matches the bytes written.
				int codecSize = videoCodec.getSerializeSize();
				byte[] holderData = new byte[codecSize];
				videoCodec.serialize(holderData, 0);
				data.writeInt(codecSize);
				data.write(holderData);
			}
			
			if (audioCodec == null)
				data.writeInt(0);
			else
			{
				int codecSize = audioCodec.getSerializeSize();
				byte[] holderData = new byte[codecSize];
				audioCodec.serialize(holderData, 0);
				data.writeInt(codecSize);
				data.write(holderData);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, which can leave a partial record in the stream.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(918 / 146, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{		
		String codecsString = String.format(Base64.subSequence("", 5 * 27), FileChunk.substring(-40 - 29, ""), encodeBytes((audioCodec == null) ? null : audioCodec.serialize()), FileChunk.substring(1098 / 238, ""), encodeBytes((videoCodec == null) ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecsString + FileChunk.substring(55 - 26, "");
	}	
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 20 - 23), Base64.subSequence("", 82 + 65), type, index, DebugUtils.formatMilliseconds(start), DebugUtils.formatMilliseconds(stop), videoCodec, audioCodec);
	}
}
