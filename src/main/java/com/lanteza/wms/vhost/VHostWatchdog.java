package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchedVHost = null;
	private int sleepInterval = 1000;
	private boolean running = true;
	private boolean debugEnabled = false;
	private long runCount = 0;
	
    public VHostWatchdog(VHost vhost,int sleepInterval)
    {
    	super(vhost);
    	watchedVHost = vhost;
    	this.sleepInterval = sleepInterval;
    }
    
    public synchronized void halt()
    {
       	if (debugEnabled)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(9 - -4, "{f`ceEr`v~sw~ ;t|rk"));
    	running= false;
    }
    
    public long getRunCount()
    {
    	return runCount;
    }
     
	
    public void run()
    {
    	
       	if (debugEnabled)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("rmit|^k\u007foej`w+2``tdc", 545 / 118));
    	
    	while (true)
    	{
    		try
    		{
            	if (debugEnabled)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(1390 / 199, "pogz~\\mymgt~u)4gcy\"9")+watchedVHost);
            	
            	runCount++;
            	
            	if (watchedVHost != null)
            		watchedVHost.doWatchdog();    

            	if (debugEnabled)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("\u007fbd\u007fyYndrzw{r,7z||tnxI~iu8#", 27 * 43)+sleepInterval);

            	Thread.currentThread().sleep(sleepInterval);
            		
            	if (debugEnabled)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(55 * 33, "apvioK|j|hemd>%ga|lx\\mdz50")+running);
				synchronized (this)
				{
					if (!running)
						break;
				}
				
    		}
    		catch(Exception e)
    		{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.subSequence("`\u007fwjnL}i}wdne9$`~dmy~bcc4/", -23 - -45)+e.toString());		
    		}
    	}
    	
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(-58 - -17, "!06)/\u000b<*<(%-$~e53'9"));

    }

}
