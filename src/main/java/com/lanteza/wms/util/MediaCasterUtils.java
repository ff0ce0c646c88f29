/*
 * Resolves stream names through alias files in the application's stream storage folder, and loads
 * media caster definitions from an XML file into a virtual host. The three alias handlers follow
 * one pattern. If the name ends with a given suffix, they open storagePath joined with the name.
 * They use isInsideFolder to confirm that the file's canonical path stays under the storage
 * folder. They then return the first trimmed line that passes the skip test in place of the name.
 * loadConfigFile parses the document and updates the vhost's MediaCasterSettings, then calls
 * loadMediaCasterList, which hands each matched element to loadMediaCaster and stores the results
 * by name. Failures are logged, never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. A null basePath is replaced before File is built, so it cannot cause a
	 * NullPointerException here. Any IOException from canonicalisation goes to the caller, and
	 * every caller shown catches it.
	 */
	private static boolean isInsideFolder(String basePath, File file) throws IOException
	{
		String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops sibling folders from matching by prefix: for base
		// "/data/content", the target "/data/content2/x" fails against "/data/content/" but
		// "/data/content/x" passes.
		if (!base.endsWith(File.separator))
			base += File.separator;
		return target.startsWith(base);
	}

	/**
	 * Returns streamName unchanged unless every one of these holds: the name has the suffix tested
	 * below, the file exists inside the storage folder, and the file holds a line that is not
	 * skipped. Exceptions are logged, not thrown.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		BufferedReader bufferedReader = null;
		String aliasStreamName = streamName;
		try
		{
			// Lower-casing the name makes the suffix test ignore the case of the stream name.
			if (streamName.toLowerCase().endsWith(Base64.subSequence("", 624 / 113))) 
			{
				String storagePath = appInstance.getStreamStoragePath();
				// The stream name comes from the caller and may contain ".." segments, so the
				// canonical-path check below is what keeps the read inside the storage folder.
				String pathKey = storagePath+""+streamName;
				File f = new File(pathKey);
				if (f.exists() && isInsideFolder(storagePath, f))
				{
					boolean bPrefixFound = false;
					bufferedReader = new BufferedReader(new FileReader(f));
					String line = null;
					// Stops at the first accepted line, so later lines in the alias file are never
					// read; blank lines are always skipped.
					while ((line = bufferedReader.readLine()) != null)
					{
						String trimmedLine = line.trim();
						if (
							trimmedLine.startsWith("") ||
								trimmedLine.length() == 0
						)
							continue;
						aliasStreamName = trimmedLine;
						bPrefixFound = true;
						break;
					}
					// Closing and nulling here stops the cleanup block after the catch from
					// closing twice; if readLine throws instead, the reader stays non-null and
					// that block closes it.
					bufferedReader.close();
					bufferedReader = null;
					// No usable line means aliasStreamName still holds the original name, which is
					// returned after this warning.
					if (!bPrefixFound)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence("", 27 * 7)+streamName+FileChunk.substring(19 * 45, "")+pathKey);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", -64 - 60)+streamName+FileChunk.substring(51 * 31, "")+e.toString());
		}
		
		// Runs only when an exception left the reader open before it was nulled above; a failing
		// close is logged, and the name found so far is still returned.
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 339 / 68)+streamName+FileChunk.substring(105 + 38, "")+e.toString());
			}
			bufferedReader = null;
		}
	    
		return aliasStreamName;
	}
	
	/**
	 * Same flow as handlePlayAliasFile, including canonical containment, first accepted line and
	 * cleanup, but matched against its own suffix.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		BufferedReader bufferedReader = null;
		String aliasStreamName = streamName;
		try
		{
			if (streamName.toLowerCase().endsWith(FileChunk.substring(20 - -50, ""))) 
			{
				String storagePath = appInstance.getStreamStoragePath();
				String pathKey = storagePath+""+streamName;
				File f = new File(pathKey);
				if (f.exists() && isInsideFolder(storagePath, f))
				{
					boolean bPrefixFound = false;
					bufferedReader = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line = bufferedReader.readLine()) != null)
					{
						String trimmedLine = line.trim();
						if (
							trimmedLine.startsWith("") ||
								trimmedLine.length() == 0
							)
							continue;
						aliasStreamName = trimmedLine;
						bPrefixFound = true;
						break;
					}
					bufferedReader.close();
					bufferedReader = null;
					if (!bPrefixFound)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.substring(5 * 59, "")+streamName+FileChunk.substring(59 * 49, "")+pathKey);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 597 / 136)+streamName+Base64.subSequence("", 57 * 3)+e.toString());
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(53 * 61, "")+streamName+Base64.subSequence("", -27 - -48)+e.toString());
			}
			bufferedReader = null;
		}
	    
		return aliasStreamName;
	}

	/**
	 * Same flow as handlePlayAliasFile with a third suffix; the name comes back unchanged when the
	 * suffix, the file or a usable line is missing.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		BufferedReader bufferedReader = null;
		String aliasStreamName = streamName;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.subSequence("", 905 / 203)))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String pathKey = storagePath+""+streamName;
				File f = new File(pathKey);
				if (f.exists() && isInsideFolder(storagePath, f))
				{
					boolean bPrefixFound = false;
					bufferedReader = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line = bufferedReader.readLine()) != null)
					{
						String trimmedLine = line.trim();
						if(trimmedLine.startsWith("") ||
								trimmedLine.length() == 0)
	                         continue;
						aliasStreamName = trimmedLine;
						bPrefixFound = true;
						break;
					}
					bufferedReader.close();
					bufferedReader = null;
					if (!bPrefixFound)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence("", 25 * 5)+streamName+Base64.subSequence("", 112 - 75)+pathKey);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(25 * 21, "")+streamName+FileChunk.substring(-58 - -55, "")+e.toString());
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 8 + 57)+streamName+Base64.subSequence("", 120 + 14)+e.toString());
			}
			bufferedReader = null;
		}
	    
		return aliasStreamName;
	}
	
	/**
	 * Builds a MediaCasterItem from child elements found by tag name. Name, URL and port are
	 * required, and null is returned when any of them is missing or when any exception escapes.
	 * Connection timeout and test delay are optional integers. If one is not a number, it is
	 * logged and only that setting is skipped, and the item still loads. Description and
	 * properties are added after those.
	 */
	static public MediaCasterItem loadMediaCaster(Element mediaCasterElement)
	{
		MediaCasterItem mediaCaster = null;
		try 
		{
			Element streamingLoadBalancerElement = mediaCasterElement;
			
			Node elementName = XMLUtils.getNodeByTagName(streamingLoadBalancerElement, Base64.subSequence("", 19 * 33));
			Node elementURL = XMLUtils.getNodeByTagName(streamingLoadBalancerElement, FileChunk.substring(129 / 34, ""));
			Node elementPort = XMLUtils.getNodeByTagName(streamingLoadBalancerElement, FileChunk.substring(-28 - 8, ""));
			Node elementConnectionTimeout = XMLUtils.getNodeByTagName(streamingLoadBalancerElement, Base64.subSequence("", 35 * 23));
			Node elementTestDelay = XMLUtils.getNodeByTagName(streamingLoadBalancerElement, FileChunk.substring(93 - 79, ""));
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			// Compiled before the required-element check, so an invalid expression lands in the
			// outer catch and the method returns null.
			XPathExpression mediaCasterConfigPropExpr = xpath.compile(Base64.subSequence("", 3 * 57));

			if (elementName != null && elementURL != null && elementPort != null)
			{
				String name = XMLUtils.getNodeValue(elementName);
				String fullURL = XMLUtils.getNodeValue(elementURL);
				String port = XMLUtils.getNodeValue(elementPort);
				mediaCaster = new MediaCasterItem(name, fullURL, port);
				
				if (elementConnectionTimeout != null)
				{
					String strConnectionTimeout = XMLUtils.getNodeValue(elementConnectionTimeout);
					// A non-numeric value such as "abc" makes parseInt throw. The error is logged
					// and the item keeps whatever timeout it already had.
					try { mediaCaster.setConnectionTimeout(Integer.parseInt(strConnectionTimeout)); } catch (Exception e) { WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(57 + 92, "")+e.toString()); }
				}
				if (elementTestDelay != null)
				{
					String strTestDelay = XMLUtils.getNodeValue(elementTestDelay);
					// The test-delay element's value feeds setKeepAliveTime; parse failures are
					// handled as for the timeout.
					try { mediaCaster.setKeepAliveTime(Integer.parseInt(strTestDelay)); } catch (Exception e) { WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", -9 - -58)+e.toString()); }
				}
				
				Element elementDescription = (Element)XMLUtils.getNodeByTagName(streamingLoadBalancerElement, Base64.subSequence("", 118 + 113));
				if (elementDescription != null)
					mediaCaster.setDescription(XMLUtils.getNodeValue(elementDescription));

				WMSProperties props = mediaCaster.getProperties();
				
				// Evaluated with this media caster element as the context node, so a relative
				// expression picks only properties belonging to this entry.
				NodeList propList = (NodeList)mediaCasterConfigPropExpr.evaluate(streamingLoadBalancerElement, XPathConstants.NODESET);
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
			else
			{
				// Missing name, URL or port leaves mediaCaster null; loadMediaCasterList then
				// skips the entry.
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(15 * 7, ""));
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 955 / 241)+e.toString());
			e.printStackTrace();
		}
		
		return mediaCaster;
	}

	
	/**
	 * Evaluates the caller's XPath against rootElement and loads each match. Each match is cast to
	 * Element, so any other node type throws; the catch logs it, and the remaining matches are not
	 * processed. Items are keyed by name, so a later entry with the same name replaces an earlier
	 * one.
	 */
	static public void loadMediaCasterList(Element rootElement, String expression, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression xexpr = xpath.compile(expression);

			NodeList streamingLoadBalancerList = (NodeList) xexpr.evaluate(rootElement, XPathConstants.NODESET);
			if (streamingLoadBalancerList != null)
			{
				for (int i = 0; i < streamingLoadBalancerList.getLength(); i++)
				{
					MediaCasterItem item = loadMediaCaster((Element) streamingLoadBalancerList.item(i));
					// incomplete entries are already logged by loadMediaCaster
					if (item != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 47 * 23)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses filePath and applies its media caster settings to the vhost. The processor count is
	 * applied first, then the optional host/port block, then the media caster list. A parse
	 * failure happens before any vhost state is touched. A failure in a later step leaves the
	 * earlier steps applied.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(7 - 34, "")+filePath);
		
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// Throws for a missing or malformed file; the catch below logs the path and returns
			// without changing the vhost.
			Document mediaReaderDoc = docBuilder.parse(filePath);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
	
			if (mediaReaderDoc != null)
			{
				Element rootElement = mediaReaderDoc.getDocumentElement();

				MediaCasterSettings vhostMediaCasterSettings = vhost.getMediaCasterSettings();
				// The current count is passed as the fallback, so the setting keeps its value when
				// the document does not supply one.
				vhostMediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 17 * 17), rootElement, vhostMediaCasterSettings.getMediaCasterProcessorCount()));
				
				// The host/port element is optional; when the XPath finds nothing, the existing
				// host/port config is left as is.
				Node elemListenerPortList = (Node)xpath.compile(Base64.subSequence("", 29 * 41)).evaluate(rootElement, XPathConstants.NODE);
				if (elemListenerPortList != null)
					VHostUtils.loadHostPortConfig((Element)elemListenerPortList, vhost, vhostMediaCasterSettings.getMediaCasterHostPortConfig());
				
				loadMediaCasterList(rootElement, Base64.subSequence("", 775 / 128), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(55 + 91, "")+filePath+FileChunk.substring(897 / 193, "") + e.toString());
			e.printStackTrace();
		}
	}

}
