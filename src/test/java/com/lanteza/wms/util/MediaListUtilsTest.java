/*
 * Writes small SMIL files into a temporary folder and parses them with
 * MediaListUtils.parseMediaList. A switch becomes one segment that holds one rendition per video,
 * and the audio after it becomes a second segment. A document cut off before its closing tags
 * gives null.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaListUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void switchIsOneSegmentOfRenditions() throws Exception
	{
		File file = tmp.newFile("list.smil");
		Files.write(file.toPath(), ("<smil><body><switch>"
				+"<video src=\"mp4:a_450.mp4\" system-bitrate=\"450000\" width=\"640\" height=\"360\"/>"
				+"<video src=\"mp4:a_900.mp4\" system-bitrate=\"900000\" width=\"1280\" height=\"720\"/>"
				+"</switch><audio src=\"mp3:b.mp3\"/></body></smil>").getBytes(StandardCharsets.UTF_8));

		MediaList mediaList = MediaListUtils.parseMediaList(file);
		assertEquals(2, mediaList.getSegment().size());

		MediaListSegment segment = mediaList.getFirstSegment();
		assertEquals(2, segment.getRenditions().size());
		// Renditions are indexed from 0, so index 1 is the 900 kbit/s, 1280x720 video.
		MediaListRendition rendition = segment.getRendition(1);
		assertEquals("mp4:a_900.mp4", rendition.getName());
		// The bitrate comes from the system-bitrate attribute, and the height from the height
		// attribute.
		assertEquals(900000, rendition.getBitrateTotal());
		assertEquals(720, rendition.getHeight());
		// A video rendition gets type 9 and an audio one gets type 8, the FLV tag numbers for
		// video and audio.
		assertEquals(9, rendition.getType());

		assertEquals(8, mediaList.getSegment(1).getFirstRendition().getType());
	}

	@Test
	public void brokenFileGivesNoList() throws Exception
	{
		File file = tmp.newFile("broken.smil");
		Files.write(file.toPath(), "<smil><body>".getBytes(StandardCharsets.UTF_8));
		// An unclosed document yields null.
		assertNull(MediaListUtils.parseMediaList(file));
	}
}
