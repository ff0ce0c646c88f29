/*
 * Classifies and frames inbound traffic on a MINA session for the demux codec. On first contact,
 * decodable reads the per-session RtmpSessionInfo attribute and picks a protocol code from the
 * first four bytes. For HTTP-style codes it parses the header block into that session object.
 * decode then copies the session's parsed fields into a new RtmpRequestMessage, hands it the whole
 * buffer as body, and marks the buffer consumed. The constructor precomputes the four-byte
 * signatures used for the first classification.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter  {
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
    
	List<Integer> protocolSignatures = new ArrayList<Integer>();
	
    /**
     * Each entry becomes a big-endian int of its first four bytes, space-padded when shorter: "AB"
     * becomes "AB  ", i.e. 0x41422020. Matching is therefore by prefix, and entries sharing a
     * four-byte prefix collapse into one signature.
     */
    public RtmpRequestDecoder()
    {
    	//encode the protocol methods
    	String protocolArray[] = {FileChunk.substring(21*37,""),Base64.subSequence("",48-20),Base64.subSequence("",419/68),Base64.subSequence("",13+4),FileChunk.substring(61*29,""),FileChunk.substring(221/68,""),Base64.subSequence("",11*63),FileChunk.substring(69-7,""),Base64.subSequence("",33*13),Base64.subSequence("",7*27),Base64.subSequence("",106+66),Base64.subSequence("",63+46),Base64.subSequence("",57*21),FileChunk.substring(99+46,""), FileChunk.substring(37+116,""),Base64.subSequence("",1180/190),Base64.subSequence("",-47-55),FileChunk.substring(26-1,""),FileChunk.substring(5-9,"")};
    	for(int i=0;i < protocolArray.length;i++)
    	{
    		String protocolStr = protocolArray[i];
        	if (protocolStr.length() > 4)
        		protocolStr = protocolStr.substring(0, 4);
        	
        	if (protocolStr.length() < 4)
        		for(int j=protocolStr.length();j<4;j++)
        			protocolStr += " ";
        	
    	    byte[] b = protocolStr.getBytes();

    	    int sig = 0;
    	    for (int j = 0; j < b.length; j++) {
    	      sig = sig << 8 | (b[j] & (byte) 0xff);
    	    }

    	    Integer sigInt = new Integer(sig);
    	    if (!protocolSignatures.contains(sigInt)) protocolSignatures.add(sigInt);
    	}
    }
    
    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
      WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.subSequence("", 51*51));
    }
    
    public MessageDecoderResult decodable(IoSession ioSession, ByteBuffer in) {
    	try
    	{
	    	//read the session attribute protocol variable to see if we are parsing a http based protocol
	    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence("",4+30));
	    	int protocol = sessionInfo.getProtocol();
	    	// Protocol 0 means the session is not yet classified; the result is stored back so
	    	// later calls skip this step.
	    	if (protocol == 0)
	    	{
		    	if(in.limit() < 4) return MessageDecoderResult.NEED_DATA;
		        // Absolute get(j) peeks at the first four bytes without moving the buffer
		        // position.
		        int sig = 0;
		        for (int j = 0; j < 4; j++) 
		            sig = sig << 8 | (in.get(j) & (byte)0xff);
		        Integer sigInt = new Integer(sig);
		        
		    	// A known signature sets 32, which goes through header parsing below; anything
		    	// else becomes 1, passed through as one whole body.
		    	if (protocolSignatures.contains(sigInt))
		    		protocol = 32;
		    	else
		    		protocol = 1;
		    	
		    	sessionInfo.setProtocol(protocol);
	    	}
	    	
	    	switch(protocol)
	    	{
	    		case 3:
	    		case 32:
	    		case 33:
	    		case 37:
	    			// Parsing runs only until the session reports a header. Protocol is re-read
	    			// because parseHeader can switch it to 38 or 39.
	    			if(!sessionInfo.gotHeader()) parseHeader(ioSession, in);
	    			protocol = sessionInfo.getProtocol();

	    			// Codes 38 and 39 take the whole buffer as body, so they are ready without
	    			// waiting; other codes need the buffer limit to reach reqSize.
	    			if(sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39))
    				{
	    				return MessageDecoderResult.OK;
    				}
	    			else 
	    				return MessageDecoderResult.NEED_DATA;
	    		case 34:
			    	sessionInfo.setContentLength(in.limit());
	    			return MessageDecoderResult.OK;
	    		case 38:
	    		case 39:
			    	sessionInfo.setContentLength(in.limit());
	    			return MessageDecoderResult.OK;
	    		case 1:
			    	sessionInfo.setContentLength(in.limit());
	    			return MessageDecoderResult.OK;
	    	}
    	}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

    	// Reached for any protocol code the switch does not list, and after any exception, such as
    	// a missing session attribute or a non-numeric length value from parseHeader.
    	return MessageDecoderResult.NOT_OK;
    }
    
    /**
     * Looks for the first CR LF CR LF; only when found does it read, parse and store that header
     * block on the session. Without the terminator it returns having changed nothing.
     */
    private final void parseHeader(IoSession ioSession, ByteBuffer in)
    {
    	int contentLength = 0, headerLength;
    	String urlPath = "";
		String method = "";
		String headerStr = "";
		String userAgent = null;
		String protocolStr = Base64.subSequence("",13-55);
		String contentType = "";
		String acceptType = "";
		int limit = in.limit();
    	
        for (int i = 0; i < limit; i++) {
        	if(in.get(i) == '\r')
        	{
        		
	        	// The (i+3) < limit test keeps the four-byte lookahead inside the buffer.
	        	if ((i+3) < limit && in.get(i) == '\r' && in.get(i+1) == '\n' && in.get(i+2) == '\r' && in.get(i+3) == '\n')
	        	{
	        		// The length includes the terminator: a terminator starting at index 40 gives
	        		// 44.
	        		headerLength = i + 4;
	        		byte bytesHdr[] = new byte[headerLength];
	        		in.get(bytesHdr);
	        		headerStr = new String(bytesHdr);
	    			
	    			// Leading CR and LF characters are stripped so that element 0 after the split
	    			// is the request line.
	    			while(headerStr.length() > 0)
	    			{
	    				String chkChar = headerStr.substring(0,1);
	    				if (!(chkChar.equals("\n") || chkChar.equals("\r")))
	    					break;
	    				
	    				headerStr = headerStr.substring(1);
	    				if (headerStr.length() == 0) break;
	    			}
	    			
	    			//parse the http header
	    	    	String hdrStrArray[] = headerStr.replace(FileChunk.substring(18 - -52,""), "\n").replace("\r", "\n").split("\n");
	    			for(int j=0;j<hdrStrArray.length;j++)
	    			{
	    				if (hdrStrArray[j].length() == 0) continue;
	    				
	    				// Only element 0 is treated as the request line; if it is empty it is
	    				// skipped, and method, path and protocol keep their defaults.
	    				if (j == 0)
	    				{
	    					String startLine[] = hdrStrArray[j].split(" ");
	    					
	    					if (startLine.length > 0)
	    						method = startLine[0];

	    					// Drops the first character of the target, so "/live/a" is stored as
	    					// "live/a".
	    					if (startLine.length > 1)
	    						urlPath = startLine[1].substring(1);

	    					if (startLine.length > 2)
	    						protocolStr = startLine[2];
	    				}
	    				else
	    				{
		        			String hdrLine[] = hdrStrArray[j].split(Base64.subSequence("",477/148));
		        			// Lines splitting into anything other than exactly two parts are
		        			// ignored.
		        			if (hdrLine.length==2)
		        			{
		        				// parseInt throws on a non-numeric value, and the exception
		        				// escapes to decodable.
		        				if (hdrLine[0].equalsIgnoreCase(Base64.subSequence("",63+117)))
		        					contentLength = Integer.parseInt(hdrLine[1]);
		        				else
		        				if (hdrLine[0].equalsIgnoreCase(FileChunk.substring(1435/230,"")))
		        					userAgent = hdrLine[1];
		        				else
		        				if (hdrLine[0].equalsIgnoreCase(FileChunk.substring(-4-18,"")))
		        					contentType = hdrLine[1];
		        				else
		        				if (hdrLine[0].equalsIgnoreCase(Base64.subSequence("",43*27)))
		        				{
		        					acceptType = hdrLine[1];
		        				}
		        				
		        			}
	    				}
	    			}
	    			
    		    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.substring(63*35,""));
    				
    		    	sessionInfo.setHeaderLength(headerLength);
    		    	sessionInfo.setContentLength(contentLength);
    		    	sessionInfo.setPath(urlPath);
    		    	sessionInfo.setUserAgent(userAgent);
    		    	sessionInfo.setProtocolStr(protocolStr);
    		    	sessionInfo.setContentType(contentType);
    		    	sessionInfo.setAccept(acceptType);
    		    	sessionInfo.setMethod(method);
    		    	
    		    	// The return leaves the whole buffer as body under protocol 39, with header
    		    	// length 0 and content length equal to the limit, and skips the next check.
    		    	if (contentType.equals(FileChunk.substring(55*37,"")) && method.equals(Base64.subSequence("",45 - -11)))
    		    	{
	    		    	sessionInfo.setProtocol(39);
			    		sessionInfo.setHeaderLength(0);
	    		      	sessionInfo.setContentLength(limit);
				    	return;
    		    	}
    		    	
    		    	// Same whole-buffer treatment under protocol 38 when the accept value and
    		    	// method match.
    		    	if (acceptType.equals(FileChunk.substring(11*33,"")) && method.equals(FileChunk.substring(11*43,"")))
    		    	{
    		    		sessionInfo.setProtocol(38);
			    		sessionInfo.setHeaderLength(0);
				    	sessionInfo.setContentLength(limit);
    		    	}
    		    	
			    	return;
        		}
        	}
        }
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		MessageDecoderResult result = MessageDecoderResult.OK;
    	
    	// A null message comes only from an exception caught in populateMessage, and is reported
    	// as NEED_DATA.
    	RtmpRequestMessage message = readMessage(session, in);

    	if (message == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(message);
		}
    	
		return result;
	}
    
	private final RtmpRequestMessage readMessage(IoSession ioSession, ByteBuffer in) {
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (populateMessage(ioSession, in, message))
			return message;
		return null;
	}
	
	/**
	 * Returns false only if an exception is thrown; the message is filled even for protocol codes
	 * the switch does not list.
	 */
	private final boolean populateMessage(IoSession ioSession, ByteBuffer in, RtmpRequestMessage message) {
		boolean gotAll = true;
		try
		{
	    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.substring(151/32,""));
	    	
	    	int protocol = sessionInfo.getProtocol();
	    	
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			
			// The message keeps the buffer as its body, so acquire raises its reference count to
			// keep it from being released once the decoder returns.
			in.acquire();
			message.setBody(in);
			
			switch (protocol)
			{
			case 3:
			case 32:
			case 33:
			case 37:
				{
					// decodeHeader may change the message's protocol; it is copied back so the
					// session follows it on later calls.
					message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
					
					if (message.getProtocol() == 3)
					{
						int chunk = message.getClientId();
						// Only a positive client id replaces the session's current one.
						if (chunk > 0) sessionInfo.setClientId(chunk);
					}
				}
				break;
			case 34:
			case 38:
			case 39:
				message.setType(2);
				break;
			}
			
			// Moving the position to the limit tells MINA the entire buffer was consumed, whatever
			// was parsed; resetHeader then runs once per decoded message.
			in.position(in.limit());
			sessionInfo.resetHeader();
		}
		catch (Exception e) 
		{
			gotAll = false;
		}

		return gotAll;
	}
}
