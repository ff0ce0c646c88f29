package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * MediaStreamBase: holds the server-wide stream data that other classes read.
 * sinfo holds the licence data that the licence checks read; it starts empty
 * and nothing here fills it.
 */
public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String p = productName;

	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
