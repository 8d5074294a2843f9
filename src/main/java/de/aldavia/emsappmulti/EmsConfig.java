/*
 * Keeps one configuration object per conference base URL, plus the static database access and
 * image-loader setup that all of them share. setContext must run first: it stores the context and
 * creates the SQLite helper that getDaoMaster and getDaoSession lazily wrap, and the constructor
 * relies on both. getInstance(baseUrl) caches objects in configMap. The no-argument getInstance
 * reads the active base URL from default shared preferences, which setActiveInstance writes, and
 * falls back to a URL-less object that points at the bundled start page. Building an instance
 * while a context is set also installs a process-wide CookieHandler backed by that instance's HTTP
 * client.
 */
package de.aldavia.emsappmulti;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.aldavia.emsappmulti.db.DaoMaster;
import de.aldavia.emsappmulti.db.DaoSession;
import de.aldavia.emsappmulti.db.Konferenz;
import de.aldavia.emsappmulti.db.KonferenzDao;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCHttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EmsConfig {
	/**
	 * Assigned only by setupDB; getDaoMaster and getDaoMasterReadonly dereference it, so any DAO
	 * access, including constructing with a non-null base URL, needs setContext to have run.
	 */
	public static DaoMaster.OpenHelper emsdb;
	public static Context context;

	static DaoMaster daoMaster;
	static DaoSession daoSession;
	/**
	 * A second master over getReadableDatabase, separate from the writable daoMaster.
	 */
	static DaoMaster daoMasterRO;

	/**
	 * Makes setContext take effect once per process; later calls, even with another context, are
	 * ignored.
	 */
	static boolean contextSet = false;
	/**
	 * Cache keyed by base URL; HashMap accepts a null key, so getInstance(null) caches a URL-less
	 * instance too.
	 */
	static Map<String, EmsConfig> configMap = new HashMap<String, EmsConfig>();

	static Konferenz activeKonferenz = null;

	private static final String TAG = "EmsConfig";
	private static final String KEY_USER = "user";

	/**
	 * The database row for this base URL; the user and password accessors read and change it only
	 * in memory.
	 */
	private Konferenz mKonferenzInfo = null;
	private static EmsConfig instance;
	private SharedPreferences sharedPreferences;

	/**
	 * Stays null when the base URL is null, and initImageDownloader then uses a fresh HTTP client.
	 */
	JSONRPCHttpClient rpcClient;

	private String baseUrl;
	boolean loggedIn;

	boolean imageDownloaderInitDone = false;

	public EmsConfig(String baseUrl) {
		super();
		this.baseUrl = baseUrl;

		loggedIn = false;

		// Without a context, sharedPreferences stays null, so the online and PDF-viewer preference
		// methods need a context set before construction.
		if (EmsConfig.context != null)
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(EmsConfig.context);

		if (baseUrl != null) {
			// A base URL "x" gives the endpoint "x/apprpc.php", spoken with JSON-RPC 2.0.
			rpcClient = (JSONRPCHttpClient) JSONRPCClient.create(this.baseUrl
					+ "/apprpc.php", JSONRPCClient.Versions.VERSION_2);
			// Connect and socket timeouts are both 4000 ms.
			rpcClient.setConnectionTimeout(4000);
			rpcClient.setSoTimeout(4000);
			setupKonferenzInfo();
		} else {
			// Without a base URL the bundled start page is used
			mKonferenzInfo = new Konferenz();
			mKonferenzInfo.setStartseite("file:///android_asset/startseite/index.html"); 
		}
		if (EmsConfig.context != null) {
			initImageDownloader();
		}
	}

	public static void setContext(Context context) {
		if (!contextSet && context != null) {
			EmsConfig.context = context;
			setupDB(context);

			contextSet = true;
		}
	}
	
	/**
	 * refresh overwrites the entity's fields from the database, dropping unsaved
	 * setUser/setPassword changes; failures are only logged.
	 */
	public void reloadKonferenzInfo() {
		DaoSession session = getDaoSession();
		KonferenzDao konferenzDao = session.getKonferenzDao();
		try {
			konferenzDao.refresh(mKonferenzInfo);
		} catch (Exception e) {
			Log.e(TAG,
					"Konferenz-Info " + mKonferenzInfo + " konnte nicht neu geladen werden", e);
		}
	}

	/**
	 * One session, created on first use and shared by every instance, built on the writable
	 * master.
	 */
	public static DaoSession getDaoSession() {
		if (daoSession == null) {
			daoSession = getDaoMaster().newSession();
		}
		return daoSession;
	}

	public static DaoMaster getDaoMaster() {
		if (daoMaster == null) {
			// The writable database is opened on the first call.
			daoMaster = new DaoMaster(emsdb.getWritableDatabase());
		} 
		return daoMaster;
	}

	public static DaoMaster getDaoMasterReadonly() {
		if (daoMasterRO == null) {
			daoMasterRO = new DaoMaster(emsdb.getReadableDatabase());
		} 
		return daoMasterRO;
	}

	public static void setupDB(Context context) {

		emsdb = new EmsDBOpenHelper(context);

		// getReadableDatabase opens the database here already, so creation or upgrade happens
		// during setContext.
		Log.d(TAG, "emsdb " + emsdb.getReadableDatabase().getPath());

	}

	public static EmsConfig getInstance(String baseUrl) {
		EmsConfig result = configMap.get(baseUrl);
		if (result == null) {
			result = new EmsConfig(baseUrl);
			configMap.put(baseUrl, result);
		}

		return result;
	}

	/**
	 * A later getInstance for the same URL builds a new object and reloads its row from the
	 * database.
	 */
	public static void removeInstance(String baseUrl) {
		configMap.remove(baseUrl);
	}

	/**
	 * Records the conference's base URL as the active one, or removes the key for null, and makes
	 * the cached instance for that URL use the given entity.
	 */
	public static void setActiveInstance(Konferenz konferenz) {

		Log.i(TAG, "Aktiviere " + konferenz);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = sharedPref.edit();

		if (konferenz == null) {
			editor.remove(context.getString(R.string.pref_activekonferenz_key));
		} else {
			String baseUrl = konferenz.getBaseUrl();

			EmsConfig emsConfig = getInstance(baseUrl);
			emsConfig.setKonferenzInfo(konferenz);
			editor.putString(
					context.getString(R.string.pref_activekonferenz_key),
					baseUrl);
		}
		// commit writes synchronously, so a following getInstance() already sees the new key.
		editor.commit();
	}

	public static Konferenz getActiveKonferenz() {
		return getInstance().getKonferenzInfo();
	}

	public static void setActiveInstance(EmsConfig emsConfig) {
		setActiveInstance(emsConfig.getKonferenzInfo());
	}

	/**
	 * Re-reads the active key on every call, and only while a context is set. With no active key,
	 * a new URL-less instance is built on each call and is not put in configMap.
	 */
	public static EmsConfig getInstance() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (sharedPref != null && context != null) {
			String activeBaseURL = sharedPref.getString(
					context.getString(R.string.pref_activekonferenz_key),
					null);

			if (activeBaseURL != null) {
				instance = EmsConfig.getInstance(activeBaseURL);
			} else {
				instance = null;
			}
		}
		if (instance == null) {
			instance = new EmsConfig();
		}

		// Catches instances built before a context existed, whose constructor skipped the image
		// loader setup.
		if (context != null && !instance.imageDownloaderInitDone)
			instance.initImageDownloader();

		return instance;
	}

	private EmsConfig() {
		this(null);
	}

	/**
	 * Looks up the row with this base URL via unique(); if there is none, it inserts a placeholder
	 * named "Lege an..." so the instance always has a stored row with an ID. Query errors
	 * propagate out of the constructor.
	 */
	private void setupKonferenzInfo() {
		Log.d(TAG, "setupKonferenzInfo -> " + baseUrl);


		DaoSession daoSession = EmsConfig.getDaoSession();
		KonferenzDao konferenzDao = daoSession.getKonferenzDao();

		try {
			mKonferenzInfo = konferenzDao.queryBuilder()
					.where(KonferenzDao.Properties.BaseUrl.eq(baseUrl))
					.unique();
			if (mKonferenzInfo == null) {
				Log.i(TAG, "Lege konferenz:" + baseUrl + " an");
				mKonferenzInfo = new Konferenz();
				mKonferenzInfo.setBaseUrl(baseUrl);
				mKonferenzInfo
						.setName("Lege an...");
				konferenzDao.insert(mKonferenzInfo);
			}
			Log.i(TAG, "konferenz:" + baseUrl + " mit ID:" + mKonferenzInfo.getId());
		} finally {
			
		}
	}

	/**
	 * Configures the shared ImageLoader and replaces the JVM-wide default CookieHandler.
	 * URLConnection requests, including the downloads in EmsDocumentManager, then carry the
	 * cookies held by this instance's HTTP client.
	 */
	private void initImageDownloader() {

		ImageLoader imageLoader = ImageLoader.getInstance();

		// 2 MiB, 2,097,152 bytes, is the limit for the frequency-based memory cache.
		int memoryCacheSizeInBytes = 1024 * 1024 * 2;

		File file = context.getCacheDir();
		
		final DefaultHttpClient httpClient;
		
		// Using the RPC client's own HttpClient shares its cookie store, so cookies that the RPC
		// client holds reach image requests.
		if ( rpcClient != null )
			httpClient = (DefaultHttpClient) rpcClient.getHttpClient();
		else
			httpClient = new DefaultHttpClient();
		
		CookieHandler.setDefault(new CookieHandler() {

			// Set-Cookie headers from URLConnection responses are dropped; cookies come only from
			// the HttpClient store.
			@Override
			public void put(URI uri,
					Map<String, List<String>> responseHeaders)
					throws IOException {
				// No need to do anything apparently.
			}

			@Override
			public Map<String, List<String>> get(URI uri,
					Map<String, List<String>> requestHeaders)
					throws IOException {
				// Obtain values from cookiestore that is shared in
				// HttpClient
				List<Cookie> cookies = httpClient
						.getCookieStore().getCookies();

				return cookiesToHeaders(cookies);
			}

			// An empty list gives an empty map, so no Cookie header is sent. Each cookie is
			// appended as "; name=value", so cookies a=1 and b=2 give "; a=1; b=2".
			private Map<String, List<String>> cookiesToHeaders(
					List<Cookie> cookies) {
				if (cookies.isEmpty()) {
					return Collections.emptyMap();
				}

				StringBuilder result = new StringBuilder();

				for (Cookie cookie : cookies) {
					result.append("; ").append(
							cookie.getName() + "="
									+ cookie.getValue());
				}

				return Collections
						.singletonMap(
								"Cookie",
								Collections
										.singletonList(result
												.toString()));
			}
		});

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc().cacheInMemory().build();

		// Decoded images are capped at 800x480 in memory, two loader threads run just below normal
		// priority, one size per image is kept in memory, and the disk cache in the app cache dir
		// has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(800, 480)
				// width, height
				.threadPoolSize(2)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(
								memoryCacheSizeInBytes))
				.discCache(new UnlimitedDiscCache(file))
				.defaultDisplayImageOptions(defaultOptions)
				.build();

		imageLoader.init(config);

		// getInstance() checks this flag to avoid running setup again for the same instance.
		imageDownloaderInitDone = true;
	}

	public JSONRPCClient getRPCClient() {
		return rpcClient;
	}

	public String getUser() {
		String user = mKonferenzInfo.getAccount();
		return user;
	}

	public void setUser(String arg) {
		mKonferenzInfo.setAccount(arg);
	}

	public String getPassword() {
		String password = mKonferenzInfo.getPassword();
		return password;
	}

	public void setPassword(String arg) {
		mKonferenzInfo.setPassword(arg);
	}

	/**
	 * Starts false for every new instance and is not persisted.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Builds a new formatter on each call, for date-only "yyyy-MM-dd" strings; getDateTimeParser
	 * adds "HH:mm:ss".
	 */
	public static DateTimeFormatter getDateParser() {
		return DateTimeFormat.forPattern("yyyy-MM-dd");
	}

	public static DateTimeFormatter getDateTimeParser() {
		return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Stored in the default shared preferences, so the flag is global across conferences; isOnline
	 * defaults to true.
	 */
	public void setOnline(boolean b) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(context.getString(R.string.pref_online_key), b);
		editor.commit();
	}

	public boolean isOnline() {
		return sharedPreferences.getBoolean(
				context.getString(R.string.pref_online_key), true);
	}

	public void setUseInternalPDFViewer(boolean b) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(
				context.getString(R.string.pref_useinternalpdf_key), b);
		editor.commit();
	}

	/**
	 * Defaults to false, so external viewers are tried first.
	 */
	public boolean useInternalPDFViewer() {
		return sharedPreferences.getBoolean(
				context.getString(R.string.pref_useinternalpdf_key), false);

	}

	public Konferenz getKonferenzInfo() {
		return mKonferenzInfo;
	}

	/**
	 * The entity is taken as given; nothing checks that its base URL matches this instance's.
	 */
	public void setKonferenzInfo(Konferenz konferenzInfo) {
		mKonferenzInfo = konferenzInfo;
	}

	// ----------------------------------------------------------------------------------------------------------------
	static class EmsDBOpenHelper extends DaoMaster.DevOpenHelper {

		/**
		 * Database file "ems.db"; greenDAO's DevOpenHelper drops and recreates all tables on a
		 * schema upgrade.
		 */
		public EmsDBOpenHelper(Context context) {
			super(context, "ems.db", null);
		}

		public void demoAccounts(SQLiteDatabase db) {
			DaoMaster daoMaster = new DaoMaster(db);
			DaoSession daoSession = daoMaster.newSession();

			KonferenzDao konferenzDao = daoSession.getKonferenzDao();
			List<Konferenz> list = konferenzDao.loadAll();
			if (list.size() == 0) {
			}

		}

	}
}
