/*
 * Loads virtual-host entries from an XML file into the map held by a VHostList. The file is parsed
 * with external general and parameter entities turned off, and an XPath expression selects the
 * entry elements. From each entry the code reads a name, a config directory and an optional
 * connection limit. Entries are matched by name: a new name gets a fresh VHostItem inserted into
 * the map under the map's lock, while a known name has its item reset and refilled in place. The
 * list is then notified of a create or an update, so listeners only see the item after its fields
 * are filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils 
{
	static public void loadConfigFile(VHostList vhostList, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(29 * '9',"") + fileName);
		try
		{
	    	DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities while parsing the config file
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes a URI, so fileName must be a path or URI the
			// parser can resolve.
			Document doc = builder.parse(fileName);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp;

			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
	        
			if (doc != null)
			{
	    		Element rootElem = doc.getDocumentElement();
	    		
				exp = xPath.compile(Base64.subSequence("",1246 / 214));
				// Every node in the result is cast to Element below, so the expression must select
				// only elements. Any other node type throws a ClassCastException, which the outer
				// catch handles, ending the whole load.
				NodeList nodeList = (NodeList)exp.evaluate(rootElem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i < nodeList.getLength(); i++)
					{
		    			Element nodeListElem = (Element)nodeList.item(i);
		    			
		    			Node vhostNameNode = XMLUtils.getNodeByTagName(nodeListElem,FileChunk.substring(18 - 2,""));
		    			Node configDirNode = XMLUtils.getNodeByTagName(nodeListElem,Base64.subSequence("",1267 / 200));
		    			Node connectionLimitNode = XMLUtils.getNodeByTagName(nodeListElem,Base64.subSequence("",621 / 100));
		    			
		    			// The name and the config directory are required; an entry missing either
		    			// is logged and skipped. The connection limit may be absent.
		    			if (vhostNameNode != null && configDirNode != null)
		    			{
			    			String vhostName = XMLUtils.getNodeValue(vhostNameNode);
			    			String configDir = XMLUtils.getNodeValue(configDirNode);
			    			String connectionLimitStr = null;
			    			if (connectionLimitNode != null)
			    				connectionLimitStr = XMLUtils.getNodeValue(connectionLimitNode);
			    			
							boolean addNew = false;
			    			VHostItem vhostItem;
			    			// The lookup and the insert happen as one step while holding the map's
			    			// monitor. Another thread that synchronizes on the same map therefore
			    			// cannot add the same name in between.
			    			synchronized(vhostMap)
			    			{
								vhostItem = vhostMap.get(vhostName);	    					
								if (vhostItem == null)
								{
									addNew = true;
									vhostItem = new VHostItem();
									vhostMap.put(vhostName, vhostItem);
								}
				    		}
			    			
			    			if (vhostItem != null)
			    			{
				    			// Resetting first clears properties and sets the limit back to 0.
				    			// A reloaded host then drops values from an earlier load, and an
				    			// entry with no limit element ends with a limit of 0.
				    			vhostItem.reset();
			    				vhostItem.setVisited(true);
			    				vhostItem.setName(vhostName);
			    				if (connectionLimitStr != null)
			    					vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
				    			// Environment variable references in the directory are expanded
				    			// before it is stored.
				    			vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
				    			
				    			// addNew was decided inside the synchronized block, so exactly one
				    			// loader reports a create for a new name.
				    			if (addNew)
				    				vhostList.notifyVHostItemCreate(vhostItem);
				    			else
				    				vhostList.notifyVHostItemUpdate(vhostItem);
			    			}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
					    	
		    			}
		    			else
		    			{
		        			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.subSequence("",19 + '6') + fileName + FileChunk.substring(98 + 108,""));		    				
		    			}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, from parsing through item setup, is logged along with the file name and
			// the exception text. The stack trace is printed, and the method returns without
			// rethrowing.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.substring(54 + 126,"") + fileName + Base64.subSequence("",884 / 179) + ex.toString());
			ex.printStackTrace();
		}
	}
}
