/*
 * Holds one news item with its owner, read flag and two attachment lists, and carries it between
 * Android components through a Parcel. Instances are filled either by a constructor or field by
 * field through setters. getOwnerName picks one of the two stored owner names based on
 * CommonUtils.isZh(). The Parcel constructor reads fields in the same order writeToParcel writes
 * them, and since a Parcel carries no field names, any change to one method has to be repeated in
 * the other at the same position.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class News implements Parcelable {
    public static final int NEWS_ROLE_TEACHER = 4;
    public static final int NEWS_ROLE_ADMIN = 8;
    private int id;
    private int seq;
    private String title;
    private String content;
    private long timecreated;
    private long timemodified;
    private int owner;
    private int owner_role;
    private String owner_cname;
    private String owner_ename;
    private boolean read;
    /**
     * Both lists start empty, so an instance from the no-argument or first constructor never
     * returns null from the attachment getters. The second constructor, the setters and the Parcel
     * constructor replace them with whatever they are given, which can be null.
     */
    private List<Attachment> file_attachments = new ArrayList<>();
    private List<MediaModel> photo_attachments = new ArrayList<>();
    private int status;
    private boolean myNews;
    private String thumbnailpath;

    public News() {
    }

    /**
     * Leaves both attachment lists as the empty lists set at declaration. The owner_name argument
     * is stored in owner_ename.
     */
    public News(int id, int seq, String title, String content, long timecreated, long timemodified, int owner, int owner_role, String owner_cname, String owner_name, boolean read, int status, boolean myNews, String thumbnailpath) {
        this.id = id;
        this.seq = seq;
        this.title = title;
        this.content = content;
        this.timecreated = timecreated;
        this.timemodified = timemodified;
        this.owner = owner;
        this.owner_role = owner_role;
        this.owner_cname = owner_cname;
        this.owner_ename = owner_name;
        this.read = read;
        this.status = status;
        this.myNews = myNews;
        this.thumbnailpath = thumbnailpath;
    }

    /**
     * Stores the given lists by direct assignment, so the caller and this object share the same
     * list objects, and later edits through either are seen by both.
     */
    public News(int id, int seq, String title, String content, long timecreated, long timemodified, int owner,
                int owner_role, String owner_cname, String owner_name, boolean read, ArrayList<Attachment> file_attachments,
                ArrayList<MediaModel> photo_attachments, int status, boolean myNews, String thumbnailpath) {
        this.id = id;
        this.seq = seq;
        this.title = title;
        this.content = content;
        this.timecreated = timecreated;
        this.timemodified = timemodified;
        this.owner = owner;
        this.owner_role = owner_role;
        this.owner_cname = owner_cname;
        this.owner_ename = owner_name;
        this.read = read;
        this.file_attachments = file_attachments;
        this.photo_attachments = photo_attachments;
        this.status = status;
        this.myNews = myNews;
        this.thumbnailpath = thumbnailpath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimecreated() {
        return timecreated;
    }

    public void setTimecreated(long timecreated) {
        this.timecreated = timecreated;
    }

    public long getTimemodified() {
        return timemodified;
    }

    public void setTimemodified(long timemodified) {
        this.timemodified = timemodified;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getOwner_role() {
        return owner_role;
    }

    public void setOwner_role(int owner_role) {
        this.owner_role = owner_role;
    }

    public void setOwner_cname(String owner_cname) {
        this.owner_cname = owner_cname;
    }

    public void setOwner_ename(String owner_ename) {
        this.owner_ename = owner_ename;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns owner_cname when CommonUtils.isZh() is true and owner_ename otherwise. Either can be
     * null if it was never set, since nothing here falls back to the other name.
     */
    public String getOwnerName() {
        if (CommonUtils.isZh()) {
            return owner_cname;
        } else {
            return owner_ename;
        }
    }

    public List<Attachment> getFileAttachments() {
        return file_attachments;
    }

    public void setFileAttachments(List<Attachment> file_attachments) {
        this.file_attachments = file_attachments;
    }

    public List<MediaModel> getPhotoAttachments() {
        return photo_attachments;
    }

    /**
     * Takes an ArrayList even though the field and getter use List, so a caller holding only a
     * List must convert it before calling this.
     */
    public void setPhotoAttachments(ArrayList<MediaModel> photo_attachments) {
        this.photo_attachments = photo_attachments;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isMyNews() {
        return myNews;
    }

    public void setMyNews(boolean myNews) {
        this.myNews = myNews;
    }

    public String getThumbnailpath() {
        return thumbnailpath;
    }

    public void setThumbnailpath(String thumbnailpath) {
        this.thumbnailpath = thumbnailpath;
    }

    /**
     * Rebuilds an instance in exactly the order writeToParcel wrote it. Each read takes the next
     * value in the stream, so reading one field early or late shifts every later field.
     */
    protected News(Parcel in) {
        id = in.readInt();
        seq = in.readInt();
        title = in.readString();
        content = in.readString();
        timecreated = in.readLong();
        timemodified = in.readLong();
        owner = in.readInt();
        owner_role = in.readInt();
        owner_cname = in.readString();
        owner_ename = in.readString();
        // Booleans travel as a single byte, and any nonzero value reads back as true.
        read = in.readByte() != 0;
        file_attachments = in.readArrayList(Attachment.class.getClassLoader());
        photo_attachments = in.readArrayList(MediaModel.class.getClassLoader());
        status = in.readInt();
        myNews = in.readByte() != 0;
        thumbnailpath = in.readString();
    }

    /**
     * Writes every field, with both attachment lists passed to writeList. The element objects must
     * be types that Parcel can write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(seq);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(timecreated);
        dest.writeLong(timemodified);
        dest.writeInt(owner);
        dest.writeInt(owner_role);
        dest.writeString(owner_cname);
        dest.writeString(owner_ename);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeList(file_attachments);
        dest.writeList(photo_attachments);
        dest.writeInt(status);
        dest.writeInt(myNews ? 1 : 0);
        dest.writeString(thumbnailpath);
    }

    /**
     * Returns 0 because no field is marked as carrying file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform uses CREATOR to rebuild News objects from a Parcel. newArray gives typed arrays
     * for lists of parcelled items.
     */
    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
