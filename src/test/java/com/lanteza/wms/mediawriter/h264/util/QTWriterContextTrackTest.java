package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.*;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

/**
 * MediaWriterH264 writes the packets of a stream through QTWriterContextTrack; the boxes it
 * puts around the sample tables carry hidden type names, so the test takes the tables the
 * track builds (the payload of stts, stsz, stsc, stco, stss and ctts) and reads the samples
 * back with the reader's sample table walk.
 */
public class QTWriterContextTrackTest
{
	private static FastIntDirect ints(byte[] data, int fields)
	{
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(fields * 4);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	private static FastLongDirect longs(byte[] data, int size)
	{
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(size);
		buffer.setDataSize(size);
		buffer.setData(data);
		return buffer;
	}

	@Test
	public void writtenSamplesReadBackTheSame() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".mp4");
		file.deleteOnExit();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.write(new byte[32]); // room for the file header

		QTWriterContext context = new QTWriterContext();
		QTWriterContextTrack track = context.getTrack(QTWriterContextTrack.TRACK_VIDEO);

		byte[][] packets = new byte[5][];
		long[] times = {0, 3000, 6000, 9000, 12000};
		long[] ctts = {6000, 0, 3000, 3000, 0};
		for (int i = 0; i < packets.length; i++)
		{
			packets[i] = new byte[10 + i * 7];
			for (int j = 0; j < packets[i].length; j++)
				packets[i][j] = (byte)(i * 31 + j);
			track.addPacket(out, packets[i], 0, packets[i].length, i % 3 == 0, times[i], ctts[i]);
			if (i == 2)
				context.flush(out, false); // first chunk: three samples
		}
		context.flush(out, true);

		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 0, 8));
		stbl.setTimeToSample(ints(track.getSTTS().getBlock(0), 2));
		stbl.setSampleSizes(ints(track.getSTSZ().getBlock(0), 1));
		stbl.setSampleToChunk(ints(track.getSTSC().getBlock(0), 3));
		stbl.setChunkOffsets(longs(track.getSTCO().getBlock(0), QTWriterContextTrackSTCO.BYTESPERROW));
		stbl.setSyncSamples(longs(track.getSTSS().getBlock(0), QTWriterContextTrackSTSS.BYTESPERROW));
		stbl.setCttsValues(ints(track.getCTTS().getBlock(0), 2));
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 0, 8));
		mdia.setTimescale(track.getTimescale());
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 0, 8));
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);

		QTMediaCursor cursor = new QTMediaCursor(trak);
		assertEquals(packets.length, cursor.getSampleCount());
		assertEquals(15000, track.getDuration());
		for (int i = 0; i < packets.length; i++)
		{
			cursor.moveToSample(i);
			assertEquals(times[i], cursor.getTimecode());
			assertEquals(ctts[i], cursor.getCompositionOffset());
			assertEquals(i % 3 == 0, cursor.isSyncSample(i));
			byte[] read = new byte[(int)cursor.getSize()];
			out.seek(cursor.getFileLoc());
			out.readFully(read);
			assertArrayEquals(packets[i], read);
		}
		out.close();
	}

	@Test(timeout = 10000)
	public void preFormattedConfigEntriesAreCounted()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		// two entries of 12 and 8 bytes, each led by its size
		config.setBytes(new byte[] {0, 0, 0, 12, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 8, 1, 2, 3, 4});
		assertEquals(2, config.getItemCount());
		// zero-filled: an entry of size 0 ends the count
		config.setBytes(new byte[16]);
		assertEquals(1, config.getItemCount());
	}
}
