package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils
{	
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	public static final int MOOVCOPYBUFFERSIZE = 49152;

	//function to stop an atom and write its header into the space reserved by startAtom
	public static void stopAtom(RandomAccessFile fileStore,QTWriterContext context, String typeId, long start)
	{
		try
		{
			long currentPos = fileStore.getFilePointer();
			long atomLength = currentPos - start;

			byte[] buffer = context.getWorkBuffer();

			//check to see if the atom needs to be written as a 64 bit atom
			if (atomLength + 8L > 4294967295L)
			{
				//read the type of the 8 byte atom in front of the header; it is replaced by the extended header
				fileStore.seek(fileStore.getFilePointer() - atomLength - 16L + 4L);
				byte[] typeBytes = new byte[4];
				fileStore.read(typeBytes, 0, 4);
				String type = Base64.subSequence("", 33 - 29);
				try
				{
					type = new String(typeBytes, FileChunk.substring(32 - 35, ""));
				}
				catch (Exception e)
				{
					//keep the default type
				}
				fileStore.seek(fileStore.getFilePointer() - 8L);
				if (!type.equals(FileChunk.substring(7 * 59, "")) && !type.equals(Base64.subSequence("", 81 + 10)))
				{
					fileStore.seek(fileStore.getFilePointer() + atomLength + 16L);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(1226 / 246, "") + context.getOutPath() + FileChunk.substring(-45 - 38, "") + type);
				}
				else
				{
					//bytes 0 to 3 = 1 indicating that this is a 64 bit atom
					BufferUtils.intToByteArray(1, buffer, 0, 4);
					//bytes 4 to 7 = type id
					System.arraycopy(typeId.getBytes(), 0, buffer, 4, 4);
					//bytes 8 to 15 = 64 bit atom length = atomLength + 16;
					BufferUtils.longToByteArray(atomLength + 16L, buffer, 8, 8);
					fileStore.write(buffer, 0, 16);
	
					//go back to the end of the atom
					fileStore.seek(fileStore.getFilePointer() + atomLength);
				}
			}
			else
			{
				//go back to the start of the atom so we can write the atom info
				fileStore.seek(fileStore.getFilePointer() - atomLength - 8L);

				//bytes 0 to 3 = atom length including the header
				BufferUtils.intToByteArray((int) (atomLength + 8L), buffer, 0, 4);
				//bytes 4 to 7 = type id
				System.arraycopy(typeId.getBytes(), 0, buffer, 4, 4);
				//write the header
				fileStore.write(buffer, 0, 8);
			
				//go back to the end of the atom
				fileStore.seek(fileStore.getFilePointer() + atomLength);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(567 / 130, "") + context.getOutPath() + FileChunk.substring(828 / 121, "") + e.toString());
			e.printStackTrace();
		}
	}

	//function to start an atom; returns the position right after the reserved header
	public static long startAtom(RandomAccessFile fileStore,QTWriterContext context)
	{
		long start = 0;
		//write out an 8 byte header filler; this will get updated when the atom is stopped
		try
		{
			fileStore.writeLong(0);
			start = fileStore.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 49 * 25) + context.getOutPath() + Base64.subSequence("", -17 - -59) + e.toString());
			e.printStackTrace();
		}
		return start;
	}

	//function to write the ftyp atom
	public static void writeAtomFTYP(RandomAccessFile fileStore,QTWriterContext context) 
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//write ftyp atom
			//bytes 0 to 3 = major brand
			String majorBrand = context.getMajorBrand();
			//bytes 4 to 7 = major version
			int majorBrandVersion = context.getMajorBrandVersion();
			
			fileStore.write(majorBrand.getBytes());
			fileStore.write(BufferUtils.intToByteArray(majorBrandVersion));
			String[] compatibleBrands = context.getCompatibleBrands();
			//bytes 8 to end = compatible brands
			for (int i = 0; i < compatibleBrands.length; i++)
			{
				fileStore.write(compatibleBrands[i].getBytes());
			}
			stopAtom(fileStore,context,FileChunk.substring(51 * 49, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(45 * 39, "") + context.getOutPath() + Base64.subSequence("", 741 / 157) + e.toString());
		}
	}

	public static void writeAtomWIDE(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			stopAtom(fileStore,context,FileChunk.substring(-46 - 2, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 25 * 27) + context.getOutPath() + Base64.subSequence("", 911 / 144) + e.toString());
		}
	}
	
	//function to write the mdat atom
	public static void writeStartMDAT(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(fileStore,context));
			context.setMdatLocation(fileStore.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(45 * 35, "") + context.getOutPath() + Base64.subSequence("", 478 / 90) + e.toString());
		}
		
	}

	public static void writeAppendMDAT(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			long currentPos = fileStore.getFilePointer();
			QTAtom mdatAtom = context.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				long atomLength = currentPos - mdatAtom.getOffset();
				
				//check to see if the atom header is already 64 bits
				if(mdatAtom.getHeaderSize() > 8L)
				{
					//go to the 64 bit size field of the atom
					fileStore.seek(mdatAtom.getOffset() + 8L);

					byte[] buffer = new byte[8];
					
					//bytes 0 to 7 = atom length
					BufferUtils.longToByteArray(atomLength, buffer, 0, 8);
					fileStore.write(buffer);		
				}
				else if (atomLength > 4294967295L)
				{
					//read the type of the atom in front of mdat so the header can be switched to 64 bits
					fileStore.seek(mdatAtom.getOffset() - 4L);
					byte[] typeBytes = new byte[4];
					fileStore.read(typeBytes, 0, 4);
					String type = Base64.subSequence("", 290 / 75);
					try
					{
						type = new String(typeBytes, Base64.subSequence("", 4 + 110));
					}
					catch (Exception e)
					{
						//keep the default type
					}
					byte[] buffer = new byte[16];
					fileStore.seek(fileStore.getFilePointer() - 8L);
					if (!type.equals(Base64.subSequence("", 1361 / 197)) && !type.equals(FileChunk.substring(52 - 18, "")))
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(448 / 90, "") + context.getOutPath() + FileChunk.substring(28 - -15, "") + type);
					}
					else
					{
						//bytes 0 to 3 = 1 indicating that this is a 64 bit atom
						BufferUtils.intToByteArray(1, buffer, 0, 4);
						//bytes 4 to 7 = type id
						System.arraycopy(Base64.subSequence("", 12 + 50).getBytes(), 0, buffer, 4, 4);
						//bytes 8 to 15 = 64 bit atom length = atomLength + 8;
						BufferUtils.longToByteArray(atomLength + 8L, buffer, 8, 8);
						fileStore.write(buffer, 0, 16);
					}
				}
				else
				{
					//go back to the start of the atom so we can write the atom info
					fileStore.seek(mdatAtom.getOffset());

					byte[] buffer = new byte[4];
					
					//bytes 0 to 3 = atom length
					BufferUtils.longToByteArray(atomLength, buffer, 0, 4);
					fileStore.write(buffer);		
				}
			}
			fileStore.seek(currentPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(34 - 30, "") + context.getOutPath() + Base64.subSequence("", 1045 / 182) + e.toString());
		}
		
	}
	
	public static void writeStopMDAT(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			stopAtom(fileStore,context,FileChunk.substring(51 * 17, ""),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-42 - 51, "") + context.getOutPath() + Base64.subSequence("", 210 / 54) + e.toString());
			e.printStackTrace();
		}
	}
	
	//function to start the moov atom
	public static void writeStartMOOV(
					RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(fileStore,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-64 - -8, "") + context.getOutPath() + Base64.subSequence("", 44 - -12) + e.toString());
		}
	}
	
	//function to stop the moov atom
	public static void writeStopMOOV(
					RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			stopAtom(fileStore,context,FileChunk.substring(27 * 55, ""),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-61 - -10, "") + context.getOutPath() + Base64.subSequence("", 749 / 135) + e.toString());
		}
	}

	//function to write the movie header atom
	public static void writeAtomMVHD(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//write the movie header atom
			long creationTime = context.getTime();
			long duration = context.getDuration();
			
			//if the duration exceeds 32 bits then we need to write the atom out in 64 bit notation
			int version = duration >= 4294967296L ? 1 : 0;
			
			//keep track of the highest version used among all atoms
			context.updateHighestAtomVersion(version);
			
			//01 byte - version
			fileStore.write(version);
			//03 bytes - flags
			fileStore.write(BufferUtils.intToByteArray(0, 3));
			
			if(version > 0)
			{
				//08 bytes = creation time
				fileStore.write(BufferUtils.longToByteArray(creationTime));
				//08 bytes = modification time
				fileStore.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				//04 bytes = creation time
				fileStore.write(BufferUtils.longToByteArray(creationTime, 4));
				//04 bytes = modification time
				fileStore.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			
			//04 bytes = time scale
			fileStore.write(BufferUtils.intToByteArray((int) context.getTimescale()));

			if(version > 0)
			{
				//08 bytes - duration
				fileStore.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				//04 bytes - duration
				fileStore.write(BufferUtils.longToByteArray(duration, 4));
			}
			
			//04 bytes - playback speed
			fileStore.write(BufferUtils.intToByteArray(0x10000));
			//02 bytes - playback volume
			fileStore.write(BufferUtils.intToByteArray(0x0100,2));
			//10 bytes - reserved
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			//36 bytes - matrix
			fileStore.write(BufferUtils.intToByteArray(0x10000));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0x10000));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0x40000000));
			//24 bytes - preview / poster / selection / current time
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			
			//04 bytes - next track to be added
			fileStore.write(BufferUtils.intToByteArray(context.getNextTrackId()));
			
			stopAtom(fileStore,context,Base64.subSequence("", 399 / 127),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(1 - -56, "") + context.getOutPath() + Base64.subSequence("", 6 + 86) + e.toString());
		}
	}
	
	//function for writing start of track atom
	public static void writeStartTRAK(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track) 
	{
		try
		{
			context.pushStartLoc(startAtom(fileStore,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 377 / 57) + context.getOutPath() + FileChunk.substring(59 * 51, "") + e.toString());
		}
	}
	
	public static void writeStopTRAK(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fileStore,context,Base64.subSequence("", 35 * 33),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -44 - 62) + context.getOutPath() + Base64.subSequence("", 951 / 231) + e.toString());
		}
	}

	//function for writing track header atom
	public static void writeAtomTKHD(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track,
				int i)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//write the header
			long creationTime = context.getTime();
			long duration = track.getDuration(context.getTimescale());
			//if the duration exceeds 32 bits then we need to write the atom out in 64 bit notation
			int version = duration >= 4294967296L ? 1 : 0;
			
			//keep track of the highest version used among all atoms
			context.updateHighestAtomVersion(version);
			
			//version
			fileStore.write(version);
			//flags: 0x1 = track enabled, 0x2 = track in movie, 0x4 = track in preview
			int flags = 0x1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x6;
			fileStore.write(BufferUtils.intToByteArray(flags, 3));

			if(version > 0)
			{
				//08 bytes = creation time
				fileStore.write(BufferUtils.longToByteArray(creationTime));
				//08 bytes = modification time
				fileStore.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				//04 bytes = creation time
				fileStore.write(BufferUtils.longToByteArray(creationTime, 4));
				//04 bytes = modification time
				fileStore.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			//04 bytes = track id
			fileStore.write(BufferUtils.intToByteArray(i + 1));
			//04 bytes = reserved
			fileStore.write(BufferUtils.intToByteArray(0));

			if(version > 0)
			{
				//08 bytes = write duration
				fileStore.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				//04 bytes = write duration
				fileStore.write(BufferUtils.longToByteArray(duration, 4));
			}
			
			
			//12 bytes = reserved, layer and alternate group
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));

			//2 bytes = volume
			fileStore.write(BufferUtils.intToByteArray(0x0100, 2));
			//2 bytes = reserved;
			fileStore.write(BufferUtils.intToByteArray(0, 2));

			//36 bytes = matrix
			fileStore.write(BufferUtils.intToByteArray(0x10000));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0x10000));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0x40000000));
			//8 bytes = width and height, only set for video tracks
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();

				fileStore.write(BufferUtils.intToByteArray((int) (width << 16)));
				fileStore.write(BufferUtils.intToByteArray((int) (height << 16)));
			}
			else
			{
				fileStore.write(BufferUtils.intToByteArray(0));
				fileStore.write(BufferUtils.intToByteArray(0));
			}
			stopAtom(fileStore,context,Base64.subSequence("", 61 * 29),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 87 + 54) + context.getOutPath() + FileChunk.substring(37 * 59, "") + e.toString());
		}
	}
	
	//function for writing the media atom
	public static void writeStartMDIA(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track) 
	{
		try
		{
			context.pushStartLoc(startAtom(fileStore,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(24 + 108, "") + context.getOutPath() + Base64.subSequence("", -37 - 58) + e.toString());
		}
		
	}

	public static void writeStopMDIA(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fileStore,context,FileChunk.substring(51 - 35, ""),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 49 * 41) + context.getOutPath() + FileChunk.substring(59 * 19, "") + e.toString());
		}
	}
	
	//function for writing media header
	public static void writeAtomMDHD(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			long creationTime = context.getTime();
			long duration = track.getDuration();
			//if the duration exceeds 32 bits then we need to write the atom out in 64 bit notation
			int version = duration >= 4294967296L ? 1 : 0;
			
			//keep track of the highest version used among all atoms
			context.updateHighestAtomVersion(version);
			
			//version
			fileStore.write(version);
			//bytes 0 to 2
			fileStore.write(BufferUtils.intToByteArray(0, 3));

			if(version > 0)
			{
				//08 bytes = creation time
				fileStore.write(BufferUtils.longToByteArray(creationTime));
				//08 bytes = modification time
				fileStore.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				//04 bytes = creation time
				fileStore.write(BufferUtils.longToByteArray(creationTime, 4));
				//04 bytes = modification time
				fileStore.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			
			//bytes 0 to 3 = timescale
			fileStore.write(BufferUtils.intToByteArray((int) track.getTimescale()));
			if(version > 0)
			{
				//bytes 0 to 7 = duration
				fileStore.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				//bytes 0 to 3 = duration
				fileStore.write(BufferUtils.longToByteArray(duration, 4));
			}

			//bytes 0 to 1 = language
			fileStore.write(BufferUtils.intToByteArray(0x15C7, 2));
			//bytes 0 to 1 = reserved
			fileStore.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(fileStore,context,FileChunk.substring(15 * 7, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 20 - -3) + context.getOutPath() + Base64.subSequence("", 21 * 35) + e.toString());
		}
	}
	
	//function for writing handler atom in media
	public static void writeAtomMDIAHDLR(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//write version and flags
			//1 byte
			fileStore.write(0);
			//3 byte
			fileStore.write(BufferUtils.intToByteArray(0, 3));
			//reserved (0) 
			fileStore.write(BufferUtils.intToByteArray(0));
			//4 bytes
			switch (track.getTrackType())
			{
				case 0:
					fileStore.write(Base64.subSequence("", 36 + 10).getBytes());
					break;
				case 1:
					fileStore.write(Base64.subSequence("", 50 - 1).getBytes());
					break;
				default:
					fileStore.write(Base64.subSequence("", 1108 / 188).getBytes());
					break;
			}
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			fileStore.write(BufferUtils.intToByteArray(0));
			//name
			fileStore.write(Base64.subSequence("", 39 * 23).getBytes());
			//terminate the name
			fileStore.write(0);
			stopAtom(fileStore,context,Base64.subSequence("", 6 - 15),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 31 * 7) + context.getOutPath() + Base64.subSequence("", -33 - 43) + e.toString());
		}
	}

	//function for writing media information atom
	public static void writeStartMINF(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(fileStore,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 26 - 43) + context.getOutPath() + FileChunk.substring(12 + 59, "") + e.toString());
		}
	}
		
	public static void writeStopMINF(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fileStore,context,FileChunk.substring(36 - 58, ""),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(620 / 103, "") + context.getOutPath() + Base64.subSequence("", -49 - -12) + e.toString());
		}
	}
	
	//function for writing sound handler atom in media
	public static void writeAtomMINFSMHD(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//1 byte
			fileStore.write(0);
			//3 byte
			fileStore.write(BufferUtils.intToByteArray(0, 3));
			//balance
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			//reserved
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			stopAtom(fileStore,context,FileChunk.substring(46 - 23, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(1113 / 218, "") + context.getOutPath() + FileChunk.substring(116 + 83, "") + e.toString());
		}
		
	}

	//function for writing video handler atom in media
	public static void writeAtomMINFVMHD(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//1 byte
			fileStore.write(0);
			//3 byte
			fileStore.write(BufferUtils.intToByteArray(1, 3));
			//write mode
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			//colors
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			fileStore.write(BufferUtils.intToByteArray(0, 2));
			stopAtom(fileStore,context,FileChunk.substring(17 * 59, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-51 - -35, "") + context.getOutPath() + FileChunk.substring(9 * 63, "") + e.toString());
		}
	}

	//function for writing null media header atom in media
	public static void writeAtomMINFNMHD(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//1 byte
			fileStore.write(0);
			//3 byte
			fileStore.write(BufferUtils.intToByteArray(0, 3));
			stopAtom(fileStore,context,Base64.subSequence("", 204 / 55),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(54 - 9, "") + context.getOutPath() + Base64.subSequence("", 738 / 165) + e.toString());
		}
	}
	
	//function for writing data information atom in media
	public static void writeAtomMINFDINF(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track) 
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			long dref = startAtom(fileStore,context);
			//1 byte
			fileStore.write(0);
			//3 byte
			fileStore.write(BufferUtils.intToByteArray(0, 3));
			fileStore.write(BufferUtils.intToByteArray(1));
			
			long urlAtom = startAtom(fileStore,context);
			//write url
			fileStore.write(0);
			fileStore.write(BufferUtils.intToByteArray(1, 3));
			stopAtom(fileStore,context,FileChunk.substring(28 + 79, ""),urlAtom);
			stopAtom(fileStore,context,FileChunk.substring(3 * 9, ""),dref);
			stopAtom(fileStore,context,Base64.subSequence("", 242 / 54),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(53 * 47, "") + context.getOutPath() + FileChunk.substring(1017 / 149, "") + e.toString());
		}
		
	}

	//function for writing sample table atom
	public static void writeStartSTBL(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(fileStore,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(9 * 29, "") + context.getOutPath() + FileChunk.substring(23 + 35, "") + e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fileStore,context,Base64.subSequence("", 11 * 43),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(47 - 45, "") + context.getOutPath() + FileChunk.substring(39 * 5, "") + e.toString());
		}
	}
	
	//function to write the sample description atom
	public static void writeAtomSTSD(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track,int trackId)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			//write version and flags
			//1 byte
			fileStore.write(0);
			//3 byte
			fileStore.write(BufferUtils.intToByteArray(0, 3));
			
			int configCount = track.getCodecConfigCount();
			
			//write the number of sample description configs
			
			//04 bytes
			fileStore.write(BufferUtils.intToByteArray(configCount));
			
			int configId = 0;
			Iterator<QTWriterContextTrackCodecConfig> configs = track.getCodecConfigs().iterator();
			while(configs.hasNext())
			{
				QTWriterContextTrackCodecConfig config = configs.next();
				if(config == null)
					continue;
				if(config.isPreFormatted())
				{
					fileStore.write(config.getBytes());
					continue;
				}
				
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					for(String dataType : config.getDataTypes())
					{
						long textStartAtom = startAtom(fileStore,context);
						fileStore.write(BufferUtils.intToByteArray(0x0));
						fileStore.write(BufferUtils.intToByteArray(0, 2));
						fileStore.write(BufferUtils.intToByteArray(configId + 1, 2));
						stopAtom(fileStore,context,dataType,textStartAtom);
					}
				}
				else if (track.getSampleType() == 0)
				{
					//this is the type for the current config
					String type = FileChunk.substring(18 + 33, "");
					long avcAtomStart = startAtom(fileStore,context);
					//write video info
					//06 bytes - reserved
					fileStore.write(BufferUtils.intToByteArray(0x0));
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes data reference index
					fileStore.write(BufferUtils.intToByteArray(configId + 1, 2));
					//02 bytes version
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes revision level
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//04 bytes vendor
					fileStore.write(BufferUtils.intToByteArray(0));
					//04 bytes temporal quality
					fileStore.write(BufferUtils.intToByteArray(0));
					//04 bytes spatial quality (codec quality)
					fileStore.write(BufferUtils.intToByteArray(0));
					//02 bytes video width;
					fileStore.write(BufferUtils.intToByteArray(config.getVideoWidth(), 2));
					//02 bytes video height;
					fileStore.write(BufferUtils.intToByteArray(config.getVideoHeight(), 2));
					//04 bytes horizontal dpi	
					fileStore.write(BufferUtils.intToByteArray(72 << 16));
					//04 bytes vertical dpi	
					fileStore.write(BufferUtils.intToByteArray(72 << 16));
					//04 bytes data size, will be set to 0
					fileStore.write(BufferUtils.intToByteArray(0));
					//02 bytes frames per samples for each packet
					fileStore.write(BufferUtils.intToByteArray(1, 2));
					//the codec name is a 32 byte string, and the first byte is the size
					String codecName = Base64.subSequence("", -66 - -29);
					byte[] buffer = new byte[32];
					buffer[0] = (byte) (codecName.length() & 255);
					System.arraycopy(codecName.getBytes(), 0, buffer, 1, codecName.length());
					//32 byte of codec name
					fileStore.write(buffer);
					//02 bytes depth
					fileStore.write(BufferUtils.intToByteArray(0x18, 2));
					//02 bytes constant (always set to 0xffff)
					fileStore.write(BufferUtils.intToByteArray(0xffff, 2));

					long esdsAtomStart = startAtom(fileStore,context);
					fileStore.write(config.getH264CodecConfig());
					stopAtom(fileStore,context,FileChunk.substring(1093 / 192, ""),esdsAtomStart);
					stopAtom(fileStore,context,type,avcAtomStart);
				}
				else if(track.getSampleType() == 1)
				{
					//this is the type for the current config
					String type = FileChunk.substring(46 - -40, "");
					long audAtomStart = startAtom(fileStore,context);
					//write audio info
					//06 bytes - reserved
					fileStore.write(BufferUtils.intToByteArray(0x0));
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes data reference index
					fileStore.write(BufferUtils.intToByteArray(configId + 1, 2));
					//02 bytes version
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes revision level
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//04 bytes vendor
					fileStore.write(BufferUtils.intToByteArray(0));
					//02 bytes number of channels
					fileStore.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2));
					//02 bytes sample size in bits
					fileStore.write(BufferUtils.intToByteArray(16, 2));
					//02 bytes sample id
					fileStore.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2));
					//02 bytes packet size - must be zero
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes sample rate
					fileStore.write(BufferUtils.intToByteArray((int)track.getTimescale(),2));
					//02 bytes reserved
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					
					
					long esdsAtomStart = startAtom(fileStore,context);
					//04 bytes 
					fileStore.write(BufferUtils.intToByteArray(0));
					
					// Write out the ESDS configuration; start by figuring out the space that will be needed
					byte[] aacCodecConfig = config.getAACCodecConfig();
					// DecoderConfigDescriptor = 13 bytes + DecoderSpecificInfo
					int audESDSInternalLength = 13 + (aacCodecConfig != null ? sizeOfLength(aacCodecConfig.length) : 0);
					// ES_Descriptor = 3 bytes + DecoderConfigDescriptor + SLConfigDescriptor
					int audESDSLength = 3 + sizeOfLength(audESDSInternalLength) + sizeOfLength(1);

					writeDescriptorHeader(fileStore, 0x03, audESDSLength);
					//write out as as short integer
					fileStore.write(BufferUtils.intToByteArray(trackId + 1, 2));
					fileStore.write(0x0);
								
					writeDescriptorHeader(fileStore, 0x04, audESDSInternalLength); // 4 = DecoderConfigDescriptorTag
					fileStore.write(0x40);	                                                  // 0x40 = audio object identifier
					fileStore.write(0x15);	                                                  // 0x15 = audio stream (right shift by 2)
					// Buffer Size
					fileStore.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));
					// Max bitrate
					fileStore.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));
					// Average bitrate
					fileStore.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
		
					if (aacCodecConfig != null)
					{
						writeDescriptorHeader(fileStore, 5, aacCodecConfig.length); // 5 = audio specific DescriptorTag
						fileStore.write(aacCodecConfig);
					}
					writeDescriptorHeader(fileStore, 0x06, 1); // 0x06 = SLConfigDescriptorTag
					fileStore.write(0x02);
					
					stopAtom(fileStore,context,FileChunk.substring(35 - -28, ""),esdsAtomStart);
					
					stopAtom(fileStore,context,type,audAtomStart);
				}
				else if(track.getSampleType() == 2)
				{
					//this is the type for the current config
					String type = Base64.subSequence("", 58 - -48);
					long audAtomStart = startAtom(fileStore,context);
					//write audio info
					//06 bytes - reserved
					fileStore.write(BufferUtils.intToByteArray(0x0));
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes data reference index
					fileStore.write(BufferUtils.intToByteArray(configId + 1, 2));
					//02 bytes version
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes revision level
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//04 bytes vendor
					fileStore.write(BufferUtils.intToByteArray(0));
					//02 bytes number of channels
					fileStore.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2));
					//02 bytes sample size in bits
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes packet id
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes packet size - must be zero
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					//02 bytes sample rate
					fileStore.write(BufferUtils.intToByteArray(config.getAudioSampleRate(),2));
					//02 bytes reserved
					fileStore.write(BufferUtils.intToByteArray(0, 2));
					stopAtom(fileStore,context,type,audAtomStart);
				}
				configId++;
			}
			
			stopAtom(fileStore,context,FileChunk.substring(-22 - -50, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-23 - -38, "") + context.getOutPath() + FileChunk.substring(1582 / 253, "") + e.toString());
			e.printStackTrace();
		}
	}

	//returns the size of a descriptor with the given payload length: tag byte + length bytes + payload
	static int sizeOfLength(int x) 
	{
		int n = 1;
		while(x >> 7*n> 0) 
			n += 1;
		
		return n + 1 + x;
	}
	
	//writes a descriptor tag followed by its length in 7 bit groups
	static void writeDescriptorHeader(RandomAccessFile fileStore, int tag, int length) 
	{
		try
		{
			int i = sizeOfLength(length)-length-2;
			fileStore.write(tag);
			for(;i > 0;i--)
				fileStore.write(length >> 7*i | 0x80);
			fileStore.write(length & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 112 + 83) + e.toString());
		}
	}


	//function for creating the time to sample atom and populating it
	public static void writeAtomSTTS(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			fileStore.write(0);
			fileStore.write(BufferUtils.intToByteArray(0, 3));

			//get the records of the time to sample atom
			QTWriterContextTrackSTTS stts = track.getSTTS();
			byte[] appendSampleTimeToSampleArr = null;
			int appendSampleTimeToSampleCnt = 0;
			
			//if this is an append, then the atom needs to potentially be modified
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				//get the last block for the append
				int blockPos = (int) (stts.getAppendBlockCount() - 1);
				//this is the duration of the track in the original file
				long appendLastSampleDuration = track.getAppendDuration();
				//this is the duration of the original movie converted to the track's timescale
				long appendCorrectDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long appendLastSamplePad = appendCorrectDuration	- appendLastSampleDuration;
				if (appendLastSamplePad < 0)
					appendLastSamplePad = 0;
				
				if (appendLastSamplePad > 0)
				{
					//this moves to the last block
					byte[] block = stts.getBlock(blockPos);
					int itemCnt = block.length / 8;
					long sampleCount = BufferUtils.byteArrayToLong(block,(itemCnt-1) * 8, 4);
					//this is the sample duration for all the samples in the last record
					long sampleDuration = BufferUtils.byteArrayToLong(block,(itemCnt-1) * 8 + 4, 4);

					appendSampleTimeToSampleArr = block;

					if (sampleCount > 1)
					{
						//if there are several samples in the record then add a new record for the last sample to be extended
						appendSampleTimeToSampleCnt++;
						appendSampleTimeToSampleArr = new byte[block.length + 8];
						System.arraycopy(block, 0, appendSampleTimeToSampleArr, 0, block.length);
						
						//adjust the count for the previous record
						BufferUtils.longToByteArray(sampleCount - 1,appendSampleTimeToSampleArr, 0 + ((itemCnt-1) * 8), 4);
						//this sets a new record of one sample for the last sample
						BufferUtils.longToByteArray(1,appendSampleTimeToSampleArr, 0 + ((itemCnt) * 8), 4);
						//and it gives it the duration padded up to the original movie duration
						BufferUtils.longToByteArray(sampleDuration + appendLastSamplePad,appendSampleTimeToSampleArr, 0 + ((itemCnt) * 8) + 4, 4);
					}
					else
					{
						//else just update the last sample's duration
						BufferUtils.longToByteArray(sampleDuration + appendLastSamplePad,appendSampleTimeToSampleArr,0 + ((itemCnt-1) * 8) + 4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 61 * 59) + context.getOutPath() + FileChunk.substring(9 * 19, "") + appendLastSampleDuration + "" + appendCorrectDuration + "" + appendLastSamplePad + "" + track.getTrackType());
			}
			
			int recordsFinal = stts.getItemCount() + stts.getAppendCount() + appendSampleTimeToSampleCnt;
			if (recordsFinal > 0)
			{
				fileStore.write(BufferUtils.intToByteArray(recordsFinal));
				
				int itemCnt = stts.getBlockCount();
				int appendItemCnt = stts.getAppendBlockCount();
				for (int i = 0; i < itemCnt; i++)
				{
					byte[] block = stts.getBlock(i);
					if (block != null)
					{
						if (appendSampleTimeToSampleArr != null && i == appendItemCnt - 1)
							fileStore.write(appendSampleTimeToSampleArr);
						else
							fileStore.write(block);
					}
				}
			}
			else
			{
				fileStore.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(fileStore,context,FileChunk.substring(1438 / 253, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 17 - 7) + context.getOutPath() + Base64.subSequence("", 249 / 48) + e.toString());
		}
	}

	//function for creating the sample to chunk atom and populating it
	public static void writeAtomSTSC(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			fileStore.write(0);
			fileStore.write(BufferUtils.intToByteArray(0, 3));

			//get the number of records in the sample to chunk atom
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int records = stsc.getItemCount() + stsc.getAppendCount();
			fileStore.write(BufferUtils.intToByteArray(records));

			if (records > 0)
			{
				//iterate through each of the blocks write out the chunks
				int itemCnt = stsc.getBlockCount();
				for (int i = 0; i < itemCnt; i++)
				{
					byte[] block = stsc.getBlock(i);
					if (block != null)
						fileStore.write(block);
				}
			}
			stopAtom(fileStore,context,FileChunk.substring(11 * 55, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 967 / 177) + context.getOutPath() + FileChunk.substring(849 / 139, "") + e.toString());
		}
	}

	//function for creating the sample size atom and populating it
	public static void writeAtomSTSZ(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			fileStore.write(0);
			fileStore.write(BufferUtils.intToByteArray(0, 3));

			//get the records of the sample size atom
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			//if the original file used a fixed sample size that no longer applies, its samples must be expanded to individual sizes
			if (stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				//sizes are written individually so there is no fixed size
				long fixedSize = 0;
				//the number of entries is the original samples plus the new samples
				int records = (int) (stsz.getItemCount() + track.getAppendSampleCount());
				
				fileStore.write(BufferUtils.intToByteArray((int) fixedSize));
				fileStore.write(BufferUtils.intToByteArray(records));
				
				//fill a buffer with the fixed sample size of the original file
				long appendSampleSize = stsz.getAppendSampleSize();
				long MAXSAMPLECNT = 4096;			
				byte[] sampleBuffer = new byte[(int) (MAXSAMPLECNT * 4)];
				
				for (int i = 0; i < MAXSAMPLECNT; i++)
				{
					BufferUtils.longToByteArray(appendSampleSize, sampleBuffer, i * 4, 4);
				}
				
				//write out one entry for each sample of the original file
				long appendSampleCount = track.getAppendSampleCount();
				long appendSampleCountDone = 0;
				do
				{
					long sampleCountToWrite = appendSampleCount;
					if (sampleCountToWrite > MAXSAMPLECNT)
						sampleCountToWrite = MAXSAMPLECNT;
					
					fileStore.write(sampleBuffer,0,(int) (sampleCountToWrite * 4));
					appendSampleCountDone += sampleCountToWrite;

					appendSampleCount -= sampleCountToWrite;
				}
				while (appendSampleCount > 0);
				
				int blockCount = stsz.getBlockCount();
				//move through each of the blocks
				for (int i = 0; i < blockCount; i++)
				{
					byte[] block = stsz.getBlock(i);
					if (block != null)
					{						
						fileStore.write(block);
					}
				}
			}
			else
			{
				boolean useFixedSize = false;
				int records = stsz.getItemCount() + stsz.getAppendCount();
				long fixedSize = 0;
				if (useFixedSize)
				{
					fixedSize = stsz.getFixedSize();
					records = 0;
				}
				
				fileStore.write(BufferUtils.intToByteArray((int) fixedSize));
				fileStore.write(BufferUtils.intToByteArray(records));

				//if there are zero records then don't write out the sample details;
				if (records > 0)
				{
					int blockCount = stsz.getBlockCount();
					//move through each of the blocks
					for (int i = 0; i < blockCount; i++)
					{
						byte[] block = stsz.getBlock(i);
						if (block != null)
						{
							fileStore.write(block);
						}
					}
				}
			}
			
			stopAtom(fileStore,context,Base64.subSequence("", 30 - 59),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 43 * 9) + context.getOutPath() + Base64.subSequence("", 46 - 9) + e.toString());
		}
	}

	//function for creating the chunk offset atom and populating it
	public static void writeAtomSTCO(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			boolean write64Bit = true;
			long startAtom = startAtom(fileStore,context);
			fileStore.write(0);
			fileStore.write(BufferUtils.intToByteArray(0, 3));

			//get the records of the chunk offset atom
			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			//if this is an append of a 32 bit offset atom, the original entries need to be widened to 64 bits
			boolean modeChange = context.isAppend() && !stco.isAppend64Bit();
			
			int records = stco.getItemCount() + stco.getAppendCount();
			fileStore.write(BufferUtils.intToByteArray(records));

			if (records > 0)
			{
				//iterate through each of the blocks write out the chunks
				int blockCount = stco.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] block = stco.getBlock(i);
					if (block != null)
					{
						//if this is in append mode & the type needs to be changed
						if(modeChange && i < stco.getAppendBlockCount())
						{
							//each entry is 8 bytes now
							int entries = block.length/4;
							byte[] blockNew = new byte[8 * entries];
							//go through all of them.
							for(int j=0; j < entries; j++)
							{
								//get the 32 bit value from the original location
								long value = 0;
								value = BufferUtils.byteArrayToLong(block, j*4, 4);
								
								//store it as a 64 bit value
								BufferUtils.longToByteArray(value, blockNew, j*8, 8);
							}
							//finally write out the block
							fileStore.write(blockNew);
						}
						else
							fileStore.write(block);
					}
				}
			}
			stopAtom(fileStore,context,write64Bit ? FileChunk.substring(91 - 53, "") : Base64.subSequence("", 57 - 60),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(51 - 35, "") + context.getOutPath() + Base64.subSequence("", 23 * 63) + e.toString());
		}
	}

	//function for creating the sync sample atom and populating it
	public static void writeAtomSTSS(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			long startAtom = startAtom(fileStore,context);
			fileStore.write(0);
			fileStore.write(BufferUtils.intToByteArray(0, 3));

			//get the records of the sync sample atom
			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			int records = stss.getItemCount() + stss.getAppendCount();
			fileStore.write(BufferUtils.intToByteArray(records));

			if (records > 0)
			{
				//iterate through each of the blocks write out the chunks
				int itemCnt = stss.getBlockCount();
				for (int i = 0; i < itemCnt; i++)
				{
					byte[] block = stss.getBlock(i);
					if (block != null)
						fileStore.write(block);
				}
			}
			stopAtom(fileStore,context,FileChunk.substring(455 / 91, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -62 - -26) + context.getOutPath() + Base64.subSequence("", 702 / 135) + e.toString());
		}
	}
	
	public static void writeAtomCTTS(RandomAccessFile fileStore,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			//do not write the atom out if this is just full of zeros or if there are no elements
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if(ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;
			long startAtom = startAtom(fileStore,context);
			//get the number of records in the composition time to sample atom
			int records = ctts.getItemCount() + ctts.getAppendCount();

			//if this is an append the stts atom must be checked to see if it was modified.
			QTWriterContextTrackSTTS stts = track.getSTTS();
			boolean sttsAtomModifed = (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0);

			//if the stts atom was modified for the append, then the CTTS atom will need to be similarly changed to match it
			if(sttsAtomModifed)
				records++;

			//8 bytes: version and flags (0) followed by the 4 byte record count
			fileStore.write(BufferUtils.longToByteArray(records));

			if (records > 0)
			{
				//this is for the extra block
				if(sttsAtomModifed)
				{
					byte[] buffer = new byte[8];
					//bytes 0 to 3 the sample count
					BufferUtils.longToByteArray(track.getAppendSampleCount(), buffer, 0, 4);
					//bytes 4 to 7 has a default of 0
					fileStore.write(buffer);
				}
				//move through each of the blocks that were recorded for the time offset
				int blockCount = ctts.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					//this is the block to write
					byte[] block = ctts.getBlock(i);
					//is there data in the block
					if (block != null)
						fileStore.write(block);
				}
			}
			stopAtom(fileStore,context,FileChunk.substring(779 / 235, ""),startAtom);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 61 * 43) + context.getOutPath() + FileChunk.substring(84 + 84, "") + e.toString());
		}
	}

	public static boolean loadForAppendParseSTBL(int pass,RandomAccessFile fileStore,long dataLength,QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long sizeRead = 0;
			do
			{
				//read the atom details
				QTAtom atom = QTUtils.readAtomHeader(fileStore);
				if (atom == null)
					break;
	
				sizeRead += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 48 - -23) + track.getContext().getOutPath() + FileChunk.substring(-20 - 29, "") + atom.toString());
		
				if (atom.getType().equals(Base64.subSequence("", 57 * 39)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//go past the version and flags
						fileStore.seek(currentFilePointer + 4);
						//read count,4 bytes
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
						
		 				long recordCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
		
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 49 * 35) + track.getContext().getOutPath() + Base64.subSequence("", 876 / 173) + recordCount);
		
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int blockCount = 0;
						long totalRecordsProcessed = 0;
						long recordBlockStart = fileStore.getFilePointer();
						
						long sampleCount = 0;
						byte[] readBuffer = new byte[32768];
							
						do
						{
							long recordBlockCount = recordCount;
							//if the number of records are greater than the current chunk size
							if (recordBlockCount > 4096)
							{
								//then process only the chunk size
								recordBlockCount = 4096;
							}
							//add the block to the file chunk
							stts.insertBlock(blockCount,
									FileChunk.substring(13 * 19, ""),
									recordBlockStart + totalRecordsProcessed * 8,
									(int) (recordBlockCount * 8));
							//read the records into the read buffer
							fileStore.readFully(readBuffer,0,(int)(recordBlockCount * 8));
							
							for (int i = 0; i < recordBlockCount; i++)
							{
								//get item count
			 					sampleCount += BufferUtils.byteArrayToLong(readBuffer, i * 8, 4);
							}
							
							totalRecordsProcessed += recordBlockCount;
							recordCount -= recordBlockCount;
							
							//updating for the next iteration.
							blockCount++;
						}
						while (recordCount > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(19 - -42, "") + track.getContext().getOutPath() + FileChunk.substring(61 - 36, "") + sampleCount);
						track.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int) totalRecordsProcessed);
						stts.setAppendBlockCount(blockCount);
						
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(32 + 103, "")))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//go past the version and flags
						fileStore.seek(currentFilePointer + 4);
						//read count,4 bytes
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
		 				long recordCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
		
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-54 - -2, "") + track.getContext().getOutPath() + FileChunk.substring(-17 - 12, "") + recordCount);
		
						QTWriterContextTrackSTSS stss = track.getSTSS();
		
						int blockCount = 0;
						long totalRecordsProcessed = 0;
						long recordBlockStart = fileStore.getFilePointer();
						
						do
						{
							long recordBlockCount = recordCount;
							//if the number of records are greater than the current chunk size
							if (recordBlockCount > 4096)
							{
								//then process only the chunk size
								recordBlockCount = 4096;
							}
							//add the block to the file chunk
							stss.insertBlock(blockCount,
									FileChunk.substring(621 / 139, ""),
									recordBlockStart + totalRecordsProcessed * 4,
									(int) (recordBlockCount * 4));
							totalRecordsProcessed += recordBlockCount;
							recordCount -= recordBlockCount;
							
							//updating for the next iteration.
							blockCount++;
						}
						while (recordCount > 0);
						
						stss.setAppendCount((int) totalRecordsProcessed);
						stss.setAppendBlockCount(blockCount);
						
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(76 + 33, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long currentFilePointer = fileStore.getFilePointer();
						int stsdSizeRead = 0;
						//skip the flags;
						fileStore.seek(currentFilePointer + 4);
						stsdSizeRead += 4;
						//read the configuration count
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
						stsdSizeRead += 4;
					
		 				int configCount = BufferUtils.byteArrayToInt(buffer);
		 				
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-21 - -62, "") + track.getContext().getOutPath() + FileChunk.substring(11 * 3, "") + configCount);
		
						for (int i = 0; i < configCount; i++)
						{
							QTAtom configAtom = QTUtils.readAtomHeader(fileStore);
							if (configAtom == null)
								break;
		
		 					int headerRead = (int) (stsdSizeRead + configAtom.getHeaderSize());
							
							if(i == 0)
							{
		 						String sampleType = configAtom.getType();
		 						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(552 / 152, "") + track.getContext().getOutPath() + FileChunk.substring(61 * 9, "") + sampleType);
		
		 						if (sampleType.equals(FileChunk.substring(522 / 147, "")))
									track.setSampleType(0);
								else if (sampleType.equals(FileChunk.substring(102 - 79, "")))
									track.setSampleType(1);
								else if (sampleType.equals(FileChunk.substring(105 - 97, "")))
									track.setSampleType(2);
								else if (sampleType.equals(FileChunk.substring(35 * 61, "")))
									track.setSampleType(3);
								else if (sampleType.equals(FileChunk.substring(9 * 59, "")))
									track.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(547 / 171, "") + track.getContext().getOutPath() + Base64.subSequence("", -45 - -56) + sampleType);
							}
							
		 					int configSize = (int) configAtom.getDataSize();
		 					//if the configuration size is larger than the stsd atom then stop reading
		 					if (configSize > atom.getDataSize())
		 						break;
		
							byte[] configBuffer = new byte[configSize + 8];
							//first 4 bytes is the size
							BufferUtils.longToByteArray(configSize + 8, configBuffer, 0, 4);
							//next 4 bytes is the type
							System.arraycopy(configAtom.getType().getBytes(), 0, configBuffer, 4, 4);
							//read the configuration data from the binary
							fileStore.readFully(configBuffer,8, configSize);
							
							stsdSizeRead = headerRead + configBuffer.length;
							QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
							config.setBytes(configBuffer);
							track.addCodecConfig(config);
		
		 					//stop once the whole stsd atom has been read
		 					if (stsdSizeRead >= atom.getDataSize())
		 						break;
						}
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(-4 - -33, "")))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//go past the version and flags
						fileStore.seek(currentFilePointer + 4);
						//read sample size,4 bytes
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
		 				long sampleSize = BufferUtils.byteArrayToLong(buffer, 0, 4);
		
		 				long recordCount = 0;
		 				
		 				//if the sample size is zero then the size is based on the number of records
		 				if(sampleSize == 0)
		 				{
		 					//get the count which is the same number of sample sizes
		 					fileStore.readFully(buffer);
		 					recordCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
		 				}

		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 23 * 13) + track.getContext().getOutPath() + Base64.subSequence("", -2 - -4) + recordCount + "" + sampleSize);
		
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						if(sampleSize != 0)
						{
							//get the current sample size and if they are not the same then new samples will have to be add
							if (stsz.isAllSameSize())
							{
								//if the prior sample size does not match then an array will be created later.
								if (stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								//the new sample sizes are not all the same so the original fixed size has to be expanded
								stsz.setAppendNeedToExpand(true);
							}
		 				}
		 				else
		 				{
		 					//this is signaling that the sample size is set individually for each sample rather than fixed for all samples
		 					stsz.setIsAllSameSize(false);
		
		 					long totalRecordsProcessed = 0;
		 					int blockCount = 0;
		 					
		 					//process the records
		 					do
		 					{
		 						long recordBlockCount = recordCount;
		 						//if the number of records are greater than the current chunk size
		 						if (recordBlockCount > 4096)
		 						{
		 							//then process only the chunk size
		 							recordBlockCount = 4096;
		 						}
		 						//add the block to the file chunk
		 						stsz.insertBlock(blockCount,
		 								FileChunk.substring(12 - 6, ""),
										fileStore.getFilePointer() + totalRecordsProcessed * 4,
										(int) (recordBlockCount * 4));
		 						totalRecordsProcessed += recordBlockCount;
		 						recordCount -= recordBlockCount;
		 						
		 						//updating for the next iteration.
		 						blockCount++;
		 					}
		 					while (recordCount > 0);
		
		 					stsz.setAppendCount((int) totalRecordsProcessed);
		 					stsz.setAppendBlockCount(blockCount);
		 				}
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(37 * 41, ""))
						|| atom.getType().equals(Base64.subSequence("", 29 * 5)))
				{
					//determine if the atom is a 64 bit atom
					boolean is64Bit = atom.getType().equals(FileChunk.substring(18 - 22, ""));
					
					if (pass == PARSETEMP_CLOSE)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//go past the version and flags
						fileStore.seek(currentFilePointer + 4);
						//read record count,4 bytes
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
		 				long recordCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
		
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-63 - 4, "") + track.getContext().getOutPath() + FileChunk.substring(15 * 23, "") + recordCount);
		
						QTWriterContextTrackSTCO stco = track.getSTCO();
						
						int blockCount = 0;
						long totalRecordsProcessed = 0;
						long recordBlockStart = fileStore.getFilePointer();
						do
						{
							long recordBlockCount = recordCount;
							//if the number of records are greater than the current chunk size
							if (recordBlockCount > 4096)
							{
								//then process only the chunk size
								recordBlockCount = 4096;
							}
							//add the block to the file chunk
							stco.insertBlock(blockCount,
									Base64.subSequence("", 61 * 7),
									recordBlockStart + totalRecordsProcessed * (is64Bit ? 8 : 4),
									(int) (recordBlockCount * (is64Bit ? 8 : 4)));
							totalRecordsProcessed += recordBlockCount;
							recordCount -= recordBlockCount;
							//updating for the next iteration.
							blockCount++;
						}
						while (recordCount > 0);
						
						stco.setAppendCount((int) totalRecordsProcessed);
						stco.setAppendBlockCount(blockCount);
						stco.setAppend64Bit(is64Bit);
						
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(Base64.subSequence("", 794 / 193)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//go past the version and flags
						fileStore.seek(currentFilePointer + 4);
						//read count,4 bytes
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
		 				long recordCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
		
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(596 / 91, "") + track.getContext().getOutPath() + Base64.subSequence("", 43 * 3) + recordCount);
		
						QTWriterContextTrackSTSC stsc = track.getSTSC();
		
						int blockCount = 0;
						long totalRecordsProcessed = 0;
						long recordBlockStart = fileStore.getFilePointer();
		
						//remember the previous record so the samples of its chunks can be counted when the next record is read
						long previousFirstItem = -1;
						long previousSamplePerChunk = -1;
						
						//number of samples covered by all records except the last one
						long samplesAccountedFor = 0;
						
						byte[] readBuffer = new byte[49152];

						do
						{
							long recordBlockCount = recordCount;
							//if the number of records are greater than the current chunk size
							if (recordBlockCount > 4096)
							{
								//then process only the chunk size
								recordBlockCount = 4096;
							}
							//add the block to the file chunk
							stsc.insertBlock(blockCount,
									Base64.subSequence("", 891 / 140),
									recordBlockStart + totalRecordsProcessed * 12,
									(int) (recordBlockCount * 12));

							fileStore.readFully(readBuffer,0,(int)(recordBlockCount * 12));
							
							//loop through each of the sample to chunk records.
							for (int i = 0; i < recordBlockCount; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(readBuffer,i * 12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(readBuffer,i * 12 + 4, 4);
								
								if(previousFirstItem != -1)
									samplesAccountedFor += (firstChunk - previousFirstItem) * previousSamplePerChunk;

								//update the last record for the next iteration.
								previousFirstItem = firstChunk;
								previousSamplePerChunk = samplesPerChunk;
							}
							
							totalRecordsProcessed += recordBlockCount;
							recordCount -= recordBlockCount;
							
							blockCount++;
							
						}
						while (recordCount > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(5 + 39, "") + track.getContext().getOutPath() + FileChunk.substring(356 / 53, "") + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 280 / 72) + track.getContext().getOutPath() + Base64.subSequence("", 37 * 39) + previousSamplePerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 48 + 123) + track.getContext().getOutPath() + Base64.subSequence("", 6 - -13) + previousFirstItem);
						
						stsc.setAppendCount((int) totalRecordsProcessed);
						stsc.setAppendBlockCount(blockCount);
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(previousSamplePerChunk);
						stsc.setAppendLastFirstChunk(previousFirstItem);
						
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(46 + 32, "")))
				{
					if (pass == PARSETEMP_CLOSE)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//go past the version and flags
						fileStore.seek(currentFilePointer + 4);
						//read count,4 bytes
						byte[] buffer = new byte[4];
						fileStore.readFully(buffer);
						long recordCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
		
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(1064 / 239, "") + track.getContext().getOutPath() + Base64.subSequence("", 37 - -19) + recordCount);
		
						QTWriterContextTrackCTTS ctts = track.getCTTS();
		
						int blockCount = 0;
						long totalRecordsProcessed = 0;
						long recordBlockStart = fileStore.getFilePointer();
						
						do
						{
							long recordBlockCount = recordCount;
							//if the number of records are greater than the current chunk size
							if (recordBlockCount > 4096)
							{
								//then process only the chunk size
								recordBlockCount = 4096;
							}
							//add the block to the file chunk
							ctts.insertBlock(blockCount,
									FileChunk.substring(5 * 3, ""),
									recordBlockStart + totalRecordsProcessed * 8,
									(int) (recordBlockCount * 8));
							totalRecordsProcessed += recordBlockCount;
							recordCount -= recordBlockCount;
							
							//updating for the next iteration.
							blockCount++;
						}
						while (recordCount > 0);
						
						ctts.setAppendCount((int) totalRecordsProcessed);
						ctts.setAppendBlockCount(blockCount);
						
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				//scan past the atom.
				QTUtils.skipBytesLong(fileStore, atom.getDataSize());
				sizeRead += atom.getDataSize();
			}
			while (sizeRead < dataLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(4 - 46, "") + track.getContext().getOutPath() + FileChunk.substring(714 / 125, "") + e.toString());
			result = false;
		}
		return result;
	}
	
	//scan again for the track information
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile fileStore,long dataLength,QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long sizeRead = 0;
			do
			{
				//read the atom details
				QTAtom atom = QTUtils.readAtomHeader(fileStore);
				if (atom == null)
					break;

				sizeRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(41 * 9, "") + track.getContext().getOutPath() + FileChunk.substring(93 + 81, "") + atom.toString());
	
				if (atom.getType().equals(FileChunk.substring(-28 - -45, "")))
				{}
				else if (atom.getType().equals(FileChunk.substring(31 * 11, "")))
				{}
				else if (atom.getType().equals(FileChunk.substring(99 + 40, "")))
				{}
				else if (atom.getType().equals(FileChunk.substring(37 * 13, "")))
				{}
				else if (atom.getType().equals(FileChunk.substring(-17 - -14, "")))
				{
					long currentFilePointer = fileStore.getFilePointer();
	
					loadForAppendParseSTBL(pass,fileStore,atom.getDataSize(),track);

					//return to the pre block
					fileStore.seek(currentFilePointer);
				}

				//scan past the atom.
				QTUtils.skipBytesLong(fileStore, atom.getDataSize());
				sizeRead += atom.getDataSize();
			}
			while (sizeRead < dataLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(21 * 21, "") + track.getContext().getOutPath() + FileChunk.substring(35 * 31, "") + e.toString());
			result = false;
		}
		return result;
	}
	
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile fileStore,long dataLength,QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long sizeRead = 0;
			do
			{
				//read the atom details
				QTAtom atom = QTUtils.readAtomHeader(fileStore);
				if (atom == null)
					break;

				sizeRead += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-31 - -59, "") + track.getContext().getOutPath() + Base64.subSequence("", 110 - 91) + atom.toString());
	
				if(atom.getType().equals(FileChunk.substring(645 / 188, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						//create a buffer to store the time value
						long currentFilePointer = fileStore.getFilePointer();
						long timeScale = 0;
						long duration = 0;
						byte[] buffer = new byte[8];
						
						int version = fileStore.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(9 * 19, "") + track.getContext().getOutPath() + Base64.subSequence("", 73 + 4) + version);
						
						//if this is a version 0 then read in a 32 bit duration
						if(version == 0)
						{
							//skip version, flags and the 32 bit times
							fileStore.seek(currentFilePointer + 4L + 8L);
							fileStore.readFully(buffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);
							fileStore.readFully(buffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
						}
						else
						{
							//skip version, flags and the 64 bit times
							fileStore.seek(currentFilePointer + 4L + 16L);
							fileStore.readFully(buffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);
							fileStore.readFully(buffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(buffer, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(1160 / 196, "") + track.getContext().getOutPath() + Base64.subSequence("", 41 * 43) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 14 - 18) + track.getContext().getOutPath() + FileChunk.substring(11 * 25, "") + duration);
						track.setTimescale(timeScale);
						track.setAppendDuration(duration);
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(429 / 89, "")))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long currentFilePointer = fileStore.getFilePointer();
						
						//skip the flags and the reserved
						fileStore.seek(currentFilePointer + 8L);
						//read the type value
						byte[] valueBytes = new byte[4];
						fileStore.readFully(valueBytes);
						String trackType = BufferUtils.byteArrayToString(valueBytes);
		 				
		 				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 38 - 55) + track.getContext().getOutPath() + Base64.subSequence("", 61 * 57) + trackType);
		 				
						if(trackType.equals(Base64.subSequence("", 857 / 130)))
							track.setTrackType(1);		
						else if (trackType.equals(Base64.subSequence("", 40 + 55)))
							track.setTrackType(0);
						else if (trackType.equals(FileChunk.substring(3 - -44, "")))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", -51 - -40) + track.getContext().getOutPath() + Base64.subSequence("", 190 / 56) + trackType);
						
						//return to position prior to this being read
						fileStore.seek(currentFilePointer);
					}
				}
				else if (!atom.getType().equals(Base64.subSequence("", 124 - 2)) && atom.getType().equals(Base64.subSequence("", 104 - 49)))
				{
					long currentFilePointer = fileStore.getFilePointer();
	
					loadForAppendParseMINF(pass,fileStore,atom.getDataSize(),track);

					//return to the pre block
					fileStore.seek(currentFilePointer);
				}

				//scan past the atom.
				QTUtils.skipBytesLong(fileStore, atom.getDataSize());
				sizeRead += atom.getDataSize();
			}
			while (sizeRead < dataLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 53 * 39) + track.getContext().getOutPath() + FileChunk.substring(101 + 8, "") + e.toString());
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile fileStore,long dataLength,QTWriterContextTrack track)
	{
		boolean result = true;
		try
		{
			long sizeRead = 0;
			do
			{
				//read the atom details
				QTAtom atom = QTUtils.readAtomHeader(fileStore);
				if (atom == null)
					break;

				sizeRead += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(47 * 39, "") + track.getContext().getOutPath() + FileChunk.substring(117 + 67, "") + atom.toString());

				if (atom.getType().equals(Base64.subSequence("", 39 - 40)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long currentFilePointer = fileStore.getFilePointer();
						//skip to the width and height fields, which follow the matrix
						int version = fileStore.read() & 0xff;
						if(version == 0)
							fileStore.seek(currentFilePointer + 4L + 8L + 8L + 4L + 8L + 8L + 36L);
						else
							fileStore.seek(currentFilePointer + 4L + 16L + 8L + 8L + 8L + 8L + 36L);
						byte[] valueBytes = new byte[4];
						fileStore.readFully(valueBytes);
						long width = BufferUtils.byteArrayToLong(valueBytes, 0, 4)>>16;
						fileStore.readFully(valueBytes);
						long height = BufferUtils.byteArrayToLong(valueBytes, 0, 4)>>16;
						
						if(width > 0 && height > 0)
						{
							track.setWidth((int) width);
							track.setHeight((int) height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(123 - 52, "") + track.getContext().getOutPath() + Base64.subSequence("", 61 * 45) + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(33 * 61, "") + track.getContext().getOutPath() + FileChunk.substring(890 / 194, "") + height);
						fileStore.seek(currentFilePointer);
					}
				}
				else if (atom.getType().equals(FileChunk.substring(-65 - 13, "")))
				{
					long currentFilePointer = fileStore.getFilePointer();
	
					loadForAppendParseMDIA(pass, fileStore,atom.getDataSize(),track);

					//return to the pre block
					fileStore.seek(currentFilePointer);
				}
				//scan past the atom.
				QTUtils.skipBytesLong(fileStore, atom.getDataSize());
				sizeRead += atom.getDataSize();
			}
			while (sizeRead < dataLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(242 / 36, "") + track.getContext().getOutPath() + FileChunk.substring(62 - 14, "") + e.toString());
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile fileStore,long dataLength,QTWriterContext context)
	{
		boolean result = true;
		try
		{
			long sizeRead = 0;
			do
			{
				long currentFilePointer = fileStore.getFilePointer();
				//read the atom details
				QTAtom atom = QTUtils.readAtomHeader(fileStore);
				if (atom == null)
					break;

				sizeRead += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(434 / 106, "") + context.getOutPath() + Base64.subSequence("", 7 + 117) + atom.toString());

				if (atom.getType().equals(Base64.subSequence("", 41 + 34)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						long mvhdFilePointer = fileStore.getFilePointer();
						long timeScale = 0;
						long duration = 0;
						byte[] buffer = new byte[8];
						
						int version = fileStore.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(48 - 46, "") + context.getOutPath() + FileChunk.substring(1181 / 253, "") + version);
						
						//if this is a version 0 then read in a 32 bit duration
						if(version == 0)
						{
							//skip version, flags and the 32 bit times
							fileStore.seek(mvhdFilePointer + 4L + 8L);
							fileStore.readFully(buffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);
							fileStore.readFully(buffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
						}
						else
						{
							//skip version, flags and the 64 bit times
							fileStore.seek(mvhdFilePointer + 4L + 16L);
							fileStore.readFully(buffer, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);
							fileStore.readFully(buffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(buffer, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", -11 - -13) + context.getOutPath() + FileChunk.substring(59 - 48, "") + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 722 / 151) + context.getOutPath() + Base64.subSequence("", 7 * 39) + duration);
						context.setTimescale(timeScale);
						context.setAppendDuration(duration);
						fileStore.seek(mvhdFilePointer);
					}
				}
				else if (atom.getType().equals(Base64.subSequence("", 55 - 20)))
				{
					if (pass == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track= new QTWriterContextTrack(context, -1);
						
						QTWriterTmpItem atomTmpTrak = new QTWriterTmpItem(FileChunk.substring(1321 / 189, ""),currentFilePointer, (int) atom.getSize());
						atomTmpTrak.setHeaderSize((int) atom.getHeaderSize());
						track.setTrakAtomTmpItem(atomTmpTrak);

						long currentFilePointerTmp = fileStore.getFilePointer();
						loadForAppendParseTRAK(pass,fileStore,atom.getDataSize() ,track);
						fileStore.seek(currentFilePointerTmp);

						//only add tracks whose type was recognized
						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							//the records read from the stsc atom are used to calculate the total number of chunks in the original file.
							long totalSampleCount = track.getAppendSampleCount();
							//reminder is the number of samples that have not been accounted for.
							long reminder = totalSampleCount - stsc.getAppendSamplesAccountedFor();
							//then see how many chunks remain.
							long remainingChunks = reminder / stsc.getAppendLastSamplesPerChunk();
							if(reminder != remainingChunks * stsc.getAppendLastSamplesPerChunk())
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 35 * 27) + context.getOutPath() + FileChunk.substring(46 + 38, "") + reminder + Base64.subSequence("", 1189 / 206) + remainingChunks + FileChunk.substring(1512 / 237, "") + stsc.getAppendLastSamplesPerChunk() + FileChunk.substring(26 + 64, "") + totalSampleCount + Base64.subSequence("", 510 / 140) + stsc.getAppendSamplesAccountedFor());
							
							//add on the remaining chunks to the last first chunk to get the number of chunks in the original mp4 file
							long chunkCount = stsc.getAppendLastFirstChunk() + remainingChunks - 1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(1073 / 218, "") + context.getOutPath() + Base64.subSequence("", 51 + 74) + chunkCount);
							track.setAppendChunkCount(chunkCount);
							
							context.addTrack(track);
						}
					}
				}
				//scan past the atom.
				QTUtils.skipBytesLong(fileStore, atom.getDataSize());
				sizeRead += atom.getDataSize();
			}
			while (sizeRead < dataLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 929 / 134) + context.getOutPath() + FileChunk.substring(124 + 10, "") + e.toString());
			result = false;
		}
		return result;
	}
	
	public static boolean flush(RandomAccessFile fileStore, RandomAccessFile fileTmp, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(fileStore, fileTmp, context); 
		
		return flushForNew(fileStore, fileTmp, context);
	}
	
	//function to close the output file
	public static boolean flushForNew(RandomAccessFile fileStore, RandomAccessFile fileTmp,QTWriterContext context)
	{
		context.flush(fileStore);
		
		writeStopMDAT(fileStore,context);
		
		return true;
	}

	public static boolean flushForAppend(RandomAccessFile fileStore, RandomAccessFile fileTmp,QTWriterContext context)
	{
		//first flush
		context.flush(fileStore);
		
		writeAppendMDAT(fileStore,context);
				
		int tracksWritten = 0;
		Iterator<QTWriterContextTrack> tracks = context.getTracks().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
			if(trakAtomTmpItem != null)
			{
				try
				{
					//seek to the copied trak atom and parse it
					fileTmp.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, fileTmp, trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize(),track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-23 - 14, "") + context.getOutPath() + Base64.subSequence("", 321 / 68) + e.toString());
				}
			}
		}
		
		return true;
	}
	
	public static boolean loadForAppend(RandomAccessFile fileStore, RandomAccessFile fileTmp,QTWriterContext context)
	{
		boolean appendLoadWasSuccesfull = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			long fileLength = fileStore.length();
			//do not bother if the file is 0 bytes
			if (fileLength == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(29 - -42, "") + context.getOutPath() + FileChunk.substring(11 * 43, ""));	
				return appendLoadWasSuccesfull;
			}
			fileStore.seek(0);
			
			int atomsRead = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(fileStore);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(63 - -5, "") + context.getOutPath() + FileChunk.substring(11 - 40, "") + atom.toString());
				if (atom.getType().equals(Base64.subSequence("", 45 - 20)))
				{
					//store the mdat atom so that later the size of it can be updated to include the appended data.
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(Base64.subSequence("", 1022 / 190)))
				{
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				//if the data size is negative stop reading
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(60 - 17, "") + context.getOutPath() + Base64.subSequence("", -41 - 16) + atom.getDataSize());
					break;
				}

				//stop reading after 100 top level atoms
				if (++atomsRead > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 35 * 51) + context.getOutPath() + Base64.subSequence("", 62 + 77) + atomsRead);
					break;
				}
					
				//go to the end of the atom
				QTUtils.skipBytesLong(fileStore, atom.getDataSize());
			}
			while (fileStore.getFilePointer() < fileLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(31 * 23, "") + context.getOutPath() + Base64.subSequence("", 18 + 92) + e.toString());
		}
		
		//if the mdat or moov atoms were not found, then fail.
		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(88 - 24, "") + context.getOutPath() + FileChunk.substring(23 - 7, ""));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(54 + 64, "") + context.getOutPath() + Base64.subSequence("", -50 - -51));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 582 / 90) + context.getOutPath() + FileChunk.substring(-6 - -12, ""));
		}
		else
		{
			//copy the moov atom into the temp file
			long copySize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			
			try
			{
				//go to the start of the moov atom
				fileStore.seek(moovAtom.getOffset());
				//go to the end of the temp file
				fileTmp.seek(fileTmp.length());

				//write out the header
				byte[] headerBuffer = new byte[8];
				System.arraycopy(FileChunk.substring(10 - -9, "").getBytes(), 0, headerBuffer, 0, 4);
				BufferUtils.intToByteArray((int) copySize, headerBuffer, 4, 4);
				fileTmp.write(headerBuffer);

				//this is where the copy of the moov atom starts
				long moovAtomStart = fileTmp.getFilePointer();		
				
				int moovAtomSize = 0;
				byte[] buffer = new byte[MOOVCOPYBUFFERSIZE];
				do
				{ 
					int chunkSize = (int) copySize;
					if (chunkSize > buffer.length)
						chunkSize = buffer.length;

					fileStore.readFully(buffer, 0, chunkSize);
					fileTmp.write(buffer, 0, chunkSize);
	
					copySize -= chunkSize;
					moovAtomSize += chunkSize;
				}
				while (copySize > 0);

				//remember where the moov atom copy is
				QTWriterTmpItem atomTmpMoov = new QTWriterTmpItem(FileChunk.substring(37 - 21, ""), moovAtomStart, moovAtomSize);
				atomTmpMoov.setHeaderSize((int) moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(atomTmpMoov);
							
				//parse the copy of the moov atom
				fileTmp.seek(atomTmpMoov.getOffset() + atomTmpMoov.getHeaderSize());
				
				loadForAppendParseMOOV(PARSETEMP_OPEN, fileTmp, moovAtom.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(114 + 35, "") + context.getOutPath() + Base64.subSequence("", 29 * 27) + e.toString());
			}
			
			
			try
			{
				//seek to the end
				fileTmp.seek(fileTmp.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(63 - 39, "") + context.getOutPath() + FileChunk.substring(94 + 123, "") + e.toString());
			}
			
			//if the number of bytes remaining is exactly 0, then the moov atom was properly copied, otherwise the append has failed.
			if (copySize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(1438 / 210, "") + context.getOutPath() + FileChunk.substring(41 - -64, ""));
			}
			else
			{
				//cut the file off at the end of the mdat atom
				long mdatAtomEnd = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				long currentFileLength = 0;
				try
				{
					fileStore.seek(mdatAtomEnd);
					fileStore.setLength(mdatAtomEnd);

					currentFileLength = fileStore.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(58 + 53, "") + context.getOutPath() + Base64.subSequence("", 126 - 87) + e.toString());
				}
				
				//the file must now end exactly at the end of mdat
				if (currentFileLength != mdatAtomEnd)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 232 / 67) + context.getOutPath() + FileChunk.substring(39 * 23, ""));
				}
				else
				{
					//if there were no problems 
					context.setIsAppend(true);
					appendLoadWasSuccesfull = true;
				}
			}
		}
		
		return appendLoadWasSuccesfull;

	}

	public static void writeNewFileHeader(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			//write the header: atom ftyp
			writeAtomFTYP(fileStore,context);

			//writes the wide atom.
			writeAtomWIDE(fileStore,context);
			//start mdat atom.
			writeStartMDAT(fileStore,context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(81 - 16, "") + context.getOutPath() + Base64.subSequence("", 378 / 121) + e.toString());
		}
	}
	
	public static void writeMOOVAtom(RandomAccessFile fileStore,QTWriterContext context)
	{
		try
		{
			//start moov atom
			writeStartMOOV(fileStore,context);
			//write mvhd header
			writeAtomMVHD(fileStore,context);
					
			int id = 0;
			Iterator<QTWriterContextTrack> tracks = context.getTracks().iterator();
			while(tracks.hasNext())
			{
				QTWriterContextTrack track = tracks.next();
				if (track.getTotalSampleCount() <= 0)
				{
					continue;
				}
				//start trak atom
				writeStartTRAK(fileStore,context,track);
				//write track header details
				writeAtomTKHD(fileStore,context,track,id);
				//start media atom
				writeStartMDIA(fileStore,context,track);
				//write Media header details
				writeAtomMDHD(fileStore,context,track);
				//write handler
				writeAtomMDIAHDLR(fileStore,context,track);
		
				//create the media information
				writeStartMINF(fileStore,context,track);
		
				//create a track specific media information
				switch(track.getTrackType())
				{
					case 1:
						writeAtomMINFSMHD(fileStore,context,track);
						break;
					case 0:
						writeAtomMINFVMHD(fileStore,context,track);
						break;
					case 2:
						writeAtomMINFNMHD(fileStore,context,track);
						break;
				}
						
				//for the media data reference information
				writeAtomMINFDINF(fileStore,context,track);
						
				//start sample table atom
				writeStartSTBL(fileStore,context,track);			
						
				//write sample descriptions
				writeAtomSTSD(fileStore,context,track,id);
		
				//write time to sample
				writeAtomSTTS(fileStore,context,track);
		
				//write the composition time offset
				writeAtomCTTS(fileStore,context,track);
						
				//write sample to chunk
				writeAtomSTSC(fileStore,context,track);
		
				//write sample sizes
				writeAtomSTSZ(fileStore,context,track);
						
				//write the chunk offset
				writeAtomSTCO(fileStore,context,track);
						
				//if it is a video track then write the sync samples
				if(track.isVideo())
				{
					writeAtomSTSS(fileStore,context,track);
				}
				
				//end sample table atom
				writeStopSTBL(fileStore,context,track);
				
				//end media information atom
				writeStopMINF(fileStore,context,track);
				
				//end media
				writeStopMDIA(fileStore,context,track);
				
				//end track
				writeStopTRAK(fileStore,context,track);
		
				//move onto the next track
				id++;
			}
			//end moov atom
			writeStopMOOV(fileStore,context);
			
			//the brands are not updated when any atom was written as 64 bit
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 7 * 9) + context.getOutPath() + Base64.subSequence("", -60 - -55));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -64 - -13) + context.getOutPath() + FileChunk.substring(39 + 25, "") + e.toString());
		}		
	}

	public static void extractMP3CodecInfoFromPacket(byte[] mp3Data, QTWriterContextTrack track)
	{
		try
		{
			//strip the leading byte of the packet
			int removeCnt = 1;
			byte[] mp3ChunkData = new byte[mp3Data.length-removeCnt];
			System.arraycopy(mp3Data, removeCnt, mp3ChunkData, 0, mp3ChunkData.length);
			
			//create the configuration object that will extract the data and add it to the track
			QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
			config.extractAudioDataFromMP3Frame(mp3ChunkData);
			track.addCodecConfig(config);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 29 - -54) + config.getAudioSampleRate() + FileChunk.substring(74 - 64, "") + config.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 72 + 116) + track.getContext().getOutPath() + FileChunk.substring(-37 - -16, "") + e.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track,long currentTimecode)
	{
		try
		{
			//get the codec configuration records
			
			AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(currentTimecode);
			if (codecConfigPacket == null || codecConfigPacket.getSize() < 4)
				return;
			
			byte[] codecConfigData = codecConfigPacket.getData();
			
			//strip the two leading bytes of the packet
			int removeCnt = 2;
			byte[] remnant = new byte[codecConfigData.length-removeCnt];
			System.arraycopy(codecConfigData, removeCnt, remnant, 0, remnant.length);
			
			//create the configuration object that will extract the data and add it to the track
			QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
			config.setAACCodecConfig(remnant);
			track.addCodecConfig(config);
			track.setSampleType(1);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 50 + 126) + config.getAudioSampleRate() + Base64.subSequence("", 1240 / 250) + config.getAudioChannelCount());
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-27 - -55, "") + track.getContext().getOutPath() + FileChunk.substring(448 / 72, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track,long currentTimecode)
	{
		try
		{
			//get the codec configuration records
			AMFPacket avcCConfigPacket = stream.getVideoCodecConfigPacket(currentTimecode);
			if (avcCConfigPacket == null || avcCConfigPacket.getSize() < 5)
				return;
			
			byte[] avcCConfigData = avcCConfigPacket.getData();

			int removeCnt = 5;
			byte[] remnant = new byte[avcCConfigData.length-removeCnt];
			System.arraycopy(avcCConfigData, removeCnt, remnant, 0, remnant.length);
			//create the configuration object that will extract the data and add it to the track
			QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
			config.setH264CodecConfig(remnant);
			track.addCodecConfig(config);
			track.setSampleType(0);
			
			H264CodecConfigInfo videoConfig = config.getH264CodecConfigInfo();
			if (videoConfig != null)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(51 * 33, "") + videoConfig.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(1301 / 210, "") + track.getContext().getOutPath() + Base64.subSequence("", 62 + 17) + e.toString());
		}
	}
	

}
