/*
 * Represents one metadata record in a DVR manifest: a record type, a start time, an optional chunk
 * artifact and a raw byte payload. serialize writes it as a versioned binary record.
 * getManifestRepresentation builds the text form by joining the base class's common entry prefix,
 * a duration, the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> ownerClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact; 
	protected byte[] data; 
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact; 
	}
	
	public DvrManifestOnMetadataEntry(int recordType, long start, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, recordType, start, start);
		this.artifact = artifact; 
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data; 
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Binary layout is a version byte, type, index and start, then the artifact block,
			// then a length-prefixed payload. writeBytes emits one byte per char, so each name's
			// length prefix matches the bytes written.
			out.writeByte(1);	// version
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(start);
			if( artifact != null )
			{
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			}
			else
			{
				// These three zero ints are exactly what an artifact with empty container and
				// artifact names and size 0 would write, so a reader parses both cases alike.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			// A null payload and an empty payload both end as a single zero length.
			if( data != null && data.length > 0 )
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
				out.writeInt(0);
		}
		catch (Exception ex)
		{
			// Write errors are logged and printed, not rethrown, so callers get no failure signal.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence("",473)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	
	@Override
	public String getManifestRepresentation()
	{
		String duration = String.format(Base64.subSequence("",203), Base64.subSequence("",6), stop);
		
		String artifacts = getArtifactsTextRepresentation();
		
		String encodedData = "";
		encodedData = String.format(FileChunk.substring(183,""), Base64.subSequence("",145), encodeBytes(data));
		
		String txt = getCommonInitialTextRepString() + duration + artifacts + encodedData + FileChunk.substring(275,"");
		return txt;		
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifacts = "";
		if (artifact != null)
		{
			artifacts = String.format(FileChunk.substring(19,""), Base64.subSequence("",190), artifact.size,  Base64.subSequence("",6), artifact.artifact);
		}
		return artifacts;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("",155), FileChunk.substring(52,""), type, index, DebugUtils.formatMilliseconds(start), artifact, data == null ? 0 : data.length);
	}
	
}
