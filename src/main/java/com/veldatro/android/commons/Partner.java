package com.veldatro.android.commons;

/**
 * An entry of the earn list: its name, icon and what a tap on it does.
 */
public class Partner {

    /**
     * What a tap on the entry does; the earn list has one constant per kind of entry.
     */
    public enum PartnerAction {
        TAPJOY_OFFERWALL,
        TAPJOY_VIDEO,
        FYBER_OFFERWALL,
        PRISAREL_OFFERWALL,
        RATE_US,
        SHARE,
        CHECK_IN
    }

    private String name;
    private int icon;
    private PartnerAction action;

    public Partner(String name, int icon, PartnerAction action) {
        this.name = name;
        this.icon = icon;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public PartnerAction getAction() {
        return action;
    }
}
