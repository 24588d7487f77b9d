package com.veldatro.android.commons;

/**
 * A purchasable in-app product: its store sku, title and price text.
 */
public class BuyItem {

    private String sku;
    private String title;
    /**
     * Store-formatted price text with its currency, meant for display and not for arithmetic.
     */
    private String price;

    public BuyItem(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
