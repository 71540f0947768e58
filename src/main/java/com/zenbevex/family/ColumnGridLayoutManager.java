package com.zenbevex.family;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose column count on tablets is chosen from the view's width, so columns stay near the
 * width they would have on the smallest screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference keeps this manager from holding the RecyclerView alive. It is reset to null
     * on detach, and computeSpanCount then returns the given count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;


    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        /**
         * Constructor
         *
         * @param recyclerView the recyclerview to observe
         */
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        /**
         * A callback method for when the layout changes
         */
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;

            // Remove this global layout listener; i.e., we don't want to receive notifications
            // anymore about the layout
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ViewTreeObserver vto = view.getViewTreeObserver();
                vto.removeGlobalOnLayoutListener(this);
            } else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }




    /**
     * Constructor
     *
     * @param context the context you're using
     * @param spanCount the number of columns minimum
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /**
     * Compute the appropriate number of columns to display for a tablet, based on content size
     *
     * @param spanCountFromConstructor the span count passed to the constructor (the minimum)
     * @return the appropriate number of columns to display
     */
    protected final int computeSpanCount(int spanCountFromConstructor) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return spanCountFromConstructor;


        // If we don't know our own width yet, check again after we do (if we are
        // owned by a recyclerview)
        if (0 == recyclerView.getWidth()) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

            return spanCountFromConstructor;
        }

        // The listener removes itself on its first callback, so each zero-width pass adds one
        // single-use listener that recomputes the span count once the width is known.
        final Context context = recyclerView.getContext();

        // Are we on a tablet?
        if (ThemeUtils.isTablet(context)) {
            final int deviceWidth = recyclerView.getWidth();
            final int smallestWidth = ThemeUtils.getSmallestWidth(context);
            // Each column aims to be as wide as one column of the smallest-width screen split
            // spanCountFromConstructor ways. For example, smallestWidth 600 and a minimum of 2
            // give a target of 300. On a 1200-wide view, 2 columns gives 600 (300 off), 3 gives
            // 400 (100 off), 4 gives 300 (0 off) and 5 gives 240 (60 off). The loop stops there
            // because 60 is worse than the previous 0, so 4 is chosen.
            final int targetWidth = smallestWidth / spanCountFromConstructor;
            final int minSpanCount = spanCountFromConstructor;
            final int maxSpanCount = minSpanCount + 9;
            int bestSpanCount = minSpanCount;
            int distanceFromTarget = Integer.MAX_VALUE;
            int prevDistanceFromTarget = Integer.MAX_VALUE;

            // At most nine counts are tried, from the minimum up to minimum + 8. Distances only
            // shrink until the best count is passed, so the first rise ends the search.
            for (int newSpanCount = minSpanCount; newSpanCount < maxSpanCount; ++newSpanCount) {
                final int newWidth = deviceWidth / newSpanCount;
                final int newDistanceFromTarget = Math.abs(newWidth - targetWidth);

                if (newDistanceFromTarget < distanceFromTarget) {
                    bestSpanCount = newSpanCount;
                    distanceFromTarget = newDistanceFromTarget;
                } else if (newDistanceFromTarget > prevDistanceFromTarget)
                    // Once it starts getting worse, continue no further
                    break;

                prevDistanceFromTarget = newDistanceFromTarget;
            }

            return bestSpanCount;
        } else
            return spanCountFromConstructor;
    }


    /**
     * Event that is fired when the layout is attached to window
     *
     * @param recyclerView the view that owns this view
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // If we're owned by a recyclerview, get callbacks for changes so we can set the span count appropriately
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }


    /**
     * Event that is fired when the layout is detached from a window
     *
     * @param view the recyclerview we are detached from
     * @param recycler the recycler
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);

    }


    /**
     * Set the span count
     *
     * @param spanCount in this case, the minimum number of columns
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // The minimum is kept here, and onAttachedToWindow and the layout listener pass it to
        // computeSpanCount; they apply the computed count through the base class.
        this.spanCount = spanCount;
    }
}
