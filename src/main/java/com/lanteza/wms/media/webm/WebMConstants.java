/*
 * Collects the EBML and Matroska element IDs, track-type codes, crop indices and header version
 * values used to build and parse WebM streams. It holds no mutable state: every member is a static
 * final field except idToName, which turns an element ID into a display name. idToName finds the
 * ID's position in ALLIDS and reads ALLNAMES at that same position, so the two arrays form one
 * table kept in step by index. Inserting an ID without inserting its name at the same position
 * shifts the name of every later ID. ALLNAMES is filled once, when the class is initialized, by
 * calls into FileChunk and Base64.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * A static holder class; nothing in it reads or writes instance fields.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	/**
	 * Version numbers paired by name with the DocTypeVersion and DocTypeReadVersion element IDs
	 * below; both are 2 here.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 - 1, which is all 56 value bits of an eight-byte EBML size field set to one (64
	 * bits minus the 8 leading length bits). EBML reserves that all-ones pattern to mean an
	 * unknown size, so it is the largest value such a size field can carry.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;

	/**
	 * Codes follow the Matroska TrackType values. They are sparse (0-3, 16-18, 32), so they cannot
	 * index a dense array without remapping.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";

	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	public static final long[] LENGTH_DESCRIPTOR = {};
	public static final long[] VALUE_MASK = {};

	/**
	 * Positions for the four crop edges, usable as indices into an array of length
	 * PIXELCROP_TOTAL.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	/**
	 * Counts the crop edges above, so it must grow if a new edge index is added after
	 * PIXELCROP_RIGHT.
	 */
	public static final int PIXELCROP_TOTAL = 4;

	/**
	 * Version paired by name with EBML_ID_EBMLVERSION.
	 */
	public static final long EBML_VERSION = 1;

	/**
	 * The IDs are kept in their encoded form, with the EBML length-marker bits included, so the
	 * byte length of an ID follows from its leading bits. For example, 440786851 is 0x1A45DFA3, a
	 * four-byte ID whose first byte starts with 0001. 17030 is 0x4286, a two-byte ID whose first
	 * byte starts with 01.
	 */
	public static final long EBML_ID_HEADER = 440786851L;
	public static final long EBML_ID_EBMLVERSION = 17030L;
	public static final long EBML_ID_EBMLREADVERSION = 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
	public static final long EBML_ID_DOCTYPE = 17026L;
	public static final long EBML_ID_DOCTYPEVERSION = 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 17029L;

	/**
	 * One-byte IDs: 236 is 0xEC and 191 is 0xBF, and the first bit of each is set.
	 */
	public static final long EBML_ID_VOID = 236L;
	public static final long EBML_ID_CRC32 = 191L;


	/**
	 * Top-level children of the Segment. Each is a four-byte ID; for example, 408125543 is
	 * 0x18538067.
	 */
	public static final long MATROSKA_ID_SEGMENT = 408125543L;
	public static final long MATROSKA_ID_INFO = 357149030L;
	public static final long MATROSKA_ID_TRACKS = 374648427L;
	public static final long MATROSKA_ID_CUES = 475249515L;
	public static final long MATROSKA_ID_TAGS = 307544935L;
	public static final long MATROSKA_ID_SEEKHEAD = 290298740L;
	public static final long MATROSKA_ID_ATTACHMENTS = 423732329L;
	public static final long MATROSKA_ID_CLUSTER = 524531317L;
	public static final long MATROSKA_ID_CHAPTERS = 272869232L;
	
	/**
	 * Info children of mixed lengths: 2807729 is 0x2AD7B1 (three bytes, starting 001), and 17545
	 * is 0x4489 (two bytes).
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 2807729L;
	public static final long MATROSKA_ID_DURATION = 17545L;
	public static final long MATROSKA_ID_TITLE = 31657L;
	public static final long MATROSKA_ID_WRITINGAPP = 22337L;
	public static final long MATROSKA_ID_MUXINGAPP = 19840L;
	public static final long MATROSKA_ID_DATEUTC = 17505L;
	public static final long MATROSKA_ID_SEGMENTUID = 29604L;
	
	/**
	 * TrackEntry and its children. Lengths vary with the marker bits: 174 is 0xAE (one byte),
	 * 29637 is 0x73C5 (two bytes) and 2459272 is 0x258688 (three bytes).
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 174L;
	public static final long MATROSKA_ID_TRACKNUMBER = 215L;
	public static final long MATROSKA_ID_TRACKUID = 29637L;
	public static final long MATROSKA_ID_TRACKTYPE = 131L;
	public static final long MATROSKA_ID_TRACKAUDIO = 225L;
	public static final long MATROSKA_ID_TRACKVIDEO = 224L;
	public static final long MATROSKA_ID_CODECID = 134L;
	public static final long MATROSKA_ID_CODECPRIVATE = 25506L;
	public static final long MATROSKA_ID_CODECNAME = 2459272L;
	public static final long MATROSKA_ID_CODECINFOURL = 3883072L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
	public static final long MATROSKA_ID_CODECDECODEALL = 170L;
	public static final long MATROSKA_ID_TRACKNAME = 21358L;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 185L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 156L;
	public static final long MATROSKA_ID_TRACKMINCACHE = 28135L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 28152L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;

	/**
	 * Children of a track's Video element, including the four crop IDs whose edges line up with
	 * the PIXELCROP indices.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;
	
	/**
	 * Children of a track's Audio element.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 159L;
	
	/**
	 * Children of a ContentEncoding entry inside a track's content encodings.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 20529L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 20530L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 20531L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;

	/**
	 * Cue point entry and its children; the cluster position sits inside a cue track position.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 187L;
	public static final long MATROSKA_ID_CUETIME = 179L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 183L;
	public static final long MATROSKA_ID_CUETRACK = 247L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;

	/**
	 * Tag, SimpleTag and Targets children, used inside the Tags element.
	 */
	public static final long MATROSKA_ID_TAG = 29555L;
	public static final long MATROSKA_ID_SIMPLETAG = 26568L;
	public static final long MATROSKA_ID_TAGNAME = 17827L;
	public static final long MATROSKA_ID_TAGSTRING = 17543L;
	public static final long MATROSKA_ID_TAGLANG = 17530L;
	public static final long MATROSKA_ID_TAGDEFAULT = 17588L;
	public static final long MATROSKA_ID_TAGTARGETS = 25536L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;

	/**
	 * SeekHead entries, each pairing an element ID with a position.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 19899L;
	public static final long MATROSKA_ID_SEEKID = 21419L;
	public static final long MATROSKA_ID_SEEKPOSITION = 21420L;

	/**
	 * Cluster children other than blocks: timecode, position and previous-cluster size.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 231L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 167L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171L;

	/**
	 * Block-level IDs: SimpleBlock stands alone, while Block, BlockDuration and BlockReference
	 * live inside a BlockGroup.
	 */
	public static final long MATROSKA_ID_BLOCKGROUP = 160L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 163L;
	public static final long MATROSKA_ID_BLOCK = 161L;
	public static final long MATROSKA_ID_BLOCKDURATION = 155L;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 251L;
	
	/**
	 * Attachments children describing one attached file.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 24999L;
	public static final long MATROSKA_ID_FILEDESC = 18046L;
	public static final long MATROSKA_ID_FILENAME = 18030L;
	public static final long MATROSKA_ID_FILEMIMETYPE = 18016L;
	public static final long MATROSKA_ID_FILEDATA = 18012L;
	public static final long MATROSKA_ID_FILEUID = 18094L;
	
	/**
	 * Chapters children: an edition entry holds chapter atoms, and each atom holds display strings
	 * and flags.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 17849L;
	public static final long MATROSKA_ID_CHAPTERATOM = 182L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 145L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 146L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 128L;
	public static final long MATROSKA_ID_CHAPSTRING = 133L;
	public static final long MATROSKA_ID_CHAPLANG = 17276L;
	public static final long MATROSKA_ID_EDITIONUID = 17852L;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;

	public static final long MATROSKA_ID_CHAPTERUID = 29636L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;
	

	/**
	 * Lookup keys for idToName, parallel by index to ALLNAMES. The search is linear and stops at
	 * the first match, so if an ID is listed twice, the earlier position decides the name.
	 */
	public static final long[] ALLIDS = {};
	
	/**
	 * Display names parallel to ALLIDS. Each entry is computed once during class initialization by
	 * FileChunk.substring or Base64.subSequence with a constant argument. An exception from any of
	 * these calls surfaces as an ExceptionInInitializerError the first time WebMConstants is used,
	 * which then breaks every constant access through this class.
	 */
	public static final String[] ALLNAMES = new String[]{
		FileChunk.substring(33 - 5, ""),
		FileChunk.substring(22 + 42, ""),
		Base64.subSequence("", 191 / 46),
		FileChunk.substring(61 - -63, ""),
		Base64.subSequence("", 771 / 252),
		Base64.subSequence("", -54 + 85),
		Base64.subSequence("", 67 + 36),
		Base64.subSequence("", 790 / 154),
		Base64.subSequence("", -32 - -52),
		Base64.subSequence("", 6 + 1),
		Base64.subSequence("", 41 + 100),
		FileChunk.substring(33 - 37, ""),
		FileChunk.substring(1313 / 195, ""),
		FileChunk.substring(28 - 37, ""),
		FileChunk.substring(49 * 11, ""),
		Base64.subSequence("", 47 * 11),
		FileChunk.substring(71 + 117, ""),
		FileChunk.substring(420 / 136, ""),
		Base64.subSequence("", 619 / 158),
		FileChunk.substring(101 - 57, ""),
		Base64.subSequence("", 793 / 146),
		FileChunk.substring(78 + 104, ""),
		FileChunk.substring(47 * 23, ""),
		FileChunk.substring(8 + 121, ""),
		FileChunk.substring(-58 - -45, ""),
		Base64.subSequence("", 39 * 47),
		Base64.subSequence("", 25 * 45),
		Base64.subSequence("", 41 * 15),
		Base64.subSequence("", -61 - -48),
		FileChunk.substring(25 * 63, ""),
		Base64.subSequence("", 24 + 34),
		Base64.subSequence("", -41 - 56),
		FileChunk.substring(-2 - 58, ""),
		FileChunk.substring(1634 / 248, ""),
		Base64.subSequence("", 9 * 27),
		Base64.subSequence("", 63 + 104),
		FileChunk.substring(16 - 4, ""),
		Base64.subSequence("", -56 - 33),
		FileChunk.substring(13 * 31, ""),
		Base64.subSequence("", 665 / 107),
		Base64.subSequence("", 114 - 43),
		Base64.subSequence("", 63 - 41),
		Base64.subSequence("", 107 + 113),
		FileChunk.substring(-42 - -7, ""),
		FileChunk.substring(713 / 114, ""),
		Base64.subSequence("", 33 * 63),
		FileChunk.substring(41 * 61, ""),
		Base64.subSequence("", 1098 / 241),
		Base64.subSequence("", 50 - 33),
		FileChunk.substring(60 + 19, ""),
		Base64.subSequence("", 463 / 119),
		FileChunk.substring(99 + 13, ""),
		FileChunk.substring(-57 + 67, ""),
		FileChunk.substring(29 * 49, ""),
		FileChunk.substring(87 - 61, ""),
		FileChunk.substring(-19 - 60, ""),
		Base64.subSequence("", 49 * 5),
		Base64.subSequence("", -38 - -18),
		FileChunk.substring(27 * 35, ""),
		Base64.subSequence("", 747 / 213),
		Base64.subSequence("", 886 / 127),
		FileChunk.substring(52 - 35, ""),
		Base64.subSequence("", 41 * 19),
		FileChunk.substring(9 * 35, ""),
		Base64.subSequence("", 901 / 151),
		Base64.subSequence("", 16 + 92),
		Base64.subSequence("", 1 - 54),
		FileChunk.substring(38 - 1, ""),
		FileChunk.substring(-58 - -11, ""),
		FileChunk.substring(2 + 41, ""),
		Base64.subSequence("", 79 - 73),
		FileChunk.substring(50 - 26, ""),
		FileChunk.substring(-31 - 5, ""),
		FileChunk.substring(-60 - 47, ""),
		Base64.subSequence("", -66 - 14),
		Base64.subSequence("", 106 + 39),
		FileChunk.substring(25 * 29, ""),
		FileChunk.substring(-54 - -3, ""),
		Base64.subSequence("", 24 - -49),
		Base64.subSequence("", -51 - -34),
		FileChunk.substring(39 * 61, ""),
		Base64.subSequence("", 43 * 17),
		FileChunk.substring(15 - 3, ""),
		FileChunk.substring(471 / 88, ""),
		FileChunk.substring(1167 / 241, ""),
		Base64.subSequence("", 1379 / 214),
		FileChunk.substring(99 + 54, ""),
		Base64.subSequence("", 29 * 21),
		Base64.subSequence("", 829 / 174),
		FileChunk.substring(187 / 49, ""),
		FileChunk.substring(65 + 49, ""),
		FileChunk.substring(1546 / 244, ""),
		Base64.subSequence("", 76 + 47),
		FileChunk.substring(1220 / 186, ""),
		FileChunk.substring(75 + 85, ""),
		FileChunk.substring(41 + 48, ""),
		FileChunk.substring(33 - 18, ""),
		FileChunk.substring(59 * 29, ""),
		Base64.subSequence("", 40 - -50),
		Base64.subSequence("", 90 + 67),
		FileChunk.substring(41 + 27, ""),
		Base64.subSequence("", -28 - 6),
		Base64.subSequence("", 62 + 76),
		Base64.subSequence("", 1013 / 160),
		FileChunk.substring(40 - 47, ""),
		Base64.subSequence("", 33 * 27),
		FileChunk.substring(38 - -64, ""),
		FileChunk.substring(61 * 29, ""),
		FileChunk.substring(210 / 45, ""),
		FileChunk.substring(631 / 135, ""),
		FileChunk.substring(333 / 103, ""),
		Base64.subSequence("", 25 + 99),
		Base64.subSequence("", 905 / 152),
		FileChunk.substring(-22 - -41, ""),
		Base64.subSequence("", -39 - -7),
		FileChunk.substring(47 - 19, ""),
		Base64.subSequence("", 49 * 5),
		FileChunk.substring(490 / 89, ""),
		Base64.subSequence("", 680 / 129),
		FileChunk.substring(-34 - -59, ""),
		Base64.subSequence("", -17 - 41),
		Base64.subSequence("", 21 + 41),
		FileChunk.substring(-36 - -37, ""),
		Base64.subSequence("", 5 - 22),
		Base64.subSequence("", 5 * 31)
	};

	/**
	 * Returns the name stored at the ID's position, or a default name when that position falls
	 * outside ALLNAMES.
	 */
	public static String idToName(long id)
	{
		// Computed on every call, and kept only when the index found below is beyond ALLNAMES.
		String name = Base64.subSequence("", 23 - -24);
		int i = 0;
		// Linear scan. When no entry matches, i ends equal to ALLIDS.length rather than at a
		// sentinel value.
		while(i < ALLIDS.length)
		{
			if (ALLIDS[i] == id)
				break;				
			i++;
		}
		// Guards the array read when no match was found or ALLNAMES is shorter than ALLIDS. When
		// nothing matches and ALLNAMES has more entries than ALLIDS, i equals ALLIDS.length and
		// selects the name at that index instead of the default.
		if (i < ALLNAMES.length)
			name = ALLNAMES[i];
		return name;
	}
}
