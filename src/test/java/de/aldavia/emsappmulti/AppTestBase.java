package de.aldavia.emsappmulti;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.alexd.jsonrpc.JSONRPCClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;

/**
 * Runs the app against an in-process booking server stand-in, with EmsConfig's static state
 * cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String ANNA = "anna.berg@example.com";

	protected BookingServer server;

	@Before
	public void resetApp() throws Exception {
		EmsConfig.contextSet = false;
		EmsConfig.context = null;
		EmsConfig.configMap.clear();
		EmsConfig.daoMaster = null;
		EmsConfig.daoMasterRO = null;
		EmsConfig.daoSession = null;
		// The broadcast manager is a static singleton too; a new one drops earlier tests' receivers.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		server = BookingServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits until the background tasks are done and runs what they posted to the main thread. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 4 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts MainActivity as the launcher does and waits for its first connect. */
	public static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** Has the stand-in mail the attendee's activation link and returns it. */
	public static String requestLink(BookingServer server, String email) throws Exception {
		JSONRPCClient.create(server.getBaseUrl() + "/apprpc.php", JSONRPCClient.Versions.VERSION_2)
				.call("requestLoginCredentials", email);
		return server.getLastMailLink();
	}

	/** Opens a link in the running app, as the system does. */
	public static void openLink(ActivityController<MainActivity> controller, String link) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		settle();
	}

	/** Starts the app and logs in with the first attendee's activation link. */
	public ActivityController<MainActivity> launchLoggedIn() throws Exception {
		ActivityController<MainActivity> controller = launch();
		openLink(controller, requestLink(server, ANNA));
		return controller;
	}

	/** The options menu as the window builds it. */
	public static RoboMenu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Picks an options menu entry. */
	public static void clickMenu(Activity activity, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(id));
		settle();
	}

	/** Picks an entry of the context menu that is showing. */
	public static void chooseContextItem(int id) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == id) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		settle();
	}

	/** Scans the code with the barcode scanner app, which Robolectric stands in for. */
	public static void scan(Activity activity, int scanAction, String code) {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		if (scanAction == R.id.action_scan) {
			clickMenu(activity, scanAction);
		} else {
			chooseContextItem(scanAction);
		}
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		settle();
	}

	/** Creates and resumes the activity that the given one started last. */
	public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	/** The first text of each row of the list's adapter. */
	public static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(firstText(adapter.getView(i, null, activity.getListView())));
		}
		return rows;
	}

	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** Taps a row of the list; in the screens' pull-to-refresh lists the header is row 0. */
	public static void tapRow(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	public static List<String> titles(RoboMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}

	public static List<String> notifications(Context context) {
		List<String> texts = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}
}
