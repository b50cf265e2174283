/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender, birthday, height and
 * weight, with the chosen height and weight units. On create it loads the user setting first, and
 * only once that settles (success or error) does it fetch the profile, so `unit` is known before
 * any value is formatted. The pickers write straight into the shared `userProfile` and `unit`
 * fields, and the avatar goes through pick, crop, save to file, request upload URLs, upload bytes,
 * then set the icon URL. On back, the nickname is read in and the profile JSON and units are
 * compared with snapshots taken at load; only when they differ are the unit and then the profile
 * saved before the screen closes.
 */
package com.normezo.mdmedical.ui;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.customization.CropImageFragment;
import com.normezo.mdmedical.ui.customization.dialog.BirthdayDialog;
import com.normezo.mdmedical.ui.customization.dialog.HeightDialog;
import com.normezo.mdmedical.ui.customization.dialog.WeightDialog;
import com.normezo.mdmedical.ui.customization.dialog.WheelSelectDialog;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.BirthdayUtils;
import com.normezo.mdmedical.utils.BitmapUtils;
import com.normezo.mdmedical.utils.DisplayUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.ImageLoader;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.SpannableTextUtils;
import com.normezo.mdmedical.utils.UnitConverter;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.mdmedical.viewmodel.UserProfileVM;
import com.normezo.mdmedical.viewmodel.UserSettingVM;
import com.normezo.mdmedical.viewmodel2.network.NetworkRequests;
import com.normezo.mdmedical.web.model.UserProfile;

import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

public class PersonalInfoActivity extends BasePermissionActivity implements View.OnClickListener {
    private ImageView avatarImage;
    private TextView genderText;
    private TextView birthdayText;
    private TextView heightText;
    private TextView weightText;
    private UserProfileVM userProfileVM;
    private UserProfile userProfile;
    private EditText nicknameEdit;
    private Unit unit;
    private TextView avatarText;
    private String pendingCapturePath;
    /**
     * URL the uploaded avatar can be read from. It is taken from the upload request's "getURI"
     * before the bytes are sent, and onNext only applies it when it is non-empty.
     */
    private String avatarUrl;
    private UserSettingVM userSettingVM;
    /**
     * Copy of the unit loaded from settings. It stays null when the setting load fails or has no
     * unit, and then isProfileChanged always reports a change.
     */
    private Unit originalUnit;
    /**
     * Gson JSON of `userProfile` taken right after it is first bound to the views.
     * isProfileChanged compares against it.
     */
    private String originalProfileSnapshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        initViews();
        userProfileVM = ViewModelProviders.of(this).get(UserProfileVM.class);
        userSettingVM = ViewModelProviders.of(this).get(UserSettingVM.class);
        // Gives a unit to format with even when the setting load fails, because bindProfileToViews
        // reads `unit` unconditionally.
        unit = ProfileDefaults.getDefaultUnit();
        showLoading(getString(R.string.loading));
        userSettingVM.fetchUserSetting().observe(this, new Observer<Resource<UserSetting>>() {
            @Override
            public void onChanged(Resource<UserSetting> settingResource) {
                if (settingResource != null && settingResource.status == Resource.Status.SUCCESS
                        && settingResource.data != null
                        && settingResource.data.getUnit() != null) {
                    unit = settingResource.data.getUnit();
                    // A separate copy is needed because the pickers change `unit` in place through
                    // its setters. Sharing one object would make unit.isEqual(originalUnit) always
                    // true.
                    originalUnit = new Unit(unit.getDistanceUnit(),  unit.getWeightUnit(), unit.getHeightUnit());
                    AppLogger.logDebug("PersonalInfoActivity", "load unit:" + GsonHelper.getInstance().getGson().toJson(unit));
                }
                // Loading or null emissions are ignored. Both success and error go on to the
                // profile fetch, so a failed setting load only costs the saved units and never
                // blocks the screen.
                if (settingResource != null && (settingResource.status == Resource.Status.SUCCESS || settingResource.status == Resource.Status.ERROR)) {
                    fetchUserProfile();
                }
            }
        });
    }

    /**
     * Registers this activity as click listener for the six row containers. It also gives the
     * value labels and the nickname field a fill-and-stroke paint with a 1.5px stroke, which
     * thickens their glyphs.
     */
    private void initViews() {
        findViewById(R.id.item_avatar).setOnClickListener(this);
        findViewById(R.id.item_nickname).setOnClickListener(this);
        findViewById(R.id.item_gender).setOnClickListener(this);
        findViewById(R.id.item_birthday).setOnClickListener(this);
        findViewById(R.id.item_height).setOnClickListener(this);
        findViewById(R.id.item_weight).setOnClickListener(this);
        genderText = findViewById(R.id.text_gender);
        TextPaint paintGender = genderText.getPaint();
        paintGender.setAntiAlias(true);
        paintGender.setStyle(Paint.Style.FILL_AND_STROKE);
        paintGender.setStrokeWidth(1.5f);
        birthdayText = findViewById(R.id.text_birthday);
        TextPaint paintBirthday = birthdayText.getPaint();
        paintBirthday.setAntiAlias(true);
        paintBirthday.setStyle(Paint.Style.FILL_AND_STROKE);
        paintBirthday.setStrokeWidth(1.5f);
        heightText = findViewById(R.id.text_height);
        TextPaint paintheight = heightText.getPaint();
        paintheight.setAntiAlias(true);
        paintheight.setStyle(Paint.Style.FILL_AND_STROKE);
        paintheight.setStrokeWidth(1.5f);
        weightText = findViewById(R.id.text_weight);
        TextPaint paintweight = weightText.getPaint();
        paintweight.setAntiAlias(true);
        paintweight.setStyle(Paint.Style.FILL_AND_STROKE);
        paintweight.setStrokeWidth(1.5f);
        avatarText = findViewById(R.id.text_avatar);
        nicknameEdit = findViewById(R.id.et_nickname);
        TextPaint paintnickname = nicknameEdit.getPaint();
        paintnickname.setAntiAlias(true);
        paintnickname.setStyle(Paint.Style.FILL_AND_STROKE);
        paintnickname.setStrokeWidth(1.5f);
        avatarImage = findViewById(R.id.iv_avatar);
    }

    private void fetchUserProfile() {
        // Once a profile is held, later setting emissions must not refetch, since that would
        // rebind the views and reset the change baseline.
        if (userProfile != null) return;
        // Passes 3 to the view model when the network is available and 1 when it is not.
        userProfileVM.fetchProfile(isNetworkAvailable() ? 3 : 1)
                .observe(this, new Observer<Resource<UserProfile>>() {
                    @Override
                    public void onChanged(Resource<UserProfile> userProfileResource) {
                        new Resource.ResourceBaseHandler<UserProfile>() {
                            @Override
                            protected void onResSuccess(UserProfile userProfile) {
                                super.onResSuccess(userProfile);
                                // A successful load with no data is treated like a failure and
                                // falls back to the default profile.
                                if (userProfile == null) {
                                    loadLocalProfile();
                                } else {
                                    PersonalInfoActivity.this.userProfile = userProfile;
                                }
                                bindProfileToViews();
                                // This JSON is the baseline for isProfileChanged, taken after
                                // binding. After onResFail it is taken the same way, once the
                                // local profile has been bound.
                                originalProfileSnapshot = GsonHelper.getInstance().getGson().toJson(PersonalInfoActivity.this.userProfile);
                            }

                            @Override
                            protected void onResFail(String msg) {
                                super.onResFail(msg);
                                // A failed fetch still leaves a usable profile, so the rest of the
                                // screen and the back logic can assume `userProfile` is non-null.
                                loadLocalProfile();
                                bindProfileToViews();
                                originalProfileSnapshot = GsonHelper.getInstance().getGson().toJson(PersonalInfoActivity.this.userProfile);
                            }
                        }.handle(PersonalInfoActivity.this, userProfileResource);
                    }
                });
    }

    /**
     * Replaces the current profile with the defaults. When the default has no nickname, the user
     * id fills in, so the nickname field is not empty; an empty field would block leaving on back.
     */
    private void loadLocalProfile() {
        userProfile = ProfileDefaults.createDefaultProfile();
        if (TextUtils.isEmpty(userProfile.getNickName())) {
            userProfile.setNickName(Keeper2.getUserId());
        }
    }

    /**
     * Requires `userProfile` and `unit` to be set; both fetch callbacks call it only after one of
     * them has assigned the profile.
     */
    private void bindProfileToViews() {
        UserProfile profile = userProfile;
        final int gender = profile.getGender();
        updateGenderLabel(gender);

        //avatar
        String avatarUrl = profile.getIconUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.loadImage(avatarImage, avatarUrl, DisplayUtils.dp2px(this, 32.0f), R.drawable.head_portrait);
        }
        // TextView runs its filters on setText too, so a stored nickname longer than 12 characters
        // is shown cut to 12.
        InputFilter[] filters = {new InputFilter.LengthFilter(12)};
        nicknameEdit.setFilters(filters);
        nicknameEdit.setText(userProfile.getNickName());
        if (!TextUtils.isEmpty(nicknameEdit.getText())) {
            // Places the cursor after the last character so editing continues at the end.
            nicknameEdit.setSelection(nicknameEdit.getText().length());
        }
        nicknameEdit.setOnEditorActionListener(
                (v, actionId, event) -> onEditorAction(v, actionId, event));

        String birthday = profile.getBirthday();
        if (birthday != null) {
            // Stored birthdays have the form "yyyy-MM". For example, "1980-07" gives year 1980 and
            // month 6, because Calendar months start at 0. Any other shape leaves the label
            // unchanged.
            String[] items = birthday.split("-");
            if (items.length == 2) {
                int year = Integer.valueOf(items[0]);
                int month = Integer.valueOf(items[1]) - 1;
                showBirthday(year, month);
            }
        }
        // Unlike showHeight, this writes the label even when the stored height is 0, using the
        // converted value in the current height unit.
        final SpannableStringBuilder heightSpan = SpannableTextUtils.buildHeightSpan(this, UnitConverter.cmToHeightUnit(profile.getHeight(), unit.getHeightUnit()), unit.getHeightUnit());
        heightText.setText(heightSpan.toString());
        showWeight(profile.getWeight());
    }

    /**
     * Done hides the keyboard and consumes the action. Any other action returns false so the
     * default handling still runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            nicknameEdit.clearFocus();
            DisplayUtils.hideKeyboard(nicknameEdit);
            return true;
        }
        return false;
    }

    private void showGenderLabel(String label) {
        genderText.setText(label);
    }

    /**
     * Takes centimetres and shows them in the current height unit. A non-positive value keeps the
     * previous text.
     */
    private void showHeight(float height) {
        if (height > 0) {
            final SpannableStringBuilder heightSpan = SpannableTextUtils.buildHeightSpan(this, UnitConverter.cmToHeightUnit(height, unit.getHeightUnit()), unit.getHeightUnit());
            heightText.setText(heightSpan.toString());
        }
    }

    /**
     * Takes kilograms and shows them in the current weight unit. A non-positive value keeps the
     * previous text.
     */
    private void showWeight(float weight) {
        if (weight > 0) {
            final SpannableStringBuilder weightSpan = SpannableTextUtils.buildWeightSpan(this, UnitConverter.kgToWeightUnit(weight, unit.getWeightUnit()), unit.getWeightUnit());
            weightText.setText(weightSpan.toString());
        }
    }

    /**
     * Years up to 1900 and negative months are skipped. The month argument is zero-based, as in
     * Calendar.
     */
    private void showBirthday(int year, int month) {
        if (year > 1900 && month >= 0) {
            Calendar cal = Calendar.getInstance();
            // The day is pinned to 1 before the month changes. On the 31st, for example, setting
            // February would otherwise roll over into March.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            final SpannableStringBuilder birthdaySpan = SpannableTextUtils.buildBirthdaySpan(this, cal);
            birthdayText.setText(birthdaySpan.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        // Request 5 returns without data and uses the stored capture path. Request 6 is the
        // gallery pick started in onClick, whose file path is resolved from the returned Uri.
        // Anything else does nothing.
        if (requestCode == 5 && Activity.RESULT_OK == resultCode) {
            path = pendingCapturePath;
        } else if (requestCode == 6 && data != null && data.getData() != null) {
            path = FileUtils.getPathFromUri(getApplicationContext(), data.getData());
        } else {
            return;
        }
        startAvatarCrop(path);
    }

    private void startAvatarCrop(String path) {
        Bundle bundle = new Bundle();
        // Turns the plain file path into a file URI string for the crop fragment.
        path = "file:///" + path;
        // The cropped bitmap comes back through this callback, which saves it to a file and
        // uploads it.
        CropImageFragment.newInstance(this, bundle, path, (bitmap) -> {
            saveAvatarBitmap(bitmap);
        });
    }

    private void saveAvatarBitmap(Bitmap bitmap) {
        // Builds the destination path from the current time in milliseconds. The file is deleted
        // again after a successful upload.
        final String path = BitmapUtils.formatFileSize(getApplicationContext(), System.currentTimeMillis());
        BitmapUtils.saveBitmap(bitmap, path);
        uploadAvatar(path);
    }

    /**
     * Gender 1 shows male and 0 shows female. Any other value leaves the label as it was.
     */
    private void updateGenderLabel(int gender) {
        if (1 == gender) {
            showGenderLabel(getString(R.string.male));
        } else if (0 == gender) {
            showGenderLabel(getString(R.string.female));
        }
    }

    /**
     * Runs in two steps. First it asks for upload data for the file name, which returns a JSON
     * object with "putURI" and "getURI". The flatMap then uploads the file bytes to the put URI. A
     * missing or empty file does nothing.
     */
    private void uploadAvatar(final String path) {
        if (FileUtils.isFileNotEmpty(path)) {
            showLoading(getString(R.string.saving), false);

            NetworkRequests networkRequests = new NetworkRequests();
            networkRequests.requestUserData(Keeper2.getUserId(), "com.normezo.mdmedical", FileUtils.getFileNameFromPath(path), "PICTURE")
                    .flatMap(new Function<com.google.gson.JsonObject, ObservableSource<ResponseBody>>() {
                        @Override
                        public ObservableSource<ResponseBody> apply(com.google.gson.JsonObject userData) {
                            // If either key is absent, get returns null and the exception thrown
                            // here reaches onError through RxJava.
                            String putUrl = userData.get("putURI").getAsString();
                            avatarUrl = userData.get("getURI").getAsString();
                            byte[] fileBytes = FileUtils.readFileToBytes(path);
                            return networkRequests.uploadBytes(putUrl, fileBytes);
                        }
                    }).subscribe(
                    new DefaultObserver<ResponseBody>() {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // On failure only the loading dialog is closed, and the profile keeps
                            // its previous icon URL.
                            dismissLoading();
                        }

                        @Override
                        public void onNext(ResponseBody value) {
                            if (value != null && !TextUtils.isEmpty(avatarUrl)) {
                                onAvatarUploaded(path);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Records the new icon URL on the profile, removes the local cropped file and reloads the
     * avatar view. The new URL makes the profile JSON differ from the snapshot, so leaving the
     * screen triggers a save.
     */
    private void onAvatarUploaded(String avatarPath) {
        UserProfile profile = userProfile;
        if (profile == null) {
            AppLogger.logError("PersonalInfoActivity", "mUserProfile null");
            return;
        }

        AppLogger.logDebug("PersonalInfoActivity", "onSaveUserAvatarSuccess, path=" + avatarPath + ", mGetUrl=" + avatarUrl);
        profile.setIconUrl(avatarUrl);
        dismissLoading();
        FileUtils.deleteFile(avatarPath);
        ImageLoader.loadImage(avatarImage, avatarUrl, DisplayUtils.dp2px(PersonalInfoActivity.this, 32.0f), R.drawable.head_portrait);
    }

    @Override
    public void onBackPressed() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
            super.onBackPressed();
            return;
        }
        readNickname();
        if (!isProfileChanged()) {
            finish();
            return;
        }
        // readNickname ignores empty input, so this check is what stops the user leaving with a
        // blank nickname.
        if (TextUtils.isEmpty(nicknameEdit.getText().toString().trim())) {
            Toast.makeText(PersonalInfoActivity.this, getString(R.string.nickname_cannot_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        saveProfile();
    }

    /**
     * Any missing baseline counts as a change, so a save is attempted. For example, when the
     * setting load errored, `originalUnit` is null and every online back press saves.
     */
    private boolean isProfileChanged() {
        if (originalProfileSnapshot == null || originalUnit == null || userProfile == null || unit == null) {
            return true;
        }
        String s = GsonHelper.getInstance().getGson().toJson(userProfile);
        return !originalProfileSnapshot.equals(s) || !unit.isEqual(originalUnit);
    }

    private void readNickname() {
        String nn = nicknameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(nn)) {
            String old = userProfile.getNickName();
            if (nn.equals(old)) {
                int euIndex = old.indexOf("@");
                nn = old.substring(0, euIndex == -1 ? old.length() : euIndex);
            }
            if (nn.length() >= 20) {
                nn = nn.subSequence(0, Math.min(19, nn.length())).toString();
            }
            userProfile.setNickName(nn);
        }
    }

    /**
     * Saves the unit first and the profile only after the unit save succeeds. A unit error closes
     * the dialog and keeps the screen open. A profile success stores it through UserProfileManager
     * and finishes; a profile failure shows the message and still finishes.
     */
    private void saveProfile() {
        showLoading(getString(R.string.saving));
        userSettingVM.saveUnit(unit, true).observe(this, new Observer<Resource<Void>>() {
            @Override
            public void onChanged(Resource<Void> voidResource) {
                // Null and non-final statuses are skipped; the observer waits for a later
                // emission.
                if (voidResource == null) return;
                if (voidResource.status == Resource.Status.SUCCESS) {
                    AppLogger.logDebug("PersonalInfoActivity", "saveUnit success");
                    userProfileVM.saveProfile(userProfile).observe(PersonalInfoActivity.this, new Observer<Resource<Void>>() {
                        @Override
                        public void onChanged(Resource<Void> voidResource) {
                            new Resource.ResourceBaseHandler<Void>() {
                                @Override
                                protected void onResSuccess(Void data) {
                                    super.onResSuccess(data);
                                    UserProfileManager.getInstance().saveUserProfile(userProfile);
                                    dismissLoading();
                                    finish();
                                }

                                // Returning false here means each callback below closes the
                                // loading dialog itself.
                                @Override
                                protected boolean enableDismissLoading() {
                                    return false;
                                }

                                @Override
                                protected void onResFail(String msg) {
                                    super.onResFail(msg);
                                    dismissLoading();
                                    Toast.makeText(PersonalInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }.handle(PersonalInfoActivity.this, voidResource);
                        }
                    });
                } else if (voidResource.status == Resource.Status.ERROR) {
                    dismissLoading();
                    Toast.makeText(PersonalInfoActivity.this, voidResource.message, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_avatar:
                // The result arrives in onActivityResult under request code 6.
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 6);
                break;
            case R.id.item_gender:
                showGenderPicker();
                break;
            case R.id.item_birthday:
                showBirthdayPicker();
                break;
            case R.id.item_height:
                showHeightPicker();
                break;
            case R.id.item_weight:
                showWeightPicker();
                break;
        }
    }

    /**
     * Gender 0 preselects row 0 and any other value row 1. The chosen row index is stored as the
     * gender itself, so the R.array.genders order must match updateGenderLabel, with 0 for female
     * and 1 for male.
     */
    private void showGenderPicker() {
        int selected = userProfile.getGender() == 0 ? 0 : 1;
        WheelSelectDialog.showFromArray(this, getSupportFragmentManager(), "Gender",
                R.array.genders, selected, (dialog, which) -> onGenderSelected(dialog, which), 2);
    }

    private void onGenderSelected(WheelSelectDialog dialog, int which) {
        dialog.dismiss();
        updateGenderLabel(which);
        userProfile.setGender(which);
        notifyProfileChanged();
    }

    private void notifyProfileChanged() {
    }

    /**
     * With no parsable stored birthday, the dialog opens at today's date moved back 45 years.
     */
    private void showBirthdayPicker() {
        Calendar cal = BirthdayUtils.parseBirthday(userProfile.getBirthday());
        if (cal == null) {
            cal = Calendar.getInstance();
            int year = Calendar.getInstance().get(Calendar.YEAR) - 45;
            cal.set(Calendar.YEAR, year);
        }
        BirthdayDialog.newInstance(getSupportFragmentManager(), new BirthdayDialog.BirthdayListener() {
            @Override
            public void onBirthdaySelected(BirthdayDialog dialog, int year, int month) {
                dialog.dismiss();
                showBirthday(year, month);
                // The month from the dialog is zero-based and is written one-based: year 1980 and
                // month 6 give "1980-07", the form bindProfileToViews parses back.
                String formatDate = formatBirthday(year, month);
                AppLogger.logDebug("PersonalInfoActivity", "onSelected: birthday=" + formatDate + ", year=" + year + ", month=" + month);
                userProfile.setBirthday(formatDate);
                notifyProfileChanged();
            }
        }, cal);
    }

    /**
     * The dialog gets the current height in centimetres, or a gender-based default when none is
     * stored, together with the current height unit and a centimetre range from resources.
     */
    private void showHeightPicker() {
        int unitType = unit.getHeightUnit();
        float current = userProfile.getHeight();
        if (current <= 0) {
            current = ProfileDefaults.getDefaultHeight(this, userProfile.getGender());
        }
        int start = getResources().getInteger(R.integer.height_start_cm);
        int end = getResources().getInteger(R.integer.height_end_cm);
        HeightDialog.newInstance(getSupportFragmentManager(), new HeightDialog.HeightListener() {
            @Override
            public void onHeightSet(HeightDialog dialog, float height, int unit) {
                dialog.dismiss();
                // The callback's `unit` parameter shadows the field, hence the qualified
                // PersonalInfoActivity.this.unit. The value is stored in centimetres whatever unit
                // was picked.
                float cm = UnitConverter.heightUnitToCm(height, unit);
                // Set before showHeight so the label is formatted in the newly picked unit.
                PersonalInfoActivity.this.unit.setHeightUnit(unit);
                showHeight(cm);
                userProfile.setHeight(cm);
                notifyProfileChanged();
                // The distance unit follows the height unit: height unit 0 gives distance 0, and
                // any other gives 1. When a device is connected, the same value is sent to it as a
                // byte.
                PersonalInfoActivity.this.unit.setDistanceUnit(unit == 0 ? 0 : 1);
                if (DeviceManager.getInstance().isConnected()) {
                    DeviceManager.getInstance().setDistanceUnit(PersonalInfoActivity.this.unit.getDistanceUnit() == 0 ? (byte) 0 : (byte) 1);
                }
            }
        }, current, unitType, start, end);
    }

    /**
     * The dialog opens at the stored weight in kilograms, or a default when none is stored, in the
     * current weight unit.
     */
    private void showWeightPicker() {
        int unitType = unit.getWeightUnit();
        float value = userProfile.getWeight();
        if (value <= 0) {
            value = ProfileDefaults.getDefaultWeight(this);
        }
        final float fvalue = value;
        WeightDialog.newInstance(getSupportFragmentManager(), new WeightDialog.OnWeightSetListener() {
            @Override
            public void onWeightSet(WeightDialog dialog, float weight, int unit) {
                float kg = 0.f;
                // Unit 2 is converted from jin, 0 is already kilograms and 1 is converted from
                // pounds. Any other code leaves kg at 0.
                if (unit == 2) {
                    kg = UnitConverter.jinToKg(weight);
                } else if (unit == 0) {
                    kg = weight;
                } else if (unit == 1) {
                    kg = UnitConverter.lbToKg(weight);
                }
                // Set before showWeight so the label uses the newly picked weight unit.
                PersonalInfoActivity.this.unit.setWeightUnit(unit);
                dialog.dismiss();
                showWeight(kg);
                userProfile.setWeight(kg);
                notifyProfileChanged();
            }
        }, fvalue, unitType);
    }

    /**
     * Formats a zero-based month as "yyyy-MM", pinning the day to 1 first for the same rollover
     * reason as in showBirthday.
     */
    private String formatBirthday(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(cal.getTime());
    }
}
