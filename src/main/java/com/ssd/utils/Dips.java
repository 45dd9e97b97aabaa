package com.ssd.utils;

import android.content.Context;

public final class Dips {
    private Dips() {
    }

    /**
     * Density-independent pixels to whole pixels for the context's screen, rounded to nearest.
     */
    public static int dipsToIntPixels(float dips, Context context) {
        // For example, 10 dp at density 1.5 gives 15 px, and 2.5 rounds up to 3.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
