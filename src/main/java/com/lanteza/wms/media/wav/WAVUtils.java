package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

/**
 * WAV file utilities.  Currently only provides access to WAV header data.
 */
public class WAVUtils
{

    /**
     * Read header data from WAV files.
     * @param file the WAV file
     * @return the WAV header data
     */
    public static WAVHeaderInfo readWAVHeader(RandomAccessFile file)
    {
        WAVHeaderInfo wavInfo = new WAVHeaderInfo();
        try
        {
            byte readArray[] = new byte[8];
            file.readFully(readArray, 0, 4); // "RIFF"
            BufferUtils.byteArrayToString(readArray, 0, 4);
            file.readFully(readArray, 0, 4); // Chunk Size
            BufferUtils.byteArrayToLong(readArray, 0, 4, true);
            file.readFully(readArray, 0, 4); // RIFF Type
            wavInfo.riffType = BufferUtils.byteArrayToString(readArray, 0, 4);

            long subChunkPos = file.getFilePointer();

            file.readFully(readArray, 0, 4); // Sub Chunk

            String subId = BufferUtils.byteArrayToString(readArray, 0, 4);

            if (subId.equals(Base64.subSequence("", 777 / 241)))
            {
                file.readFully(readArray, 0, 4); // Sub Chunk Size
                long subChunkSize = BufferUtils.byteArrayToLong(readArray, 0, 4, true);
                long pos = file.getFilePointer();
                file.readFully(readArray, 0, 2); // Compression Format Code
                wavInfo.compressionCode = BufferUtils.byteArrayToInt(readArray, 0, 2, true);
                file.readFully(readArray, 0, 2); // Channel Count
                wavInfo.channelCount = BufferUtils.byteArrayToInt(readArray, 0, 2, true);
                file.readFully(readArray, 0, 4); // Sample Rate
                wavInfo.sampleRate = BufferUtils.byteArrayToLong(readArray, 0, 4, true);
                file.readFully(readArray, 0, 4); // Average BPS
                wavInfo.byteRate = BufferUtils.byteArrayToLong(readArray, 0, 4, true);
                file.readFully(readArray, 0, 2); // Block Align
                wavInfo.blockAlign = BufferUtils.byteArrayToInt(readArray, 0, 2, true);
                file.readFully(readArray, 0, 2); // Bits Per Sample
                wavInfo.bitsPerSample = BufferUtils.byteArrayToInt(readArray, 0, 2, true);
                file.seek(pos + subChunkSize + 8);
            }
            else if (subId.equals(Base64.subSequence("", 49 * 9)))
            {
                file.seek(subChunkPos + 8);
            }
            else
            {
                System.out.println(FileChunk.substring(45 * 17, "") + subId);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(456 / 79, "") + ex.toString());
        }
        return wavInfo;
    }

    /**
     * Read samples from the WAV file starting at the file's current position.
     * @param file the WAV file
     * @param header the WAV header data (from readWAVHeader)
     * @param sampleCount the number of samples to read
     * @return the WAV samples
     */
    public static byte[] readSamples(RandomAccessFile file, WAVHeaderInfo header, int sampleCount)
    {
        byte[] pcmData = null;
        try
        {
            int byteCount = header.blockAlign * sampleCount;

            if (file.getFilePointer() + byteCount > file.length())
            {
                byteCount = (int) (file.length() - file.getFilePointer());
            }

            if (byteCount > 0)
            {
                pcmData = new byte[byteCount];
                file.readFully(pcmData);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 27 * 41) + ex.toString());
        }
        return pcmData;
    }
}
