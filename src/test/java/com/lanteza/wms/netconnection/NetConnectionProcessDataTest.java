package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionProcessDataTest
{
	// set chunk size message (type 1) with a full chunk header on chunk stream 2, body 4096
	private static final byte[] SET_CHUNK_SIZE = {0x02, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0x10, 0};

	// an application instance that only holds its stream map
	private static NetConnection netConnection()
	{
		final MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] {IApplicationInstance.class}, (proxy, method, args) ->
			method.getName().equals("getStreams") ? streams[0] : null);
		streams[0] = new MediaStreamMap(appInstance);
		return new NetConnection(appInstance, 1);
	}

	private static void feed(NetConnection nc, byte[] bytes, int from, int to)
	{
		byte[] part = new byte[to - from];
		System.arraycopy(bytes, from, part, 0, part.length);
		List<RequestFunction> pending = new ArrayList<RequestFunction>();
		NetConnectionProcessData.processNextRequest(nc, ByteBuffer.wrap(part), 0, part.length, pending);
	}

	@Test
	public void chunkSplitOverReadsAndShortHeadersAreRead()
	{
		NetConnection nc = netConnection();
		// the first read ends inside the chunk: it is kept as left over data
		feed(nc, SET_CHUNK_SIZE, 0, 10);
		assertEquals(128, nc.getReceiveChunkSize());
		assertNotNull(nc.getLeftOverData());
		// rest of the chunk, then a second message with an 8 byte header (0x42) on the same chunk stream: 256
		byte[] rest = new byte[SET_CHUNK_SIZE.length - 10 + 12];
		System.arraycopy(SET_CHUNK_SIZE, 10, rest, 0, SET_CHUNK_SIZE.length - 10);
		byte[] second = {0x42, 0, 0, 0, 0, 0, 4, 1, 0, 0, 1, 0};
		System.arraycopy(second, 0, rest, SET_CHUNK_SIZE.length - 10, second.length);
		feed(nc, rest, 0, rest.length);
		assertNull(nc.getLeftOverData());
		assertEquals(256, nc.getReceiveChunkSize());
		assertEquals(1, nc.getReqAMFObjs().get(2).getType());
	}

	@Test
	public void pingRequestIsAnsweredWithItsTimestamp()
	{
		NetConnection nc = netConnection();
		// user control message (type 4), event 6 (ping request) with timestamp 0x12345678
		byte[] ping = {0x02, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78};
		feed(nc, ping, 0, ping.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nc.getRespFunctions().output(out, 128);
		byte[] pong = {0x02, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78};
		assertArrayEquals(pong, out.toByteArray());
	}
}
