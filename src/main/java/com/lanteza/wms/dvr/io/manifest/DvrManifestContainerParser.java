/*
 * Reads one container's manifest text from the DVR file system and turns each matching entry
 * element into a DvrEntryHolder. retrieveContainerManifest drives the path: readContainerText
 * builds the manifest path, gets a reader from DvrTextReaderFactory and loads the whole text into
 * a char array. parseContainerXml then wraps that text, parses it with DOM and passes each element
 * to parseEntryNode, which reads required attributes directly and optional ones through the
 * parseOptional helpers. Failures are logged, not thrown: an unreadable manifest makes
 * retrieveContainerManifest return null, while a malformed entry is only dropped.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance = null;
	/**
	 * Reader class name given to DvrTextReaderFactory; the two-argument constructor keeps this
	 * default and the three-argument one replaces it.
	 */
	protected String readerClass = Base64.subSequence("", 105 - 94);
	/**
	 * Prefix for log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem = null;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (this.appInstance != null) {
			this.contextStr = this.appInstance.getContextStr();
		}
	}

	/**
	 * Chains to the two-argument constructor first, then overrides the reader class that every
	 * later readContainerText call passes to the factory.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the whole manifest text, or null when the factory gives no reader, the file is
	 * absent or the read returns fewer characters than the reported length.
	 */
	private final char[] readContainerText(String containerName) {
		char[] containerChars = null;

		try {

			String containerManifestPath = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);

			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, this.readerClass, this.fileSystem, containerManifestPath, null);

			if (reader == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(58 + 68, ""), Base64.subSequence("", 39 * 15), this.contextStr, this.readerClass));
				return null;
			}

			if (!reader.exists()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 41 - 20), Base64.subSequence("", 47 * 55), this.contextStr, containerManifestPath));
				return null;
			}

			reader.open();

			// Read into text array; principle data array must be the correct length to load the text into
			containerChars = new char[(int) reader.length()];

			// Only one read call is made, so the check below rejects the file unless that single
			// call filled the whole buffer.
			int charsRead = reader.read(containerChars, 0, containerChars.length);

			// Validate the characters read is equal to the length of the container xml file
			if (charsRead != containerChars.length) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(373 / 60, ""), FileChunk.substring(1134 / 177, ""), this.contextStr, charsRead, containerChars.length));
				return null;
			}

			// Close the reader
			try {
				//doesn't matter if we can close it
				reader.close();
			} catch (Exception ex) {
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(30 + 32, ""), FileChunk.substring(-33 - -19, ""), containerName), ex);
			ex.printStackTrace();
		}
		return containerChars;
	}

	/**
	 * Returns null when the text could not be read, so callers must test for null; a parse failure
	 * or a manifest without entry elements gives an empty list instead.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName) {
		List<DvrEntryHolder> containerEntries = new ArrayList<DvrEntryHolder>();

		try {
			// Read the container manifest contents into text buffer
			char[] containerChars = this.readContainerText(containerName);
			if (containerChars == null) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 31 * 17), Base64.subSequence("", 27 * 37)));
				return null;
			}

			// Process container entries
			containerEntries = this.parseContainerXml(containerChars);

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 49 * 47), Base64.subSequence("", -34 - 38)), ex);
			ex.printStackTrace();
		}
		return containerEntries;
	}

	/**
	 * Parse the container manifest text, wrapped in a root element, with a DocumentBuilder into entry holders.
	 * Entries that fail to parse are skipped.
	 *
	 * @param xmlBuffer container manifest text
	 */
	private final List<DvrEntryHolder> parseContainerXml(char[] xmlBuffer) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);

		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		// XML allows only one top-level element, so a manifest listing several entries side by
		// side parses only once it is wrapped in this way.
		String wrappedXmlData = Base64.subSequence("", 10 + 47) + new String(xmlBuffer) + FileChunk.substring(3 + 1, "");
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The text is turned back into bytes with the platform default charset before the
			// parser reads it.
			Document doc = builder.parse(new ByteArrayInputStream(wrappedXmlData.getBytes()));
			// getElementsByTagName returns matches at any depth in document order, so the returned
			// list keeps the order of entries in the file.
			NodeList nodes = doc.getElementsByTagName(Base64.subSequence("", -2 - -26));
			if (nodes != null && nodes.getLength() > 0) {
				for (int n = 0; n < nodes.getLength(); n++) {
					DvrEntryHolder entry = this.parseEntryNode(nodes.item(n));
					if (entry != null) {
						entries.add(entry);
					}
				}
			}

		} catch (Exception ex) {
			// A failure here leaves the list empty, which callers cannot tell apart from a
			// manifest that has no entries.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(56 + 101, ""), FileChunk.substring(1270 / 191, "")), ex);
		}
		return entries;
	}

	/**
	 * Process an entry node from the container manifest
	 *
	 * return Entry, null on exception
	 *
	 * @param node
	 */
	@SuppressWarnings("boxing")
	private final DvrEntryHolder parseEntryNode(Node node) {
		DvrEntryHolder ent = null;

		try {
			NamedNodeMap attribs = node.getAttributes();

			// Entry index
			int index = Integer.decode(attribs.getNamedItem(FileChunk.substring(33 * 7, "")).getTextContent());

			// Entry type
			int type = Integer.decode(attribs.getNamedItem(Base64.subSequence("", 1579 / 228)).getTextContent());

			// Start
			long start = Long.decode(attribs.getNamedItem(FileChunk.substring(-68 + 113, "")).getTextContent());

			// Stop
			long stop = this.parseOptionalLongItem(attribs, Base64.subSequence("", 25 * 63), 0);

			// Byte size of chunk
			int size = this.parseOptionalIntItem(attribs, FileChunk.substring(-39 - 1, ""), 0);

			// Path of chunk within the container
			String path = this.parseOptionalStringItem(attribs, FileChunk.substring(-19 - -22, ""), null);

			// Audio codec info
			String audioCodec = this.parseOptionalStringItem(attribs, Base64.subSequence("", -1 - -37), null);

			// Video codec info
			String videoCodec = this.parseOptionalStringItem(attribs, Base64.subSequence("", 34 + 75), null);

			// OnMetaData
			String metadata = this.parseOptionalStringItem(attribs, Base64.subSequence("", 420 / 124), null);

			// Time Map - dvrTime
			long dvrTime = this.parseOptionalLongItem(attribs, FileChunk.substring(84 - 20, ""), 0);

			// Time Map - packetTime
			long packetTime = this.parseOptionalLongItem(attribs, Base64.subSequence("", 788 / 157), 0);

			// Time Map - packetTime90
			long packetTime90 = this.parseOptionalLongItem(attribs, FileChunk.substring(950 / 162, ""), 0);

			// Time Map - utcTime
			long utcTime = this.parseOptionalLongItem(attribs, Base64.subSequence("", -57 - 50), 0);

			// Time Map - name
			String name = this.parseOptionalStringItem(attribs, FileChunk.substring(59 - 4, ""), null);

			// Encryption Base 64
			String encBase64 = this.parseOptionalStringItem(attribs, FileChunk.substring(35 + 65, ""), null);

			// Add entry
			ent = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, packetTime90, utcTime, name, encBase64);

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 1 - 22), FileChunk.substring(10 + 65, ""), node.getTextContent()), ex);
			ent = null;
		}

		return ent;
	}

	/**
	 * Returns the attribute text unchanged, an empty string included; only an absent attribute
	 * yields defaultValue.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attribs, String option, String defaultValue) {
		String value = defaultValue;
		Node onode = attribs.getNamedItem(option);
		try {
			if (onode != null) {
				value = onode.getTextContent();
			}
		} catch (Exception ex) {
			value = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 787 / 156), FileChunk.substring(1016 / 154, ""), option, onode.getTextContent()), ex);
		}
		return value;
	}

	@SuppressWarnings("boxing")
	protected long parseOptionalLongItem(NamedNodeMap attribs, String option, long defaultValue) {
		long value = defaultValue;
		Node onode = attribs.getNamedItem(option);
		try {
			if (onode != null) {
				value = Long.decode(onode.getTextContent());
			}
		} catch (Exception ex) {
			value = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(780 / 129, ""), Base64.subSequence("", 45 + 108), option, onode.getTextContent()), ex);
		}
		return value;
	}

	@SuppressWarnings("boxing")
	protected int parseOptionalIntItem(NamedNodeMap attribs, String option, int defaultValue) {
		int value = defaultValue;
		Node onode = attribs.getNamedItem(option);
		try {
			if (onode != null) {
				value = Integer.decode(onode.getTextContent());
			}
		} catch (Exception ex) {
			value = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(37 * 51, ""), FileChunk.substring(9 * 3, ""), option, onode.getTextContent()), ex);
		}
		return value;
	}
}
