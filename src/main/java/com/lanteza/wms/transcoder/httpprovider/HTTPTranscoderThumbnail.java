/*
 * Serves one still image of a live stream's transcoder source over HTTP. The query names the
 * stream, the application and optional instance, the image format and an optional size. The code
 * walks from the vhost to the application, instance, stream, live transcoder, transcoding stream
 * and finally the video source, then asks that source to grab a frame into a GrabResult. The
 * request thread polls the GrabResult until encoded bytes appear or the timeout passes. Any failed
 * lookup, an image that fails to convert or encode, or a timeout ends in a 404; timeoutMs and
 * sleepMs can be overridden in setProperties.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound in milliseconds on how long a request waits for a grabbed frame; 1500 unless
	 * setProperties overrides it.
	 */
	int timeoutMs = 1500;
	/**
	 * Pause between polls of the grab result; with the defaults a request polls about 1500 / 50 =
	 * 30 times before giving up.
	 */
	int sleepMs = 50;
	
	/**
	 * Reads both intervals from the provider properties, keeping the current field values as
	 * defaults when a property is absent; overrides only apply to requests served after this runs.
	 */
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);

		timeoutMs = props.getPropertyInt(Base64.subSequence("", 345/82), timeoutMs);
		sleepMs = props.getPropertyInt(FileChunk.substring(-60-(-37),""), sleepMs);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		// Check authorization if needed
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
			
    	// Stays null on every failure path below, and the response step turns that into a 404.
    	byte[] frameBytes = null;
    	String format = FileChunk.substring(71+12,"");

	    String queryStr = req.getQueryString();
	    if (queryStr == null)
	    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence("", 31*37));
	    else
	    {
	    	Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
	        
	    	// get the stream name
	        String streamName = queryMap.get(FileChunk.substring(51*37,""));
	        if (streamName == null)
	        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence("", 51-(-64)));
	        else
	        {
	    		// Get the application and instance name
	        	String appInstance = queryMap.get(Base64.subSequence("", 25-33));
	        	if (appInstance == null)
	        		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.substring(9*35,""));
	        	else
	        	{
	        		// Get the image format
		    		format = queryMap.get(Base64.subSequence("", 15+36));
		    		// A missing format parameter falls back to a default; the value is then
		    		// trimmed and lower-cased so later comparisons and the ImageIO writer lookup
		    		// do not depend on case.
		    		if (format==null)
		    			format = Base64.subSequence("", 12+110);
		    		format = format.trim().toLowerCase();
		    		
		    		// One specific format value is replaced with another name before it is stored
		    		// in the grab result.
		    		if (format.equals(FileChunk.substring(-57-62,"")))
		    			format = Base64.subSequence("", 19*31);
		    		
		    		// Get the requested frame size
		    		String sizeStr = queryMap.get(FileChunk.substring(88-41,""));
		    		int frameWidth = 0;
		    		int frameHeight = 0;
		    		// Width and height stay 0 when the parameter is missing or either part fails
		    		// to parse, because the exception is swallowed; zero means the unscaled grab
		    		// is used below.
		    		if (sizeStr!=null)
		    		{
		    			int p = sizeStr.indexOf("");
		    			try
		    			{
		    				frameWidth = Integer.parseInt(sizeStr.substring(0, p));
		    				frameHeight = Integer.parseInt(sizeStr.substring(p+1));
		    			}
		    			catch (Exception e)
		    			{
		    			}
		    		}
		        	
		        	// Only a separator found after the first character splits the value into
		        	// application and instance names; otherwise the whole value is the application
		        	// name and the instance keeps its default name.
		        	String appName = appInstance;
		        	String appInstName = FileChunk.substring(-22-56,"");
		        	
		    		int p = appName.indexOf("");
		    		if (p>0)
		    		{
		    			appInstName = appName.substring(p+1);
		    			appName = appName.substring(0, p);
		    		}
		    		
		            IApplication app = vhost.getApplication(appName);
			        if (app == null)
			        {
		                WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence("", 71+124)+appName);
		    		}
		            else
		            {
		            	IApplicationInstance appInst = app.getAppInstance(appInstName);
			            if (appInst == null)
			            {
			            	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence("", -12-(-31))+appName+""+appInstName);
			    		}
			            else
			            {
							IMediaStream stream = appInst.getStreams().getStream(streamName);
				            if (stream == null)
				            {
				            	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.substring(-61-52,"")+appName+""+appInstName+Base64.subSequence("", 53*25)+streamName);
				    		}
				            else
				            {
								// Each lookup in the chain from application to video source can
								// return null; each null is logged with the names tried and leaves
								// frameBytes null.
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.subSequence("", 610/93));
					            if (liveStreamTranscoder == null)
					            {
					            	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence("", -19-(-37))+appName+""+appInstName+""+streamName+Base64.subSequence("", 61-12));
					    		}
					            else
					            {
									TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
						            if (transcodingStream == null)
						            {
						            	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence("", 1124/206)+appName+""+appInstName+""+streamName+Base64.subSequence("", -66-(-25)));
						    		}
						            else
						            {
										TranscoderStreamSourceVideo videoSource = transcodingStream.getSource().getVideo();
										if (videoSource != null)
										{
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											// Key used only in the grab result's log messages to
											// identify the stream.
											grabResult.streamKey = appName + "" + appInstName + "" + streamName;
											
											// The scaled grab is used only when both dimensions
											// are positive; one positive and one zero falls back
											// to the unscaled grab.
											if (frameWidth>0 && frameHeight>0)
												videoSource.grabFrame(grabResult, frameWidth, frameHeight);
											else
												videoSource.grabFrame(grabResult);
											
											// wait for the thumbnail to be ready
											long startT = System.currentTimeMillis();
											// The grab completes through the onGrabFrame callback,
											// so the loop checks getBytes every sleepMs until
											// bytes arrive or timeoutMs has passed; an interrupted
											// sleep is ignored and polling continues.
											while((System.currentTimeMillis() - startT) <= timeoutMs)
											{
												frameBytes = grabResult.getBytes();
												if (frameBytes != null)
													break;
												
												try
												{
													Thread.currentThread();
													Thread.sleep(sleepMs);
												} 
												catch (Exception e)
												{
												}
											}
										}
										else
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.substring(689/207,"")+appName+""+appInstName+""+streamName+Base64.subSequence("", 47*55));
						            }
					            }
				            }
			            }
		            }			    		
		        }
	        }
	    }
		
		try
		{
			// The content type header is a fixed prefix plus the requested format; write errors
			// are logged, not rethrown.
			if (frameBytes != null)
			{
				resp.setHeader(FileChunk.substring(-26-(-9),""), Base64.subSequence("", 56+113) + format);
				resp.getOutputStream().write(frameBytes);
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.substring(75-67,"")+e.toString());
		}
	}
	
	/**
	 * Receives the grabbed frame and keeps the encoded image; frameBytes is written and read under
	 * the instance lock, so the polling request thread sees the finished array.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
    	byte[] frameBytes = null;
    	String format = FileChunk.substring(1+101,"");
    	String streamKey = Base64.subSequence("", 35*27);
    	
		/**
		 * Converts the native frame to a BufferedImage, logs its size and timecode, and encodes it
		 * into memory; a null conversion or an encode error leaves frameBytes null, so the waiting
		 * request times out into a 404.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if(bufferedImage != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(FileChunk.substring(56+1,"")+streamKey+Base64.subSequence("", 15*41)+format+Base64.subSequence("", 45*63)+bufferedImage.getWidth()+""+bufferedImage.getHeight()+Base64.subSequence("", 1172/238)+frame.getTimecode());
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format value is mapped to a different ImageIO writer name; the array is
					// stored only after encoding finishes, so a reader never sees partial data.
					ImageIO.write(bufferedImage, format.equals(FileChunk.substring(-59-(-26),"")) ? FileChunk.substring(96+113,"") : format, baos);
					synchronized(this)
					{
						frameBytes = baos.toByteArray();
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.subSequence("", 48+53)+streamKey+Base64.subSequence("", -30-11)+e.toString());
				}
			}
		}

	    public synchronized byte[] getBytes()
	    {
	    	return frameBytes;
	    }
	}
}
