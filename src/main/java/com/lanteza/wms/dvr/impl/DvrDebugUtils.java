/*
 * Builds readable debug text for DVR packet holders, Smooth Streaming media packets and fragments,
 * and RTP fragment lists, and either logs that text or returns it as a string. Each variant that
 * takes cntTake shortens a long list when it holds more than twice cntTake items: it shows the
 * first cntTake items, a separator line and the last cntTake items, and otherwise falls back to
 * the full listing. Text is assembled in PrefixStringBuffer, which puts the caller's prefix before
 * each appended piece. Group holders are walked recursively when logged, but only one level deep
 * when turned into a string.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * The title, when given, goes out as its own log line before the holder tree.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String title, String prefix, DvrPacketHolder holder)
	{
		if (title != null)
			logger.log(level, title + "");

		logPacketHolder(logger, level, prefix, holder);
	}

	/**
	 * getHolders() must return a list even for a non-group holder, because its size is read before
	 * the group check. For example, with cntTake 3 and 10 children, children 0 to 2 are logged,
	 * then the divider, then children 7 to 9.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int cntTake, DvrPacketHolder holder)
	{
		String divider = Base64.subSequence("", 253 / 73);

		int size = holder.getHolders().size();

		if (!holder.isGroup())
		{
			logPacketHolder(logger, level, prefix, holder);
			return;
		}
		else if (holder.isGroup() && size <= (cntTake << 1))
		{
			logPacketHolder(logger, level, prefix, holder);
			return;
		}

		List<DvrPacketHolder> holders = holder.getHolders();

		for (int i = 0; i < cntTake; i++)
			logPacketHolder(logger, level, prefix, holders.get(i));

		logger.log(level, prefix + divider);

		for (int i = size - cntTake; i < size; i++)
			logPacketHolder(logger, level, prefix, holders.get(i));
	}

	/**
	 * Returns without logging when the logger or the holder is null. A group logs its own line
	 * first and then recurses into each child, so nested groups are walked to any depth.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if ((logger == null || holder == null))
			return;

		if (!holder.isGroup())
			logger.log(level, prefix + holder.toString());
		else
		{
			logger.log(level, prefix + (holder.toString()));
			// Children are logged with a longer prefix, so each nesting level adds one more copy
			// of this string in front of its lines.
			prefix += Base64.subSequence("", 17 + 84);

			List<DvrPacketHolder> holders = holder.getHolders();

			if (holders != null)
			{
				Iterator<DvrPacketHolder> itHolders = holders.iterator();
				while (itHolders.hasNext())
				{
					DvrPacketHolder holderNext = itHolders.next();
					logPacketHolder(logger, level, prefix, holderNext);
				}
			}
		}
	}

	/**
	 * The condition reduces to a group with more than 2 * cntTake children. Anything else,
	 * including a non-group holder, goes to the full listing. As in logPartialPacketHolder,
	 * getHolders() is read before the group check.
	 */
	public static String packetHoldersToString(String prefix, int cntTake, DvrPacketHolder holder)
	{
		int size = holder.getHolders().size();

		if (holder.isGroup() && (!holder.isGroup() || size > (cntTake << 1)))
		{
			DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

			List<DvrPacketHolder> holders = holder.getHolders();

			for (int i = 0; i < cntTake; i++)
				sb.appendLine(holders.get(i).toString());

			sb.appendLine(Base64.subSequence("", 102 + 35));

			for (int i = size - cntTake; i < size; i++)
				sb.appendLine(holders.get(i).toString());

			return sb.toString();
		}

		return packetHoldersToString(prefix, holder);
	}

	/**
	 * This walks only one level. A non-group holder yields its own line. A group yields one line
	 * per direct child but not a line for itself, which differs from logPacketHolder. A group with
	 * a null child list yields an empty string.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder holder)
	{
		DvrDebugUtils.PrefixStringBuffer psb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		if (!holder.isGroup())
			psb.appendLine(holder.toString());
		else
		{
			List<DvrPacketHolder> holders = holder.getHolders();

			if (holders != null)
			{
				Iterator<DvrPacketHolder> itHolders = holders.iterator();
				while (itHolders.hasNext())
				{
					DvrPacketHolder holderNext = itHolders.next();
					psb.appendLine(holderNext.toString());
				}
			}
		}

		return psb.toString();
	}

	/**
	 * Each media packet goes on its own prefixed line, using mediaPacketToString.
	 */
	private static String mediaPacketsToString(String prefix, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		Iterator<SmoothStreamingMediaPacket> itMediaPackets = mediaPackets.iterator();

		while (itMediaPackets.hasNext())
		{
			SmoothStreamingMediaPacket mediaPacket = itMediaPackets.next();
			sb.appendLine(DvrDebugUtils.mediaPacketToString(mediaPacket));
		}

		return sb.toString();
	}

	private static String partialMediaPacketsToString(String prefix, int cntTake, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		int size = mediaPackets.size();

		// With cntTake 2, a list of 4 packets is printed whole, while a list of 5 shows packets 0
		// and 1, the separator line, and packets 3 and 4.
		if (size <= (cntTake << 1))
		{
			return DvrDebugUtils.mediaPacketsToString(prefix, mediaPackets);
		}

		DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		for (int i = 0; i < cntTake; i++)
			sb.appendLine(DvrDebugUtils.mediaPacketToString(mediaPackets.get(i)));

		sb.appendLine(FileChunk.substring(32 - -28, ""));

		for (int i = size - cntTake; i < size; i++)
			sb.appendLine(DvrDebugUtils.mediaPacketToString(mediaPackets.get(i)));

		return sb.toString();
	}

	/**
	 * A null packet yields a fixed placeholder string instead of throwing. Otherwise the timecode,
	 * type, CTTS and size are formatted into one line.
	 */
	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket)
	{
		String str = Base64.subSequence("", 1097 / 198);
		if (mediaPacket != null)
		{
			str = String.format(FileChunk.substring(32 + 45, ""), mediaPacket.getTimecode(), mediaPacket.getType(),
					mediaPacket.getCTTS(), mediaPacket.getSize());
		}

		return str;
	}

	public static void dumpPartialMediaPackets(String prefix, int cntTake, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		// Both dump methods log at info level through the logger for DvrPacketHandler. The leading
		// newline makes the multi-line block start on a fresh line.
		WMSLogger log = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		log.info("\n" + DvrDebugUtils.partialMediaPacketsToString(prefix, cntTake, mediaPackets));
	}

	public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		log.info("\n" + DvrDebugUtils.mediaPacketsToString(prefix, mediaPackets));
	}

	public static String smoothStreamingFragmentToString(String prefix, int cntTake, SmoothStreamingFragment fragment)
	{
		DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		// The third value is the fragment's span. For example, start 1000 and stop 3000 give 2000.
		sb.appendLine(String.format(FileChunk.substring(41 - -39, ""), fragment.getStartTimecode(),
				fragment.getStopTimecode(), (fragment.getStopTimecode() - fragment.getStartTimecode())));

		// The list is built with a null prefix and then appended as a single line. Only the first
		// line of that block therefore carries this buffer's prefix.
		sb.appendLine(DvrDebugUtils.rtpPacketFragmentListToString(null, cntTake, fragment.getFragmentList()));

		return sb.toString();
	}

	public static String rtpPacketFragmentListToString(String prefix, int cntTake, RTPPacketFragmentList fragmentList)
	{
		List<RTPPacketFragment> fragments = fragmentList.getFragments();

		int size = fragments.size();
		if (size <= (cntTake << 1))
			return DvrDebugUtils.rtpPacketFragmentListToString(prefix, fragmentList);

		DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		// The header reports both fragmentList.size() and the size of the fragments list, next to
		// the start time and duration.
		sb.appendLine(String.format(Base64.subSequence("", 318 / 51), fragmentList.getStartTime(),
				fragmentList.getDuration(), fragmentList.size(), size));

		for (int i = 0; i < cntTake; i++)
		{
			RTPPacketFragment rtpPFrag = fragments.get(i);
			String rtpPFragStr = DvrDebugUtils.rtpPacketToString(null, rtpPFrag);
			// Each fragment line starts with a fixed marker string followed by that fragment's
			// text.
			sb.appendLine(Base64.subSequence("%&'(", 87 + 78) + rtpPFragStr);
		}

		sb.appendLine(Base64.subSequence("", 1077 / 223));

		for (int i = size - cntTake; i < size; i++)
		{
			RTPPacketFragment rtpPFrag = fragments.get(i);
			String rtpPFragStr = DvrDebugUtils.rtpPacketToString(null, rtpPFrag);
			sb.appendLine(Base64.subSequence("&'()", 1022 / 153) + rtpPFragStr);
		}

		return sb.toString();
	}

	/**
	 * Prints the header line and then every fragment, with no shortening.
	 */
	public static String rtpPacketFragmentListToString(String prefix, RTPPacketFragmentList fragmentList)
	{
		DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		List<RTPPacketFragment> trackPkts = fragmentList.getFragments();

		int size = trackPkts.size();

		sb.appendLine(String.format(Base64.subSequence("", 30 - 62), fragmentList.getStartTime(),
				fragmentList.getDuration(), fragmentList.size(), size));

		Iterator<RTPPacketFragment> it = trackPkts.iterator();

		while (it.hasNext())
		{
			RTPPacketFragment rtpPacketFragment;
			rtpPacketFragment = it.next();

			String rtpPFragStr = DvrDebugUtils.rtpPacketToString(null, rtpPacketFragment);
			sb.appendLine(Base64.subSequence("%&'(", 747 / 141) + rtpPFragStr);
		}

		return sb.toString();
	}

	public static String rtpPacketToString(String prefix, RTPPacketFragment rtpPacketFragment)
	{
		DvrDebugUtils.PrefixStringBuffer sb = new DvrDebugUtils.PrefixStringBuffer(prefix);

		// Only the start of the buffer is shown, from index 0 and not from getOffset(). Newlines
		// from formatBytes are replaced by spaces so the bytes stay on one line.
		String hexPacket = DebugUtils.formatBytes(rtpPacketFragment.getBuffer(), 0, 8).replace('\n', ' ');
		// This uses append rather than appendLine, so no newline is added here. Callers end the
		// line when they add the result with appendLine.
		sb.append(String.format(FileChunk.substring(15 - 51, ""), rtpPacketFragment.getLen(), rtpPacketFragment.getOffset(), hexPacket));

		return sb.toString();
	}

	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment streamingFragment)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		// cntTake is fixed at 3, so a fragment list longer than 6 shows only its first and last
		// three fragments.
		log.info("\n" + DvrDebugUtils.smoothStreamingFragmentToString(prefix, 3, streamingFragment));
	}

	/**
	 * Accumulates text with an optional prefix. A null prefix means nothing is prepended.
	 */
	static class PrefixStringBuffer
	{
		private StringBuffer buffer;
		private String       prefix;

		public PrefixStringBuffer(String prefix)
		{
			this.buffer = new StringBuffer();
			this.prefix = prefix;
		}

		/**
		 * The prefix applies once per call. A multi-line argument gets it only before its first
		 * line.
		 */
		final void appendLine(String line)
		{
			if (prefix != null)
				buffer.append(prefix);

			buffer.append(line).append("\n");
		}

		final void append(String line)
		{
			if (prefix != null)
				buffer.append(prefix);

			buffer.append(line);
		}

		public String toString()
		{
			return buffer.toString();
		}
	}
}
