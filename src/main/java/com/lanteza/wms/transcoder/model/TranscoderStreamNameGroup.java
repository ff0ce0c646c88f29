/*
 * Manages a named group of transcoder output streams and registers it in the application's stream
 * map as a MediaStreamMapGroup, backed by a MediaList with one segment of member renditions. init
 * expands the name, prunes members whose destinations are missing or disabled, and moves the group
 * from STATE_PREINIT to STATE_ACTIVE. send then drops members with unaccepted codecs and, if any
 * remain, registers the group once. shutdown moves the group to STATE_SHUTDOWN and unregisters it
 * if it was sent. One lock guards the member list, lifecycle, isSent and the registered group
 * reference, and every member shares it. Registry calls and logging run outside the lock, on
 * snapshots of the member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int		STATE_PREINIT			= 1;
	public static final int		STATE_ACTIVE			= 2;
	public static final int		STATE_SHUTDOWN			= 3;

	/**
	 * addMember hands this object to every member, so the members and the group synchronize on the
	 * same monitor.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	
	protected MediaList mediaList = new MediaList();
	/**
	 * Set by addInternal and taken back by removeInternal, so it is non-null only while a
	 * registered group exists.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;

	protected int							lifecycle				= TranscoderStreamNameGroup.STATE_PREINIT;
	/**
	 * True from a completed registration in send until the next shutdown; send returns at once
	 * while it is set.
	 */
	protected boolean						isSent					= false;
	
	/**
	 * The single segment is attached once here, so renditions that addMember adds later appear in
	 * the MediaList that addInternal publishes.
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// Only an active group that has not been sent proceeds, so before init or after
			// shutdown this call does nothing.
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
		
		// Codec checks may remove members, so the member count is read only afterwards.
		validateMemberCodec(liveStreamTranscoder, transcoderStream);
		
		int membersSize = 0;
		synchronized(lock)
		{
			membersSize = members.size();
		}
		
		if (membersSize > 0)
		{
			addInternal(liveStreamTranscoder);
			
			// Registration ran outside the lock, so shutdown may have run meanwhile; it saw isSent
			// still false and left the group registered, so this re-check removes the group
			// itself. Otherwise isSent is set, and shutdown will remove the group later.
			boolean removeNeeded = false;
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
				{
					isSent = true;
				}
				else
				{
					removeNeeded = true;
				}
			}
			if (removeNeeded)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			// With no members left, nothing is registered and isSent stays false, so a later send
			// call tries again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.substring(57 * 9, "")+liveStreamTranscoder.getContextStr()+FileChunk.substring(97 + 97, "")+getName());
		}
	}

	/**
	 * Builds a fresh group from a snapshot of member names and the shared MediaList, registers it
	 * in the application's stream map, then records it so removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		
		Iterator<TranscoderStreamNameGroupMember> it = membersCopy.iterator();
		while (it.hasNext())
		{
			TranscoderStreamNameGroupMember member = it.next();
			String streamName = member.getName();
			nameGroup.add(streamName);
		}
		streams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.subSequence("", -28 - -38)+liveStreamTranscoder.getContextStr()+Base64.subSequence("", 73 - 36)+nameGroup.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		
		// Taking and clearing the reference in one locked step means only one caller unregisters a
		// given group; a second call finds null and does nothing.
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.substring(27 * 3, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence("", 358 / 73)+nameGroup.getName());
		}
	}	
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		
		Map<String, String> props = new HashMap<String, String>();
		// The map binds one key to the transcoder's stream name and goes, together with the
		// current name, to SystemUtils.expandEnvironmentVariables, whose result becomes the group
		// name.
		props.put(Base64.subSequence("", 870 / 166), liveStreamTranscoder.getStreamName());
		
		name = SystemUtils.expandEnvironmentVariables(name, props);
		// Members are pruned before the lifecycle becomes active, so send cannot pass its first
		// check until validation is done.
		validateMembers(liveStreamTranscoder, transcoderStream);
		
		synchronized(lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeNeeded = false;
		synchronized(lock)
		{
			// Set unconditionally, so a send that is already past its first check sees the new
			// state and removes what it registered.
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				removeNeeded = true;
			}
		}
		
		if (removeNeeded)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Only a group that has not been sent checks its members. Each member receives the transcoder
	 * and stream saved by init, which are null if init has not run.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupAliasRediness)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = null;
		synchronized(lock)
		{
			if (!isSent)
			{
				membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
				membersCopy.addAll(members);
			}
		}
		
		if (membersCopy != null)
		{
			if (membersCopy.size() > 0)
			{
				for(TranscoderStreamNameGroupMember member : membersCopy)
				{
					member.checkRediness(nameGroupAliasRediness, liveStreamTranscoder, transcodingStream);
				}
			}
		}
	}
	
	/**
	 * Walks a snapshot, so removeMember can change the live list during the loop. A member with
	 * both flags set must pass both checks; for example, audio codec 10 with video codec 9 passes
	 * the audio test, fails the video test and is removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}

		Iterator<TranscoderStreamNameGroupMember> it = membersCopy.iterator();
		while (it.hasNext())
		{
			TranscoderStreamNameGroupMember member = it.next();
			boolean forceRemove = false;
			
            if (member.isAudio)
            {
                int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
            	String audioCodecId = member.getMediaListRendition().getAudioCodecId();
            	// A missing rendition codec id is replaced by a fixed label, so the log and the
            	// comparison below get a non-null value.
            	if (audioCodecId == null)
            		audioCodecId = Base64.subSequence("", 361 / 71);
            	
            	// only AAC (10) and MP3 (2) audio are accepted
            	if (audioCodec != 10 && audioCodec != 2)
            	{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence("", 2 + 41)+liveStreamTranscoder.getContextStr()+Base64.subSequence("", 88 + 59)+member.getName()+FileChunk.substring(55 - -63, "")+FLVUtils.audioCodecToString(audioCodec)+FileChunk.substring(1360 / 243, "")+audioCodecId+"");
            		forceRemove = true;
            	}
            	else if (audioCodec == 2 && !FileChunk.substring(15 * 25, "").equals(audioCodecId))
            	{
    				// Reached for codec 2 when the rendition's codec id differs from one fixed
    				// label; such a member is removed even though the codec itself is accepted.
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.substring(2 - -32, "")+liveStreamTranscoder.getContextStr()+FileChunk.substring(466 / 124, "")+member.getName()+FileChunk.substring(25 + 101, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.subSequence("", 797 / 125)+audioCodecId+"");
            		forceRemove = true;            		
            	}
            }
            
            if (member.isVideo)
            {
            	int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
            	String videoCodecId = member.getMediaListRendition().getVideoCodecId();
            	if (videoCodecId == null)
            		videoCodecId = Base64.subSequence("", 5 - -54);
            	
            	// only H.264 (7) video is accepted
            	if (videoCodec != 7)
            	{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence("", -7 - -17)+liveStreamTranscoder.getContextStr()+FileChunk.substring(876 / 142, "")+member.getName()+FileChunk.substring(-59 - 43, "")+FLVUtils.videoCodecToString(videoCodec)+FileChunk.substring(36 - 23, "")+videoCodecId+"");
            		forceRemove = true;            		
            	}            	
            }
		
            if (forceRemove)
            {
            	removeMember(member);
            }
		}
	}
	
	/**
	 * Matches each member by name to a transcoder destination and to a session destination, and
	 * removes members whose lookups fail.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		
		Iterator<TranscoderStreamNameGroupMember> it = membersCopy.iterator();
		while (it.hasNext())
		{
			TranscoderStreamNameGroupMember member = it.next();
			String streamName = member.getName();
			boolean forceRemove = false;
			TranscoderStreamDestination dest = transcoderStream.getDestination(streamName);
			TranscoderSessionDestination tsd = liveStreamTranscoder.getTranscodingSession().getSessionDestination(streamName);
			
			// A disabled destination is checked first and removed without a warning, even if its
			// session destination is missing.
			if (dest != null && !dest.isEnable())
			{
				// disabled
				forceRemove = true;				
			}
			else if (dest == null || tsd == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.substring(62 - -31, "")+liveStreamTranscoder.getContextStr()+FileChunk.substring(53 - 23, "")+streamName);
				forceRemove = true;
			}
			else
			{
				// The flags change under the lock because members share it and validateMemberCodec
				// later reads these flags.
				synchronized(lock)
				{
					if (dest.isAudioDisable())
						member.isAudio = false;
					if (dest.isVideoDisable())
						member.isVideo = false;
				}
			}
			
			if (forceRemove)
			{
				removeMember(member);
			}
		}
	}
	
	public Object getLock() 
	{
		return lock;
	}

	/**
	 * addMember passes the current lock to each member, so a replacement made here reaches only
	 * members added afterwards.
	 */
	public void setLock(Object lock) 
	{
		this.lock = lock;
	}	
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	
	/**
	 * Replaces every occurrence of one fixed token in the group name with the given prefix; the
	 * stored name is not changed.
	 */
	public String getName(String prefix)
	{
		String nameCache = getName();
		if (nameCache == null)
			nameCache = FileChunk.substring(-9 - 47, "")+name;
		
		String result = nameCache.replace(Base64.subSequence("", 19 * 53), prefix);
		return result;
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			// The ArrayList keeps duplicates, so adding the same member twice lists it twice.
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the member from the list and its rendition from the segment in one locked step; a
	 * member that is not present leaves the list unchanged.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember result = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return result;
	}

	/**
	 * Returns a snapshot, so callers can iterate while members are removed concurrently.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		return membersCopy;
	}
}
