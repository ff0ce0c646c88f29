/*
 * Supplies the session-description text for an RTP media caster. It resolves the source alias,
 * then picks one of four sources by markers in the resolved URI: text assembled from the URI's
 * host, port and query (single-port mode), an RTSP worker that negotiates ports, an HTTP fetch, or
 * a file under the stream storage path. init reads timeouts and polling intervals from the caster
 * properties before getSessionDescriptionData runs. The HTTP and file paths cache what they loaded
 * under a shared lock, so doIdle can later poll for changes and force a caster reset when the
 * content changes or disappears. HTTP polling runs through SDPHTTPCheck on the thread pool, and
 * sessionStop closes the RTSP worker and clears all cached state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Size limit passed to the HTTP request helper when the description is fetched from a URL: 25
	 * * 1024 = 25600 bytes. The file path uses its own separate bound of 2 MB.
	 */
	public static final long MAXSDPFILESIZE = 25 * 1024;

	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards rtspWorker and the cached file and HTTP state. It is also taken by SDPHTTPCheck on
	 * pool threads and by sessionStart and sessionStop.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds that getSessionDescriptionData keeps polling the RTSP worker for description
	 * data after a successful connect; init may replace the 8000 default.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspConnectTimeout = 8000;

	/**
	 * Polling intervals in milliseconds for doIdle; a value of 0 or less turns that check off, and
	 * 0 is the default.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	/**
	 * HTTP polling state, set only after a successful fetch. httpChecksum holds the CRC32 of that
	 * content, and httpCheckRunning stops doIdle from queueing a second check while one is in
	 * flight.
	 */
	private long lastHttpCheckTime = -1;
	private String httpUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;

	/**
	 * Set by a finished SDPHTTPCheck and read by doIdle; only sessionStop clears it.
	 */
	private boolean httpContentChanged = false;

	/**
	 * File polling state, recorded when the description was read from disk; null and -1 mean no
	 * file is being watched.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	/**
	 * Each property lookup uses the current field value as its default, so keys that are not set
	 * keep the defaults.
	 */
	public void init(MediaCaster caster)
	{
		this.sdpWaitTimeout = caster.getProperties().getPropertyInt(Base64.subSequence("", 37 - 9), this.sdpWaitTimeout);
		this.rtspConnectTimeout = caster.getProperties().getPropertyInt(FileChunk.substring(-37 - -50, ""), this.rtspConnectTimeout);

		// Two keys are read for the same interval, and the second lookup receives the first result
		// as its default. If both keys are set the second wins; for example, 5000 then 2000 gives
		// 2000.
		this.fileCheckInterval = caster.getProperties().getPropertyInt(FileChunk.substring(758 / 185, ""), this.fileCheckInterval);
		this.fileCheckInterval = caster.getProperties().getPropertyInt(Base64.subSequence("", 59 * 55), this.fileCheckInterval);

		this.httpCheckInterval = caster.getProperties().getPropertyInt(FileChunk.substring(980 / 201, ""), this.httpCheckInterval);
		this.httpCheckInterval = caster.getProperties().getPropertyInt(Base64.subSequence("", 93 - 56), this.httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.substring(59 * 15, "")+this.sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence("", 1091 / 195)+this.rtspConnectTimeout);
	}
	
	/**
	 * Builds a new description object on every call. The single-port and RTSP branches fill
	 * sessionDescriptionData directly, while the HTTP and file branches fill data, which is turned
	 * into text at the end. A null resolved URI yields null description data with both flags
	 * false.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSourceUri, int streamId, IRTPSessionDescriptionSessionHandler sessionDescriptionSessionHandler, IMediaCaster caster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();

		String sessionDescriptionData = null;
		byte[] data = null;
		boolean isRTSP = false;
		boolean isSinglePortMode = false;
		String resolvedUri = ((ApplicationInstance) appInstance).internalResolveStreamAlias(sdpSourceUri, caster);
		
		if (resolvedUri != null)
		{
			// When the first marker tested is present, the branch runs in single-port mode and
			// builds the description text locally from the URI instead of fetching it.
			if (resolvedUri.indexOf(Base64.subSequence("", 76 + 63)) >= 0)
			{
				isSinglePortMode = true;

				String httpSDPUri = resolvedUri;

				// Logged only when streamId is 0, so calls for other stream ids produce no log
				// line; the later branches follow the same rule.
				if (streamId == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(59 * 9, "")+appInstance.getContextStr()+Base64.subSequence("", 705 / 160)+resolvedUri);

				String host = null;
				String query = null;
				int port = -1;
				// A malformed URI is logged and leaves host null. Control then goes to the warning
				// branch below, and the description stays null.
				try
				{
					URI uri = new URI(httpSDPUri);

					if (uri != null)
					{
						host = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.substring(8 - 6, "") + e.toString());
				}

				if (host != null)
				{
					sessionDescriptionData = "";

					// The session id is random, seeded from the current time, and written twice
					// into the same line.
					long tsSeed = System.currentTimeMillis();
					Random rndGen = new Random(tsSeed);
					int sdpSessionId = rndGen.nextInt();

					sessionDescriptionData += FileChunk.substring(8 + 7, "");
					sessionDescriptionData += Base64.subSequence("", 691 / 175) + sdpSessionId + " " + sdpSessionId + Base64.subSequence("", 42 - -27);
					sessionDescriptionData += FileChunk.substring(37 - 27, "");
					sessionDescriptionData += FileChunk.substring(21 - 61, "");
					sessionDescriptionData += FileChunk.substring(55 * 61, "");
					sessionDescriptionData += Base64.subSequence("", 53 + 79) + host + "\n";
					sessionDescriptionData += Base64.subSequence("", 327 / 55) + port + Base64.subSequence("", 25 * 61);
					sessionDescriptionData += Base64.subSequence("", 59 - 20);
					sessionDescriptionData += FileChunk.substring(57 * 29, "");

					String sdpName = null;
					String sdpInfo = null;
					String sdpConnection = null;
					String sdpAttribute = null;

					// Each query pair is matched case-insensitively against four names. A repeated
					// name overwrites the earlier value, and unknown names are ignored.
					if (query != null)
					{
						String[] nvPairs = query.split(Base64.subSequence("", 47 + 33));

						for (int x = 0; x < nvPairs.length; x++)
						{
							String nvPair = nvPairs[x].trim();

							if (nvPair.length() > 0)
							{
								String nvName = nvPair;
								String nvData = null;

								int equIndex = nvPair.indexOf("");

								if (equIndex >= 0)
								{
									nvName = nvPair.substring(0, equIndex).trim();
									nvData = nvPair.substring(equIndex + 1).trim();
								}

								if (nvName.equalsIgnoreCase(FileChunk.substring(-47 - 7, "")))
								{
									sdpName = nvData;
								}
								else if (nvName.equalsIgnoreCase(Base64.subSequence("", 23 * 9)))
								{
									sdpConnection = nvData;
								}
								else if (nvName.equalsIgnoreCase(Base64.subSequence("", 62 - 31)))
								{
									sdpAttribute = nvData;
								}
								else if (nvName.equalsIgnoreCase(Base64.subSequence("", 108 + 91)))
								{
									sdpInfo = nvData;
								}

							}
						}
					}

					// Recognized values are appended in this fixed order, whatever their order in
					// the query.
					if (sdpName != null)
						sessionDescriptionData += Base64.subSequence("", -2 - 29) + sdpName + "\n";
					if (sdpConnection != null)
						sessionDescriptionData += Base64.subSequence("", 59 + 93) + sdpConnection + "\n";
					if (sdpAttribute != null)
						sessionDescriptionData += FileChunk.substring(27 * 53, "") + sdpAttribute + "\n";
					if (sdpInfo != null)
						sessionDescriptionData += FileChunk.substring(41 * 59, "") + sdpInfo + "\n";
				}
				else
				{
					if (streamId == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence("", 1050 / 205) + resolvedUri);
				}
			}
			else if (resolvedUri.indexOf(FileChunk.substring(-21 - 36, "")) >= 0)
			{
				// isRTSP later marks the ports as negotiated in the returned object.
				isRTSP = true;

				final String rtspUri = resolvedUri;

				boolean doConnect = false;

				// Any worker left from an earlier call is closed and replaced under the lock, so
				// at most one worker is held. The connect also runs inside the lock, so
				// sessionStart, sessionStop and doIdle wait until it returns.
				synchronized (this.lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);

					doConnect = rtspWorker.doConnect(rtspUri, rtspConnectTimeout);
				}

				if (doConnect)
				{
					long startTime = System.currentTimeMillis();

					// Polls the worker every 250 ms until it reports description data or more than
					// sdpWaitTimeout has passed since startTime; with the 8000 ms default that is
					// about 32 polls. On a timeout or an interrupted sleep the description stays
					// null.
					while (true)
					{
						String sdpData = null;
						synchronized (lock)
						{
							sdpData = rtspWorker.getSDPData();
						}
						
						if (sdpData != null)
						{
							sessionDescriptionData = sdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(-14 - 38, "") + appInstance.getContextStr() + Base64.subSequence("", -37 - 52));
							break;
						}
						else if (System.currentTimeMillis() - startTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence("", 15 * 43));
							break;
						}

						try
						{
							Thread.currentThread().sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence("", 13 * 39) + e.toString());
							break;
						}
					}
				}
				else
				{
					// On a failed connect the new worker is closed and dropped, so doIdle and
					// sessionStart no longer reach it.
					if (streamId == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.substring(55 + 85, "") + resolvedUri);

					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}

			}
			else if (resolvedUri.indexOf(Base64.subSequence("", 12 - -50)) >= 0)
			{
				// This local httpUrl shadows the field of the same name; the field is set only
				// inside the lock below.
				String httpUrl = resolvedUri;

				if (streamId == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(59 * 27, "") + appInstance.getContextStr() + FileChunk.substring(441 / 78, "") + resolvedUri);

				data = HTTPUtils.HTTPRequestToByteArray(httpUrl, Base64.subSequence("", 43 + 3), null, null, null, MAXSDPFILESIZE);

				synchronized (lock)
				{
					// The field is cleared first, so a failed fetch leaves no URL for doIdle to
					// poll. A successful fetch stores the URL, a CRC32 of the body and the check
					// time.
					this.httpUrl = null;
					if (data != null)
					{
						this.httpUrl = resolvedUri;
						this.httpChecksum = new CRC32();
						this.httpChecksum.update(data, 0, data.length);
						this.lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if(data !=null)
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.substring(643 / 150, "") + data.length);
                else
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence("", 123 + 105));
			}
			else
			{
				// The resolved URI is appended to the application's stream storage path, with no
				// separator added here.
				final String filePath = appInstance.getStreamStoragePath() + "" + resolvedUri;

				if (streamId == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(9 + 1, "")+appInstance.getContextStr()+Base64.subSequence("", 76 - 12) + filePath.replace("", ""));

				File sdpFile = new File(filePath);
				if (sdpFile.exists())
				{
					// Files larger than 2 * 1024 * 1024 = 2097152 bytes are not read; the warning
					// logs the size and data stays null.
					int sdpFileSize = (int) sdpFile.length();
					if (sdpFileSize <= (2 * 1024 * 1024))
					{
						BufferedInputStream sdpReader = null;
						try
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							int BUF_SIZE = 4096;

							byte[] buff = new byte[BUF_SIZE];

							sdpReader = new BufferedInputStream(new FileInputStream(sdpFile));
							// Reads in 4096-byte chunks until read returns 0 or -1.
							while (true)
							{
								int count = sdpReader.read(buff, 0, BUF_SIZE);
								if (count <= 0)
									break;
								dos.write(buff, 0, count);
							}

							data = baos.toByteArray();
							// The modification time and length recorded here are the baseline that
							// doIdle compares against. They are recorded only after the whole file
							// was read.
							synchronized (this.lock)
							{
								this.filePath = filePath;
								this.fileLastModified = sdpFile.lastModified();
								this.fileLength = sdpFile.length();
								this.lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.substring(15 + 116, "") + filePath + FileChunk.substring(1018 / 185, "") + e.toString());
						}

						// The reader is closed in its own try, so it is still closed after a read
						// failure, and a failure to close is only logged.
						try
						{
							if (sdpReader != null)
								sdpReader.close();
							sdpReader = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.substring(33 * 59, "") + filePath + FileChunk.substring(-65 - -43, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.substring(159 / 33, "") + filePath + FileChunk.substring(-29 - -1, "") + sdpFileSize);
					}
				}
				else
				{
					if (streamId == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.substring(-57 - 44, "") + filePath.replace("", ""));
				}

			}
		}

		// Decodes with the platform default charset. In the single-port and RTSP branches data is
		// still null, so their text is kept.
		if (data != null)
		{
			try
			{
				sessionDescriptionData = new String(data);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence("", 980 / 188) + resolvedUri + Base64.subSequence("", 35 * 13) + e.toString());
			}
		}

		// The text passes through the overridable filter. portsNegotiated is true only after the
		// RTSP branch, and singlePort only after the first branch.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionData));
		rtpSessionDescriptionData.setPortsNegotiated(isRTSP);
		rtpSessionDescriptionData.setSinglePort(isSinglePortMode);

		return rtpSessionDescriptionData;
	}

	/**
	 * Called periodically. It returns true, after calling caster.forceReset, when the watched file
	 * or HTTP content has changed or gone away.
	 */
	public boolean doIdle(MediaCaster caster)
	{
		boolean needsReset = false;
		long curTime = System.currentTimeMillis();

		synchronized (this.lock)
		{
			//update cached SDP file
			if (filePath != null && this.fileCheckInterval > 0 && (curTime - this.lastFileCheckTime) > this.fileCheckInterval)
			{
				// Entered only when a file is watched, the interval is positive and more than one
				// interval has passed since the last check. For example, with 5000 ms and a last
				// check 6000 ms ago, the check runs.
				try
				{
					File sdpFile = new File(filePath);
					if (sdpFile.exists())
					{
						long currentFileLastModified = sdpFile.lastModified();
						long currentFileLength = sdpFile.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
								.debug(FileChunk.substring(59 + 120, "") + sdpFile.getAbsolutePath() + FileChunk.substring(8 - 44, "") + fileLastModified + "" + currentFileLastModified + FileChunk.substring(177 / 44, "") + fileLength + "" + currentFileLength);

						// A changed modification time or length, like a missing file, stops the
						// watch and requests a reset.
						if (fileLastModified != currentFileLastModified || fileLength != currentFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
									.info(Base64.subSequence("", -16 - -22) + sdpFile.getAbsolutePath() + Base64.subSequence("", 564 / 108) + fileLastModified + "" + currentFileLastModified + Base64.subSequence("", 35 * 11) + fileLength + "" + currentFileLength);

							filePath = null;
							needsReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", -60 - 48) + sdpFile.getAbsolutePath() + Base64.subSequence("", 125 + 98));

						filePath = null;
						needsReset = true;
					}

				}
				catch (Exception e)
				{
				}

				// Updated even when an exception was swallowed, so a failing check is retried only
				// after another full interval.
				lastFileCheckTime = curTime;
			}

			//update cached HTTP url
			if (this.httpUrl != null)
			{
				// A change seen by the background check is acted on here, one idle call later.
				// Clearing httpUrl stops any further checks from starting.
				if (this.httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(35 * 21, "") + this.httpUrl + FileChunk.substring(14 + 20, ""));
					this.httpUrl = null;
					needsReset = true;
				}
				else if (this.httpCheckInterval > 0 && (curTime - this.lastHttpCheckTime) > this.httpCheckInterval && !this.httpCheckRunning)
				{
					// The fetch runs on the virtual host thread pool, outside this lock, and is
					// given the stored checksum object to compare with. The running flag and check
					// time are set right after queueing.
					caster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpUrl, this.httpChecksum));
					this.httpCheckRunning = true;

					this.lastHttpCheckTime = curTime;
				}
			}

			// The RTSP worker gets its idle call only when no reset is pending.
			if (!needsReset)
			{
				if (this.rtspWorker != null)
					this.rtspWorker.doIdle();
			}

		}

		// forceReset is called after the lock is released.
		if (needsReset)
		{
			caster.forceReset();
		}

		return needsReset;
	}

	/**
	 * Returns its input unchanged, null included; subclasses can override it to rewrite the text
	 * before it is stored.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		return sessionDescriptionData;
	}

	/**
	 * Logs each request passed in at debug level; the request's toString is built only when debug
	 * is enabled.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.subSequence("", 541 / 112)+request.toString());
	}

	/**
	 * Compares a fresh fetch of the URL with the checksum from the original fetch. As an inner
	 * class it shares the outer lock and flags.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;

		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}

		public void run()
		{
			// A fetch that returns null counts as a change, while an exception counts as none. In
			// every case the running flag is cleared afterwards, so doIdle can queue the next
			// check.
			boolean change = false;
			try
			{
				byte[] bytes = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.substring(1322 / 201, ""), null, null);
				if (bytes != null)
				{
					Checksum cs = new CRC32();
					cs.update(bytes, 0, bytes.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.substring(385 / 102, "") + url + FileChunk.substring(-47 - -11, "") + cs.getValue() + "" + checksum.getValue());

					if (cs.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 9 + 126) + url + FileChunk.substring(5 * 63, "") + cs.getValue() + "" + checksum.getValue());
						change = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(11 * 23, "") + url + FileChunk.substring(21 * 33, ""));
					change = true;
				}
			}
			catch (Exception e)
			{
			}

			synchronized (lock)
			{
				if (change)
					httpContentChanged = true;
				httpCheckRunning = false;
			}

		}

	}

	/**
	 * Forwards the session start to the current RTSP worker, if one exists.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Closes the worker and resets every cached file and HTTP field to its unset value. This stops
	 * doIdle polling until getSessionDescriptionData caches a source again.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;

			httpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}
	

}
