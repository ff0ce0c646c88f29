/*
 * Sets up a live stream buffer for HTTP streamer repeating whose receiver starts as a
 * NullLiveReceiver and may be replaced by a receiver class named in a packetizer definition.
 * initLiveStreamRepeating follows the chain of application instance, virtual host, packetizer list
 * and packetizer definition. It then reads the repeater receiver class name, instantiates that
 * class reflectively and calls its init with this buffer. A missing link or a failed class load
 * leaves the previous receiver in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{

	}

	public void init(MediaStreamMap streams, int index, WMSProperties streamProps)
	{
		// The placeholder is assigned before super.init, so the receiver is already set when base
		// initialization runs and stays non-null when no repeater class is configured.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, index, streamProps);
	}
		
	public void initLiveStreamRepeating(String originStreamName, String packetizerName)
	{
		super.initLiveStreamRepeating(originStreamName, packetizerName);

		try
		{
			// A null application instance, host or packetizer list ends the method without any log
			// entry.
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList packetizers = vhost.getLiveStreamPacketizerList();
					if (packetizers != null)
					{
						LiveStreamPacketizerItem packetizerItem = packetizers.getLiveStreamPacketizerDef(packetizerName);
						if(packetizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence("", -28 - -14)+packetizerName);
						}
						else
						{
							String receiverClassStr = packetizerItem.getLiveRepeaterReceiverClass();
							if(receiverClassStr == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence("", 47 * 21)+receiverClassStr);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.substring(600 / 184, "")+receiverClassStr);
								// This local variable shadows the field, so the field is replaced
								// only after construction succeeds and a failed class load keeps
								// the existing receiver.
								ILiveReceiver liveReceiver = null;
								
								try
								{
									Class<?> receiverClass = Class.forName(receiverClassStr);
									
									if (receiverClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.substring(27 * 37, "")+receiverClassStr);
										return;
									}	
									
									liveReceiver = (ILiveReceiver)receiverClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.subSequence("", 55 * 31)+e.toString());
								}
								
								if (liveReceiver == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence("", 5 * 19)+receiverClassStr);
								}
								else
								{
									// The receiver is stored before its init runs, and init
									// receives this buffer as its owner.
									this.liveReceiver = liveReceiver;
									liveReceiver.init(this);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.substring(63 * 63, "")+e.toString());
		}
	}
}
