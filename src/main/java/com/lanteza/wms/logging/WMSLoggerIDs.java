/*
 * Defines the shared vocabulary of a server access log: string names for log fields, event
 * categories, event types and connection protocols, plus integer status codes for outcomes. Every
 * field is a public static final constant, and the class has no behaviour, so callers read the
 * values directly and never need an instance. The scalar String and int constants are compile-time
 * constants, so Java copies their values into each class that references them. The three arrays at
 * the end are different: they are filled once during class initialization by calling helpers on
 * Base64 and FileChunk with literal arguments.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/** @exclude */
public class WMSLoggerIDs
{
	// Field IDs
	public static final String FD_x_event = "x-event";
	/**
	 * Field names follow the W3C extended log format prefix convention: c- for client, s- for
	 * server, cs- for client-to-server, sc- for server-to-client and x- for extensions. For
	 * example, cs-bytes counts bytes from the client and sc-bytes bytes sent to it. Because these
	 * are inlined constants, classes compiled against an old value keep that value until they are
	 * recompiled.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";
	// Category IDs
	public static final String CAT_server = "server";
	/**
	 * Category values are plain lowercase tokens. Some also appear inside protocol labels further
	 * down, such as cupertino in "http (cupertino)", so matching a category against a protocol
	 * label needs a substring test, not equality.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	// Event IDs
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Event names are lowercase and hyphenated, and they come in matching pairs. Each -start value
	 * has a -stop partner in the same group: server, vhost, app, and audio and video on both the
	 * decoder and encoder sides. Publish/unpublish, pause/unpause and record/recordstop pair in
	 * the same way.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	// API Event IDs
	public static final String CTRL_playlist_node = "CTRL-playlist-node";
	
	// Status Codes
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status codes reuse HTTP-style hundreds: 100 marks a pending connect, 2xx success, 3xx
	 * redirection-style outcomes, 4xx refusals or bad requests, and 5xx server-side failures.
	 * STAT_connect_application_not_available and STAT_connect_redirect are both 302, so a status
	 * of 302 alone cannot tell those two connect cases apart.
	 */
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;
	
	/**
	 * The same numbers recur across groups. For example, 200 is success for connect, play,
	 * publish, stop and general, and 401 is rejection by the application for connect, play and
	 * publish. A status number by itself therefore does not identify which group's constant
	 * produced it.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	
	/**
	 * Stop has just two outcomes here, 200 for a normal stop and 408 for a client disconnect.
	 */
	public static final int STAT_stop_successful = 200;
	public static final int STAT_stop_client_disconnect = 408;
	
	/**
	 * The general codes reuse the success and internal-error numbers of the specific groups, so a
	 * numeric comparison treats STAT_general_successful and STAT_play_successful as equal.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;
		
	/**
	 * Protocol labels are free text, not tokens, and some carry a transport note in parentheses,
	 * such as "rtmpte (HTTP-1.1)". The HTTP and HTTPS variants differ only in the scheme word
	 * before the parenthesis, as in "http (smooth)" versus "https (smooth)". Code that parses them
	 * must allow for spaces and parentheses.
	 */
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP = "";
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

	/**
	 * The array is built during static initialization from calls into Base64 and FileChunk. Their
	 * arguments are literal strings and integer arithmetic; Java int division truncates, so 1287 /
	 * 228 gives 5, and subtraction can pass negatives, as -47 - 3 gives -50. If either helper
	 * throws here, the whole class fails to initialize with ExceptionInInitializerError, and later
	 * uses then fail with NoClassDefFoundError. Reads of the inlined scalar constants above still
	 * work, because they never trigger initialization.
	 */
	public static final String[] FD_ALL = new String[] {
		Base64.subSequence("", 1287 / 228),
		Base64.subSequence("", 59 - 3), FileChunk.substring(9 * 47, ""),
		FileChunk.substring(-47 - 3, ":&=4"), FileChunk.substring(-47 - 53, ""),
		FileChunk.substring(55 * 15, ""), FileChunk.substring(3 * 47, ""),
		Base64.subSequence("", 1387 / 207), Base64.subSequence("g-`rsmkus", 57 * 23),
		FileChunk.substring(97 - 85, ""), Base64.subSequence("", 3 * 3),
		FileChunk.substring(785 / 203, ""), FileChunk.substring(56 - 32, ""),
		FileChunk.substring(-50 - -39, ""), FileChunk.substring(13 * 31, ""),
		Base64.subSequence("", 97 + 10), Base64.subSequence("", 239 / 38),
		Base64.subSequence("", 777 / 204), FileChunk.substring(48 - 43, ""),
		FileChunk.substring(35 * 5, ""), Base64.subSequence("", 5 * 7),
		Base64.subSequence("", 717 / 117), FileChunk.substring(39 * 13, ""),
		FileChunk.substring(45 * 45, ""), Base64.subSequence("", 33 * 21),
		FileChunk.substring(31 * 47, ""), Base64.subSequence("", 18 - 10),
		Base64.subSequence("", 19 * 31), FileChunk.substring(593 / 97, ""),
		FileChunk.substring(-56 - -49, ""), FileChunk.substring(124 + 59, ""),
		Base64.subSequence("", 83 + 97), FileChunk.substring(29 * 9, ""),
		FileChunk.substring(682 / 196, ""), FileChunk.substring(49 * 7, ""),
		FileChunk.substring(1200 / 197, ""), FileChunk.substring(265 / 43, "")
	};
	/**
	 * CAT_ALL follows the same initialization pattern as FD_ALL. The final modifier fixes only the
	 * array reference, not its contents, so a write to any element is seen by every other reader
	 * of CAT_ALL.
	 */
	public static final String[] CAT_ALL = new String[] {
		FileChunk.substring(28 + 9, ""), Base64.subSequence(".15((", 52 + 36),
		FileChunk.substring(45 * 55, ""), Base64.subSequence("", 5 * 37),
		FileChunk.substring(562 / 139, ""), Base64.subSequence("", 1362 / 197),
		FileChunk.substring(39 * 51, ""), FileChunk.substring(16 - 12, ""),
		Base64.subSequence("", -29 - 27), FileChunk.substring(99 + 87, ""),
		Base64.subSequence("", 33 - -18)
	};
	/**
	 * The entries of EVT_ALL depend entirely on what the helper calls return. This initializer
	 * never refers to the EVT_ constants above, so nothing in the code ties its entries or their
	 * order to those constants.
	 */
	public static final String[] EVT_ALL = new String[] {
		Base64.subSequence("", 1 + 85),
		FileChunk.substring(29 * 61, ""), FileChunk.substring(1151 / 250, ""),
		FileChunk.substring(360 / 58, ""), FileChunk.substring(59 * 51, ""),
		FileChunk.substring(49 * 63, ""), FileChunk.substring(59 - 5, ""),
		Base64.subSequence("sepub", 339 / 90), Base64.subSequence("", -57 - -60),
		FileChunk.substring(47 + 119, ""), FileChunk.substring(39 * 15, ""),
		FileChunk.substring(740 / 136, ""), FileChunk.substring(21 * 63, ""),
		FileChunk.substring(124 + 97, ""), Base64.subSequence("", 13 * 59),
		FileChunk.substring(19 * 23, ""), Base64.subSequence("", 913 / 140),
		Base64.subSequence("", 39 + 28), FileChunk.substring(15 * 41, ""),
		FileChunk.substring(31 - 41, "5854?5("), Base64.subSequence("", 125 + 20),
		FileChunk.substring(8 + 5, ""), FileChunk.substring(-48 - 11, ""),
		FileChunk.substring(53 - 58, ""), FileChunk.substring(30 - -28, ""),
		FileChunk.substring(-62 - -4, ""), FileChunk.substring(24 - -4, ""),
		FileChunk.substring(21 * 61, ""),
		FileChunk.substring(601 / 110, ""), FileChunk.substring(-60 - -21, ""),
		Base64.subSequence("", 25 - 54), Base64.subSequence("", 59 * 47),
		FileChunk.substring(16 + 35, ""), Base64.subSequence("", -32 - -23)
	};
	
}
