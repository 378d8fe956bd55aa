/*
 * Answers PhoneInfo queries on an Android device from platform services captured once in the
 * constructor: the telephony service for identifiers and SIM state, the connectivity service for
 * network state, and the content resolver for system and secure settings. Storage queries read
 * file-system statistics for the data directory and the external storage directory on every call,
 * with nothing cached. Several queries turn failures into a default of null or false instead of
 * throwing, so a caller cannot tell a failed lookup from a negative answer.
 */
package com.soldelia.ebokus.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class AndroidPhoneInfo implements PhoneInfo {

	// 10% threshold
	private static final double LOW_MEMORY_WARNING_THRESHOLD = .1;
	// 5 MB in bytes
	private static final long LOW_SPACE_ON_SDCARD_THRESHOLD = 1024 * 1024 * 5;
	/**
	 * Service handles are fetched once in the constructor and reused by every query; the telephony
	 * methods call telephonyManager directly, while the network methods wrap their calls in catch
	 * blocks.
	 */
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private ContentResolver contentResolver;

	public AndroidPhoneInfo(Context context) {
		
		this.telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.contentResolver = context.getContentResolver();
	}

	@Override
	public String getModel() {
		return Build.MODEL;
	}

	@Override
	public String getMsisdn() {
		return telephonyManager.getLine1Number();
	}

	@Override
	public String getAvailableId() {
		// Tries identifiers in a fixed order: device ID, then the ro.serialno system property,
		// then the secure Android ID. Only a null result moves on to the next source, so an empty
		// string from an earlier source is returned as is, and null comes back only when all three
		// are null.
		String id = this.getIMEI();
		if (id == null) {
			id = this.getSerialNumber();
		}
		if (id == null) {
			id = this.getAndroidId();
		}
		return id;
	}

	@Override
	public String getIMEI() {
		return telephonyManager.getDeviceId();
	}

	@Override
	public String getIMSI() {
		return telephonyManager.getSubscriberId();
	}

	/**
	 * Returns null when the property is unset or the reflective call fails.
	 */
	@Override
	public String getSerialNumber() {
		String serialNumber = null;
		try {
			Class<?> systemPropertiesClass = Class
					.forName("android.os.SystemProperties");
			// Looks up the static get(String key, String default) method by reflection; the
			// receiver passed to invoke is ignored for a static method.
			Method get = systemPropertiesClass.getMethod("get", new Class[] {
					String.class, String.class });
			serialNumber = (String) get.invoke(systemPropertiesClass,
					new Object[] { "ro.serialno", null });
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return serialNumber;
	}

	@Override
	public String getAndroidId() {
		return android.provider.Settings.Secure.getString(contentResolver,
				android.provider.Settings.Secure.ANDROID_ID);
	}

	@Override
	public String getUserLocale() {
		return Locale.getDefault().getLanguage();
	}

	@Override
	public String getPlatformRevision() {
		return Build.DISPLAY;
	}

	@Override
	public String getPlatformAPILevel() {
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}

	@Override
	public boolean isInFlightMode() {
		boolean isInFlightMode = false;
		if (contentResolver != null) {

			// Starts at 0 so a missing setting reads as not in flight mode, and any nonzero stored
			// value counts as on.
			int fMode = 0;
			try {
				fMode = Settings.System.getInt(contentResolver,
						Settings.System.AIRPLANE_MODE_ON);
			} catch (Settings.SettingNotFoundException e) {
			}
			if (fMode != 0) {
				isInFlightMode = true;
			}
		}
		return isInFlightMode;
	}

	@Override
	public boolean isConnected() {
		// Counts only fully connected networks; a link that is still connecting does not count
		// here, unlike in isRadioOn.
		return isMobileNetworkConnected() || isWifiConnected();
	}

	private boolean isWifiConnected(){
		
		boolean connected = false;
		try {
			// The catch turns any failure, such as getNetworkInfo returning null for an absent
			// network type, into false.
			connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} catch (Exception e) {}
		return connected;
	}
	
	private boolean isMobileNetworkConnected(){
		boolean connected = false;
		try {
			connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
		} catch (Exception e) {}
		return connected;
	}
	
	@Override
	public boolean isRadioOn() {
		boolean isRadioOn = false;
		// Uses the connected-or-connecting checks, so a network that is mid-connection already
		// counts as the radio being on.
		if (usesMobileNetwork() || usesWifi()) {
			isRadioOn = true;
		}
		return isRadioOn;
	}

	private boolean usesMobileNetwork(){
		boolean connected = false;
		try {
			connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		} catch (Exception e) {}
		return connected;
	}
	
	@Override
	public boolean usesWifi() {
		boolean connected = false;
		try {
			connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		} catch (Exception e) {}
		return connected;
	}

	@Override
	public boolean isSimActive() {
		// Every SIM state other than ready, including absent, locked or unknown, reports false.
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ? true
				: false;
	}

	@Override
	public long getAvailableInternalMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free space is available blocks times block size, multiplied as long values.
		return availableBlocks * blockSize;
	}

	@Override
	public long getTotalAvailableInternalMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	@Override
	public boolean isLowOnInternalMemory() {
		long totalAvailableInternalMemory = getTotalAvailableInternalMemory();
		long availableInternalMemory = getAvailableInternalMemory();
		float tempResult = 0;
		// If the total size is 0, the ratio stays 0 and the method reports low memory. Example:
		// 600 MB free of 8000 MB gives 0.075, which is at or below 0.1, so true; 1000 MB free
		// gives 0.125, so false.
		if (totalAvailableInternalMemory > 0) {
			tempResult = (float) availableInternalMemory / totalAvailableInternalMemory;
		}
		return (tempResult <= LOW_MEMORY_WARNING_THRESHOLD);
	}

	@Override
	public boolean isExternalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@Override
	/**
	 * Check to see if the external drive is getting full or not
	 */
	public boolean isLowOnExternalMemory() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// The limit is 5,242,880 bytes, so 5,242,879 free bytes is low and exactly 5,242,880 is
		// not.
		long bytesAvailable = blockSize * availableBlocks;
		return bytesAvailable < LOW_SPACE_ON_SDCARD_THRESHOLD;
	}

	/**
	 * Not part of PhoneInfo, so it is reachable only through this concrete type; the boolean
	 * result is autoboxed to Boolean.
	 */
	public Boolean isRoaming() {
		return telephonyManager.isNetworkRoaming();
	}

}
