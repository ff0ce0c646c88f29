package com.lanteza.wms.client;

import java.util.Date;

/**
 * ILicenseNotify: told by a LicenseCounter of each accepted, rejected and released licence.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date time, long stamp);

	/**
	 * Called instead of onAcceptLicense when the licence is refused; reason tells why.
	 */
	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int reason, Date time, long stamp);

	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean adjustCurrent, Date time, long stamp);
}
