/*
 * A RecyclerView that gives up its adapter each time it leaves the window; its constructors only
 * pass their arguments on to RecyclerView.
 */
package com.mivorio.dev936288.app1072780;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Releases the adapter when the view is detached from its window.
     */
    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes the views on screen and recycles them, instead of keeping them
        // around after the adapter is swapped out.
        swapAdapter(null, true);
    }
}
