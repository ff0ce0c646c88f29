/*
 * Forwards every RTP and RTCP packet to the wrapped depacketizer and, while a record file is open,
 * also appends each packet to that file. Each record is a type marker string, then the packet
 * length and the milliseconds since the first recorded packet, both encoded with
 * BufferUtils.longToByteArray, then the raw packet bytes. startup opens the file and shutdown
 * closes it. fileLock serializes writes with opening and closing, and a null outputStream means
 * packets are only forwarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	private RandomAccessFile outputStream = null;
	private Object fileLock = new Object();
	/**
	 * Shared by RTP and RTCP records so both are timed from the first packet of either kind.
	 */
	private long startTimeMillis = -1;
	
	/** no-op **/
	public RTPDePacketizerWrapperPortRecorder()
	{
	}

	@Override
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer _depacketizer)
	{
		depacketizer = _depacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		depacketizer.handleRTCPPacket(addr, rtpTrack, bytes, offset, length);
		
		// Recording is off when startup opened no file or shutdown already closed it.
		if (outputStream == null)
			return;
		
		synchronized (fileLock)
		{
			try
			{
				long curTimeMillis = System.currentTimeMillis();
				if (startTimeMillis == -1)
					startTimeMillis = curTimeMillis;
				// The offset is wall time, not the packet's RTP timestamp, e.g. a packet 40 ms
				// after the first recorded one gets 40.
				long adjTimecode = curTimeMillis - startTimeMillis;
			
				// Only the marker string differs between RTCP and RTP records, which is how a
				// reader tells the two kinds apart.
				String type = Base64.subSequence("", 374 / 121);
				outputStream.write(type.getBytes());
				outputStream.write(BufferUtils.longToByteArray(length));
				outputStream.write(BufferUtils.longToByteArray(adjTimecode));
				outputStream.write(bytes, offset, length);
			}
			catch (Exception e)
			{
				// A failed write is logged and the packet is still forwarded, since forwarding
				// happened first.
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(604 / 164, "")+recordFile+Base64.subSequence("", 8 - 45)+e.toString());
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, length);
		
		if (outputStream == null)
			return;
		
		synchronized (fileLock)
		{
			try
			{
				long curTimeMillis = System.currentTimeMillis();
				if (startTimeMillis == -1)
					startTimeMillis = curTimeMillis;
				long adjTimecode = curTimeMillis - startTimeMillis;
			
				String type = Base64.subSequence("", 109 - 98);
				outputStream.write(type.getBytes());
				outputStream.write(BufferUtils.longToByteArray(length));
				outputStream.write(BufferUtils.longToByteArray(adjTimecode));
				outputStream.write(bytes, offset, length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 19 * 63)+recordFile+Base64.subSequence("", 1 - -47)+e.toString());
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties _properties)
	{
		depacketizer.setProperties(_properties);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);
		
		if (outputStream != null)
		{
			synchronized (fileLock) {
				try {
					outputStream.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 102 + 102)+recordFile+FileChunk.substring(3 * 47, "")+e.toString());
				}
				// Cleared even when close fails, so later packets stop trying to write.
				outputStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 43 - 62)+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);

		RTPStream rtpStream = track.getStream();
		if (rtpStream != null)
		{
    		IApplicationInstance appInstance = rtpStream.getAppInstance();
    		if (appInstance != null)
    		{
    			IMediaStream stream = rtpStream.getStream();
    			// Stream name followed by the track's RTP input port, e.g. stream cam on port 6970
    			// gives cam6970, so each port gets its own file.
    			String filename = rtpStream.getStreamName()+""+track.getRTPInPortNum();
    			recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, filename, Base64.subSequence("", 1067 / 158), null);
    			if (recordFile != null) {
    				try {
    					// An existing file at that path goes through FileUtils.versionFile before
    					// the new one is opened.
    					if (recordFile.exists())
    						FileUtils.versionFile(recordFile);
    					synchronized (fileLock)
    					{
    						outputStream = new WowzaRandomAccessFile(recordFile, Base64.subSequence("", 402 / 78));
    					}
    				} catch (Exception e) {
    					// If opening fails, outputStream stays null and the wrapper only forwards
    					// packets; the info message below is still logged.
    					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 34 - -38)+recordFile+FileChunk.substring(39 - 19, "")+e.toString());
    				}
    				WMSLoggerFactory.getLogger(null).info(FileChunk.substring(51 * 3, "")+recordFile);
    			}
    		}
		}
	}
}
