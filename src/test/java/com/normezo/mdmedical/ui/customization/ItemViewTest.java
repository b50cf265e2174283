/*
 * Checks that the custom item with id c_version in the about layout shows the title "Version", an
 * empty subtitle and a visible end arrow, as set up by that layout.
 */
package com.normezo.mdmedical.ui.customization;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

    @Test
    public void itemViewShowsTheTitleAndArrowItsLayoutGives() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated without a parent, so only the view tree is examined and nothing is attached or
        // laid out.
        View about = LayoutInflater.from(activity).inflate(R.layout.activity_about, null);
        View item = about.findViewById(R.id.c_version);
        assertEquals("Version", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) item.findViewById(R.id.sub_title)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.end_arrow).getVisibility());
    }
}
