package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

/**
 * Provides utility methods for working with MPEG Transport Stream media and packet types and creating fill packets.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;

    public static final int STREAM_TYPE_VIDEO_UNKNOWN     = 0x00;         ///< Unknown video
    public static final int STREAM_TYPE_AUDIO_UNKNOWN     = 0x00;         ///< Unknown audio

    public static final int STREAM_TYPE_VIDEO_MPEG1       = 0x01;         ///< MPEG-1
    public static final int STREAM_TYPE_VIDEO_MPEG2       = 0x02;         ///< MPEG-2
    public static final int STREAM_TYPE_AUDIO_MPEG1       = 0x03;         ///< MPEG-1
    public static final int STREAM_TYPE_AUDIO_MPEG2       = 0x04;         ///< MPEG-2
    public static final int STREAM_TYPE_PRIVATE_SECTION   = 0x05;         ///< private section
    public static final int STREAM_TYPE_PRIVATE_DATA      = 0x06;         ///< private PES data
    public static final int STREAM_TYPE_AUDIO_AAC         = 0x0f;         ///< ISO/IEC 13818-7 Audio with ADTS transport syntax
    public static final int STREAM_TYPE_AUDIO_HEAAC       = 0x11;         ///< ISO/IEC 14496-3 Audio with LATM transport syntax
    public static final int STREAM_TYPE_VIDEO_MPEG4       = 0x10;         ///< ISO/IEC 14496-2 Visual
    public static final int STREAM_TYPE_VIDEO_H264        = 0x1b;         ///< ISO/IEC 14496-10 Video
    public static final int STREAM_TYPE_AUDIO_AC3         = 0x81;         ///< ATSC A/52 Audio
    public static final int STREAM_TYPE_AUDIO_DTS         = 0x8a;         ///< DTS Audio
	
    /**
     * Converts a video codec ID into a TS stream type ID
     * @param codecId the codec ID
     * @return the stream type ID
     */
	public static int videoCodecToStreamType(int codecId)
	{
		int type = STREAM_TYPE_VIDEO_UNKNOWN;

		switch(codecId)
		{
			case 7:
				type = STREAM_TYPE_VIDEO_H264;
				break;
		}
		
		return type;
	}
	
    /**
     * Converts a audio codec ID into a TS stream type ID
     * @param codecId the codec ID
     * @return the stream type ID
     */
	public static int audioCodecToStreamType(int codecId)
	{
		return audioCodecToStreamType(codecId, -1);
	}
	
    /**
     * Converts a audio codec ID into a TS stream type ID
     * @param codecId the codec ID
     * @param getLayer MPEG audio layer (not used)
     * @return the stream type ID
     */
	public static int audioCodecToStreamType(int codecId, int getLayer)
	{
		int type = STREAM_TYPE_AUDIO_UNKNOWN;
		
		switch(codecId)
		{
			case 10:
				type = STREAM_TYPE_AUDIO_AAC;
				break;
			case 2:
				type = STREAM_TYPE_AUDIO_MPEG2;
				break;
		}
		
		return type;
	}
	
	/**
	 * Fills a buffer with up to 188 bytes of an empty MPEG TS packet
	 * @param buf the buffer to fill with a TS packet
	 * @param start the start location in the buffer to start filling
	 * @param len the number of bytes to write to the buffer
	 */
	public static void fillBlock(byte[] buf, int start, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, buf, start, len);
	}
	 
	/**
	 * Creates and fills a TS packet with a PCR value
	 * @param buf the buffer to write to
	 * @param start the start location in the buffer to start filling
	 * @param cc the continuity counter
	 * @param discontinuity if true set the discontinuity field
	 * @param pcr the PCR
	 */
	public static void fillPCR(byte[] buf, int start, long cc, boolean discontinuity, long pcr)
	{
		byte[] header = {};
				
		int pos = 0;

		System.arraycopy(header, 0, buf, start+pos, header.length);
		buf[start+pos+3] &= ~0x0f;
		buf[start+pos+3] |= (byte)(cc & 0x0f);
		
		if(discontinuity)
			buf[start+pos+5] |= (byte)0x80;
		
		byte[] pcrbytes = BufferUtils.longToByteArray( (pcr * 90) << 7 );

		int pcrpos = 6;
		buf[start+pos+pcrpos+4] = (byte)(0x7e + (pcrbytes[7] & 0x80));
		buf[start+pos+pcrpos+3] = (byte)(pcrbytes[6] & 0xff);
		buf[start+pos+pcrpos+2] = (byte)(pcrbytes[5] & 0xff);
		buf[start+pos+pcrpos+1] = (byte)(pcrbytes[4] & 0xff);
		buf[start+pos+pcrpos+0] = (byte)(pcrbytes[3] & 0xff);

		pos += header.length;

		fillBlock(buf, start+pos, TS_PACKETLEN-pos);
		
	}
	
	/**
	 * Creates and fills a TS packet with an invalid PAT PID
	 * @param buf the buffer to write to
	 * @param start the start location in the buffer to start filling
	 * @param cc the continuity counter
	 * @param tsid transport stream ID
	 * @param programNumber the TS program number
	 */
	public static void fillPATWrong(byte[] buf, int start, long cc, int tsid, int programNumber)
	{
		int pos = 0;
		buf[start+pos] = 0x47;
		pos += 1;

		byte[] mainData = null;
		if(tsid == 0)
			mainData = BufferUtils.decodeHexString(FileChunk.substring(5 - 54, ""));
		else
			mainData = BufferUtils.decodeHexString(Base64.subSequence("", 172 / 51));
		
		System.arraycopy(mainData, 0, buf, start, mainData.length);
		
		buf[start+pos+3] &= ~0x0f;
		buf[start+pos+3] |= (byte)(cc & 0x0f);
		
		int mainDataLen = mainData.length;
		
		fillBlock(buf, start+mainDataLen, TS_PACKETLEN-mainDataLen);
	}
	
	/**
	 * Creates and fills a TS packet with a PAT PID
	 * @param buf the buffer to write to
	 * @param start the start location in the buffer to start filling
	 * @param cc the continuity counter
	 */
	public static void fillPAT(byte[] buf, int start, long cc)
	{
		int pos = 0;
		byte[] patData = BufferUtils.decodeHexString(FileChunk.substring(1 + 88, ""));
		
		System.arraycopy(patData, 0, buf, start, patData.length);

		buf[start+pos+3] &= ~0x0f;
		buf[start+pos+3] |= (byte)(cc & 0x0f);
		
		int patDataLen = patData.length;
		
		fillBlock(buf, start+patDataLen, TS_PACKETLEN-patDataLen);
		
	}
	
	/**
	 * Creates and fills a TS packet with a PMT PID
	 * @param buf the buffer to write to
	 * @param start the start location in the buffer to start filling
	 * @param cc the continuity counter
	 * @param videoPid the video PID
	 * @param audioPid the audio PID
	 * @param videoCodecId the video stream type, 0 for no video
	 * @param audioCodecId the audio stream type, 0 for no audio
	 */
	public static void fillPMT(byte[] buf, int start, long cc, int videoPid, int audioPid, int videoCodecId, int audioCodecId)
	{
		fillPMT(buf, start, cc, videoPid, audioPid, -1, videoCodecId, audioCodecId);
	}

	/**
	 * Creates and fills a TS packet with a PMT PID
	 * @param buf the buffer to write to
	 * @param start the start location in the buffer to start filling
	 * @param cc the continuity counter
	 * @param videoPid the video PID
	 * @param audioPid the audio PID
	 * @param cuePid the ID3 metadata PID, 0 or less for none
	 * @param videoCodecId the video stream type, 0 for no video
	 * @param audioCodecId the audio stream type, 0 for no audio
	 */
	public static void fillPMT(byte[] buf, int start, long cc, int videoPid, int audioPid, int cuePid, int videoCodecId, int audioCodecId)
	{
		int pos = 0;

		int pmtPid = 4095;
		
		buf[start+pos] = 0x47;
		pos += 1;
		buf[start+pos] = (byte)(0x40+((pmtPid>>8)&0x1f));
		pos += 1;
		buf[start+pos] = (byte)(pmtPid&255);
		pos += 1;
		buf[start+pos] = (byte)(0x10+(cc&0x0f));
		pos += 1;

		buf[start+pos] = 0x00; // pointer_field
		pos += 1;
		
		buf[start+pos] = 0x02; // table_id
		pos += 1;
		buf[start+pos] = (byte)0xb0;
		pos += 1;
		buf[start+pos] = (byte)0x00; // section_length, filled in later
		pos += 1;
		int sectionLenPos = pos;
		buf[start+pos] = (byte)0x00;
		pos += 1;
		buf[start+pos] = (byte)0x01; // program_number
		pos += 1;
		buf[start+pos] = (byte)0xc1; // version_number
		pos += 1;
		buf[start+pos] = (byte)0x00; // section_number
		pos += 1;
		buf[start+pos] = (byte)0x00; // 
		pos += 1;

		int initpid = videoCodecId == 0?audioPid:videoPid;
		
		// pcr_pid
		buf[start+pos] = (byte)(0xe0+(initpid>>8));
		pos += 1;
		// pcr_pid
		buf[start+pos] = (byte)(initpid&255);
		pos += 1;

		buf[start+pos] = (byte)0xf0;
		pos += 1;
		buf[start+pos] = (byte)(cuePid>0?0x11:0x00); // program_info_length
		pos += 1;

		if(cuePid > 0)
		{
			buf[start+pos] = (byte)0x25;
			pos += 1;
			buf[start+pos] = (byte)15;
			pos += 1;
			buf[start+pos] = (byte)0xff;
			pos += 1;
			buf[start+pos] = (byte)0xff;
			pos += 1;
			buf[start+pos] = (byte)0x49; // "ID3 "
			pos += 1;
			buf[start+pos] = (byte)0x44;
			pos += 1;
			buf[start+pos] = (byte)0x33;
			pos += 1;
			buf[start+pos] = (byte)0x20;
			pos += 1;
			buf[start+pos] = (byte)0xff;
			pos += 1;

			buf[start+pos] = (byte)0x49; // "ID3 "
			pos += 1;
			buf[start+pos] = (byte)0x44;
			pos += 1;
			buf[start+pos] = (byte)0x33;
			pos += 1;
			buf[start+pos] = (byte)0x20;
			pos += 1;

			buf[start+pos] = (byte)0;
			pos += 1;
			buf[start+pos] = (byte)0x1f;
			pos += 1;
			buf[start+pos] = (byte)0;
			pos += 1;
			buf[start+pos] = (byte)1;
			pos += 1;

			// ID3 metadata stream entry
			buf[start+pos] = (byte)21;
			pos += 1;
			buf[start+pos] = (byte)(0xe0+(cuePid>>8));
			pos += 1;
			buf[start+pos] = (byte)(cuePid&255);
			pos += 1;
			buf[start+pos] = (byte)0xf0;
			pos += 1;
			buf[start+pos] = (byte)15; // ES_info_length
			pos += 1;

			buf[start+pos] = (byte)0x26; // ID3 timed metadata
			pos += 1;
			buf[start+pos] = (byte)0x0d; 
			pos += 1;
			
			buf[start+pos] = (byte)0xff;
			pos += 1;
			buf[start+pos] = (byte)0xff;
			pos += 1;
			
			buf[start+pos] = (byte)0x49; // "ID3 "
			pos += 1;
			buf[start+pos] = (byte)0x44;
			pos += 1;
			buf[start+pos] = (byte)0x33;
			pos += 1;
			buf[start+pos] = (byte)0x20;
			pos += 1;

			buf[start+pos] = (byte)0xff;
			pos += 1;
			buf[start+pos] = (byte)0x49; // "ID3 "
			pos += 1;
			buf[start+pos] = (byte)0x44;
			pos += 1;
			buf[start+pos] = (byte)0x33;
			pos += 1;
			buf[start+pos] = (byte)0x20;
			pos += 1;

			buf[start+pos] = (byte)0x00;
			pos += 1;
			buf[start+pos] = (byte)0x0f;
			pos += 1;
		}

		if(videoCodecId != 0)
		{
			// stream_type
			buf[start+pos] = (byte)videoCodecId;
			pos += 1;

			// video PID 0xe0 + 3bits
			buf[start+pos] = (byte)(0xe0+(videoPid>>8));
			pos += 1;
			// video PID
			buf[start+pos] = (byte)(videoPid&255);
			pos += 1;
			
			buf[start+pos] = (byte)0xf0;
			pos += 1;
			buf[start+pos] = (byte)0x00; // infolength
			pos += 1;	
		}
		
		if(audioCodecId != 0)
		{
			// stream_type
			buf[start+pos] = (byte)audioCodecId;
			pos += 1;

			// canal audio 0xe0 + 3bits
			buf[start+pos] = (byte)(0xe0+(audioPid>>8));
			pos += 1;
			// canal audio
			buf[start+pos] = (byte)(audioPid&255);
			pos += 1;
			
			buf[start+pos] = (byte)0xf0;
			pos += 1;
			buf[start+pos] = (byte)0x00; // infolength
			pos += 1;
		}
		
		int datalen = pos - sectionLenPos + 4;

		buf[start+sectionLenPos-1] += datalen;

		int dataStart = sectionLenPos-4;
		
		// CRC covers the section from table_id on
		int crc = BufferUtils.doCRC32(-1, buf, start+dataStart+1, datalen-1);

		for(int i=0; i<4; i++)
		{
			buf[start+pos] = (byte)(crc&255);
			pos++;
			crc >>= 8;
		}

		int dataRemaining = 188-pos;
		
		fillBlock(buf, start + pos, dataRemaining);
	}

	/**
	 * Fills a buffer with a PMT packet without a metadata stream entry.
	 * @param buf the buffer to write the PMT packet into
	 * @param start the location in the buffer to start writing
	 * @param cc continuity counter
	 * @param videoPid video PID
	 * @param audioPid audio PID
	 * @param videoCodecId video stream type, 0 for no video
	 * @param audioCodecId audio stream type, 0 for no audio
	 */
	public static void fillPMT2(byte[] buf, int start, long cc, int videoPid, int audioPid, int videoCodecId, int audioCodecId)
	{
		int pos = 0;

		int pmtPid = 4095;
		
		buf[start+pos] = 0x47;
		pos += 1;
		buf[start+pos] = (byte)(0x40+((pmtPid>>8)&0x1f));
		pos += 1;
		buf[start+pos] = (byte)(pmtPid&255);
		pos += 1;
		buf[start+pos] = (byte)(0x10+(cc&0x0f));
		pos += 1;

		buf[start+pos] = 0x00; // pointer_field
		pos += 1;
		
		buf[start+pos] = 0x02; // table_id
		pos += 1;
		buf[start+pos] = (byte)0xb0;
		pos += 1;
		buf[start+pos] = (byte)0x00; // section_length, filled in later
		pos += 1;
		int sectionLenPos = pos;
		buf[start+pos] = (byte)0x00;
		pos += 1;
		buf[start+pos] = (byte)0x01; // 
		pos += 1;
		buf[start+pos] = (byte)0xc1; // 
		pos += 1;
		buf[start+pos] = (byte)0x00; // 
		pos += 1;
		buf[start+pos] = (byte)0x00; // 
		pos += 1;

		int initpid = videoCodecId == 0?audioPid:videoPid;
		
		// pcr_pid 0xe0 + 3bits
		buf[start+pos] = (byte)(0xe0+(initpid>>8));
		pos += 1;
		// pcr_pid
		buf[start+pos] = (byte)(initpid&255);
		pos += 1;	

		buf[start+pos] = (byte)0xf0;
		pos += 1;
		buf[start+pos] = (byte)0x00; // infolength
		pos += 1;

		if(videoCodecId != 0)
		{
			// stream_type
			buf[start+pos] = (byte)videoCodecId;
			pos += 1;

			// canal video 0xe0 + 3bits
			buf[start+pos] = (byte)(0xe0+(videoPid>>8));
			pos += 1;
			// canal video
			buf[start+pos] = (byte)(videoPid&255);
			pos += 1;
			
			buf[start+pos] = (byte)0xf0;
			pos += 1;
			buf[start+pos] = (byte)0x00; // infolength
			pos += 1;	
		}
		
		if(audioCodecId != 0)
		{
			// stream_type
			buf[start+pos] = (byte)audioCodecId;
			pos += 1;

			// canal audio 0xe0 + 3bits
			buf[start+pos] = (byte)(0xe0+(audioPid>>8));
			pos += 1;
			// canal audio
			buf[start+pos] = (byte)(audioPid&255);
			pos += 1;
			
			buf[start+pos] = (byte)0xf0;
			pos += 1;
			buf[start+pos] = (byte)0x00; // infolength
			pos += 1;
		}
		
		int datalen = pos - sectionLenPos + 4;

		buf[start+sectionLenPos-1] += datalen;

		int dataStart = sectionLenPos-4;
		
		// CRC covers the section from table_id on
		int crc = BufferUtils.doCRC32(-1, buf, start+dataStart+1, datalen-1);

		for(int i=0; i<4; i++)
		{
			buf[start+pos] = (byte)(crc&255);
			pos++;
			crc >>= 8;
		}

		int dataRemaining = 188-pos;
		
		fillBlock(buf, start + pos, dataRemaining);
	}
}
