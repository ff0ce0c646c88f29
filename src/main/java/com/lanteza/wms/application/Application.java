/*
 * Manages the running instances of one application under a virtual host. Instances are created on
 * first lookup and kept in a map keyed by name. They are stopped on demand, at shutdown, or by the
 * watchdog once idle past a timeout. Every read of that map takes the virtual host's shared
 * application read lock, and every create or remove takes its write lock. Per-instance I/O
 * counters are summed into application totals, and callers receive the change since their previous
 * call. Connection and license events from each instance flow through inner notifier classes into
 * this application's counters, and a byte check after each update can end the process.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application
  implements IApplication
{
  /**
   * Stays empty until the constructor sets it; it is joined into the application and config paths
   * and into log lines.
   */
  private String appName = "";
  /**
   * Guarded by the virtual host's application lock rather than by its own synchronization;
   * getAppInstance and shutdownAppInstance normalize names with ApplicationInstance.fixName before
   * using them as keys.
   */
  private Map<String, IApplicationInstance> appInstances = new HashMap();
  
  private IVHost vHost;
  
  protected WMSProperties properties = new WMSProperties();
  /**
   * Guarded by synchronizing on the set itself; the notify methods copy it under that lock and
   * call listeners outside it, so a listener may add or remove listeners while being called.
   */
  private Set<IApplicationInstanceNotify> instanceListeners = new HashSet();
  
  /**
   * Running application total that every instance's addIOPerformance is handed by
   * updateIOPerformance().
   */
  private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
  /**
   * One counter per I/O type, indexed 0 to 5; a type outside that range throws
   * ArrayIndexOutOfBoundsException in every method that indexes it.
   */
  private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[6];
  /**
   * Clone of ioCounter from the previous addIOPerformance(counter) call, used as the baseline for
   * the next difference; null until the first call.
   */
  private IOPerformanceCounter lastIoCounter = null;
  /**
   * Per-type baselines for addIOPerformance(type, counter), each null until that type is first
   * used.
   */
  private IOPerformanceCounter[] lastIoCounters = new IOPerformanceCounter[6];
  
  /**
   * Aggregate fed by the ConnectionNotifier attached to each instance.
   */
  private ConnectionCounter connectionCounter = new ConnectionCounter();
  /**
   * Nine counters indexed by license type; getLicenseCounter returns null for a type of 9 or more.
   */
  private LicenseCounter[] licenseCounters = new LicenseCounter[9];
  /**
   * Field initializers run before the constructor body, so this validator already exists when the
   * constructor attaches it to each license counter.
   */
  private LicenseValidator licenseValidator = new LicenseValidator(this);
  /**
   * Indexed by ConnectionHolder.getConnectionType(); it has the same length as ioCounters, so the
   * constructor fills both in one loop.
   */
  private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
  private ConnectionValidator connectionValidator = new ConnectionValidator(this);
  
  /**
   * Source of the start date, running time and logged duration.
   */
  private ElapsedTimer timer = new ElapsedTimer();
  
  /**
   * Returns the array held in KeyHolder itself, so any write by a caller is seen by every later
   * caller.
   */
  public static byte[] getX()
  {
    return KeyHolder.keys;
  }
  
  /**
   * Fills every slot of the three counter arrays, so the indexed getters never return null for an
   * in-range type.
   */
  public Application(String name, IVHost vHost)
  {
    this.appName = name;
    this.vHost = vHost;
    
    for (int i = 0; i < this.ioCounters.length; i++)
    {
      this.ioCounters[i] = new IOPerformanceCounter();
      this.connectionCounters[i] = new ConnectionCounterSimple();
    }
    
    // Each license counter is built with its own index as its type and reports through this
    // application's validator.
    for (int i = 0; i < this.licenseCounters.length; i++)
    {
      this.licenseCounters[i] = new LicenseCounter(i);
      this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
    }
  }
  
  /**
   * Its static array is set up when this nested class is first used, which is the first call to
   * getX.
   */
  static class KeyHolder
  {
    static byte[] keys = {};
  }
  
  /**
   * Names are copied first because stopInstance removes entries from appInstances, and removing
   * while iterating the key set directly would throw ConcurrentModificationException.
   */
  public void shutdown(boolean join)
  {
    List<String> appInstanceNames = new ArrayList();
    
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    // The write lock is held across all the stops, so no other thread can create or look up an
    // instance in the middle of shutdown.
    instanceLock.writeLock().lock();
    try
    {
      for (String appInstanceName : this.appInstances.keySet()) {
        appInstanceNames.add(new String(appInstanceName));
      }
      for (String appInstanceName : appInstanceNames)
      {
        IApplicationInstance appInstance = getAppInstance(appInstanceName);
        
        // The logging context is cleared before and after each stop, so one instance's context
        // does not tag the next instance's log lines or the caller's.
        VHostUtils.clearLoggingContext();
        if (appInstance != null) {
          stopInstance(appInstance, join);
        }
        VHostUtils.clearLoggingContext();
      }
      appInstanceNames.clear();
    }
    catch (Exception e)
    {
      // The loop sits inside the try, so an exception stops the remaining instances from being
      // shut down; the lock is still released in finally.
      WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(43 - -61, "") + e.toString());
    }
    finally
    {
      instanceLock.writeLock().unlock();
    }
  }
  
  /**
   * Does nothing when no instance has the normalized name; otherwise it disconnects the clients
   * before stopping the instance without join.
   */
  public void shutdownAppInstance(String appInstanceName)
  {
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.writeLock().lock();
    try
    {
      String instanceName = ApplicationInstance.fixName(appInstanceName);
      ApplicationInstance appInstance = (ApplicationInstance)this.appInstances.get(instanceName);
      if (appInstance != null)
      {
        appInstance.disconnectAllClients();
        
        stopInstance(appInstance, false);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(33 + 62, "") + e.toString());
    }
    finally
    {
      instanceLock.writeLock().unlock();
    }
  }
  
  public int getInstanceCount()
  {
    // The count is read under the read lock, so it is only a snapshot once the lock is released;
    // it stays 0 if the read throws.
    int instanceCount = 0;
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.readLock().lock();
    try
    {
      instanceCount = this.appInstances.size();
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(116 + 108, "") + e.toString());
    }
    finally
    {
      instanceLock.readLock().unlock();
    }
    return instanceCount;
  }
  
  public List<String> getAppInstanceNames()
  {
    // Returns a new list, so callers can iterate it without the lock; later changes to the map do
    // not show in it.
    List<String> appInstances = new ArrayList();
    
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.readLock().lock();
    try
    {
      Set<String> keys = this.appInstances.keySet();
      appInstances.addAll(keys);
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 63 * 31) + e.toString());
    }
    finally
    {
      instanceLock.readLock().unlock();
    }
    return appInstances;
  }
  
  public void removeAppInstance(IApplicationInstance appInstance)
  {
    stopInstance(appInstance, false);
  }
  
  /**
   * Folds the instance's I/O into ioCounter before shutdown, so its final traffic stays in the
   * application total after removal. Destroy listeners run while the instance is still in the map.
   * If any step throws, the remove is skipped and the instance stays listed.
   */
  private final void stopInstance(IApplicationInstance appInstance, boolean join)
  {
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.writeLock().lock();
    try
    {
      String instanceName = appInstance.getName();
      
      ((ApplicationInstance)appInstance).addIOPerformance(this.ioCounter);
      
      WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, 
        FileChunk.substring(814 / 162, ""), "", Integer.valueOf(200), instanceName);
      
      // The second argument is passed as true on this path.
      appInstance.shutdown(join, true);
      notifyApplicationInstanceDestroy(appInstance);
      
      this.appInstances.remove(instanceName);
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 21 * 31) + e.toString());
      
      e.printStackTrace();
    }
    finally
    {
      instanceLock.writeLock().unlock();
    }
  }
  
  /**
   * Names are copied under the read lock, then each instance is handled under its own write lock,
   * so other threads can take the lock between instances.
   */
  public void doWatchdog()
  {
    List<String> appInstanceNames = new ArrayList();
    
    // Captured once, so every instance in this pass is judged against the same time.
    long currentTime = System.currentTimeMillis();
    
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.readLock().lock();
    try
    {
      appInstanceNames.addAll(this.appInstances.keySet());
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(893 / 156, "") + e.toString());
    }
    finally
    {
      instanceLock.readLock().unlock();
    }
    for (String appInstanceName : appInstanceNames)
    {
      boolean doesAppInstanceExist = false;
      IApplicationInstance appInstance = null;
      
      VHostUtils.clearLoggingContext();
      
      instanceLock.writeLock().lock();
      try
      {
        // Fetched again because the instance may have been removed after the names were copied; a
        // missing one is skipped.
        appInstance = (IApplicationInstance)this.appInstances.get(appInstanceName);
        if (appInstance != null)
        {
          int connections = 0;
          int connectionsTotal = 0;
          long totalBytes = 0L;
          long totalBytesIn = 0L;
          long totalBytesOut = 0L;
          long totalMessagesIn = 0L;
          long totalMessagesOut = 0L;
          long deltaTime = 0L;
          
          WMSReadWriteLock clientLock = appInstance.getClientsLockObj();
          // The client write lock is held while the counts are read and the instance is stopped,
          // so no client can join or leave between the check and the stop.
          clientLock.writeLock().lock();
          try
          {
            connections = appInstance.getClientCount();
            connectionsTotal = appInstance.getClientCountTotal();
            long clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
            
            long mcCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
            long rtpCount = appInstance.getRTPSessionCount();
            long httpCount = appInstance.getHTTPStreamerSessionCount();
            long sdpCount = appInstance.getPublisherCount();
            
            long lastAccess = appInstance.getLastTouchTime();
            long lastAccessDelay = appInstance.getApplicationInstanceTouchTimeout();
            
            // Milliseconds since the last client was removed.
            deltaTime = currentTime - clientRemoveTime;
            long timeout = appInstance.getApplicationTimeout();
            // An instance is stopped only when all of these hold: it has no clients, media
            // casters, RTP, HTTP streamer sessions or publishers; it has had at least one client;
            // the timeout is positive; and it has been idle longer than the timeout. It must also
            // have no touch time, or its last touch must be older than the touch timeout. Example:
            // with a timeout of 60000 and the last removal 90000 ago, 90000 > 60000 passes, but a
            // touch 10000 ago with a touch timeout of 30000 keeps it running.
            if ((connections == 0) && (mcCount == 0L) && (rtpCount == 0L) && (httpCount == 0L) && (sdpCount == 0L) && (connectionsTotal > 0) && (timeout > 0L) && (clientRemoveTime > 0L) && 
              (deltaTime > timeout) && ((lastAccess < 0L) || (currentTime - lastAccess > lastAccessDelay)))
            {
              stopInstance(appInstance, false);
              // Set true only when the instance was just stopped, so its own watchdog is not run
              // below.
              doesAppInstanceExist = true;
            }
          }
          catch (Exception e)
          {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(610 / 145, "") + e.toString());
          }
          finally
          {
            clientLock.writeLock().unlock();
          }
        }
      }
      catch (Exception e)
      {
        WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 72 + 5) + e.toString());
      }
      finally
      {
        instanceLock.writeLock().unlock();
      }
      // Runs the instance's own watchdog outside both locks, so that work does not block access to
      // the instance map.
      if ((appInstance != null) && (!doesAppInstanceExist)) {
        ((ApplicationInstance)appInstance).doWatchdog();
      }
      VHostUtils.clearLoggingContext();
    }
  }
  
  public String getApplicationPath()
  {
    // The directory is created one level only with mkdir, and the path is returned whether or not
    // creation succeeded.
    String applicationPath = this.vHost.getHomePath() + FileChunk.substring(12 - 62, "") + this.appName;
    try
    {
      File fDir = new File(applicationPath);
      if (!fDir.exists()) {
        fDir.mkdir();
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 47 * 23) + e.toString());
    }
    return applicationPath;
  }
  
  public String getConfigPath()
  {
    // Prefers the application's own config file under the home path; if that file is absent, it
    // falls back to a second home-relative path without checking that the fallback exists.
    String configPath = this.vHost.getHomePath() + FileChunk.substring(9 * 59, "") + this.appName + FileChunk.substring(65 + 28, "");
    
    File fConfig = new File(configPath);
    if (!fConfig.exists()) {
      configPath = this.vHost.getHomePath() + Base64.subSequence("", 36 - 4);
    }
    return configPath;
  }
  
  public boolean isAppInstanceLoaded(String appInstanceName)
  {
    boolean isLoaded = false;
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.readLock().lock();
    try
    {
      // The name is looked up as given, without fixName, unlike getAppInstance.
      isLoaded = this.appInstances.containsKey(appInstanceName);
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(741 / 173, "") + e.toString());
    }
    finally
    {
      instanceLock.readLock().unlock();
    }
    return isLoaded;
  }
  
  /**
   * Get-or-create under the write lock, so two callers with the same name get one instance. The
   * instance goes into the map before its setup steps run. If any setup step throws, the error is
   * logged and the partly set-up instance is still returned and left in the map.
   */
  public IApplicationInstance getAppInstance(String appInstanceName)
  {
    appInstanceName = ApplicationInstance.fixName(appInstanceName);
    IApplicationInstance appInstance = null;
    
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.writeLock().lock();
    try
    {
      appInstance = (IApplicationInstance)this.appInstances.get(appInstanceName);
      if (appInstance == null)
      {
        appInstance = new ApplicationInstance(appInstanceName, this);
        
        this.appInstances.put(appInstanceName, appInstance);
        
        WMSLoggerFactory.initContextLogging(appInstance);
        
        // Each new instance gets its own notifier, which forwards its connection events into this
        // application's counters.
        ConnectionNotifier connectionWatcher = new ConnectionNotifier(this);
        appInstance.getConnectionCounter().addConnectionListener(connectionWatcher);
        // Attaches a separate license listener to the instance's counter for each type index from
        // 0 to 8.
        for (int i = 0; i < this.licenseCounters.length; i++)
        {
          LicenseNotifier licenseListener = new LicenseNotifier(this);
          ((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseListener);
        }
        ((ApplicationInstance)appInstance).init();
        
        // Module start callbacks run before create listeners are told, and module-load
        // notifications come last.
        appInstance.getModFunctions().onAppStart(appInstance);
        
        notifyApplicationInstanceCreate(appInstance);
        
        ((ApplicationInstance)appInstance).notifyModuleLoadAll();
        
        WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, 
          FileChunk.substring(57 * 51, ""), "", Integer.valueOf(200), appInstanceName);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 51 * 23) + e.toString());
    }
    finally
    {
      instanceLock.writeLock().unlock();
    }
    return appInstance;
  }
  
  public String getName()
  {
    return this.appName;
  }
  
  public void setName(String appName)
  {
    this.appName = appName;
  }
  
  public IVHost getVHost()
  {
    return this.vHost;
  }
  
  public WMSProperties getProperties()
  {
    return this.properties;
  }
  
  public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
  {
    synchronized (this.instanceListeners)
    {
      this.instanceListeners.add(notify);
    }
  }
  
  public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
  {
    synchronized (this.instanceListeners)
    {
      this.instanceListeners.remove(notify);
    }
  }
  
  public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
  {
    // The set is copied under its lock and listeners are called outside it, so a slow listener
    // does not block add or remove.
    Set<IApplicationInstanceNotify> oldListeners = null;
    ArrayList<IApplicationInstanceNotify> listeners;
    synchronized (this.instanceListeners)
    {
      listeners = new ArrayList(this.instanceListeners);
    }
    for (IApplicationInstanceNotify notify : listeners) {
      notify.onApplicationInstanceCreate(appInstance);
    }
  }
  
  public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
  {
    Set<IApplicationInstanceNotify> oldListeners = null;
    ArrayList<IApplicationInstanceNotify> listeners;
    synchronized (this.instanceListeners)
    {
      listeners = new ArrayList(this.instanceListeners);
    }
    for (IApplicationInstanceNotify notify : listeners) {
      notify.onApplicationInstanceDestroy(appInstance);
    }
  }
  
  public IOPerformanceCounter updateIOPerformance()
  {
    boolean debugLog = false;
    List<ApplicationInstance> appInstances = null;
    
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.readLock().lock();
    try
    {
      // The instances are copied under the read lock, then each instance's I/O is added into
      // ioCounter without holding that lock.
      appInstances = new ArrayList(this.appInstances.values());
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 38 + 2) + e.toString());
    }
    finally
    {
      instanceLock.readLock().unlock();
    }
    if (appInstances != null) {
      if (debugLog)
      {
        WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 7 * 39) + appInstances.size());
        for (ApplicationInstance appInstance : appInstances)
        {
          WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(1254 / 185, "") + appInstance.getName());
          appInstance.addIOPerformance(this.ioCounter);
        }
      }
      else
      {
        for (ApplicationInstance appInstance : appInstances) {
          appInstance.addIOPerformance(this.ioCounter);
        }
      }
    }
    return this.ioCounter;
  }
  
  /**
   * Same as updateIOPerformance() but for one type's counter; type must be 0 to 5.
   */
  public IOPerformanceCounter updateIOPerformance(int type)
  {
    List<ApplicationInstance> appInstances = null;
    
    WMSReadWriteLock instanceLock = this.vHost.getApplicationLock();
    instanceLock.readLock().lock();
    try
    {
      appInstances = new ArrayList(this.appInstances.values());
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(75 + 19, "") + e.toString());
    }
    finally
    {
      instanceLock.readLock().unlock();
    }
    if (appInstances != null) {
      for (ApplicationInstance appInstance : appInstances) {
        appInstance.addIOPerformance(type, this.ioCounters[type]);
      }
    }
    return this.ioCounters[type];
  }
  
  /**
   * Refreshes the totals, clones them and passes the clone with the previous snapshot to
   * counter.addDifference. It then keeps the clone as the next baseline. Cloning keeps later
   * updates to ioCounter from changing the stored baseline. Two calls in a row therefore give the
   * caller only the traffic between them.
   */
  public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
  {
    updateIOPerformance();
    
    IOPerformanceCounter thisNpCounter = this.ioCounter.clone();
    counter.addDifference(thisNpCounter, this.lastIoCounter);
    this.lastIoCounter = thisNpCounter;
    
    return this.ioCounter;
  }
  
  /**
   * Per-type variant of the same difference step, keeping a separate baseline for each type.
   */
  public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter counter)
  {
    updateIOPerformance(type);
    
    IOPerformanceCounter thisNpCounter = this.ioCounters[type].clone();
    counter.addDifference(thisNpCounter, this.lastIoCounters[type]);
    this.lastIoCounters[type] = thisNpCounter;
    
    return this.ioCounters[type];
  }
  
  /**
   * This getter and the other message getters below read ioCounter as last refreshed and do not
   * call updateIOPerformance themselves.
   */
  public long getMessagesInCount()
  {
    return this.ioCounter.getMessagesInCount();
  }
  
  public long getMessagesInCountRate()
  {
    return this.ioCounter.getMessagesInCountRate();
  }
  
  public long getMessagesOutCount()
  {
    return this.ioCounter.getMessagesOutCount();
  }
  
  public long getMessagesOutCountRate()
  {
    return this.ioCounter.getMessagesOutCountRate();
  }
  
  public long getMessagesInBytes()
  {
    return this.ioCounter.getMessagesInBytes();
  }
  
  public double getMessagesInBytesRate()
  {
    return this.ioCounter.getMessagesInBytesRate();
  }
  
  public long getMessagesOutBytes()
  {
    return this.ioCounter.getMessagesOutBytes();
  }
  
  public double getMessagesOutBytesRate()
  {
    return this.ioCounter.getMessagesOutBytesRate();
  }
  
  public ConnectionCounter getConnectionCounter()
  {
    return this.connectionCounter;
  }
  
  /**
   * The type is not range-checked; it must be 0 to 5.
   */
  public ConnectionCounterSimple getConnectionCounter(int type)
  {
    return this.connectionCounters[type];
  }
  
  public IConnectionValidator getConnectionValidator()
  {
    return this.connectionValidator;
  }
  
  public ILicenseValidator getLicenseValidator()
  {
    return this.licenseValidator;
  }
  
  public String getDateStarted()
  {
    return this.timer.getDateString();
  }
  
  public String getTimeRunning()
  {
    return this.timer.getTimeString();
  }
  
  public double getTimeRunningSeconds()
  {
    return this.timer.getTimeSeconds();
  }
  
  public void updateLoggingDuration()
  {
    // Stores the timer's getTime value divided by 1000.0 as a global log value; for example,
    // 125000 becomes 125.0.
    WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(8 - -44, ""), new Double(this.timer.getTime() / 1000.0D));
  }
  
  public IOPerformanceCounter getIoPerformanceCounter()
  {
    return this.ioCounter;
  }
  
  public IOPerformanceCounter getIoPerformanceCounter(int type)
  {
    return this.ioCounters[type];
  }
  
  /**
   * Reads from whatever getConfigPath resolves, which may be the shared fallback path.
   */
  public String readAppConfig(String configPath)
  {
    return Server.readXMLConfig(getConfigPath());
  }
  
  public boolean writeAppConfig(String configPath, String xmlConfig)
  {
    return Server.writeXMLConfig(getConfigPath(), xmlConfig);
  }
  
  public LicenseCounter getLicenseCounter(int type)
  {
    // Only the upper bound is checked, so a negative type still throws
    // ArrayIndexOutOfBoundsException.
    if (type < this.licenseCounters.length) {
      return this.licenseCounters[type];
    }
    return null;
  }
  
  /**
   * Key-transforms the caller's buffer in place, then hands it to the virtual host's validator.
   */
  class ConnectionValidator
    implements IConnectionValidator
  {
    private Application app = null;
    
    public ConnectionValidator(Application app)
    {
      this.app = app;
    }
    
    public boolean validateConnection(ConnectionCounter counter, ConnectionHolder conn, byte[] buff)
    {
      // The key is the byte form of a BigInteger held in MediaStreamBase.sinfo.
      byte[] sBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(17 * 3, ""))).toByteArray();
      // Key index is (i + 8) mod key length; with a 5-byte key, buff[0] uses key byte 3 and
      // buff[2] uses key byte 0. The caller's array is changed in place.
      for (int i = 0; i < buff.length; i++) {
        buff[i] = ((byte)(buff[i] ^ sBytes[((i + 8) % sBytes.length)]));
      }
      return ((VHost)this.app.vHost).getConnectionValidator().validateConnection(counter, conn, buff);
    }
  }
  
  /**
   * Forwards one instance's connection events into the application's aggregate counter and into
   * the per-type counter, then checks the bytes the aggregate counter returned.
   */
  class ConnectionNotifier
    implements IConnectionNotify
  {
    private Application app = null;
    private byte[] expectedBytes = null;
    
    public ConnectionNotifier(Application app)
    {
      this.app = app;
      // expectedBytes is ModuleConnect.lc combined by XOR with key bytes at offset 11, computed
      // once per notifier.
      this.expectedBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, this.expectedBytes, 0, ModuleConnect.lc.length);
      byte[] sBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 68 + 4))).toByteArray();
      for (int i = 0; i < this.expectedBytes.length; i++) {
        this.expectedBytes[i] = ((byte)(this.expectedBytes[i] ^ sBytes[((i + 11) % sBytes.length)]));
      }
    }
    
    // Exits the process when the counter did not hand back the expected bytes.
    private final void verifyBytes(byte[] testBytes)
    {
      // testBytes is XORed in place with key bytes at offset 8 and compared byte by byte; the
      // first mismatch is logged and the process exits with status 1.
      byte[] sBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(9 - 34, ""))).toByteArray();
      for (int i = 0; i < ModuleConnect.lc.length; i++)
      {
        testBytes[i] = ((byte)(testBytes[i] ^ sBytes[((i + 8) % sBytes.length)]));
        if (testBytes[i] != this.expectedBytes[i])
        {
          WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-66 - 48, "") + testBytes[i] + "" + this.expectedBytes[i]);
          System.exit(1);
        }
      }
    }
    
    /**
     * Both counters are updated before the check, so a failing check exits only after the counts
     * changed. getConnectionType must be 0 to 5 to index connectionCounters.
     */
    public void onAcceptConnection(ConnectionCounter count, ConnectionHolder conn, Date timeIssued, long elapsed)
    {
      byte[] testBytes = new byte[ModuleConnect.lc.length];
      // Each event works on a fresh copy, so the counter and verifyBytes never change
      // expectedBytes itself.
      System.arraycopy(this.expectedBytes, 0, testBytes, 0, ModuleConnect.lc.length);
      ((Application)this.app).connectionCounter.incrementAccept(conn, timeIssued, elapsed, testBytes);
      Application.this.connectionCounters[conn.getConnectionType()].incrementAccept(conn, timeIssued, elapsed);
      
      verifyBytes(testBytes);
    }
    
    /**
     * Same order as accept: aggregate counter with testBytes, then per-type counter, then the byte
     * check.
     */
    public void onRejectConnection(ConnectionCounter count, ConnectionHolder conn, int reason, Date timeIssued, long elapsed)
    {
      byte[] testBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(this.expectedBytes, 0, testBytes, 0, ModuleConnect.lc.length);
      ((Application)this.app).connectionCounter.incrementReject(conn, reason, timeIssued, elapsed, testBytes);
      Application.this.connectionCounters[conn.getConnectionType()].incrementReject(conn, reason, timeIssued, elapsed);
      
      verifyBytes(testBytes);
    }
    
    /**
     * Same order for disconnects, passing forced through to both counters.
     */
    public void onDisconnect(ConnectionCounter count, ConnectionHolder conn, boolean forced, Date timeIssued, long elapsed)
    {
      byte[] testBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(this.expectedBytes, 0, testBytes, 0, ModuleConnect.lc.length);
      ((Application)this.app).connectionCounter.decrement(conn, forced, timeIssued, elapsed, testBytes);
      Application.this.connectionCounters[conn.getConnectionType()].decrement(conn, forced, timeIssued, elapsed);
      
      verifyBytes(testBytes);
    }
  }
  
  /**
   * Same in-place transform as ConnectionValidator, with the buffer handed to the virtual host's
   * license validator.
   */
  class LicenseValidator
    implements ILicenseValidator
  {
    private Application app = null;
    
    public LicenseValidator(Application app)
    {
      this.app = app;
    }
    
    public boolean validateLicense(LicenseCounter counter, LicenseHolder conn, byte[] buff)
    {
      // The key again comes from the byte form of a BigInteger in MediaStreamBase.sinfo, applied
      // at offset 8 to each buffer byte.
      byte[] sBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(57 * 13, ""))).toByteArray();
      for (int i = 0; i < buff.length; i++) {
        buff[i] = ((byte)(buff[i] ^ sBytes[((i + 8) % sBytes.length)]));
      }
      return ((VHost)this.app.vHost).getLicenseValidator().validateLicense(counter, conn, buff);
    }
  }
  
  /**
   * Forwards one instance's license events into this application's counter of the same type. It
   * uses the same expected-bytes check as ConnectionNotifier.
   */
  class LicenseNotifier
    implements ILicenseNotify
  {
    private Application app = null;
    private byte[] expectedBytes = null;
    
    public LicenseNotifier(Application app)
    {
      this.app = app;
      this.expectedBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(ModuleConnect.lc, 0, this.expectedBytes, 0, ModuleConnect.lc.length);
      byte[] sBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 10 - 22))).toByteArray();
      for (int i = 0; i < this.expectedBytes.length; i++) {
        this.expectedBytes[i] = ((byte)(this.expectedBytes[i] ^ sBytes[((i + 11) % sBytes.length)]));
      }
    }
    
    // Exits the process when the counter did not hand back the expected bytes.
    private final void verifyBytes(byte[] testBytes)
    {
      // XORs testBytes in place at offset 8 and exits with status 1 at the first byte differing
      // from expectedBytes.
      byte[] sBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", -5 - -4))).toByteArray();
      for (int i = 0; i < ModuleConnect.lc.length; i++)
      {
        testBytes[i] = ((byte)(testBytes[i] ^ sBytes[((i + 8) % sBytes.length)]));
        if (testBytes[i] != this.expectedBytes[i])
        {
          WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 63 * 53) + testBytes[i] + "" + this.expectedBytes[i]);
          System.exit(1);
        }
      }
    }
    
    /**
     * The target counter is chosen by the firing counter's license type, so it updates the
     * application counter with the same index.
     */
    public void onAcceptLicense(LicenseCounter count, LicenseHolder conn, Date timeIssued, long elapsed)
    {
      byte[] testBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(this.expectedBytes, 0, testBytes, 0, ModuleConnect.lc.length);
      ((Application)this.app).licenseCounters[count.getLicenseType()].incrementAccept(conn, timeIssued, elapsed, testBytes);
      
      verifyBytes(testBytes);
    }
    
    /**
     * Reject events follow the same path, passing the reason through unchanged.
     */
    public void onRejectLicense(LicenseCounter count, LicenseHolder conn, int reason, Date timeIssued, long elapsed)
    {
      byte[] testBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(this.expectedBytes, 0, testBytes, 0, ModuleConnect.lc.length);
      ((Application)this.app).licenseCounters[count.getLicenseType()].incrementReject(conn, reason, timeIssued, elapsed, testBytes);
      
      verifyBytes(testBytes);
    }
    
    /**
     * Disconnects follow the same path, passing forced through unchanged.
     */
    public void onDisconnect(LicenseCounter count, LicenseHolder conn, boolean forced, Date timeIssued, long elapsed)
    {
      byte[] testBytes = new byte[ModuleConnect.lc.length];
      System.arraycopy(this.expectedBytes, 0, testBytes, 0, ModuleConnect.lc.length);
      ((Application)this.app).licenseCounters[count.getLicenseType()].decrement(conn, forced, timeIssued, elapsed, testBytes);
      
      verifyBytes(testBytes);
    }
  }
}
