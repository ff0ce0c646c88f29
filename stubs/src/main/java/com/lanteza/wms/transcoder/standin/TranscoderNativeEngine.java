// A stand-in for the transcoder's native engine (TranscoderSessionNative's native methods), not rebuilt.
package com.lanteza.wms.transcoder.standin;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the transcoder's native engine, not rebuilt.
 *
 * TranscoderSessionNative declares the engine's calls as native methods. The small JNI library built from
 * stubs/src/main/native (TranscoderSessionNativeStandIn.c, build.sh) hands every one of them on to the static method of
 * the same name here. load() loads that library; it has to run before TranscoderSessionNative is first used.
 *
 * The stand-in keeps the engine's state per instance handle, but it does not decode or encode: a frame added to the
 * decoder is kept as it came (compressed) in the decoder buffer it is decoded into, the scaler transfer moves it to an
 * encoder buffer and every encoder hands it back unchanged as its encoded frame. There are no pixels, so frame grabs
 * and overlays get nothing. The stand-in has no licensing: the licence challenge and response calls fail.
 * Calls return 0 for success and 1 for an error, as the callers expect.
 */
public class TranscoderNativeEngine
{
	public static final String LIBRARY_PROPERTY = "lanteza.transcoder.standin.library";
	public static final String LIBRARY_DEFAULT = "stubs/target/native/libtranscodersessionnativestandin.so";

	public static final long OK = 0;
	public static final long ERROR = 1;

	static class Frame
	{
		byte[] data;
		long timecode;
		long frameType;

		Frame(byte[] data, long offset, long length, long timecode, long frameType)
		{
			this.data = new byte[(int)length];
			System.arraycopy(data, (int)offset, this.data, 0, (int)length);
			this.timecode = timecode;
			this.frameType = frameType;
		}
	}

	static class Coder
	{
		long codec = -1;
		long implementation = 0;
		long bitrate = 0;
		long width = 0;
		long height = 0;
		double frameRate = 0;
		long sampleRate = 0;
		long channels = 0;
		boolean initialized = false;
		List<Frame> output = new ArrayList<Frame>();
	}

	static class Instance
	{
		List<TranscoderLogStatement> log = new ArrayList<TranscoderLogStatement>();

		Coder videoDecoder = null;
		byte[] videoCodecConfig = null;
		LinkedList<Frame> videoInput = new LinkedList<Frame>();
		Frame[] videoDecoderBuffers = new Frame[0];
		Frame[] videoEncoderBuffers = new Frame[0];
		List<long[]> videoEncoderFrameSizes = new ArrayList<long[]>();
		Map<Long, Coder> videoEncoders = new HashMap<Long, Coder>();

		Coder audioDecoder = null;
		byte[] audioCodecConfig = null;
		boolean audioFirstFrameDecoded = false;
		Frame[] audioDecoderBuffers = new Frame[0];
		Map<Long, Coder> audioEncoders = new HashMap<Long, Coder>();

		long nextEncoderId = 0;

		void log(int level, String statement)
		{
			log.add(new TranscoderLogStatement(level, statement, -1, -1));
		}
	}

	private static Map<Long, Instance> instances = new HashMap<Long, Instance>();
	private static long nextHandle = 1;
	private static boolean loaded = false;

	/**
	 * Loads the JNI library of the stand-in (path from the system property lanteza.transcoder.standin.library, else
	 * stubs/target/native/libtranscodersessionnativestandin.so).
	 *
	 * @return true if the library is loaded
	 */
	public static synchronized boolean load()
	{
		if (!loaded)
		{
			File library = new File(System.getProperty(LIBRARY_PROPERTY, LIBRARY_DEFAULT));
			if (library.exists())
			{
				System.load(library.getAbsolutePath());
				loaded = true;
			}
		}
		return loaded;
	}

	private static synchronized Instance get(long handleTS)
	{
		return instances.get(new Long(handleTS));
	}

	private static Frame at(Frame[] buffers, long index)
	{
		return buffers.length == 0 ? null : buffers[(int)(index % buffers.length)];
	}

	private static void put(Frame[] buffers, long index, Frame frame)
	{
		if (buffers.length > 0)
			buffers[(int)(index % buffers.length)] = frame;
	}

	private static long drain(Coder coder, List<TranscoderPacket> packets)
	{
		if (coder == null)
			return ERROR;
		for(Frame frame : coder.output)
			packets.add(new TranscoderPacket(frame.data, frame.data.length, frame.timecode, (int)frame.frameType));
		coder.output.clear();
		return OK;
	}

	public static long nativeInitialize()
	{
		return OK;
	}

	public static synchronized long createInstance()
	{
		long handle = nextHandle++;
		Instance instance = new Instance();
		instance.log(1, "transcoder stand-in instance " + handle + " created");
		instances.put(new Long(handle), instance);
		return handle;
	}

	public static synchronized long destroyInstance(long handleTS)
	{
		return instances.remove(new Long(handleTS)) == null ? ERROR : OK;
	}

	public static long getLicenseChallenge(long handleTS, TranscoderLongByReference licenseChallenge)
	{
		return ERROR;
	}

	public static long setLicenseResponse(long handleTS, long licenseResponse)
	{
		return ERROR;
	}

	// video decoder

	public static long videoDecoderCreate(long handleTS, long codecType, long codecImpl, long init)
	{
		return videoDecoderCreate(handleTS, codecType, codecImpl);
	}

	public static long videoDecoderCreate(long handleTS, long codecType, long codecImpl)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		instance.videoDecoder = new Coder();
		instance.videoDecoder.codec = codecType;
		instance.videoDecoder.implementation = codecImpl;
		instance.log(1, "video decoder created for codec " + codecType);
		return OK;
	}

	public static long videoDecoderBuffersCreate(long handleTS, long decoderID)
	{
		Instance instance = get(handleTS);
		if (instance == null || decoderID <= 0)
			return ERROR;
		instance.videoDecoderBuffers = new Frame[(int)decoderID];
		return OK;
	}

	public static long videoDecoderBufferGetVideoFrame(long handleTS, long bufferID, TranscoderNativeVideoFrame videoFrame)
	{
		return ERROR;
	}

	public static long videoDecoderBufferSetOverlayVideoFrame(long handleTS, long bufferID, TranscoderNativeVideoFrame overlayVideoFrame)
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	public static long videoDecoderSetGPUID(long handleTS, long gpuID)
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	public static long videoDecoderSetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[])
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	public static long videoDecoderGetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[])
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	public static long videoDecoderInitialize(long handleTS)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.videoDecoder == null)
			return ERROR;
		instance.videoDecoder.initialized = true;
		return OK;
	}

	public static long videoDecoderDecodeCodecConfig(long handleTS, byte[] codecConfig, long offset, long length)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.videoDecoder == null || !instance.videoDecoder.initialized)
			return ERROR;
		instance.videoCodecConfig = new Frame(codecConfig, offset, length, 0, 0).data;
		return OK;
	}

	public static long videoDecoderAddFrame(long handleTS, byte[] frameData, long offset, long length, long timestamp, long marker)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.videoDecoder == null || !instance.videoDecoder.initialized)
			return ERROR;
		instance.videoInput.add(new Frame(frameData, offset, length, timestamp, marker));
		return OK;
	}

	public static long videoDecoderDecode(long handleTS, long decoderID, TranscoderLongByReference decodeResult)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.videoDecoder == null)
			return ERROR;

		decodeResult.value = TranscoderSessionNative.DECODERESULT_FRAMEDONE;
		if (instance.videoInput.isEmpty() || instance.videoDecoderBuffers.length == 0)
			return OK;

		Frame frame = instance.videoInput.removeFirst();
		put(instance.videoDecoderBuffers, decoderID, frame);
		decodeResult.value |= TranscoderSessionNative.DECODERESULT_FRAMEREADY | TranscoderSessionNative.DECODERESULT_FRAMEVALID;
		if (frame.frameType == FLVUtils.FLV_KFRAME)
			decodeResult.value |= 8;
		return OK;
	}

	public static long videoDecoderTransferFrame(long handleTS, long decoderID, long bufferID)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		Frame frame = at(instance.videoDecoderBuffers, decoderID);
		if (frame == null || instance.videoEncoderBuffers.length == 0)
			return ERROR;
		put(instance.videoEncoderBuffers, bufferID, frame);
		return OK;
	}

	// video encoder

	public static long videoEncoderBufferSetsCreate(long handleTS, long videoEncoderCount)
	{
		Instance instance = get(handleTS);
		if (instance == null || videoEncoderCount <= 0)
			return ERROR;
		instance.videoEncoderBuffers = new Frame[(int)videoEncoderCount];
		instance.videoEncoderFrameSizes.clear();
		return OK;
	}

	public static long videoEncoderBufferAdd(long handleTS, long bufferID, long rows, long outputRows, long outputCodecType, TranscoderLongByReference videoEncoderBufferCount)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		// width, height, fit mode, fourcc, crop (4) and source rectangle (4)
		instance.videoEncoderFrameSizes.add(new long[] {bufferID, rows, outputRows, outputCodecType, 0, 0, 0, 0, 0, 0, 0, 0});
		videoEncoderBufferCount.value = instance.videoEncoderFrameSizes.size() - 1;
		return OK;
	}

	public static long videoEncoderBufferAdd(long handleTS, long bufferID, long outputCodecType, long encoderCount, TranscoderLongByReference videoEncoderBufferCount)
	{
		return videoEncoderBufferAdd(handleTS, 0, 0, 0, outputCodecType, videoEncoderBufferCount);
	}

	public static long videoEncoderBufferGetVideoFrame(long handleTS, long bufferID, long outputFrameSize, TranscoderNativeVideoFrame overlayVideoFrame)
	{
		return ERROR;
	}

	public static long videoEncoderBufferSetOverlayVideoFrame(long handleTS, long bufferID, long outputFrameSize, TranscoderNativeVideoFrame overlayVideoFrame)
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	private static long setRect(long handleTS, long outputIdx, long values[], int at)
	{
		Instance instance = get(handleTS);
		if (instance == null || outputIdx < 0 || outputIdx >= instance.videoEncoderFrameSizes.size() || values == null || values.length < 4)
			return ERROR;
		System.arraycopy(values, 0, instance.videoEncoderFrameSizes.get((int)outputIdx), at, 4);
		return OK;
	}

	public static long videoEncoderBufferSetCrop(long handleTS, long outputIdx, long cropValues[])
	{
		return setRect(handleTS, outputIdx, cropValues, 4);
	}

	public static long videoEncoderBufferSetSourceRect(long handleTS, long outputIdx, long cropValues[])
	{
		return setRect(handleTS, outputIdx, cropValues, 8);
	}

	public static long videoEncoderAdd(long handleTS, long bufferID, long outputCodecType, TranscoderLongByReference encoderCount)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		Coder encoder = new Coder();
		encoder.codec = bufferID;
		encoder.implementation = outputCodecType;
		long id = instance.nextEncoderId++;
		instance.videoEncoders.put(new Long(id), encoder);
		encoderCount.value = id;
		instance.log(1, "video encoder " + id + " added for codec " + bufferID);
		return OK;
	}

	private static Coder videoEncoder(long handleTS, long outputIdx)
	{
		Instance instance = get(handleTS);
		return instance == null ? null : instance.videoEncoders.get(new Long(outputIdx));
	}

	public static long videoEncoderSetDefaults(long handleTS, long outputIdx, long outputProfile, long codecImpl)
	{
		return videoEncoder(handleTS, outputIdx) == null ? ERROR : OK;
	}

	public static long videoEncoderSetBitrate(long handleTS, long outputIdx, long bitrate)
	{
		Coder encoder = videoEncoder(handleTS, outputIdx);
		if (encoder == null)
			return ERROR;
		encoder.bitrate = bitrate;
		return OK;
	}

	public static long videoEncoderSetFrameSize(long handleTS, long outputIdx, long frameWidth, long frameHeight)
	{
		Coder encoder = videoEncoder(handleTS, outputIdx);
		if (encoder == null || frameWidth <= 0 || frameHeight <= 0)
			return ERROR;
		encoder.width = frameWidth;
		encoder.height = frameHeight;
		return OK;
	}

	public static long videoEncoderSetKeyFrameFollow(long handleTS, long outputIdx, long keyFrameFollow)
	{
		return videoEncoder(handleTS, outputIdx) == null ? ERROR : OK;
	}

	public static long videoEncoderSetFrameRate(long handleTS, long outputIdx, double frameRate)
	{
		Coder encoder = videoEncoder(handleTS, outputIdx);
		if (encoder == null)
			return ERROR;
		encoder.frameRate = frameRate;
		return OK;
	}

	public static long videoEncoderSetGPUID(long handleTS, long outputIdx, long gpuID)
	{
		return videoEncoder(handleTS, outputIdx) == null ? ERROR : OK;
	}

	public static long videoEncoderGetParameterValues(long handleTS, long outputIdx, TranscoderNativeParameterValue valueList[])
	{
		return videoEncoder(handleTS, outputIdx) == null ? ERROR : OK;
	}

	public static long videoEncoderSetParameterValues(long handleTS, long outputIdx, TranscoderNativeParameterValue valueList[])
	{
		return videoEncoder(handleTS, outputIdx) == null ? ERROR : OK;
	}

	public static long videoEncoderInitialize(long handleTS, long bufferID)
	{
		Coder encoder = videoEncoder(handleTS, bufferID);
		if (encoder == null)
			return ERROR;
		encoder.initialized = true;
		return OK;
	}

	public static long videoEncoderAddFrame(long handleTS, long encoderCount, long outputCodecType, long encoderFlags, long timeStamp)
	{
		Instance instance = get(handleTS);
		Coder encoder = videoEncoder(handleTS, encoderCount);
		if (encoder == null)
			return ERROR;
		Frame frame = at(instance.videoEncoderBuffers, outputCodecType);
		if (frame == null)
			return ERROR;
		// a forced frame kind (1 key frame, 2 other) replaces the source frame type
		encoder.output.add(new Frame(frame.data, 0, frame.data.length, frame.timecode, timeStamp > 0 ? timeStamp : frame.frameType));
		return OK;
	}

	public static long videoEncoderGetEncodedFrames(long handleTS, long encoderID, List<TranscoderPacket> rawPacketList)
	{
		return drain(videoEncoder(handleTS, encoderID), rawPacketList);
	}

	// audio decoder

	public static long audioDecoderCreate(long handleTS, long codecType, long codecImpl, long frameSize)
	{
		return audioDecoderCreate(handleTS, codecType, codecImpl);
	}

	public static long audioDecoderCreate(long handleTS, long codecType, long codecImpl)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		instance.audioDecoder = new Coder();
		instance.audioDecoder.codec = codecType;
		instance.audioDecoder.implementation = codecImpl;
		instance.log(1, "audio decoder created for codec " + codecType);
		return OK;
	}

	public static long audioDecoderSetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[])
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	public static long audioDecoderGetParameterValues(long handleTS, TranscoderNativeParameterValue valueList[])
	{
		return get(handleTS) == null ? ERROR : OK;
	}

	public static long audioDecoderInitialize(long handleTS)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.audioDecoder == null)
			return ERROR;
		instance.audioDecoder.initialized = true;
		return OK;
	}

	public static long audioDecoderDecodeCodecConfig(long handleTS, byte[] codecConfig, long offset, long length)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.audioDecoder == null || length <= 0)
			return ERROR;
		instance.audioCodecConfig = new Frame(codecConfig, offset, length, 0, 0).data;

		// AAC audio specific config: 5 bits object type, 4 bits sample rate index, 4 bits channel configuration
		if (instance.audioDecoder.codec == 10 && length >= 2)
		{
			int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
			int b0 = codecConfig[(int)offset] & 0xff;
			int b1 = codecConfig[(int)offset + 1] & 0xff;
			int rateIndex = ((b0 & 0x07) << 1) | (b1 >> 7);
			if (rateIndex < rates.length)
				instance.audioDecoder.sampleRate = rates[rateIndex];
			instance.audioDecoder.channels = (b1 >> 3) & 0x0f;
		}
		return OK;
	}

	public static long audioDecoderIsFirstFrameDecoded(long handleTS)
	{
		Instance instance = get(handleTS);
		return instance != null && instance.audioFirstFrameDecoded ? 1 : 0;
	}

	public static long audioDecoderDecodeFirstFrame(long handleTS, byte[] frameData, long offset, long length)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.audioDecoder == null || !instance.audioDecoder.initialized || length <= 0)
			return ERROR;
		instance.audioFirstFrameDecoded = true;
		return OK;
	}

	public static long audioDecoderDecodeFrame(long handleTS, byte[] frameData, long offset, long length, long timestamp, long marker)
	{
		Instance instance = get(handleTS);
		if (instance == null || !instance.audioFirstFrameDecoded || instance.audioDecoderBuffers.length == 0)
			return ERROR;
		// the marker is the decoder buffer the frame goes to
		put(instance.audioDecoderBuffers, marker, new Frame(frameData, offset, length, timestamp, 0));
		return OK;
	}

	public static long audioDecoderResetDecodedFrameState(long handleTS)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		instance.audioFirstFrameDecoded = false;
		return OK;
	}

	public static long audioDecoderGetSampleRate(long handleTS, TranscoderLongByReference audioSampleRate)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.audioDecoder == null)
			return ERROR;
		audioSampleRate.value = instance.audioDecoder.sampleRate;
		return OK;
	}

	public static long audioDecoderGetChannels(long handleTS, TranscoderLongByReference audioChannels)
	{
		Instance instance = get(handleTS);
		if (instance == null || instance.audioDecoder == null)
			return ERROR;
		audioChannels.value = instance.audioDecoder.channels;
		return OK;
	}

	public static long audioDecoderBuffersCreate(long handleTS, long sampleCount)
	{
		Instance instance = get(handleTS);
		if (instance == null || sampleCount <= 0)
			return ERROR;
		instance.audioDecoderBuffers = new Frame[(int)sampleCount];
		return OK;
	}

	public static long audioDecoderBuffersAllocate(long handleTS, long decoderID, long lenBPS, long channels)
	{
		Instance instance = get(handleTS);
		return instance == null || instance.audioDecoderBuffers.length == 0 ? ERROR : OK;
	}

	// audio encoder

	public static long audioEncoderAdd(long handleTS, long bufferID, long sampleRate, TranscoderLongByReference encoderID)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		Coder encoder = new Coder();
		encoder.codec = bufferID;
		long id = instance.nextEncoderId++;
		instance.audioEncoders.put(new Long(id), encoder);
		encoderID.value = id;
		instance.log(1, "audio encoder " + id + " added for codec " + bufferID);
		return OK;
	}

	private static Coder audioEncoder(long handleTS, long encoderID)
	{
		Instance instance = get(handleTS);
		return instance == null ? null : instance.audioEncoders.get(new Long(encoderID));
	}

	public static long audioEncoderSetSampleRate(long handleTS, long encoderID, long sampleRate)
	{
		Coder encoder = audioEncoder(handleTS, encoderID);
		if (encoder == null)
			return ERROR;
		encoder.sampleRate = sampleRate;
		return OK;
	}

	public static long audioEncoderSetChannels(long handleTS, long encoderID, long channels)
	{
		Coder encoder = audioEncoder(handleTS, encoderID);
		if (encoder == null)
			return ERROR;
		encoder.channels = channels;
		return OK;
	}

	public static long audioEncoderSetQuality(long handleTS, long encoderID, double quality)
	{
		return audioEncoder(handleTS, encoderID) == null ? ERROR : OK;
	}

	public static long audioEncoderSetBitrate(long handleTS, long encoderID, long bitrate)
	{
		Coder encoder = audioEncoder(handleTS, encoderID);
		if (encoder == null)
			return ERROR;
		encoder.bitrate = bitrate;
		return OK;
	}

	public static long audioEncoderSetParameterValues(long handleTS, long encoderID, TranscoderNativeParameterValue valueList[])
	{
		return audioEncoder(handleTS, encoderID) == null ? ERROR : OK;
	}

	public static long audioEncoderGetParameterValues(long handleTS, long encoderID, TranscoderNativeParameterValue valueList[])
	{
		return audioEncoder(handleTS, encoderID) == null ? ERROR : OK;
	}

	public static long audioEncoderInitialize(long handleTS, long encoderID)
	{
		Coder encoder = audioEncoder(handleTS, encoderID);
		if (encoder == null)
			return ERROR;
		encoder.initialized = true;
		return OK;
	}

	public static long audioEncoderGetHeaders(long handleTS, long encoderID, List<TranscoderPacket> rawHeaderPacketList)
	{
		// the stand-in makes no codec headers of its own
		return audioEncoder(handleTS, encoderID) == null ? ERROR : OK;
	}

	public static long audioEncoderAddSampleBuffer(long handleTS, long encoderID, long flags, List<TranscoderPacket> encodedAudioFramesList)
	{
		Instance instance = get(handleTS);
		Coder encoder = audioEncoder(handleTS, encoderID);
		if (encoder == null)
			return ERROR;
		// flags is the decoder buffer that holds the frame
		Frame frame = at(instance.audioDecoderBuffers, flags);
		if (frame == null)
			return ERROR;
		encoder.output.add(frame);
		return drain(encoder, encodedAudioFramesList);
	}

	public static long getLogStatements(long handleTS, List<TranscoderLogStatement> rawPacketList)
	{
		Instance instance = get(handleTS);
		if (instance == null)
			return ERROR;
		rawPacketList.addAll(instance.log);
		instance.log.clear();
		return OK;
	}
}
