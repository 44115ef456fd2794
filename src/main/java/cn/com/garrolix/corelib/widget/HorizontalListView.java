/*
 * An AdapterView that rebuilds every child from the adapter whenever the data changes and lays the
 * children out left to right. setAdapter moves a single DataSetObserver between adapters. Each
 * change calls fillChildren, which recreates the views and requests layout. onLayout then measures
 * and places them. There is no view recycling and no selection.
 */
package cn.com.garrolix.corelib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向排列的列表：按适配器的顺序从左到右放置子项
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Both change and invalidation trigger a full rebuild, so the children always mirror the
     * adapter's current items.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering first stops the previous adapter from triggering rebuilds after it is
        // replaced.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillChildren();
    }

    private void fillChildren() {
        // All old children are dropped, and getView always receives null as convertView, so every
        // item view is inflated anew.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Items without their own params take their natural width and the full height
                    // of this view.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout avoids a layout pass per child; the single requestLayout below
                // covers them all.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are packed from x = 0 with no gap. Widths 40 and 60 give left edges 0 and 40,
        // and x ends at 100. Children past the right edge are still laid out.
        int x = 0;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Width is unconstrained and height is capped at this view's height. Each child is
            // placed at top 0 with its measured height.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public View getSelectedView() {
        // Selection is not supported; there is never a selected view.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }
}
