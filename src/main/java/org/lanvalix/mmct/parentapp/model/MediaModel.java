/*
 * Describes one photo, video or folder entry, with several constructors covering the fields each
 * kind uses. writeToParcel writes nine values, then the type name and two flag bytes. CREATOR
 * reads them back in that order through the twelve-argument constructor, which turns the name back
 * into a MediaType. Fields a constructor leaves unset stay null or zero, except videoSrc, which
 * starts as an empty string, and the two folder flags, which start false.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaModel implements Parcelable {

    public enum MediaType {
        PHOTO,
        VIDEO,
        FOLDER
    }

    private String name;
    private String thumbnailSrc;
    private String duration;
    private String folderId;
    private String itemId;
    private String description;
    private MediaType type;
    private boolean isLocalFolder = false;
    private boolean isRootFolder = false;
    /**
     * Starts empty rather than null, so an entry built by the shorter constructors parcels an
     * empty string here.
     */
    private String videoSrc = "";
    private int videoHeight;
    private int videoWidth;

    public MediaModel() {
    }

    /**
     * Folder-style entry: only name, thumbnail, folder id and type are set, while itemId, duration
     * and description stay null.
     */
    public MediaModel(String name, String thumbnailSrc, String folderId, MediaType type) {
        this.name = name;
        this.thumbnailSrc = thumbnailSrc;
        this.folderId = folderId;
        this.type = type;
    }

    /**
     * Item-style entry with only a thumbnail, an item id and a type; name and folderId stay null.
     */
    public MediaModel(String thumbnailSrc, String itemId, MediaType type) {
        this.thumbnailSrc = thumbnailSrc;
        this.itemId = itemId;
        this.type = type;
    }

    /**
     * Entry carrying a duration, a description and an item id, but no folder id.
     */
    public MediaModel(String name, String duration, String thumbnailSrc, String description, String itemId, MediaType type) {
        this.name = name;
        this.duration = duration;
        this.thumbnailSrc = thumbnailSrc;
        this.itemId = itemId;
        this.description = description;
        this.type = type;
    }

    public MediaModel(String name, String thumbnailSrc, String folderId, MediaType type, boolean isLocalFolder) {
        this.name = name;
        this.thumbnailSrc = thumbnailSrc;
        this.folderId = folderId;
        this.type = type;
        this.isLocalFolder = isLocalFolder;
    }

    public MediaModel(String name, String thumbnailSrc, String folderId, MediaType type, boolean isLocalFolder,
                      boolean isRootFolder) {
        this.name = name;
        this.thumbnailSrc = thumbnailSrc;
        this.folderId = folderId;
        this.type = type;
        this.isLocalFolder = isLocalFolder;
        this.isRootFolder = isRootFolder;
    }

    /**
     * Arguments are evaluated left to right, so each read lines up with the same position in the
     * twelve-argument constructor: seven strings, two ints, the type name and then two flag bytes,
     * the order writeToParcel uses.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(),
                    in.readString(), in.readByte() != 0, in.readByte() != 0);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnailSrc() {
        return thumbnailSrc;
    }

    public void setThumbnailSrc(String thumbnailSrc) {
        this.thumbnailSrc = thumbnailSrc;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public boolean isLocalFolder() {
        return isLocalFolder;
    }

    public void setLocalFolder(boolean localFolder) {
        isLocalFolder = localFolder;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Used by CREATOR. MediaType.valueOf throws IllegalArgumentException for a name with no
     * constant and NullPointerException for null, so the type string must be exactly PHOTO, VIDEO
     * or FOLDER.
     */
    public MediaModel(String name, String duration, String thumbnailSrc, String folderId, String itemId, String description,
                      String videoSrc, int videoHeight, int videoWidth, String type, boolean isLocalFolder, boolean isRootFolder) {
        this.name = name;
        this.duration = duration;
        this.thumbnailSrc = thumbnailSrc;
        this.folderId = folderId;
        this.itemId = itemId;
        this.description = description;
        this.videoSrc = videoSrc;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;

        this.type = MediaType.valueOf(type);
        this.isLocalFolder = isLocalFolder;
        this.isRootFolder = isRootFolder;
    }

    public boolean isRootFolder() {
        return isRootFolder;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public String getVideoSrc() {
        return videoSrc;
    }

    public void setVideoSrc(String videoSrc) {
        this.videoSrc = videoSrc;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(thumbnailSrc);
        dest.writeString(folderId);
        dest.writeString(itemId);
        dest.writeString(description);
        dest.writeString(videoSrc);
        dest.writeInt(videoHeight);
        dest.writeInt(videoWidth);

        // A missing type is written as PHOTO so that reading it back succeeds
        MediaType type = this.type;
        if (type == null) {
            type = MediaType.PHOTO;
        }
        // Written with name() because the twelve-argument constructor parses it back with valueOf.
        dest.writeString(type.name());
        dest.writeByte((byte) (isLocalFolder ? 1 : 0));
        dest.writeByte((byte) (isRootFolder ? 1 : 0));
    }
}
