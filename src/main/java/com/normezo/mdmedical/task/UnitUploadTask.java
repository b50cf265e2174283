/*
 * Uploads a stored Unit setting as background task type 1, reading it from the record's JSON and
 * reporting the result by record id.
 */
package com.normezo.mdmedical.task;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.models.BgTaskInfo;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;

public class UnitUploadTask extends BgTask {
    private final UserSettingRepository uploader=new UserSettingRepository();

    @Override
    public int getTaskType() {
        return 1;
    }

    @Override
    public void execute(final BgTaskInfo bgTaskInfo) {
        try {
            // Having no network counts as a failure, so it raises failCount, and repeated offline
            // drains can lead to the record's removal.
            if (!NetworkUtils.isNetworkAvailable(ECGHealthApp.getAppContext())){
                notifyFailure(bgTaskInfo.realmGet$_id());
                return;
            }
            String param=bgTaskInfo.realmGet$taskJsonDesc();
            Unit unit= GsonHelper.getInstance().getGson()
                    .fromJson(param,Unit.class);
            // Only onNext reports back: true deletes the record through notifySuccess and false
            // counts a failure. Other outcomes are left to DefaultObserver.
            uploader.updateUnit(unit,true)
                    .subscribe(new DefaultObserver<Boolean>(){

                        @Override
                        public void onNext(Boolean aBoolean) {
                            if (aBoolean){
                                notifySuccess(bgTaskInfo.realmGet$_id());
                            }else {
                                notifyFailure(bgTaskInfo.realmGet$_id());
                            }
                        }
                    });

        }catch (Exception e){
            // Exceptions thrown while parsing or subscribing are logged and reported as a failure.
            e.printStackTrace();
            notifyFailure(bgTaskInfo.realmGet$_id());
        }
    }
}
