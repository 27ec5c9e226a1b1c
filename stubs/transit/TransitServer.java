package transit;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the transit web API server (OneBusAway "where" calls and SIRI calls, JSON). It
 * answers the five calls that the app makes from the routes, stops and vehicles of a small data
 * file (transit-data.json beside it). Positions are metres along a route's shape; each
 * vehicle-monitoring call moves that vehicle one stop on along its route.
 * Run alone: TransitServer PORT [DATA_FILE].
 */
public class TransitServer {
    static final String DATA = "stubs/transit/transit-data.json";
    static final double METRES_PER_MILE = 1609.344;

    static class Route {
        String id;
        String shortName;
        double[][] points;
        transient List<LatLng> path;
        transient List<Stop> stops;
    }

    static class Stop {
        String code;
        String name;
        String direction;
        double lat;
        double lon;
        List<String> routes;
        transient Map<Route, Double> along;

        String id() {
            return "MTA_" + code;
        }
    }

    static class Vehicle {
        String ref;
        String route;
        double along;
        int tripStart;
    }

    static class Data {
        List<Route> routes;
        List<Stop> stops;
        List<Vehicle> vehicles;
    }

    private final Data data;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    public TransitServer(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        for (Route route : data.routes) {
            route.path = new ArrayList<LatLng>();
            route.stops = new ArrayList<Stop>();
            for (double[] p : route.points) {
                route.path.add(new LatLng(p[0], p[1]));
            }
            routes.put(route.id, route);
        }
        for (Stop stop : data.stops) {
            stop.along = new HashMap<Route, Double>();
            for (String id : stop.routes) {
                Route route = routes.get(id);
                stop.along.put(route, along(route, new LatLng(stop.lat, stop.lon)));
                route.stops.add(stop);
            }
        }
        for (Route route : data.routes) {
            route.stops.sort((a, b) -> Double.compare(a.along.get(route), b.along.get(route)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TransitServer server = new TransitServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : DATA));
        System.out.println("Transit API stand-in at " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Parameters that a call does not use, such as key, are never read, whereas MTA Bus Time
        // requires a valid key on every call.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Object answer;
        synchronized (this) {
            answer = answer(path, query);
        }
        byte[] body = (answer == null ? "{}" : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> query) {
        if (path.equals("/api/where/stops-for-location.json")) {
            return stopsForLocation(query);
        } else if (path.equals("/api/siri/stop-monitoring.json")) {
            return stopMonitoring(query);
        } else if (path.equals("/api/siri/vehicle-monitoring.json")) {
            return vehicleMonitoring(query.get("VehicleRef"));
        } else if (path.startsWith("/api/where/stops-for-route/")) {
            return stopsForRoute(routes.get(idIn(path, "/api/where/stops-for-route/")));
        } else if (path.startsWith("/api/where/trip-for-vehicle/")) {
            return tripForVehicle(vehicle(idIn(path, "/api/where/trip-for-vehicle/")));
        }
        return null;
    }

    private static String idIn(String path, String prefix) {
        return path.substring(prefix.length(), path.length() - ".json".length());
    }

    private Object stopsForLocation(Map<String, String> query) {
        List<Object> stops = new ArrayList<Object>();
        LatLng centre = query.containsKey("query") ? null
                : new LatLng(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        for (Stop stop : data.stops) {
            boolean match = centre == null ? stop.code.equals(query.get("query"))
                    : SphericalUtil.computeDistanceBetween(new LatLng(stop.lat, stop.lon), centre)
                    <= Double.parseDouble(query.get("radius"));
            if (match) {
                List<Object> stopRoutes = new ArrayList<Object>();
                for (String id : stop.routes) {
                    stopRoutes.add(map("id", id, "shortName", routes.get(id).shortName));
                }
                stops.add(map("id", stop.id(), "lat", stop.lat, "lon", stop.lon, "name", stop.name,
                        "direction", stop.direction, "code", stop.code, "routes", stopRoutes));
            }
        }
        return map("data", map("stops", stops));
    }

    private Object stopMonitoring(Map<String, String> query) {
        Stop stop = stop(query.get("MonitoringRef").replace("MTA_", ""));
        String line = query.get("LineRef");
        List<Vehicle> coming = new ArrayList<Vehicle>();
        for (Vehicle vehicle : data.vehicles) {
            Route route = routes.get(vehicle.route);
            Double stopAlong = stop == null ? null : stop.along.get(route);
            if (stopAlong != null && (line == null || line.equals(route.id)) && vehicle.along <= stopAlong) {
                coming.add(vehicle);
            }
        }
        coming.sort((a, b) -> Double.compare(stop.along.get(routes.get(a.route)) - a.along,
                stop.along.get(routes.get(b.route)) - b.along));
        int max = query.containsKey("MaximumStopVisits")
                ? Integer.parseInt(query.get("MaximumStopVisits")) : coming.size();
        List<Object> visits = new ArrayList<Object>();
        for (Vehicle vehicle : coming.subList(0, Math.min(max, coming.size()))) {
            Map<String, Object> journey = journey(vehicle);
            journey.put("LineRef", vehicle.route);
            journey.put("MonitoredCall", map("Extensions", map("Distances", distances(vehicle, stop))));
            visits.add(map("MonitoredVehicleJourney", journey));
        }
        List<Object> delivery = Arrays.asList((Object) map("MonitoredStopVisit", visits));
        return map("Siri", map("ServiceDelivery", map("StopMonitoringDelivery", delivery)));
    }

    /** Moves the vehicle one stop on along its route, then tells where it is and what is ahead. */
    private Object vehicleMonitoring(String vehicleNumber) {
        Vehicle vehicle = vehicle(vehicleNumber);
        if (vehicle == null) {
            return map("Siri", map("ServiceDelivery", map("VehicleMonitoringDelivery",
                    Arrays.asList((Object) map("VehicleActivity", new ArrayList<Object>())))));
        }
        Route route = routes.get(vehicle.route);
        double next = SphericalUtil.computeLength(route.path);
        for (Stop stop : route.stops) {
            if (stop.along.get(route) > vehicle.along) {
                next = stop.along.get(route);
                break;
            }
        }
        vehicle.along = next;
        List<Object> onward = new ArrayList<Object>();
        for (Stop stop : route.stops) {
            if (stop.along.get(route) >= vehicle.along) {
                onward.add(map("StopPointRef", stop.id(),
                        "Extensions", map("Distances", distances(vehicle, stop))));
            }
        }
        Map<String, Object> journey = journey(vehicle);
        journey.put("OnwardCalls", map("OnwardCall", onward));
        List<Object> activity = Arrays.asList((Object) map("MonitoredVehicleJourney", journey));
        return map("Siri", map("ServiceDelivery", map("VehicleMonitoringDelivery",
                Arrays.asList((Object) map("VehicleActivity", activity)))));
    }

    private Object stopsForRoute(Route route) {
        List<Object> polylines = Arrays.asList((Object) map("points", PolyUtil.encode(route.path)));
        return map("data", map("route", map("id", route.id), "polylines", polylines));
    }

    /** The vehicle's trip: the time of day, in seconds, that it reaches each stop of its route. */
    private Object tripForVehicle(Vehicle vehicle) {
        Route route = routes.get(vehicle.route);
        List<Object> stopTimes = new ArrayList<Object>();
        for (Stop stop : route.stops) {
            // Times assume a steady 5 metres a second from tripStart, whereas the real service
            // gives the trip's scheduled times.
            long seconds = vehicle.tripStart + Math.round(stop.along.get(route) / 5.0);
            stopTimes.add(map("stopId", stop.id(), "arrivalTime", seconds));
        }
        return map("data", map("entry", map("schedule", map("stopTimes", stopTimes))));
    }

    private Map<String, Object> journey(Vehicle vehicle) {
        Route route = routes.get(vehicle.route);
        LatLng[] at = position(route, vehicle.along);
        return map("VehicleLocation", map("Latitude", at[0].latitude, "Longitude", at[0].longitude),
                "Bearing", SphericalUtil.computeHeading(at[1], at[2]),
                "PublishedLineName", route.shortName, "VehicleRef", vehicle.ref);
    }

    /** Stops between the vehicle and the stop, metres along the route, and how a rider reads it. */
    private Map<String, Object> distances(Vehicle vehicle, Stop stop) {
        Route route = routes.get(vehicle.route);
        double metres = stop.along.get(route) - vehicle.along;
        int stops = 0;
        for (Stop between : route.stops) {
            double along = between.along.get(route);
            if (along > vehicle.along && along < stop.along.get(route)) {
                stops++;
            }
        }
        String presentable;
        if (metres / METRES_PER_MILE >= 0.5) {
            presentable = String.format(Locale.US, "%.1f miles away", metres / METRES_PER_MILE);
        } else if (stops > 0) {
            presentable = stops + (stops == 1 ? " stop away" : " stops away");
        } else {
            presentable = metres < 1 ? "at stop" : "approaching";
        }
        return map("StopsFromCall", stops, "DistanceFromCall", (double) Math.round(metres),
                "PresentableDistance", presentable);
    }

    /** Metres along the route to the vertex nearest the point. */
    private static double along(Route route, LatLng point) {
        double along = 0;
        double best = Double.MAX_VALUE;
        double bestAlong = 0;
        for (int i = 0; i < route.path.size(); i++) {
            if (i > 0) {
                along += SphericalUtil.computeDistanceBetween(route.path.get(i - 1), route.path.get(i));
            }
            double d = SphericalUtil.computeDistanceBetween(route.path.get(i), point);
            if (d < best) {
                best = d;
                bestAlong = along;
            }
        }
        return bestAlong;
    }

    /** The point that lies metres along the route, and the ends of the segment it lies on. */
    private static LatLng[] position(Route route, double metres) {
        List<LatLng> path = route.path;
        for (int i = 1; i < path.size(); i++) {
            double length = SphericalUtil.computeDistanceBetween(path.get(i - 1), path.get(i));
            if (metres <= length || i == path.size() - 1) {
                double fraction = Math.min(1, metres / length);
                return new LatLng[] {SphericalUtil.interpolate(path.get(i - 1), path.get(i), fraction),
                        path.get(i - 1), path.get(i)};
            }
            metres -= length;
        }
        return new LatLng[] {path.get(0), path.get(0), path.get(0)};
    }

    private Stop stop(String code) {
        for (Stop stop : data.stops) {
            if (stop.code.equals(code)) {
                return stop;
            }
        }
        return null;
    }

    /** The vehicle by its full ref, or by its number without the agency prefix. */
    private Vehicle vehicle(String ref) {
        for (Vehicle vehicle : data.vehicles) {
            if (vehicle.ref.equals(ref) || vehicle.ref.endsWith("_" + ref)) {
                return vehicle;
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
