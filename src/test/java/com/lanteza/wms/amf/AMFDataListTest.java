/*
 * Round-trips AMF command lists and values through serialize and the byte-array and buffer
 * readers, both in AMF0 and with AMF3 target encoding. command builds a string, a number and an
 * object holding a nested object. assertCommand checks each decoded field and also compares the
 * object with a freshly built one, so every round trip is checked against the same source. Other
 * tests cover AMF3 string and byte-array references, U29 integer sizes, an unknown marker and a
 * truncated string.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AMFDataListTest
{
	private static AMFDataList command()
	{
		AMFDataObj nested = new AMFDataObj();
		nested.put("codec", "H264");
		nested.put("width", 640);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("info", nested);
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.5);
		list.add(obj);
		return list;
	}

	private static void assertCommand(AMFDataList list)
	{
		assertEquals(3, list.size());
		assertEquals(AMFData.AMFTYPE_STRING, list.get(0).getType());
		assertEquals("connect", list.getString(0));
		assertEquals(1.5, list.getDouble(1), 0.0);
		AMFDataObj obj = list.getObject(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(Boolean.FALSE, obj.get("fpad").getValue());
		assertEquals("H264", obj.getObject("info").getString("codec"));
		assertEquals(640, obj.getObject("info").getInt("width"));
		assertEquals(command().getObject(2), obj);
	}

	@Test
	public void commandRoundTripAMF0()
	{
		byte[] bytes = command().serialize();
		// string marker, length, text
		assertEquals(2, bytes[0]);
		// Bytes 1 and 2 hold the big-endian 16-bit length, 7 for "connect". The text therefore
		// runs from index 3 to 9, and the number marker lands at index 10.
		assertEquals(7, bytes[2]);
		assertEquals("connect", new String(bytes, 3, 7));
		// number marker
		assertEquals(0, bytes[10]);
		// object ends with an empty key and the end marker
		assertEquals(9, bytes[bytes.length - 1]);
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void commandRoundTripAMF3()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = command().serialize(context);
		// method name and number stay AMF0, the object goes behind an AMF3 switch
		assertEquals(2, bytes[0]);
		// The string takes 10 bytes and the number takes 9 (a marker plus an 8-byte double), so
		// index 19 holds the switch marker 0x11 and index 20 the AMF3 object marker.
		assertEquals(0x11, bytes[19]);
		assertEquals(AMFData.AMF3TYPE_OBJECT, bytes[20]);
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3ValuesUseReferencesAndIntegers()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", "same");
		obj.put("b", "same");
		obj.put("n", -1);
		// 1 << 28 is one past the largest 29-bit signed value (0x0fffffff), so this checks that a
		// value outside that range still reads back equal.
		obj.put("big", 1 << 28);
		AMFDataByteArray byteArray = new AMFDataByteArray(new byte[] {1, 2, 3});
		obj.put("bytes", byteArray);
		obj.put("bytesAgain", byteArray);

		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
		obj.serialize(new java.io.DataOutputStream(os), AMFData.createContextSerialize(3));
		byte[] bytes = os.toByteArray();

		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		context.setObjectEncoding(3);
		AMFDataObj back = (AMFDataObj)AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), context);
		assertEquals("same", back.getString("b"));
		assertEquals(-1, back.getInt("n"));
		assertEquals(1 << 28, back.getInt("big"));
		assertArrayEquals(new byte[] {1, 2, 3}, ((AMFDataByteArray)back.get("bytes")).getData());
		// assertSame shows that the second entry was read as a reference to the first byte array,
		// not as a second copy.
		assertSame(back.get("bytes"), back.get("bytesAgain"));
	}

	@Test
	public void u29Boundaries()
	{
		// The pairs mark where the U29 encoding grows by a byte: 7 bits fit in one byte, 14 in two
		// and 21 in three, and four bytes carry 29. Negative values take all four bytes.
		int[] values = {0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0x0fffffff, -1, -0x10000000};
		int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4, 4, 4};
		for (int i = 0; i < values.length; i++)
		{
			java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
			try
			{
				AMF3Utils.serializeInt(new java.io.DataOutputStream(os), values[i]);
			}
			catch (java.io.IOException e)
			{
				fail(e.toString());
			}
			assertEquals("size of " + values[i], sizes[i], os.size());
			// The sign must be restored: -0x10000000, the lowest 29-bit value, has to come back
			// negative.
			assertEquals(values[i], AMF3Utils.deserializeSignedInt(ByteBuffer.wrap(os.toByteArray())));
		}
	}

	@Test
	public void badMarkerIsSkippedAndShortBufferStops()
	{
		// "a", an unknown marker (13), "b"
		byte[] bad = {2, 0, 1, 'a', 13, 2, 0, 1, 'b'};
		// The element with marker 13 is dropped and reading goes on, so the two entries "a" and
		// "b" remain.
		AMFDataList list = new AMFDataList(bad);
		assertEquals(2, list.size());
		assertEquals("b", list.getString(1));

		// "a", then a string that claims 10 bytes but has 2
		byte[] shortBuffer = {2, 0, 1, 'a', 2, 0, 10, 'x', 'y'};
		// The string that claims 10 bytes with only 2 left stops the read, and only the complete
		// "a" is kept.
		list = new AMFDataList(shortBuffer);
		assertEquals(1, list.size());
		assertEquals("a", list.getString(0));
	}

	@Test
	public void mixedArrayAndDateRoundTripAMF3()
	{
		AMFDataMixedArray array = new AMFDataMixedArray();
		// Numeric string keys and a named key together make the array mixed, so both kinds must
		// survive AMF3.
		array.put("0", "first");
		array.put("1", "second");
		array.put("name", "cue");
		AMFDataList list = new AMFDataList();
		list.add("onCuePoint");
		list.add(array);
		list.add(new java.util.Date(1234567L));
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		AMFDataList back = new AMFDataList(list.serialize(context));
		assertEquals(3, back.size());
		AMFDataMixedArray backArray = (AMFDataMixedArray)back.get(1);
		assertEquals("second", backArray.getString("1"));
		assertEquals("cue", backArray.getString("name"));
		// The date keeps its milliseconds value, 1234567, through the AMF3 encoding.
		assertEquals(1234567L, back.getDate(2).getTime());
	}
}
