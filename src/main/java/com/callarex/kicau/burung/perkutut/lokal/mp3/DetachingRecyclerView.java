/*
 * A RecyclerView that clears its adapter whenever it leaves a window, so the detached view no
 * longer refers to the adapter or its item views.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views before the null adapter takes
        // effect, which runs after the normal detach work in super.
        swapAdapter(null, true);
    }
}
