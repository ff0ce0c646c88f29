/*
 * Keeps the callable handlers of a module and dispatches to them in three ways. Ordinary handlers
 * are grouped by name in lists. invoke calls the most recently added entry, and invokePrevious
 * reaches back to the entry before a given target. Event handlers live in a second map whose keys
 * are fixed by SPECIALFUNCTIONS at construction; each on* method passes its arguments to every
 * handler under one such key through a private helper that skips null entries. Component handlers
 * are invoked by a three-part name and run against an object that is created from a registered
 * class on first use and cached per instance name.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {

	/**
	 * Maps a function name to every handler added under it, in insertion order; the last entry is
	 * the active one for get and invoke.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys come only from SPECIALFUNCTIONS, each seeded with an empty list by the constructor, so
	 * addSpecial can never create a new key.
	 */
	private Map<String, List<ModuleFunction>> specialHandlers = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map components = new HashMap();
	
	/**
	 * Holds one component's class name, its handlers keyed by function name, and the objects
	 * created from that class keyed by instance name.
	 */
	class ComponentItem {
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr) {
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object created for it.
	 */
	class ComponentInstance {
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance) {
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Fixed event keys; the constructor turns each into an empty handler list, and the on* methods
	 * look handlers up by these keys.
	 */
	public static final String[] SPECIALFUNCTIONS = { com.lanteza.io.FileChunk.substring(151, ""), com.lanteza.io.FileChunk.substring(-93, ""), com.lanteza.util.Base64.subSequence("", 117), com.lanteza.util.Base64.subSequence("", 133), com.lanteza.io.FileChunk.substring(3, ""), com.lanteza.util.Base64.subSequence("", 1591), com.lanteza.util.Base64.subSequence("", 139), com.lanteza.util.Base64.subSequence("", 6), com.lanteza.util.Base64.subSequence("", 265), com.lanteza.io.FileChunk.substring(111, ""), com.lanteza.util.Base64.subSequence("", 78), com.lanteza.io.FileChunk.substring(5, ""), com.lanteza.io.FileChunk.substring(136, ""), com.lanteza.io.FileChunk.substring(6, ""), com.lanteza.util.Base64.subSequence("", 287), com.lanteza.io.FileChunk.substring(3, ""), com.lanteza.util.Base64.subSequence("", 3), com.lanteza.io.FileChunk.substring(6, ""), com.lanteza.io.FileChunk.substring(179, ""), com.lanteza.util.Base64.subSequence("", 209), com.lanteza.util.Base64.subSequence("", 64), com.lanteza.io.FileChunk.substring(133, ""), com.lanteza.io.FileChunk.substring(897, ""), com.lanteza.io.FileChunk.substring(-8, ""), com.lanteza.io.FileChunk.substring(253, ""), com.lanteza.util.Base64.subSequence("", 4), com.lanteza.util.Base64.subSequence("", 63), com.lanteza.io.FileChunk.substring(89, ""), com.lanteza.io.FileChunk.substring(5, ""), com.lanteza.util.Base64.subSequence("", 112) };

	@SuppressWarnings("unchecked")
	public ModuleFunctions() {
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++) {
			specialHandlers.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}

	/**
	 * Appends rather than replaces, so a second handler under a name becomes the active one while
	 * the earlier one stays reachable through invokePrevious.
	 */
	public void add(String name, ModuleFunction f) {
		List<ModuleFunction> l = functions.get(name);
		if (l == null) {
			l = new ArrayList<ModuleFunction>();
			functions.put(name, l);
		}
		l.add(f);
	}

	/**
	 * A name not seeded from SPECIALFUNCTIONS is dropped without error, since only existing lists
	 * are extended.
	 */
	public void addSpecial(String name, ModuleFunction f) {
		List<ModuleFunction> l = specialHandlers.get(name);
		if (l != null)
			l.add(f);
	}

	/**
	 * Counts distinct names, not handlers: two handlers added under one name give 1.
	 */
	public int size() {
		return functions.size();
	}

	/**
	 * Returns the most recently added handler for the name, or null if none was ever added; a
	 * stored list is never empty, because add creates it together with its first element.
	 */
	public ModuleFunction get(String name) {
		List<ModuleFunction> l = functions.get(name);
		if (l != null) {
			return l.get(l.size() - 1);
		} else
			return null;
	}

	/**
	 * pos counts from the oldest handler; a pos outside the list throws IndexOutOfBoundsException
	 * from the list.
	 */
	public ModuleFunction get(String name, int pos) {
		List<ModuleFunction> l = functions.get(name);
		if (l != null) {
			return l.get(pos);
		} else
			return null;
	}

	/**
	 * Compares targets by identity, not equals, and returns the first matching position, or -1
	 * when the name or the target is unknown.
	 */
	public int getIndex(String name, Object target) {
		List<ModuleFunction> l = functions.get(name);
		if (l != null) {
			int i = 0;
			for (ModuleFunction f : l) {
				if (f.target == target)
					return i;
				i++;
			}
		}
		return -1;
	}

	public boolean exists(String name) {
		return functions.containsKey(name);
	}

	/**
	 * Lets a handler call the one added before it under the same name. Example: with handlers A,
	 * B, C and C's target, getIndex gives 2, so B runs; a target at position 0 or not found gives
	 * false and nothing runs.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params) {
		boolean result = false;
		int index = getIndex(name, target);
		if (index > 0) {
			index--;
			ModuleFunction f = get(name, index);
			if (f != null) {
				f.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Runs only the latest handler for the name, returning false when no handler exists.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params) {
		ModuleFunction f = get(name);
		if (f != null) {
			f.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * The full name must split into exactly three parts, component, instance and function; any
	 * other count, an unknown component or an unknown function returns false.
	 */
	public boolean invokeComponent(String fullname, IClient client, RequestFunction function, AMFDataList params) {
		// The separator is given to String.split, so it is read as a regular expression.
		String[] nameparts = fullname.split(com.lanteza.util.Base64.subSequence("", 172));
		if (nameparts.length == 3) {
			String compName = nameparts[0];
			String instanceName = nameparts[1];
			String functionName = nameparts[2];

			ComponentItem componentItem = (ComponentItem) components.get(compName);
			if (componentItem != null) {
				ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(instanceName);

				// Objects are created lazily, one per instance name, and reused by later calls
				// with the same instance name.
				if (componentInstance == null) {
					try {
						// Class.forName resolves the registered class name, and newInstance needs
						// an accessible no-argument constructor; any failure is logged with the
						// class name and the exception text.
						Class<?> c = Class.forName(componentItem.classStr);
						if (c != null) {
							Object co = c.newInstance();

							componentInstance = new ComponentInstance(instanceName, co);
							componentItem.instances.put(instanceName, componentInstance);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(com.lanteza.util.Base64.subSequence("", -18) + componentItem.classStr + com.lanteza.io.FileChunk.substring(1425, "") + e.toString());
					}
				}

				// Function lookup is per component, not per instance, so every instance of a
				// component shares the same handlers.
				ModuleFunction f = (ModuleFunction) componentItem.functions.get(functionName);
				if (f != null) {
					f.invoke(client, function, params, componentInstance.instance);
					// Calling the function with this one fixed name ends the instance: it is
					// dropped from the cache, so the next call with the same instance name builds
					// a new object.
					if (functionName.equals(com.lanteza.util.Base64.subSequence("", 513)))
						componentItem.instances.remove(instanceName);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The helpers below share one pattern: fetch the list seeded for the key, pass the arguments
	 * to each non-null handler in the order added, and return true if at least one ran. The key
	 * must be one the constructor seeded, because an absent key gives a null list to the loop.
	 */
	private final boolean invokeWithArgument(String fullname, String arg1, IClient client, RequestFunction function, AMFDataList params) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			// The extra string is passed ahead of the usual client, function and params.
			f.invoke(arg1, client, function, params);
			result = true;
		}
		return result;
	}

	/**
	 * Used for events that carry a client request, passing client, function and params unchanged
	 * to each handler.
	 */
	private final boolean invokeSpecial(String fullname, IClient client, RequestFunction function, AMFDataList params) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(client, function, params);
			result = true;
		}
		return result;
	}

	/**
	 * Hands each handler the Cupertino session together with the HTTP request and response
	 * objects.
	 */
	private final boolean invokeCupertinoSession(String fullname, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(httpSession, req, resp);
			result = true;
		}
		return result;
	}

	/**
	 * Same as invokeCupertinoSession, with a byte array added as the last argument.
	 */
	private final boolean invokeCupertinoSessionData(String fullname, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(httpSession, req, resp, data);
			result = true;
		}
		return result;
	}

	/**
	 * San Jose counterpart of invokeCupertinoSession, with the same argument shape.
	 */
	private final boolean invokeSanJoseSession(String fullname, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(httpSession, req, resp);
			result = true;
		}
		return result;
	}

	/**
	 * Session and byte data only, with no request or response.
	 */
	private final boolean invokeCupertinoData(String fullname, HTTPStreamerSessionCupertino httpSession, byte[] data) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(httpSession, data);
			result = true;
		}
		return result;
	}

	/**
	 * Forwards the chunk list, encryption info, chunk timecode and chunk index unchanged for one
	 * chunk.
	 */
	private final boolean invokeCupertinoChunk(String fullname, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkList, CupertinoEncInfo encInfo, long chunkTimecode, int chunkIndex) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(httpSession, chunkList, encInfo, chunkTimecode, chunkIndex);
			result = true;
		}
		return result;
	}

	private final boolean invokeSanJoseData(String fullname, HTTPStreamerSessionSanJose httpSession, byte[] data) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(httpSession, data);
			result = true;
		}
		return result;
	}

	/**
	 * Shared by the Cupertino and San Jose live key events, which differ only in the key they
	 * pass.
	 */
	private final boolean invokeInstanceData(String fullname, IApplicationInstance appInstance, String keyName, byte[] data) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(appInstance, keyName, data);
			result = true;
		}
		return result;
	}

	/**
	 * Live counterpart of invokeCupertinoChunk: content is identified by packetizer and content id
	 * instead of a session and chunk list.
	 */
	private final boolean invokePacketizerChunk(String fullname, ILiveStreamPacketizer liveStreamPacketizer, String contentId, CupertinoEncInfo encInfo, long chunkTimecode, int chunkIndex) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(liveStreamPacketizer, contentId, encInfo, chunkTimecode, chunkIndex);
			result = true;
		}
		return result;
	}

	/**
	 * Passes a Smooth Streaming session with its PlayReady key info.
	 */
	private final boolean invokeSmoothPlayReady(String fullname, HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(smoothSession, keyInfo);
			result = true;
		}
		return result;
	}

	/**
	 * Passes the application instance, key id and PlayReady key info for the live case.
	 */
	private final boolean invokeInstancePlayReady(String fullname, IApplicationInstance appInstance, String keyId, PlayReadyKeyInfo playreadyObject) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(appInstance, keyId, playreadyObject);
			result = true;
		}
		return result;
	}

	/**
	 * Used by every lifecycle event that carries a single object; the argument travels as Object,
	 * so handlers receive it without its static type.
	 */
	private final boolean invokeObject(String fullname, Object obj) {
		List<ModuleFunction> l = specialHandlers.get(fullname);
		boolean result = false;
		for (ModuleFunction f : l) {
			if (f == null)
				continue;
			f.invoke(obj);
			result = true;
		}
		return result;
	}

	/**
	 * The public event methods discard the helpers' result, so callers cannot tell whether any
	 * handler ran.
	 */
	@SuppressWarnings("unchecked")
	public void onAppStart(IApplicationInstance appInstance) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 1705), appInstance);
	}

	@SuppressWarnings("unchecked")
	public void onAppStop(IApplicationInstance appInstance) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 1591), appInstance);
	}

	/**
	 * Unlike the other connection events, this passes the full request, so handlers receive
	 * function and params as well as the client.
	 */
	@SuppressWarnings("unchecked")
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		invokeSpecial(com.lanteza.io.FileChunk.substring(80, ""), client, function, params);
	}

	@SuppressWarnings("unchecked")
	public void onDisconnect(IClient client) {
		invokeObject(com.lanteza.io.FileChunk.substring(-3, ""), client);
	}

	@SuppressWarnings("unchecked")
	public void onConnectAccept(IClient client) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 43), client);
	}

	@SuppressWarnings("unchecked")
	public void onConnectReject(IClient client) {
		invokeObject(com.lanteza.io.FileChunk.substring(55, ""), client);
	}

	@SuppressWarnings("unchecked")
	public void onStreamCreate(IMediaStream stream) {
		invokeObject(com.lanteza.io.FileChunk.substring(2021, ""), stream);
	}

	@SuppressWarnings("unchecked")
	public void onStreamDestroy(IMediaStream stream) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 66), stream);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		invokeObject(com.lanteza.io.FileChunk.substring(72, ""), httpSession);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
		invokeObject(com.lanteza.io.FileChunk.substring(27, ""), httpSession);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSessionCupertino) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 111), httpSessionCupertino);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSessionSanJose) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 44), httpSessionSanJose);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSessionCupertino) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 5), httpSessionCupertino);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSessionSanJose) {
		invokeObject(com.lanteza.io.FileChunk.substring(3, ""), httpSessionSanJose);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSessionSmooth) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 137), httpSessionSmooth);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSessionSmooth) {
		invokeObject(com.lanteza.io.FileChunk.substring(2679, ""), httpSessionSmooth);
	}

	@SuppressWarnings("unchecked")
	public void onRTPSessionCreate(RTPSession rtpSession) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 2597), rtpSession);
	}

	@SuppressWarnings("unchecked")
	public void onRTPSessionDestroy(RTPSession rtpSession) {
		invokeObject(com.lanteza.util.Base64.subSequence("", 4), rtpSession);
	}

	/**
	 * Key events differ from lifecycle events only in the helper chosen, which fixes the argument
	 * shape each handler receives.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp) {
		invokeCupertinoSession(com.lanteza.io.FileChunk.substring(-54, ""), httpSession, req, resp);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data) {
		invokeCupertinoSessionData(com.lanteza.io.FileChunk.substring(3, ""), httpSession, req, resp, data);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp) {
		invokeSanJoseSession(com.lanteza.util.Base64.subSequence("", 6), httpSession, req, resp);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] data) {
		invokeCupertinoData(com.lanteza.io.FileChunk.substring(6, ""), httpSession, data);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkList, CupertinoEncInfo encInfo, long chunkTimecode, int chunkIndex) {
		invokeCupertinoChunk(com.lanteza.util.Base64.subSequence("", 705), httpSession, chunkList, encInfo, chunkTimecode, chunkIndex);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] data) {
		invokeSanJoseData(com.lanteza.util.Base64.subSequence("", -30), httpSession, data);
	}

	/**
	 * Same helper and argument shape as the San Jose live key event below; only the key differs.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String keyPath, byte[] data) {
		invokeInstanceData(com.lanteza.util.Base64.subSequence("", 31), appInstance, keyPath, data);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String contentId, CupertinoEncInfo encInfo, long chunkTimecode, int chunkIndex) {
		invokePacketizerChunk(com.lanteza.io.FileChunk.substring(621, ""), liveStreamPacketizer, contentId, encInfo, chunkTimecode, chunkIndex);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String keyPath, byte[] data) {
		invokeInstanceData(com.lanteza.util.Base64.subSequence("", 120), appInstance, keyPath, data);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSessionSmooth, PlayReadyKeyInfo playreadyObject) {
		invokeSmoothPlayReady(com.lanteza.io.FileChunk.substring(6, ""), httpSessionSmooth, playreadyObject);
	}

	@SuppressWarnings("unchecked")
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String keyId, PlayReadyKeyInfo playreadyObject) {
		invokeInstancePlayReady(com.lanteza.io.FileChunk.substring(130, ""), appInstance, keyId, playreadyObject);
	}

	/**
	 * Every handler under this key receives handlerName as an extra first argument.
	 */
	@SuppressWarnings("unchecked")
	public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params) {
		invokeWithArgument(com.lanteza.io.FileChunk.substring(16, ""), handlerName, client, function, params);
	}

	public boolean isOnCall() {
		// True once at least one handler has been added under this key through addSpecial.
		return specialHandlers.get(com.lanteza.io.FileChunk.substring(3, "")).size() > 0 ? true : false;
	}

	/**
	 * True for any seeded key, even one that has no handlers yet.
	 */
	public boolean isSpecial(String fullname) {
		return specialHandlers.containsKey(fullname);
	}

	/**
	 * Ignored unless addComponentClass has already registered the component; a second function
	 * with the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction function) {
		ComponentItem componentItem = (ComponentItem) components.get(componentName);
		if (componentItem != null) {
			componentItem.functions.put(functionName, function);
		}
	}

	/**
	 * The first registration wins: a later call with another class for the same component changes
	 * nothing.
	 */
	public void addComponentClass(String componentName, String classStr) {
		ComponentItem componentItem = (ComponentItem) components.get(componentName);
		if (componentItem == null) {
			componentItem = new ComponentItem(componentName, classStr);
			components.put(componentName, componentItem);
		}
	}

}
