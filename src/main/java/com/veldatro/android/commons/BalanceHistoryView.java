package com.veldatro.android.commons;

/**
 * One balance history entry: its date as the server sends it, its type and the signed amount.
 */
public class BalanceHistoryView {

    /**
     * Kept as the server's text and never parsed, so its format is whatever the server sends.
     */
    private String date;
    private BalanceHistoryViewType type;
    /**
     * Signed, so one field carries both directions of a balance change.
     */
    private int amount;

    public BalanceHistoryView(String date, BalanceHistoryViewType type, int amount) {
        this.date = date;
        this.type = type;
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public BalanceHistoryViewType getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
