/*
 * Checks two lookups. MediaReaderFactory.getInstance picks a reader from a MediaReaderList by file
 * extension, and answers null for an unknown extension, an entry whose class cannot be loaded, or
 * a null extension. HTTPRandomAccessFile.open must throw IOException when the server sends only a
 * status line and then closes.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.io.HTTPRandomAccessFile;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
		// The "bad" entry names a class that does not exist, so the factory is expected to return
		// null for it rather than throw.
		readers.getMediaReaderDefs().put("bad", new MediaReaderItem("bad", "com.lanteza.nosuch.Reader"));

		// The entry was registered with lower-case "mp3", so this lookup expects the extension
		// match to ignore case.
		assertTrue(MediaReaderFactory.getInstance(null, readers, "MP3") instanceof MediaReaderMP3);
		assertNull(MediaReaderFactory.getInstance(null, readers, "flv"));
		assertNull(MediaReaderFactory.getInstance(null, readers, "bad"));
		assertNull(MediaReaderFactory.getInstance(null, readers, null));
	}

	@Test(timeout = 10000)
	public void remoteFileClosedBeforeItsHeaderIsNotOpened() throws Exception
	{
		// Port 0 lets the system choose a free port, a backlog of 1 covers the single connection,
		// and the loopback address keeps the socket off the network.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread answer = new Thread()
		{
			public void run()
			{
				try (Socket s = server.accept())
				{
					// The server reads the request and answers with a status line that has no
					// header lines and no blank line after it; leaving the try block closes the
					// socket, so the header never ends.
					s.getInputStream().read(new byte[2048]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
				}
				catch (IOException e)
				{
				}
			}
		};
		answer.start();
		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			file.open("http://127.0.0.1:" + server.getLocalPort() + "/vod/sample.mp3");
			// This line is reached only if open returned normally, which counts as a failure here.
			fail("opened without a response header");
		}
		catch (IOException e)
		{
		}
		finally
		{
			// close runs even after a failed open, so it must not throw on a file that never
			// opened.
			file.close();
			server.close();
		}
	}
}
