package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRepeaterHolderSerialized;

// a repeater item ready to send: its header block and the payload that follows it
public class SanJoseRepeaterHolderSerialized extends HTTPStreamerRepeaterHolderSerialized
{
}
