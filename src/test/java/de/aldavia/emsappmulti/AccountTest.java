/*
 * Drives account activation, login, reconnect and settings flows through Robolectric against the
 * in-process booking server that AppTestBase starts for each test. Most tests begin with
 * launchLoggedIn, which opens the first attendee's activation link, and then check the stored
 * conference row, toasts, notifications and whether the server session is live. storedKonferenz
 * re-reads the database row, and documents probes the session with a call only a logged-in client
 * may make. server.dropSessions lets a test break the session on the server side and then check
 * that the app logs in again.
 */
package de.aldavia.emsappmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import de.aldavia.emsappmulti.db.Konferenz;
import de.aldavia.emsappmulti.db.KonferenzDao;

import java.util.Arrays;

import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account activation and login against the booking server stand-in. */
public class AccountTest extends AppTestBase {

	private Konferenz storedKonferenz() {
		// Clearing the DAO session drops its cached entities, so the query returns the row as last
		// written, not an instance held in memory; unique() expects at most one row for the
		// server's base URL.
		EmsConfig.getDaoSession().clear();
		return EmsConfig.getDaoSession().getKonferenzDao().queryBuilder()
				.where(KonferenzDao.Properties.BaseUrl.eq(server.getBaseUrl())).unique();
	}

	/** A call that only a logged-in session may make. */
	private Object documents() throws JSONRPCException {
		// Returns a JSONArray while logged in; after server.dropSessions it throws
		// JSONRPCException with the message "not logged in".
		return EmsConfig.getInstance().getRPCClient().call(EMSProtocol.METHOD_GETDOCUMENTLIST);
	}

	@Test
	public void activationLinkStoresTheCredentialsAndLogsIn() throws Exception {
		MainActivity main = launchLoggedIn().get();

		assertEquals("Demo Conference 2027", EmsConfig.getInstance().getKonferenzInfo().getName());
		Konferenz stored = storedKonferenz();
		assertEquals("anna.berg", stored.getAccount());
		assertEquals("anna-secret-1", stored.getPassword());
		// A successful document list call proves that the link also opened a live session, not
		// only that the credentials were stored.
		assertTrue(documents() instanceof JSONArray);
		assertEquals(Arrays.asList("Account anna.berg activated: Your account anna.berg was activated and you are logged in."),
				notifications(main));
	}

	@Test
	public void badHashNotifiesThatTheLinkIsInvalid() throws Exception {
		ActivityController<MainActivity> controller = launch();
		// Only the hash parameter is replaced, up to the next '&', so the rest of the link stays
		// valid and only the hash check can reject it.
		openLink(controller, requestLink(server, ANNA).replaceFirst("hash=[^&]*", "hash=AAAAAAAAAAAAAAAAAAAAAA%3D%3DAAAA"));

		String invalid = controller.get().getString(R.string.account_activation_link_invalid);
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		// The rejected link still posts exactly one notification, under the request title, and
		// leaves the app logged out.
		assertEquals(Arrays.asList("Request account activation: " + invalid), notifications(controller.get()));
		assertFalse(EmsConfig.getInstance().isLoggedIn());
	}

	@Test
	public void reconnectLogsInAgain() throws Exception {
		MainActivity main = launchLoggedIn().get();
		server.dropSessions();
		try {
			documents();
			fail();
		} catch (JSONRPCException e) {
			assertEquals("not logged in", e.getMessage());
		}

		// The refresh entry reconnects, so the same probe now succeeds again.
		clickMenu(main, R.id.action_refresh);
		assertTrue(documents() instanceof JSONArray);
	}

	@Test
	public void rpcTaskLogsInOnceMoreWhenTheSessionWasLost() throws Exception {
		MainActivity main = launchLoggedIn().get();
		server.dropSessions();

		// getDocumentList fails on the dropped session, logs in once more and retries; the three
		// documents arrive and no exception is kept.
		RPCTask task = new RPCTask(null, main);
		assertEquals(3, ((JSONArray) task.getDocumentList()).length());
		assertEquals(null, task.thrownException);

		// A call that fails again after the new login keeps the retry's error.
		task = new RPCTask(null, main);
		// Here the retry itself fails, so the call returns null and thrownException holds the
		// server's error from the retry.
		assertEquals(null, task.requestLoginCredentials("nobody@example.com"));
		assertEquals("Unknown e-mail address", task.thrownException.getMessage());
	}

	@Test
	public void editedLoginIsSavedAndUsedAtTheNextConnect() throws Exception {
		MainActivity main = launchLoggedIn().get();
		clickMenu(main, R.id.action_toggle);
		// The toggle entry shows the conference context menu as a dialog, and its edit entry
		// starts KonferenzPreferences.
		chooseContextItem(R.id.action_edit);
		ActivityController<KonferenzPreferences> prefs = startNext(main, KonferenzPreferences.class);
		prefs.get().user.setText("ben.meyer");
		prefs.get().password.setText("ben-secret-2");
		// The test relies on pausing the preferences screen to save the fields and reconnect;
		// settle waits for that connect.
		prefs.pause();
		settle();

		assertEquals("ben.meyer", storedKonferenz().getAccount());
		// Ben's own contacts hold Anna, so the session is Ben's now.
		JSONArray contacts = (JSONArray) EmsConfig.getInstance().getRPCClient().call("getMeineKontaktListe");
		// The reply's second group holds the contacts of whoever is logged in, so finding the
		// first attendee there shows the session belongs to the edited login.
		assertEquals("Anna Berg", contacts.getJSONArray(1).getJSONObject(0).getString("name"));
	}

	private void requestActivation(MainActivity main, String email) {
		clickMenu(main, R.id.action_toggle);
		chooseContextItem(R.id.action_request_activation);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailText)).setText(email);
		dialog.findViewById(R.id.btOK).performClick();
		settle();
	}

	@Test
	public void requestMailsTheLinkAndAnUnknownEmailToasts() throws Exception {
		MainActivity main = launchLoggedIn().get();

		requestActivation(main, "ben.meyer@example.com");
		// The mailed link carries the address URL-encoded, with '@' as %40.
		assertTrue(server.getLastMailLink().contains("email=ben.meyer%40example.com"));
		assertEquals(Arrays.asList("Request account activation: " + main.getString(R.string.request_account_mail_underway)),
				notifications(main));

		requestActivation(main, "nobody@example.com");
		assertEquals("Unknown e-mail address", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingSettingsReconnectsAndOfflineListsLoadNothing() throws Exception {
		MainActivity main = launchLoggedIn().get();
		server.dropSessions();
		main.clickSettings(null);
		ActivityController<EmsAppPreferences> settings = startNext(main, EmsAppPreferences.class);
		((CheckBoxPreference) settings.get().findPreference(main.getString(R.string.pref_online_key))).setChecked(false);
		settings.pause();
		settle();

		assertTrue(documents() instanceof JSONArray);
		main.clickDocs(null);
		// While offline the document screen loads nothing, so its jsonArrayList stays null.
		assertEquals(null, startNext(main, DocsActivity.class).get().jsonArrayList);
	}

	@Test
	public void afterARecreateLeavingSettingsReconnectsOnce() throws Exception {
		ActivityController<MainActivity> controller = launchLoggedIn();
		// After recreate a new MainActivity instance runs; leaving settings must add one dialog,
		// for one reconnect.
		controller.recreate();
		settle();
		int dialogs = ShadowDialog.getShownDialogs().size();
		controller.get().clickSettings(null);
		startNext(controller.get(), EmsAppPreferences.class).pause();
		settle();

		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	/** The script the about page runs once it has loaded. */
	private String aboutScript(MainActivity main) {
		clickMenu(main, R.id.menu_about);
		AboutActivity about = startNext(main, AboutActivity.class).get();
		WebView webView = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// Finishing the page makes the about screen's client load a javascript: URL, which then is
		// the last loaded URL.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void aboutShowsTheImpressumOrTheInactiveState() throws Exception {
		ActivityController<MainActivity> controller = launch();
		// Before any login the about page is told the conference is inactive.
		assertEquals("javascript:konfInActive()", aboutScript(controller.get()));

		openLink(controller, requestLink(server, ANNA));
		assertTrue(aboutScript(controller.get()).startsWith("javascript:konfActive(\"Demo Conference 2027 is organised by"));
	}

	@Test
	public void loginTaskGetsTheSessionId() throws Exception {
		launchLoggedIn();
		DefaultHttpClient http = (DefaultHttpClient) ((JSONRPCHttpClient) EmsConfig.getInstance().getRPCClient()).getHttpClient();

		// LoginTask's result equals the value of the first cookie in the client's store, the
		// session id.
		assertEquals(http.getCookieStore().getCookies().get(0).getValue(), new LoginTask().execute().get());
	}
}
