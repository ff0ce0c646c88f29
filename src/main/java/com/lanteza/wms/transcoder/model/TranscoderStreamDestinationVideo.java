/*
 * Holds the video encoding settings of one transcoder destination, and keeps lock-guarded queues
 * of pending overlay frames and frame-grab requests. Plain fields with getters and setters carry
 * frame sizing, key frame interval, profile, crop and source-rectangle settings. init then reads a
 * logging flag from the destination properties and derives the pixel format fourcc from the
 * inherited codec. Producers call addOverlay, clearOverlay and grabFrame, while a consumer polls
 * isOverlayAvailable or isFrameGrabAvailable and drains with the getAndClear methods; all eight of
 * these methods synchronize on one shared lock object. toString renders the settings as text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	/**
	 * Zero is the initial value of every size field below until a setter assigns one; the fit mode
	 * code is printed by toString through TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int fitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.substring(24 - -26, "");
	/**
	 * Key frame defaults: follow the source, with a maximum and a target interval of 90 and a
	 * minimum of 8; this class only stores and prints them.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Starts as YV12, but init overwrites it with the result of encoderToFourcc, so a setFourcc
	 * call made before init is lost.
	 */
	private int fourcc = 0x32315659; // YV12

	private int skipFrameCount = 0;
	/**
	 * Both stay null until set, and null means the feature is off, as isCrop and isSrcRect report;
	 * toString reads four entries from each non-null array.
	 */
	private int[] crop = null;
	private int[] srcRect = null; 
	
	/**
	 * Free-form encoder key/value pairs. A repeated key replaces the earlier value, and
	 * getEncodingParameters returns this live map rather than a copy, so caller edits land here.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	/**
	 * Reassigned in init from the destination properties, with the current value passed to the
	 * lookup.
	 */
	private boolean logEncodingParameters = false;
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}	
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}
	
	/**
	 * Maps a codec id to a raw frame pixel format: codec 8 selects I420, and every other value,
	 * including -1, keeps the YV12 default.
	 */
	public static int encoderToFourcc(int codec, int implementation) 
	{
		int fourcc = 0x32315659; // YV12
		
		switch (codec)
		{
			case 8:
				fourcc = 0x30323449; // I420
				break;
			default:
				break;
		}
		
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.substring(13 * 53, ""), logEncodingParameters);
		
		// Recomputes fourcc from the inherited codec and implementation, replacing the field
		// default or any earlier setFourcc value.
		fourcc = encoderToFourcc(codec, implementation);
	}	
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.substring(13 * 29, ""));
		// A codec of -1 prints a fixed placeholder instead of going through
		// FLVUtils.videoCodecToString.
		sb.append(FileChunk.substring(17 * 63, "") + (codec == -1 ? Base64.subSequence("", 63 * 31) : FLVUtils.videoCodecToString(codec))+ FileChunk.substring(76 + 8, ""));
		sb.append(Base64.subSequence("", 1620 / 246) + implementation + Base64.subSequence("", -44 - 27));
		sb.append(Base64.subSequence("", 702 / 197) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.subSequence("", 3 * 31));
		sb.append(FileChunk.substring(-46 - -22, "") + bitrate + Base64.subSequence("", -41 - 33));
		sb.append(FileChunk.substring(45 * 19, "") + profile + FileChunk.substring(57 * 39, ""));
		sb.append(FileChunk.substring(27 - -50, "") + keyFrameIntervalFollowSource + FileChunk.substring(122 + 106, ""));
		sb.append(Base64.subSequence("", 91 - 33) + keyFrameIntervalMaxInterval +FileChunk.substring(21 * 11, ""));
		sb.append(FileChunk.substring(649 / 105, "") + keyFrameIntervalMinInterval + FileChunk.substring(13 * 29, ""));
		sb.append(FileChunk.substring(58 - -49, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.subSequence("", 57 + 116));
		sb.append(Base64.subSequence("", 50 + 28) + frameSizeWidth+""+frameSizeHeight + Base64.subSequence("", 7 * 11));
		sb.append(FileChunk.substring(47 * 15, "") + displayWidth+""+displayHeight + FileChunk.substring(110 + 119, ""));
		sb.append(FileChunk.substring(458 / 128, "") + frameWidth+""+frameHeight+"");
		// Each array must hold at least four entries here, or the indexing throws
		// ArrayIndexOutOfBoundsException.
		if (crop != null) {
			sb.append(Base64.subSequence("", 6 - -17) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3]+"");
		}
		if (srcRect != null) {
			sb.append(FileChunk.substring(3 * 47, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3]+"");
		}
		sb.append("");
		
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return fitMode;
	}

	public void setFrameSizeFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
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

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}
	
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * True whenever a crop array is stored; setCrop(null) turns cropping off again.
	 */
	public boolean isCrop()
	{
		return crop != null;
	}
	
	/**
	 * Returns the stored array itself, so edits by the caller change this destination's crop.
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}
	
	public boolean isSrcRect()
	{
		return srcRect != null;
	}
	
	public int[] getSrcRect()
	{
		return srcRect;
	}
	
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}	
		
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Pending overlays are keyed by overlay index. The lock below also guards frameGrabs, so
	 * overlay calls and grab calls serialize against each other.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	/**
	 * Replaces any overlay still pending at the same index, so only the latest frame per index
	 * reaches the consumer.
	 */
	public void addOverlay(int index, TranscoderVideoOverlayFrame frame) 
	{
		synchronized (lock) 
		{
			overlays.put(new Integer(index), frame);
		}
	}

	/**
	 * Stores a null frame instead of removing the key. The consumer then receives the index with a
	 * null value, and isOverlayAvailable reports true for it.
	 */
	public void clearOverlay(int index) 
	{
		synchronized (lock) 
		{
			overlays.put(new Integer(index), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		boolean isAvailable = false;
		synchronized (lock) 
		{
			isAvailable = overlays.size() > 0; 
		}
		return isAvailable;
	}
	
	/**
	 * Copies and empties the pending map in one locked step, so each update is handed out once and
	 * the caller works on the copy without the lock. Example: add index 1 and clear index 2, and a
	 * drain returns {1=frame, 2=null}; a second drain returns an empty map.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock) 
		{
			overlays.putAll(this.overlays);
			this.overlays.clear();
		}

		return overlays;
	}
	
	/**
	 * Queues a grab request in arrival order; this overload uses the holder's single-argument
	 * constructor.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grab) 
	{
		synchronized (lock) 
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grab));
		}
	}
	
	/**
	 * Same as above, but the holder also records the requested width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grab, int width, int height)
	{
		synchronized (lock) 
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grab, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean isAvailable = false;
		
		synchronized (lock) 
		{
			isAvailable = frameGrabs.size() > 0; 
		}
		
		return isAvailable;
	}

	/**
	 * Moves every queued grab, in arrival order, into a new list under the lock, so each request
	 * is delivered once. An empty queue yields an empty list, never null.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() 
	{
		List<TranscoderFrameGrabHolder> list = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized (lock) 
		{
			list.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return list;
	}

}
