/*
 * Holds the decoding settings of a stream's video source, plus two request stores that callers
 * fill and the decoding side drains. Overlays are kept per layer number, and frame grab requests
 * in a list, both guarded by lock. Each getAndClearPending method copies and empties its store in
 * one locked step, so each pending item is handed out once. init runs the base init first, then
 * adds a default decoding parameter and reads the logging flag from the stream's source
 * properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	private int fourcc = 842094169;
	private int gpuId = -1;
	/**
	 * The getter returns this map itself, so callers see later additions and can change entries
	 * directly.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
	{



	}

	@Override
	public void init(TranscoderStream stream)
	{
		super.init(stream);

		WMSProperties properties = stream.getSource().getProperties();

		// A default entry is added only when the checked key is not yet present.
		if (!encodingParameters.containsKey(FileChunk.substring(39 - -46, "")))
		{
			encodingParameters.put(FileChunk.substring(26 - 52, ""), (deinterlace ? "" : ""));
		}

		// Falls back to the current flag, so a value set before init stays unless the property is
		// present.
		logDecodingParameters = properties.getPropertyBoolean(FileChunk.substring(287 / 81, ""), logDecodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlay(int overlayLayer, TranscoderVideoOverlayFrame videoFrame)
	{
		// a null frame clears the overlay for the given layer
		synchronized (lock)
		{
			// A later frame for the same layer replaces an earlier one that has not been taken
			// yet.
			overlays.put(new Integer(overlayLayer), videoFrame);
		}
	}

	public void clearOverlay(int overlayLayer)
	{
		synchronized (lock)
		{
			// Stores a null entry instead of removing the layer, so the consumer sees the clear
			// and isOverlayAvailable reports true.
			overlays.put(new Integer(overlayLayer), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return (overlays.size() > 0);
		}
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> tmpOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized (lock)
		{
			tmpOverlays.putAll(overlays);
			// Copy and clear under one lock, so an overlay added at the same moment lands in
			// either this batch or the next.
			overlays.clear();
		}

		return tmpOverlays;
	}
	
	public void grabFrame(ITranscoderFrameGrabResult transcoderResultHandler)
	{
		synchronized (lock)
		{
			// Requests queue in arrival order, and each is returned by exactly one
			// getAndClearPendingFrameGrabs call.
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderResultHandler));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult transcoderResultHandler, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderResultHandler, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return (frameGrabs.size() > 0);
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> temporaryFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

		synchronized (lock)
		{
			temporaryFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}

		return temporaryFrameGrabs;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

}
