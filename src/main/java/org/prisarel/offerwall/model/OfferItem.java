/*
 * Mutable holder for one offer, filled through setters and read by the list and detail screens.
 * The status, days, open count and search query decide which step is current and what the action
 * does.
 */
package org.prisarel.offerwall.model;

public class OfferItem {

    private int id;

    private String name;

    private String imageUrl;

    /**
     * Shown as text on the detail screen, and passed to the reward listener when a refresh finds
     * the task completed.
     */
    private int price;

    /**
     * Compared case-insensitively against new, to_install, to_open, to_next_open and completed;
     * each value picks the current step and the branch taken by performAction.
     */
    private String status;

    /**
     * Counts back from the end of the day list: with days "1,3,7" and openCount 2, buildSteps
     * picks index 3 - 2 = 1, so day "3" is current.
     */
    private int openCount;

    private String packageName;

    /**
     * Comma-separated day labels, and each one adds an open-on-day step; null or empty adds none.
     */
    private String days;

    /**
     * When non-empty, the store is opened on a search for this text instead of on the package's
     * page.
     */
    private String searchQuery;

    /**
     * Appended to the description of the current day step.
     */
    private String hint;

    private boolean enabled;

    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDays() {
        return days;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPrice() {
        return price;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOpenCount() {
        return openCount;
    }

    public String getStatus() {
        return status;
    }

    public String getHint() {
        return hint;
    }

    public String getDescription() {
        return description;
    }
}
