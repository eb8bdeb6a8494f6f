/*
 * Two static lookups into the app's resources that return the grid's adaptive-column flag and its
 * reference width; they hold no state, and any Context can be passed.
 */
package com.garsatix.kshslwdjrmx;

import android.content.Context;

/**
 * The grid's settings, read from resources: whether the column count adapts to the width, and
 * the width the starting column count is meant for.
 */
final class GridMetrics {

    private GridMetrics() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    static int getReferenceGridWidth(Context context) {
        // Converted to whole pixels for the current screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
