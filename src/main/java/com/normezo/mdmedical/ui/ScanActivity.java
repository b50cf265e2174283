package com.normezo.mdmedical.ui;

import com.normezo.mdmedical.ui.bind.BindDeviceActivity;

/**
 * The band screen that the main screen's "band" button opens: it scans for the band, binds it and
 * returns, as BindDeviceActivity does.
 */
public class ScanActivity extends BindDeviceActivity {
}
