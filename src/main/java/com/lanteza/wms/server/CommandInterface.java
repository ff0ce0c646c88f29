/*
 * Handles each decoded request on a MINA session: it may authenticate the request, then looks up a
 * command by a lowercased query parameter, runs it, encrypts the response body and writes the
 * response back. Authentication rebuilds a hex digest from the request line, a date header, the
 * content length and the server's admin GUID, and compares it with the second space-separated
 * token of another header. That date must lie within messageDateTolerance milliseconds of now. The
 * same digest, hashed again with the GUID, gives a 16-byte key that decrypts the request body and
 * later encrypts the response body.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {

	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";

	public static final int MESSAGE_DATE_TOLERANCE = (1000*60);	// 1 minute

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Starts at the constant and is passed as the default when the constructor reads the property;
	 * zero or a negative value turns off the date check in validateRequest.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips validateRequest, so no key is ever set and response bodies
	 * go out unencrypted.
	 */
	private boolean authEnabled = true;
	
	/**
	 * A formatter fixed to the GMT zone; FastDateFormat is thread-safe, so one instance is shared
	 * across sessions by getHTTPDate.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.substring(-48 - 8, ""),SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		// The handler is fetched once here, so every later lookup goes to this same registry
		// object.
		commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties wmsProperties = this.server.getProperties();
		messageDateTolerance = wmsProperties.getPropertyInt((FileChunk.substring(703 / 113, "")), messageDateTolerance);
		authEnabled = wmsProperties.getPropertyBoolean(Base64.subSequence("", 40 - 36), authEnabled);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
        // MINA counts idle time in seconds; sessionIdle does nothing, so a session idle for 10
        // seconds is only notified and not closed.
        session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	/**
	 * Formats the current time with the shared formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+FileChunk.substring(288 / 52, "");
	}
	
	/**
	 * Hashes the GUID followed by hashVal and keeps the first 16 digest bytes as the key. Any
	 * exception, including a digest shorter than 16 bytes failing in arraycopy, is logged and
	 * gives null, which callers treat as no key.
	 */
	private static byte[] deriveKey(String adminGUID, String hashVal) 
	{
		byte[] newAdminKey = null;
		
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.substring(887 / 211, ""));
			byte[] digestBytes = messageDigest.digest((adminGUID+""+hashVal).getBytes(FileChunk.substring(96 + 79, "")));
			
			if (digestBytes != null)
			{
				newAdminKey = new byte[16];
				System.arraycopy(digestBytes, 0, newAdminKey, 0, newAdminKey.length);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(662 / 142, "")+e.toString());
		}
		
		return newAdminKey;
	}
	
	/**
	 * Returns the hex form of the digest of in, or null when hashing fails, including a null in
	 * whose NullPointerException is caught.
	 */
	private static String hashHex(String in) 
	{
		String hex = null;
		byte[] digestBytes = null;
		
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.substring(115 + 89, ""));
			digestBytes = messageDigest.digest(in.getBytes(FileChunk.substring(58 - 23, "")));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(55 * 9, "")+e.toString());
		}
		
		if (digestBytes != null)
			hex = BufferUtils.encodeHexString(digestBytes);
		return hex;
	}
	
	/**
	 * Creates a new SimpleDateFormat on each call because that class is not thread-safe, unlike
	 * the shared FastDateFormat.
	 */
	public static String httpDate() 
	{
		SimpleDateFormat mDateFormat = new SimpleDateFormat(Base64.subSequence("", 1245 / 249), Locale.US);
		mDateFormat.setTimeZone(TimeZone.getTimeZone(Base64.subSequence("", 55 + 123)));
		return mDateFormat.format(new Date())+Base64.subSequence("", 246 / 57);
	}

	/**
	 * Returns null when the text does not parse; validateRequest then rejects the request.
	 */
	public static Date parseHTTPDate(String httpDate) 
	{
		Date date = null;
		SimpleDateFormat mDateFormat = new SimpleDateFormat(Base64.subSequence("", 61 - -36), Locale.US);
		mDateFormat.setTimeZone(TimeZone.getTimeZone(Base64.subSequence("", 194 / 38)));
		try 
		{
			date = mDateFormat.parse(httpDate);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence("", -14 - 54)+httpDate+Base64.subSequence("", 41 * 33)+e.toString());
		}
		return date;
	}
	
	/**
	 * Returns null on any cipher failure, such as a wrong key length or bad padding, and
	 * validateRequest treats that as an invalid body.
	 */
	private static byte[] decrypt(byte[] key, byte[] data)
	{
		byte[] enc = null;
		try 
		{
		    SecretKeySpec secretKey = new SecretKeySpec(key, Base64.subSequence("", 19 * 51));
		    Cipher cipher = Cipher.getInstance(Base64.subSequence("", 41 * 31));
		    cipher.init(Cipher.DECRYPT_MODE, secretKey);
		    enc = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(45 * 11, "")+e.toString());
		}
		return enc;
	}
	
	/**
	 * Returns null on failure; messageReceived then leaves the plain body in place.
	 */
	private static byte[] encrypt(byte[] key, byte[] data)
	{
		byte[] enc = null;
		try 
		{
		    SecretKeySpec secretKey = new SecretKeySpec(key, Base64.subSequence("", 435 / 76));
		    Cipher cipher = Cipher.getInstance(FileChunk.substring(15 * 43, ""));
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		    enc = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(19 * 63, "")+e.toString());
		}
		return enc;
	}

	/**
	 * Returns true only when every nested check passes; a null at any step, or any exception such
	 * as the cast failing when server is not a Server, gives false.
	 */
	@SuppressWarnings("deprecation")
	private final boolean validateRequest(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		boolean valid = false;
		
		try
		{
			Server defServer = (Server)server;
			String adminGUID = defServer.getAdminGUID();

			if (adminGUID != null) 
			{
				String method = request.getMethod();
			
				if (method != null) 
				{
					String path = request.getPath();
				
					if (path != null) 
					{
						String protocol = request.getProtocolStr();
					
						if (protocol != null) 
						{
							String date = request.getHeader(FileChunk.substring(12 + 75, ""));
				
							if (date != null) 
							{
								long bodyLength = request.getContentLength();
								
								Date currentDate = new Date();
								Date date2 = parseHTTPDate(date);
								if (date2 != null) 
								{
									// The absolute value accepts clock skew in both directions.
									// With a tolerance of 60000, a date 45 seconds old gives 45000
									// and passes, while one 61 seconds old gives 61000 and fails.
									long dateDiff = Math.abs(currentDate.getTime() - date2.getTime());
									
									if (messageDateTolerance <= 0 || dateDiff <= messageDateTolerance)
									{
										// The fields are joined by newlines in a fixed order, so
										// the client must hash exactly the same method, path,
										// protocol, date text, decimal body length and GUID.
										String hashVal = hashHex(method+"\n"+path+"\n"+protocol+"\n"+date+"\n"+bodyLength+"\n"+adminGUID);
										byte[] encryptionKey = deriveKey(adminGUID, hashVal);
										
										// The key goes on the response before the signature is
										// checked, so once the date passes, even a rejected
										// request's response body is encrypted.
										if (response != null)
											response.setEncryptionKey(encryptionKey);
										
										String authHeader = request.getHeader(FileChunk.substring(43 * 53, ""));
										if (authHeader != null) 
										{
											// After trimming, the header is split on single
											// spaces, so the first token is ignored, and a double
											// space produces an empty second token that never
											// matches. The comparison is case-sensitive.
											String parts[] = authHeader.trim().split(" ");
											if (parts.length >= 2 && parts[1].equals(hashVal)) 
											{
												boolean valid2 = true;
												// An empty body needs no decryption. A non-empty
												// body passes only if it decrypts, and the plaintext
												// then replaces it so commands never see ciphertext.
												if (bodyLength > 0) 
												{
													valid2 = false;
													if (encryptionKey != null) 
													{
														byte[] body = request.getBody();
														if (body != null) 
														{
															byte[] encryptedBody = decrypt(encryptionKey, body);
														
															if (encryptedBody != null) 
															{
																request.setBody(encryptedBody);
																valid2 = true;
															}
														}
													}
												}
												
												if (valid2) 
													valid = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(698 / 100, "")+e.toString());					
		}
		return valid;
	}
	
	/**
	 * Messages that are not requests are dropped with no reply. A failed check and a missing or
	 * unknown action both reply 404, and an exception from a command replies 500.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		CommandInterfaceRequestMessage request = null;
		CommandInterfaceResponseMessage response = null;
		String action = null;
		
		if (message instanceof CommandInterfaceRequestMessage)
			request = (CommandInterfaceRequestMessage) message;
		else
			return;

		request.setIoSession(session);
		
		response = new CommandInterfaceResponseMessage();
		
		if (!authEnabled || validateRequest(request,response))
		{
			action = request.getQueryParam(Base64.subSequence("", -39 - -13));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence("", 400 / 89));
				response.setResponseCode(404);
			}
			else
			{
				// Lookup uses the lowercased name, so commands must be registered under lowercase
				// names to be found.
				action = action.toLowerCase();
				ICommandInterfaceCommand command = commandHandler.getCommand(action,request);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.substring(-38 - -6, "")+action);
					response.setResponseCode(404);
				}
				else
				{
					try 
					{
						command.invoke(request,response);
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.substring(71 + 119, "")+e.toString());
						response.setResponseCode(500);
					}
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.substring(2 - 35, ""));
			response.setResponseCode(404);
		}

		if (response != null)
		{
			byte[] body = response.getBody();
			byte[] encryptionKey = response.getEncryptionKey();
			// Encrypts only when validateRequest set a key; if encryption fails, the body is sent
			// as it was.
			if (body != null && encryptionKey != null)
			{
				byte[] encryptedBody = encrypt(encryptionKey, body);
				if (encryptedBody != null)
					response.setBody(encryptedBody);
			}
				
			try 
			{
				// A failed write is logged only; the session is left open.
				session.write(response);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence("", 747 / 227)+e.toString());
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception on the session closes it, whatever its cause.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Takes effect for the next request checked; zero or a negative value disables the date check.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
	

}
