/*
 * Guides a user through entering gender, birthday, height and weight, then saves the profile and
 * the chosen display units before moving on. onCreate sets the default units and loads the
 * existing profile. If loading fails, a default profile is built; clicks are ignored until profile
 * is set. Each picker writes its value into profile in centimetres or kilograms, refreshes the
 * matching label and checks again whether the finish button may be enabled. Finishing saves the
 * profile first and the units only after that succeeds. It then opens the ECG measurement screen
 * or the bind guide, depending on whether a device is bound.
 */
package com.normezo.mdmedical.ui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.customization.dialog.BirthdayDialog;
import com.normezo.mdmedical.ui.customization.dialog.HeightDialog;
import com.normezo.mdmedical.ui.customization.dialog.WeightDialog;
import com.normezo.mdmedical.ui.customization.dialog.WheelSelectDialog;
import com.normezo.mdmedical.utils.BirthdayUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.RoundingUtils;
import com.normezo.mdmedical.utils.SpannableTextUtils;
import com.normezo.mdmedical.utils.UnitConverter;
import com.normezo.mdmedical.viewmodel.UserProfileVM;
import com.normezo.mdmedical.viewmodel.UserSettingVM;
import com.normezo.mdmedical.web.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 引导用户输入完善的Privacy信息
 *
 */
public class NewUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the profile load finishes or a default profile is made. onClick returns early
     * while it is null.
     */
    private UserProfile profile;
    /**
     * The display units. For weight, 0 is kg, 1 is lb and 2 is jin, going by the labels showWeight
     * picks. The values in profile stay in cm and kg whatever unit is chosen here.
     */
    private Unit unit;

    private TextView genderText;
    private TextView birthdayText;
    private TextView heightText;
    private TextView weightText;
    private Button finishButton;

    private UserProfileVM profileVM;
    private UserSettingVM settingVM;

    /**
     * Saves in two steps: first the profile, then, only on its SUCCESS, the units, with false
     * passed to saveUnit. The loading dialog stays up across both steps and is closed on either
     * failure or on final success.
     */
    private void saveProfile() {
        if (!isNetworkAvailable()) {
            showToastResId(R.string.network_unable);
            return;
        }
        showLoading(getString(R.string.profile_info_save));

        profileVM.saveProfile(profile)
                .observe(this, new Observer<Resource<Void>>() {
                    @Override
                    public void onChanged(Resource<Void> resource) {
                        // A null emission is ignored. Statuses other than SUCCESS and ERROR also
                        // do nothing, so the loading dialog stays shown.
                        if (resource == null) {
                            return;
                        }
                        if (resource.status == Resource.Status.SUCCESS) {

                            // Units are saved only after the profile save succeeds, so a failed
                            // profile save never stores units.
                            settingVM.saveUnit(unit,false).observe(NewUserActivity.this, new Observer<Resource<Void>>() {
                                @Override
                                public void onChanged(Resource<Void> resource) {
                                    new Resource.ResourceBaseHandler<Void>(){
                                        @Override
                                        protected void onResSuccess(Void aVoid) {
                                            handleSuccess(aVoid);
                                        }

                                        // Closes loading, opens the next screen, shows the success
                                        // toast and then finishes, so Back does not return to this
                                        // screen.
                                        protected void handleSuccess(Void aVoid){
                                            super.onResSuccess(aVoid);
                                            NewUserActivity.this.dismissLoading();

                                            // A bound device goes straight to measurement;
                                            // otherwise the user is sent to the bind guide.
                                            if (DeviceManager.getInstance().isBound()) {
                                                ECGMeasureActivity.start(NewUserActivity.this);
                                            } else {
                                                NewUserActivity.this.startActivity(new Intent(NewUserActivity.this,BindGuideActivity.class));
                                            }
                                            Toast.makeText(NewUserActivity.this, NewUserActivity.this.getString(R.string.profile_info_save_success), Toast.LENGTH_SHORT).show();

                                            NewUserActivity.this.finish();
                                        }

                                        // Returns false; the success and failure paths here call
                                        // dismissLoading themselves.
                                        @Override
                                        protected boolean enableDismissLoading() {
                                            return false;
                                        }

                                        @Override
                                        protected void onResFail(String msg) {
                                            super.onResFail(msg);
                                            NewUserActivity.this.dismissLoading();
                                            NewUserActivity.this.showToastResId(R.string.op_fail_please_retry);
                                        }
                                    }.handle(NewUserActivity.this, resource);
                                }
                            });

                        } else if (resource.status == Resource.Status.ERROR) {
                            dismissLoading();
                            showToastResId(R.string.op_fail_please_retry);
                        }
                    }
                });
    }

    /**
     * Converts the stored centimetres into the current height unit for display. A zero or negative
     * height leaves the label as it was.
     */
    private void showHeight(float height) {

        if (height > 0) {
            String text = SpannableTextUtils.buildHeightSpan(this, UnitConverter.cmToHeightUnit(height, unit.getHeightUnit()),unit.getHeightUnit()).toString();
            heightText.setText(text);
        }
    }

    /**
     * The picked row index is stored directly as the gender value, which showGender reads as 1 for
     * male and 0 for female.
     */
    private void onGenderSelected(WheelSelectDialog dialog, int index) {
        dialog.dismiss();
        showGender(index);
        profile.setGender(index);
        updateFinishButton();
    }

    /**
     * Converts kilograms into the current weight unit and rounds to one decimal. A weight of zero
     * or less, or a unit other than 0, 1 or 2, leaves text null. The label then keeps its previous
     * content, which is what syncHeightUnit and syncWeightUnit check against the input hint.
     */
    private void showWeight(float weight) {
        String text = null;
        if (weight > 0) {
            int unitType = unit.getWeightUnit();
            if (unitType == 2) {
                text = RoundingUtils.roundToOneDecimal(UnitConverter.kgToJin(weight)) + getString(R.string.unit_jin);
            } else if (unitType == 0) {
                text = RoundingUtils.roundToOneDecimal(weight) + getString(R.string.unit_kg);
            } else if (unitType == 1) {
                text = RoundingUtils.roundToOneDecimal(UnitConverter.kgToLb(weight)) + getString(R.string.unit_lb);
            }
        }
        if (!TextUtils.isEmpty(text)) {
            weightText.setText(text);
        }
    }

    /**
     * Shows only years after 1900 and months of 0 or more (Calendar months start at 0). The day is
     * fixed to 1 so that a current day such as 31 cannot push a shorter month into the next one.
     */
    private void showBirthday(int year, int month) {
        if (year > 1900 && month >= 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            birthdayText.setText(SpannableTextUtils.buildBirthdaySpan(this,calendar).toString());
        }
    }

    private void setGenderText(String gender) {
        genderText.setText(gender);
    }

    /**
     * Builds the birthday string stored in profile, using the pattern in user_birthday_format. The
     * day is fixed to 1 for the same reason as in showBirthday.
     */
    private String formatBirthday(int year, int month) {
        final String format = getString(R.string.user_birthday_format);
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Only 0 and 1 produce text; any other value leaves the label untouched.
     */
    private void showGender(int gender) {
        if (1 == gender) {
            setGenderText(getString(R.string.male));
        } else if (0 == gender) {
            setGenderText(getString(R.string.female));
        }
    }

    /**
     * Loads the existing profile and fills the labels from it. On a failure, or when the profile
     * comes back null, createDefaultProfile is used; that path does not refresh the labels.
     */
    private void toggleFilterSwitch() {
        profileVM.loadProfile().observe(this, new Observer<Resource<UserProfile>>() {
            @Override
            public void onChanged(Resource<UserProfile> resource) {
                new Resource.ResourceBaseHandler<UserProfile>(){

                    @Override
                    protected void onResSuccess(UserProfile userProfile) {
                        handleProfile(userProfile);
                    }

                    @Override
                    protected void onResFail(String msg) {
                        super.onResFail(msg);
                        createDefaultProfile();
                    }

                    protected void handleProfile(UserProfile userProfile){
                        super.onResSuccess(userProfile);
                        if(userProfile == null){
                            createDefaultProfile();
                            return;
                        }
                        profile = userProfile;
                        showGender(profile.getGender());
                        Calendar birthday = BirthdayUtils.parseBirthday(profile.getBirthday());
                        if (birthday != null) {
                            showBirthday(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH));
                        }
                        showHeight(profile.getHeight());
                        showWeight(profile.getWeight());
                        updateFinishButton();
                    }
                }.handle(NewUserActivity.this,resource);

            }
        });
    }

    /**
     * Takes the defaults from ProfileDefaults and uses the user id as nickname when the default
     * has none.
     */
    private void createDefaultProfile() {
        profile = ProfileDefaults.createDefaultProfile();
        if (TextUtils.isEmpty(profile.getNickName())) {
            profile.setNickName(Keeper2.getUserId());
        }
    }

    /**
     * Makes this activity the click handler for the four items and the finish button. Each value
     * label is drawn with fill plus a 1.5 px stroke, so the text looks heavier.
     */
    private void bindViews() {
        findViewById(R.id.item_gender).setOnClickListener(this);
        findViewById(R.id.item_birthday).setOnClickListener(this);
        findViewById(R.id.item_height).setOnClickListener(this);
        findViewById(R.id.item_weight).setOnClickListener(this);
        findViewById(R.id.btn_finish).setOnClickListener(this);

        genderText = findViewById(R.id.text_gender);
        TextPaint paint1 = genderText.getPaint();
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.FILL_AND_STROKE);
        paint1.setStrokeWidth(1.5f);

        birthdayText = findViewById(R.id.text_birthday);
        TextPaint paint2 = birthdayText.getPaint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        paint2.setStrokeWidth(1.5f);

        heightText = findViewById(R.id.text_height);
        TextPaint paint3 = heightText.getPaint();
        paint3.setAntiAlias(true);
        paint3.setStyle(Paint.Style.FILL_AND_STROKE);
        paint3.setStrokeWidth(1.5f);

        weightText = findViewById(R.id.text_weight);
        TextPaint paint4 = weightText.getPaint();
        paint4.setAntiAlias(true);
        paint4.setStyle(Paint.Style.FILL_AND_STROKE);
        paint4.setStrokeWidth(1.5f);

        finishButton = findViewById(R.id.btn_finish);
    }

    /**
     * Preselects row 0 when gender is 0 and row 1 for any other value, unset values included.
     */
    private void pickGender() {
        int currentGender = profile.getGender();
        int checkedIndex;
        if (currentGender == 0) {
            checkedIndex = 0;
        } else {
            checkedIndex = 1;
        }
        WheelSelectDialog.showFromArray(this, getSupportFragmentManager(), "Gender", R.array.genders, checkedIndex, this::onGenderSelected, 2);
    }

    /**
     * When the stored birthday cannot be parsed, the dialog opens at today's date moved back 45
     * years.
     */
    private void pickBirthday() {
        Calendar initial = BirthdayUtils.parseBirthday(profile.getBirthday());
        if (initial == null) {
            initial = Calendar.getInstance();
            initial.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 45);
        }
        BirthdayDialog.newInstance(getSupportFragmentManager(), new BirthdayDialog.BirthdayListener() {
            @Override
            public void onBirthdaySelected(BirthdayDialog dialog, int year, int month) {
                dialog.dismiss();
                showBirthday(year, month);
                String birthday = formatBirthday(year, month);
                profile.setBirthday(birthday);
                updateFinishButton();
            }
        }, initial);
    }

    /**
     * An unset height starts the dialog at a default for the user's gender. The selectable range
     * comes from integer resources in cm.
     */
    private void pickHeight() {
        float currentHeight = profile.getHeight();
        int heightUnit = unit.getHeightUnit();
        float initialHeight;
        if (currentHeight <= 0) {
            initialHeight = ProfileDefaults.getDefaultHeight(this, profile.getGender());
        } else {
            initialHeight = currentHeight;
        }
        int startHeight = getResources().getInteger(R.integer.height_start_cm);
        int endHeight = getResources().getInteger(R.integer.height_end_cm);
        HeightDialog.newInstance(getSupportFragmentManager(), new HeightDialog.HeightListener() {
            @Override
            public void onHeightSet(HeightDialog dialog, float height, int index) {
                dialog.dismiss();
                // The dialog returns the value in the unit at index. It is converted to cm for
                // profile, and the index becomes the display unit.
                float newHeight = UnitConverter.heightUnitToCm(height, index);
                unit.setHeightUnit(index);
                showHeight(newHeight);
                profile.setHeight(newHeight);
                updateFinishButton();
                // sync weight unit
                syncWeightUnit();
            }
        }, initialHeight, heightUnit, startHeight, endHeight);
    }

    /**
     * While the weight label still shows the input hint, meaning no weight has been picked, the
     * weight unit follows the height unit: height unit 0 gives weight unit 0, and any other gives
     * 1. A weight already shown keeps its unit.
     */
    private void syncWeightUnit() {
        if (TextUtils.equals(weightText.getText().toString(), getString(R.string.profile_input_hint))) {
            if (unit.getHeightUnit() == 0) {
                unit.setWeightUnit(0);
            } else {
                unit.setWeightUnit(1);
            }
        }
    }

    /**
     * Starts the dialog at the default weight when none is set, using the current weight unit.
     */
    private void pickWeight() {
        float currentWeight = profile.getWeight();
        int currentUnit = unit.getWeightUnit();
        float initialWeight;
        if (currentWeight <= 0) {
            initialWeight = ProfileDefaults.getDefaultWeight(this);
        } else {
            initialWeight = currentWeight;
        }
        WeightDialog.newInstance(getSupportFragmentManager(), new WeightDialog.OnWeightSetListener() {
            @Override
            public void onWeightSet(WeightDialog dialog, float weight, int unitType) {
                // Converts the picked value back to kg. An unknown unit type leaves 0, which
                // showWeight does not display.
                float weightInKg = 0;
                if (unitType == 2) {
                    weightInKg = UnitConverter.jinToKg(weight);
                } else if (unitType == 0) {
                    weightInKg = weight;
                } else if (unitType == 1) {
                    weightInKg = UnitConverter.lbToKg(weight);
                }
                // The chosen unit is stored before showWeight reads it, so the label uses the new
                // unit.
                unit.setWeightUnit(unitType);
                dialog.dismiss();
                showWeight(weightInKg);
                profile.setWeight(weightInKg);
                updateFinishButton();
                //sync height unit
                syncHeightUnit();
            }
        }, initialWeight, currentUnit);
    }

    /**
     * The mirror of syncWeightUnit: while the height label is still the hint, weight unit 0 sets
     * height unit 0, and weight units 1 and 2 both set height unit 1.
     */
    private void syncHeightUnit() {
        if (TextUtils.equals(heightText.getText().toString(), getString(R.string.profile_input_hint))) {
            if (unit.getWeightUnit() == 0) {
                unit.setHeightUnit(0);
            } else {
                unit.setHeightUnit(1);
            }
        }
    }

    /**
     * Enables finishing only when ProfileDefaults judges the profile complete. It is called after
     * every change to profile.
     */
    private void updateFinishButton() {
        boolean disabled = ProfileDefaults.isProfileIncomplete(profile);
        finishButton.setEnabled(!disabled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click, the finish button included, is ignored until a profile has been loaded or
        // created from defaults.
        if (profile == null) {
            return;
        }
        switch (id) {
            case R.id.item_gender:
                pickGender();
                break;
            case R.id.item_birthday:
                pickBirthday();
                break;
            case R.id.item_height:
                pickHeight();
                break;
            case R.id.item_weight:
                pickWeight();
                break;
            case R.id.btn_finish:
                // With no network only a toast is shown; saveProfile checks the network again
                // before saving.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
                    return;
                }
                saveProfile();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        // Must run first, since the later steps write to the labels and the finish button.
        bindViews();
        profileVM = ViewModelProviders.of(this).get(UserProfileVM.class);
        settingVM = ViewModelProviders.of(this).get(UserSettingVM.class);
        // Units are set before the profile load, so showHeight and showWeight can read them when
        // the profile arrives.
        unit = ProfileDefaults.getDefaultUnit();
        toggleFilterSwitch();
        updateFinishButton();
        // Marks that the notice must be shown; NoticeActivity clears this flag when the user
        // confirms.
        Keeper2.setNeedNotice(true);

    }
}
