/*
 * Builds DVR store and DVR recorder definitions from an XML configuration file and registers them
 * on a virtual host. loadConfigFile parses the file and calls loadDvrRecorderList and then
 * loadDVRStoreList, each with its own fixed XPath expression. Each list method evaluates its
 * expression against the root element and turns every matched element into an item through
 * loadDvrStoreItem or loadDvrRecorderItem. Each item is put into the host's collection under its
 * name. Each method logs and swallows its own exceptions, so one bad element or list does not stop
 * the others.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
    /**
     * Logger category for every message this class writes.
     */
    public final static Class<DvrUtils> CLASS = DvrUtils.class;
    public final static String CLASSNAME = "";
    
	/**
	 * Reads the name and description child elements and the property items of one store element. A
	 * name element is required; without it an error is logged and null is returned. Any exception
	 * is also logged and ends in null, so callers must skip null results.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element node)
	{
		DvrStoreItem dvrStoreDef = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(94 - 67, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(57 * 41, ""));
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
		    String expr1 = FileChunk.substring(23 * 35, "");
		    XPathExpression expr = xpath.compile(expr1);
		    
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				
				dvrStoreDef = new DvrStoreItem(name);
				if (description != null) dvrStoreDef.setDescription(description);
				
				// Property items are looked up from this store's own element, so each store gets
				// only its own properties.
				WMSProperties appProperties = dvrStoreDef.getProperties();
				NodeList nodes = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, appProperties);
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(792 / 146, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 4 - -32)+ex.toString());
			ex.printStackTrace();
		}
		
		return dvrStoreDef;
	}
	
   /**
    * Same pattern as loadDvrStoreItem, but both a name element and a target store element are
    * required; the target store value is passed to the DvrRecorderItem constructor. A missing
    * required element or any exception is logged and gives null.
    */
   public static DvrRecorderItem loadDvrRecorderItem(Element node)
    {
        DvrRecorderItem entry = null;
        try
        {
            Node nameNode = XMLUtils.getNodeByTagName(node, Base64.subSequence("", 41 * 53));
            Node descriptionNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(-60 - -62, ""));
            Node targetStoreNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(47 * 23, ""));
            
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();
            String expr1 = FileChunk.substring(51 * 61, "");
            XPathExpression expr = xpath.compile(expr1);
            
            if (nameNode != null && targetStoreNode != null)
            {
                String name = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String targetStore = XMLUtils.getNodeValue(targetStoreNode);
                
                entry = new DvrRecorderItem(name,targetStore);
                
                if (description != null)
                    entry.setDescription(description);
                
                // Properties come from the property items found under this recorder's element
                // only.
                WMSProperties appProperties = entry.getProperties();
                NodeList nodes = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
                if (nodes != null)
                    XMLUtils.loadConfigProperies(nodes, appProperties);
                WMSLoggerFactory.getLogger(CLASS).debug(entry.toString());
            }
            else
                WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(338 / 89, ""));
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 58 + 22)+ex.toString());
            ex.printStackTrace();
        }
        
        return entry;
    }

	/**
	 * Compiles the caller's XPath expression and evaluates it against docElement; each matched
	 * node is cast to Element. Items that failed to load (null) are skipped, and the others are
	 * put into the host's recorder definitions keyed by getName. An exception ends the loop,
	 * leaving recorders already added in place.
	 */
	public static void loadDvrRecorderList( Element docElement, String expr, IVHost vhost )
	{
        try
        {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr1 = xpath.compile(expr);
            NodeList nodeList = (NodeList)expr1.evaluate(docElement, XPathConstants.NODESET);
            if (nodeList != null)
            {
                for (int ii = 0; ii < nodeList.getLength(); ii++)
                {
                    Element docElem = (Element) nodeList.item(ii);
                    DvrRecorderItem def = loadDvrRecorderItem(docElem);
                    if (def != null)
                        vhost.getDvrRecorderList().getDvrRecorderDefs().put(def.getName(), def);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(544 / 169, "")+ex.toString());
            ex.printStackTrace();
        }
	}
	
	/**
	 * Same flow as loadDvrRecorderList, but it builds store items and puts them into the host's
	 * store definitions keyed by name.
	 */
	public static void loadDVRStoreList( Element docElement, String expr, IVHost vhost )
	{
        try
        {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr1 = xpath.compile(expr);
            NodeList nodeList = (NodeList)expr1.evaluate(docElement, XPathConstants.NODESET);
            if (nodeList != null)
            {
                for (int ii = 0; ii < nodeList.getLength(); ii++)
                {
                    Element docElem = (Element) nodeList.item(ii);
                    DvrStoreItem dvrStore = loadDvrStoreItem(docElem);
                    if (dvrStore != null)
                        vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStore.getName(), dvrStore);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 602 / 120)+ex.toString());
            ex.printStackTrace();
        }
	}

	/**
	 * Parses configFile and fills the virtual host from its root element. Errors while parsing are
	 * logged with the file name; errors inside either list are caught by that list method.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
	    {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// configuration files must not pull in external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document docConfig = docBuilder.parse(configFile);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
		    String expr1;

			if (docConfig != null)
			{
				Element docElement = docConfig.getDocumentElement();
				// Recorders are loaded before stores, each selected by its own fixed expression;
				// neither list reads what the other put in.
				expr1 = FileChunk.substring(20 - -31, "");
				loadDvrRecorderList( docElement, expr1, vhost );
				expr1 = FileChunk.substring(33 - -34, "");
				loadDVRStoreList( docElement, expr1, vhost );
			}
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 19 * 9)+configFile+Base64.subSequence("", 552 / 168)+ex.toString());
			ex.printStackTrace();
		}
	}
}
