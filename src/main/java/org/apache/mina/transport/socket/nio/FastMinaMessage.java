package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * @class FastMinaMessage
 * A message made of several buffers written one after the other, with its total size.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> bodyList = null;
	private int size = 0;

	/**
	 * size is stored as given, not computed from the buffers, so callers must keep it equal to
	 * their total.
	 */
	public FastMinaMessage(List<ByteBuffer> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public List<ByteBuffer> getBodyList()
	{
		return bodyList;
	}

	public int getSize()
	{
		return size;
	}
}
