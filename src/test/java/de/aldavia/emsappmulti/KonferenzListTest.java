/*
 * Drives the conference list in MainActivity's sliding menu through the list fragment's adapter
 * and row views. The helpers read conference names from the adapter, find a row by base URL, open
 * the menu, and pick context-menu actions by long-pressing a row. The tests use them to add
 * conferences by typed or scanned URL, reject bad URLs, switch the active conference, edit,
 * request activation and delete. Each test must set main, through openMenu or launchLoggedIn,
 * before any helper that reads the list.
 */
package de.aldavia.emsappmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import de.aldavia.emsappmulti.db.KonfObjectCacheDao;
import de.aldavia.emsappmulti.db.Konferenz;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;

/** The conference list, through MainActivity's own fragment. */
public class KonferenzListTest extends AppTestBase {

	/**
	 * The activity under test, set anew at the start of each test; every list helper reads its
	 * konferenzListFragment.
	 */
	private MainActivity main;

	private ListView list() {
		return main.konferenzListFragment.getListView();
	}

	/**
	 * Reads the adapter rather than the visible rows, so rows scrolled off screen are included.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < main.konferenzListFragment.adapter.getCount(); i++) {
			names.add(main.konferenzListFragment.adapter.getItem(i).getName());
		}
		return names;
	}

	/**
	 * Scans the adapter for the row whose base URL equals the argument and returns its adapter
	 * index, or -1 when none matches; a null argument throws because equals is called on it.
	 */
	private int position(String baseUrl) {
		for (int i = 0; i < main.konferenzListFragment.adapter.getCount(); i++) {
			if (baseUrl.equals(main.konferenzListFragment.adapter.getItem(i).getBaseUrl())) {
				return i;
			}
		}
		// Callers such as names().get(position(url)) fail with an index exception on -1, so a
		// missing row fails the test there.
		return -1;
	}

	/** Starts the app and opens the sliding menu, which loads the list. */
	private void openMenu() {
		main = launch().get();
		// toggle() opens the menu only when it is closed, which is the state right after launch.
		main.toggle();
		settle();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void choose(int position, int action) {
		// getChildAt counts only attached rows, so the adapter position is shifted by the first
		// visible one; for example, position 5 with row 3 first on screen gives child 2, and a row
		// off screen gives null.
		list().getChildAt(position - list().getFirstVisiblePosition()).performLongClick();
		chooseContextItem(action);
	}

	private static void enter(Dialog dialog, String url) {
		((EditText) dialog.findViewById(R.id.konferenzUrl)).setText(url);
		// The OK button triggers the check of the typed URL; settle() follows so its result is
		// visible to the assertions.
		dialog.findViewById(R.id.btOK).performClick();
		settle();
	}

	private Dialog addByUrl(String url) {
		// Add-by-URL sits in every row's context menu, so row 0 is used; the list must hold at
		// least one row.
		choose(0, R.id.action_add_by_url);
		Dialog dialog = ShadowDialog.getLatestDialog();
		enter(dialog, url);
		return dialog;
	}

	@Test
	public void addByUrlShowsTheConferenceWithItsLogo() throws Exception {
		openMenu();

		Dialog dialog = addByUrl(server.getBaseUrl());
		// A dialog that closed means the URL was accepted.
		assertFalse(dialog.isShowing());
		assertEquals("Demo Conference 2027", names().get(position(server.getBaseUrl())));
		// The logo may not be present at once, so the loop keeps settling and re-reading the row
		// icon until it has a drawable or ten seconds pass.
		long end = System.currentTimeMillis() + 10000;
		ImageView logo;
		do {
			settle();
			// The adapter position is used directly as the child index, which holds only while the
			// list is not scrolled.
			logo = (ImageView) list().getChildAt(position(server.getBaseUrl())).findViewById(R.id.row_icon);
		} while (logo.getDrawable() == null && System.currentTimeMillis() < end);
		assertNotNull(logo.getDrawable());
	}

	@Test
	public void badUrlsSetTheErrorAndLeaveNoRow() throws Exception {
		openMenu();
		List<String> before = names();

		Dialog dialog = addByUrl("no url");
		EditText field = (EditText) dialog.findViewById(R.id.konferenzUrl);
		// Text that is not a URL gets the invalid-URL error on the field itself.
		assertEquals(main.getString(R.string.error_url_not_valid), field.getError().toString());

		BookingServer later = BookingServer.start(0);
		// Stopping the server leaves a URL whose port has no listener; the port is the text after
		// the last colon, so ":41234" gives 41234 when the server is restarted on it below.
		String url = later.getBaseUrl();
		later.stop();
		enter(dialog, url);
		// On a failed connection the dialog stays open, the field carries the connection error,
		// and no row is added.
		assertTrue(dialog.isShowing());
		assertTrue(field.getError().toString().contains("Connection refused"));
		assertEquals(before, names());

		// Once the server answers, the same dialog adds it.
		later = BookingServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
		try {
			enter(dialog, url);
			// The same dialog instance is reused, so its field and OK button still work after an
			// error.
			assertEquals("Demo Conference 2027", names().get(position(url)));
		} finally {
			later.stop();
		}
	}

	@Test
	public void scannedUrlAddsTheConference() throws Exception {
		openMenu();

		// The long press must come first, so that scan() can choose the QR entry from the context
		// menu that opens.
		list().getChildAt(0).performLongClick();
		scan(main, R.id.action_add_by_qr, server.getBaseUrl());

		assertEquals("Demo Conference 2027", names().get(position(server.getBaseUrl())));
	}

	@Test
	public void selectingAConferenceMakesItActiveAndReconnects() throws Exception {
		main = launchLoggedIn().get();
		// Dropping server sessions forces the later switch to log in again, which the
		// document-list call checks.
		server.dropSessions();

		// Selecting the other conference first makes the second tap a real switch back, not a
		// no-op.
		tapRow(list(), position("https://booking.example"));
		assertEquals("https://booking.example", EmsConfig.getInstance().getBaseUrl());
		tapRow(list(), position(server.getBaseUrl()));
		assertEquals(server.getBaseUrl(), EmsConfig.getInstance().getBaseUrl());
		// The reconnect logged in again.
		assertEquals(3, ((org.json.JSONArray) EmsConfig.getInstance().getRPCClient().call("getDocumentList")).length());
	}

	@Test
	public void editAndRequestActivationActOnThatConference() throws Exception {
		main = launchLoggedIn().get();

		choose(position(server.getBaseUrl()), R.id.action_edit);
		// Edit opens the preferences screen filled from that row's conference.
		KonferenzPreferences prefs = startNext(main, KonferenzPreferences.class).get();
		assertEquals("Demo Conference 2027", prefs.getTitle());
		assertEquals("anna.berg", prefs.user.getText());

		choose(position(server.getBaseUrl()), R.id.action_request_activation);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailText)).setText("carla.rossi@example.com");
		dialog.findViewById(R.id.btOK).performClick();
		settle();
		// The email reaches the server URL-encoded, so the at sign arrives as %40 in the mail
		// link.
		assertTrue(server.getLastMailLink().contains("email=carla.rossi%40example.com"));
	}

	@Test
	public void deleteRemovesTheRowAndItsCacheAndClearsTheActiveConference() throws Exception {
		main = launchLoggedIn().get();
		main.startActivity(new Intent(main, NewsActivity.class));
		// Opening news and pausing it stores exactly one cache entry for the active conference, as
		// the next assertion requires.
		startNext(main, NewsActivity.class).pause();
		Konferenz konferenz = EmsConfig.getActiveKonferenz();
		KonfObjectCacheDao cache = EmsConfig.getDaoSession().getKonfObjectCacheDao();
		assertEquals(1, cache.queryBuilder().where(KonfObjectCacheDao.Properties.KonferenzId.eq(konferenz.getId())).count());

		// Deleting the active conference must remove its row, its database entry and cache, the
		// stored active-conference preference and the configured base URL, all checked below.
		choose(position(server.getBaseUrl()), R.id.action_delete);

		assertEquals(-1, position(server.getBaseUrl()));
		assertNull(EmsConfig.getDaoSession().getKonferenzDao().load(konferenz.getId()));
		assertEquals(0, cache.queryBuilder().where(KonfObjectCacheDao.Properties.KonferenzId.eq(konferenz.getId())).count());
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.pref_activekonferenz_key), null));
		assertNull(EmsConfig.getInstance().getBaseUrl());
	}
}
