/*
 * Holds the model of one transcoded stream: a single source, a name-keyed map of destinations, and
 * name groups. Every access to the destination map synchronizes on the map itself. The counting
 * and listing methods read it under that lock and return counts or fresh copies. init and shutdown
 * pass through to the name groups, and close does nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream {

	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * Expands to the ${Name} form, for example "${SourceStreamName}", for substitution into
	 * configured names.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Negative sentinels stored in a destination's codec field. They stay apart from the
	 * non-negative implementation ids below.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * Shares the value 1 with DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so the two cannot be
	 * told apart.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Four-character codes packed with the first character in the lowest byte. For YV12, 'Y' is
	 * 0x59 in the low byte and '2' is 0x32 in the high byte.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;

	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Guarded by synchronizing on this map in every method that touches it.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	/**
	 * Only the name groups need setup. The stream passed in is forwarded to them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream) {
		nameGroups.init(liveStreamTranscoder, stream);
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder) {
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder) {
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Counts destinations whose audio exists and is pass-through. Destinations with no audio count
	 * in neither this method nor the true-encode count.
	 */
	public int getCountOfPassThroughAudioEncodes() {

		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination dst : destinations.values()) {
				TranscoderStreamDestinationAudio audio = dst.getAudio();
				if (audio == null)
					continue;
				if (!audio.isPassTrough())
					continue;
				count++;
			}
		}
		return count;
	}

	/**
	 * The complement of the pass-through count over destinations that have audio.
	 */
	public int getCountOfTrueAudioEncodes() {

		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination dst : this.destinations.values()) {
				TranscoderStreamDestinationAudio audio = dst.getAudio();
				if (audio == null)
					continue;
				if (audio.isPassTrough())
					continue;
				count++;
			}
		}
		return count;
	}

	/**
	 * Video versions follow the same rules: a null video is skipped, and isPassTrough decides
	 * which count it falls in.
	 */
	public int getCountOfPassThroughVideoEncodes() {
		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination dst : destinations.values()) {
				TranscoderStreamDestinationVideo video = dst.getVideo();
				if (video == null)
					continue;
				if (!video.isPassTrough())
					continue;
				count++;
			}
		}
		return count;
	}

	public int getCountOfTrueVideoEncodes() {

		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination dst : destinations.values()) {
				TranscoderStreamDestinationVideo video = dst.getVideo();
				if (video == null)
					continue;
				if (video.isPassTrough())
					continue;
				count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource() {
		return source;
	}

	/**
	 * A destination with the same name replaces the earlier one.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination) {
		synchronized (destinations) {
			destinations.put(name, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String name) {
		TranscoderStreamDestination retVal = null;
		synchronized (destinations) {
			retVal = destinations.get(name);
		}
		return retVal;
	}

	/**
	 * Returns the removed destination, or null if the name was absent.
	 */
	public TranscoderStreamDestination removeDestination(String name) {
		TranscoderStreamDestination retVal = null;
		synchronized (destinations) {
			retVal = destinations.remove(name);
		}

		return retVal;
	}

	/**
	 * Returns a new set copied under the lock, so callers can iterate it without holding the lock
	 * or seeing later changes.
	 */
	public Set<String> getDestinationNames() {
		Set<String> set = new HashSet<String>();
		synchronized (destinations) {
			set.addAll(destinations.keySet());
		}

		return set;
	}

	/**
	 * A snapshot copy, in HashMap order, which is not stable across changes.
	 */
	public List<TranscoderStreamDestination> getDestinations() {
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations) {
			list.addAll(destinations.values());
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.substring(17, ""));

		sb.append(FileChunk.substring(315, "") + source.toString() + Base64.subSequence("-<1", 47));
		sb.append(FileChunk.substring(3, ""));

		int destCount = 0;
		// Iterates the snapshot, so the lock is not held while each destination formats itself. A
		// separator goes before every entry except the first.
		for (TranscoderStreamDestination dst : getDestinations()) {
			if (destCount > 0)
				sb.append(FileChunk.substring(12, " -"));
			sb.append(dst.toString());
			destCount++;
		}
		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}

}
