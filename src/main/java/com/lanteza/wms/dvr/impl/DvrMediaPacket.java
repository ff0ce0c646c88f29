/*
 * Pairs a converted media packet with a separately set 90 kHz timecode, which stays 0 until
 * setTimecode90 is called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

public class DvrMediaPacket
{
    SmoothStreamingMediaPacket smoothPacket;    
   
    // 90kHz timecode.
    private long timecode90 = 0;
    
    /**
     * DvrPacketConverter sets the timecode right after construction, copying the packet holder's
     * 90 kHz timecode.
     */
    public DvrMediaPacket(SmoothStreamingMediaPacket smoothPacket)
    {
        this.smoothPacket = smoothPacket;
    }
    
    public long getTimecode90()
    {
        return timecode90;
    }
    
    public void setTimecode90(long timecode90)
    {
        this.timecode90 = timecode90;
    }
 
    public SmoothStreamingMediaPacket getSmoothMediaPacket()
    {
        return smoothPacket;
    }
}
