/*
 * A RecyclerView that, when it leaves its window, swaps in a null adapter so it no longer holds
 * the adapter it was showing; its constructors only pass their arguments to the superclass.
 */
package com.bradavik.avengedsevenfold;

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
        // The true passed to swapAdapter below tells RecyclerView to remove and recycle the views
        // the old adapter had bound.
        super.onDetachedFromWindow();
        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
