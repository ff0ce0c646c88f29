package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ResponseStreams: the streams of a client that have media to send; output lets each
 * stream's player write its media to the client's output.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public ResponseStreams()
	{
	}

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized int size()
	{
		return streams.size();
	}

	public synchronized void clear()
	{
		streams.clear();
	}

	/**
	 * Writes the media of the waiting streams and takes them off the list.
	 * @return count of bytes written
	 */
	public int output(OutputStream out, Client client)
	{
		IMediaStreamOutputControl control = (out instanceof IMediaStreamOutputControl) ? (IMediaStreamOutputControl)out : null;

		List<IMediaStream> toPlay = null;
		synchronized (this)
		{
			toPlay = new ArrayList<IMediaStream>(streams);
		}

		int count = 0;
		if (control != null)
			control.startResponseStreams(client, this);
		try
		{
			for (IMediaStream stream : toPlay)
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;

				if (control != null)
					control.startStreamPlay(stream);
				try
				{
					long[] counters = new long[8];
					int len = player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counters);
					if (len > 0)
					{
						count += len;
						client.incrementMediaOutBytes(len, counters[1] + counters[3] + counters[5] + counters[7]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
				}
				finally
				{
					if (control != null)
						control.stopStreamPlay(stream);
				}
			}
		}
		finally
		{
			if (control != null)
				control.stopResponseStreams(client, this);
		}

		synchronized (this)
		{
			streams.removeAll(toPlay);
		}
		return count;
	}
}
