/*
 * Shows conference news as a list grouped under date headers, fetched by JSON-RPC and kept between
 * runs. onCreate restores the news JSON from the saved state or, on a fresh start, from the active
 * conference's cache, and loadNewsIntoList turns it into header and item rows. onAttachedToWindow
 * and the pull gesture start a NewsTask, whose result goes through the same method. The last
 * loaded object lives in jsonArrayList, which onSaveInstanceState and onPause write back to the
 * bundle and the cache. Tapping an item opens DetailsActivity with that item's JSON.
 */
package de.aldavia.emsappmulti;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends EmsListActivity {
	private static final String TAG_NAME = "news";
	/**
	 * Static, so it stays false for the rest of the process after the first attach. Only the first
	 * attach in a process reloads from the server even when cached news was restored.
	 */
	private static boolean firstRun = true;
	/**
	 * The news object last loaded, keyed by date string, or null until something loads. It is
	 * written to the saved state and the cache as a string.
	 */
	JSONObject jsonArrayList;
	private PullToRefreshListView listView;
	private NewsAdapter newsAdapter;
	private static final String JSON_FILE_KEY = "news.dat";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news);

		List<JSONObject> events = new ArrayList<JSONObject>();

		// Starts empty; rows come only from loadNewsIntoList, which clears the adapter first.
		newsAdapter = new NewsAdapter(getApplicationContext(), events);
		setListAdapter(newsAdapter);

		String newsFromSaved = null;
		// A recreated activity takes the bundle copy and skips the cache. Otherwise the cache for
		// the active conference is read, and a missing entry leaves the list empty until the
		// server answers.
		if (savedInstanceState != null) {
			newsFromSaved = savedInstanceState.getString(TAG_NAME);
		} else {
			KonfObjectCache cacheObject = EmsService.getCacheObject(
					EmsConfig.getActiveKonferenz(), JSON_FILE_KEY);
			if (cacheObject != null) {
				newsFromSaved = cacheObject.getObject();
			}
		}

		// Hook up pull event listener.
		listView = (PullToRefreshListView) getListView();
		registerForContextMenu(listView);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// An offline pull stops the spinner at once and shows a message. An online pull
				// passes true, so no progress dialog covers the list during a pull.
				if (!EmsConfig.getInstance().isOnline()) {
					listView.onRefreshComplete();
					EmsAppActivity.toast(NewsActivity.this,
							getString(R.string.error_offline));
				} else {
					loadDataFromServer(true);
				}

			}
		});

		// Invalid JSON is only logged, and the list stays empty.
		if (newsFromSaved != null) {
			try {
				loadNewsIntoList(new JSONObject(newsFromSaved));
			} catch (JSONException e) {
				Log.e(TAG_NAME, "error: " + e.getMessage());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (jsonArrayList != null) {
			outState.putString(TAG_NAME, jsonArrayList.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Nothing is stored before any news has loaded. Errors while storing are logged and
			// don't stop the pause.
			if (jsonArrayList != null) {
				Konferenz activeKonferenz = EmsConfig.getActiveKonferenz();

				KonfObjectCache cacheObject = EmsService.getCacheObject(
						activeKonferenz, JSON_FILE_KEY, true);
				EmsService.updateCacheObject(activeKonferenz, cacheObject,
						jsonArrayList.toString());
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "onPause: " + e.getMessage(), e);
		}
	}

	// Wait until the window is attached before loading and displaying
	// list.
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Loads when nothing was restored, or on the first attach in this process; passing false
		// shows the progress dialog.
		if (jsonArrayList == null || firstRun) {
			loadDataFromServer(false);

			firstRun = false;
		}
	}

	/**
	 * firstLoad is true for pulls and false for the attach load; only false shows a progress
	 * dialog.
	 */
	protected void loadDataFromServer(boolean firstLoad) {
		EmsConfig emsConfig = EmsConfig.getInstance();
		// Loads nothing when logged out or offline. No task starts, so no dialog appears and no
		// callback runs; a pull ends here.
		if (!emsConfig.isLoggedIn() || !emsConfig.isOnline()) {
			listView.onRefreshComplete();
			return;
		}

		try {
			new NewsTask(firstLoad).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an object whose keys are date strings readable by EmsConfig.getDateParser and whose
	 * values are arrays of news objects. Each key adds one Section header printed as a full date,
	 * followed by its items; for example, two keys holding 2 and 3 news give 7 rows. The object is
	 * stored before the loop, so it is still saved if a later key fails.
	 */
	public void loadNewsIntoList(JSONObject jsonNews) throws JSONException {
		this.jsonArrayList = jsonNews;
		newsAdapter.clear();

		for (int i = 0; i < jsonNews.length(); i++) {
			// Keys are read by index from names(), so days appear in the order names() returns.
			String tag = (String) jsonNews.names().get(i);
			DateTimeFormatter dateTimeParser = EmsConfig.getDateParser();
			DateTime p = dateTimeParser.parseDateTime(tag);
			newsAdapter.add(new Section(DateTimeFormat.fullDate().print(p)));
			JSONArray day = jsonNews.getJSONArray(tag);
			for (int j = 0; j < day.length(); j++) {
				newsAdapter.add(day.getJSONObject(j));
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position counts one row before the adapter's first item, so 1 is subtracted to get the
		// adapter index. Tapping a date header does nothing.
		JSONObject itemSelected = newsAdapter.getItem(position - 1);

		if (!(itemSelected instanceof Section)) {
			Intent intent = new Intent(this, DetailsActivity.class);
			intent.putExtra("object", itemSelected.toString());
			startActivity(intent);
		}
	}

	/**
	 * Fetches the news via METHOD_GETNEWS with no parameters and loads the result into the list on
	 * the UI thread. Failures reach the user as a toast.
	 */
	class NewsTask extends RPCTask {
		private boolean firstLoad;
		private ProgressDialog progressDialog;

		public NewsTask(boolean firstLoad) {
			super(EMSProtocol.METHOD_GETNEWS, NewsActivity.this);
			this.firstLoad = firstLoad;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG_NAME, "getBenutzerProgrammList onPreExecute");
			if (!firstLoad) {
				progressDialog = ProgressDialog.show(NewsActivity.this,
						getString(R.string.news), getString(R.string.loading));
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The call starts after a one-second pause; an interrupt only cuts the pause
				// short, and the call still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onCancelled() {
			// Also called directly from onPostExecute on failure, so the dialog and the pull
			// spinner are cleaned up on both paths.
			super.onCancelled();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			listView.onRefreshComplete();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// RPCTask stores errors instead of throwing them. Rethrowing sends them to the
				// catch below, which cleans up and shows the message.
				if (thrownException != null) {
					throw thrownException;
				}

				Log.d(TAG_NAME, "getBenutzerProgrammList onPostExecute");
				// A result that is not a JSONObject fails the cast and takes the error path.
				loadNewsIntoList((JSONObject) result);
				listView.onRefreshComplete();

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Log.e("myprogram", "error: " + e.getMessage(), e);
				onCancelled();
				EmsAppActivity.toast(NewsActivity.this, e.getLocalizedMessage());
			}
		}
	}

	static class Viewholder {
		public TextView text;
		public ImageView image;
		public TextView beschreibung;
	}

	/**
	 * Holds date headers (Section) and news items in one list of JSONObject and tells them apart
	 * by instanceof.
	 */
	static class NewsAdapter extends TwoLineArrayAdapter<JSONObject> {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		/**
		 * With two view types, the list hands getView only recycled views of the same type, which
		 * keeps the TextView cast of convertView for header rows valid.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		List<JSONObject> contacts;
		private TextPaint textPaint;

		public NewsAdapter(Context context, List<JSONObject> objects) {
			super(context, objects);
			textPaint = new TextPaint();
			// Clears the kerning flag on a default TextPaint that is used only to measure text for
			// ellipsizing.
			textPaint.setFlags(textPaint.getFlags() & ~Paint.DEV_KERN_TEXT_FLAG);
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			JSONObject item = getItem(position);
			return item instanceof Section ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == TYPE_SEPARATOR) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TextView th = (TextView) convertView;
				if (convertView == null) {
					th = (TextView) inflater.inflate(R.layout.list_header,
							parent, false);
				}

				Section s = (Section) getItem(position);
				th.setText(s.header);
				convertView = th;
			} else {
				// Item rows use the base adapter's two-line view, filled by lineText1 and
				// lineText2.
				convertView = super.getView(position, convertView, parent);
			}
			return convertView;
		}

		@Override
		public String lineText1(JSONObject object) {
			return JSONHelper.getJSONString(object, "titel");
		}

		@Override
		public String lineText2(JSONObject object) {
			String text = JSONHelper.getJSONString(object, "nachricht");
			// Cuts the message to what fits in 200 pixels, measured with textPaint at its default
			// size, and ends it with an ellipsis.
			return TextUtils
					.ellipsize(text, textPaint, 200, TextUtils.TruncateAt.END)
					.toString();
		}
	}

	/**
	 * Shows one news item from the JSON passed by onListItemClick: the title, the message text,
	 * and a PDF button when the item names a file.
	 */
	public static class DetailsActivity extends BaseDetailsActivity<JSONObject> {
		@Override
		protected CharSequence getDetailText(JSONObject selectedNews) {
			return JSONHelper.getJSONString(selectedNews, "nachricht");
		}

		@Override
		protected String getDetailTitle(JSONObject selectedNews) {
			return JSONHelper.getJSONString(selectedNews, "titel");
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(R.string.news);

			final String pdf = JSONHelper.getJSONString(object, "pdf_orig_name");
			// The button keeps its layout default state unless pdf_orig_name is non-empty. Its
			// label is the file name, which is also passed with "news" to the document manager on
			// tap.
			if (pdf != null && !pdf.isEmpty()) {
				Button pdfButton = (Button) findViewById(R.id.detail_pdf);
				pdfButton.setVisibility(View.VISIBLE);
				pdfButton.setText(pdf);
				pdfButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EmsDocumentManager.getInstance().downloadFileAndShow(
								DetailsActivity.this, pdf,
								"news");
					}
				});
			}
		}
	}

	/**
	 * A JSONObject subclass used only as a marker row, so headers fit in the JSONObject adapter.
	 * The header text is held in a field, not as JSON content, and sections never go into
	 * jsonArrayList.
	 */
	static class Section extends JSONObject implements Serializable {

		private static final long serialVersionUID = -9020887831315735492L;

		public Section(String header) {
			this.header = header;
		}

		public String header;

	}
}
