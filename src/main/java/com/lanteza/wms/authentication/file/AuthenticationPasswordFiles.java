/*
 * A single shared cache of AuthenticationPasswordFile objects keyed by absolute file path.
 * getInstance creates the shared cache on first call. getPasswordFile builds an entry the first
 * time a path is asked for and afterwards returns that same object, so different File objects that
 * resolve to one absolute path share an entry.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AuthenticationPasswordFiles: the password files in use, one AuthenticationPasswordFile per
 * file (it reloads itself when the file changes).
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
