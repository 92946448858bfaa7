/*
 * Holds a teacher value and two names, teachercname and teacherename, and chooses one of the names
 * by the device locale. The Parcel constructor reads the three strings in the same order
 * writeToParcel writes them.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Teacher implements Parcelable {
    private String teacher;
    private String teachercname;
    private String teacherename;
    
    public Teacher() {

    }

    public Teacher(String teacher, String teachercname, String teacherename) {
        this.teacher = teacher;
        this.teachercname = teachercname;
        this.teacherename = teacherename;
    }

    protected Teacher(Parcel in) {
        teacher = in.readString();
        teachercname = in.readString();
        teacherename = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(teacher);
        dest.writeString(teachercname);
        dest.writeString(teacherename);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    /**
     * Returns teachercname only when the default locale's language is "zh", for example a device
     * set to Chinese; any other language, such as "en", returns teacherename. There is no fallback
     * when the chosen name is null.
     */
    public String getTeachername() {
        String curLang = Locale.getDefault().getLanguage();
        return ("zh".equals(curLang)) ? teachercname : teacherename;
    }

    public void setTeachercname(String teachercname) {
        this.teachercname = teachercname;
    }

    public void setTeacherename(String teacherename) {
        this.teacherename = teacherename;
    }

}
