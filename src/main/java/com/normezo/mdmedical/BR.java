package com.normezo.mdmedical;

/**
 * The ids of the data-binding variables, as the data-binding compiler numbers them
 * (SettingBinding's handler and viewModel: 1 and 4).
 */
public class BR {
    public static final int _all = 0;
    public static final int handler = 1;
    public static final int viewModel = 4;
}
