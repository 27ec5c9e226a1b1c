/*
 * Parses a SIRI vehicle-monitoring JSON string on a background thread into a list holding at most
 * one VehicleRefresh, built from the first vehicle activity. It posts that list to the main thread
 * on the handler as message 12. Besides position, bearing, line name and vehicle reference, it
 * finds the display distance to the constructor's stop code among the vehicle's onward calls. The
 * class is both the task and the item type.
 */
package com.EvteLin.bustimeLibrary;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VehicleRefresh extends AsyncTask<String,Void, List<VehicleRefresh>> {
    public String id;
    public double lat;
    public double lon;
    public String direction;
    public String name;
    public String code;
    public String vehicleRef;
    public String route;
    public double bearing;
    public int stopsAway;
    public double distance;
    public String distancePresentable;
    public List<VehicleRefresh> stops;
    Handler mainUIHandler;
    /**
     * Compared against each onward call's StopPointRef to choose which display distance is kept.
     */
    public String stopCode;

    public VehicleRefresh(Handler h, String stopCode)
    {
        mainUIHandler = h;
        this.stopCode = stopCode;
    }

    public VehicleRefresh() {
    }

    protected void onPostExecute(List<VehicleRefresh> results) {
        Message msg=Message.obtain();
        msg.what=12;
        msg.obj= results;
        mainUIHandler.sendMessage(msg);
    }

    public List<VehicleRefresh> parse(String jsonString) {
        List<VehicleRefresh> listofvehicles = new ArrayList<VehicleRefresh>();
        try {
            JSONObject jRoot = new JSONObject(jsonString);
            Log.d("test", jRoot.toString());
            JSONObject siri = jRoot.getJSONObject("Siri");
            JSONObject serviceDelivery = siri.getJSONObject("ServiceDelivery");
            JSONArray jarray = serviceDelivery.getJSONArray("VehicleMonitoringDelivery");
            JSONArray VehicleActivity =  jarray.getJSONObject(0).getJSONArray("VehicleActivity");

            // instantiate your class
            VehicleRefresh vehicle = new VehicleRefresh();
            // get properties
            JSONObject MonitoredVehicleJourney = VehicleActivity.getJSONObject(0).getJSONObject("MonitoredVehicleJourney");

            JSONObject OnwardCalls = MonitoredVehicleJourney.getJSONObject("OnwardCalls");
            JSONArray OnwardCall = OnwardCalls.getJSONArray("OnwardCall");
            // Every matching call overwrites the value, so the last match wins. If nothing
            // matches, distancePresentable stays null.
            for (int j = 0; j < OnwardCall.length(); j++) {

                // equals is called on the response value, so a null stopCode never matches.
                if (OnwardCall.getJSONObject(j).getString("StopPointRef").equals(stopCode)){
                    vehicle.distancePresentable = OnwardCall.getJSONObject(j).getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
                }

            }
            JSONObject VehicleLocation = MonitoredVehicleJourney.getJSONObject("VehicleLocation");
            vehicle.lat = Double.parseDouble(VehicleLocation.getString("Latitude"));
            vehicle.lon = Double.parseDouble(VehicleLocation.getString("Longitude"));
            vehicle.bearing = Double.parseDouble(MonitoredVehicleJourney.getString("Bearing"));
            vehicle.name = MonitoredVehicleJourney.getString("PublishedLineName");
            vehicle.vehicleRef = MonitoredVehicleJourney.getString("VehicleRef");
            // add to list
            listofvehicles.add(vehicle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listofvehicles;
    }


    @Override protected List<VehicleRefresh> doInBackground(String... urls) {
        try{
            return parse(urls[0]);
        }catch ( NullPointerException n ){}
        return stops;}



    }
