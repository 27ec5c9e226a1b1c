/*
 * Parses a route JSON string on a background thread into an object holding the route id and a list
 * of encoded polyline strings. It then hands that object to the main thread as message 14 on the
 * handler given to the constructor. The class serves as both the task, built with a handler, and
 * the result, which parse builds with the no-argument constructor.
 */
package com.EvteLin.bustimeLibrary;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoutePolyLine extends AsyncTask<String, Void, RoutePolyLine> implements Serializable {
    public List<LatLng> points;
    public List<String> encodedPoints;
    public String id;
    Handler mainUIHandler;

    public RoutePolyLine(Handler h)
    {
        mainUIHandler = h;
    }

    public RoutePolyLine() {
    }

    protected void onPostExecute(RoutePolyLine results) {
        Message msg = Message.obtain();
        msg.what = 14;
        msg.obj = results;
        mainUIHandler.sendMessage(msg);
    }

    /**
     * Both lists are created before parsing, so a malformed response still yields an object with
     * empty lists. Its id is null, or set if the route key was read before the failure.
     */
    public RoutePolyLine parse(String jsonString) {
        Log.d("Bus", jsonString);
        RoutePolyLine result = new RoutePolyLine();
        result.points = new ArrayList<LatLng>();
        result.encodedPoints = new ArrayList<String>();
        try {
            JSONObject jRoot = new JSONObject(jsonString);
            JSONObject jStops = jRoot.getJSONObject("data");
            JSONArray jPolyPoints = jStops.getJSONArray("polylines");
            JSONObject jRouteid = jStops.getJSONObject("route");
            result.id = jRouteid.getString("id");

            for (int i = 0; i < jPolyPoints.length(); i++) {
                String encodedLatlng = jPolyPoints.getJSONObject(i).getString("points");
                result.encodedPoints.add(encodedLatlng);

            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    protected RoutePolyLine doInBackground(String... urls) {
        try {
            return parse(urls[0]);
        } catch (NullPointerException n) {
        }
        return this;

    }
}
