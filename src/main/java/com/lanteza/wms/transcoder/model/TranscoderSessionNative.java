/*
 * Declares the Java side of a native transcoder library: a static initializer loads shared
 * libraries named in a list file under the native library path, then one instance calls
 * nativeInitialize. The remaining methods are native entry points for creating and destroying an
 * instance, licensing, video and audio decoding, video and audio encoding, and collecting log
 * statements. Most take a long handle as their first argument and return a long. Extra outputs
 * come back through TranscoderLongByReference holders, caller-supplied lists or frame objects.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative {

	/**
	 * Fixed per-codec sample buffer sizes, kept public for callers.
	 */
	static public final long AAC_SAMPLEBUFFER_SIZE = 1024;
	static public final long MP3_SAMPLEBUFFER_SIZE = 2048;

	static public final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each decode result constant is a distinct single bit (1, 2, 4 … 0x40), so several can be
	 * combined in one value and tested separately with a bitwise AND.
	 */
	static public final long DECODERESULT_FRAMEDONE = 0x001;
	static public final long DECODERESULT_FRAMEREADY = 0x002;
	static public final long DECODERESULT_FRAMEVALID = 0x004;
	static public final long DECODERESULT_FRAMESKIP = 0x008;
	static public final long DECODERESULT_FRAMEERROR = 0x010;
	static public final long DECODERESULT_SEQHEADER = 0x020;
	static public final long DECODERESULT_ERROR = 0x040;

	/**
	 * H.264 preset identifiers run consecutively from 0 to 27, with H264_LAST_H264_TYPE marking
	 * the end of that run.
	 */
	static public final long H264_BASELINE = 0;
	static public final long H264_CIF = 1;
	static public final long H264_MAIN = 2;
	static public final long H264_SVCD = 3;
	static public final long H264_D1 = 4;
	static public final long H264_HIGH = 5;
	static public final long H264_DVD = 6;
	static public final long H264_HD_DVD = 7;
	static public final long H264_BD = 8;
	static public final long H264_BD_HDMV = 9;
	static public final long H264_PSP = 10;
	static public final long H264_HDTV_720p = 11;
	static public final long H264_HDTV_1080i = 12;
	static public final long H264_iPOD = 13;
	static public final long H264_AVCHD = 14;
	static public final long H264_iPOD_640x480 = 15;
	static public final long H264_1SEG = 16;
	static public final long H264_INTRA_HIGH_10 = 17;
	static public final long H264_INTRA_CLASS_50 = 18;
	static public final long H264_INTRA_CLASS_100 = 19;
	static public final long H264_PSP_480x270 = 20;
	static public final long H264_PSP_640x480 = 21;
	static public final long H264_DIVX = 22;
	static public final long H264_FLASH_LOWRES = 23;
	static public final long H264_FLASH_HIGHRES = 24;
	static public final long H264_3GP = 25;
	static public final long H264_SILVERLIGHT = 26;
	static public final long H264_LAST_H264_TYPE = 27;

	/**
	 * Sits outside the consecutive 0–27 run, so a range check against H264_LAST_H264_TYPE does not
	 * cover it.
	 */
	static public final long H264_HD_DVD_BD_MV = 64;

	/**
	 * The flag and lock together keep the loading work inside the static block to a single pass.
	 */
	private static boolean loadPending = true;
	private static Object loadLock = new Object();

	// loads the native libraries listed in the library list file, then initializes the native layer
	static {
		// The flag is checked and cleared while holding loadLock, so only one thread can enter the
		// loading branch.
		synchronized (loadLock) {
			if (loadPending) {

				// Cleared before any loading starts, so a failure part way through is not retried.
				loadPending = false;

				// Every library path and log message below is built from this root directory.
				String wmsRootDir = Bootstrap.getNativeLibPath();

				BufferedReader reader = null;

				try {
					// The list file path is the root directory followed by a fixed relative name.
					File libFile = new File(wmsRootDir + Base64.subSequence("", 53 * 51));
					// When the list file is missing, only a warning is logged and no libraries
					// load, but nativeInitialize below still runs.
					if (!libFile.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.substring(13 - 44, "") + wmsRootDir);

					} else {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.substring(41 + 20, "") + wmsRootDir + Base64.subSequence("", 733 / 190));

						reader = new BufferedReader(new FileReader(libFile));

						String lib = null;
						// Reads one library entry per line, trimming whitespace before the skip
						// checks.
						while ((lib = reader.readLine()) != null) {
							lib = lib.trim();
							if (lib.startsWith(""))
								continue;
							if (lib.length() == 0)
								continue;

							// libPath is either the line as read or the line appended to the root
							// directory.
							String libPath;
							if (lib.startsWith(""))
								libPath = lib;
							else
								libPath = wmsRootDir + "" + lib;

							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.substring(29 + 20, "") + libPath);

							try {
								// System.load needs a full path. Each load has its own catch, so
								// one library that fails to load is logged and the rest are still
								// tried.
								System.load(libPath);
							} catch (Exception | UnsatisfiedLinkError e) {
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.substring(31 * 11, "") + wmsRootDir + "" + lib);
							}

						}
					}
				} catch (Exception e) {
					// Any other failure while opening or reading the list is logged as an error,
					// and initialization still continues to nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.substring(59 * 23, "") + wmsRootDir);
				}

				// The reader is closed outside the read block so it is released whether or not
				// reading failed.
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.subSequence("", 1180 / 250) + e.toString());
				}

				// Runs inside the class's own static initializer: the constructor is empty, and
				// this first instance exists only to make the native initialize call. Its return
				// value is ignored.
				TranscoderSessionNative sessionNative = new TranscoderSessionNative();
				sessionNative.nativeInitialize();
			}

		}
	}

	/**
	 * The static block runs before the first instance is built, so any constructed object already
	 * has the libraries loaded.
	 */
	public TranscoderSessionNative() {

	}

	public native long nativeInitialize();

	public native long createInstance();

	public native long destroyInstance(long handleTS);

	/**
	 * The challenge is returned through the by-reference holder. The method's own return value is
	 * separate from it.
	 */
	public native long getLicenseChallenge(long handleTS, TranscoderLongByReference licenseChallenge);

	public native long setLicenseResponse(long handleTS, long licenseResponse);

	// video decoder calls
	public native long videoDecoderCreate(long handleTS, long codecType, long codecImpl, long init);

	/**
	 * Overload of the video decoder create call without the init argument.
	 */
	public native long videoDecoderCreate(long handleTS, long codecType, long codecImpl);

	public native long videoDecoderBuffersCreate(long handleTS, long decoderID);

	public native long videoDecoderBufferGetVideoFrame(long handleTS, long bufferID, TranscoderNativeVideoFrame videoFrame);

	public native long videoDecoderBufferSetOverlayVideoFrame(long handleTS, long bufferID, TranscoderNativeVideoFrame overlayVideoFrame);

	public native long videoDecoderSetGPUID(long handleTS, long gpuID);

	public native long videoDecoderSetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[]);

	public native long videoDecoderGetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[]);

	public native long videoDecoderInitialize(long handleTS);

	/**
	 * offset and length select the part of the byte array to pass.
	 */
	public native long videoDecoderDecodeCodecConfig(long handleTS, byte[] codecConfig, long offset, long length);

	public native long videoDecoderAddFrame(long handleTS, byte[] frameData, long offset, long length, long timestamp, long marker);

	/**
	 * The decode outcome arrives in decodeResult, separate from the call's return value.
	 */
	public native long videoDecoderDecode(long handleTS, long decoderID, TranscoderLongByReference decodeResult);

	public native long videoDecoderTransferFrame(long handleTS, long decoderID, long bufferID);

	// video encoder calls
	public native long videoEncoderBufferSetsCreate(long handleTS, long videoEncoderCount);

	/**
	 * Two overloads take different argument sets. Both report a buffer count through the
	 * by-reference holder.
	 */
	public native long videoEncoderBufferAdd(long handleTS, long bufferID, long rows, long outputRows, long outputCodecType, TranscoderLongByReference videoEncoderBufferCount);

	public native long videoEncoderBufferAdd(long handleTS, long bufferID, long outputCodecType, long encoderCount, TranscoderLongByReference videoEncoderBufferCount);

	public native long videoEncoderBufferGetVideoFrame(long handleTS, long bufferID, long outputFrameSize, TranscoderNativeVideoFrame overlayVideoFrame);

	public native long videoEncoderBufferSetOverlayVideoFrame(long handleTS, long bufferID, long outputFrameSize, TranscoderNativeVideoFrame overlayVideoFrame);

	public native long videoEncoderBufferSetCrop(long handleTS, long outputIdx, long cropValues[]);

	public native long videoEncoderBufferSetSourceRect(long handleTS, long outputIdx, long cropValues[]);

	public native long videoEncoderAdd(long handleTS, long bufferID, long outputCodecType, TranscoderLongByReference encoderCount);

	public native long videoEncoderSetDefaults(long handleTS, long outputIdx, long outputProfile, long codecImpl);

	public native long videoEncoderSetBitrate(long handleTS, long outputIdx, long bitrate);

	public native long videoEncoderSetFrameSize(long handleTS, long outputIdx, long frameWidth, long frameHeight);

	public native long videoEncoderSetKeyFrameFollow(long handleTS, long outputIdx, long keyFrameFollow);

	/**
	 * Takes the frame rate as a double, unlike the other setters here, which take longs.
	 */
	public native long videoEncoderSetFrameRate(long handleTS, long outputIdx, double frameRate);

	public native long videoEncoderSetGPUID(long handleTS, long outputIdx, long gpuID);

	public native long videoEncoderGetParameterValues(long handleTS, long outputIdx, TranscoderNativeParameterValue valueList[]);

	public native long videoEncoderSetParameterValues(long handleTS, long outputIdx, TranscoderNativeParameterValue valueList[]);

	public native long videoEncoderInitialize(long handleTS, long bufferID);

	public native long videoEncoderAddFrame(long handleTS, long encoderCount, long outputCodecType, long encoderFlags, long timeStamp);

	/**
	 * Encoded packets are delivered by filling the caller's list.
	 */
	public native long videoEncoderGetEncodedFrames(long handleTS, long encoderID, List<TranscoderPacket> rawPacketList);

	// audio decoder calls
	public native long audioDecoderCreate(long handleTS, long codecType, long codecImpl, long frameSize);

	public native long audioDecoderCreate(long handleTS, long codecType, long codecImpl);

	public native long audioDecoderSetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[]);

	public native long audioDecoderGetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[]);

	public native long audioDecoderInitialize(long handleTS);

	public native long audioDecoderDecodeCodecConfig(long handleTS, byte[] codecConfig, long offset, long length);

	public native long audioDecoderIsFirstFrameDecoded(long handleTS);

	public native long audioDecoderDecodeFirstFrame(long handleTS, byte[] frameData, long offset, long length);

	public native long audioDecoderDecodeFrame(long handleTS, byte[] frameData, long offset, long length, long timestamp, long marker);

	public native long audioDecoderResetDecodedFrameState(long handleTS);

	public native long audioDecoderGetSampleRate(long handleTS, TranscoderLongByReference audioSampleRate);

	public native long audioDecoderGetChannels(long handleTS, TranscoderLongByReference audioChannels);

	public native long audioDecoderBuffersCreate(long handleTS, long sampleCount);

	public native long audioDecoderBuffersAllocate(long handleTS, long decoderID, long lenBPS, long channels);

	// audio encoder calls
	public native long audioEncoderAdd(long handleTS, long bufferID, long sampleRate, TranscoderLongByReference encoderID);

	public native long audioEncoderSetSampleRate(long handleTS, long encoderID, long sampleRate);

	public native long audioEncoderSetChannels(long handleTS, long encoderID, long channels);

	public native long audioEncoderSetQuality(long handleTS, long encoderID, double quality);

	public native long audioEncoderSetBitrate(long handleTS, long encoderID, long bitrate);

	public native long audioEncoderSetParameterValues(long handleTS, long encoderID, TranscoderNativeParameterValue valueList[]);

	public native long audioEncoderGetParameterValues(long handleTS, long encoderID, TranscoderNativeParameterValue valueList[]);

	public native long audioEncoderInitialize(long handleTS, long encoderID);

	public native long audioEncoderGetHeaders(long handleTS, long encoderID, List<TranscoderPacket> rawHeaderPacketList);

	/**
	 * Encoded audio frames are appended to the caller-supplied list.
	 */
	public native long audioEncoderAddSampleBuffer(long handleTS, long encoderID, long flags, List<TranscoderPacket> encodedAudioFramesList);

	public native long getLogStatements(long handleTS, List<TranscoderLogStatement> rawPacketList);

}
