/*
 * Abstract base for a user identity: login name, user id, Chinese and English names, email,
 * tngEnabled, a version, a role type and an optional maintenance message. The fields are
 * protected, so subclasses can read and set them directly.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.Locale;

import org.lanvalix.mmct.parentapp.ParentApp;

public abstract class Role {
    protected String loginname;
    protected int userId;
    protected String cname;
    protected String ename;
    protected String email;
    protected int tngEnabled;
    protected float version;
    protected ParentApp.RoleType role;
    protected SystemMaintenanceMsg systemMaintenanceMsg;

    public Role (){

    }

    public Role(String loginname, int userId, String cname, String ename){
        this.loginname = loginname;
        this.userId = userId;
        this.cname = cname;
        this.ename = ename;
    }

    /**
     * Chains to the four-argument constructor and then adds the email. tngEnabled, version, role
     * and the maintenance message keep their defaults of 0, 0, null and null.
     */
    public Role(String loginname, int userId, String cname, String ename, String email){
        this(loginname, userId, cname, ename);
        this.email = email;
    }

    /**
     * Sets every field except systemMaintenanceMsg, which only setSystemMaintenanceMsg assigns.
     */
    public Role(String loginname, int userId, String cname, String ename, String email, int tngEnabled, float version, ParentApp.RoleType role) {
        this.loginname = loginname;
        this.userId = userId;
        this.cname = cname;
        this.ename = ename;
        this.email = email;
        this.tngEnabled = tngEnabled;
        this.version = version;
        this.role = role;
    }

    public String getLoginName(){
        return loginname;
    }

    public int getUserId(){
        return userId;
    }

    public String getCName(){
        return cname;
    }

    public String getEName(){
        return ename;
    }

    /**
     * Returns cname when the default locale's language is "zh", and ename otherwise. The check
     * runs on each call, so a locale change takes effect at once.
     */
    public String getName(){
        return Locale.getDefault().getLanguage().equals("zh") ? cname : ename;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTngEnabled() {
        return tngEnabled;
    }

    public void setTngEnabled(int tngEnabled) {
        this.tngEnabled = tngEnabled;
    }

    public float getVersion() {
        return version;
    }

    public ParentApp.RoleType getRole() {
        return role;
    }

    public void setRole(ParentApp.RoleType role) {
        this.role = role;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public void setVersion(float version) {
        this.version = version;
    }


    public SystemMaintenanceMsg getSystemMaintenanceMsg() {
        return systemMaintenanceMsg;
    }

    public void setSystemMaintenanceMsg(SystemMaintenanceMsg systemMaintenanceMsg) {
        this.systemMaintenanceMsg = systemMaintenanceMsg;
    }

}
