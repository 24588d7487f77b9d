/*
 * Immutable value for one country's rate: its display name, its minimum price as text, a flag key
 * and a phone prefix. The adapters use the flag key to build the asset path "flags/<flag>.png".
 */
package com.veldatro.android.commons;

public class RateItem {
    private final String name;

    private final String minPrice;

    /**
     * This value is inserted into the asset path for the flag image, so it must match a file name
     * under flags.
     */
    private final String flag;

    /**
     * The number is stored without "+". The country picker adds it when showing the prefix.
     */
    private final String phonePrefix;

    public RateItem(String name, String minPrice, String flag, String phonePrefix) {
        this.name = name;
        this.minPrice = minPrice;
        this.flag = flag;
        this.phonePrefix = phonePrefix;
    }

    public String getName() {
        return name;
    }

    public String getMinPrice() {
        return minPrice;
    }

    public String getFlag() {
        return flag;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    @Override
    public String toString() {
        return "RateItem{" +
                "name='" + name + '\'' +
                ", minPrice='" + minPrice + '\'' +
                ", flag='" + flag + '\'' +
                ", phonePrefix='" + phonePrefix + '\'' +
                '}';
    }
}
