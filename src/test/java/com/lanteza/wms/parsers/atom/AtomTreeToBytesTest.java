/*
 * Checks that a byte image of nested boxes, parsed by AtomBytesToTree and written back by
 * AtomTreeToBytes, comes out byte for byte the same, and that a changed payload shows in the
 * rewritten sizes. A second test feeds hand-built trun and mfhd payloads to AtomDetailParser and
 * reads back the decoded sample and sequence fields.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AtomTreeToBytesTest
{
	/**
	 * Writes one box as a 4-byte size that counts the 8-byte header, then the first 4 bytes of the
	 * id, then the payload; an empty free box is 8 bytes and the 5-byte mdat is 13.
	 */
	private static void box(ByteArrayOutputStream out, String id, byte[] payload)
	{
		out.write(BufferUtils.intToByteArray(8 + payload.length, 4), 0, 4);
		out.write(id.getBytes(), 0, 4);
		out.write(payload, 0, payload.length);
	}

	@Test
	public void treeFromBytesWritesBackEqual()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		box(out, "ftyp", "isom\0\0\0\1isomavc1".getBytes());
		ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
		box(mvhd, "mvhd", new byte[100]);
		// The moov payload is the whole 108-byte mvhd box, so moov is 116 bytes and mvhd is not a
		// direct child of the root.
		box(out, "moov", mvhd.toByteArray());
		box(out, "free", new byte[0]);
		box(out, "mdat", new byte[] {1, 2, 3, 4, 5});
		byte[] bytes = out.toByteArray();

		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(4, root.getAtoms().size());
		assertEquals("ftyp", root.getAtoms().get(0).getId());
		assertEquals(5, root.getAtom("mdat").getDataLen());
		// The root's length equals the whole image, so the root adds no header bytes of its own.
		assertEquals(bytes.length, root.getAtomLength());
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));

		// a changed payload changes the box size
		root.getAtom("free").setData(new byte[] {9, 9});
		byte[] changed = new AtomTreeToBytes().toBytes(root);
		// The free box grows from 8 to 10 bytes and every other box is unchanged, so the image
		// grows by exactly 2.
		assertEquals(bytes.length + 2, changed.length);
		IAtom again = new AtomBytesToTree().bytesToAtoms(changed);
		assertArrayEquals(new byte[] {9, 9}, again.getAtom("free").getData());
	}

	@Test
	public void parsesTrackRunByItsFlags()
	{
		// flags: data offset, sample duration, size and composition offset; two samples
		byte[] trun = new byte[] {0, 0, 0x0b, 0x01, 0, 0, 0, 2, 0, 0, 0, 100,
			0, 0, 0x0b, (byte)0xb8, 0, 0, 0x10, 0, 0, 0, 0, 0,
			0, 0, 0x0b, (byte)0xb8, 0, 0, 0x02, 0, 0, 0, 0x0b, (byte)0xb8};
		Atom atom = new Atom("trun");
		atom.setData(trun);
		// After the version and flags word come the sample count 2 and the data offset 100, then
		// per sample the fields the flags select; the asserts read 0x0bb8 as 3000, 0x1000 as 4096
		// and 0x200 as 512.
		TrunData data = AtomDetailParser.parseTrunAtom(atom);
		assertEquals(2, data.records.size());
		assertEquals(3000, data.records.get(0).duration);
		assertEquals(4096, data.records.get(0).size);
		assertEquals(512, data.records.get(1).size);
		assertEquals(3000, data.records.get(1).ctts);

		Atom mfhd = new Atom("mfhd");
		// The mfhd payload is a zero version and flags word followed by the 4-byte sequence number
		// 7.
		mfhd.setData(new byte[] {0, 0, 0, 0, 0, 0, 0, 7});
		assertEquals(7, AtomDetailParser.parseMfhdAtom(mfhd).sequence);
	}
}
