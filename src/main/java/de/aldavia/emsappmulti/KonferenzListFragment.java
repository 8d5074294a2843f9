/*
 * Shows the conference list, with a placeholder AddKonferenz in the first row ahead of the saved
 * conferences. loadKonferenzList rebuilds the adapter from the database and records
 * firstKonfOffset, which the click and context-menu handlers use to tell the placeholder from real
 * entries. Adding a conference goes through either the URL dialog or a QR scan into
 * addKonferenzByURL, which runs EmsService.KonferenzInfoFromServerTask and reloads the list on
 * success. A long press on a conference sets selectedKonf, which onContextItemSelected then uses
 * to edit, delete or request credentials by email through RequestTask. Tapping a conference makes
 * it active and broadcasts event_prefs_exit.
 */
package de.aldavia.emsappmulti;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.aldavia.emsappmulti.db.DaoSession;
import de.aldavia.emsappmulti.db.Konferenz;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class KonferenzListFragment extends ListFragment {
    private static final String TAG = "KonferenzList";
    /**
     * Created in onActivityCreated, so loadKonferenzList must not run before that.
     */
    KonferenzItemAdapter adapter;
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected. It keeps the last chosen entry
     * until another menu is opened.
     */
    Konferenz selectedKonf;

    /**
     * The number of rows before the first real conference, which is 1 after loadKonferenzList
     * because only the placeholder comes first.
     */
    int firstKonfOffset = 0;
    /**
     * Holds the last typed URL and email so the dialogs are pre-filled the next time they open.
     */
    private String lastLinkInserted = "";
    String lastEmailInserted = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // registerForContextMenu below makes a long press on a row open onCreateContextMenu.
        adapter = new KonferenzItemAdapter(getActivity()); // <-- custom adapter here
        setListAdapter(adapter);
        registerForContextMenu(getListView());
    }

    public void loadKonferenzList() {
        final DaoSession daoSession = EmsConfig.getDaoSession();

        // The placeholder is added first, so firstKonfOffset becomes 1 and the conferences follow
        // in the order loadAll returns them.
        adapter.clear();
        adapter.add(new AddKonferenz());
        firstKonfOffset = adapter.getCount();

        final List<Konferenz> konferenzen = daoSession.getKonferenzDao().loadAll();
        for(Konferenz konf : konferenzen) {
            adapter.add(konf);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Log.i("konferenz", "menuInfo -> "+info.position);
            Konferenz item = adapter.getItem(info.position);
            // Positions at or past the offset are saved conferences, and the rows before them are
            // the placeholder.
            if(info.position >= firstKonfOffset) {
                Konferenz activeKonferenz =  EmsConfig.getActiveKonferenz();
                // When the item equals the active conference, the active instance object is kept,
                // so edit and delete act on that same object.
                if(item.equals(activeKonferenz)) {
                    selectedKonf = activeKonferenz;
                } else {
                    selectedKonf = item;
                }

                menu.add(R.id.KONFERENZ_LIST_FRAGMENT_GROUP_ID, R.id.action_edit, 0, R.string.action_edit);
                menu.add(R.id.KONFERENZ_LIST_FRAGMENT_GROUP_ID, R.id.action_delete, 0, R.string.action_delete);
                menu.add(R.id.KONFERENZ_LIST_FRAGMENT_GROUP_ID, R.id.action_request_activation, 0, R.string.request_activiation);

            } else if(item instanceof AddKonferenz) {
                menu.add(R.id.KONFERENZ_LIST_FRAGMENT_GROUP_ID, R.id.action_add_by_url, 0, getString(R.string.action_add_konferenz_by_url));
                menu.add(R.id.KONFERENZ_LIST_FRAGMENT_GROUP_ID, R.id.action_add_by_qr, 0, getString(R.string.action_add_konferenz_by_qrscan));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Edit, delete and activation return true only when selectedKonf is set. The two add
        // actions still fall through to return false after they act.
        switch(item.getItemId()) {
            case R.id.action_edit:
                if(selectedKonf != null) {
                    editKonferenz(selectedKonf);
                    return true;
                }
                break;

            case R.id.action_delete:
                if(selectedKonf != null) {
                    // Deletes the database rows first. If the deleted entry was active, it clears
                    // the active instance and broadcasts event_prefs_exit. It then reloads the
                    // list and finally drops the EmsConfig keyed by the conference's base URL.
                    EmsService.removeKonferenz(selectedKonf);

                    final Konferenz activeKonferenz =  EmsConfig.getActiveKonferenz();
                    if(selectedKonf.equals(activeKonferenz)) {
                        // Unselect
                        EmsConfig.setActiveInstance((Konferenz)null);
                        final Intent intent = new Intent(getString(R.string.event_prefs_exit));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }

                    loadKonferenzList();
                    EmsConfig.removeInstance(selectedKonf.getBaseUrl());
                    return true;
                }
                break;

            case R.id.action_request_activation:
                if(selectedKonf != null) {
                    showCredentialsDialog(selectedKonf);
                    return true;
                }
                break;

            case R.id.action_add_by_url:
                showInsertURLDialog();
                break;

            case R.id.action_add_by_qr:
                scan();
                break;
        }
        return false;
    }

    public void showCredentialsDialog(final Konferenz konf) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.passwort_request);
        dialog.setTitle(getString(R.string.request_activiation));

        final EditText emailText = (EditText) dialog.findViewById(R.id.emailText);
        emailText.setText(lastEmailInserted);

        final Button buttonOK = (Button) dialog.findViewById(R.id.btOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is stored before the task starts, so the next dialog shows it again.
                lastEmailInserted = emailText.getText().toString();
                dialog.dismiss();

                // RequestTask ignores its parameters, so it is started with a null array.
                new RequestTask(konf, lastEmailInserted).execute((String[])null);
            }
        });
        dialog.show();
    }

    public void scan() {
    	// Starts the ZXing scanner restricted to QR codes. The scanned text comes back through
    	// onActivityResult.
    	IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
    	intentIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// parseActivityResult returns null for results that are not from the scanner, and the
    	// contents are null when the scan was cancelled.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    	if (scanResult != null && scanResult.getContents() != null) {
    		String result = scanResult.getContents();
    		Log.i(TAG, "scanresult: " + result);
    		// No dialog or text field is passed, so errors from this path are shown as a toast.
    		// Unlike the dialog path, the text is not checked with isValidUrl.
    		addKonferenzByURL(result, null, null);
    	}
    }

    private void showInsertURLDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_by_url);
        dialog.setTitle(getString(R.string.action_add_konferenz_by_url));

        final EditText urlText = (EditText) dialog.findViewById(R.id.konferenzUrl);
        urlText.setText(lastLinkInserted);

        final Button buttonOK = (Button) dialog.findViewById(R.id.btOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is saved before validation, so invalid input is shown again the next
                // time the dialog opens.
                lastLinkInserted = urlText.getText().toString();
                if (URLUtil.isValidUrl(lastLinkInserted)) {
                    addKonferenzByURL(lastLinkInserted, dialog, urlText);
                } else {
                    // On an invalid URL, the error is shown on the field and the dialog stays
                    // open.
                    urlText.setError(getString(R.string.error_url_not_valid));
                }
            }
        });

        dialog.show();
    }

    /**
     * creates a new konferenz by given url
     */
    public void addKonferenzByURL(String url, final Dialog dialog, final EditText urlText) {
        // Gets the EmsConfig for this URL. On failure, removeInstance(url) drops it again.
        final EmsConfig config = EmsConfig.getInstance(url);
        // The anonymous subclass reads thrownException, which doInBackground set, to choose
        // between failure and success.
        EmsService.KonferenzInfoFromServerTask task = new EmsService.KonferenzInfoFromServerTask() {
            protected void onPostExecute(Konferenz konferenz) {
                // Runs on the UI thread. On failure the konferenz held by this config and the config
                // are removed again so no broken entry remains, and the dialog stays open to show
                // the error.
                if(thrownException != null) {
                    EmsService.removeKonferenz(config.getKonferenzInfo());
                    EmsConfig.removeInstance(url);
                    // A dialog-driven add shows the error on the URL field, while a QR-driven add
                    // has no field and uses a toast instead.
                    if(urlText != null) {
                        urlText.setError(thrownException.getLocalizedMessage());
                    }
                    else {
                    	Toast.makeText(getActivity(), thrownException.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    Log.e("konferenz","Anlegen geht nicht",thrownException);
                }
                else {
                    // On success, the dialog closes and the list is reloaded so the new conference
                    // appears.
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    loadKonferenzList();
                }
            }
        };
        task.execute(config);
    }

    public void editKonferenz(Konferenz selectedKonf) {
        Intent intent = new Intent(getActivity(), KonferenzPreferences.class);
        // Passes the whole Konferenz to KonferenzPreferences under the key "konferenz".
        intent.putExtra("konferenz", selectedKonf);
        this.startActivity(intent);
    }

    @Override  
    public void onListItemClick(ListView l, View v, int position, long id) {
        Konferenz itemSelected = adapter.getItem(position);
        // The host must be MainActivity, because toggle() is called on it.
        final MainActivity activity = (MainActivity) getActivity();
        if (position >= firstKonfOffset) {

            // Makes the tapped conference active, calls toggle(), and broadcasts event_prefs_exit
            // so listeners react to the change.
            EmsConfig.setActiveInstance(itemSelected);
            activity.toggle();

            final Intent intent = new Intent(getString(R.string.event_prefs_exit));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        } else if (itemSelected instanceof AddKonferenz) {
            // Opens the same add menu that a long press would.
            activity.openContextMenu(v);
        }
    }

    /**
     * Sends a request for the log in credentials to the server
     * Searchlink: METHOD_REQUESTLOGINCREDENTIALS, requestLoginCredentials, passwordrequest
     */
    class RequestTask extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute on the UI thread. dismissProgressUI checks it for null before
         * dismissing.
         */
        private ProgressDialog progressDialog;
        private boolean manualRefresh;
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute.
         */
        private Exception thrownException;
        private final Konferenz konferenz;
        private final String email;

        public RequestTask(Konferenz konf, String email) {
            this.konferenz = konf;
            this.email = email;
        }
        
        void dismissProgressUI() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("preferences", "METHOD_REQUESTLOGINCREDENTIALS onPreExecute");
            // Shows a blocking progress dialog before the request starts. Both onCancelled and
            // onPostExecute close it.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.request_activiation), getString(R.string.loading));
        }

        @Override
        protected String doInBackground(String... params) {
            EmsConfig.getInstance();

            // Uses the RPC client of the EmsConfig that matches this conference's base URL.
            JSONRPCClient client = EmsConfig.getInstance(konferenz.getBaseUrl()).getRPCClient();
            try {
                // The return value is ignored. Only whether the call succeeds or throws matters.
                client.call(EMSProtocol.METHOD_REQUESTLOGINCREDENTIALS, email);
            } catch (JSONRPCException ex) {
                // The cause decides the message. A JSON parse failure becomes "Server error"
                // wrapping ex. Any other cause, including a null cause, leaves the original ex.
                thrownException = (Exception) ex.getCause();
                // Report a JSON parse error as a server error
                if(thrownException instanceof JSONException) {
                    thrownException = new Exception("Server error", ex);
                }
                else {
                    thrownException = ex;
                }
            } catch(Exception ex) {
                thrownException = ex;
            }
            
            return null;
        }

        /**
         * AsyncTask does not call onPostExecute after a cancel, so the progress dialog is closed
         * here instead.
         */
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressUI();
        }

        protected void onPostExecute(String result) {
            try {
                // Rethrowing the stored exception sends failures to the same catch block as errors
                // in the success path, so both end in a toast.
                if (thrownException != null) {
                    throw thrownException;
                }
                
                Log.d("preferences", "METHOD_REQUESTLOGINCREDENTIALS onPostExecute");
                EmsAppActivity.notification(
            			getActivity(), getString(R.string.request_activiation), 
				        getString(R.string.request_account_mail_underway));

	        } catch (Exception ex) {
	            Log.e("preferences", "error: "+ex.getMessage(), ex);
	            EmsAppActivity.toast(getActivity(), ex.getLocalizedMessage());
	        } finally {
	            // Closes the progress dialog whether the request succeeded or not.
	            dismissProgressUI();
	        }
        }
    }

    public class KonferenzItemAdapter extends ArrayAdapter<Konferenz> {
        public KonferenzItemAdapter(Context context) {
            // Resource id 0 works because getView inflates R.layout.row itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Konferenz konf = getItem(position);
            // A recycled row view is reused, and only its icon and title are set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            // The placeholder shows the platform add icon. Real entries load their logo through
            // ImageLoader from Constants.EMSLogoURLFormat, filled with the base URL and "active".
            if(konf instanceof AddKonferenz) {
                icon.setImageResource(android.R.drawable.ic_menu_add);
            }
            else {
                final String imgUrl = String.format(Constants.EMSLogoURLFormat, konf.getBaseUrl(), "active");
                ImageLoader.getInstance().displayImage(imgUrl, icon);
            }
            // For the placeholder, getName returns the add-conference label.
            title.setText(konf.getName());

            return convertView;
        }

    }

    /**
     * An inner class so that getName can use the fragment's getString. It is a row that exists
     * only in the adapter and is never saved.
     */
    class AddKonferenz extends Konferenz {
        public String getName() {
            return getString(R.string.action_add_konferenz);
        }
    }

}
