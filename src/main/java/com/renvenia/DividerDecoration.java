/*
 * Draws a divider drawable under each attached child of a RecyclerView, spanning the list's width
 * between its left and right padding. The constructor picks one drawable, by API level and
 * orientation, and onDraw reuses it for every child by moving its bounds before each draw.
 */
package com.renvenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link androidx.recyclerview.widget.LinearLayoutManager}.
     *
     * @param context current context, it will be used to access resources.
     */

    public DividerDecoration(Context context, int orientation) {
        // From API 21 the drawable depends on the orientation argument; below that, one drawable
        // serves both orientations.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(orientation == RecyclerView.HORIZONTAL) {
                divider = ContextCompat.getDrawable(context, R.drawable.horizontal_divider);
            }
            if(orientation == RecyclerView.VERTICAL) {
                divider = ContextCompat.getDrawable(context, R.drawable.vertical_divider);
            }
        } else {
            divider = ContextCompat.getDrawable(context, R.drawable.divider);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int left = recyclerView.getPaddingLeft();
        int right = recyclerView.getWidth() - recyclerView.getPaddingRight();

        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: width 1080 with 16 padding on each side, a child bottom of 200 with no
            // margin, and a drawable 2 px high give bounds 16,200 to 1064,202.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
