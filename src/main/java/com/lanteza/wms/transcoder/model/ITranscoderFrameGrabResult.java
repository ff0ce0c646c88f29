package com.lanteza.wms.transcoder.model;

/**
 * Receives a frame grabbed from a transcoder source or destination.
 */
public interface ITranscoderFrameGrabResult
{
	/**
	 * Receives the grabbed frame. Check isValid before reading its bytes.
	 */
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
