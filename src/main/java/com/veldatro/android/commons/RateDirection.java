package com.veldatro.android.commons;

/**
 * A rate details row: a direction name with its price, or a header with only a name.
 */
public class RateDirection {

    private String name;
    private String price;
    private boolean header;

    /**
     * A priced row; isHeader stays false for it.
     */
    public RateDirection(String name, String price) {
        this.name = name;
        this.price = price;
    }

    /**
     * A header row has no price, so getPrice returns null for it.
     */
    public RateDirection(String name, boolean header) {
        this.name = name;
        this.header = header;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public boolean isHeader() {
        return header;
    }
}
