/*
 * Robolectric tests that drive the area-code picker widgets inside a real activity: letter
 * selection on IndexView by touch, and the RecyclerView area list with its two item decorations
 * and the adapter's tap callback. Both tests push callback values into the shared seen list and
 * compare its toString, so the order in which callbacks fire is part of what is checked. Each test
 * idles the main looper after building the views so that a layout pass has run before any touch,
 * click or inset is measured.
 */
package com.normezo.mdmedical.ui.customization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.normezo.mdmedical.ui.customization.view.area.AreaAdapter;
import com.normezo.mdmedical.ui.customization.view.area.AreaCode;
import com.normezo.mdmedical.ui.customization.view.area.GroupHeaderDecoration;
import com.normezo.mdmedical.ui.customization.view.area.IndexView;
import com.normezo.mdmedical.ui.customization.view.area.ItemDivider;
import com.normezo.mdmedical.ui.customization.view.area.LinearLayoutManagerWithSmoothScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AreaListTest {

    /**
     * Collects whatever the listeners report; JUnit builds a new instance for each test method, so
     * every test starts with an empty list.
     */
    private final List<Object> seen = new ArrayList<>();

    /**
     * Uses one timestamp for both down time and event time and a fixed x of 5. The event is
     * dispatched straight to the view, so no parent hit-testing is involved.
     */
    private static void touch(View view, int action, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
    }

    @Test
    public void indexViewReportsEachLetterTouchedOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IndexView index = new IndexView(activity);
        // With a height of 400 and four letters, the expected result below implies bands 100 px
        // tall: y 10 and 90 both fall in A, 250 in C and 399 in D.
        activity.setContentView(index, new ViewGroup.LayoutParams(40, 400));
        index.setIndexList(Arrays.asList("A", "B", "C", "D"));
        index.setOnSelectedListener(seen::add);
        // Without this idle the layout pass has not run, and the index would have no height when
        // the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();

        touch(index, MotionEvent.ACTION_DOWN, 10);
        touch(index, MotionEvent.ACTION_MOVE, 90);
        touch(index, MotionEvent.ACTION_MOVE, 250);
        touch(index, MotionEvent.ACTION_MOVE, 399);
        touch(index, MotionEvent.ACTION_UP, 399);
        touch(index, MotionEvent.ACTION_DOWN, 399);

        // Trace: DOWN at 10 reports A; MOVE to 90 stays in A and is not repeated; the jump to 250
        // reports C and never B; 399 reports D; UP adds nothing; the new DOWN reports D again, so
        // repeat suppression lasts only within one gesture.
        assertEquals("[A, C, D, D]", seen.toString());
    }

    @Test
    public void areaListGivesSectionHeadersAndHandsBackTheAreaTapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AreaCode> areas = new ArrayList<>();
        // Each entry must split on ':' into at least four fields, or p[3] throws
        // ArrayIndexOutOfBoundsException.
        for (String entry : activity.getResources().getStringArray(com.normezo.mdmedical.R.array.area_code)) {
            String[] p = entry.split(":");
            areas.add(new AreaCode(p[0], p[1], p[2], p[3]));
        }
        // Only the third row is marked, so only that row should get header space from
        // GroupHeaderDecoration.
        areas.get(2).setFirstOfSection(true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(activity));
        list.addItemDecoration(new ItemDivider(new ColorDrawable(Color.GRAY), 4, 4));
        list.addItemDecoration(new GroupHeaderDecoration(30, Color.WHITE, 14, Color.BLACK));
        AreaAdapter adapter = new AreaAdapter(areas);
        adapter.setAreaSelectListener(area -> seen.add(area.getCountryCode() + area.getCode()));
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        // The 2000 px height lays out enough rows that getChildAt(1) and getChildAt(2) exist.
        root.addView(list, new FrameLayout.LayoutParams(480, 2000));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        Rect plain = new Rect();
        Rect header = new Rect();
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(1), plain);
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(2), header);
        // The header row's vertical insets exceed a plain row's by exactly 30, the header height
        // given to GroupHeaderDecoration; the remaining 1 is common to both rows.
        assertEquals(31, header.top + header.bottom);
        assertEquals(1, plain.top + plain.bottom);

        // The click on the first row reaches the adapter's listener, which records the country
        // code followed by the code.
        list.getChildAt(0).performClick();
        assertEquals("[CN+86]", seen.toString());
        assertEquals("China +86", areas.get(0).getDisplayName());
    }
}
