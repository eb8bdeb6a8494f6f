/*
 * Checks that ColumnGridLayoutManager swaps its starting span count for one derived from the
 * grid's width, but only after a layout pass. It also checks that the count holds across a detach
 * and reattach, and that it is left alone under the small screen qualifier. Each test builds its
 * own activity through attach, then idles the main looper so layout runs.
 */
package com.garsatix.kshslwdjrmx;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Puts a RecyclerView of the given width with a one-column manager on screen, not laid out yet. */
    private static ColumnGridLayoutManager attach(int width) {
        // A bare activity gives the grid a real window, so layout runs once the main looper idles.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        return manager;
    }

    @Test
    public void theCountIsPickedFromTheWidthOnceTheGridIsLaidOut() {
        ColumnGridLayoutManager manager = attach(500);
        // Nothing is laid out before the looper idles, so the constructor's one column still
        // holds.
        assertEquals(1, manager.getSpanCount());
        ShadowLooper.idleMainLooper();
        // Reference 160 px a column. At 500 px, 3 columns (166 px) come closest; 4 (125 px) are
        // further off, so the search stops there.
        assertEquals(3, manager.getSpanCount());
        // Attached again, as on a rotation, the grid keeps the count its width gives.
        RecyclerView recyclerView = manager.recyclerViewRef.get();
        ViewGroup root = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the same view detaches and reattaches it without building a new
        // manager.
        root.removeView(recyclerView);
        root.addView(recyclerView);
        ShadowLooper.idleMainLooper();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "small")
    public void withAdaptiveColumnsOffTheCountStays() {
        ColumnGridLayoutManager manager = attach(500);
        ShadowLooper.idleMainLooper();
        // This is the same 500 px width that gives 3 columns above, yet the count stays at the
        // constructor's 1.
        assertEquals(1, manager.getSpanCount());
    }
}
