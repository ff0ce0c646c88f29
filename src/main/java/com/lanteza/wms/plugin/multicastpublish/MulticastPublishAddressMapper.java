package com.lanteza.wms.plugin.multicastpublish;

/**
 * Mapping of published streams to multicast addresses: callers use it as the log category of their
 * map file checks.
 */
public class MulticastPublishAddressMapper
{
}
