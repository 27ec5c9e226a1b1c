package com.EvteLin.bustimeLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static String vehicleMonitoring(String... stopsAndDistances) {
        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < stopsAndDistances.length; i += 2) {
            calls.append(i > 0 ? "," : "").append("{\"StopPointRef\":\"").append(stopsAndDistances[i])
                    .append("\",\"Extensions\":{\"Distances\":{\"PresentableDistance\":\"")
                    .append(stopsAndDistances[i + 1]).append("\"}}}");
        }
        return "{\"Siri\":{\"ServiceDelivery\":{\"VehicleMonitoringDelivery\":[{\"VehicleActivity\":[{"
                + "\"MonitoredVehicleJourney\":{\"VehicleLocation\":{\"Latitude\":40.71,\"Longitude\":-74.0},"
                + "\"Bearing\":90,\"PublishedLineName\":\"M15\",\"VehicleRef\":\"MTA NYCT_7582\","
                + "\"OnwardCalls\":{\"OnwardCall\":[" + calls + "]}}}]}]}}}";
    }

    @Test
    public void stopsAreCutAtThirtyTwo() {
        StringBuilder json = new StringBuilder("{\"data\":{\"stops\":[");
        for (int i = 0; i < 40; i++) {
            json.append(i > 0 ? "," : "").append("{\"id\":\"MTA_").append(i)
                    .append("\",\"lat\":\"40.7\",\"lon\":\"-74.0\",\"name\":\"S\",\"direction\":\"N\",")
                    .append("\"code\":\"").append(i).append("\",\"routes\":[{\"id\":\"MTA NYCT_M15\",\"shortName\":\"M15\"}]}");
        }
        assertEquals(32, new Stop().parse(json.append("]}}").toString()).size());
    }

    @Test
    public void trackedDistanceIsTheLastOnwardCallOfTheStop() {
        VehicleTracker tracked = new VehicleTracker(null, "MTA_2").parse(vehicleMonitoring(
                "MTA_1", "approaching", "MTA_2", "1 stop away", "MTA_2", "2 stops away")).get(0);
        assertEquals("2 stops away", tracked.distancePresentable);
        assertEquals(40.71, tracked.lat, 0);
        assertEquals("M15", tracked.name);
    }

    @Test
    public void aStopNoLongerAheadLeavesNoDistance() {
        VehicleRefresh refreshed = new VehicleRefresh(null, "MTA_9").parse(
                vehicleMonitoring("MTA_1", "approaching")).get(0);
        assertNull(refreshed.distancePresentable);
        assertEquals("MTA NYCT_7582", refreshed.vehicleRef);
    }

    @Test
    public void etaIsPaddedHoursMinutesSecondsWithoutWrapping() {
        assertEquals("01 : 02 : 05", new VehicleStop().getETA("3725"));
        assertEquals("25 : 00 : 00", new VehicleStop().getETA("90000"));
    }
}
