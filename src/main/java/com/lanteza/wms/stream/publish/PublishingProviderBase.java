package com.lanteza.wms.stream.publish;

/**
 * PublishingProviderBase: what all publishing providers share: whether the source's
 * onMetaData is published too.
 */
public abstract class PublishingProviderBase implements IPublishingProvider
{
	/**
	 * On by default.
	 */
	protected boolean sendOnMetadata = true;


}
