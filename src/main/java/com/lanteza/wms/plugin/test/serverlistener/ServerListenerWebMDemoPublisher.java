package com.lanteza.wms.plugin.test.serverlistener;

import com.lanteza.wms.module.ServerListenerStreamDemoPublisher;

/**
 * Server listener that publishes the demo streams (WebM transcoder tests log under its name).
 */
public class ServerListenerWebMDemoPublisher extends ServerListenerStreamDemoPublisher
{
}
