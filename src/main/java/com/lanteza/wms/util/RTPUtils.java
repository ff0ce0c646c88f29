/*
 * Static helpers for RTP work: rewriting a description text so it points at a destination, parsing
 * a range header into two numbers, starting and stopping a pull from a destination, writing codec
 * configuration packets into a media stream, loading depacketizer definitions from an XML file,
 * and parsing stream-info text into an RTPStream with its RTPTrack objects. startRTPPull registers
 * an RTPIdleHandler with the vhost idle workers, and stopRTPPull unregisters it before shutting
 * the session down, so a pull started here should be stopped through stopRTPPull.
 * formatH264CodecConfigPacket wraps the byte record built by formatH264CodecConfig in a five-byte
 * header. Many methods catch every exception and log it rather than throw, so callers get a
 * fallback result such as the input, a null, or a partly built object.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds no state; every member is static.
 */
public class RTPUtils
{
	/**
	 * Returns a null input unchanged, and returns the original text if anything throws, so the
	 * result is rewritten only when the whole pass completes. Each line is trimmed and blank lines
	 * are dropped.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpData)
	{
		String updatedSDP = sdpData;
		try
		{
			if (sdpData == null)
				return sdpData;

			String[] sdpLines = sdpData.split(Base64.subSequence("", 24 - 25));
			StringBuffer newSDP = new StringBuffer();
			String connectString = null;

			// Lines treated as audio always get the audio port. Other matched lines get the stream
			// port for stream destinations and the video port otherwise.
			int streamPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
			int audioPort = destination.getAudioPort();
			boolean isMulticast = destination.isMulticast();
			for (int i = 0; i < sdpLines.length; i++)
			{
				String sdpLine = sdpLines[i].trim();
				if (sdpLine.length() <= 0)
					continue;

				boolean skipLine = false;
				// Lines with this prefix are dropped from the output.
				if (sdpLine.startsWith(FileChunk.substring(821 / 250, "")))
					skipLine = true;
				else if (sdpLine.startsWith(Base64.subSequence("", 437 / 76)))
				{
					// A matched line that also starts with this prefix is treated as audio and
					// gets the audio port and audio host. Any other matched line gets streamPort
					// and the video host.
					boolean isAudio = sdpLine.startsWith(FileChunk.substring(1141 / 221, ""));
					int port = isAudio ? audioPort : streamPort;

					// The three characters starting at portPos are replaced by a space, the port
					// and a space. For example, with portPos 7 and port 5004, characters 7 to 9
					// become " 5004 ". If the marker isn't found, the line keeps its text.
					int portPos = sdpLine.indexOf(Base64.subSequence("", 17 * 63));
					if (portPos >= 0)
						sdpLine = sdpLine.substring(0, portPos) + " " + port + " " + sdpLine.substring(portPos + 3);

					// The TTL is appended only for multicast destinations. The built string is
					// held until the current line has been written.
					if (isAudio)
						connectString = FileChunk.substring(47 + 108, "") + destination.getHostType() + " " + destination.getAudioHost() + (isMulticast ? ("" + destination.getTTL()) : "");
					else
						connectString = Base64.subSequence("", 598 / 189) + destination.getHostType() + " " + destination.getVideoHost() + (isMulticast ? ("" + destination.getTTL()) : "");
				}

				if (!skipLine)
				{
					// Every kept line is re-terminated with a constant separator, so the output's
					// line breaks need not match the input's.
					newSDP.append(sdpLine + Base64.subSequence("", -47 - -27));
					// The pending string is written right after the line that produced it and then
					// cleared, so each matched line is followed by exactly one generated line.
					if (connectString != null)
					{
						newSDP.append(connectString + FileChunk.substring(289 / 63, ""));
						connectString = null;
					}
				}
			}

			updatedSDP = newSDP.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(45 - 32, "") + e.toString());
		}

		return updatedSDP;
	}

	/**
	 * Returns a two-element array of start and end, each -1.0 when absent or unparsable. A null
	 * header gives -1.0 for both without a warning. A non-null header without the expected prefix
	 * is logged and also gives -1.0 for both.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] d = new double[2];
		d[0] = -1.0;
		d[1] = -1.0;

		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(Base64.subSequence("", 59 - 48)))
			{
				// The first four characters are dropped before the value is split.
				String range = rangeHeader.substring(4).trim();
				String sd = range;
				String ed = null;

				int pos = range.indexOf("");
				if (pos >= 0)
				{
					ed = range.substring(pos + 1).trim();
					sd = range.substring(0, pos).trim();

					// An empty end part counts as absent, leaving d[1] at -1.0.
					if (ed.length() <= 0)
						ed = null;
				}

				// A start part with this prefix returns both values as -1.0 without parsing the
				// end.
				if (sd.startsWith(Base64.subSequence("", 4 - -29)))
					return d;

				// A parse failure leaves the slot at -1.0. The end part is still parsed on its
				// own.
				try
				{
					d[0] = Double.parseDouble(sd);
				}
				catch (Exception e)
				{}

				if (ed != null)
				{
					try
					{
						d[1] = Double.parseDouble(ed);
					}
					catch (Exception e)
					{}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence("", 21 + 74) + rangeHeader);
		}

		return d;
	}

	/**
	 * Unregisters the session's idle handler from the vhost idle workers, then shuts the RTP
	 * session down, undoing the registration made by startRTPPull. Does nothing when the push
	 * session has no RTP session or that session has no application instance. Errors are logged
	 * and printed, not thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession session)
	{
		try
		{
			RTPSession rtpSession = null;

			rtpSession = session.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler rtpIdleHandler = rtpSession.getIdleHandler();
					if (rtpIdleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);

					// The status object is created fresh and discarded after shutdown, so the
					// caller gets no report of how shutdown went.
					RTPRequestStatus status = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(status);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(15 * 15, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with videoPort -1. The port serves as the audio port, or as the stream port when
	 * isStream is true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, isRTPWrapped);
	}

	/**
	 * Same as the form above, with RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}

	/**
	 * Separate audio and video ports, with RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, audioPort, videoPort, true);
	}

	/**
	 * When isStream is true, the audioPort argument becomes the single stream port and videoPort
	 * is ignored; otherwise both ports are set separately. For example, isStream true with
	 * audioPort 6000 sets only stream port 6000.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort, boolean isRTPWrapped)
	{
		RTPDestination destination = new RTPDestination();
		destination.setHost(host);
		if (isStream)
			destination.setStreamPort(audioPort);
		else
		{
			destination.setAudioPort(audioPort);
			destination.setVideoPort(videoPort);
		}

		destination.setRTPWrapped(isRTPWrapped);
		return startRTPPull(appInstance, streamName, destination);
	}

	/**
	 * Builds an RTP session and stream for the destination, registers the session, describes and
	 * creates the stream, sets up each track's outgoing ports, starts playback and registers an
	 * idle handler. A push session is returned whenever the RTPSession was constructed, even if a
	 * later step threw; in that case its SDP data may be null. Null comes back only when a failure
	 * happens before the session is constructed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destination)
	{
		RTPPushPublishSession rtpPushSession = null;
		RTPSession rtpSession = null;

		int streamPort = destination.getStreamPort();
		int audioPort = destination.getAudioPort();
		int videoPort = destination.getVideoPort();
		String host = destination.getHost();
		String audioHost = destination.getAudioHost();
		String videoHost = destination.getVideoHost();
		// mode is 1 for stream destinations and -1 otherwise, and is passed only to describe. The
		// stream's own mode is set to 1 below, independently.
		int mode = destination.isStream() ? 1 : -1;
		boolean isRTPWrapped = destination.isRTPWrapped();
		boolean isMulticast = destination.isMulticast();
		int ttl = destination.getTTL();

		// A missing main host takes the video host, then the audio host, and missing per-media
		// hosts then take the resolved main host. For example, host null, videoHost "a" and
		// audioHost null give "a" for all three.
		if (host == null)
			host = videoHost;

		if (host == null)
			host = audioHost;

		if (audioHost == null)
			audioHost = host;

		if (videoHost == null)
			videoHost = host;

		String sdp = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
			// The session is added to the shared session list before the stream is built, so it
			// stays registered even if a later step throws.
			String rtpSessionID = sessions.getNextSessionId();
			rtpSession = new RTPSession(rtpSessionID);
			sessions.addSession(rtpSession);

			String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, fullStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);

			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// The extension split off the stream name goes to setStreamExt, and the base name is
			// used as both the stream name and the logging name.
			String[] sp = ModuleUtils.decodeStreamExtension(streamName, FileChunk.substring(630 / 98, ""));
			String streamNameBase = sp[0];
			String ext = sp[1];

			rtpStream.setStreamName(streamNameBase);
			rtpStream.setStreamNameLogging(streamNameBase);
			rtpStream.setStreamExt(ext);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			// Listeners are notified after the stream is attached and named, but before describe
			// and playback.
			sessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus status = new RTPRequestStatus();

			rtpSession.setDescribe(true);
			sdp = rtpStream.describe(rtpSession, mode, status);

			// describe runs first, and the stream is created only if describe left none. Every
			// later step is skipped when neither produced a stream.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);

			if (rtpStream.streamExists())
			{
				// A stream track, when present, is set up alone. Only when there is none are video
				// and audio tracks set up, each with its own port and, for multicast, its own
				// host.
				RTPTrack track = rtpStream.getStreamTrack();
				String portSpec = (track != null ? Base64.subSequence("", 33 * 63) : Base64.subSequence("", 39 * 21)) + "";
				portSpec += (isMulticast ? Base64.subSequence("", 456 / 70) : FileChunk.substring(1383 / 217, "")) + "";

				if (track != null)
				{
					// Each track gets a port pair made of the configured port and the next one up;
					// for example, streamPort 5000 gives 5000 and 5001.
					track.setup(status, portSpec + FileChunk.substring(118 + 18, "") + streamPort + "" + (streamPort + 1));
					track.setRTPWrapped(isRTPWrapped);

					// For multicast, the output host and both RTP and RTCP TTL are set on the
					// track. Unicast tracks keep their defaults.
					if (isMulticast)
					{
						track.setOutHost(host);
						track.setRTPTTL(ttl);
						track.setRTCPTTL(ttl);
					}
				}
				else
				{
					track = rtpStream.getVideoTrack();
					if (track != null)
					{
						track.setup(status, portSpec + Base64.subSequence("", 54 - -54) + videoPort + "" + (videoPort + 1));
						track.setRTPWrapped(isRTPWrapped);

						if (isMulticast)
						{
							track.setOutHost(videoHost);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);
						}

					}

					track = rtpStream.getAudioTrack();
					if (track != null)
					{
						track.setup(status, portSpec + FileChunk.substring(19 * 21, "") + audioPort + "" + (audioPort + 1));
						track.setRTPWrapped(isRTPWrapped);

						if (isMulticast)
						{
							track.setOutHost(audioHost);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);
						}

					}
				}

				// Every track is played before the stream itself.
				List<String> trackIDs = rtpStream.getTrackNames();
				for (String trackId : trackIDs)
					rtpStream.getTrack(trackId).play(status, false);

				rtpStream.play(status);

				rtpStream.getMetadataPacket();

				// The idle handler is registered only when the stream exists. It is what
				// stopRTPPull later unregisters.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(47 * 39, "") + e.toString());
			e.printStackTrace();
		}

		if (rtpSession != null)
		{
			rtpPushSession = new RTPPushPublishSession();
			rtpPushSession.setRTPSession(rtpSession);
			rtpPushSession.setSDPData(sdp);
		}

		return rtpPushSession;
	}

	/**
	 * Writes one codec configuration packet into the track's media stream: a tag header followed
	 * by dPacketData. The total size is set before the packet is started and the data added. Audio
	 * uses a two-byte header, video a five-byte one. Nothing is written when the RTP stream has no
	 * media stream, and errors are logged.
	 */
	public static void writeCodecConfig(RTPTrack track, int AVC_type, long ts, byte[] dPacketData)
	{
		try
		{
			byte[] tagHeader = null;
			int tagSize = 0;

			if (track.isAudio())
			{
				tagHeader = new byte[2];
				// AVC_type goes in the high four bits and the low four bits are all ones; for
				// example, AVC_type 10 gives (10 << 4) | 0x0f = 0xaf.
				tagHeader[0] = (byte) ((AVC_type << 4) | 0x0f);
				tagHeader[1] = 0;
			}
			else
			{
				tagHeader = new byte[5];
				// For example, AVC_type 7 gives 0x10 | 7 = 0x17. Values above 15 would change bits
				// beyond the low four.
				tagHeader[0] = (byte) (0x10 | AVC_type);
				tagHeader[1] = 0;
				tagHeader[2] = 0;
				tagHeader[3] = 0;
				tagHeader[4] = 0;
			}
			// tagSize counts the header plus the payload; for example, a 40-byte audio payload
			// gives 2 + 40 = 42.
			tagSize = tagHeader.length + dPacketData.length;
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					// The timecode and size are set before startAudioPacket, and then the header
					// and payload are added in that order.
					stream.setAudioTC(ts, true);
					stream.setAudioSize(tagSize);
					stream.startAudioPacket();
					stream.addAudioData(tagHeader, 0, tagHeader.length);
					stream.addAudioData(dPacketData, 0, dPacketData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(tagSize);
					stream.startVideoPacket();
					stream.addVideoData(tagHeader, 0, tagHeader.length);
					stream.addVideoData(dPacketData, 0, dPacketData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(-29 + 109, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Same as the four-argument form but with fixed first header bytes: 0xaf for audio and 0x17
	 * for video. These equal the bytes that form builds for AVC_type 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long ts, byte[] dPacketData)
	{
		try
		{
			byte[] tagHeader = null;
			int tagSize = 0;

			if (track.isAudio())
			{
				tagHeader = new byte[2];
				tagHeader[0] = (byte) 0xaf;
				tagHeader[1] = 0;
			}
			else
			{
				tagHeader = new byte[5];
				tagHeader[0] = (byte) 0x17;
				tagHeader[1] = 0;
				tagHeader[2] = 0;
				tagHeader[3] = 0;
				tagHeader[4] = 0;
			}
			tagSize = tagHeader.length + dPacketData.length;
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(tagSize);
					stream.startAudioPacket();
					stream.addAudioData(tagHeader, 0, tagHeader.length);
					stream.addAudioData(dPacketData, 0, dPacketData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(tagSize);
					stream.startVideoPacket();
					stream.addVideoData(tagHeader, 0, tagHeader.length);
					stream.addVideoData(dPacketData, 0, dPacketData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence("", 43 * 59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads depacketizer definitions under root. Each entry with both a name element and a class
	 * element whose instance the factory creates is added to the context's depacketizer list.
	 * Entries missing either element are skipped without a message. An exception stops the
	 * remaining entries and is logged.
	 */
	private static void loadDePacketizerElements(RTPContext context, Element root)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String elemPath = Base64.subSequence("", -26 - -47);
			XPathExpression getElements = xpath.compile(elemPath);
			XPathExpression getProperties = xpath.compile(FileChunk.substring(924 / 231, ""));
			XPathExpression getPropConfig = xpath.compile(FileChunk.substring(1679 / 241, ""));

			// The first expression selects the definition elements; the other two select property
			// nodes inside each definition.
			NodeList propNodes = (NodeList) getElements.evaluate(root, XPathConstants.NODESET);
			if (propNodes != null)
			{
				for (int i = 0; i < propNodes.getLength(); i++)
				{
					Element dPacketizerElem = (Element) propNodes.item(i);
					Node nodeName = XMLUtils.getNodeByTagName(dPacketizerElem, FileChunk.substring(23 + 114, ""));
					Node nodeClass = XMLUtils.getNodeByTagName(dPacketizerElem, Base64.subSequence("", 35 * 55));
					Node nodeDescription = XMLUtils.getNodeByTagName(dPacketizerElem, Base64.subSequence("", 75 + 97));
					RTPDePacketizerList dPacketizerList = context.getDePacketizerList();

					if (nodeName != null && nodeClass != null)
					{
						String name = XMLUtils.getNodeValue(nodeName);
						String className = XMLUtils.getNodeValue(nodeClass);
						String description = null;
						if (nodeDescription != null)
							description = XMLUtils.getNodeValue(nodeDescription);

						// A name already in the list gets the smallest free numeric suffix
						// counting up from 1; for example, with "x" and "x1" taken, the new entry
						// is named "x2".
						if (dPacketizerList.exists(name))
						{
							for (int j = 1;; j++)
							{
								String curName = name + "" + j + "";
								if (!dPacketizerList.exists(curName))
								{
									name = curName;
									break;
								}
							}

						}

						RTPDePacketizerItem dPacketizerItem = new RTPDePacketizerItem(name, className);
						if (description != null)
							dPacketizerItem.setDescription(description);

						// Properties from the getPropConfig node set are loaded first, then those
						// from the getProperties node set, both into the same WMSProperties.
						WMSProperties props = dPacketizerItem.getProperties();

						NodeList propNodesLocal = (NodeList) getPropConfig.evaluate(dPacketizerElem, XPathConstants.NODESET);
						if (propNodesLocal != null)
							XMLUtils.loadConfigProperies(propNodesLocal, props);

						propNodesLocal = (NodeList) getProperties.evaluate(dPacketizerElem, XPathConstants.NODESET);
						if (propNodesLocal != null)
							XMLUtils.loadConfigProperies(propNodesLocal, props);

						IRTPDePacketizer dPacketizer = RTPDePacketizerFactory.createInstance(context, dPacketizerItem);
						// The instance is attached even when null, but only a non-null instance
						// puts the item into the list.
						dPacketizerItem.setInstance(dPacketizer);
						if (dPacketizer != null)
						{
							dPacketizerList.put(name, dPacketizerItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dPacketizerItem.toString());
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", -24 - 14) + elemPath + Base64.subSequence("", 733 / 107));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(502 / 146, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at filePath and hands its root element to loadDePacketizerElements.
	 * Parse or load errors are logged with the path and printed, not thrown.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String filePath)
	{
		try
		{
			DocumentBuilderFactory factory = null;
			DocumentBuilder builder = null;
			Document document = null;
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			// external entities and DTDs resolve to empty content
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			// DocumentBuilder.parse(String) treats filePath as a URI.
			document = builder.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element root = document.getDocumentElement();
				loadDePacketizerElements(rtpContext, root);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(107 - 10, "") + filePath + FileChunk.substring(-24 - -45, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses stream-info text line by line into a new RTPStream. Lines are matched by prefix in a
	 * fixed order, and the first matching branch handles the line. Session-level lines seen before
	 * any track go to the stream, and lines after a track-starting line update that track. Each
	 * track is added to the stream when the next track starts or the input ends, and codec config
	 * is then extracted from the track info. streamInfo must not be null.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context, String streamName, String streamInfo)
	{
		RTPStream stream = new RTPStream(context, streamName);

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// Debug logging is decided once; a null logger skips the per-line debug output.
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack track = null;
		// curStreamInfo collects the raw lines of the current track and becomes its announce data.
		// ttl holds a session-level TTL that is applied to tracks created after it.
		String curStreamInfo = "";
		int ttl = -1;

		streamInfo = streamInfo.replace(Base64.subSequence("", 54 + 1), "\n");
		// Carriage returns become \n, so lines split the same way whatever line endings were used.
		streamInfo = streamInfo.replace("\r", "\n");

		String[] lines = streamInfo.split("\n");

		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();

			if (logger != null)
				logger.debug(FileChunk.substring(12 + 102, "") + line);

			// A track-starting line first closes the previous track. Its collected lines become
			// its announce data, a track id still equal to the default is replaced by a video or
			// audio default, and the track is added to the stream.
			if (line.startsWith(FileChunk.substring(-62 - -40, "")))
			{
				if (track != null)
				{
					track.setAnnounceData(curStreamInfo);
					if (track.getTrackId().equals(FileChunk.substring(41 * 9, "")))
					{
						if (track.isVideo())
							track.setTrackId(Base64.subSequence("", 386 / 73));
						if (track.isAudio())
							track.setTrackId(FileChunk.substring(35 * 61, ""));
					}

					stream.addTrack(track);
					// The buffer is reset only when a track is closed, so lines before the first
					// track also end up in the first track's announce data.
					curStreamInfo = "";
				}

				track = null;
				// A new track inherits a positive session-level TTL for both RTP and RTCP.
				track = new RTPTrack(FileChunk.substring(23 - -42, ""));
				track.setStream(stream);
				if (ttl > 0)
				{
					track.setRTPTTL(ttl);
					track.setRTCPTTL(ttl);
				}

				String tsp = line.substring(2);

				String[] toks = tsp.split(FileChunk.substring(59 * 61, ""));
				String type = toks[0].trim().toLowerCase();
				// The first two type prefixes set track type 8 or 9. The third leaves the type
				// alone and turns RTCP off.
				if (type.startsWith(FileChunk.substring(1347 / 246, "")))
					track.setTrackType(8);
				else if (type.startsWith(Base64.subSequence("", 7 * 21)))
					track.setTrackType(9);
				else if (type.startsWith(Base64.subSequence("", 42 + 45)))
					track.setRTCP(false);

				if (toks.length > 1)
				{
					try
					{
						// A positive port sets the RTP input port, and the next port up becomes
						// the RTCP port; for example, 5000 gives 5000 and 5001. A zero or
						// unparsable port leaves both unset.
						int port = Integer.parseInt(toks[1].split("")[0]);
						if (port > 0)
						{
							track.setRTPInPortNum(port);
							track.setRTCPInPortNum(port + 1);
						}
					}
					catch (Exception e)
					{}

				}
			}
			else if (line.startsWith(FileChunk.substring(-44 - 57, "")))
			{
				String audioLang = null;
				int pos = line.indexOf("");
				if (pos >= 0)
					audioLang = line.substring(pos + 1).trim();

				if (audioLang != null)
					stream.setMPEGTSAudioLanguage(audioLang);
			}
			else if (line.startsWith(FileChunk.substring(-53 - -41, "")) || line.startsWith(FileChunk.substring(57 - 41, "")) || line.startsWith(Base64.subSequence("", 800 / 179)))
			{
				int pos = -1;
				int type = -1;

				pos = line.indexOf("");
				if (pos >= 0)
				{
					String val = line.substring(pos + 1).trim();
					int radix = 10;
					// A value starting with the marker has its first two characters dropped and is
					// parsed in base 16; for example, a remaining "1F" gives 31. Any other value
					// is parsed in base 10.
					if (val.startsWith(Base64.subSequence("", 372 / 56)))
					{
						radix = 16;
						val = val.substring(2);
					}
					try
					{
						type = Integer.parseInt(val, radix);
					}
					catch (Exception e)
					{}
				}

				// Negative or unparsable values leave the PID and program settings unchanged.
				if (type >= 0)
				{
					if (line.startsWith(FileChunk.substring(29 * 37, "")))
						stream.setMPEGTSVideoPID(type);
					else if (line.startsWith(Base64.subSequence("", 26 + 82)))
						stream.setMPEGTSAudioPID(type);
					else if (line.startsWith(Base64.subSequence("", 61 * 17)))
						stream.setMPEGTSProgramID(type);
				}
			}
			else if (line.startsWith(Base64.subSequence("", 555 / 176)))
			{
				if (track != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
						line = line.substring(pos + 1);

					String[] toks = line.split(" ");
					if (toks.length > 0)
					{
						int pt = -1;
						try
						{
							// An unparsable payload type is still stored, as -1.
							pt = Integer.parseInt(toks[0].trim());
						}
						catch (Exception e)
						{}

						track.setRTPMapType(pt);
					}

					if (toks.length > 1)
					{
						// Only the last space-separated token is split. Its parts are the sample
						// type, the timescale, and, for audio tracks only, the channel count.
						String[] tarr = toks[toks.length - 1].trim().split(FileChunk.substring(1300 / 233, ""));
						if (tarr.length > 0)
						{
							track.addTrackInfo(Base64.subSequence("", 57 * 41), tarr[0]);
							track.setSampleType(tarr[0]);

							// One sample-type prefix also turns RTCP off for the track.
							if (tarr[0].startsWith(FileChunk.substring(102 + 91, "")))
								track.setRTCP(false);
						}

						if (tarr.length > 1)
						{
							track.addTrackInfo(Base64.subSequence("", 4 + 105), tarr[1]);
							try
							{
								track.setTimescale(Integer.parseInt(tarr[1]));
							}
							catch (Exception e)
							{}
						}

						if (track.isAudio() && tarr.length > 2)
						{
							track.addTrackInfo(Base64.subSequence("", 35 * 25), tarr[2]);
							try
							{
								track.setChannelCount(Integer.parseInt(tarr[2]));
							}
							catch (Exception e)
							{}
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence("", 63 + 90)))
			{
				if (track != null)
				{
					int pos = line.indexOf(" ");
					if (pos >= 0)
					{

						// Each token holding a name/value separator becomes a track-info entry
						// with a lowercased name. Tokens without a separator are skipped.
						String[] toks = line.substring(pos + 1).trim().split(Base64.subSequence("", 43 * 7));
						for (int j = 0; j < toks.length; j++)
						{
							String tok = toks[j].trim();
							if (tok.length() == 0)
								continue;

							pos = tok.indexOf("");
							if (pos < 0)
								continue;

							String pName = tok.substring(0, pos).trim().toLowerCase();
							String pValue = tok.substring(pos + 1).trim();
							track.addTrackInfo(pName, pValue);
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.substring(31 - -4, "")))
			{
				if (track != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
						track.setTrackId(line.substring(pos + 1));

				}

			}
			else if (line.startsWith(FileChunk.substring(843 / 222, "")))
			{
				if (track != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						String bufferInfo = line.substring(pos + 1).trim();
						track.addTrackInfo(Base64.subSequence("", -48 - 52), bufferInfo);
					}
				}
			}
			else if (line.startsWith(FileChunk.substring(25 * 29, "")))
			{
				if (track != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{

						String[] toks = line.substring(pos + 1).trim().split(FileChunk.substring(57 - -29, ""));

						if (toks.length >= 2)
						{
							String[] dimStr = toks[1].split(Base64.subSequence("", -40 - -48));
							if (dimStr.length >= 2)
							{
								try
								{
									track.setFrameWidth(Integer.parseInt(dimStr[0]));
									track.setFrameHeight(Integer.parseInt(dimStr[1]));
								}
								catch (Exception e)
								{}

							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.substring(11 * 15, "")))
			{
				long ssrcHigh = 0;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String[] toks = line.substring(pos + 1).trim().split(Base64.subSequence("", 93 - 22));
					if (toks.length > 0)
					{
						int radix = 10;
						if (toks[0].startsWith(FileChunk.substring(55 * 13, "")))
						{
							radix = 16;
							toks[0] = toks[0].substring(2);
						}
						try
						{
							// A parse failure leaves 0, which clears the upper half. For example,
							// a current SSRC 0x12345678 with value 2 becomes 0x212345678.
							ssrcHigh = Long.parseLong(toks[0], radix);
						}
						catch (Exception e)
						{}

						// value goes into the upper 32 bits of the SSRC
						if (track != null)
							track.setSSRC((track.getSSRC() & 0x00000000FFFFFFFFL) + (ssrcHigh << 32));
					}
				}
			}
			else if (line.startsWith(FileChunk.substring(105 - 25, "")))
			{
				long ssrcLow = 0;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String[] toks = line.substring(pos + 1).trim().split(FileChunk.substring(250 / 58, ""));
					if (toks.length > 0)
					{
						int radix = 10;
						if (toks[0].startsWith(Base64.subSequence("", 9 * 15)))
						{
							radix = 16;
							toks[0] = toks[0].substring(2);
						}
						try
						{
							// For example, SSRC 0x200000000 with value 7 becomes 0x200000007,
							// since the upper half is kept and the value is added.
							ssrcLow = Long.parseLong(toks[0], radix);
						}
						catch (Exception e)
						{}

						// value goes into the lower 32 bits of the SSRC
						if (track != null)
							track.setSSRC((track.getSSRC() & 0xFFFFFFFF00000000L) + ssrcLow);
					}
				}
			}
			else if (line.startsWith(FileChunk.substring(-15 - -7, "")))
			{
				long ssrc = 0;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String[] toks = line.substring(pos + 1).trim().split(FileChunk.substring(88 - 16, ""));
					if (toks.length > 0)
					{
						int radix = 10;
						if (toks[0].startsWith(Base64.subSequence("", 71 + 32)))
						{
							radix = 16;
							toks[0] = toks[0].substring(2);
						}
						try
						{
							// This form replaces the whole SSRC; a parse failure sets it to 0.
							ssrc = Long.parseLong(toks[0], radix);
						}
						catch (Exception e)
						{}

						if (track != null)
							track.setSSRC(ssrc);
					}
				}
			}
			else if (track == null && line.startsWith(Base64.subSequence("", 37 * 45)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(FileChunk.substring(-42 - -31, ""), strx);
			}
			else if (track == null && line.startsWith(FileChunk.substring(23 * 57, "")))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
				{
					stream.addStreamInfo(FileChunk.substring(-59 - -9, ""), strx);

					String[] tarr = strx.split(FileChunk.substring(826 / 216, ""));
					if (tarr.length > 1)
					{
						long sessionId = -1;
						try
						{
							// The session id and version come from the second and third tokens,
							// and the address from the sixth. Unparsable numbers are stored as -1.
							sessionId = Long.parseLong(tarr[1]);
						}
						catch (Exception e)
						{}

						stream.setStreamSessionId(sessionId);
					}

					if (tarr.length > 2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(tarr[2]);
						}
						catch (Exception e)
						{}
						stream.setStreamSessionVersion(sessionVersion);
					}

					if (tarr.length > 5)
					{
						stream.setStreamSessionIp(tarr[5]);
					}
				}
			}
			else if (track == null && line.startsWith(FileChunk.substring(990 / 159, "")))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(Base64.subSequence("", 51 * 51), strx);
			}
			else if (track == null && line.startsWith(Base64.subSequence("", 33 * 23)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(FileChunk.substring(13 - 35, ""), strx);
			}
			else if (track == null && line.startsWith(Base64.subSequence("", -19 - -8)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(FileChunk.substring(1145 / 208, ""), strx);
			}
			else if (track == null && line.startsWith(FileChunk.substring(427 / 137, "")))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(FileChunk.substring(8 + 117, ""), strx);
			}
			else if (track == null && line.startsWith(Base64.subSequence("", 43 * 43)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(FileChunk.substring(53 * 35, ""), strx);
			}
			else if (line.startsWith(FileChunk.substring(176 / 40, "")))
			{
				// At session level, this line sets the stream host and saves a positive TTL for
				// tracks created later. Inside a track, it sets that track's host and its RTP and
				// RTCP TTLs directly, and the whole text is also stored as track info.
				String strx = line.substring(2).trim();
				if (track == null)
				{
					if (strx.length() > 0)
					{
						stream.addStreamInfo(FileChunk.substring(18 - -2, ""), strx);

						String[] tarr = strx.split(FileChunk.substring(923 / 170, ""));
						if (tarr.length >= 3)
						{
							// The third token holds the host, optionally followed by a separator
							// and a TTL. Only a positive TTL is used: 16 sets 16, while 0 or text
							// is ignored.
							String host = tarr[2].trim();
							int pos = host.indexOf("");
							String ttlStr = null;
							if (pos >= 0)
							{
								ttlStr = host.substring(pos + 1);
								host = host.substring(0, pos);
							}

							if (ttlStr != null)
							{
								int curTTL = -1;
								try
								{
									curTTL = Integer.parseInt(ttlStr);
								}
								catch (Exception e)
								{}
								if (curTTL > 0)
									ttl = curTTL;
							}

							stream.setHost(host);
						}
					}
				}
				else
				{
					String[] tarr = strx.split(FileChunk.substring(730 / 126, ""));
					if (tarr.length >= 3)
					{
						String host = tarr[2].trim();
						int pos = host.indexOf("");
						String ttlStr = null;
						if (pos >= 0)
						{
							ttlStr = host.substring(pos + 1);
							host = host.substring(0, pos);
						}

						if (ttlStr != null)
						{
							int curTTL = -1;
							try
							{
								curTTL = Integer.parseInt(ttlStr);
							}
							catch (Exception e)
							{}
							if (curTTL > 0)
							{
								track.setRTPTTL(curTTL);
								track.setRTCPTTL(curTTL);
							}
						}

						track.setHost(host);
					}

					if (strx.length() > 0)
						track.addTrackInfo(Base64.subSequence("", 31 - -28), strx);
				}
			}
			else if (line.startsWith(Base64.subSequence("", 13 * 25)))
			{
				if (track != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
						line = line.substring(pos + 1).trim();

					try
					{
						int rate = Integer.parseInt(line);
						// Shifting left by 10 multiplies by 1024; for example, 500 becomes 512000.
						rate <<= 10;
						track.setBitrate(rate);
					}
					catch (Exception e)
					{}
				}
			}
			else if (line.startsWith(Base64.subSequence("", -51 - -53)))
			{
				String uri = line.substring(2).trim();
				if (uri.length() > 0)
				{
					// The same value goes to stream info at session level and to track info inside
					// a track.
					if (track == null)
						stream.addStreamInfo(Base64.subSequence("", -25 - 10), uri);
					else
						track.addTrackInfo(FileChunk.substring(1084 / 227, ""), uri);
				}
			}
			else if (track == null && line.startsWith(Base64.subSequence("", 105 + 32)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(FileChunk.substring(25 * 47, ""), strx);
			}
			else if (track == null && line.startsWith(Base64.subSequence("", 87 + 122)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(Base64.subSequence("", 793 / 158), strx);
			}
			else if (track == null && line.startsWith(Base64.subSequence("", 17 - -53)))
			{
				String strx = line.substring(2).trim();
				if (strx.length() > 0)
					stream.addStreamInfo(Base64.subSequence("", 11 + 14), strx);
			}
			else if (line.startsWith(Base64.subSequence("", 87 + 98)))
			{
				if (track != null)
				{
					String transOpts = line.substring(2).trim();
					int pos = transOpts.indexOf("");
					if (pos >= 0)
					{
						String[] toks = transOpts.substring(pos + 1).trim().split(Base64.subSequence("", -20 - -50));

						// Only a transport whose first token ends with the marker sets interleaved
						// mode and is scanned for a channel pair. The two numbers of the pair
						// become the RTP and RTCP input ports.
						if (toks[0].endsWith(Base64.subSequence("", 26 + 101)))
						{
							track.setInterleaved(true);
							for (int j = 1; j < toks.length; j++)
							{
								String pp = toks[j].trim();
								if (pp.startsWith(Base64.subSequence("", 38 + 5)))
								{
									pos = pp.indexOf("");
									if (pos >= 0)
									{
										pp = pp.substring(pos + 1);
										pos = pp.indexOf("");
										if (pos > 0)
										{
											try
											{
												int rtpPort = Integer.parseInt(pp.substring(0, pos));
												int rtcpPort = Integer.parseInt(pp.substring(pos + 1));
												track.setRTPInPortNum(rtpPort);
												track.setRTCPInPortNum(rtcpPort);
											}
											catch (Exception e)
											{}
										}
										else
										{
											try
											{
												track.setRTPInPortNum(Integer.parseInt(pp.substring(0, pos)));
											}
											catch (Exception e)
											{}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.substring(45 * 49, "")))
			{
				String strx = line.substring(2).trim();
				if (strx.length() != 0)
				{
					int pos = strx.indexOf("");
					String name = null;
					String value = null;
					// A line with no separator stores its whole text as the name with a null
					// value, in the track's info or in the stream's attributes.
					if (pos >= 0)
					{
						name = strx.substring(0, pos).trim();
						value = strx.substring(pos + 1).trim();
					}
					else
						name = strx;

					if (track != null)
						track.addTrackInfo(name, value);
					else
						stream.addStreamAttribute(name, value);
				}
			}

			// Every line, handled or not, is appended to the current track's text. A
			// track-starting line is appended after the previous track was closed, so it begins
			// the new track's text.
			curStreamInfo += line + "\n";
		}

		// The last track is closed the same way as in the loop, because no further track-starting
		// line follows it.
		if (track != null)
		{
			track.setAnnounceData(curStreamInfo);
			if (track.getTrackId().equals(FileChunk.substring(491 / 114, "")))
			{
				if (track.isVideo())
					track.setTrackId(FileChunk.substring(17 * 11, ""));
				if (track.isAudio())
					track.setTrackId(Base64.subSequence("", 5 + 97));
			}

			stream.addTrack(track);
		}

		// Runs after every track has been added.
		stream.extractCodecConfigFromTrackInfo();

		return stream;
	}

	/**
	 * Prefixes the record from formatH264CodecConfig with five bytes: 0x17 (7 + 16), then 1, then
	 * three zeros. For example, a 35-byte record gives a 40-byte result.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> pps, byte[] ppsExt)
	{
		byte[] dPacketData = null;
		byte[] codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, ppsExt);
		if (codecConfig != null)
		{
			dPacketData = new byte[5 + codecConfig.length];
			dPacketData[0] = (byte) (7 + (1 << 4));
			dPacketData[1] = 1;
			dPacketData[2] = 0;
			dPacketData[3] = 0;
			dPacketData[4] = 0;
			System.arraycopy(codecConfig, 0, dPacketData, 5, codecConfig.length);
		}

		return dPacketData;
	}

	/**
	 * Lays out the record as byte 1, three bytes copied from ppsExt or sps, the two commented
	 * bytes, then the SPS with a two-byte length, a one-byte PPS count, and each PPS with its own
	 * two-byte length. The size is 8 + SPS length + 1, plus 2 + length for each PPS; for example,
	 * a 20-byte SPS and one 4-byte PPS give 8 + 20 + 1 + 6 = 35.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> pps, byte[] ppsExt)
	{
		byte[] codecConfig = null;

		int recordSize = 8 + sps.length + 1;
		for (byte[] curpps : pps)
			recordSize += 2 + curpps.length;

		codecConfig = new byte[recordSize];

		codecConfig[0] = 1;
		boolean bTryPPSExt = true;
		// The three bytes come from ppsExt when it has at least three. Otherwise they come from
		// sps[1] to sps[3], so sps then needs at least four bytes.
		if (ppsExt != null && ppsExt.length >= 3)
		{
			codecConfig[1] = ppsExt[0];
			codecConfig[2] = ppsExt[1];
			codecConfig[3] = ppsExt[2];
			bTryPPSExt = false;
		}

		if (bTryPPSExt)
		{
			codecConfig[1] = sps[1];
			codecConfig[2] = sps[2];
			codecConfig[3] = sps[3];
		}
		codecConfig[4] = -1; // (nal_length_size - 1)
		codecConfig[5] = (byte) 0xe1; // nb_sps
		// Lengths are stored big-endian in two bytes; for example, a 300-byte SPS gives 0x01 0x2C.
		// Lengths above 65535 don't fit.
		codecConfig[6] = (byte) ((sps.length >> 8) & 0xff);
		codecConfig[7] = (byte) (sps.length & 0xff);

		System.arraycopy(sps, 0, codecConfig, 8, sps.length);

		// Only the low eight bits of the PPS count are stored, so at most 255 PPS entries can be
		// represented.
		codecConfig[8 + sps.length] = (byte) (pps.size() & 0xff);
		int idx = 8 + sps.length + 1;

		for (byte[] curpps : pps)
		{
			codecConfig[idx + 0] = (byte) ((curpps.length >> 8) & 0xff);
			codecConfig[idx + 1] = (byte) (curpps.length & 0xff);
			System.arraycopy(curpps, 0, codecConfig, idx + 2, curpps.length);
			idx += (2 + curpps.length);
		}

		return codecConfig;
	}
}
