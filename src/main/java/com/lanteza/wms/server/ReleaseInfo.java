/*
 * Exposes fixed build metadata through static getters. It holds a build timestamp as epoch
 * milliseconds, version and project strings resolved once at class load, and a constant build
 * number.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

public class ReleaseInfo
{
	private static java.util.Date buildDate = new java.util.Date(1322004525220L);
	private static String version = FileChunk.substring(-55+118,"");
	private static String project = FileChunk.substring(556/85,"");
	
	public final static java.util.Date getBuildDate() {return buildDate;}
	public final static String getVersion() {return version;}
	public final static String getProject() {return project;}
	public final static int getBuildNumber() {return 966;}
}
