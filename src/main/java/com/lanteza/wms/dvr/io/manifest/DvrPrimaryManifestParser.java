/*
 * Loads the primary DVR manifest through a text reader and turns it into a DvrManifestHolder.
 * retrieveManifest drives the work: readFileText returns the whole file as a char array or null,
 * and parseMainManifest wraps that text, parses it as XML, builds the holder from a root-element
 * attribute and copies a fixed set of boolean and integer element values onto it. The reader is
 * chosen from readerClass, the file system and the application instance. contextStr, taken from
 * the application instance at construction, tags log messages. Read and parse failures are logged
 * or swallowed and reach the caller as a null holder.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{

	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * The default comes from Base64.subSequence; the three-argument constructor replaces it, and
	 * DvrTextReaderFactory uses the value to pick the reader implementation.
	 */
	protected String readerClass = Base64.subSequence("", 43 * 51);

	protected String contextStr = "";
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		// A null application instance is accepted, and contextStr then stays the empty string.
		if(appInstance != null){
			contextStr = appInstance.getContextStr();
		}
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Delegating first means contextStr is already set before readerClass is overwritten.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the full file text, or null when no reader can be created, the file does not exist
	 * or a single read falls short; an exception thrown before the buffer is allocated also yields
	 * null.
	 */
	private final char[] readFileText(String filePath)
	{
		char[] result = null;
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filePath, null);
			if (reader != null)
			{
				// Verify we have the text file to parse
				if (reader.exists() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(43 * 15, ""), Base64.subSequence("", 35 - -54), contextStr, filePath));
					return null;
				}
				// Open the file
				reader.open();

				// The buffer is sized from the reader's reported length so that one read call can
				// fill it.
				result = new char[(int) reader.length()];
				int readCount = 0;
				// One read must deliver exactly the buffer length; for example, 100 of 120 chars
				// is logged and gives null rather than a truncated manifest.
				if ((readCount = reader.read(result, 0, result.length)) != result.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -8 - -46), FileChunk.substring(-60 - -12, ""), contextStr, readCount, result.length));
					return null;
				}
				try
				{
					// Close failures are ignored because the text has already been read in full.
					reader.close();
				}
				catch (Exception ex)
				{
				}
				return result;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(27 * 31, ""), Base64.subSequence("", 603 / 91), contextStr, readerClass));
				// No text reader could be created, so there is no manifest to return.
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 1430 / 237), Base64.subSequence("", 45 * 27), filePath), e);
			e.printStackTrace();
		}
		return result;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder result = null;
		try
		{
			String filePath = Base64.subSequence("", -1 - -11);
			char[] manifestText = readFileText(filePath);
			if (manifestText != null)
			{
				result = parseMainManifest(manifestText);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(121 - 89, ""), Base64.subSequence("", 789 / 182)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 444 / 89), Base64.subSequence("", 13 * 37)), e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when the root element is absent or when any parse, attribute or number
	 * conversion step throws.
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifestText)
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(false);
		// Do not resolve external entities from the manifest
		try
		{
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}
		documentBuilderFactory.setExpandEntityReferences(false);

		DvrManifestHolder result = null;

		// The raw file text is placed between a fixed prefix and suffix, and that combined string
		// is what gets parsed.
		String xmlString = FileChunk.substring(21 * 47, "")
				+ new String(manifestText) + Base64.subSequence("", 49 * 13);
		try
		{
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// getBytes uses the platform default charset, so non-ASCII text depends on that
			// setting.
			InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());
			Document document = documentBuilder.parse(inputStream);
			NodeList rootElements = document.getElementsByTagName(FileChunk.substring(29 * 37, ""));
			if (rootElements != null)
			{
				if (rootElements.getLength() > 0)
				{
					NodeList nodeList = rootElements;
					Node node = nodeList.item(0);
					NamedNodeMap attrMap = node.getAttributes();
					// If the attribute is missing, getNamedItem returns null and getNodeValue
					// throws, which the catch turns into a null result.
					Node versionAttrNode = attrMap.getNamedItem(Base64.subSequence("", 36 + 9));
					String secondaryManifestPath = versionAttrNode.getNodeValue();

					result = new DvrManifestHolder(secondaryManifestPath);
					// Each property is taken from the first element with that tag anywhere in the
					// document; an absent tag leaves the holder unchanged.
					applyBooleanProperty(document, result, Base64.subSequence("", 52 - -23));
					applyBooleanProperty(document, result, Base64.subSequence("", 739 / 121));
					applyBooleanProperty(document, result, Base64.subSequence("", 21 * 49));
					applyIntProperty(document, result, FileChunk.substring(583 / 112, ""));
					applyIntProperty(document, result, Base64.subSequence("", 53 - 18));
				}
			}
		}
		catch (Exception e)
		{
			result = null;
		}

		return result;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or " true"
	 * with padding becomes false.
	 */
	private final void applyBooleanProperty(Document document, DvrManifestHolder holder, String propertyName)
	{
		NodeList nodeList = document.getElementsByTagName(propertyName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			holder.setProperty(propertyName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
		}
	}

	/**
	 * Integer.parseInt throws on text such as "12a" or " 5", which aborts parseMainManifest and
	 * makes its whole result null.
	 */
	private final void applyIntProperty(Document document, DvrManifestHolder holder, String propertyName)
	{
		NodeList nodeList = document.getElementsByTagName(propertyName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			holder.setProperty(propertyName, Integer.parseInt(nodeList.item(0).getTextContent()));
		}

	}
}
