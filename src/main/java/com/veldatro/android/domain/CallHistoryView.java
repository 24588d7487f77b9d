/*
 * Holds one call-history entry and turns its raw fields into display text. The constructor takes
 * the id, a duration in seconds, the phone and the raw date string. Nickname, avatar and list
 * position are filled in later through setParams, and the recording URL through setDownloadUrl.
 * getDuration passes the seconds to formatMinutesAndSeconds. getFormatDate parses the date with
 * the shared input formatter, asks getpastDays how many whole days have passed, and picks a label
 * from that count.
 */
package com.veldatro.android.domain;

import android.content.Context;
import android.util.Log;

import com.veldatro.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One row of call history. The date is kept as the raw "dd-MM-yyyy HH:mm" string, and the duration
 * as an int formatted by formatMinutesAndSeconds.
 */
public class CallHistoryView {

    private String avatar;
    private long id;
    private int duration;
    private String phone;
    private String date;
    private String nickName;
    /**
     * Stays 0 unless the three-argument setParams sets it.
     */
    private int positinInAll;
    private String downloadUrl;
    /**
     * Both formatters are static, so every instance shares them. The input pattern must match the
     * date string given to the constructor, and the output pattern drops the time.
     */
    private static SimpleDateFormat inputFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
    private static SimpleDateFormat outputFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    public CallHistoryView(long id, int duration, String phone, String date) {
        this.id=id;
        this.duration = duration;
        this.phone = phone;
        this.date = date;
    }

    /**
     * The two overloads differ only in whether the list position is also set.
     */
    public void setParams(String nickName, String avatar, int positinInAll){
        this.nickName = nickName;
        setAvatar(avatar);
        this.positinInAll=positinInAll;
    }
    public void setParams(String nickName, String avatar){
        this.nickName = nickName;
        setAvatar(avatar);
    }

    /**
     * Keeps the value only when it parses as an integer above zero. Null, "0" or a negative number
     * leave the previous avatar in place. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException to the caller, also when called through setParams.
     */
    public void setAvatar(String avatar) {
        if (avatar != null && Integer.parseInt(avatar)>0) {
            this.avatar = avatar;
        }
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickName(){
        return nickName;
    }

    public int getPositinInAll(){
        return positinInAll;
    }

    public String getDuration() {
        return formatMinutesAndSeconds(this.duration);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Formats a count of seconds as minutes:seconds. For example, 125 gives "2:05" and 7 gives
     * "0:07".
     */
    public static String formatMinutesAndSeconds(int totalSeconds) {
        String seconds = Integer.toString(totalSeconds % 60);
        seconds = seconds.length() == 1 ? "0" + seconds : seconds;
        return (totalSeconds / 60) + ":" + seconds;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns "#" when the date does not parse, with the stack trace printed. It returns the today
     * string for 0 elapsed days and the yesterday string for 1. Any other count, such as an entry
     * two days old or a negative count for a future date, gives the date reformatted without its
     * time.
     */
    public String getFormatDate(Context context) {
        String formattedDate = "#";
        try {
            Date date_ = inputFormatter.parse(date);
            int days = getpastDays(context,date_);
            Log.e("CallHistoryAdapter","days"+days);

            switch (days) {
                case 0 :  formattedDate = context.getString(R.string.chf_today);
                    break;
                case 1 :  formattedDate = context.getString(R.string.chf_yesterday);
                    break;
                default: try {
                    formattedDate = outputFormatter.format(date_);
                } catch (Exception e) {
                    formattedDate = date;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The context argument is not read. The count is signed and truncated, so a date 5 hours after
     * the current time gives 0, and one 30 hours ahead gives -1.
     */
    public static int getpastDays(Context context, Date date_) {
        Calendar thatDay = Calendar.getInstance();
        thatDay.setTime(date_);
        Calendar today = Calendar.getInstance();
        // A day is 86,400,000 ms and the division truncates toward zero. For example, an entry
        // 1 day and 5 hours old gives 1.
        int days =(int) ((today.getTimeInMillis() - thatDay.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        Log.e("CallHistoryAdapter", date_.toString()+"==="+days);
        return days;
    }



    /**
     * Leaves out id and downloadUrl.
     */
    @Override
    public String toString() {
        return "CallHistoryView{" +
                "duration=" + duration +
                ", phone='" + phone + '\'' +
                ", date='" + date + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", positinInAll=" + positinInAll +
                '}';
    }
}
