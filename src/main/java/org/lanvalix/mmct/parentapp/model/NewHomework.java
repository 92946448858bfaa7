/*
 * Models one homework entry with class and subject identifiers, a deadline, Chinese and English
 * subject names, an attachment, a status and a workload. getSubjectName picks one of the two names
 * from the device language, and compareTo sorts entries by that name with a collator for the
 * Chinese locale. The entry and its nested Attachment type are both Parcelable, and each writes
 * and reads its fields in one fixed order.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.Collator;
import java.util.Locale;

/**
 * parse json data for check/modify homework
 */
public class NewHomework implements Comparable<NewHomework>, Parcelable {
    private int classid;
    private int syid;
    private int id;        // 0 if only photos

    private long deadline;
    private String hwname;
    private String csubjectname;
    private String esubjectname;

    private String hwdate;

    /**
     * The full name is needed because inside this class the simple name Attachment means the
     * nested NewHomework.Attachment declared below, a different type.
     */
    private org.lanvalix.mmct.parentapp.model.Attachment attachment;

    private int status;   // 0 if checked

    private int lastmodifiedtime;

    private int workload;

    // used for comparison
    private static Collator cmp = Collator.getInstance(Locale.CHINA);


    public NewHomework() {
    }

    public NewHomework(int classid, int syid, int id, long deadline, String hwname, String csubjectname, String esubjectname, String hwdate, org.lanvalix.mmct.parentapp.model.Attachment attachment, int status, int lastmodifiedtime, int workload) {
        this.classid = classid;
        this.syid = syid;
        this.id = id;
        this.deadline = deadline;
        this.hwname = hwname;
        this.csubjectname = csubjectname;
        this.esubjectname = esubjectname;
        this.hwdate = hwdate;
        this.attachment = attachment;
        this.status = status;
        this.lastmodifiedtime = lastmodifiedtime;
        this.workload = workload;
    }

    /**
     * Reads the default locale on every call, so a language change takes effect on the next call.
     * Any locale whose language code is zh, whatever its country, gets csubjectname; every other
     * locale gets esubjectname.
     */
    public String getSubjectName() {
        if (Locale.getDefault().getLanguage().equals("zh")) {
            return csubjectname;
        } else {
            return esubjectname;
        }
    }

    public boolean isChecked() {
        return status == 0;
    }

    public boolean isOnlyPhoto() {
        return id == 0;
    }

    public int getClassid() {
        return classid;
    }

    public void setClassid(int classid) {
        this.classid = classid;
    }

    public int getSyid() {
        return syid;
    }

    public void setSyid(int syid) {
        this.syid = syid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public String getHwname() {
        return hwname;
    }

    public void setHwname(String hwname) {
        this.hwname = hwname;
    }

    public String getHwdate() {
        return hwdate;
    }

    public void setHwdate(String hwdate) {
        this.hwdate = hwdate;
    }

    public org.lanvalix.mmct.parentapp.model.Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(org.lanvalix.mmct.parentapp.model.Attachment attachment) {
        this.attachment = attachment;
    }

    public int getLastmodifiedtime() {
        return lastmodifiedtime;
    }

    public void setLastmodifiedtime(int lastmodifiedtime) {
        this.lastmodifiedtime = lastmodifiedtime;
    }

    public int getWorkload() {
        return workload;
    }

    public void setWorkload(int workload) {
        this.workload = workload;
    }

    public void setCsubjectname(String csubjectname) {
        this.csubjectname = csubjectname;
    }

    public void setEsubjectname(String esubjectname) {
        this.esubjectname = esubjectname;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * An item whose subject name for the current language is null or empty compares as equal to
     * any other item. Otherwise the shared Collator for Locale.CHINA orders the two names by its
     * collation rules instead of by raw char values.
     */
    @Override
    public int compareTo(NewHomework another) {  // sort by subject name
        if (TextUtils.isEmpty(getSubjectName()) || TextUtils.isEmpty(another.getSubjectName())) {
            return 0;
        }
        return cmp.compare(this.getSubjectName(), another.getSubjectName());
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two methods must change
     * together.
     */
    protected NewHomework(Parcel in) {
        classid = in.readInt();
        syid = in.readInt();
        id = in.readInt();
        deadline = in.readLong();
        hwname = in.readString();
        csubjectname = in.readString();
        esubjectname = in.readString();
        hwdate = in.readString();
        // Attachment here resolves to the nested class, whose loader is used to find the class
        // name that writeParcelable stored. The object built is of that stored class and is
        // assigned to the package-level Attachment field.
        attachment = in.readParcelable(Attachment.class.getClassLoader());
        status = in.readInt();
        lastmodifiedtime = in.readInt();
        workload = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(classid);
        dest.writeInt(syid);
        dest.writeInt(id);
        dest.writeLong(deadline);
        dest.writeString(hwname);
        dest.writeString(csubjectname);
        dest.writeString(esubjectname);
        dest.writeString(hwdate);
        // writeParcelable stores the class name before the contents, so a null attachment is
        // allowed and reads back as null.
        dest.writeParcelable(attachment, flags);
        dest.writeInt(status);
        dest.writeInt(lastmodifiedtime);
        dest.writeInt(workload);
    }

    /**
     * Android looks up this static field by name to rebuild entries from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Creator<NewHomework> CREATOR = new Creator<NewHomework>() {
        @Override
        public NewHomework createFromParcel(Parcel in) {
            return new NewHomework(in);
        }

        @Override
        public NewHomework[] newArray(int size) {
            return new NewHomework[size];
        }
    };

    /**
     * A separate Parcelable type holding four strings; the attachment field above is typed as the
     * package-level Attachment, not as this one.
     */
    public static class Attachment implements Parcelable {
        private String url;
        private String name;
        private String type;
        private String itemId;

        public Attachment() {
        }

        public Attachment(String url, String name, String type, String itemId) {
            this.url = url;
            this.name = name;
            this.type = type;
            this.itemId = itemId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        /**
         * Reads url, name, type and itemId in the order writeToParcel writes them, and null
         * strings survive the round trip.
         */
        protected Attachment(Parcel in) {
            url = in.readString();
            name = in.readString();
            type = in.readString();
            itemId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(name);
            dest.writeString(type);
            dest.writeString(itemId);
        }

        /**
         * Android uses this static field to rebuild the nested type from a Parcel.
         */
        @SuppressWarnings("unused")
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
}
