/*
 * Parses a stops JSON string, passed as the first task argument, into Stop objects on a background
 * thread. It then posts the list to the main thread on the constructor's handler, using the
 * caller-chosen message code. Each parsed stop records its id, coordinates, name, direction, code,
 * first route id and a map from route short names to route ids. The class is both the task and the
 * item type, with items built by the no-argument constructor. longInfo is a separate static helper
 * for logging long strings.
 */
package com.EvteLin.bustimeLibrary;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Stop extends AsyncTask<String, Void, List<Stop>> implements Serializable {
    public String id;
    public double lat;
    public double lon;
    public String direction;
    public String name;
    public String code;
    public String route;
    public List<Stop> stops;
    public LinkedHashMap<String, String> routes;
    /**
     * Becomes msg.what in onPostExecute, so one handler can tell different Stop tasks apart by
     * this code.
     */
    int msgNum;
    Handler mainUIHandler;

    public Stop(Handler h, int msgNum) {
        mainUIHandler = h;
        this.msgNum = msgNum;
    }

    public Stop() {
    }

    private Stop(String id, double lat, double lon, String direction, String name, String code, String route) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.direction = direction;
        this.name = name;
        this.code = code;
        this.route = route;

    }

    protected void onPostExecute(List<Stop> results) {
        Message msg = Message.obtain();
        msg.what = msgNum;
        msg.obj = results;
        mainUIHandler.sendMessage(msg);
    }

    public List<Stop> parse(String jsonString) {
        List<Stop> listofstops = new ArrayList<Stop>();
        try {
            JSONObject jRoot = new JSONObject(jsonString);
            JSONObject jStops = jRoot.getJSONObject("data");

            JSONArray jarray = jStops.getJSONArray("stops");

            for (int i = 0; i < jarray.length(); i++) {
                // instantiate your class
                Stop stop = new Stop();
                // get properties
                stop.id = jarray.getJSONObject(i).getString("id");
                // Coordinates arrive as strings and are parsed. A non-numeric value throws
                // NumberFormatException, which the JSONException handler below does not catch.
                stop.lat = Double.parseDouble(jarray.getJSONObject(i).getString("lat"));
                stop.lon = Double.parseDouble(jarray.getJSONObject(i).getString("lon"));
                stop.name = jarray.getJSONObject(i).getString("name");
                stop.direction = jarray.getJSONObject(i).getString("direction");
                stop.code = jarray.getJSONObject(i).getString("code");

                JSONArray jsonRoutes = jarray.getJSONObject(i).getJSONArray("routes");
                // The first route's id becomes the stop's route. A stop with an empty routes array
                // throws here, and parsing ends with the stops already added.
                stop.route = jsonRoutes.getJSONObject(0).getString("id");
                stop.routes = new LinkedHashMap<String, String>();

                // LinkedHashMap keeps the response's route order. A repeated short name keeps its
                // first position but takes the later id.
                for (int r = 0; r < jsonRoutes.length(); r++) {
                    stop.routes.put(jsonRoutes.getJSONObject(r).getString("shortName"), jsonRoutes.getJSONObject(r).getString("id"));

                }
                // add to list
                listofstops.add(stop);
                // The check comes after the add, so the list holds at most 32 entries: index 31 is
                // the first to pass i > 30.
                if (i > 30) {
                    return listofstops;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listofstops;
    }


    @Override
    protected List<Stop> doInBackground(String... urls) {
        try {
            return parse(urls[0]);
        } catch (NullPointerException n) {
        }
        return stops;
    }

    /**
     * Each call logs the whole remaining string under "beforeSplit", and chunks of at most 4000
     * characters reach "LargeString". For 9000 characters, "beforeSplit" sees 9000, 5000 and 1000,
     * and "LargeString" sees 4000, 4000 and 1000.
     */
    public static void longInfo(String str) {
        Log.d("beforeSplit", str);
        if (str.length() <= 4000) {
            Log.d("LargeString", str);
            return;
        }
        Log.d("LargeString", str.substring(0, 4000));
        // Call longInfo again for split part of the string
        longInfo(str.substring(4000));
    }
}
