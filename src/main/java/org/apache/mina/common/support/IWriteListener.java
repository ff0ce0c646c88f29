package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * @class IWriteListener
 * Follows a session's write requests: queued, partly written, done.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	/**
	 * Called as part of a request is written; bytesWritten tells how much.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
