/*
 * Builds a stream from the vhost's stream type list. The type's StreamItem names the class to
 * instantiate, the properties the stream is initialised with and, optionally, a play class that is
 * attached as its player.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

/**
 * MediaStreamFactory: makes the stream of a stream type from the vhost's stream type list
 * (the stream class and the play class are named in its StreamItem).
 */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream stream = null;

		try
		{
			IVHost vhost = streams.getVHost();
			StreamList streamList = vhost == null ? null : vhost.getStreamTypes();
			// A missing vhost, stream list or type name ends the same way as an unknown type: one
			// error log line and a null result.
			StreamItem streamItem = (streamList == null || streamType == null) ? null : streamList.getStreamDef(streamType);
			if (streamItem == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: no stream type: " + streamType);
				return null;
			}

			// The base class needs a public no-argument constructor and must implement
			// IMediaStream; otherwise newInstance or the cast throws, and the catch below logs it.
			stream = (IMediaStream)Class.forName(streamItem.getBaseClass()).newInstance();
			stream.init(streams, streamId, streamItem.getProperties());
			stream.setStreamType(streamType);

			String playClass = streamItem.getPlayClass();
			// A blank play class leaves the stream with no player; the name is trimmed before it
			// is loaded.
			if (playClass != null && playClass.trim().length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass.trim()).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
		}

		// After an exception this is null if the class could not be made, or else the stream as
		// far as it was set up.
		return stream;
	}
}
