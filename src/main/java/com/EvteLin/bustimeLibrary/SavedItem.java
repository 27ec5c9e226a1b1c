/*
 * Holds one saved entry's title, which toString returns for display.
 */
package com.EvteLin.bustimeLibrary;

public class SavedItem {


    public String title;
    public SavedItem(String title) {
        this.title = title;
    }


    @Override
    public String toString() {
        return title;
    }



}
