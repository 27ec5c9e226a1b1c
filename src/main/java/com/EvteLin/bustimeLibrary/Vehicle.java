package com.EvteLin.bustimeLibrary;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a SIRI stop-monitoring response off the UI thread and posts the list of vehicles as
 * message 4. The id, direction and code fields are never filled.
 */
class Vehicle extends AsyncTask<String,Void, List<Vehicle>> implements Serializable {
    public String id;
    public double lat;
    public double lon;
    public String direction;
    public String name;
    public String code;
    public String vehicleRef;
    public String lineRef;
    public double bearing;
    public int stopsAway;
    public double distance;
    public String distancePresentable;
    public List<Vehicle> stops;
    Handler mainUIHandler;

    public Vehicle(Handler h)
    {
        mainUIHandler = h;
    }

    public Vehicle() {
    }

    protected void onPostExecute(List<Vehicle> results) {
        Message msg=Message.obtain();
        msg.what=4;
        msg.obj= results;
        mainUIHandler.sendMessage(msg);
    }

    public List<Vehicle> parse(String jsonString) {
        List<Vehicle> listofvehicles = new ArrayList<Vehicle>();
        try {
            JSONObject jRoot = new JSONObject(jsonString);
            JSONObject jStops = jRoot.getJSONObject("Siri");
            JSONObject jStop = jStops.getJSONObject("ServiceDelivery");
            JSONArray jarray = jStop.getJSONArray("StopMonitoringDelivery");
            // Only the first StopMonitoringDelivery is read.
            JSONArray MonitoredStopVisit =  jarray.getJSONObject(0).getJSONArray("MonitoredStopVisit");

            for (int i=0; i<MonitoredStopVisit.length();i++) {
                // instantiate your class
                Vehicle stops = new Vehicle();
                // get properties
                JSONObject MonitoredVehicleJourney = MonitoredStopVisit.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
                // Each visit's distances, read through MonitoredCall, Extensions and Distances,
                // are measured to the monitored stop.
                JSONObject VehicleLocation = MonitoredVehicleJourney.getJSONObject("VehicleLocation");
                stops.lineRef = MonitoredVehicleJourney.getString("LineRef");
                // Numbers are read as strings and then parsed. A NumberFormatException is not
                // caught and would abort the task.
                stops.lat = Double.parseDouble(VehicleLocation.getString("Latitude"));
                stops.lon = Double.parseDouble(VehicleLocation.getString("Longitude"));
                stops.bearing = Double.parseDouble(MonitoredVehicleJourney.getString("Bearing"));
                stops.name = MonitoredVehicleJourney.getString("PublishedLineName");
                stops.vehicleRef = MonitoredVehicleJourney.getString("VehicleRef");
                JSONObject MonitoredCall = MonitoredVehicleJourney.getJSONObject("MonitoredCall");
                JSONObject Extensions = MonitoredCall.getJSONObject("Extensions");
                JSONObject Distances = Extensions.getJSONObject("Distances");
                // StopsFromCall must be a whole-number string, so a value like "3.0" throws.
                stops.stopsAway= Integer.parseInt(Distances.getString("StopsFromCall"));
                stops.distance= Double.parseDouble(Distances.getString("DistanceFromCall"));
                stops.distancePresentable=Distances.getString("PresentableDistance");
                // add to list
                listofvehicles.add(stops);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listofvehicles;
    }


    @Override protected List<Vehicle> doInBackground(String... urls) {
        try{
            return parse(urls[0]);
        }catch ( NullPointerException n ){}
        // On a NullPointerException the stops field is returned, which nothing in this class
        // assigns.
        return stops;}



    }
