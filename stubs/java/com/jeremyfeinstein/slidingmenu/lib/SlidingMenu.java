/*
 * Small stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is
 * not available from Maven Central. Written for this app; it has only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a menu ("behind" view) under the content ("above" view). Opening the menu moves the
 * content to the right so that only behindOffset pixels of it stay visible. There is no
 * animation: toggle() and swipes open or close at once, and the listeners fire right away.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behindFrame;
    private final FrameLayout aboveFrame;
    private Drawable shadow;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;
    private final Paint fadePaint = new Paint();
    private int touchMode = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private int offset;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    private final int touchSlop;
    private final int marginWidth;
    private float downX;
    private float downY;
    private boolean tracking;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        behindFrame = new FrameLayout(context);
        aboveFrame = new FrameLayout(context);
        addView(behindFrame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(aboveFrame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
        fadePaint.setColor(Color.BLACK);
        applyOffset(0);
    }

    /** Sets the above view (the content). */
    public void setContent(View view) {
        aboveFrame.removeAllViews();
        aboveFrame.addView(view);
    }

    /** Sets the behind view (the menu). */
    public void setMenu(View view) {
        behindFrame.removeAllViews();
        behindFrame.addView(view);
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    /** Sets how much of the above view stays visible while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        applyOffset(menuShowing ? openOffset() : 0);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        invalidate();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    /** With sliding disabled, swipes do nothing; toggle() still works. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        tracking = false;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Opens the menu when it is closed, closes it otherwise. */
    public void toggle() {
        if (isMenuShowing()) {
            close();
        } else {
            open();
        }
    }

    private void open() {
        if (openListener != null) {
            openListener.onOpen();
        }
        menuShowing = true;
        applyOffset(openOffset());
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    private void close() {
        menuShowing = false;
        applyOffset(0);
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    private int openOffset() {
        return Math.max(0, getWidth() - behindOffset);
    }

    /** Moves the above view offset pixels to the right (works on API 8, unlike translation). */
    private void applyOffset(int newOffset) {
        offset = newOffset;
        aboveFrame.offsetLeftAndRight(offset - aboveFrame.getLeft());
        // Hidden while closed, so a transparent content does not show the menu.
        behindFrame.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The layout puts the above view back at 0 and the width may have changed.
        applyOffset(menuShowing ? openOffset() : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (offset <= 0) {
            return;
        }
        int open = openOffset();
        float fraction = open > 0 ? Math.min(1f, offset / (float) open) : 1f;
        int fadeAlpha = (int) (255 * fadeDegree * (1f - fraction));
        if (fadeAlpha > 0) {
            // Dims the uncovered part of the behind view.
            fadePaint.setAlpha(fadeAlpha);
            canvas.drawRect(0, 0, offset, getHeight(), fadePaint);
        }
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds(offset - shadowWidth, 0, offset, getHeight());
            shadow.draw(canvas);
        }
    }

    private boolean canStartSwipe(float x) {
        if (!slidingEnabled || touchMode == TOUCHMODE_NONE) {
            return false;
        }
        if (touchMode == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        return menuShowing ? x >= offset : x <= offset + marginWidth;
    }

    /** Returns true when this gesture opened or closed the menu. */
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            tracking = canStartSwipe(downX);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!tracking) {
                break;
            }
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                tracking = false;
            } else if (Math.abs(dx) > 2 * touchSlop) {
                tracking = false;
                if (dx > 0 && !menuShowing) {
                    open();
                    return true;
                } else if (dx < 0 && menuShowing) {
                    close();
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            tracking = false;
            break;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || tracking;
    }
}
