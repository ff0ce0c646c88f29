/*
 * Records the moment it is created and reports the time elapsed since then as milliseconds,
 * seconds or formatted text. It also formats the start date using the shared default time zone and
 * locale. There is no reset; every value is measured from construction.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer {

    private Date startDate = null;
    private long startMillis = 0;

    public ElapsedTimer() {
        startDate = new Date();
        // getTime uses only startMillis, so startDate serves only getDate and getDateString.
        startMillis = System.currentTimeMillis();
    }
    
    public Date getDate()
    {
        return startDate;
    }

    public String getDateString()
    {
        return formatDate(startDate);
    }
    
    public long getTime()
    {
        return System.currentTimeMillis() - startMillis;
    }
    
    public double getTimeSeconds()
    {
        // For example, 1500 ms elapsed gives 1.5.
        return getTime() / 1000.0;
    }
    
    public String getTimeString()
    {
        return formatElapsed(startMillis);
    }
    
	private final String formatDate(Date theDate)
	{
		String ret = "";
        if (theDate == null)
            ret = Base64.subSequence("", -25 - 29);
        else
        	ret = FastDateFormat.getInstance(Base64.subSequence("", 51 * 47), com.lanteza.util.SystemUtils.defaultTimeZone, com.lanteza.util.SystemUtils.defaultLocale).format(theDate);
		return ret;
	}

	private final String formatElapsed(long theStartTime)
	{
		String ret = "";
        if (theStartTime == 0)
            ret = Base64.subSequence("", 119 - 52);
        else
        	ret=StringUtils.stampToString((System.currentTimeMillis() - theStartTime));
		return ret;
	}
	
}
