/*
 * A log4j PatternLayout that writes each event as one line of delimited fields and can drop events
 * by the category and event values held in the event's MDC. Setting the field list generates both
 * the conversion pattern and a header line that starts with release info; changing the delimiter
 * or quoting later rebuilds both from that list. format applies the include and exclude filters
 * first, then runs the parsed converter chain, turning newlines and tabs into spaces in the output
 * of one converter class. getHeader expands date tokens in the header text. Two buffers are reused
 * on every call, so calls to format must not overlap on one instance.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    /**
     * format replaces this buffer with a new one once its capacity has grown past 1024, so one
     * large event does not keep a large buffer alive.
     */
    private StringBuffer outputBuffer = new StringBuffer(256);
    /**
     * Scratch buffer that each converter writes into; format then cleans the text and copies it to
     * outputBuffer.
     */
    private StringBuffer tempBuffer = new StringBuffer(256);

    private String m_pattern;
    /**
     * First converter of the chain parsed from m_pattern; format follows the next links from here.
     */
    private PatternConverter m_head;

    public static final String LINE_SEP = System.getProperty(Base64.subSequence("", 12 + 35));
  
    /**
     * Raw header text; getHeader expands its date tokens at call time.
     */
    private String m_textHeader = null;
    private String m_fieldList = null;
    /**
     * Controls the header: getHeader returns header text only when this matches one of two
     * accepted words.
     */
    private String m_outputHeader;
    /**
     * Each include or exclude list stays null until a valid token is added, and null means that
     * filter is off.
     */
    private List m_categoryIncludes = null;
    private List m_eventIncludes = null;
    private List m_categoryExcludes = null;
    private List m_eventExcludes = null;
    private String m_delimiter = "\t";
    private boolean m_quoteFields = false;

    public ECLFPatternLayout()
    {
        m_outputHeader = FileChunk.substring(27 * 29, "");
    }
    
    /**
     * A null pattern is parsed as a fixed default pattern, while m_pattern keeps the null.
     */
    public ECLFPatternLayout(String pattern)
    {
        m_outputHeader = FileChunk.substring(-22 - -12, "");
        m_pattern = pattern;
        PatternParser p = createPatternParser(pattern==null?FileChunk.substring(-50 - -51, ""):pattern);
        m_head=p.parse();
    }
    
    /**
     * Parses at once, so the converter chain always matches the last pattern set, whether it was
     * set directly or through buildPatterns.
     */
    public void setConversionPattern(String conversionPattern)
    {
    	m_pattern = conversionPattern;
        PatternParser p = createPatternParser(conversionPattern);
        m_head=p.parse();
    }
    
    public void setHeader(String header)
    {
    	m_textHeader = header;
    }
    
    public void setOutputHeader(String outputHeader)
    {
    	// The value is trimmed here and compared case-insensitively in getHeader. A null value
    	// throws NullPointerException.
    	m_outputHeader = outputHeader.trim();
    }
    
    public void setQuoteFields(String quoteFields)
    {
    	// Either of two accepted words, trimmed and in any case, turns quoting on; any other value
    	// turns it off. The pattern is then rebuilt.
    	m_quoteFields = quoteFields.trim().equalsIgnoreCase(FileChunk.substring(41 * 21, "")) || quoteFields.trim().equalsIgnoreCase(FileChunk.substring(-50 - -59, ""));
    	buildPatterns();
    }
    
    public void setDelimeter(String delimeter)
    {
    	// Two keywords map to a tab or a space, and any other value is used literally as the
    	// delimiter.
    	if (delimeter.equalsIgnoreCase(Base64.subSequence("", 33 + 107)))
    		m_delimiter = "\t";
    	else if (delimeter.equalsIgnoreCase(Base64.subSequence("", 97 + 78)))
    		m_delimiter = " ";
    	else
    		m_delimiter = delimeter;
    	buildPatterns();
    }
    
    /**
     * The list is rebuilt from scratch on each call. Tokens are trimmed, lowercased and checked
     * against WMSLoggerIDs.CAT_ALL; unknown tokens are printed to standard output and dropped. If
     * no token is valid the list stays null and the filter is off.
     */
    public void setCategoryInclude(String category)
    {
        String[] toks = category.replace("", "").split("");
        
        List list = new ArrayList();
        for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
        	list.add(WMSLoggerIDs.CAT_ALL[i]);
        
    	m_categoryIncludes = null;
        for(int i=0; i<toks.length; i++)
        {
        	String tok = toks[i].trim().toLowerCase();
        	if (!list.contains(tok))
        	{
        		System.out.println(Base64.subSequence("", 71 + 20) + tok);
        	}
        	else
        	{
	        	if (m_categoryIncludes == null)
	        		m_categoryIncludes = new ArrayList();
	        	
	        	m_categoryIncludes.add(tok);
        	}
        }
    }

    /**
     * Same token handling as setCategoryInclude, but the result is the category exclude list.
     */
    public void setCategoryExclude(String category)
    {
        String[] toks = category.replace("", "").split("");
        
        List list = new ArrayList();
        for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
        	list.add(WMSLoggerIDs.CAT_ALL[i]);

    	m_categoryExcludes = null;
        for(int i=0; i<toks.length; i++)
        {
        	String tok = toks[i].trim().toLowerCase();
        	if (!list.contains(tok))
        	{
        		System.out.println(FileChunk.substring(881 / 152, "") + tok);
        	}
        	else
        	{
	        	if (m_categoryExcludes == null)
	        		m_categoryExcludes = new ArrayList();
	        	
	        	m_categoryExcludes.add(tok);
        	}
        }
    }
    
    /**
     * Same token handling, but tokens are checked against WMSLoggerIDs.EVT_ALL and the event
     * filter uses the MDC subcategory value.
     */
    public void setEventInclude(String event)
    {
        String[] toks = event.replace("", "").split("");
        
        List list = new ArrayList();
        for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
        	list.add(WMSLoggerIDs.EVT_ALL[i]);

    	m_eventIncludes = null;
        for(int i=0; i<toks.length; i++)
        {
        	String tok = toks[i].trim().toLowerCase();
        	if (!list.contains(tok))
        	{
        		System.out.println(FileChunk.substring(124 + 92, "") + tok);
        	}
        	else
        	{
	        	if (m_eventIncludes == null)
	        		m_eventIncludes = new ArrayList();
	        	
	        	m_eventIncludes.add(tok);
        	}
        }
    }

    /**
     * Same as setEventInclude, but the result is the event exclude list.
     */
    public void setEventExclude(String event)
    {
        String[] toks = event.replace("", "").split("");

        List list = new ArrayList();
        for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
        	list.add(WMSLoggerIDs.EVT_ALL[i]);

    	m_eventExcludes = null;
        for(int i=0; i<toks.length; i++)
        {
        	String tok = toks[i].trim().toLowerCase();
        	if (!list.contains(tok))
        	{
        		System.out.println(Base64.subSequence("", 23 - 14) + tok);
        	}
        	else
        	{
	        	if (m_eventExcludes == null)
	        		m_eventExcludes = new ArrayList();
	        	
	        	m_eventExcludes.add(tok);
        	}
        }
    }

    /**
     * Replaces any pattern or header set earlier, because buildPatterns overwrites both.
     */
    public void setFields(String fields)
    {
    	m_fieldList = fields;
    	buildPatterns();
    }

    /**
     * Does nothing until a field list is set, so delimiter or quoting changes made before
     * setFields only take effect when setFields runs.
     */
    private final void buildPatterns()
    {
		if (m_fieldList != null && m_fieldList.length() > 0)
		{
	        String[] fields = m_fieldList.replace("", "").split("");
        
	        String tPattern = "";
	        // The header starts with the project, version and build number from ReleaseInfo,
	        // followed by the field names joined with the same delimiter as the pattern.
	        String tHeader = Base64.subSequence("", 25 + 52) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.substring(-61 - -52, "") + ReleaseInfo.getBuildNumber() + Base64.subSequence("", 19 * 41);

	        for(int i=0; i<fields.length; i++)
	        {
	        	// The delimiter goes only between fields, never before the first one.
	        	if (tPattern.length() > 0)
	        	{
	        		tPattern += m_delimiter;
	        		tHeader += m_delimiter;
	        	}
	        	
	        	tPattern += ((m_quoteFields) ? "" : "") + Base64.subSequence("", -36 - -9) + fields[i].trim() + "" + ((m_quoteFields) ? "" : "");

		        tHeader += fields[i].trim();
		    }
	        
	        // A terminator is appended to both the pattern and the header after the last field.
	        tPattern += Base64.subSequence("", -52 - 61);

	        tHeader += FileChunk.substring(31 * 7, "");
	        
	        setConversionPattern(tPattern);
	        setHeader(tHeader);
	    }
    }

    /**
     * Returns an empty string for a filtered-out event. With an include list, the category must be
     * in it; the exclude list is checked afterwards and wins. For example, with include [a,b] and
     * exclude [b], a is kept and b and c are dropped. An event with no category value is dropped
     * whenever an include list is set.
     */
    public String format(LoggingEvent event)
    { 
        
    	if (m_categoryIncludes != null || m_categoryExcludes != null)
    	{
    		String category = (String)event.getMDC(FileChunk.substring(55 * 43, ""));

    		boolean show = true;
    		
    		if (m_categoryIncludes != null)
    		{
    			show = false;
    			if (m_categoryIncludes.contains(category))
    				show = true;
    		}

    		if (m_categoryExcludes != null)
    		{
    			if (m_categoryExcludes.contains(category))
    				show = false;
    		}
    		
    		if (!show)
    			return "";
    	}

    	// Same include-then-exclude rule, applied to the subcategory value in the MDC.
    	if (m_eventIncludes != null || m_eventExcludes != null)
    	{
    		String subcategory = (String)event.getMDC(Base64.subSequence("", 42 - -50));

    		boolean show = true;
    		
    		if (m_eventIncludes != null)
    		{
    			show = false;
    			if (m_eventIncludes.contains(subcategory))
    				show = true;
    		}

    		if (m_eventExcludes != null)
    		{
    			if (m_eventExcludes.contains(subcategory))
    				show = false;
    		}

    		if (!show)
    			return "";

    	}

        if (outputBuffer.capacity() > 1024)
            outputBuffer = new StringBuffer(256);
        else
            outputBuffer.setLength(0);

        for (PatternConverter c = m_head; c != null; c = c.next)
        {
        	// Output from converters of one class, matched by class name, has newlines and tabs
        	// turned into spaces so a value cannot break the line or the column layout; quoting
        	// adds one more replacement. Other converters' output is appended as is.
        	if (c.getClass().getName().equals(Base64.subSequence("", 799 / 194)))
        	{
                tempBuffer.setLength(0);
                c.format(tempBuffer,event);
	        	if (m_quoteFields)
	        		outputBuffer.append(tempBuffer.toString().replace("", FileChunk.substring(16 + 63, "")).replace("\n", " ").replace("\t", " "));
	        	else
	        	{
	        		if (tempBuffer.length() == 0)
	        			outputBuffer.append("");
	        		else
	        			outputBuffer.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
	        	}
        	}
        	else
        	{
                tempBuffer.setLength(0);
                c.format(tempBuffer,event);
		        if (!m_quoteFields && tempBuffer.length() == 0)
	        		outputBuffer.append("");
	        	else
	        		outputBuffer.append(tempBuffer);
        	}
        }
        
        return outputBuffer.toString();
     }
	 
	 /**
	  * Returns an empty string unless m_outputHeader matches one of two accepted words. When it
	  * does, returns null if no header text is set. Otherwise each date token is replaced by the
	  * current time in SystemUtils' default zone and locale, using one Date for all tokens, and a
	  * marker is replaced by the platform line separator.
	  */
	 public String getHeader()
	 {
		 if (m_outputHeader.trim().equalsIgnoreCase(FileChunk.substring(169 / 55, "")) || m_outputHeader.trim().equalsIgnoreCase(FileChunk.substring(31 * 33, "")))
	     {
			if (m_textHeader != null)
			{
		        String newValue = "";
		        int idx = 0;
		        String text = m_textHeader;
		        Date nowDate =new Date();
		        String pattern = FileChunk.substring(64 - 18, "");
		        
		        Matcher matcher = Pattern.compile(pattern).matcher(text);
		        
		        while (matcher.find())
		        {
		           // The date format is the match minus its first three characters and its last
		           // one. For example, a 10-character match gives characters 3 to 8, a 6-character
		           // format.
		           String fmt = matcher.group().substring(3,matcher.group().length()-1);
		           // idx marks the end of the previous match, so the literal text between matches
		           // is copied, and the tail after the last match is added after the loop.
		           newValue += text.substring(idx,matcher.start());					           
		           FastDateFormat df =FastDateFormat.getInstance(fmt, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		           newValue += df.format(nowDate);
		           idx = matcher.end();
		        }
		        newValue += text.substring(idx,text.length());
		        newValue = newValue.replace(Base64.subSequence("", 59 * 35), LINE_SEP);
				return newValue;
			}
			return m_textHeader;
	     }
		 return "";
	 }

}
