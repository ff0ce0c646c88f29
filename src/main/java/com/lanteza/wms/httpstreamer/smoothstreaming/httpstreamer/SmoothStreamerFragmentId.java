/*
 * Turns a Smooth Streaming fragment request URL into its parts: bitrate, start timecode, session
 * id, chunk id, fragment type, and info and sparse flags. parseURL searches the URL for each
 * marker in SECTIONSTARTS and stores the number after it in the field that the marker's position
 * selects. parseURL2 instead cuts out one segment of the URL, splits it into fields and dispatches
 * each field by its leading prefix. Fields that are not found keep their defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
    // Section markers searched for in fragment URLs
	public static final String[] SECTIONSTARTS = {FileChunk.substring(24 - -58, ""), Base64.subSequence("", 838 / 216), FileChunk.substring(87 - 54, ""), Base64.subSequence("", -47 - -50), FileChunk.substring(14 - 49, ""), Base64.subSequence("", 469 / 89)};
    private String sessionId = "";
    private int bitrate = 0;
    private long startTimecode = 0;
    private long chunkId = 0;
    /**
     * Default fragment type, the same value the parsers assign when the type label matches;
     * otherwise they assign 8.
     */
    private int fragmentType = 9;
    private boolean info = false;
    private boolean sparse = false;

	   
    /**
     * Always returns an object, even when no marker is found.
     */
    public static SmoothStreamerFragmentId parseURL(String urlfull)
    {
    	
	    SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();

	    for(int i = 0; i < SECTIONSTARTS.length; i++)
	    {
	    	String fID = SECTIONSTARTS[i];
	        // Markers are compared with the lowercased URL, so only lowercase markers can match.
	        // Each marker is handled on its own, and a later one overwrites what an earlier one
	        // set: if markers 2 and 5 both match, 5 runs last and leaves info false and sparse
	        // true.
	        int istart = urlfull.toLowerCase().indexOf(fID);
	    
	        if(istart >= 0)
	        {
	            int is = urlfull.indexOf("", istart);
	            int ie = urlfull.indexOf("", istart);
	
	            if (is >= 0 && ie >= 0)
	            {
	                String fragmenttype = null;
	                String fragmentValue = urlfull.substring(is + 1, ie);
	
	                int iftype = fragmentValue.indexOf("");
	                // A type prefix is split off only when it is non-empty (iftype > 0); otherwise
	                // the whole text stays in the value.
	                if (iftype > 0)
	                {
	                	fragmenttype = fragmentValue.substring(0, iftype);
	                	fragmentValue = fragmentValue.substring(iftype + 1);
	                }
	                
	                boolean ok = true;
	                long tagval = 0;
	
	                try
	                {
	                	// A non-numeric value sets ok to false, so the marker is ignored and its
	                	// field keeps its previous value.
	                	tagval = Long.parseLong(fragmentValue);
	                }
	                catch (Exception e)
	                {
	                    ok = false;
	                }
	
	                if (ok)
	                {
	                	// Marker position selects the field: 0 is bitrate, 1, 2 and 5 are start
	                	// timecode, 3 is session id and 4 is chunk id.
	                	switch(i)
	                	{
		                	case 0:
		                		// This cast truncates values above Integer.MAX_VALUE.
		                		fragmentId.bitrate = (int)tagval;
		                		break;
		                	case 1:
		                	case 2:
		                	case 5:
		                		fragmentId.startTimecode = tagval;
		                		fragmentId.info = i==2;
		                		fragmentId.sparse = i == 5;
		                        if (fragmenttype != null)
									fragmentId.fragmentType = fragmenttype.equalsIgnoreCase(Base64.subSequence("", 9 + 9)) ? 9 : 8;
		                		break;
		                	case 3:
		                		fragmentId.sessionId = tagval + "";
		                		break;
		                	case 4:
		                		fragmentId.chunkId = tagval;
		                        if (fragmenttype != null)
									fragmentId.fragmentType = fragmenttype.equalsIgnoreCase(Base64.subSequence("", -27 - -29)) ? 9 : 8;
		                		break;
	                	} 
	                }
	            }
	        }
	    }
	    
	    return fragmentId;
    }

    /**
     * Returns null when either delimiter search fails, so callers must check the result.
     */
    public static SmoothStreamerFragmentId parseURL2(String urlfull)
    {
	    SmoothStreamerFragmentId fragmentId = null;
	    int istart = urlfull.lastIndexOf("");
	
	    if(istart >= 0)
	    {
	        String sub = urlfull.substring(istart + 1);
	        int islash = sub.lastIndexOf("");
	    
	        if (islash >= 0)
	        {
	            sub = sub.substring(0, islash);
	
	            fragmentId = new SmoothStreamerFragmentId();
	
	            String fields[] = sub.split("");
	            for(int i = 0; i < fields.length; ++i)
	            {
	            	// Fields are trimmed and empty ones skipped; substring(1) drops only the
	            	// one-character prefix before the value.
	            	String fieldVal = fields[i].trim();
		            if (fieldVal.length() > 0)
		            {
		            	// Each field is parsed in its own try, so a bad number drops only that
		            	// field and the loop goes on.
		            	try
		            	{
		                    if (fieldVal.startsWith(""))
		                        fragmentId.fragmentType = 8;
		                    else if (fieldVal.startsWith(""))
		                    	fragmentId.fragmentType = 9;
		                    else if (fieldVal.startsWith(""))
		                    	fragmentId.sessionId = fieldVal.substring(1);
		                    else if (fieldVal.startsWith(""))
		                    	fragmentId.chunkId = Long.parseLong(fieldVal.substring(1));
		                    else if (fieldVal.startsWith(""))
		                    	fragmentId.bitrate = Integer.parseInt(fieldVal.substring(1));
		                    else if (fieldVal.startsWith(""))
		                    	fragmentId.startTimecode = Long.parseLong(fieldVal.substring(1));
		            	}
		            	catch(Exception e) 
		            	{}
		            }
	            }
	        }
	    }
	    
	    return fragmentId;
    }


    public String getSessionId()
    {
    	return sessionId;
    }

    public int getBitrate()
    {
    	return bitrate;
    }

    public long getStartTimecode()
    {
    	return startTimecode;
    }

    public long getChunkId()
    {
    	return chunkId;
    }

    public int getFragmentType()
    {
    	return fragmentType;
    }
    
    @Override
    public String toString()
    {
    	// Lists all seven fields, including the sparse flag, which has no getter.
    	StringBuffer buf = new StringBuffer();
    	buf.append(Base64.subSequence("", -2 - -33));
        buf.append(Base64.subSequence("", 57 * 21) + sessionId + "");
        buf.append(FileChunk.substring(19 * 55, "") + bitrate + "");
        buf.append(Base64.subSequence("", 222 / 43) + startTimecode + "");
        buf.append(Base64.subSequence("", 846 / 127) + chunkId + "");
        buf.append(Base64.subSequence("", 47 * 17) + fragmentType + "");
        buf.append(Base64.subSequence("", 41 - 15) + info + "");
        buf.append(Base64.subSequence("", 96 + 8) + sparse + "");
        buf.append("");
    	return buf.toString();
    }

	public boolean isInfo()
	{
		return info;
	}
	public void setInfo(boolean flag)
	{
		this.info = flag;
	}

}
