/*
 * Fetches byte ranges and metadata of a remote resource over one reused socket, by writing
 * hand-built HTTP requests and scanning the raw replies. head(), read() and readDirect() each
 * build their request into the shared msgBuf, then try up to maxRetries times, reconnecting
 * whenever the socket is closed. Each try calls sendRequest, which writes the bytes and reads into
 * a growing buffer while parseHeader fills a SendResult with status, length, last-modified time
 * and range bounds. The socket connects to proxyHost/proxyPort while the request text names
 * host/port. It is closed after a failed exchange, after maxUsesBeforeReconnect calls, or by
 * close(); nothing here synchronizes the shared fields, so calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Makes HTTP range requests for byte data
 */

// IMPLEMENTATION NOTE
// ProxyHost and proxyPort should be the hostname and port used to make the connection to the server
// Host and port should be the actual destination for the request


public class HTTPByteReader
{
    private final static Class<HTTPByteReader> classRef = HTTPByteReader.class;
    
    /**
     * sendRequest allocates resultLength plus this many bytes, so a metadata-only request starts
     * with a 4096-byte buffer; it is not a cap, because the buffer grows by BUFFERINCSIZE whenever
     * it fills.
     */
    public static final int MAXHEADERSIZE = 4096;
    public static final int BUFFERINCSIZE = 1024;
    /**
     * Milliseconds, used by default for both the read timeout and the connect timeout.
     */
    public static final int TIMEOUT = 6000;
    public static final int SENDBUFFERSIZE = 8000;
    public static final int RECEIVEBUFFERSIZE = 65000;

    public static final String CRLF = "\r\n";

    /**
     * Positions in the array returned by head(); HEADINDEX_SIZE (3) is its length.
     * HEADINDEX_STATUS is also compared with the line index in parseHeader, so only the first
     * header line is read as the status line.
     */
    public static final int HEADINDEX_STATUS = 0;
    public static final int HEADINDEX_CONTENTLENGTH = 1;
    public static final int HEADINDEX_LASTMODIFIED = HEADINDEX_CONTENTLENGTH + 1;
    public static final int HEADINDEX_SIZE = HEADINDEX_LASTMODIFIED + 1;

    /**
     * Destination named in the request text; proxyHost/proxyPort below are where the socket
     * actually connects, and the constructor starts both pairs equal.
     */
    protected String host = null;
    protected int port = 80;
    protected String reqPath = null;

    protected String proxyHost = null;
    protected int proxyPort = 80;

    protected FastDateFormat dateFormat = null;

    /**
     * A null socket means closed; isOpen() and the retry loops rely on this.
     */
    protected Socket socket = null;
    protected StringBuffer msgBuf = new StringBuffer();

    /**
     * Attempts per head() or readDirect() call; with 0 or less no request is sent and both return
     * null.
     */
    protected int maxRetries = 3;
    protected int maxUsesBeforeReconnect = 12;
    /**
     * Counts head() and readDirect() calls, successful or not; when it reaches
     * maxUsesBeforeReconnect the socket is closed and the count reset, so with 12 the twelfth call
     * closes and the thirteenth reconnects.
     */
    protected int uses = 0;
    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;
    /**
     * When non-null, parseHeader appends each header line prefixed with debugPrefix; readDirect
     * prints them on failure and then sets this back to null.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null;
    /**
     * When true, getRequestPath puts host and port in front of the path instead of sending the
     * path alone.
     */
    protected boolean requestFullURL = false;
    protected String[] parseDateFormats = null;
    
    /**
     * Buffer sizes and timeouts are applied only in connect(), so changes affect the next
     * connection, not an open one.
     */
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    protected String userAgent = null;

	/**
	 * No socket is opened here; the first head() or read() connects lazily through the retry loop.
	 */
	public HTTPByteReader(String host, int port)
    {
        this.host = host;
        this.port = port;

        this.proxyHost = host;
        this.proxyPort = port;

        this.dateFormat = FastDateFormat.getInstance(Base64.subSequence("",89-74), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        this.parseDateFormats = new String[]{FileChunk.substring(-12-49, "")};
    }

    /**
     * Only the next connect() uses the new endpoint; an already open socket stays where it is.
     */
    public void setProxyAddress(String proxyHost, int proxyPort)
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

	/**
	 * Errors from closing are ignored and the socket is nulled regardless, so isOpen() is false
	 * afterwards.
	 */
	public void close()
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch(Exception ex)
        {}

        socket = null;
    }

    /**
     * Failures are not thrown: any exception leaves socket null, so callers test isOpen() instead
     * of catching.
     */
    public void connect()
    {
        if (socket != null)
            close();

        try
        {
            // Options are set before connect() so they apply to the new connection.
            socket = new Socket();  

            socket.setKeepAlive(true);    
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);

    			socket.setSoTimeout(readTimeout);
    			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
        }
        catch(Exception ex)
        {
            close();
        }
    }

    /**
     * The retry loops call this rather than connect(), so a subclass can change how a dropped
     * connection is reopened.
     */
    protected void reconnect()
    {
        connect();
    }

    public boolean isOpen()
    {
        return (socket != null);
    }

    /**
     * Scans the first size bytes from srcOffet for CR LF CR LF; if the terminator starts at i =
     * 40, headerLength becomes 44 and the body begins at byte 44. When no terminator is found yet
     * nothing changes, and sendRequest calls again after the next read, rescanning from the start.
     * Parse errors are logged, never thrown.
     */
    protected void parseHeader(SendResult result, byte[] srcBuf, final int srcOffet, final int size, boolean metaOnly)
    {      
        try
        {
            int p = 0;
       
            for(int i = 0; i < size; i++)
            {
                if (srcBuf[i+srcOffet] == 13)
                {
                    // The i+3 bound stops a terminator split across reads from being read past the
                    // data; it is found on a later call once more bytes arrive.
                    if (i+3 < size && srcBuf[i+srcOffet] == 13 && srcBuf[i+srcOffet+1] == 10 && srcBuf[i+srcOffet+2] == 13 && srcBuf[i+srcOffet+3] == 10)
                    {
                        result.gotHeader = true;
                        p = i;
                        result.headerLength = p+4;
                        break;
                    }
                }
            }

            if (result.gotHeader)
            {
                String[] lines;

                // Decodes with the platform default charset; headerLength is a count from srcOffet
                // and includes the terminator.
                String headBuff = new String(srcBuf, srcOffet, (int)result.headerLength);
                
                // Leading CR/LF bytes are stripped; a header made only of line breaks empties the
                // string and returns with gotHeader set but status left at its default 500.
                while (true)
                {
                    String first = headBuff.substring(0, 1);
                    
                    if (first.equals("\n") || first.equals("\r"))
                        headBuff = headBuff.substring(1);
                    else 
                        break;
                        
                    if (headBuff.length() == 0)
                        return;
                }
                
                headBuff = headBuff.replace(FileChunk.substring(170/36, ""), "\n");
                // Any remaining CR becomes a line break, so paired breaks leave empty entries
                // after split; the length check below skips them.
                headBuff = headBuff.replace("\r", "\n");
                
                lines = headBuff.split("\n");

                for(int loop = 0; loop < lines.length; loop++)
                {
                    if (lines[loop].length() != 0)
                    {
                        if (debugInfo != null)
                        {
                            String temp = debugPrefix + lines[loop];
                            debugInfo.add(temp);
                        }

                        // The status is the second space-separated token, e.g. 206 from a status
                        // line with three tokens; a missing or non-numeric token leaves the
                        // default 500.
                        if (loop == HEADINDEX_STATUS)
                        {
                            String[] tokens = lines[loop].split(" ");
                            if (tokens.length > 1)
                            {
                                try
                                {
                                    result.status = Integer.parseInt(tokens[1]);
                                }
                                catch(Exception ex)
                                {}
                            }
                        }
                        else
                        {
                            int pos = lines[loop].indexOf("");
                            if (pos >= 0)
                            {
                                String name = lines[loop].substring(0, pos);
                                String value = lines[loop].substring(pos+1);

                                name = name.trim();
                                value = value.trim();

                                // Header names match case-insensitively; a value that fails to
                                // parse leaves the field at its SendResult default.
                                if (name.equalsIgnoreCase(FileChunk.substring(376/108, "")))
                                {
                                    try
                                    {
                                        result.contentLength = Long.parseLong(value);
                                    }
                                    catch(Exception ex)
                                    {}
                                }
                                else if (name.equalsIgnoreCase(FileChunk.substring(351/109, "")))
                                {
                                    String tempValue = value;

                                    try
                                    {
                                        // DateUtils.parseDate tries each pattern in
                                        // parseDateFormats in turn and throws if none match,
                                        // leaving lastModified null, which head() reports as 0.
                                        result.lastModified = DateUtils.parseDate(tempValue, parseDateFormats);
                                    }
                                    catch(Exception ex)
                                    {}
                                }
                                else if (name.equalsIgnoreCase(Base64.subSequence("", 9+8)))
                                {
                                    // An optional leading prefix is removed, then two splits
                                    // isolate the start and stop numbers; if the second split
                                    // yields one part, parsing parts[1] throws and is caught,
                                    // leaving contentRangeStart set and contentRangeStop at 0.
                                    String tempValue = value.trim();
                                    
                                    if (tempValue.startsWith(Base64.subSequence("", -53-23)))
                                        tempValue = tempValue.substring(FileChunk.substring(53+61, "").length());
                                    
                                    String parts[] = tempValue.split(FileChunk.substring(58-30, ""));
                                    parts = parts[0].split(Base64.subSequence("", 43*25));

                                    try
                                    {
                                        result.contentRangeStart = Long.parseLong(parts[0]);
                                        result.contentRangeStop = Long.parseLong(parts[1]);
                                    }
                                    catch(Exception ex)
                                    {}
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(classRef).error(Base64.subSequence("", 371/100) + getConextPath() + Base64.subSequence("", 819/127) + ex.toString());
        }
    }

    /**
     * Records the path for error log context, then delegates to readDirect.
     */
    public HTTPByteReaderResult read(String reqPath,long offset, int length)
    {
        this.reqPath = reqPath;
        return readDirect(reqPath, offset, length);
    }

    protected String getRequestPath(String reqPath, String host, int port)
    {
        if (requestFullURL)
            reqPath = Base64.subSequence("", 407/59) + host + "" + port + (reqPath.startsWith("")?reqPath:""+reqPath);

        return reqPath;
    }

    /**
     * Builds a location string only for error log messages; an empty path is used before any
     * request has been made.
     */
    protected String getConextPath()
    {
        String reqPath = "";
        
        if (this.reqPath != null)
            reqPath = this.reqPath;
        
        return FileChunk.substring(1645/250, "") + host + "" + port + (reqPath.startsWith("")?reqPath:""+reqPath);
    }

    /**
     * Clears msgBuf and writes the whole request: request line, host line, optional user-agent
     * line and fixed trailing lines; head() reads msgBuf right after, so the buffer must not be
     * rebuilt in between.
     */
    protected void getHeadCommand(String reqPath)
    {
        msgBuf.setLength(0);
        msgBuf.append(Base64.subSequence("",-21-17) + getRequestPath(reqPath, host, port) + FileChunk.substring(970/221, "") + Base64.subSequence("",266/81));
        msgBuf.append(Base64.subSequence("",422/99) + host + "" + port + Base64.subSequence("",3+45));
        
        if (userAgent != null)
            msgBuf.append(FileChunk.substring(43*5, "") + userAgent + FileChunk.substring(234/47, ""));

        msgBuf.append(Base64.subSequence("",21+114));
        msgBuf.append(FileChunk.substring(3*37, ""));
        msgBuf.append(Base64.subSequence("",8-(-49)));
    }

    /**
     * Returns null when every attempt fails; otherwise {status, content length, last-modified
     * millis}, e.g. {200, 1048576, 0} when no date parsed. Any reply counts, including non-2xx
     * statuses, so callers must check the status themselves.
     */
    public long[] head(String reqPath)
    {
        this.reqPath = reqPath;

        long[] result = null;

        getHeadCommand(reqPath);

        byte[] sendBuff;

        // The request bytes are built once and resent unchanged on every retry.
        sendBuff = msgBuf.toString().getBytes();
        for(int loop = 0; loop < maxRetries; loop++)
        {
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                // metadataOnly makes sendRequest stop as soon as the header is parsed.
                SendResult r = sendRequest(sendBuff, true);
                if (r != null)
                {
                    result = new long[HEADINDEX_SIZE];
                    result[0] = r.status;
                    result[1] = r.contentLength;
                    result[2] = (r.lastModified != null)?r.lastModified.getTime():0;
                    break;
                }
            }

        }
        
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        return result;
    }

    /**
     * The range end is inclusive: offset 1000 with length 500 requests bytes 1000 to 1499.
     */
    protected void getGetCommand(String reqPath,long offset, int length)
    {
        long startRange = offset;
        long endRange = offset + length - 1;

        msgBuf.setLength(0);
        msgBuf.append(FileChunk.substring(-39-47, "") + getRequestPath(reqPath, host, port) + FileChunk.substring(268/48, "") + FileChunk.substring(3+69, ""));
        msgBuf.append(FileChunk.substring(85+28, "") + host + "" + port + Base64.subSequence("",-44-40));
        
        if (userAgent != null)
            msgBuf.append(Base64.subSequence("",682/148) + userAgent + FileChunk.substring(101+59, ""));

        msgBuf.append(FileChunk.substring(90-69, "") + startRange + "" + endRange +  FileChunk.substring(1559/237, ""));
        msgBuf.append(Base64.subSequence("",649/127));
        msgBuf.append(Base64.subSequence("",14+13));
        msgBuf.append(Base64.subSequence("",216/35));
    }

   /**
    * A reply is accepted only with a buffer, a 2xx status, a content length equal to length, and
    * range bounds equal to the computed start and stop; otherwise the mismatch is logged at debug
    * level and the next attempt reuses the still-open socket. The returned buffer holds the header
    * first, so data starts at headerLength.
    */
   public HTTPByteReaderResult readDirect(String reqPath, long offset, int length)
   {
        HTTPByteReaderResult result = null;

        this.reqPath = reqPath;
        long startRange = offset;
        long endRange = offset + length - 1;

        getGetCommand(reqPath, offset,length);

        byte[] sendBuff = msgBuf.toString().getBytes();
        
        for(int loop = 0; loop < maxRetries; loop++)
        {
            SendResult r;

            // Tags header lines collected during this attempt with the attempt number.
            debugPrefix = FileChunk.substring(220/65, "") + loop + Base64.subSequence("",33+39);
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                // Passing length sizes the buffer to length + MAXHEADERSIZE, and metadataOnly
                // false makes sendRequest read until header plus body have arrived.
                r = sendRequest(sendBuff, length, false);
                if (r != null)
                {
                    // A shorter body than requested fails this check, so callers must not ask past
                    // the end of the resource.
                    if (r.buffer != null && r.status >= 200 && r.status < 300 && r.contentLength == length)
                    {
                        if (r.contentRangeStart != startRange)
                        {
                            WMSLoggerFactory.getLogger(classRef).debug(FileChunk.substring(15-(-21), "") + r.contentRangeStart + "" + startRange);
                        }
                        else if (r.contentRangeStop != endRange)
                        {
                            WMSLoggerFactory.getLogger(classRef).debug(FileChunk.substring(33+94, "") + r.contentRangeStop + "" + endRange);
                        }
                        else
                        {
                            result = new HTTPByteReaderResult();

                            result.buffer = r.buffer;
                            result.contentLength = r.contentLength;
                            result.headerLength = r.headerLength;
                        }
                    }
                }

                if (result != null)
                    break;
            }
        }


        // Collected header lines are printed only on failure; debugInfo is then cleared, so
        // collection must be re-enabled for each call.
        if (result == null)
        {
            dumpDebug();
        }

        debugInfo = null;

       
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }
        
        return result;
    }
    
    /**
     * Prints to standard output, not the logger.
     */
    protected void dumpDebug()
    {   
        if (debugInfo == null)
            return;
            
        Iterator<String> it = debugInfo.iterator();
        
        while(it.hasNext())
            System.out.println((String)it.next());
    }

    /**
     * Per-exchange state filled by sendRequest and parseHeader; status starts at 500 so a header
     * without a parseable status reads as a failure.
     */
    protected class SendResult
    {
        public long contentLength = 0;   // Actual payload bytes
        public long headerLength = 0;
        public long contentRead = 0;
        public Date lastModified = null;
        public int status = 500;
        public boolean gotHeader = false;
        public boolean gotMessage = false;
        public byte[] buffer = null;
        public boolean keepAlive = true;
        public long contentRangeStart = 0;
        public long contentRangeStop = 0;

        public SendResult()
        {}

        /**
         * Total bytes expected for the whole reply; sendRequest stops reading once totalRead
         * reaches it.
         */
        public long size()
        {
            return contentLength + headerLength;
        }
    }

    /**
     * With resultLength 0 the buffer starts at MAXHEADERSIZE bytes.
     */
    public SendResult sendRequest(byte[] data, boolean metadataOnly)
    {
        return sendRequest(data, 0, metadataOnly);
    }

    /**
     * Returns null with no socket, when the streams cannot be obtained, on end of stream before
     * the reply is complete, or on any exception such as a read timeout; in the last three cases
     * the socket is also closed so the retry loops reconnect.
     */
    public SendResult sendRequest(byte[] data, int resultLength, boolean metadataOnly)
    {
        if (socket == null)
            return null;

        SendResult result = null;

        InputStream is = null;
        OutputStream os = null;

        try
        {
            os = socket.getOutputStream();
            is = socket.getInputStream();
        }
        catch(Exception ex)
        {
            return null;
        }
        
        if (os == null || is == null)
            return null;

        result = new SendResult();
       
        int availBuf = 0;
        int totalRead = 0;        
        
        // For a 65536-byte request this allocates 69632 bytes.
        result.buffer = new byte[resultLength + MAXHEADERSIZE];
        
        try
        {
            os.write(data);
            
            do
            {
                availBuf = result.buffer.length - totalRead;

                // When full, the buffer grows by BUFFERINCSIZE: a full 4096-byte buffer becomes
                // 5120 bytes with all read bytes kept.
                if (availBuf <= 0)
                {
                    byte[] newBuf = new byte[result.buffer.length + BUFFERINCSIZE];
                    System.arraycopy(result.buffer, 0, newBuf, 0, result.buffer.length);
                    result.buffer = newBuf;
                                      
                    availBuf = result.buffer.length - totalRead;
                }

                // Blocks for at most readTimeout milliseconds; a timeout throws and is handled by
                // the catch below.
                int count = is.read(result.buffer, totalRead, availBuf);
                // The server closed the stream before a complete reply, so partial data is
                // dropped.
                if (count == -1)
                {
                    result = null;
                    break;
                }

                totalRead += count;

                if (!result.gotHeader)
                    parseHeader(result, result.buffer, 0, totalRead, metadataOnly);

                if (result.gotHeader)
                {
                    // For metadata the loop ends at the header even if body bytes follow.
                    if (totalRead >= result.size() || metadataOnly)
                        break;
                }
            }
            while(true);
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(classRef).error(FileChunk.substring(136/41, "") + getConextPath() + FileChunk.substring(19*53, "") + ex.toString());
            result = null;
        }

        if (result == null)
            close();
        else if (!result.keepAlive)
            close();

        return result;
    }

    public int getMaxUsesBeforeReconnect() {
        return maxUsesBeforeReconnect;
    }

   public void setMaxUsesBeforeReconnect(int value) {
        maxUsesBeforeReconnect = value;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Values of 0 or less make head() and readDirect() return null without sending.
     */
    public void setMaxRetries(int value) {
        maxRetries = value;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int value) {
        readTimeout = value;
    }

    public boolean isRequestFullURL() {
        return requestFullURL;
    }

    public void setRequestFullURL(boolean value) {
        requestFullURL = value;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int value) {
        connectionTimeout = value;
    }

	public int getSendBufferSize() {
	    return sendBufferSize;
	}
	
	public void setSendBufferSize(int sendBufferSize) {
	    this.sendBufferSize = sendBufferSize;
	}
	
	public int getReceiveBufferSize() {
	    return receiveBufferSize;
	}
	
	public void setReceiveBufferSize(int receiveBufferSize) {
	    this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
	    return userAgent;
	}

	public void setUserAgent(String userAgent) {
	    this.userAgent = userAgent;
	}
}
