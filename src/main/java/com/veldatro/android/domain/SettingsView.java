/*
 * Holds the label and checkbox state of one settings entry. The one-argument constructor leaves
 * the state false, and both fields can be changed later through the setters.
 */
package com.veldatro.android.domain;

public class SettingsView {

    private String name;
    private boolean checkboxState;

    public SettingsView(String name) {
        this.name = name;
    }

    public SettingsView(String name, boolean checkboxState) {
        this.name = name;
        this.checkboxState = checkboxState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCheckboxState() {
        return checkboxState;
    }

    public void setCheckboxState(boolean checkboxState) {
        this.checkboxState = checkboxState;
    }
}
