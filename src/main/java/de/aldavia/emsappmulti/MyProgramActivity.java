/*
 * Shows the user's event program as a pull-to-refresh list with pinned section headers, switchable
 * between own, public and waiting-list views. The raw program JSON lives in mJsonProgram: onCreate
 * restores it from the saved state or from a per-conference cache, onPause writes it back to that
 * cache, and MyProgramTask replaces it with the server's answer. Every list fill goes through
 * loadProgramIntoList, which turns an EventProgram, built from that JSON and the selected type,
 * into header rows each followed by event rows. Tapping an event opens DetailsActivity, which
 * receives the event as an intent extra and renders its texts, date, location, image and PDF
 * button.
 */
package de.aldavia.emsappmulti;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.aldavia.emsappmulti.data.Event;
import de.aldavia.emsappmulti.data.EventDay;
import de.aldavia.emsappmulti.data.EventProgram;
import de.aldavia.emsappmulti.db.KonfObjectCache;
import de.aldavia.emsappmulti.db.Konferenz;
import de.aldavia.emsappmulti.list.PinnedPullToRefreshListView;
import de.aldavia.emsappmulti.media.ImageViewScaleLoadingListener;

import eu.erikw.PullToRefreshListView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyProgramActivity extends EmsListActivity {

	/**
	 * Key of the cache entry holding the program JSON for the active conference; onCreate reads it
	 * and onPause writes it.
	 */
	private static final String EMS_PROGRAM_KEY = "emsProgram.dat";

	private static final String TAG_NAME = "myprogram";
	EventProgram emsProgram;
	private EventAdapter eventAdapter;
	private PullToRefreshListView listView;
	/**
	 * Static, so it outlives activity instances: the first attach in a process always loads from
	 * the server, even over a cached program, while later instances load only when emsProgram is
	 * still null.
	 */
	private static boolean firstRun = true;

	// maps each program type to its segment button
	static Map<EventProgram.ProgramType, Integer> type2Button = new HashMap<EventProgram.ProgramType, Integer>();

	static {
		type2Button.put(EventProgram.ProgramType.OWN, R.id.button_myprogram);
		type2Button.put(EventProgram.ProgramType.PUBLIC, R.id.button_public);
		type2Button.put(EventProgram.ProgramType.WAITING, R.id.button_waiting);
	}

	/**
	 * Last full program response; switching the type re-filters this object instead of fetching
	 * again. While it is null, the toString calls in onSaveInstanceState and onPause throw, and
	 * those exceptions are only logged.
	 */
	private JSONObject mJsonProgram;
	/**
	 * Keeps an event row's three child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class Viewholder {
		public TextView text;
		public TextView date;
		public ImageView image;
	}

	/**
	 * A header row that is an Event only so headers and events can share one adapter list;
	 * getItemViewType and onListItemClick tell them apart with instanceof.
	 */
	static class SectionEvent extends Event implements Serializable {
		
		private static final long serialVersionUID = -9020887831315735492L;
		public String header;
		public SectionEvent(String header){
			this.header = header;
		}
		
	}
	/**
	 * Two view types let the ListView recycle header rows and event rows separately; only the
	 * header type is reported as pinned.
	 */
	static class EventAdapter extends ArrayAdapter<Event> implements PinnedPullToRefreshListView.PinnedSectionListAdapter {
	    private final static int TYPE_MAX_COUNT = 2;
	    private final static int TYPE_ITEM = 0;
	    private final static int TYPE_SEPARATOR = 1;

		List<Event> events;
		
		public EventAdapter(Context context, List<Event> objects) {
			super(context, R.layout.list_event, objects);
			events = objects;
		}
		@Override
	    public int getViewTypeCount() {
	        return TYPE_MAX_COUNT;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        Event item = getItem(position);
	        // For rows [header, event, event] this returns 1, 0, 0.
	        return (item instanceof SectionEvent ? TYPE_SEPARATOR : TYPE_ITEM);
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Event event = getItem(position);
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = convertView;
	        int type = getItemViewType(position);
	        if (type ==TYPE_SEPARATOR){
				TextView text;
	        	if (view == null) {
	                view = inflater.inflate(R.layout.list_header, parent, false);
	        	}
	        	// The list_header layout's root is cast straight to TextView, so that layout must
	        	// stay a single TextView.
	        	text = (TextView) view;
	        	SectionEvent sItem = (SectionEvent) getItem(position);
				text.setText( sItem.header);
	        } else {
				Viewholder holder;
				if (view == null) {
					view = inflater.inflate(R.layout.list_event, parent, false);
					holder = new Viewholder();
					holder.text = (TextView) view.findViewById(R.id.event_title);
					holder.date = (TextView) view.findViewById(R.id.event_date);
					holder.image = (ImageView) view.findViewById(R.id.event_image);
					view.setTag(holder);
				}

				holder = (Viewholder) view.getTag();
				holder.text.setText(event.getTitel());
				// Passing false means non-public events show only their times, since the day is
				// already in the section header.
				holder.date.setText(formatEventDate(event, false));
				String imgUrl = getEventImageUrl(event);

				// Visibility is set on both branches because a recycled row may have hidden its
				// image for an earlier event; INVISIBLE keeps the image's space, so titles stay
				// aligned.
				if (imgUrl != null && !imgUrl.isEmpty()) {
					holder.image.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(imgUrl, holder.image);
				} else {
					holder.image.setVisibility(View.INVISIBLE);
				}
	        }

			return view;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType==TYPE_SEPARATOR;
		}

	}

	/**
	 * A direct image URL wins; otherwise a download URL is built from the base URL and the encoded
	 * picture name, so a name "a b.jpg" ends in name=a%20b.jpg. Null when neither is set.
	 */
	static String getEventImageUrl(Event event) {
		String imgUrl = null;
		if (event.getImageUrl() != null && !event.getImageUrl().isEmpty()) {
			imgUrl = event.getImageUrl();

		} else if (event.getBild() != null && !event.getBild().isEmpty()) {
			imgUrl = EmsConfig.getInstance().getBaseUrl()
					+ "/download.php?section=programm&width=600&height=600&name="
					+ Uri.encode(event.getBild());
		}
		return imgUrl;
	}

	/**
	 * Non-public events without withDate give times only, such as "10:00 - 12:00". Otherwise the
	 * start carries its date, and the end carries one only when the span exceeds 16 whole hours:
	 * 09:00 to 08:00 the next day is 23 hours, so both ends show dates. getStandardHours
	 * truncates, so 16h59m still counts as 16.
	 */
	public static String formatEventDate(Event event, boolean withDate) {
		String dateString = "";
		try {
			Interval interval = new Interval(event.getStart(), event.getEnde());
			DateTimeFormatter timeFormat = DateTimeFormat.shortTime();
			DateTimeFormatter shortDateTime = DateTimeFormat.shortDateTime();
			if (!event.isPublicevent() && !withDate) {
				dateString = timeFormat.print(event.getStart()) + " - "
						+ timeFormat.print(event.getEnde());
			} else {

				if (interval.toDuration().getStandardHours() <= 16) {
					dateString = shortDateTime.print(event.getStart()) + " - "
							+ timeFormat.print(event.getEnde());
				} else {
					dateString = shortDateTime.print(event.getStart()) + " - "
							+ shortDateTime.print(event.getEnde());
				}

			
			}
		} catch(Exception e){
			// Any failure, such as an end before the start making Interval throw, yields the empty
			// string.
			Log.d("baem","baem");
		}
		
		return dateString;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.myprogram);
		this.setContentView(R.layout.myprogram);

		List<Event> events = new ArrayList<Event>();

		eventAdapter = new EventAdapter(getApplicationContext(), events);
		this.setListAdapter(eventAdapter);

		// Holds only the restored program; the field of the same name is set later by
		// loadProgramIntoList.
		EventProgram emsProgram = null;

		try {
			if (savedInstanceState != null) {
				mJsonProgram = new JSONObject((String) savedInstanceState
						.getSerializable("emsProgram"));
				EventProgram.ProgramType savedProgramType = (EventProgram.ProgramType) savedInstanceState
						.getSerializable("programType");
				// A saved type with no button (e.g. null) leaves selectedProgramType at its field
				// default OWN, and the list is built for OWN.
				Integer btnId = type2Button.get(savedProgramType);
				if (btnId != null) {
					selectedProgramType = savedProgramType;
					((RadioButton) findViewById(btnId)).setChecked(true);
				}
				emsProgram = new EventProgram(mJsonProgram, selectedProgramType);

			} else { // no savedInstanceState, maybe cached?
				KonfObjectCache cacheObject = EmsService.getCacheObject(
						EmsConfig.getActiveKonferenz(), EMS_PROGRAM_KEY);
				if (cacheObject != null) {
					mJsonProgram = new JSONObject(cacheObject.getObject());
					// The cache path always starts on OWN, matching the default segment.
					emsProgram = new EventProgram(mJsonProgram, EventProgram.ProgramType.OWN);

				}
			}
		} catch (Exception e) {
			// A parse failure leaves the list empty until the server load triggered by
			// onAttachedToWindow.
			Log.e(TAG_NAME, "restore failure ", e);
		}


		listView = (PullToRefreshListView) getListView();
		// Each early return must call onRefreshComplete, or the pull spinner keeps running.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				EmsConfig emsConfig = EmsConfig.getInstance();
				if (!emsConfig.isLoggedIn()) {
					listView.onRefreshComplete();
					EmsAppActivity
							.toast(MyProgramActivity.this,
									getString(R.string.error_loginfailed));
					return;
				}
				if (!emsConfig.isOnline()) {
					listView.onRefreshComplete();
					EmsAppActivity.toast(MyProgramActivity.this,
							getString(R.string.error_offline));
					return;
				}
					
				// enforce a refresh
				loadDataFromServer(true);
			}
		});
		if (emsProgram != null) {
			loadProgramIntoList(emsProgram);
		}
		
		SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented);
		segmented.setTintColor(getResources().getColor(R.color.ems_orange));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putSerializable("emsProgram", mJsonProgram.toString());
			outState.putSerializable("programType", selectedProgramType);
		} catch (Exception e) {
			Log.e(TAG_NAME, "onSaveInstanceState: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			Konferenz activeKonf = EmsConfig.getActiveKonferenz();
			KonfObjectCache cacheObject = EmsService.getCacheObject(activeKonf,
					EMS_PROGRAM_KEY, true);
			// Stores the current JSON as the entry onCreate reads when it starts without saved
			// state.
			EmsService.updateCacheObject(activeKonf, cacheObject, mJsonProgram.toString());
		} catch (Exception e) {
			Log.e(TAG_NAME, "onPause: " + e.getMessage(), e);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Runs after onCreate, so a restored or cached list appears first and the server result
		// replaces it.
		if (emsProgram == null || firstRun) {
			loadDataFromServer(false);
			firstRun = false;
		}
	}

	/**
	 * Quietly does nothing when logged out or offline, unlike the refresh listener, which shows a
	 * toast.
	 */
	protected void loadDataFromServer(boolean manualRefresh) {

		EmsConfig emsConfig = EmsConfig.getInstance();
		if (!emsConfig.isLoggedIn()) {
			return;
		}
		if( !emsConfig.isOnline()){
			return;
		}

		try {
				// An AsyncTask runs only once, so each load creates a new task.
				new MyProgramTask(manualRefresh).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

    
	}
	
	/**
	 * Clears the adapter and adds, for each day, a header and then that day's events. Headers read
	 * the public-events label, the waiting-list label, or the day's full begin date. Two days with
	 * two and one events give five rows: header, event, event, header, event.
	 */
	public void loadProgramIntoList(EventProgram myProgram) {
		emsProgram = myProgram;
		eventAdapter.clear();
		for (EventDay eventDay : emsProgram.eventDays) {
			if (eventDay.publicevent) {
				eventAdapter.add(new SectionEvent(getString(R.string.public_events)));
			} else if (eventDay.waitinglist) {				
				eventAdapter.add(new SectionEvent(getString(R.string.waiting_list)));
			} else {
				eventAdapter.add(new SectionEvent(DateTimeFormat.fullDate()
							.print(eventDay.begin)));
			}
			for (Event event : eventDay.events) {
				eventAdapter.add(event);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// we have a static header view in the listview
		Event itemSelected = eventAdapter.getItem(position-1);
		// Header rows ignore taps.
		if(itemSelected instanceof SectionEvent)
			return;
		Intent intent = new Intent(this, DetailsActivity.class);
		intent.putExtra("event", itemSelected);
		startActivity(intent);

	}
	
	
	/**
	 * Field initialisers run before onCreate, so OWN is in force when onCreate reads this.
	 */
	EventProgram.ProgramType selectedProgramType = EventProgram.ProgramType.OWN;
	/**
	 * Rebuilds the list from the held JSON without a network call; clicking the already selected
	 * segment or an unknown view changes nothing.
	 */
	public void onTypeRadioClicked(View view) {
		EventProgram.ProgramType newType = null;
	    if( view.getId() == R.id.button_myprogram){
	    	newType = EventProgram.ProgramType.OWN;
	    } else if(view.getId() == R.id.button_public){
	    	newType = EventProgram.ProgramType.PUBLIC;
	    }else if(view.getId() == R.id.button_waiting){
	    	newType = EventProgram.ProgramType.WAITING;
	    }
	    if(newType != null && selectedProgramType != newType){
	    	selectedProgramType = newType;
	    	EventProgram ep = new EventProgram(mJsonProgram, selectedProgramType);
	    	loadProgramIntoList(ep);	    
	    }
	}
	
	/**
	 * Calls the user program list RPC; manualRefresh decides between a blocking progress dialog
	 * and the pull spinner alone.
	 */
	class MyProgramTask extends RPCTask {

		public MyProgramTask(boolean manualRefresh) {
			super(EMSProtocol.METHOD_GETBENUTZERPROGRAMMLIST, MyProgramActivity.this);
			this.manualRefresh = manualRefresh;
		}

		private ProgressDialog progressDialog;
		private boolean manualRefresh;

		/**
		 * Runs on cancel and after every result; progressDialog is null on manual refreshes, while
		 * the pull spinner is always ended.
		 */
		void dismissProgressUI() {
			if (progressDialog != null)
				progressDialog.dismiss();
			listView.onRefreshComplete();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG_NAME, "getBenutzerProgrammList onPreExecute");
			if (!manualRefresh) {
				progressDialog = ProgressDialog.show(MyProgramActivity.this,
						getString(R.string.myprogram),
						getString(R.string.loading));
			}

		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Waits one second before the RPC; an interrupt just ends the wait early.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissProgressUI();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// rethrow any caught exception
				if (thrownException != null)
					throw thrownException;
				
				Log.d(TAG_NAME, "getBenutzerProgrammList onPostExecute");
				// update view
				if(result instanceof  JSONArray)
					return;
				// Parsing before assigning mJsonProgram means a parse failure keeps the previous
				// JSON, and the error reaches the toast below.
				EventProgram emsProgram = new EventProgram((JSONObject) result, selectedProgramType);
				mJsonProgram = (JSONObject) result;
				loadProgramIntoList(emsProgram);
			} catch (Exception e) {
				Log.e(TAG_NAME, "error: " + e.getMessage(), e);
				EmsAppActivity.toast(MyProgramActivity.this,
						e.getLocalizedMessage());
			} finally {
				// In finally, so the dialog and spinner end on success, on early return and on
				// error.
				dismissProgressUI();
			}
		}

	}

	public static class DetailsActivity extends SherlockActivity {
		Event event;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			EmsAppActivity.setupActionBar(this);
			setContentView(R.layout.myprogram_detail);
			Intent intent = getIntent();

			// The extra is the Event put by onListItemClick.
			event = (Event) intent.getExtras().get("event");
			setTitle(event.getTitel());
			// Holds the short text or "", so a long text identical to the short one is skipped:
			// both "Workshop" shows it once.
			String kurztext = "";
			List<String> text = new ArrayList<String>();
			if(event.getKurztext() != null){
				kurztext = event.getKurztext();
				
			}
			if(event.getKurztext() != null){
				text.add(event.getKurztext());
			}
			if(event.getLangtext() != null && !kurztext.equals(event.getLangtext())){
				text.add(event.getLangtext());
			}
			
			if(event.getSonstiges() != null){
				text.add(event.getSonstiges());
			}
			WebView wview = (WebView) findViewById(R.id.detail_text);
			wview.setPadding(10, 10, 10, 10);
			// The parts are joined with newlines before conversion to HTML.
			String htmldata = EmsService.text2Html(TextUtils.join("\n", text));
			wview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
			
			TextView dateView = (TextView) findViewById(R.id.detail_date);
			dateView.setText(formatEventDate(event, true));
			// The location row is shown only when there is a meeting point, which also labels the
			// button.
			if(event.getTreffpunkt() != null && !event.getTreffpunkt().isEmpty()){
				Button locView = (Button) findViewById(R.id.detail_maps);
				locView.setText(event.getTreffpunkt());
				findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.layout_location).setVisibility(View.GONE);
			}
			
			ImageView imageView =(ImageView) findViewById(R.id.detail_img);
			ImageLoadingListener imageListener = new ImageViewScaleLoadingListener(imageView);
			String imgUrl = getEventImageUrl(event);
			if (imgUrl != null && !imgUrl.isEmpty()) {
				ImageLoader.getInstance().displayImage(imgUrl, imageView, imageListener);
			} else {
				imageView.setVisibility(View.GONE);
			}
			
			String filename = event.getPdf();
			Button pdfView = (Button) findViewById(R.id.detail_pdf);
			// The PDF button shows the file name and is hidden when there is none.
			if(filename != null && !filename.isEmpty()){
				pdfView.setText(filename);
			}else{
				pdfView.setVisibility(View.GONE);
			}
				
		}
		
		
		/**
		 * Downloads the event's PDF in the "programm" section and shows it.
		 */
		public void openFile(View view){
			String filename = event.getPdf();
			EmsDocumentManager.getInstance().downloadFileAndShow(this, filename, "programm");
		}
		
		public void openMap(View view){
			// Prefers the maps address and falls back to the meeting point, which is encoded into
			// a Google Maps query.
			String location = event.getMapsAddress();
			if(location == null ||location.isEmpty()){
				location = event.getTreffpunkt();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW,  
					  Uri.parse("http://maps.google.com/maps?q="+ Uri.encode(location)));  
			startActivity(intent);  

		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retValue = false;

			// Only the home button is handled; it closes the details and returns to the list.
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				retValue = true;
				break;
			}
			return retValue;
		}
		
	}
}
