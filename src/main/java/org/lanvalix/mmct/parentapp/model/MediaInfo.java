/*
 * Pairs an image URL with an item id and carries the pair between Android components as a
 * Parcelable.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {
    private String imgUrl;
    private String itemId;

    public MediaInfo() {
    }

    public MediaInfo(String imgUrl, String itemId) {
        this.imgUrl = imgUrl;
        this.itemId = itemId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgUrl);
        dest.writeString(itemId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes imgUrl and
            // the second becomes itemId, matching the order in writeToParcel.
            return new MediaInfo(in.readString(), in.readString());
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}
