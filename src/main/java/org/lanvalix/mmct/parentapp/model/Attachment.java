package org.lanvalix.mmct.parentapp.model;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * A file attached to a notice, sub notice, section question, news item or homework: the
 * homework attachment (url, name, type, itemId) with the file name, suffix and path that the
 * attachment lists show and download.
 */
public class Attachment extends NewHomework.Attachment {

    public Attachment() {
    }

    public Attachment(String url, String name, String type, String itemId) {
        super(url, name, type, itemId);
    }

    /**
     * The name as given, or the last path segment of the URL when the name is empty. Never null.
     */
    public String getFileName() {
        if (!TextUtils.isEmpty(getName())) {
            return getName();
        }
        if (!TextUtils.isEmpty(getUrl())) {
            String segment = Uri.parse(getUrl()).getLastPathSegment();
            if (segment != null) {
                return segment;
            }
        }
        return "";
    }

    /**
     * The lower-case extension of the file name without its dot, e.g. "pdf"; "" when there is
     * none.
     */
    public String getFileSuffix() {
        return CommonUtils.getFileSuffix(getFileName());
    }

    /**
     * The download URL, as the server sent it.
     */
    public String getPath() {
        return getUrl();
    }

    /**
     * Read order is the homework attachment's: url, name, type, itemId.
     */
    protected Attachment(Parcel in) {
        super(in);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
