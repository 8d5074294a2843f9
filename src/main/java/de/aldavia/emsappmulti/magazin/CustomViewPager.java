/*
 * Lets the current page's WebView keep touch gestures once it is zoomed in, instead of the pager
 * turning them into page swipes. The owner must call setCurrentPageWebView whenever the visible
 * page changes. While no WebView is set, the pager intercepts as a plain ViewPager does.
 */
package de.aldavia.emsappmulti.magazin;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Dieser Viewpager erkennt, ob auf der aktiven ansicht gezoomt wird und
 * er daher den Touchevent nicht weiterschicken soll
 */
public class CustomViewPager extends ViewPager {
    private static final String TAG = "CustomViewPager";
    private WebView mCurrentPageWebView_;

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.v(TAG,"CustomViewPager - onInterceptTouchEvent");
        // Scale is multiplied by 100, so a WebView scale of 0.5 gives 50, which exceeds 34 and
        // asks that later events of this gesture not be intercepted.
        if(mCurrentPageWebView_!=null && mCurrentPageWebView_.getScale()*100>34){
            Log.v(TAG,"CustomViewPager - intrcepted: "+String.valueOf(mCurrentPageWebView_.getScale()*100));
            requestDisallowInterceptTouchEvent(true);
        }else{
            if(mCurrentPageWebView_!=null){
                Log.v(TAG,"CustomViewPager - not intrcepted: "+String.valueOf(mCurrentPageWebView_.getScale()*100));
            }
            requestDisallowInterceptTouchEvent(false);
        }
        return super.onInterceptTouchEvent(event);
    }

    public WebView getCurrentPageWebView() {
        return mCurrentPageWebView_;
    }

    public void setCurrentPageWebView(WebView currentPageWebView) {
        mCurrentPageWebView_ = currentPageWebView;
    }
}
