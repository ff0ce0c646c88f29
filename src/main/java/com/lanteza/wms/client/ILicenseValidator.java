package com.lanteza.wms.client;

/**
 * ILicenseValidator: decides whether a LicenseCounter may hand out one more licence.
 */
public interface ILicenseValidator
{
	/**
	 * Returning false refuses the licence.
	 */
	public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] key);
}
