/*
 * Represents one chunk-like entry in a DVR manifest: a time span, an optional artifact reference
 * and optional encryption info. DvrManifestEntryFactory rebuilds this class for types 8, 9 and 18.
 * serialize writes a binary record that the factory reads back field by field in the same order,
 * so the two must change together. getManifestRepresentation joins the base-class prefix, the stop
 * timecode, and the artifact and encryption pieces. Each of those pieces is empty when its field
 * is null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{	
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact = null;
	/**
	 * May be null, or replaced later through setEncryptions. The text form leaves out null or
	 * empty holders, while serialize writes length 0 only for null.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int index, long start, long stop, DvrChunkArtifact artifact)
	{
		this(type, index, start, stop, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long start, long stop, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, start, stop);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream data)
	{
		try
		{
			// This is the leading version byte; the factory skips it without checking its value.
			data.writeByte(1);
			data.writeInt(type);
			data.writeInt(index);
			data.writeLong(start);
			data.writeLong(stop);
			
			if (artifact != null)
			{
				// DataOutputStream.writeBytes writes one byte per char, so this char count equals
				// the number of bytes that follow. An empty container or artifact name reads back
				// as absent, and the factory then builds no artifact at all.
				data.writeInt(artifact.container.length());
				data.writeBytes(artifact.container);
				data.writeInt(artifact.artifact.length());
				data.writeBytes(artifact.artifact);
				data.writeInt(artifact.size);
			}
			else
			{
				// Three zero ints stand in for container length, name length and size, keeping the
				// record layout fixed. The factory reads the zero lengths as no artifact.
				data.writeInt(0);
				data.writeInt(0);
				data.writeInt(0);
			}
			
			if (encryptions != null)
			{
				// The length prefix lets the factory slice exactly these bytes before passing them
				// to DvrEncryptionInfoHolder.deserialize.
				byte[] holderData = encryptions.serialize();
				data.writeInt(holderData.length);
				data.write(holderData);
			}
			else
				data.writeInt(0);
		}
		catch (Exception e)
		{
			// Write failures are logged and swallowed, so the stream may hold a partial record and
			// callers see no exception.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", -48 - -57) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{		
		String timecodeString = String.format(FileChunk.substring(1506 / 253, ""), Base64.subSequence("", -21 - -35), Long.valueOf(stop));
		String artifactsString = getArtifactsTextRepresentation();
		String encryptionsString = getEncryptionsTextRepresentation();
		
		return getCommonInitialTextRepString() + timecodeString + artifactsString + encryptionsString + FileChunk.substring(-12 - -41, "");
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsString = "";
		// The holder's binary form is Base64-encoded into the text line.
		if (encryptions != null && !encryptions.isEmpty())
			encryptionsString = String.format(Base64.subSequence("", 51 * 51), FileChunk.substring(204 / 40, ""), Base64.encodeBytes(encryptions.serialize()));
		return encryptionsString;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactsString = "";
		if (artifact != null)
			artifactsString = String.format(Base64.subSequence("", 5 * 5), Base64.subSequence("", 271 / 54), artifact.size, FileChunk.substring(52 - 39, ""), artifact.artifact);
		return artifactsString;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(1041 / 226, ""), FileChunk.substring(485 / 113, ""), type, index, DebugUtils.formatMilliseconds(start), DebugUtils.formatMilliseconds(stop), DebugUtils.formatMilliseconds(stop-start));
	}

}
