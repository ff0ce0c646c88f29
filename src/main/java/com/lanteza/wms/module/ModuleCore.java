/*
 * Handles stream commands from connected clients. Each handler receives the calling client, the
 * request function (its getSrc value picks the client's stream slot) and the AMF parameter list,
 * whose arguments are read from index 3 onward. Handlers work on the application instance's
 * MediaStreamMap and reply through sendResult or by queueing ResponseFunction objects on the
 * client's ResponseFunctions. Most name-taking handlers normalize the name the same way:
 * ModuleUtils.decodeStreamExtension splits off an extension, then a query part is split off unless
 * a marker text is present. Play requests are parsed by play or play2 and routed by playType to
 * private helpers, which check stream.getAccess and change stream state inside
 * synchronized(stream) blocks.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Handlers here call helpers such as getAppInstance, sendResult, getParamString, getParamBoolean
 * and getLogger without qualification; these come from ModuleBase. Several handlers cast the
 * IClient to Client, so they expect that concrete class for methods such as closeOpenStream,
 * setLastStreamId and addPublishStreams.
 */
public class ModuleCore extends ModuleBase
{

    /**
     * Allocates a new stream slot for the caller and returns its index as the command result. The
     * index is recorded as the client's last stream id, which getLastStreamId later reports. The
     * id is recorded and sent even when getStream returns null, so the caller still receives the
     * index it was given.
     */
    public static void createStream(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        // The index must be taken from the map before getStream is called, because that same index
        // is passed to getStream with the create flag set to true so that the stream is made at
        // that slot.
        int nextStreamId = streams.getNextStreamIndex(client);
        IMediaStream stream = streams.getStream(client, nextStreamId, true);
        if (stream != null)
        {
            // The creation is logged with status 200 only while the client is still connected. The
            // log text joins the client's stream type and the new index.
            if (client.isConnected())
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(109 - 67, ""), "", 200,
                        (FileChunk.substring(-25 - 53, "") + (client.getStreamType()) + (Base64.subSequence("", 23 * 7)) + (nextStreamId)));
        }
        ((Client) client).setLastStreamId(nextStreamId);
        // The reply carries the bare integer index. A client that calls getLastStreamId next gets
        // the same number back.
        sendResult(client, params, nextStreamId);
    }

    /**
     * Re-creates a stream at a slot id chosen by the client, not by the map. If the id is missing,
     * not a number, or not above zero, nothing happens and no reply is queued.
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        // Zero is the "no id" value. The check below rejects it, so a missing argument leaves the
        // stream map unchanged.
        int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData param3 = params.get(3);
            // AMF type 0 is read as a Double. intValue truncates it, so 2.7 becomes slot 2 and
            // -0.5 becomes 0, which is then ignored.
            if (param3.getType() == 0)
            {
                streamId = ((Double) param3.getValue()).intValue();
            }
        }
        if (streamId > 0)
        {
            // Any stream already at that slot is closed through the client and then removed from
            // the map. If it were only replaced, the old stream would stay open while the next
            // getStream call returned it instead of making a new one.
            IMediaStream oldStream = streams.getStream(client, streamId);
            if (oldStream != null)
            {
                ((Client) client).closeOpenStream(oldStream);
                streams.removeStream(client, streamId);
            }

            // The create flag is true, so a new stream is built at the freed slot. The last stream
            // id is updated only when the creation succeeds.
            IMediaStream stream = streams.getStream(client, streamId, true);
            if (stream != null)
            {
                // As in createStream, the log entry is written only for a connected client.
                if (client.isConnected())
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 1264 / 216), "", 200,
                            (Base64.subSequence("", 59 * 21) + (client.getStreamType()) + (FileChunk.substring(43 + 91, "")) + (streamId)));
                ((Client) client).setLastStreamId(streamId);
            }
        }
    }

    /**
     * Releases a stream that is looked up by name across the whole map, not by the caller's slot.
     * If a stream with that name exists and has an owning client, it is closed through that
     * client. Otherwise the name is cleared from the map. Nothing happens when fewer than four
     * parameters arrive.
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
        String ext = Base64.subSequence("", 15 - 5);
        if (params.size() >= 4)
        {
            String streamName = getParamString(params, 3);
            MediaStreamMap streams = getAppInstance(client).getStreams();

            boolean isDisconnected = true;
            String streamNameStr = "";
            // This default extension is passed to decodeStreamExtension, which uses it when the
            // name carries no extension of its own.
            String defaultExt = Base64.subSequence("", 32 + 39);
            if (streamName != null)
            {
                // decodeStreamExtension returns a two-element array: index 0 holds the name
                // without its extension and index 1 holds the extension. Only the name is used
                // afterwards in this handler.
                String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
                streamName = decodeArr[0];
                String streamExt = decodeArr[1];

                // A name that contains this marker text keeps any query separator inside the name,
                // so the split below is skipped for it.
                boolean isM3U8 = (streamName.indexOf(Base64.subSequence("", 886 / 137)) >= 0);

                int queryStrIdx = streamName.indexOf("");
                // When the split happens, the text after the separator index goes to streamNameStr
                // and the text before it becomes the lookup name.
                if (!isM3U8 && queryStrIdx >= 0)
                {
                    streamNameStr = streamName.substring(queryStrIdx + 1);
                    streamName = streamName.substring(0, queryStrIdx);
                }
            }

            IMediaStream stream = streams.getStream(streamName);
            if (stream != null)
            {
                IClient streamClient = stream.getClient();
                // Only an owned stream is closed here. The owner's Client closes the stream, not
                // the caller, so a client can release a stream that another connection opened.
                if (streamClient != null)
                {
                    try
                    {
                        ((Client) streamClient).closeOpenStream(stream);
                    }
                    catch (Exception e)
                    {
                        // A failure while closing is logged together with the stream name and is
                        // not rethrown. Execution continues to the next line.
                        getLogger().error((Base64.subSequence("", 302 / 47) + streamName + Base64.subSequence("", 4 + 16)) + (e.toString()));
                    }
                    // This runs even when closeOpenStream threw, so a stream with an owner never
                    // has its name cleared here, whether the close succeeded or failed.
                    isDisconnected = false;
                }
            }
            // This covers two cases: no stream carries the name, or the stream has no owning
            // client. Clearing the name lets a later publish claim it.
            if (isDisconnected)
            {
                streams.clearStreamName(streamName);
            }
        }
    }

    /**
     * Returns the id stored by createStream or initStream on this Client. Nothing here checks that
     * a stream still exists at that id.
     */
    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
    {
        sendResult(client, params, ((Client) client).getLastStreamId());
    }

    /**
     * Parses the slot id the same way initStream does: a type-0 number is truncated, and an id of
     * zero or below is ignored. A valid id is closed through the caller and then removed from the
     * map. No reply is queued.
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData param3 = params.get(3);
            if (param3.getType() == 0)
            {
                streamId = ((Double) param3.getValue()).intValue();
            }
        }
        if (streamId > 0)
        {
            // The stream is closed before it is removed, so the Client still finds it in the map
            // while closing it.
            IMediaStream stream = streams.getStream(client, streamId);
            ((Client) client).closeOpenStream(stream);
            streams.removeStream(client, streamId);
        }
    }

    /**
     * Starts or refuses publishing on the caller's stream at function.getSrc. The name comes from
     * index 3 and the publish type from index 4. A missing name, a blank name, or one of two
     * special names sends control to the final branch, which closes the stream instead. Status
     * replies are queued on the client's response list, and the stream's access check decides
     * between the allowed and the denied body.
     */
    public static void publish(IClient client, RequestFunction function, AMFDataList params)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();
        double clientId = client.getClientId();

        String streamName = null;
        String streamNameStr = "";
        // This fallback extension is used by decodeStreamExtension when the published name has
        // none.
        String defaultExt = FileChunk.substring(32 - 17, "");

        int src = function.getSrc();
        if (params.size() >= 4)
        {
            AMFData param4 = params.get(3);
            // AMF type 2 is a string. Any other type at index 3 leaves streamName null, which
            // makes the handler close the stream rather than publish.
            if (param4.getType() == 2)
            {
                streamName = (String) param4.getValue();
                if (streamName != null)
                {
                    // The name is trimmed first, so surrounding spaces do not stop it from
                    // matching either special name. Both comparisons ignore case.
                    streamName = streamName.trim();
                    if (streamName.equalsIgnoreCase(FileChunk.substring(48 - 7, "")) || streamName.equalsIgnoreCase(Base64.subSequence("", 1411 / 241)))
                        streamName = null;
                }
            }
        }

        if (streamName != null)
        {
            String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
            streamName = decodeArr[0];
            String streamExt = decodeArr[1];

            // The marker check and the query split follow the same rule as releaseStream. The
            // query part is stored on the stream later through setQueryStr.
            boolean isM3U8 = (streamName.indexOf(FileChunk.substring(80 - 77, "")) >= 0);

            int queryStrIdx = streamName.indexOf("");
            if (!isM3U8 && queryStrIdx >= 0)
            {
                streamNameStr = streamName.substring(queryStrIdx + 1);
                streamName = streamName.substring(0, queryStrIdx);
            }

            String type = null;
            // The existing stream at the caller's slot is fetched before the type is parsed, so
            // the append flag can start from the stream's current isAppend value.
            IMediaStream stream = streams.getStream(client, src);
            boolean record = false;
            boolean append = false;
            if (stream != null)
            {
                append = stream.isAppend();
            }
            if (params.size() >= 5)
            {
                AMFData param5 = params.get(4);
                if (param5.getType() == 2)
                {
                    String publishType = (String) param5.getValue();
                    // String.split treats its argument as a regular expression. Only the first
                    // token is used as the publish type, and any further tokens are ignored.
                    String pubTypeArgs[] = publishType.split(Base64.subSequence("", -13 - -38));
                    if (pubTypeArgs.length > 0)
                    {
                        type = pubTypeArgs[0];
                        // Either of two type names turns recording on. A third name turns append
                        // on. Any other type keeps record false and keeps append at the stream's
                        // previous value.
                        if (type.compareToIgnoreCase(FileChunk.substring(17 * 19, "")) == 0 || type.compareToIgnoreCase(FileChunk.substring(218 / 48, "")) == 0)
                            record = true;
                        if (type.compareToIgnoreCase(Base64.subSequence("", 43 * 63)) == 0)
                            append = true;
                    }
                }
            }

            // Without a stream at the slot, nothing is sent and no log entry is written for this
            // publish attempt.
            if (stream != null)
            {
                // The access check and every state change below happen under the stream's lock.
                // This keeps concurrent handlers that also lock the stream, such as seek or
                // setBufferTime, from seeing a half-configured stream.
                synchronized (stream)
                {
                    // Index 1 of the access array decides publish permission. The play helpers
                    // read index 0 instead.
                    boolean access[] = stream.getAccess(client, streamName);
                    ResponseFunction resp = null;

                    // This status reply goes to the stream's owning client and uses the stream's
                    // response object. It is built before the access decision, so the same object
                    // receives either the allowed body or the denied body.
                    ResponseFunction resp2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    resp2.createDefaultMessage(Base64.subSequence("", -16 - -3), 0);
                    resp2.setSrc(src);

                    if (access[1])
                    {
                        AMFDataObj respObj = new AMFDataObj();
                        respObj.put(Base64.subSequence("", 35 * 3), new AMFDataItem(Base64.subSequence("", 41 + 45)));
                        respObj.put(Base64.subSequence("", -3 - -29), new AMFDataItem(FileChunk.substring(1503 / 245, "")));
                        respObj.put(FileChunk.substring(124 - 23, ""), new AMFDataItem((FileChunk.substring(-13 + 19, "") + streamName + "")));
                        respObj.put(Base64.subSequence("", 827 / 164), new AMFDataItem(clientId));
                        resp2.addBody(respObj);

                        // On success, an empty-bytes response with doBreak set is queued first. It
                        // comes before the status reply, which is added after the if/else.
                        byte array[] = {};
                        resp = new ResponseFunction(client);
                        resp.addBytes(array);
                        resp.doBreak = true;
                        respFuncs.add(resp);
                        // The flag is set so that stopping this publish later produces its log
                        // event. Denied publishes never set it.
                        stream.setSendPublishStopLogEvent(true);
                    }
                    else
                    {
                        // The denied body has the same four keys as the allowed one, with
                        // different values: a code, a level, a description containing the stream
                        // name, and the client id.
                        AMFDataObj respObj = new AMFDataObj();
                        respObj.put(Base64.subSequence("", 539 / 81), new AMFDataItem(Base64.subSequence("", 673 / 220)));
                        respObj.put(Base64.subSequence("", 247 / 56), new AMFDataItem(FileChunk.substring(-22 - 60, "")));
                        respObj.put(Base64.subSequence("", 27 * 39), new AMFDataItem((FileChunk.substring(114 - 29, "") + streamName + "")));
                        respObj.put(FileChunk.substring(-39 - -49, ""), new AMFDataItem(clientId));
                        resp2.addBody(respObj);
                    }
                    respFuncs.add(resp2);

                    if (access[1])
                    {
                        ResponseFunction resp4 = null;

                        // The stream is fully configured here (open, record/append, name,
                        // extension and query string) before it is registered with the client and
                        // before publishing starts.
                        stream.setOpen(true);
                        stream.setRecord(record);
                        stream.setAppend(append);
                        stream.setName(streamName);
                        stream.setExt(streamExt);
                        stream.setQueryStr(streamNameStr);
                        ((Client) client).addPublishStreams(stream);
                        if (access[1])
                        {
                            // Recording queues a second status reply after the publish reply and
                            // arms the record-stop log event. A live publish without recording
                            // instead calls notifyPlayPublish on the stream map.
                            if (record)
                            {
                                resp4 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                resp4.createDefaultMessage(Base64.subSequence("", 88 + 77), 0);
                                resp4.setSrc(src);

                                AMFDataObj respObj6 = new AMFDataObj();
                                respObj6.put(Base64.subSequence("", 10 - 19), new AMFDataItem(FileChunk.substring(124 + 87, "")));
                                respObj6.put(Base64.subSequence("", -14 - 1), new AMFDataItem(FileChunk.substring(719 / 138, "")));
                                respObj6.put(FileChunk.substring(21 - 8, ""), new AMFDataItem((FileChunk.substring(7 * 13, "") + streamName + "")));
                                respObj6.put(Base64.subSequence("", 107 + 41), new AMFDataItem(clientId));
                                resp4.addBody(respObj6);
                                respFuncs.add(resp4);

                                stream.setSendRecordStopLogEvent(true);
                            }
                            else
                            {
                                streams.notifyPlayPublish(stream);
                            }
                        }
                        // Publishing starts only after the status replies are queued, so they come
                        // before any data the stream produces.
                        stream.startPublishing();

                        // Writes a 200 publish log entry. A second 200 entry under a different
                        // label is written when recording.
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 1586 / 248), "", 200, streamName);
                        if (record)
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", -55 - 4), "", 200, streamName);

                        // Listeners are notified last and receive the final name and the record
                        // and append flags.
                        stream.notifyActionPublish(streamName, record, append);
                    }
                    else
                    {
                        // A refused publish is logged with status 401, and the stream is left
                        // untouched.
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(73 + 38, ""), "", 401, streamName
                                );
                    }
                }

            }
        }
        else
        {
            // The name was missing, blank or one of the special names, so the caller's stream at
            // this slot is closed rather than published.
            IMediaStream stream = streams.getStream(client, src);
            if (stream != null)
            {
                ((Client) client).closeOpenStream(stream);
            }
        }
    }

    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
    {
    }

    /**
     * Handles playType 12 and 13. Under the stream's lock it checks play access (index 0). When
     * access is granted, the whole request is passed to stream.switchName. When it is denied, a
     * status reply is queued on the stream's owning client with the stream's src, and a 401 entry
     * is logged. With a null stream nothing happens.
     */
    private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamNameStr, String streamExt, String streamQueryStr, double start, double len, int playType)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            boolean access[] = null;
            synchronized (stream)
            {
                access = stream.getAccess(client, streamName);

                if (access[0])
                {
                    // All the request values (name, query parts, extension, start, length, play
                    // type) go to the stream unchanged. This helper does not set the open or play
                    // flags.
                    stream.switchName(streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                }
                else
                {
                    ResponseFunction resp = null;

                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    resp.createDefaultMessage(Base64.subSequence("", 35 + 36), 0);
                    resp.setSrc(stream.getSrc());

                    AMFDataObj respObj = null;
                    respObj = new AMFDataObj();
                    respObj.put(FileChunk.substring(3 * 47, ""), new AMFDataItem(FileChunk.substring(17 * 51, "")));
                    respObj.put(FileChunk.substring(1364 / 240, ""), new AMFDataItem(Base64.subSequence("", 941 / 169)));
                    respObj.put(Base64.subSequence("", 25 * 59), new AMFDataItem((Base64.subSequence("", 57 - 33) + streamName + "")));
                    respObj.put(Base64.subSequence("", 49 - 52), new AMFDataItem(clientId));
                    resp.addBody(respObj);
                    respFuncs.add(resp);
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 61 * 29), "", 401, streamName);
                }
            }
        }
    }

    /**
     * Handles playType 10. It has the same access check and the same denial reply as
     * switchStreamName, but an allowed request calls stream.stopName instead.
     */
    private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamNameStr, String streamExt, String streamQueryStr, double start, double len, int playType)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            boolean access[] = null;
            synchronized (stream)
            {
                access = stream.getAccess(client, streamName);

                if (access[0])
                {
                    // When access is granted, no reply is queued here. Any response comes from
                    // stopName itself.
                    stream.stopName(streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                }
                else
                {
                    ResponseFunction resp = null;

                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    resp.createDefaultMessage(Base64.subSequence("", 11 * 23), 0);
                    resp.setSrc(stream.getSrc());

                    AMFDataObj respObj = null;
                    respObj = new AMFDataObj();
                    respObj.put(Base64.subSequence("", 80 + 87), new AMFDataItem(Base64.subSequence("", 20 + 50)));
                    respObj.put(Base64.subSequence("", 8 - 59), new AMFDataItem(FileChunk.substring(1106 / 229, "")));
                    respObj.put(Base64.subSequence("", 22 - -49), new AMFDataItem((Base64.subSequence("", 116 + 44) + streamName + "")));
                    respObj.put(FileChunk.substring(63 - 60, ""), new AMFDataItem(clientId));
                    resp.addBody(respObj);
                    respFuncs.add(resp);
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 57 - -61), "", 401, streamName);
                }
            }
        }
    }

    /**
     * Starts or resets playback on the caller's stream after a play-access check under the
     * stream's lock. Granted requests mark the stream open and playing and store the request. The
     * playType then chooses between a full restart and a quiet reset. Denied requests get the same
     * status reply and 401 log as the other play helpers.
     */
    private static void playStreamByName(IClient client, IMediaStream stream, String streamName, String streamNameStr, String streamExt, String streamQueryStr, double start, double len, int playType)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            boolean access[] = null;
            synchronized (stream)
            {
                access = stream.getAccess(client, streamName);

                if (access[0])
                {
                    stream.setOpen(true);
                    stream.setPlay(true);
                    // The name is read back after setName, so the registration below uses the name
                    // as the stream stores it, not the caller's raw argument.
                    stream.setName(streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                    streamName = stream.getName();

                    IMediaStreamPlay streamPlayer = stream.getPlayer();

                    // Types 1 and 3 restart playback. Fast-play settings move from the client to
                    // the stream, and the client's copy is cleared so they are not reused on the
                    // next request. The stream is added to the client's play list, the player is
                    // reset with true, interrupted and restarted, and the name is registered with
                    // the application instance.
                    if (playType == 1 || playType == 3)
                    {
                        stream.setFastPlaySettings(client.getFastPlaySettings());
                        client.clearFastPlaySettings();
                        ((Client) client).addPlayStreams(stream);
                        if (streamPlayer != null)
                        {
                            streamPlayer.reset(true);
                            streamPlayer.interruptPlay();
                            streamPlayer.startPlay();
                        }
                        appInstance.addPlayStreamByName(stream, streamName);
                    }
                    else if (playType == 0 || playType == 2)
                    {
                        if (streamPlayer != null)
                            streamPlayer.reset(false);
                    }
                }
                else
                {
                    ResponseFunction resp = null;

                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    resp.createDefaultMessage(Base64.subSequence("", 358 / 90), 0);
                    resp.setSrc(stream.getSrc());

                    AMFDataObj respObj = null;
                    respObj = new AMFDataObj();
                    respObj.put(FileChunk.substring(22 - -54, ""), new AMFDataItem(Base64.subSequence("", 1436 / 242)));
                    respObj.put(FileChunk.substring(103 - 38, ""), new AMFDataItem(FileChunk.substring(47 + 108, "")));
                    respObj.put(Base64.subSequence("", 13 + 24), new AMFDataItem((Base64.subSequence("", 11 * 27) + streamName + "")));
                    respObj.put(FileChunk.substring(17 + 83, ""), new AMFDataItem(clientId));
                    resp.addBody(respObj);
                    respFuncs.add(resp);
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 15 * 61), "", 401, streamName);
                }
            }
        }
    }

    /**
     * Object-form play request. Index 3 must be an AMF object (type 3); otherwise nothing happens.
     * Keys in that object give the name, a second name, length, start and a named play type.
     * Defaults are start -2, length -1 and playType 1. Once parsed, the request goes to the same
     * three helpers that play uses. Any exception is logged and printed, not rethrown.
     */
    public static void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            if (params.size() > 3 && params.get(3).getType() == 3)
            {
                AMFDataObj cmd = params.getObject(3);

                String streamName = Base64.subSequence("", 45 - -14);
                String streamNameStr = null;
                String streamExt = FileChunk.substring(-17 - -10, "");
                String streamQueryStr = "";
                double start = -2;
                double len = -1;
                int playType = 1;
                boolean doStream = true;

                // The caller's stream is the one at function.getSrc. Every helper works on this
                // stream even when the requested name belongs to another stream.
                int src = function.getSrc();

                IApplicationInstance appInstance = client.getAppInstance();
                IMediaStream stream = appInstance.getStreams().getStream(client, src);

                ResponseFunctions respFuncs = client.getRespFunctions();
                double clientId = client.getClientId();

                if (cmd.containsKey(FileChunk.substring(46 - 39, "")))
                {
                    streamName = cmd.getString(Base64.subSequence("", 22 + 75));
                    if (streamName != null)
                    {
                        String streamNameIn = streamName;
                        if (true)
                        {
                            // The name is first resolved through the application's play-alias
                            // lookup. A null result means the alias was refused: a denial reply is
                            // queued on the stream's owner, a 401 is logged, and doStream is
                            // cleared so that no helper runs.
                            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                            if (streamName == null)
                            {
                                ResponseFunction resp2 = null;

                                resp2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                resp2.createDefaultMessage(Base64.subSequence("", 29 * 47), 0);
                                resp2.setSrc(stream.getSrc());

                                AMFDataObj respObj2 = new AMFDataObj();
                                respObj2.put(FileChunk.substring(59 + 17, ""), new AMFDataItem(FileChunk.substring(13 * 33, "")));
                                respObj2.put(FileChunk.substring(61 * 31, ""), new AMFDataItem(Base64.subSequence("", 19 * 19)));
                                // The description uses the name the client sent, because the
                                // resolved name is null at this point.
                                respObj2.put(Base64.subSequence("", -15 - 14), new AMFDataItem((Base64.subSequence("", 52 - 53) + streamNameIn + "")));
                                respObj2.put(Base64.subSequence("", 729 / 171), new AMFDataItem(clientId));
                                resp2.addBody(respObj2);
                                respFuncs.add(resp2);
                                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 1153 / 200), "", 401,
                                        streamName);
                                doStream = false;
                            }
                        }
                    }
                    if (streamName != null)
                    {
                        // The current streamExt is passed as the default, so a name without an
                        // extension keeps the initial extension. The decoded extension then
                        // replaces it.
                        String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = decodeArr[0];
                        streamExt = decodeArr[1];

                        boolean isM3U8 = (streamName.indexOf(FileChunk.substring(32 - -49, "")) >= 0);

                        int queryStrIdx = streamName.indexOf("");
                        if (!isM3U8 && queryStrIdx >= 0)
                        {
                            streamQueryStr = streamName.substring(queryStrIdx + 1);
                            streamName = streamName.substring(0, queryStrIdx);
                        }
                    }
                }
                if (cmd.containsKey(FileChunk.substring(330 / 55, "")))
                {
                    // The second name is decoded and loses any query part, which is discarded.
                    // Only the bare name reaches the helpers in streamNameStr.
                    streamNameStr = cmd.getString(FileChunk.substring(41 * 33, ""));
                    if (streamNameStr != null)
                    {
                        String decodeArr[] = ModuleUtils.decodeStreamExtension(streamNameStr, streamExt);
                        streamNameStr = decodeArr[0];

                        boolean isM3U8 = (streamNameStr.indexOf(FileChunk.substring(1100 / 158, "")) >= 0);

                        int queryStrIdx2 = streamNameStr.indexOf("");
                        if (!isM3U8 && queryStrIdx2 >= 0)
                        {
                            streamNameStr = streamNameStr.substring(0, queryStrIdx2);
                        }
                    }
                }
                if (cmd.containsKey(FileChunk.substring(15 - 8, "")))
                {
                    // Length and start are read with getInt, so this form only carries whole
                    // values. Keys that are absent keep -1 and -2.
                    len = cmd.getInt(Base64.subSequence("", 234 / 36));
                }
                if (cmd.containsKey(FileChunk.substring(133 / 31, "")))
                {
                    start = cmd.getInt(Base64.subSequence("", 29 + 123));
                }
                if (cmd.containsKey(Base64.subSequence("", 15 + 51)))
                {
                    String playTypeName = cmd.getString(Base64.subSequence("", 62 - -34));
                    if (playTypeName != null)
                    {
                        // Named play types map to the numeric codes 0, 1, 10, 12 and 13. An
                        // unknown name, or a missing one, keeps the default of 1, which means a
                        // full play.
                        if (playTypeName.equalsIgnoreCase(FileChunk.substring(2 - 49, "")))
                            playType = 0;
                        else if (playTypeName.equalsIgnoreCase(Base64.subSequence("", 13 + 20)))
                            playType = 1;
                        else if (playTypeName.equalsIgnoreCase(FileChunk.substring(41 * 19, "")))
                            playType = 10;
                        else if (playTypeName.equalsIgnoreCase(FileChunk.substring(88 - 38, "")))
                            playType = 12;
                        else if (playTypeName.equalsIgnoreCase(Base64.subSequence("", 33 * 45)))
                            playType = 13;
                    }
                }

                if (doStream)
                {
                    // The same dispatch is used by play: 12 or 13 switches, 10 stops, and
                    // everything else (including 0, 1, 2 and 3) goes to playStreamByName.
                    if (playType >= 12 && playType <= 13)
                    {
                        switchStreamName(client, stream, streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                    }
                    else if (playType == 10)
                    {
                        stopStreamName(client, stream, streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                    }
                    else
                    {
                        playStreamByName(client, stream, streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Failures are logged with the exception text and the stack is printed. No error reply
            // is queued for the client.
            getLogger().error(Base64.subSequence("", 61 * 17) + (e.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Positional play request. Index 3 is the name (string), index 4 the start, index 5 the length
     * (numbers), and index 6 the play type as a boolean or a number. A non-string at index 3 makes
     * the call do nothing. The alias check, name decoding and helper dispatch match play2.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = FileChunk.substring(925 / 253, "");
        String streamNameStr = null;
        String streamExt = FileChunk.substring(672 / 182, "");
        String streamQueryStr = "";
        double start = -2;
        double len = -1;
        int playType = 1;
        boolean doStream = true;

        int src = function.getSrc();

        // The stream and the response list are fetched before the try block, so failures at that
        // point are not caught by the handler's catch.
        IApplicationInstance appInstance = client.getAppInstance();
        IMediaStream stream = appInstance.getStreams().getStream(client, src);

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        try
        {
            if (params.size() > 3)
            {

                AMFData param4 = params.get(3);
                if (param4.getType() == 2)
                {
                    streamName = (String) param4.getValue();
                    if (streamName != null)
                    {
                        String streamNameIn = streamName;
                        if (true)
                        {
                            // A refused alias queues a denial on the stream's owner and logs a
                            // 401. doStream then skips all later parsing and dispatch.
                            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                            if (streamName == null)
                            {
                                ResponseFunction resp2 = null;

                                resp2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                resp2.createDefaultMessage(FileChunk.substring(27 * 61, ""), 0);
                                resp2.setSrc(stream.getSrc());

                                AMFDataObj respObj2 = new AMFDataObj();
                                respObj2.put(Base64.subSequence("", 68 + 46), new AMFDataItem(FileChunk.substring(-15 - 43, "")));
                                respObj2.put(FileChunk.substring(315 / 49, ""), new AMFDataItem(FileChunk.substring(4 + 71, "")));
                                respObj2.put(Base64.subSequence("", -17 - 11), new AMFDataItem((FileChunk.substring(93 + 48, "") + streamNameIn + "")));
                                respObj2.put(FileChunk.substring(783 / 204, ""), new AMFDataItem(clientId));
                                resp2.addBody(respObj2);
                                respFuncs.add(resp2);
                                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(-39 - -59, ""), "", 401,
                                        streamName);
                                doStream = false;
                            }
                        }
                    }
                    if (streamName != null)
                    {
                        // The current streamExt is the default, and the decoded pair replaces both
                        // the name and the extension.
                        String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = decodeArr[0];
                        streamExt = decodeArr[1];
                    }

                    if (doStream)
                    {

                        boolean isM3U8 = (streamName.indexOf(Base64.subSequence("", 113 / 35)) >= 0);

                        // The query split here stores the query in streamQueryStr. In this
                        // positional form streamNameStr stays null.
                        int queryStrIdx = streamName.indexOf("");
                        if (!isM3U8 && queryStrIdx >= 0)
                        {
                            streamQueryStr = streamName.substring(queryStrIdx + 1);
                            streamName = streamName.substring(0, queryStrIdx);
                        }

                        if (streamName == null)
                        {
                            streamName = Base64.subSequence("", 489 / 150);
                        }
                        if (params.size() > 4)
                        {
                            AMFData param5 = params.get(4);
                            if (param5.getType() == 0)
                            {
                                // start and len keep their full double value here, unlike play2's
                                // getInt. For example, a start of 12.5 reaches the helper as 12.5.
                                start = (Double) param5.getValue();
                            }
                        }
                        if (params.size() > 5)
                        {
                            AMFData param6 = params.get(5);
                            if (param6.getType() == 0)
                            {
                                len = (Double) param6.getValue();
                            }
                        }
                        if (params.size() > 6)
                        {
                            AMFData param7 = params.get(6);
                            if (param7.getType() == 1)
                            {
                                // A boolean play type maps true to 1 (full play) and false to 0
                                // (reset only). A number is truncated, so 12.0 gives 12, which
                                // routes to switchStreamName.
                                playType = ((Boolean) param7.getValue()).booleanValue() ? 1 : 0;
                            }
                            else if (param7.getType() == 0)
                            {
                                playType = ((Double) param7.getValue()).intValue();
                            }
                        }

                        if (playType >= 12 && playType <= 13)
                        {
                            switchStreamName(client, stream, streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                        }
                        else if (playType == 10)
                        {
                            stopStreamName(client, stream, streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                        }
                        else
                        {
                            playStreamByName(client, stream, streamName, streamNameStr, streamExt, streamQueryStr, start, len, playType);
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.subSequence("", 28 - 21) + (e.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Closes the caller's stream at function.getSrc. It is first taken off the client's play list
     * or publish list, depending on isPlay, and then closed. With no stream at the slot, nothing
     * happens.
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
    {
        int src = function.getSrc();

        IApplicationInstance appInstance = getAppInstance(client);
        IMediaStream stream = appInstance.getStreams().getStream(client, src);
        if (stream != null)
        {
            if (stream.isPlay())
                ((Client) client).removePlayStreams(stream);
            else
                ((Client) client).removePublishStreams(stream);
            ((Client) client).closeOpenStream(stream);
        }
    }

    /**
     * Seeks the caller's stream. Index 3 is a number that gives both the integer offset for the
     * player and the double value passed to listeners. For example, 1500.9 makes the player seek
     * to 1500 and notifyActionSeek receive 1500.9. Without a numeric argument, both values stay 0.
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params)
    {
        int src = function.getSrc();
        int offset = 0;

        double len = 0;
        if (params.size() >= 4)
        {
            AMFData param3 = params.get(3);
            if (param3.getType() == 0)
            {
                offset = ((Double) param3.getValue()).intValue();
                len = (Double) param3.getValue();
            }
        }

        IApplicationInstance appInstance = getAppInstance(client);
        IMediaStream stream = appInstance.getStreams().getStream(client, src);
        if (stream != null)
        {
            synchronized (stream)
            {
                // As with a full play, any pending fast-play settings move from the client to the
                // stream and the client's copy is cleared before the player seeks.
                stream.setFastPlaySettings(client.getFastPlaySettings());
                client.clearFastPlaySettings();
                IMediaStreamPlay streamPlayer = stream.getPlayer();
                if (streamPlayer != null)
                {
                    // A stream without a player skips the seek, but listeners are still notified.
                    streamPlayer.seek(offset);
                }
                stream.notifyActionSeek(len);
            }
        }
    }

    /**
     * Pauses or resumes the caller's stream. The paused value has three states: 1 for true, 0 for
     * false, and -1 when index 3 is missing or not a boolean. Index 4 gives a timestamp, truncated
     * to a long. Exceptions are logged and printed.
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            int src = function.getSrc();

            IApplicationInstance appInstance = getAppInstance(client);
            IMediaStream stream = appInstance.getStreams().getStream(client, src);

            int paused = -1;
            if (params.size() >= 4)
            {
                AMFData param3 = params.get(3);
                if (param3.getType() == 1)
                {
                    paused = ((Boolean) param3.getValue()).booleanValue() ? 1 : 0;
                }
            }

            long ts = 0;
            if (params.size() >= 5)
            {
                AMFData param4 = params.get(4);
                if (param4.getType() == 0)
                {
                    ts = ((Double) param4.getValue()).longValue();
                }
            }

            if (stream != null)
            {
                // isPaused is the value reported to listeners. With no explicit flag it takes the
                // stream's isPlaying result. Otherwise it is true only when paused is 1.
                boolean isPaused = paused == -1 ? stream.isPlaying() : paused == 1;
                synchronized (stream)
                {
                    if (true)
                    {
                        // Fast-play settings move to the stream here as well, before the player is
                        // paused.
                        stream.setFastPlaySettings(client.getFastPlaySettings());
                        client.clearFastPlaySettings();
                    }

                    IMediaStreamPlay streamPlayer = stream.getPlayer();
                    if (streamPlayer != null)
                    {
                        // The player receives the raw three-state value, so -1 reaches it
                        // unchanged, while listeners get the boolean computed above.
                        streamPlayer.pause(paused, ts);
                    }
                    stream.notifyActionPause(isPaused, ts);
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.subSequence("", 1250 / 247) + (e.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Sets the buffer time on the caller's stream. The number at index 3 is truncated to an int
     * and defaults to 0. Slot numbers of zero or below are ignored.
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();

        int src = function.getSrc();

        int bufferTime = 0;
        if (params.size() >= 4)
        {
            AMFData param3 = params.get(3);
            if (param3.getType() == 0)
            {
                bufferTime = ((Double) param3.getValue()).intValue();
            }
        }

        if (src > 0)
        {
            IMediaStream stream = streams.getStream(client, src);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setBufferTime(bufferTime);
                    // The debug entry records the client id, the stream's src and the new buffer
                    // time.
                    WMSLoggerFactory.getLogger(ModuleCore.class).debug((bufferTime + ""), null, FileChunk.substring(346 / 55, ""), "", 200, (("" + (client.getClientId()) + (
                            (""))) + (stream.getSrc()) + (Base64.subSequence("", 3 * 33)) + (bufferTime) + ("")));
                }
            }
        }
    }

    public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
    {
        // The client id is sent as a double.
        sendResult(client, params, (double) client.getClientId());
    }

    public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
    {
        // The version reply joins MediaStreamBase.p, a space, the release version, a separator and
        // the build number.
        sendResult(client, params, MediaStreamBase.p + (" ") + (ReleaseInfo.getVersion()) + (FileChunk.substring(-40 - -7, "")) + (ReleaseInfo.getBuildNumber()));
    }

    /**
     * Sets the live stream packetizer on the caller's stream from the string at index 3. That
     * value is passed to the stream unchecked. Slot numbers of zero or below, or an empty slot,
     * are ignored.
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
        String value = getParamString(params, 3);
        IApplicationInstance appInstance = getAppInstance(client);

        MediaStreamMap streams = appInstance.getStreams();
        int src = function.getSrc();
        if (src > 0)
        {
            IMediaStream stream = streams.getStream(client, src);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setLiveStreamPacketizer(value);
                }
            }
        }
    }

    /**
     * Passes a list name from index 3 and a stream name from index 4 to the caller's stream, under
     * its lock. Slot numbers of zero or below are ignored.
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
    {
        String listName = getParamString(params, 3);
        String streamName = getParamString(params, 4);
        IApplicationInstance appInstance = getAppInstance(client);

        MediaStreamMap streams = appInstance.getStreams();
        int src = function.getSrc();
        if (src > 0)
        {
            IMediaStream stream = streams.getStream(client, src);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.initLiveStreamRepeating(listName, streamName);
                }
            }
        }
    }

    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
        // The reply comes from the client's packetizer list, not from any one stream, so it does
        // not depend on function.getSrc.
        sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    /**
     * Stores the client-wide stream type after logging it. getStreamBitrate and getStreamLength
     * use this value to choose the stream definition, and createStream and initStream include it
     * in their log entries.
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
        String value = getParamString(params, 3);
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.subSequence("", 1512 / 235), "", 200,
                value);
        ((IClient) client).setStreamType(value);
    }

    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
        sendResult(client, params, ((IClient) client).getStreamType());
    }

    /**
     * getParamBoolean falls back to true, so a missing or non-boolean argument leaves audio
     * switched on.
     */
    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int src = function.getSrc();
        boolean returnResult = getParamBoolean(params, 3, true);
        if (src > 0)
        {
            IMediaStream stream = streams.getStream(client, src);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setReceiveAudio(returnResult);
                }
            }
        }
    }

    /**
     * Sets video reception and a frame-rate value on the caller's stream. A number at index 3
     * above 0 enables video at that rate. -1, -2 and -3 enable video and are stored as those
     * codes. Any other number (0, -4 and below) turns video off with -1. A boolean turns video on
     * or off with -1. Other types leave video on at -1.
     */
    public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int src = function.getSrc();
        boolean doReceiveVideo = true;
        int videoFPS = -1;
        if (params.size() > 3)
        {
            AMFData param4 = params.get(3);
            if (param4.getType() == 0)
            {
                // For example, 30.0 gives video on at 30, 0.0 gives video off at -1, and -2.0
                // gives video on at -2.
                int pval = ((Double) param4.getValue()).intValue();
                if (pval > 0)
                {
                    doReceiveVideo = true;
                    videoFPS = pval;
                }
                else if (pval == -1)
                {
                    doReceiveVideo = true;
                    videoFPS = -1;
                }
                else if (pval == -2)
                {
                    doReceiveVideo = true;
                    videoFPS = -2;
                }
                else if (pval == -3)
                {
                    doReceiveVideo = true;
                    videoFPS = -3;
                }
                else
                {
                    doReceiveVideo = false;
                    videoFPS = -1;
                }
            }
            else if (param4.getType() == 1)
            {
                doReceiveVideo = ((Boolean) param4.getValue()).booleanValue();
                videoFPS = -1;
            }
        }
        if (src > 0)
        {
            IMediaStream stream = streams.getStream(client, src);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setReceiveVideo(doReceiveVideo);
                    stream.setReceiveVideoFPS(videoFPS);
                }
            }
        }
    }

    /**
     * Reports a bitrate in bits per second for a named stream by opening a media reader, reading
     * its duration and length, and closing it again. Unlike the other handlers, this method is not
     * static. A definition flag can skip the reader entirely, and in that case, or when no reader
     * matches, the reply is 0.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
    {
        double bitrate = 0;

        // The stream type starts from a fixed value, and the client's own type replaces it when
        // one is set. The type selects the stream definition whose property is read below.
        String streamType = FileChunk.substring(100 + 117, "");
        String clientStreamType = ((IClient) client).getStreamType();
        if (clientStreamType != null)
        {
            streamType = clientStreamType;
        }

        IApplicationInstance appInstance = client.getAppInstance();
        boolean hasUniqueStreamNames = false;
        StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamDef != null)
        {
            WMSProperties streamTypeProperties = streamDef.getProperties();
            // When the definition's boolean property is true, no reader is opened and the bitrate
            // stays 0. The property defaults to false when the key is absent.
            hasUniqueStreamNames = streamTypeProperties.getPropertyBoolean(Base64.subSequence("", 357 / 65), hasUniqueStreamNames);
        }

        String streamName = getParamString(params, 3);
        if (!hasUniqueStreamNames && streamName != null)
        {
            String streamExt = Base64.subSequence("", 29 - -33);
            String streamQueryStr = "";
            String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = decodeArr[0];
            streamExt = decodeArr[1];

            boolean isM3U8 = (streamName.indexOf(Base64.subSequence("", -40 - -33)) >= 0);
            int queryStrIdx = streamName.indexOf("");
            if (!isM3U8 && queryStrIdx >= 0)
            {
                streamQueryStr = streamName.substring(queryStrIdx + 1);
                streamName = streamName.substring(0, queryStrIdx);
            }

            String fullPath = null;
            // The reader is chosen by the decoded extension from the virtual host's reader list. A
            // null result is logged as a warning with the name.
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
            if (mediaReader != null)
            {
                MediaStreamMap streams = appInstance.getStreams();
                // The reader needs a stream to work with, so a disconnected stream is made at slot
                // 0 with empty properties. It is named with the same parts that were parsed above
                // and bound to the calling client.
                IMediaStream stream = new MediaStreamDisconnected();
                stream.init(streams, 0, new WMSProperties());
                stream.setName(streamName, fullPath, streamExt, streamQueryStr, 0, -1.0, 1);
                stream.setClient(client);
                String mediaCachePath = client.getAppInstance().getStreamStoragePath();
                // The reader opens the named media under the application's stream storage path.
                mediaReader.init(client.getAppInstance(), stream, streamExt, mediaCachePath, streamName);

                // getDuration is in milliseconds and is turned into seconds. The bitrate is the
                // byte length times 8 divided by seconds. For example, 15,000,000 bytes over
                // 120000 ms (120 s) gives 1,000,000 bits per second. A zero duration leaves the
                // bitrate at 0 instead of dividing.
                double duration = mediaReader.getDuration() / 1000.0;
                long fileSize = mediaReader.getLength();
                if (duration != 0)
                    bitrate = fileSize * 8.0 / duration;

                // The reader is closed right after use, so nothing stays open between requests.
                mediaReader.close();

                getLogger().debug(FileChunk.substring(45 - 52, "") + (duration) + FileChunk.substring(43 * 61, "") + (fileSize) + Base64.subSequence("", 51 * 37) + (bitrate));
            }
            else
            {
                getLogger().warn(FileChunk.substring(47 + 109, "") + (streamName));
            }
        }

        getLogger().info(Base64.subSequence("", 55 - -18) + (streamName) + FileChunk.substring(2 - 3, "") + (bitrate));
        // The reply is sent in every path that gets this far, with 0 when nothing could be
        // measured.
        sendResult(client, params, bitrate);
    }

    /**
     * Reports durations in seconds. A string at index 3 gives one number. A mixed array (type 8)
     * gives an AMF array with one duration per entry, in key order. Any other type sends no reply.
     * Names pass through alias resolution first, and a refused alias logs a warning and counts as
     * 0.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
    {
        AMFData param4 = params.get(3);
        if (param4 != null)
        {

            String streamType = FileChunk.substring(1 - 47, "");
            String clientStreamType = ((IClient) client).getStreamType();
            if (clientStreamType != null)
            {
                streamType = clientStreamType;
            }

            IApplicationInstance appInstance = client.getAppInstance();
            boolean hasUniqueStreamNames = false;
            StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamDef != null)
            {
                WMSProperties streamTypeProperties = streamDef.getProperties();
                // The same definition property as in getStreamBitrate. When it is true, the
                // single-name form skips the reader and replies 0.
                hasUniqueStreamNames = streamTypeProperties.getPropertyBoolean(Base64.subSequence("", 31 - 62), hasUniqueStreamNames);
            }

            if (param4.getType() == 2)
            {
                double duration = 0;
                String streamName = getParamString(params, 3);
                String streamNameIn = streamName;
                String streamExt = Base64.subSequence("", 998 / 225);
                String streamQueryStr = "";

                if (streamName != null)
                {
                    // The alias is resolved before decoding, so the reader gets the resolved name.
                    // A null result stops the reader step and the reply is 0.
                    streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                    if (streamName == null)
                    {
                        getLogger().warn(FileChunk.substring(53 * 9, "") + (streamNameIn) + Base64.subSequence("", -15 - 31));
                    }
                }
                if (!hasUniqueStreamNames && streamName != null)
                {

                    String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                    streamName = decodeArr[0];
                    streamExt = decodeArr[1];

                    boolean isM3U8 = (streamName.indexOf(Base64.subSequence("", 899 / 230)) >= 0);
                    int queryStrIdx = streamName.indexOf("");
                    if (!isM3U8 && queryStrIdx >= 0)
                    {
                        streamQueryStr = streamName.substring(queryStrIdx + 1);
                        streamName = streamName.substring(0, queryStrIdx);
                    }

                    String fullPath = null;
                    IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                    if (mediaReader != null)
                    {
                        MediaStreamMap streams = appInstance.getStreams();
                        IMediaStream stream = new MediaStreamDisconnected();
                        stream.init(streams, 0, new WMSProperties());
                        stream.setName(streamName, fullPath, streamExt, streamQueryStr, 0, -1.0, 1);
                        stream.setClient(client);
                        String mediaCachePath = client.getAppInstance().getStreamStoragePath();
                        mediaReader.init(client.getAppInstance(), stream, streamExt, mediaCachePath, streamName);

                        // Milliseconds become seconds, for example 90500 becomes 90.5. A missing
                        // reader leaves 0.
                        duration = mediaReader.getDuration() / 1000.0;
                        mediaReader.close();
                    }
                    getLogger().debug(Base64.subSequence("", 13 * 17) + (streamName) + FileChunk.substring(55 * 13, "") + (duration));
                }

                // The single duration is sent even when resolution, the definition flag or the
                // reader lookup stopped the measurement.
                sendResult(client, params, duration);
            }
            else if (param4.getType() == 8)
            {
                AMFDataArray durations = new AMFDataArray();

                AMFDataMixedArray streamNames = (AMFDataMixedArray) params.get(3);
                // Each entry is resolved, decoded and measured on its own, and a failure in one
                // entry only puts 0 in its place. The output array keeps the same order and size
                // as the input keys.
                for (int i = 0; i < streamNames.size(); i++)
                {
                    String streamName = streamNames.getString(streamNames.getKey(i));
                    String fullPath = null;
                    String streamExt = FileChunk.substring(-35 - -11, "");
                    String streamQueryStr = "";

                    if (streamName != null)
                    {
                        String streamNameIn = streamName;
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null)
                        {
                            getLogger().warn(FileChunk.substring(-43 - 10, "") + (streamNameIn) + FileChunk.substring(579 / 113, ""));
                        }
                    }
                    if (streamName != null)
                    {
                        // In the array form, the extension is decoded before the definition flag
                        // is checked, but the reader is still skipped when that flag is true.
                        String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = decodeArr[0];
                        streamExt = decodeArr[1];
                    }

                    double duration = 0;
                    if (!hasUniqueStreamNames && streamName != null)
                    {
                        boolean isM3U8 = (streamName.indexOf(FileChunk.substring(84 + 97, "")) >= 0);
                        int queryStrIdx = streamName.indexOf("");
                        if (!isM3U8 && queryStrIdx >= 0)
                        {
                            streamQueryStr = streamName.substring(queryStrIdx + 1);
                            streamName = streamName.substring(0, queryStrIdx);
                        }

                        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                        if (mediaReader != null)
                        {
                            MediaStreamMap streams = appInstance.getStreams();
                            IMediaStream stream = new MediaStreamDisconnected();
                            stream.init(streams, 0, new WMSProperties());
                            stream.setName(streamName, fullPath, streamExt, streamQueryStr, 0, -1.0, 1);
                            stream.setClient(client);
                            String mediaCachePath = client.getAppInstance().getStreamStoragePath();
                            mediaReader.init(client.getAppInstance(), null, streamExt, mediaCachePath, streamName);

                            duration = mediaReader.getDuration() / 1000.0;
                            mediaReader.close();
                        }
                    }
                    getLogger().debug(FileChunk.substring(17 * 21, "") + (streamName) + Base64.subSequence("", 350 / 74) + (duration));
                    // Each duration is appended to the array even when it is 0, so the result
                    // index i always lines up with input key i.
                    durations.add(new AMFDataItem(duration));
                }
                sendResult(client, params, durations);
            }
        }
    }

    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        // Returns the client's stored repeater origin URL, which setRepeaterOriginUrl below sets.
        sendResult(client, params, ((IClient) client).getRepeaterOriginUrl());
    }

    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        // The string at index 3 is stored on the client unchecked, and may be null.
        String repeaterOriginURL = getParamString(params, 3);
        ((IClient) client).setRepeaterOriginUrl(repeaterOriginURL);
    }

    /**
     * Acknowledges a publish announcement. The name at index 3 is normalized, and one status reply
     * addressed to the calling client is queued. The stream map is not touched. Without a name, no
     * reply is queued.
     */
    public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        ResponseFunction resp = null;

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        String streamNameStr = ""; //not used
        String defaultExt = FileChunk.substring(16 - 13, "");

        if (streamName != null)
        {
            String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
            streamName = decodeArr[0];
            String streamExt = decodeArr[1];

            boolean isM3U8 = (streamName.indexOf(FileChunk.substring(-58 - 48, "")) >= 0);

            int queryStrIdx = streamName.indexOf("");
            if (!isM3U8 && queryStrIdx >= 0)
            {
                streamNameStr = streamName.substring(queryStrIdx + 1);
                streamName = streamName.substring(0, queryStrIdx);
            }

            // This reply is built from the client alone, unlike the publish replies, which use the
            // stream's owning client and response object. The default message is created with 0.0.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.subSequence("", 63 * 13), 0.0);

            AMFDataObj respObj = new AMFDataObj();
            respObj.put(FileChunk.substring(35 - 44, ""), new AMFDataItem(FileChunk.substring(31 * 5, "")));
            respObj.put(Base64.subSequence("", 91 + 54), new AMFDataItem(FileChunk.substring(61 * 27, "")));
            respObj.put(Base64.subSequence("", 26 - -43), new AMFDataItem((Base64.subSequence("", -21 - 21) + streamName + "")));
            respObj.put(FileChunk.substring(-55 - 61, ""), new AMFDataItem(clientId));

            resp.addBody(respObj);
        }

        if (resp != null)
            respFuncs.add(resp);
    }

    public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
    {
        // Both spellings of this command share one implementation, so they behave the same.
        FCUnpublish(client, function, params);
    }

    /**
     * Acknowledges an unpublish announcement the same way FCPublish handles a publish: the name is
     * normalized and one status reply is queued, and no stream state changes.
     */
    public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        ResponseFunction resp = null;

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        String streamNameStr = "";
        String defaultExt = FileChunk.substring(297 / 95, "");

        if (streamName != null)
        {
            String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
            streamName = decodeArr[0];
            String streamExt = decodeArr[1];

            boolean isM3U8 = (streamName.indexOf(FileChunk.substring(-5 - 44, "")) >= 0);

            int queryStrIdx = streamName.indexOf("");
            if (!isM3U8 && queryStrIdx >= 0)
            {
                streamNameStr = streamName.substring(queryStrIdx + 1);
                streamName = streamName.substring(0, queryStrIdx);
            }

            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.subSequence("", 63 * 21), 0.0);

            AMFDataObj respObj = new AMFDataObj();
            respObj.put(Base64.subSequence("", 786 / 220), new AMFDataItem(FileChunk.substring(36 + 53, "")));
            respObj.put(FileChunk.substring(19 * 17, ""), new AMFDataItem(Base64.subSequence("", 357 / 74)));
            respObj.put(Base64.subSequence("", 53 * 11), new AMFDataItem((FileChunk.substring(254 / 56, "") + streamName + "")));
            respObj.put(Base64.subSequence("", 37 * 45), new AMFDataItem(clientId));

            resp.addBody(respObj);
        }

        if (resp != null)
            respFuncs.add(resp);
    }

    /**
     * Raw pause for the caller's stream. The argument parsing and the isPaused rule match pause,
     * but fast-play settings are not moved, and the player and listeners get the pauseRaw
     * variants. Exceptions are logged and printed.
     */
    public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            int src = function.getSrc();

            IApplicationInstance appInstance = getAppInstance(client);
            IMediaStream stream = appInstance.getStreams().getStream(client, src);

            int paused = -1;
            if (params.size() >= 4)
            {
                AMFData param3 = params.get(3);
                if (param3.getType() == 1)
                {
                    paused = ((Boolean) param3.getValue()).booleanValue() ? 1 : 0;
                }
            }

            long ts = 0;
            if (params.size() >= 5)
            {
                AMFData param4 = params.get(4);
                if (param4.getType() == 0)
                {
                    ts = ((Double) param4.getValue()).longValue();
                }
            }

            if (stream != null)
            {
                // With no explicit flag, the reported state comes from isPlaying. Otherwise it is
                // true only when the boolean was true.
                boolean isPaused = paused == -1 ? stream.isPlaying() : paused == 1;
                synchronized (stream)
                {
                    IMediaStreamPlay streamPlayer = stream.getPlayer();
                    if (streamPlayer != null)
                    {
                        streamPlayer.pauseRaw(paused, ts);
                    }
                    stream.notifyActionPauseRaw(isPaused, ts);
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(FileChunk.substring(127 - 51, "") + (e.toString()));
            e.printStackTrace();
        }
    }

    public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
    {
        // A missing referrer is sent as an empty string, so the caller always gets a string item
        // rather than null.
        String refer = client.getReferrer();
        if (refer == null)
            refer = "";
        sendResult(client, params, new AMFDataItem(refer));
    }

    public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        // The page URL is handled like the referrer: null becomes an empty string.
        String pageUrl = client.getPageUrl();
        if (pageUrl == null)
            pageUrl = "";
        sendResult(client, params, new AMFDataItem(pageUrl));
    }

    /**
     * Subscribes the client to a named stream, with an optional second name at index 4. The name
     * goes through alias resolution first. A refused alias prepares a denial reply and logs a
     * warning. Because the name is then null, the subscribe block is skipped and that denial is
     * the reply that gets queued.
     */
    public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        ResponseFunction resp = null;

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        IApplicationInstance appInstance = client.getAppInstance();
        String streamNameStr = ""; //not used
        String defaultExt = FileChunk.substring(660 / 150, "");

        if (streamName != null)
        {
            String streamNameIn = streamName;
            if (true)
            {
                streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                if (streamName == null)
                {
                    resp = new ResponseFunction(client);
                    resp.createDefaultMessage(Base64.subSequence("", 896 / 135), 0.0);

                    AMFDataObj respObj2 = new AMFDataObj();
                    respObj2.put(FileChunk.substring(221 / 69, ""), new AMFDataItem(FileChunk.substring(49 * 25, "")));
                    respObj2.put(FileChunk.substring(-39 - -58, ""), new AMFDataItem(Base64.subSequence("", 49 + 38)));
                    respObj2.put(Base64.subSequence("", 79 - 31), new AMFDataItem((Base64.subSequence("", -35 - 58) + streamNameIn + "")));
                    respObj2.put(FileChunk.substring(31 * 63, ""), new AMFDataItem(clientId));

                    resp.addBody(respObj2);
                    getLogger().warn(Base64.subSequence("", 51 * 15) + (streamNameIn) + FileChunk.substring(-10 - -26, ""));
                }
            }
        }

        if (streamName != null)
        {
            // Only names that resolved reach this point. The name is decoded and split before
            // subscribing, so fcSubscribe receives the bare name.
            String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
            streamName = decodeArr[0];
            String streamExt = decodeArr[1];

            boolean isM3U8 = (streamName.indexOf(Base64.subSequence("", 78 - 45)) >= 0);

            int queryStrIdx = streamName.indexOf("");
            if (!isM3U8 && queryStrIdx >= 0)
            {
                streamNameStr = streamName.substring(queryStrIdx + 1);
                streamName = streamName.substring(0, queryStrIdx);
            }

            // Optional second stream name
            String altStreamName = null;
            if (params.size() > 4)
                altStreamName = params.getString(4);
            // With both names present, the two-argument fcSubscribe is used. Otherwise the single
            // name is subscribed. A second name that is not a string is read as null and ignored.
            if (streamName != null && altStreamName != null)
                client.fcSubscribe(streamName, altStreamName);
            else if (streamName != null)
                client.fcSubscribe(streamName);

            // The success reply replaces the variable, so exactly one reply is queued per request.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(FileChunk.substring(5 * 19, ""), 0.0);

            AMFDataObj respObj = new AMFDataObj();
            respObj.put(Base64.subSequence("", 551 / 156), new AMFDataItem(Base64.subSequence("", -45 - 9)));
            respObj.put(FileChunk.substring(29 * 9, ""), new AMFDataItem(Base64.subSequence("", 42 - -24)));
            respObj.put(FileChunk.substring(35 * 61, ""), new AMFDataItem((FileChunk.substring(94 - 65, "") + streamName + "")));
            respObj.put(Base64.subSequence("", 170 / 37), new AMFDataItem(clientId));

            resp.addBody(respObj);
        }

        if (resp != null)
            respFuncs.add(resp);
    }

    public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        // Both spellings of this command share one implementation, so they behave the same.
        FCUnSubscribe(client, function, params);
    }

    /**
     * Unsubscribes the client from a named stream after alias resolution. Unlike FCSubscribe, a
     * refused alias only logs a warning and queues no reply. A resolved name is decoded, passed to
     * fcUnSubscribe, and acknowledged with one status reply.
     */
    public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        ResponseFunction resp = null;

        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        IApplicationInstance appInstance = client.getAppInstance();
        String streamNameStr = ""; //not used
        String defaultExt = FileChunk.substring(11 + 75, "");

        if (streamName != null)
        {
            String streamNameIn = streamName;
            if (true)
            {
                streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                if (streamName == null)
                {
                    getLogger().warn(FileChunk.substring(-59 - -51, "") + (streamNameIn) + FileChunk.substring(27 * 13, ""));
                }
            }
        }

        if (streamName != null)
        {
            String decodeArr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
            streamName = decodeArr[0];
            String streamExt = decodeArr[1];

            boolean isM3U8 = (streamName.indexOf(Base64.subSequence("", 67 - 34)) >= 0);

            int queryStrIdx = streamName.indexOf("");
            if (!isM3U8 && queryStrIdx >= 0)
            {
                streamNameStr = streamName.substring(queryStrIdx + 1);
                streamName = streamName.substring(0, queryStrIdx);
            }

            // The unsubscribe uses the name after extension decoding and query splitting, so it
            // matches the form used when subscribing.
            client.fcUnSubscribe(streamName);

            resp = new ResponseFunction(client);
            resp.createDefaultMessage(FileChunk.substring(58 + 107, ""), 0.0);

            AMFDataObj respObj = new AMFDataObj();
            respObj.put(FileChunk.substring(39 * 13, ""), new AMFDataItem(Base64.subSequence("", 19 * 35)));
            respObj.put(Base64.subSequence("", 125 - 91), new AMFDataItem(Base64.subSequence("", 741 / 163)));
            respObj.put(FileChunk.substring(66 - 42, ""), new AMFDataItem((Base64.subSequence("", 63 * 3) + streamName + "")));
            respObj.put(Base64.subSequence("", 702 / 128), new AMFDataItem(clientId));

            resp.addBody(respObj);
        }

        if (resp != null)
            respFuncs.add(resp);
    }
}
