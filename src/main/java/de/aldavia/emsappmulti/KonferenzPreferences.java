/*
 * Shows a settings screen for the conference passed in the launching Intent, where the user edits
 * its account name and password, and saves both when the screen is paused. onCreate reads the
 * conference and builds the preference tree in code. The user and password fields link that tree
 * to onPause, which copies their texts into the conference, updates it through the DAO, asks
 * EmsConfig to reload conference info and then sends a local broadcast. Menu handling is passed to
 * static helpers on EmsAppActivity.
 */
package de.aldavia.emsappmulti;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.aldavia.emsappmulti.db.DaoSession;
import de.aldavia.emsappmulti.db.Konferenz;
import de.aldavia.emsappmulti.db.KonferenzDao;

public class KonferenzPreferences extends SherlockPreferenceActivity {
    private Konferenz konferenz;
    EditTextPreference user, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myIntent = getIntent();
        // The activity must be started with an extra under the key "konferenz", because the title
        // and both preference values are read from it.
        konferenz = (Konferenz) myIntent.getExtras().get("konferenz");
        setTitle(konferenz.getName());
        // No key is set on these preferences, so their texts are not kept in shared preferences;
        // onPause writes them to the conference instead.
        setPreferenceScreen(createPreferenceHierarchy());
    }
    
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
        // Dialog based preferences
        PreferenceCategory dialogBasedPrefLogin = new PreferenceCategory(this);
        dialogBasedPrefLogin.setTitle(R.string.pref_login);
        root.addPreference(dialogBasedPrefLogin);

        // Edit text preference
        user = new EditTextPreference(this);
        user.setTitle(R.string.pref_user);
        user.setSummary(R.string.pref_user_summary);
        // Prefilled from the stored conference, so closing the dialog unchanged writes the same
        // value back.
        user.setText(konferenz.getAccount());
        dialogBasedPrefLogin.addPreference(user);

        password = new EditTextPreference(this);
        password.setTitle(R.string.pref_password);
        password.setSummary(R.string.pref_password_summary);
        password.setText(konferenz.getPassword());
        EditText passwordText = password.getEditText();
        // The password variation masks the typed characters in the edit dialog.
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialogBasedPrefLogin.addPreference(password);

        return root;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The save runs on every pause, even with no edits, and comes before the broadcast, so the
        // database update is done by the time it is sent.
        updateKonferenzCredentialsFromPrefs(konferenz);
        Intent intent = new Intent(this.getString(R.string.event_prefs_exit));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * New values come from this activity's user and password fields, not from the parameter, so
     * this only works after createPreferenceHierarchy has run.
     */
    public void updateKonferenzCredentialsFromPrefs(Konferenz konferenz) {
        DaoSession daoSession = EmsConfig.getDaoSession();
        KonferenzDao konferenzDao = daoSession.getKonferenzDao();
        konferenz.setAccount(user.getText());
        konferenz.setPassword(password.getText());

        konferenzDao.update(konferenz);
        EmsConfig.getInstance().reloadKonferenzInfo();
    }

    public static class PreferencesFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.konferenz_preferences, container, false);
            return rootView;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Menu creation and selection use the static helpers on EmsAppActivity.
        return EmsAppActivity.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        return EmsAppActivity.onMenuItemSelected(this, item);
    }

}
