/*
 * Settings contract: Presenter declares nothing, and View2 lists the screen updates the presenter
 * pushes back.
 */
package com.normezo.mdmedical.ui.setting;

public interface SettingContract {

    interface Presenter {

    }

    interface View2 {
        void showMessage(String message);

        void setFilterHidden(boolean hidden);

        void setLowProgress(int progress);

        void setHighProgress(int progress);

        void toggleWearSwitch();
    }
}
