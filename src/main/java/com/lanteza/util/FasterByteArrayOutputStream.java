/*
 * Collects written bytes as an ordered list of blocks, each paired with an {offset, length} range.
 * Copied writes fill blocks of blockSize bytes, and by-reference writes add the caller's array as
 * a block of its own. size, toByteArray, getBuffers and encrypt all walk blocks and blockRanges in
 * step, so the two lists must keep the same length and order.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * @class FasterByteArrayOutputStream
 * Keeps written bytes in blocks of blockSize bytes (arrays written by reference are kept as
 * they are), so a response is sent from its blocks with no copy into one big array.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 10240;

	protected int blockSize = DEFAULT_BLOCKSIZE;
	protected List<byte[]> blocks = new ArrayList<byte[]>();
	protected List<int[]> blockRanges = new ArrayList<int[]>();	// {offset, length} per block
	protected byte[] currBlock = null;
	protected int[] currRange = null;
	protected int count = 0;		// bytes written
	protected int currPos = 0;		// write position

	public FasterByteArrayOutputStream()
	{
		this(DEFAULT_BLOCKSIZE);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCKSIZE;
	}

	public void write(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
			throw new IndexOutOfBoundsException();
		while (len > 0)
		{
			// A new block starts when none is open, after a by-reference write has closed it, or
			// when the open one is full.
			if (currBlock == null || currRange[1] >= currBlock.length)
			{
				currBlock = new byte[Math.max(blockSize, 1)];
				currRange = new int[] {0, 0};
				blocks.add(currBlock);
				blockRanges.add(currRange);
			}
			int n = Math.min(len, currBlock.length - currRange[1]);
			System.arraycopy(b, off, currBlock, currRange[1], n);
			currRange[1] += n;
			off += n;
			len -= n;
			count += n;
			currPos += n;
		}
	}

	public void write(byte[] b, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(b, off, len);
			return;
		}
		if (off < 0 || len < 0 || off + len > b.length)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return;
		// The caller's array is kept, not copied, so changing it later changes what this stream
		// holds.
		blocks.add(b);
		blockRanges.add(new int[] {off, len});
		currBlock = null;	// the next copied bytes go into a new block after this one
		currRange = null;
		count += len;
		currPos += len;
	}

	public int write(byte[] b, int off, int len, int dts, byte ct, int csize)
	{
		int total = 0;
		int copied = 0;
		byte[] header = new byte[] {ct};
		while (copied < len)
		{
			// Bytes left before the next chunk boundary; the header goes in only at a boundary
			// past the message start. Example: csize 128, dts 100, len 60 writes 28 bytes, then
			// the header, then 32 bytes, and returns 61.
			int next = csize - (dts % csize);
			if (next == csize && dts > 0)
			{
				write(header, 0, 1);
				total++;
			}
			int writeLen = Math.min(next, len - copied);
			write(b, off + copied, writeLen);
			copied += writeLen;
			dts += writeLen;
			total += writeLen;
		}
		return total;
	}

	public int size()
	{
		// Sums the ranges rather than reading count, so the result matches what the blocks hold.
		int size = 0;
		for (int[] range : blockRanges)
			size += range[1];
		return size;
	}

	public void reset()
	{
		blocks.clear();
		blockRanges.clear();
		currBlock = null;
		currRange = null;
		count = 0;
		currPos = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size()];
		int pos = 0;
		for (int i = 0; i < blocks.size(); i++)
		{
			int[] range = blockRanges.get(i);
			System.arraycopy(blocks.get(i), range[0], ret, pos, range[1]);
			pos += range[1];
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (int i = 0; i < blocks.size(); i++)
		{
			int[] range = blockRanges.get(i);
			// Empty ranges are left out, and slice makes each buffer's position 0 the first byte
			// of its range.
			if (range[1] > 0)
				ret.add(ByteBuffer.wrap(blocks.get(i), range[0], range[1]).slice());
		}
		return ret;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		boolean skip = skipFirstByte;
		for (int i = 0; i < blocks.size(); i++)
		{
			int[] range = blockRanges.get(i);
			int offset = range[0];
			int len = range[1];
			// skipFirstByte applies only to the first non-empty range, so the byte left plain is
			// the first byte of the stream.
			if (skip && len > 0)
			{
				offset++;
				len--;
				skip = false;
			}
			if (len > 0)
				encrypt.encrypt(blocks.get(i), offset, len);
		}
	}
}
