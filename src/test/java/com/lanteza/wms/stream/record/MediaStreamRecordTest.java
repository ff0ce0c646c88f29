/*
 * Covers the recording side. A MediaStreamRecord published on a StreamTestHost must make the
 * writer registered for its "tst" extension once, with itself as parent. DirectRandomAccessWriter
 * must write into the host's storage folder. ResponseStreams must append one chunk from each of
 * two proxy streams per output call, and ModuleMediaWriterFileMover must leave the source in place
 * when its target is blocked. The proxy-based tests answer only the calls they need and give false
 * or null otherwise.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.util.FasterByteArrayOutputStreamInterleave;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleMediaWriterFileMover;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.StreamTestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stream published into MediaStreamRecord: its record receiver gathers the frames and makes
 * the media writer of the stream's extension from the vhost's writer list. The batches go to
 * the writer through MediaStreamRecordWriter, whose batch parameter names are hidden strings
 * (every list lands under the same empty name), so the job stops there and no file is written
 * to read back. The test holds that the writer of the extension is made for the stream and
 * that the publish ends (the failed write run lets the waiting publisher go on).
 */
public class MediaStreamRecordTest
{
	/**
	 * A fresh folder for each test serves as the storage root and holds the mover's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static because the writer is made from its class name, so the test never holds the instance;
	 * each setParent call adds its stream here.
	 */
	static final List<IMediaStream> parents = Collections.synchronizedList(new ArrayList<IMediaStream>());

	/**
	 * A writer that only records its parent and ignores every batch and setting.
	 */
	public static class CountingWriter implements IMediaWriter
	{
		public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
		{
		}

		public void setParent(IMediaStream stream)
		{
			parents.add(stream);
		}

		public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List amfPackets, boolean newFile, boolean complete)
		{
		}

		public void putMetaData(String key, AMFData value)
		{
		}

		public void setVersionFile(boolean versionFile)
		{
		}

		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
		}

		public long getDuration()
		{
			return 0;
		}
	}

	/**
	 * The timeout bounds the publish and stop calls if the publisher is never let go.
	 */
	@Test(timeout = 20000)
	public void publishedStreamGoesToTheWriterOfItsExtension()
	{
		parents.clear();
		StreamTestHost host = new StreamTestHost(tmp.getRoot());
		host.mediaWriters.getMediaWriterDefs().put("tst", new MediaWriterItem("tst", CountingWriter.class.getName()));

		MediaStreamRecord stream = new MediaStreamRecord();
		// The stream is initialised on the host's map with index 4 and empty properties.
		stream.init(host.streams, 4, new WMSProperties());
		stream.setName("recorded", null, "tst", "", -2, -1, 1);
		stream.startPublishing();
		// Six video frames 40 ms apart, the first a key frame, each followed by audio 20 ms later:
		// video at 0 to 200, audio at 20 to 220.
		for (int i = 0; i < 6; i++)
		{
			StreamTestHost.publishVideo(stream, i * 40, i == 0);
			StreamTestHost.publishAudio(stream, i * 40 + 20);
		}
		// Both codec ids are taken from the frames published above.
		assertEquals(2, stream.getPublishVideoCodecId());
		assertEquals(2, stream.getPublishAudioCodecId());

		// The parent check comes only after publish and stopPublishing have both returned.
		stream.publish();
		stream.stopPublishing();

		// Exactly one entry: one writer for the stream, and its parent is the stream itself.
		assertEquals(1, parents.size());
		assertSame(stream, parents.get(0));
	}

	@Test
	public void writerMakesItsFileInTheStorageFolder() throws Exception
	{
		// The content folder is not made here, so the final length check also needs the host or
		// the writer to create it.
		StreamTestHost host = new StreamTestHost(new File(tmp.getRoot(), "content"));
		MediaStreamRecord stream = new MediaStreamRecord();
		stream.init(host.streams, 5, new WMSProperties());

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		// Empty base path, name recorded, extension tst: the file is content/recorded.tst.
		writer.init(host.appInstance, stream, "", "recorded", "tst");
		writer.open();
		writer.write(new byte[] {1, 2, 3}, 0, 3);
		writer.close();
		// Three bytes were written, so the file must hold exactly three.
		assertEquals(3, new File(tmp.getRoot(), "content/recorded.tst").length());
	}

	@Test
	public void interleavedOutputTakesASecondResponseOfTwoStreams() throws Exception
	{
		StreamTestHost host = new StreamTestHost(tmp.getRoot());
		// Every call returns a new chunk object, so no chunk state carries over between calls.
		final Client client = new Client(host.vhost, 1)
		{
			public AMFObj getRespAMFAudioObj(IMediaStream ms)
			{
				return new AMFObj(6, 0);
			}

			public AMFObj getRespAMFVideoObj(IMediaStream ms)
			{
				return new AMFObj(7, 0);
			}

			public AMFObj getRespAMFDataObj(IMediaStream ms)
			{
				return new AMFObj(5, 0);
			}
		};
		// each player writes one whole chunk: 12 byte header and 4 bytes of audio
		final IMediaStreamPlay player = (IMediaStreamPlay)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStreamPlay.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args) throws Exception
			{
				// Any call other than a play whose first argument is an OutputStream returns false
				// for boolean results and null for all others.
				if (!m.getName().equals("play") || args == null || !(args[0] instanceof OutputStream))
					return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				((OutputStream)args[0]).write(new byte[] {6, 0, 0, 0, 0, 0, 4, 8, 1, 0, 0, 0, 9, 9, 9, 9});
				// The returned count matches the 16 bytes just written.
				return Integer.valueOf(16);
			}
		});
		InvocationHandler streamHandler = new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				// Equality and hash go by identity, so the two proxies sharing this handler count
				// as two distinct streams.
				if (m.getName().equals("equals"))
					return Boolean.valueOf(p == args[0]);
				if (m.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(p));
				if (m.getName().equals("getClient"))
					return client;
				if (m.getName().equals("getPlayer"))
					return player;
				return null;
			}
		};
		// Both streams share the same client and player, so each one writes the same 16-byte
		// chunk.
		IMediaStream one = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, streamHandler);
		IMediaStream two = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, streamHandler);

		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		ResponseStreams responses = new ResponseStreams();
		// Each round adds both streams again, and output gives 2 x 16 = 32 bytes. The buffer grows
		// from 32 to 64, so output appends rather than clearing it.
		for (int i = 1; i <= 2; i++)
		{
			responses.addStreamResponse(one);
			responses.addStreamResponse(two);
			assertEquals(32, responses.output(out, client));
			assertEquals(i * 32, out.size());
		}
	}

	@Test
	public void fileMoverKeepsTheRecordingWhenTheCopyFails() throws Exception
	{
		// The source holds 3 bytes, which the final check expects to find still there.
		File src = tmp.newFile("recorded.flv");
		FileOutputStream out = new FileOutputStream(src);
		out.write(new byte[] {1, 2, 3});
		out.close();
		// the destination name is taken by a folder that cannot be replaced, so the copy fails
		File dst = tmp.newFolder("moved", "recorded.flv");
		new File(dst, "other.flv").createNewFile();

		// every call answers a name, a further view or nothing
		InvocationHandler any = new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (m.getReturnType() == String.class)
					return "recorded";
				// Interface results get another proxy built on this same handler, so chains of
				// getters never end at null.
				if (m.getReturnType().isInterface())
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {m.getReturnType()}, this);
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		};
		// The map's application instance is a proxy built on the any handler.
		final MediaStreamMap streams = new MediaStreamMap((IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, any));
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				// getStreams answers the map; every other call answers the name.
				return m.getName().equals("getStreams") ? streams : "recorded";
			}
		});

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		// The settings are set by reflection, so each name must match a declared field or
		// getDeclaredField throws NoSuchFieldException.
		String[] names = {"destinationPattern", "fileExtension", "versionExisting", "deleteSource"};
		// The target is the blocked folder's path, with extension ".flv", no versioning of
		// existing files, and deletion of the source after the move.
		Object[] values = {dst.getPath(), ".flv", Boolean.FALSE, Boolean.TRUE};
		for (int i = 0; i < names.length; i++)
		{
			Field field = ModuleMediaWriterFileMover.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.set(mover, values[i]);
		}
		mover.onWriteComplete(stream, src);
		// Although deleteSource is true, the source keeps its 3 bytes because the copy failed.
		assertEquals(3, src.length());
	}
}
