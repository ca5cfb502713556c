/*
 * Holds one room's status as string fields and the list of people staying in it, each read and
 * written through a plain getter and setter.
 */
package com.meltavan.zhly.RoomStatus;

import java.util.List;

/**
 * 房间状态
 */
public class RoomStatusBean {
    private String roomid;
    private String fjbm;
    private String fjlx;
    private String fjzt;
    private String rzrs;
    /**
     * 入住人员
     */
    private List<RzxxBean> rxzz;

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getFjbm() {
        return fjbm;
    }

    public void setFjbm(String fjbm) {
        this.fjbm = fjbm;
    }

    public String getFjlx() {
        return fjlx;
    }

    public void setFjlx(String fjlx) {
        this.fjlx = fjlx;
    }

    public String getFjzt() {
        return fjzt;
    }

    public void setFjzt(String fjzt) {
        this.fjzt = fjzt;
    }

    public String getRzrs() {
        return rzrs;
    }

    public void setRzrs(String rzrs) {
        this.rzrs = rzrs;
    }

    /**
     * Null until set. Callers that iterate it, as RoomStateFragment's rows do, need it set, even
     * to an empty list.
     */
    public List<RzxxBean> getRxzz() {
        return rxzz;
    }

    public void setRxzz(List<RzxxBean> rxzz) {
        this.rxzz = rxzz;
    }
}
