/*
 * Sets up live play for HTTP streamer repeating on an origin, whose player starts as a
 * NullLivePlayer and may be replaced by a player class named in a packetizer definition.
 * initLiveStreamRepeating walks the application instance, virtual host, packetizer list and
 * packetizer definition, then reads the repeater player class name. It instantiates that class
 * reflectively and initializes it with the parent stream and the stream map. A missing link or a
 * failed class load keeps the current player.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// The placeholder is set before super.init so that a player exists even when no repeater
		// class is configured or loading fails.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}

	public void initLiveStreamRepeating(String originStreamName, String packetizerName)
	{
		super.initLiveStreamRepeating(originStreamName, packetizerName);
		
		try
		{
			// Reaches the application through the parent stream's map rather than the stored
			// streams field; a null instance, host or list returns without logging.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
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
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.substring(57 * 57, "")+packetizerName);
						}
						else
						{
							String playerClassStr = packetizerItem.getLiveRepeaterPlayerClass();
							if(playerClassStr == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence("", 37 - 15)+playerClassStr);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.substring(19 * 19, "")+playerClassStr);
								// Kept local so that the player field changes only after
								// newInstance succeeds.
								ILivePlayer livePlayer = null;
								
								try
								{
									Class<?> playerClass = Class.forName(playerClassStr);
									
									if (playerClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.substring(50 - -46, "")+playerClassStr);
										return;
									}	
									
									livePlayer = (ILivePlayer)playerClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.subSequence("", 45 - -29)+e.toString());
								}
								
								if (livePlayer == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.substring(359 / 59, "")+playerClassStr);
								}
								else
								{
									// The new player is stored before its init runs, and it
									// receives the same parent and streams this handler was
									// initialized with.
									this.player = livePlayer;
									livePlayer.init(parent, streams);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.substring(800 / 135, "")+e.toString());
		}
	}

}
