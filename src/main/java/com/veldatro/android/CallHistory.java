package com.veldatro.android;

/**
 * One row of DataBaseHelper's call history table: id, phone, duration and creation time.
 */
public class CallHistory {

    private int id;
    private String phone;
    private int duration;
    /**
     * Kept only in the row object; of all the fields, only the phone has a getter to read it back.
     */
    private long createDate;

    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
