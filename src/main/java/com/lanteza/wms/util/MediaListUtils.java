/*
 * Builds a MediaList from a SMIL-style XML file. The first parseMediaList finds the file in the
 * application instance's stream storage folder. The second parses it with external entities turned
 * off. addSegments then walks the element tree and turns switch groups and lone video or audio
 * elements into segments. toRendition and toInt read one element's attributes and use defaults for
 * missing or malformed numbers. Any failure is logged and gives null instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a media list (a SMIL file in the application instance's content folder): each switch
 * element is a segment whose video and audio elements are its renditions; a video or audio element
 * outside a switch is a segment of its own.
 */
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpStreamerSession)
	{
		File file = new File(appInstance.getStreamStoragePath(), streamName);
		// The extension is added only when the bare name is missing and does not already end in
		// it, compared case-insensitively: "clip" with ext "smil" becomes "clip.smil", but
		// "clip.SMIL" is kept as is.
		if (!file.exists() && streamExt != null && !streamName.toLowerCase().endsWith("."+streamExt.toLowerCase()))
			file = new File(appInstance.getStreamStoragePath(), streamName+"."+streamExt);
		// isFile also rejects a directory of that name, so callers get null for it.
		if (!file.isFile())
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn("MediaListUtils.parseMediaList: no media list: "+file.getPath());
			return null;
		}
		return parseMediaList(file);
	}

	public static MediaList parseMediaList(File file)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These two features stop the parser from reading other files or URLs that the
			// document names. If the parser does not support a feature, setFeature throws and the
			// catch returns null.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);

			MediaList mediaList = new MediaList();
			mediaList.setName(file.getName());
			addSegments(mediaList, doc.getDocumentElement());
			return mediaList;
		}
		catch(Exception e)
		{
			// Parse errors and I/O errors all end here, logged with the path, so every caller must
			// handle a null result.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList["+file.getPath()+"]: "+e.toString());
		}
		return null;
	}

	private static void addSegments(MediaList mediaList, Element parent)
	{
		NodeList children = parent.getChildNodes();
		for(int i=0;i<children.getLength();i++)
		{
			Node node = children.item(i);
			// Text and comment nodes, such as the whitespace between tags, are skipped.
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			// Lower-casing lets Switch or VIDEO match too. A prefixed name such as smil:video
			// keeps its prefix and does not match.
			String tag = elem.getTagName().toLowerCase();
			// Any element that is neither a switch nor video nor audio (body, par) is searched
			// recursively, so segments keep document order at any depth.
			if (tag.equals("switch"))
			{
				MediaListSegment segment = new MediaListSegment();
				NodeList items = elem.getChildNodes();
				for(int j=0;j<items.getLength();j++)
				{
					// Only direct video or audio children become renditions; other children of a
					// switch are not searched. A switch with none still adds an empty segment.
					if (items.item(j) instanceof Element && toRendition((Element)items.item(j)) != null)
						segment.addRendition(toRendition((Element)items.item(j)));
				}
				mediaList.addSegment(segment);
			}
			else if (toRendition(elem) != null)
			{
				MediaListSegment segment = new MediaListSegment();
				segment.addRendition(toRendition(elem));
				mediaList.addSegment(segment);
			}
			else
				addSegments(mediaList, elem);
		}
	}

	private static MediaListRendition toRendition(Element elem)
	{
		String tag = elem.getTagName().toLowerCase();
		if (!tag.equals("video") && !tag.equals("audio"))
			return null;
		MediaListRendition rendition = new MediaListRendition();
		// Audio elements get type 8 and video elements get type 9.
		rendition.setType(tag.equals("audio") ? 8 : 9);
		rendition.setName(elem.getAttribute("src"));
		// A missing or non-numeric system-bitrate gives -1, while a missing width or height gives
		// 0.
		rendition.setBitrateTotal(toInt(elem.getAttribute("system-bitrate"), -1));
		rendition.setSize(toInt(elem.getAttribute("width"), 0), toInt(elem.getAttribute("height"), 0));
		return rendition;
	}

	private static int toInt(String value, int defaultValue)
	{
		try
		{
			// An absent attribute comes back from getAttribute as an empty string, which fails to
			// parse and returns the default. An out-of-range value such as 3000000000 also returns
			// the default. Surrounding spaces are trimmed first.
			return Integer.parseInt(value.trim());
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}
}
