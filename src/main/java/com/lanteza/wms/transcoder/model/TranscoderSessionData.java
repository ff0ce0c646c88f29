/*
 * Keeps the data encodes of a transcoder session by destination name, in the order the names were
 * first added, and creates each one on first request. Every read and write of the map takes one
 * lock, and getEncodes hands back a snapshot list that callers can walk without holding it.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data part of a transcoder session: the data encodes by destination name.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			// A repeated name returns the encode already stored instead of replacing it, so
			// callers that add the same name share one object.
			TranscoderSessionDataEncode encode = encodes.get(name);
			if (encode == null)
			{
				encode = new TranscoderSessionDataEncode(name);
				encodes.put(name, encode);
			}
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionDataEncode> getEncodes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionDataEncode>(encodes.values());
		}
	}
}
