/*
 * Holds a code and two message strings, named msg_eng and msg_cn, with plain getters and setters.
 */
package org.lanvalix.mmct.parentapp.model;

public class SystemMaintenanceMsg {
    private int code;
    private String msg_eng;
    private String msg_cn;

    /**
     * No-argument constructor leaves code at 0 and both messages null.
     */
    public SystemMaintenanceMsg() {
    }

    public SystemMaintenanceMsg(int code, String msg_eng, String msg_cn) {
        this.code = code;
        this.msg_eng = msg_eng;
        this.msg_cn = msg_cn;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg_eng() {
        return msg_eng;
    }

    public void setMsg_eng(String msg_eng) {
        this.msg_eng = msg_eng;
    }

    public String getMsg_cn() {
        return msg_cn;
    }

    public void setMsg_cn(String msg_cn) {
        this.msg_cn = msg_cn;
    }

    @Override
    public String toString() {
        return "SystemMaintenanceMsg{" +
                "code=" + code +
                ", msg_eng='" + msg_eng + '\'' +
                ", msg_cn='" + msg_cn + '\'' +
                '}';
    }
}
