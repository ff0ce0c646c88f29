package com.lanteza.wms.transcoder.model;

/**
 * The audio part of a transcoder source.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
