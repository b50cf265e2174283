/*
 * Shows a guide screen offering to add a device or to skip. Both choices open ECGMeasureActivity
 * and close this screen.
 */
package com.normezo.mdmedical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.normezo.mdmedical.R;

public class BindGuideActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_add:
                // Adding passes PARAM_BIND as "param_type", so the measure screen opens in bind
                // mode.
                Intent intent = new Intent(BindGuideActivity.this, ECGMeasureActivity.class);
                intent.putExtra("param_type", ECGMeasureActivity.PARAM_BIND);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_skip:
                // Skipping uses ECGMeasureActivity.start without the bind parameter.
                finish();
                ECGMeasureActivity.start(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_guide);

        findViewById(R.id.btn_skip).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press closes the screen. Repeated key events fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
