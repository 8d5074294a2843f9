/*
 * Runs the app as a user would and prints what it shows instead of asserting: title, menu, start
 * page and toast at launch. It then requests an activation link from the test server and opens it,
 * and prints the conference name, the login state and user, the menu again and the notifications.
 */
package de.aldavia.emsappmulti;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as a user does, printing what it shows. Run it with
 * {@code mvn -B test -Dtest=StartApp}.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		System.out.println("Title: " + main.getTitle());
		System.out.println("Menu: " + titles(optionsMenu(main)));
		System.out.println("Start page: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		// The link is requested from the running test server, so it carries that server's URL and
		// the activation hash.
		String link = requestLink(server, ANNA);
		System.out.println("Opening the activation link: " + link);
		// The link is delivered through the same controller, so the activity that is already
		// running handles it.
		openLink(controller, link);
		EmsConfig config = EmsConfig.getInstance();
		System.out.println("Conference: " + config.getKonferenzInfo().getName());
		System.out.println("Logged in: " + config.isLoggedIn() + " as " + config.getUser());
		// The menu is printed a second time so it can be compared with the one printed at launch.
		System.out.println("Menu: " + titles(optionsMenu(main)));
		System.out.println("Notifications: " + notifications(main));
	}
}
