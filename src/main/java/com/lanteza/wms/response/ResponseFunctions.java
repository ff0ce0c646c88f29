package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ResponseFunctions: the messages waiting to go out to a client, in the order they were added.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public ResponseFunctions()
	{
	}

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public synchronized int size()
	{
		return functions.size();
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	/**
	 * Writes the waiting messages to out and takes them off the list; a message marked
	 * doBreak ends this output (the ones after it wait for the next).
	 * @return count of bytes written
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> toWrite = new ArrayList<ResponseFunction>();
		synchronized (this)
		{
			while (functions.size() > 0)
			{
				ResponseFunction function = functions.remove(0);
				toWrite.add(function);
				if (function.doBreak)
					break;
			}
		}

		int count = 0;
		for (ResponseFunction function : toWrite)
			count += function.write(out, chunkSize);
		return count;
	}
}
