/*
 * Immutable record of a granted reward, holding a title, subtitle, link, time and level, all fixed
 * in the constructor.
 */
package org.prisarel.offerwall.model;

public class Reward {

    private final String title;

    private final String subtitle;

    private final String url;

    /**
     * Milliseconds, the unit of System.currentTimeMillis.
     */
    private final long timeMillis;

    private final int level;


    public Reward(String title, String subtitle, String url, long timeMillis, int level) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.timeMillis = timeMillis;
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getUrl() {
        return url;
    }
}
