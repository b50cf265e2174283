/*
 * Builds a help screen with nine expandable sections, each filled with a title plus text and
 * sometimes icons. Views are found through a small id-keyed cache.
 */
package com.normezo.mdmedical.ui;

import android.os.Bundle;
import android.view.View;

import com.normezo.mdmedical.AppResources;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.view.ExpandableView;

import java.util.HashMap;

public final class HelpActivity extends BaseActivity {
  /**
   * Raw map keyed by boxed view id, created on first use.
   */
  private HashMap viewCache;

  /**
   * Looks up an id in the cache first and calls findViewById only on a miss. A miss that finds no
   * view stores null, so the next call searches again.
   */
  public View getCachedView(int id) {
      if (viewCache == null) {
          viewCache = new HashMap<>();
      }
      View v = (View) viewCache.get(id);
      if (v == null) {
          v = findViewById(id);
          viewCache.put(id, v);
      }
      return v;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must be set before any lookup, or findViewById returns null for every group.
      setContentView(R.layout.activity_help);
      setTitle(getString(R.string.help_activity_title));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group1)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_1_title))
              .addText(getString(R.string.help_1_text)));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group2)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_2_title))
              .addText(getString(R.string.help_2_text)));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group3)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_3_title))
              .addText(getString(R.string.help_3_text)));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group4)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_4_title))
              .addText(getString(R.string.help_4_text1))
              .addIcon(R.drawable.add_user)
              .addText(getString(R.string.help_4_text2))
              .addIcon(R.drawable.add_default_user));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group5)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_5_title))
              .addText(getString(R.string.help_5_text)).addIcon(R.drawable.start_ecg));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group6)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_6_title))
              .addText(getString(R.string.help_6_text)).addIcon(R.drawable.chest_mode));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group7)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_7_title))
              .addText(getString(R.string.help_7_text)));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group8)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_8_title))
              .addText(getString(R.string.help_8_text)).addIcon(R.drawable.history_data));

      ((ExpandableView) getCachedView(AppResources.ViewIds.group9)).setupBuilder(ExpandableView.Builder.create(getString(R.string.help_9_title))
              .addText(getString(R.string.help_9_text)));
  }
}
