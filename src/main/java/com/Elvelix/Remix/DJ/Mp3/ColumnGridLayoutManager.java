package com.Elvelix.Remix.DJ.Mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** LayoutManager that automatically calculates number of Grid columns to display based on the RecyclerView width. */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Span count is recomputed from the base column count now that the view is known; super
        // applies it, so columns stays the base.
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * A count set from outside becomes the base that later recomputes start from; computed counts
     * are applied through super and leave it alone.
     */
    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);
        this.columns = columns;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return defaultSpanCount;
        }
        // Width might be determined after layout is done.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Target cell width is the reference width split into the default count, e.g. 1200 / 3
            // = 400.
            final int idealSize = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
            int columns = defaultSpanCount;
            int minAbsoluteDiff = Integer.MAX_VALUE;
            int previousAbsoluteDiff = Integer.MAX_VALUE;
            // Tries up to 9 counts from the default upward and stops once the difference starts
            // growing. Example: width 1000, ideal 400: 3 gives 333, 4 gives 250, so 3 is kept.
            for (int spanCount = defaultSpanCount; spanCount < defaultSpanCount + 9; spanCount++) {
                int size = recyclerViewWidth / spanCount;
                int absoluteDiff = Math.abs(size - idealSize);
                if (absoluteDiff < minAbsoluteDiff) {
                    minAbsoluteDiff = absoluteDiff;
                    columns = spanCount;
                } else if(absoluteDiff > previousAbsoluteDiff) {
                    break;
                }
                previousAbsoluteDiff = absoluteDiff;
            }
            return columns;
        } else {
            return defaultSpanCount;
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 only the old, deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The listener is removed first so this recompute runs once; it starts from the base
            // count in columns.
            int spanCount = computeSpanCount(columns);
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(spanCount);
            } else {
                layoutManager.setSpanCount(spanCount);
            }
        }
    }
}
