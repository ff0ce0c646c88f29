package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRepeaterHolderSerialized;

// a repeater item ready to send: its header block and the payload that follows it
public class SmoothStreamingRepeaterHolderSerialized extends HTTPStreamerRepeaterHolderSerialized
{
}
