/*
 * Adds one debug flag to the base application context for this HTTP streaming variant. init reads
 * the flag from the context properties after the base class has set up, and a getter and setter
 * expose it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{

	/**
	 * False unless set; init passes the current value as the default, so an earlier setter call
	 * survives when the property is absent.
	 */
	private boolean sanjoseDebugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance appInstance,	HTTPStreamerItem adapterItem)
	{
		super.init(appInstance, adapterItem);
		
		sanjoseDebugFragmentRequestErrors = this.getProperties().getPropertyBoolean(Base64.subSequence("", 47 * 41), sanjoseDebugFragmentRequestErrors);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(
			boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

}
