/*
 * Declares the device queries the app reads: identifiers, platform details, network and SIM state,
 * and storage figures. AndroidPhoneInfo answers them from the platform, and ConfigurablePhoneInfo
 * forwards each one to another implementation.
 */
package com.soldelia.ebokus.phone;

/**
 * Interface for various phone information functions.
 */
public interface PhoneInfo {

	public String getModel();

	public String getMsisdn();

	public String getAvailableId();

	public String getIMEI();

	public String getIMSI();

	public String getSerialNumber();

	public String getAndroidId();

	public String getUserLocale();

	public String getPlatformRevision();

	public String getPlatformAPILevel();

	public boolean isInFlightMode();

	public boolean isConnected();

	public boolean isRadioOn();

	public boolean usesWifi();

	public boolean isSimActive();

	public long getAvailableInternalMemory();

	public long getTotalAvailableInternalMemory();

	public boolean isLowOnInternalMemory();

	public boolean isExternalMemoryAvailable();

	public boolean isLowOnExternalMemory();

}
