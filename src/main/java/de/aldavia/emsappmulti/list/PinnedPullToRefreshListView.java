package de.aldavia.emsappmulti.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import eu.erikw.PullToRefreshListView;

/**
 * A pull-to-refresh list that keeps the current section row drawn at the top while the list
 * scrolls. Section rows are those whose view type the adapter reports as pinned; the next
 * section row pushes the pinned one up as it arrives. Positions in the list are shifted by the
 * header views (the pull header), adapter positions are not.
 */
public class PinnedPullToRefreshListView extends PullToRefreshListView {

    /** An adapter that tells which of its view types are section rows. */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedViewType = -1;

    public PinnedPullToRefreshListView(Context context) {
        super(context);
    }

    public PinnedPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isSection(PinnedSectionListAdapter adapter, int position) {
        return position >= 0 && position < adapter.getCount()
                && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The data may have changed: bind the pinned view again on the next draw.
        pinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PinnedSectionListAdapter adapter = getPinnedAdapter();
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        int headers = getHeaderViewsCount();
        int firstItem = getFirstVisiblePosition() - headers;
        if (firstItem < 0 || firstItem >= adapter.getCount()) {
            return;
        }
        int section = firstItem;
        while (section >= 0 && !isSection(adapter, section)) {
            section--;
        }
        if (section < 0 || (section == firstItem && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }

        View view = getPinnedView(adapter, section);
        int pinnedHeight = view.getHeight();
        int y = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            if (isSection(adapter, firstItem + i)) {
                y = Math.min(y, getChildAt(i).getTop() - pinnedHeight);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), y);
        view.draw(canvas);
        canvas.restore();
    }

    private View getPinnedView(PinnedSectionListAdapter adapter, int section) {
        if (pinnedView != null && pinnedPosition == section) {
            return pinnedView;
        }
        // The cached view is recycled only for a section of the same view type.
        int viewType = adapter.getItemViewType(section);
        pinnedView = adapter.getView(section, viewType == pinnedViewType ? pinnedView : null, this);
        pinnedPosition = section;
        pinnedViewType = viewType;

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
        if (lp != null && lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        }
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        return pinnedView;
    }
}
