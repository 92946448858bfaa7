/*
 * Plain holder for a reason entry with a numeric code, a second code string and descriptions in
 * two languages; the one to show is picked from the device locale.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.Locale;

public class AttendanceReason {
	private int code;
	private String websams_code;
	private String desc;
	private String cdesc;

	public AttendanceReason(int code, String websams_code, String desc,
			String cdesc) {
		super();
		this.code = code;
		this.websams_code = websams_code;
		this.desc = desc;
		this.cdesc = cdesc;
	}

	public AttendanceReason() {
		super();
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setWebsams_code(String websams_code) {
		this.websams_code = websams_code;
	}

	public String getWebsams_code() {
		return websams_code;
	}

	/**
	 * Only the language part of the default locale counts: zh_TW and zh_CN both give cdesc, while
	 * en_US or any other language gives desc. A null description is returned as is.
	 */
	public String getDescription() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals("zh")) {
			return getCdesc();
		} else {
			return getDesc();
		}
	}

	public void setCdesc(String cdesc) {
		this.cdesc = cdesc;
	}

	public String getCdesc() {
		return cdesc;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "AttendanceReason [code=" + code + ", websams_code="
				+ websams_code + ", desc=" + desc + ", cdesc=" + cdesc + "]";
	}
}
