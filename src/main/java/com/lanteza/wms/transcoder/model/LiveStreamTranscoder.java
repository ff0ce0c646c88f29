/*
 * Wraps a live transcoding pipeline as a LiveStreamTranscoderBase and drives the TranscoderSession
 * and TranscoderStream that it owns. The constructor checks a license. init then finds and loads a
 * template into the stream, reads tuning properties and initialises the session and the stream, in
 * that order. Incoming packets and metadata are passed to the session only while the LicenseHolder
 * reports valid. Close and shutdown go to the stream first and then to the session. Registered
 * ILiveStreamTranscoderActionNotify listeners hear about every lifecycle step through the notify
 * methods, which other components can also call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * One instance serves one source stream name. Its fields hold the stream-level settings that the
 * session and the stream read back through the getters.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created once with the object and never replaced, so references handed out by
	 * getTranscodingSession stay current for the transcoder's whole life.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled in by the template loader during init and then passed to both the session's and its
	 * own init.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * These four buffer counts are only defaults; init overwrites each one from properties when
	 * the matching key is set.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;

	/**
	 * Only exposed through a getter; init may replace it from properties. No unit is visible here.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;

	/**
	 * The sort flag, buffer size and flush interval are plain settings kept for other components.
	 * Each can be overridden by properties in init or by its setter.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	private String templateName = null;
	private String templateDir = null;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry, and callbacks fire in no
	 * defined order. Every access locks the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * The default source frame rate and the upper limit for it. Both can be replaced from
	 * properties in init.
	 */
	private double sourceStreamFrameRate=29.97;
	private double sourceStreamMaxFrameRate=80.0;

	/**
	 * Read on every packet and metadata call to decide whether media is forwarded at all.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			// license check
			String key = (String)MediaStreamBase.sinfo.get("");
			// The key string and a BigInteger value from the shared server info are both passed to
			// fS, and the result is searched for two required substrings.
			String decodedKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
						
			// The first required substring joins a server info value with a fixed suffix. If it is
			// absent from the decoded key, the constructor fails.
			String lookfor = ""+(String)MediaStreamBase.sinfo.get(FileChunk.substring(25 + 122, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			
			if (decodedKey.indexOf(lookfor) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	
			// The second required substring is built the same way from a different server info
			// entry and suffix.
			lookfor = ""+(String)MediaStreamBase.sinfo.get(Base64.subSequence("", 465 / 138))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (decodedKey.indexOf(lookfor) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Any failure in the checks, including a missing or wrongly typed server info entry,
			// becomes the same LicensingException, so callers see one exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

	}
	
	/**
	 * Same as the one-argument form, but it logs a warning when the platform is unsupported.
	 */
	public static boolean isTranscoderAvailable() 
	{
		return isTranscoderAvailable(true);
	}
	
	public static boolean isTranscoderAvailable(boolean warn) 
	{		
		boolean result = false;
		// Reads two JVM system properties: the architecture and an OS identifier.
		String arch = System.getProperty(FileChunk.substring(-50 - -37, ""));
		String OS = System.getProperty(Base64.subSequence("", -9 - -11));
		// When no OS property is set, the OS is derived from the commons-lang platform flags. If
		// none of the three flags match, OS stays null and the result is false.
		if (OS == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				OS = Base64.subSequence("", 123 - 107);
			else if (SystemUtils.IS_OS_LINUX)
				OS = FileChunk.substring(-62 - 12, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				OS = FileChunk.substring(47 * 53, "");
		}
		
		// Returns true only when both values are present, the OS matches one of two accepted names
		// and the architecture matches the single accepted one.
		if (arch != null && OS != null && 
				(((OS.equals(Base64.subSequence("", 14 + 38)) || OS.equals(Base64.subSequence("", 51 * 37))) && arch.equals(Base64.subSequence("", 57 * 39)))))
				result = true;
		
		// The warning names both the OS and the architecture seen, and either may print as null.
		if (warn && !result)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(212 / 53, "")
					+OS+FileChunk.substring(58 - -50, "")+arch);
		}
		return result;
	}

	
	/**
	 * Order matters. Listeners hear init start before the base class is set up. The template is
	 * loaded before properties are read, and the session and stream are initialised last, after
	 * every setting is final.
	 */
	public void	init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.notifyInitStart(streamName, streamNameAlias, appInstance, liveStreamTranscoderItem);

		super.init(streamName, streamNameAlias, appInstance, liveStreamTranscoderItem);

		// This replaces any template name or directory set earlier through the setters, so the
		// application context always wins at init.
		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
		templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();

		// environment variable expansion
        IVHost vhost = appInstance.getVHost();
		// Maps the vhost name, vhost home path, application name and instance name to placeholder
		// keys, so templateDir can refer to them.
		Map<String,String> varMap = new HashMap<String,String>();
		varMap.put(FileChunk.substring(21 - -1, ""), vhost.getName());
		varMap.put(FileChunk.substring(40 + 42, ""), vhost.getHomePath());
		varMap.put(Base64.subSequence("", 41 * 43), appInstance.getApplication().getName());
		varMap.put(FileChunk.substring(45 * 11, ""), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, varMap);

		notifyInitBeforeLoadTemplate();

		// Each candidate name is trimmed and blanks are skipped. The loop stops at the first name
		// that resolves to a local file or a remote template.
		String templateNameList[] = templateName.split("");
		for(int i=0; i< templateNameList.length; i++)
		{
			String templateName = templateNameList[i].trim();
			if (templateName.length() == 0)
				continue;
			// A placeholder in the template name is replaced by the stream name, so one entry can
			// select a per-stream file.
			String templateFileName = templateName.replace(FileChunk.substring(19 * 61, ""), streamName);

			String templatePath = templateDir+""+templateFileName;
			String templateURL = null;
			// A local file under the expanded template directory is tried first and turned into a
			// file URL.
			if (templateURL == null && new File(templatePath).exists())
                templateURL = URLUtils.pathToFileURL(templatePath);
            
            if (templateURL == null)
            {
                // With no local file, a configured remote config URL is tried. The vhost, a fixed
                // value, the application name and the file name are appended as encoded query
                // parameters.
                String httpTemplateURL = Bootstrap.getConfigURL();
                if (httpTemplateURL != null)
                {
                	String appName = appInstance.getApplication().getName();
                    // The same parameterised URL is built twice: once to ask whether the template
                    // exists, and once to keep as the URL to load.
                    if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(httpTemplateURL, Base64.subSequence("", 15 * 25)+URLUtils.encodeValue(vhost.getName())+FileChunk.substring(11 - 58, "")+URLUtils.encodeValue(Base64.subSequence("", -62 - 62))+FileChunk.substring(816 / 233, "")+URLUtils.encodeValue(appName)+Base64.subSequence("", 363 / 98)+URLUtils.encodeValue(templateFileName))))
                        templateURL = URLUtils.appendParamsToUrl(httpTemplateURL, Base64.subSequence("", 29 - 10)+URLUtils.encodeValue(vhost.getName())+Base64.subSequence("", 59 * 23)+URLUtils.encodeValue(Base64.subSequence("", 123 - 76))+FileChunk.substring(37 * 27, "")+URLUtils.encodeValue(appName)+FileChunk.substring(661 / 98, "")+URLUtils.encodeValue(templateFileName));            
                }
            }
            
			if (templateURL != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.substring(41 * 7, "")+appInstance.getContextStr()+""+streamName+FileChunk.substring(-11 - -34, "")+templateURL);
				// Loads the template into transcodingStream. If no candidate resolved, nothing is
				// loaded and the stream keeps whatever state it had.
				TranscoderStreamUtils.loadTemplate(this,  transcodingStream, templateURL);
				break;
			}			
		}

		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.subSequence("", 57 + 118)+appInstance.getContextStr()+""+streamName+FileChunk.substring(1186 / 229, "")+transcodingStream.toString());

		// Every getProperty call uses the field's current value as its default, so unset keys keep
		// the field defaults or values from earlier setters.
		videoDecodingBuffers = properties.getPropertyInt(Base64.subSequence("", 337 / 92), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(FileChunk.substring(7 * 17, ""), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(Base64.subSequence("", -13 - 34), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(Base64.subSequence("", 35 * 3), audioEncodingBuffers);
		sortPackets = properties.getPropertyBoolean(Base64.subSequence("", 1403 / 202), sortPackets);
		sortBufferSize = properties.getPropertyInt(FileChunk.substring(20 + 32, ""), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.subSequence("", 407 / 64), sortFlushInterval);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(FileChunk.substring(68 - 7, ""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = properties.getPropertyDouble(FileChunk.substring(17 * 5, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(Base64.subSequence("", 58 - -55), sourceStreamMaxFrameRate);

		// The session is initialised before the stream, and both get this transcoder and the same
		// stream object.
		transcodingSession.init(this, transcodingStream);	
		transcodingStream.init(this, transcodingStream);	

		this.notifyInitStop();
	}
	
	/**
	 * Joins the application instance context and the stream name, and is used to label log lines
	 * for this transcoder.
	 */
	public String getContextStr()
	{
	    return getAppInstance().getContextStr()+""+getStreamName();
	}
	
    /**
     * Builds a property key from a prefix, the codec name from FLVUtils and a suffix, then reads
     * an implementation number that defaults to 0 when the key is absent.
     */
    public int getDecoderAudioImplementation(int audioCodec)
    {
        int implNum = 0;
        String audioCodecImpl = Base64.subSequence("", 976 / 142)+FLVUtils.audioCodecToString(audioCodec)+FileChunk.substring(45 * 43, "");
    	return properties.getPropertyInt(audioCodecImpl,implNum);
    }

    /**
     * The video version of the lookup above, keyed by the video codec name and also defaulting to
     * 0.
     */
    public int getDecoderVideoImplementation(int videoCodec)
    {
        int implNum = 0;
        String videoCodecImpl = FileChunk.substring(46 - 41, "")+FLVUtils.videoCodecToString(videoCodec)+FileChunk.substring(59 * 45, ""); 
    	return properties.getPropertyInt(videoCodecImpl,implNum);
    }

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Packets are dropped without any log while the license holder is not valid.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}
	
	/**
	 * Metadata is gated the same way as packets, and the timecode and reset flag are passed on
	 * unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isResetStream)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, timecode, isResetStream);
	}
	
	/**
	 * Listeners are told before the session resets, so they still see the state from before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * The stream is closed before the session. Unlike shutdown, no listener is notified.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * Listeners wrap the whole shutdown: start, then the stream, then the session, then stop.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);		
		notifyShutdownStop();

	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Takes effect only if set before the next init reads from the application context, and even
	 * then init replaces it from that context.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init overwrites this with the context value and then expands placeholders, so a value set
	 * here before init is lost.
	 */
	public void setTemplateDir(String tmplateDir)
	{
		this.templateDir = tmplateDir;
	}
	
	/**
	 * Adding the same listener twice has no effect because the backing store is a set.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(notify);
		}		
	}
	
	/**
	 * Copies the listeners under the lock, so callbacks run without holding it. A listener may
	 * then add or remove listeners during a callback without a ConcurrentModificationException.
	 * Returns null rather than an empty list when there are no listeners, so every caller checks
	 * for null.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> result = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				result = new ArrayList<ILiveStreamTranscoderActionNotify>();
				result.addAll(actionListeners);
			}
		}
		
		return result;
	}

	/**
	 * Like every notify method below, this calls each listener in its own try block. A listener
	 * that throws is logged as a warning and does not stop the others or reach the caller.
	 */
	public void notifyInitStart(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onInitStart(this, streamName, streamNameAlias, appInstance, liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(43 * 3, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired as init's last step, after the session and stream are initialised.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(100 - 76, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired before the stream and session are shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 54 - -20)+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired after both the stream and the session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 1276 / 227)+e.toString());
				}
			}
		}		
	}

	/**
	 * Called from resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(119 - 95, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired after the template directory is expanded and before any template lookup starts.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 243 / 39)+e.toString());
				}
			}
		}		
	}

	/**
	 * Fired after the template loop whether or not a template was found, and before properties are
	 * read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(51 + 88, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Forwards a source video bitrate computed elsewhere to listeners; this class never calls it
	 * itself.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onCalculateSourceVideoBitrate(this, sourceVideoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -54 - -4)+e.toString());
				}
			}
		}		
	}

	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onCalculateSourceAudioBitrate(this, sourceAudioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(19 * 63, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * These create, init and setup notifications are public hooks, called by other components as
	 * each destination or encoder is built.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionDestinationCreate(this, sessionDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 154 / 46)+e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(15 - -38, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 31 - -27)+e.toString());
				}
			}
		}		
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(47 * 49, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(-36 - 59, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(36 + 81, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 74 + 10)+e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 77 + 15)+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(125 - 62, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Passes both the encoder and the codec details to listeners.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(73 + 28, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -48 - -10)+e.toString());
				}
			}
		}		
	}

	/**
	 * Decode-side codec details come without a session object, only the codec info.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(192 / 55, "")+e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(521 / 131, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * Register and unregister are separate hooks so listeners can track group lifetimes.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onRegisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 59 - 27)+e.toString());
				}
			}
		}		
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : list) {
				try
				{
					listener.onUnregisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(13 - 56, "")+e.toString());
				}
			}
		}		
	}

	/**
	 * No setter is shown; the value comes only from the default or from properties in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	/**
	 * Read back after init, this reflects any properties override.
	 */
	public double getSourceStreamMaxFrameRate()
	{
		return this.sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Shares the same holder that gates handlePacket and handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
