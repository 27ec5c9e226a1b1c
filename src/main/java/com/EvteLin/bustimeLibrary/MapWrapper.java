package com.EvteLin.bustimeLibrary;

import java.util.HashMap;

/**
 * The saved stops as Gson writes them to the "saved" preferences: display name to stop code.
 */
public class MapWrapper {
    private HashMap<String, String> myMap = new HashMap<String, String>();

    public HashMap<String, String> getMyMap() {
        return myMap;
    }

    public void setMyMap(HashMap<String, String> myMap) {
        this.myMap = myMap;
    }
}
