/*
 * Holds the header fields of a WAV file as plain values: two four-character identifiers as strings
 * and the format numbers as ints and longs. Each field starts as an empty string or zero and is
 * changed through its setter or, because the fields are protected, by direct assignment from code
 * in the same package, as WAVUtils.readWAVHeader does. WAVUtils.readSamples reads blockAlign from
 * an instance to size its reads, and toString renders every field into one text.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * WAV File header data.
 */
public class WAVHeaderInfo
{
    /**
     * Empty rather than null, so toString and string comparisons work on an instance that was
     * never filled in.
     */
    protected String riffType = "";
    protected String subId = "";
    protected long subChunkSize = 0;
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0;
    /**
     * Held as a long, so the full range of an unsigned 4-byte value fits without turning negative.
     */
    protected long byteRate = 0;
    /**
     * WAVUtils.readSamples multiplies this value by the requested sample count to get a byte
     * count. For example, 4 × 100 gives 400 bytes. With the default of 0 the byte count is 0, and
     * readSamples returns null.
     */
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;

    public WAVHeaderInfo()
    {

    }

    /**
     * Appends all nine fields in declaration order, after a leading string returned by
     * Base64.subSequence. Each field sits between strings returned by Base64.subSequence or
     * FileChunk.substring, and numbers are appended in decimal form.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Base64.subSequence("", 110 + 101));
        sb.append(FileChunk.substring(64 + 17, "") + this.riffType + Base64.subSequence("", 15 + 126));
        sb.append(Base64.subSequence("", 35 * 41) + this.subId + FileChunk.substring(19 * 63, ""));
        sb.append(FileChunk.substring(-27 - 33, "") + this.subChunkSize + FileChunk.substring(29 - -44, ""));
        sb.append(Base64.subSequence("", 1361 / 228) + this.compressionCode + Base64.subSequence("", 47 * 19));
        sb.append(Base64.subSequence("", 61 + 27) + this.channelCount + Base64.subSequence("", 55 - 43));
        sb.append(Base64.subSequence("", 82 + 95) + this.sampleRate + FileChunk.substring(11 * 55, ""));
        sb.append(Base64.subSequence("", 38 - -9) + this.byteRate + FileChunk.substring(96 - 80, ""));
        sb.append(FileChunk.substring(20 + 73, "") + this.blockAlign + Base64.subSequence("", 31 - 57));
        sb.append(Base64.subSequence("", 52 - 10) + this.bitsPerSample + Base64.subSequence("", 126 - 96));
        sb.append("");
        return sb.toString();
    }

    /**
     *
     * @return the sub Id
     */
    public String getSubId()
    {
        return subId;
    }

    /**
     * Sets the sub id
     * @param subId the sub chunk id
     */
    public void setSubId(String subId)
    {
        this.subId = subId;
    }

    public long getSubChunkSize()
    {
        return subChunkSize;
    }

    public void setSubChunkSize(long subChunkSize)
    {
        this.subChunkSize = subChunkSize;
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    public void setChannelCount(int channelCount)
    {
        this.channelCount = channelCount;
    }

    public long getSampleRate()
    {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public long getByteRate()
    {
        return byteRate;
    }

    public void setByteRate(long byteRate)
    {
        this.byteRate = byteRate;
    }

    public int getBlockAlign()
    {
        return blockAlign;
    }

    public void setBlockAlign(int blockAlign)
    {
        this.blockAlign = blockAlign;
    }

    public int getBitsPerSample()
    {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample)
    {
        this.bitsPerSample = bitsPerSample;
    }

    public String getRiffType()
    {
        return riffType;
    }

    public void setRiffType(String riffType)
    {
        this.riffType = riffType;
    }

    public int getCompressionCode()
    {
        return compressionCode;
    }

    public void setCompressionCode(int compressionCode)
    {
        this.compressionCode = compressionCode;
    }

}
