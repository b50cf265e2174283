/*
 * Shows a notice screen with a title, a description and four text items, and clears Keeper2's
 * need-notice flag when the user confirms. toggleFilterSwitch, called from onCreate after the
 * layout is set, binds the views and builds the item rows.
 */
package com.normezo.mdmedical.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.session.Keeper2;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity {

    private TextView titleView;
    private TextView descView;
    private Button agreeButton;
    private LinearLayout noticeContainer;


    /**
     * Starts the screen with no extras.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, NoticeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Inflates one row per item with attachToRoot set to false, so the container's layout params
     * apply, then adds each row itself. The four strings come from resources in a fixed order.
     */
    private void toggleFilterSwitch() {
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        agreeButton = findViewById(R.id.btn_agree);
        noticeContainer = findViewById(R.id.ll_notice_container);

        titleView.setText(R.string.notice_title);
        descView.setText(R.string.notice_desc);

        List<String> noticeList = new ArrayList<>();
        noticeList.add(getString(R.string.notice_item_1));
        noticeList.add(getString(R.string.notice_item_2));
        noticeList.add(getString(R.string.notice_item_3));
        noticeList.add(getString(R.string.notice_item_4));

        for (String s : noticeList) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.view_notice_item, noticeContainer, false);
            TextView itemTextView = itemView.findViewById(R.id.tv_notice_item);
            itemTextView.setText(s);
            noticeContainer.addView(itemView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        toggleFilterSwitch();
    }

    /**
     * Clears the flag that NewUserActivity sets, so the notice is no longer requested, then closes
     * the screen.
     */
    public void onOkClick(View view) {
        Keeper2.setNeedNotice(false);
        this.finish();
    }
}
