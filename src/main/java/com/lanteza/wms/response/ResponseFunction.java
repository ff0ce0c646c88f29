package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.mina.common.ByteBuffer;

/**
 * ResponseFunction: one RTMP message that the server sends: a command or status message
 * built from AMF values, a message whose body is given as bytes, or bytes that go out as
 * they are (already chunked). write puts the message out in RTMP chunks: a full header on
 * its chunk stream, then the body in chunks of the send chunk size.
 */
public class ResponseFunction
{
	public static final int DEFAULT_CHUNKSTREAMID = 3;

	private AMFObj amfObj = null;
	private int encoding = 0;
	private boolean forceAMF0 = false;
	private int retAMFNumber = -1;
	private int src = 0;
	private int type = 0x14;
	private long timecode = 0;
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private byte[] rawBytes = null;

	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		// Encoding 3 means AMF3 (see isAMF3); without a client it stays 0.
		if (client != null)
			this.encoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		if (netConnection != null)
			this.encoding = netConnection.getObjectEncoding();
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.amfObj = amfObj;
		if (stream != null)
		{
			// The client's encoding is used first, then the net connection's; with neither it
			// stays 0.
			if (stream.getClient() != null)
				this.encoding = stream.getClient().getObjectEncoding();
			else if (stream.getNetConnection() != null)
				this.encoding = stream.getNetConnection().getObjectEncoding();
		}
	}

	/**
	 * A command message: method name, transaction id and a null command object; the
	 * arguments follow with addBody.
	 */
	public void createDefaultMessage(String method, double transactionId)
	{
		// The type is fixed here, so call setForceAMF0 after this to get an AMF0 type.
		type = isAMF3() ? 0x11 : 0x14;
		body = new AMFDataList();
		body.add(new AMFDataItem(method));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
	}

	/**
	 * A data message on a stream (status of the play): its name first; the values follow with addBody.
	 */
	public void createPlayStatusMessage(String name)
	{
		createDataMessage(name);
	}

	/**
	 * A data message on a stream sent on seek: its name first; the values follow with addBody.
	 */
	public void createSeekMessage(String name)
	{
		createDataMessage(name);
	}

	private final void createDataMessage(String name)
	{
		type = isAMF3() ? 0x0f : 0x12;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	/**
	 * A message whose body is the remaining bytes of the buffer (already serialized)
	 */
	public void createBroadcastMessage(ByteBuffer message)
	{
		// Reads from a duplicate, so the caller's buffer position does not move. The type stays as
		// it was, 0x14 unless set.
		ByteBuffer dup = message.duplicate();
		bodyBytes = new byte[dup.remaining()];
		dup.get(bodyBytes);
		body = null;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Gaps up to index are filled with default AMFDataItem values.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	/**
	 * Bytes that go out as they are: a whole message with its chunk headers
	 */
	public void addBytes(byte[] bytes)
	{
		// Raw bytes take the place of the whole message in write: no header is built and the csid
		// is not used.
		if (rawBytes == null)
			rawBytes = bytes;
		else
		{
			byte[] all = new byte[rawBytes.length + bytes.length];
			System.arraycopy(rawBytes, 0, all, 0, rawBytes.length);
			System.arraycopy(bytes, 0, all, rawBytes.length, bytes.length);
			rawBytes = all;
		}
	}

	private final boolean isAMF3()
	{
		return encoding == 3 && !forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
		// Only turns AMF3 types into AMF0 ones; clearing the flag does not turn them back.
		if (forceAMF0)
		{
			if (type == 0x11)
				type = 0x14;
			else if (type == 0x0f)
				type = 0x12;
		}
	}


	/**
	 * Chunk stream id the message goes out on (else the one of its AMFObj, else 3)
	 */
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode(int timecode)
	{
		// Read as unsigned, so -1 becomes 4294967295.
		this.timecode = timecode & 0xFFFFFFFFL;
	}

	/**
	 * The message body as it goes out (AMF3 messages start with a format byte)
	 */
	public byte[] getBodyBytes()
	{
		// Given bytes go out as they are, with no format byte added.
		if (bodyBytes != null)
			return bodyBytes;
		if (body == null)
			return new byte[0];

		byte[] amf = body.serialize(forceAMF0 ? 0 : encoding);
		if (type == 0x11 || type == 0x0f)
		{
			// The new array's first byte stays 0, the AMF3 format byte.
			byte[] ret = new byte[amf.length + 1];
			System.arraycopy(amf, 0, ret, 1, amf.length);
			return ret;
		}
		return amf;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	/**
	 * Writes the message in RTMP chunks.
	 * @param updateAMFObj when true the chunk stream's AMFObj takes this message's header values
	 * @return count of bytes written
	 */
	public int write(OutputStream out, boolean updateAMFObj, int chunkSize)
	{
		try
		{
			if (rawBytes != null)
			{
				out.write(rawBytes);
				return rawBytes.length;
			}

			// With no chunk size set, 128 is used.
			if (chunkSize <= 0)
				chunkSize = 128;

			int csid = retAMFNumber >= 0 ? retAMFNumber : (amfObj != null ? amfObj.getId() : DEFAULT_CHUNKSTREAMID);
			byte[] data = getBodyBytes();
			// From 0xFFFFFF up, the 3 byte field holds 0xFFFFFF and the full 4 byte time follows
			// the header and each continuation header.
			boolean extended = timecode >= 0xFFFFFFL;
			long ts = extended ? 0xFFFFFFL : timecode;

			int count = 0;
			byte[] basic = basicHeader(0, csid);
			out.write(basic);
			count += basic.length;

			byte[] header = new byte[11];
			header[0] = (byte)((ts >> 16) & 0xff);
			header[1] = (byte)((ts >> 8) & 0xff);
			header[2] = (byte)(ts & 0xff);
			header[3] = (byte)((data.length >> 16) & 0xff);
			header[4] = (byte)((data.length >> 8) & 0xff);
			header[5] = (byte)(data.length & 0xff);
			header[6] = (byte)type;
			// message stream id: little endian
			header[7] = (byte)(src & 0xff);
			header[8] = (byte)((src >> 8) & 0xff);
			header[9] = (byte)((src >> 16) & 0xff);
			header[10] = (byte)((src >> 24) & 0xff);
			out.write(header);
			count += header.length;

			byte[] ext = null;
			if (extended)
			{
				ext = new byte[] {(byte)((timecode >> 24) & 0xff), (byte)((timecode >> 16) & 0xff), (byte)((timecode >> 8) & 0xff), (byte)(timecode & 0xff)};
				out.write(ext);
				count += ext.length;
			}

			// Example: 300 bytes in 128 byte chunks on csid 3: 1 + 11 header bytes, 128, a 1 byte
			// header, 128, 1, 44, so 313 bytes in all. An empty body writes only the header.
			byte[] cont = basicHeader(3, csid);
			int pos = 0;
			while (true)
			{
				int len = Math.min(chunkSize, data.length - pos);
				out.write(data, pos, len);
				count += len;
				pos += len;
				if (pos >= data.length)
					break;
				out.write(cont);
				count += cont.length;
				if (ext != null)
				{
					out.write(ext);
					count += ext.length;
				}
			}

			// The AMFObj keeps the header only when the message went out on its own chunk stream.
			if (updateAMFObj && amfObj != null && retAMFNumber < 0)
			{
				amfObj.setSize(data.length);
				amfObj.setType(type);
				amfObj.setSrc(src);
				amfObj.setTimecode(timecode);
				amfObj.setAbsTimecodeLong(timecode);
				amfObj.setLongTimecode(extended);
				amfObj.setNew(false);
			}
			return count;
		}
		catch (IOException e)
		{
			// On an IO error 0 comes back, even if some bytes went out.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}

	/**
	 * Basic chunk header: format (0..3) and chunk stream id in 1, 2 or 3 bytes
	 */
	public static byte[] basicHeader(int fmt, int csid)
	{
		// Example: fmt 3 on csid 3 is the single byte 0xC3.
		if (csid < 64)
			return new byte[] {(byte)((fmt << 6) | csid)};
		// csid 64..319: the second byte is csid - 64, so csid 100 gives 36.
		if (csid < 320)
			return new byte[] {(byte)(fmt << 6), (byte)(csid - 64)};
		// csid 400: 336 = 0x150 goes out low byte first as 0x50, 0x01, after a first byte with id
		// bits 1.
		int id = csid - 64;
		return new byte[] {(byte)((fmt << 6) | 1), (byte)(id & 0xff), (byte)((id >> 8) & 0xff)};
	}
}
