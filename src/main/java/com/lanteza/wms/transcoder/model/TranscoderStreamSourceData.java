package com.lanteza.wms.transcoder.model;

/**
 * The data part of a transcoder source.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
