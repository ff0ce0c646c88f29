/*
 * Exercises shared objects at several levels: the SharedObjects registry and slot versions,
 * writing to a storage folder on flush, the access lists a client carries, the byte layout of a
 * shared object message, and the answer a refused connect writes. Clients and application
 * instances are dynamic proxies that answer only the methods named in client and return null for
 * every other call.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.ResponseFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SharedObjectsTest
{
	@Test
	public void propertySetIsReadBackThroughSharedObjects()
	{
		// The flag is false here, where nothing is stored, and true in the test that expects a
		// file on flush.
		SharedObjects sharedObjects = new SharedObjects(false);
		ISharedObject so = sharedObjects.getOrCreate("chat");
		assertSame(so, sharedObjects.get("chat"));
		assertTrue(sharedObjects.getObjectNames().contains("chat"));

		so.setProperty("topic", new AMFDataItem("news"));
		so.setProperty("count", new AMFDataItem(2));
		assertEquals("news", sharedObjects.get("chat").getProperty("topic").toString());
		// The two sets leave version 2, and the delete below raises it to 3.
		assertEquals(2, so.getVersion());

		so.deleteSlot(null, "count");
		assertNull(so.getProperty("count"));
		assertEquals(3, so.getVersion());
		// size counts the slots, and only topic is left.
		assertEquals(1, so.size());
	}

	@Test
	public void persistentSharedObjectIsWrittenOnFlush() throws Exception
	{
		File dir = Files.createTempDirectory("so").toFile();
		SharedObjects sharedObjects = new SharedObjects(true);
		sharedObjects.setStorageDir(dir.getPath());
		// The slash in the name becomes a subfolder of the storage folder, as the file path below
		// shows.
		sharedObjects.getOrCreate("room/a").setProperty("x", new AMFDataItem(1.0));
		sharedObjects.flush();
		File file = new File(dir, "room/a" + SharedObject.FILE_SUFFIX);
		assertTrue(file.isFile());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<Slot>"));
		// File.delete removes only empty folders, so the file goes first, then the room folder,
		// then the temporary folder.
		file.delete();
		file.getParentFile().delete();
		dir.delete();
	}

	/**
	 * Builds a client whose read and write access lists, response queue and object encoding 0 come
	 * from the arguments. Its application instance hands out a fresh SharedObjects of its own.
	 */
	private static IClient client(final String read, final String write, final ResponseFunctions responses)
	{
		final SharedObjects sharedObjects = new SharedObjects(false);
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(),
			new Class[] {IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getSharedObjects") ? sharedObjects : null);
		return (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class[] {IClient.class}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
			case "getSharedObjectReadAccess": return read;
			case "getSharedObjectWriteAccess": return write;
			case "getAppInstance": return appInstance;
			case "getRespFunctions": return responses;
			case "getObjectEncoding": return 0;
			default: return null;
			}
		});
	}

	@Test
	public void accessListsArePathPrefixes()
	{
		// Entries are separated by ';' and an entry grants every name it is a path prefix of, so
		// /chat covers chat/lobby for both flags.
		boolean[] access = SharedObject.getAccess(client("/public;/chat", "/chat/lobby", null), "chat/lobby");
		assertTrue(access[0]);
		assertTrue(access[1]);
		access = SharedObject.getAccess(client("/public", "/chat/lobby", null), "private/x");
		assertFalse(access[0]);
		assertFalse(access[1]);
		// "/" is a prefix of every name.
		assertTrue(SharedObject.getAccess(client("/", "/", null), "any")[1]);
		// a stray separator adds no entry that matches every name; an empty list, the default, still grants all
		access = SharedObject.getAccess(client("/public;", "/public;;/chat", null), "private/x");
		assertFalse(access[0]);
		assertFalse(access[1]);
		assertTrue(SharedObject.getAccess(client("", "", null), "any")[0]);
	}

	@Test
	public void messageHoldsNameVersionFlagsAndEvents() throws Exception
	{
		byte[] events = SharedObject.createEvent(SharedObject.EVENT_CLEAR, new byte[0]);
		byte[] body = SharedObject.createMessage("so", true, 3, events, 0);
		// The 21 bytes are the name with its 2-byte length, the version 3 as 4 bytes, 12 bytes of
		// fixed fields, and the 5 event bytes from createEvent.
		assertArrayEquals(new byte[] {0, 2, 's', 'o', 0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 0, 8, 0, 0, 0, 0}, body);
		// A last argument of 3 instead of 0 makes the message one byte longer.
		assertEquals(body.length + 1, SharedObject.createMessage("so", true, 3, events, 3).length);
	}

	@Test
	public void refusedUseIsWrittenAsAChunkedSharedObjectMessage() throws Exception
	{
		ResponseFunctions responses = new ResponseFunctions();
		// "/public" does not cover "chat", so connect refuses and queues its answer in responses.
		SharedObjectActions.connect(client("/public", "/public", responses), "chat", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		responses.output(out, 128);
		byte[] bytes = out.toByteArray();
		// chunk header: format 0 on chunk stream 3, timestamp, body length, type 19, message stream 0
		assertEquals(0x03, bytes[0]);
		assertEquals(19, bytes[7]);
		// The length field counts everything after the 12-byte header, so the whole message fits
		// in one 128-byte chunk.
		assertEquals(bytes.length - 12, ((bytes[4] & 0xff) << 16) | ((bytes[5] & 0xff) << 8) | (bytes[6] & 0xff));
		byte[] body = Arrays.copyOfRange(bytes, 12, bytes.length);
		// The body starts with the name "chat" behind its 2-byte length.
		assertArrayEquals(new byte[] {0, 4, 'c', 'h', 'a', 't'}, Arrays.copyOf(body, 6));
		// Offset 18 is the 6 name bytes plus the 12 fixed bytes, the same place where the event
		// starts in the layout checked above.
		assertEquals(SharedObject.EVENT_STATUS, body[18]);
	}
}
