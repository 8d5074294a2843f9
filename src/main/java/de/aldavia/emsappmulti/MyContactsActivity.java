/*
 * Shows the logged-in user's contacts for the active conference as a sectioned list, and lets the
 * user call, text or email a contact or add one by scanning a QR code. onCreate fills the list
 * from the saved instance state or, failing that, from the conference cache. onAttachedToWindow
 * and pull-to-refresh then start MyContactsTask, whose JSON array of arrays loadContactsIntoList
 * flattens into ContactAdapter with Section header rows. jsonArrayList is the shared state: it is
 * set by loadContactsIntoList and written back by onSaveInstanceState and onPause. A successful QR
 * scan calls the add-contact RPC and then reloads the list from the server.
 */
package de.aldavia.emsappmulti;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.aldavia.emsappmulti.data.JSONHelper;
import de.aldavia.emsappmulti.db.KonfObjectCache;
import de.aldavia.emsappmulti.db.Konferenz;

import eu.erikw.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyContactsActivity extends EmsListActivity {
	private static final String TAG_NAME = "mycontacts";
	/**
	 * Cache key under which the contact JSON is stored for the active conference, both when read
	 * in onCreate and when written in onPause.
	 */
	private static final String JSON_FILE_KEY = "emsContacts.dat";
	private ContactAdapter contactAdapter;
	private PullToRefreshListView listView;
	/**
	 * Static, so it outlives activity recreation within the process: the first attach always loads
	 * from the server even when cached data was shown, while later attaches load only if nothing
	 * is loaded yet.
	 */
	private static boolean firstRun=true;
	
	/**
	 * Last loaded contact data; element 0 holds the important contacts and any further elements
	 * the user's own contacts. It stays null until a load succeeds.
	 */
	JSONArray jsonArrayList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.mycontacts);
        setContentView(R.layout.mycontacts);
        
        // Backing list handed to the adapter; it is filled only through the adapter's add and
        // clear.
        List<JSONObject> events = new ArrayList<JSONObject>();
        
        contactAdapter = new ContactAdapter(getApplicationContext(), events);
        this.setListAdapter(contactAdapter);
        
        // Saved instance state wins over the cache, because the cache is read only when there is
        // no saved state.
        String contactsFromSaved = null;
        if (savedInstanceState != null) {
        	contactsFromSaved = savedInstanceState.getString("myContacts");
        } else {
        	// Falls keine gespeicherte Liste vorhanden ist, dann den Cache verwenden
        	KonfObjectCache cache = EmsService.getCacheObject(EmsConfig.getActiveKonferenz(), JSON_FILE_KEY);
        	if (cache!=null) contactsFromSaved = cache.getObject();
        }
        
        listView = (PullToRefreshListView)getListView();
        registerForContextMenu(listView);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When offline no task is started, so the refresh indicator must be stopped here
				// or it would keep spinning.
				if (!EmsConfig.getInstance().isOnline()) {
					listView.onRefreshComplete();
					EmsAppActivity.toast(MyContactsActivity.this, getString(R.string.error_offline));
				} else {
					// true suppresses the progress dialog, since the pull-to-refresh header
					// already shows progress.
					loadDataFromServer(true);
				}
			}
		});
        
        // A parse failure is only logged and the list stays empty; the load in onAttachedToWindow
        // can still fill it.
        if (contactsFromSaved!=null) {
            try {
				loadContactsIntoList(new JSONArray(contactsFromSaved));
			} catch (JSONException e) {
				Log.e(TAG_NAME, "error: "+e.getMessage());
			}
        }
        
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same key is read back in onCreate.
		if (jsonArrayList!=null) outState.putString("myContacts", jsonArrayList.toString());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
	        // Writes the current list into the active conference's cache, so a later onCreate
	        // without saved state can show it before the server answers.
	        if (jsonArrayList!=null) {
	        	Konferenz activeKonferenz = EmsConfig.getActiveKonferenz();
	        	KonfObjectCache cache = EmsService.getCacheObject(activeKonferenz, JSON_FILE_KEY, true);
	        	EmsService.updateCacheObject(activeKonferenz, cache, jsonArrayList.toString());
	        }
		} catch (Exception e) {
			// Any exception is caught and logged, so a cache failure cannot break pausing.
			Log.e(TAG_NAME, "onPause: "+e.getMessage(), e);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Beim Start aktualisieren
		if (jsonArrayList==null || firstRun) {
			loadDataFromServer(false);
			firstRun = false;
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==R.id.action_scan) {
			scan(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, R.id.action_scan, 0, R.string.scan);
		item.setIcon(R.drawable.ic_action_scan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	protected void loadDataFromServer(boolean manualRefresh) {
		EmsConfig emsConfig = EmsConfig.getInstance();
		// If logged out or offline no request is made, and only the pull-to-refresh indicator is
		// ended.
		if (emsConfig.isLoggedIn() && emsConfig.isOnline()) {
			try {
				// A new task is built for each load, since an AsyncTask instance can execute only
				// once.
				new MyContactsTask(manualRefresh).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			listView.onRefreshComplete();
		}
	}

	/**
	 * Fetches the contact list by RPC; manualRefresh chooses between a modal progress dialog for
	 * automatic loads and the pull-to-refresh header for manual ones.
	 */
	class MyContactsTask extends RPCTask {
		private ProgressDialog progressDialog;
		private boolean manualRefresh;

		/**
		 * Covers both modes: the dialog is null on a manual refresh, and onRefreshComplete is
		 * called either way.
		 */
		void dismissProgressUI() {
			if (progressDialog!=null) progressDialog.dismiss();
			listView.onRefreshComplete();
		}
		
		public MyContactsTask(boolean manualRefresh) {
			super(EMSProtocol.METHOD_GETMEINEKONTAKTLISTE, MyContactsActivity.this);
			this.manualRefresh = manualRefresh;
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG_NAME, "getBenutzerProgrammList onPreExecute");
			if (!manualRefresh) {
				progressDialog = ProgressDialog.show(MyContactsActivity.this,
	    				MyContactsActivity.this.getString(R.string.mycontacts),
	    				MyContactsActivity.this.getString(R.string.loading));
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Waits one second on the background thread before the RPC; an interruption just
				// skips the rest of the wait.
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
		protected void onPostExecute(Object jsonContacts) {
			try {
				// An exception recorded by the base task is rethrown, so it reaches the same
				// log-and-toast path as a bad result.
				if (thrownException!=null) throw thrownException;
				Log.d(TAG_NAME, "getBenutzerProgrammList onPostExecute");
				// The cast expects a JSONArray; any other result type throws and is shown as a
				// toast.
				loadContactsIntoList((JSONArray)jsonContacts);
			} catch (Exception e) {
				Log.e("myprogram", "error: "+e.getMessage(), e);
				EmsAppActivity.toast(MyContactsActivity.this, e.getLocalizedMessage());
			} finally {
				// In finally, so the dialog and the refresh indicator end on success and on error
				// alike.
				dismissProgressUI();
			}
		}
	}
	/**
	 * Replaces the adapter contents, putting a Section header before each inner array. Example:
	 * [[a],[b,c]] gives five rows: important header, a, my header, b, c. An empty outer array
	 * leaves the list empty. A non-array element throws JSONException after earlier rows were
	 * added, with jsonArrayList already replaced.
	 */
	public void loadContactsIntoList(JSONArray myContacts) throws JSONException {
		this.jsonArrayList = myContacts;
		contactAdapter.clear();
		for(int i=0; i<myContacts.length(); i++) {
			contactAdapter.add(new Section(getString(i==0? R.string.contacts_important: R.string.contacts_my)));
			JSONArray contacts = myContacts.getJSONArray(i);
			for(int k=0; k<contacts.length(); k++) {
				contactAdapter.add(contacts.getJSONObject(k));
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions are one ahead of adapter indices, so 1 is subtracted; both context-menu
		// methods use the same offset.
		JSONObject itemSelected = contactAdapter.getItem(position-1);
		if (!(itemSelected instanceof Section)) {
			// A tap on a contact opens the same menu as a long press, while header rows ignore
			// taps.
			openContextMenu(v);
		}
	}
	
	/**
	 * Menu item ids added in onCreateContextMenu and dispatched in onContextItemSelected.
	 */
	public final int ACTION_EMAIL = 0;
	public final int ACTION_TELEFON = 1;
	public final int ACTION_MOBILE = 2;
	public final int ACTION_SMS = 3;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Only fields that are present add entries, and a mobile number adds two (call and
			// SMS). A contact with none of the three fields gets an empty menu.
			JSONObject itemSelected = contactAdapter.getItem(info.position-1);
			if (!(itemSelected instanceof Section)) {
				String email = JSONHelper.getJSONString(itemSelected, "email");
				String telefon = JSONHelper.getJSONString(itemSelected, "telefon");
				String mobile = JSONHelper.getJSONString(itemSelected, "mobile");
				if (email!=null) menu.add(Menu.NONE, ACTION_EMAIL, Menu.NONE, "Email: "+email);
				if (telefon!=null) menu.add(Menu.NONE, ACTION_TELEFON, Menu.NONE, getString(R.string.action_phone)+telefon);
				if (mobile!=null) {
					menu.add(Menu.NONE, ACTION_MOBILE, Menu.NONE, getString(R.string.action_mobile)+mobile);
					menu.add(Menu.NONE, ACTION_SMS, Menu.NONE, getString(R.string.action_sms)+mobile);
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean ret = true;
		int itemId = item.getItemId();
		// The cast relies on the menu having been built for a list item, which carries
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		JSONObject itemSelected = contactAdapter.getItem(info.position-1);
		
		switch(itemId) {
			case ACTION_EMAIL:
				openEmailActivity(JSONHelper.getJSONString(itemSelected, "email"));
				break;
			case ACTION_TELEFON:
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				openCallIntent("tel:"+JSONHelper.getJSONString(itemSelected, "telefon"));
				break;		
			case ACTION_MOBILE:
				openCallIntent("tel:"+JSONHelper.getJSONString(itemSelected, "mobile"));
				break;
			case ACTION_SMS:
				String uri = "sms:"+JSONHelper.getJSONString(itemSelected, "mobile");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(this, "Error finding SMS application", Toast.LENGTH_SHORT).show();
				}
				break;			
			default:
				// Unknown ids return false so other handlers may process the item.
				ret =  false;
		}
		return ret;
	}
	
	private void openCallIntent(String uri) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
		startActivity(intent);
	}
	
	private void openEmailActivity(String email) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

		try {
			startActivity(Intent.createChooser(emailIntent, "Send e-mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Error finding E-mail application", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Invoked from the options menu with a null view.
	 */
	public void scan(View view) {
		EmsConfig config = EmsConfig.getInstance();
		// Scanning requires a login; otherwise only a toast is shown.
		if (!config.isLoggedIn()) {
			Toast.makeText(this, getString(R.string.error_scan_loginbefore), Toast.LENGTH_SHORT).show();
		} else {
			IntentIntegrator intentIntegrator = new IntentIntegrator(this);
			intentIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that do not belong to the scan request.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null && scanResult.getContents() != null) {
			// The call runs in the background; its result is shown when it returns.
			new RPCTask(EMSProtocol.METHOD_ADDKONTAKTBYQRCODE, this) {
				@Override
				protected void onPostExecute(Object result) {
					try {
						if (thrownException != null) throw thrownException;
						// success oder error mitteilen
						if (result instanceof Boolean) {
							// A Boolean result means no contact matched; throwing reuses the catch
							// block's toast.
							throw new Exception(getString(R.string.error_contact_not_found));
						} else if (result instanceof JSONObject) {
							JSONObject obj = (JSONObject)result;
							String message = getString(R.string.new_contact)+": "+obj.getString("name");
							Toast.makeText(MyContactsActivity.this, message, Toast.LENGTH_LONG).show();
							// Liste der Kontakte neu laden
							loadDataFromServer(false);
						}
					} catch (Exception e) {
						EmsAppActivity.toast(MyContactsActivity.this, e.getMessage());
					}
				}
			}.execute(scanResult.getContents());
		}
	}
	
	/**
	 * Klasse für Headers in der Kontaktliste
	 */
	static class Section extends JSONObject implements Serializable {
		private static final long serialVersionUID = -9020887831315735492L;
		/**
		 * Header rows live in the same JSONObject list as contacts, and the adapter tells them
		 * apart by instanceof.
		 */
		public Section(String header) {
			this.header = header;
		}
		public String header;
	}
	
	/**
	 * Adapter für die Kontaktliste
	 */
	static class ContactAdapter extends ArrayAdapter<JSONObject> {
	    private final static int TYPE_ITEM = 0;
	    private final static int TYPE_SEPARATOR = 1;
	    /**
	     * ListView needs the view-type count to exceed the largest type value, so this gives 2.
	     */
	    private final static int TYPE_MAX_COUNT = TYPE_SEPARATOR+1;
	    
		List<JSONObject> contacts;

		public ContactAdapter(Context context, List<JSONObject> objects) {
			super(context, R.layout.list_contact, objects);
			this.contacts = objects;
		}

		/**
		 * Binds a contact row, reusing convertView through the Viewholder in its tag. An avatar
		 * path takes precedence and is joined to the base URL, e.g. "a.png" becomes base +
		 * "/a.png"; otherwise the image URL gets a size suffix. With neither, the image view is
		 * left as it was.
		 */
		public View getViewItem(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Viewholder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_contact, parent, false);
				holder = new Viewholder();

				holder.text = (TextView) convertView.findViewById(R.id.contact_text);
				holder.beschreibung = (TextView) convertView.findViewById(R.id.contact_beschreibung);
				holder.contactImage = (RoundedImageView) convertView.findViewById(R.id.contact_image);
				
				convertView.setTag(holder);
			} else {
				// Wiederverwenden des Holders
				holder = (Viewholder) convertView.getTag();
			}
			JSONObject contact = getItem(position);
			String email = JSONHelper.getJSONString(contact, "email");
			String mobile = JSONHelper.getJSONString(contact, "mobile");
			String common_land = JSONHelper.getJSONString(contact, "common_land");
			String common_kreis = JSONHelper.getJSONString(contact, "common_kreistext");
			String name = JSONHelper.getJSONString(contact, "name");
			holder.text.setText(name);
			if (common_land!=null) {
				holder.beschreibung.setText(common_land+" - "+common_kreis);
			} else {
				holder.beschreibung.setText(JSONHelper.getJSONString(contact, "langtext"));
			}
			
			EmsConfig config = EmsConfig.getInstance();
			String avatar = JSONHelper.getJSONString(contact, "avatar");
			String image = JSONHelper.getJSONString(contact, "image");
			String imgUrl = null;
			if (avatar!=null) {
				imgUrl = config.getBaseUrl()+"/"+avatar;
			} else if (image!=null) {
				// The size parameters are appended with '&', which adds them to a query string
				// already in the URL.
				imgUrl = image+"&width=100&height=100"; 
			}
			if (imgUrl!=null) {
				ImageLoader.getInstance().displayImage(imgUrl, holder.contactImage);
			}

			return convertView;
		}
		

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}
		
		/**
		 * ListView recycles views per type, so a header view is never handed to getViewItem, nor a
		 * contact row to the header branch.
		 */
		public int getItemViewType(int position) {
			JSONObject item = getItem(position);
	        return item instanceof Section? TYPE_SEPARATOR: TYPE_ITEM;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        int type = getItemViewType(position);
	        switch (type) {
	        case TYPE_ITEM:
	        	return getViewItem(position, convertView, parent);
	        case TYPE_SEPARATOR:
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The cast depends on that per-type recycling: only header TextViews come back for
				// separator positions.
				TextView header = (TextView)convertView;
				if (convertView == null) {
					header = (TextView) inflater.inflate(R.layout.list_header, parent, false);
				}
				Section section = (Section)getItem(position);
				header.setText(section.header);
				return header;
	        default:
	        	return null;
	        }
	    }
	}
	
	/**
	 * Holds a contact row's child views in the row's tag, so rebinding skips findViewById.
	 */
	static class Viewholder {
		public TextView text;
		public TextView beschreibung;
		public QuickContactBadge contactBadge;
		public RoundedImageView contactImage;
	}
}
