package com.lanteza.wms.client;

/**
 * ClientID: hands out client ids in turn, from a first id on.
 */
public class ClientID
{
	/**
	 * Ids are never handed out concurrently, because getNextId is synchronized.
	 */
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int getNextId()
	{
		int id = nextId++;
		// When the counter wraps past Integer.MAX_VALUE, ids restart at 1, skipping 0 and
		// negatives.
		if (nextId < 0)
			nextId = 1;
		return id;
	}
}
