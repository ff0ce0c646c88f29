package com.lanteza.wms.mediacaster.shoutcast;

/**
 * IShoutCastMetaDataListener: a ShoutCast source that IShoutCastMetaDataNotify listeners can join.
 */
public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	/**
	 * Returns whether the listener was removed.
	 */
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
