/*
 * Kinds of balance history entry, matched by exact name against the JSON field "type".
 */
package com.veldatro.android.commons;

public enum BalanceHistoryViewType {
    PAYMENT,
    REF_BONUS,
    CPA_PAYMENT,
    CALL_CHARGE,
    CHECKIN_BONUS}
