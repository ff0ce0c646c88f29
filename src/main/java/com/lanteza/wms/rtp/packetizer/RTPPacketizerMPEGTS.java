/*
 * Turns FLV-style audio and video packets into MPEG transport stream packets of 188 bytes and
 * sends them in blocks over an RTP track. Each call to handleAMFPacket may first emit a PAT and
 * PMT pair, then builds PES packets with PTS/DTS and an adaptation field carrying the PCR. Both
 * pass through reserveBlockPacket, which hands out packet slots in a shared block buffer and sends
 * the block once it is full. Audio frames are grouped in waitingAAC before one PES packet is
 * written. Video frames are rebuilt from length-prefixed NAL units into start-code form, with
 * SPS/PPS added on key frames. extractStreamInfo should run first, because the codec fields it
 * sets drive the PMT stream types and decide which stream carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Transport stream packets are always 188 bytes; every packet writer below fills exactly this
	 * many bytes per slot.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * With the default of 7 packets, a block holds 7 * 188 = 1316 bytes of transport stream, or
	 * 1328 bytes with the RTP header in front.
	 */
	public static final int TS_PACKETPERBLOCK = 7;

	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Measured in wall-clock milliseconds from System.currentTimeMillis, not in media time.
	 */
	public static final int PATINTERVAL = 90;
	public static final int PCRINTERVAL = 36;

	/**
	 * Looked up once by name from the RTP stream; every block is sent on this track, whatever
	 * track the caller passed.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT pair; -1 forces the pair out on the first call.
	 */
	protected long lastPAT = -1;

	/**
	 * Holds up to mpegtsPacketsPerBlock packets, after 12 bytes kept for the RTP header when
	 * isRTPWrapped; pcount counts the slots reserved so far and pptr is the offset where the
	 * current slot starts.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * PIDs and PES stream ids written into every packet header and the PMT; the first
	 * handleAMFPacket call can replace them from stream properties.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte) 0xe0;
	/**
	 * Both stay -1 until extractStreamInfo sets them; a videoCodec of -1 also makes the audio path
	 * carry the PCR.
	 */
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte) 0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Continuity counters; -1 means the next packet gets 1, and only the low 4 bits reach the
	 * wire. The PAT and the PMT share patCCounter.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	/**
	 * aacFrame comes from the latest AAC config packet, and raw AAC is dropped while it is null;
	 * h264CodecConfigPart keeps the SPS/PPS for reinjection into key frames.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;

	/**
	 * Millisecond timecodes read by computePcrTimecode, which also stores its last result here; -1
	 * means none seen yet.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * Cleared after the first packet of each kind, so the discontinuity flag is only set in that
	 * packet's adaptation field.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	/**
	 * Collects audio frames, as a 7-byte header plus payload fragments for AAC or payload only for
	 * MP3, until mpegtsAudioGroupCount frames can share one PES packet stamped with the first
	 * frame's PTS.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPts = -1;
		long lastTimecode = -1;
		long lastPts = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

		/**
		 * firstPts and lastPts are left as they are, but firstTimecode goes back to -1, so the
		 * next frame added sets firstPts again before anything reads it.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	protected WaitingAAC waitingAAC = new WaitingAAC();

	/**
	 * Set after the first handleAMFPacket call, so stream properties are read only once per
	 * packetizer.
	 */
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so that it trails the PES timestamps.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	/**
	 * Also sets the allocated block size, so it must not change while a block is in use.
	 */
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;	// combining AAC frames into one PES packet
	/**
	 * When true, PES length fields are written as 0 and video frames are no longer split at 65522
	 * bytes.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Sample-rate clock for AAC: lastAACTimecode counts samples at lastAACSampleRate and advances
	 * by each frame's sample count.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * -1 means the PMT stream type comes from the codec fields; a value of 0 or more from
	 * properties overrides it.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

	/**
	 * 98 lies in the RTP dynamic payload type range and is used both in RTP headers and in the
	 * SDP.
	 */
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 98;
	}

	/**
	 * Gives the caller a 188-byte slot at pptr. When no block exists or the current one is full,
	 * the full block is sent first and a fresh zeroed block is allocated. Otherwise the slot
	 * pointer moves on by one packet. The full block goes out with the timecode of the packet
	 * asking for the new slot.
	 */
	private final void reserveBlockPacket(OutputStream out, RTPTrack rtpStream, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(out, rtpStream, false, timecode);

			// Example: wrapped with 7 packets per block gives 12 + 7 * 188 = 1328 bytes.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];

			pcount = 1;

			pptr = 0;
			if (isRTPWrapped)
				pptr = TS_RTPHEADER;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets the block holds, then drops it, so the next reserveBlockPacket starts
	 * a new block.
	 */
	private final void flushBlock(OutputStream out, RTPTrack rtpStream, boolean marker, long timecode)
	{
		if (block != null)
			sendBlock(out, rtpStream, marker, timecode);
		block = null;
	}

	/**
	 * Sends only the pcount packets reserved so far, so a block flushed early is shorter on the
	 * wire.
	 */
	private final void sendBlock(OutputStream out, RTPTrack rtpStream, boolean marker, long timecode)
	{
		if (block != null)
		{

			if (isRTPWrapped)
			{
				long ssrc = rtpStream.getSSRC();

				// The RTP header takes the 90 kHz timecode and the track SSRC; the shared sequence
				// number rises once per sent block.
				fillHeader(block, false, sequence, timecode, ssrc, this.sdpTypeId);

				sequence++;
			}

			// Example: a wrapped block flushed after 3 packets is 12 + 3 * 188 = 576 bytes.
			int blockLen = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
			
			rtpStream.sendRTPMessage(out, block, 0, blockLen);
		}

	}

	/**
	 * Writes the PAT and then the PMT into two consecutive slots of the current block and returns
	 * the byte count added to handleAMFPacket's total.
	 */
	private final int writePatAndPmt(OutputStream out, IMediaStream stream, RTPTrack rtpStream, long timecode)
	{
		int writeLen = 0;

		reserveBlockPacket(out, transportTrack, timecode);
		writeLen += TS_PACKETLEN;
		// The PAT is filled at pptr before the next reservation moves pptr on to the PMT slot.
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		writeLen += TS_PACKETLEN;

		reserveBlockPacket(out, transportTrack, timecode);
		writeLen += TS_PACKETLEN;
		int streamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		// Property overrides win over the stream types derived from the codec fields.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if (videoStreamType >= 0)
			streamType = videoStreamType;
		
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, streamType, audioStreamType);
		writeLen += TS_PACKETLEN;

		// Advanced once per pair, so the PAT and the PMT always carry the same counter value.
		patCCounter++;

		return writeLen;
	}

	/**
	 * Builds the PCR in milliseconds from the smaller of the last audio and video timecodes, or
	 * from whichever one exists. The raw value is raised to the last stored PCR if it falls below
	 * it, then moved back by pcrBufferTime. Example with the default 750: audio 2000 and video
	 * 1900 give 1900 - 750 = 1150; a later call with 2100 and 2000 gives 1250.
	 */
	private final long computePcrTimecode()
	{
		long timecode = -1;

		// first determine a timecode based on the min of available timecodes
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			timecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			timecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			timecode = lastVideoTimecode;

		// make sure timecode is always increasing
		if (lastPCRTimecode != -1 && timecode < lastPCRTimecode)
			timecode = lastPCRTimecode;

		// With no timecodes yet the value is 0. Values below pcrBufferTime are not offset, so 500
		// stays 500 rather than going negative.
		if (timecode < 0)
			timecode = 0;

		// offset timecode by buffer time
		if (timecode >= pcrBufferTime)
			timecode -= pcrBufferTime;

		// save last timecode for next computation
		lastPCRTimecode = timecode;

		return timecode;
	}

	/**
	 * Converts one AMF packet into transport stream packets written into the shared block and
	 * returns the bytes reserved. Audio may be held back until enough frames are grouped. Blocks
	 * are sent only when full, unless mpegtsFlushEveryPacket is set.
	 */
	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpStream, AMFPacket packet, long timecode)
	{
		int writeLen = 0;
		// Milliseconds to 90 kHz ticks, e.g. 1000 ms gives 90000; AAC packets may replace this
		// with a sample-accurate value.
		long pts = timecode * 90; // 90kHz timecode
		long rtpTimecode = pts; // timecode for the RTP header of sent blocks

		// On the first call the stream may come from the RTP track when the caller passes null;
		// without a stream or properties the defaults stay.
		if (!inited)
		{
			if (stream == null)
				stream = rtpStream.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// Each read passes the current value as the default, so an absent property
					// changes nothing; of the two pcrBufferTime reads, the second key wins when
					// both are set.
					pcrBufferTime = props.getPropertyInt(FileChunk.substring(53 * 3, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(FileChunk.substring(1183 / 201, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.substring(63 * 49, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.substring(1038 / 179, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.substring(646 / 200, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.substring(-46 - 13, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.subSequence("", 51 * 29), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.substring(89 + 56, ""), moreAccurateTimecodes);
					videoPID = props.getPropertyInt(Base64.subSequence("", 3 * 51), videoPID);
					// The property is an int, but only its low 8 bits become the PES stream id
					// byte.
					videoStreamID = (byte)(props.getPropertyInt(Base64.subSequence("", 48 - 19), videoStreamID)&0xff);
					videoStreamType = props.getPropertyInt(Base64.subSequence("", 644 / 158), videoStreamType);
					audioPID = props.getPropertyInt(FileChunk.substring(97 - 42, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.subSequence("", 496 / 116), audioStreamID)&0xff);
					audioStreamType = props.getPropertyInt(FileChunk.substring(49 * 29, ""), audioStreamType);
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.subSequence("", 74 + 13) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// The PAT/PMT pair goes out when more than PATINTERVAL wall-clock ms have passed, whether
		// or not this packet itself yields data.
		long systemTime = System.currentTimeMillis();

		// resend PAT and PMT once PATINTERVAL milliseconds have passed
		if (lastPAT == -1 || systemTime - lastPAT > PATINTERVAL)
		{
			lastPAT = systemTime;

			writeLen += writePatAndPmt(out, stream, rtpStream, pts);

		}

		// Until a track is found, packets are not converted at all.
		if (transportTrack == null)
		{
			transportTrack = rtpStream.getRTPStream().getTrack(Base64.subSequence("", 6 - -2));
		}

		if (transportTrack != null)
		{
			rtpStream.getRTPStream();

			// Packets shorter than 2 bytes skip conversion; the labelled break also ends handling
			// for config packets and for frames still waiting to be grouped.
			processPacket:
			if (packet.getSize() >= 2)
			{
				int packetType = packet.getType();
				int byte0 = packet.getFirstByte();
				int byte1 = packet.getSecondByte();

				// FLV tag type 8 is audio and 9 is video.
				if (packetType == 8) // audio
				{
					byte[] data = packet.getData();
					int dataLen = packet.getSize();

					// This local shadows the field; the field is set only by extractStreamInfo and
					// is used for the PMT.
					int audioCodec = FLVUtils.getAudioCodec(byte0);

					// For AAC, byte1 is the packet type: 0 carries the codec config, which is
					// decoded and kept, and any value other than 1 produces no output.
					if (audioCodec == 10 && byte1 != 1) // AAC, not raw data
					{
						if (byte1 == 0) // AAC config
						{
							aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						}

						break processPacket;
					}
					else if (audioCodec == 10 && aacFrame == null)
					{
						// didn't get AAC config info yet
						break processPacket;
					}
					else if (audioCodec == 10)
					{
						// Timestamps follow a running sample count instead of the rounded
						// millisecond timecode, as long as the two stay within 1 ms of each other.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								// Example at 44100 Hz with 1024-sample frames: 44100 + 1024 =
								// 45124 samples, i.e. round(45124000 / 44100) = 1023 ms.
								long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long aacTimecodeMs = Math.round(((double) aacTimecode * 1000.0) / lastAACSampleRate);
								int aacTimecodeDiff = (int) Math.abs(aacTimecodeMs - timecode);
								if (debugAACTimecodes)
									System.out.println(Base64.subSequence("", 1313 / 220) + aacTimecodeDiff + FileChunk.substring(41 * 5, "") + aacTimecodeMs + "" + timecode + "" + lastAACSampleRate);
								// For the example above, an incoming timecode within 1 ms of 1023
								// gives pts = round(45124 * 90000 / 44100) = 92090 instead of 1023
								// * 90 = 92070.
								if (aacTimecodeDiff <= 1)
								{
									// compute timecode using samplerate
									pts = Math.round((double) (aacTimecode * 90000) / (double) lastAACSampleRate);
									lastAACTimecode = aacTimecode;
								}
								else
								{
									// get within 1 millisecond sync
									aacTimecode = Math.round((double) (timecode * lastAACSampleRate) / 1000.0);
									// The count drifted, so it restarts from the incoming timecode
									// and this frame keeps its millisecond-based pts.
									lastAACTimecode = aacTimecode;

									if (debugAACTimecodes)
										System.out.println(Base64.subSequence("", 11 * 51) + aacTimecodeDiff + FileChunk.substring(959 / 237, "") + lastAACTimecode);
								}
							}
							else
							{
								// On the first frame or a sample rate change, the sample count is
								// seeded from the timecode, e.g. 1000 ms at 44100 Hz gives 44100.
								lastAACSampleRate = aacFrame.getSampleRate();
								long aacTimecode = Math.round((double) (timecode * lastAACSampleRate) / 1000.0);
								lastAACTimecode = aacTimecode;
							}
						}
						// The frame size covers the payload without the 2-byte FLV audio header,
						// plus the 7-byte header built next.
						aacFrame.setSize(dataLen - 2 + 7);

						byte[] aacBuffer = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, aacBuffer, 0);
						// The header buffer is new for each frame, because the fragment keeps a
						// reference to it until the group is written.
						waitingAAC.fragments.add(new RTPPacketFragment(aacBuffer, 0, aacBuffer.length));
						waitingAAC.byteCount += aacBuffer.length;

						waitingAAC.fragments.add(new RTPPacketFragment(data, 2, dataLen - 2));
						waitingAAC.byteCount += (dataLen - 2);

						waitingAAC.frameCount++;
						// The group's PES timestamp comes from its first frame; later frames only
						// update lastTimecode and lastPts.
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPts = pts;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPts = pts;

					}
					else if (audioCodec == 2) // MP3
					{
						// MP3 frames drop only the 1-byte FLV audio header and get no extra
						// header.
						waitingAAC.fragments.add(new RTPPacketFragment(data, 1, dataLen - 1));
						waitingAAC.byteCount += (dataLen - 1);
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPts = pts;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPts = pts;
					}
					else
					{
						break processPacket;
					}

					// Frames are held until the count reaches mpegtsAudioGroupCount, 3 by default;
					// a value of 1 or less writes each frame at once.
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					{
						break processPacket;
					}

					// Audio counts toward the PCR with the first timecode of the group written,
					// not the newest frame.
					lastAudioTimecode = waitingAAC.firstTimecode;

					int totalAACSize = waitingAAC.byteCount;
					long aacPTS = waitingAAC.firstPts;
					// writeDTS stays false for audio, so aacDTS only sets the RTP timecode and the
					// PES header carries a PTS alone.
					long aacDTS = waitingAAC.firstPts;
					boolean writeDTS = false;
					boolean accessPoint = true;

					int aacByteCount = 0;

					// The fragment cursor walks the queued fragments in order and may split one
					// fragment across TS packets.
					RTPPacketFragment frame = (RTPPacketFragment) waitingAAC.fragments.remove(0);
					int frameBufferPtr = 0;
					int frameOffset = frame.getOffset();
					int frameLen = frame.getLen();
					byte[] frameBuffer = frame.getBuffer();

					long pcrTimecode = aacPTS;
					boolean writePCR = false;
					// With no video codec set, audio must carry the PCR, placed only in the
					// group's first TS packet.
					if (videoCodec == -1)
					{
						writePCR = true;
						pcrTimecode = computePcrTimecode();
					}

					// Each pass fills one 188-byte packet until all totalAACSize bytes are copied.
					do
					{

						rtpTimecode = aacDTS;
						reserveBlockPacket(out, transportTrack, rtpTimecode);

						writeLen += TS_PACKETLEN;

						int headerLen = 0;
						int fillLen = 0;

						block[pptr + headerLen] = (byte) TS_SYNCBYTE;
						headerLen++; // syncbyte: 1 byte
						// 0x40 sets payload_unit_start only on the packet that opens the PES
						// packet; the upper 5 PID bits go below it.
						block[pptr + headerLen] = (byte) (((audioPID >> 8) & 0x1f) + (accessPoint ? 0x40 : 0x00));
						headerLen++; // pid: 13 bits
						block[pptr + headerLen] = (byte) (audioPID & 0xff);
						headerLen++; // -

						if (audioCCounter == -1)
						{
							audioCCounter = 1;
						}
						else
						{
							audioCCounter++;
						}

						// 0x10 marks payload present, and the low nibble is the continuity
						// counter, which wraps after 15.
						block[pptr + headerLen] = (byte) (0x10 + (audioCCounter & 0x0f)); // payload flag + continuity counter
						headerLen++;

						// The opening packet reserves 9 fixed PES header bytes plus 5 for the PTS,
						// or 10 with a DTS.
						int pesHeaderLen = 0;
						if (accessPoint)
						{
							pesHeaderLen += 9; // pesPrefix + pesHeader + pesheaderDataLen
							pesHeaderLen += writeDTS ? 10 : 5; // dts and pts simulcast
						}

						// Example: an opening packet without PCR has 188 - 4 - 14 = 170 payload
						// bytes, and later packets have 184, capped by the bytes left.
						int payloadChunkSize = TS_PACKETLEN - headerLen - pesHeaderLen;
						if (payloadChunkSize > totalAACSize - aacByteCount)
						{
							payloadChunkSize = totalAACSize - aacByteCount;
						}

						// Space for the PCR is taken out first, then any gap left by a short
						// payload becomes stuffing inside the same adaptation field.
						if (writePCR)
						{
							// set adaption field and flags for PCR on the first packet
							block[pptr + 3] |= 0x20; // add adaption field

							int adaptionLen = 8; // 8 for PCR

							payloadChunkSize = TS_PACKETLEN - headerLen - pesHeaderLen - adaptionLen;
							if (payloadChunkSize > totalAACSize - aacByteCount)
							{
								payloadChunkSize = totalAACSize - aacByteCount;
							}
							// Example: 40 bytes left with a PCR gives fillLen = 188 - (4 + 14 + 8
							// + 40) = 122.
							fillLen = TS_PACKETLEN - (headerLen + pesHeaderLen + adaptionLen + payloadChunkSize);

							if (fillLen < 0)
								fillLen = 0;

							// The length byte counts what follows it: 1 flag byte, 6 PCR bytes and
							// the stuffing, i.e. 7 + fillLen.
							block[pptr + headerLen] = (byte) (((adaptionLen - 1 + fillLen) & 0xff)); // adaptionLen
							headerLen++;
							block[pptr + headerLen] = (byte) (((isFirstAudioPacket ? 0x90 : 0x10))); // adaption flags: PCR, plus discontinuity on the first packet
							headerLen++;

							// The millisecond PCR becomes 90 kHz ticks, shifted left 7 so that
							// pcrBytes indices 3 to 7 carry the 33-bit base, with its lowest bit
							// in the top bit of index 7; 0x7e fills the reserved bits.
							byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode * 90 << 7);
							block[pptr + headerLen + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7e);					// data + 6 reserved bits
							block[pptr + headerLen + 3] = (byte) (pcrBytes[6] & 0xff);				// data
							block[pptr + headerLen + 2] = (byte) (pcrBytes[5] & 0xff);				// data
							block[pptr + headerLen + 1] = (byte) (pcrBytes[4] & 0xff);				// data
							block[pptr + headerLen + 0] = (byte) (pcrBytes[3] & 0xff);				// data

							headerLen += 6;

							// add stuffing bytes
							if (fillLen > 0)
							{
								// Stuffing is copied from a shared fill table, so fillLen must not
								// exceed its length.
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + headerLen, fillLen);
								headerLen += fillLen;
							}

							// Recomputed from the final header length so that the copy loop fills
							// the packet exactly to 188 bytes.
							payloadChunkSize = TS_PACKETLEN - headerLen - pesHeaderLen;
							if (payloadChunkSize > totalAACSize - aacByteCount)
							{
								payloadChunkSize = totalAACSize - aacByteCount;
							}
						}
						else
						{

							// A short final packet is padded with an adaptation field. Example: a
							// gap of 10 gives a length byte of 9, a zero flags byte and 8 stuffing
							// bytes; a gap of 1 is just a zero length byte.
							fillLen = TS_PACKETLEN - (headerLen + pesHeaderLen + payloadChunkSize);

							if (fillLen > 0)
							{
								block[pptr + 3] |= 0x20; // add adaption field
								if (fillLen > 1)
								{
									fillLen--;

									block[pptr + headerLen] = (byte) (fillLen & 0xff);		// adaption len
									headerLen++;
									block[pptr + headerLen] = 0x00;						// adaption flags
									headerLen++;
									fillLen--;
									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + headerLen, fillLen);
									}
									headerLen += fillLen;
								}
								else
								{
									block[pptr + headerLen] = 0x00;						// adaption len
									headerLen++;
								}
							}

						}

						// Only the first packet of a group can carry the PCR.
						writePCR = false;

						// The PES header is the start code prefix 00 00 01, the stream id, a
						// 2-byte length, two flag bytes, the header data length and the
						// timestamps.
						if (accessPoint)
						{
							block[pptr + headerLen] = 0;						// start code
							headerLen++;
							block[pptr + headerLen] = 0;						// start code
							headerLen++;
							block[pptr + headerLen] = 1;						// start code
							headerLen++;

							block[pptr + headerLen] = audioStreamID;							// stream id  (0xc0=audio, 0xe0=video)
							headerLen++;

							int pesOptionalHeaderLen = writeDTS ? 10 : 5;

							// The length counts everything after the length field, e.g. 908 bytes
							// of audio give 908 + 5 + 3 = 916.
							int pesPacketLen = totalAACSize + pesOptionalHeaderLen + 3;
							if(mpegtsAlwaysSendZeroPacketLen)
								pesPacketLen = 0;

							BufferUtils.intToByteArray(pesPacketLen, block, pptr + headerLen, 2);
							headerLen += 2;

							block[pptr + headerLen] = (byte) 0x80;				// mpeg 2 stream
							headerLen++;
							block[pptr + headerLen] = (byte) (writeDTS ? 0xc0 : 0x80); 		// if true pts + dts
							headerLen++;
							block[pptr + headerLen] = (byte) pesOptionalHeaderLen;								// optional header len
							headerLen++;
							// The 33-bit timestamp is split into 3, 15 and 15 bits across 5 bytes,
							// each part ending in a marker bit of 1.
							long ts = aacPTS;
							block[pptr + headerLen + 4] = (byte) (((ts & 0x7f) << 1) + 0x01);
							ts >>= 7;
							block[pptr + headerLen + 3] = (byte) (ts & 0xff);
							ts >>= 8;
							block[pptr + headerLen + 2] = (byte) (0x01 + ((ts & 0x7f) << 1));
							ts >>= 7;
							block[pptr + headerLen + 1] = (byte) (ts & 0xff);
							// The top nibble is 0x2 for a PTS alone and 0x3 for a PTS followed by
							// a DTS.
							block[pptr + headerLen + 0] = (byte) (0x01 + (((ts >> 8) & 0x07) << 1) + (writeDTS ? 0x30 : 0x20));
							headerLen += 5;
							if (writeDTS)
							{
								ts = aacDTS;
								block[pptr + headerLen + 4] = (byte) (((ts & 0x7f) << 1) + 0x01);
								ts >>= 7;
								block[pptr + headerLen + 3] = (byte) (ts & 0xff);
								ts >>= 8;
								block[pptr + headerLen + 2] = (byte) (0x01 + ((ts & 0x7f) << 1));
								ts >>= 7;
								block[pptr + headerLen + 1] = (byte) (ts & 0xff);
								// A DTS field always starts with nibble 0x1, since this branch
								// runs only when writeDTS is true.
								block[pptr + headerLen + 0] = (byte) (0x01 + (((ts >> 8) & 0x07) << 1) + (writeDTS ? 0x10 : 0x20));
								headerLen += 5;
							}
						}

						// Copies fragment data until the packet is full or the group is used up,
						// moving to the next fragment once one is used up.
						do
						{
							int chunkSize = payloadChunkSize;
							if (chunkSize > frameLen - frameBufferPtr)
								chunkSize = frameLen - frameBufferPtr;
							System.arraycopy(frameBuffer, frameOffset + frameBufferPtr, block, pptr + headerLen, chunkSize);

							frameBufferPtr += chunkSize;

							headerLen += chunkSize;

							aacByteCount += chunkSize;

							payloadChunkSize -= chunkSize;

							if (frameBufferPtr >= frameLen)
							{
								frameBufferPtr = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									frame = (RTPPacketFragment) waitingAAC.fragments.remove(0);
									frameOffset = frame.getOffset();
									frameLen = frame.getLen();
									frameBuffer = frame.getBuffer();
								}
							}
						}
						while (headerLen < TS_PACKETLEN && aacByteCount < totalAACSize);
						// Packets after the first continue the same PES packet, with no PUSI and
						// no PES header.
						accessPoint = false;

						isFirstAudioPacket = false;

					}
					while (aacByteCount < totalAACSize);
					// The group is written, so the next audio frame starts a new group.
					waitingAAC.clear();

				}
				else if (packetType == 9) // video
				{
					// The video timecode feeds the PCR even for config packets, which produce no
					// TS data.
					lastVideoTimecode = timecode;
					int videoCodec = FLVUtils.getVideoCodec(byte0);
					byte[] data = packet.getData();
					int dataLen = packet.getSize();

					// skip h264 codec config headers
					if (videoCodec == 7 && byte1 != 1)
					{
						// AVC packet type 0 is the decoder config, whose SPS/PPS are kept for key
						// frames; other non-NALU types are skipped.
						if (byte1 == 0)
						{
							// decode SPS and PPS parts
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, dataLen - 5);
							H264Utils.decodeAVCC(data, 5);
						}
						break processPacket;
					}

					// FLV frame type 1 is a key frame and 3 a disposable frame.
					int frameType = FLVUtils.getFrameType(byte0);
					int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);

					// Example: timecode 1000 with a composition offset of 40 ms gives DTS 90000
					// and PTS 93600, so a DTS is written; with offset 0 the PTS equals the DTS and
					// only the PTS is written.
					long dts = timecode * 90;
					long videoPts = videoTimecodeOffset == 0 ? dts : (timecode + videoTimecodeOffset) * 90;

					boolean writeDTS = videoTimecodeOffset != 0;

					// NAL data starts after the 5-byte FLV video header: flags, AVC packet type
					// and a 3-byte composition time.
					int dataOffset = 5;

					List<RTPPacketFragment> nalFragments = new ArrayList<RTPPacketFragment>();

					int totalNALULen = 0;

					// A 00 00 00 01 start code shared by every NAL fragment of this frame,
					// replacing each 4-byte length prefix.
					byte[] preambleBytes = new byte[4];
					preambleBytes[3] = 0x01;

					boolean containsSPS = false;
					boolean containsPPS = false;
					boolean containsSEI = false;

					// Each NAL unit is a 4-byte big-endian length followed by that many bytes;
					// parsing stops at a length of zero or less, or one that runs past the data.
					while (dataOffset + 4 <= dataLen)
					{
						int packetLen = BufferUtils.byteArrayToInt(data, dataOffset, 4);
						dataOffset += 4;
						if (packetLen <= 0 || dataOffset + packetLen > dataLen)
							break;
						// The low 5 bits of the first NAL byte give its type: 7, 8 and 9 are
						// tracked for the insertions below.
						int nalPacketType = (data[dataOffset] & 0x1f);
						if (nalPacketType == 7)
							containsSPS = true;
						else if (nalPacketType == 8)
							containsPPS = true;
						else if (nalPacketType == 9)
							containsSEI = true;

						nalFragments.add(new RTPPacketFragment(preambleBytes, 0, preambleBytes.length));
						nalFragments.add(new RTPPacketFragment(data, dataOffset, packetLen));
						totalNALULen += packetLen + preambleBytes.length;
						dataOffset += packetLen;

						if (dataOffset >= dataLen)
							break;
					}

					// nalOffset is the fragment index where SPS/PPS are inserted, just after the
					// leading type-9 NAL.
					int nalOffset = 0;

					if (!containsSEI)
					{

						// add access unit delimiter NAL with the frame type
						byte[] fillBytes = new byte[6];
						// When no type-9 NAL was found, one is built and put first: a start code,
						// NAL header 0x09 and a byte chosen from the frame type.
						fillBytes[3] = 0x01;
						fillBytes[4] = 0x09;
						if (frameType == 1)
							fillBytes[5] = 0x10;		// key frame
						else if (frameType == 3)
							fillBytes[5] = 0x50;		// disposable frame
						else
							fillBytes[5] = 0x30;		// non key frame

						nalFragments.add(nalOffset, new RTPPacketFragment(fillBytes, 0, fillBytes.length));
						nalOffset++;
						totalNALULen += fillBytes.length;

					}
					else
						nalOffset += 2;

					// keyframes always need to have an SPS and PPS included
					if (frameType == 1 && (!containsPPS || !containsSEI))
					{
						// inject SPS and PPS packets at nalOffset since this is usually immediately after SEI packet
						if (frameType == 1 && !containsSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
						{
							// Stored SPS/PPS are inserted only on key frames that lack them, each
							// with its own new start code.
							byte[] spsPreamble = new byte[4];
							spsPreamble[3] = 0x01;
							nalFragments.add(nalOffset, new RTPPacketFragment(spsPreamble, 0, spsPreamble.length));
							nalOffset++;
							nalFragments.add(nalOffset, new RTPPacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
							nalOffset++;
							totalNALULen += h264CodecConfigPart.sps.length + spsPreamble.length;
						}

						if (frameType == 1 && !containsPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
						{
							for (byte[] pps : h264CodecConfigPart.ppss)
							{
								byte[] ppsPreamble = new byte[4];
								ppsPreamble[3] = 0x01;
								nalFragments.add(nalOffset, new RTPPacketFragment(ppsPreamble, 0, ppsPreamble.length));
								nalOffset++;
								nalFragments.add(nalOffset, new RTPPacketFragment(pps, 0, pps.length));
								nalOffset++;
								totalNALULen += pps.length + ppsPreamble.length;
							}
						}
					}

					// A frame larger than the PES size limit is split into several PES packets;
					// this counts them so that only the first sets data alignment.
					int pesPacketCount = 0;

					if (nalFragments.size() > 0)
					{

						int nalPacketByteCount = 0;
						RTPPacketFragment frame = (RTPPacketFragment) nalFragments.remove(0);
						int frameOffset = frame.getOffset();
						int frameLen = frame.getLen();
						byte[] frameBuffer = frame.getBuffer();
						int frameBufferPtr = 0;

						// One PCR value serves every PES packet of this frame.
						long pcrTimecode = computePcrTimecode();

						do
						{
							boolean accessPoint = true;
							boolean writePCR = true;

							// 65522 + 10 + 3 = 65535, the largest value the 16-bit PES length
							// holds, even when a DTS is present.
							int videoPesPacketLen = 65522;
							if(mpegtsAlwaysSendZeroPacketLen)
								videoPesPacketLen = Integer.MAX_VALUE;
							
							// Each PES packet takes the bytes left or the cap, whichever is
							// smaller; example: 70000 bytes become 65522 and then 4478.
							int maxPesPacketSize = totalNALULen - nalPacketByteCount;
							if (maxPesPacketSize > videoPesPacketLen)
								maxPesPacketSize = videoPesPacketLen;

							int pesBodySize = 0;

							pesPacketCount++;

							do
							{
								// Video blocks use the packet's millisecond-based pts as the RTP
								// timecode, not videoPts.
								rtpTimecode = pts;
								reserveBlockPacket(out, transportTrack, rtpTimecode);

								writeLen += TS_PACKETLEN;
								int headerLen = 0;

								int fillLen = 0;

								block[pptr + headerLen] = (byte) TS_SYNCBYTE;
								headerLen++; // syncbyte: 1 byte
								// 0x40 on the first TS packet of each PES packet marks a new
								// payload unit.
								block[pptr + headerLen] = (byte) (((videoPID >> 8) & 0x1f) + (accessPoint ? 0x40 : 0x00));
								headerLen++; // pid: 13 bits
								block[pptr + headerLen] = (byte) (videoPID & 0xff);
								headerLen++; // -

								if (videoCCounter == -1)
								{
									videoCCounter = 1;
								}
								else
								{
									videoCCounter++;
								}

								block[pptr + headerLen] = (byte) (0x10 + (videoCCounter & 0x0f)); // payload flag + continuity counter
								headerLen++;

								int pesHeaderLen = 0;
								if (accessPoint)
								{
									pesHeaderLen += 9; // pesPrefix + pesHeader + pesheaderDataLen
									pesHeaderLen += writeDTS ? 10 : 5; // dts and pts simulcast
								}

								// Example: an opening packet with DTS has 188 - 4 - 19 = 165
								// payload bytes before the PCR takes 8 more.
								int payloadChunkSize = TS_PACKETLEN - headerLen - pesHeaderLen;
								if (payloadChunkSize > maxPesPacketSize - pesBodySize)
								{
									payloadChunkSize = maxPesPacketSize - pesBodySize;
								}

								if (writePCR)
								{
									// Every PES packet of a video frame opens with a PCR, unlike
									// audio.
									writePCR = false;

									// PCR on the first packet of each PES packet
									block[pptr + 3] |= 0x20; // add adaption field

									int adaptionLen = 8; // 8 for PCR

									payloadChunkSize = TS_PACKETLEN - headerLen - pesHeaderLen - adaptionLen;
									if (payloadChunkSize > maxPesPacketSize - pesBodySize)
									{
										payloadChunkSize = maxPesPacketSize - pesBodySize;
									}

									fillLen = 0;
									// Stuffing is added only when the rest of the PES packet fits
									// in this packet.
									if (headerLen + pesHeaderLen + adaptionLen + payloadChunkSize < TS_PACKETLEN)
									{
										fillLen = TS_PACKETLEN - (headerLen + pesHeaderLen + adaptionLen + payloadChunkSize);
									}

									block[pptr + headerLen] = (byte) (((adaptionLen - 1 + fillLen) & 0xff)); // adaptionLen
									headerLen++;
									// 0x10 is the PCR flag, 0x80 the discontinuity indicator on
									// the very first video packet and 0x40 random access on key
									// frames.
									block[pptr + headerLen] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0x00)); // adaption flags: PCR, discontinuity on the first packet, random access on key frames
									headerLen++;

									byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode * 90 << 7);
									block[pptr + headerLen + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7e);					// data + 6 reserved bits
									block[pptr + headerLen + 3] = (byte) (pcrBytes[6] & 0xff);				// data
									block[pptr + headerLen + 2] = (byte) (pcrBytes[5] & 0xff);				// data
									block[pptr + headerLen + 1] = (byte) (pcrBytes[4] & 0xff);				// data
									block[pptr + headerLen + 0] = (byte) (pcrBytes[3] & 0xff);				// data

									headerLen += 6;

									// add stuffing bytes
									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + headerLen, fillLen);
										headerLen += fillLen;
									}

									payloadChunkSize = TS_PACKETLEN - headerLen - pesHeaderLen;
									if (payloadChunkSize > maxPesPacketSize - pesBodySize)
									{
										payloadChunkSize = maxPesPacketSize - pesBodySize;
									}

								}
								else
								{

									fillLen = TS_PACKETLEN - (headerLen + pesHeaderLen + payloadChunkSize);

									if (fillLen > 0)
									{

										block[pptr + 3] |= 0x20;		// add adaption field

										if (fillLen > 1)
										{
											fillLen--;

											block[pptr + headerLen] = (byte) (fillLen & 0xff);		// adaption len
											headerLen++;
											block[pptr + headerLen] = 0x00;						// adaption flags
											headerLen++;
											fillLen--;
											if (fillLen > 0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + headerLen, fillLen);
											}
											headerLen += fillLen;
										}
										else
										{

											block[pptr + headerLen] = 0x00;						// adaption len
											headerLen++;
										}
									}
								}

								if (accessPoint)
								{
									block[pptr + headerLen] = 0;						// start code
									headerLen++;
									block[pptr + headerLen] = 0;						// start code
									headerLen++;
									block[pptr + headerLen] = 1;						// start code
									headerLen++;

									block[pptr + headerLen] = videoStreamID;							// stream id  (0xc0=audio, 0xe0=video)
									headerLen++;

									int pesOptionalHeaderLen = writeDTS ? 10 : 5;

									// The length uses this PES packet's size, so split frames get
									// a separate length for each part.
									int pesPacketLen = maxPesPacketSize + pesOptionalHeaderLen + 3;
									if(mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;
									
									if (pesPacketLen >= 65536)
										System.out.println(FileChunk.substring(57 - -57, "") + pesPacketLen);

									BufferUtils.intToByteArray(pesPacketLen, block, pptr + headerLen, 2);
									headerLen += 2;

									// 0x84 sets the data alignment flag on the first PES packet of
									// a frame; continuation PES packets use plain 0x80.
									block[pptr + headerLen] = (byte) (pesPacketCount > 1 ? 0x80 : 0x84);		// mpeg2 marker bits, data alignment on the first PES packet
									headerLen++;
									block[pptr + headerLen] = (byte) (writeDTS ? 0xc0 : 0x80); 			// pts and dts
									headerLen++;

									block[pptr + headerLen] = (byte) pesOptionalHeaderLen;									// add optional header len
									headerLen++;

									long ts = videoPts;
									block[pptr + headerLen + 4] = (byte) (((ts & 0x7f) << 1) + 0x01);
									ts >>= 7;
									block[pptr + headerLen + 3] = (byte) (ts & 0xff);
									ts >>= 8;
									block[pptr + headerLen + 2] = (byte) (0x01 + ((ts & 0x7f) << 1));
									ts >>= 7;
									block[pptr + headerLen + 1] = (byte) (ts & 0xff);
									block[pptr + headerLen + 0] = (byte) (0x01 + (((ts >> 8) & 0x07) << 1) + (writeDTS ? 0x30 : 0x20));

									headerLen += 5;

									if (writeDTS)
									{
										ts = dts;
										block[pptr + headerLen + 4] = (byte) (((ts & 0x7f) << 1) + 0x01);
										ts >>= 7;
										block[pptr + headerLen + 3] = (byte) (ts & 0xff);
										ts >>= 8;
										block[pptr + headerLen + 2] = (byte) (0x01 + ((ts & 0x7f) << 1));
										ts >>= 7;
										block[pptr + headerLen + 1] = (byte) (ts & 0xff);
										block[pptr + headerLen + 0] = (byte) (0x01 + (((ts >> 8) & 0x07) << 1) + (writeDTS ? 0x10 : 0x20));

										headerLen += 5;
									}
								}

								// Stops at a full packet, at the PES size cap or at the end of the
								// frame, so no PES packet goes past maxPesPacketSize.
								do
								{
									int chunkSize = payloadChunkSize;
									if (chunkSize > frameLen - frameBufferPtr)
										chunkSize = frameLen - frameBufferPtr;

									System.arraycopy(frameBuffer, frameOffset + frameBufferPtr, block, pptr + headerLen, chunkSize);

									frameBufferPtr += chunkSize;
									headerLen += chunkSize;
									nalPacketByteCount += chunkSize;

									pesBodySize += chunkSize;

									payloadChunkSize -= chunkSize;

									// move on to the next fragment once the current one is used up
									if (frameBufferPtr >= frameLen)
									{
										frameBufferPtr = 0;
										if (nalFragments.size() > 0)
										{
											frame = (RTPPacketFragment) nalFragments.remove(0);
											frameOffset = frame.getOffset();
											frameLen = frame.getLen();
											frameBuffer = frame.getBuffer();
										}
									}
								}
								while (headerLen < TS_PACKETLEN && pesBodySize < maxPesPacketSize && nalPacketByteCount < totalNALULen);
								// Later TS packets of this PES packet get no PCR, PUSI or PES
								// header.
								accessPoint = false;
								isFirstVideoPacket = false;

							}
							while (pesBodySize < maxPesPacketSize && nalPacketByteCount < totalNALULen);
						}
						while (nalPacketByteCount < totalNALULen);
					}
				}

			}
			// Sends any partial block after each packet that produced output, so data is not held
			// until a block fills.
			if (transportTrack != null && writeLen > 0 && mpegtsFlushEveryPacket)
				flushBlock(out, transportTrack, false, rtpTimecode);
		}

		return writeLen;
	}

	/**
	 * Sends nothing; held audio frames and a partly filled block wait for later handleAMFPacket
	 * calls.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpStream)
	{
		return 0;
	}

	/**
	 * Records codec ids for the PMT; for AAC, the profile object type from the config in metaData
	 * also picks the audio stream type.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpStream, AMFPacket videoConfig, AMFPacket metaData)
	{
		if (videoConfig == null)
			return;

		if (videoConfig.getType() == 8) // audio
		{
			audioCodec = FLVUtils.getAudioCodec(videoConfig);

			if (audioCodec == 10 && metaData != null && metaData.getSize() > 2)
			{
				byte[] data = metaData.getData();
				if (data != null)
				{
					// The AAC config starts after the 2-byte FLV audio header, as in the config
					// path of handleAMFPacket.
					AACFrame aac = AACUtils.decodeAACCodecConfig(data, 2);
					if (aac != null)
						audioObjectType = aac.getProfileObjectType();
				}
			}
		}
		else if (videoConfig.getType() == 9) // video
		{
			videoCodec = FLVUtils.getVideoCodec(videoConfig);
		}

		return;
	}

	/**
	 * 	Get describe info for standard RTSP DESCRIBE reponse
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpStream, IMediaStream stream, AMFPacket metaData, AMFPacket videoConfig, int streamingProtocol, int repeatTime)
	{
		// Builds the SDP media text from the payload type and a fixed 90 kHz clock rate.
		StringBuffer b = new StringBuffer();

		int timescale = 90000;

		try
		{
			b.append(FileChunk.substring(52 + 43, "") + sdpTypeId + Base64.subSequence("", 209 / 55) + timescale + FileChunk.substring(118 + 85, ""));
		}
		catch (Exception e)
		{
			// On failure the error is logged and the describe info is still returned, with
			// whatever text was built.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(63 * 7, "") + e.toString());
		}

		// Timescale and payload type are set apart from the SDP text so that callers need not
		// parse it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(b.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
