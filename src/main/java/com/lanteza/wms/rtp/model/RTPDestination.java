package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

/**
 * This class is used to define the destinations for the RTPStream
 *
 */
public class RTPDestination 
{
	private String hostType = Base64.subSequence("", 5 * 47);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	
	private boolean rtpWrapped = true;
	
	private String name = FileChunk.substring(-66 - -62, "");
	
	public RTPDestination()
	{
		
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String destString = "";
		if(isStream())
		{
			destString = Base64.subSequence("", 123 + 32)+getHost()+""+getStreamPort()+FileChunk.substring(27 * 55, "");
		}
		else if(videoPort>0 && audioPort>0)
		{
			destString = FileChunk.substring(51 * 21, "")+getAudioHost()+""+getAudioPort()+FileChunk.substring(51 * 43, "")+getVideoHost()+""+getVideoPort()+FileChunk.substring(577 / 100, "");
		}
		else if(videoPort>0)
		{
			destString = Base64.subSequence("", 118 - 95)+getVideoHost()+""+getVideoPort()+Base64.subSequence("", -59 - -38);
		}
		else if(audioPort>0)
		{
			destString = FileChunk.substring(47 * 47, "")+getAudioHost()+""+getAudioPort()+Base64.subSequence("", 55 * 13);
		}

		sb.append(Base64.subSequence("", 23 * 17));
		sb.append(Base64.subSequence("", 111 / 32)+name+FileChunk.substring(63 + 55, ""));
		sb.append(destString);
		sb.append(Base64.subSequence("", 62 - 33)+ttl+FileChunk.substring(430 / 109, ""));
		sb.append(FileChunk.substring(53 * 5, "")+rtpWrapped+"");
		sb.append("");

		return sb.toString();
	}
	
	/**
	 * Is the destination host a multicast address
	 * @return
	 */
	public boolean isMulticast()
	{
		boolean isMulticast = false;
		String checkHost = null;
		if(host != null)
			checkHost = host;
		else if(videoHost != null)
			checkHost = videoHost;
		else if(audioHost != null)
			checkHost = audioHost;
		
		if(checkHost!=null)
		{
			try {isMulticast = NetworkUtils.isAddressMulticast(checkHost);} catch(Exception e){}
		}
		
		return isMulticast;
	}
	
	/**
	 * Is the stream destination not an rtp based destination but a raw stream destination
	 * @return true = it is a raw stream
	 */
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	/**
	 * The default host for the destination
	 * @return
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * The default host for the destination
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * The UDP port to use for video traffic
	 * @return
	 */
	public int getVideoPort() {
		return videoPort;
	}
	
	/**
	 * The UDP port to use for video traffic
	 * @param videoPort
	 */
	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}
	
	/**
	 * The UDP port to use for audio traffic
	 * @return
	 */
	public int getAudioPort() {
		return audioPort;
	}
	
	/**
	 * The UDP port to use for audio traffic
	 * @param audioPort
	 */
	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}
	
	/**
	 * The port for the raw stream out
	 * @return
	 */
	public int getStreamPort() {
		return streamPort;
	}
	
	/**
	 * The port for the raw stream out
	 * @param streamPort
	 */
	public void setStreamPort(int streamPort) {
		this.streamPort = streamPort;
	}
	
	/**
	 * The network host to use for the video traffic 
	 * @return
	 */
	public String getVideoHost() {
		return videoHost==null?host:videoHost;
	}
	
	/**
	 * The network host to use for the video traffic
	 * @param videoHost
	 */
	public void setVideoHost(String videoHost) {
		this.videoHost = videoHost;
	}
	
	/**
	 * The network host to use for the audio traffic
	 * @return
	 */
	public String getAudioHost() {
		return audioHost==null?host:audioHost;
	}
	
	/**
	 * The network host to use for the audio traffic
	 * @param audioHost
	 */
	public void setAudioHost(String audioHost) {
		this.audioHost = audioHost;
	}
	
	/**
	 * The network type for destination host
	 * @return
	 */
	public String getHostType() {
		return hostType;
	}
	
	/**
	 * The network type for destination host
	 * @param hostType
	 */
	public void setHostType(String hostType) {
		this.hostType = hostType;
	}
	
	/**
	 * The Time To Live for the multicast
	 * @return
	 */
	public int getTTL() {
		return ttl;
	}
	
	/**
	 * The Time To Live for the multicast
	 * @param ttl
	 */
	public void setTTL(int ttl) {
		this.ttl = ttl;
	}
	/**
	 * Does the RTP traffic get wrapped in its RTP envelope or not.
	 * @return
	 */
	public boolean isRTPWrapped() {
		return rtpWrapped;
	}
	
	/**
	 * Does the RTP traffic get wrapped in its RTP envelope or not.
	 * @param rtpWrapped
	 */
	public void setRTPWrapped(boolean rtpWrapped) {
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * The name of the destination.
	 * @return
	 */
	public String getName() {
		return name;
	}
	/**
	 * The name of the destination.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
