/*
 * Parses a SIRI vehicle-monitoring JSON response on a background thread and posts the vehicle
 * found to a UI Handler. A caller constructs it with the handler and a stop code, then executes it
 * with the JSON text; doInBackground calls parse, and onPostExecute sends the list with message
 * code 8. parse reads only the first VehicleMonitoringDelivery and its first VehicleActivity, so
 * the list holds at most one VehicleTracker, built with the no-argument constructor and filled
 * with position, bearing, line name, vehicle reference and the presentable distance to the chosen
 * stop.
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

class VehicleTracker extends AsyncTask<String, Void, List<VehicleTracker>> {
    Handler mainUIHandler;
    public String stopCode;


    public String code;
    public String name;
    public String id;
    public double lon;
    public double lat;
    public double bearing;
    public double distance;
    public int stopsAway;
    public String direction;
    public String route;
    public String vehicleRef;
    public String distancePresentable;


    public List<VehicleTracker> stops;

    public VehicleTracker(Handler mainUIHandler, String stopCode){
        this.mainUIHandler= mainUIHandler;
        this.stopCode=stopCode;
    }
    public VehicleTracker(){
    }
    @Override
    protected void onPostExecute(List<VehicleTracker> obj) {
        // Send the result back to the Main UI thread when the current thread is complete
        Message msg = Message.obtain();
        msg.what = 8;
        msg.obj = obj;
        mainUIHandler.sendMessage(msg);
    }

    public List<VehicleTracker> parse(String json) {
        List<VehicleTracker> listofvehicles = new ArrayList<VehicleTracker>();
        try {
            JSONObject jsonResponse = new JSONObject(json);
            Log.d("test", jsonResponse.toString());
            JSONObject siri = jsonResponse.getJSONObject("Siri");
            JSONObject ServiceDelivery = siri.getJSONObject("ServiceDelivery");
            JSONArray VehicleMonitoringDelivery = ServiceDelivery.getJSONArray("VehicleMonitoringDelivery");
            // getJSONObject(0) throws JSONException on an empty array, which sends control to the
            // catch and leaves the list empty.
            JSONObject obj = VehicleMonitoringDelivery.getJSONObject(0);
            JSONArray VehicleActivity = obj.getJSONArray("VehicleActivity");
            JSONObject VehicleActivityObj = VehicleActivity.getJSONObject(0);
            JSONObject MonitoredVehicleJourney = VehicleActivityObj.getJSONObject("MonitoredVehicleJourney");

            VehicleTracker myVehicle = new VehicleTracker();

            JSONObject OnwardCalls = MonitoredVehicleJourney.getJSONObject("OnwardCalls");
            JSONArray OnwardCall = OnwardCalls.getJSONArray("OnwardCall");
            // Scans the vehicle's upcoming calls for the stop given to the constructor; if several
            // match the last one wins, and if none match distancePresentable stays null.
            for (int j = 0; j < OnwardCall.length(); j++) {
                if(OnwardCall.getJSONObject(j).getString("StopPointRef").equals(stopCode)) {
                    myVehicle.distancePresentable =OnwardCall.getJSONObject(j).getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
                }
            }
            JSONObject VehicleLocation = MonitoredVehicleJourney.getJSONObject("VehicleLocation");
            // getString coerces a numeric JSON value to text, so coordinates given as numbers or
            // as strings both parse; a non-numeric value throws NumberFormatException, which is
            // not caught here.
            myVehicle.lat =Double.parseDouble( VehicleLocation.getString("Latitude"));
            myVehicle.lon =Double.parseDouble( VehicleLocation.getString("Longitude"));
            myVehicle.bearing =Double.parseDouble( MonitoredVehicleJourney.getString( "Bearing"));
            myVehicle.name =( MonitoredVehicleJourney.getString( "PublishedLineName"));
            myVehicle.vehicleRef =( MonitoredVehicleJourney.getString( "VehicleRef"));

            // The vehicle is added only after every field has been read, so a key missing before
            // this point leaves the returned list empty rather than holding a half-filled entry.
            listofvehicles.add(myVehicle);

            return listofvehicles;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listofvehicles;
    }

    @Override
    protected List<VehicleTracker> doInBackground(String... json) {
        // parse JSON data off the main UI thread
        try {
            return parse(json[0]);
        } catch (NullPointerException e){
            return stops;
        }

    }

}
