package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Default RTCP sender: sends a sender report (wall clock, RTP timestamp, packet and octet counts)
 * for the track on the first packet and then every SENDERREPORT_INTERVAL milliseconds.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long SENDERREPORT_INTERVAL = 5000;

	/**
	 * -1 until the first report goes out, so the first eligible call sends at once.
	 */
	private long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (!rtpTrack.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < SENDERREPORT_INTERVAL)
			return 0;

		// Converts milliseconds to track clock units and wraps to 32 bits. At timescale 90000,
		// timecode 2000 gives 180000.
		long rtpTimestamp = (timecode * rtpTrack.getTimescale() / 1000) & 0xFFFFFFFFL;
		byte[] report = RTCPUtils.createSenderReport(rtpTrack, RTCPUtils.toNtpTime(now), rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		// a sender report is at least 28 bytes: header, SSRC, NTP and RTP times, counts
		if (report == null || report.length < 28)
			return 0;

		// Stamped only after a valid report is built, so a failed build is retried on the next
		// packet.
		lastReportTime = now;
		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}
}
