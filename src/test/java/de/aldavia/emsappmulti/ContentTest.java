/*
 * Exercises the conference content screens: program, contacts, news, points of interest, documents
 * and the start page. openController logs in once per test through the activation link, keeping
 * MainActivity in main, then starts a screen from it and builds that screen with startNext. rows
 * reads the first text of each adapter row, so day section headers appear as strings built by day.
 * Several tests stop the server to check error toasts, closed progress dialogs and that screens
 * fall back to their cache.
 */
package de.aldavia.emsappmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import de.aldavia.emsappmulti.data.Event;
import de.aldavia.emsappmulti.db.Konferenz;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The conference content screens, logged in through the activation link. */
public class ContentTest extends AppTestBase {

	/**
	 * JUnit creates a new instance for each test, so this starts null and each test logs in at
	 * most once; tests that assign it first make open reuse their login.
	 */
	private MainActivity main;

	/** Opens a screen from the start page, logged in. */
	private <T extends Activity> ActivityController<T> openController(Class<T> type) throws Exception {
		if (main == null) {
			main = launchLoggedIn().get();
		}
		// The started intent is only recorded; startNext checks its class and creates the screen.
		main.startActivity(new Intent(main, type));
		return startNext(main, type);
	}

	private <T extends Activity> T open(Class<T> type) throws Exception {
		return openController(type).get();
	}

	private static String day(int month, int day) {
		// Day headers are compared as the locale's full date format for midnight of that day, so
		// the test holds in any locale.
		return DateTimeFormat.fullDate().print(new DateTime(2027, month, day, 0, 0));
	}

	private static Intent nextIntent(Activity activity) {
		// Each call takes the next recorded intent off the queue, so consecutive calls see the
		// activities in the order they were started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void myProgrammeShowsOwnDaysAndSwitchesToPublicAndWaiting() throws Exception {
		MyProgramActivity program = open(MyProgramActivity.class);

		assertEquals(Arrays.asList(day(5, 12), "Workshop: Offline sync", "Conference dinner", day(5, 13), "City tour"),
				rows(program));
		// Adapter position 2 is the second event under the first day header at position 0.
		Event dinner = (Event) program.getListAdapter().getItem(2);
		// The end falls at one o'clock after midnight, on the next day's date, and is compared in
		// millis.
		assertEquals(new DateTime(2027, 5, 13, 1, 0).getMillis(), dinner.getEnde().getMillis());

		program.findViewById(R.id.button_public).performClick();
		assertEquals(Arrays.asList(day(5, 12), "Opening keynote", day(5, 13), "Closing panel"), rows(program));
		program.findViewById(R.id.button_waiting).performClick();
		assertEquals(Arrays.asList(day(5, 13), "Boat trip"), rows(program));
	}

	@Test
	public void programmeDetailsShowTextTimeMapAndPdf() throws Exception {
		MyProgramActivity program = open(MyProgramActivity.class);
		// In the pull-to-refresh list row 0 is the header, so list position 2 is adapter position
		// 1, the first event below the day header.
		tapRow(program.getListView(), 2);
		MyProgramActivity.DetailsActivity details = startNext(program, MyProgramActivity.DetailsActivity.class).get();

		assertEquals("Workshop: Offline sync", details.getTitle());
		assertTrue(shadowOf((WebView) details.findViewById(R.id.detail_text)).getLastLoadDataWithBaseURL().data.contains("Hands-on workshop"));
		String time = ((TextView) details.findViewById(R.id.detail_date)).getText().toString();
		// Only the hour digits are checked, so the test passes with both 12- and 24-hour formats.
		assertTrue(time, time.contains("2:00") && time.contains("4:30"));
		details.findViewById(R.id.detail_maps).performClick();
		Intent map = nextIntent(details);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The address goes into the query URL-encoded, spaces as %20 and the comma as %2C.
		assertEquals("http://maps.google.com/maps?q=Alexanderplatz%201%2C%2010178%20Berlin", map.getDataString());
		details.findViewById(R.id.detail_pdf).performClick();
		// settle lets the PDF download finish before the viewer intent is looked for.
		settle();
		assertEquals("application/pdf", nextIntent(details).getType());
	}

	private static void pull(View list) {
		// A drag from near the top down to y 400 pulls the header far enough that releasing starts
		// a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
		settle();
	}

	@Test
	public void pullToRefreshOfflineOrLoggedOutToasts() throws Exception {
		MyProgramActivity program = open(MyProgramActivity.class);
		EmsConfig.getInstance().setOnline(false);
		pull(program.getListView());
		assertEquals(program.getString(R.string.error_offline), ShadowToast.getTextOfLatestToast());

		// Online is still off here, so the login-failed toast shows that the logged-out check
		// comes before the offline check.
		EmsConfig.getInstance().setLoggedIn(false);
		pull(program.getListView());
		assertEquals(program.getString(R.string.error_loginfailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadsCloseTheirProgressDialog() throws Exception {
		main = launchLoggedIn().get();
		// With the server gone every load fails with "Connection refused"; each screen must still
		// dismiss its progress dialog.
		server.stop();
		for (Class<? extends EmsListActivity> screen : Arrays.asList(DocsActivity.class, NewsActivity.class, POIActivity.class)) {
			open(screen);
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
			assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void newsWithoutDaysShowAnEmptyList() throws Exception {
		main = launchLoggedIn().get();
		Konferenz konferenz = EmsConfig.getActiveKonferenz();
		// The cached news becomes an empty JSON object; with the server stopped the screen shows
		// that cache, which has no days and so no rows.
		EmsService.updateCacheObject(konferenz, EmsService.getCacheObject(konferenz, "news.dat", true), "{}");
		server.stop();

		assertEquals(Arrays.asList(), rows(open(NewsActivity.class)));
	}

	@Test
	public void contactsShowBothGroupsAndTheirActionsStartIntents() throws Exception {
		MyContactsActivity contacts = open(MyContactsActivity.class);
		assertEquals(Arrays.asList("Important contacts", "Ben Meyer", "My contacts", "Carla Rossi"), rows(contacts));

		// Each entry is the context item id, the expected intent action and the expected data;
		// item 0 opens a chooser with no data.
		String[][] actions = { { "0", Intent.ACTION_CHOOSER, null }, { "1", Intent.ACTION_DIAL, "tel:+43 1 7654321" },
				{ "2", Intent.ACTION_DIAL, "tel:+43 660 7654321" }, { "3", Intent.ACTION_VIEW, "sms:+43 660 7654321" } };
		for (String[] action : actions) {
			// List position 2 is adapter position 1, the first contact below the first group
			// header.
			tapRow(contacts.getListView(), 2);
			chooseContextItem(Integer.parseInt(action[0]));
			Intent intent = nextIntent(contacts);
			assertEquals(action[1], intent.getAction());
			assertEquals(action[2], intent.getDataString());
		}
	}

	@Test
	public void scannedCodeAddsTheContactAndAnUnknownCodeToasts() throws Exception {
		MyContactsActivity contacts = open(MyContactsActivity.class);

		// The known code adds the contact and toasts its name, and it appears at the end of the
		// second group.
		scan(contacts, R.id.action_scan, "EMS-QR-0004");
		assertEquals("New contact: Dieter Hahn", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Important contacts", "Ben Meyer", "My contacts", "Carla Rossi", "Dieter Hahn"),
				rows(contacts));

		scan(contacts, R.id.action_scan, "EMS-QR-9999");
		assertEquals(contacts.getString(R.string.error_contact_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsShowDaysAndTheirDetailsOpenThePdf() throws Exception {
		NewsActivity news = open(NewsActivity.class);
		assertEquals(Arrays.asList(day(5, 10), "Welcome", day(5, 11), "Room change", "Wi-Fi"), rows(news));

		// List position 2 is adapter position 1, the first news item below its day header.
		tapRow(news.getListView(), 2);
		NewsActivity.DetailsActivity details = startNext(news, NewsActivity.DetailsActivity.class).get();
		assertTrue(((TextView) details.findViewById(R.id.base_detail_text)).getText().toString().startsWith("Registration opens"));
		details.findViewById(R.id.detail_pdf).performClick();
		settle();
		Intent viewer = nextIntent(details);
		assertEquals("application/pdf", viewer.getType());
		// The downloaded PDF must exist and be non-empty before the viewer is started.
		assertTrue(new File(viewer.getData().getPath()).length() > 0);
	}

	@Test
	public void pointsOfInterestDetailsDialLinkAndMap() throws Exception {
		POIActivity pois = open(POIActivity.class);
		assertEquals(Arrays.asList("Conference centre", "Harbour restaurant", "Central station"), rows(pois));

		// This list has no section rows, so list position 1 is adapter position 0, the first
		// place.
		tapRow(pois.getListView(), 1);
		POIActivity.DetailsActivity details = startNext(pois, POIActivity.DetailsActivity.class).get();
		details.findViewById(R.id.detail_tel).performClick();
		assertEquals("tel:+49 30 5550000", nextIntent(details).getDataString());
		details.findViewById(R.id.detail_link).performClick();
		assertEquals("https://example.com/venue", nextIntent(details).getDataString());
		details.findViewById(R.id.detail_maps).performClick();
		assertEquals("http://maps.google.com/maps?q=Alexanderplatz%201%2C%2010178%20Berlin", nextIntent(details).getDataString());

		tapRow(pois.getListView(), 3);
		details = startNext(pois, POIActivity.DetailsActivity.class).get();
		// The third place has no phone number, so its dial button is hidden.
		assertEquals(View.GONE, details.findViewById(R.id.detail_tel).getVisibility());
	}

	@Test
	public void documentsOpenInTheirViewers() throws Exception {
		DocsActivity docs = open(DocsActivity.class);
		assertEquals(Arrays.asList("Conference guide", "Floor plan", "Wi-Fi access"), rows(docs));

		// The second document is an image and opens in the app's image screen; the third is text
		// and goes to an outside viewer.
		tapRow(docs.getListView(), 2);
		startNext(docs, EmsDocumentManager.ImageActivity.class);
		tapRow(docs.getListView(), 3);
		assertEquals("text/plain", nextIntent(docs).getType());

		// With activity checking on, starting an intent that nothing handles throws, so the first
		// PDF tap toasts; a second tap of the same row opens the app's own PDF screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapRow(docs.getListView(), 1);
		assertEquals(docs.getString(R.string.error_no_pdfview), ShadowToast.getTextOfLatestToast());
		tapRow(docs.getListView(), 1);
		startNext(docs, EmsDocumentManager.PDFActivity.class);
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		DocsActivity docs = open(DocsActivity.class);
		// The list is already loaded, so only the download of the tapped document fails.
		server.stop();
		tapRow(docs.getListView(), 3);

		String name = "Wi-Fi & access.txt";
		// The URL is built as the app builds it, with the name URI-encoded, so the local file name
		// matches the one the download would have used.
		String url = EmsConfig.getInstance().getBaseUrl() + "/download.php?section=dokument&name=" + Uri.encode(name);
		// The cache directory is chosen the same way: external when available, otherwise internal.
		File dir = docs.getExternalCacheDir() != null ? docs.getExternalCacheDir() : docs.getCacheDir();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		assertTrue(!new File(dir, EmsDocumentManager.getInstance().getLocalFileName(url, name)).exists());
	}

	@Test
	public void startPageLinksAndMagazinePages() throws Exception {
		MainActivity main = launchLoggedIn().get();
		WebView webView = (WebView) main.findViewById(R.id.webView);

		// A download link on the conference server is fetched and handed to a PDF viewer; any
		// other link opens WebActivity with that URL.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				server.getBaseUrl() + "/download.php?section=dokument&name=guide.pdf");
		settle();
		assertEquals("application/pdf", nextIntent(main).getType());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/travel");
		WebActivity web = startNext(main, WebActivity.class).get();
		assertEquals("https://example.com/travel", shadowOf((WebView) ((android.view.ViewGroup) web
				.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

		((MainActivity.JSController) shadowOf(webView).getJavascriptInterface("app"))
				.magfinished("{\"w\": 960, \"window_w\": 320, \"titles\": [\"Welcome\", \"Programme\", \"Travel\"]}");
		settle();
		ActionBar bar = main.getSupportActionBar();
		// The reply to magfinished names three pages, so the action bar gets three tabs.
		assertEquals(3, bar.getTabCount());
		assertEquals("Travel", bar.getTabAt(2).getText());
		bar.getTabAt(2).select();
		settle();
		// Each page is window_w wide, so the third tab, index 2, scrolls to 2 × 320 = 640.
		assertEquals("javascript:scrollLeftHelper(640)", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void listsShowTheirCacheWhenTheServerIsGone() throws Exception {
		List<Class<? extends EmsListActivity>> screens = Arrays.asList(MyProgramActivity.class, MyContactsActivity.class,
				NewsActivity.class, POIActivity.class, DocsActivity.class);
		List<List<String>> loaded = new ArrayList<List<String>>();
		for (Class<? extends EmsListActivity> screen : screens) {
			ActivityController<? extends EmsListActivity> controller = openController(screen);
			loaded.add(rows(controller.get()));
			// Each screen is loaded online once and then destroyed, so the second pass builds new
			// instances.
			controller.pause().stop().destroy();
		}
		server.stop();

		for (int i = 0; i < screens.size(); i++) {
			// More than one row shows the online load brought real content, so matching rows prove
			// the cache was used.
			assertTrue(loaded.get(i).size() > 1);
			assertEquals(loaded.get(i), rows(open(screens.get(i))));
		}
	}
}
