/*
 * Realm-stored record of one recording session: start and stop times, where its data file lives,
 * sync and network flags, measured and user-entered heart-rate, heart-age, mood and stress values,
 * noise and R-peak counts and bio-id flags. The realmGet$ and realmSet$ methods implement the
 * Realm proxy interface by reading and writing the public fields, and the helper methods go
 * through them. The helpers derive a duration, format the record for display with DateUtils and
 * string resources, and build a fixed JSON header object. Several display helpers read the
 * deprecated tester, so that link must be set before they are called.
 */
package com.normezo.mdmedical.models;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.BioIdUtils;
import com.normezo.mdmedical.utils.DateUtils;

import io.realm.RealmObject;
import io.realm.DataCollectionRealmProxyInterface;

import java.util.regex.Pattern;

public class DataCollection extends RealmObject implements DataCollectionRealmProxyInterface {
    public long     createdAt;
    public long     stopTime;

    /**
     * Deprecated, yet getName, friendlyDesc, friendlyBioIdRegistration, friendlyBioIdResult and
     * printDesc still dereference it, and each throws NullPointerException when it is null.
     */
    @Deprecated
    public UserInfo tester;

    public String   fileName;
    public String   fileDir;

    public boolean  allowMobile;
    public String   note;

    public boolean  isOnline;
    public boolean  isSynced;

    /**
     * The measured values and the userDefined values below are stored side by side, and nothing in
     * this class chooses between them.
     */
    public int      measuredHearRate;
    public int      measuredHeartAge;
    public int      measuredMood;
    public int      measuredStress;

    public int      userDefinedHearRate;
    public int      userDefinedHeartAge;
    public int      userDefinedMood;
    public int      userDefinedStress;
    public String   localId;

    public String   userId;
    public long     groupId;
    public String   measureType;

    public int      noisyPercent;
    public int      noisySection;

    public int      rrPeaks;
    public int      totalRrPeaks;
    public long     totalDurationSec;

    public boolean  isForBioIdRegistration;
    public boolean  isForBioIdVerification;

    public boolean isBioIdVerified;
    /**
     * Compared against BioIdUtils.INVALID_VALUE in friendlyBioIdResult to decide whether a result
     * title is shown.
     */
    public int bioIdStatus;

    public boolean withFilter;
    public String rawDataUrlWithExpire;

    public UserInfo realmGet$tester() {
        return tester;
    }

    public boolean realmGet$isBioIdVerified() {
        return isBioIdVerified;
    }

    public int realmGet$bioIdStatus() {
        return bioIdStatus;
    }

    public long realmGet$totalDurationSec() {
        return totalDurationSec;
    }

    public int realmGet$totalRrPeaks() {
        return totalRrPeaks;
    }

    public int realmGet$rrPeaks() {
        return rrPeaks;
    }

    public String realmGet$measureType() {
        return measureType;
    }

    public long realmGet$groupId() {
        return groupId;
    }

    public int realmGet$noisyPercent() {
        return noisyPercent;
    }

    public int realmGet$noisySection() {
        return noisySection;
    }

    public String realmGet$userId() {
        return userId;
    }

    public long realmGet$createdAt() {
        return createdAt;
    }

    public long realmGet$stopTime() {
        return stopTime;
    }

    public String realmGet$fileName() {
        return fileName;
    }

    public String realmGet$fileDir() {
        return fileDir;
    }

    public boolean realmGet$allowMobile() {
        return allowMobile;
    }

    public String realmGet$note() {
        return note;
    }

    public boolean realmGet$isOnline() {
        return isOnline;
    }

    public boolean realmGet$isSynced() {
        return isSynced;
    }

    public int realmGet$measuredHearRate() {
        return measuredHearRate;
    }

    public int realmGet$measuredHeartAge() {
        return measuredHeartAge;
    }

    public int realmGet$measuredMood() {
        return measuredMood;
    }

    public int realmGet$measuredStress() {
        return measuredStress;
    }

    public int realmGet$userDefinedHearRate() {
        return userDefinedHearRate;
    }

    public int realmGet$userDefinedHeartAge() {
        return userDefinedHeartAge;
    }

    public int realmGet$userDefinedMood() {
        return userDefinedMood;
    }

    public int realmGet$userDefinedStress() {
        return userDefinedStress;
    }

    public String realmGet$localId() {
        return localId;
    }

    public boolean realmGet$isForBioIdRegistration() {
        return isForBioIdRegistration;
    }

    public boolean realmGet$isForBioIdVerification() {
        return isForBioIdVerification;
    }

    public boolean realmGet$withFilter() {
        return withFilter;
    }

    public String realmGet$rawDataUrlWithExpire() {
        return rawDataUrlWithExpire;
    }

    public void realmSet$tester(UserInfo value) {
        this.tester = value;
    }

    public void realmSet$isBioIdVerified(boolean value) {
        this.isBioIdVerified = value;
    }

    public void realmSet$bioIdStatus(int value) {
        this.bioIdStatus = value;
    }

    public void realmSet$totalDurationSec(long value) {
        this.totalDurationSec = value;
    }

    public void realmSet$totalRrPeaks(int value) {
        this.totalRrPeaks = value;
    }

    public void realmSet$rrPeaks(int value) {
        this.rrPeaks = value;
    }

    public void realmSet$measureType(String value) {
        this.measureType = value;
    }

    public void realmSet$groupId(long value) {
        this.groupId = value;
    }

    public void realmSet$noisyPercent(int value) {
        this.noisyPercent = value;
    }

    public void realmSet$noisySection(int value) {
        this.noisySection = value;
    }

    public void realmSet$userId(String value) {
        this.userId = value;
    }

    public void realmSet$createdAt(long value) {
        this.createdAt = value;
    }

    public void realmSet$stopTime(long value) {
        this.stopTime = value;
    }

    public void realmSet$fileName(String value) {
        this.fileName = value;
    }

    public void realmSet$fileDir(String value) {
        this.fileDir = value;
    }

    public void realmSet$allowMobile(boolean value) {
        this.allowMobile = value;
    }

    public void realmSet$note(String value) {
        this.note = value;
    }

    public void realmSet$isOnline(boolean value) {
        this.isOnline = value;
    }

    public void realmSet$isSynced(boolean value) {
        this.isSynced = value;
    }

    public void realmSet$measuredHearRate(int value) {
        this.measuredHearRate = value;
    }

    public void realmSet$measuredHeartAge(int value) {
        this.measuredHeartAge = value;
    }

    public void realmSet$measuredMood(int value) {
        this.measuredMood = value;
    }

    public void realmSet$measuredStress(int value) {
        this.measuredStress = value;
    }

    public void realmSet$userDefinedHearRate(int value) {
        this.userDefinedHearRate = value;
    }

    public void realmSet$userDefinedHeartAge(int value) {
        this.userDefinedHeartAge = value;
    }

    public void realmSet$userDefinedMood(int value) {
        this.userDefinedMood = value;
    }

    public void realmSet$userDefinedStress(int value) {
        this.userDefinedStress = value;
    }

    public void realmSet$localId(String value) {
        this.localId = value;
    }

    public void realmSet$isForBioIdRegistration(boolean value) {
        this.isForBioIdRegistration = value;
    }

    public void realmSet$isForBioIdVerification(boolean value) {
        this.isForBioIdVerification = value;
    }

    public void realmSet$withFilter(boolean value) {
        this.withFilter = value;
    }

    public void realmSet$rawDataUrlWithExpire(String value) {
        this.rawDataUrlWithExpire = value;
    }

    /**
     * All three counts start at 0, which Java's field defaults would also give.
     */
    public DataCollection() {
        realmSet$noisyPercent(0);
        realmSet$noisySection(0);
        realmSet$rrPeaks(0);
    }

    /**
     * Subtracts the start from the stop time in whatever unit createdAt uses: createdAt 100 and
     * stopTime 160 give 60. If stopTime was never set, it is 0 and the result is minus createdAt.
     */
    public long    durationSec() {
        return realmGet$stopTime() - realmGet$createdAt();
    }

    public String   getName() {
        return realmGet$tester().realmGet$displayName();
    }

    public String   getTime() {
        return DateUtils.formatDateTime(realmGet$createdAt());
    }

    /**
     * Hands both ends of the session to DateUtils, which formats them as one display string.
     */
    public String   getShortTime() {
        return DateUtils.formatTime(realmGet$createdAt(), realmGet$stopTime());
    }

    /**
     * A fileDir made only of digits is parsed as a long and shown as a date-time, and any other
     * value is returned as it stands. An empty fileDir also matches the digit pattern, so
     * Long.parseLong then throws NumberFormatException, as it does for digit strings too long for
     * a long.
     */
    public String   getDisFile() {
        String dir = realmGet$fileDir();
        if (isNumeric(realmGet$fileDir())) {
            dir = DateUtils.formatDateTime(Long.parseLong(realmGet$fileDir()));
        }
        return dir;
    }

    /**
     * An empty or null display name is replaced by the literal text null; otherwise a run of
     * spaces is appended. The date-time and a newline follow either way, and res is not read.
     */
    public String   friendlyDesc(final Resources res) {
        String name = realmGet$tester().realmGet$displayName();
        if (TextUtils.isEmpty(name))
            name = "null";
        else
            name += "          ";
        return name + DateUtils.formatDateTime(realmGet$createdAt()) + "\n";
    }

    public String   friendlyBioIdRegistration(final Resources res) {
        // The resource title runs straight into the display name, followed by a space and the
        // creation date-time.
        return res.getString(R.string.title_registered_for)
                + realmGet$tester().realmGet$displayName() + " " + DateUtils.formatDateTime(realmGet$createdAt());
    }

    public String   friendlyBioIdResult(final Resources res) {
        // Falls back to the not-verified title, and only a status other than
        // BioIdUtils.INVALID_VALUE is turned into a result title.
        String details = res.getString(R.string.title_bioid_status_not_verified);

        if (realmGet$bioIdStatus() != BioIdUtils.INVALID_VALUE) {
            details = BioIdUtils.getResultTitle(res, realmGet$bioIdStatus());
        }

        String name = realmGet$tester().realmGet$displayName();
        // The details text follows the date-time directly, without a separator.
        return name + " " + DateUtils.formatDateTime(realmGet$createdAt()) + details;
    }

    /**
     * matches() needs the whole string to fit [0-9]*, so "" and "0042" give true while "12a" and
     * "-5" give false. A null argument throws NullPointerException from the matcher, and the
     * pattern is compiled again on each call.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public JsonObject dataCollectionJsonObject() {
        // Every property except creation_time is fixed, and raw_data holds the text "[1]" rather
        // than a JSON array.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("unit", "mv");
        jsonObject.addProperty("raw_data", "[1]");
        jsonObject.addProperty("user_info", "");
        jsonObject.addProperty("creation_time", realmGet$createdAt());
        jsonObject.addProperty("sampleRate", 250);
        return jsonObject;
    }

    /**
     * Each resource string is used as a format with one int argument, and the three results are
     * joined by spaces after a leading space.
     */
    private String friendlyHrv(Resources res, int heartAge, int stress, int mood) {
        String result = " ";
        result = result + String.format(res.getString(R.string.title_heart_age), heartAge) + " ";
        result = result + String.format(res.getString(R.string.title_stress), stress) + " ";
        result = result + String.format(res.getString(R.string.title_mood), mood);
        return result;
    }

    /**
     * Appends the registration flag, the verification flag and the status to the tester's own
     * description, separated by commas, as in "true,false,3".
     */
    public String printDesc() {
        return realmGet$tester().printDesc() + realmGet$isForBioIdRegistration() + ","
                + realmGet$isForBioIdVerification() + "," + realmGet$bioIdStatus() + "";
    }

    @Override
    public String toString() {
        // Prints durationSec in quotes and leaves out the note, the file directory and the bio-id
        // fields.
        return "DataCollection{" +
                "createdAt=" + realmGet$createdAt() +
                ", durationSec='" + durationSec() + '\'' +
                ", fileName='" + realmGet$fileName() + '\'' +
                ", isSynced=" + realmGet$isSynced() +
                ", userId='" + realmGet$userId() + '\'' +
                ", measureType='" + realmGet$measureType() + '\'' +
                ", groupId=" + realmGet$groupId() +
                ", rrPeaks=" + realmGet$rrPeaks() +
                ", totalRrPeaks=" + realmGet$totalRrPeaks() +
                ", totalDurationSec=" + realmGet$totalDurationSec() +
                '}';
    }
}
