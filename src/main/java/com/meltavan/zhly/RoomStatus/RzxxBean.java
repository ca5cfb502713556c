/*
 * Holds ten String values as a mutable record: each setter stores its argument as given and each
 * getter returns the stored reference, with no checks, conversion or shared state between fields.
 */
package com.meltavan.zhly.RoomStatus;

/**
 * 入住信息
 */
public class RzxxBean {
    /**
     * Every field starts as null and stays null until its setter is called, so callers reading any
     * getter must handle null.
     */
    private String xm;
    private String ddlsh;
    private String sfjn;
    private String rzsj;
    private String fjbm;
    private String zjlx;
    private String zjhm;
    private String picid;
    private String xczp;
    private String zjzp;

    public String getXm() {
        return xm;
    }

    /**
     * Like every setter here, this accepts null or an empty string without complaint and
     * overwrites any earlier value.
     */
    public void setXm(String xm) {
        this.xm = xm;
    }

    public String getDdlsh() {
        return ddlsh;
    }

    public void setDdlsh(String ddlsh) {
        this.ddlsh = ddlsh;
    }

    public String getSfjn() {
        return sfjn;
    }

    public void setSfjn(String sfjn) {
        this.sfjn = sfjn;
    }

    public String getRzsj() {
        return rzsj;
    }

    public void setRzsj(String rzsj) {
        this.rzsj = rzsj;
    }

    public String getFjbm() {
        return fjbm;
    }

    public void setFjbm(String fjbm) {
        this.fjbm = fjbm;
    }

    public String getZjlx() {
        return zjlx;
    }

    public void setZjlx(String zjlx) {
        this.zjlx = zjlx;
    }

    public String getZjhm() {
        return zjhm;
    }

    public void setZjhm(String zjhm) {
        this.zjhm = zjhm;
    }

    public String getPicid() {
        return picid;
    }

    public void setPicid(String picid) {
        this.picid = picid;
    }

    public String getXczp() {
        return xczp;
    }

    public void setXczp(String xczp) {
        this.xczp = xczp;
    }

    /**
     * Since String is immutable, handing out this reference gives callers no way to change the
     * stored value except through the setter.
     */
    public String getZjzp() {
        return zjzp;
    }

    public void setZjzp(String zjzp) {
        this.zjzp = zjzp;
    }
}
