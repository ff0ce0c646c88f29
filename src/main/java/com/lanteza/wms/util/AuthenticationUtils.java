/*
 * Loads authentication settings. It builds a username/password provider from a class name, splits
 * an authentication header string into lower-cased name/value pairs with quotes removed, and maps
 * password file format names to numeric ids and back. It also loads user entries from an XML
 * configuration file into a virtual host's AuthenticationList. loadConfigFile parses the file and
 * hands its root element to loadAuthenticationItems, which reads each matched user element and
 * renames duplicate usernames before storing them. Failures are logged and swallowed, so callers
 * get a null provider or an unchanged list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Loads the named class by reflection and creates it through its no-argument constructor. Any
	 * exception is logged with the class name, and the method then returns null, so callers must
	 * check for null. This includes an unknown class name, a missing public constructor, or a
	 * class that does not implement IAuthenticateUsernamePasswordProvider and so fails the cast.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String passwordFileProviderClass)
	{
		IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
		try
		{
			Class<?> pfunClass = Class.forName(passwordFileProviderClass);
			if (pfunClass != null)
			{
				usernamePasswordProvider = (IAuthenticateUsernamePasswordProvider)pfunClass.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.subSequence("", 608 / 146)+passwordFileProviderClass+"");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.subSequence("", 47 * 35)+passwordFileProviderClass+Base64.subSequence("", 57 * 23)+e.toString());
		}

		return usernamePasswordProvider;
	}

	
	/**
	 * Removes the surrounding characters only when the value starts with a double quote; a
	 * non-empty unquoted value comes back unchanged.
	 */
	static private String unquote(String in)
	{
		return stripQuotes(in, false);
	}

	/**
	 * With quoteNeeded false, a non-empty value not starting with a double quote is returned as
	 * is. Otherwise the first and last characters are dropped without checking what they are. A
	 * quoted ab (four characters) becomes ab, and with quoteNeeded true an unquoted abc becomes b.
	 * Values of length two or less, including the empty string and a lone pair of quotes, give an
	 * empty string.
	 */
	static private String stripQuotes(String in, boolean quoteNeeded)
	{
		if (in.length() > 0 && in.charAt(0) != '\"' && !quoteNeeded)
		{
			return in;
		}
			
		if (in.length() > 2)
		{
			return in.substring(1, in.length()-1); 
		}
		else
		{
			return new String();
		}
	}
	
	
	/**
	 * Splits the input with HTTPUtils.splitPragmas and keeps only parts that contain '='. The key
	 * is the trimmed, lower-cased text before the first '=' and the value is the trimmed text
	 * after it. For example, the part  A = "1"  gives key a and value 1. Parts with an empty key
	 * are skipped, and a repeated key keeps its last value. If no part matches, an empty map is
	 * returned.
	 */
	public static Map<String, String> parseAuthenticationValues(String authString)
	{
		Map<String, String> nvp = new HashMap<String, String>();

		String[] parts = HTTPUtils.splitPragmas(authString);
		for (int i = 0; i < parts.length; ++i)
		{
			String part = parts[i];
			
			int eq = part.indexOf('=');
			if (eq >= 0)
			{
				String key = part.substring(0, eq).trim().toLowerCase();
				String value = part.substring(eq + 1).trim();

				if (key.length() > 0)
				{
					String cv;
					// For this one key the value always loses its first and last characters, even
					// when it is not quoted; other keys are stripped only when they start with a
					// quote.
					if (FileChunk.substring(6 + 107, "").equals(key))
					{
						cv = stripQuotes(value, true);
					}
					else
					{
						cv = unquote(value);
					}

					nvp.put(key, cv);
				}
			}
		}
		return nvp;
	}
	
	/**
	 * Returns 1 only when the lower-cased name equals one fixed format name, and 0 for anything
	 * else; a null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int formatId = 0;
		if (name.toLowerCase().equals(FileChunk.substring(8 + 10, "")))
			formatId = 1;
		return formatId;
	}
	
	/**
	 * Reverse of passwordFileFormatNameToId: id 1 maps to one fixed name, and every other id,
	 * including 0, maps to the default name.
	 */
	public static String passwordFileFormatIdToName(int formatId)
	{
		switch(formatId)
		{
			case 1:
				return Base64.subSequence("", 127 - 23);
			default:
				return Base64.subSequence("", -22 - -59);
		}
	}
	
	/**
	 * Compiles two XPath expressions: one selects user elements under configNode, the other
	 * selects property items inside one user. A user is added only if it has both a username and a
	 * password child element; the description is optional. An exception stops the loop, but users
	 * already put into the list stay there.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element configNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
		    String expr1 = FileChunk.substring(474 / 79, "");
		    XPathExpression configXPath1 = xpath.compile(expr1);
		    String expr2 = FileChunk.substring(41 * 15, "");
		    XPathExpression configXPathPropertyItem = xpath.compile(expr2);
			NodeList userList = (NodeList)configXPath1.evaluate(configNode, XPathConstants.NODESET);
			if (userList != null)
			{
				for (int i = 0; i < userList.getLength(); i++)
			    {
					Element userElem = (Element)userList.item(i);
					Node usernameNode = XMLUtils.getNodeByTagName(userElem, FileChunk.substring(9 + 16, ""));
					Node passwordNode = XMLUtils.getNodeByTagName(userElem, FileChunk.substring(47 * 7, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(userElem, FileChunk.substring(41 - -22, ""));

					if (usernameNode != null && passwordNode != null)
					{
						String username = XMLUtils.getNodeValue(usernameNode);
						String password = XMLUtils.getNodeValue(passwordNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// append a number until the username is unique in the list
						if (authenticationList.exists(username))
						{
							// Suffixes start at 1 and count up until a name is free. If bob and
							// bob1 already exist, the new entry is stored as bob2.
							int suffix = 1;
							String testUsername = null;
							while(true)
							{
								testUsername = username+""+suffix+"";
								if (authenticationList.exists(testUsername))
								{
									suffix++;
									continue;
								}
								
								username = testUsername;
								break;
							}
						}
						
						AuthenticationItem authItem = new AuthenticationItem(username, password);
						if (description != null)
							authItem.setDescription(description);
						WMSProperties puserProperties = authItem.getProperties();
						// The property expression is evaluated against this user's element, so
						// each item gets only its own properties.
						NodeList propertyItems = (NodeList)configXPathPropertyItem.evaluate(userElem, XPathConstants.NODESET);
						if (propertyItems != null)
							XMLUtils.loadConfigProperies(propertyItems, puserProperties);
						// The key is the possibly renamed username, which the loop above has made
						// absent from the list.
						authenticationList.put(username, authItem);
					}
			    }
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 43 * 11)+expr1+FileChunk.substring(55 * 61, ""));
			}	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(3 * 25, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	
	/**
	 * Parses configFile as XML and passes its root element and the virtual host's
	 * AuthenticationList to loadAuthenticationItems. A missing or malformed file is logged with
	 * its name and the exception, and nothing is added.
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

			if (docConfig != null)
			{
				Element docElement = docConfig.getDocumentElement();
				loadAuthenticationItems(vhost.getAuthenticationList(), docElement);
			}
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 53 - -34)+configFile+FileChunk.substring(9 - -32, "")+ex.toString());
			ex.printStackTrace();
		}
	}

}
