package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier: it has no attributes or operations of its own, it
 * sends notifications (licence limit warnings) to JMX listeners.
 */
public interface AdminServerNotifierMBean
{
}
