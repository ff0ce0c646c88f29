package com.lanteza.wms.stream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

import org.junit.Test;

public class MediaReaderFactoryTest
{
	@Test
	public void readerIsMadeByExtensionFromTheList()
	{
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem mp3 = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		mp3.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", mp3);
		readers.getMediaReaderDefs().put("bad", new MediaReaderItem("bad", "com.lanteza.nosuch.Reader"));

		// The extension lookup ignores case: "MP3" finds the reader listed as "mp3".
		assertTrue(MediaReaderFactory.getInstance(null, readers, "MP3") instanceof MediaReaderMP3);
		// No match, a class that cannot be loaded and a null extension all give null rather than
		// an exception.
		assertNull(MediaReaderFactory.getInstance(null, readers, "flv"));
		assertNull(MediaReaderFactory.getInstance(null, readers, "bad"));
		assertNull(MediaReaderFactory.getInstance(null, readers, null));
	}
}
