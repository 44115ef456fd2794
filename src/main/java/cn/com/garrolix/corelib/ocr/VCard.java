/*
 * Parcelable result object with no fields: writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so any instance passed through an Intent arrives as an empty VCard.
 */
package cn.com.garrolix.corelib.ocr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 名片识别结果（识别页以 "result" 传回）
 */
public class VCard implements Parcelable {

    public VCard() {
    }

    protected VCard(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VCard> CREATOR = new Creator<VCard>() {
        @Override
        public VCard createFromParcel(Parcel in) {
            return new VCard(in);
        }

        @Override
        public VCard[] newArray(int size) {
            return new VCard[size];
        }
    };
}
