package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * @class IFasterByteArrayOutputStream
 * An output stream that keeps what is written as a list of blocks, so that it can be sent
 * without one more copy. It is an OutputStream (response bodies hand it out as one), hence
 * an abstract class.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] b, int off, int len);

	public void write(byte[] b)
	{
		// A null b throws, because b.length is read.
		write(b, 0, b.length);
	}

	public void write(int b)
	{
		// Only the low 8 bits of b are written, as OutputStream.write(int) requires.
		write(new byte[] {(byte)b}, 0, 1);
	}

	/**
	 * Writes len bytes of an RTMP message body whose first byte is at message offset dts,
	 * putting the one byte chunk header ct in front of every chunk of csize bytes but the
	 * first. Returns the count of bytes written, headers included.
	 */
	public abstract int write(byte[] b, int off, int len, int dts, byte ct, int csize);

	public int write(byte[] b, int off, int len, int dts, int ct, int csize)
	{
		// Only the low byte of ct is used.
		return write(b, off, len, dts, (byte)ct, csize);
	}

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	/**
	 * Encrypts the bytes written so far in place, in order, with the session's stream
	 * cipher; skipFirstByte leaves the first byte (an RTMPT interval byte) as it is.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
}
