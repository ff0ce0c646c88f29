/*
 * Keeps one QTMediaCursor and one at-end flag per track. Moves and position changes update a
 * cursor and its flag, then re-pick current, and every current-sample getter reads through
 * current. Stepping forward advances only the current track. Stepping back moves the track whose
 * previous sample is latest. Positions are saved and restored as per-track sample indexes with
 * their flags.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of the video, audio and data track of an MP4 file in time order: the
 * current sample is the one with the earliest decode time among the tracks not at their end
 * (data before video before audio at equal times). Types: 9 video, 8 audio, 18 data.
 */
public class H264Cursor
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;

	/**
	 * Also true for an absent track, so checking the flag alone keeps a null cursor out of
	 * chooseCurrent.
	 */
	private boolean videoAtEnd = true;
	private boolean audioAtEnd = true;
	private boolean dataAtEnd = true;

	/**
	 * Null once no track has a sample left; every current-sample getter then returns its default.
	 */
	private QTMediaCursor current = null;
	private int currentType = -1;
	private int cursorMode = 0;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 0);
	}

	/**
	 * @param cursorMode what the cursor is for (2 the playback cursor, 1 a scan over the file,
	 * 0 the read ahead); the walk over the samples is the same for all
	 */
	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorMode)
	{
		this.cursorMode = cursorMode;
		if (videoTrack != null)
			video = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			audio = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			data = new QTMediaCursor(dataTrack);
		// A track starts at end when it is absent or has no sample 0, so an empty track never
		// becomes current.
		videoAtEnd = !valid(video, 0);
		audioAtEnd = !valid(audio, 0);
		dataAtEnd = !valid(data, 0);
		chooseCurrent();
	}

	private static boolean valid(QTMediaCursor track, long sample)
	{
		return track != null && track.isValidSample(sample);
	}

	/**
	 * Truncates: timecode 45000 at timescale 90000 gives 500 ms.
	 */
	private static long timeMillis(QTMediaCursor track, long timecode)
	{
		if (track == null)
			return 0;
		return (timecode * 1000) / track.getTimescale();
	}

	/**
	 * Also truncates: 1500 ms at timescale 44100 gives timecode 66150.
	 */
	private static long timeMillisToTimecode(QTMediaCursor track, long millis)
	{
		if (track == null)
			return 0;
		return (millis * track.getTimescale()) / 1000;
	}

	/**
	 * Data is taken first, and video or audio replace it only when strictly earlier, which sets
	 * the order on ties. Times are compared in whole milliseconds, so samples under a millisecond
	 * apart tie: data 1000, video 1000, audio 980 picks audio.
	 */
	private final void chooseCurrent()
	{
		current = null;
		currentType = -1;
		long best = Long.MAX_VALUE;
		if (!dataAtEnd && data != null)
		{
			best = timeMillis(data, data.getTimecode());
			current = data;
			currentType = TYPE_DATA;
		}
		if (!videoAtEnd && video != null)
		{
			long t = timeMillis(video, video.getTimecode());
			if (current == null || t < best)
			{
				best = t;
				current = video;
				currentType = TYPE_VIDEO;
			}
		}
		if (!audioAtEnd && audio != null)
		{
			long t = timeMillis(audio, audio.getTimecode());
			if (current == null || t < best)
			{
				best = t;
				current = audio;
				currentType = TYPE_AUDIO;
			}
		}
	}

	/**
	 * Afterwards isAtEnd is true, the getters return their defaults and the per-track setters do
	 * nothing.
	 */
	public void close()
	{
		video = null;
		audio = null;
		data = null;
		videoAtEnd = true;
		audioAtEnd = true;
		dataAtEnd = true;
		current = null;
		currentType = -1;
	}

	// current sample

	public boolean isAtEnd()
	{
		return current == null;
	}

	public boolean isAtDataEnd()
	{
		return data == null || dataAtEnd;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	/**
	 * At end this gives -1, while getSize, getSampleDesc and getTimeMillis give 0, which looks
	 * like a real value; check isAtEnd first.
	 */
	public long getSample()
	{
		return current == null ? -1 : current.getSample();
	}

	public long getFileLoc()
	{
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current != null && current.isSyncSample(current.getSample());
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : timeMillis(current, current.getTimecode());
	}

	/** decode time of the current sample in the given timescale */
	public long getTimeScaled(int timescale)
	{
		if (current == null)
			return 0;
		// Multiplies before dividing, then truncates: timecode 3003 at timescale 30000, asked for
		// in timescale 1000, gives 100.
		return (current.getTimecode() * timescale) / current.getTimescale();
	}

	/** composition time offset of the current video sample in milliseconds */
	public int getCTTSMillis()
	{
		if (current == null || currentType != TYPE_VIDEO)
			return 0;
		// The offset is widened to long before the multiply so that it cannot overflow int; offset
		// 3000 at timescale 90000 gives 33 ms.
		return (int)(((long)current.getPresentationOffset() * 1000) / current.getTimescale());
	}

	/**
	 * Stepping past the last sample marks that track at end, and chooseCurrent then picks among
	 * the rest until all tracks are at end.
	 */
	public void moveNextSample()
	{
		if (current == null)
			return;
		int next = current.getSample() + 1;
		current.moveToSample(next);
		if (!current.isValidSample(next))
		{
			if (current == video)
				videoAtEnd = true;
			else if (current == audio)
				audioAtEnd = true;
			else
				dataAtEnd = true;
		}
		chooseCurrent();
	}

	/**
	 * Steps back to the latest sample before the current position among the tracks.
	 */
	public void movePrevSample()
	{
		QTMediaCursor prev = null;
		long best = Long.MIN_VALUE;
		QTMediaCursor[] tracks = new QTMediaCursor[] {audio, video, data};
		for (QTMediaCursor track : tracks)
		{
			if (track == null || track.getSampleCount() <= 0)
				continue;
			// The min clamps a track that is already past its last sample back to that last
			// sample; a track at sample 0 has no earlier one and is skipped.
			int s = Math.min(track.getSample(), track.getSampleCount()) - 1;
			if (s < 0)
				continue;
			long t = timeMillis(track, track.sampleToTimecode(s));
			// Strict comparison over the audio, video, data order gives ties to audio, then video.
			if (prev == null || t > best)
			{
				best = t;
				prev = track;
			}
		}
		if (prev == null)
		{
			current = null;
			currentType = -1;
			return;
		}
		// Only the chosen track moves back one sample and loses its at-end flag.
		prev.moveToSample(Math.min(prev.getSample(), prev.getSampleCount()) - 1);
		if (prev == video)
			videoAtEnd = false;
		else if (prev == audio)
			audioAtEnd = false;
		else
			dataAtEnd = false;
		// Set directly rather than through chooseCurrent, so the stepped-back track is current
		// even when another track's sample is earlier.
		current = prev;
		currentType = prev == video ? TYPE_VIDEO : (prev == audio ? TYPE_AUDIO : TYPE_DATA);
	}

	public H264CursorPosition getCurrentPosition()
	{
		// An absent track is saved as sample 0 with its flag true, so a restore keeps it at end.
		return new H264CursorPosition(audio == null ? 0 : audio.getSample(), video == null ? 0 : video.getSample(), data == null ? 0 : data.getSample(), audioAtEnd, videoAtEnd, dataAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		if (audio != null)
			audio.moveToSample((int)position.audioSample);
		if (video != null)
			video.moveToSample((int)position.videoSample);
		if (data != null)
			data.moveToSample((int)position.dataSample);
		// A saved at-end flag wins over a valid sample; without it, the flag follows whether the
		// sample is valid.
		audioAtEnd = position.audioAtEnd || !valid(audio, position.audioSample);
		videoAtEnd = position.videoAtEnd || !valid(video, position.videoSample);
		dataAtEnd = position.dataAtEnd || !valid(data, position.dataSample);
		chooseCurrent();
	}

	// per track positions

	public long getAudioSample()
	{
		return audio == null ? -1 : audio.getSample();
	}

	public long getVideoSample()
	{
		return video == null ? -1 : video.getSample();
	}

	public long getDataSample()
	{
		return data == null ? -1 : data.getSample();
	}

	/**
	 * Re-picks current as well, so jumping this track behind the others makes it current.
	 */
	public void setAudioSample(long sample)
	{
		if (audio == null)
			return;
		audio.moveToSample((int)sample);
		audioAtEnd = !audio.isValidSample(sample);
		chooseCurrent();
	}

	public void setVideoSample(long sample)
	{
		if (video == null)
			return;
		video.moveToSample((int)sample);
		videoAtEnd = !video.isValidSample(sample);
		chooseCurrent();
	}

	public void setDataSample(long sample)
	{
		if (data == null)
			return;
		data.moveToSample((int)sample);
		dataAtEnd = !data.isValidSample(sample);
		chooseCurrent();
	}

	public void setAudioSample(int sample)
	{
		setAudioSample((long)sample);
	}

	public void setVideoSample(int sample)
	{
		setVideoSample((long)sample);
	}

	public void setDataSample(int sample)
	{
		setDataSample((long)sample);
	}

	/**
	 * Leaves the data track out of the choice of current without moving it; resetDataAtEnd brings
	 * it back if its sample is still valid.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
		chooseCurrent();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = audio == null || !audio.isValidSample(audio.getSample());
		chooseCurrent();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = video == null || !video.isValidSample(video.getSample());
		chooseCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = data == null || !data.isValidSample(data.getSample());
		chooseCurrent();
	}

	// track information

	public boolean containsAudio()
	{
		return audio != null && audio.getSampleCount() > 0;
	}

	public boolean containsVideo()
	{
		return video != null && video.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return data != null && data.getSampleCount() > 0;
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return valid(audio, sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return valid(data, sample);
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalSize();
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getSyncSampleCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getSyncSample(index);
	}

	/**
	 * A key frame near the video sample: 1 the one at or before it, 2 the one at or after it,
	 * 3 the nearer of the two in time; -1 when there is none.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		if (video == null || sample < 0)
			return -1;
		// A negative result is taken to mean that no key frame lies in that direction.
		long before = video.findSyncSample(sample, -1);
		long after = video.findSyncSample(sample, 1);
		switch (mode)
		{
		case 1:
			return before >= 0 ? before : after;
		case 2:
			return after >= 0 ? after : before;
		// Mode 3 and any other unlisted mode choose by timecode distance, and ties go to the
		// earlier key frame: a sample at 5000 with key frames at 3000 and 7000 returns the one at
		// 3000.
		default:
			if (before < 0)
				return after;
			if (after < 0)
				return before;
			long tc = video.sampleToTimecode(sample);
			return (tc - video.sampleToTimecode(before)) <= (video.sampleToTimecode(after) - tc) ? before : after;
		}
	}

	// time conversions (timecodes in the timescale of the track)

	public long audioTimeMillisToTimecode(long millis)
	{
		// An absent track gives 0 from the time conversions and from sampleToTimecode, but -1 from
		// timecodeToSample.
		return timeMillisToTimecode(audio, millis);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(video, millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(data, millis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timeMillis(audio, timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timeMillis(video, timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timeMillis(data, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToSample(timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return video == null ? -1 : video.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null ? -1 : data.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? 0 : audio.sampleToTimecode(sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return video == null ? 0 : video.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? 0 : data.sampleToTimecode(sample);
	}
}
