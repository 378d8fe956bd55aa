/*
 * Application object holding process-wide state: a static handle to itself, lazily created
 * service, session, database and phone-info objects, loaded typefaces, the cached current user and
 * the sync state. onCreate stores the network provider name in system settings on first run,
 * configures logging and reads the debug flags. Screens register BookshelfSyncListener callbacks;
 * one broadcast receiver exists while at least one listener is registered and passes each
 * sync-done broadcast to all of them.
 */
package com.soldelia.ebokus.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.addon.networkprovider.PreloadedNetworkProvider;
import com.soldelia.ebokus.manager.UserManager;
import com.soldelia.ebokus.persistence.AuthenticationSettings;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.persistence.MainAppPersister;
import com.soldelia.ebokus.persistence.SessionHandler;
import com.soldelia.ebokus.phone.AndroidPhoneInfo;
import com.soldelia.ebokus.phone.PhoneInfo;
import com.soldelia.ebokus.service.SoldeliaService;
import com.soldelia.ebokus.service.v3.SoldeliaServiceV3;
import com.soldelia.ebokus.util.Logg;
import com.peldevo.reader.DRMApplication;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SoldeliaApplication extends DRMApplication {

	/**
	 * Callback for screens that must refresh once the bookshelf sync service broadcasts that it
	 * has finished.
	 */
	public interface BookshelfSyncListener {
		/**
		 * Called when a new synch with back-end service is finished.
		 */
		void onBookshelfSynched();
	}

	public static final String DITO_HEADER_NAME = "X-Dito-Client-Version";

	public enum AppState {
		UNSYNCHRONIZED, SYNCHRONIZING, SYNCHRONIZED, NO_NETWORK
	}

	private static final String NETWORK_PROVIDER_KEY = "dito-provider-name";

	/**
	 * Starts unsynchronized and changes only through setState.
	 */
	private AppState appState = AppState.UNSYNCHRONIZED;

	private static final int HTTP_TIMEOUT_MS = 30000;

	private boolean debug;
	private boolean adobeDebug;
	private boolean firstRun;

	private static SoldeliaApplication instance;
	private SoldeliaService soldeliaService;
	private DatabaseManager databaseManager;

	/**
	 * Static, so getSessionHandler creates it once per process and every caller shares it.
	 */
	private static SessionHandler sessionHandler;
	private PhoneInfo phoneInfo;

	private String lastLoggedInUser;

	private Typeface GeorgiaTF;
	private Typeface HelveticaTF;
	private Typeface MiloSerifTF;

	private boolean readProgressPersisted;

	private BookshelfSyncReceiver syncReceiver;
	private final List<BookshelfSyncListener> syncListeners = new ArrayList<BookshelfSyncListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Called for its side effect: on first run it writes the encoded provider name into system
		// settings; the returned name is dropped here.
		readProviderName();
		readProgressPersisted = true;
		loadFonts();
		enableDisableLogging();
		loadFonts();
		// getInstance returns null until this assignment has run.
		instance = this;
		// Both debug flags read the same boolean resource; below API 3 debug is forced off and
		// adobeDebug keeps its default false.
		if (Build.VERSION.SDK_INT >= 3) {
			debug = getResources().getBoolean(R.bool.debug);
			adobeDebug = getResources().getBoolean(R.bool.debug);
		} else {
			debug = false;
		}
	}

	/**
	 * Builds a client string such as Dito/2.1 (MODEL) Android/RELEASE Provider/NAME, with MODEL
	 * and RELEASE from Build. The version falls back to 0 when the package is not found, and the
	 * provider part is left out when the name is null or empty.
	 */
	private String buildDitoHeader() {
		String providerName;
		StringBuilder sb = new StringBuilder();

		PackageManager pm = getPackageManager();
		String versionName = "0";
		try {
			versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		sb.append("Dito").append("/").append(versionName);
		sb.append(" (").append(android.os.Build.MODEL).append(")");
		sb.append(" Android").append("/").append(android.os.Build.VERSION.RELEASE);

		providerName = readProviderName();
		if (providerName != null && providerName.length() > 0) {
			sb.append(" Provider").append("/").append(providerName);
		}
		return sb.toString();
	}

	/**
	 * Returns the provider name as plain text. The settings value is kept Base64-encoded: if it is
	 * absent, the built-in name is encoded and stored and the plain name returned; otherwise the
	 * stored value is decoded.
	 */
	private String readProviderName() {
		String s = Settings.System.getString(getContentResolver(), NETWORK_PROVIDER_KEY);
		if (s == null) {
			s = getProviderName();
			if (s != null) {
				Settings.System.putString(getContentResolver(), NETWORK_PROVIDER_KEY, encode(s));
			}
		} else {
			s = decode(s);
		}

		return s;
	}

	private String getProviderName() {
		return PreloadedNetworkProvider.NAME;
	}

	private String encode(String s) {
		return s == null ? null : Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}

	/**
	 * A stored value that is not valid Base64 is returned unchanged, so a plain-text setting still
	 * reads back as it is.
	 */
	private String decode(String s) {
		String d = null;
		if (s != null) {
			try {
				d = new String(Base64.decode(s, Base64.DEFAULT), "utf-8");
			} catch (IllegalArgumentException ex) {
				d = s;
			} catch (UnsupportedEncodingException ex) {
				d = s;
			}
		}
		return d;
	}

	public static SoldeliaApplication getInstance() {
		return instance;
	}

	private void loadFonts() {
		GeorgiaTF = Typeface.createFromAsset(getAssets(), "fonts/Georgia.ttf");
		HelveticaTF = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTPro-Roman.otf");
		MiloSerifTF = Typeface.createFromAsset(getAssets(), "fonts/MiloSerifOT-Medi.otf");
	}

	/**
	 * This method enables/disables Logging Check if the logging is enabled for
	 * this app from strings
	 */
	private void enableDisableLogging() {
		// Only the words disabled or enabled, in any letter case, change Logg; any other resource
		// value leaves logging as it was.
		String appInfo = getString(R.string.ebokus_logging_enabled_disabled);
		if (appInfo != null) {
			if (appInfo.equalsIgnoreCase("disabled")) {
				// Disable logging for this app
				Logg.disable();
			} else if (appInfo.equalsIgnoreCase("enabled")) {
				// Enable logging for this app
				Logg.enable();
			}
		}
	}

	/**
	 * This and the getters below create their object on the first call and return the same one
	 * afterwards.
	 */
	public PhoneInfo getPhoneInfo() {
		if (phoneInfo == null) {
			phoneInfo = new AndroidPhoneInfo(this);
		}
		return phoneInfo;
	}

	public SoldeliaService getSoldeliaService() {
		if (soldeliaService == null) {
			soldeliaService = new SoldeliaServiceV3();
		}
		return soldeliaService;
	}

	public SessionHandler getSessionHandler() {
		if (sessionHandler == null) {
			sessionHandler = new SessionHandler(this);
		}
		return sessionHandler;
	}

	public DatabaseManager getDatabaseManager() {
		if (this.databaseManager == null) {
			databaseManager = new DatabaseManager(this);
		}
		return this.databaseManager;
	}

	public void clearDatabase() {
		getDatabaseManager().deleteAll();
	}

	/**
	 * Returns the version (versionCode) of the application cached in the package manager (from AndroidManifest.xml).
	 * 
	 * @return String container the application's version code or "N/A" if it's not found
	 */
	public String getVersion() {
		String version = "N/A";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			version = Integer.toString(packageInfo.versionCode);
		} catch (Exception e) {
			Logg.e("Couldn't find package information in PackageManager", e);
		}
		return version;
	}

	/**
	 * Hashes the phone's available id with MD5_Hash.
	 */
	public String getUniqueDeviceIdMD5() {
		String device_code = getPhoneInfo().getAvailableId();
		return MD5_Hash(device_code);
	}

	/**
	 * Create a md5 hash from string
	 * 
	 * @param s
	 *            the input String
	 * @return the md5 hash as a String
	 */
	private static String MD5_Hash(String s) {
		MessageDigest m = null;

		String hash = null;

		try {
			m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes(), 0, s.length());
			// Reading the digest as a positive number drops leading zero hex digits, so a digest
			// whose first byte is 0x0A yields 31 characters instead of 32. Null is returned when
			// MD5 is unavailable.
			hash = new BigInteger(1, m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hash;
	}

	public String getCurrentOrPreviousUserName() {
		// The persisted user is read only while the cache is null, so a null result is looked up
		// again on the next call.
		if (lastLoggedInUser == null) {
			lastLoggedInUser = MainAppPersister.getLastLoggedInUser(this);
		}
		return lastLoggedInUser;
	}

	/**
	 * Updates the cache and the persisted value together, so getCurrentOrPreviousUserName gives
	 * the same user after a restart.
	 */
	public void setCurrentUser(String lastLoggedInUser) {
		this.lastLoggedInUser = lastLoggedInUser;
		MainAppPersister.saveLastLoggedInUser(this, lastLoggedInUser);
	}

	public void setState(AppState appState) {
		this.appState = appState;
	}

	public AppState getState() {
		return appState;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isAdobeDebug() {
		return adobeDebug;
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
	}

	public Typeface getGeorgiaTF() {
		return GeorgiaTF;
	}

	public Typeface getHelveticaTF() {
		return HelveticaTF;
	}

	public Typeface getMiloSerifTF() {
		return MiloSerifTF;
	}

	public void setReadProgressPersisted(boolean isPersisted) {
		readProgressPersisted = isPersisted;
	}

	public boolean isReadProgressPersisted() {
		return readProgressPersisted;
	}

	/**
	 * The receiver is registered with the first listener only. The list accepts duplicates, so a
	 * listener added twice is called twice and must be removed twice.
	 */
	public void addBookshelfSyncListener(BookshelfSyncListener listener) {
		this.syncListeners.add(listener);
		if (this.syncReceiver == null) {
			this.syncReceiver = new BookshelfSyncReceiver();
			registerReceiver(syncReceiver, new IntentFilter(BookShelfSyncService.BOOKSHELF_SYNC_DONE_ACTION));
		}
	}

	public void removeBookshelfSyncListener(BookshelfSyncListener listener) {
		this.syncListeners.remove(listener);
		// Unregisters once the last listener is gone, so a later add registers a new receiver.
		if (syncListeners.size() == 0 && syncReceiver != null) {
			unregisterReceiver(this.syncReceiver);
			this.syncReceiver = null;
		}
	}

	private class BookshelfSyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread and calls the listeners in the order they were added.
			for (BookshelfSyncListener listener : syncListeners) {
				listener.onBookshelfSynched();
			}
		}
	}

	/**
	 * 
	 * @return true if the active network is a mobile connection
	 */
	public boolean only3G() {
		// Returns false when there is no active network, so being offline does not count as
		// mobile.
		ConnectivityManager connMgr = (ConnectivityManager) this.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getActiveNetworkInfo();
		if (wifi != null && wifi.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Save the user on the preferences.
	 */
	public void saveAuthentication(AuthenticationSettings authenticationSettings) {
		getSessionHandler().saveAuthenticationSettings(authenticationSettings);
	}

	/**
	 * Removes all traces of previous authentication.
	 */
	public void deleteAuthentication() {
		// Clears the user manager's login-status flag before the stored authentication prefs are
		// deleted.
		UserManager.getInstance().clearHasUpdatedLoginStatus();
		SessionHandler sh = getSessionHandler();
		sh.deleteAuthenticationPrefs();
	}

	public boolean isLoggedIn() {
		return getSessionHandler().isLoggedIn();
	}
}
