/*
 * Holds one message entry, with an optional RelatedEvent, and carries it between Android
 * components as a Parcelable. RelatedEvent does not implement Parcelable. Instead, writeToParcel
 * writes a presence byte followed by its four fields inline, and the Parcel constructor reads that
 * byte to decide whether to rebuild the event. JSONField annotations map RelatedEvent's fields to
 * snake_case keys for fastjson, and both toString methods print the same snake_case names.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class MessageItem implements Parcelable {

    private String moduleCode;
    private String moduleCname;
    private int moduleId;
    private String issueDate;
    private String moduleEname;
    private int id;
    private String title;
    private String linkedEventName;
    private int unread;
    private int messageId;
    private String content;
    private RelatedEvent relatedEvent;
    private String linkedId;

    /**
     * Leaves every field null or zero for the setters to fill.
     */
    public MessageItem() {
    }

    /**
     * Reads in the order writeToParcel writes: eleven scalar fields, the presence byte with an
     * optional block of four RelatedEvent fields, then linkedId.
     */
    protected MessageItem(Parcel in) {
        moduleCode = in.readString();
        moduleCname = in.readString();
        moduleId = in.readInt();
        issueDate = in.readString();
        moduleEname = in.readString();
        id = in.readInt();
        title = in.readString();
        linkedEventName = in.readString();
        unread = in.readInt();
        messageId = in.readInt();
        content = in.readString();
        // A nonzero byte means the four event fields follow. With a zero byte nothing comes before
        // linkedId, and relatedEvent stays null.
        if (in.readByte() != 0) {
            // Rebuilt field by field through its setters, because RelatedEvent has no Parcel
            // constructor.
            relatedEvent = new RelatedEvent();
            relatedEvent.setSemId(in.readInt());
            relatedEvent.setModule(in.readString());
            relatedEvent.setNoticeId(in.readInt());
            relatedEvent.setNewsId(in.readInt());
        }
        linkedId = in.readString();
    }

    public static final Creator<MessageItem> CREATOR = new Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel in) {
            return new MessageItem(in);
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCname(String moduleCname) {
        this.moduleCname = moduleCname;
    }

    public String getModuleCname() {
        return moduleCname;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setModuleEname(String moduleEname) {
        this.moduleEname = moduleEname;
    }

    public String getModuleEname() {
        return moduleEname;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLinkedEventName(String linkedEventName) {
        this.linkedEventName = linkedEventName;
    }

    public String getLinkedEventName() {
        return linkedEventName;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getUnread() {
        return unread;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setRelatedEvent(RelatedEvent relatedEvent) {
        this.relatedEvent = relatedEvent;
    }

    public RelatedEvent getRelatedEvent() {
        return relatedEvent;
    }

    public void setLinkedId(String linkedId) {
        this.linkedId = linkedId;
    }

    public String getLinkedId() {
        return linkedId;
    }

    /**
     * Event linked to a message. fastjson uses the JSONField names, so a JSON key such as
     * notice_id fills noticeId.
     */
    public static class RelatedEvent {

        @JSONField(name = "sem_id")
        private int semId;
        @JSONField(name = "module")
        private String module;
        @JSONField(name = "notice_id")
        private int noticeId;
        @JSONField(name = "news_id")
        private int newsId;

        public void setSemId(int semId) {
            this.semId = semId;
        }

        public int getSemId() {
            return semId;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getModule() {
            return module;
        }

        public void setNoticeId(int noticeId) {
            this.noticeId = noticeId;
        }

        public int getNoticeId() {
            return noticeId;
        }

        public void setNewsId(int newId) {
            this.newsId = newId;
        }

        public int getNewsId() {
            return newsId;
        }

        /**
         * Wraps every value in single quotes, numbers included; for example, a semId of 3 prints
         * as sem_id = '3'.
         */
        @Override
        public String toString() {
            return
                    "RelatedEvent{" +
                            "sem_id = '" + semId + '\'' +
                            ",module = '" + module + '\'' +
                            ",notice_id = '" + noticeId + '\'' +
                            ",news_id = '" + newsId + '\'' +
                            "}";
        }
    }

    /**
     * The nested relatedEvent prints through its own toString, or as null when it is absent.
     */
    @Override
    public String toString() {
        return
                "MessageItem{" +
                        "module_code = '" + moduleCode + '\'' +
                        ",module_cname = '" + moduleCname + '\'' +
                        ",module_id = '" + moduleId + '\'' +
                        ",issue_date = '" + issueDate + '\'' +
                        ",module_ename = '" + moduleEname + '\'' +
                        ",id = '" + id + '\'' +
                        ",title = '" + title + '\'' +
                        ",linked_event_name = '" + linkedEventName + '\'' +
                        ",unread = '" + unread + '\'' +
                        ",message_id = '" + messageId + '\'' +
                        ",content = '" + content + '\'' +
                        ",related_event = '" + relatedEvent + '\'' +
                        ",linked_id = '" + linkedId + '\'' +
                        "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(moduleCode);
        dest.writeString(moduleCname);
        dest.writeInt(moduleId);
        dest.writeString(issueDate);
        dest.writeString(moduleEname);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(linkedEventName);
        dest.writeInt(unread);
        dest.writeInt(messageId);
        dest.writeString(content);
        // Presence byte: 1 followed by the four event fields when relatedEvent is set, or 0 alone
        // when it is null. The Parcel constructor relies on this byte to know how much to read
        // before linkedId.
        dest.writeByte((byte) (relatedEvent != null ? 1 : 0));
        if (relatedEvent != null) {
            dest.writeInt(relatedEvent.getSemId());
            dest.writeString(relatedEvent.getModule());
            dest.writeInt(relatedEvent.getNoticeId());
            dest.writeInt(relatedEvent.getNewsId());
        }
        // Must stay last, after the optional event block, to match where the Parcel constructor
        // reads it.
        dest.writeString(linkedId);
    }
}
