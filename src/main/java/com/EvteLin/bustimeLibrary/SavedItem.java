package com.EvteLin.bustimeLibrary;

/**
 * Holds a saved entry's name. toString returns it for default list rendering.
 */
public class SavedItem {


    public String title;
    public SavedItem(String t) {
        this.title = t;
    }


    @Override
    public String toString() {
        return title;
    }



}
