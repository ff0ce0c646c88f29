/*
 * A live player that feeds a DVR repeater. Each play call pulls DVR items from the stream's
 * packetizer, serializes them with the repeater shared secret, and writes them to the output as
 * chunked messages. init records the stream, the packetizer and repeater names and the application
 * instance. The first play call locks the repeater streams if a live packetizer exists under the
 * repeater name, and close unlocks them. play keeps the last packetizer id and the next sequence
 * number, so each call sends only new items. packetOutput writes compressed headers and cuts
 * payloads to the client's send chunk size, using workBuffer as scratch space.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer {

    private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
    private IMediaStream stream = null;
    private String packetizerName = null;
    private String repeaterName = null;
    
    /**
     * -1 until the first batch is sent; after that it is one past the sequence of the last item
     * sent, and items are requested from there.
     */
    private long lastSequence = -1;
    
    /**
     * Grown by checkWorkBuffer to at least the send chunk size and never shrunk; packetOutput
     * reuses it for header bytes.
     */
    private byte[] workBuffer = null;    
    private int sendChunkSize = 0;
    
    /**
     * Starts at -1, so the first play call always takes the reinitialize path.
     */
    private int lastPacketizerId = -1;
    
    private HTTPStreamerMediaCasterStreamLock lock = new HTTPStreamerMediaCasterStreamLock();
    private boolean hasLivePacketizer = false;
    private IApplicationInstance appInstance = null;
    /**
     * Cleared after the first play call whether or not a lock was taken, so locking is tried only
     * once.
     */
    private boolean needsLock = true;
    
    /**
     * Each warning is logged once and is re-armed only after a pass that can send items.
     */
    private boolean warnMissingEnabled = true;
    private boolean warnEncryptionEnabled = true;
    
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams) {
		super.init(stream, streams);
		this.stream = stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	@Override
	public void close() {
		// Unlocks before super.close, while appInstance is still set.
		lock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
    /**
     * Reallocates only when the buffer is missing or too small, and the old contents are not kept.
     */
    protected void checkWorkBuffer(int n) {
		boolean doNew = (workBuffer == null);
		if (!doNew) {
			if (workBuffer.length < n) {
				doNew = true;
			}
		}
		if (doNew) {
			workBuffer = new byte[n];
		}
	}    

	public int play(IMediaStream stream, OutputStream out, AMFObj amfOut, AMFObj amfTmp, AMFObj amfStream, long[] ati) {
		return 0;
	}
	
	/**
	 * Returns the number of bytes written during this call, or 0 when there was nothing to send or
	 * the source was not ready.
	 */
	public int play(OutputStream out, AMFObj amfOut, AMFObj amfTmp, AMFObj amfStream, long[] ati) {

		int n = 0;
		
		if (needsLock) {
			if (hasLivePacketizer) {
				String streamName = stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);		
				String lockName = FileChunk.substring(76 + 24, "");
				lock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, lockName);				
			}
			needsLock = false;
		}		

		Client client = (Client)stream.getClient();
		// Read on every call, so a change in the client's chunk size applies to the next call.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try {
			String streamName = stream.getName();
			MediaStreamMap streams = stream.getStreams();
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			if (liveStreamPacketizer == null) {
				if (warnMissingEnabled) {
					String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(51 - -12, ""), FileChunk.substring(-38 - -46, ""), contextStr, this.packetizerName));
					warnMissingEnabled = false;
				}	
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase) {
				IDvrStreamManager streamManager = (IDvrStreamManager)liveStreamPacketizer;	
				IDvrStreamStore dvrStreamStore = streamManager.getDefaultStreamingStore();
				if (dvrStreamStore != null && dvrStreamStore.canPlay()) {
					String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store needs a shared secret. Without one nothing is sent and
					// lastSequence does not move, so the same items are tried again on the next
					// call.
					if (StringUtils.isEmpty(sharedSecret) && dvrStreamStore.hasEncryption()) {
						if (warnEncryptionEnabled) {
							String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", -9 - 39), FileChunk.substring(109 + 60, ""), contextStr, FileChunk.substring(464 / 134, "")));
							warnEncryptionEnabled = false;
						}						
					}
					else {
						warnMissingEnabled = true;
						warnEncryptionEnabled = true;
						List<DvrRepeaterHolder> repeaterHolderList = new ArrayList<DvrRepeaterHolder>();
						int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();					
						// The message queued first differs depending on whether a previous
						// packetizer id had been seen (greater than 0) or not.
						if (lastPacketizerId != packetizerId) {
							// need to reinitialize from scratch
							lastSequence = -1;
							repeaterHolderList.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.subSequence("", 25 - -2) : Base64.subSequence("", 22 - -48)));
							streamManager.getInitialRepeaterItems(repeaterHolderList);
						}
						else {
							streamManager.getRepeaterItemsDvr(repeaterHolderList, lastSequence);
						}
						lastPacketizerId = packetizerId;		
		
						int n2 = repeaterHolderList.size();
						// lastSequence follows the last holder in the list even if some holders
						// failed to serialize; a last sequence of 41 means the next request starts
						// from 42.
						if (n2 > 0) {
							n += sendRepeaterHolders(repeaterHolderList, sharedSecret, out, amfOut, amfTmp, amfStream, ati);						
							DvrRepeaterHolder repeaterHolder = repeaterHolderList.get(n2-1);
							lastSequence = repeaterHolder.getSequence() + 1;
						}
					}
				}
				else {
					if (warnMissingEnabled) {
						String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 45 * 41), Base64.subSequence("", 593 / 95), contextStr, dvrStreamStore));
						warnMissingEnabled = false;
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(685 / 118, "") + e.toString());
			e.printStackTrace();
		}

		return n;
	}	

	public boolean play(IMediaStream stream) {
		return true;
	}

	public boolean play() {
		return true;
	}
	
    /**
     * Holders that serialize to null are skipped. An exception stops the rest of the batch and
     * returns the bytes written before it.
     */
    private final int sendRepeaterHolders(List<DvrRepeaterHolder> repeaterHolderList, String sharedSecret, OutputStream out, AMFObj amfOut, AMFObj amfTmp, AMFObj amfStream, long[] ati) {
    	int n = 0;
		try {
			for(DvrRepeaterHolder repeaterHolder : repeaterHolderList) {
				DvrRepeaterHolderSerialized srHolder = repeaterHolder.serialize(sharedSecret);
				if (srHolder == null)
					continue;
	
				n += packetOutput(out, srHolder.getHeader(), srHolder.getHoffset(), srHolder.getHlen(), srHolder.getData(), srHolder.getDoffset(), srHolder.getDlen(), srHolder.getTimecode(), srHolder.getType(), amfTmp, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(38 - 10, "") + e.toString());
		}
		return n;
    }	

    /**
     * Keeps per-chunk-stream state in amf and writes only the header fields that changed. The
     * count i starts at 1 for the basic byte, adds 4 for source, 4 for length and type, and 3 for
     * timecode. Because any written field also forces the ones after it, i can only be 1, 4, 8 or
     * 12, which map to header types 3, 2, 1 and 0.
     */
    public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj amf, byte[] workBuffer, int streamMaxSize ) {

    	int n = 0;
        try {
            int chunk_id = amf.getId();
            int src = 1;
            int len = hlen + dlen;

            boolean isnew = amf.isNew();

    		IFasterByteArrayWriteReference fref = null;
    		if (out instanceof IFasterByteArrayWriteReference) {
    			fref = (IFasterByteArrayWriteReference)out;
    		}
            
            // Timecode deltas cannot be negative, so a timecode that goes backwards forces a new
            // absolute header.
            if(!isnew) {
                if(timecode < amf.getAbsTimecode()) {
                    isnew = true;
                }
            }

            // With an earlier absolute time of 1000 and a new timecode of 1040 the delta is 40; a
            // new header carries 1040 itself.
            long timecode_rel = 0;
            if(isnew) {
                timecode_rel = timecode;
            }
            else {
                timecode_rel = timecode - amf.getAbsTimecode();
            }
            amf.setAbsTimecodeLong(timecode);

            // set once any header field has to be sent in full
            boolean resetHeader = isnew;
            amf.setNew(false);																
																			// Type 0 (12 bytes)
            workBuffer[0] = (byte)(0xff & chunk_id);						// Chunk stream ID
            int i = 1;
            // src is always 1, so this branch runs only the first time a chunk stream is used or
            // when amf holds some other source.
            if(resetHeader || amf.getSrc() != src) {
				workBuffer[8] = (byte)(0xff & src);							// Source ID
				workBuffer[9] = (byte)(0xff & (src>>8));
				workBuffer[10] = (byte)(0xff & (src>>16));
				workBuffer[11] = (byte)(0xff & (src>>24));
                amf.setSrc(src);
				i += 4;
                resetHeader = true;
            }
            if(resetHeader || amf.getSize() != len) {
				workBuffer[4] = (byte)(0xff & (len>>16));					// Delta length
				workBuffer[5] = (byte)(0xff & (len>>8));
				workBuffer[6] = (byte)(0xff & len);
				workBuffer[7] = (byte)(0xff & type);						// Type id
				amf.setSize(len);
                amf.setType(type);
				i += 4;
                resetHeader = true;
            }
            // never set, so no extended timecode is written
            boolean hastimecode = false;
            // Only 24 bits are written. A delta of 0x1000005 is sent as 5, and 0xffffff is sent as
            // 0. The field is also rewritten when the previous header carried absolute time, even
            // if the delta is the same.
            if(resetHeader || amf.getTimecode() != timecode_rel || amf.isLastSentAbsTimecode()) {
				long t = timecode_rel & 0xffffff;
				if(t == 0xffffff) t = 0;
				workBuffer[1] = (byte)(0xff & (t>>16));						// Timecode
				workBuffer[2] = (byte)(0xff & (t>>8));
				workBuffer[3] = (byte)(0xff & t);
                // After an absolute header the stored delta is 0, so the next message's delta is
                // compared with 0.
                amf.setTimecode(isnew?0:timecode_rel);
				i += 3;
			}
            amf.setLastSentAbsTimecode(isnew);
            
			// Ids of 64 or more do not fit in the basic byte, so id-64 is written in 1 or 2 extra
			// bytes, with 1 added to the format bits to mark the long form. Id 70 gives [fmt, 6],
			// and id 400 gives [fmt+1, 80, 1].
			if(chunk_id >= 64) {
				int v = chunk_id - 64;
				int m = (v > 255) ? 3 : 2;									// Media stream short or long header
				byte data2[] = new byte[m];
				switch(i) {
				case 1:
					data2[0] = (byte) (192 + (m - 2));						// Type 3 (1 byte)
					break;
				case 4:
					data2[0] = (byte) (128 + (m - 2));						// Type 2 (4 bytes)
					break;
				case 8:
					data2[0] = (byte) (64 + (m - 2));						// Type 1 (8 bytes)
					break;
				case 12:
					data2[0] = (byte) (0 + (m - 2));						// Type 0 (12 bytes)
					break;
				}
				data2[1] = (byte) (0xff & v);
				if(m == 3)
					data2[2] = (byte) (0xff & (v >> 8));
					
				// workBuffer bytes 1 to i-1 hold the header fields that follow the basic byte.
				if (fref != null) {
					fref.write(data2, 0, data2.length, true);
					byte[] hdr = new byte[i-1];
					System.arraycopy(workBuffer, 1, hdr, 0, i-1);
					fref.write(hdr, 0, hdr.length, true);
				}
				else {
					out.write(data2, 0, m);
					out.write(workBuffer, 1, i-1);
				}
				n += m + i - 1;
			}
			else {
				// For small ids the format bits are ORed into the id byte; i == 12 leaves them at
				// 0.
				switch(i) {
				case 1:
					workBuffer[0] |= 192;									// Type 3 (1 byte)
					break;
				case 4:
					workBuffer[0] |= 128;									// Type 2 (4 bytes)
					break;
				case 8:
					workBuffer[0] |= 64;									// Type 1 (8 bytes)
					break;
				}
				
				if (fref != null) {
					byte[] hdr = new byte[i];
					System.arraycopy(workBuffer, 0, hdr, 0, i);
					fref.write(hdr, 0, hdr.length, true);
				}
				else {
					out.write(workBuffer, 0, i);
				}
				n += i;
			}
			i = 0;
			if(hastimecode) {
				workBuffer[0] = (byte)(0xff & (timecode_rel>>24));					// Extended timecode
				workBuffer[1] = (byte)(0xff & (timecode_rel>>16));
				workBuffer[2] = (byte)(0xff & (timecode_rel>>8));
				workBuffer[3] = (byte)(0xff & timecode_rel);
				i = 4;
				
				if (fref != null) {
					byte[] hdr = new byte[i];
					System.arraycopy(workBuffer, 0, hdr, 0, i);
					fref.write(hdr, 0, hdr.length, true);
				}
				else {
					out.write(workBuffer, 0, i);
				}
				
				n = i;
			}
			// Header bytes go out first, then data bytes, in pieces of at most streamMaxSize. With
			// hlen 10, dlen 300 and a size of 128, the pieces are 128 (10+118), 128 and 54. A
			// zero-length message writes only its header.
			if (len > 0) {
				int poffs = 0;
				poffs += hoffset;
				int data_end = hlen + dlen;
				int hpos = 0;
				int dpos = 0;
				do 
				{
					// The first piece follows the header already written; each later piece needs a
					// type 3 basic header of its own.
					if(hpos + dpos > 0) {
						if(chunk_id >= 64) {
							int v = chunk_id - 64;
							int m = (v > 255) ? 3 : 2;									// Media stream short header
							workBuffer[0] = (byte) (192 + (m - 2));						// Type 3
							workBuffer[1] = (byte) (0xff & v);
							if(m == 3)
								workBuffer[2] = (byte) (0xff & (v >> 8));
							
							if (fref != null) {
								byte[] hdr = new byte[m];
								System.arraycopy(workBuffer, 0, hdr, 0, m);
								fref.write(hdr, 0, hdr.length, true);
							}
							else {
								out.write(workBuffer, 0, m);
							}
							n += m;
						}
						else {
							workBuffer[0] = (byte)(0xff & chunk_id | 192);					// Type 3
							
							if (fref != null) {
								byte[] hdr = new byte[1];
								System.arraycopy(workBuffer, 0, hdr, 0, 1);
								fref.write(hdr, 0, hdr.length, true);
							}
							else {
								out.write(workBuffer, 0, 1);
							}
							n++;
						}
						if(hastimecode) {
							workBuffer[0] = (byte)(0xff & (timecode_rel>>24));				// Extended timecode
							workBuffer[1] = (byte)(0xff & (timecode_rel>>16));
							workBuffer[2] = (byte)(0xff & (timecode_rel>>8));
							workBuffer[3] = (byte)(0xff & timecode_rel);
							i = 4;
							
							if (fref != null) {
								byte[] hdr = new byte[i];
								System.arraycopy(workBuffer, 0, hdr, 0, i);
								fref.write(hdr, 0, hdr.length, true);
							}
							else {
								out.write(workBuffer, 0, i);
							}
							n = i;
							i = 0;
						}
					}
					int l = streamMaxSize;
					if(l > (data_end - (hpos + dpos)))
						l = (data_end - (hpos  + dpos));
					if(l > 0 && hpos < hlen) {
						int dl = l;
						if(dl > (hlen-hpos))
							dl = hlen-hpos;
						
						if (fref != null) {
							fref.write(header, poffs + hpos, dl, true);
						}
						else {
							out.write(header, poffs + hpos, dl);
						}
						
						hpos += dl;
						l -= dl;
						n += dl;
					}
					if(l > 0 && dpos < dlen) {
						int dl = l;
						if(dl > (dlen-dpos))
							dl = dlen-dpos;
						
						if (fref != null) {
							fref.write(data, doffset + dpos, dl, true);
						}
						else {
							out.write(data, doffset + dpos, dl);
						}
						
						dpos += dl;
						l -= dl;
						n += dl;
					}
				}
				while(hpos + dpos < data_end);
			}
        }
		catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(97 + 94, "") + e.toString());
			e.printStackTrace();
		}
		return n;
    }
    
    /**
     * Used in log text; without an application instance a fixed fallback prefix is used, and the
     * stream name is added only when a stream is set.
     */
    public String getContextStr() {
		String contextStr = "";
		if (appInstance != null) {
			contextStr += appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		}
		else {
			contextStr += FileChunk.substring(41 * 25, "");
		}
		if (stream != null) {
			contextStr += stream.getName();
		}
    	return contextStr;
    }

}
