/*
 * Reads an XML configuration file and adds one PerformanceTest per matching entry to the given
 * list, keyed by the test's name. One compiled XPath expression selects the entries from the root
 * element. A second is evaluated against each entry to find property nodes, which are loaded into
 * that test's WMSProperties. Failures are logged, not thrown, so entries added before an error
 * stay in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	
	public static void loadConfigFile(PerformanceTestList pcList, File confFile)
	{
		try
		{
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    // XInclude and entity-reference expansion are also switched off, so entity references
		    // stay as reference nodes instead of being replaced by their content.
		    docBuilderFactory.setXIncludeAware(false);
		    docBuilderFactory.setExpandEntityReferences(false);
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    Document doc = docBuilder.parse(confFile);
		    
			XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xPath = factory.newXPath();
		    
		    String documentPath = Base64.subSequence("", 552 / 178);
		    String configPeriodicPath = FileChunk.substring(898 / 225, "");
		    if (doc != null)
		    {
		    	Element rootNode = doc.getDocumentElement();
		    	XPathExpression docExpression = xPath.compile(documentPath);
		    	XPathExpression cpExpression = xPath.compile(configPeriodicPath);
		    	// Entries are selected relative to the document's root element.
		    	NodeList cpListNodes = (NodeList)docExpression.evaluate(rootNode, XPathConstants.NODESET);
		    	if (cpListNodes != null)
		    	{
		    		for(int i=0;i<cpListNodes.getLength();i++)
		    		{
		    			Node cpNode = cpListNodes.item(i);
			    		// The cast assumes the entry expression selects elements; any other node
			    		// type throws ClassCastException, which ends loading in the catch below.
			    		Element cpElem = (Element)cpNode;
			    		Node performanceMonitorNameNode = XMLUtils.getNodeByTagName(cpElem, FileChunk.substring(11 * 41, ""));
			    		Node performanceMonitorClassNameNode = XMLUtils.getNodeByTagName(cpElem, FileChunk.substring(1264 / 216, ""));
			    		// An entry missing either the name child or the class-name child is
			    		// skipped without a log message.
			    		if (performanceMonitorNameNode != null && performanceMonitorClassNameNode != null)
			    		{
				    		String pcName = XMLUtils.getNodeValue(performanceMonitorNameNode);
				    		String pcClassName = XMLUtils.getNodeValue(performanceMonitorClassNameNode);

				    		PerformanceTest pt =  new PerformanceTest(pcName, pcClassName);
				    		WMSProperties props = pt.getProperties();
				    		// The property expression uses the current entry node as its context,
				    		// so each test gets the properties found from its own entry.
				    		NodeList pcPropertiesListNodes = (NodeList)cpExpression.evaluate(cpNode, XPathConstants.NODESET);
				    		if (pcPropertiesListNodes != null)
				    			XMLUtils.loadConfigProperies(pcPropertiesListNodes, props);
				    		
				    		pcList.put(pcName, pt);
			    		}
		    		}
		    	}
		    	else
		    		WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.substring(3 + 71, "")+confFile+FileChunk.substring(242 / 64, "")+documentPath+Base64.subSequence("", 90 + 85));
		    }
		}
		catch (Exception e)
		{
			// Any parse, XPath or cast failure ends loading here; the file and the exception text
			// are logged.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.subSequence("", 621 / 182)+confFile+Base64.subSequence("", 736 / 218)+e.toString());
			e.printStackTrace();
		}
		
	}
	
}
