/*
 * Getters for an item's id, label, type, enabled state and title-update flag.
 */
package com.EvteLin.bustimeLibrary;

public interface NavDrawerToggle {
    int getId();
    String getLabel();
    int getType();
    boolean isEnabled();
    boolean updateActionBarTitle();
}
