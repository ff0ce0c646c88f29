/*
 * Parses a nested, size-prefixed atom layout from a random-access reader into QTAtom model
 * objects. parseQTMediaContainer is the entry point: it walks the top-level atoms, hands moov
 * children to parseAtommoov and moof children to parseAtommoof, and records where mdat data
 * starts. Parsing then descends through moov → trak → mdia → minf → stbl → sample descriptions and
 * sinf, while moof → traf fills per-track fragment tables held by the QTMediaContainer and the
 * moof. Most parsers read a header with readAtomHeader, read the fields they need, then seek back
 * to the data start and skip the data size, so fields left unread do not shift where the next
 * header is read. Fragment parsing finds tracks through the moov stored in the container, so those
 * lookups only succeed when the moov came earlier in the file.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static members, so the parsers share state only through the reader, the parse context
 * and the model objects passed between them.
 */
public class QTUtils
{

	/**
	 * Compared with the 16 bytes that follow the nested header read in parseAtomsinf; a match
	 * there reads algorithm ID, IV size and key ID into the track's PlayReadyTrackInfo.
	 */
	public static final byte UUID_TRACKBOX[] = new byte[] {};
	
	/**
	 * Compared with the 16-byte identifier that starts one child type in parseAtomtraf; a match
	 * turns that child into a PlayReadySampleIndex registered on the moov's trak.
	 */
	public static final byte UUID_FRAGBOX[] = new byte[] {};

	/**
	 * Compared with the 16-byte identifier that starts one child type of the moov; a match makes
	 * parseAtommoov read a system ID and optional payload into a PlayReadyMediaInfo.
	 */
	public static final byte UUID_PROTECTIONBOX[] = new byte[] {};


	/**
	 * Length of the key ID read from a fragment's sample-index child when its flags say the key
	 * parameters are stored locally.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	public static final boolean debug = false;
	
	/**
	 * Moves the reader by skipCount bytes relative to its current position; a negative count moves
	 * it back. A failing seek is printed to standard output and swallowed, so callers get no
	 * exception and carry on from wherever the reader was left.
	 */
	public static void skipBytesLong(IRandomAccessReader ra, long skipCount)
	{
		try
		{
			ra.seek(ra.getFilePointer() + skipCount);
		}
		catch(Exception ex)
		{
			System.out.println(FileChunk.substring(1 - -5, "")+ex.toString());
		}
	}

	/**
	 * Same relative seek for a RandomAccessFile; a seek error, such as a negative target position,
	 * is printed and not rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile ra, long skipCount)
	{
		try
		{
			ra.seek(ra.getFilePointer() + skipCount);
		}
		catch(Exception ex)
		{
			System.out.println(Base64.subSequence("", 49 * 61)+ex.toString());
		}
	}
	
	/**
	 * Read atom type and size information
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ra) throws Exception
	{
		QTAtom ret = null;
		try
		{
			// Position of the first header byte, taken before any read, so the QTAtom records
			// where the atom starts in the file.
			long atomOffset = ra.getFilePointer();
			long atomSize = 0;

			int atomSizeBytesLen = 4;
			int atomTypeBytesLen = 4;

			long atomHeaderSize = 0;

			byte atomSizeBytes[] = new byte[atomSizeBytesLen];
			byte atomTypeBytes[] = new byte[atomTypeBytesLen];

			// The first four bytes give the atom size, which callers add to their running offsets,
			// so it spans header and data; with the four type bytes the basic header is 8 bytes.
			ra.read(atomSizeBytes, 0, atomSizeBytesLen);
			atomSize = BufferUtils.byteArrayToLong(atomSizeBytes, 0, atomSizeBytesLen);
			atomHeaderSize += atomSizeBytesLen;
			ra.read(atomTypeBytes, 0, atomTypeBytesLen);
			atomHeaderSize += atomTypeBytesLen;
			
			String atomType = new String(atomTypeBytes, Base64.subSequence("", 35 * 15));
			
			// A size of 1 means the real size follows as an 8-byte value and the header grows to
			// 16 bytes; for example, a size field of 1 followed by 5,000,000,000 gives an atom of
			// that size with header size 16. Every other value, 0 included, is kept as read.
			if (atomSize == 1)
			{
				int atomSize64BytesLen = 8;
				byte atomSize64Bytes[] = new byte[atomSize64BytesLen];
				ra.read(atomSize64Bytes, 0, atomSize64BytesLen);
				atomSize = BufferUtils.byteArrayToLong(atomSize64Bytes, 0, atomSize64BytesLen);
				atomHeaderSize += atomSize64BytesLen;
			}
		    
			ret = new QTAtom(atomType,atomOffset,atomSize,atomHeaderSize);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Read atom type and size information
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ra) throws Exception
	{
		QTAtom ret = null;
		try
		{
			long atomOffset = ra.getFilePointer();
			long atomSize = 0;

			int atomSizeBytesLen = 4;
			int atomTypeBytesLen = 4;

			long atomHeaderSize = 0;

			byte atomSizeBytes[] = new byte[atomSizeBytesLen];
			byte atomTypeBytes[] = new byte[atomTypeBytesLen];

			// readFully waits for all requested bytes or throws EOFException at end of file, so a
			// truncated header surfaces as an exception from this overload.
			ra.readFully(atomSizeBytes, 0, atomSizeBytesLen);
			atomSize = BufferUtils.byteArrayToLong(atomSizeBytes, 0, atomSizeBytesLen);
			atomHeaderSize += atomSizeBytesLen;
			ra.readFully(atomTypeBytes, 0, atomTypeBytesLen);
			atomHeaderSize += atomTypeBytesLen;

			String atomType = new String(atomTypeBytes, FileChunk.substring(72 - 55, ""));

			// Same extended-size rule as the other overload: size 1 pulls in an 8-byte size and a
			// 16-byte header.
			if (atomSize == 1)
			{
				int atomSize64BytesLen = 8;
				byte atomSize64Bytes[] = new byte[atomSize64BytesLen];
				ra.readFully(atomSize64Bytes, 0, atomSize64BytesLen);
				atomSize = BufferUtils.byteArrayToLong(atomSize64Bytes, 0, atomSize64BytesLen);
				atomHeaderSize += atomSize64BytesLen;
			}

			ret = new QTAtom(atomType,atomOffset,atomSize,atomHeaderSize);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Parses maxBytes of top-level atoms from the reader's current position into a
	 * QTMediaContainer. It throws if no moov was found and calls flush on the container before
	 * returning.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ra, long maxBytes, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer ret = null;
		try
		{
			long	startOffset = ra.getFilePointer();

			ret = new QTMediaContainer(FileChunk.substring(33 + 125, ""),startOffset,maxBytes,0);
			
			long 	offset = 0;

			QTAtommoov moovAtom = null;
			QTAtommoof moofAtom = null;

			boolean hasMoov = false;
			boolean hasMoof = false;

			long mdatOffset = -1;
			boolean hasMdat = false;
			
			QTAtom childAtom = null;
			
			// offset counts bytes consumed since startOffset by adding each child's full size, so
			// the loop ends once the next header would start at or past maxBytes.
			while(offset < maxBytes)
			{
				// Fewer than 8 remaining bytes cannot hold even a basic header, so trailing bytes
				// are ignored rather than read as a partial atom.
				if (maxBytes - offset < 8)
					break;

				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;
				
				if (childAtom.isType(Base64.subSequence("", -36 - 21)))
				{
					moovAtom = QTUtils.parseAtommoov(ra,childAtom,parseContext);
					ret.setMoovAtom(moovAtom);
					hasMoov = true;
				}
				else if (childAtom.isType(Base64.subSequence("", 17 * 21)))
				{
					// On the first moof, hasMdat records whether an mdat came before any moof, and
					// that fixes the pairing mode. With an mdat first, each moof takes the latest
					// mdat seen: moov, mdat X, moof A, moof B gives A and B both X. Otherwise the
					// mdat branch gives each mdat to the moof before it: moov, moof A, mdat X,
					// moof B, mdat Y gives A→X and B→Y.
					moofAtom = QTUtils.parseAtommoof(ra, childAtom,parseContext,ret);
					if (!hasMoof)
						hasMdat = mdatOffset >= 0;
					hasMoof = true;
					
					if (hasMdat && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset,ret);
						
					ret.setFragmented(true);
					
				}
				else if (childAtom.isType(Base64.subSequence("", 43 - 25)))
				{
					// Taken after the header, so the stored offset is the first byte of the mdat's
					// data, not of its header.
					mdatOffset = ra.getFilePointer();
					
					if (!hasMdat && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset,ret);
					
					// mdat contents are not read here; only their position is kept.
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				
				
				long atomSize = childAtom.getSize();
				// A size of 0 or less would leave offset unchanged or move it backwards and loop
				// forever, so the whole parse aborts instead.
				if (atomSize <= 0)
					throw new Exception(Base64.subSequence("", 22 + 108)+atomSize);
				
				offset += atomSize;
			}
			
			// A file with no moov atom yields no container, even if fragments were parsed.
			if (!hasMoov)
			    throw new Exception(Base64.subSequence("", 81 + 110));

			ret.flush();
			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return ret;
	}


	/**
	 * Parses a moof's children up to the moof's data size: traf children go to parseAtomtraf,
	 * which fills this moof's and the container's per-track fragment data, and the rest are
	 * skipped unread.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext, QTMediaContainer media) throws Exception
	{
		QTAtommoof ret = null;
		try
		{
			ret = new QTAtommoof(atom);

			// Recorded after the header, so it is the data start; parseAtomtraf subtracts 8 to get
			// back to the header start when a run gives only a relative data offset.
			ret.setMoofFileOffset(ra.getFilePointer());
			
			long offset = 0;
			long maxBytes = atom.getDataSize();

			QTAtom childAtom = null;


			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				if (childAtom.isType(FileChunk.substring(69 + 14, "")))
					QTUtils.parseAtomtraf(ra, childAtom,parseContext,ret,media);
				else if (childAtom.isType(FileChunk.substring(570 / 179, "")))
				{
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());


				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.subSequence("", 5 - -9)+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Creates the QTAtommfhd model and skips its data unread, leaving the reader at the atom's end
	 * without storing any header fields.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd ret = null;
		try
		{
			ret = new QTAtommfhd(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];

			long maxBytes = atom.getDataSize();

			ra.seek(ra.getFilePointer());

			QTUtils.skipBytesLong(ra, maxBytes);

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Parses one traf. The header child selects the track and its defaults. Each run child appends
	 * samples, durations, sizes, composition offsets, sync samples and one chunk to the
	 * container's QTFragmentTrakData. A dependency child can add sync samples for the first video
	 * track, and an identified child can attach a PlayReadySampleIndex to the trak. The header
	 * child must come first, because mfhdData and trakData are only assigned there.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext, QTAtommoof moof, QTMediaContainer media) throws Exception
	{
		QTAtomtraf ret = null;
		try
		{
			ret = new QTAtomtraf(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];

			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak trak = null;
			QTAtomstbl stblAtom = null;

			long maxBytes = atom.getDataSize();
			long offset = 0;

			QTAtom childAtom = null;
			int flags = 0;

			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				// Start of the child's data. Each handled branch seeks back here and skips the
				// data size, so the next header is read at the child's end whatever fields were or
				// were not read.
				long atomStartOffset = ra.getFilePointer();

				if (childAtom.isType(FileChunk.substring(21 + 35, "")))
				{
					// The first four bytes are a version byte and 24 flag bits; reading from index
					// 1 with length 3 drops the version. For example, bytes 00 02 00 39 give flags
					// 0x020039, so bits 0x01, 0x08, 0x10 and 0x20 are set.
					ra.read(bytes, 0, bytesLen);
					flags = BufferUtils.byteArrayToInt(bytes, 1, bytesLen - 1);

					ra.read(bytes, 0, bytesLen);
					int tfhdTrackId = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
					
					// mfhdData is this moof's record for the track, and trakData is the
					// container's running record across all fragments. startSampleOffset takes the
					// track's current sample position, as advanced by incCurrentSample in earlier
					// runs, so sample numbers in this fragment continue from earlier ones.
					mfhdData = moof.getFragmentTrakData(tfhdTrackId);
					trakData = media.getFragmentTrakData(tfhdTrackId);
					mfhdData.startSampleOffset = trakData.getCurrentSample();
					
					
					// The moov's trak and its stbl are looked up only so the identified child
					// below can fall back to the track's PlayReadyTrackInfo and register its
					// index; without a moov both stay null.
					QTAtommoov moovAtom = media.getMoovAtom();
					if (moovAtom != null)
					{
						trak = moovAtom.getTrackById(tfhdTrackId);
						if (trak != null)
						{
							stblAtom = trak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}


					// Optional fields follow in flag-bit order and are present only when their bit
					// is set. Each read moves the reader, so skipping a set bit would shift every
					// later field. Fields whose bit is unset keep whatever mfhdData already holds.
					if ((flags & 0x01) == 0x01)						// baseDataOffset
					{
						byte bytesLenLong[] = new byte[8];
						ra.read(bytesLenLong, 0, 8);
						long baseDataOffset = BufferUtils.byteArrayToLong(bytesLenLong);
						
						mfhdData.base_data_offset = baseDataOffset;
					}

					if ((flags & 0x02) == 0x02)						// sampleDescriptionIndex
					{
						ra.read(bytes, 0, bytesLen);
						int sampleDescriptionIndex = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						mfhdData.sample_description_index = sampleDescriptionIndex;
					}

					if ((flags & 0x08) == 0x08)						// default_sample_duration
					{
						ra.read(bytes, 0, bytesLen);
						int sampleDuration = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						mfhdData.default_sample_duration = sampleDuration;
					}

					if ((flags & 0x10) == 0x10)						// default_sample_size
					{
						ra.read(bytes, 0, bytesLen);
						int sampleSize = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						mfhdData.default_sample_size = sampleSize;
					}
					
					if ((flags & 0x20) == 0x20)						// default_sample_flags
					{
						ra.read(bytes, 0, bytesLen);
						int default_sample_flags = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						mfhdData.default_sample_flags = default_sample_flags;
					}

					
					ra.seek(atomStartOffset);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.subSequence("", 52 - 31)))
				{
					// Same version-and-flags layout as the header child; the run's sample count
					// follows directly.
					ra.read(bytes, 0, bytesLen);
					flags = BufferUtils.byteArrayToInt(bytes, 1, bytesLen - 1);

					int dataOffset = 0;
					int first_sample_flags = 0;
					int first_sample_index = 0;

					ra.read(bytes, 0, bytesLen);
					int sample_count = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);

					// The track's sample position is advanced before the samples are processed.
					// Sync indices below are computed from startSampleOffset and trunSampleOffset
					// instead, so this order does not change them.
					trakData.incCurrentSample(sample_count);
					
					// Only a positive data offset later allows the moof start to be used as the
					// base.
					if ((flags & 0x01) == 0x01)						// data offset
					{
						ra.read(bytes, 0, bytesLen);
						dataOffset = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
					}

					if ((flags & 0x04) == 0x04)						// first_sample_flags
					{
						ra.read(bytes, 0, bytesLen);
						first_sample_flags = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
					}

					// Per-sample optional fields are read in the order duration (0x100), size
					// (0x200), flags (0x400) and composition offset (0x800). A missing field falls
					// back to the header child's default, or to 0 for the composition offset.
					for (int samplecnt = 0; samplecnt < sample_count; samplecnt++)
					{
						int sample_duration = mfhdData.default_sample_duration;
						if ((flags & 0x100) == 0x100)
						{
							ra.read(bytes, 0, bytesLen);
							sample_duration = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						}

						trakData.addTimeToSample(sample_duration);

						int sample_size = mfhdData.default_sample_size;
						if ((flags & 0x200) == 0x200)
						{
							ra.read(bytes, 0, bytesLen);
							sample_size = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						}
						
						trakData.addSampleSize(sample_size);

						// first_sample_flags replaces the default only for sample 0, and an
						// explicit per-sample flags field overrides both.
						int sample_flags = mfhdData.default_sample_flags;
						if (samplecnt == 0 && (flags & 0x04) == 0x04)
							sample_flags = first_sample_flags;
						if ((flags & 0x400) == 0x400)
						{
							ra.read(bytes, 0, bytesLen);
							sample_flags = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						}

						// A sample is marked sync when bits 24–25 of its flags equal 2. Its index
						// is the track position at fragment start plus the samples in earlier runs
						// of this traf plus its place in this run; for example, startSampleOffset
						// 100, trunSampleOffset 30 and samplecnt 5 give 135.
						if (((sample_flags >> 24) & 0x03) == 0x02)
						{
							int sampleIndex = mfhdData.startSampleOffset + mfhdData.trunSampleOffset + samplecnt;
							trakData.addSyncSample(sampleIndex);
						}
						
						int ctts = 0;
						if ((flags & 0x800) == 0x800)
						{
							ra.read(bytes, 0, bytesLen);
							ctts = BufferUtils.byteArrayToInt(bytes, 0, bytesLen);
						}
						
						trakData.addCTTS(ctts);
					}
					
					mfhdData.trunSampleOffset += sample_count;
					
					// Each run becomes one chunk of sample_count samples, using the description
					// index from the header child.
					trakData.addChunk(sample_count,mfhdData.sample_description_index);
					
					// The chunk offset uses base_data_offset when the header child set a positive
					// one. Otherwise, for a positive data offset, the base is the moof header
					// start (recorded data start minus 8): a moof header at 1000, recorded offset
					// 1008 and data offset 120 give 1120. When the sum is not positive, no offset
					// is added and doFileoffset is set instead.
					long baseFileOffset = mfhdData.base_data_offset;
					if (dataOffset > 0 && baseFileOffset <= 0)
						baseFileOffset = moof.getMoofFileOffset() - 8;
					
					if (baseFileOffset + dataOffset > 0)
						trakData.addChunkFileOffset(baseFileOffset + dataOffset);
					else
					{
						mfhdData.doFileoffset = true;
					}
					
					ra.seek(atomStartOffset);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(FileChunk.substring(43 - 1, "")))
				{
					ra.read(bytes, 0, bytesLen);
					// Reads past the 4 version and flag bytes. Sync marks from this child are
					// applied only when the moov's trak at index trakId-1 is its first video
					// track, or when that trak or the moov cannot be found.
					boolean process = true;
					
					QTAtommoov moovAtom = media.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak qtTrak = moovAtom.getTrak(mfhdData.trakId-1);
						if (qtTrak != null)
						{
							QTAtomtrak videoTrak = moovAtom.getVideoTrack(0);
							if (!qtTrak.equals(videoTrak))
								process = false;
						}
					}

					if (process)
					{
						// Each of the remaining data bytes stands for one sample; a byte whose
						// bits 4–5 equal 2 marks sample startSampleOffset + i as sync, so i = 3
						// with startSampleOffset 96 marks 99.
						int sdtpValLen = (int)childAtom.getDataSize() - 4;
						byte bytesVal[] = new byte[sdtpValLen];
						ra.read(bytesVal,0,sdtpValLen);
						for(int i=0;i<sdtpValLen;i++)
						{
							if (((bytesVal[i] >> 4) & 0x03) == 0x02)
							{
								int sampleIndex = mfhdData.startSampleOffset + i;
								trakData.addSyncSample(sampleIndex);
							}
						}
					}
					ra.seek(atomStartOffset);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.subSequence("", 13 * 57)))
				{
					// The data starts with a 16-byte identifier, one version byte and three flag
					// bytes; the second read overwrites the version byte, so indexFlags holds only
					// the flags.
					byte uuidBytes[] = new byte[16];
					ra.read(uuidBytes,0,uuidBytes.length);
					
					ra.read(bytes, 0, 1);				// version
					ra.read(bytes, 0, 3);				// flags
			    	int indexFlags = BufferUtils.byteArrayToInt(bytes, 0, 3);

					if (Arrays.equals(QTUtils.UUID_FRAGBOX, uuidBytes))
					{
						PlayReadySampleIndex psi = new PlayReadySampleIndex();
						psi.setFlags(indexFlags);

						// Flag bit 0 means the key parameters are stored here: a 3-byte algorithm
						// ID, a 1-byte IV size and a 16-byte key ID, marked as local. Without it,
						// the values come from the track's PlayReadyTrackInfo found through stbl,
						// if there is one.
						if ((indexFlags & 0x01)==0x01)
						{
							ra.read(bytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(bytes, 0, 3);
					
							ra.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
					
							byte keyID[] = new byte[PLAYREADY_KEYIDSIZE];
							ra.read(keyID,0,keyID.length);
					
							psi.setAlgorithmID(algorithmID);
							psi.setIvSize(ivSize);
							psi.setKeyID(keyID);
							psi.setLocalKeyId(true);
						}
						else
						{
							if (stblAtom != null)
							{
								PlayReadyTrackInfo tkinfo = stblAtom.getPlayReadyTrackInfo();
								if (tkinfo != null)
								{
									psi.setAlgorithmID(tkinfo.getAlgorithmID());
									psi.setIvSize(tkinfo.getIvSize());
									psi.setKeyID(tkinfo.getKeyID());
								}
							}
						}
				
						// Skips four more bytes; filePos is then where the remaining index data
						// starts, and its size is the data size minus the bytes consumed. With a
						// data size of 200 and no local key, 16+4+4 = 24 bytes are consumed and
						// 176 remain; with a local key, 44 are consumed and 156 remain.
						ra.read(bytes, 0, 4);

						long filePos = ra.getFilePointer();
						
						int indexDataSize = (int)(childAtom.getDataSize() - (filePos - atomStartOffset));
						
						psi.setFilePos(filePos);
						psi.setSize(indexDataSize);
				
						// The index is recorded only when the header child found the moov's trak.
						// It is keyed by the fragment's starting sample, and the context's index
						// reference count goes up.
						if (trak != null)
						{
							trak.addPlayReadyIndex(mfhdData.startSampleOffset, psi);
							parseContext.incIndexRefCount();
						}
					}
					
					ra.seek(atomStartOffset);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());


				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.substring(86 - 26, "")+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}



	/**
	 * Parses the moov's children. Each trak is parsed and appended in file order, the user-data
	 * child is attached, and an identified child can supply a PlayReadyMediaInfo; all other
	 * children are skipped. parseAtomtrak registers each track by ID before this method decides
	 * whether to keep it.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov ret = null;
		try
		{
			ret = new QTAtommoov(atom);


			long offset = 0;
			long maxBytes = atom.getDataSize();

			QTAtom childAtom = null;
			QTAtomtrak trakAtom = null;

			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				if (childAtom.isType(Base64.subSequence("", -19 - -56)))
				{
					trakAtom = QTUtils.parseAtomtrak(ra,ret,childAtom,parseContext);
					
					boolean isVideo = trakAtom.isVideo();
					boolean isAudio = trakAtom.isAudio();
					
					// A track of an unwanted kind is replaced by null rather than left out, so
					// later traks keep their file position in the list read by getTrak(index), and
					// its ID registration stays in place. Tracks that are neither audio nor video
					// are always kept.
					if (isAudio)
					{
						if (parseContext.isParseAudioTrack())
							ret.addTrak(trakAtom);
						else
							ret.addTrak(null);
					}
					else if (isVideo)
					{
						if (parseContext.isParseVideoTrack())
							ret.addTrak(trakAtom);
						else
							ret.addTrak(null);
					}
					else
						ret.addTrak(trakAtom);
				}
				else if (childAtom.isType(Base64.subSequence("", 61 - 52)))
				{
					ret.setUdtaAtom(QTUtils.parseAtomudta(ra,childAtom,parseContext));
				}
				else if (childAtom.isType(Base64.subSequence("", 404 / 115)))
				{
					// Position right after the header; it is used both to measure how much of the
					// child has been read and to seek back before skipping it.
					long startPos = ra.getFilePointer();

					byte uuidBytes[] = new byte[16];
					ra.read(uuidBytes,0,uuidBytes.length);
					
					byte uuidDataBytes[] = null;
					byte versionBytes[] = new byte[4];
					// Four version and flag bytes follow the identifier; the same buffer is reused
					// below for the payload length.
					ra.read(versionBytes,0,versionBytes.length);
					
					if (Arrays.equals(uuidBytes, QTUtils.UUID_PROTECTIONBOX))
					{
						byte systemID[] = new byte[16];
						ra.read(systemID,0,systemID.length);
						
						ra.read(versionBytes,0,4);
						int dataSize = BufferUtils.byteArrayToInt(versionBytes, 0, 4);
						long remainingBytes = childAtom.getDataSize() - (ra.getFilePointer() - startPos);
						// The payload is read only when its length is positive and fits in what
						// remains of the child. For example, a length of 1000 with 40 bytes left
						// leaves uuidDataBytes null, and the info is stored with null extra data.
						if (dataSize > 0 && dataSize <= remainingBytes)
						{
							uuidDataBytes = new byte[dataSize];
							ra.read(uuidDataBytes,0,uuidDataBytes.length);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemID);
						playReadyInfo.setExtraData(uuidDataBytes);
						
						ret.setPlayReadyInfo(playReadyInfo);
					}
					
					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				
				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.subSequence("", 53 * 5)+atomSize);

				offset += atomSize;

			}
			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Reads user data as a flat list of blocks, each a 4-byte size that counts its own 8-byte
	 * header plus a 4-byte type, instead of going through readAtomHeader. Two block types hold
	 * sub-entries with the same size-and-ID prefix, a third holds a name, and any other type is
	 * skipped. Afterwards the reader returns to the data start and moves past the whole atom, so
	 * leaving the loop early does not misplace the next atom.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomudta ret = null;
		try
		{
			ret = new QTAtomudta(atom);
			
			byte bytes4[] = new byte[4];
			
			long startOffset = ra.getFilePointer();
			
			long offset = 0;
			long maxBytes = atom.getDataSize();

			while(offset < maxBytes)
			{
				ra.read(bytes4, 0, 4);
				offset+=4;
				
				int blockSize = BufferUtils.byteArrayToInt(bytes4);
				// A block size of 4 or less cannot hold its own header, so parsing stops there,
				// and the final seek covers the rest of the data.
				if (blockSize <= 4)
					break;
					
				ra.read(bytes4, 0, 4);
				offset+=4;
				
				String blockType = new String(bytes4,FileChunk.substring(1283 / 215, ""));
				
				if (blockType.equals(Base64.subSequence("", 9 * 29)))
				{
					int blockReadCount = 0;

					// Sub-entries are walked until the block's payload of blockSize - 8 bytes is
					// used up. Each stlen counts its own 8-byte prefix, so stlen - 8 bytes are
					// skipped. An stlen that is negative or larger than the whole user-data size
					// aborts the parse.
					while(blockReadCount < blockSize - 8)
					{
						ra.read(bytes4, 0, 4);
						blockReadCount+=4;
						
						int stlen = BufferUtils.byteArrayToInt(bytes4);

						ra.read(bytes4, 0, 4);
						blockReadCount+=4;
						
						String stid = new String(bytes4,Base64.subSequence("", 5 - 11));
						
						if (stlen < 0 || stlen > atom.getDataSize())
							throw new Exception(Base64.subSequence("", -47 - 33)+stlen+""+atom.getDataSize());					
						
						QTUtils.skipBytesLong(ra, stlen - 8);
						
						blockReadCount+=stlen-8;
					}
					
					offset += (blockSize - 8);
				}
				else if (blockType.equals(Base64.subSequence("", 126 - 42)))
				{
					int blockReadCount = 0;
					while(blockReadCount < blockSize - 8)
					{

						ra.read(bytes4, 0, 4);
						blockReadCount+=4;
						
						int stlen = BufferUtils.byteArrayToInt(bytes4);
	
						ra.read(bytes4, 0, 4);
						blockReadCount+=4;
						
						String stid = new String(bytes4,Base64.subSequence("", -53 - 36));

						if (stlen < 0 || stlen > atom.getDataSize())
							throw new Exception(Base64.subSequence("", 37 - 9)+stid+Base64.subSequence("", 63 * 47)+stlen+""+atom.getDataSize());					
						
						// For this ID the entry holds a 4-byte clock value, one skipped byte and a
						// string that fills the rest, so the string is stlen - 13 bytes long;
						// stlen 30 gives a 17-byte string. Both values are stored on the udta
						// model.
						if (stid.equals(FileChunk.substring(40 - -25, "")))
						{
							ra.read(bytes4, 0, 4);
							blockReadCount+=4;
							int rtpclock = BufferUtils.byteArrayToInt(bytes4);
							
							ra.read(bytes4, 0, 1);
							blockReadCount+=1;
							
							int plen = stlen - 13;
							byte pstrbytes[] = new byte[plen];
							ra.read(pstrbytes,0,plen);
							blockReadCount+=plen;

							String pstr = new String(pstrbytes, FileChunk.substring(481 / 74, ""));
	
							ret.setPaytType(rtpclock);
							ret.setPaytStr(pstr);
						}
						else
						{						
							if (stlen < 0 || stlen > atom.getDataSize())
								throw new Exception(FileChunk.substring(63 * 53, "")+stid+FileChunk.substring(125 - 74, "")+stlen+""+atom.getDataSize());					

							// Any other entry's stlen - 8 payload bytes are stored whole under its
							// ID through addHinfData.
							byte stbytes[] = new byte[stlen - 8];
							ra.read(stbytes,0,stbytes.length);
							blockReadCount+=stlen-8;
							ret.addHinfData(stid,stbytes);
							
							if (stid.equals(FileChunk.substring(80 + 26, "")))
							{
								BufferUtils.byteArrayToInt(stbytes);
								BufferUtils.byteArrayToInt(stbytes,4);
							}
							else if (stlen - 8 == 4)
								BufferUtils.byteArrayToInt(stbytes);
							else if (stlen - 8 == 8)
								BufferUtils.byteArrayToLong(stbytes, 0, 8);
						}
					}
					offset += (blockSize - 8);
				}
				else if (blockType.equals(FileChunk.substring(-15 - -49, "")) && (blockSize - 8) <= (maxBytes - offset))
				{
					// The name is read only when its block fits in the remaining data; a block
					// claiming more falls through to the skip branch.
					byte bytesVal[] = new byte[blockSize - 8];
					ra.read(bytesVal,0,bytesVal.length);
					offset += (blockSize - 8);
					String val = new String(bytesVal,FileChunk.substring(12 + 96, ""));
					ret.setName(val);
				}
				else
				{
					QTUtils.skipBytesLong(ra, blockSize - 8);
					offset += (blockSize - 8);
				}					
			}
			
			ra.seek(startOffset);
			
			QTUtils.skipBytesLong(ra, atom.getDataSize());
			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Parses one trak's children into a QTAtomtrak: the media child through parseAtommdia, user
	 * data, the track header and the edit child; the rest are skipped. moov is passed in so the
	 * trak can be registered under its track ID as soon as its header is parsed.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader ra, QTAtommoov moov, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak ret = null;
		try
		{
			ret = new QTAtomtrak(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];


			long maxBytes = atom.getDataSize();
			long offset = 0;

			QTAtom childAtom = null;

			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				if (childAtom.isType(FileChunk.substring(11 * 47, "")))
					ret.setMdiaAtom(QTUtils.parseAtommdia(ra,childAtom,parseContext));
				else if (childAtom.isType(FileChunk.substring(61 * 13, "")))
					ret.setUdtaAtom(QTUtils.parseAtomudta(ra,childAtom,parseContext));
				else if (childAtom.isType(FileChunk.substring(32 - 22, "")))
				{
					QTAtomtkhd tkhdAtom = QTUtils.parseAtomtkhd(ra,childAtom,parseContext);
					ret.setTkhdAtom(tkhdAtom);
					// putTrack runs before parseAtommoov decides whether to keep the trak, so
					// lookups by ID find the trak even when the moov's list holds null in its
					// place.
					int trakId = (int)tkhdAtom.getTrackId();
					ret.setTrackId(trakId);
					moov.putTrack(trakId, ret);
				}
				else if (childAtom.isType(FileChunk.substring(25 - 35, "")))
					QTUtils.parseAtomedts(ra,childAtom,ret,parseContext);
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.substring(33 * 9, "")+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Reads edit-list entries from the matching child of an edts atom into the trak. The finally
	 * block returns the reader to the data start and skips the whole atom, leaving the reader at
	 * the atom's end whether reading succeeds or throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader ra, QTAtom atom, QTAtomtrak trak, QTParseContext parseContext) throws Exception
	{
		QTAtomedts ret = null;
		
		long startPos = ra.getFilePointer();
		
		try
		{
			ret = new QTAtomedts(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];


			long maxBytes = atom.getDataSize();
			long offset = 0;

			QTAtom childAtom = null;

			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				if (childAtom.isType(Base64.subSequence("", -60 - 8)))
				{
					ra.read(bytes, 0, 1);
					int eltsVersion = bytes[0] & 0xFF;
					ra.read(bytes, 0, 3);
					int eltsFlags = BufferUtils.byteArrayToInt(bytes,0,3);
					ra.read(bytes, 0, 4);
					int eltsEntryCount = BufferUtils.byteArrayToInt(bytes,0,4);
					
					// Each entry is read as three 4-byte fields: track duration, media time, and a
					// rate in 16.16 fixed point, so 0x00010000 / 65536 = 1.0 and 0x00008000 gives
					// 0.5.
					for(int i=0;i<eltsEntryCount;i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
						ra.read(bytes, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(bytes,0,4);
						
						ra.read(bytes, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(bytes,0,4);
				
						ra.read(bytes, 0, 4);
						entry.mediaRate = (double)BufferUtils.byteArrayToInt(bytes,0,4)/(double)65536;
						
						trak.addEditListEntry(entry);
					}
				}
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.subSequence("", 22 - -52)+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			ra.seek(startPos);
			QTUtils.skipBytesLong(ra, atom.getDataSize());
		}
		
		return ret;
	}

	/**
	 * Reads the track header into a QTAtomtkhd. Version 0 stores times, track ID and duration as
	 * 4-byte fields; other versions use 8-byte times and duration, which puts every later field 12
	 * bytes further in. As in parseAtomedts, the finally block leaves the reader at the atom's end
	 * even on failure.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd ret = null;

		long startPos = ra.getFilePointer();
		
		try
		{
			ret = new QTAtomtkhd(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];

			int bytesLenLong = 8;
			byte bytesLong[] = new byte[bytesLenLong];

			
			long maxBytes = atom.getDataSize();
			long offset = 0;


			// An empty data area sets no fields; the reader still ends at the atom's end through
			// finally.
			if (offset < maxBytes)
			{
				ra.read(bytes, 0, 1);			// version
				int version = bytes[0] & 0xFF;
				
				ra.read(bytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
				ret.setFlags(flags);

				if (version > 0)
				{
					ra.read(bytesLong, 0, bytesLenLong);
					long creationTime = BufferUtils.byteArrayToLong(bytesLong, 0, bytesLenLong);
					ret.setCreationTime(creationTime);

					ra.read(bytesLong, 0, bytesLenLong);
					long modificationTime = BufferUtils.byteArrayToLong(bytesLong, 0, bytesLenLong);
					ret.setModificationTime(modificationTime);

					
					ra.read(bytes, 0, bytesLen);
					long trackId = BufferUtils.byteArrayToLong(bytes, 0, bytesLen);
					ret.setTrackId(trackId);

					// Skips the 4 bytes between track ID and duration.
					ra.seek(ra.getFilePointer() + 4);
					
					ra.read(bytesLong, 0, bytesLenLong);
					long duration = BufferUtils.byteArrayToLong(bytesLong, 0, bytesLenLong);
					ret.setDuration(duration);
				}
				else
				{
					ra.read(bytes, 0, bytesLen);
					long creationTime = BufferUtils.byteArrayToLong(bytes, 0, bytesLen);
					ret.setCreationTime(creationTime);

					ra.read(bytes, 0, bytesLen);
					long modificationTime = BufferUtils.byteArrayToLong(bytes, 0, bytesLen);
					ret.setModificationTime(modificationTime);

					
					ra.read(bytes, 0, bytesLen);
					long trackId = BufferUtils.byteArrayToLong(bytes, 0, bytesLen);
					ret.setTrackId(trackId);

					ra.seek(ra.getFilePointer()+4);
					
					ra.read(bytes, 0, bytesLen);
					long duration = BufferUtils.byteArrayToLong(bytes, 0, bytesLen);
					ret.setDuration(duration);
				}

				// For version 0 these skips put the layer at data offset 32, the volume at 36, the
				// matrix at 40 and the width at 76; for other versions each is 12 bytes later,
				// with the width at 88.
				ra.seek(ra.getFilePointer() + 8);

				ra.read(bytes, 0, 2);
				int layer = BufferUtils.byteArrayToInt(bytes, 0, 2);
				ret.setLayer(layer);
				
				ra.read(bytes, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(bytes, 0, 2);
				ret.setAlternateGroup(alternateGroup);
				
				// Volume (for audio)
				ra.read(bytes, 0, 2);
				int volume = BufferUtils.byteArrayToInt(bytes, 0, 2);
				ret.setVolume(volume);
				
				// Reserved
				ra.seek(ra.getFilePointer() + 2);
				
				// Matrix
				ra.seek(ra.getFilePointer() + 36);
				
				ra.read(bytes, 0, 4);
				long trackWidth = BufferUtils.byteArrayToLong(bytes, 0, 4);
				// Width and height are 16.16 fixed point, and shifting right by 16 keeps the
				// integer part: 0x01400000 becomes 320 and 0x00B48000 becomes 180.
				trackWidth = (long)(trackWidth >> 16);
				ret.setTrackWidth(trackWidth);
				
				ra.read(bytes, 0, 4);
				long trackHeight = BufferUtils.byteArrayToLong(bytes, 0, 4);
				trackHeight = (long)(trackHeight >> 16);
				ret.setTrackHeight(trackHeight);
				
			}
			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			ra.seek(startPos);
			QTUtils.skipBytesLong(ra, atom.getDataSize());
		}
		
		return ret;
	}


	/**
	 * Parses a mdia's children. One header child supplies timescale, duration and language,
	 * another supplies a 4-byte subtype string, and the minf child is parsed recursively; the rest
	 * are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia ret = null;
		try
		{
			ret = new QTAtommdia(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];


			long maxBytes = atom.getDataSize();
			long offset = 0;

			QTAtom childAtom = null;

			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				// Version 1 uses 8-byte times and duration; any other version uses 4-byte ones. So
				// the timescale sits at data offset 12 for version 0 and 20 for version 1, and the
				// language at 20 or 32.
				if (childAtom.isType(FileChunk.substring(1381 / 241, "")))
				{
					long startPos = ra.getFilePointer();
					ra.read(bytes, 0, 1);			// version
					int version = bytes[0] & 0xFF;
					ra.seek(ra.getFilePointer() + 3);
					if (version == 1)
					{
						// creation / modification date (8 bytes each)
						ra.seek(ra.getFilePointer() + 16);
					}
					else
					{
						// creation / modification date (4 bytes each)
						ra.seek(ra.getFilePointer() + 8);
					}

					ra.read(bytes, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(bytes, 0, 4);
					long duration = 0L;

					if (version == 1)
					{
						byte durationBytes[] = new byte[8];
						ra.read(durationBytes, 0, 8);
						duration = BufferUtils.byteArrayToLong(durationBytes, 0, 8);
					}
					else
					{
						ra.read(bytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
					}	
				
					ret.setTimescale(timeScale);
					ret.setDuration(duration);

					ra.read(bytes, 0, 2);
					ret.setLanguage(BufferUtils.byteArrayToInt(bytes,0,2));

					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(FileChunk.substring(15 * 25, "")))
				{
					long startPos = ra.getFilePointer();
					// Skips the first 8 data bytes and reads the next four as the subtype; the
					// seek-back below skips the rest.
					ra.seek(ra.getFilePointer() + 8);
					ra.read(bytes, 0, 4);
					ret.setSubType(new String(bytes, Base64.subSequence("", 39 * 47)));
					
					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(FileChunk.substring(-21 - -34, "")))
					ret.setMinfAtom(QTUtils.parseAtomminf(ra,childAtom,parseContext));
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.substring(15 * 43, "")+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Walks the minf's children twice. The first pass only sets the minf type from whichever known
	 * header child is present. The reader then returns to the data start, and the second pass
	 * parses the sample-table child with that type, so the type reaches parseAtomstbl whatever the
	 * child order.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader ra, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf ret = null;
		try
		{
			ret = new QTAtomminf(atom);
			
			QTAtom childAtom = null;

			long maxBytes = atom.getDataSize();
			long offset = 0;

			long startpos = ra.getFilePointer();

			// First pass: determine the media type from the media header atom
			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				// When several of these children appear, the last one read sets the type.
				if (childAtom.isType(Base64.subSequence("", 362 / 58)))
				{
					ret.setMinfType(FileChunk.substring(4 - -41, ""));
				}
				else if (childAtom.isType(Base64.subSequence("", -57 - 26)))
				{
					ret.setMinfType(FileChunk.substring(-54 - 7, ""));
				}
				else if (childAtom.isType(FileChunk.substring(800 / 129, "")))
				{
					ret.setMinfType(FileChunk.substring(38 - -42, ""));
				}
				else if (childAtom.isType(FileChunk.substring(11 * 57, "")))
				{
					ret.setMinfType(Base64.subSequence("", 5 * 9));
				}
				else if (childAtom.isType(Base64.subSequence("", 9 * 9)))
				{
					ret.setMinfType(Base64.subSequence("", 1020 / 239));
				}
				QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.substring(1077 / 184, "")+atomSize);

				offset += atomSize;
			}

			ra.seek(startpos);

			offset = 0;
			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				if (childAtom.isType(FileChunk.substring(-19 - -30, "")))
					ret.setStblAtom(QTUtils.parseAtomstbl(ra,childAtom,ret.getMinfType(),parseContext));
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				
				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.substring(-50 - 33, "")+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Parses the sample-table children. Each table is either copied into memory (FastIntDirect or
	 * FastLongDirect) or kept behind a buffered reader on the context's index file. The reader is
	 * used when that file is set and the table is larger than the context's index buffer size, and
	 * it raises the context's index reference count. type, the minf type, decides how sample
	 * descriptions are read.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ra, QTAtom atom, String type, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl ret = null;
		try
		{
			ret = new QTAtomstbl(atom);

			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];

			int bytesLonglen = 8;
			byte bytesLong[] = new byte[bytesLonglen];

			long maxBytes = atom.getDataSize();
			long offset = 0;

			QTAtom childAtom = null;

			while(offset < maxBytes)
			{
				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;
				
				if (childAtom.isType(Base64.subSequence("", 161 / 39)))
				{
					// Skips version and flags, then reads the entry count. Entries are 12 bytes of
					// three 4-byte fields, so 5 entries need 60 bytes. A size larger than the
					// parent stbl's data size, or negative after int overflow, aborts the parse.
					long startPos = ra.getFilePointer();
					ra.seek(ra.getFilePointer() + 4);

					ra.read(bytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(bytes);

					if (entryCount > 0)
                    {
                    	int entrySize = 3 * 4;
                    	int bufferDataSize = entryCount * entrySize;

                   		IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
                    	int indexBufferSize = parseContext.getIndexBufferSize();

                        if (bufferDataSize < 0 || bufferDataSize > atom.getDataSize())
                            throw new Exception(Base64.subSequence("", 19 * 5)+childAtom+FileChunk.substring(55 + 64, "")+bufferDataSize+""+atom.getDataSize());

                        IFastIntBuffer fastIntBuffer = null;

                        // A table within the index buffer size, or any table when no index file is
                        // set, is copied into memory; a larger one is read through a buffer of
                        // indexBufferSize bytes, starting from the current file position.
                        if (indexFilePtr != null && bufferDataSize > indexBufferSize)
                        {
                        	fastIntBuffer = new FastIntBuffer();
                            fastIntBuffer.setEntrySize(entrySize);
                            fastIntBuffer.setDataSize(entrySize/3);
                            fastIntBuffer.setBufferSize(indexBufferSize);
                            fastIntBuffer.setRandomAccessReader(indexFilePtr);
                            fastIntBuffer.setRandomAccessReaderStartPos(ra.getFilePointer());
                            fastIntBuffer.allocateBuffer();
                            
                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                            fastIntBuffer = new FastIntDirect();
                            fastIntBuffer.setEntrySize(entrySize);
                            fastIntBuffer.setDataSize(entrySize/3);
                        	byte bufData[] = new byte[bufferDataSize];
                            ra.read(bufData,0,bufData.length);
                            fastIntBuffer.setData(bufData);
                        }

                        ret.setSampleToChunk(fastIntBuffer);				
                    }

					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				}
				else if (childAtom.isType(FileChunk.substring(174 / 34, "")))
				{
					// Entries here are two 4-byte fields, 8 bytes each, so 10 entries need 80
					// bytes; an entry count of 0 or less sets no table.
					long startPos = ra.getFilePointer();
					ra.seek(ra.getFilePointer() + 4);

					int bufferDataSize = 0;
					int entryCount = 0;

					ra.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);

					if (entryCount > 0)
                    {
                      	int entrySize = 2 * 4;
                    	bufferDataSize = entryCount * entrySize;

                    	if (bufferDataSize < 0 || bufferDataSize > atom.getDataSize())
                            throw new Exception(Base64.subSequence("", 29 * 9)+childAtom+FileChunk.substring(55 - -42, "")+bufferDataSize+""+atom.getDataSize());

                    	IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
                    	int indexBufferSize = parseContext.getIndexBufferSize();

                    	IFastIntBuffer fastIntBuffer = null;

                        if (indexFilePtr != null && bufferDataSize > indexBufferSize)
                        {
                        	fastIntBuffer = new FastIntBuffer();
                            fastIntBuffer.setEntrySize(entrySize);
                            fastIntBuffer.setDataSize(entrySize/2);
                            fastIntBuffer.setBufferSize(indexBufferSize);
                            fastIntBuffer.setRandomAccessReader(indexFilePtr);
                            fastIntBuffer.setRandomAccessReaderStartPos(ra.getFilePointer());
                            fastIntBuffer.allocateBuffer();

                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                            fastIntBuffer = new FastIntDirect();
                            fastIntBuffer.setEntrySize(entrySize);
                            fastIntBuffer.setDataSize(entrySize/2);
                        	byte bufData[] = new byte[bufferDataSize];
                            ra.read(bufData,0,bufData.length);
                            fastIntBuffer.setData(bufData);
                        }

                        ret.setTimeToSample(fastIntBuffer);
                    }

					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.subSequence("", -33 + 45)) || childAtom.isType(FileChunk.substring(484 / 95, "")))
				{
					// Entries are 8 bytes when the child matches the type tested in the ternary
					// below, otherwise 4, so 10 entries take 80 or 40 bytes. Both sizes go into a
					// long buffer whose data size equals the entry size.
					long startPos = ra.getFilePointer();
					ra.seek(ra.getFilePointer() + 4);

					int bufferDataSize = 0;
					int entryCount = 0;

					ra.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);

					// 64-bit chunk offsets use 8 byte entries
					int entrySize = childAtom.isType(FileChunk.substring(15 * 25, "")) ? 8 : 4;

					if (entryCount > 0)
                    {
                    	bufferDataSize = entryCount * entrySize;

                    	IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
                    	int indexBufferSize = parseContext.getIndexBufferSize();

                        if (bufferDataSize < 0 || bufferDataSize > atom.getDataSize())
                            throw new Exception(FileChunk.substring(25 * 3, "")+childAtom+Base64.subSequence("", 7 * 49)+bufferDataSize+""+atom.getDataSize());

                        IFastLongBuffer fastLongBuffer = null;

                        if (indexFilePtr != null && bufferDataSize > indexBufferSize)
                        {
                        	fastLongBuffer = new FastLongBuffer();
                        	fastLongBuffer.setEntrySize(entrySize);
                        	fastLongBuffer.setDataSize(entrySize);
                        	fastLongBuffer.setBufferSize(indexBufferSize);
                            fastLongBuffer.setRandomAccessReader(indexFilePtr);
                            fastLongBuffer.setRandomAccessReaderStartPos(ra.getFilePointer());
                            fastLongBuffer.allocateBuffer();

                            parseContext.incIndexRefCount();
                        }
                        else
                        {
                        	fastLongBuffer = new FastLongDirect();
                        	fastLongBuffer.setEntrySize(entrySize);
                        	fastLongBuffer.setDataSize(entrySize);
                        	byte bufData[] = new byte[bufferDataSize];
                            ra.read(bufData,0,bufData.length);
                        	fastLongBuffer.setData(bufData);
                        }

                        ret.setChunkOffsets(fastLongBuffer);					
                    }

					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				}
				else if (childAtom.isType(Base64.subSequence("", 43 * 53)))
				{
					// An entry count of 0 is replaced by one derived from the data size, (data
					// size - 8) / 4, so a 48-byte data area yields 10 entries.
					long startPos = ra.getFilePointer();
					ra.seek(ra.getFilePointer() + 4);

					int bufferDataSize = 0;
					int entryCount = 0;

					ra.read(bytes, 0, 4);
					entryCount = BufferUtils.byteArrayToInt(bytes);

					// No count given: derive it from the atom size
					if (entryCount == 0)
						entryCount = (int)((childAtom.getDataSize() - 8) / 4);
					
                    int entrySize = 4;
					
					if (entryCount > 0)
                    {
						bufferDataSize = entryCount * entrySize;
					
	                    IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
	                    int indexBufferSize = parseContext.getIndexBufferSize();
	
	                    if (bufferDataSize < 0 || bufferDataSize > atom.getDataSize())
	                        throw new Exception(FileChunk.substring(95 - 63, "")+childAtom+FileChunk.substring(25 + 2, "")+bufferDataSize+""+atom.getDataSize());
	
	                    IFastLongBuffer fastLongBuffer = null;
	
	                    if (indexFilePtr != null && bufferDataSize > indexBufferSize)
	                    {
	                    	fastLongBuffer = new FastLongBuffer();
	                    	fastLongBuffer.setEntrySize(entrySize);
	                    	fastLongBuffer.setDataSize(entrySize);
	                    	fastLongBuffer.setBufferSize(indexBufferSize);
	                        fastLongBuffer.setRandomAccessReader(indexFilePtr);
	                        fastLongBuffer.setRandomAccessReaderStartPos(ra.getFilePointer());
	                        fastLongBuffer.allocateBuffer();
	                        // Only the file-backed variant of this table gets generateIndex.
	                        fastLongBuffer.generateIndex();
	                        
	                        parseContext.incIndexRefCount();
	                    }
	                    else
	                    {
	                    	fastLongBuffer = new FastLongDirect();
	                    	fastLongBuffer.setEntrySize(entrySize);
	                    	fastLongBuffer.setDataSize(entrySize);
	                    	byte bufData[] = new byte[bufferDataSize];
	                        ra.read(bufData,0,bufData.length);
	                    	fastLongBuffer.setData(bufData);
	                    }
	
	                    ret.setSyncSamples(fastLongBuffer);
                    }

					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());

				}
				else if (childAtom.isType(Base64.subSequence("", -59 - 24)))
				{
					long startPos = ra.getFilePointer();
					ra.seek(ra.getFilePointer() + 4);

                    int bufferDataSize = 0;
                    int entryCount = 0;

					ra.read(bytes, 0, 4);
                    // A nonzero value is one size shared by every sample, and no table is read;
                    // only a 0 leads to a table of 4-byte per-sample entries. That table's size is
                    // checked before its entry count.
                    int sampleSize = BufferUtils.byteArrayToInt(bytes);

                    // Fixed Size Samples?
                    if (sampleSize != 0)
                    ret.setSampleSize(sampleSize);
                    else
                    {
                        ra.read(bytes, 0, 4);
                        entryCount = BufferUtils.byteArrayToInt(bytes);

                        int entrySize = 4;
                        bufferDataSize = entryCount * entrySize;

                        if (bufferDataSize < 0 || bufferDataSize > atom.getDataSize())
                            throw new Exception(Base64.subSequence("", 50 - 36)+childAtom+Base64.subSequence("", 461 / 136)+bufferDataSize+""+atom.getDataSize());
                        
                        if (entryCount > 0)
                        {
	                        IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
	                        int indexBufferSize = parseContext.getIndexBufferSize();

                        	IFastIntBuffer fastIntBuffer = null;
	
	                        if (indexFilePtr != null && bufferDataSize > indexBufferSize)
	                        {
	                            fastIntBuffer = new FastIntBuffer();
	                            fastIntBuffer.setEntrySize(entrySize);
	                            fastIntBuffer.setDataSize(entrySize);
	                            fastIntBuffer.setBufferSize(indexBufferSize);
	                            fastIntBuffer.setRandomAccessReader(indexFilePtr);
	                            fastIntBuffer.setRandomAccessReaderStartPos(ra.getFilePointer());
	                            fastIntBuffer.allocateBuffer();
	                            
	                            parseContext.incIndexRefCount();
	                        }
	                        else
	                        {
	                            fastIntBuffer = new FastIntDirect();
	                            fastIntBuffer.setEntrySize(entrySize);
	                            fastIntBuffer.setDataSize(entrySize);
	                        	byte bufData[] = new byte[bufferDataSize];
	                            ra.read(bufData,0,bufData.length);
	                            fastIntBuffer.setData(bufData);
	                        }
	
	                        ret.setSampleSizes(fastIntBuffer);					
                        }
                        
                    }


					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());


				}
				else if (childAtom.isType(FileChunk.substring(-8 - -48, "")))
				{
					// Each description starts with a 4-byte size that counts its 8-byte prefix,
					// then a 4-byte ID that is added to the data types. A fixed part is parsed
					// only for two values of type, and then child atoms are scanned up to the
					// description size. readBytes counts bytes from the description start, so the
					// child scan knows where it ends.
					long startPos = ra.getFilePointer();
					ra.seek(ra.getFilePointer() + 4);

					ra.read(bytes,0,bytes.length);
					int numOfSDReal = BufferUtils.byteArrayToInt(bytes);
					
					for(int i=0;i<numOfSDReal;i++)
					{
						int readBytes = 0;
						ra.read(bytes,0,bytes.length);
						readBytes+=bytes.length;
						int chunkSize = BufferUtils.byteArrayToInt(bytes);

						ra.read(bytes,0,bytes.length);
						readBytes+=bytes.length;

						String sdId = new String(bytes, Base64.subSequence("", -59 - -37));
						ret.addDataType(sdId);

						// Data start of this description; after the type-specific parsing, the
						// reader seeks to sdStartPos + chunkSize - 8, the start of the next
						// description, however much was read.
						long sdStartPos = ra.getFilePointer();
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						if (type.equals(Base64.subSequence("", 35 - -15)))
						{
							// Fixed fields: 24 skipped bytes, a 2-byte width and height,
							// horizontal and vertical resolution in 16.16 cut to integers, 4
							// skipped bytes, a 2-byte frame count, then 32 and 4 more skipped
							// bytes. After them readBytes is 86: the 8-byte prefix plus 78.
							ra.seek(ra.getFilePointer() + 24);
							readBytes+=24;

							ra.read(bytes,0,2);
							readBytes+=2;
							int width = BufferUtils.byteArrayToInt(bytes,0,2);
							ra.read(bytes,0,2);
							readBytes+=2;
							int height = BufferUtils.byteArrayToInt(bytes,0,2);
							
							ra.read(bytes,0,4);
							readBytes+=4;
							int hResolution = BufferUtils.byteArrayToInt(bytes,0,4) >> 16;
							ra.read(bytes,0,4);
							readBytes+=4;
							int vResolution = BufferUtils.byteArrayToInt(bytes,0,4) >> 16;
							
							// Data Size
							ra.seek(ra.getFilePointer() + 4);
							readBytes+=4;
							ra.read(bytes,0,2);
							readBytes+=2;
							int frameCount = BufferUtils.byteArrayToInt(bytes,0,2);
							
							// The display size starts as the frame size and is replaced only when
							// the decoded codec configuration reports a positive width and height.
							ret.setFrameWidth(width);
							ret.setFrameHeight(height);
							ret.setDisplayWidth(width);
							ret.setDisplayHeight(height);
							
							ret.setHorizontalResolution(hResolution);
							ret.setVerticalResolution(vResolution);

							ret.setFramesPerSample(frameCount);

							// Reserved
							ra.seek(ra.getFilePointer() + 32);
							readBytes+=32;

							// Bit Depth
							ra.seek(ra.getFilePointer() + 4);
							readBytes+=4;

							int childCount = 0;
							// Child atoms are scanned while at least an 8-byte header still fits
							// in the description.
							while((chunkSize - readBytes) >= 8)
							{
								ra.read(bytes,0,4);
								readBytes+=4;
								int stChunkSize = BufferUtils.byteArrayToInt(bytes);
								ra.read(bytes,0,4);
								readBytes+=4;
								String stChunkId = new String(bytes, Base64.subSequence("", 247 / 50));

								long stStartPos = ra.getFilePointer();

								childCount++;
								// A warning is logged once, when the 100th child is reached, and
								// the scan goes on.
								if (childCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(
											Base64.subSequence("", 61 * 17)+ra.getPath()+Base64.subSequence("", -7 - 48)+stChunkId+""+childCount+FileChunk.substring(305 / 94, "")+type);
								}
								
								// For this child the whole payload becomes the AVCCData bytes. The
								// reader then goes back to payload byte 1 to read three single
								// bytes: profile, compatibility bits and level. The child size is
								// checked against the stbl data size before the buffer is
								// allocated.
								if (stChunkId.equals(FileChunk.substring(1255 / 182, "")))
								{
									long videoStartPos = ra.getFilePointer();
									
									if (stChunkSize < 0 || stChunkSize > atom.getDataSize())
										throw new Exception(FileChunk.substring(302 / 60, "")+stChunkId+FileChunk.substring(9 * 61, "")+stChunkSize+""+atom.getDataSize());					

									byte srcBuf[] = new byte[stChunkSize - 8];									
									ra.read(srcBuf,0,srcBuf.length);
									
									ra.seek(videoStartPos + 1);
									
									ra.read(bytes, 0, 1);
									int avcProfileIndication = BufferUtils.byteArrayToInt(bytes,0,1);

									ra.read(bytes, 0, 1);
									int profileCompatablityBits = BufferUtils.byteArrayToInt(bytes,0,1);

									ra.read(bytes, 0, 1);
									int avcLevelIndication = BufferUtils.byteArrayToInt(bytes,0,1);

									avccData = new AVCCData();
									avccData.setAvccBytes(srcBuf);
									avccData.setAvcLevel(avcLevelIndication);
									avccData.setAvcProfile(avcProfileIndication);
									avccData.setAvcProfileCompat(profileCompatablityBits);
									
									// Decoding failures are swallowed, so a configuration that
									// cannot be decoded keeps the description's own width and
									// height and sets no frame rate.
									try
									{
										if (srcBuf != null)
										{
											H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(srcBuf, 0);
											if (codecConfigInfo != null)
											{
														
												if (codecConfigInfo.frameRate > 0.0)
													ret.setFrameRate(codecConfigInfo.frameRate);		
												if (codecConfigInfo.displayWidth > 0 && codecConfigInfo.displayHeight > 0)
												{
													ret.setDisplayWidth(codecConfigInfo.displayWidth);
													ret.setDisplayHeight(codecConfigInfo.displayHeight);
												}
														
											}
														
										}
									}
									catch(Exception ex){}
								}
								else if (stChunkId.equals(FileChunk.substring(196 / 60, "")))
								{
									// The QTAtom is built by hand because the header was read here
									// rather than by readAtomHeader; its offset is moved back 8
									// bytes to the header start.
									QTAtom sinfAtom = new QTAtom(stChunkId, ra.getFilePointer() - 8, stChunkSize, 8);
									QTAtomsinf qtAtomsinf = parseAtomsinf(ra,sinfAtom,type,parseContext);
									ret.setSinfAtom(qtAtomsinf);
								}
								
								// After the 8-byte header is subtracted, the seek puts the reader
								// at the child's end regardless of what parsing consumed. A child
								// whose size does not exceed its header ends the scan with a
								// warning.
								stChunkSize -= 8;

								ra.seek(stStartPos+stChunkSize);
								readBytes+=stChunkSize;

								if (stChunkSize <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.substring(1064 / 254, "")+ra.getPath()+Base64.subSequence("", 37 * 15)+type+""+stChunkId);
									break;
								}
							}
						}
						else if (type.equals(FileChunk.substring(878 / 223, "")))
						{
							// Fixed fields: 8 skipped bytes, a 2-byte version, 6 skipped bytes and
							// a 2-byte channel count, then 12 more bytes are passed over;
							// readBytes is then 36.
							ra.seek(ra.getFilePointer() + 8);
							readBytes+=8;

							ra.read(bytes,0,2);
							readBytes+=2;
							int version = BufferUtils.byteArrayToInt(bytes,0,2);

							ra.seek(ra.getFilePointer() + 6);
							readBytes+=6;
							
							ra.read(bytes,0,2);
							readBytes+=2;
							int numAudioChannels = BufferUtils.byteArrayToInt(bytes,0,2);

							ra.read(bytes,0,2);
							readBytes+=2;
							BufferUtils.byteArrayToInt(bytes,0,2);
							
							ra.read(bytes,0,2);
							readBytes+=2;
							BufferUtils.byteArrayToInt(bytes,0,2);

							// Reserved
							ra.read(bytes,0,2);
							readBytes+=2;
							BufferUtils.byteArrayToInt(bytes,0,2);

							ra.read(bytes,0,4);
							readBytes+=4;
							BufferUtils.byteArrayToInt(bytes,0,4);


							// Version 1 adds 16 bytes, which are skipped. Version 2 adds 36: 4
							// skipped bytes, an 8-byte double, a 4-byte channel count that
							// replaces the earlier one, and the last 20 bytes (36 - 16) skipped.
							if (version == 1)
							{
								ra.seek(ra.getFilePointer() + 16);
								readBytes+=16;
							}
							else if (version == 2)
							{
								// Version 2 extension: 36 bytes, of which sample rate and channel count are read
								int versionReadBytes = 0;
								int sttsverchunksize = 36;

								ra.seek(ra.getFilePointer() + 4);
								versionReadBytes+=4;
								readBytes+=4;
								
								ra.read(bytesLong,0,8);
								versionReadBytes+=8;
								readBytes+=8;
								double sampleRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytesLong, 0, 8));
						
								ra.read(bytes,0,4);
								versionReadBytes+=4;
								readBytes+=4;
								numAudioChannels = BufferUtils.byteArrayToInt(bytes,0,4);

								ra.seek(ra.getFilePointer() + sttsverchunksize - versionReadBytes);
								readBytes+=(sttsverchunksize-versionReadBytes);
							}

							ret.setAudioChannels(numAudioChannels);

							int childCount = 0;
							
							// Children are scanned as in the other branch. One child type is read
							// into ESDSData directly, another is searched one level deeper for a
							// child read into ESDSData, and a third is parsed as sinf.
							while((chunkSize - readBytes) >= 8)
							{
								int stChunkSize = 0;
								String stChunkId = null;

								ra.read(bytes,0,4);
								readBytes+=4;
								stChunkSize = BufferUtils.byteArrayToInt(bytes);
								ra.read(bytes,0,4);
								readBytes+=4;
								stChunkId = new String(bytes, Base64.subSequence("", 19 + 62));

								long stStartPos = ra.getFilePointer();

								childCount++;
								if (childCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(
											Base64.subSequence("", 601 / 95)+ra.getPath()+FileChunk.substring(936 / 237, "")+stChunkId+""+childCount+Base64.subSequence("", 118 - 109)+type);
								}

								if (stChunkId.equals(Base64.subSequence("", 819 / 128)))
									esdsData = MP4Utils.readESDSData(ra);
								else if (stChunkId.equals(Base64.subSequence("", 23 * 27)))
								{
									int waveReadBytes=0;
									// Inner children are read until fewer than 8 bytes of the
									// outer size remain uncounted or an inner payload is 0 or
									// less; each step ends at the inner child's end through the
									// seek.
									while((stChunkSize - waveReadBytes) >= 8)
									{
										int stChunkSize2 = 0;
										String stChunkId2 = null;

										ra.read(bytes,0,4);
										waveReadBytes+=4;
										stChunkSize2 = BufferUtils.byteArrayToInt(bytes);
										ra.read(bytes,0,4);
										waveReadBytes+=4;
										stChunkId2 = new String(bytes, Base64.subSequence("", -63 - 63));

										long stStartPos2 = ra.getFilePointer();

										if (stChunkId2.equals(Base64.subSequence("", 28 + 38)))
											esdsData = MP4Utils.readESDSData(ra);
										
										ra.seek(stStartPos2+stChunkSize2-8);
										waveReadBytes+=stChunkSize2-8;

										if (stChunkSize2-8 <= 0)
											break;
									}
								}
								else if (stChunkId.equals(Base64.subSequence("", 206 / 62)))
								{
									QTAtom sinfAtom = new QTAtom(stChunkId, ra.getFilePointer() - 8, stChunkSize, 8);
									QTAtomsinf qtAtomsinf = parseAtomsinf(ra,sinfAtom,type,parseContext);
									ret.setSinfAtom(qtAtomsinf);
								}
								
								stChunkSize -= 8;

								ra.seek(stStartPos+stChunkSize);
								readBytes+=stChunkSize;

								if (stChunkSize <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.substring(852 / 147, "")+ra.getPath()+FileChunk.substring(412 / 95, "")+type+""+stChunkId);
									break;
								}
							}
						}
						
						
						// One AVCCData or ESDSData entry is added per description of the matching
						// type, even when no configuration child was found and the value is null.
						if (type.equals(Base64.subSequence("", 163 / 42)))
							ret.addAVCCData(avccData);
						if (type.equals(FileChunk.substring(-50 - 8, "")))
							ret.addESDSData(esdsData);

						// Skip any unparsed bytes of this sample description
						ra.seek(sdStartPos + chunkSize - 8);
						// A description size of 8 or less stops the loop with a warning instead of
						// going on to the remaining descriptions.
						chunkSize -= 8;
						if (chunkSize <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.subSequence("", 55 - -23)+ra.getPath()+FileChunk.substring(581 / 94, ""));
							break;
						}
					}

 					ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else if (childAtom.isType(Base64.subSequence("", 587 / 104)))
				{
					long startPos = ra.getFilePointer();
					
		            // The data is 8 skipped bytes followed by 8-byte entries of two 4-byte fields,
		            // so a 48-byte data size leaves 40 bytes, or five entries. This table is
		            // always copied into memory.
		            int bufferDataSize = (int)childAtom.getDataSize() - 8;
		            if (bufferDataSize < 0 || bufferDataSize > atom.getDataSize())
		                throw new Exception(FileChunk.substring(43 * 63, "")+childAtom+Base64.subSequence("", 48 - -55)+bufferDataSize+""+atom.getDataSize());

		            byte bufData[] = new byte[bufferDataSize];
                    ra.seek(ra.getFilePointer() + 8);
                    ra.read(bufData,0,bufData.length);

                    IFastIntBuffer fastIntBuffer = new FastIntDirect();
                    fastIntBuffer.setData(bufData);
                    fastIntBuffer.setEntrySize(8);
                    fastIntBuffer.setDataSize(4);
                    
                    ret.setCttsValues(fastIntBuffer);
                    
                    ra.seek(startPos);
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(ra, childAtom.getDataSize());


				long atomSize = childAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.subSequence("", 323 / 58)+atomSize);

				offset += atomSize;
			}

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

	/**
	 * Scans a sinf's children and gathers a codec type string and key parameters into a
	 * PlayReadyTrackInfo, which is stored on the QTAtomsinf only if one of them was found. Unlike
	 * the other parsers, each child's start is taken before its header, so seeking back there and
	 * skipping the full size lands at the child's end.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ra, QTAtom atom, String type, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf ret = null;
		try
		{
			ret = new QTAtomsinf(atom);
			
			long startpos = ra.getFilePointer();
			long maxBytes = atom.getDataSize();
			long offset = 0;
			
			int bytesLen = 4;
			byte bytes[] = new byte[bytesLen];
			
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			QTAtom childAtom = null;
			
			while(offset < maxBytes)
			{
				long startPos = ra.getFilePointer();

				childAtom = QTUtils.readAtomHeader(ra);
				if (childAtom == null)
					break;

				long atomSize = childAtom.getSize();
				// The size is checked before any branch, so a zero size cannot stall the loop.
				if (atomSize <= 0)
					throw new Exception(Base64.subSequence("", 38 + 91)+atomSize);

				if (childAtom.isType(Base64.subSequence("", 496 / 157)))
				{
					// A data area of up to 4 bytes is read as a string in the platform default
					// charset and stored as the data type; larger ones are ignored.
					if (childAtom.getDataSize() <= 4)
					{
						ra.read(bytes, 0, (int)childAtom.getDataSize());
						String codecType = null;
						try
						{
							codecType = new String(bytes,0,(int)childAtom.getDataSize());
						}
						catch(Exception ex)
						{}
						
						if (codecType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(codecType);
						}
					}
				}
				else if (childAtom.isType(Base64.subSequence("", 191 / 38)))
				{
				}
				else if (childAtom.isType(FileChunk.substring(43 * 17, "")))
				{
					// Only the first nested atom is inspected. When it matches, 16 identifier
					// bytes and 4 version and flag bytes are read, and a match with UUID_TRACKBOX
					// reads a 3-byte algorithm ID, a 1-byte IV size and a 16-byte key ID.
					QTAtom childAtom2 = QTUtils.readAtomHeader(ra);
					if (childAtom2 == null)
						break;
					
					if (childAtom2.isType(FileChunk.substring(13 - 24, "")))
					{
						byte uuid[] = new byte[16];
						ra.read(uuid,0,16);
						
						ra.read(bytes, 0, 4);
						
						if (Arrays.equals(uuid, UUID_TRACKBOX))
						{
							ra.read(bytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(bytes, 0, 3);
					
							ra.read(bytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
					
							byte keyID[] = new byte[16];
							ra.read(keyID,0,keyID.length);

							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}
					}
				}

				offset += atomSize;
				ra.seek(startPos);
				QTUtils.skipBytesLong(ra,atomSize);
			}
			
			if (playReadyTrackInfo != null)
				ret.setPlayReadyTrackInfo(playReadyTrackInfo);
			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return ret;
	}

}
