/*
 * Tests SelectiveDividerItemDecoration on a real RecyclerView laid out with five rows, in both
 * orientations. The test adapter makes row 0 a plain holder and row 2 a DividerAware holder that
 * declines the divider; the remaining rows accept it. Expected offsets are derived from the
 * theme's listDivider drawable and the material_padding dimension. Offsets are read back from the
 * layout manager, and drawing is captured by a Canvas that records each drawRect call.
 */
package com.talrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /**
     * A holder that does not implement DividerAware, used for the heading row.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) { super(view); }
    }

    static class AwareHolder extends Holder implements SelectiveDividerItemDecoration.DividerAware {
        final boolean shows;
        AwareHolder(View view, boolean shows) { super(view); this.shows = shows; }
        @Override public boolean showsDivider() { return shows; }
    }

    /** Row 0 is a plain header holder, row 2 says no divider, the others say yes. */
    static class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * The view type encodes the holder kind: 0 is plain, 1 accepts the divider and 2 declines
         * it, since onCreateViewHolder sets shows only for type 1.
         */
        @Override public int getItemViewType(int position) { return position == 0 ? 0 : (position == 2 ? 2 : 1); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setText("row");
            return viewType == 0 ? new Holder(view) : new AwareHolder(view, viewType == 1);
        }
        @Override public void onBindViewHolder(Holder holder, int position) { }
        @Override public int getItemCount() { return 5; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

    private Drawable divider() {
        // Expected sizes are taken from the theme's listDivider drawable, read here through a
        // styled-attribute lookup.
        TypedArray a = context.obtainStyledAttributes(null, new int[]{android.R.attr.listDivider});
        Drawable d = a.getDrawable(0);
        a.recycle();
        return d;
    }

    /** Lays out five rows on a 4000 x 4000 list. */
    private RecyclerView layout(int orientation) {
        RecyclerView rv = new RecyclerView(context);
        LinearLayoutManager lm = new LinearLayoutManager(context, orientation == LinearLayout.VERTICAL
                ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(lm);
        rv.addItemDecoration(new SelectiveDividerItemDecoration(context, null, orientation));
        rv.setAdapter(new Adapter());
        // 4000 px in both directions leaves room for all five rows, so findViewByPosition returns
        // a view for each of them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 4000, 4000);
        return rv;
    }

    /** Returns {start, end} decoration sizes of each of the five rows along the orientation. */
    private int[] offsets(int orientation) {
        RecyclerView rv = layout(orientation);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // Two slots per row: index 2i holds the start side and 2i + 1 the end side.
        int[] out = new int[10];
        for (int i = 0; i < 5; i++) {
            View child = lm.findViewByPosition(i);
            boolean vertical = orientation == LinearLayout.VERTICAL;
            out[2 * i] = vertical ? lm.getTopDecorationHeight(child) : lm.getLeftDecorationWidth(child);
            out[2 * i + 1] = vertical ? lm.getBottomDecorationHeight(child) : lm.getRightDecorationWidth(child);
        }
        return out;
    }

    @Test
    public void verticalOffsetsSkipHeaderAndRowsThatRefuseTheDivider() {
        int d = divider().getIntrinsicHeight();
        // With d as the divider height and p as the padding: row 1, the first row to get a
        // divider, has d + p plus p of top edge padding, giving d + 2p. Row 4 also has p at the
        // bottom. Row 2 gets nothing at all.
        assertArrayEquals(new int[]{
                0, 0,                     // header: no divider, no edge padding
                d + 2 * padding, 0,       // first row: divider, padding and top edge padding
                0, 0,                     // DividerAware says false
                d + padding, 0,
                d + padding, padding},    // last row: bottom edge padding
                offsets(LinearLayout.VERTICAL));
    }

    @Test
    public void horizontalOffsetsGoLeftAndRight() {
        int d = divider().getIntrinsicWidth();
        // Same pattern as the vertical case, using left for start, right for end and the divider's
        // width in place of its height.
        assertArrayEquals(new int[]{0, 0, d + 2 * padding, 0, 0, 0, d + padding, 0, d + padding, padding},
                offsets(LinearLayout.HORIZONTAL));
    }

    @Test
    public void dividersAreDrawnInTheSpaceReservedBeforeTheirRows() {
        for (int orientation : new int[]{LinearLayout.VERTICAL, LinearLayout.HORIZONTAL}) {
            boolean vertical = orientation == LinearLayout.VERTICAL;
            int d = vertical ? divider().getIntrinsicHeight() : divider().getIntrinsicWidth();
            RecyclerView rv = layout(orientation);
            List<RectF> lines = new ArrayList<>();
            // Only drawRect(RectF, Paint) is overridden, so only divider drawing through that call
            // is recorded.
            rv.getItemDecorationAt(0).onDraw(new Canvas() {
                @Override
                public void drawRect(RectF rect, Paint paint) {
                    lines.add(new RectF(rect));
                }
            }, rv, new RecyclerView.State());
            assertEquals(3, lines.size());
            // Rows 1, 3 and 4 get lines, since 0 is the heading and 2 declines. Each line must be
            // d thick and end where its row starts; e.g. a row starting at 120 with d = 2 needs a
            // line from 118 to 120.
            int[] rows = {1, 3, 4};
            for (int i = 0; i < rows.length; i++) {
                View child = rv.getLayoutManager().findViewByPosition(rows[i]);
                RectF line = lines.get(i);
                int start = vertical ? child.getTop() : child.getLeft();
                assertEquals(start - d, (int) (vertical ? line.top : line.left));
                assertEquals(start, (int) (vertical ? line.bottom : line.right));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void otherOrientationThrows() {
        // Only LinearLayout.VERTICAL (1) and HORIZONTAL (0) are accepted, so 2 must throw.
        new SelectiveDividerItemDecoration(context, null, 2);
    }
}
