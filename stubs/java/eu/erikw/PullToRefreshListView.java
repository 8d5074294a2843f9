/*
 * Small stand-in for the PullToRefresh-ListView library (eu.erikw), which is not available
 * from Maven Central. Written for this app; it has only the members the app calls.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose first row is a small "pull to refresh" header. Dragging the list down while
 * it is at the top and releasing past a threshold calls the OnRefreshListener. Because of the
 * header, list positions of the adapter's items are shifted by one.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private TextView header;
    private OnRefreshListener onRefreshListener;
    private int state = STATE_PULL;
    private float downY = -1;
    private int threshold;
    private int headerPadding;

    public PullToRefreshListView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        threshold = (int) (60 * density);
        headerPadding = (int) (10 * density);
        header = new TextView(getContext());
        header.setGravity(Gravity.CENTER);
        addHeaderView(header, null, false);
        setState(STATE_PULL);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /** Ends a refresh: the header goes back to its pull state. */
    public void onRefreshComplete() {
        downY = -1;
        setState(STATE_PULL);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setState(int newState) {
        state = newState;
        if (state == STATE_RELEASE) {
            header.setText("Release to refresh");
        } else if (state == STATE_REFRESHING) {
            header.setText("Loading...");
        } else {
            header.setText("Pull to refresh");
        }
        setHeaderTopPadding(headerPadding);
    }

    private void setHeaderTopPadding(int top) {
        if (header.getPaddingTop() != top || header.getPaddingBottom() != headerPadding) {
            header.setPadding(0, top, 0, headerPadding);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != STATE_REFRESHING) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull may also start when the list reaches the top during the gesture.
                if (downY < 0 && isAtTop()) {
                    downY = ev.getY();
                }
                if (downY >= 0) {
                    float dy = ev.getY() - downY;
                    if (dy <= 0 || !isAtTop()) {
                        if (state != STATE_PULL) {
                            setState(STATE_PULL);
                        }
                    } else {
                        int newState = dy > threshold ? STATE_RELEASE : STATE_PULL;
                        if (newState != state) {
                            setState(newState);
                        }
                        setHeaderTopPadding(headerPadding + (int) Math.min(dy / 2, threshold));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                downY = -1;
                if (state == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else {
                    setState(STATE_PULL);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                setState(STATE_PULL);
                break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
