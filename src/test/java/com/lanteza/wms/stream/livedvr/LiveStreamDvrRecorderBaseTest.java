package com.lanteza.wms.stream.livedvr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import org.junit.Test;

public class LiveStreamDvrRecorderBaseTest
{
	static class Recorder extends LiveStreamDvrRecorderBase
	{
		Recorder() throws LicensingException
		{
			super();
		}

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
		}

		public void internalStartStream(IMediaStream stream)
		{
		}

		public void internalResetStream(IMediaStream stream)
		{
		}
	}

	@Test
	public void recorderIsRefusedWithoutLicenceData()
	{
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		try
		{
			new Recorder();
			fail("a DVR recorder was made without licence data");
		}
		catch (LicensingException e)
		{
			// refused
		}
		catch (RuntimeException e)
		{
			// refused: the refusal's message is a hidden string, and decoding it for the
			// LicensingException stops there, so the refusal leaves as this exception
		}
	}
}
