package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns FLV-style audio/video/data packets into MPEG-2 transport stream packets (188 bytes: PAT, PMT, PES with PTS/DTS,
 * PCR, continuity counters), and into packed audio (ADTS AAC, MP3) with ID3 timestamp tags.
 * Keeps the state of one stream: the continuity counters and the codec configs.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_DATA = 0x0103;

	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0f;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1b;

	public static final int STREAMID_VIDEO = 0xe0;
	public static final int STREAMID_AUDIO = 0xc0;
	public static final int STREAMID_PRIVATE1 = 0xbd;

	// owner of the ID3 PRIV frame that carries the 33 bit timestamp of packed audio
	public static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * PTS, DTS and PCR base are 33 bits; at 90 kHz they wrap after 2^33 = 8589934592 ticks, about
	 * 26.5 hours.
	 */
	private static final long TIMESTAMP_MASK = 0x1ffffffffL;
	/**
	 * Written first in every video PES; AUD NALs found in the input are dropped so only this one
	 * appears.
	 */
	private static final byte[] AUD_NAL = {0, 0, 0, 1, 0x09, (byte)0xf0};

	/**
	 * One 4-bit counter per PID, shared by sections and PES, so counts stay continuous across
	 * chunks for the life of this packetizer.
	 */
	private Map<Integer, Integer> continuityCounters = new HashMap<Integer, Integer>();
	/**
	 * Set by getTSHeader(); until then the PCR goes on the video PID.
	 */
	private int pcrPID = PID_VIDEO;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;

	/**
	 * Used until a codec config gives the real NAL length size.
	 */
	private int nalLengthSize = 4;
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	private AACFrame aacConfig = null;

	public CupertinoTSPacketizer()
	{
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * PAT and PMT of a chunk (two TS packets). Video codec 7 (H.264) and audio codecs 10 (AAC) and 2 (MP3) go in the PMT,
	 * with an ID3 timed metadata stream; the PCR rides on the video PID, or on the audio PID without video.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		boolean hasVideo = (videoCodec == 7);
		boolean hasAudio = (audioCodec == 10 || audioCodec == 2);
		// With neither video nor audio the PCR PID stays on video.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		ByteArrayOutputStream out = new ByteArrayOutputStream(2 * TS_PACKETSIZE);

		// program association: program 1 -> PMT PID
		byte[] pat = new byte[] {0x00, 0x01, (byte)0xc1, 0x00, 0x00, 0x00, 0x01, (byte)(0xe0 | (PID_PMT >> 8)), (byte)(PID_PMT & 0xff)};
		writeSection(out, PID_PAT, 0x00, pat);

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write(0x00);
		pmt.write(0x01); // program number
		pmt.write(0xc1); // version 0, current
		pmt.write(0x00);
		pmt.write(0x00);
		// Must match the PID that pesToTS() is told to put the PCR on.
		pmt.write(0xe0 | (pcrPID >> 8));
		pmt.write(pcrPID & 0xff);
		pmt.write(0xf0); // no program descriptors
		pmt.write(0x00);
		if (hasVideo)
			writeStreamEntry(pmt, STREAMTYPE_H264, PID_VIDEO, null);
		if (hasAudio)
			writeStreamEntry(pmt, audioCodec == 2 ? STREAMTYPE_MP3 : STREAMTYPE_AAC, PID_AUDIO, null);
		// metadata_descriptor: format 0xffff 'ID3 ', format 0xff 'ID3 ', service 0, no decoder config
		byte[] id3Descriptor = new byte[] {0x26, 13, (byte)0xff, (byte)0xff, 'I', 'D', '3', ' ', (byte)0xff, 'I', 'D', '3', ' ', 0x00, 0x0f};
		// The metadata stream is always listed, even when no data is ever sent.
		writeStreamEntry(pmt, STREAMTYPE_METADATA, PID_DATA, id3Descriptor);
		writeSection(out, PID_PMT, 0x02, pmt.toByteArray());

		return out.toByteArray();
	}

	private void writeStreamEntry(ByteArrayOutputStream pmt, int streamType, int pid, byte[] descriptors)
	{
		int infoLen = descriptors == null ? 0 : descriptors.length;
		pmt.write(streamType);
		pmt.write(0xe0 | (pid >> 8));
		pmt.write(pid & 0xff);
		pmt.write(0xf0 | (infoLen >> 8));
		pmt.write(infoLen & 0xff);
		if (descriptors != null)
			pmt.write(descriptors, 0, descriptors.length);
	}

	// one PSI section (table id, syntax header, body, CRC) in one TS packet
	private void writeSection(ByteArrayOutputStream out, int pid, int tableId, byte[] body)
	{
		// section_length counts the body and the 4-byte CRC but not the first 3 bytes: the 9-byte
		// PAT body gives 13 and a 16-byte section.
		int sectionLength = body.length + 4;
		byte[] section = new byte[3 + sectionLength];
		section[0] = (byte)tableId;
		section[1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		section[2] = (byte)(sectionLength & 0xff);
		System.arraycopy(body, 0, section, 3, body.length);
		// CRC covers table id through body, leaving out its own 4 bytes.
		int crc = crc32(section, 0, section.length - 4);
		section[section.length - 4] = (byte)(crc >> 24);
		section[section.length - 3] = (byte)(crc >> 16);
		section[section.length - 2] = (byte)(crc >> 8);
		section[section.length - 1] = (byte)crc;

		byte[] packet = new byte[TS_PACKETSIZE];
		// The 0xff fill is the stuffing after the section; a section must fit in the 183 bytes
		// after the pointer field, as it is never split.
		Arrays.fill(packet, (byte)0xff);
		packet[0] = TS_SYNCBYTE;
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)(pid & 0xff);
		packet[3] = (byte)(0x10 | nextContinuity(pid));
		packet[4] = 0x00; // pointer field
		System.arraycopy(section, 0, packet, 5, section.length);
		out.write(packet, 0, packet.length);
	}

	/**
	 * CRC-32 of MPEG-2 sections (polynomial 0x04c11db7, initial 0xffffffff, not reflected).
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		// Shifting an int drops the top bit by itself, so no mask is needed.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : (crc << 1);
		}
		return crc;
	}

	private int nextContinuity(int pid)
	{
		Integer value = continuityCounters.get(pid);
		int counter = value == null ? 0 : value.intValue();
		// Wraps 15 to 0; the value before the increment is returned, so each PID starts at 0.
		continuityCounters.put(pid, (counter + 1) & 0x0f);
		return counter;
	}

	/**
	 * Takes the AVC decoder configuration (SPS/PPS and NAL length size) from a video codec config packet.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// The first 5 bytes are the video tag header; the AVC configuration starts at offset 5.
		if (packet == null || packet.getSize() <= 5)
			return;
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet.getData(), 5, packet.getSize() - 5);
		if (parts == null)
			return;
		// Each new config replaces the previous lists; a config that fails to parse leaves the old
		// ones in use.
		nalLengthSize = parts.nalLengthSize;
		spsList.clear();
		for (byte[] sps : parts.spss)
			spsList.add(adjustSPS(sps));
		ppsList.clear();
		ppsList.addAll(parts.ppss);
	}

	// Main and Extended profile SPS have the Baseline syntax: relabel them as constrained Baseline when asked
	private byte[] adjustSPS(byte[] sps)
	{
		if (!forceH264BaselineProfile || sps.length < 4)
			return sps;
		// Byte 1 is profile_idc and byte 2 the constraint flags, where 0x40 is
		// constraint_set1_flag.
		int profile = sps[1] & 0xff;
		if (profile != 77 && profile != 88)
			return sps;
		// Cloned so the caller's bytes are left unchanged.
		byte[] newSPS = sps.clone();
		newSPS[1] = 66;
		newSPS[2] = (byte)(newSPS[2] | 0x40);
		return newSPS;
	}

	/**
	 * One video frame as a PES (Annex B: access unit delimiter, SPS/PPS on key frames, the NAL units) in TS packets.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
		// Signed 24-bit composition time: 0xffffff sign-extends to -1.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(AUD_NAL, 0, AUD_NAL.length);
		List<byte[]> nals = new ArrayList<byte[]>();
		boolean hasParameterSets = false;
		int pos = 5;
		// Parsing stops at a zero-length or truncated NAL; the NALs before it are kept.
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xff);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = data[pos] & 0x1f;
			if (nalType == H264Utils.NALTYPE_SPS)
				hasParameterSets = true;
			if (nalType != H264Utils.NALTYPE_AUD)
			{
				byte[] nal = new byte[nalLen];
				System.arraycopy(data, pos, nal, 0, nalLen);
				nals.add(nalType == H264Utils.NALTYPE_SPS ? adjustSPS(nal) : nal);
			}
			pos += nalLen;
		}
		if (nals.isEmpty())
			return null;
		// Stored SPS/PPS are added to key frames only when the frame carries no SPS of its own.
		if (isKey && !hasParameterSets)
		{
			for (byte[] sps : spsList)
				writeNAL(es, sps);
			for (byte[] pps : ppsList)
				writeNAL(es, pps);
		}
		for (byte[] nal : nals)
			writeNAL(es, nal);

		long dts = holder.getTimecode90();
		// Composition time is in milliseconds: cts 40 adds 3600 ticks.
		long pts = dts + (cts * 90L);
		// Length left at 0 (unbounded) because video frames can exceed 65535 bytes.
		byte[] pes = buildPES(STREAMID_VIDEO, pts, dts, es.toByteArray(), false);
		return pesToTS(PID_VIDEO, pes, pcrPID == PID_VIDEO, dts, isKey);
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] nal)
	{
		out.write(H264Utils.STARTCODE, 0, H264Utils.STARTCODE.length);
		out.write(nal, 0, nal.length);
	}

	/**
	 * A group of audio packets as one audio PES in TS packets.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// PTS comes from the first packet that is not an AAC config, or 0 if there is none.
		long pts = firstTimecode90(holders);
		byte[] frames = audioFrames(holders);
		if (frames == null)
			return null;
		byte[] pes = buildPES(STREAMID_AUDIO, pts, -1, frames, true);
		// Audio PES is always flagged as a random access point.
		return pesToTS(PID_AUDIO, pes, pcrPID == PID_AUDIO, pts, true);
	}

	/**
	 * A group of AAC packets as ADTS frames (packed audio).
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders);
	}

	/**
	 * A group of MP3 packets as MP3 frames (packed audio).
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders);
	}

	private long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		if (holders != null)
			for (CupertinoPacketHolder holder : holders)
				if (holder.getPacket() != null && !isAudioConfig(holder.getPacket()))
					return holder.getTimecode90();
		return 0;
	}

	private static boolean isAudioConfig(AMFPacket packet)
	{
		// AAC packet type 0 in byte 1 is the codec config, not audio.
		return FLVUtils.getAudioCodec(packet) == 10 && packet.getSize() > 1 && packet.getData()[1] == 0;
	}

	// the elementary stream bytes of the audio packets: ADTS framed AAC or plain MP3 frames
	private byte[] audioFrames(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = FLVUtils.getAudioCodec(packet);
			if (codec == 10)
			{
				// A config only updates aacConfig and writes nothing.
				if (data[1] == 0)
				{
					if (size >= 4)
						aacConfig = AACUtils.decodeAACCodecConfig(data, 2);
					continue;
				}
				if (aacConfig == null)
					aacConfig = configFromCodecInfo(holder.getCodecInfo());
				if (aacConfig == null || size <= 2)
					continue;
				AACFrame frame = new AACFrame();
				frame.setProfileObjectType(forceAACProfile >= 0 ? forceAACProfile : aacConfig.getProfileObjectType());
				frame.setRateIndex(aacConfig.getRateIndex());
				frame.setChannelIndex(aacConfig.getChannelIndex());
				// ADTS length includes its header: size minus the 2 tag bytes plus the header
				// size.
				frame.setSize(size - 2 + AACUtils.AAC_HEADER_SIZE);
				// No CRC follows the ADTS header.
				frame.setErrorBitsAbsent(true);
				byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
				AACUtils.frameToDTSBuffer(frame, adts, 0);
				out.write(adts, 0, adts.length);
				out.write(data, 2, size - 2);
			}
			else
			{
				// Other codecs (MP3) drop only the 1-byte tag header.
				out.write(data, 1, size - 1);
			}
		}
		// Null when nothing was written, for example when every packet was a config.
		return out.size() > 0 ? out.toByteArray() : null;
	}

	private static AACFrame configFromCodecInfo(IMediaCodecInfo codecInfo)
	{
		if (codecInfo instanceof MediaCodecInfoAudio)
		{
			byte[] config = ((MediaCodecInfoAudio)codecInfo).getCodecConfig();
			if (config != null && config.length >= 2)
				return AACUtils.decodeAACCodecConfig(config, 0);
		}
		return null;
	}

	/**
	 * The ID3 tag that starts a packed audio chunk: a PRIV frame with the 33 bit timestamp of the first sample.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = TIMESTAMP_OWNER.getBytes();
		// PRIV body: owner, a 0 terminator, an 8-byte timestamp; the 10 added below is the frame
		// header.
		int frameSize = owner.length + 1 + 8;
		byte[] tag = new byte[ID3Frames.ID3HEADER_SIZE + 10 + frameSize];
		// ID3v2.4 tag header: identifier, version 4.0, no flags, syncsafe size
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 4;
		tag[4] = 0;
		tag[5] = ID3Frames.ID3HEADERFLAGS_DEFAULT;
		// The tag size leaves out the tag header. Syncsafe uses 7 bits per byte: 300 becomes 0, 0,
		// 2, 44.
		int pos = writeSyncSafe(tag, 6, 10 + frameSize);
		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		pos = writeSyncSafe(tag, pos, frameSize);
		tag[pos++] = 0;
		tag[pos++] = 0;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0;
		// Big-endian, masked to 33 bits.
		long timestamp = timecode90 & TIMESTAMP_MASK;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)(timestamp >> (8 * i));
		return tag;
	}

	private static int writeSyncSafe(byte[] buffer, int pos, int value)
	{
		buffer[pos++] = (byte)((value >> 21) & 0x7f);
		buffer[pos++] = (byte)((value >> 14) & 0x7f);
		buffer[pos++] = (byte)((value >> 7) & 0x7f);
		buffer[pos++] = (byte)(value & 0x7f);
		return pos;
	}

	/**
	 * ID3 frames as a timed metadata PES (private stream 1) on the data PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3Tag(id3Frames);
		if (tag == null)
			return null;
		byte[] pes = buildPES(STREAMID_PRIVATE1, timecode90, -1, tag, true);
		// The data PID carries no PCR and no random access flag.
		return pesToTS(PID_DATA, pes, false, timecode90, false);
	}

	/**
	 * ID3 frames as a tag in packed AAC audio.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	/**
	 * ID3 frames as a tag in packed MP3 audio.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	private static byte[] id3Tag(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	// PES header (PTS, and DTS when it differs) followed by the payload
	private static byte[] buildPES(int streamId, long pts, long dts, byte[] payload, boolean setLength)
	{
		// Audio and data pass -1, so only PTS is written; video writes DTS only when it differs.
		boolean writeDTS = dts >= 0 && dts != pts;
		int headerDataLen = writeDTS ? 10 : 5;
		// Counts the bytes after the length field: 3 flag bytes, header data and payload; a
		// 1000-byte payload with PTS only gives 1008. Above 0xffff, or when setLength is false, it
		// stays 0.
		int pesLength = 3 + headerDataLen + payload.length;
		byte[] pes = new byte[9 + headerDataLen + payload.length];
		pes[0] = 0;
		pes[1] = 0;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		if (setLength && pesLength <= 0xffff)
		{
			pes[4] = (byte)(pesLength >> 8);
			pes[5] = (byte)pesLength;
		}
		pes[6] = (byte)0x84; // marker bits, data alignment
		// 0xc0 marks PTS and DTS, 0x80 PTS only; the prefixes below (3 and 1, or 2 alone) must
		// agree.
		pes[7] = (byte)(writeDTS ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, writeDTS ? 0x3 : 0x2, pts);
		if (writeDTS)
			writeTimestamp(pes, 14, 0x1, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);
		return pes;
	}

	private static void writeTimestamp(byte[] buffer, int pos, int prefix, long timestamp)
	{
		timestamp &= TIMESTAMP_MASK;
		// 33 bits split 3 + 15 + 15, each group followed by a marker bit of 1.
		buffer[pos] = (byte)((prefix << 4) | (((timestamp >> 30) & 0x07) << 1) | 1);
		buffer[pos + 1] = (byte)(timestamp >> 22);
		buffer[pos + 2] = (byte)((((timestamp >> 15) & 0x7f) << 1) | 1);
		buffer[pos + 3] = (byte)(timestamp >> 7);
		buffer[pos + 4] = (byte)(((timestamp & 0x7f) << 1) | 1);
	}

	// splits a PES into TS packets: PCR and random access flag on the first, stuffing in the adaptation field of the last
	private byte[] pesToTS(int pid, byte[] pes, boolean writePCR, long pcr90, boolean randomAccess)
	{
		// Only a capacity hint; the loop decides the real count.
		int packetCount = (pes.length + 183) / 184 + 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream(packetCount * TS_PACKETSIZE);
		// Reused for every packet; each pass writes all 188 bytes.
		byte[] packet = new byte[TS_PACKETSIZE];
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			boolean pcr = first && writePCR;
			// Adaptation field: 8 bytes with PCR (length, flags, 6 PCR bytes), 2 with flags only.
			boolean flags = first && (pcr || randomAccess);
			int adaptationLen = pcr ? 8 : (flags ? 2 : 0);
			int payloadLen = Math.min(pes.length - pos, 184 - adaptationLen);
			int stuffing = 184 - adaptationLen - payloadLen;
			// Stuffing goes in the adaptation field. A last payload of 100 gives 84: length byte
			// 83, a flags byte, 82 bytes of 0xff. A stuffing of 1 is just a length byte of 0.
			if (adaptationLen == 0 && stuffing > 0)
				adaptationLen = stuffing;
			else
				adaptationLen += stuffing;

			packet[0] = TS_SYNCBYTE;
			// payload_unit_start is set only on the first packet of the PES.
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[2] = (byte)(pid & 0xff);
			// 0x30 means adaptation field plus payload, 0x10 payload only.
			packet[3] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | nextContinuity(pid));
			int p = 4;
			if (adaptationLen > 0)
			{
				packet[p++] = (byte)(adaptationLen - 1);
				if (adaptationLen > 1)
				{
					packet[p++] = (byte)((pcr ? 0x10 : 0x00) | (first && randomAccess ? 0x40 : 0x00));
					if (pcr)
					{
						// The PCR base is the 33-bit timestamp with a zero extension; the 6
						// reserved bits between are set to 1.
						long base = pcr90 & TIMESTAMP_MASK;
						packet[p++] = (byte)(base >> 25);
						packet[p++] = (byte)(base >> 17);
						packet[p++] = (byte)(base >> 9);
						packet[p++] = (byte)(base >> 1);
						packet[p++] = (byte)(((base & 1) << 7) | 0x7e);
						packet[p++] = 0x00;
					}
					while (p < 4 + adaptationLen)
						packet[p++] = (byte)0xff;
				}
			}
			System.arraycopy(pes, pos, packet, p, payloadLen);
			out.write(packet, 0, TS_PACKETSIZE);
			pos += payloadLen;
			first = false;
		}
		return out.toByteArray();
	}
}
