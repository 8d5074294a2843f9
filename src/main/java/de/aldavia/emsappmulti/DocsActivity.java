/*
 * Lists conference documents in a pull-to-refresh list. On a fresh create the list comes from the
 * per-conference cache; on a recreate it comes from the saved instance state. DocsTask fetches a
 * JSON array through the getDocumentList RPC call, and onPause writes the last loaded array back
 * to the cache. jsonArrayList holds that array and is shared by saving, caching and the reload
 * check. Tapping a document downloads and shows the file named by its file_orig_name field.
 */
package de.aldavia.emsappmulti;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.aldavia.emsappmulti.data.JSONHelper;
import de.aldavia.emsappmulti.db.KonfObjectCache;
import de.aldavia.emsappmulti.db.Konferenz;
import de.aldavia.emsappmulti.list.TwoLineArrayAdapter;

import eu.erikw.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocsActivity extends EmsListActivity {

	private final static String TAG_NAME = "docs";
	private final static String JSON_FILE_KEY = "docs.dat";
	private DocsAdapter docsAdapter;
	private PullToRefreshListView listView;
	/**
	 * Static, so it is shared by every instance in the process: only the first attach forces a
	 * server load, and later ones load only when nothing was restored.
	 */
	private static boolean firstRun = true;
	/**
	 * Stays null until loadDocsIntoList runs; null means nothing has been loaded, so nothing is
	 * saved or cached.
	 */
	JSONArray jsonArrayList;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docs);

		List<JSONObject> docs = new ArrayList<JSONObject>();
		docsAdapter = new DocsAdapter(getApplicationContext(), docs);
		setListAdapter(docsAdapter);

		String docsFromSaved = null;

		// Saved state wins over the cache, which is read only on a fresh create.
		if (savedInstanceState != null) {
			docsFromSaved = savedInstanceState.getString(TAG_NAME);
		} else {
			KonfObjectCache cobj = EmsService
					.getCacheObject(EmsConfig.getActiveKonferenz(), JSON_FILE_KEY);
			if (cobj != null)
				docsFromSaved = cobj.getObject();
		}

		listView = (PullToRefreshListView) getListView();
		registerForContextMenu(listView);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				// When offline, the pull indicator is stopped at once and a toast is shown instead
				// of a request.
				if (!EmsConfig.getInstance().isOnline()) {
					listView.onRefreshComplete();
					EmsAppActivity.toast(DocsActivity.this,
							getString(R.string.error_offline));
				} else
					loadDataFromServer(true);
			}
		});

		// On a parse error the list stays empty and jsonArrayList stays null, so
		// onAttachedToWindow will then load from the server.
		if (docsFromSaved != null)
			try {
				loadDocsIntoList(new JSONArray(docsFromSaved));
			} catch (JSONException e) {
				Log.e(TAG_NAME, "error: " + e.getMessage());
			}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (jsonArrayList != null)
			outState.putString(TAG_NAME, jsonArrayList.toString());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// lokales cachen
		try {
			// The cache is written only after a successful load, so an empty session never
			// overwrites cached documents.
			if (jsonArrayList != null) {
				Konferenz activeKonf = EmsConfig.getActiveKonferenz();
				KonfObjectCache cobj = EmsService.getCacheObject(activeKonf,
						JSON_FILE_KEY, true);
				EmsService.updateCacheObject(activeKonf, cobj,
						jsonArrayList.toString());
			}

		} catch (Exception e) {
			Log.e(TAG_NAME, "onPause: " + e.getMessage(), e);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Loads when nothing was restored, or on the first attach in the process even if data were
		// restored.
		if (jsonArrayList == null || firstRun) {
			loadDataFromServer(false);
			firstRun = false;
		}

	}

	/**
	 * dem server daten entlocken
	 */
	protected void loadDataFromServer(boolean manualRefresh) {
		EmsConfig emsConfig = EmsConfig.getInstance();
		// Logged out or offline, nothing is loaded and no task is started; a pull ends here.
		if (!emsConfig.isLoggedIn() || !emsConfig.isOnline()) {
			listView.onRefreshComplete();
			return;
		}

		try {
			new DocsTask(manualRefresh).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class DocsTask extends RPCTask {

		private ProgressDialog progressDialog;
		private boolean manualRefresh;

		public DocsTask(boolean manualRefresh) {
			super(EMSProtocol.METHOD_GETDOCUMENTLIST, DocsActivity.this);
			this.manualRefresh = manualRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG_NAME, "getBenutzerProgrammList onPreExecute");
			// A manual pull already shows the list's own refresh indicator, so the progress dialog
			// is shown only for automatic loads.
			if (!manualRefresh)
				progressDialog = ProgressDialog.show(DocsActivity.this,
						getString(R.string.docs), getString(R.string.loading));
		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				// Waits one second before the RPC call; an interruption is ignored and the call
				// still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return super.doInBackground(args);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (progressDialog != null)
				progressDialog.dismiss();
			listView.onRefreshComplete();
		}

		@Override
		protected void onPostExecute(Object res) {
			try {
				// An error recorded during the background call is rethrown here, so it goes
				// through the same catch as UI-side errors.
				if (thrownException != null)
					throw thrownException;

				Log.d(TAG_NAME, "getBenutzerProgrammList onPostExecute");
				// The result is cast to JSONArray; any other type throws ClassCastException, which
				// the catch handles.
				loadDocsIntoList((JSONArray) res);
				listView.onRefreshComplete();
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				Log.e("myprogram", "error: " + e.getMessage(), e);
				// onCancelled is reused to dismiss the dialog and end the pull indicator before
				// the error toast.
				onCancelled();
				EmsAppActivity.toast(DocsActivity.this, e.getLocalizedMessage());
			}

		}

	}

	public void loadDocsIntoList(JSONArray docs) throws JSONException {
		jsonArrayList = docs;
		// Clearing before adding keeps the adapter matching the array; an empty array leaves an
		// empty list.
		docsAdapter.clear();

		for (int i = 0; i < docs.length(); i++) {
			docsAdapter.add(docs.getJSONObject(i));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is shifted down by one to index the adapter, so position 1 maps to
		// item 0.
		JSONObject arrayItem = docsAdapter
				.getItem(position - 1);

		// Section entries are headers with no file, so tapping them does nothing.
		if (!(arrayItem instanceof Section)) {
			String pathToFile = JSONHelper.getJSONString(arrayItem,
					"file_orig_name");
			if (pathToFile != null)
				EmsDocumentManager.getInstance()
						.downloadFileAndShow(this, pathToFile,
								"dokument");
		}
	}

	/**
	 * Header entry held in the same adapter as the document objects and told apart by its type.
	 */
	static class Section extends JSONObject implements Serializable {
		
		private static final long serialVersionUID = -9020887831315735492L;
		public String header;

		public Section(String header) {
			this.header = header;
		}

	}

	static class Viewholder {
		public ImageView image;
		public TextView text;
		public TextView beschreibung;
	}

	static class DocsAdapter extends TwoLineArrayAdapter<JSONObject> {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		public DocsAdapter(Context context, List<JSONObject> objects) {
			super(context, objects);
		}

		@Override
		public String lineText1(JSONObject obj) {
			// First line is the document's "name" field; the second line below is its
			// "beschreibung" field.
			return JSONHelper.getJSONString(obj, "name");
		}

		@Override
		public String lineText2(JSONObject obj) {
			return JSONHelper.getJSONString(obj, "beschreibung");
		}

	}

}
