/*
 * Settings screen loaded from the preferences XML, using EmsAppActivity's shared action bar, menu
 * and navigation helpers. Each pause sends a local broadcast whose action comes from the
 * event_prefs_exit string. RequestTask sends requestLoginCredentials for an email on a background
 * thread behind a progress dialog. On success it posts a notification, and on failure it shows a
 * toast.
 */
package de.aldavia.emsappmulti;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class EmsAppPreferences extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		EmsAppActivity.setupActionBar(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Sent on every pause, including when the user leaves for another screen through the menu.
		Intent intent = new Intent(getString(R.string.event_prefs_exit));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return EmsAppActivity.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return EmsAppActivity.onMenuItemSelected(this, item);
	}

	class RequestTask extends AsyncTask<String, String, String> {

		/**
		 * Written by doInBackground and read by onPostExecute, so a failure is carried over to the
		 * UI thread.
		 */
		Exception thrownException;
		private ProgressDialog progressDialog;
		private boolean manualRefresh;
		private final String email;

		public RequestTask(String email) {
			super();
			this.email = email;
		}
		
		void dismissProgressUI() {
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("preferences", "METHOD_REQUESTLOGINCREDENTIALS onPreExecute");
			progressDialog = ProgressDialog.show(EmsAppPreferences.this,
					getString(R.string.request_activiation),
					getString(R.string.loading));
		}

		@Override
		protected String doInBackground(String... args) {
			
			JSONRPCClient client = EmsConfig.getInstance().getRPCClient();
			try {
				client.call(EMSProtocol.METHOD_REQUESTLOGINCREDENTIALS, email);

			} catch (JSONRPCException e) {
				// A JSON parse cause is reported as a generic "Server error" that wraps the RPC
				// exception; any other cause reports the RPC exception itself.
				thrownException = (Exception) e.getCause();
				if (thrownException instanceof JSONException) {
					thrownException = new Exception("Server error", e);
				} else {
					thrownException = e;
				}

			} catch (Exception e1) {
				thrownException = e1;
			}
			// The return value is unused; the outcome is carried only by thrownException.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissProgressUI();
		}

		@Override
		protected void onPostExecute(String egal) {
			try {
				// Rethrown so that RPC failures and errors raised while notifying share one catch.
				if (thrownException != null)
					throw thrownException;
				Log.d("preferences",
						"METHOD_REQUESTLOGINCREDENTIALS onPostExecute");
				EmsAppActivity.notification(EmsAppPreferences.this,
						getString(R.string.request_activiation),
						getString(R.string.request_account_mail_underway));

			} catch (Exception e) {
				Log.e("preferences", "error: " + e.getMessage(), e);
				EmsAppActivity.toast(EmsAppPreferences.this, e.getLocalizedMessage());
			} finally {
				// The dialog is dismissed on both success and failure.
				dismissProgressUI();
			}


		}
	}


}
