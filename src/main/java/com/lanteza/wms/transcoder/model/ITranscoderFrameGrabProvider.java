package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A video source or destination that frames can be grabbed from.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);

	/**
	 * Same as the first overload, but asks for a frame of the given width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
