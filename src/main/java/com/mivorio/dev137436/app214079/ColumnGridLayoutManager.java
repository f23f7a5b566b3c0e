/*
 * Grid layout manager that, once attached to a RecyclerView of known width, may raise its span
 * count so each column's width comes close to a column width derived from DisplayHelper.
 * setSpanCount records the requested count in spanCount. onAttachedToWindow and the layout
 * listener pass the computed count straight to GridLayoutManager, so the recorded request is kept
 * for later recomputation. If the view has no width yet, a one-shot global layout listener reruns
 * the computation after the next layout pass.
 */
package com.mivorio.dev137436.app214079;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Set on attach and reset to an empty reference on detach, so computeSpanCount returns the
     * request unchanged while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView rv) {
            this.recyclerView = rv;
        }

        /**
         * Removes itself before recomputing so it runs once per registration; below API 16 only
         * the older removal method exists.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the parent's setSpanCount directly, bypassing the override, so spanCount keeps
            // the requested value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: width 2000, reference width 1200, request 3 gives a target of 400; spans 3, 4 and 5
     * give columns of 666, 500 and 400 (diffs 266, 100, 0); span 6 gives 333, diff 67 rises above
     * 0, so the loop stops and 5 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = this.recyclerViewRef.get();
        if (rv == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out, so the request is used for now and
        // recomputed once layout completes.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return spanCount;
        } else if (DisplayHelper.usesAdaptiveColumns(rv.getContext())) {
            int w = rv.getWidth();
            int maxColumnWidth = DisplayHelper.getReferenceWidth(rv.getContext()) / spanCount;
            int bestSpan = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to nine larger column counts and keep the one whose column width is closest to the target;
            // stop once the difference starts growing again.
            for (int span = spanCount; span < spanCount + 9; span++) {
                int diff = Math.abs((w / span) - maxColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpan = span;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return bestSpan;
        } else {
            return spanCount;
        }
    }

    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes from the recorded request, not the currently applied count, so reattaching
        // never builds on an earlier adjustment.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
