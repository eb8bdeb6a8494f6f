package com.garsatix.kshslwdjrmx;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that picks its span count from the width of the
 * RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A layout listener that recomputes the span count once the RecyclerView
     * has been laid out, then removes itself.
     */
    protected final class OnGlobalLayoutUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Held strongly only until the first layout pass, when the listener removes itself.
         */
        private RecyclerView recyclerView;

        public OnGlobalLayoutUpdater (RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View v = this.recyclerView;
            // The removal method was renamed in Jelly Bean. The old name is the only one available
            // below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                v.getViewTreeObserver().
                        removeGlobalOnLayoutListener (this);
            }
            else {
                v.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Assumes the attached layout manager is a GridLayoutManager. Starts from this
            // manager's last span count.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Weak, so the layout manager never keeps a detached RecyclerView alive. Cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView> (null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        startSpanCount = spanCount;
    }

    /**
     * The span count the manager was made with, the one the reference grid width is meant for.
     */
    private final int startSpanCount;

    /**
     * No initializer, so the value stored by setSpanCount while the superclass constructor runs is
     * not overwritten.
     */
    protected int spanCount;

    /**
     * Tries span counts from the given one up to eight more and returns the
     * one whose column width is closest to the preferred column width,
     * stopping as soon as the difference grows.
     *
     * @param currentSpanCount The span count at the start of the search.
     * @return The chosen span count, or the given one if the view is not
     * available or not laid out yet.
     */
    protected final int computeSpanCount (int currentSpanCount) {

        RecyclerView r = recyclerViewRef.get();
        if (null == r) return currentSpanCount;
        // Width 0 means no layout yet. The count is recomputed once layout happens.
        if (r.getWidth() == 0) {
            r.getViewTreeObserver().addOnGlobalLayoutListener (
                    new OnGlobalLayoutUpdater (r)
            );
            return currentSpanCount;
        }
        Context context = r.getContext();
        if (GridMetrics.useAdaptiveColumns(context)) {

            int cellOffset = 0;
            int recyclerViewWidth = r.getWidth();

            // The starting span count must be positive. With a reference width of 1200 and 3
            // starting spans, the ideal cell width is 400, however far the count was raised since.
            int idealCellWidth = GridMetrics.getReferenceGridWidth(context) /
                    startSpanCount;

            int bestCandidate = currentSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int candidateDiff = lastDiff;
            // Candidates run from the current count to eight above it, so the result is never
            // below the current count. With a width of 1800: 3→600 (diff 200), 4→450 (50), 5→360
            // (40), 6→300 (100). The diff grows at 6, so 5 is returned. An equal diff keeps the
            // earlier candidate.
            while (cellOffset < 9) {
                int candidate = currentSpanCount + cellOffset;
                int candidateCellWidth = recyclerViewWidth / candidate;
                candidateDiff = Math.abs(candidateCellWidth - idealCellWidth);
                if (candidateDiff < lastDiff) {
                    bestCandidate = candidate;
                    lastDiff = candidateDiff;
                }
                else if (candidateDiff > lastDiff) {
                    return bestCandidate;
                }
                cellOffset++;
            }
            return bestCandidate;
        }
        r.getWidth();
        return currentSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView> (
                recyclerView
        );
        // The search starts from the current count, so each attach can only keep or raise it.
        setSpanCount(computeSpanCount (spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView> (
                null
        );
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;

    }
}
