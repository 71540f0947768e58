/*
 * A RecyclerView that clears its adapter once it is detached from the window; swapAdapter(null,
 * true) also removes and recycles the views it currently shows.
 */
package com.zenbevex.family;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base detach runs first, so the adapter is cleared only after the view has finished
        // leaving the window.
        super.onDetachedFromWindow();
        this.swapAdapter(null, true);
    }
}
