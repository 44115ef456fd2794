/*
 * A vertical index bar. It draws LETTERS in equal cells. On touch it shows the letter under the
 * finger in an optional hint TextView and scrolls an optional ListView to the matching section.
 * The list's adapter, or the adapter wrapped inside a header adapter, must implement
 * SectionIndexer, or touches move nothing.
 */
package cn.com.garrolix.corelib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A-Z 索引条：按住某个字母时列表滚到该字母分段（列表适配器须实现 SectionIndexer）
 */
public class Sidebar extends View {
    private static final String[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both views are optional; the touch handling and scrolling skip whichever one is unset.
     */
    private ListView mListView;
    private TextView mHintTextView;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    public void setHintTextView(TextView hintTextView) {
        mHintTextView = hintTextView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The height is split into one cell per entry of LETTERS. Text is 80% of a cell, with the
        // baseline 20% above the cell's bottom. With 20-pixel cells, the text size is 16 and entry
        // 0 sits at y = 16, entry 1 at y = 36.
        float cell = getHeight() / (float) LETTERS.length;
        mPaint.setTextSize(cell * 0.8f);
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Lifting or cancelling the touch only hides the hint; no scroll happens on release.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mHintTextView != null) {
                mHintTextView.setVisibility(View.GONE);
            }
            return true;
        }
        // Dividing y by the height and multiplying by the count is the same as dividing y by the
        // cell height. With 20-pixel cells, y = 45 gives index 2.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // The clamp keeps drags above or below the bar on the first or last entry instead of
        // indexing out of bounds.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        if (mHintTextView != null) {
            mHintTextView.setText(LETTERS[index]);
            mHintTextView.setVisibility(View.VISIBLE);
        }
        scrollTo(index);
        return true;
    }

    private void scrollTo(int sectionIndex) {
        if (mListView == null || mListView.getAdapter() == null) {
            return;
        }
        ListAdapter adapter = mListView.getAdapter();
        int headers = 0;
        // A ListView with headers wraps the real adapter. Section positions count from the wrapped
        // adapter's first row, so the header count is added back.
        if (adapter instanceof HeaderViewListAdapter) {
            headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof SectionIndexer) {
            // The section index here is the letter's position in LETTERS, so it must line up with
            // the sections of the adapter's SectionIndexer.
            mListView.setSelection(headers + ((SectionIndexer) adapter).getPositionForSection(sectionIndex));
        }
    }
}
