/*
 * A navigation menu entry with its label, an optional image resource, an optional fragment tag,
 * and a list of child entries that can form a nested menu.
 */
package com.veldatro.android.commons;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuItem {

    private String text;

    /**
     * The field is a boxed Integer, so it can be null when the three-argument constructor is given
     * null.
     */
    private Integer imageResource;

    private String fragmentTag;

    /**
     * The list starts empty. Children are only ever appended.
     */
    private List<LeftMenuItem> chieldMenuItems = new ArrayList<LeftMenuItem>();

    /**
     * This constructor leaves fragmentTag null.
     */
    public LeftMenuItem(String text, int imageResource) {
        this.text = text;
        this.imageResource = imageResource;
    }

    public LeftMenuItem(String text, Integer imageResource, String fragmentTag) {
        this.text = text;
        this.imageResource = imageResource;
        this.fragmentTag = fragmentTag;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getImageResource() {
        return imageResource;
    }

    public void setImageResource(Integer imageResource) {
        this.imageResource = imageResource;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public List<LeftMenuItem> getChieldMenuItems() {
        return chieldMenuItems;
    }

    /**
     * Returns the live child list, the same object that getChieldMenuItems returns, so changes
     * made by the caller affect this item.
     */
    public List<LeftMenuItem> addChieldMenuItem(LeftMenuItem chield) {
        chieldMenuItems.add(chield);
        return chieldMenuItems;
    }
}
