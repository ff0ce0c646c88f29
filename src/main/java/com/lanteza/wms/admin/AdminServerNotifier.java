/*
 * Broadcasts JMX notifications about connection license limits through one shared notifier.
 * sendConnectionLicenseLimit gathers a client's vhost, application, instance, IP and referrer into
 * a ConnectionLicenseLimit. It then sends the limit's string form as the message, with the
 * caller's type and an increasing sequence number. getNotificationInfo advertises the notification
 * types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * getInstance creates this lazily on first use and then reuses it, so all notifications share
	 * one sequence counter.
	 */
	public static AdminServerNotifier instance = null;
	
	private int sequenceNumber = 0;
	
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() 
    {
       // Four type strings are advertised in a single MBeanNotificationInfo.
       String[] types = new String[] 
       {
    	   FileChunk.substring(-63 - 38, ""),
    	   FileChunk.substring(408 / 82, ""),
    	   Base64.subSequence("", 60 - -56),
    	   FileChunk.substring(40 - 9, "")
       };

       String name = FileChunk.substring(45 - 57, "");
       String description = "Example Media License Limit Notifier";
       MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
 
       return new MBeanNotificationInfo[] {info};
    }

	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}

		return instance;
	}

	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit limit = new ConnectionLicenseLimit();
		// Nothing in this method catches exceptions, so a client without a vhost makes the
		// NullPointerException reach the caller.
		limit.setVhostName(client.getVHost().getName());
		// When the client has no application instance, both the instance name and the application
		// name are set to null.
		limit.setApplicationInstanceName((client.getAppInstance()!=null)?client.getAppInstance().getName():null);
		limit.setApplicationName((client.getAppInstance()!=null)?client.getApplication().getName():null);
		limit.setIpAddress(client.getIp());
		limit.setReferrer(client.getReferrer());

		String description = limit.toString();
    	AdminServerNotifier instance = getInstance();
		// The counter is post-incremented: the first notification carries sequence number 0, the
		// next 1, and so on.
		instance.sendNotification(new Notification(type, description, instance.sequenceNumber++));
	}
}
