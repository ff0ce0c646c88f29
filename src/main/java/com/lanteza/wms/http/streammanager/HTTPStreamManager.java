/*
 * Serves an HTML status page for media-caster streams on a virtual host, and handles form actions
 * that start, stop or reset streams or remove stream name groups. onHTTPRequest authenticates the
 * caller and splits the request path. When an action parameter is present it runs that action,
 * stores the resulting messages in pendingMessages under a counter key, and redirects to the
 * status page with that key. The redirected request removes those messages and renders them into a
 * cached template, followed by a listing of each application instance's published streams and name
 * groups. Any other path is copied from a classpath resource, and lookupAppInstance resolves
 * application and instance names under the vhost's application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instance fields are shared by every request this provider handles, so pendingMessages is only
 * read and changed inside blocks synchronized on that map.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Parallel arrays: a character at index i of htmlEscapeChars is replaced by
	 * htmlEscapeReplacements[i]. The loop bound comes from htmlEscapeChars, so the replacement
	 * array must be at least as long.
	 */
	private static final char[] htmlEscapeChars = new char[]{};
	private static final String[] htmlEscapeReplacements = new String[]{Base64.subSequence("", 21 * 7),FileChunk.substring(848 / 171, ""),FileChunk.substring(-44 - 42, ""),FileChunk.substring(711 / 212, "")};
	
	/**
	 * Copies s one character at a time, appending the replacement at the first matching index of
	 * htmlEscapeChars, or the character itself when nothing matches. An empty string yields an
	 * empty string, and a null s throws NullPointerException from s.length().
	 */
	public static String HTMLEncode(String s) 
	{
		StringBuffer sb = new StringBuffer();

		int n = s.length();
		for (int i = 0; i < n; i++) 
		{
			boolean bNoMatch = true;
			char c = s.charAt(i);

			// Linear scan; the break keeps the first match when a character appears more than once
			// in the table.
			for(int ii=0; ii<htmlEscapeChars.length; ii++)
			{
				if (htmlEscapeChars[ii] == c)
				{
					sb.append(htmlEscapeReplacements[ii]);
					bNoMatch = false;
					break;	
				}
			}
			
			if (bNoMatch)
				sb.append(c);
		}

		return sb.toString();
	}
	
    /**
     * Template text, read from the resource stream on the first status-page request and reused
     * afterwards. It is assigned without synchronization.
     */
    private String template=null;
	
	public HTTPStreamManager()
	{
	}
	
	/**
	 * Collects the error and info text from one action so it can be shown after the redirect. Each
	 * field stays null until its first message, which lets the renderer skip empty sections, and
	 * every added string is passed through HTMLEncode before it is stored.
	 */
	class NextLoadMessages 
	{
		String errors = null;
		String infos = null;
		
		final void addError(String errorStr)
		{
			// Null means no errors yet, so the first message gets no leading separator; adding A
			// and then B gives A, then the separator, then B.
			if(errors == null)
				errors = HTMLEncode(errorStr);
			else
				errors += Base64.subSequence("", 67 - 22) + HTMLEncode(errorStr);
		}
		
		final void addInfo(String infoStr)
		{
			if(infos == null)
				infos = HTMLEncode(infoStr);
			else
				infos += Base64.subSequence("", 255 / 50) + HTMLEncode(infoStr);
		}
	}

	/**
	 * Incremented only while holding the pendingMessages lock, so each action that produced
	 * messages gets a distinct key.
	 */
	private int messageCounter = 0;
	/**
	 * Messages waiting for the status page, keyed by the counter's decimal string. The page
	 * removes an entry when it reads it; an entry whose page is never requested stays in the map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	
	/**
	 * Holds the vhost application write lock while resolving appName and then instanceName, and
	 * calls touch() on the instance it finds. A missing application or instance adds an error to
	 * messages and returns null, so messages must be non-null. Exceptions are logged and also
	 * yield null, and finally releases the lock on every path.
	 */
	private final IApplicationInstance lookupAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String instanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if(app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if(appInstance != null)
					appInstance.touch();
				else
					messages.addError(FileChunk.substring(-43 - -61, "") + appName + "" + instanceName);
			}
			else
				messages.addError(FileChunk.substring(1441 / 242, "") + appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 19 - 15) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	/**
	 * Handles one request in one of two ways. A non-empty action parameter runs the action and
	 * always ends in a 302 redirect; any other request streams a classpath resource, rendering the
	 * status template when the path names it.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing else happens when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The later substring removes cmdPath's length from the end of baseCmd, so cmdPath must be
		// a suffix of baseCmd.
		String baseCmd = getPath(req,false);
		String cmdPath = getPath(req,true);
		// An empty command path is answered with a redirect to baseCmd followed by a fixed suffix.
		if(cmdPath.length()<=0 || cmdPath.equals(""))
		{
			resp.setResponseCode(302);
			String location = cmdPath.length()>0 ? "" : baseCmd;
			location += FileChunk.substring(124 + 22, "");
			resp.setHeader(FileChunk.substring(730 / 127, ""), location);
			return;
		}
		// Keeps the base prefix; for example, a 20-character baseCmd with an 8-character cmdPath
		// keeps the first 12 characters. This throws StringIndexOutOfBoundsException if cmdPath is
		// longer.
		baseCmd = baseCmd.substring(0, baseCmd.length() - cmdPath.length());
		
		String queryStr = "";
		// Text after the separator becomes queryStr and the rest stays as the path; without a
		// separator, queryStr stays empty.
		int qIdx = cmdPath.indexOf("");
		if(qIdx >= 0)
		{
			queryStr = cmdPath.substring(qIdx+1);
			cmdPath = cmdPath.substring(0, qIdx);
		}
		
		if(!cmdPath.startsWith(""))
			cmdPath = ""+cmdPath;


		String action = "";
		// For the posting path, the form body is parsed so getParameter also sees posted fields.
		// cmdPath is replaced by a fixed resource path, which is served if the action turns out to
		// be empty.
		if(cmdPath.startsWith(Base64.subSequence("", 1086 / 157)))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.subSequence("", 56 - 55));
			cmdPath = FileChunk.substring(74 - 45, "");
		}
		
		// A missing parameter means no action, so the length() check below cannot throw.
		if(action == null)
			action = "";
		
		NextLoadMessages messages = null;
		// Each known action creates messages only after its required parameters are present. An
		// unknown action or missing parameters leave messages null, and the redirect then carries
		// no key.
		if(action.length()>0)
		{
			if(action.equals(FileChunk.substring(543 / 112, "")))
			{
				// Start action: needs the application, media caster and stream alias parameters.
				// The application value may carry an instance name after a separator; otherwise a
				// default instance name is used.
				String appStr = req.getParameter(Base64.subSequence("", -7 - 24));
				String instanceName = Base64.subSequence("", 522 / 81);
				String mediaCasterName = req.getParameter(FileChunk.substring(298 / 62, ""));
				String streamMapAlias = req.getParameter(FileChunk.substring(1022 / 183, ""));

				if (appStr!=null && mediaCasterName!=null && streamMapAlias != null)
				{
					// Splits at the first separator, so "app", separator, "inst" gives application
					// "app" and instance "inst".
					int s = appStr.indexOf("");
					if (s >= 0)
					{
						instanceName = appStr.substring(s+1);
						appStr = appStr.substring(0, s);
					}
					
					messages = new NextLoadMessages();
		
					IApplicationInstance appInstance = lookupAppInstance(messages, vhost, appStr, instanceName);
					if(appInstance != null)
					{
						MediaStreamMap medStreams = appInstance.getStreams();
						
						boolean doLoop = true;
						String streamsExt = Base64.subSequence("", 23 * 55);
						if (streamMapAlias != null)
						{
							String streamMapAlias1 = streamMapAlias;
							// The cast requires the instance to be the concrete
							// ApplicationInstance class. An alias that resolves to null records an
							// error, and doLoop then becomes false so nothing is started.
							streamMapAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamMapAlias);
							if(streamMapAlias == null)
								messages.addError(FileChunk.substring(970 / 222, "") + streamMapAlias1 + "");
								
						}
						List<String> streamNames = new ArrayList<String>();
						
						if(streamMapAlias != null)
						{
							// Element 0 holds the stream name part and element 1 the extension
							// part, as used below.
							String[] aliasArray = ModuleUtils.decodeStreamExtension(streamMapAlias, streamsExt);
							String streamMapStreams = aliasArray[0];
							String streamMapStreamsExt = aliasArray[1];
							
							// A name containing the group marker is kept whole. Otherwise, text
							// after the separator moves into streamMapAlias and the name is cut
							// before it.
							boolean listMapGroup = streamMapStreams.indexOf(FileChunk.substring(75 - 16, "")) >= 0;
							int x = streamMapStreams.indexOf("");
							if (!listMapGroup && x >= 0)
							{
								streamMapAlias = streamMapStreams.substring(x + 1);
								streamMapStreams = streamMapStreams.substring(0, x);
							}
							
							// 2: media list content type
							if(appInstance.getMediaReaderContentType(streamMapStreamsExt) == 2)
							{
								try
								{
	    							// Takes the first segment's renditions and registers one name
	    							// group holding each distinct rendition name that passes the
	    							// filters below; every name is also queued for starting. A
	    							// null list, a missing first segment or no renditions is
	    							// logged as a warning and leaves streamNames empty, so no
	    							// stream is started.
	    							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamMapStreams, streamMapStreamsExt, null);
	    							if(mediaList == null)
	    								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence("", 38 + 32) + appInstance.getContextStr() + FileChunk.substring(-9 - 8, ""));
	    							else
	    							{
	    	    						MediaListSegment firstSegment = mediaList.getFirstSegment();
	    	    						if(firstSegment == null)
	    	    							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(21 * 13, "") + appInstance.getContextStr() + FileChunk.substring(54 + 22, ""));
	    	    	    				else
	    	    	    				{
	    	    	    					List<MediaListRendition> renditions = firstSegment.getRenditions();
	    	    	    					
	    	    	    					if(renditions.size() <= 0)
	    	    	    						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(47 * 53, "") + appInstance.getContextStr() + Base64.subSequence("", -31 - 20));
	    	    	    					else
	    	    	    					{
	    								        MediaStreamMapGroup msmg = new MediaStreamMapGroup();
	    								        msmg.setName(streamMapStreams);
	    								        msmg.setMediaList(mediaList);
	    	
	    								        for(MediaListRendition renditionItem : renditions)
	    								        {
	    									        // Renditions whose type is not 9 are skipped, as are
	    									        // those flagged audio-only.
	    									        if(renditionItem.getType() != 9)
	    									        	continue;
	    								        	
	    									        if(renditionItem.isWowzaAudioOnly())
		    								        	continue;
	    									        
	    									        String renditionName = renditionItem.getName();
	        								        // The contains check adds each name once to both the
	        								        // list and the group, so two renditions named X add
	        								        // X once.
	        								        if(!streamNames.contains(renditionName))
	        								        {
	        								        	streamNames.add(renditionName);
	        										    msmg.add(renditionName);
	        								        }
	    								        }
	    								        
	    						           		// The group is registered even if no rendition
	    						           		// passed the filters.
	    						           		medStreams.addNameGroup(msmg);
	    	    	    					}
	    	    	    				}
	    							}
								}
								catch(Exception e)
								{
    								WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.substring(514 / 80, "") + appInstance.getContextStr() + Base64.subSequence("", 47 + 43) + e.toString());
								}
							}
							else	
								streamNames.add(streamMapStreamsExt+""+streamMapStreams);
						}
						else
							doLoop = false;
						
						if(doLoop)
						{
	    				    MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
	    					// An unknown media caster name records an error and starts nothing.
	    					// Otherwise each name's startStream result becomes an info or an
	    					// error. An exception ends the loop early, so later names are not
	    					// attempted, and it is only logged, not added to messages.
	    					if(vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
	    						messages.addError(Base64.subSequence("", -50 - 36) + appInstance.getContextStr() + FileChunk.substring(158 / 49, "") + mediaCasterName);
	    					else
	    					{
								try
								{
					    			for(String streamName : streamNames)
					    			{
					    				if (mcsm.startStream(streamName, mediaCasterName))
					    				    messages.addInfo(FileChunk.substring(698 / 117, "") + appInstance.getContextStr() + Base64.subSequence("", 302 / 49) + streamName);
					    				else
					    					messages.addError(Base64.subSequence("", 26 + 118) + appInstance.getContextStr() + Base64.subSequence("", 59 * 3) + streamName);
					    			}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.substring(31 * 13, "") + appInstance.getContextStr() + FileChunk.substring(1325 / 222, "") + e.toString());
								}
	    					}
						}
					}					
				}
			}
			else if(action.equals(FileChunk.substring(1329 / 232, "")))
			{
				// Stop action: the decoded name is cut at the separator unless it holds the group
				// marker, and stopStream's result is recorded as an info or an error.
				String mediaCasterName = req.getParameter(Base64.subSequence("", 63 * 37));
				
				String appStr = req.getParameter(Base64.subSequence("", 13 * 59));
				String instanceName = FileChunk.substring(-55 - -36, "");
				String streamName = req.getParameter(Base64.subSequence("", 97 - 95));

				if (appStr!=null && streamName != null)
				{
					int s = appStr.indexOf("");
					if (s >= 0)
					{
						instanceName = appStr.substring(s+1);
						appStr = appStr.substring(0, s);
					}
					
					messages = new NextLoadMessages();

					IApplicationInstance appInstance = lookupAppInstance(messages, vhost, appStr, instanceName);
					if(appInstance != null)
					{
						String streamsExt = Base64.subSequence("", 7 + 48);

						String[] aliasArray = ModuleUtils.decodeStreamExtension(streamName, streamsExt);
						String streamMapStreams = aliasArray[0];
						String streamMapStreamsExt = aliasArray[1];
						
						boolean listMapGroup = streamMapStreams.indexOf(Base64.subSequence("", 13 * 45)) >= 0;
						int x = streamMapStreams.indexOf("");
						if (!listMapGroup && x >= 0)
						{
							streamMapStreams = streamMapStreams.substring(0, x);
						}
						
    				    MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
						if(mcsm.stopStream(streamMapStreams))
						    messages.addInfo(Base64.subSequence("", 981 / 155) + appInstance.getContextStr() + Base64.subSequence("", 623 / 172) + streamMapStreams);
						else
							messages.addError(Base64.subSequence("", 51 - 38) + appInstance.getContextStr() + Base64.subSequence("", -17 - 62) + streamMapStreams);
	
					}
				}
			}
			else if(action.equals(FileChunk.substring(98 - 70, "")))
			{
				// Reset action: finds the caster item for the decoded name, with no separator cut,
				// and calls forceReset on its caster. A missing item records an error.
				String mediaCasterName = req.getParameter(Base64.subSequence("", 6 + 27));
				
				String appStr = req.getParameter(FileChunk.substring(9 * 31, ""));
				String instanceName = Base64.subSequence("", -5 - -8);
				String streamName = req.getParameter(FileChunk.substring(22 + 90, ""));

				if (appStr!=null && streamName != null)
				{
					int s = appStr.indexOf("");
					if (s >= 0)
					{
						instanceName = appStr.substring(s+1);
						appStr = appStr.substring(0, s);
					}
					
					messages = new NextLoadMessages();

					IApplicationInstance appInstance = lookupAppInstance(messages, vhost, appStr, instanceName);
					if(appInstance != null)
					{
						String streamsExt = Base64.subSequence("", 79 - 29);

						String[] aliasArray = ModuleUtils.decodeStreamExtension(streamName, streamsExt);
						String streamMapStreams = aliasArray[0];
						String streamMapStreamsExt = aliasArray[1];
						
    				    MediaCasterStreamItem mcsi = appInstance.getMediaCasterStreams().getMediaCaster(streamMapStreams);
    				    if (mcsi!=null)
						{
	    				    mcsi.getMediaCaster().forceReset();
						    messages.addInfo(Base64.subSequence("", 1210 / 223) + appInstance.getContextStr() + FileChunk.substring(-61 - 59, "") + streamMapStreams);
						}
						else
							messages.addError(Base64.subSequence("", 23 - 7) + appInstance.getContextStr() + FileChunk.substring(13 * 51, "") + streamMapStreams);
	
					}
				}
			}
			else if(action.equals(Base64.subSequence("", 552 / 147)))
			{
				// Remove action: the first decoded part is parsed as the group id. A non-numeric
				// value leaves -1, which is passed on unchanged. Only a removed group adds an
				// info; when nothing is removed, no message is recorded.
				String mediaCasterName = req.getParameter(Base64.subSequence("", 357 / 96));
				
				String appStr = req.getParameter(Base64.subSequence("", 23 * 33));
				String instanceName = FileChunk.substring(51 - -3, "");
				String streamName = req.getParameter(Base64.subSequence("", 44 + 109));

				if (appStr!=null && streamName != null)
				{
					String streamsExt = FileChunk.substring(3 * 3, "");

					String[] aliasArray = ModuleUtils.decodeStreamExtension(streamName, streamsExt);
					String streamMapId = aliasArray[0];
					String streamMapStreams = aliasArray[1];

					int id = -1;
					try
					{
						id = Integer.parseInt(streamMapId);
					}
					catch (Exception e)
					{
					}
					
					int s = appStr.indexOf("");
					if (s >= 0)
					{
						instanceName = appStr.substring(s+1);
						appStr = appStr.substring(0, s);
					}
					
					messages = new NextLoadMessages();

					IApplicationInstance appInstance = lookupAppInstance(messages, vhost, appStr, instanceName);
					if(appInstance != null)
					{
						
						MediaStreamMap medStreams = appInstance.getStreams();
			    		MediaStreamMapGroup msmg = medStreams.removeNameGroup(id);
			    		if (msmg!=null)
						{
						    messages.addInfo(Base64.subSequence("", 14 + 10) + appInstance.getContextStr() + Base64.subSequence("", 296 / 70) + msmg.getName());
						}

					}
				}
			
			}
			
			
			// The counter and map change together under one lock. The third action with messages,
			// for example, stores its messages under "3" and puts that number in the redirect.
			String sessionID = "";
			
			if(messages != null)
			{
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", messages);
					sessionID = FileChunk.substring(1243 / 220, "")+messageCounter;
				}
			}
			// The reply is a redirect whether or not the action succeeded; results reach the page
			// only through pendingMessages.
			resp.setResponseCode(302);
			resp.setHeader(Base64.subSequence("", 44 + 48), ""+baseCmd+Base64.subSequence("", 27 * 55)+sessionID);
			return;
		}
		
		try
		{
			// A path with no matching resource falls back to a fixed default resource instead of
			// an error status.
			if(getClass().getResource(FileChunk.substring(-4 - 33, "")+cmdPath) == null)
				cmdPath = FileChunk.substring(38 - 20, "");
			
			InputStream is = getClass().getResourceAsStream(FileChunk.substring(-53 - 25, "")+cmdPath);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();

			if(cmdPath.equals(FileChunk.substring(71 - 57, "")))		// Status page template
			{
				String encodedContent = "";

				// The session key from the query selects the pending messages. Removing the entry
				// means each set is shown only once, and a missing or unknown key gives null, so
				// no message section is written.
				Map<String, String> qParams = HTTPUtils.splitQueryStr(queryStr);
				
				encodedContent = qParams.get(Base64.subSequence("", 1046 / 156));
				
				messages = null;
				synchronized(pendingMessages)
				{
					messages = pendingMessages.remove(encodedContent);
				}
				
				if(template == null)
				{
					// Reads in 4096-byte chunks and decodes only when read returns a negative
					// count, so multi-byte characters split across chunks still decode correctly.
					// Once the template is cached, bis is opened but not read.
					byte[] buf = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					do
					{
						int num = bis.read(buf);
						if(num < 0)
						{
							template = new String(baos.toByteArray(), FileChunk.substring(50 - -26, ""));
							break;
						}
						dos.write(buf, 0, num);
					} while(true);					
				}

				// Collects the HTML that replaces the placeholder in the template.
				StringBuffer replaceStr = new StringBuffer();
				if (messages != null)
				{
					// Errors are logged as a warning and infos as info before each is wrapped in
					// markup.
					if(messages.errors != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence("", 55 * 9) + messages.errors);
			            replaceStr.append(Base64.subSequence("", -1 - -60) + messages.errors + FileChunk.substring(-63 - 57, ""));
					}
					if(messages.infos != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence("", 4 - -13) + messages.infos);
			            replaceStr.append(Base64.subSequence("", 88 - 40) + messages.infos + Base64.subSequence("", 43 - -53));
					}
				}
				
	        	String vhostName = vhost.getName();
	        	String vhostNameEnc = HTMLEncode(vhostName);
				replaceStr.append(FileChunk.substring(51 - -27, ""));
	        	
	    		List<String> appInstanceNames = vhost.getApplicationNames();
	    		List<String> appFolderNames = vhost.getApplicationFolderNames();
	    		// Each application folder gets one block per live instance. When getApplication
	    		// returns null or no instance resolves, a fallback row naming the folder is
	    		// written instead.
	    		for(String fn : appFolderNames)
	    		{
	    			String appFolderEnc = HTMLEncode(fn);

			        boolean hasInstances = false;
	    			IApplication appInstance = vhost.getApplication(fn);
	    			if(appInstance != null)
	    			{
	    				List<String> instanceNames = appInstance.getAppInstanceNames();
	    				for(String iName : instanceNames)
	    				{
	    					String iNameEnc = HTMLEncode(iName);
	    					IApplicationInstance ai = appInstance.getAppInstance(iName);
	    					// Instance names whose instance can no longer be found are skipped and
	    					// do not count toward hasInstances.
	    					if(ai == null)
								continue;
	
	    					hasInstances = true;
	    					replaceStr.append(FileChunk.substring(477 / 127, "") + appFolderEnc + "" + iNameEnc + Base64.subSequence("", 51 * 49));
	    				    
	    					// Write published streams for this app instance
	    				    MediaCasterStreamManager mcsm = ai.getMediaCasterStreams().getStreamManager();
	    				    MediaStreamMap mediaStreams = ai.getStreams();
					        List<String> publishedStreams = mcsm.getStreamList();
					        // The TreeSet sorts by natural string order and drops duplicates, so
					        // [b, a, b] is listed as a, then b.
					        Set<String> orderedList = new TreeSet<String>(publishedStreams);
					        boolean isFirstLine = true;
					        for(String publishedStream : orderedList)
					        {
				        		// The heading is written once, and only if at least one stream
				        		// exists.
				        		if(isFirstLine)
				        		{
							        replaceStr.append(FileChunk.substring(1018 / 162, ""));
				        			isFirstLine = false;
				        		}
				        		String publishedStreamEnc = HTMLEncode(publishedStream);
				        		replaceStr.append(Base64.subSequence("", 941 / 224) + publishedStreamEnc + FileChunk.substring(127 / 32, "") + vhostNameEnc + FileChunk.substring(9 * 31, "") + appFolderEnc + "" + iNameEnc + FileChunk.substring(1363 / 235, "") + publishedStreamEnc + FileChunk.substring(22 + 112, "") + vhostNameEnc + Base64.subSequence("", 45 * 59) + appFolderEnc + "" + iNameEnc + FileChunk.substring(-23 - -1, "") + publishedStreamEnc + FileChunk.substring(96 - 28, ""));
					        }

					        // Write stream name groups for this app instance
					        Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups();
					        if(nameGroups != null)
					        {
					        	isFirstLine = true;
			    				// Each group writes a header row, including its id for the remove
			    				// link, then one row per member name. The heading comes before the
			    				// first group only.
			    				for(MediaStreamMapGroup streamGroup : nameGroups)
			    				{
					        		if(isFirstLine)
					        		{
								        replaceStr.append(FileChunk.substring(49 * 39, ""));
					        			isFirstLine = false;
					        		}

					        		replaceStr.append(FileChunk.substring(15 * 25, ""));
					        		replaceStr.append(Base64.subSequence("", 13 * 3) + HTMLEncode(streamGroup.getName()) + FileChunk.substring(33 * 27, "") + vhostNameEnc + Base64.subSequence("", -4 + 102) + appFolderEnc + "" + iNameEnc + Base64.subSequence("", 44 - -1) + HTMLEncode(streamGroup.getName()) + FileChunk.substring(435 / 66, "") + streamGroup.getId() + FileChunk.substring(633 / 164, ""));
			    					for(String groupStream : streamGroup.getNames())
					        			replaceStr.append(Base64.subSequence("", 16 - 45) + HTMLEncode(groupStream) + Base64.subSequence("", 51 + 69));

					        		replaceStr.append(FileChunk.substring(59 * 55, ""));
			    				}
					        }
					        // Every instance gets a closing row, even when it has no streams or
					        // groups.
					        replaceStr.append(FileChunk.substring(-35 - 21, "") + vhostNameEnc + Base64.subSequence("", 586 / 181) + appFolderEnc + "" + iNameEnc + FileChunk.substring(33 * 41, ""));	        
	    				}
	    			}
	    			
	    			if(!hasInstances)
	    			{
	    				replaceStr.append(Base64.subSequence("", 55 * 39) + appFolderEnc + Base64.subSequence("", 12 + 120));
	    		        replaceStr.append(Base64.subSequence("", 55 * 53) + vhostNameEnc + FileChunk.substring(112 + 4, "") + appFolderEnc + FileChunk.substring(1602 / 234, ""));
	    			}
	    		}
				replaceStr.append(Base64.subSequence("", 809 / 241));
			
				// String.replace substitutes every occurrence of the placeholder. The bytes are
				// encoded with the platform default charset.
				String result = template.replace(Base64.subSequence("", 3 - 58), replaceStr.toString());
				os.write(result.getBytes());
			}
			else
			{
				// Other resources are copied unchanged in 4096-byte chunks until end of stream.
				byte[] buf = new byte[4096];
				do
				{
					int num = bis.read(buf);
					if(num < 0)
						break;
					os.write(buf, 0, num);
				} while(true);					
			}

		} catch (Exception e) 
		{
			// A failure is logged and its stack trace printed; the response keeps whatever was
			// already written.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence("", 1166 / 209) + e.toString());
			e.printStackTrace();
		}
	}
}
