package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRepeaterHolderSerialized;

/**
 * A DVR repeater message made ready to send.
 */
public class DvrRepeaterHolderSerialized extends HTTPStreamerRepeaterHolderSerialized
{
}
