package com.lanteza.wms.transcoder.model;

/**
 * A log statement queued by the native transcoder layer: its level (1 debug to 5 fatal), its text and the context
 * (type and index, -1 for none) it belongs to.
 */
public class TranscoderLogStatement
{
	public int level = 2;
	public String statement = "";
	public int contextType = -1;
	public int contextIndex = -1;

	/**
	 * Defaults to level 2 and empty text, with no context (type and index both -1).
	 */
	public TranscoderLogStatement()
	{
	}

	public TranscoderLogStatement(int level, String statement, int contextType, int contextIndex)
	{
		this.level = level;
		this.statement = statement;
		this.contextType = contextType;
		this.contextIndex = contextIndex;
	}
}
