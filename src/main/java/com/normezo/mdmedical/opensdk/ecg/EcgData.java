/*
 * Carries one batch of ECG samples as a float array across Binder. The parcel holds only that
 * array, written by writeToParcel and read back by the Parcel constructor through CREATOR; a null
 * array round-trips as null.
 */
package com.normezo.mdmedical.opensdk.ecg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class EcgData implements Parcelable {
    private float[] values;

    public EcgData() {
    }

    protected EcgData(Parcel parcel) {
        this.values = parcel.createFloatArray();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeFloatArray(this.values);
    }

    /**
     * Stores the reference as given, so later changes to the passed array show through this
     * object.
     */
    public void setValues(float[] fArr) {
        this.values = fArr;
    }

    public String toString() {
        return "HMEcgData{data=" + Arrays.toString(this.values) + '}';
    }

    public static final Parcelable.Creator<EcgData> CREATOR = new Creator<EcgData>() {
        public EcgData newEcgData(Parcel parcel) {
            return new EcgData(parcel);
        }

        public EcgData[] newEcgDataArray(int i) {
            return new EcgData[i];
        }

        public EcgData createFromParcel(Parcel parcel) {
            return newEcgData(parcel);
        }

        public EcgData[] newArray(int i) {
            return newEcgDataArray(i);
        }
    };
}
