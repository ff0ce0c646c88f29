/*
 * Takes decoded video frames, scales them in native code into encoder frame slots, and hands them
 * to each video encoder worker that is not pass-through. addDecodedFrame and markEncoderFrameDone
 * update the shared session video state under its lock and wake the worker. Each run cycle pairs
 * the next encoder frame number with the next decoded frame, applies pending overlays, transfers
 * the frame natively, serves pending frame grabs, then advances counters and dispatches the frame.
 * State changes to sessionVideo in this class happen only under its lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		// The lock belongs to the session video object, so queue and counter changes here are
		// serialized with other holders of that lock.
		this.lock = this.sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
		
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameNum)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(frameNum);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			if (sessionVideo.isScalerWorkWaiting())
				return true;
		}

		return false;
	}
	
	@Override
	public void run()
	{
		// Limits frames handled per run; as with the strict check below, maxCycleCount + 1 frames
		// at most.
		int cycleCount = 0;
		
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrame = -1;
		
		while(true)
		{
			try
			{
				boolean finished = false;
				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						finished = true;
					}
					else
					{
						// A negative value means no encoder frame is available, which ends the
						// run.
						encoderFrame = sessionVideo.getEncoderNextFrame();
						if (encoderFrame < 0)
						{
							finished = true;
						}
						else
						{
							// The run also ends when there is no decoded frame to pair with the
							// encoder frame.
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								finished = true;
							else
								cycleCount++;
						}
					}
					
					if (finished)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				if (streamSource.isOverlayAvailable())
				{
					// A null entry clears that overlay id natively; disabled overlays and frames
					// that fail isValid are skipped.
					Map videoOverlayFrames = streamSource.getAndClearPendingOverlays();
					for(Integer overlayId : (Set<Integer>) videoOverlayFrames.keySet())
					{
						int id = overlayId;
						TranscoderVideoOverlayFrame videoOverlayFrame = (TranscoderVideoOverlayFrame) videoOverlayFrames.get(overlayId);
						if (videoOverlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, id, null);
							continue;
						}
						
						if (!videoOverlayFrame.isEnabled())
							continue;

						videoOverlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
						TranscoderNativeVideoFrame nativeVideoFrame = videoOverlayFrame.getVideoFrame();
						
						if (!nativeVideoFrame.isValid())
							continue;
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, id, nativeVideoFrame);							
					}
				}
			
				// Frame numbers map to ring-buffer slots by modulo, e.g. encoder frame 10 with 4
				// total frames uses slot 2; a failure here is logged and the cycle still
				// continues.
				try
				{
					// transfer source frame to native, scale and send to encoders
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());					
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 825 / 134) + e.toString());
				}
								
				if (streamSource.isFrameGrabAvailable())
				{
					// Each grab reads the same decoder slot at the requested size; only frames
					// that come back with bytes go to the vhost handler thread pool, off this
					// thread.
					List<TranscoderFrameGrabHolder> frameGrabHolders = streamSource.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabHolders)
					{
						TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
						nativeVideoFrame.setWidth(frameGrabHolder.width);
						nativeVideoFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), nativeVideoFrame);
						if (nativeVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeVideoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}
				}
				
				// Counters advance even if the native transfer failed; the same decodedFrame
				// object, stamped with encoderNextFrame, goes to every non-pass-through encoder.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int sentEncoderFrames = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (!videoEncoderWorker.isPassThrough())
						{
							sentEncoderFrames++;
							decodedFrame.encoderNextFrame = encoderFrame;
							videoEncoderWorker.addEncoderFrame(decodedFrame);
						}
					}
					// Records how many encoders received this frame; nothing is recorded when all
					// encoders are pass-through.
					if (sentEncoderFrames > 0)
						sessionVideo.addEncoderFrameCounter(encoderFrame, sentEncoderFrames);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 28 + 59) + e.toString());		
				e.printStackTrace();
			}
		}
	}
}
