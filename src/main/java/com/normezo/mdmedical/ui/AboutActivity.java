/*
 * Shows an about screen with a fixed app version string and the version reported by the HealthCare
 * instance from HealthcareManager, and opens HelpActivity when the help item is tapped.
 */
package com.normezo.mdmedical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normezo.algo.healthcare.HealthCare;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.sensor.HealthcareManager;
import com.normezo.mdmedical.view.ItemView;

@Deprecated
public class AboutActivity extends BaseActivity {
    private void toggleFilterSwitch() {
        Intent intent = new Intent();
        intent.setClass(this, HelpActivity.class);
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ItemView aboutTextView = (ItemView) findViewById(R.id.aboutTextView);
        aboutTextView.setValue("1.0.0" + "");
        HealthCare healthCare = HealthcareManager.getInstance().getHealthCare();
        ItemView versionView = (ItemView) findViewById(R.id.c_version);
        // Appending an empty string turns whatever getVersion returns into text for setValue.
        versionView.setValue(healthCare.getVersion() + "");
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterSwitch();
            }
        });
    }


}
