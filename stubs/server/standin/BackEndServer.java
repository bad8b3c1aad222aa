/*
 * Stand-in for the school-bus back end that the app calls at <base url>mobileservice (the real one
 * cannot be reached from here). It answers every form POST "method" that network/ApiService.java
 * sends, from its own data file (stubs/server/data.json) and from the requests it has seen:
 * registration makes an OTP, login checks it, positions mark points visited, attendance is stored
 * and read back, new trips are stored. It is a licence server too: a known driver's login with
 * IsLicenceCheck=true is always refused. Replies have ApiResponse's shape (RESULT, MSG, DATA,
 * LICENSE). The app reaches it through the JVM's HTTP proxy setting (http.proxyHost/proxyPort),
 * so absolute request URIs for any host are served here.
 *
 * Run alone: java -cp <test class path> standin.BackEndServer [port] [data file]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Every /mobileservice POST is logged and answered inside a block synchronized on this instance,
 * and the public readers otpOf and attendanceOf take the same lock, so the private maps below are
 * only read or changed under it.
 */
public class BackEndServer {

    /**
     * A relative path, so it resolves against the process's working directory; photo files named
     * in the data are looked up beside the data file instead (see dataDir).
     */
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    /** The data file as loaded; a run may change trip times ("start"/"end": "HH:mm" or epoch millis). */
    public final JsonObject data;
    /** Every request seen, as its form fields, in arrival order. */
    public final List<Map<String, String>> requests = new ArrayList<>();
    /** Trips stored by addNewTrip: name, driver, decoded route and stops. */
    public final List<JsonObject> createdTrips = new ArrayList<>();

    /**
     * The absolute folder of the data file; servePhoto resolves the photos table's file names
     * against it.
     */
    private final Path dataDir;
    private final HttpServer server;
    /**
     * Driver id to the last OTP made by register. A new registration replaces the old code, and
     * login compares against whatever is here.
     */
    private final Map<Integer, String> otps = new HashMap<>();
    /**
     * login adds a driver id on success and removes it on logout.
     */
    private final Set<Integer> sessions = new HashSet<>();
    /** Reported positions per actual trip id. */
    private final Map<Integer, List<double[]>> positions = new HashMap<>();
    /** Stored attendance per actual trip id: student id to present. */
    private final Map<Integer, Map<Integer, Boolean>> attendance = new HashMap<>();
    /**
     * Unseeded, so OTPs differ from run to run; otpOf gives the code that was actually made.
     */
    private final Random random = new Random();
    private final Gson gson = new Gson();

    public BackEndServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        dataDir = dataFile.toAbsolutePath().getParent();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context at the root catches every path, including the absolute URIs a proxied client
        // sends; handle dispatches on how the path ends.
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        // With no arguments it listens on 8089 and reads DEFAULT_DATA; a non-numeric port makes
        // parseInt throw before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        BackEndServer backEnd = new BackEndServer(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        backEnd.start();
        System.out.println("Back-end stand-in on 127.0.0.1:" + backEnd.port()
                + " (point http.proxyHost/http.proxyPort here)");
    }

    public void start() {
        // HttpServer runs its dispatcher on its own thread, so this returns at once.
        server.start();
    }

    public void stop() {
        // With delay 0 it closes at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    public int port() {
        // Asks the bound socket, so after binding to port 0 this gives the port that was really
        // chosen.
        return server.getAddress().getPort();
    }

    /** Points this JVM's HTTP proxy at the stand-in, as a run of the app needs. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** The OTP last made for a driver by doDriverRegister. */
    public synchronized String otpOf(int driverId) {
        // Null when the driver has not registered in this run.
        return otps.get(driverId);
    }

    public synchronized Map<Integer, Boolean> attendanceOf(int actualTripId) {
        // Returns a copy, so the caller can read it outside the lock; asking about an unknown run
        // also leaves an empty entry behind.
        return new HashMap<>(attendance.computeIfAbsent(actualTripId, k -> new HashMap<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/jsp/showimage.jsp")) {
                servePhoto(exchange);
            } else if (path.endsWith("/mobileservice") && "POST".equals(exchange.getRequestMethod())) {
                // The body is read and parsed before the lock is taken, so a slow upload does not
                // hold up other requests.
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                JsonObject reply;
                // Logging and answering under one lock keeps requests in the order the answers
                // were made, and it guards the maps that answer changes.
                synchronized (this) {
                    requests.add(form);
                    reply = answer(form);
                }
                send(exchange, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void servePhoto(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // The image id comes from the raw query and is URL-decoded the same way as a form body; a
        // missing query or imageId is treated as an empty id.
        String id = query == null ? "" : parseForm(query).getOrDefault("imageId", "");
        // If data has no photos object, getAsJsonObject gives null and the get throws, which
        // handle turns into a 500.
        JsonElement file = data.getAsJsonObject("photos").get(id);
        if (file == null) {
            send(exchange, 404, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
        } else {
            // The whole file is read into memory on each request; a missing file throws
            // NoSuchFileException, an IOException that handle does not catch.
            send(exchange, 200, "image/png", Files.readAllBytes(dataDir.resolve(file.getAsString())));
        }
    }

    /**
     * Package-private, so code in the same package can call it with a form map and no HTTP. It
     * changes otps, sessions, positions, attendance and createdTrips, which handle only touches
     * under the instance lock.
     */
    JsonObject answer(Map<String, String> form) {
        // A form without a method falls to default and gets FAIL with "Unknown method ".
        String method = form.getOrDefault("method", "");
        switch (method) {
            case "getToConnectStatus":
                return connect(form.getOrDefault("activationkey", ""));
            case "doDriverRegister":
                return register(form.getOrDefault("MobileNumber", ""));
            case "doDriverLogin":
                return login(form);
            case "getDriverNextTrip":
                return nextTrip(intOf(form, "DriverId"));
            case "getTripStudentPointDetailDriver":
                // Here TripId is read as a trip_definition_id; for getStudentsOnPoint below, the
                // same field name is read as an actual_trip_id.
                return tripPoints(tripByDefinition(intOf(form, "TripId")), intOf(form, "ActualTripId"));
            case "getRunningTripInfoDriver":
                return runningTrip(intOf(form, "ActualTripId"), form.get("CurrentLatLong"));
            case "getStudentsOnPoint":
                return studentsOf(tripByActual(intOf(form, "TripId")), intOf(form, "TripId"), intOf(form, "PointId"));
            case "startPointEndPointAttendanceList":
                // PointId 0 asks studentsOf for the whole run.
                return studentsOf(tripByActual(intOf(form, "ActualTripId")), intOf(form, "ActualTripId"), 0);
            case "getPointWiseStudentListForDashboard":
                return studentsOf(tripByDefinition(intOf(form, "TripDefinitionId")), intOf(form, "ActualTripId"),
                        intOf(form, "StudentPointId"));
            case "getStudentInformationByNameOrId":
                return searchStudents(form);
            case "addStudentAttendance":
                // Both attendance methods share one handler and differ only in field names; either
                // may carry a comma-separated list. Boolean.parseBoolean reads anything other than
                // "true" (in any case) as absent.
                return markAttendance(intOf(form, "TripId"), form.get("StudentId"), form.get("QrCodeTag"),
                        Boolean.parseBoolean(form.get("IsPresent")));
            case "addStartPointEndPointAttendance":
                return markAttendance(intOf(form, "ActualTripId"), form.get("StudentIds"), form.get("QrCodeTags"),
                        Boolean.parseBoolean(form.get("IsPresent")));
            case "getActualTripPointStatus":
                return pointStatus(tripByDefinition(intOf(form, "TripDefinitionId")), intOf(form, "ActualTripId"));
            case "addNewTrip":
                return createTrip(form);
            case "getNewImeiNumber":
                return vehicleDevice(intOf(form, "DriverId"));
            default:
                return fail("Unknown method " + method);
        }
    }

    /**
     * The key match ignores case and the spaces around the sent key. A school missing one of the
     * four fields gets a JSON null for it. No match gives SUCCESS with an empty array, not FAIL.
     */
    private JsonObject connect(String activationKey) {
        JsonArray configs = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("schools")) {
            JsonObject school = element.getAsJsonObject();
            // A school without activation_key makes get return null and throw, which becomes a
            // 500.
            if (school.get("activation_key").getAsString().equalsIgnoreCase(activationKey.trim())) {
                JsonObject config = new JsonObject();
                for (String key : new String[]{"IPADDRESS", "SERVERNAME", "SERVERURL", "SENDERID"}) {
                    config.add(key, school.get(key));
                }
                configs.add(config);
            }
        }
        return success(configs);
    }

    private JsonObject register(String mobile) {
        // The mobile number is compared as exact text, so a different spacing or prefix from the
        // data's misses.
        JsonObject driver = find("drivers", "mobile", mobile);
        if (driver == null) {
            return fail("This mobile number is not registered with the school.");
        }
        int driverId = driver.get("DRIVER_ID").getAsInt();
        // %04d pads with zeros, so 42 becomes "0042"; codes range from 0000 to 9999.
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(driverId, otp);
        JsonObject login = new JsonObject();
        login.addProperty("DRIVER_ID", driverId);
        // login later needs both this PASSWORD and this OTP back, exactly as given here.
        login.addProperty("PASSWORD", driver.get("PASSWORD").getAsString());
        login.addProperty("OTP", otp);
        login.addProperty("VEHICLE_ID", driver.get("VEHICLE_ID").getAsInt());
        // vehicleOf gives null when the driver's vehicle is not in the vehicles table, and this
        // line then throws, giving a 500.
        login.addProperty("DEVICE_IMEI_NO", vehicleOf(driver).get("DEVICE_IMEI_NO").getAsString());
        login.addProperty("SCHOOL_ID", driver.get("SCHOOL_ID").getAsInt());
        return success(login);
    }

    private JsonObject login(Map<String, String> form) {
        // The checks run in this order: logout first, with no driver lookup; then an unknown
        // driver gets INVALID; then the licence check; then the OTP and password.
        int driverId = intOf(form, "DriverId");
        if (Boolean.parseBoolean(form.get("Logout"))) {
            // Logout succeeds even for an id that never logged in.
            sessions.remove(driverId);
            JsonObject reply = success(null);
            reply.addProperty("MSG", "Logged out");
            return reply;
        }
        JsonObject driver = find("drivers", "DRIVER_ID", String.valueOf(driverId));
        if (driver == null) {
            return result("INVALID", "This driver is not registered.");
        }
        // This is refused before the OTP is looked at, so a licence-check login fails whatever
        // credentials it carries; LICENSE says EXPIRED next to RESULT FAIL.
        if (Boolean.parseBoolean(form.get("IsLicenceCheck"))) {
            JsonObject reply = fail("Your licence has expired.");
            reply.addProperty("LICENSE", "EXPIRED");
            return reply;
        }
        // The OTP is not used up on success, so the same code works again until a new registration
        // replaces it.
        String otp = otps.get(driverId);
        if (otp == null || !otp.equals(form.get("OTP"))
                || !driver.get("PASSWORD").getAsString().equals(form.get("Password"))) {
            return fail("Invalid verification code.");
        }
        sessions.add(driverId);
        JsonObject reply = success(null);
        reply.addProperty("MSG", "Login successful");
        reply.addProperty("LNGCODE", "en");
        return reply;
    }

    /**
     * today_trips lists every trip of the driver, whatever its days. next_trip_info is the running
     * trip if there is one, else the scheduled trip with the earliest start still ahead, else JSON
     * null. For example, at 07:30 with trips 07:00-08:00 and 14:00-15:00 both scheduled today, the
     * first is running, so its id and detail are returned.
     */
    private JsonObject nextTrip(int driverId) {
        long now = System.currentTimeMillis();
        JsonArray today = new JsonArray();
        JsonObject next = null;
        long nextStart = Long.MAX_VALUE;
        int running = 0;
        for (JsonElement element : data.getAsJsonArray("trips")) {
            JsonObject trip = element.getAsJsonObject();
            if (trip.get("driver_id").getAsInt() != driverId) {
                continue;
            }
            JsonObject detail = tripDetail(trip);
            today.add(detail);
            // For "HH:mm" trips both times are taken on today's date, so a trip cannot span
            // midnight; if its end is before its start, it is never running.
            long start = startOf(trip), end = endOf(trip);
            if (!scheduledOn(trip, start)) {
                continue;
            }
            if (start <= now && now <= end) {
                running = trip.get("actual_trip_id").getAsInt();
                next = detail;
                // MIN_VALUE makes start < nextStart false for every later upcoming trip. A later
                // trip that is also running still takes its place, because the first branch makes
                // no such comparison.
                nextStart = Long.MIN_VALUE;
            } else if (start > now && start < nextStart) {
                next = detail;
                nextStart = start;
            }
        }
        JsonObject info = new JsonObject();
        info.add("today_trips", today);
        info.add("next_trip_info", next);
        // 0 when nothing is running; runningTrip and the other lookups by run id then find a trip
        // only if one has actual_trip_id 0.
        info.addProperty("actual_trip_id", running);
        return success(info);
    }

    /**
     * Times are sent as epoch millis for today. Durations are whole minutes rounded down; for
     * example, 07:00 to 07:45 gives "45 min".
     */
    private JsonObject tripDetail(JsonObject trip) {
        long start = startOf(trip), end = endOf(trip);
        JsonObject detail = new JsonObject();
        detail.addProperty("trip_definition_id", trip.get("trip_definition_id").getAsInt());
        detail.addProperty("trip_name", trip.get("trip_name").getAsString());
        detail.addProperty("trip_type", trip.get("trip_type").getAsString());
        detail.add("schedule_days", trip.get("schedule_days"));
        detail.addProperty("trip_start_time", start);
        detail.addProperty("trip_end_time", end);
        detail.addProperty("trip_duration", ((end - start) / 60000) + " min");
        if (trip.has("drop_start")) {
            // A trip may have a drop run too: "drop_start"/"drop_end", given as "start"/"end" are.
            long dropStart = todayAt(trip.get("drop_start")), dropEnd = todayAt(trip.get("drop_end"));
            detail.addProperty("drop_trip_start_time", dropStart);
            detail.addProperty("drop_trip_end_time", dropEnd);
            detail.addProperty("trip_duration_drop", ((dropEnd - dropStart) / 60000) + " min");
        }
        // Counts students by point membership, not by stored attendance.
        detail.addProperty("no_of_students", studentsOnTrip(trip).size());
        // The trip's driver_id must name a known driver with a known vehicle; otherwise a null
        // makes the whole getDriverNextTrip call a 500.
        JsonObject driver = find("drivers", "DRIVER_ID", trip.get("driver_id").getAsString());
        detail.addProperty("vehicle_no", vehicleOf(driver).get("vehicle_no").getAsString());
        return detail;
    }

    /**
     * Each point's detail is a deep copy of the data's point, with its students and is_visited
     * added, so the loaded data is not changed. A point id missing from the points table gives
     * null from pointsOf and throws here.
     */
    private JsonObject tripPoints(JsonObject trip, int actualTripId) {
        if (trip == null) {
            return fail("Trip not found");
        }
        // Visited comes from the positions reported through getRunningTripInfoDriver for this run,
        // not from attendance.
        Set<Integer> visited = visitedPoints(trip, actualTripId);
        JsonArray details = new JsonArray();
        for (JsonObject point : pointsOf(trip)) {
            JsonObject detail = point.deepCopy();
            int pointId = point.get("student_point_id").getAsInt();
            JsonArray students = new JsonArray();
            for (JsonObject student : studentsOnTrip(trip)) {
                if (student.get("point_id").getAsInt() == pointId) {
                    students.add(studentInfo(student, trip, actualTripId));
                }
            }
            detail.add("students", students);
            detail.addProperty("is_visited", visited.contains(pointId));
            details.add(detail);
        }
        JsonObject list = new JsonObject();
        list.addProperty("total_students", studentsOnTrip(trip).size());
        list.add("point_detail", details);
        return success(list);
    }

    /**
     * A call that carries CurrentLatLong records the position before the status is worked out, so
     * the point it reaches already counts as visited in this reply.
     */
    private JsonObject runningTrip(int actualTripId, String currentLatLong) {
        JsonObject trip = tripByActual(actualTripId);
        if (trip == null) { // no such run (0: none is running): it is not running and has visited nothing
            JsonObject status = new JsonObject();
            status.addProperty("trip_running", false);
            status.add("visited_points", new JsonArray());
            return success(status);
        }
        // Only the first two comma parts are read; for example, "10.5, 20.25" gives [10.5, 20.25].
        // A non-number makes parseDouble throw, which gives a 500 and records nothing.
        if (currentLatLong != null && currentLatLong.contains(",")) {
            String[] parts = currentLatLong.split(",");
            positions.computeIfAbsent(actualTripId, k -> new ArrayList<>())
                    .add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
        }
        long now = System.currentTimeMillis();
        JsonObject status = new JsonObject();
        // Running is judged by schedule day and clock time alone, not by whether any positions
        // have arrived.
        status.addProperty("trip_running", scheduledOn(trip, now) && startOf(trip) <= now && now <= endOf(trip));
        // Gson writes the set of point ids as a JSON array of numbers, in HashSet order.
        status.add("visited_points", gson.toJsonTree(visitedPoints(trip, actualTripId)));
        return success(status);
    }

    /** Students of one point of the run, or of the whole run when pointId is 0. */
    private JsonObject studentsOf(JsonObject trip, int actualTripId, int pointId) {
        if (trip == null) {
            return fail("Trip not found");
        }
        JsonArray students = new JsonArray();
        for (JsonObject student : studentsOnTrip(trip)) {
            // With pointId 0, every student of the run is listed.
            if (pointId == 0 || student.get("point_id").getAsInt() == pointId) {
                students.add(studentInfo(student, trip, actualTripId));
            }
        }
        // The whole-run list is taken where the run's students all are: a pickup's last point (the
        // school), a drop's first point.
        List<JsonObject> runPoints = pointsOf(trip);
        // Any trip_type other than Pickup, in any case, is treated as a drop here.
        boolean pickup = trip.get("trip_type").getAsString().equalsIgnoreCase("Pickup");
        // For pointId 0, a trip with no points makes get throw, giving a 500. A non-zero id is
        // looked up in the whole points table, even if the point is not on this trip. An unknown
        // id leaves the name and address empty.
        JsonObject point = pointId == 0 ? runPoints.get(pickup ? runPoints.size() - 1 : 0)
                : find("points", "student_point_id", String.valueOf(pointId));
        JsonObject pointInfo = new JsonObject();
        pointInfo.addProperty("point_name", point == null ? "" : point.get("point_name").getAsString());
        pointInfo.addProperty("point_address", point == null ? "" : point.get("location").getAsString());
        pointInfo.addProperty("trip_type", trip.get("trip_type").getAsString());
        JsonObject reply = new JsonObject();
        reply.add("student_info", students);
        reply.add("point_info", pointInfo);
        return success(reply);
    }

    /**
     * Matches any of three filters: a case-insensitive substring of "first last", an exact student
     * id, or an exact tag. For example, "an" matches a student named Anna. An empty name matches
     * nobody by name, so an empty form finds nothing. Students are searched across all the data,
     * not just the run.
     */
    private JsonObject searchStudents(Map<String, String> form) {
        String name = form.getOrDefault("StudentName", "").trim().toLowerCase();
        Set<String> ids = splitList(form.get("StudentIds"));
        Set<String> tags = splitList(form.get("QrCodes"));
        int actualTripId = intOf(form, "ActualTripId");
        // An unknown run id leaves trip null. Students are still returned, but other_trip_student
        // is false and no action is set.
        JsonObject trip = tripByActual(actualTripId);
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            String fullName = (student.get("first_name").getAsString() + " " + student.get("last_name").getAsString()).toLowerCase();
            if ((!name.isEmpty() && fullName.contains(name))
                    || ids.contains(student.get("student_id").getAsString())
                    || tags.contains(student.get("tag").getAsString())) {
                found.add(studentInfo(student, trip, actualTripId));
            }
        }
        return success(found);
    }

    /**
     * Nothing is stored unless the lookup finds at least as many students as the longer of the id
     * and tag lists. For example, ids "3,99" with 99 unknown find one of two and fail. A student
     * named by both id and tag is counted once.
     */
    private JsonObject markAttendance(int actualTripId, String studentIds, String tags, boolean present) {
        Set<String> ids = splitList(studentIds);
        Set<String> qrTags = splitList(tags);
        List<Integer> marked = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            if (ids.contains(student.get("student_id").getAsString()) || qrTags.contains(student.get("tag").getAsString())) {
                marked.add(student.get("student_id").getAsInt());
            }
        }
        // Empty lists also fail, since nothing is marked.
        if (marked.isEmpty() || marked.size() < Math.max(ids.size(), qrTags.size())) {
            return fail("Student not found");
        }
        // The run id is not checked against the trips. A later mark for the same student
        // overwrites the earlier one, so present then absent leaves absent.
        Map<Integer, Boolean> run = attendance.computeIfAbsent(actualTripId, k -> new HashMap<>());
        for (int id : marked) {
            run.put(id, present);
        }
        JsonObject reply = success(null);
        reply.addProperty("MSG", "Attendance saved");
        return reply;
    }

    /**
     * Each point is Visited if a reported position came within 100 m of it. Otherwise it is Missed
     * if a later point was visited or today's end time has passed, else Upcoming. For example,
     * with points A, B and C and only C visited, A and B are Missed and C is Visited.
     */
    private JsonObject pointStatus(JsonObject trip, int actualTripId) {
        if (trip == null) {
            return fail("Trip not found");
        }
        Set<Integer> visited = visitedPoints(trip, actualTripId);
        List<JsonObject> points = pointsOf(trip);
        int lastVisited = -1;
        for (int i = 0; i < points.size(); i++) {
            if (visited.contains(points.get(i).get("student_point_id").getAsInt())) {
                lastVisited = i;
            }
        }
        // Compares with today's end time, so for an "HH:mm" trip every unvisited point reads
        // Missed after that clock time each day, whatever the schedule.
        boolean over = System.currentTimeMillis() > endOf(trip);
        JsonArray stops = new JsonArray();
        for (int i = 0; i < points.size(); i++) {
            int pointId = points.get(i).get("student_point_id").getAsInt();
            int count = 0;
            for (JsonObject student : studentsOnTrip(trip)) {
                if (student.get("point_id").getAsInt() == pointId) {
                    count++;
                }
            }
            JsonObject stop = new JsonObject();
            stop.addProperty("point_id", pointId);
            stop.addProperty("point_status", visited.contains(pointId) ? "Visited"
                    : (i < lastVisited || over) ? "Missed" : "Upcoming");
            // The count is sent as a string.
            stop.addProperty("students", String.valueOf(count));
            // The first point is typed Start and the last End; those between take the trip_type. A
            // one-point trip gets Start only, because i == 0 is tested first.
            stop.addProperty("type", i == 0 ? "Start" : i == points.size() - 1 ? "End" : trip.get("trip_type").getAsString());
            stops.add(stop);
        }
        return success(stops);
    }

    /**
     * Route and stops arrive as encoded polylines and are stored decoded as [lat, lng] pairs.
     * PathTime and PointTime are kept as sent, or JSON null when absent. Nothing is added to the
     * trips table, so getDriverNextTrip does not list created trips.
     */
    private JsonObject createTrip(Map<String, String> form) {
        String name = form.getOrDefault("TripName", "").trim();
        // If a malformed string's last chunk still has the continuation bit, decoding runs past
        // the end and throws StringIndexOutOfBoundsException, which gives a 500.
        List<double[]> route = decodePolyline(form.getOrDefault("PathLatlong", ""));
        List<double[]> stops = decodePolyline(form.getOrDefault("PointLatlong", ""));
        if (name.isEmpty() || route.isEmpty() || stops.isEmpty()) {
            return fail("Trip name and points are required.");
        }
        JsonObject trip = new JsonObject();
        trip.addProperty("trip_name", name);
        // A missing or non-numeric DriverId is stored as 0.
        trip.addProperty("driver_id", intOf(form, "DriverId"));
        trip.add("route", gson.toJsonTree(route));
        trip.add("stops", gson.toJsonTree(stops));
        trip.addProperty("path_time", form.get("PathTime"));
        trip.addProperty("point_time", form.get("PointTime"));
        createdTrips.add(trip);
        JsonObject reply = success(null);
        reply.addProperty("MSG", "Trip saved");
        return reply;
    }

    private JsonObject vehicleDevice(int driverId) {
        // Gives the same vehicle data that register returns, without making an OTP.
        JsonObject driver = find("drivers", "DRIVER_ID", String.valueOf(driverId));
        if (driver == null) {
            return result("INVALID", "This driver is not registered.");
        }
        JsonObject vehicle = vehicleOf(driver);
        JsonObject device = new JsonObject();
        device.addProperty("VEHICLE_ID", vehicle.get("VEHICLE_ID").getAsInt());
        device.addProperty("DEVICE_IMEI_NO", vehicle.get("DEVICE_IMEI_NO").getAsString());
        return success(device);
    }

    private JsonObject studentInfo(JsonObject student, JsonObject trip, int actualTripId) {
        // Copies the student, so point_id can be dropped from the reply without touching the data.
        // is_attend is true only for a stored present mark for this run; no mark and an absent
        // mark both give false.
        JsonObject info = student.deepCopy();
        info.remove("point_id");
        Boolean present = attendance.computeIfAbsent(actualTripId, k -> new HashMap<>()).get(student.get("student_id").getAsInt());
        info.addProperty("is_attend", present != null && present);
        // True when the student's point is not one of the trip's points; with no trip it is false.
        info.addProperty("other_trip_student", trip != null && !studentsOnTrip(trip).contains(student));
        if (trip != null) {
            // boards on a pickup, steps out on a drop
            info.addProperty("action", trip.get("trip_type").getAsString());
        }
        return info;
    }

    /**
     * Checks every reported position against every point of the trip. A point within 100 m of any
     * position, however old, counts as visited. Positions are kept per run id, so another run of
     * the same definition starts with nothing visited.
     */
    private Set<Integer> visitedPoints(JsonObject trip, int actualTripId) {
        Set<Integer> visited = new HashSet<>();
        for (double[] position : positions.getOrDefault(actualTripId, new ArrayList<>())) {
            for (JsonObject point : pointsOf(trip)) {
                if (distanceMeters(position[0], position[1], point.get("latitude").getAsDouble(),
                        point.get("longitude").getAsDouble()) <= 100) {
                    visited.add(point.get("student_point_id").getAsInt());
                }
            }
        }
        return visited;
    }

    /**
     * Keeps the trip's order of point ids, which studentsOf and pointStatus use to find the first
     * and last points; an id missing from the points table gives a null entry.
     */
    private List<JsonObject> pointsOf(JsonObject trip) {
        List<JsonObject> points = new ArrayList<>();
        for (JsonElement id : trip.getAsJsonArray("points")) {
            points.add(find("points", "student_point_id", id.getAsString()));
        }
        return points;
    }

    /**
     * A student belongs to the trip when the student's point is one of the trip's points; the
     * students are kept in data order.
     */
    private List<JsonObject> studentsOnTrip(JsonObject trip) {
        Set<Integer> pointIds = new HashSet<>();
        for (JsonElement id : trip.getAsJsonArray("points")) {
            pointIds.add(id.getAsInt());
        }
        List<JsonObject> students = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("students")) {
            if (pointIds.contains(element.getAsJsonObject().get("point_id").getAsInt())) {
                students.add(element.getAsJsonObject());
            }
        }
        return students;
    }

    private JsonObject tripByDefinition(int definitionId) {
        return find("trips", "trip_definition_id", String.valueOf(definitionId));
    }

    private JsonObject tripByActual(int actualTripId) {
        // An id of 0, which intOf gives for a missing field, finds a trip only if one has
        // actual_trip_id 0.
        return find("trips", "actual_trip_id", String.valueOf(actualTripId));
    }

    private JsonObject vehicleOf(JsonObject driver) {
        return find("vehicles", "VEHICLE_ID", driver.get("VEHICLE_ID").getAsString());
    }

    /**
     * A linear search that compares the field as text, so the number 7 in the data matches "7".
     * The first match wins, and null means none. A table missing from the data makes the loop
     * throw.
     */
    private JsonObject find(String table, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(table)) {
            JsonElement field = element.getAsJsonObject().get(key);
            if (field != null && field.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether the trip runs on the day of the given time (schedule_days: Calendar.DAY_OF_WEEK numbers). */
    private boolean scheduledOn(JsonObject trip, long time) {
        // Uses the JVM's default time zone; DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in
        // every locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        for (JsonElement day : trip.getAsJsonArray("schedule_days")) {
            if (day.getAsInt() == weekDay) {
                return true;
            }
        }
        return false;
    }

    private long startOf(JsonObject trip) {
        return todayAt(trip.get("start"));
    }

    private long endOf(JsonObject trip) {
        return todayAt(trip.get("end"));
    }

    /** "HH:mm" is that clock time today; a number is taken as epoch millis. */
    private static long todayAt(JsonElement time) {
        if (time.getAsJsonPrimitive().isNumber()) {
            return time.getAsLong();
        }
        // Calendar is lenient, so "25:00" rolls over into 01:00 tomorrow; a string without a colon
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = time.getAsString().split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Haversine distance on a sphere of radius 6,371 km. For example, 0.001 degrees of latitude is
     * about 111 m, just over the 100 m that counts as visited.
     */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Reads the encoded polyline format: per point, zigzag-folded deltas in 5-bit chunks, 1e5 precision. */
    static List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        // Each point is stored as a delta from the one before, so the running sums carry across
        // the loop.
        long lat = 0, lng = 0;
        while (index < encoded.length()) {
            long[] value = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0, chunk;
                do {
                    // Each character minus 63 is a 6-bit chunk. The low 5 bits are data, least
                    // significant first, and the 0x20 bit says more chunks follow.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (long) (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Undoes the zigzag: an even value is a non-negative half, and an odd one is
                // negative. For example, 3 gives ~1 = -2, and 4 gives 2.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            // The sums are in units of 1e-5 degrees; for example, 3850000 is 38.5 degrees.
            points.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return points;
    }

    /**
     * Trims each item and drops blanks and the literal text "null"; for example, "3, null,,7"
     * gives {3, 7}. A null input gives an empty set.
     */
    private static Set<String> splitList(String list) {
        Set<String> items = new HashSet<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty() && !item.trim().equals("null")) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * A missing, blank or non-numeric field reads as 0; for example, " 12 " gives 12 and "12a"
     * gives 0.
     */
    private static int intOf(Map<String, String> form, String key) {
        try {
            return Integer.parseInt(form.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A null payload leaves DATA out entirely rather than sending null. MSG starts empty, and
     * callers overwrite it with addProperty.
     */
    private static JsonObject success(JsonElement payload) {
        JsonObject reply = result("SUCCESS", "");
        if (payload != null) {
            reply.add("DATA", payload);
        }
        return reply;
    }

    private static JsonObject fail(String message) {
        return result("FAIL", message);
    }

    private static JsonObject result(String result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("RESULT", result);
        reply.addProperty("MSG", message);
        return reply;
    }

    /**
     * Splits on & and then on the first =, URL-decoding both sides, so + becomes a space. A key
     * without = maps to "", and a repeated key keeps its last value.
     */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body. A length of 0, as for an empty photo file, makes
        // HttpServer switch to chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream finishes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
