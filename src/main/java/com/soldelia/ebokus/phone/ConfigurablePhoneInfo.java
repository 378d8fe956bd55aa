/*
 * Wraps another PhoneInfo and forwards each interface call to that delegate, returning the
 * delegate's result unchanged, with no caching or extra logic. Because every method passes
 * straight through, the wrapper behaves exactly like whatever implementation it is given, such as
 * AndroidPhoneInfo.
 */
package com.soldelia.ebokus.phone;

public class ConfigurablePhoneInfo implements PhoneInfo {

	/**
	 * Set once in the constructor and never replaced; a null delegate is not checked here, so the
	 * first forwarded call would throw NullPointerException.
	 */
	private PhoneInfo delegate;

	public ConfigurablePhoneInfo(PhoneInfo delegate){
		this.delegate = delegate;
	}
	
	@Override
	public String getModel() {
		return delegate.getModel();
	}

	@Override
	public String getMsisdn() {
		return delegate.getMsisdn();
	}

	@Override
	public String getAvailableId() {
		// The fallback order for this identifier is whatever order the delegate applies.
		return delegate.getAvailableId();
	}

	@Override
	public String getIMEI() {
		return delegate.getIMEI();
	}

	@Override
	public String getIMSI() {
		return delegate.getIMSI();
	}

	@Override
	public String getSerialNumber() {
		return delegate.getSerialNumber();
	}

	@Override
	public String getAndroidId() {
		return delegate.getAndroidId();
	}

	@Override
	public String getUserLocale() {
		return delegate.getUserLocale();
	}

	@Override
	public String getPlatformRevision() {
		return delegate.getPlatformRevision();
	}

	@Override
	public String getPlatformAPILevel() {
		return delegate.getPlatformAPILevel();
	}

	@Override
	public boolean isInFlightMode() {
		return delegate.isInFlightMode();
	}

	@Override
	public boolean isConnected() {
		return delegate.isConnected();
	}


	@Override
	public boolean isRadioOn() {
		return delegate.isRadioOn();
	}


	@Override
	public boolean usesWifi() {
		return delegate.usesWifi();
	}


	@Override
	public boolean isSimActive() {
		return delegate.isSimActive();
	}


	@Override
	public long getAvailableInternalMemory() {
		return delegate.getAvailableInternalMemory();
	}


	@Override
	public long getTotalAvailableInternalMemory() {
		return delegate.getTotalAvailableInternalMemory();
	}


	@Override
	public boolean isLowOnInternalMemory() {
		return delegate.isLowOnInternalMemory();
	}


	@Override
	public boolean isExternalMemoryAvailable() {
		return delegate.isExternalMemoryAvailable();
	}


	@Override
	public boolean isLowOnExternalMemory() {
		return delegate.isLowOnExternalMemory();
	}

}
