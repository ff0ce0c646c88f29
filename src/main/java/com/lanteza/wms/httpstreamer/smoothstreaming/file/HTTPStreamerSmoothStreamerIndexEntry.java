/*
 * open has an MP4 reader index the file into this entry's video and audio fragment lists, then
 * drops a track flag whose list stayed empty. A fragment request finds the fragment by its exact
 * start time, reads its samples through the reader, builds the writer's input in getFragmentMedia,
 * encrypting the samples when the index holds a PlayReady encryptor, and writeFragment turns that
 * into moof and mdat header bytes followed by the samples. The reader stays open between requests
 * until close.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One file of a VOD index, as a video or an audio track: its fragment list, its media description
 * for the manifest and the fragments themselves (moof boxes and samples) read from the file.
 * Times are in 100ns units; play start and duration in milliseconds.
 */
public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Default for fragmentDuration, which getFragmentDuration reports.
	 */
	public static final int DEFAULT_FRAGMENT_DURATION = 2000;

	/**
	 * Source of the PlayReady encryptors; while null, getFragmentMedia never encrypts.
	 */
	protected HTTPStreamerSmoothStreamerIndexBase streamerIndex = null;
	protected String streamName = null;
	protected String streamExt = null;
	protected boolean video = false;
	protected boolean audio = false;
	protected int index = 0;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected int fragmentDuration = DEFAULT_FRAGMENT_DURATION;
	protected boolean open = false;
	/**
	 * When set, open reads the name the application instance resolves for the stream; a null
	 * result leaves the entry closed.
	 */
	protected boolean resolvePlayAlias = false;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	/**
	 * Fragments in the order they were added; that order gives each fragment its sequence number
	 * and its read-ahead neighbour.
	 */
	protected List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
	/**
	 * Open reader reused by every fragment request; null while the entry is closed.
	 */
	protected MediaReaderH264Smooth mediaReader = null;

	public HTTPStreamerSmoothStreamerIndexEntry()
	{
	}

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, long playStart, long playDuration)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	/**
	 * Opens the file through the MP4 reader and builds the fragment list of the entry's track.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
		this.smoothStreamingMediaMinorVersion = minorVersion;
		// Closing first releases any earlier reader, and the lists are cleared so a second open
		// rebuilds them instead of appending.
		close();
		videoFrags.clear();
		audioFrags.clear();
		try
		{
			String name = streamName;
			// Alias resolution needs the concrete application instance class.
			if (resolvePlayAlias)
				name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
			// Returning here also skips the track flag checks at the end.
			if (name == null)
				return;
			String storageDir = appInstance.getStreamStoragePath();
			MediaReaderH264Smooth reader = new MediaReaderH264Smooth();
			reader.init(appInstance, null, streamExt, storageDir, name);
			reader.open(storageDir, name);
			// Only an opened reader is kept; one that failed to open is closed at once.
			if (reader.isOpen())
			{
				mediaReader = reader;
				reader.indexEntry(this);
				open = true;
			}
			else
				reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexEntry.class).error("HTTPStreamerSmoothStreamerIndexEntry.open[" + streamName + "]: " + e.toString());
		}
		// Runs after success and after a caught failure: a track flag whose fragment list is empty
		// is cleared, so isVideo or isAudio then report false.
		if (video && videoFrags.size() == 0)
			video = false;
		if (audio && audioFrags.size() == 0)
			audio = false;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		open = false;
		if (mediaReader != null)
		{
			mediaReader.close();
			mediaReader = null;
		}
	}

	/**
	 * Type 9 selects the video list here and in getFragmentMedia, 8 the audio list.
	 */
	public RTPPacketFragmentList getVideoFragment(long timecode, boolean waitForData)
	{
		return getFragment(9, videoFrags, timecode);
	}

	public RTPPacketFragmentList getAudioFragment(long timecode, boolean waitForData)
	{
		return getFragment(8, audioFrags, timecode);
	}

	/**
	 * @return the fragment that starts at the timecode (100ns units), or null
	 */
	public static SmoothStreamerIndexBaseFrag findFrag(List<SmoothStreamerIndexBaseFrag> frags, long timecode)
	{
		for (SmoothStreamerIndexBaseFrag frag : frags)
		{
			if (frag.timecode == timecode)
				return frag;
		}
		return null;
	}

	/**
	 * Null when no fragment starts at the time, no reader is open, or it yields no samples.
	 */
	private final RTPPacketFragmentList getFragment(int type, List<SmoothStreamerIndexBaseFrag> frags, long timecode)
	{
		SmoothStreamerIndexBaseFrag frag = findFrag(frags, timecode);
		if (frag == null)
			return null;

		List<SmoothStreamingMediaPacket> packets = readPackets(type, frag);
		if (packets == null || packets.size() == 0)
			return null;

		return writeFragment(getFragmentMedia(type, frag, packets));
	}

	/**
	 * @return the samples of a fragment, read from the file
	 */
	protected List<SmoothStreamingMediaPacket> readPackets(int type, SmoothStreamerIndexBaseFrag frag)
	{
		// The field is read once, so the null check and the read use the same reader.
		MediaReaderH264Smooth reader = mediaReader;
		if (reader == null)
			return null;
		return reader.readFragment(this, type, frag);
	}

	/**
	 * Sets up what the writer needs for one fragment: its samples (encrypted when PlayReady is on),
	 * times, sequence number and the read ahead entry of the next fragment.
	 */
	public SmoothStreamingFragmentWriterMedia getFragmentMedia(int type, SmoothStreamerIndexBaseFrag frag, List<SmoothStreamingMediaPacket> packets)
	{
		List<SmoothStreamerIndexBaseFrag> frags = type == 9 ? videoFrags : audioFrags;
		long trackDuration = type == 9 ? mediaInfoVideo.getVideoTrackDuration() : mediaInfoAudio.getAudioTrackDuration();
		// An end timecode below zero means the fragment runs to the track end: a last fragment at
		// 58,000,000 in a 60,000,000 track gets duration 2,000,000.
		long endTimecode = frag.endTimecode >= 0 ? frag.endTimecode : trackDuration;

		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.packets = packets;
		media.lastTimecode = endTimecode;
		// Timescale 1 and track id 1 are fixed for every fragment.
		media.timescale = 1;
		media.trackId = 1;
		// One-based list position: the third fragment gets 3; a fragment missing from the list
		// would get 0.
		media.sequenceNumber = frags.indexOf(frag) + 1;
		media.startTimecode = frag.timecode;
		media.duration = endTimecode - frag.timecode;

		int next = frags.indexOf(frag) + 1;
		// Only a following fragment gives read-ahead times; the last fragment and one not in the
		// list get none.
		if (next > 0 && next < frags.size())
		{
			SmoothStreamerIndexBaseFrag nextFrag = frags.get(next);
			long nextEnd = nextFrag.endTimecode >= 0 ? nextFrag.endTimecode : trackDuration;
			media.readAheadStartTimes = new long[]{nextFrag.timecode};
			media.readAheadDurations = new long[]{nextEnd - nextFrag.timecode};
		}

		PlayReadyEncryptor encryptor = null;
		if (streamerIndex != null)
			encryptor = type == 9 ? streamerIndex.getPlayReadyEncryptorVideo() : streamerIndex.getPlayReadyEncryptorAudio();
		// Encryption happens only when a streamer index is set and holds an encryptor for this
		// track.
		if (encryptor != null)
		{
			PlayReadySampleData sampleData = new PlayReadySampleData();
			for (SmoothStreamingMediaPacket packet : packets)
			{
				// Each sample is flattened, encrypted and its fragment list replaced by the
				// encrypted one; a null result leaves the sample as it was and adds nothing to the
				// sample data.
				byte[] data = packet.getFragmentList().toByteArray();
				PlayReadyEncryptionResult result = type == 9 ? PlayReadyUtils.encryptVideo(encryptor, data, 0, data.length, 0) : PlayReadyUtils.encryptAudio(encryptor, data, 0, data.length);
				if (result != null)
				{
					packet.setFragmentList(result.getFragments());
					sampleData.add(result);
				}
			}
			// Flushed once after all samples, before the writer reads the sample data.
			sampleData.flush();
			media.playReadySampleData = sampleData;
		}
		return media;
	}

	/**
	 * Writes the moof box and mdat header of a fragment the way the live packetizer does,
	 * followed by the samples.
	 */
	public static RTPPacketFragmentList writeFragment(SmoothStreamingFragmentWriterMedia media)
	{
		// The buffer holds only box headers, sized by getFragmentSize; the writes keep the order
		// moof, mfhd, traf, tfhd, trun, sdtp, optional PlayReady box, uuid, then mdat, with
		// destOff marking the end after each.
		try
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
			int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
			byte[] buffer = new byte[fragmentSize];

			int destOff = 0;
			destOff = SmoothStreamingFragmentWriter.writeStartMOOF(buffer, destOff, context);
			destOff = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, destOff, context, media);
			destOff = SmoothStreamingFragmentWriter.writeStartTRAF(buffer, destOff, context);
			destOff = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, destOff, context, media);
			destOff = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, destOff, context, media);
			destOff = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, destOff, context, media);
			// The PlayReady box is written only when getFragmentMedia attached sample data.
			if (media.playReadySampleData != null)
				destOff = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buffer, destOff, context, media);
			destOff = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, destOff, context, media);
			destOff = SmoothStreamingFragmentWriter.writeStopTRAF(buffer, destOff, context);
			destOff = SmoothStreamingFragmentWriter.writeStopMOOF(buffer, destOff, context);
			destOff = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, destOff, context);
			// The mdat size is given the sample byte count, as the samples follow the header
			// outside this buffer.
			destOff = SmoothStreamingFragmentWriter.writeStopMDAT(buffer, destOff, context, mediaSize);

			RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
			// Only bytes up to destOff are used; the samples' own fragment lists are appended
			// after them.
			fragmentList.addPacketFragment(new RTPPacketFragment(buffer, 0, destOff));
			for (SmoothStreamingMediaPacket packet : media.packets)
				fragmentList.addPacketFragments(packet.getFragmentList());
			// The list carries the fragment's start and duration in 100ns units.
			fragmentList.setStartTime(media.startTimecode);
			fragmentList.setDuration(media.duration);
			return fragmentList;
		}
		catch (Exception e)
		{
			// Any failure, such as a write running past the sized buffer, is logged and returns
			// null.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexEntry.class).error("HTTPStreamerSmoothStreamerIndexEntry.writeFragment: " + e.toString());
		}
		return null;
	}

	public void addVideoFrag(SmoothStreamerIndexBaseFrag frag)
	{
		videoFrags.add(frag);
	}

	public void addAudioFrag(SmoothStreamerIndexBaseFrag frag)
	{
		audioFrags.add(frag);
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}


	public void setStreamerIndex(HTTPStreamerSmoothStreamerIndexBase streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public boolean isVideo()
	{
		return video;
	}

	public void setVideo(boolean video)
	{
		this.video = video;
	}

	public boolean isAudio()
	{
		return audio;
	}

	public void setAudio(boolean audio)
	{
		this.audio = audio;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public int getFragmentDuration()
	{
		return fragmentDuration;
	}


	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
}
