/*
 * Small stand-in for the SlidingMenu library's SlidingFragmentActivity
 * (com.jeremyfeinstein.slidingmenu.lib.app), which is not available from Maven Central.
 * Written for this app; it has only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An activity whose content view is a SlidingMenu. setContentView puts the view in the
 * menu's above part, setBehindContentView in its behind part; both can be called in any order.
 * The action bar stays fixed.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean menuAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        attachSlidingMenu();
    }

    /** Makes the SlidingMenu the activity's content, once. */
    private void attachSlidingMenu() {
        if (!menuAttached) {
            menuAttached = true;
            super.setContentView(slidingMenu);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        slidingMenu.setContent(view);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    /** The action bar does not slide in this stand-in, so there is nothing to set. */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }
}
