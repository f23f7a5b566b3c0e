package com.mivorio.dev137436.app214079;

import android.content.Context;
import android.util.DisplayMetrics;

/** Facts about the display that layouts adapt to. */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    /** Whether grids adapt their column count to their width. */
    public static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.uses_adaptive_columns);
    }

    /** The width in pixels that a grid's given span count is meant for: the display's shorter side. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
