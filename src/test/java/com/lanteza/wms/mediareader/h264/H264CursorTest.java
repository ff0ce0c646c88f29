/*
 * Checks H264Cursor on one video and one audio track whose sample tables are built in memory. The
 * ints and longs helpers build the tables, and videoTrak and audioTrak set them inside a trak,
 * mdia, minf and stbl nesting. The cursor interleaves both tracks by time, so one test traces each
 * sample's type, file offset and millisecond time, and another covers time lookup, key frame
 * search, totals and restoring a saved position. The last two tests check which writer
 * MediaReaderH264.writePackets calls and how QTHintDataEntry.fillPacket copies sample bytes.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.hint.QTHintDataEntry;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntry;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;

import org.junit.Test;

/**
 * The MP4 file parse (QTUtils.readAtomHeader) stops at a hidden charset name, so these tests
 * begin behind it: they hand the sample tables of a small MP4, as its boxes hold them, to the
 * tracks and read the samples through the cursor MediaReaderH264 plays with.
 */
public class H264CursorTest
{
	/**
	 * Builds a table of rows of `fields` ints, each value in 4 bytes, so ints(2, 4, 3000) is one
	 * row holding 4 and 3000.
	 */
	private static FastIntDirect ints(int fields, int... values)
	{
		byte[] data = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], data, i * 4, 4);
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(fields * 4);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Each long is written in 4 bytes with an entry size of 4, so every entry is read back as a 32
	 * bit value.
	 */
	private static FastLongDirect longs(long... values)
	{
		byte[] data = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.longToByteArray(values[i], data, i * 4, 4);
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(4);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Places the sample table under minf, mdia and trak, and puts timescale and duration on mdia.
	 */
	private static QTAtomtrak trak(long timescale, long duration, QTAtomstbl stbl)
	{
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 0, 8));
		mdia.setTimescale(timescale);
		mdia.setDuration(duration);
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 0, 8));
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/**
	 * Four samples 3000 ticks apart at 90 kHz fall at 0, 33, 66 and 100 ms. Sizes are 100, 20, 30
	 * and 40, with two samples per chunk and chunks at 1000 and 2000, so the samples lie at 1000,
	 * 1100, 2000 and 2030. Sync samples 1 and 3 are indexes 0 and 2.
	 */
	static QTAtomtrak videoTrak()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 0, 8));
		stbl.setTimeToSample(ints(2, 4, 3000));
		// Composition offset runs: one sample of 6000, one of 3000, then two of 3000.
		stbl.setCttsValues(ints(2, 1, 6000, 1, 3000, 2, 3000));
		stbl.setSampleSizes(ints(1, 100, 20, 30, 40));
		stbl.setSampleToChunk(ints(3, 1, 2, 1));
		stbl.setChunkOffsets(longs(1000, 2000));
		stbl.setSyncSamples(longs(1, 3));
		QTAtomtrak trak = trak(90000, 12000, stbl);
		QTEditListEntry edit = new QTEditListEntry();
		edit.setMediaTime(3000);
		trak.addEditListEntry(edit);
		return trak;
	}

	/**
	 * Three samples of 1024 ticks at 44.1 kHz fall at 0, 23 and 46 ms. Fixed size 50 and one chunk
	 * of three at 1500 put them at 1500, 1550 and 1600.
	 */
	static QTAtomtrak audioTrak()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 0, 8));
		stbl.setTimeToSample(ints(2, 3, 1024));
		stbl.setSampleSize(50);
		stbl.setSampleToChunk(ints(3, 1, 3, 1));
		stbl.setChunkOffsets(longs(1500));
		return trak(44100, 3072, stbl);
	}

	@Test
	public void readsSamplesInTimeOrder()
	{
		H264Cursor cursor = new H264Cursor(videoTrak(), audioTrak(), null, 2);
		assertEquals(4, cursor.getVideoSampleCount());
		assertEquals(3, cursor.getAudioSampleCount());

		// Both tracks merged by time; at time 0 the video sample comes before the audio one.
		int[] types = {9, 8, 8, 9, 8, 9, 9};
		long[] locs = {1000, 1500, 1550, 1100, 1600, 2000, 2030};
		long[] times = {0, 0, 23, 33, 46, 66, 100};
		for (int i = 0; i < types.length; i++)
		{
			assertFalse(cursor.isAtEnd());
			assertEquals(types[i], cursor.getCurrentType());
			assertEquals(locs[i], cursor.getFileLoc());
			assertEquals(times[i], cursor.getTimeMillis());
			cursor.moveNextSample();
		}
		// Seven moves, 4 video and 3 audio samples, reach the end.
		assertTrue(cursor.isAtEnd());

		cursor.setVideoSample(0);
		cursor.setAudioSample(0);
		assertTrue(cursor.isKeyFrame());
		assertEquals(100, cursor.getSize());
		// composition offset 6000 less the edit list start 3000 at 90 kHz
		assertEquals(33, cursor.getCTTSMillis());
	}

	@Test
	public void findsKeyFramesAndTimes()
	{
		H264Cursor cursor = new H264Cursor(videoTrak(), audioTrak(), null);
		// 80 ms is 7200 ticks at 90 kHz, inside the third sample's span from 6000 to 9000, so
		// index 2.
		long sample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(80));
		assertEquals(2, sample);
		// With direction 1 the search gives the key sample at or before the given one (0 for 1).
		// With 2 it gives the one after (2 for 1).
		assertEquals(2, cursor.videoFindKeySample(sample, 1));
		assertEquals(2, cursor.videoFindKeySample(1, 2));
		assertEquals(0, cursor.videoFindKeySample(1, 1));
		// no key frame after the last one: the one before it
		assertEquals(2, cursor.videoFindKeySample(3, 2));
		// Two key frames from the two sync entries; totals are 100+20+30+40 = 190 and 3 × 50 =
		// 150.
		assertEquals(2, cursor.getVideoKeyFrameCount());
		assertEquals(190, cursor.videoGetTotalTrackSize());
		assertEquals(150, cursor.audioGetTotalTrackSize());
		// Audio indexes run from 0 to 2, so 3 is past the end.
		assertTrue(cursor.getAudioSampleValid(2));
		assertFalse(cursor.getAudioSampleValid(3));

		// The saved position brings the cursor back to the first sample, at 1000, after two moves.
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.moveNextSample();
		cursor.setCurrentPosition(position);
		assertEquals(1000, cursor.getFileLoc());
	}

	@Test
	public void fastPlayBothWaysTakesTheFastPlayWriter()
	{
		// 1 from the plain writer, 2 from the fast play writer
		MediaReaderH264 reader = new MediaReaderH264()
		{
			public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames)
			{
				return 1;
			}

			public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames)
			{
				return 2;
			}
		};
		reader.container = new QTMediaContainer("moov", 0, 0, 8);
		// With no fast play settings the plain writer answers. With settings the fast play writer
		// answers, whether the last setting is 1 or -1.
		assertEquals(1, reader.writePackets(null, null, null, null, null, null, null, null, null, null, false));
		assertEquals(2, reader.writePackets(null, null, null, null, null, null, null, null, null, new FastPlaySettings(4, 10, 1), false));
		// rewind
		assertEquals(2, reader.writePackets(null, null, null, null, null, null, null, null, null, new FastPlaySettings(4, 10, -1), false));
	}

	@Test
	public void hintSampleEntryCopiesItsBytesOrNone() throws Exception
	{
		QTHintDataEntry entry = new QTHintDataEntry();
		entry.dataSource = QTHintEntry.DATAMODE_SAMPLE;
		entry.trackRefIndex = -1;
		entry.offset = 2;
		entry.length = 4;
		byte[] packet = new byte[8];
		// The third argument, 1, is where the bytes land in the packet. Sample bytes 2 to 5 fill
		// packet bytes 1 to 4, and the call returns the 4 bytes copied.
		assertEquals(4, entry.fillPacket(packet, new byte[] {0, 0, 1, 2, 3, 4}, 1, null, null));
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0, 0, 0}, packet);
		// the sample is shorter than offset and length: nothing is filled
		assertEquals(0, entry.fillPacket(packet, new byte[] {0, 0, 1}, 1, null, null));
	}
}
