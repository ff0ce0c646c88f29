package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A video source or destination that image overlays can be put on, one per overlay index.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay);

	public void clearOverlay(int index);

	public boolean isOverlayAvailable();

	/**
	 * Keys are overlay indexes, as passed to addOverlay and clearOverlay.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
