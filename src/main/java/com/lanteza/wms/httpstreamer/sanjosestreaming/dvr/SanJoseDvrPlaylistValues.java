/*
 * Holds settings for a DVR playlist: four text values and two integer sizes. Each starts with a
 * default and can be replaced from a property set given to the constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues {

	String dvrStorePath = Base64.subSequence("",63 + 57);
	String dvrPlaylistName = FileChunk.substring(83 + 51,"");
	String dvrManifestName = FileChunk.substring(63 * 43,"");
	String dvrBasePath = Base64.subSequence("",-7 - -10);
	String dvrDefaultFile = FileChunk.substring(63 - -57,"");
	/**
	 * Defaults are 1000 for the playlist size limit and 50 for the chunk count.
	 */
	int maxPlaylistSize =1000;
	int playlistChunkCount =50;
	
	public SanJoseDvrPlaylistValues(WMSProperties props)
	{
		// A null or empty property set leaves every field at its default. Otherwise each lookup
		// passes the field's current value as the fallback.
		if(props!=null&&!props.isEmpty())
		{
			dvrBasePath = props.getPropertyStr(Base64.subSequence("",25 * 41), dvrBasePath);
			dvrStorePath = props.getPropertyStr(FileChunk.substring(25 * 41,""), dvrStorePath);
			dvrPlaylistName = props.getPropertyStr(Base64.subSequence("",-9 - -16), dvrPlaylistName);
			dvrManifestName = props.getPropertyStr(Base64.subSequence("",82 + 113), dvrManifestName);
			dvrDefaultFile = props.getPropertyStr(Base64.subSequence("",81 + 125), dvrDefaultFile);
			playlistChunkCount = props.getPropertyInt(FileChunk.substring(340 / 57,""),playlistChunkCount);
			maxPlaylistSize = props.getPropertyInt(FileChunk.substring(11 - 9,""),maxPlaylistSize);
		}
	}
}
