/*
 * Checks the writing side of responses: a ResponseFunction holding an onStatus command is written
 * with a 16-byte chunk size and reassembled by a RequestFunction into the same AMF values.
 * ResponseFunctions writes queued functions in order, and one marked doBreak ends an output call,
 * leaving the rest pending for the next call.
 */
package com.lanteza.wms.response;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ResponseFunctionTest
{
	@Test
	public void commandIsWrittenInChunksAndReadBack()
	{
		ResponseFunction function = new ResponseFunction((IClient)null);
		function.createDefaultMessage("onStatus", 5);
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		function.addBody(info);
		function.setSrc(1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The chunk size of 16 cuts the body after every 16 bytes; write returns the byte count,
		// which has to match what reached the stream.
		int written = function.write(out, 16);
		byte[] b = out.toByteArray();
		assertEquals(b.length, written);

		// full header on chunk stream 3: timecode, size, type 20, stream id 1 (little endian)
		assertEquals(0x03, b[0]);
		// The body length is the 3-byte big-endian field that follows the 3-byte timecode.
		int size = ((b[4] & 0xff) << 16) | ((b[5] & 0xff) << 8) | (b[6] & 0xff);
		assertEquals(0x14, b[7]);
		// The stream id set by setSrc is the only header field in little-endian order.
		assertArrayEquals(new byte[] {1, 0, 0, 0}, new byte[] {b[8], b[9], b[10], b[11]});

		// the body comes in chunks of 16 bytes, each after the first behind a one byte header (0xC3)
		RequestFunction request = new RequestFunction();
		request.setType(0x14);
		request.setSize(size);
		// The body starts after the 12-byte full header.
		int pos = 12;
		int got = 0;
		while (got < size)
		{
			// A 40-byte body, for example, would come as 16, 16 and 8 bytes, with 0xC3 before the
			// second and third chunks, giving 12 + 40 + 2 = 54 bytes in all.
			if (got > 0)
				assertEquals((byte)0xC3, b[pos++]);
			int len = Math.min(16, size - got);
			request.addData(b, pos, len);
			pos += len;
			got += len;
		}
		// Landing exactly on the end shows that nothing follows the last chunk.
		assertEquals(b.length, pos);
		assertFalse(request.isPartial());

		AMFDataList message = request.getMessage();
		assertEquals("onStatus", message.getString(0));
		assertEquals(5, message.getInt(1));
		// The info object sits at index 3, after the name, the transaction number and the item at
		// index 2.
		assertEquals("status", ((AMFDataObj)message.get(3)).getString("level"));
	}

	@Test
	public void functionsGoOutInOrderAndStopAtBreak() throws Exception
	{
		ResponseFunctions functions = new ResponseFunctions();
		ResponseFunction first = new ResponseFunction((IClient)null);
		first.addBytes(new byte[] {1, 2});
		first.doBreak = true;
		ResponseFunction second = new ResponseFunction((IClient)null);
		second.addBytes(new byte[] {3});
		functions.add(first);
		functions.add(second);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first call writes only the 2 bytes of first and stops at its doBreak, leaving second
		// queued; the second call writes its single byte.
		assertEquals(2, functions.output(out, 128));
		assertArrayEquals(new byte[] {1, 2}, out.toByteArray());
		assertTrue(functions.isPending());
		assertEquals(1, functions.output(out, 128));
		assertFalse(functions.isPending());
	}
}
