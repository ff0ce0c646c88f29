/*
 * Reads transcoder template XML into the transcoder model, and supplies the small conversions that
 * this reading needs. loadTemplate parses the file with a factory that refuses external entities.
 * It hands each matched stream node to loadTemplateStream, which registers a destination and fills
 * its video and audio tracks, and each name-group node to loadTemplateStreamNameGroup, which
 * builds members and their renditions. Source encoding parameters, overlays and properties follow,
 * and the source is initialised last. Other helpers map fit modes, profiles and encoder
 * implementations to integer codes, publish an AMF metadata tag, and convert a native frame into a
 * BufferedImage. Every method is static, and most catch and log their own exceptions so one bad
 * node does not stop its siblings.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields; every method is static and works only on its arguments and the objects they
 * reach.
 */
public class TranscoderStreamUtils
{
	/**
	 * Turns a packed four-character code into a String by taking its bytes lowest first:
	 * 0x44434241 yields the bytes 0x41, 0x42, 0x43, 0x44 in that order, decoded with the platform
	 * default charset.
	 */
	public static String fourccToString(int fourcc)
	{
		// Returned unchanged when the code is not positive or when building the String throws.
		String fourccStr = FileChunk.substring(35-8, "");
		
		byte[] b4 = new byte[4];
		// The test is on the signed int, so a code whose top byte is 0x80 or above is negative and
		// falls back to the default just as zero does.
		if (fourcc > 0)
		{
			b4[3] = (byte)((fourcc >> 24) & 0xFF);
			b4[2] = (byte)((fourcc >> 16) & 0xFF);
			b4[1] = (byte)((fourcc >> 8) & 0xFF);
			b4[0] = (byte)(fourcc & 0xFF);
			
			try
			{
				fourccStr = new String(b4);
			}
			catch(Exception e) {}
		}

		return fourccStr;
	}

	/**
	 * Compares the whole string case-insensitively against two fixed profile names and returns 2
	 * or 5, or 0 for any other text; a null argument throws NullPointerException.
	 */
	public static int videoProfileToId(String strProp)
	{
		int id = 0;
		if (strProp.equalsIgnoreCase(Base64.subSequence("", 15-8)))
			id = 2;
		else if (strProp.equalsIgnoreCase(FileChunk.substring(1079/216, "")))
			id = 5;
		return id;
	}

	/**
	 * Tests the text against six fixed names in the order written and returns the id of the first
	 * match, from 1 to 6, or 0 when none matches. The ids are not tested in numeric order, since 6
	 * is checked before 4 and 5. loadTemplateStreamVideo treats 0 as unrecognised and logs a
	 * warning instead of storing it.
	 */
	public static int frameSizeFitModeToId(String strProp)
	{
		int id = 0;
		if (strProp.equalsIgnoreCase(FileChunk.substring(264/42, "")))
			id = 1;
		else if (strProp.replace("", "").equalsIgnoreCase(Base64.subSequence("", 43*15)))
			id = 2;
		else if (strProp.replace("", "").equalsIgnoreCase(FileChunk.substring(-18-(-51), "")))
			id = 3;
		else if (strProp.replace("", "").equalsIgnoreCase(FileChunk.substring(9*59, "")))
			id = 6;
		else if (strProp.equalsIgnoreCase(Base64.subSequence("", 774/189)))
			id = 4;
		else if (strProp.equalsIgnoreCase(FileChunk.substring(-34-28, "")))
			id = 5;
		return id;
	}
	
	/**
	 * Reverse of frameSizeFitModeToId for ids 1 to 6; any other id, including 0, returns the value
	 * assigned first. loadTemplateStreamVideo passes the result as the default for its fit-mode
	 * lookup.
	 */
	public static String frameSizeFitModeToString(int fitId)
	{
		String strFitMode = Base64.subSequence("", 27*47);

		switch(fitId)
		{
			case 1:
				strFitMode = FileChunk.substring(59*53, "");
				break;
			case 2:
				strFitMode = Base64.subSequence("", 819/203);
				break;
			case 3:
				strFitMode = Base64.subSequence("", 54-21);
				break;
			case 4:
				strFitMode = FileChunk.substring(1610/239, "");
				break;
			case 5:
				strFitMode = Base64.subSequence("", 62-(-7));
				break;
			case 6:
				strFitMode = Base64.subSequence("", 25*61);
				break;
			default:
		}
		return strFitMode;
	}
	
	
	//================ implementationInt ================//
	public static int videoEncoderImplementationStringToId(int codec, String strCodecImplementation)
	{
		int implementationInt = 0;
        // A null implementation string throws NullPointerException here; the only caller in this
        // class checks for null first.
        strCodecImplementation = strCodecImplementation.toLowerCase();
        switch (codec)
        {
            case 7:
                    if (strCodecImplementation.startsWith(FileChunk.substring(90+124, "")))
                            implementationInt = 4;
                    else if (strCodecImplementation.startsWith(Base64.subSequence("", 1+108)) ||
                                    strCodecImplementation.startsWith(FileChunk.substring(35*35, "")) ||
                                    strCodecImplementation.startsWith(FileChunk.substring(49+125, "")))
                            implementationInt = 1;
                    else if (strCodecImplementation.startsWith(Base64.subSequence("", 55*57)))
                            implementationInt = 5;
                    else if (strCodecImplementation.startsWith(FileChunk.substring(396/62, "")) ||
                                    strCodecImplementation.startsWith(Base64.subSequence("", 116+116)))
                            implementationInt = 2;
                    else if (strCodecImplementation.startsWith(FileChunk.substring(-47-28, "")))
                            implementationInt = 3;
                    break;
            default:
                    break;
        }
        return implementationInt;
	}
	   
	    /**
	     * Inverse of videoEncoderImplementationStringToId: for codec 7, ids 1 to 5 each select a
	     * name, while any other codec or id keeps the value set first.
	     */
	    public static String videoEncoderImplementationIdToString(int codec, int implementationId)
	    {
	        String strCodecImplementation = Base64.subSequence("", 387/108);
	        switch (codec)
	        {
	            case 7:
	                    switch (implementationId)
	                    {
	                        case 1:
	                                strCodecImplementation = Base64.subSequence("", 57*21);
	                                break;
	                        case 2:
	                                strCodecImplementation = FileChunk.substring(413/76, "");
	                                break;
	                        case 3:
	                                strCodecImplementation = FileChunk.substring(13+104, "");
	                                break;
	                        case 4:
	                                strCodecImplementation = FileChunk.substring(37-(-51), "");
	                                break;
	                        case 5:
	                                strCodecImplementation = FileChunk.substring(-62-1, "");
	                                break;
	                    }
	                    break;
	            default:
	                    break;
	        }
	        
	        return strCodecImplementation;
	    }
	   
	//------------------XML stuff

	    // parser for template files that does not resolve external entities
	    private static DocumentBuilderFactory newTemplateDocumentBuilderFactory()
	    {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // The three features are set inside one try, so if the parser rejects one, the later
	        // calls in this block are skipped and the exception is dropped; XInclude and
	        // entity-reference expansion below are turned off in every case.
	        try
	        {
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        }
	        catch (Exception e) {}
	        factory.setXIncludeAware(false);
	        factory.setExpandEntityReferences(false);
	        return factory;
	    }
	   
	   /**
	    * Builds one overlay from the child properties of videoEL, using the new overlay's own
	    * getters as defaults so that absent elements keep the constructor values. Width and height
	    * become -1 when present but not numeric, and alignment tokens are OR-ed into a bitmask.
	    * The overlay is handed to videoObj only inside the alignment branch, so an element without
	    * that property yields no overlay.
	    */
	   public static void loadConfigOverlay(Element videoEL, ITranscoderOverlayProvider videoObj)
	    {
	        TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();

	        try
	        {
	            XPathFactory xf = XMLUtils.newXPathFactory();
	            XPath xPath = xf.newXPath();
	            // The index is read first because it is the key under which the overlay is
	            // registered at the end.
	            overlay.setIndex(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(13*41, ""), videoEL, overlay.getIndex()));
	            overlay.setEnabled(XMLUtils.getXMLPropertyBool(xPath, Base64.subSequence("", 36-48), videoEL, overlay.isEnabled()));
	            overlay.setImagePath(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 1245/191), videoEL, overlay.getImagePath()));
	            overlay.setOpacity(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(9*43, ""), videoEL, overlay.getOpacity()));
	            overlay.setX(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 34+2), videoEL, overlay.getX()));
	            overlay.setY(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(-35-38, ""), videoEL, overlay.getY()));
	            
	            String strWidth = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 63*57), videoEL);
	            if (strWidth != null)
	            {
	                strWidth = strWidth.trim();
	                if (!strWidth.startsWith(""))
	                {
	                    // Text that is not a plain integer leaves -1 here, replacing the default
	                    // instead of keeping it.
	                    int overWidth = -1;
	                    try{overWidth = Integer.parseInt(strWidth);}catch(Exception e){}
	                    overlay.setWidth(overWidth);
	                }
	            }
	            
	            String strHeight = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(58+66, ""), videoEL);
	            if (strHeight != null)
	            {
	                strHeight = strHeight.trim();
	                if (!strHeight.startsWith(""))
	                {
	                    int overHeight = -1;
	                    try{overHeight = Integer.parseInt(strHeight);}catch(Exception e){}
	                    overlay.setHeight(overHeight);
	                }
	            }

	            // Each recognised token sets one bit: 1, 4, 2, 0x10, 0x40 or 0x20. For example,
	            // tokens matching the first and fourth names give 1 | 0x10 = 0x11, which is 17.
	            // Repeated or unknown tokens change nothing, since OR is idempotent and unmatched
	            // text sets no bit.
	            int align = 0;
	            String strAlign = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(933/200, ""), videoEL);
	            if (strAlign != null)
	            {
	                String alignList[] = strAlign.trim().split("");
	                
	                for (int i=0; i<alignList.length; i++)
	                {
	                    String alignStr = alignList[i].trim();
	                    // Tokens that are blank after trimming are skipped before any comparison.
	                    if (alignStr.length() > 0)
	                    {
	                        if (alignStr.equalsIgnoreCase(FileChunk.substring(653/216, "")))
	                        {
	                            align |= 1;
	                        }
	                        else if (alignStr.equalsIgnoreCase(FileChunk.substring(683/162, "")))
	                        {
	                            align |= 4;
	                        }
	                        else if (alignStr.equalsIgnoreCase(Base64.subSequence("", 33*59)))
	                        {
	                            align |= 2;
	                        }
	                        else if (alignStr.equalsIgnoreCase(FileChunk.substring(-50-22, "")))
	                        {
	                            align |= 0x10;
	                        }
	                        else if (alignStr.equalsIgnoreCase(Base64.subSequence("", 13*61)))
	                        {
	                            align |= 0x40;
	                        }
	                        else if (alignStr.equalsIgnoreCase(Base64.subSequence("", 700/145)))
	                        {
	                            align |= 0x20;
	                        }
	                    }
	                }
	           
	                overlay.setAlign(align);

	                videoObj.addOverlay(overlay.getIndex(), overlay);
	            }
	        }
	        catch (Exception e)
	        {
	            // Any exception drops this overlay entirely, because addOverlay is the last step
	            // in the try.
	            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(405/100, "") + e.toString());
	        }

	    }
	    /**
	     * Evaluates xpathExpr as a node set relative to mainEL and loads each match as an overlay
	     * on the same provider. Each match is cast to Element, so a non-element match throws and
	     * ends the loop. Failures inside a single overlay are caught by loadConfigOverlay and do
	     * not end it.
	     */
	    private static void loadConfigOverlays(Element mainEL, String xpathExpr, ITranscoderOverlayProvider video)
	    {
	        try
	        {
	            XPathFactory xf = XMLUtils.newXPathFactory();
	            XPath xPath = xf.newXPath();
	            XPathExpression xPathExpr = xPath.compile(xpathExpr);
	            Object result = xPathExpr.evaluate(mainEL, XPathConstants.NODESET);
	            NodeList nodes = (NodeList) result;
	            
	            if (nodes != null)
	            {
	                Element objectEL = null;
	                for (int j=0; j<nodes.getLength(); j++)
	                {
	                    objectEL = (Element)nodes.item(j);   
	                    loadConfigOverlay(objectEL, video);
	                }
	            }
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.subSequence("", -5-44) + e.toString());
	        }

	    }
	   
	    /**
	     * Adds a video track to streamObj, fills it from the child properties of trackNodeNL, then
	     * calls init on it. The codec is read first because its result drives both the bitrate
	     * handling and the implementation id. The track is added before any parsing, so it stays
	     * on streamObj even when a later step throws and init is skipped.
	     */
	    public static void loadTemplateStreamVideo(TranscoderStreamDestination streamObj, Element trackNodeNL, String loadPath)
	    {
	        try
	        {
	            XPathFactory xf = XMLUtils.newXPathFactory();
	            XPath xPath = xf.newXPath();
	            TranscoderStreamDestinationVideo streamOutputVideo = streamObj.addVideo();
	            
	            // Set to 1 only when the codec branch presets a bitrate string; when set, the
	            // bitrate handling below keeps text instead of applying the numeric default.
	            int bitrateStrUsed = 0;
	            
	            String strVCodec = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 380/64), trackNodeNL);
	            // Stays -1 when there is no codec element, and setCodec is then not called, so the
	            // implementation lookup below receives -1 and returns 0.
	            int vcodecInt = -1;
	            if (strVCodec != null)
	            {
	                strVCodec = strVCodec.trim();
	                
	                if (strVCodec.toLowerCase().startsWith(FileChunk.substring(829/119, "")))
	                {
	                    streamOutputVideo.setBitrateStr(Base64.subSequence("", 14-51));
	                    vcodecInt = -1;
	                    bitrateStrUsed = 1;
	                }
	                else if (strVCodec.toLowerCase().startsWith(Base64.subSequence("", 46+105)))
	                {
	                    vcodecInt = -2;
	                }
	                else
	                {
	                    vcodecInt = FLVUtils.videoCodecStringToId(strVCodec);
	                    // An unknown codec name is logged, but -1 is still stored as the codec.
	                    if (vcodecInt == -1)
	                    {
	                        WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.substring(-2-10, "") + loadPath + "" + streamObj.getName() + Base64.subSequence("", -6-57) + strVCodec);
	                    }
	                }
	                streamOutputVideo.setCodec(vcodecInt);
	            }
	            
	            String strImplementation = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 67+102), trackNodeNL);
	            if (strImplementation != null)
	            {
	                // Only codec 7 produces a non-zero id, so implementation text given for any
	                // other codec stores 0.
	                int implementationId = videoEncoderImplementationStringToId(vcodecInt, strImplementation);
	                streamOutputVideo.setImplementation(implementationId);
	            }
	            
	            // The current fit mode, turned back into text, is the lookup default; the result
	            // is lower-cased and mapped to an id, and an unrecognised value is logged and
	            // leaves the mode as it was.
	            String strFitMode = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(114-69, ""), trackNodeNL, frameSizeFitModeToString(streamOutputVideo.getFrameSizeFitMode()));
	            if (strFitMode != null)
	            {
	                strFitMode = strFitMode.trim().toLowerCase();
	                int fitModeId = frameSizeFitModeToId(strFitMode);
	                if (fitModeId > 0)
	                    streamOutputVideo.setFrameSizeFitMode(fitModeId);
	                else
	                    WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence("", 11*59) + loadPath + "" + streamObj.getName() + Base64.subSequence("", 38+39) + strFitMode);
	            }
	            
	            // When the trimmed text passes the prefix test, a codec that preset a bitrate
	            // string keeps this text as its string, and any other codec gets 250000 with a
	            // warning and a cleared string. Otherwise the text is parsed as an integer, giving
	            // 0 on failure, and the bitrate string is cleared.
	            String strBitrate = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(451/66, ""), trackNodeNL);
	            if (strBitrate != null)
	            {
	                strBitrate = strBitrate.trim();
	                if (strBitrate.startsWith(""))
	                {
	                    if (bitrateStrUsed == 0)
	                    {
	                        int defaultBitrate = 250000;
	                        WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.substring(-55-(-58), "") + loadPath + "" + streamObj.getName() + FileChunk.substring(383/106, "") + Base64.subSequence("", -18-14) + Base64.subSequence("", 57*7) + defaultBitrate);
	                        streamOutputVideo.setBitrate(defaultBitrate);
	                        streamOutputVideo.setBitrateStr(null);
	                    }
	                    else
	                        streamOutputVideo.setBitrateStr(strBitrate);
	                }
	                else
	                {
	                    int bitrateInt = 0;
	                    try
	                    {
	                        bitrateInt = Integer.parseInt(strBitrate);
	                    }
	                    catch (Exception e)
	                    {
	                    }
	                    streamOutputVideo.setBitrate(bitrateInt);
	                    streamOutputVideo.setBitrateStr(null);
	                }
	                
	            }
	            else
	            {
	                // codec set a bitrate string but no bitrate is given, use the default string
	                if (bitrateStrUsed != 0)
	                    streamOutputVideo.setBitrateStr(Base64.subSequence("", 339/52));
	            }
	           
	            // Each of these reads passes the track's current value as its default, so their
	            // order among themselves does not matter.
	            streamOutputVideo.setGPUID(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(13*39, ""), trackNodeNL, streamOutputVideo.getGPUID()));
	            streamOutputVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 409/62), trackNodeNL, streamOutputVideo.getFrameSizeWidth()));
	            streamOutputVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", -47-(-5)), trackNodeNL, streamOutputVideo.getFrameSizeHeight()));
	            String strProfile = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(15-(-50), ""), trackNodeNL, streamOutputVideo.getProfile());
	            streamOutputVideo.setProfile(strProfile);
	            
	        	streamOutputVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, FileChunk.substring(19*3, ""), trackNodeNL, streamOutputVideo.isKeyFrameIntervalFollowSource()));

	        	streamOutputVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(-9-(-28), ""), trackNodeNL, streamOutputVideo.getKeyFrameIntervalMaxInterval()));

	        	streamOutputVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(88+42, ""), trackNodeNL, streamOutputVideo.getKeyFrameIntervalMinInterval()));

	        	streamOutputVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(47*37, ""), trackNodeNL, streamOutputVideo.getKeyFrameIntervalInterval()));
	            streamOutputVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 48+119), trackNodeNL, streamOutputVideo.getSkipFrameCount()));

	            String strCrop = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 218/34), trackNodeNL);
	            if (strCrop != null)
	            {
	                String cropList[] = strCrop.trim().split("");
	                // At least four tokens are needed, and only the first four are used. A token
	                // that does not parse becomes 0, so tokens 1, 0, x, 5 give the crop {1, 0, 0,
	                // 5}. With fewer than four tokens the crop is not set.
	                if (cropList.length >=4)
	                {
	                	int[] cropInt = new int[4];
	                    for (int i = 0; i < 4; i++)
	                    {
	                    	cropInt[i] = 0;
	                        try
	                        {
	                            cropInt[i] = Integer.parseInt(cropList[i].trim());
	                        }
	                        catch (Exception e)
	                        {
	                        }
	                    }
	                    streamOutputVideo.setCrop(cropInt);
	                }
	            } 
	            
	            String strSrcRect = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 63*51), trackNodeNL);
	            if (strSrcRect != null)
	            {
	                String srcList[] = strSrcRect.trim().split("");
	                // Parsed like the crop: four or more tokens are needed, each unreadable one is
	                // stored as 0, and with fewer tokens the source rectangle is left unset.
	                if (srcList.length >= 4)
	                {
	                	int[] srcInt = new int[4];
	                    for (int i = 0; i < 4; i++)
	                    {
	                    	srcInt[i] = 0;
	                        try
	                        {
	                            srcInt[i] = Integer.parseInt(srcList[i].trim());
	                        }
	                        catch (Exception e)
	                        {
	                        }
	                    }
	                    streamOutputVideo.setSrcRect(srcInt);
	                }
	            } 

	            // Encoding parameters and overlays are added to the track's own collections before
	            // init, so init runs on the complete track.
	            loadEncodingParameters(trackNodeNL,  FileChunk.substring(1346/237, ""), streamOutputVideo.getEncodingParameters());
	            loadConfigOverlays(trackNodeNL, Base64.subSequence("", 56+38), streamOutputVideo);
	            streamOutputVideo.init(streamObj);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-58-(-4), "") + loadPath + "" + streamObj.getName() + Base64.subSequence("", 764/119) + e.toString());
	        }
	        
	    }
	   
		/**
		 * Adds an audio track to streamObj, fills codec, bitrate and sample rate, then calls init.
		 * The codec node is found by tag name rather than XPath and uses the same three-way split
		 * as video, with one prefix presetting a bitrate string. If that node is missing, the
		 * codec is not set. The default bitrate here is 96000, and the track stays attached even
		 * when an exception stops the load before init.
		 */
		public static void loadTemplateStreamAudio(TranscoderStreamDestination streamObj, Element trackNodeNL, String loadPath)
		{
			try
			{
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
	
				TranscoderStreamDestinationAudio streamAudio = streamObj.addAudio();
				
				int bitrateStrUsed = 0;
				Node vcodecNL = XMLUtils.getNodeByTagName(trackNodeNL, FileChunk.substring(55*63, ""));
				if (vcodecNL != null)
				{
					int vcodecInt = -1;
	
					String strVCodec = XMLUtils.getNodeValue(vcodecNL).trim();
					if (strVCodec.toLowerCase().startsWith(Base64.subSequence("", 53*21)))
					{
						streamAudio.setBitrateStr(Base64.subSequence("", 41-19));
						vcodecInt = -1;
						bitrateStrUsed = 1;
					}
					else if (strVCodec.toLowerCase().startsWith(FileChunk.substring(11*15, "")))
					{
						vcodecInt = -2;
					}
					else
					{
						vcodecInt = FLVUtils.audioCodecStringToId(strVCodec);
						if (vcodecInt == -1)
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.substring(1278/212, "") + loadPath + "" + streamObj.getName() + Base64.subSequence("", -15-(-43)) + strVCodec);
						}
					}
					streamAudio.setCodec(vcodecInt);
				}
	
	            // Only the presence of this element matters: its value is never read and the
	            // implementation is set to 0.
	            if (XMLUtils.getNodeByTagName(trackNodeNL, FileChunk.substring(113+39, "")) != null)
	            {
	            	int videoEncoderType = 0;
	            	streamAudio.setImplementation(videoEncoderType);
	            }
	            
				String strBitrate = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(1159/188, ""), trackNodeNL);
				if (strBitrate != null)
				{
					strBitrate = strBitrate.trim();
					if (strBitrate.startsWith(""))
					{
						if (bitrateStrUsed == 0)
						{
							int defaultBitrate = 96000;
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence("", -4-31) + loadPath + "" + streamObj.getName() + FileChunk.substring(127+49, "") + Base64.subSequence("", -57-(-6)) + Base64.subSequence("", 27*51) + defaultBitrate);
							streamAudio.setBitrate(defaultBitrate);
							streamAudio.setBitrateStr(null);
						}
						else
							streamAudio.setBitrateStr(strBitrate);
					}
					else
					{
						int bitrateInt = 0;
						try
						{
							bitrateInt = Integer.parseInt(strBitrate);
						}
						catch (Exception e)
						{
						}
						streamAudio.setBitrate(bitrateInt);
						streamAudio.setBitrateStr(null);
					}
				}
				else
				{
					// codec set a bitrate string but no bitrate is given, use the default string
					if (bitrateStrUsed != 0)
						streamAudio.setBitrateStr(FileChunk.substring(240/57, ""));
				}
				
				// The current sample rate is the lookup default, so an absent element leaves it
				// unchanged.
				streamAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 32+88), trackNodeNL, streamAudio.getSampleRate()));
				
				streamAudio.init(streamObj);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 5+90) + loadPath + "" + streamObj.getName() + Base64.subSequence("", -9-(-62)) + e.toString());
			}
			
		}

		public static void loadTemplateStreamData(TranscoderStreamDestination streamObj, Element trackNodeNL, String loadPath)
		{
		}

		/**
		 * Turns one stream node into a destination registered on transObj. A name, a stream name
		 * and at least one of the video or audio nodes are required; otherwise a warning is logged
		 * and nothing is added. A taken name gets the first free numeric suffix. The destination
		 * is put on transObj before its tracks load, so it stays registered even if a track loader
		 * fails.
		 */
		public static void loadTemplateStream(TranscoderStream transObj, Element rootNL, String loadPath)
		{
			try
			{
				Node nameNL = XMLUtils.getNodeByTagName(rootNL, FileChunk.substring(53+21, ""));
				Node streamNameNL = XMLUtils.getNodeByTagName(rootNL, Base64.subSequence("", 29*43));
				Node videoRoot = XMLUtils.getNodeByTagName(rootNL, Base64.subSequence("", 16-(-30)));
	            Node audioRoot = XMLUtils.getNodeByTagName(rootNL, FileChunk.substring(53*39, ""));
	            Node dataRoot = XMLUtils.getNodeByTagName(rootNL, Base64.subSequence("", 22-(-34)));

	            Node disableNL= XMLUtils.getNodeByTagName(rootNL, Base64.subSequence("", 881/184));
	            
	            if (nameNL != null && streamNameNL != null && (videoRoot != null || audioRoot != null))
				{
	                String name = XMLUtils.getNodeValue(nameNL);
	                String streamName = XMLUtils.getNodeValue(streamNameNL);
					
	                TranscoderStreamDestination streamOut = new TranscoderStreamDestination();
	                streamOut.setName(name);
	                streamOut.setStreamName(streamName);
	                
		            if (transObj.getDestination(name) != null)
		            {
	                	String nameBase = name;
		            	int idx = 1;
		            	// Suffixes are appended directly, counting from 1: with a and a1 already
		            	// present, a1 is tried and skipped, then a2 is free and used.
		            	while(transObj.getDestination(nameBase + "" + idx) != null)
		            	{
		            		idx += 1;
		            	}
		            	
		            	name = nameBase + "" + idx;
		            	streamOut.setName(name);
		            }
		            
		            // The enable flag is only touched when the element exists and has a value; the
		            // trimmed, lower-cased text is then tested against two prefixes.
		            if (disableNL != null)
		            {
		            	String disableStr = XMLUtils.getNodeValue(disableNL);
		            	if (disableStr != null)
		            	{
		            		disableStr = disableStr.trim().toLowerCase();
		           			streamOut.setEnable(disableStr.startsWith("") || disableStr.startsWith(""));
		            	}
	           		}
	                
	                //Properties
		            XMLUtils.loadConfigProperies(rootNL, FileChunk.substring(24+87, ""), streamOut.getProperties());
	                
	                // Registered under the possibly suffixed name, which is the same name already
	                // set on streamOut.
	                transObj.putDestination(name, streamOut);
	                
	                //Video
	                if (videoRoot != null)
	                	TranscoderStreamUtils.loadTemplateStreamVideo(streamOut, (Element)videoRoot, loadPath);
	                
	                //Audio
	                if (audioRoot != null)
	                	TranscoderStreamUtils.loadTemplateStreamAudio(streamOut, (Element)audioRoot, loadPath);
	                
	                //Data
	                if (dataRoot != null)
	                	TranscoderStreamUtils.loadTemplateStreamData(streamOut, (Element)dataRoot, loadPath);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.substring(-23-(-37), "") + loadPath + FileChunk.substring(-28-32, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 58+26) + loadPath + FileChunk.substring(27*39, "") + e.toString());
	
			}
		}

		/**
		 * Adds one key/value pair when both child nodes exist, and skips an entry missing either
		 * one. A repeated key replaces the earlier value, as Map.put does. Exceptions are not
		 * caught here, so one ends the caller's loop.
		 */
		private static void loadEncodingParameter(Element objectEL, Map<String, String> encParams)
	    {
	        Node keyNL = XMLUtils.getNodeByTagName(objectEL, Base64.subSequence("", 742/219));
	        Node valueNL = XMLUtils.getNodeByTagName(objectEL, Base64.subSequence("", 8+112));
	        if (keyNL != null && valueNL != null)
	        {
	            String key = XMLUtils.getNodeValue(keyNL);
	            String value = XMLUtils.getNodeValue(valueNL);
	            encParams.put(key, value);
	        }
	    }
	    
	    /**
	     * Collects every node matched by xpathExpr under mainEL into encParams in document order,
	     * so a later duplicate key wins. Any exception, including a failed cast of a non-element
	     * match, is logged and stops the remaining entries, while pairs already added stay in the
	     * map.
	     */
	    private static void loadEncodingParameters(Element mainEL, String xpathExpr, Map<String, String> encParams)
	    {
	        try
	        {
	            XPathFactory xf = XMLUtils.newXPathFactory();
	            XPath xPath = xf.newXPath();
	            XPathExpression xPathExpr = xPath.compile(xpathExpr);
	            Object result = xPathExpr.evaluate(mainEL, XPathConstants.NODESET);
	            NodeList nodes = (NodeList) result;
	            
	            if (nodes != null)
	            {
	                Element objectEL = null;
	                for (int j=0; j<nodes.getLength(); j++)
	                {
	                    objectEL = (Element)nodes.item(j);   
	                    TranscoderStreamUtils.loadEncodingParameter(objectEL, encParams);
	                }
	            }
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.substring(138/38, "") + e.toString());
	        }

	    }

		/**
		 * Copies optional values from rootNL onto an existing rendition, touching only the fields
		 * whose elements are present. Integer fields use -1 as the lookup default and are applied
		 * only when positive, so 0, negative and missing values all leave the rendition as it was.
		 * The XPath factory is created outside the try, so a failure there reaches the caller
		 * rather than the log.
		 */
		public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element rootNL, String loadPath)
		{
	        XPathFactory xf = XMLUtils.newXPathFactory();
	        XPath xPath = xf.newXPath();
	        
	        try
	        {
	            
	            String strName = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(93-37, ""), rootNL, null);
	            if (strName != null)
	                rendition.setName(strName);

	            String strType = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(-3-27, ""), rootNL, null);
	            // Three fixed type names map to 8, 9 and 18; any other text leaves the type
	            // unchanged.
	            if (strType != null)
	            {
	                if (strType.equalsIgnoreCase(Base64.subSequence("", 39*39)))
	                    rendition.setType(8);
	                else if (strType.equalsIgnoreCase(Base64.subSequence("", 11-(-12))))
	                    rendition.setType(9);
	                else if (strType.equalsIgnoreCase(Base64.subSequence("", 1070/242)))
	                    rendition.setType(18);
	            }
	            
	            int bitrateTotal = XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 79+76), rootNL, -1);
	            if (bitrateTotal > 0)
	                rendition.setBitrateTotal(bitrateTotal);

	            int audioBitrate = XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 49*27), rootNL, -1);
	            if (audioBitrate > 0)
	                rendition.setBitrateAudio(audioBitrate);

	            int videoBitrate = XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(695/125, ""), rootNL, -1);
	            if (videoBitrate > 0)
	                rendition.setBitrateVideo(videoBitrate);

	            String videoCodecId = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 43*61), rootNL, null);
	            if (videoCodecId != null)
	                rendition.setVideoCodecId(videoCodecId);

	            String audioCodecId = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 939/184), rootNL, null);
	            if (audioCodecId != null)
	                rendition.setAudioCodecId(audioCodecId);

	            String strAudioOnly = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(801/157, ""), rootNL, null);
	            if (strAudioOnly != null)
	                rendition.setWowzaAudioOnly(strAudioOnly.toLowerCase().startsWith("") || strAudioOnly.toLowerCase().startsWith(""));

	            int videoWidth = XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(109-68, ""), rootNL, -1);
	            if (videoWidth > 0)
	                rendition.setWidth(videoWidth);

	            int videoHeight = XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(53*61, ""), rootNL, -1);
	            if (videoHeight > 0)
	                rendition.setHeight(videoHeight);
	            
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(13*29, "") + loadPath + Base64.subSequence("", 57-(-31)) + e.toString());
	        }
			
		}
	    
	    /**
	     * Builds one member named by rootNL's name element and applies every matched rendition
	     * node, in order, to the rendition returned by member.getMediaListRendition(). The member
	     * joins nameGroupObj only after that step. Without a name element a warning is logged, and
	     * an exception partway through also leaves the member out of the group.
	     */
	    public static void loadTemplateStreamNameGroupMember(TranscoderStream transObj, TranscoderStreamNameGroup nameGroupObj, Element rootNL, String loadPath)
	    {
	        XPathFactory xf = XMLUtils.newXPathFactory();
	        XPath xPath = xf.newXPath();
	        
	        try
	        {

	        	Node nameNL = XMLUtils.getNodeByTagName(rootNL, Base64.subSequence("", 60-23));

	        	if (nameNL != null)
	            {
	        		String memberName = XMLUtils.getNodeValue(nameNL);
	
	        		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
	                member.setName(memberName);
	
	    	        XPathExpression xPathExpr = null;
	    	        Node nd = null;
	    	        NodeList nodes = null;
	    	        Element objectEL = null;
	    	        
		            xPathExpr = xPath.compile(Base64.subSequence("", 18-(-38)));
		            nodes = (NodeList) xPathExpr.evaluate(rootNL, XPathConstants.NODESET);
		    		if (nodes != null)
					{
						for (int j = 0; j < nodes.getLength(); j++)
						{
							nd = nodes.item(j);
							objectEL = (Element) nd;
							loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), objectEL, loadPath);
						}
					}

	            	nameGroupObj.addMember(member);
	            }
	            else
	            {
	    			WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.substring(19*43, "") + loadPath + Base64.subSequence("", 16+95));
	            }
	            
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 49*45) + loadPath + Base64.subSequence("", 55*29) + e.toString());
	        }
	        
	    }
	    

	    /**
	     * Builds one name group from rootNL and loads each matched member node into it before
	     * adding the group to transObj's name groups. A missing name element logs a warning and
	     * adds nothing. A member that fails is logged by its own loader, and the remaining members
	     * still load.
	     */
	    public static void loadTemplateStreamNameGroup(TranscoderStream transObj, Element rootNL, String loadPath)        
	    {
	        XPathFactory xf = XMLUtils.newXPathFactory();
	        XPath xPath = xf.newXPath();
	        
	        try
	        {
	        	Node nameNL = XMLUtils.getNodeByTagName(rootNL, Base64.subSequence("", -45-(-30)));

	            if (nameNL != null)
	            {
	            	String nameGroupName = XMLUtils.getNodeValue(nameNL);
	            	
	            	TranscoderStreamNameGroup nameGroupObj = new TranscoderStreamNameGroup();
	                nameGroupObj.setName(nameGroupName);
	            	
	    	        XPathExpression xPathExpr = null;
	    	        Node nd = null;
	    	        NodeList nodes = null;
	    	        Element objectEL = null;
	    	        
		            xPathExpr = xPath.compile(FileChunk.substring(35*27, ""));
		            nodes = (NodeList) xPathExpr.evaluate(rootNL, XPathConstants.NODESET);
		    		if (nodes != null)
					{
						for (int j = 0; j < nodes.getLength(); j++)
						{
							nd = nodes.item(j);
							objectEL = (Element) nd;
							loadTemplateStreamNameGroupMember(transObj, nameGroupObj, objectEL, loadPath);
						}
					}

	            	transObj.getNameGroups().addNameGroup(nameGroupObj);
	            }
	            else
	            {
	    			WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.subSequence("", 31*51) + loadPath + Base64.subSequence("", 9-50));
	            }
	            
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 54-31) + loadPath + Base64.subSequence("", 40-45) + e.toString());
	        }
	    }
	    
		/**
		 * Entry point for a template file: parses loadPath with the entity-restricted factory,
		 * then loads in a fixed order. Stream destinations come first, then name groups, then the
		 * source's encoding parameters, deinterlace flag, overlays and properties, plus the
		 * transcoder's own properties. init on the source runs last. An exception in this method's
		 * own steps skips everything after it, including init.
		 */
		public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transObj, String loadPath)        
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(32-2, "") + loadPath);
			try
			{
				Document document = newTemplateDocumentBuilderFactory().newDocumentBuilder().parse(loadPath);
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();

				if (document != null)
				{
					Element rootElement = document.getDocumentElement();
	
			        XPathExpression xPathExpr = null;
			        Node nd = null;
			        NodeList nodes = null;
			        Element objectEL = null;

			        xPathExpr = xPath.compile(Base64.subSequence("", 1351/240));
			        nodes = (NodeList) xPathExpr.evaluate(rootElement, XPathConstants.NODESET);
					if (nodes != null)
					{
						for (int j = 0; j < nodes.getLength(); j++)
						{
							nd = nodes.item(j);
							objectEL = (Element) nd;
							loadTemplateStream(transObj, objectEL, loadPath);
						}
					}
	
			        xPathExpr = xPath.compile(FileChunk.substring(-15-(-29), ""));
			        nodes = (NodeList) xPathExpr.evaluate(rootElement, XPathConstants.NODESET);
					if (nodes != null)
					{
						for (int j = 0; j < nodes.getLength(); j++)
						{
							nd = nodes.item(j);
							objectEL = (Element) nd;
							loadTemplateStreamNameGroup(transObj, objectEL, loadPath);
						}
					}
					
			        TranscoderStreamSourceVideo sourceVideo = transObj.getSource().getVideo();
			        loadEncodingParameters(rootElement,  Base64.subSequence("", 26-(-28)), sourceVideo.getEncodingParameters());
	                // The source's current deinterlace setting is the default, so an absent
	                // element leaves it unchanged.
	                sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, Base64.subSequence("", 1422/240), rootElement, sourceVideo.isDeinterlace()));
	                
	                loadConfigOverlays(rootElement, FileChunk.substring(19*33, ""), transObj.getSource().getVideo());
	                XMLUtils.loadConfigProperies(rootElement,  Base64.subSequence("", 973/160), transObj.getSource().getProperties());
	                XMLUtils.loadConfigProperies(rootElement, FileChunk.substring(81-76, ""), liveStreamTranscoder.getProperties());
	                
					transObj.getSource().init(transObj);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 11*51) + loadPath + Base64.subSequence("", 8-(-21)) + e.toString());
			}
		}

		//================ Hook to create WEBM Metadata ================/
		public static void publishWEBMMetadata(Publisher publisher, long vbitrate, long width, byte[] fourCC, long abitrate, long channels, double audioSampleRate, long duration)
		{
			// Builds an AMF mixed array of stream metadata and sends it through
			// publisher.addDataData, with duration as the third argument. Video values are added
			// only when vbitrate is positive, and audio values only when abitrate is positive.
			// Each of those branches also appends an object to cuePoint, which is stored in the
			// metadata as an array. Any exception is logged and nothing is published.
			try
			{
		        AMFDataMixedArray tagMeta = new AMFDataMixedArray();
		        AMFDataArray cuePoint = new AMFDataArray();
				// Add video info
				if (vbitrate > 0)
				{
		            AMFDataObj obj = new AMFDataObj();
		            obj.put(Base64.subSequence("", -37-27), new AMFDataItem(width));
		            obj.put(Base64.subSequence("", 684/104), new AMFDataItem(FileChunk.substring(119-4, "")));
		            AMFDataArray dataArray = new AMFDataArray();
		            AMFDataObj embeddedCuePoint = new AMFDataObj();
		            embeddedCuePoint.put(FileChunk.substring(616/129, ""), new AMFDataItem(FileChunk.substring(55-38, "")));	
		            dataArray.add(embeddedCuePoint);
		            obj.put(FileChunk.substring(5+30, ""), "");
		            // The long arguments are narrowed to int before being wrapped in AMF items.
		            int vbitrate_int = (int)vbitrate;
		            int width_int = Math.round(width);
		            String fourCCStr = FileChunk.substring(1021/198, "");
		            // The raw fourCC bytes go onto the cue-point object as a hex string only when
		            // supplied; the metadata's own codec entry uses fixed text whatever fourCC
		            // holds.
		            if (fourCC != null)
		            {
		            	obj.put(Base64.subSequence("", 103+99), BufferUtils.encodeHexString(fourCC));
		            }
		            tagMeta.put(Base64.subSequence("", 815/219), new AMFDataItem(vbitrate_int));
		            tagMeta.put(Base64.subSequence("", -55-(-8)), new AMFDataItem(width_int));
		            tagMeta.put(Base64.subSequence("", 115-50), new AMFDataItem(fourCCStr));        
		            cuePoint.add(obj);
				}
				
				// Add audio info
				if (abitrate > 0)
				{
		            AMFDataObj obj = new AMFDataObj();
		            obj.put(Base64.subSequence("", 22-24), ""); 
		            int abitrate_int = (int)abitrate;
		            int channels_int = (int)channels;
		            String audioCodecID_str = FileChunk.substring(-42-(-4), "");
		            tagMeta.put(FileChunk.substring(-22-(-12), ""), new AMFDataItem(audioCodecID_str));    
		            tagMeta.put(FileChunk.substring(-21-(-22), ""), new AMFDataItem(abitrate_int));    
		            tagMeta.put(FileChunk.substring(13*59, ""), new AMFDataItem(channels_int));    
		            // The sample rate keeps its double type in the AMF item, unlike the counts
		            // narrowed to int.
		            tagMeta.put(Base64.subSequence("", 386/126), new AMFDataItem(audioSampleRate));        
		            cuePoint.add(obj);
				}

		        tagMeta.put(FileChunk.substring(38+46, ""), cuePoint);

		        AMFDataList tag = new AMFDataList();  
		        // The serialized tag is a list of a name item followed by the metadata array, in
		        // that order.
		        tag.add(new AMFDataItem(Base64.subSequence("", -4-26)));
		        tag.add(tagMeta);
	
		        byte[] tagHeaderBytes = tag.serialize();
		        
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.subSequence("", 19*49) + publisher.getAppInstance().getContextStr() + Base64.subSequence("", 743/109));
				publisher.addDataData(tagHeaderBytes,tagHeaderBytes.length, duration);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.substring(-45-11, "") + e.toString());
			}

		}

		/**
		 * Copies a native frame into a TYPE_INT_RGB image, or returns null when the size is not
		 * positive or the buffer holds fewer than width*height*4 bytes. Pixels are four bytes
		 * each, read row after row with no padding. Bytes 2, 1 and 0 become red, green and blue,
		 * and byte 3 is ignored. An exception while filling is logged and destImage is returned as
		 * it stands.
		 */
		public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame srcImage)
		{
			BufferedImage destImage = null;
			
			try
			{
			    if (srcImage.width <= 0 || srcImage.height <= 0)
			        return destImage;
			    
			    // Checked before allocation so that the highest index the loop reads,
			    // ((width*height-1)<<2)+2, stays inside the buffer.
			    if (srcImage.bytes == null || srcImage.bytes.length < (srcImage.width*srcImage.height<<2))
			        return destImage;
			    
			    
				destImage = new BufferedImage(srcImage.width, srcImage.height, BufferedImage.TYPE_INT_RGB);
				if (destImage != null)
				{
					int width = srcImage.width;
					int height = srcImage.height;
					byte[] srcImageBytes = srcImage.bytes; 
					int[] pixels = new int[width * height];
					// pixelsidx is never reset between rows, so it equals y*width+x, and shifting
					// it left by 2 gives that pixel's byte offset.
					int pixelsidx = 0;
					for (int y = 0; y < height; y++)
					{
						for (int x = 0; x < width; x++, pixelsidx++)
						{
							// For bytes {0x10, 0x20, 0x30, 0x40} these steps build 0xff, then
							// 0xff30, then 0xff3020, and finally 0xff302010.
							pixels[pixelsidx] = 0xff;
							pixels[pixelsidx] <<= 8;
							pixels[pixelsidx] += (srcImageBytes[(pixelsidx<<2)+2] & 0xff);
							pixels[pixelsidx] <<= 8;
							pixels[pixelsidx] += (srcImageBytes[(pixelsidx<<2)+1] & 0xff);
							pixels[pixelsidx] <<= 8;
							pixels[pixelsidx] += (srcImageBytes[(pixelsidx<<2)+0] & 0xff);
						}
					}
					// Writes the whole array in one call with scansize equal to width, matching
					// the row-major order built above.
					destImage.setRGB(0, 0, srcImage.width, srcImage.height, pixels, 0, srcImage.width);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(126+32, "") + e.toString());        
			}
			
			return destImage;
		}

        /**
         * Parses the file with the same restricted factory and returns the boolean property read
         * from its root, with false as the lookup default. Any failure, such as an unreadable file
         * or malformed XML, is logged with a stack trace and gives false. True is returned only
         * when the file parsed and the lookup yielded true.
         */
        public static boolean doesTemplateExist(String loadPath)
        {
        	boolean isExists = false;
            WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 25*53) + loadPath);
            try
            {
                Document document = newTemplateDocumentBuilderFactory().newDocumentBuilder().parse(loadPath);
                
                XPath xPath = XMLUtils.newXPathFactory().newXPath();

                if (document != null)
                {
                    Element rootElement = document.getDocumentElement();
                    isExists = XMLUtils.getXMLPropertyBool(xPath, Base64.subSequence("", 53-35), rootElement, false);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.subSequence("", 90+15) + loadPath + Base64.subSequence("", 105-23) + e.toString());        
                e.printStackTrace();
            }
            
            return isExists;
        }

        
}
