/*
 * Builds a server-side SSLContext from a keystore file on disk, taking its trust managers from
 * WowzaTrustManagerFactory. The keystore is loaded with the passphrase, and the same passphrase
 * then unlocks its keys in the KeyManagerFactory. The default key manager algorithm is read once,
 * at class load, from a security property, with a fixed fallback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{

    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "JKS";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static
    {
        // Security.getProperty returns null when the property is unset, which selects the fallback
        // below.
        String algo = Security.getProperty(FileChunk.substring(121 + 28, "fe{6R\u007fbQ|p~gdpEefrhzp$j`ja}yez~"));
        if (algo == null)
        {
            algo = Base64.subSequence("L5/\u001avt|", 39 * 41);
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algo;
    }

		public static SSLContext createServerContext( String path, String passphrase, final String keyStoreType, final String protocol, final String keyManagerFactoryAlgorithm)
    throws GeneralSecurityException, IOException
	{
		KeyStore ks;
		
		// The same characters check the store and recover its keys, so each key must share the
		// store's password.
		char[] passphraseChars = passphrase.toCharArray();

		File f = new File(path);
		// Checking first gives an IOException that names the missing path.
		if (!f.exists())
			throw new IOException(Base64.subSequence("@it}{\u007fcw3r|zr8pi;qtmlioe9$", 102 + 37)+path);

		ks = KeyStore.getInstance(keyStoreType);
		InputStream is = null;
		try
		{
			is = new FileInputStream(f);
			ks.load(is, passphraseChars);
		}
		finally
		{
			// A failed close is ignored so that it cannot replace an exception thrown by load.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		kmf.init(ks, passphraseChars);
		SSLContext serverContext = SSLContext.getInstance(protocol);
		// A null SecureRandom makes the platform use its default source of randomness.
		serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
		return serverContext;
	}

	
	
}
