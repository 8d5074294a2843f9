/*
 * Base activity plus static helpers shared by every screen: action bar setup, an options menu
 * built from the active conference's feature flags, menu navigation, toasts, alerts, notifications
 * and one progress spinner. Activities of other Sherlock types call the static versions with
 * themselves, so menus and navigation behave the same everywhere. The spinnerDialog field holds
 * the only spinner, and starting a new spinner dismisses the old one.
 */
package de.aldavia.emsappmulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.aldavia.emsappmulti.db.Konferenz;

public class EmsAppActivity extends SherlockFragmentActivity {
	/**
	 * Null when no spinner is showing; at most one is kept per activity.
	 */
	protected ProgressDialog spinnerDialog = null;

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void jsonConnectFinished() {
	}

	public void spinnerStart(String title, String message) {
		// Dismissing the previous spinner first keeps a second start from leaving an unreachable
		// dialog on screen.
		if (spinnerDialog != null) {
			spinnerDialog.dismiss();
			spinnerDialog = null;
		}
		// Not cancelable, so only spinnerStop or another spinnerStart removes it.
		spinnerDialog = ProgressDialog.show(this, // context
				title, // title
				message, // message
				true, // indeterminate
				false); // cancelable

	}

	public void spinnerStop() {
		if (spinnerDialog != null) {
			spinnerDialog.dismiss();
			spinnerDialog = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar(this);

	}

	/**
	 * send direct notification
	 */
	public static void notification(Activity activity, String title,
			String message) {
		// By default, tapping the notification opens MainActivity.
		notification(activity, title, message, MainActivity.class);
	}

	/**
	 * Tapping the notification opens intentActivity on top of MainActivity's parent stack, and the
	 * notification clears itself once tapped.
	 */
	public static void notification(Activity activity, String title,
			String message, Class<?> intentActivity) {
		// build notification
		NotificationCompat.Builder nb = new NotificationCompat.Builder(activity)
				.setTicker(title)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(
						TaskStackBuilder.from(activity)
								.addParentStack(MainActivity.class)
								.addNextIntent(new Intent(activity,
										intentActivity))
								.getPendingIntent(0, 0));

		NotificationManager nm = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag and id are fixed, so each new notification replaces the previous one instead of
		// stacking.
		nm.notify("direct_tag", R.id.direct_notification,
				nb.getNotification());
	}

	public static void toast(Activity activity, String message) {
		Toast errorToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		errorToast.show();
	}

	public static void alert(Activity activity, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The OK button only closes the dialog.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nix
			}
		});
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Delegates to the static version so that non-fragment activities build the same menu.
		return onCreateOptionsMenu(this, menu);
	}

	/**
	 * Each Sherlock activity type is cast separately to reach its action bar; any other Activity
	 * gets no up button.
	 */
	public static void setupActionBar(Activity activity) {
		ActionBar ab = null;
		if (activity instanceof SherlockFragmentActivity) {
			SherlockFragmentActivity sfActivity = (SherlockFragmentActivity) activity;
			ab = sfActivity.getSupportActionBar();
		} else if (activity instanceof SherlockListActivity) {
			SherlockListActivity sfActivity = (SherlockListActivity) activity;
			ab = sfActivity.getSupportActionBar();
		} else if (activity instanceof SherlockPreferenceActivity) {
			SherlockPreferenceActivity sfActivity = (SherlockPreferenceActivity) activity;
			ab = sfActivity.getSupportActionBar();
		} else {
			if (activity instanceof SherlockActivity) {
				SherlockActivity sfActivity = (SherlockActivity) activity;
				ab = sfActivity.getSupportActionBar();
			}
		}
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Returns false and adds nothing when the activity is not a Sherlock type. Otherwise, if the
	 * active conference has a base URL, it adds my program plus each feature whose flag is on or
	 * unset. Settings and about are added after that in every case.
	 */
	public static boolean onCreateOptionsMenu(Activity activity, Menu menu) {
		MenuInflater mi = null;
		boolean handled = false;

		if (activity instanceof SherlockFragmentActivity) {
			SherlockFragmentActivity sfActivity = (SherlockFragmentActivity) activity;
			mi = sfActivity.getSupportMenuInflater();
		} else if (activity instanceof SherlockListActivity) {
			SherlockListActivity sfActivity = (SherlockListActivity) activity;
			mi = sfActivity.getSupportMenuInflater();
		} else if (activity instanceof SherlockPreferenceActivity) {
			SherlockPreferenceActivity sfActivity = (SherlockPreferenceActivity) activity;
			mi = sfActivity.getSupportMenuInflater();
		} else {
			if (activity instanceof SherlockActivity) {
				SherlockActivity sfActivity = (SherlockActivity) activity;
				mi = sfActivity.getSupportMenuInflater();
			}
		}
		if (mi != null) {
			try {
				// If no conference is active, the resulting exception is caught below, so only
				// settings and about appear.
				Konferenz activeKonf = EmsConfig.getActiveKonferenz(); 
				// Without a base URL, every conference-specific item is skipped.
				if (activeKonf.getBaseUrl() == null) {
				} else {
					MenuItem mic = menu.add(0, R.id.menu_myprogram, 0,
							R.string.myprogram);
					mic.setIcon(R.drawable.ic_menu_myprogram);
					if (isActive(activeKonf.getFeatMyContacts()))
						menu.add(0, R.id.menu_mycontacts, 0, R.string.mycontacts)
								.setIcon(R.drawable.ic_menu_mycontacts);
					if (isActive(activeKonf.getFeatNews()))
						menu.add(0, R.id.menu_news, 0, R.string.news).setIcon(
								R.drawable.ic_menu_news);
					if (isActive(activeKonf.getFeatPOI()))
						menu.add(0, R.id.menu_poi, 0, R.string.poi).setIcon(
								R.drawable.ic_menu_poi);
					if (isActive(activeKonf.getFeatDocs()))
						menu.add(0, R.id.menu_docs, 0, R.string.docs).setIcon(
								R.drawable.ic_menu_docs);
				}
			} catch (Exception e) {
				Log.e("emsapp", "bloed", e);
			}
			menu.add(0, R.id.menu_settings, 0, R.string.settings).setIcon(
					R.drawable.ic_menu_about);
			menu.add(0, R.id.menu_about, 0, R.string.about).setIcon(
					R.drawable.ic_menu_about);
			handled = true;
		}

		return handled;
	}

	/**
	 * A missing flag counts as on: null gives true, FALSE gives false and TRUE gives true.
	 */
	private static boolean isActive(Boolean feat) {
		boolean result = true;
		if (feat == null) {
			result = true;
		} else
			result = feat;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected
	 * (com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("menu", "selected -> " + item.getTitle());
		return onMenuItemSelected(this, item);
	}

	/**
	 * Maps the item id to an activity class and starts it, returning true only when an activity is
	 * started. Home navigates up to MainActivity but still returns false.
	 */
	public static boolean onMenuItemSelected(Activity activity, MenuItem item) {
		boolean handled = false;

		Intent intent = null;
		Class<?> activityClass = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(activity, new Intent(activity,
					MainActivity.class));

			break;
		case R.id.menu_myprogram:
			activityClass = MyProgramActivity.class;
			break;
		case R.id.menu_news:
			activityClass = NewsActivity.class;
			break;
		case R.id.menu_poi:
			activityClass = POIActivity.class;
			break;
		case R.id.menu_mycontacts:
			activityClass = MyContactsActivity.class;
			break;
		case R.id.menu_docs:
			activityClass = DocsActivity.class;
			break;
		case R.id.menu_settings:
			activityClass = EmsAppPreferences.class;
			break;
		case R.id.menu_about:
			activityClass = AboutActivity.class;
			break;

		default:
			// Unknown ids are only logged and return false.
			Log.w("menu", item.getTitle() + " nicht implementiert");

		}
		if (activityClass != null) {
			// Choosing the screen already shown starts nothing and returns false.
			if (activityClass.equals(activity.getClass()))
				return handled;
			intent = new Intent(activity, activityClass);

		}
		if (intent != null) {
			activity.startActivity(intent);
			handled = true;
		}
		return handled;

	}
}
