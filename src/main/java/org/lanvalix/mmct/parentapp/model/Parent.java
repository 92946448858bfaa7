/*
 * Extends Role with the parent's password, a change-password flag that starts true, two string
 * arrays vas and hidden_services, a thumbnail path, a download flag and Google account details.
 * hasPermission and hasHiddenPermission each check one code against vas and hidden_services
 * respectively. toString renders the parent's own and inherited fields with the password masked.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.Arrays;

import org.lanvalix.mmct.parentapp.ParentApp;

/**
 * Presentation logic parent user.
 *
 */
public class Parent extends Role {

	protected String password;   //login password
    /**
     * Starts true, so a new Parent reports isChangePassword() as true until
     * setChangePassword(false) is called.
     */
    protected boolean changePassword = true;
    /**
     * Entries must be non-null, since hasPermission calls equals on each.
     */
    protected String[] vas;
    protected String[] hidden_services;
    protected String thumbnailpath;
    protected boolean downloadRight;

    /**
     * isGoogleAccount and loginEmail are set only through their setters.
     */
    protected boolean isGoogleAccount;
    protected String loginEmail; // Email for google account

	public Parent() { }

    public Parent(String loginname, int userId, String cname, String ename, String email) {
        super(loginname, userId, cname, ename, email);
    }

    /**
     * Passes all arguments unchanged to the matching Role constructor; the Parent-only fields keep
     * their defaults.
     */
    public Parent(String loginname, int userId, String cname, String ename, String email, int tngEnabled, float version, ParentApp.RoleType role) {
        super(loginname, userId, cname, ename, email, tngEnabled, version, role);
    }

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}

	public String[] getVas() {
		return vas;
	}

	public void setVas(String[] vas) {
		this.vas = vas;
	}

	public String getThumbnailpath() {
		return thumbnailpath;
	}

	public void setThumbnailpath(String thumbnailpath) {
		this.thumbnailpath = thumbnailpath;
	}

	/**
	 * Uses an exact, case-sensitive String.equals match against each vas entry, and a null or
	 * empty vas returns false. Example: vas {"a","b"} checked with "B" gives false.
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

    public boolean isDownloadRight() {
        return downloadRight;
    }

    public void setDownloadRight(boolean downloadRight) {
        this.downloadRight = downloadRight;
    }

    public boolean isGoogleAccount() {
        return isGoogleAccount;
    }

    public void setGoogleAccount(boolean googleAccount) {
        isGoogleAccount = googleAccount;
    }

    public String getLoginEmail() {
        return loginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

    public String[] getHidden_services() {
        return hidden_services;
    }

    public void setHidden_services(String[] hidden_services) {
        this.hidden_services = hidden_services;
    }

    /**
     * Uses the same linear exact match as hasPermission, but against hidden_services.
     */
    public boolean hasHiddenPermission(String permission) {
        if (hidden_services != null && hidden_services.length > 0) {
            for (int i = 0; i < hidden_services.length; i++) {
                if (hidden_services[i].equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The returned text also includes the inherited Role fields, together with a masked password
     * and loginEmail.
     */
    @Override
    public String toString() {
        // A null password prints as null and any other value as '****', so neither its length nor
        // its content appears.
        return "Parent{" +
                "password=" + (password == null ? "null" : "'****'") +
                ", changePassword=" + changePassword +
                ", vas=" + Arrays.toString(vas) +
                ", hidden_services=" + Arrays.toString(hidden_services) +
                ", thumbnailpath='" + thumbnailpath + '\'' +
                ", downloadRight=" + downloadRight +
                ", isGoogleAccount=" + isGoogleAccount +
                ", loginEmail='" + loginEmail + '\'' +
                ", loginname='" + loginname + '\'' +
                ", userId=" + userId +
                ", cname='" + cname + '\'' +
                ", ename='" + ename + '\'' +
                ", email='" + email + '\'' +
                ", tngEnabled=" + tngEnabled +
                ", version=" + version +
                ", role=" + role +
                ", systemMaintenanceMsg=" + systemMaintenanceMsg +
                '}';
    }
}
