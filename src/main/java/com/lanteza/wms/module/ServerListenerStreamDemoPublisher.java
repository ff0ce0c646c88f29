/*
 * Starts repeating demo publishers when the server initializes and closes them when shutdown
 * begins. onServerInit reads one server property that holds delimited entries, and each entry
 * carries name/value settings for application, instance, video file and random order. A video file
 * of one particular type is read as a list of file names from an instance's storage folder; any
 * other file is used alone. The list may be shuffled and is then played in order on a repeating
 * Stream. Each publisher is kept in a list that onServerShutdownStart walks to close its stream
 * before clearing the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	static final private Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs one publishing stream with the raw entry text that configured it. The stream is set to
	 * null once closed.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;	
	}
	
	/**
	 * Written by onServerInit, then walked and cleared by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public void onServerCreate(IServer server)
	{
	}
	
	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		try
		{
			// Without this vhost, or without the stream list property, no publisher starts and the
			// method returns after a warning.
			IVHost vhost = VHostSingleton.getInstance(Base64.subSequence("", 33 - -42));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence("", 670 / 131));
				return;
			}
			
			String streamListStr = server.getProperties().getPropertyStr(FileChunk.substring(604 / 112, ""), null);
			if (streamListStr == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(56 - -1, ""));
				return;
			}

			String[] streamEntries = streamListStr.split(Base64.subSequence("", 48 - 22));
			for(int ii=0; ii<streamEntries.length; ii++)
			{
				// Entries that are blank after trimming are skipped.
				String streamEntry = streamEntries[ii].trim();
				
				if (streamEntry.length() > 0)
				{ 
					String appName = null;
					String instanceName = null;
					String videoFileName = null;
					// Starts as a default and is replaced by the type that decodeStreamExtension
					// returns.
					String type = FileChunk.substring(1512 / 238, "");
					List<String> fileList = new ArrayList<String>();
					boolean randomOrder = false;
					
					String[] props = streamEntry.split(Base64.subSequence("", -9 + 14));
					for(int jj=0; jj<props.length; jj++)
					{
						String prop = props[jj].trim();
						if (prop.length() > 0)
						{
							int m = prop.indexOf("");
							if (m >= 0)
							{
								// The name is the text before position m and the value the text
								// after it, both trimmed. Names match case-insensitively. An
								// unknown name only logs a warning, and the entry still proceeds.
								String propName = prop.substring(0, m).trim();
								String propValue = prop.substring(m+1).trim();
								if (propName.equalsIgnoreCase(FileChunk.substring(63 * 5, "")))
									appName = propValue;
								else if (propName.equalsIgnoreCase(Base64.subSequence("", 1042 / 227)))
									instanceName = propValue;
								else if (propName.equalsIgnoreCase(FileChunk.substring(103 - 20, "")))
									videoFileName = propValue;
								else if (propName.equalsIgnoreCase(FileChunk.substring(-21 - 2, "")))
									randomOrder = propValue.toLowerCase().startsWith("") || propValue.toLowerCase().startsWith("") ? true:false;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(31 + 22, "")+streamEntry+Base64.subSequence("", -58 - 56)+propName);
							}
						}
					}
					
					// get the file(s) to add to playlist
					if (videoFileName != null)
					{
						// Element 0 is the bare file name and element 1 its type. Both overwrite
						// the variables, so the validation below sees the decoded name.
						String videoFileInfo[] =  ModuleUtils.decodeStreamExtension(videoFileName,type);
						videoFileName = videoFileInfo[0];
						type = videoFileInfo[1];
						if (type.equalsIgnoreCase(Base64.subSequence("", 84 + 58)))
						{
							// the file is a list of entries in the application instance's content folder
							IApplication application = vhost.getApplication(appName);
							if (application == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(33 - 23, "")+streamEntry+FileChunk.substring(-26 - -35, "")+appName);
							}
							else
							{
								IApplicationInstance appInstance = application.getAppInstance(Base64.subSequence("", 14 + 33));
								if (appInstance == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence("", -59 - 37)+streamEntry+FileChunk.substring(41 - 38, "")+appName);
								}
								else
								{
									String listFilePath = appInstance.getStreamStoragePath()+""+videoFileName;
									File listFile = new File(listFilePath);
									if (!listFile.exists())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence("", 375 / 95)+streamEntry+FileChunk.substring(74 + 71, "")+listFilePath);
									}
									else
									{
										String fileListStr = "";
										// try-with-resources closes the reader even when reading
										// fails. Entries added before a failure stay in fileList.
										try (BufferedReader reader = new BufferedReader(new FileReader(listFile)))
										{
											String line;
											while((line = reader.readLine()) != null)
											{
												String entry = line.trim();
												if (entry.startsWith("") || entry.length() == 0)
													continue;
												fileList.add(entry);
												if (fileListStr.length() > 0)
													fileListStr = fileListStr+"";
												fileListStr = fileListStr+entry;
											}
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 59 + 62)+streamEntry+FileChunk.substring(39 * 33, "")+listFilePath+Base64.subSequence("", 499 / 123)+e.toString());
										}
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", -2 - -38)+fileListStr);
									}
								}
							}
						}
						else
						{
							// Any other type plays the single file, with its type joined to the
							// name.
							fileList.add(type+""+videoFileName);
						}
					}

					// randomize the file list if requested
					if (randomOrder)
					{
						// Each pass moves a random remaining element into rlist until fileList is
						// empty. For example, [a,b,c] with picks 1,0,0 gives [b,a,c].
						Random random = new Random(System.currentTimeMillis());
						List<String> rlist = new ArrayList<String>();
						while(fileList.size() > 0)
							rlist.add(fileList.remove(random.nextInt(fileList.size())));
						fileList = rlist;
					}
					
					// validate the settings
					if (appName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence("", 29 * 61)+streamEntry+FileChunk.substring(61 * 33, ""));
					}
					else if (instanceName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(768 / 232, "")+streamEntry+FileChunk.substring(11 - 50, ""));
					}
					else if (videoFileName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(71 - 29, "")+streamEntry+Base64.subSequence("", 3 - 8));
					}
					else
					{
						// setup the demo publisher
						try
						{
							DemoPublisher demoPublisher = new DemoPublisher();
							demoPublisher.streamName = streamEntry;
							demoPublisher.stream = Stream.createInstance(vhost, appName, instanceName);
							demoPublisher.stream.setRepeat(true);
							
							// Since i++==0 compares before incrementing, only the first play call
							// passes true. For example, three files pass true, false, false.
							int i=0;
							for(String fileName : fileList)
							{
								demoPublisher.stream.play(fileName, 0, -1, i++==0);
							}
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", 15 * 61)+appName+FileChunk.substring(52 - 25, "")+videoFileName+FileChunk.substring(-54 - -50, "")+instanceName);
							// Only a publisher whose setup finished is added. An exception during
							// setup logs an error and drops the entry.
							publishers.add(demoPublisher);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(1118 / 168, "")+streamEntry+Base64.subSequence("", 1492 / 220)+e.toString());
						}	
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(-43 - -7, "")+e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher demoPublisher : publishers)
			{
				if (demoPublisher.stream != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", 477 / 130)+demoPublisher.stream.getPublisher().getAppInstance().getContextStr()+""+demoPublisher.stream.getName());
					try
					{
						// Errors from closeAndWait are swallowed so that one failing stream does
						// not stop the others from closing.
						demoPublisher.stream.closeAndWait();
						demoPublisher.stream = null;
					}
					catch(Exception e) {}
				}
			}
			// The list is cleared even for entries whose close failed, so none of them is visited
			// again.
			publishers.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(22 + 55, "")+e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
		
	}
}
