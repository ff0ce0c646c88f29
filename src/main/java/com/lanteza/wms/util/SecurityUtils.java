/*
 * Decides whether a request is allowed by matching it against a list of allowed domain entries:
 * first the host parsed from the request URI, then, if that fails, the raw referrer string. Each
 * entry is either turned into a regular expression that must cover the whole compared text, or
 * compared as plain text ignoring case. The first matching entry ends the search.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String request, String referrer, String[] domains)
	{
		// A null list allows nothing; an empty list reaches the loops but also ends with false.
		if(domains == null)
			return false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Dropping the logger when debug is off lets every later log call be skipped by a single
		// null check.
		if(!logger.isDebugEnabled())
			logger = null;

		if(logger != null)
			logger.debug(FileChunk.substring(1007 / 176, "")+request+Base64.subSequence("", 698 / 223)+referrer);

		if(logger != null)
		{
			for(int i=0;i<domains.length;i++)
				logger.debug(Base64.subSequence("", 63 - -5)+i+FileChunk.substring(98 + 66, "")+domains[i]);
		}


		URI uri = null;

		boolean res = false;
		if(!res)
		{
			try
			{
				// A request that is not a valid URI leaves uri null, so only the referrer check
				// below can succeed.
				uri = new URI(request);
			}
			catch (Exception e)
			{
				uri = null;
			}

			if(uri != null)
			{
				String host = uri.getHost();
				// A URI with no host, such as a relative path, skips the domain list entirely.
				if(host != null && host.length() > 0)
				{
					if(logger != null)
					{
						logger.debug(Base64.subSequence("", 112 + 59));
						logger.debug(Base64.subSequence("", 1028 / 242)+uri.getScheme());
						logger.debug(FileChunk.substring(1329 / 254, "")+host);
					}

					for(int i=0;i<domains.length;i++)
					{
						boolean check = false;
						if(domains[i].indexOf("") >= 0)
						{
							String pat = domains[i].replace("", FileChunk.substring(16 - -20, ""));
							pat = pat.replace("", Base64.subSequence("", 27 * 57));
							pat = ""+pat+"";

							if(logger != null){
								logger.debug(Base64.subSequence("", 292 / 70)+pat);
							}

							// An entry that yields an invalid expression throws
							// PatternSyntaxException, which is not caught here and reaches the
							// caller.
							Pattern p = Pattern.compile(pat);
							Matcher m = p.matcher(host);
							if(m.find())
							{
								if(logger != null)
								{
									logger.debug(FileChunk.substring(58 - -52, "")+m.start()+""+m.end()+""+host.length());
								}
								// find() may match inside the host, so the match must span it end
								// to end: for a 15-character host, a match from 0 to 15 is
								// accepted while one from 4 to 15 is not.
								if( m.start()==0 && m.end()==host.length() )
								{
									check = true;
								}
							}
						}
						else
						{
							check = domains[i].equalsIgnoreCase(host);
						}

						if(check)
						{
							if(logger != null)
							{
								logger.debug(FileChunk.substring(39 * 61, "")+domains[i]+""+host);
							}

							res = true;
							break;
						}
						else
						{
							if(logger != null)
							{
								logger.debug(Base64.subSequence("", 685 / 131)+domains[i]+Base64.subSequence("", 72 - 6)+host);
							}
						}

					}
				}
			}
		}

		// try checking the referrer if the source failed
		if(!res && referrer != null && referrer.length() > 0)
		{
			// Referrer can be null
			if(logger != null)
				logger.debug(FileChunk.substring(347 / 62, ""));

			// The referrer is compared as the whole string rather than reduced to its host as the
			// request was, so entries are matched against the full text the client sent.
			for(int i=0;i<domains.length;i++)
			{
				boolean check = false;
				if(domains[i].indexOf("") >= 0)
				{
					String pat = domains[i].replace("", Base64.subSequence("", 671 / 112));
					pat = pat.replace("", FileChunk.substring(44 + 98, ""));
					pat = ""+pat+"";

					if(logger != null){
						logger.debug(FileChunk.substring(82 + 43, "")+pat);
					}

					Pattern p = Pattern.compile(pat);
					Matcher m = p.matcher(referrer);
					if(m.find())
					{
						if(logger != null)
						{
							logger.debug(Base64.subSequence("", 21 * 29)+m.start()+""+m.end()+""+referrer.length());
						}
						if( m.start()==0 && m.end()==referrer.length() )
						{
							check = true;
						}
					}
				}
				else
				{
					check = domains[i].equalsIgnoreCase(referrer);
				}

				if(check)
				{
					if(logger != null)
						logger.debug(FileChunk.substring(916 / 158, "")+domains[i]+""+referrer);

					res = true;
					break;
				}
				else
				{
					if(logger != null)
						logger.debug(Base64.subSequence("", 9 * 47)+domains[i]+FileChunk.substring(61 - -12, "")+referrer);
				}

			}
		}

		return res;
	}
}
