package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} subclass that adapts the number of columns to the width of its {@link RecyclerView}.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This holds the value last passed to setSpanCount. It is used as the desired count and as a
     * divisor, so it must be positive.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context ctx, int spanCount) {
        super(ctx, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference keeps the manager from holding the view alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The adapted count goes to the base class, so the desired count stays as it was set.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once detached, computeSpanCount returns the desired count unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes the span count from the view width so that the column width stays close to an ideal width.
     *
     * @param desiredSpanCount The default span count.
     * @return The updated span count
     */
    protected final int computeSpanCount(int desiredSpanCount) {
        final RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return desiredSpanCount;
        } else if (view.getWidth() == 0) {
            // The view is not yet measured. Attach a layout listener in order to later update the span count
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return desiredSpanCount;
        } else {
            final Context ctx = view.getContext();

            // Computes the span count based on the ideal column width, which is considered fixed
            if (DeviceUtils.hasLargeScreen(ctx)) {
                final int viewWidth = view.getWidth();
                // Example: reference width 1200 and desired count 3 give an ideal column width of
                // 400.
                final int idealColumnWidth = DeviceUtils.getReferenceWidth(ctx) / desiredSpanCount;

                int dimMin = Integer.MAX_VALUE;
                int dimPrev = Integer.MAX_VALUE;
                int spanCount = desiredSpanCount;
                // This tries only the desired count up to the desired count plus 8, so it never
                // returns fewer columns than desired. It stops once the gap starts growing.
                // Example: view 1800 gives gaps 200, 50, 40, 100 for 3 to 6 columns, so the result
                // is 5.
                for (int delta = 0; delta < 9; ++delta) {
                    int spanCountDelta = desiredSpanCount + delta;
                    int dim = Math.abs(viewWidth / spanCountDelta - idealColumnWidth);
                    if (dim < dimMin) {
                        dimMin = dim;
                        spanCount = spanCountDelta;
                    } else if (dim > dimPrev) {
                        break;
                    }
                    dimPrev = dim;
                }

                return spanCount;
            } else {
                return desiredSpanCount;
            }
        }
    }

    /**
     * A helper class to conveniently update the span count attribute when the view is measured.
     *
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView hostView;

        public SpanCountUpdater(RecyclerView hostView) {
            this.hostView = hostView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                hostView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                hostView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The new count comes from this manager's own view reference. It goes to the base
            // class, so the desired count stays as it was set.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
