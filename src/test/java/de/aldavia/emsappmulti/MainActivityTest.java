/*
 * Checks MainActivity's first screen: the menu frame, the start page loaded from app assets, the
 * full options menu, and the offline toast when the default conference cannot be reached. A second
 * test shows how the options menu drops entries that the active conference turns off, and how most
 * entries disappear when there is no active conference.
 */
package de.aldavia.emsappmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.aldavia.emsappmulti.db.Konferenz;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsStartPageAndMenuAndToastsWhenOffline() {
		MainActivity main = launch().get();

		assertNotNull(main.findViewById(R.id.menu_frame));
		WebView webView = (WebView) main.findViewById(R.id.webView);
		// The start page is read from the WebView shadow's last loaded URL, with no network
		// involved.
		assertEquals("file:///android_asset/magazin/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(Arrays.asList("Reconnect", "Manage conferences", "My programme", "My contacts", "News",
				"Points of interest", "Documents", "Settings", "About"), titles(optionsMenu(main)));
		// booking.example never answers, so the connect fails with a toast and the app goes offline.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("booking.example"));
		assertFalse(EmsConfig.getInstance().isOnline());
	}

	@Test
	public void menuLeavesOutWhatTheConferenceTurnedOff() {
		MainActivity main = launch().get();
		Konferenz konferenz = EmsConfig.getActiveKonferenz();
		// Only an explicit false hides an entry: Documents disappears, while News, whose flag is
		// set to null, stays in the list checked below.
		konferenz.setFeatDocs(false);
		konferenz.setFeatNews(null);
		assertEquals(Arrays.asList("Reconnect", "Manage conferences", "My programme", "My contacts", "News",
				"Points of interest", "Settings", "About"), titles(optionsMenu(main)));

		// Without an active conference there is no server to fetch lists from.
		EmsConfig.setActiveInstance((Konferenz) null);
		// With no active conference, only the four entries that need no server remain.
		assertEquals(Arrays.asList("Reconnect", "Manage conferences", "Settings", "About"), titles(optionsMenu(main)));
	}
}
