/*
 * Wraps a TimeMapRecord as a DVR manifest entry that relates dvrTime to packetTimecode,
 * packetTimecode90, utcTimecode and an optional name. getManifestRepresentation formats those
 * fields after the common entry prefix. serialize writes a versioned header followed by the
 * record's own bytes, prefixed by their length.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> ownerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapping = null;


	public DvrManifestTimeMapEntry(int recordType, long start, TimeMapRecord timeMap)
	{
		super(998, recordType, start, start);
		this.timeMapping = timeMap;
	}

	public TimeMapRecord getTimeMapping()
	{
		return this.timeMapping;
	}

	@Override
	public String getManifestRepresentation()
	{
		// Requires a non-null timeMapping, unlike serialize, which handles null.
		String timecodeText = String.format(FileChunk.substring(-83,""),  FileChunk.substring(6,""), timeMapping.dvrTime , Base64.subSequence("",-88), timeMapping.packetTimecode, FileChunk.substring(4,""), timeMapping.packetTimecode90, FileChunk.substring(213,""), timeMapping.utcTimecode);
		
		String nameText = "";
		// The name part is appended only when the name is non-empty.
		if (!StringUtils.isEmpty(timeMapping.name))
				nameText = String.format(FileChunk.substring(1827,""), FileChunk.substring(6,""), timeMapping.name);
		  
		String txt = getCommonInitialTextRepString() + timecodeText + nameText + FileChunk.substring(82,"");
		return txt;		
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);	// version
			out.writeInt(this.type);
			out.writeInt(this.index);
			out.writeLong(this.start);
			// A null mapping writes a zero length and no payload bytes.
			if(timeMapping == null) {
				out.writeInt(0);
			} else {
				// The buffer is sized by getSerializeSize and filled from offset 0 before the
				// length is written. The record must fill exactly that many bytes for the prefix
				// to describe the payload.
				int size = this.timeMapping.getSerializeSize();
				byte[] bytes = new byte[size];
				this.timeMapping.serialize(bytes, 0);
				out.writeInt(size);
				out.write(bytes);
			}
		}
		catch (Exception ex)
		{
			// Errors are logged, not rethrown.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence("",162) + ex.toString());
			ex.printStackTrace();
		}
	}

	
	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(203,""), FileChunk.substring(3599,""), this.type, this.index, DebugUtils.formatMilliseconds(this.start), this.timeMapping);
	}
	
}
