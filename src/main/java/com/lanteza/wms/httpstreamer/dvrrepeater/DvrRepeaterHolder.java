/*
 * Packs DVR repeater messages into a framed byte form and parses them back. serialize writes a
 * body of type, timecode, sequence and versioned stream name, plus a payload that depends on the
 * type. It passes that body through encryptPayload when a key is given and prefixes a four-byte
 * header of payload length, mode and key flag. deserialize reads the header, reverses the
 * transform with decryptPayload and rebuilds the fields in the same order. sniffForEncryption
 * inspects the header's key flag without parsing, and addEntriesToRepeaterHolders splits large
 * entry lists into several add-entries holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes go on the wire as one byte via writeByte and come back via readByte, which is
	 * signed, so each code must stay within -128..127; REPEATER_MSG at 100 round-trips unchanged,
	 * while a code of 200 would read back as -56.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;			
	public static final int REPEATER_RESET = 3;			
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";

	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Each typed constructor fills just one payload field: manifest for initial-manifest holders,
	 * manifestEntries for add-entries and entryRanges for remove-entries; serialize reads only the
	 * field its type selects.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	
	public DvrRepeaterHolder()
	{
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads the key-flag byte at off+3, the fourth header byte that serialize writes, and reports
	 * whether its low bit is set; fewer than four bytes, or an offset past the array end, yield
	 * false rather than an exception.
	 */
	public static boolean sniffForEncryption(byte[] bytes, int off, int len)
	{
		boolean isEncrypted = false;
		try
		{
			if (len >= 4)
			{
				isEncrypted = (bytes[off+3] & (byte) 0x01) == 1;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(24 + 51, "") + ex.toString());
			ex.printStackTrace();
			isEncrypted = false;
		}
		
		return isEncrypted;
	}
	
	/**
	 * Returns an empty holder (type 0) when len is below 4 or the declared payload length is too
	 * large; encKey must be the one given to serialize, since a null or empty key skips the
	 * payload transform.
	 */
	public static DvrRepeaterHolder deserialize(byte[] bytes, int off, int len, String encKey)
	{
		DvrRepeaterHolder obj = new DvrRepeaterHolder();
		try
		{
			if (len >= 4)
			{
				int n = 0;;
				int l = (int)BufferUtils.byteArrayToInt(bytes, off+n, 2);
				n += 2;
				
				// Example: len 10 leaves 8 bytes after the two-byte length field, so a declared
				// length of 9 is rejected here.
				if (l > len-n)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("",205/40) + l +"" + len);
					return obj;
				}
				
				byte encMode = (byte) BufferUtils.byteArrayToInt(bytes, off+n, 1);
				n++;

				int encVer = bytes[off+n];
				n++;
				
				boolean isEncrypted = (encVer & (byte) 0x01) == 1;
				
				byte encBuf[] = new byte[l];
				System.arraycopy(bytes, off+n, encBuf, 0, l);
				n += l;
				
				byte decBuf[] = decryptPayload(encBuf, encKey);

				ByteArrayInputStream bais = new ByteArrayInputStream(decBuf);
				DataInputStream msgs = new DataInputStream(bais);
				
				// Fields must be read in exactly the order serialize writes them: type byte,
				// timecode, sequence, then the UTF stream name, and only then the type's payload.
				obj.repeaterType = msgs.readByte();
				obj.timecode = msgs.readLong();
				obj.sequence = msgs.readLong();
				obj.versionedStreamName = msgs.readUTF();
				
				switch(obj.repeaterType)
				{
					case REPEATER_MSG:
						obj.repeaterMessage = msgs.readUTF();
						break;
						
					case REPEATER_INITIAL_MANIFEST:
						l = msgs.readInt();
						if (l > 0)
						{
							bytes = readBlock(msgs, l);
							obj.manifest = new DvrInternalManifest();
							obj.manifest.deserialize(bytes);
						}
						break;
						
					case REPEATER_ADD_MANIFEST_ENTRIES:
						l = msgs.readInt();
						if (l > 0)
						{
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for(int i=0;i<l;i++)
							{
								int  m = msgs.readInt();
								// A block length of zero or less skips that entry, so the list can
								// end up shorter than the count read above.
								if (m > 0)
								{
									bytes = readBlock(msgs, m);
									entries.add(DvrManifestEntryFactory.deserialize(bytes));
								}
							}
							obj.manifestEntries = entries;
						}
						break;
						
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						l = msgs.readInt();
						if (l > 0)
						{
							bytes = readBlock(msgs, l);
							obj.entryRanges = new DvrManifestEntryRangeGroup();
							obj.entryRanges.deserialize(bytes);
						}
						break;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 57*3) + ex.toString());
			// Any exception, including the EOFException from readBlock, makes the result null,
			// unlike the early returns above, which give an empty holder.
			obj = null;
		}
		return obj;
	}

	public static DvrRepeaterHolder deserialize(byte[] bytes, int off, int len)
	{
		return deserialize(bytes, off, len, null);
	}

	/**
	 * ByteArrayInputStream.available reports the bytes left, so a size larger than what remains
	 * fails at once with EOFException instead of a short read.
	 */
	private static byte[] readBlock(DataInputStream msgs, int size) throws IOException
	{
		if (size > msgs.available())
			throw new EOFException();
		byte[] block = new byte[size];
		msgs.read(block);
		return block;
	}

	/**
	 * Sequence and timecode stay 0 and the stream name stays empty; serialize still writes all
	 * three.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}
	
	/**
	 * Appends one add-entries holder per block of up to 100 entries, all sharing the same sequence
	 * and stream name; 250 entries give blocks [0,100), [100,200) and [200,250), and a null or
	 * empty list adds nothing. Each block is a subList view of entries, so the caller's list must
	 * not change structurally before the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entries)
	{
		if (entries != null && !entries.isEmpty())
		{
			final int MAX_ENTRIES_PER_MSG = 100;
			int l = entries.size();
			for(int i=0;i<l;i+=MAX_ENTRIES_PER_MSG)
			{
				int e = Math.min(i+MAX_ENTRIES_PER_MSG, l);
				repeaterHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entries.subList(i, e)));
			}
		}
	}
	
	/**
	 * Does not throw: on failure the error is logged, and the holder comes back with only timecode
	 * and type set and no header assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String encKey)
	{
		DvrRepeaterHolderSerialized holder = new DvrRepeaterHolderSerialized(); 
		holder.timecode = this.timecode;
		// Type starts as repeaterType and is replaced by 9 for start, end, message, manifest and
		// entry types, so only reset and unknown types keep their own code; a reset holder keeps
		// 3.
		holder.type = repeaterType;									
		try					
		{					
			byte encMode = 1;		
			byte encKeyFlag = (byte)(StringUtils.isEmpty(encKey)?0:1);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream msgs = new DataOutputStream(baos);
			
			msgs.writeByte(repeaterType);
			msgs.writeLong(this.timecode);
			msgs.writeLong(this.sequence);
			msgs.writeUTF(this.versionedStreamName);
			
			switch(repeaterType)
			{
				case REPEATER_MSG:
					holder.type = 9;
					msgs.writeUTF(this.repeaterMessage);
					break;
				case REPEATER_INITIAL_MANIFEST:
					holder.type = 9;
					if (this.manifest == null)
					{
						msgs.writeInt(0);
					}
					else
					{
						byte manifestBytes[] = this.manifest.serialize(true);
						msgs.writeInt(manifestBytes.length);
						msgs.write(manifestBytes);										
					}
					break;
					
				case REPEATER_RESET:
					break;
					
				case REPEATER_ADD_MANIFEST_ENTRIES:
					{
						holder.type = 9;
						if (this.manifestEntries == null || this.manifestEntries.isEmpty())
						{
							msgs.writeInt(0);
						}
						else
						{
							msgs.writeInt(this.manifestEntries.size());
							for(DvrManifestEntry e : this.manifestEntries)
							{
								byte entryBytes[] = e.serialize();
								msgs.writeInt(entryBytes.length);
								msgs.write(entryBytes);										
							}
						}
					}
					break;
				
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					{
						holder.type = 9;
						if (this.entryRanges == null)
						{
							msgs.writeInt(0);
						}
						else
						{
							byte[] entryBytes = this.entryRanges.serialize();
							msgs.writeInt(entryBytes.length);
							msgs.write(entryBytes);										
						}
					}
					break;
				
				case REPEATER_START:
					holder.type = 9;
					break;
					
				case REPEATER_END:
					holder.type = 9;
					break;
			}		
					
			// Only the body is transformed; the four header bytes written below stay readable,
			// which is what lets sniffForEncryption check the key flag.
			byte encBuf[] = encryptPayload(baos, encKey);
							
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream msgs2 = new DataOutputStream(baos2);
			
			// 2 byte length | 1 byte mode | 1 byte key flag | payload
			msgs2.writeShort(encBuf.length);
			msgs2.writeByte(encMode);
			msgs2.writeByte(encKeyFlag);
			msgs2.write(encBuf);
			
			byte out[] = baos2.toByteArray();
			
			int outLen = out.length;
			holder.header = out;
            holder.hoffset = 0;
            holder.hlen = outLen;
		}					
		catch(Exception ex)					
		{					
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", -46-4) + ex.toString());		
			ex.printStackTrace(); 				
		}		
		return holder;
	}
	
	/**
	 * With a non-empty key, the body bytes and the key go through CupertinoEncInfo; with a null or
	 * empty key, the raw body bytes are returned.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String encKey)
	{
		byte[] in = null;
		if (!StringUtils.isEmpty(encKey))
			in = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), encKey);
		else
			in = baos.toByteArray();
		
		return in;
	}
	
	/**
	 * Mirrors encryptPayload; with a null or empty key it returns the same array it was given, not
	 * a copy.
	 */
	private static byte[] decryptPayload(byte[] in, String encKey)
	{
		byte[] out = null;
		if (!StringUtils.isEmpty(encKey))
			out = CupertinoEncInfo.encryptionKeyToRepeaterKey(in, encKey);
		else
			out = in;
		
		return out;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}
	public void setRepeaterType(int msgType)
	{
		this.repeaterType = msgType;
	}
	
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeStr = FileChunk.substring(3*15, "");
		switch(repeaterType)
		{
			case REPEATER_START: 						repeaterTypeStr = Base64.subSequence("", 9*15); break;
			case REPEATER_RESET: 						repeaterTypeStr = Base64.subSequence("", 1156/177); break;
			case REPEATER_MSG: 							repeaterTypeStr = FileChunk.substring(875/189, ""); break;				
			case REPEATER_END: 							repeaterTypeStr = FileChunk.substring(29*43, ""); break;
			case REPEATER_INITIAL_MANIFEST: 			repeaterTypeStr = FileChunk.substring(63+23, ""); break;
			case REPEATER_ADD_MANIFEST_ENTRIES: 		repeaterTypeStr = FileChunk.substring(589/185, ""); break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES: 		repeaterTypeStr = FileChunk.substring(7*59, ""); break;
		}
		return repeaterTypeStr;
	}
	
	/**
	 * Reports the entry count as 0 when manifestEntries is null, so holders of other types still
	 * format.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(7*11, ""),
				sequence,
				timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries==null?0:manifestEntries.size());
	}	
}
