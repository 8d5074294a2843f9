/*
 * A list activity that takes its action bar setup and options menu handling from EmsAppActivity's
 * static helpers.
 */
package de.aldavia.emsappmulti;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * List activity sharing the app's action bar setup and options menu
 * 
 */
public class EmsListActivity extends SherlockListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the action bar helper works on an initialised activity.
        EmsAppActivity.setupActionBar(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return EmsAppActivity.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return EmsAppActivity.onMenuItemSelected(this, item);
    }
    
    

}
