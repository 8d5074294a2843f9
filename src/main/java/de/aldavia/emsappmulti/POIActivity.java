/*
 * Lists the active conference's points of interest with title, short text and image, loaded by
 * JSON-RPC and cached between runs. onCreate restores POI objects from the saved state, or parses
 * the cached JSON array through createPOIList, and loadPOIsIntoList puts them in the adapter.
 * onAttachedToWindow and the pull gesture start a POITask that fetches a fresh array. onPause
 * writes the raw server array in mJsonPOIs to the cache, while the parsed list in pois goes into
 * the bundle. Tapping a row opens DetailsActivity, which shows the POI's long text and image, with
 * buttons for phone, link and map.
 */
package de.aldavia.emsappmulti;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.aldavia.emsappmulti.data.POI;
import de.aldavia.emsappmulti.db.KonfObjectCache;
import de.aldavia.emsappmulti.db.Konferenz;

import eu.erikw.PullToRefreshListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class POIActivity extends EmsListActivity {
	private static final String TAG_NAME = "POI";
	/**
	 * Static, so after the first attach in a process only an empty list triggers a server load on
	 * attach.
	 */
	private static boolean firstRun = true;
	private PullToRefreshListView listView;
	private POIAdapter poiAdapter;
	private static final String JSON_FILE_KEY = "pois.dat";

	/**
	 * Set only from a server response, so onPause rewrites the cache only after this instance has
	 * loaded from the server. Data restored from the cache or the bundle isn't written back.
	 */
	private JSONArray mJsonPOIs;
	/**
	 * The parsed list shown in the adapter; null until loadPOIsIntoList runs.
	 */
	ArrayList<POI> pois;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poi);

		// This local list shadows the field pois and only backs the adapter; the field is set by
		// loadPOIsIntoList.
		List<POI> pois = new ArrayList<POI>();

		poiAdapter = new POIAdapter(getApplicationContext(), pois);
		setListAdapter(poiAdapter);

		ArrayList<POI> poisFromSaved = null;
		if (savedInstanceState != null) {
			poisFromSaved = (ArrayList<POI>) savedInstanceState.getSerializable("pois");
		} else {
			// A cache entry that fails to parse is dropped silently, and the list starts empty.
			try {
				KonfObjectCache cacheObject = EmsService.getCacheObject(
						EmsConfig.getActiveKonferenz(), JSON_FILE_KEY);
				if (cacheObject != null) {
					poisFromSaved = createPOIList(new JSONArray(cacheObject.getObject()));
				}
			} catch (ParseException e) {
			} catch (JSONException e) {
			}
		}

		// Hook up pull event listener.
		listView = (PullToRefreshListView) getListView();

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!EmsConfig.getInstance().isOnline()) {
					listView.onRefreshComplete();
					EmsAppActivity
							.toast(POIActivity.this, getString(R.string.error_offline));
				} else {
					loadDataFromServer(true);
				}

			}
		});

		if (poisFromSaved != null) {
			loadPOIsIntoList(poisFromSaved);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when nothing was loaded. onCreate then skips loading, and onAttachedToWindow
		// fetches from the server.
		outState.putSerializable("pois", pois);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mJsonPOIs != null) {
				Konferenz activeKonferenz = EmsConfig.getActiveKonferenz();

				KonfObjectCache cacheObject = EmsService.getCacheObject(
						activeKonferenz, JSON_FILE_KEY, true);
				EmsService.updateCacheObject(activeKonferenz, cacheObject,
						mJsonPOIs.toString());
			}
		} catch (Exception e) {
			// Errors while storing are only logged and don't stop the pause.
			Log.e(TAG_NAME, "onPause: " + e.getMessage(), e);
		}
	}

	// Wait until the window is attached before loading and displaying
	// list.
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Loads when nothing was restored, or on the first attach in the process; passing false
		// shows the progress dialog.
		if (pois == null || firstRun) {
			loadDataFromServer(false);

			firstRun = false;
		}
	}

	/**
	 * Builds one POI per array element, in order. If the POI constructor rejects any element, the
	 * whole list is dropped and the exception propagates. An empty array gives an empty list.
	 */
	protected ArrayList<POI> createPOIList(JSONArray jsonPOIs)
			throws JSONException, ParseException {
		ArrayList<POI> newList = new ArrayList<POI>();
		for (int i = 0; i < jsonPOIs.length(); i++) {
			newList.add(new POI(jsonPOIs.getJSONObject(i)));
		}
		return newList;
	}

	/**
	 * Pulls pass true and show no dialog, while the attach load passes false. When the user is
	 * logged out or offline, nothing starts and only the pull spinner is stopped.
	 */
	protected void loadDataFromServer(boolean firstLoad) {
		EmsConfig emsConfig = EmsConfig.getInstance();
		if (!emsConfig.isLoggedIn() || !emsConfig.isOnline()) {
			listView.onRefreshComplete();
			return;
		}

		try {
			new POITask(firstLoad).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadPOIsIntoList(ArrayList<POI> pois) {
		// Keeps the given list in the field pois, so onSaveInstanceState saves exactly what is
		// shown.
		this.pois = pois;
		poiAdapter.clear();
		for (POI poi : pois) {
			poiAdapter.add(poi);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position counts one row before the adapter's first item, so 1 is subtracted. The POI is
		// passed as a Serializable extra under "poi".
		POI itemSelected = poiAdapter.getItem(position - 1);

		Intent intent = new Intent(this, DetailsActivity.class);
		intent.putExtra("poi", itemSelected);
		startActivity(intent);
	}

	/**
	 * Fetches POIs via METHOD_GETPOI and shows a dialog unless a pull started it. RPCTask stores
	 * any error, and onPostExecute handles it.
	 */
	class POITask extends RPCTask {
		private boolean firstLoad;
		private ProgressDialog progressDialog;

		public POITask(boolean firstLoad) {
			super(EMSProtocol.METHOD_GETPOI, POIActivity.this);
			this.firstLoad = firstLoad;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG_NAME, "getPoI onPreExecute");
			if (!firstLoad) {
				progressDialog = ProgressDialog.show(POIActivity.this,
						getString(R.string.poi), getString(R.string.loading));
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
			// One-second pause before the call; an interrupt only shortens it.
			Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onCancelled() {
			// Also called from onPostExecute on failure, so both the dialog and the spinner close.
			super.onCancelled();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			listView.onRefreshComplete();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (thrownException != null) {
					throw thrownException;
				}

				// The response is parsed before the raw array is stored, so a response that fails
				// to parse is neither shown nor cached.
				ArrayList<POI> pois = createPOIList((JSONArray) result);
				mJsonPOIs = (JSONArray) result;
				loadPOIsIntoList(pois);
				listView.onRefreshComplete();

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(TAG_NAME, "error: " + e.getMessage(), e);
				onCancelled();
				EmsAppActivity.toast(POIActivity.this, e.getLocalizedMessage());
			}
		}
	}

	static class Viewholder {
		public TextView text;
		public ImageView image;
		public TextView beschreibung;
	}

	/**
	 * Recycles rows through a Viewholder kept in the view tag, so findViewById runs only when a
	 * row is first inflated.
	 */
	static class POIAdapter extends ArrayAdapter<POI> {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		public POIAdapter(Context context, List<POI> objects) {
			super(context, R.layout.list_poi, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Viewholder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_poi, parent,
						false);
				holder = new Viewholder();
				holder.text = (TextView) convertView
						.findViewById(R.id.poi_text);
				holder.beschreibung = (TextView) convertView
						.findViewById(R.id.poi_beschreibung);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (Viewholder) convertView.getTag();
			}

			POI poi = getItem(position);
			holder.text.setText(poi.getTitel());
			holder.beschreibung.setText(poi.getKurztext());

			// Visibility is set in both branches because a recycled row may still show the
			// previous POI's image. INVISIBLE keeps the image's space in the row.
			if (poi.getImageUrl() != null) {
				holder.image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(poi.getImageUrl(),
						holder.image);
			} else {
				holder.image.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Detail screen for the one POI taken from the "poi" extra; dial, openLink and openMap build
	 * their intents from that POI.
	 */
	public static class DetailsActivity extends SherlockActivity {

		POI poi;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			EmsAppActivity.setupActionBar(this);
			setTitle(R.string.poi);

			setContentView(R.layout.poi_detail);

			Intent intent = getIntent();
			poi = (POI) intent.getExtras().get("poi");

			// Replaces the generic title set above with the POI's own title.
			setTitle(poi.getTitel());

			WebView webView = (WebView) findViewById(R.id.detail_text);
			webView.setPadding(10, 10, 10, 10);
			// The long text is turned into HTML before it is shown in the WebView.
			String text = EmsService.text2Html(poi.getLangtext());
			// Passed as UTF-8 text, not as URL-encoded data, so %, # and non-ASCII letters show as they are.
			webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

			Button button = (Button) findViewById(R.id.detail_tel);
			// The phone and link buttons are removed from the layout when their value is null or
			// empty; otherwise the value becomes the button's label.
			if (poi.getTelefon() != null && !poi.getTelefon().isEmpty()) {
				button.setText(poi.getTelefon());
			} else {
				button.setVisibility(View.GONE);
			}

			button = (Button) findViewById(R.id.detail_link);
			if (poi.getLink() != null && !poi.getLink().isEmpty()) {
				button.setText(poi.getLink());
			} else {
				button.setVisibility(View.GONE);
			}

			// The whole location block is shown only for a non-empty meeting point, whose text
			// labels the map button.
			if (poi.getTreffpunkt() != null && !poi.getTreffpunkt().isEmpty()) {
				button = (Button) findViewById(R.id.detail_maps);
				button.setText(poi.getTreffpunkt());
				findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_location).setVisibility(View.GONE);
			}

			ImageView imageView = (ImageView) findViewById(R.id.detail_img);
			if (poi.getImageUrl() != null) {
				imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance()
						.displayImage(poi.getImageUrl(), imageView);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}

		}

		public void dial(View view) {
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ poi.getTelefon()));
			startActivity(intent);
		}

		public void openLink(View view) {
			// Opens the link in whichever app handles that URI.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(poi.getLink()));
			startActivity(intent);
		}

		public void openMap(View view) {
			// Prefers the maps address and falls back to the meeting point. Either is encoded into
			// the query.
			String location = poi.getMapsAddress();
			if (location == null || location.isEmpty()) {
				location = poi.getTreffpunkt();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(location)));
			startActivity(intent);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The action bar's home item closes this screen; other items are left unhandled.
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			}
			return false;
		}
	}
}
