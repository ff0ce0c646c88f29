package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.File;
import java.io.FileWriter;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The header and parameter names that Basic and Digest read, and the comment marker of the
 * password file reader, are hidden strings (empty in the first commit): a request's
 * credentials never reach the password lookup, so only the refusal can be driven here.
 */
public class AuthenticateHTTPProviderTest
{
	/**
	 * A request over an empty message body, so Basic and Digest find nothing in it to read.
	 */
	private static HTTPRequest request()
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(new byte[0]));
		return new HTTPRequest(message);
	}

	@Test
	public void basicRefusesRequestWithoutCredentials()
	{
		RtmpResponseMessage message = new RtmpResponseMessage("");
		// The provider argument is null, so the refusal path must not need it.
		boolean allowed = new AuthenticateBasic().authenticateHTTPProvider(null, request(), new HTTPResponse(message));
		assertFalse(allowed);
		// A refusal must also set 401 on the response, not just return false.
		assertEquals(401, message.getResponseCode());
	}

	@Test
	public void digestRefusesRequestWithoutCredentials()
	{
		RtmpResponseMessage message = new RtmpResponseMessage("");
		boolean allowed = new AuthenticateDigest().authenticateHTTPProvider(null, request(), new HTTPResponse(message));
		assertFalse(allowed);
		assertEquals(401, message.getResponseCode());
	}

	@Test
	public void passwordFileIsSharedPerFile() throws Exception
	{
		// deleteOnExit removes the file only when the JVM exits normally.
		File file = File.createTempFile("passwords", ".txt");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write("alice secret\n");
		w.close();

		AuthenticationPasswordFile first = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		// A new File with the same path must give the same instance, so the lookup compares paths,
		// not File objects.
		assertSame(first, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getPath())));
		// An unknown user gives null rather than an exception.
		assertNull(first.getPassword("bob"));
	}
}
