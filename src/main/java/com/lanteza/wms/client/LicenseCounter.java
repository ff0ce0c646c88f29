/*
 * Counts license grants, rejections and releases for one license type fixed at construction. It
 * keeps totals, a current count, last-event times and per-reason reject data, and it notifies
 * ILicenseNotify listeners after each recorded event. acceptConnection, rejectConnection and
 * disconnect ask the LicenseHolder whether the event counts before recording it. Every path that
 * records an event first runs checkKey on the caller's byte array and XORs that array in place.
 * The counters use this object's monitor, the listener list its own monitor, and the lazily
 * derived key a read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set only by the constructor and read only by getLicenseType.
	 */
	private int licenseType = 0;
	/**
	 * Each recorded accept and each recorded reject adds one; nothing in this class lowers it.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed directly by the reject reason, so only reasons 0 and 1 are valid.
	 */
	private long[] rejectsByReason = new long[2];

	/**
	 * Goes up on each recorded accept and down only on disconnects whose adjust flag is true.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedTimeByReason = new Date[2];
	private long[] lastRejectedStampByReason = new long[2];

	/**
	 * When null, validateNewConnection accepts every license request.
	 */
	private ILicenseValidator validator = null;
	
	/**
	 * Locked on itself rather than on this, so registering listeners does not wait on counter
	 * updates.
	 */
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();

	/**
	 * Null until the first checkKey call derives it from ModuleConnect.lc; it is guarded by lock.
	 */
	private byte key[] = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();


	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		resetCounters();
	}

	private final void resetCounters()
	{
		// The loop bound comes from rejectsByReason.length, so the three per-reason arrays must
		// stay the same length.
		for (int i = 0; i < rejectsByReason.length; i++)
		{
			rejectsByReason[i] = 0;
			lastRejectedTimeByReason[i] = null;
			lastRejectedStampByReason[i] = 0;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] bs)
	{
		if (validator == null)
			return true;
		
		return validator.validateLicense(this, holder, bs);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] bs)
	{
		// Only a successful grab leads to checkKey and counting. A failed grab still XORs bs in
		// place but records nothing and notifies no one.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), bs);
		}
		else
		{
			String RD = com.lanteza.util.Base64.subSequence("", -33 - 41);
			byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(RD)).toByteArray();
			// Data byte i is XORed with key byte (i + 8) modulo the key length; with a 3-byte m,
			// bs[0] uses m[2] and bs[1] wraps to m[0].
			for (int i = 0; i < bs.length; i++)
				bs[i] = (byte) ((int) bs[i] ^ (int) m[(i + 8) % m.length]);
		}
	}

	// Lazily derives the expected key once, then exits the process if the caller's bytes do not match it.
	private final void checkKey(byte[] bs)
	{
		// The outer null test avoids the write lock once the key exists; the inner test keeps a
		// thread that waited for the lock from building it a second time.
		if (key == null)
		{
			lock.writeLock().lock();
			try
			{
				if (key == null)
				{
					key = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

					String RD = com.lanteza.util.Base64.subSequence("", 14 - 17);

					byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(RD)).toByteArray();

					// The key derivation uses offset 11; with a 4-byte m, key[0] uses m[3] and
					// key[1] wraps to m[0].
					for (int i = 0; i < key.length; i++)
						key[i] ^= (int) m[(i + 11) % m.length];
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		// Under the read lock, bs is compared with the derived key over the length of
		// ModuleConnect.lc. The first differing byte is logged with its key byte, and the JVM
		// exits with status 1.
		lock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (bs[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence("", -28 - 5) + bs[i] + key[i]); 
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date e, long s, byte[] bs)
	{
		// The check must see bs before the XOR below changes the caller's array.
		checkKey(bs);

		String RD = com.lanteza.util.Base64.subSequence("", 16 - 51);

		byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(RD)).toByteArray();

		for (int i = 0; i < bs.length; i++)
			bs[i] = (byte) ((int) bs[i] ^ (int) m[(i + 8) % m.length]);

		recordAccept(holder, e, s);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date e, long s)
	{
		// All accept fields change together under this object's monitor. fireAccept runs after the
		// monitor is released, so listener callbacks never hold it.
		synchronized (this)
		{
			lastConnectAcceptedTime = e;
			lastConnectAcceptedStamp = s;
			total++;
			totalAccepted++;
			current++;
		}
		fireAccept(holder, e, s);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] bs)
	{
		// false tells the holder this grab is for a rejection; the reject is counted only when the
		// grab succeeds.
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), bs);
		}
		else
		{
			String RD = com.lanteza.util.Base64.subSequence("", -44 - -9);
			byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(RD)).toByteArray();
			for (int i = 0; i < bs.length; i++)
				bs[i] = (byte) ((int) bs[i] ^ (int) m[(i + 8) % m.length]);
		}
	}


	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date e, long s, byte bs[])
	{
	    checkKey(bs);
		
		String RD = com.lanteza.util.Base64.subSequence("", 20 - 6);
		
		byte[] m = ((BigInteger)MediaStreamBase.sinfo.get(RD)).toByteArray();
		
		for(int i=0; i<bs.length; i++)
		bs[i] = (byte) ((int)bs[i] ^ (int)m[(i+8)%m.length]);
		
		recordReject(holder, reason, e, s);
	}

	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date e, long s)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = e;
			lastConnectRejectedStamp = s;
			// The per-reason slot gets the same time and stamp as the overall last-rejected
			// fields; a reason outside 0 and 1 throws here.
			lastRejectedTimeByReason[reason] = e;
			lastRejectedStampByReason[reason] = s;
			rejectsByReason[reason]++;

			total++;
			totalRejected++;
		}
		fireReject(holder, reason, e, s);
	}


	@NoMBean
	public void disconnect(LicenseHolder holder, byte[] bs)
	{
		// The key check and the XOR of bs run before the holder is consulted, so they happen even
		// when the release is not recorded.
		checkKey(bs);
	    
		String RD = com.lanteza.util.Base64.subSequence("", 15 * 49);
		
		byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(RD)).toByteArray();
	    
	    for(int i=0; i<bs.length; i++)
	    bs[i] = (byte)((int)bs[i] ^ (int)m[(i+8)%m.length]);
		
		// r[0] decides whether the release is recorded; r[1] decides whether current is lowered.
		boolean r[] = holder.releaseConnection();
		if(r[0] == true)
		{
			Date e = new Date();
			long s = System.currentTimeMillis();
			recordDisconnect(holder, r[1], e, s);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder holder, boolean adjustCurrent, Date e, long s, byte[] bs)
	{
	    // This path skips the holder and records the disconnect with the caller's flag, Date and
	    // stamp.
	    checkKey(bs);
		
	    String RD = com.lanteza.util.Base64.subSequence("", 8 - 27);
	    
	    byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(RD)).toByteArray();
	    
	    for(int i=0; i<bs.length; i++)
	    bs[i] = (byte)((int)bs[i] ^ (int)m[(i+8)%m.length]);
		
		recordDisconnect(holder, adjustCurrent, e, s);
	}


	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean r, Date e, long s)
	{
		synchronized (this)
		{
			// The last-disconnect time and stamp are updated even when current stays the same.
			lastDisconnectTime = e;
			lastDisconnectStamp = s;
			if (r == true)
				current--;
		}
		fireDisconnect(holder, r, e, s);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		// This gives the elapsed time since the stamp, produced by formatStamp, not the stamp
		// itself.
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		// reason must be 0 or 1, matching the per-reason array size.
		return formatStamp(lastRejectedStampByReason[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedStampByReason[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedTimeByReason[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedTimeByReason[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		String RD = com.lanteza.util.Base64.subSequence("", -46 - -45);
		
		String d = RD;
		// A null date means no such event yet and keeps the placeholder text.
		if (date != null)
		{
			String FF = com.lanteza.util.Base64.subSequence("", 862 / 127);
			
			// FastDateFormat instances are thread-safe, so the formatter can be shared without
			// extra locking; it uses the system default zone and locale.
			FastDateFormat fdf = FastDateFormat.getInstance(FF, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			d = fdf.format(date);
		}
		return d;
	}

	private final String formatStamp(long stamp)
	{
		String RD = com.lanteza.util.Base64.subSequence("", 96 + 17);
		
		String s = RD;
		// A stamp of 0 means the event never happened. Any other value becomes its age: a stamp
		// 750 ms old gives stampToString(750).
		if (stamp != 0)
		{
			s = StringUtils.stampToString(System.currentTimeMillis() - stamp);
		}
		return s;
	}


	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		// Uses the same monitor that the fire methods take when they copy the list.
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void fireAccept(LicenseHolder holder, Date e, long s)
	{
	    // The list is copied under its monitor and the listeners are called outside it, so a
	    // callback may add or remove listeners without a ConcurrentModificationException.
	    ArrayList<ILicenseNotify> sl = null;
	    synchronized(listeners)
	    {
	        sl = new ArrayList<ILicenseNotify>(listeners);
	    }
		for(ILicenseNotify l : sl)
		{
			l.onAcceptLicense(this, holder, e, s);
		}
	}
	
	private final void fireReject(LicenseHolder holder, int reason, Date e, long s)
	{
	    ArrayList<ILicenseNotify> sl = null;
	    synchronized(listeners)
	    {
	        sl = new ArrayList<ILicenseNotify>(listeners);
	    }
		for(ILicenseNotify l : sl)
		{
			l.onRejectLicense(this, holder, reason, e, s);
		}
	}
	
	private final void fireDisconnect(LicenseHolder licenseHolder, boolean adjustCurrent, Date e, long s)
	{
		ArrayList<ILicenseNotify> sl = null;
	    synchronized(listeners)
	    {
	        sl = new ArrayList<ILicenseNotify>(listeners);
	    }
		for(ILicenseNotify l : sl)
		{
			l.onDisconnect(this, licenseHolder, adjustCurrent, e, s);
		}
	}
	
}
