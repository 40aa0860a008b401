/*
 * Runs one process-wide loopback HTTP server that answers iCloud web calls for a single account,
 * loaded from account.json and the photos and drive folders beside it. The first path segment of
 * each request names the host being imitated. install() creates the server only once, but replaces
 * the account state on every call, and sets the system property from which the app takes its base
 * URL. Requests are handled one at a time under the current instance's lock. A sign-in hands out a
 * session token, which an account login can trade once for a web-auth cookie. Every call other
 * than sign-in, account login and /B/ downloads must carry that cookie. Photo and document
 * listings register random tokens, which the /B/ route later maps back to files on disk.
 */
package com.velnenor.xperiatransfermobile2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnenor.xperiatransfer.libicloudweb.ICloudStageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for Apple's iCloud web service (stubs/host): an HTTP server on the loopback address
 * holding one account of the user's own, read from {@code stubs/host/icloud/} (see the README):
 * {@code account.json} with the Apple ID, password, verification code, contacts, calendars and
 * events; {@code photos/} with the photo library (photos and videos); {@code drive/} with the
 * iCloud Drive folders and documents; {@code contacts/} with contact photos.
 *
 * <p>It answers as Apple's service does: the sign-in with two-factor code of idmsa.apple.com
 * (wrong Apple ID or password 401, locked account 403, wrong code 400, too many codes sent 429),
 * the account login and session validation of setup.icloud.com (cookies
 * X-APPLE-WEBAUTH-USER/-TOKEN, which every web service call must carry), the contacts and calendar
 * services, the photo library's CloudKit database (zones, records by rank as asset and master
 * pairs) and the Drive services (folder listings, download tokens), and the signed download URLs
 * of photos and documents. An account with "domainToUse" (iCloud.com.cn) is sent from
 * setup.icloud.com to the China hosts (*.cn) at its account login. Every host H is served at
 * {@code http://127.0.0.1:PORT/H/...}; the app reaches it through the system property
 * {@link ICloudStageHandler#SERVER_PROPERTY}, which {@link #install()} sets.
 */
public final class ICloudStandIn {

    /** The account description. */
    public static final File ACCOUNT_DIR = new File("stubs/host/icloud");

    private static final String ZONE = "com.apple.CloudDocs";

    private static final String ROOT = "FOLDER::" + ZONE + "::root";

    private static HttpServer sServer;

    private static ICloudStandIn sCurrent;

    private final SecureRandom mRandom = new SecureRandom();

    private final String mBase;

    private final JSONObject mAccount;

    /** Pending two-factor sign-ins by X-Apple-ID-Session-Id: their scnt, and whether verified. */
    private final Map<String, String> mScntBySession = new HashMap<>();

    private final Set<String> mVerifiedSessions = new HashSet<>();

    /** Session tokens given out by the sign-in and not yet used for an account login. */
    private final Set<String> mSessionTokens = new HashSet<>();

    /** Values of the X-APPLE-WEBAUTH-TOKEN cookie of signed-in web sessions. */
    private final Set<String> mWebAuthTokens = new HashSet<>();

    /** Files behind the signed download URLs given out. */
    private final Map<String, File> mDownloads = new HashMap<>();

    private int mCodesSent;

    private ICloudStandIn(String base, JSONObject account) {
        mBase = base;
        mAccount = account;
    }

    /**
     * Starts the server (once per process) with the account as described, and points the app at
     * it. Every call starts the account afresh: no sessions, no codes sent.
     */
    public static synchronized void install() {
        try {
            if (sServer == null) {
                sServer = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                sServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "icloud-stand-in");
                    thread.setDaemon(true);
                    return thread;
                }));
                sServer.createContext("/", exchange -> current().handle(exchange));
                sServer.start();
            }
            String base = "http://127.0.0.1:" + sServer.getAddress().getPort();
            String text = new String(Files.readAllBytes(new File(ACCOUNT_DIR, "account.json")
                    .toPath()), StandardCharsets.UTF_8);
            sCurrent = new ICloudStandIn(base, new JSONObject(text));
            ShadowSystemProperties.override(ICloudStageHandler.SERVER_PROPERTY, base);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("iCloud stand-in: " + e, e);
        }
    }

    /** The loopback server that stands in for every host (WebStandIn adds its sites to it). */
    static synchronized HttpServer server() {
        return sServer;
    }

    /** The account as loaded; a change to it (a locked account, a lower code limit) counts. */
    public static synchronized JSONObject account() {
        return current().mAccount;
    }

    /** Takes the service off the network: connections are refused until the next install. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static synchronized ICloudStandIn current() {
        return sCurrent;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String host = path.substring(1, slash < 0 ? path.length() : slash);
            String route = slash < 0 ? "/" : path.substring(slash);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            answer(exchange, host, route, query, body);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String host, String route,
            Map<String, String> query, String body) throws IOException, JSONException {
        if (route.equals("/appleauth/auth/signin")) {
            signIn(exchange, new JSONObject(body));
        } else if (route.equals("/appleauth/auth")) {
            sendCode(exchange);
        } else if (route.equals("/appleauth/auth/verify/trusteddevice/securitycode")) {
            verifyCode(exchange, new JSONObject(body));
        } else if (route.equals("/appleauth/auth/2sv/trust")) {
            trust(exchange);
        } else if (route.equals("/setup/ws/1/accountLogin")) {
            String domain = mAccount.optString("domainToUse");
            if (!domain.isEmpty() && !host.endsWith(".cn")) {
                // An account of iCloud in China is sent to its own hosts.
                send(exchange, 200, new JSONObject().put("domainToUse", domain));
            } else {
                accountLogin(exchange, new JSONObject(body));
            }
        } else if (route.startsWith("/B/")) {
            download(exchange, route);
        } else if (!mWebAuthTokens.contains(cookie(exchange, "X-APPLE-WEBAUTH-TOKEN"))) {
            // Every other call belongs to a signed-in web session.
            send(exchange, route.startsWith("/setup/") ? 421 : 401,
                    new JSONObject().put("error", "Invalid global session"));
        } else if (route.equals("/setup/ws/1/validate")) {
            send(exchange, 200, accountBody());
        } else if (route.equals("/co/contacts")) {
            contacts(exchange, query);
        } else if (route.startsWith("/co/photo/")) {
            contactPhoto(exchange, route.substring("/co/photo/".length()));
        } else if (route.equals("/ca/startup")) {
            collections(exchange);
        } else if (route.equals("/ca/events")) {
            events(exchange, query);
        } else if (route.startsWith("/ca/eventdetail/")) {
            eventDetail(exchange, route.substring("/ca/eventdetail/".length()).split("/"));
        } else if (route.endsWith("/private/zones/list")) {
            send(exchange, 200, new JSONObject().put("zones", new JSONArray().put(new JSONObject()
                    .put("zoneID", new JSONObject().put("zoneName", "PrimarySync")
                            .put("ownerRecordName", owner())
                            .put("zoneType", "REGULAR_CUSTOM_ZONE"))
                    .put("syncToken", token()))));
        } else if (route.endsWith("/private/records/query")) {
            photoRecords(exchange, new JSONObject(body));
        } else if (route.equals("/retrieveItemDetailsInFolders")) {
            folders(exchange, new JSONArray(body));
        } else if (route.equals("/ws/" + ZONE + "/download/batch")) {
            downloadTokens(exchange, new JSONArray(body));
        } else {
            send(exchange, 404, new JSONObject().put("error", "No such service: " + route));
        }
    }

    // Sign-in (idmsa.apple.com)

    private void signIn(HttpExchange exchange, JSONObject request) throws IOException,
            JSONException {
        if (!mAccount.getString("appleId").equalsIgnoreCase(request.optString("accountName"))
                || !mAccount.getString("password").equals(request.optString("password"))) {
            send(exchange, 401, serviceError("-20101",
                    "Your Apple ID or password was incorrect."));
            return;
        }
        if (mAccount.optBoolean("locked")) {
            send(exchange, 403, serviceError("-20209",
                    "This Apple ID has been locked for security reasons."));
            return;
        }
        String session = token();
        String scnt = token();
        exchange.getResponseHeaders().add("X-Apple-ID-Session-Id", session);
        exchange.getResponseHeaders().add("scnt", scnt);
        exchange.getResponseHeaders().add("X-Apple-ID-Account-Country",
                mAccount.getJSONObject("dsInfo").getString("countryCode"));
        if (mAccount.optBoolean("twoFactor")) {
            mScntBySession.put(session, scnt);
            send(exchange, 409, new JSONObject().put("authType", "hsa2"));
        } else {
            exchange.getResponseHeaders().add("X-Apple-Session-Token", sessionToken());
            send(exchange, 200, new JSONObject().put("authType", "non-sa"));
        }
    }

    /** The pending two-factor session the request names, or null. */
    private String twoFactorSession(HttpExchange exchange) {
        String session = exchange.getRequestHeaders().getFirst("X-Apple-ID-Session-Id");
        String scnt = mScntBySession.get(session);
        return scnt != null && scnt.equals(exchange.getRequestHeaders().getFirst("scnt"))
                ? session : null;
    }

    /** Sends the verification code to the account's trusted device. */
    private void sendCode(HttpExchange exchange) throws IOException, JSONException {
        if (twoFactorSession(exchange) == null) {
            send(exchange, 401, serviceError("-20101", "Session expired."));
            return;
        }
        if (mCodesSent >= mAccount.getInt("codeRequestLimit")) {
            send(exchange, 429, serviceError("-22981", "Too many verification codes have been"
                    + " sent. Enter the last code you received or try again later."));
            return;
        }
        mCodesSent++;
        System.out.println("> iCloud stand-in: the trusted device of "
                + mAccount.getString("appleId") + " shows the verification code "
                + mAccount.getString("verificationCode"));
        send(exchange, 200, new JSONObject().put("trustedDeviceCount", 1)
                .put("securityCode", new JSONObject().put("length", 6)
                        .put("tooManyCodesSent", false).put("securityCodeLocked", false))
                .put("authenticationType", "hsa2"));
    }

    private void verifyCode(HttpExchange exchange, JSONObject request) throws IOException,
            JSONException {
        String session = twoFactorSession(exchange);
        if (session == null) {
            send(exchange, 401, serviceError("-20101", "Session expired."));
        } else if (mCodesSent == 0 || !mAccount.getString("verificationCode").equals(
                request.getJSONObject("securityCode").optString("code"))) {
            send(exchange, 400, new JSONObject().put("service_errors", new JSONArray().put(
                    new JSONObject().put("code", "-21669")
                            .put("message", "Incorrect verification code."))));
        } else {
            mVerifiedSessions.add(session);
            send(exchange, 204, null);
        }
    }

    private void trust(HttpExchange exchange) throws IOException, JSONException {
        String session = twoFactorSession(exchange);
        if (session == null || !mVerifiedSessions.remove(session)) {
            send(exchange, 401, serviceError("-20101", "Session expired."));
            return;
        }
        mScntBySession.remove(session);
        exchange.getResponseHeaders().add("X-Apple-Session-Token", sessionToken());
        send(exchange, 204, null);
    }

    private String sessionToken() {
        String token = token();
        mSessionTokens.add(token);
        return token;
    }

    private static JSONObject serviceError(String code, String message) throws JSONException {
        return new JSONObject().put("serviceErrors", new JSONArray().put(
                new JSONObject().put("code", code).put("message", message)));
    }

    // Account (setup.icloud.com)

    private void accountLogin(HttpExchange exchange, JSONObject request) throws IOException,
            JSONException {
        if (!mSessionTokens.remove(request.optString("dsWebAuthToken"))) {
            send(exchange, 421, new JSONObject().put("success", false)
                    .put("error", "Invalid global session"));
            return;
        }
        String webAuth = token();
        mWebAuthTokens.add(webAuth);
        exchange.getResponseHeaders().add("Set-Cookie", "X-APPLE-WEBAUTH-USER=d"
                + mAccount.getJSONObject("dsInfo").getString("dsid") + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Set-Cookie", "X-APPLE-WEBAUTH-TOKEN=" + webAuth
                + "; Path=/; HttpOnly");
        send(exchange, 200, accountBody());
    }

    private JSONObject accountBody() throws JSONException {
        JSONObject services = new JSONObject();
        for (String[] service : new String[][] {{"contacts", "p01-contactsws.icloud.com"},
                {"calendar", "p01-calendarws.icloud.com"},
                {"ckdatabasews", "p01-ckdatabasews.icloud.com"},
                {"drivews", "p01-drivews.icloud.com"}, {"docws", "p01-docws.icloud.com"}}) {
            services.put(service[0], new JSONObject().put("url", mBase + "/" + service[1])
                    .put("status", "active"));
        }
        return new JSONObject().put("dsInfo", mAccount.getJSONObject("dsInfo"))
                .put("webservices", services).put("isExtendedLogin", true)
                .put("hasMinimumDeviceForPhotosWeb", true);
    }

    // Contacts

    private void contacts(HttpExchange exchange, Map<String, String> query) throws IOException,
            JSONException {
        JSONArray all = mAccount.getJSONArray("contacts");
        int offset = Integer.parseInt(query.get("offset"));
        int limit = Integer.parseInt(query.get("limit"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + limit; i++) {
            JSONObject contact = new JSONObject(all.getJSONObject(i).toString());
            String id = id("contact:" + i);
            contact.put("contactId", id).put("etag", "C" + i).put("isCompany", false);
            if (contact.remove("photoFile") != null) {
                contact.put("photo", new JSONObject().put("url", mBase
                        + "/p01-contactsws.icloud.com/co/photo/" + id)
                        .put("crop", new JSONObject().put("x", 0).put("y", 0)));
            }
            page.put(contact);
        }
        send(exchange, 200, new JSONObject().put("contacts", page));
    }

    private void contactPhoto(HttpExchange exchange, String id) throws IOException,
            JSONException {
        JSONArray all = mAccount.getJSONArray("contacts");
        for (int i = 0; i < all.length(); i++) {
            String file = all.getJSONObject(i).optString("photoFile");
            if (id.equals(id("contact:" + i)) && !file.isEmpty()) {
                sendFile(exchange, new File(ACCOUNT_DIR, file));
                return;
            }
        }
        send(exchange, 404, null);
    }

    // Calendar

    private void collections(HttpExchange exchange) throws IOException, JSONException {
        JSONArray calendars = mAccount.getJSONArray("calendars");
        JSONArray collections = new JSONArray();
        for (int i = 0; i < calendars.length(); i++) {
            collections.put(new JSONObject(calendars.getJSONObject(i).toString())
                    .put("ctag", "FT=-@RU=" + i).put("enabled", true).put("order", i + 1)
                    .put("objectType", "personal"));
        }
        send(exchange, 200, new JSONObject().put("Collection", collections));
    }

    /** The events that start within the dates asked for (both ends included). */
    private void events(HttpExchange exchange, Map<String, String> query) throws IOException,
            JSONException {
        LocalDate from = LocalDate.parse(query.get("startDate"));
        LocalDate to = LocalDate.parse(query.get("endDate"));
        JSONArray events = mAccount.getJSONArray("events");
        JSONArray found = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            LocalDate day = start(events.getJSONObject(i)).toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) {
                found.put(event(events.getJSONObject(i), false));
            }
        }
        send(exchange, 200, new JSONObject().put("Event", found));
    }

    private void eventDetail(HttpExchange exchange, String[] ids) throws IOException,
            JSONException {
        JSONArray events = mAccount.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (ids.length != 2 || !ids[0].equals(event.getString("calendar"))
                    || !ids[1].equals(event.getString("guid"))) {
                continue;
            }
            String guid = event.getString("guid");
            JSONArray invitees = new JSONArray();
            JSONArray described = event.optJSONArray("invitees");
            for (int j = 0; described != null && j < described.length(); j++) {
                invitees.put(new JSONObject(described.getJSONObject(j).toString())
                        .put("guid", guid + ":" + j).put("pGuid", guid)
                        .put("isMe", false).put("isOrganizer", false));
            }
            JSONArray alarms = new JSONArray();
            if (event.has("alarmMinutesBefore")) {
                alarms.put(new JSONObject().put("guid", guid + ":alarm").put("pGuid", guid)
                        .put("measurement", new JSONObject().put("before", true).put("weeks", 0)
                                .put("days", 0).put("hours", 0).put("seconds", 0)
                                .put("minutes", event.getInt("alarmMinutesBefore"))));
            }
            send(exchange, 200, new JSONObject().put("Event", new JSONArray()
                    .put(event(event, true))).put("Invitee", invitees).put("Alarm", alarms));
            return;
        }
        send(exchange, 404, new JSONObject().put("error", "No such event"));
    }

    /** An event as the calendar service lists it, or with its details. */
    private JSONObject event(JSONObject described, boolean details) throws JSONException {
        LocalDateTime start = start(described);
        boolean allDay = described.optBoolean("allDay");
        int duration = allDay ? 24 * 60 : described.optInt("duration", 60);
        JSONObject event = new JSONObject().put("guid", described.getString("guid"))
                .put("pGuid", described.getString("calendar"))
                .put("title", described.getString("title"))
                .put("startDate", dateArray(start))
                .put("endDate", dateArray(start.plusMinutes(duration)))
                .put("tz", described.optString("tz", allDay ? "floating" : "UTC"))
                .put("duration", duration).put("allDay", allDay)
                .put("recurrenceMaster", false).put("recurrenceException", false);
        if (details) {
            event.put("location", described.optString("location"))
                    .put("description", described.optString("description"));
        }
        return event;
    }

    /** The start; a year "Y" or "Y+n" counts from this year, so the events stay current. */
    private static LocalDateTime start(JSONObject event) throws JSONException {
        String text = event.getString("start");
        if (text.startsWith("Y")) {
            int dash = text.indexOf('-');
            int offset = dash > 1 ? Integer.parseInt(text.substring(2, dash)) : 0;
            text = (LocalDate.now().getYear() + offset) + text.substring(dash);
        }
        return LocalDateTime.parse(text);
    }

    /** Apple's date array: yyyymmdd, year, month, day, hour, minute, minutes of the day. */
    private static JSONArray dateArray(LocalDateTime time) {
        return new JSONArray(Arrays.asList(time.getYear() * 10000 + time.getMonthValue() * 100
                        + time.getDayOfMonth(), time.getYear(), time.getMonthValue(),
                time.getDayOfMonth(), time.getHour(), time.getMinute(),
                time.getHour() * 60 + time.getMinute()));
    }

    // Photos (CloudKit database)

    private String owner() throws JSONException {
        return "_" + id("owner:" + mAccount.getJSONObject("dsInfo").getString("dsid"))
                .replace("-", "").toLowerCase(Locale.US);
    }

    /**
     * One asset record and one master record per item of the library, from the asset at rank
     * startRank on, as many records as resultsLimit allows.
     */
    private void photoRecords(HttpExchange exchange, JSONObject request) throws IOException,
            JSONException {
        if (!owner().equals(request.getJSONObject("zoneID").optString("ownerRecordName"))) {
            send(exchange, 400, new JSONObject().put("serverErrorCode", "ZONE_NOT_FOUND"));
            return;
        }
        int rank = 0;
        JSONArray filters = request.getJSONObject("query").getJSONArray("filterBy");
        for (int i = 0; i < filters.length(); i++) {
            if ("startRank".equals(filters.getJSONObject(i).getString("fieldName"))) {
                rank = filters.getJSONObject(i).getJSONObject("fieldValue").getInt("value");
            }
        }
        File[] library = files(new File(ACCOUNT_DIR, "photos"));
        JSONArray records = new JSONArray();
        int end = Math.min(library.length, rank + request.getInt("resultsLimit") / 2);
        for (int i = rank; i < end; i++) {
            File file = library[i];
            String master = id("master:" + file.getName());
            records.put(new JSONObject().put("recordName", id("asset:" + file.getName()))
                    .put("recordType", "CPLAsset")
                    .put("fields", new JSONObject().put("masterRef", new JSONObject()
                            .put("value", new JSONObject().put("recordName", master)))));
            String token = download(file);
            records.put(new JSONObject().put("recordName", master).put("recordType", "CPLMaster")
                    .put("fields", new JSONObject()
                            .put("filenameEnc", new JSONObject().put("type", "ENCRYPTED_BYTES")
                                    .put("value", Base64.getEncoder().encodeToString(
                                            file.getName().getBytes(StandardCharsets.UTF_8))))
                            .put("resOriginalRes", new JSONObject().put("type", "ASSETID")
                                    .put("value", new JSONObject().put("size", file.length())
                                            .put("downloadURL", mBase
                                                    + "/cvws.icloud-content.com/B/" + token
                                                    + "/${f}?o=" + token)))));
        }
        send(exchange, 200, new JSONObject().put("records", records)
                .put("syncToken", token()));
    }

    // iCloud Drive

    private void folders(HttpExchange exchange, JSONArray request) throws IOException,
            JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < request.length(); i++) {
            String drivewsid = request.getJSONObject(i).getString("drivewsid");
            File folder = driveItem(drivewsid);
            if (folder == null || !folder.isDirectory()) {
                answer.put(new JSONObject().put("drivewsid", drivewsid)
                        .put("status", "ID_INVALID"));
                continue;
            }
            JSONArray items = new JSONArray();
            for (File child : files(folder)) {
                items.put(driveItem(child, drivewsid));
            }
            answer.put(driveItem(folder, null).put("numberOfItems", items.length())
                    .put("items", items));
        }
        send(exchange, 200, answer);
    }

    private JSONObject driveItem(File file, String parent) throws JSONException {
        String docwsid = docwsid(file);
        String name = file.getName();
        JSONObject item = new JSONObject().put("docwsid", docwsid).put("zone", ZONE)
                .put("etag", Long.toHexString(file.lastModified()));
        if (parent != null) {
            item.put("parentId", parent);
        }
        if (file.isDirectory()) {
            return item.put("drivewsid", "root".equals(docwsid) ? ROOT
                    : "FOLDER::" + ZONE + "::" + docwsid).put("type", "FOLDER")
                    .put("name", "root".equals(docwsid) ? "" : name);
        }
        int dot = name.lastIndexOf('.');
        return item.put("drivewsid", "FILE::" + ZONE + "::" + docwsid).put("type", "FILE")
                .put("name", dot > 0 ? name.substring(0, dot) : name)
                .put("extension", dot > 0 ? name.substring(dot + 1) : "")
                .put("size", file.length());
    }

    private void downloadTokens(HttpExchange exchange, JSONArray request) throws IOException,
            JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < request.length(); i++) {
            String id = request.getJSONObject(i).getString("document_id");
            File file = driveItem("FILE::" + ZONE + "::" + id);
            if (file == null || !file.isFile()) {
                answer.put(new JSONObject().put("document_id", id)
                        .put("error_code", "NOT_FOUND"));
                continue;
            }
            String token = download(file);
            answer.put(new JSONObject().put("document_id", id).put("data_token", new JSONObject()
                    .put("url", mBase + "/cvws.icloud-content.com/B/" + token + "/"
                            + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20")
                            + "?o=" + token)
                    .put("token", token).put("signature", id("signature:" + token))));
        }
        send(exchange, 200, answer);
    }

    /** The file or folder of the account's Drive that a drivewsid names, or null. */
    private File driveItem(String drivewsid) {
        File root = new File(ACCOUNT_DIR, "drive");
        if (ROOT.equals(drivewsid)) {
            return root;
        }
        List<File> queue = new ArrayList<>(Arrays.asList(files(root)));
        while (!queue.isEmpty()) {
            File file = queue.remove(0);
            String kind = file.isDirectory() ? "FOLDER::" : "FILE::";
            if ((kind + ZONE + "::" + docwsid(file)).equals(drivewsid)) {
                return file;
            }
            if (file.isDirectory()) {
                queue.addAll(Arrays.asList(files(file)));
            }
        }
        return null;
    }

    private static String docwsid(File file) {
        String root = new File(ACCOUNT_DIR, "drive").getPath();
        String path = file.getPath();
        return path.equals(root) ? "root" : id("drive:" + path.substring(root.length()));
    }

    // Downloads (signed URLs)

    private String download(File file) {
        String token = token();
        mDownloads.put(token, file);
        return token;
    }

    private void download(HttpExchange exchange, String route) throws IOException {
        String[] parts = route.split("/");
        File file = parts.length > 2 ? mDownloads.get(parts[2]) : null;
        if (file == null) {
            send(exchange, 404, null);
        } else {
            sendFile(exchange, file);
        }
    }

    // HTTP

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        write(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        write(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void write(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";\\s*")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** The files of a folder by name, hidden ones left out. */
    private static File[] files(File folder) {
        File[] files = folder.listFiles(file -> !file.getName().startsWith("."));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** A stable id for a name, in Apple's upper-case UUID form. */
    private static String id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()
                .toUpperCase(Locale.US);
    }

    private String token() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.US, "%02x", b));
        }
        return text.toString();
    }
}
