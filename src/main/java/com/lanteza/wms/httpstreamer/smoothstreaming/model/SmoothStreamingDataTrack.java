package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Smooth Streaming data tracks are managed by the SmoothStreamingDataTracks class.
 * <p>
 * A data track can be associated with quality levels and holds a list of data entries.
 * </p>
 * 
 * @see com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks
 */
public class SmoothStreamingDataTrack
{
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private String type = null;
	private String name = null;
	private String subType = null;
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	private String urlStr = null;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	private long indexOffset = 0;

	private Object lock = new Object();

	public SmoothStreamingDataTrack(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * This method is used to get a copy of the data entries for this track.
	 * 
	 * @return the data entries for this track
	 */
	public SmoothStreamingDataTrackDatas getDatas()
	{
		SmoothStreamingDataTrackDatas d = new SmoothStreamingDataTrackDatas();
		synchronized (lock)
		{
			d.datas.addAll(datas);
			d.indexOffset = indexOffset;

		}
		return d;
	}

	/**
	 * This method is used to add a new data entry to this track.
	 * 
	 * @param d
	 *            the {@link SmoothStreamingDataTrackData} object corresponding to the data entry
	 */
	public void addData(SmoothStreamingDataTrackData d)
	{
		synchronized (lock)
		{
			datas.add(d);
		}
	}

	/**
	 * This method is used to trim one data entry from the current list of entries.
	 * 
	 * @return the count of removed items
	 */
	public int trimData()
	{
		return trimData(1);
	}

	/**
	 * This method is used to trim the number of data entries specified from the current list of
	 * entries.
	 * 
	 * @param trimSize
	 *            the number of data entries to remove from the list
	 * @return the count of removed items
	 */
	public int trimData(int trimSize)
	{
		int count = 0;
		synchronized (lock)
		{
			for (int i = 0; i < trimSize && datas.size() > 0; i++)
			{
				datas.remove(0);
				indexOffset++;
				count++;
			}

		}
		return count;
	}

	/**
	 * Returns the current number of data entries for this track.
	 * 
	 * @return the size of the data entries array
	 */
	public int getDataSize()
	{
		synchronized (lock)
		{
			return datas.size();
		}
	}

	/**
	 * This method is used to add a quality level entry.
	 * 
	 * @param qualityLevel
	 *            the {@link SmoothStreamingDataTrackQualityLevel} object corresponding to this
	 *            quality level entry to add
	 */
	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized (lock)
		{
			qualityLevels.add(qualityLevel);
		}
	}

	/**
	 * This method is used to remove a quality level entry.
	 * 
	 * @param qualityLevel
	 *            the {@link SmoothStreamingDataTrackQualityLevel} object corresponding to this
	 *            quality level entry to remove
	 */
	public boolean removeQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized (lock)
		{
			return qualityLevels.remove(qualityLevel);
		}
	}

	/**
	 * Returns the current list of quality levels for this track.
	 * 
	 * @return a copy of the list of quality levels
	 * @see #setQualityLevels
	 */
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		List<SmoothStreamingDataTrackQualityLevel> list = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
		synchronized (lock)
		{
			list.addAll(qualityLevels);
		}
		return list;
	}

	/**
	 * Returns the type for this track.
	 * 
	 * @return a string containing the type for this track
	 * @see #setType
	 */
	public String getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	/**
	 * Sets the type for this track.
	 * 
	 * @param type
	 *            a string corresponding to the track type to set
	 * @see #getType
	 */
	public void setType(String type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	/**
	 * Returns the name of this track.
	 * 
	 * @return a string corresponding to the name of this track
	 * @see #setName
	 */
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * Sets the name for this track.
	 * 
	 * @param name
	 *            a string corresponding to the name to set for this track
	 * @see #getName
	 */
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the subType for this track.
	 * 
	 * @return a string corresponding to the subType for this track
	 * @see #setSubType
	 */
	public String getSubType()
	{
		synchronized (lock)
		{
			return subType;
		}
	}

	/**
	 * Sets the subType for this track.
	 * 
	 * @param subType
	 *            a string corresponding to the subType to set for this track
	 * @see #getSubType
	 */
	public void setSubType(String subType)
	{
		synchronized (lock)
		{
			this.subType = subType;
		}
	}

	/**
	 * Returns the time scale for this track.
	 * 
	 * @return the time scale for this track, or a negative value if not set
	 * @see #setTimeScale
	 */
	public long getTimeScale()
	{
		synchronized (lock)
		{
			return timeScale;
		}
	}

	/**
	 * Sets the time scale for this track.
	 * 
	 * @param timeScale
	 *            the time scale for this track
	 * @see #getTimeScale
	 */
	public void setTimeScale(long timeScale)
	{
		synchronized (lock)
		{
			this.timeScale = timeScale;
		}
	}

	/**
	 * Returns the index of the parent stream.
	 * @return a string corresponding to the index of the parent stream
	 * @see #setParentStreamIndex
	 */
	public String getParentStreamIndex()
	{
		synchronized (lock)
		{
			return parentStreamIndex;
		}
	}

	/**
	 * Sets the index of the parent stream.
	 * @param parentStreamIndex a string corresponding to the index of the parent stream
	 * @see #getParentStreamIndex
	 */
	public void setParentStreamIndex(String parentStreamIndex)
	{
		synchronized (lock)
		{
			this.parentStreamIndex = parentStreamIndex;
		}
	}

	/**
	 * Determines whether or not this track is flagged for manifest output.
	 * @return <code>boolean</code> the manifest output flag
	 * @see #setManifestOutput
	 */
	public boolean isManifestOutput()
	{
		synchronized (lock)
		{
			return manifestOutput;
		}
	}

	/**
	 * Sets whether or not this track is flagged for manifest output.
	 * @param manifestOutput <code>boolean</code> the manifest output flag
	 * @see #isManifestOutput
	 */
	public void setManifestOutput(boolean manifestOutput)
	{
		synchronized (lock)
		{
			this.manifestOutput = manifestOutput;
		}
	}

	/**
	 * Returns the URL string for this track.
	 * @return a string corresponding to the URL for this track
	 * @see #setUrlStr
	 */
	public String getUrlStr()
	{
		synchronized (lock)
		{
			return urlStr;
		}
	}

	/**
	 * Sets the URL string for this track. 
	 * @param urlStr corresponding to the URL for this track
	 * @see #getUrlStr
	 */
	public void setUrlStr(String urlStr)
	{
		synchronized (lock)
		{
			this.urlStr = urlStr;
		}
	}

	/**
	 * Sets the list of quality levels for this track.
	 * 
	 * @param qualityLevels
	 *            the list of {@link SmoothStreamingDataTrackQualityLevel} objects corresponding to
	 *            the quality levels to set
	 * @see #getQualityLevels
	 * @see #addQualityLevel
	 * @see #removeQualityLevel
	 */
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		synchronized (lock)
		{
			this.qualityLevels = qualityLevels;
		}
	}

	/**
	 * Sets an attribute for this track.
	 * 
	 * @param name
	 *            the name of the attribute to set
	 * @param value
	 *            a string corresponding to the attribute value to set
	 * @see #removeAttribute
	 */
	public void setAttribute(String name, String value)
	{
		synchronized (lock)
		{
			attributes.put(name, value);
		}
	}

	/**
	 * Removes the specified attribute for this track.
	 * 
	 * @param name
	 *            the name of the attribute to remove
	 * @see #setAttribute
	 */
	public void removeAttribute(String name)
	{
		synchronized (lock)
		{
			attributes.remove(name);
		}
	}

	/**
	 * Returns the current attributes for this track.
	 * 
	 * @return a copy of the name-value pairs corresponding to the attributes for this track
	 * @see #setAttribute
	 * @see #removeAttribute
	 */
	public Map<String, String> getAttributes()
	{
		Map<String, String> tmp = new HashMap<String, String>();
		synchronized (lock)
		{
			tmp.putAll(attributes);
		}
		return tmp;
	}
}
