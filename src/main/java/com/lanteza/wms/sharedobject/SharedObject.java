/*
 * Keeps a shared object's slots, each stamped with the object version at its last change, and
 * turns changes into events for each attached client. Setters and deleteSlot raise the version
 * under one lock and mark the object dirty. getClientUpdates later compares the version each
 * client last received with the slot stamps and the deletion map, sends the full state on first
 * contact, and queues the result as a response on the client. Messages from sendInternal are
 * buffered per client and go out with that client's next update. flush writes persistent objects
 * to an XML file in storageDir, and the constructor reads that file back.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.common.ByteBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A shared object: named slots with versions, kept in step with the connected
 * clients through shared object messages (RTMP type 19, or 16 for AMF3 clients).
 * Each change raises the shared object version; a client is sent what changed
 * since the version it was last brought up to.
 */
public class SharedObject implements ISharedObject
{
	/**
	 * Event type bytes that createEvent writes as the first byte of each event.
	 */
	public static final int EVENT_USE = 1;
	public static final int EVENT_RELEASE = 2;
	public static final int EVENT_REQUEST_CHANGE = 3;
	public static final int EVENT_CHANGE = 4;
	public static final int EVENT_SUCCESS = 5;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_STATUS = 7;
	public static final int EVENT_CLEAR = 8;
	public static final int EVENT_REMOVE = 9;
	public static final int EVENT_REQUEST_REMOVE = 10;
	public static final int EVENT_USE_SUCCESS = 11;

	/**
	 * Values stored as a slot's last operation; changed records SLOTOP_UPDATE.
	 */
	public static final int SLOTOP_UPDATE = 1;
	public static final int SLOTOP_DELETE = 2;

	public static final String FILE_SUFFIX = ".xml";
	private static final String XML_ROOT = "SharedObject";
	private static final String XML_SLOT = "Slot";

	private String name = null;
	private boolean persistent = false;
	private String storageDir = null;
	/**
	 * Rises by one on every set and every delete. Slot stamps and deletion stamps both come from
	 * it, so both can be compared with a client's recorded version.
	 */
	private int version = 0;
	/**
	 * Set by every change and cleared only after flush has written the file, so an unchanged
	 * object is not rewritten.
	 */
	private boolean dirty = false;
	/**
	 * Insertion order is kept, so updates and the XML file list slots in the order they were first
	 * created.
	 */
	private Map<String, SharedObjectSlot> slots = new LinkedHashMap<String, SharedObjectSlot>();
	/**
	 * Maps a slot name to the version at which that slot was deleted.
	 */
	private Map<String, Integer> deletedSlots = new LinkedHashMap<String, Integer>();
	private List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();
	private SharedObjects parent = null;
	/**
	 * Guards slots, deletedSlots, clients, version and dirty. addClient and removeClient call the
	 * Client and parent only after leaving it.
	 */
	private Object lock = new Object();

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.name = name;
		this.persistent = persistent;
		this.storageDir = storageDir;
		// Loading needs both the flag and a directory; otherwise the object starts empty at
		// version 0.
		if (persistent && storageDir != null)
			load();
	}

	public String getName()
	{
		return name;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public int getVersion()
	{
		synchronized(lock)
		{
			return version;
		}
	}

	/**
	 * Set by the owning SharedObjects. While it is null, connects and disconnects are not
	 * reported.
	 */
	public SharedObjects getParent()
	{
		return parent;
	}

	public void setParent(SharedObjects parent)
	{
		this.parent = parent;
	}

	public int size()
	{
		synchronized(lock)
		{
			return slots.size();
		}
	}

	/**
	 * Returns null for a slot name that does not exist.
	 */
	public AMFData getProperty(String slotName)
	{
		synchronized(lock)
		{
			SharedObjectSlot slot = slots.get(slotName);
			return slot == null ? null : slot.getData();
		}
	}

	/**
	 * Set a slot from the server side
	 */
	public void setProperty(String slotName, AMFData value)
	{
		synchronized(lock)
		{
			SharedObjectSlot slot = getOrCreateSlot(slotName);
			slot.setData(value);
			// The client id -1 marks a change made by the server, so no client matches it in
			// getClientUpdates and every attached client is sent the new value.
			changed(slot, -1);
		}
	}

	/**
	 * Set a slot from a client (value as serialized AMF)
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize dc)
	{
		synchronized(lock)
		{
			SharedObjectSlot slot = getOrCreateSlot(slotName);
			slot.setData(data, dc);
			// A null client is recorded as -1, the same as a server-side set. A client that makes
			// a change later gets a success event for it rather than its own value echoed back.
			changed(slot, client == null ? -1 : client.getClientId());
		}
	}

	private SharedObjectSlot getOrCreateSlot(String slotName)
	{
		SharedObjectSlot slot = slots.get(slotName);
		if (slot == null)
		{
			slot = new SharedObjectSlot(slotName);
			slots.put(slotName, slot);
		}
		// Setting a name again drops its deletion record, so a slot that was set again is not also
		// reported as removed.
		deletedSlots.remove(slotName);
		return slot;
	}

	/**
	 * Callers hold lock. Example: at version 7, a set makes version 8 and stamps the slot 8. A
	 * client last brought to 7 is sent this slot; one at 8 is not.
	 */
	private void changed(SharedObjectSlot slot, int clientId)
	{
		version++;
		slot.incSlotVersion();
		slot.setSoVersion(version);
		slot.setLastOperation(SLOTOP_UPDATE);
		slot.setLastClientId(clientId);
		dirty = true;
	}

	public void deleteSlot(IClient client, String slotName)
	{
		synchronized(lock)
		{
			// Deleting a slot that is not there neither raises the version nor records a deletion.
			if (slots.remove(slotName) == null)
				return;
			version++;
			// The deletion is stamped with the new version, so getClientUpdates can send a remove
			// event to clients last brought to an earlier version.
			deletedSlots.put(slotName, Integer.valueOf(version));
			dirty = true;
		}
	}

	/**
	 * Send a message (method and serialized arguments) to every client of this shared object
	 */
	public void sendInternal(IClient client, String method, byte[] data, AMFDataContextDeserialize dc)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// The body is the method name serialized as an AMFDataItem, followed by the argument
			// bytes unchanged.
			new AMFDataItem(method).serialize(out);
			if (data != null)
				out.write(data);
			byte[] event = createEvent(EVENT_SEND_MESSAGE, bos.toByteArray());
			// Events are only buffered on each SharedObjectClient here. getClientUpdates appends
			// what takeEvents returns to its next message.
			for (SharedObjectClient soClient : getClients())
				soClient.addEvent(event);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.sendInternal[" + name + "]: " + e.toString());
		}
	}

	public List<SharedObjectClient> getClients()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can loop over it while clients join or leave.
			return new ArrayList<SharedObjectClient>(clients);
		}
	}

	private SharedObjectClient findClient(IClient client)
	{
		for (SharedObjectClient soClient : clients)
		{
			// Clients are matched by identity, not by equals.
			if (soClient.getClient() == client)
				return soClient;
		}
		return null;
	}

	public void addClient(IClient client)
	{
		synchronized(lock)
		{
			if (findClient(client) != null)
				return;
			// The client must be a Client, since it is cast here and again below.
			clients.add(new SharedObjectClient((Client)client));
		}
		((Client)client).registerSharedObject(this);
		// Registration and the parent's connect notice happen outside the lock, and only for a
		// client that was not already attached.
		if (parent != null)
			parent.notifySharedObjectConnect(this, client);
	}

	public void removeClient(IClient client)
	{
		SharedObjectClient soClient = null;
		synchronized(lock)
		{
			soClient = findClient(client);
			if (soClient != null)
				clients.remove(soClient);
		}
		// A client that was not attached is neither unregistered nor reported to the parent.
		if (soClient == null)
			return;
		((Client)client).unregisterSharedObject(this);
		if (parent != null)
			parent.notifySharedObjectDisconnect(this, client);
	}

	/**
	 * Take the client off this shared object; its local copy is told to clear
	 */
	public void disconnect(IClient client)
	{
		SharedObjectClient soClient = null;
		synchronized(lock)
		{
			soClient = findClient(client);
		}
		if (soClient == null)
			return;
		// The clear event is written straight to the client before removal, because
		// getClientUpdates returns early for a client it cannot find.
		writeMessage(client, name, persistent, getVersion(), createEvent(EVENT_CLEAR, new byte[0]));
		removeClient(client);
	}

	/**
	 * Send the client what changed since the version it was last brought up to
	 */
	public void getClientUpdates(IClient client)
	{
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		int soVersion = 0;
		try
		{
			synchronized(lock)
			{
				SharedObjectClient soClient = findClient(client);
				if (soClient == null)
					return;
				int clientVersion = soClient.getVersion();
				int encoding = client.getObjectEncoding();
				// On a client's first update it gets use-success and clear, and clientVersion -1
				// makes every slot count as new. The full state follows, and deletions are
				// skipped.
				if (!soClient.isConnected())
				{
					events.write(createEvent(EVENT_USE_SUCCESS, new byte[0]));
					events.write(createEvent(EVENT_CLEAR, new byte[0]));
					soClient.setConnected(true);
					clientVersion = -1;
				}
				for (SharedObjectSlot slot : slots.values())
				{
					if (slot.getSoVersion() <= clientVersion)
						continue;
					// Example: a client last brought to version 5 set a slot that now has stamp 6.
					// That client gets only a success event, and every other client gets the
					// value. On a first update the value is always sent.
					if (clientVersion >= 0 && slot.getLastClientId() == client.getClientId())
						events.write(createEvent(EVENT_SUCCESS, keyBytes(slot.getName())));
					else
						events.write(createEvent(EVENT_CHANGE, changeBytes(slot.getName(), slot.getData(), encoding)));
				}
				if (clientVersion >= 0)
				{
					for (Map.Entry<String, Integer> entry : deletedSlots.entrySet())
					{
						if (entry.getValue().intValue() > clientVersion)
							events.write(createEvent(EVENT_REMOVE, keyBytes(entry.getKey())));
					}
				}
				// Buffered sendInternal messages go after the slot events, in the same message.
				events.write(soClient.takeEvents());
				// The version now sent is recorded, so the next call sends only later changes.
				soClient.setVersion(version);
				soVersion = version;
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.getClientUpdates[" + name + "]: " + e.toString());
			return;
		}
		// Nothing is written if no slot changed and nothing was buffered. A client's first update
		// always has events.
		if (events.size() > 0)
			writeMessage(client, name, persistent, soVersion, events.toByteArray());
	}

	public void writeSetValueError(IClient client, String soName, boolean persistent, String slot, String error)
	{
		writeSlotError(client, soName, persistent, slot, error);
	}

	public void writeDeleteError(IClient client, String soName, boolean persistent, String slot, String error)
	{
		writeSlotError(client, soName, persistent, slot, error);
	}

	/**
	 * A change the client may not make: an error status, and the slot's value as it stands for the client to go back to
	 */
	private void writeSlotError(IClient client, String soName, boolean isPersistent, String slotName, String error)
	{
		try
		{
			ByteArrayOutputStream events = new ByteArrayOutputStream();
			events.write(createEvent(EVENT_STATUS, statusBytes(error)));
			// The status goes first, then the slot's current value so the client can restore it.
			// If the slot does not exist, only the status is sent.
			AMFData data = getProperty(slotName);
			if (data != null)
				events.write(createEvent(EVENT_CHANGE, changeBytes(slotName, data, client.getObjectEncoding())));
			writeMessage(client, soName, isPersistent, getVersion(), events.toByteArray());
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.writeSlotError[" + soName + "]: " + e.toString());
		}
	}

	/**
	 * Read and write access of the client to a shared object: each access list holds
	 * path prefixes parted by ';' (a leading '/' is not counted)
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		// Index 0 holds read access and index 1 holds write access.
		boolean[] access = new boolean[2];
		access[0] = hasAccess(client.getSharedObjectReadAccess(), soName);
		access[1] = hasAccess(client.getSharedObjectWriteAccess(), soName);
		return access;
	}

	private static boolean hasAccess(String accessList, String soName)
	{
		// A null or empty list grants access to every name.
		if (accessList == null || accessList.length() == 0)
			return true;
		String path = stripSlash(soName == null ? "" : soName.trim());
		// Limit -1 keeps trailing empty fields, and those and blank entries are skipped. Example:
		// list "/chat;" and name "chat/room1" give entries "/chat" and "". "chat" is a prefix of
		// the name, so the result is true. Matching is by plain string prefix, so "chatroom" would
		// match too.
		String[] entries = accessList.split(";", -1);
		for (int i = 0; i < entries.length; i++)
		{
			String entry = entries[i].trim();
			if (entry.length() == 0)
				continue;
			if (path.startsWith(stripSlash(entry)))
				return true;
		}
		return false;
	}

	private static String stripSlash(String path)
	{
		// Only one leading slash is removed.
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Send an error status for a shared object to a client
	 */
	public static void writeError(IClient client, String soName, boolean persistent, String error, boolean onConnect)
	{
		try
		{
			WMSLoggerFactory.getLogger(SharedObject.class).warn("SharedObject.writeError[" + soName + "]" + (onConnect ? "[connect]" : "") + ": " + error);
			// Error messages carry object version 0.
			writeMessage(client, soName, persistent, 0, createEvent(EVENT_STATUS, statusBytes(error)));
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.writeError[" + soName + "]: " + e.toString());
		}
	}

	/**
	 * Body of a shared object message: name, version, persistence flags, then the events
	 */
	public static byte[] createMessage(String soName, boolean persistent, int soVersion, byte[] events, int encoding) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// For an AMF3 client (encoding 3), one zero byte comes before the name.
		if (encoding == 3)
			out.write(0);
		out.write(keyBytes(soName));
		// After the length-prefixed name come three four-byte ints: the version, the persistence
		// flag value, and zero.
		out.writeInt(soVersion);
		out.writeInt(persistent ? 2 : 0);
		out.writeInt(0);
		out.write(events);
		return bos.toByteArray();
	}

	private static void writeMessage(IClient client, String soName, boolean persistent, int soVersion, byte[] events)
	{
		try
		{
			int encoding = client.getObjectEncoding();
			byte[] body = createMessage(soName, persistent, soVersion, events, encoding);
			ResponseFunction response = new ResponseFunction(client);
			response.setType(encoding == 3 ? 16 : 19);
			response.setRetAMFNumber(ResponseFunction.DEFAULT_CHUNKSTREAMID);
			response.setSrc(0);
			response.setTimecode(0);
			response.createBroadcastMessage(ByteBuffer.wrap(body));
			// The response is queued on the client's response list, not written from here.
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.writeMessage[" + soName + "]: " + e.toString());
		}
	}

	/**
	 * One event: type byte, body length (4 bytes), body
	 */
	public static byte[] createEvent(int eventType, byte[] body)
	{
		// The length is four bytes, big-endian. Example: a 300-byte body gives length bytes 0, 0,
		// 1, 44.
		byte[] event = new byte[5 + body.length];
		event[0] = (byte)eventType;
		event[1] = (byte)(body.length >> 24);
		event[2] = (byte)(body.length >> 16);
		event[3] = (byte)(body.length >> 8);
		event[4] = (byte)body.length;
		System.arraycopy(body, 0, event, 5, body.length);
		return event;
	}

	private static byte[] keyBytes(String key)
	{
		// The prefix is the UTF-8 byte count in two bytes, big-endian, so only its low 16 bits are
		// written. Example: "é" is two UTF-8 bytes, giving a prefix of 0, 2.
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[2 + bytes.length];
		out[0] = (byte)(bytes.length >> 8);
		out[1] = (byte)bytes.length;
		System.arraycopy(bytes, 0, out, 2, bytes.length);
		return out;
	}

	private static byte[] statusBytes(String code) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null code is written as an empty string, and the level "error" follows the code.
		bos.write(keyBytes(code == null ? "" : code));
		bos.write(keyBytes("error"));
		return bos.toByteArray();
	}

	/**
	 * Change event body: slot name and value (AMF0, or an AMF3 switch and AMF3 for AMF3 clients)
	 */
	private static byte[] changeBytes(String slotName, AMFData data, int encoding) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.write(keyBytes(slotName));
		if (encoding == 3)
		{
			// AMF3 clients get the switch marker followed by AMF3 data. A serialize context is
			// created on each call.
			out.write(AMFData.AMFTYPE_AMF3_SWITCH);
			data.serialize(out, AMFData.createContextSerialize(3));
		}
		else
			data.serialize(out, AMFData.createContextSerialize(0));
		return bos.toByteArray();
	}

	private File getFile()
	{
		return new File(storageDir, name + FILE_SUFFIX);
	}

	/**
	 * Write a persistent shared object that changed to its file
	 */
	public void flush()
	{
		// Objects that are not persistent, or that have no directory, never touch disk.
		if (!persistent || storageDir == null)
			return;
		synchronized(lock)
		{
			if (!dirty)
				return;
			File file = getFile();
			PrintWriter out = null;
			try
			{
				File dir = file.getParentFile();
				// Missing directories are created. If the file cannot be opened, the exception is
				// logged and dirty stays set, so a later flush tries again.
				if (dir != null && !dir.exists())
					dir.mkdirs();
				out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.println("<" + XML_ROOT + ">");
				for (SharedObjectSlot slot : slots.values())
				{
					out.println("\t<" + XML_SLOT + ">");
					slot.flush(out, "\t\t");
					out.println("\t</" + XML_SLOT + ">");
				}
				out.println("</" + XML_ROOT + ">");
				// dirty is cleared only when every slot has been written without an exception.
				dirty = false;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.flush[" + file + "]: " + e.toString());
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
	}

	/**
	 * Read the slots of a persistent shared object from its file
	 */
	private void load()
	{
		File file = getFile();
		// With no file, the object stays empty at version 0.
		if (!file.isFile())
			return;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList nodes = doc.getElementsByTagName(XML_SLOT);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				SharedObjectSlot slot = SharedObjectSlot.load((Element)nodes.item(i));
				// Slots for which SharedObjectSlot.load returns null are skipped.
				if (slot == null)
					continue;
				slots.put(slot.getName(), slot);
				// The object version resumes at the highest slot stamp in the file, so later
				// changes get higher numbers than any loaded slot.
				if (slot.getSoVersion() > version)
					version = slot.getSoVersion();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.load[" + file + "]: " + e.toString());
		}
	}
}
