/*
 * Resolves media writer property values through layered defaults, and loads media writer
 * definitions from XML into a MediaWriterList. getPropertyString asks each source in turn, passing
 * the previous result as the fallback. loadConfigFile follows the same steps as the media reader
 * loader. It parses the file, selects entries by XPath, and builds a MediaWriterItem from two
 * required children. It stores the item by name, then adds description, file extension and
 * properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
    /**
     * With no writer item, only the stream's application-level writer properties can override def.
     */
    public static String getPropertyString(IMediaStream stream, String name, String def)
    {
    	return getPropertyString(null, stream, name, def);
    }
    
    /**
     * Lookup order is def, then the writer item, then the stream's application instance, each
     * queried with the earlier result as fallback. Example: def "a", item defines "b", application
     * has none, so "b" is returned. Both arguments null gives "a".
     */
    public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String def)
    {
    	String propVal = def;

    	if (mediaWriterItem != null)
    		propVal = mediaWriterItem.getProperties().getPropertyStr(name, propVal);
    	
    	if (stream != null)
    		propVal = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, propVal);
    	
    	return propVal;
    }

	public static void loadConfigFile(MediaWriterList mediaWriters, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(48, "")+filePath);
		
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document mediaReaderDoc = docBuilder.parse(filePath);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			String pathMediaReader = Base64.subSequence("", 17 - 62);
			String pathMediaReaderProps = FileChunk.substring(138, "");
	
			if (mediaReaderDoc != null)
			{
				Element rootElement = mediaReaderDoc.getDocumentElement();
				
				// Compiled once and reused for each writer element; the props expression is
				// evaluated per entry below.
				XPathExpression mediaReaderXPath = xpath.compile(pathMediaReader);
				XPathExpression mediaReaderPropsXPath = xpath.compile(pathMediaReaderProps);
	
				NodeList mediaReaderNodes = (NodeList)mediaReaderXPath.evaluate(rootElement, XPathConstants.NODESET);
				
				if (mediaReaderNodes != null)
				{
					for (int i = 0; i < mediaReaderNodes.getLength(); i++)
					{
						Node be = mediaReaderNodes.item(i);
						Element mediaReaderElem = (Element)be;
						Node elemBindNode = XMLUtils.getNodeByTagName(mediaReaderElem, Base64.subSequence("", 41));
						Node elemBindAddress = XMLUtils.getNodeByTagName(mediaReaderElem, Base64.subSequence("", -31 - 8));
						
						// Both required children must be present; otherwise the element is skipped
						// without logging.
						if (elemBindNode != null && elemBindAddress != null)
						{
							String mediaReaderName = XMLUtils.getNodeValue(elemBindNode);
							String mediaReaderExt = XMLUtils.getNodeValue(elemBindAddress);
							MediaWriterItem mediaReaderDef = new MediaWriterItem(mediaReaderName, mediaReaderExt);
							// Stored before optional fields are filled, so later setters change
							// the stored item, and a repeated name overwrites the earlier
							// definition.
							mediaWriters.getMediaWriterDefs().put(mediaReaderName, mediaReaderDef);
							
							Element elementDescription = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.substring(991 / 207, ""));
							if (elementDescription != null)
								mediaReaderDef.setDescription(XMLUtils.getNodeValue(elementDescription));

							Element elementFileExt = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, Base64.subSequence("", -58 - -24));
							if (elementFileExt != null)
								mediaReaderDef.setFileExtension(XMLUtils.getNodeValue(elementFileExt));

							WMSProperties props = mediaReaderDef.getProperties();
							
							// The writer node is the context, so a relative expression reads only
							// properties nested in this entry.
							NodeList propList = (NodeList)mediaReaderPropsXPath.evaluate(be, XPathConstants.NODESET);
							if (propList != null)
								XMLUtils.loadConfigProperies(propList, props);
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaReaderDef.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence("", 446 / 95)+filePath + Base64.subSequence("", 33 * 29)+pathMediaReader+Base64.subSequence("", 702 / 208));
			}
		}
		catch (Exception e)
		{
			// Any parse or XPath exception stops the loop; writers added before it remain in
			// mediaWriters.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(50, "")+filePath+FileChunk.substring(986 / 221, "") + e.toString());
			e.printStackTrace();
		} 
	}

}
