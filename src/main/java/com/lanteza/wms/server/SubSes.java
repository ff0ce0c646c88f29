/*
 * Holds per-connection authentication and encryption state: cookies and fields parsed from
 * HTTP-style headers, a lazily generated nonce, MD5-based challenge responses, and a
 * Diffie-Hellman exchange whose shared secret yields a 16-byte symmetric key. The needed order is
 * getDHKey to create the local key pair and export its public value, then calculateEncryptionKey
 * with the peer's public value; until then encode and decode return null. authorize checks against
 * the nonce made by generateNonce. Failures in the hashing, key and cipher steps are printed to
 * standard output and leave null results rather than throwing.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes {

	/**
	 * Bit and byte lengths of the same key: 128 / 8 = 16.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	/**
	 * Shared by all instances; only used to fill nonce bytes.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	private Map<String,String> cookies = new HashMap<String,String>();
	private String nonce = null;
	private boolean authenticated = false;
	/**
	 * Set by getDHKey; calculateEncryptionKey needs its private half.
	 */
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex of the whole DH shared secret, mixed into getValidateResponse.
	 */
	private String sharedSecret = null;
	private Date lastHeaderDate = null;
	
	/**
	 * Returns a new map holding the request-line parts and the name/value pairs from the split
	 * header; cookies go into the instance map instead of the result. A null input gives an empty
	 * map.
	 */
	public Map<String,String> processHeaders(Map<String,List<String>> msgheaders)
	{
		Map<String,String> headermap = new HashMap<String,String>();
		
		if(msgheaders == null)
			return headermap;
		
		List<String> dateheaders = msgheaders.get(Base64.subSequence("", 75 + 102));
		// Only the first value is parsed, with a single pattern; a parse failure is ignored and
		// the previous date is kept.
		if(dateheaders != null && dateheaders.size() > 0)
		{
			String strDateHeader = dateheaders.get(0);
			Date lhd = null;
			try{lhd = DateUtils.parseDate(strDateHeader, new String[] {FileChunk.substring(12 - -41, "")}); }catch (Exception e){}
			if(lhd != null)
			{
				lastHeaderDate = lhd;
			}
		}
		
		// process the client headers stored in the http
		Iterator<String> keys = msgheaders.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			List<String> values = msgheaders.get(key);
			Iterator<String> valuevals = values.iterator();
			while(valuevals.hasNext())
			{
				String value = (String)valuevals.next();
				// null key is for the request line
				if(key == null)
				{
        			// For example "GET /live HTTP/1.1" gives index1 = 3 and index2 = 9, so command
        			// "GET", path "/live", protocol "HTTP/1.1"; a line with fewer than two spaces
        			// adds nothing.
        			int index1 = value.indexOf(" ");
        			int index2 = value.indexOf(" ", index1+1);
        			if(index1 >= 0 && index2 >= 0)
        			{
	        			String command = value.substring(0,index1);
	        			String path = value.substring(index1+1,index2);
	        			String protocol = value.substring(index2+1);
	        			headermap.put(Base64.subSequence("", 16 - -52),command);
	        			headermap.put(FileChunk.substring(428 / 137, ""),path);
	        			headermap.put(Base64.subSequence("", 1320 / 228),protocol);        			
        			}
					continue;
				}
				
				if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first piece of each header value is stored; a later value with the
					// same cookie name overwrites the earlier one.
					String[] cookies = value.split(FileChunk.substring(-29 - -35, ""));
					if(cookies.length > 0)
					{
						int cs = cookies[0].indexOf("");				
						String ckey = (cookies[0].substring(0,cs)).trim();
						String cval = (cookies[0].substring(cs+1)).trim();
						this.cookies.put(ckey,cval);
					}					
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] headerValues = HTTPUtils.splitPragmas(value);
					if(headerValues != null)
					{
						for (int i = 0; i < headerValues.length; i++) 
						{
							String headerValue = headerValues[i];
							int hs = headerValue.indexOf("");				
							if(hs >= 0)
							{
								String pkey = headerValue.substring(0,hs).trim();
								String pval = headerValue.substring(hs+1).trim();
								// Strips at most one double quote from each end, so "abc" in
								// quotes becomes abc.
								if(pval.charAt(0) == '\"')
									pval = pval.substring(1);
								if(pval.charAt(pval.length()-1) == '\"')
									pval = pval.substring(0,pval.length()-1);
								headermap.put(pkey, pval);						
							}
						}
					}
				}
			}
		}
		
		return headermap;
	}
	
	/**
	 * The hash input is the serverNonce argument, then the field this.sharedSecret, then the
	 * sharedSecret argument, which shadows the field. String.valueOf turns a null into the text
	 * "null". Returns null if hashing throws.
	 */
	public String getValidateResponse(String serverNonce, String sharedSecret)
	{
		String response = null;
		try {response = MD5DigestUtils.generateHash(String.valueOf(serverNonce)+""+String.valueOf(this.sharedSecret)+""+String.valueOf(sharedSecret)); }catch (Exception e){System.out.println(FileChunk.substring(118 - 46, "")+e.toString());}
		return response;
	}

	/**
	 * Made once per instance from 16 random bytes in hex plus a fixed value; later calls return
	 * the same nonce.
	 */
	public String generateNonce()
	{
		if(nonce == null)
		{
			byte[] nonceBytes = new byte[ENCKEYBYTELENGTH];
			nonceRandom.nextBytes(nonceBytes);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(nonceBytes)+""+String.valueOf(RTMPRequestAdapter.fN(ModuleConnect.getNS(3))));
		}
		return nonce;
	}
	
	public String getAuhtorizeResponse(String clientNonce, String username)
	{
		String response = null;
		try {response = MD5DigestUtils.generateHash(String.valueOf(clientNonce)+""+String.valueOf(RTMPRequestAdapter.fN(ModuleConnect.getNS(2)))+""+String.valueOf(RTMPRequestAdapter.fN(ModuleConnect.getNS(3)))+""+String.valueOf(username));}
		catch (Exception e){System.out.println(Base64.subSequence("", 860 / 152)+e.toString());}
		return response;
	}
	
	/**
	 * The second argument is hashed in the username position, with the stored nonce as the client
	 * nonce. If the hash throws, for example on a null password, the error is printed and
	 * authenticated keeps its previous value.
	 */
	public boolean authorize(String password, String response)
	{
		try {authenticated = password.equalsIgnoreCase(getAuhtorizeResponse(nonce, response));}
		catch (Exception e) {System.out.println(FileChunk.substring(201 / 35, "") + e.toString());}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	/**
	 * Entries follow HashMap iteration order, not the order headers arrived in.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		Iterator<String> keys = cookies.keySet().iterator();
		while (keys.hasNext()) 
		{
			String key = (String) keys.next();
			String val = cookies.get(key);
			if (sb.length() > 0)
				sb.append(FileChunk.substring(-54 - 38, ""));
			sb.append(key + ""+ val);
		}
		return sb.toString();
	}

	/**
	 * Builds a DH key pair over a 1024-bit prime parsed from hex with generator 2, and keeps it in
	 * keyPair for calculateEncryptionKey. Returns the public value Y in hex, passed through
	 * BufferUtils, or null on failure.
	 */
	public String getDHKey()
	{
		String p = null;
		try 
		{
			BigInteger p1024 = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g1024 = BigInteger.valueOf(2);
			// The third argument asks for a private exponent of 1023 bits.
			DHParameterSpec dhSpec = new DHParameterSpec(p1024, g1024, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			keyPair = keyGen.genKeyPair();

			DHPublicKey pubKey = (DHPublicKey)keyPair.getPublic();
			p = BufferUtils.encodeHexString(BufferUtils.decodeHexString(pubKey.getY().toString(16)));
		
		}
		catch (Exception e) {System.out.println(Base64.subSequence("", 479 / 71)+e.toString());}

		return p;
	}
	
	public void calculateEncryptionKey(String secretKey)
    {	        
        try 
        {
            BigInteger p1024 = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
            BigInteger g1024 = BigInteger.valueOf(2);

            KeyFactory kf = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            DHPublicKeySpec dhpks = new DHPublicKeySpec(new BigInteger(secretKey, 16), p1024, g1024);
            DHPublicKey publicKey = (DHPublicKey)kf.generatePublic(dhpks);

            KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            // Needs getDHKey to have run; with keyPair still null the error is printed and no key
            // is set.
            ka.init(keyPair.getPrivate());
            ka.doPhase(publicKey, true);
            
            byte[] sharedSecretBytes = ka.generateSecret();
            
            sharedSecret = BufferUtils.encodeHexString(sharedSecretBytes);
            
            encKey = new byte[ENCKEYBYTELENGTH];
            // Only the first 16 bytes of the shared secret become the cipher key; the rest is used
            // only through sharedSecret.
            System.arraycopy(sharedSecretBytes, 0, encKey, 0, encKey.length);

            KeyGenerator kg = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
            kg.init(ENCKEYBITLENGTH);
            encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
        } 
        catch (Exception e) 
        {
            System.out.println(Base64.subSequence("", 948 / 247)+e.toString());
        }
   
    }

	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Hex text is decoded to bytes and the whole array is decrypted; this returns null if the hex
	 * decode gives null or decryption fails.
	 */
	public byte[] decodeFromStr(String str)
	{
		byte[] ret = null;
		byte[] encbytes = BufferUtils.decodeHexString(str);
		if(encbytes != null)
			ret = decode(encbytes,0,encbytes.length);

		return ret;
	}
	
	/**
	 * A new Cipher is created per call, so calls share no cipher state; returns null before
	 * calculateEncryptionKey has succeeded.
	 */
	public byte[] decode(byte[] buffer, int start, int len)
	{
		byte[] out = null;
		if(encKeySpec == null)
			return out;
		
		try {
			
			Cipher c = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
            c.init(Cipher.DECRYPT_MODE, encKeySpec);
            out = c.doFinal(buffer, start, len);

		}catch(Exception e){System.out.println(Base64.subSequence("", 15 * 3)+e.toString());}
		
		return out;
	}
	
	/**
	 * Returns hex of the encrypted bytes, or null whenever encode returns null.
	 */
	public String encodeToStr(byte[] buffer, int start, int len)
	{
		String enc = null;
		byte[] encbytes = encode(buffer, start, len);
		
		if(encbytes != null)
			enc = BufferUtils.encodeHexString(encbytes);
			
		return enc;
	}
	
	public byte[] encode(byte[] buffer, int start, int len)
	{
		byte[] out = null;
		if(encKeySpec == null)
			return out;
		
		try {
			
			Cipher c = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
            c.init(Cipher.ENCRYPT_MODE, encKeySpec);
            out = c.doFinal(buffer, start, len);

		}catch(Exception e){System.out.println(Base64.subSequence("", 9 * 33)+e.toString());}
		
		return out;
	}

	public String getServerNonce() {
		return serverNonce;
	}

	public void setServerNonce(String serverNonce) {
		this.serverNonce = serverNonce;
	}

	public String getServerRealm() {
		return serverRealm;
	}

	public void setServerRealm(String serverRealm) {
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public String getWowzaProVersion() {
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion) {
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate() {
		return lastHeaderDate;
	}
}
