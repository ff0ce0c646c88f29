/*
 * Flat value object for one parsed container manifest entry: each attribute that any entry kind
 * may carry has a public field, and a field whose attribute is absent keeps the parser's default
 * of zero or null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder {

	public int index;
	public long start;

	// Chunk and codec entries
	public int type;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;

	// OnMetadata entry
	public String metadata;

	// TimeMap entry
	public long dvrTime;
	public long packetTime;
	public long packetTime90;
	public long utcTime;
	public String name;

	// Encryption holder
	public String encBase64;

	/**
	 * Assigns each argument to the field of the same name; several arguments share a type, such as
	 * start and stop, so a swap in a caller's argument order still compiles.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, long packetTime90,
			long utcTime, String name, String encBase64) {
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.packetTime90 = packetTime90;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}

	@Override
	public String toString() {
		// Formats every field into one line; the reader appends this text to its warning when an
		// entry has an unknown type code.
		return String.format(Base64.subSequence("", 308 / 63), this.index, this.type, this.start, this.stop, this.size, this.path, this.dvrTime, this.packetTime, this.packetTime90,
				this.utcTime, this.name, this.audioCodec, this.videoCodec, this.metadata, this.encBase64);
	}
}
