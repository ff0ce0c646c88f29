/*
 * Checks pieces of the live DVR recording path: that the recorder itself is refused at
 * construction, that a store not recording takes no chunks, that the recorder's packet handler
 * passes data packets on after a stream reset even when their timecodes fall below the earlier
 * ones, and that the HTTP chunk reader keeps a response header that arrives in two parts. Proxies
 * stand in for the interfaces involved and answer by method name.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.server.LicenceCheckAssert;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recorder (LiveStreamDvrRecorder) stays behind its licence check, so the test hands the
 * store the chunks the recorder would: groups of video packets, one group per 2 s chunk.
 * Storing a chunk stops at DvrPacketConverter.buildFragmentHeader: its box names are hidden strings.
 */
public class DvrRecordableStreamStoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one 2 s group: four video packets 500 ms apart starting at packetTime.
	 */
	private static DvrPacketHolder videoChunk(long packetTime)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(9);
		group.setCodec(7);
		for (int f = 0; f < 4; f++)
		{
			// an H.264 FLV video tag: frame type/codec, AVC NALU, composition time 0, one 4 byte NAL unit
			byte[] tag = {(byte)(f == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 4, 0x65, (byte)f, (byte)(packetTime / 1000), 9};
			AMFPacket packet = new AMFPacket(9, 0, tag.length);
			packet.setDataBuffer(tag);
			packet.setTimecodes(500, packetTime + f * 500);

			// The last value is the packet time times 90.
			DvrPacketHolder holder = new DvrPacketHolder(packet, 9, 7, false, packetTime + f * 500, (packetTime + f * 500) * 90);
			// Only the first packet of the group is a key frame.
			holder.setKey(f == 0);
			group.addHolder(holder);
		}
		return group;
	}

	@Test
	public void recorderStaysBehindItsLicenceCheck()
	{
		// Constructing the recorder must be refused, with the refusal named at the base class
		// constructor.
		LicenceCheckAssert.assertConstructionRefused(LiveStreamDvrRecorder::new, "LiveStreamDvrRecorderBase.<init>");
	}

	@Test
	public void nothingIsStoredWhileNotRecording() throws Exception
	{
		DvrTestStore store = DvrTestStore.create(tmp.getRoot(), "myStream", 0);
		// A store that is not recording returns -1 and adds nothing to the manifest.
		assertEquals(-1, store.storeChunks(2000, videoChunk(5000), -1, null, -1, null));
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
		{
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			// Any method not in the map answers false if it returns boolean and null otherwise, so
			// every method the code calls that returns another primitive type must be in the map,
			// or unboxing the null throws.
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setDataBuffer(data);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	// the recorder's packet handler, driven as the recorder drives it
	@Test
	public void dataBelowTheOldTimecodesIsKeptAfterAStreamReset()
	{
		IApplicationInstance appInstance = stub(IApplicationInstance.class, Map.of("getName", "_definst_", "getApplication", stub(IApplication.class, Map.of("getName", "live"))));
		// Video codec 7 with audio codec -1.
		IMediaStream stream = stub(IMediaStream.class, Map.of("getName", "myStream", "getStreams", new MediaStreamMap(appInstance), "getPublishVideoCodecId", 7, "getPublishAudioCodecId", -1));
		List<String> written = new ArrayList<String>();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.initCapabilities(false, true, true);
		// The writer records each packet handed to addToChunk as type@timecode and answers true to
		// any boolean call.
		handler.setChunkWriter((IDvrPacketWriter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDvrPacketWriter.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("addToChunk"))
				written.add(((DvrPacketHolder)args[0]).getType() + "@" + ((DvrPacketHolder)args[0]).getPacketTimecode());
			return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
		}));
		handler.startStream(stream);

		handler.handlePacket(stream, packet(9, 5000, new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65}));
		handler.handlePacket(stream, packet(18, 6000, new byte[]{2, 0, 1, 'a'}));
		handler.resetStream(stream);
		// After the reset a data packet at 100, below the earlier 6000, must still reach the
		// writer.
		handler.handlePacket(stream, packet(18, 100, new byte[]{2, 0, 1, 'b'}));
		// All three packets arrive, in the order they were handled.
		assertEquals(List.of("9@5000", "18@6000", "18@100"), written);
	}

	// the reader of chunks from an HTTP store
	@Test
	public void chunkResponseHeaderReadInTwoPartsIsKept() throws Exception
	{
		// Port 0 lets the system pick a free port.
		try (ServerSocket server = new ServerSocket(0))
		{
			Thread answer = new Thread(() ->
			{
				try (Socket socket = server.accept())
				{
					// Reads the request once before answering.
					socket.getInputStream().read(new byte[64]);
					OutputStream out = socket.getOutputStream();
					// The status line is flushed on its own, then after a 300 ms pause the blank
					// line that ends the header, so the reader gets the header in two reads.
					out.write("HTTP/1.1 200 OK\r\n".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("\r\n".getBytes());
					out.flush();
				}
				catch (Exception e)
				{
				}
			});
			answer.start();
			// the reader's header names are hidden strings (no status is read), so the test sends the request itself
			var reader = new HTTPDvrByteReader("127.0.0.1", server.getLocalPort())
			{
				String header()
				{
					connect();
					SendResult result = sendRequest("/chunk".getBytes(), 0, false);
					close();
					// headerLength bounds the header bytes within result.buffer.
					return new String(result.buffer, 0, (int)result.headerLength);
				}
			};
			String header = reader.header();
			// Waits for the answering thread before checking the header.
			answer.join();
			assertEquals("HTTP/1.1 200 OK\r\n\r\n", header);
		}
	}
}
