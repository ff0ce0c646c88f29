/*
 * Watches the stream storage folders of chosen application instances and keeps one media caster
 * stream running for each matching file found there. onServerInit reads the server settings and
 * resolves each listed instance. It wraps each one in a StartupStreamsAppInstance stored in
 * appInstances, and starts a daemon StartupStreamsMonitorThread if any were registered. The thread
 * repeatedly scans each folder recursively. It starts streams for newly seen files whose names
 * match an extension filter and stops streams whose files are gone. onServerShutdownStart clears
 * the thread's running flag, which makes it leave its loop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Of the server listener callbacks, only onServerInit and onServerShutdownStart do any work.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Keyed by vhost name plus the instance's context string, and filled only in onServerInit
	 * before the monitor thread starts; the thread only reads it afterwards. Two entries that
	 * resolve to the same key leave only the later one.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was registered, and is reset to null once shutdown starts.
	 */
	private StartupStreamsMonitorThread monitorThread = null;

	public ServerListenerStartupStreamsMonitor()
    {
		
	}

	/*
	 * Server Listener Events
	 */
	
	public void onServerCreate(IServer server)
    {
		
	}
	
	public void onServerConfigLoaded(IServer server)
    {	
		
	}
	
	public void onServerInit(IServer server)
	{		
		WMSProperties serverProps = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(com.lanteza.util.Base64.subSequence("",33 * 5));
		
		String streamFolderNameDefault = "";
		// Minimum milliseconds between scans when the server property is absent, so by default a
		// folder is scanned at most about once per second.
		int monitorFrequencyDefault = 1000;
		String streamPrefixDefault = com.lanteza.util.Base64.subSequence("",109 - 54);
		String mediaCasterTypeDefault = com.lanteza.io.FileChunk.substring(1364 / 211,"");
		String streamExtensionFilterDefault = com.lanteza.io.FileChunk.substring(1221 / 198,"");
		
		String streamFolderName = serverProps.getPropertyStr(com.lanteza.io.FileChunk.substring(1194 / 212,""),streamFolderNameDefault);
		int monitorFrequency = serverProps.getPropertyInt(com.lanteza.util.Base64.subSequence("",15 * 19),monitorFrequencyDefault);
		String streamPrefix = serverProps.getPropertyStr(com.lanteza.util.Base64.subSequence("",85 + 58),streamPrefixDefault);	
		String mediaCasterType = serverProps.getPropertyStr(com.lanteza.util.Base64.subSequence("",4 + 116),mediaCasterTypeDefault);	
		String streamExtensionFilter = serverProps.getPropertyStr(com.lanteza.io.FileChunk.substring(1037 / 157,""),streamExtensionFilterDefault);	
		
		// Treating null as empty lets the length and split calls below run without a null check.
		if (streamFolderName == null)
			streamFolderName = "";
		
		// With no folder setting nothing is registered and no thread is started; only a warning is
		// logged.
		if (streamFolderName.length()<=0)
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(com.lanteza.io.FileChunk.substring(43 * 57,""));
		else
		{
			// The setting is a list of entries; each is trimmed and blank ones are skipped, so
			// stray separators or spaces do no harm.
			String monitorApps[] = streamFolderName.trim().split(com.lanteza.util.Base64.subSequence("",11 - 55));
			
			for(int i=0;i<monitorApps.length;i++)
			{
				String monitorAppName = monitorApps[i].trim();

				if (monitorAppName.length()<=0)
					continue;
				
				// Unless separators are found, the whole entry is the application name and the
				// vhost and instance names keep these defaults.
				String monitorApplicationName = monitorAppName;
				String monitorAppInstName = com.lanteza.io.FileChunk.substring(1021 / 194,"");
				String monitorVHostName = com.lanteza.util.Base64.subSequence("",1308 / 231);
				
				// When the separator is found, the text before it becomes the vhost name and the
				// rest is parsed as the application part.
				int vhostSepPos = monitorAppName.indexOf("");
				if (vhostSepPos>=0)
				{
					monitorVHostName = monitorAppName.substring(0, vhostSepPos);
					monitorApplicationName = monitorAppName.substring(vhostSepPos+1);
				}
				
				// Within the application part, the text after the separator is the instance name
				// and the text before it stays the application name.
				int appInstSepPos = monitorApplicationName.indexOf("");
				if (appInstSepPos>=0)
				{
					monitorAppInstName = monitorApplicationName.substring(appInstSepPos+1);
					monitorApplicationName = monitorApplicationName.substring(0, appInstSepPos);
				}
				
				IApplicationInstance appInstance = null;

				// An unknown vhost only logs a warning; appInstance stays null, so the entry falls
				// through to the warning below.
				IVHost vhost = VHostSingleton.getInstance(monitorVHostName); 
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(com.lanteza.io.FileChunk.substring(61 + 46,"")+monitorVHostName);
				}
				else
				{
					IApplication app = null;
					// The application lookup, instance fetch and timeout change all run under the
					// vhost's application write lock, and the finally block releases it even if a
					// lookup throws.
					WMSReadWriteLock rl = vhost.getApplicationLock();
					rl.writeLock().lock();
					
					try 
					{
						app = vhost.getApplication(monitorApplicationName);
						if(app != null)
							appInstance = app.getAppInstance(monitorAppInstName);
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(com.lanteza.util.Base64.subSequence("",120 - 116)+monitorApplicationName+com.lanteza.io.FileChunk.substring(633 / 105,""));
						}
						
						if (appInstance != null)
							appInstance.setApplicationTimeout(0);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(com.lanteza.io.FileChunk.substring(10 + 17,"")+e.toString());
					}
					finally 
					{
						rl.writeLock().unlock();
					}
				}
				
				// appInstance can only be non-null when the vhost was found, so vhost is never
				// null inside this branch.
				if (appInstance != null)
				{
					String monitorStreamName = vhost.getName() + "" + appInstance.getContextStr();
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.io.FileChunk.substring(17 * 31,"")+monitorStreamName);
					
					// The setters hand over the server-wide values first, then init lets the
					// instance's own properties override them. Calling init before the setters
					// would let the server values overwrite those overrides.
					StartupStreamsAppInstance mappInstance = new StartupStreamsAppInstance(monitorStreamName,appInstance);
					mappInstance.setMediaCasterType(mediaCasterType);
					mappInstance.setStreamPrefix(streamPrefix);
					mappInstance.setExtensionFilter(streamExtensionFilter);
					mappInstance.init();
					appInstances.put(monitorStreamName, mappInstance);
				}
				else
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(com.lanteza.util.Base64.subSequence("",16 - 62)+monitorAppName+""+monitorAppInstName);
			}
			
			// A daemon thread is started only when at least one instance was registered, so it
			// never keeps the JVM alive by itself.
			if (appInstances.size()>0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.util.Base64.subSequence("",-56 - 31));
				
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(com.lanteza.io.FileChunk.substring(42 + 107,""));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		
	}
	
	/**
	 * Only signals the thread to stop, without waiting for it; the thread exits at its next flag
	 * check, which comes after any scan in progress or within one sleep interval.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(com.lanteza.util.Base64.subSequence("",1196 / 243));
		
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
		
	}

	/*
	 *  Startup Streams Application Instance
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Files that currently have a stream, keyed by path relative to the storage folder. The
		 * touched flags mark which of them the current scan saw.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = com.lanteza.io.FileChunk.substring(49 - -22,"");
		String mediaCasterType = com.lanteza.io.FileChunk.substring(15 + 93,"");
		/**
		 * While this array is empty, the extension check in scanFiles matches no file, so no
		 * stream is started.
		 */
		String[] extensionFilters = new String[0]; 
		String  extensionFilterText = com.lanteza.io.FileChunk.substring(61 * 39,"");
		
		public StartupStreamsAppInstance(String name,IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}	
		
		/**
		 * Instance properties override the values set earlier, with those values as defaults. The
		 * filter text is then parsed into extensionFilters.
		 */
		public void init()
		{
			WMSProperties appInstanceProperties = appInstance.getProperties();
			streamPrefix = appInstanceProperties.getPropertyStr(com.lanteza.util.Base64.subSequence("",107 + 73),streamPrefix);
			mediaCasterType = appInstanceProperties.getPropertyStr(com.lanteza.io.FileChunk.substring(-30 - 54,""),mediaCasterType);
			extensionFilterText = appInstanceProperties.getPropertyStr(com.lanteza.io.FileChunk.substring(111 + 121,""),extensionFilterText);
		
			parseExtensionFilters();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.io.FileChunk.substring(113 - 2,"")+name+com.lanteza.util.Base64.subSequence("",5 * 39)+streamStoragePath);
		}
		
		/**
		 * Splits the filter text, trims each part and drops empty parts; for example, three parts
		 * with one blank give a two-element array. If none remain, the array is empty and no file
		 * matches.
		 */
		private final void parseExtensionFilters()
		{
			String[] extensionFilterParts = extensionFilterText.split(com.lanteza.io.FileChunk.substring(52 + 60,""));
			List<String> extensionFilterList = new ArrayList<String>();
			for(int i=0;i<extensionFilterParts.length;i++)
			{
				String extensionFilter = extensionFilterParts[i].trim();
				if (extensionFilter.length() > 0)
					extensionFilterList.add(extensionFilter);
			}
			
			if (extensionFilterList.size()>0)
			{
				 extensionFilters = new String[extensionFilterList.size()];
				 int n=0;
				 for(String extensionFilter : extensionFilterList)
				 {
					 extensionFilters[n] = extensionFilter;
					 n++;
				 }
			}
			else
				extensionFilters = new String[0];
		}
		
		/**
		 * First step of each scan: every known file is marked as not seen, and scanFiles re-marks
		 * the files still present.
		 */
		private final void clearTouched()
		{
			for(StartupStreamsFile file : files.values())
				file.setTouched(false);
		}
			
		/**
		 * After a scan, files still unmarked were not found, so their streams are to be stopped.
		 */
		private final List<String> getUntouchedFileNames()
		{
				List<String> fileNames = new ArrayList<String>();
			for(StartupStreamsFile file : files.values())
			{
				if (file.isTouched() == false)
					fileNames.add(file.getFileName());
			}
			return fileNames;
		}

		/**
		 * Walks the folder recursively. Matching files already known are marked touched, and
		 * unknown ones are added to newFiles. If listing a folder fails or returns null, that
		 * folder is skipped silently, so known files inside it stay untouched and their streams
		 * get stopped.
		 */
		private final void scanFiles(File targetDir,String fileNamePrefix,List<String> newFiles)
		{
			try {
				File[] files = null;
				try
				{
					files = targetDir.listFiles();
				}
				catch(Exception e)
				{
				}
				if (files == null)
					return;
				
				for(int i=0;i<files.length;i++)
				{
					File file = files[i];
					String fileName = file.getName();
					if (fileName.equals("") || fileName.equals(com.lanteza.io.FileChunk.substring(-3 - -44,"")))
						continue;
					
					if (file.isDirectory())
					{
						// Each nested folder name is added to the prefix, so files in subfolders
						// are keyed by their path relative to the storage folder.
						String prefix = fileNamePrefix;
						if (prefix.length()>0)
							prefix += "";
						scanFiles(file,prefix + fileName,newFiles);
					}
					else if (file.isFile())
					{
						// Check file extension
						int i1;
						// Case-insensitive suffix match that stops at the first matching filter. A
						// filter ".MP4" matches "clip.mp4", leaving i1 below the array length.
						for(i1=0;i1<extensionFilters.length;i1++)
						{
							if (fileName.toLowerCase().endsWith(extensionFilters[i1].toLowerCase()))
								break;
						}
						
						if (i1 != extensionFilters.length)
						{
							// extension filter matched
							if (fileNamePrefix.length()>0)
								fileName = fileNamePrefix + "" + fileName;
							
							// New files are only collected here; startStreams adds them to the
							// map.
							StartupStreamsFile mfile = this.files.get(fileName);
							if (mfile != null)
								mfile.setTouched(true);
							else
								newFiles.add(fileName);							
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		/**
		 * Each file is put in the map before its stream is started. If the start throws, the error
		 * is only logged and the file still counts as known, so it is not retried while it stays
		 * in the folder.
		 */
		private final void startStreams(List<String> newFiles)
		{
			for(String fileName : newFiles)
			{
				StartupStreamsFile newFile = new StartupStreamsFile(fileName);
				files.put(fileName, newFile);
			
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.util.Base64.subSequence("",124 + 91)+name+com.lanteza.util.Base64.subSequence("",21 * 39)+fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName,streamPrefix,mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(com.lanteza.io.FileChunk.substring(-65 - -25,"")+name+"" + fileName + com.lanteza.util.Base64.subSequence("",96 + 1) + e.toString());
				}
			}
		}
		
		/**
		 * The entry is removed before stopping, so a failed stop is only logged. If the file
		 * reappears later, it is treated as new and started again.
		 */
		private final void stopStreams(List<String> removedFiles)
		{
			for(String fileName : removedFiles)
			{
				files.remove(fileName);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.io.FileChunk.substring(235 / 56,"")+name+com.lanteza.util.Base64.subSequence("",204 / 37)+fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(com.lanteza.util.Base64.subSequence("",179 / 42)+name+"" + fileName + com.lanteza.util.Base64.subSequence("",768 / 199) + e.toString());
				}
			}
		}
		
		/**
		 * One scan pass. The untouched list must be taken before startStreams adds new entries,
		 * whose touched flag starts false; otherwise new files would be stopped at once. If the
		 * storage path is null or missing, nothing is started or stopped.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					File sdir = new File(streamStoragePath);
					if (sdir.exists())
					{
						clearTouched();
						List<String> newFiles = new ArrayList<String>();
						scanFiles(sdir, "", newFiles);
						List<String> removedFiles = getUntouchedFileNames();
						startStreams(newFiles);
						stopStreams(removedFiles);
					}
				}
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(com.lanteza.io.FileChunk.substring(455 / 71,"")+name+com.lanteza.util.Base64.subSequence("",15 - -11)+e.toString());	
			}
		}

		public String getStreamPrefix() 
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) 
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() 
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) 
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}
		
		public void setExtensionFilter(String[] efilter)
		{
			extensionFilters = efilter;
		}
		
		/**
		 * Only stores the text; it takes effect when init calls parseExtensionFilters, whereas the
		 * array setter replaces the filters directly.
		 */
		public void setExtensionFilter(String efilter)
		{
			extensionFilterText = efilter;
		}
		
	}
	
	/*
	 *  Startup Streams File
	 */
	class StartupStreamsFile
	{
		/**
		 * New entries start untouched; only scanFiles sets the flag to true.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fname)
		{
			fileName = fname;
		}
		
		public boolean isTouched() {
			return touched;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		public String getFileName() {
			return fileName;
		}
	}
	
	/*
	 * Monitor Threads
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		/**
		 * monitorFrequency is the minimum gap in milliseconds between scans, and sleepMillis is
		 * how often the thread checks for that. With 1000 and 250, the next scan starts about 1000
		 * to 1250 ms after the previous one ends.
		 */
		int monitorFrequency = 1000;
		int sleepMillis = 250;
		
		/**
		 * A negative value forces a scan on the first loop pass.
		 */
		long lastRunTime = -1;
		/**
		 * Read and written only inside synchronized(this), so the stop request from the server
		 * thread is seen by this thread.
		 */
		boolean running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int mfreq)
		{
			monitorFrequency = mfreq;
		}
		
		@Override
		public void run()
		{		
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.io.FileChunk.substring(103 + 18,""));
			
			while(true)
			{
				synchronized(this)
				{
					if (running == false)
						break;
				}
				
				long currentTime = System.currentTimeMillis();
				
				if (lastRunTime<0 || (currentTime - lastRunTime >= monitorFrequency))
				{
					Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator();
					while(iter.hasNext())
					{
						StartupStreamsAppInstance minst = iter.next();
						minst.run();
					}
					// Taken after all instances are scanned, so the interval is counted from the
					// end of the previous pass.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// Checking again before sleeping lets a stop that arrived during a scan end
					// the loop without one more sleep.
					synchronized(this)
					{
						if (running == false)
							break;
					}
										
					// An interrupted sleep is caught and logged, and the loop goes on; only the
					// running flag ends it.
					Thread.currentThread().sleep(sleepMillis);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(com.lanteza.io.FileChunk.substring(343 / 87,"")+e.toString());
				}
				
			}	
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(com.lanteza.util.Base64.subSequence("",335 / 56));			
		}
		
	}
	
}
