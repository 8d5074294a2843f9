/*
 * Runs the main screen: a WebView shows the active conference's start page, a sliding side menu
 * holds the conference list, and the activity drives the connection to the JSON-RPC server. In the
 * single-conference flavor onCreate registers one fixed base URL and turns the side menu off; in
 * the multi flavor the home button opens and closes the menu. initJsonService either loads the
 * start page straight away when there is no RPC client, or runs ConnectTask to fetch conference
 * info and optionally log in before loading it. A VIEW link is stored and applied as account
 * credentials once a connection succeeds. Pages talk back through JSController, which turns
 * magazine pages into action bar tabs.
 */
package de.aldavia.emsappmulti;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.aldavia.emsappmulti.db.Konferenz;

import java.net.SocketTimeoutException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for shared-preference changes so it can note that settings were edited.
 */
public class MainActivity extends SlidingFragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int THEME = R.style.Theme_Sherlock;
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate; the menu listeners, context items and activity results all delegate to
     * it, so none of them may run before onCreate.
     */
    KonferenzListFragment konferenzListFragment;
    private ProgressDialog progress;
    /**
     * Set by onNewIntent and cleared by both jsonConnectFinished and jsonConnectFinishedError, so
     * a link's credentials are applied at most once.
     */
    protected String intentLinkURL = null;
    private SlidingMenu menu;
    private JSController jsController;
    /**
     * In the single-conference flavor onCreate clears this before onStart runs, so onStart does
     * not start a second connection after addConferenz has already started one.
     */
    boolean firstStart = true;
    ActionMode mMode;
    /**
     * Set true by onSharedPreferenceChanged and reset after the settings-exit receiver has
     * reconnected.
     */
    boolean prefsChanged = false;
    /**
     * Captured once so that repeated loadStartseite calls append the app suffix to the original
     * agent string, not to one that already has it.
     */
    private String origUserAgentString;
    /**
     * Created with the activity on the main thread; JSController and loadStartseite post action
     * bar changes through it so that they run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Uses the active EmsConfig. A missing or empty user, or a null password, marks it logged out
     * without any network call. Otherwise it sends the login RPC, and any exception from that call
     * reaches the caller (ConnectTask) with the logged-in flag left unchanged.
     */
    public static void doLogin(Context context) throws Exception {

        EmsConfig emsConfig = EmsConfig.getInstance();
        JSONRPCClient client = EmsConfig.getInstance().getRPCClient();
        String user = emsConfig.getUser();
        String password = emsConfig.getPassword();
        if (user == null || user.isEmpty() || password == null) {
            // Keine Zugangsdaten vorhanden
            emsConfig.setLoggedIn(false);
        } else {
            // Only the password length appears in the log: "secret" is logged as "XXXXXX".
            Log.d("main", "Login mit user:" + user + " pass:" + StringUtils.repeat("X", password.length()));
            client.call(EMSProtocol.METHOD_DOLOGIN, user, password);
            // Reached only if the RPC call returned without throwing.
            emsConfig.setLoggedIn(true);
        }

    }

    /**
     * The WebView is registered only long enough to open the menu, so long-presses on the page
     * itself do not bring it up. The items come from onCreateContextMenu.
     */
    public void showLoginContextMenu() {
        // Open Contextmenu for accountactivation
        View webView = findViewById(R.id.webView);
        registerForContextMenu(webView);
        openContextMenu(webView);
        unregisterForContextMenu(webView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Flavor: " + BuildConfig.FLAVOR);

        Context context = this.getApplicationContext();
        // EmsConfig needs a context before addConferenz below reaches it.
        EmsConfig.setContext(context);

        // set the Above View
        setTitle(R.string.main);
        // The side menu's layout; its menu_frame is filled with the conference list fragment
        // further down.
        setBehindContentView(R.layout.menu_frame);

        setContentView(R.layout.main);

        // register for changes of settings
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // receiver for signal that settings are finished
        LocalBroadcastManager.getInstance(this).registerReceiver(mPrefsExitReceiver,
                new IntentFilter(getString(R.string.event_prefs_exit)));

        // customize the SlidingMenu
        menu = getSlidingMenu();
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        // Reloads the conference list each time the menu starts to open, so it shows current data.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                konferenzListFragment.loadKonferenzList();
            }
        });
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                showHideActionBarIcons();
            }
        });
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                showHideActionBarIcons();
            }
        });
        konferenzListFragment = new KonferenzListFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, konferenzListFragment).commit();

        // Must exist before loadStartseite exposes it to the page as "app".
        jsController = new JSController();

        // Konferenzinfo automatisch anlegen
        if (firstStart && !isMultiEMS()) {
            firstStart = false;
            // Single-conference flavor: one fixed server is made active and connected with login.
            addConferenz("https://booking.example");
        }

        // Multi flavor: the home button toggles the menu and the action bar stays put. Single
        // flavor: the menu is switched off entirely.
        if (isMultiEMS()) {
            setSlidingActionBarEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            menu.setSlidingEnabled(false);
            menu.setEnabled(false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both items are handled in onContextItemSelected against the active conference.
        menu.add(0, R.id.action_edit, 0, R.string.action_edit_login);
        menu.add(0, R.id.action_request_activation, 0, R.string.request_activiation);
    }

    /**
     * Items from the conference list fragment's group are left unhandled and return false, so the
     * fragment's own handler can take them. In the multi flavor, or when the active config has no
     * conference info, nothing happens and false is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getGroupId() == R.id.KONFERENZ_LIST_FRAGMENT_GROUP_ID) {
            // Don't deal with it here
        } else if (!isMultiEMS()) {
            Konferenz konf = EmsConfig.getInstance().getKonferenzInfo();
            switch (item.getItemId()) {
                case R.id.action_edit:
                    if (konf != null) {
                        konferenzListFragment.editKonferenz(konf);
                        ret = true;
                    }
                    break;

                case R.id.action_request_activation:
                    if (konf != null) {
                        konferenzListFragment.showCredentialsDialog(konf);
                        ret = true;
                    }
                    break;
            }
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh reconnects and toggle manages conferences; the shared helper adds the remaining
        // items.
        menu.add(0, R.id.action_refresh, 0, R.string.reconnect)
                .setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, R.id.action_toggle, 0, R.string.action_manage_conferences)
                .setIcon(R.drawable.ic_menu_konflist).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return EmsAppActivity.onCreateOptionsMenu(this, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i(TAG, "onNewIntent:" + intent);
        String action = intent.getAction();
        // Only VIEW links are handled. The server's base URL is derived from the link, that server
        // is made active and connected, and jsonConnectFinished applies the stored link
        // afterwards. If the base URL cannot be derived, the error is only logged.
        if (Intent.ACTION_VIEW.equals(action)) {
            Context context = this.getApplicationContext();
            EmsConfig.setContext(context);

            intentLinkURL = intent.getDataString();
            try {
                String baseUrl = EmsService.getBaseUrl(intentLinkURL);
                addConferenz(baseUrl);
            } catch (Exception e) {
                Log.e(TAG, "emslink-Fehler: " + intentLinkURL, e);
            }
        }
    }

    /**
     * Marks the config for this base URL active and online before initJsonService reads
     * EmsConfig.getInstance(). Login runs automatically only in the single-conference flavor.
     */
    private void addConferenz(String baseUrl) {
        EmsConfig emsConfig = EmsConfig.getInstance(baseUrl);
        EmsConfig.setActiveInstance(emsConfig);
        emsConfig.setOnline(true);

        if (isMultiEMS()) {
            initJsonService(false);
        } else {
            // Einzelkonferenz: Login automatisch durchführen
            initJsonService(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");

        // Multi flavor only (see firstStart): connects once with login on the first start.
        if (firstStart) {
            // only done once
            firstStart = false;
            EmsConfig.setContext(getApplicationContext());
            initJsonService();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPrefsExitReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes the context held by EmsConfig whenever the window attaches.
        EmsConfig.setContext(getApplicationContext());
    }

    /**
     * The View parameter lets this serve as a layout click handler; the refresh menu item passes
     * null. It marks the config online and then reconnects with login.
     */
    public void initJsonService(View view) {
        EmsConfig.getInstance().setOnline(true);
        initJsonService();
    }

    protected void initJsonService() {
        initJsonService(true);

    }

    /**
     * Without an RPC client, the stored conference info is rendered without contacting a server.
     * Otherwise ConnectTask fetches info (and logs in if doLogin is true) off the main thread and
     * loads the page in onPostExecute.
     */
    protected void initJsonService(boolean doLogin) {

        EmsConfig emsConfig = EmsConfig.getInstance();

        if (emsConfig.getRPCClient() == null) {
            // kein Konferenzkontakt -> Startseite ohne Server laden
            loadStartseite(emsConfig.getKonferenzInfo());
        } else {
            // in background thread verbindung zum Server aufbauen
            new ConnectTask(doLogin).execute((String[]) null);
        }

    }

    /**
     * A failed connection drops any pending link, so its credentials are not applied, and marks
     * the config offline.
     */
    protected void jsonConnectFinishedError() {
        this.intentLinkURL = null;
        EmsConfig.getInstance().setOnline(false);
    }

    protected void jsonConnectFinished() {
        EmsConfig emsConfig = EmsConfig.getInstance();

        // Credentials go to the config for the link's own base URL, which need not be the active
        // one.
        if (intentLinkURL != null) {
            try {
                String baseUrl = EmsService.getBaseUrl(intentLinkURL);
                emsConfig = EmsConfig.getInstance(baseUrl);
                parseEmsAppUrl(emsConfig, intentLinkURL);
            } catch (Exception e) {
                Log.e(TAG, "emslink-Fehler: " + intentLinkURL, e);
            }
        }

        this.intentLinkURL = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the list fragment without calling super.
        konferenzListFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Anhand der URL des Intents die Zugangsdaten übernehmen.
     */
    private void parseEmsAppUrl(EmsConfig emsConfig, String rawURL) {
        Log.i(TAG, "Link-Data:" + rawURL);

        try {
            // On success the prefs-exit broadcast reaches this activity's own mPrefsExitReceiver,
            // which reloads the list and reconnects with login, so the new credentials are used
            // right away.
            EmsService.updateKonferenzInfoFromURL(emsConfig, rawURL);

            // Signal that the settings changed
            Intent i = new Intent(getString(R.string.event_prefs_exit));
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            // Signal Finished.
            EmsAppActivity.notification(this, getString(R.string.account_activation_succeeded_short, emsConfig.getUser()),
                    getString(R.string.account_activation_succeeded, emsConfig.getUser())
            );
        } catch (Exception e) {
            // Any failure while reading the link ends in both a notification and a toast saying
            // the link is invalid.
            Log.e(TAG, "rawURl:" + rawURL, e);
            EmsAppActivity.notification(this, getString(R.string.request_activiation), getString(R.string.account_activation_link_invalid));
            EmsAppActivity.toast(this, getString(R.string.account_activation_link_invalid));
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = true;
        // Multi flavor: toggle opens or closes the conference menu. Single flavor: the login
        // context menu is shown instead.
        if (item.getItemId() == R.id.action_toggle) {
            if (isMultiEMS()) {
                toggle();
            } else {
                showLoginContextMenu();
            }
        } else if (item.getItemId() == R.id.action_refresh) {
            initJsonService(null);
        } else if (item.getItemId() == android.R.id.home) {
            toggle();
        } else {
            ret = EmsAppActivity.onMenuItemSelected(this, item);
        }

        return ret;
    }

    public void showHideActionBarIcons() {
        getSlidingMenu();
    }

    /**
     * Layout click handlers; each opens one feature screen.
     */
    public void clickMyProgram(View view) {
        Intent intent = new Intent(this, MyProgramActivity.class);
        startActivity(intent);
    }

    public void clickMyContacts(View view) {
        Intent intent = new Intent(this, MyContactsActivity.class);
        startActivity(intent);
    }

    public void clickNews(View view) {
        Intent intent = new Intent(this, NewsActivity.class);
        startActivity(intent);
    }

    public void clickDocs(View view) {
        Intent intent = new Intent(this, DocsActivity.class);
        startActivity(intent);
    }

    public void clickPOI(View view) {
        Intent intent = new Intent(this, POIActivity.class);
        startActivity(intent);
    }

    public void clickSettings(View view) {
        Intent intent = new Intent(this, EmsAppPreferences.class);
        startActivity(intent);
    }

    /**
     * Fired when settings close, and also from parseEmsAppUrl. It refreshes the list and the
     * options menu and then reconnects with login.
     */
    private BroadcastReceiver mPrefsExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "prefs exit");

            konferenzListFragment.loadKonferenzList();

            invalidateOptionsMenu();

            initJsonService();
            prefsChanged = false;
        }
    };

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Any key counts; the receiver clears the flag again.
        prefsChanged = true;
    }

    /**
     * Expects konfInfo to be non-null. When it has a base URL, the bundled magazine page loads and
     * is then handed the start page URL through loadTeaser; otherwise the start page URL loads
     * directly. Calling it again reconfigures the same WebView.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void loadStartseite(final Konferenz konfInfo) {
        final boolean magazin = (konfInfo.getBaseUrl() != null);
        final String startSeiteURL = konfInfo.getStartseite();
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        if (origUserAgentString == null) {
            origUserAgentString = settings.getUserAgentString();
        }
        // The suffix marks requests as coming from this app.
        settings.setUserAgentString(origUserAgentString + " (EmsAppAndroid)");
        settings.setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        // The magazine page needs universal access to fetch the start page; the app's own files
        // stay out of reach of what it shows (assets remain readable).
        settings.setAllowFileAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebViewClient wvc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                if (url.endsWith(".pdf")) {
                    EmsDocumentManager.getInstance().downloadFileAndShow(MainActivity.this, url);
                    ret = true;
                } else {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    ret = true;
                }

                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (magazin) {
                    String js = "loadTeaser(" + JSONObject.quote(konfInfo.getStartseite()) + ")";
                    view.loadUrl("javascript:" + js);
                }
                // Runs after every finished page load, so a single-conference user who is not
                // logged in is prompted each time.
                if (!isMultiEMS() && !EmsConfig.getInstance().isLoggedIn()) {
                    showLoginContextMenu();
                }

            }

        };

        webView.setWebViewClient(wvc);

        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.i(TAG, cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId());
                // Returning true marks the message handled after it has been logged here.
                return true;
            }

        };

        webView.setWebChromeClient(wcc);

        // The page reaches jsController as window.app; magfinished is the callback the magazine
        // uses.
        webView.addJavascriptInterface(jsController, "app");

        if (magazin) {
            webView.loadUrl("file:///android_asset/magazin/index.html");

        } else {
            webView.loadUrl(startSeiteURL);
        }

        // Keep the x position of later touch events at the down position to suppress horizontal swiping.
        webView.setOnTouchListener(new View.OnTouchListener() {
            float m_downX;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        // The x coordinate of every later event is pinned to the down position.
                        // Returning false still lets the WebView handle the event.
                        event.setLocation(m_downX, event.getY());
                        break;
                    default:
                        break;
                }

                return false;
            }
        });


        // Posted to the main thread. A magazine switches to tab navigation and clears old tabs;
        // magfinished adds the new ones once the page reports them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getSupportActionBar().setNavigationMode(magazin ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD);
                    getSupportActionBar().removeAllTabs();
                } catch (Exception e) {
                    Log.e(TAG, "actionbar problem", e);
                }
            }
        });

    }

    /**
     * Inner AsyncTask that fetches conference info and may log in. konfInfo starts as the active
     * config's current info, taken on the calling thread, and is replaced by the server's answer.
     * The outcome reaches onPostExecute through konfInfo and thrownException rather than through
     * the result.
     */
    public class ConnectTask extends AsyncTask<String, String, String> {

        Konferenz konfInfo = null;

        private boolean loginFailure = false;
        final boolean mDoLogin;

        public ConnectTask(boolean doLogin) {
            this.mDoLogin = doLogin;
            konfInfo = EmsConfig.getInstance().getKonferenzInfo();
        }

        private Exception thrownException;

        @Override
        protected void onPreExecute() {
            try {
                // The shared progress field is dismissed in onPostExecute; if showing it fails,
                // the task carries on without it.
                progress = ProgressDialog.show(MainActivity.this, null, getString(R.string.connecting));
            } catch (Exception e) {
                //
            }
        }

        @Override
        protected String doInBackground(String... emsKey) {
            EmsConfig emsConfig = EmsConfig.getInstance();
            JSONRPCClient client = EmsConfig.getInstance().getRPCClient();
            try {
                JSONObject konfInfoJSON = (JSONObject) client.call(EMSProtocol.METHOD_GETINFO);

                // Runs before the login, so if the login fails the updated info is still kept and
                // the start page still loads.
                konfInfo = EmsService.updateKonferenzInfo(emsConfig, konfInfoJSON);

                if (mDoLogin) {
                    MainActivity.doLogin(MainActivity.this);
                }
            } catch (JSONRPCException e) {
                Throwable cause = e.getCause();
                // A JSON parsing cause is shown to the user as a plain "Server error".
                if (cause instanceof JSONException) {
                    thrownException = new Exception("Server error", e);
                } else {
                    thrownException = e;
                }

            } catch (Exception e) {
                thrownException = e;
            }
            // The result carries nothing; see thrownException and konfInfo.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // Failures while dismissing or loading are swallowed so that the outcome handling
            // below always runs.
            try {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                if (konfInfo != null) {
                    loadStartseite(konfInfo);
                }
            } catch (Exception e) {
                //
            }

            if (thrownException != null) {
                Log.e("json", "Error:" + thrownException.getMessage(), thrownException);
                String msg = thrownException.getLocalizedMessage();
                // A socket timeout is shown as "Timeout" instead of the exception's message.
                if (thrownException instanceof SocketTimeoutException) {
                    msg = "Timeout";
                }
                EmsAppActivity.toast(MainActivity.this, msg);
                jsonConnectFinishedError();
            } else {
                jsonConnectFinished();
            }
        }
    }

    /**
     * Exposed to the page as "app". magfinished stores the magazine and window widths and the
     * display metrics, which scrollToPage then uses. Because tabs exist only after magfinished, dm
     * is set before any tab can scroll.
     */
    class JSController implements ActionBar.TabListener {
        DisplayMetrics dm;
        int magazinWidth = 0;
        int windowWidth = 320;

        /**
         * Expects JSON such as {"w":960,"window_w":320,"titles":[...]}; if a key is missing or the
         * JSON is malformed, a JSONException is thrown before any tab is built.
         */
        public void magfinished(String data) throws JSONException {
            JSONObject jo = new JSONObject(data);

            Log.d(TAG, "magfinished " + jo.toString());
            magazinWidth = jo.getInt("w");
            windowWidth = jo.getInt("window_w");

            final JSONArray titles = jo.getJSONArray("titles");

            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Integer division drops any remainder: w=1000 and window_w=320 give 3 pages. A
            // window_w of 0 throws ArithmeticException.
            final int pages = magazinWidth / windowWidth;

            // Logs the same division by the physical screen width next to the page's own width,
            // for comparison.
            Log.i(TAG, "magazinWidth(" + magazinWidth + ") / dm.widthPixels(" + dm.widthPixels + ") -> " + (magazinWidth / dm.widthPixels));
            Log.i(TAG, "magazinWidth(" + magazinWidth + ") / windowWidth(" + windowWidth + ") -> " + pages);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < pages; i++) {
                            ActionBar.Tab tab = getSupportActionBar().newTab();
                            try {
                                tab.setText(titles.getString(i));
                            } catch (JSONException e) {
                                // A missing title becomes a 1-based label, so index 0 is "Seite
                                // #1".
                                tab.setText("Seite #" + (i + 1));
                            }
                            // scrollToTab reads the page index back from this tag.
                            tab.setTag(i);
                            tab.setTabListener(JSController.this);
                            getSupportActionBar().addTab(tab);
                        }

                        // With zero or one page there is nothing to switch, so the tab bar is
                        // hidden again.
                        if (pages <= 1) {
                            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "actionbar problem", e);
                    }
                }
            });

        }

        public void toast(String data)
        {
            // Only logs; nothing is shown on screen.
            Log.d(TAG, "toast " + data);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            scrollToTab(tab);
        }

        public void scrollToTab(ActionBar.Tab tab) {
            // A tab without a tag is ignored.
            Integer i = (Integer) tab.getTag();
            if (i != null) {
                scrollToPage(i);
            }

        }

        public void scrollToPage(Integer i) {
            WebView webView = (WebView) findViewById(R.id.webView);

            // before ICS scroll the WebView directly, otherwise via JavaScript
            boolean useScrollTo = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
            // Offset in page pixels: page 2 with windowWidth 320 gives 640. Before ICS it is
            // scaled by density (1.5 gives 960 screen pixels); otherwise the page's
            // scrollLeftHelper(640) does the scroll.
            int left = i.intValue() * windowWidth;

            if (useScrollTo) {
                webView.scrollTo((int) (left * dm.scaledDensity), 0);

            } else {
                webView.loadUrl("javascript:scrollLeftHelper(" + left + ")");
            }

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        /**
         * Tapping the current tab scrolls back to the start of its page.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            scrollToTab(tab);
        }
    }

    /**
     * Action mode with one "Save" item; a click only shows a toast naming the item, and
     * onPrepareActionMode reports no changes.
     */
    private final class KonferenzActionModel implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Save").setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            Toast.makeText(MainActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

    }

    // true only for the multi-conference build
    protected boolean isMultiEMS() {
        // Putting the constant first means a null flavor gives false.
        return Constants.FLAVOR_MULTIEMS.equals(BuildConfig.FLAVOR);
    }

}
