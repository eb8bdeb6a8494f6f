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

    /** Puts a RecyclerView of the given width with a three-column manager on screen, not laid out yet. */
    private static ColumnGridLayoutManager attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        return manager;
    }

    @Test
    public void theCountIsPickedFromTheWidthOnceTheGridIsLaidOut() {
        ColumnGridLayoutManager manager = attach(1800);
        assertEquals(3, manager.getSpanCount());
        ShadowLooper.idleMainLooper();
        // Reference 1200 px over 3 columns: 400 px. At 1800 px, 5 columns (360 px) come closest.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "small")
    public void withAdaptiveColumnsOffTheCountStays() {
        ColumnGridLayoutManager manager = attach(1800);
        ShadowLooper.idleMainLooper();
        assertEquals(3, manager.getSpanCount());
    }
}
