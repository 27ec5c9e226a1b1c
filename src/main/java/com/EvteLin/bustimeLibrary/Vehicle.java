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
 * Parses a SIRI stop-monitoring JSON string on a background thread into one Vehicle per monitored
 * stop visit. It then posts the list to the main thread on the constructor's handler as message 4.
 * Line, name, vehicle reference, position and bearing come from each vehicle journey. Stops away,
 * distance and display distance come from the monitored call's extensions. The class is both the
 * task and the item type.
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
            JSONObject siri = jRoot.getJSONObject("Siri");
            JSONObject serviceDelivery = siri.getJSONObject("ServiceDelivery");
            JSONArray jarray = serviceDelivery.getJSONArray("StopMonitoringDelivery");
            // Only the first stop-monitoring delivery is read, and any later ones are ignored. An
            // empty delivery array throws JSONException, which gives an empty list.
            JSONArray MonitoredStopVisit =  jarray.getJSONObject(0).getJSONArray("MonitoredStopVisit");

            for (int i=0; i<MonitoredStopVisit.length();i++) {
                // instantiate your class
                Vehicle vehicle = new Vehicle();
                // get properties
                JSONObject MonitoredVehicleJourney = MonitoredStopVisit.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
                JSONObject VehicleLocation = MonitoredVehicleJourney.getJSONObject("VehicleLocation");
                vehicle.lineRef = MonitoredVehicleJourney.getString("LineRef");
                // Numbers arrive as strings and are parsed. A non-numeric value throws
                // NumberFormatException, which the JSONException handler does not catch.
                vehicle.lat = Double.parseDouble(VehicleLocation.getString("Latitude"));
                vehicle.lon = Double.parseDouble(VehicleLocation.getString("Longitude"));
                vehicle.bearing = Double.parseDouble(MonitoredVehicleJourney.getString("Bearing"));
                vehicle.name = MonitoredVehicleJourney.getString("PublishedLineName");
                vehicle.vehicleRef = MonitoredVehicleJourney.getString("VehicleRef");
                JSONObject MonitoredCall = MonitoredVehicleJourney.getJSONObject("MonitoredCall");
                JSONObject Extensions = MonitoredCall.getJSONObject("Extensions");
                JSONObject Distances = Extensions.getJSONObject("Distances");
                // StopsFromCall goes through Integer.parseInt, so a decimal string such as 2.0
                // throws instead of being truncated.
                vehicle.stopsAway= Integer.parseInt(Distances.getString("StopsFromCall"));
                vehicle.distance= Double.parseDouble(Distances.getString("DistanceFromCall"));
                vehicle.distancePresentable=Distances.getString("PresentableDistance");
                // add to list
                listofvehicles.add(vehicle);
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
        return stops;}



    }
