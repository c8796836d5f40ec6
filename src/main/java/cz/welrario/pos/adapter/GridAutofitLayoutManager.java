package cz.welrario.pos.adapter;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns as fit the width, each at least columnWidth dp wide (at least one).
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
    private final int columnWidthPx;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        columnWidthPx = Math.max(1, Math.round(columnWidth * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            setSpanCount(Math.max(1, width / columnWidthPx));
        }
        super.onLayoutChildren(recycler, state);
    }
}
