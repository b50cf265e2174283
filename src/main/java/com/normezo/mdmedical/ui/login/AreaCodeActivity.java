/*
 * Lets the user pick a country calling code from a scrollable, sectioned list and return it to the
 * caller as an activity result. Static helpers parse the area_code string array into a shared list
 * of AreaCode objects, then look an entry up by country code or fall back to the device locale.
 * onCreate loads that list, builds the side index from the entries' sections and wires index taps
 * to scrolling. A tap on a row ends the activity with the chosen area's name, code and country
 * code.
 */
package com.normezo.mdmedical.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.ui.customization.view.area.AreaAdapter;
import com.normezo.mdmedical.ui.customization.view.area.AreaCode;
import com.normezo.mdmedical.ui.customization.view.area.GroupHeaderDecoration;
import com.normezo.mdmedical.ui.customization.view.area.IndexView;
import com.normezo.mdmedical.ui.customization.view.area.ItemDivider;
import com.normezo.mdmedical.ui.customization.view.area.LinearLayoutManagerWithSmoothScroller;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AreaCodeActivity extends BaseActivity implements AreaAdapter.AreaSelectListener {

    /**
     * Shared by the static lookups and every instance of this screen; it stays null until
     * loadAreas runs.
     */
    private static List<AreaCode> areas;
    private RecyclerView recyclerView;
    private List<String> indexList;

    /**
     * Returns the first entry whose country code equals the given code exactly (case matters), or
     * null for an empty code or no match.
     */
    public static AreaCode findArea(Context context, String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        loadAreas(context);
        for (AreaCode area : areas) {
            if (code.equals(area.getCountryCode())) {
                return area;
            }
        }
        return null;
    }

    /**
     * Each array entry holds colon-separated fields: three fields use the three-argument AreaCode
     * constructor, and any other count passes the first four fields.
     */
    public static void loadAreas(Context context) {
        String[] areas_str = context.getResources().getStringArray(R.array.area_code);
        // Reuse is decided only by equal length and an equal first name, so a different array with
        // the same size and first entry keeps the old list.
        if (areas != null && areas.size() == areas_str.length
                && areas.get(0).getName().equals(areas_str[0].split(":")[0])) {
            // 同样的集合不重新创建
            return;
        }
        areas = new ArrayList<>(areas_str.length);
        for (String areaCode : areas_str) {
            String[] split = areaCode.split(":");
            AreaCode area;
            if(split.length == 3){
                //兼容三位的区域码。
                area = new AreaCode(split[0], split[1], split[2]);
            }else{
                area = new AreaCode(split[0], split[1], split[2],split[3]);
            }
            areas.add(area);
        }
    }

    /**
     * An empty savedCode or one not in the list falls through to the locale-based choice, so a
     * non-null area is always returned.
     */
    public static AreaCode getSavedArea(Context context, String savedCode) {
        loadAreas(context);
        AreaCode area = null;
        if (!TextUtils.isEmpty(savedCode)) {
            area = findArea(context, savedCode);
        }
        if(area == null){
            area = toggleFilterSwitch();
        }
        AppLogger.logDebug("AreaCodeActivity","getAreaBySp, area=" + area);
        return area;
    }

    /**
     * Scrolls to the first row whose section equals the tapped index; an unknown section leaves
     * the list where it is.
     */
    private void scrollToSection(String section) {
        int position = -1;
        for (int j = 0; j < areas.size(); j++) {
            if (areas.get(j).getSection().equals(section)) {
                position = j;
                break;
            }
        }
        if (-1 == position) {
            return;
        }
        recyclerView.smoothScrollToPosition(position);
    }

    /**
     * Reads areas without loading it, so loadAreas must have run first. The device locale's
     * country is matched against country codes case-insensitively, so "us" matches "US".
     */
    public  static  AreaCode toggleFilterSwitch() {
        final Locale locale = Locale.getDefault();
        AreaCode area = null;
        for (AreaCode item : areas){
            if (item.getCountryCode() != null && item.getCountryCode().equalsIgnoreCase(locale.getCountry())){
                area = item;
                break;
            }
        }

        if(area == null) {
            area = getUnitedStatesArea();
        }
        return area;
    }

    /**
     * Builds a new object that is not taken from the loaded list.
     */
    public  static AreaCode getUnitedStatesArea(){
        AreaCode area = new AreaCode("United States","+1");
        area.setCountryCode("US");
        return area;
    }

    /**
     * Runs once per screen, since a non-null list returns at once. An entry joins the index when
     * its section differs from the one before and is not "common". For example, sections common,
     * common, A, A, B give the index [A, B] and mark the entries at positions 2 and 4 as section
     * starts. The marks are set on the shared static objects.
     */
    private void buildIndexList() {
        if (indexList != null) {
            return;
        }
        indexList = new ArrayList<>();
        String lastSection = null;
        for (int i = 0; i < areas.size(); i++) {
            AreaCode area = areas.get(i);
            String section = area.getSection();
            if (!TextUtils.equals(section, "common") && !TextUtils.equals(section, lastSection)) {
                indexList.add(section);
                area.setFirstOfSection(true);
            }
            lastSection = section;
        }
    }

    @Override
    public void onAreaSelected(AreaCode area) {
        Intent intent = new Intent();
        intent.putExtra("area", area.getName());
        intent.putExtra("code", area.getCode());
        // country_code is left out when empty, so callers must handle its absence.
        if(!TextUtils.isEmpty(area.getCountryCode())) {
            intent.putExtra("country_code", area.getCountryCode());
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_code);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        IndexView indexView = (IndexView) findViewById(R.id.index_view);
        LinearLayoutManager layoutManager = new LinearLayoutManagerWithSmoothScroller(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        GroupHeaderDecoration divider = new GroupHeaderDecoration(
                getResources().getDimensionPixelOffset(R.dimen.area_code_group_text_height),
                ContextCompat.getColor(this, R.color.white), getResources().getDimensionPixelSize(R.dimen.area_code_group_text_size)
                ,ContextCompat.getColor(this, R.color.colorPrimaryText));
        // The divider decoration is added before the group header, so headers are drawn after the
        // dividers.
        recyclerView.addItemDecoration(new ItemDivider(new ColorDrawable(ContextCompat.getColor(this, R.color.colorDivider)),
                getResources().getDimensionPixelOffset(R.dimen.area_code_item_divider_padding),
                getResources().getDimensionPixelOffset(R.dimen.area_code_item_divider_padding)));
        recyclerView.addItemDecoration(divider);

        // The areas must be loaded before the index list is built and before the adapter is given
        // the list.
        loadAreas(this);
        buildIndexList();
        indexView.setIndexList(indexList);
        AreaAdapter adapter = new AreaAdapter(areas);
        adapter.setAreaSelectListener(this);
        recyclerView.setAdapter(adapter);
        indexView.setOnSelectedListener(new IndexView.IndexSelectListener() {
            @Override
            public void onIndexSelected(String index) {
                scrollToSection(index);
            }
        });
    }

}
