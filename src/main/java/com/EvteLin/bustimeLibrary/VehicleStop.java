/*
 * Parses a schedule JSON response on a background thread and hands the matching arrival times to a
 * UI Handler. A caller constructs it with the handler and a stop id, then executes it with the
 * JSON text. doInBackground calls parse, which keeps each stopTimes entry whose stopId equals that
 * stop and formats its arrivalTime through getETA, and onPostExecute posts the resulting list.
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

class VehicleStop extends AsyncTask<String, Void, List<VehicleStop>> {
    Handler mainUIHandler;
    private String bus;
    private String stop;
    public String arrivalTime;
    public List<VehicleStop> stops;

    public VehicleStop(Handler mainUIHandler, String bus, String stop){
        this.mainUIHandler= mainUIHandler;
        this.bus=bus;
        this.stop=stop;

    }
    public VehicleStop(){
    }
    @Override
    protected void onPostExecute(List<VehicleStop> obj) {
        // Send the result back to the Main UI thread when the current thread is complete
        Message msg = Message.obtain();
        // Code 6 lets the receiving handler tell this list from the tracker result, which is
        // posted with 8.
        msg.what = 6;
        msg.obj = obj;
        mainUIHandler.sendMessage(msg);
    }

    public List<VehicleStop> parse(String json) {
        List<VehicleStop> listofvehicleStops = new ArrayList<VehicleStop>();
        try {
            Log.d("test", json);
            JSONObject jsonResponse = new JSONObject(json);
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONObject entry = data.getJSONObject("entry");
            JSONObject schedule = entry.getJSONObject("schedule");
            JSONArray stopTimes = schedule.getJSONArray("stopTimes");
            VehicleStop myVehicleStop;
            for (int j = 0; j < stopTimes.length(); j++) {
                // Entries for other stops are skipped, so a stop with no matching entry yields an
                // empty list.
                if(stopTimes.getJSONObject(j).getString("stopId").equals(stop)) {
                    myVehicleStop = new VehicleStop();
                    myVehicleStop.arrivalTime =getETA(stopTimes.getJSONObject(j).getString("arrivalTime"));
                    listofvehicleStops.add(myVehicleStop);
                }
            }
            return listofvehicleStops;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listofvehicleStops;
    }

    @Override
    protected List<VehicleStop> doInBackground(String... json) {
        // parse JSON data off the main UI thread
        try {
            return parse(json[0]);
        } catch (NullPointerException e){
            return stops;
        }

    }

    /**
     * Treats the value as a count of seconds and splits it into zero-padded parts; 3725 gives 1 h,
     * 2 min, 5 s, so "01 : 02 : 05". Hours do not wrap at 24, and a non-numeric value throws
     * NumberFormatException, which parse does not catch.
     */
    protected String getETA(String time){

        long timeLong = Long.parseLong(time );
        int hours = (int)(timeLong/3600);
        int mins = (int)(timeLong % 3600)/60;
        int secs = (int)(timeLong % 3600)%60;

        String add0hr = (hours<10) ? "0" : "" ;
        String add0m = (mins<10) ? "0" : "" ;
        String add0s = (secs<10) ? "0" : "" ;

        return add0hr +hours+" : "+add0m+mins+" : "+add0s+secs;
    }

}
