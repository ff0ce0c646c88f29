/*
 * A stand-in for the transcoder's native engine, not rebuilt: the JNI side of TranscoderSessionNative.
 * Every native method of TranscoderSessionNative is handed on to the static method of the same name and
 * parameters in com.lanteza.wms.transcoder.standin.TranscoderNativeEngine, which does the work in Java.
 * Build with build.sh beside this file.
 */
#include <stdarg.h>
#include <jni.h>

#define ENGINE "com/lanteza/wms/transcoder/standin/TranscoderNativeEngine"

static jlong call(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, ENGINE);
	if (cls == NULL)
		return -1;
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (mid == NULL)
		return -1;
	va_list args;
	va_start(args, sig);
	jlong ret = (*env)->CallStaticLongMethodV(env, cls, mid, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, cls);
	return ret;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeInitialize(JNIEnv *env, jobject self)
{
	return call(env, "nativeInitialize", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_createInstance(JNIEnv *env, jobject self)
{
	return call(env, "createInstance", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_destroyInstance(JNIEnv *env, jobject self, jlong handleTS)
{
	return call(env, "destroyInstance", "(J)J", handleTS);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLicenseChallenge(JNIEnv *env, jobject self, jlong handleTS, jobject licenseChallenge)
{
	return call(env, "getLicenseChallenge", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, licenseChallenge);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setLicenseResponse(JNIEnv *env, jobject self, jlong handleTS, jlong licenseResponse)
{
	return call(env, "setLicenseResponse", "(JJ)J", handleTS, licenseResponse);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong handleTS, jlong codecType, jlong codecImpl, jlong init)
{
	return call(env, "videoDecoderCreate", "(JJJJ)J", handleTS, codecType, codecImpl, init);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong handleTS, jlong codecType, jlong codecImpl)
{
	return call(env, "videoDecoderCreate", "(JJJ)J", handleTS, codecType, codecImpl);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBuffersCreate(JNIEnv *env, jobject self, jlong handleTS, jlong decoderID)
{
	return call(env, "videoDecoderBuffersCreate", "(JJ)J", handleTS, decoderID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jobject videoFrame)
{
	return call(env, "videoDecoderBufferGetVideoFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", handleTS, bufferID, videoFrame);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jobject overlayVideoFrame)
{
	return call(env, "videoDecoderBufferSetOverlayVideoFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", handleTS, bufferID, overlayVideoFrame);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetGPUID(JNIEnv *env, jobject self, jlong handleTS, jlong gpuID)
{
	return call(env, "videoDecoderSetGPUID", "(JJ)J", handleTS, gpuID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jobjectArray valueList)
{
	return call(env, "videoDecoderSetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jobjectArray valueList)
{
	return call(env, "videoDecoderGetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderInitialize(JNIEnv *env, jobject self, jlong handleTS)
{
	return call(env, "videoDecoderInitialize", "(J)J", handleTS);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong handleTS, jbyteArray codecConfig, jlong offset, jlong length)
{
	return call(env, "videoDecoderDecodeCodecConfig", "(J[BJJ)J", handleTS, codecConfig, offset, length);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderAddFrame(JNIEnv *env, jobject self, jlong handleTS, jbyteArray frameData, jlong offset, jlong length, jlong timestamp, jlong marker)
{
	return call(env, "videoDecoderAddFrame", "(J[BJJJJ)J", handleTS, frameData, offset, length, timestamp, marker);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecode(JNIEnv *env, jobject self, jlong handleTS, jlong decoderID, jobject decodeResult)
{
	return call(env, "videoDecoderDecode", "(JJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, decoderID, decodeResult);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrame(JNIEnv *env, jobject self, jlong handleTS, jlong decoderID, jlong bufferID)
{
	return call(env, "videoDecoderTransferFrame", "(JJJ)J", handleTS, decoderID, bufferID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetsCreate(JNIEnv *env, jobject self, jlong handleTS, jlong videoEncoderCount)
{
	return call(env, "videoEncoderBufferSetsCreate", "(JJ)J", handleTS, videoEncoderCount);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jlong rows, jlong outputRows, jlong outputCodecType, jobject videoEncoderBufferCount)
{
	return call(env, "videoEncoderBufferAdd", "(JJJJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, bufferID, rows, outputRows, outputCodecType, videoEncoderBufferCount);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jlong outputCodecType, jlong encoderCount, jobject videoEncoderBufferCount)
{
	return call(env, "videoEncoderBufferAdd", "(JJJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, bufferID, outputCodecType, encoderCount, videoEncoderBufferCount);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jlong outputFrameSize, jobject overlayVideoFrame)
{
	return call(env, "videoEncoderBufferGetVideoFrame", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", handleTS, bufferID, outputFrameSize, overlayVideoFrame);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jlong outputFrameSize, jobject overlayVideoFrame)
{
	return call(env, "videoEncoderBufferSetOverlayVideoFrame", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", handleTS, bufferID, outputFrameSize, overlayVideoFrame);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetCrop(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlongArray cropValues)
{
	return call(env, "videoEncoderBufferSetCrop", "(JJ[J)J", handleTS, outputIdx, cropValues);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetSourceRect(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlongArray cropValues)
{
	return call(env, "videoEncoderBufferSetSourceRect", "(JJ[J)J", handleTS, outputIdx, cropValues);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAdd(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jlong outputCodecType, jobject encoderCount)
{
	return call(env, "videoEncoderAdd", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, bufferID, outputCodecType, encoderCount);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetDefaults(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlong outputProfile, jlong codecImpl)
{
	return call(env, "videoEncoderSetDefaults", "(JJJJ)J", handleTS, outputIdx, outputProfile, codecImpl);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetBitrate(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlong bitrate)
{
	return call(env, "videoEncoderSetBitrate", "(JJJ)J", handleTS, outputIdx, bitrate);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameSize(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlong frameWidth, jlong frameHeight)
{
	return call(env, "videoEncoderSetFrameSize", "(JJJJ)J", handleTS, outputIdx, frameWidth, frameHeight);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetKeyFrameFollow(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlong keyFrameFollow)
{
	return call(env, "videoEncoderSetKeyFrameFollow", "(JJJ)J", handleTS, outputIdx, keyFrameFollow);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameRate(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jdouble frameRate)
{
	return call(env, "videoEncoderSetFrameRate", "(JJD)J", handleTS, outputIdx, frameRate);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetGPUID(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jlong gpuID)
{
	return call(env, "videoEncoderSetGPUID", "(JJJ)J", handleTS, outputIdx, gpuID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jobjectArray valueList)
{
	return call(env, "videoEncoderGetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, outputIdx, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jlong outputIdx, jobjectArray valueList)
{
	return call(env, "videoEncoderSetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, outputIdx, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderInitialize(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID)
{
	return call(env, "videoEncoderInitialize", "(JJ)J", handleTS, bufferID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAddFrame(JNIEnv *env, jobject self, jlong handleTS, jlong encoderCount, jlong outputCodecType, jlong encoderFlags, jlong timeStamp)
{
	return call(env, "videoEncoderAddFrame", "(JJJJJ)J", handleTS, encoderCount, outputCodecType, encoderFlags, timeStamp);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetEncodedFrames(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jobject rawPacketList)
{
	return call(env, "videoEncoderGetEncodedFrames", "(JJLjava/util/List;)J", handleTS, encoderID, rawPacketList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong handleTS, jlong codecType, jlong codecImpl, jlong frameSize)
{
	return call(env, "audioDecoderCreate", "(JJJJ)J", handleTS, codecType, codecImpl, frameSize);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong handleTS, jlong codecType, jlong codecImpl)
{
	return call(env, "audioDecoderCreate", "(JJJ)J", handleTS, codecType, codecImpl);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderSetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jobjectArray valueList)
{
	return call(env, "audioDecoderSetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jobjectArray valueList)
{
	return call(env, "audioDecoderGetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderInitialize(JNIEnv *env, jobject self, jlong handleTS)
{
	return call(env, "audioDecoderInitialize", "(J)J", handleTS);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong handleTS, jbyteArray codecConfig, jlong offset, jlong length)
{
	return call(env, "audioDecoderDecodeCodecConfig", "(J[BJJ)J", handleTS, codecConfig, offset, length);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderIsFirstFrameDecoded(JNIEnv *env, jobject self, jlong handleTS)
{
	return call(env, "audioDecoderIsFirstFrameDecoded", "(J)J", handleTS);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFirstFrame(JNIEnv *env, jobject self, jlong handleTS, jbyteArray frameData, jlong offset, jlong length)
{
	return call(env, "audioDecoderDecodeFirstFrame", "(J[BJJ)J", handleTS, frameData, offset, length);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFrame(JNIEnv *env, jobject self, jlong handleTS, jbyteArray frameData, jlong offset, jlong length, jlong timestamp, jlong marker)
{
	return call(env, "audioDecoderDecodeFrame", "(J[BJJJJ)J", handleTS, frameData, offset, length, timestamp, marker);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderResetDecodedFrameState(JNIEnv *env, jobject self, jlong handleTS)
{
	return call(env, "audioDecoderResetDecodedFrameState", "(J)J", handleTS);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetSampleRate(JNIEnv *env, jobject self, jlong handleTS, jobject audioSampleRate)
{
	return call(env, "audioDecoderGetSampleRate", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, audioSampleRate);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetChannels(JNIEnv *env, jobject self, jlong handleTS, jobject audioChannels)
{
	return call(env, "audioDecoderGetChannels", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, audioChannels);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersCreate(JNIEnv *env, jobject self, jlong handleTS, jlong sampleCount)
{
	return call(env, "audioDecoderBuffersCreate", "(JJ)J", handleTS, sampleCount);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersAllocate(JNIEnv *env, jobject self, jlong handleTS, jlong decoderID, jlong lenBPS, jlong channels)
{
	return call(env, "audioDecoderBuffersAllocate", "(JJJJ)J", handleTS, decoderID, lenBPS, channels);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAdd(JNIEnv *env, jobject self, jlong handleTS, jlong bufferID, jlong sampleRate, jobject encoderID)
{
	return call(env, "audioEncoderAdd", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", handleTS, bufferID, sampleRate, encoderID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetSampleRate(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jlong sampleRate)
{
	return call(env, "audioEncoderSetSampleRate", "(JJJ)J", handleTS, encoderID, sampleRate);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetChannels(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jlong channels)
{
	return call(env, "audioEncoderSetChannels", "(JJJ)J", handleTS, encoderID, channels);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetQuality(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jdouble quality)
{
	return call(env, "audioEncoderSetQuality", "(JJD)J", handleTS, encoderID, quality);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetBitrate(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jlong bitrate)
{
	return call(env, "audioEncoderSetBitrate", "(JJJ)J", handleTS, encoderID, bitrate);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jobjectArray valueList)
{
	return call(env, "audioEncoderSetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, encoderID, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetParameterValues(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jobjectArray valueList)
{
	return call(env, "audioEncoderGetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", handleTS, encoderID, valueList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderInitialize(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID)
{
	return call(env, "audioEncoderInitialize", "(JJ)J", handleTS, encoderID);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetHeaders(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jobject rawHeaderPacketList)
{
	return call(env, "audioEncoderGetHeaders", "(JJLjava/util/List;)J", handleTS, encoderID, rawHeaderPacketList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAddSampleBuffer(JNIEnv *env, jobject self, jlong handleTS, jlong encoderID, jlong flags, jobject encodedAudioFramesList)
{
	return call(env, "audioEncoderAddSampleBuffer", "(JJJLjava/util/List;)J", handleTS, encoderID, flags, encodedAudioFramesList);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLogStatements(JNIEnv *env, jobject self, jlong handleTS, jobject rawPacketList)
{
	return call(env, "getLogStatements", "(JLjava/util/List;)J", handleTS, rawPacketList);
}
