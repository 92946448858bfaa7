/*
 * Extends Role with a child's picture, mobile, school names and URL, reward count, news value and
 * a list of permission strings, and carries all of it between components as a Parcelable. The
 * CREATOR and writeToParcel share a fixed order: the eleven constructor values, then a count, then
 * the permission strings. The school name is picked by device language, and equality rests on
 * login name, user id and school URL.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public class Child extends Role implements Parcelable {
	protected String image;
	protected String mobile;
	protected String schoolCname;
	protected String schoolEname;
	protected String schoolUrl;
	protected int rewards;
	protected boolean downloadRight = false;
	/**
	 * Permission strings checked by hasPermission; null until setVas is called.
	 */
	protected String[] vas;
	protected long lastestNews;

	public Child(String loginname, int userId, String cname, String ename,
			String image, String mobile, String schoolCname,
			String schoolEname, String schoolUrl, int rewards, long lastestNews) {
		super(loginname, userId, cname, ename);
		this.image = image;
		this.mobile = mobile;
		this.schoolCname = schoolCname;
		this.schoolEname = schoolEname;
		this.schoolUrl = schoolUrl;
		this.rewards = rewards;
		this.lastestNews=lastestNews;
	}

	public Child(String loginname, int userId, String cname, String ename,
			String email) {
		super(loginname, userId, cname, ename, email);
	}

	public long getLastestNews() {
		return lastestNews;
	}

	public String getSchoolCname() {
		return schoolCname;
	}

	public String getSchoolEname() {
		return schoolEname;
	}

	public void setVas(String[] vas) {
		this.vas = vas;
	}

	private Child(Parcel in) {
		this(in.readString(), in.readInt(), in.readString(), in.readString(),
				in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), in.readInt(),in.readInt());
	}


	/**
	 * Rebuilds a child in writeToParcel's order through the public eleven-argument constructor,
	 * then reads the permission count. A count of 0 leaves vas null, so a child sent with null or
	 * empty permissions comes back with null.
	 */
	public static final Parcelable.Creator<Child> CREATOR = new Creator<Child>() {

		@Override
		public Child[] newArray(int size) {
			return new Child[size];
		}

		@Override
		public Child createFromParcel(Parcel source) {
			Child child = new Child(source.readString(), source.readInt(),
					source.readString(), source.readString(),
					source.readString(), source.readString(),
					source.readString(), source.readString(),
					source.readString(), source.readInt(),source.readLong());
			int length = source.readInt();
			if (length > 0) {
				String[] vas = new String[length];
				// The array is sized from the count written just before it, and readStringArray
				// fills it from the array that writeStringArray wrote.
				source.readStringArray(vas);
				child.setVas(vas);
			}
			return child;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * downloadRight is not written, so a copy made from the Parcel has it false whatever the
	 * sender held.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(loginname);
		dest.writeInt(userId);
		dest.writeString(cname);
		dest.writeString(ename);
		dest.writeString(image);
		dest.writeString(mobile);
		dest.writeString(schoolCname);
		dest.writeString(schoolEname);
		dest.writeString(schoolUrl);
		dest.writeInt(rewards);
		dest.writeLong(lastestNews);
		// Writes 0 for null and the length otherwise; the strings follow only when vas is
		// non-null. For example, three permissions give 3 followed by the three strings.
		if (vas == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(vas.length);
		}
		if (vas != null) {
			dest.writeStringArray(vas);
		}
	}

	public String getSchoolName() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals("zh")) {
			return schoolCname;
		} else {
			return schoolEname;
		}
	}

	public String getImage() {
		return image;
	}

	/**
	 * Two children are equal when login name and user id match and their school URLs are both null
	 * or equal. For any other kind of object the check falls back to Role's equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Child) {
			Child child = (Child) o;
			return child.loginname.equals(loginname)
					&& child.userId == userId
					&& (child.schoolUrl == null ? schoolUrl == null : child.schoolUrl.equals(schoolUrl));
		}
		return super.equals(o);
	}

	public void setSchoolUrl(String schoolUrl) {
		this.schoolUrl = schoolUrl;
	}

	public String getSchoolUrl() {
		return schoolUrl;
	}

	/**
	 * Uses only userId, which every pair of equal children shares, so equal objects always hash
	 * alike. Children that differ only in school URL share a bucket but stay unequal.
	 */
	@Override
	public int hashCode() {
		return userId;
	}

	public boolean isDownloadRight() {
		return downloadRight;
	}

	public void setDownloadRight(boolean downloadRight) {
		this.downloadRight = downloadRight;
	}

	/**
	 * Linear scan using case-sensitive equals; returns false when no permissions are set.
	 */
	public boolean hasPermission(String permission) {
		if (vas != null && vas.length > 0) {
			for (int i = 0; i < vas.length; i++) {
				if (vas[i].equals(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Child{" +
				"image='" + image + '\'' +
				", mobile='" + mobile + '\'' +
				", schoolCname='" + schoolCname + '\'' +
				", schoolEname='" + schoolEname + '\'' +
				", schoolUrl='" + schoolUrl + '\'' +
				", rewards=" + rewards +
				", downloadRight=" + downloadRight +
				", vas=" + Arrays.toString(vas) +
				", lastestNews=" + lastestNews +
				", loginname='" + loginname + '\'' +
				", userId=" + userId +
				", cname='" + cname + '\'' +
				", ename='" + ename + '\'' +
				", email='" + email + '\'' +
				", tngEnabled=" + tngEnabled +
				", version=" + version +
				", role=" + role +
				'}';
	}
}
