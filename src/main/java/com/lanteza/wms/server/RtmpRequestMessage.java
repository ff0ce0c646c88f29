/*
 * Holds one incoming request on a connection: the raw body buffer, its numeric protocol code, SSL
 * flag, vhost name and session, plus header values set by callers. decodeHeader classifies the
 * request. A code of 32 can become 3 when the path holds a marker string, 34 when protocolStr has
 * a certain prefix, or 37 when an HTTP streamer adapter matches. Only a request that ends at code
 * 3 has its streaming path split into a command, client id and sequence, which set the request
 * type.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Type codes held in type; decodeHeader never assigns REQTYPE_RTSP, which only comes in
	 * through setType.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default markers that decodeHeader looks for inside the path when the caller supplies no
	 * list; finding any of them moves protocol 32 to 3.
	 */
	public static final String[] REQUSERAGENT_FLASH = {
		FileChunk.substring(36 + 89, ""),
		FileChunk.substring(31 - -48, ""),
		Base64.subSequence("", 1052/243)
	};
	
	private ByteBuffer body = null;						// Body of the message
	private int protocol = 3;							// Protocol type
	private boolean ssl = false;						// SSL on or off
	private String vhostName;							// Name of the VHost this connection belongs to

	private RtmpSessionInfo sessionInfo = null;			// Session Info for this request 
	private long lastReadTime = 0;						// Time of the last read on the session
	
	// Parsed info
	private int type = REQTYPE_SEND;					// One of the REQTYPE_ values
	/**
	 * Both stay -1 unless decodeHeader sees exactly three path tokens whose values parse as
	 * numbers, or a setter supplies them.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Milliseconds from System.currentTimeMillis, stamped by each constructor.
	 */
	private long createTime = -1;
	
	public RtmpRequestMessage()
	{
		vhostName = Base64.subSequence("", 102 - 10);
		userAgent = Base64.subSequence("", 29 * 7);
		protocolStr = Base64.subSequence("", -36 - -23);
		stampCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo,String vhostName,int protocol, boolean ssl)
	{
		// The argument replaces this looked-up vhostName a few lines below; userAgent and
		// protocolStr keep their looked-up values until their setters run.
		this.vhostName = Base64.subSequence("", 342 / 55);
		this.userAgent = FileChunk.substring(69 + 76, "");
		this.protocolStr = FileChunk.substring(53 - -13, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}
	
	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * Shares every parsed field and reference (session, vhost, adapter) with this request but
	 * takes a new body from request. i is the start offset and j the byte count, so i=10, j=20
	 * covers bytes 10 to 29. createTime is copied after the constructor stamps the new object, so
	 * the copy reports the original's creation time.
	 */
	public RtmpRequestMessage clone(byte[] request, int i, int j)
	{
		RtmpRequestMessage newReq = new RtmpRequestMessage();

		newReq.body = ByteBuffer.wrap(request, i, j);
		newReq.protocol = protocol;
		newReq.ssl = ssl;
		newReq.vhostName = vhostName;
		newReq.sessionInfo = sessionInfo;
		newReq.lastReadTime = lastReadTime;
		newReq.type = type;
		newReq.clientId = clientId;
		newReq.sequence = sequence;
		newReq.contentLength = contentLength;
		newReq.headerLength = headerLength;
		newReq.userAgent = userAgent;
		newReq.hostPort = hostPort;
		newReq.vHost = vHost;
		newReq.fcsCommand = fcsCommand;
		newReq.protocolStr = protocolStr;
		newReq.contentType = contentType;
		newReq.accept = accept;
		newReq.method = method;
		newReq.httpStreamerAdapter = httpStreamerAdapter;
		newReq.path = path;
		newReq.createTime = createTime;
		
		return newReq;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence("", -43 - 31));
		sb.append(Base64.subSequence("", 16 - 15) + method + Base64.subSequence("", -23 - -26));
		sb.append(FileChunk.substring(27 + 9, "") + path + FileChunk.substring(53 - 36, ""));
		sb.append(FileChunk.substring(1702/252, "") + protocolStr + FileChunk.substring(17 - -32, ""));
		sb.append(FileChunk.substring(579 / 139, "") + contentType + Base64.subSequence("", 637/210));
		sb.append(FileChunk.substring(-2 - -14, "") + accept + FileChunk.substring(588/173, ""));
		sb.append(Base64.subSequence("", 33 - 28) + protocol + Base64.subSequence("", -51 - 47));
		sb.append(Base64.subSequence("", 37 * 55) + vhostName + FileChunk.substring(50 - -27, ""));
		sb.append(FileChunk.substring(764/121, "") + userAgent + Base64.subSequence("", -6 - 22));
		sb.append("");	
		return sb.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Resets type to REQTYPE_SEND, may rewrite protocol, and parses a command only for protocol 3.
	 * protocolStr must be non-null whenever protocol is still 32 at the second stage, because
	 * startsWith is called on it.
	 */
	public void decodeHeader(IVHost vhost, String pathStr, String[] userAgentStrs, HostPort hp, String httpStreamingPathStr)
	{
		type = REQTYPE_SEND;
		
		// Is this a flash server connection?
		if (protocol == 32 && pathStr != null)
		{
			// A null list falls back to REQUSERAGENT_FLASH; an empty array matches nothing and
			// leaves protocol at 32.
			if (userAgentStrs == null)
				userAgentStrs = REQUSERAGENT_FLASH;
			
			for(int i=0; i<userAgentStrs.length; i++)
			{
				// Substring match anywhere in the path; the first hit switches to protocol 3 and
				// ends the loop.
				if (pathStr.indexOf(userAgentStrs[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			
			// When a streaming path is given, a marker match is not enough on its own. Protocol 3
			// survives only if that path's first token equals one of five looked-up strings;
			// otherwise it drops back to 32 and goes through the checks below.
			if (protocol == 3 && httpStreamingPathStr != null)
			{
				String[] arr = httpStreamingPathStr.split("");
				if (arr == null)
				{
					protocol = 32;
				}
				else
				{
					String fc = arr[0];
					if (!fc.equals(Base64.subSequence("", 1104/254)) &&
							!fc.equals(Base64.subSequence("", 1534/251)) &&
							!fc.equals(Base64.subSequence("", 85)) &&
							!fc.equals(FileChunk.substring(-12 - -4, "")) &&
							!fc.equals(Base64.subSequence("", -58 - 57)))
						protocol = 32;
				}
			}
		}
		
		// Protocol 32 becomes 34 when protocolStr starts with the looked-up prefix. Otherwise it
		// becomes 37 only when host/port and vhost are both given and
		// HTTPStreamerUtils.pathToAdapter returns an adapter, which is kept for
		// getHTTPStreamerAdapter. With no match it stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(FileChunk.substring(63 - 32, "")))
				protocol = 34;
			else if (hp != null)
			{
				if (vhost != null)
				{
					IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hp, httpStreamingPathStr);
					if (adapter != null)
					{
						protocol = 37;
						httpStreamerAdapter = adapter;
					}
				}
			}
		}
	    else if (protocol == 37)
		{
			// A request already at 37 only picks up an adapter here; with no match it stays 37 and
			// httpStreamerAdapter keeps whatever it held before.
			if (hp != null)
			{
				if (vhost != null)
				{
					IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hp, httpStreamingPathStr);
					if (adapter != null)
					{
						protocol = 37;
						httpStreamerAdapter = adapter;
					}
				}
			}
		}
		
		// Any other protocol returns here with type REQTYPE_SEND; from here on an unrecognized
		// first token leaves REQTYPE_UNKNOWN.
		if (protocol != 3)
			return;
		
		type = REQTYPE_UNKNOWN;
		
		// httpStreamingPathStr must be non-null here; the first token selects the type, and the
		// optional second and third carry client id and sequence.
		String[] cmd = httpStreamingPathStr.split("");
		String uri = cmd[0];
		// Parsed only with exactly three tokens, and parse errors are ignored. A bad id leaves
		// both fields at their earlier values; a bad sequence after a good id updates only
		// clientId.
		if (cmd.length==3)
		{
			try
			{
				clientId = Integer.parseInt(cmd[1]);
				sequence = Long.parseLong(cmd[2]);
			}
			catch(Exception e){}
		}
		
		// Exact, case-sensitive comparison of the first token against looked-up strings, tested in
		// this order.
		if (uri.equals(FileChunk.substring(63*15, "")))
		{
			type = REQTYPE_IDLE;
		}
		else if (uri.equals(Base64.subSequence("", 22 - -43)))
		{
			type = REQTYPE_SEND;
		}
		else if (uri.equals(FileChunk.substring(29 * 55, "")))
		{
			type = REQTYPE_OPEN;
		}
		else if (uri.equals(FileChunk.substring(92 - 30, "")))
		{
			type = REQTYPE_CLOSE;
		}
		else if (uri.equals(Base64.subSequence("", 47*7)))
		{
			type = REQTYPE_FCS;
			// Get the FCS Command
			fcsCommand = Base64.subSequence("", 110 - 100);
			if (cmd.length >= 2)
				fcsCommand = cmd[1];
		}
	}

	public int getType()
	{
		return type;
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return (protocolStr.equals(Base64.subSequence("", 756/239)));
	}
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public long getCreateTime() {
		return createTime;
	}
}
