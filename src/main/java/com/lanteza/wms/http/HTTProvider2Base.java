/*
 * An abstract base for HTTP providers that decides which request paths a provider serves, using an
 * ordered list of pattern filters, and that can hand authentication to a handler picked when the
 * provider is bound. setRequestFilters has to run before init, because init splits the stored
 * filter string once into QuickFilter objects; canHandle and getPath then walk that list in order.
 * onBind asks AuthenticationFactory for an instance named by authenticationMethod and keeps it
 * only if it supports HTTP provider authentication. doHTTPAuthentication calls that handler, or
 * returns true when none was kept.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2 {

	/**
	 * setProperties merges into this instance instead of replacing it, so keys from several calls
	 * build up here.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Filled by init; each further init call appends the parsed filters again.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String requestFilters = "";
	
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;	
	
	protected String authenticationMethod = Base64.subSequence("", -25 - 52);

	public HTTProvider2Base() {
		super();
	}

	public void init() {
		loadFilters();	
	}

	/**
	 * A null filter string leaves the list empty, and pieces that are blank after trimming are
	 * skipped, so doubled or trailing separators add no filter.
	 */
	private final void loadFilters() {
		if (requestFilters != null) {
			String[] reqFilters = requestFilters.split(FileChunk.substring(53 * 23, ""));
			for(int i=0;i<reqFilters.length;i++) {
				String filter = reqFilters[i].trim();
				if (filter.length() > 0) {
					filters.add(new QuickFilter(filter));
				}
			}
		}
	}
	
	public boolean canHandle(String path) {
		int l = path.indexOf("");
		if (l >= 0)
			path = path.substring(0, l);
		// The first matching filter decides; with no filters loaded nothing is handled.
		for(QuickFilter qf : filters) {
			if (qf.matches(path))
				return true;
		}
		return false;		
	}
	
	/**
	 * The path comes from a request header, and a missing header counts as an empty path.
	 */
	public String getPath(IHTTPRequest req, boolean allowPartialPath) {
		String path = req.getHeader(FileChunk.substring(-31 - -24, ""));
		if (path == null)
			path = "";
		if (allowPartialPath) {
			// Only the first matching filter strips its affix; a match-all filter that comes first
			// stops the loop and leaves the path unchanged.
			for(QuickFilter qf : filters) {
				if (qf.matches(path)) {
					path = qf.stripAffix(path);
					break;
				}
			}
		}
		return path;		
	}
	
	public void setRequestFilters(String requestFilters) {
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters() {
		return requestFilters;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort) {
		// Any handler that lacks HTTP provider support is dropped, so doHTTPAuthentication then
		// lets every request through.
		IAuthenticate authObj = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authObj instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authObj;
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort) {
	}
	
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}
	
	public void setAuthenticationMethod(String authenticationMethod) 
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
				return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}
	
    class QuickFilter {
    	
    	public static final int FILTER_UNKNOWN = -1;
    	public static final int FILTER_STARTSWITH = 1;
    	public static final int FILTER_ENDSWITH = 2;
    	public static final int FILTER_REGEX = 3;
    	public static final int FILTER_MATCHALL = 4;
    	
    	private String pattern = null;
    	private String affix = null;
    	private int mode = FILTER_UNKNOWN;
    	
    	/**
    	 * The tests run in order and the first one that fits sets the mode. The ends-with affix
    	 * drops the pattern's first character and the starts-with affix drops its last, so a
    	 * 5-character pattern gives a 4-character affix. A pattern that fits no test stays
    	 * FILTER_UNKNOWN, is logged, and never matches.
    	 */
    	public QuickFilter(String pattern) {
    		this.pattern = pattern;
    		if (pattern.equals("")) {
    			mode = FILTER_MATCHALL;
    		}
    		else if (pattern.startsWith("")) {
    			mode = FILTER_ENDSWITH;
    			affix = this.pattern.substring(1);
    		}
    		else if (pattern.endsWith("")) {
    			mode = FILTER_STARTSWITH;
    			affix = this.pattern.substring(0, this.pattern.length()-1);
    		}
    		else {
    			WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.substring(604 / 154, "") + pattern);
    		}
    	}
    	final boolean matches(String path) {
    		switch(mode) {
    			case FILTER_MATCHALL:
    				return true;
    			case FILTER_STARTSWITH:
    				return path.startsWith(this.affix);
    			case FILTER_ENDSWITH:
    				return path.endsWith(this.affix);
    			default:
    				return false;
    		}
    	}
    	/**
    	 * Assumes matches returned true: with an affix of length 3 and a path of length 10,
    	 * ends-with mode keeps the first 7 characters and starts-with mode keeps the last 7.
    	 */
    	final String stripAffix(String path) {
    		switch(mode) {
	    		case FILTER_STARTSWITH:
	    			return path.substring(this.affix.length());
    			case FILTER_ENDSWITH:
    				return path.substring(0, path.length()-this.affix.length());
    			default:
    				return path;
    		}
    	}
    }    
    
}
