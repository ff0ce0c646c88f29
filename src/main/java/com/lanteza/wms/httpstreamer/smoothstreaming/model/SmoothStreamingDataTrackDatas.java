package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a data track's entries and the count of entries trimmed before the first one.
 */
public class SmoothStreamingDataTrackDatas
{
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	public long indexOffset = 0;

	/**
	 * Returns the held list itself, not a copy, so changes to it change this object.
	 */
	public List<SmoothStreamingDataTrackData> getDatas()
	{
		return datas;
	}

}
