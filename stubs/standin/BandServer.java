/*
 * Stand-in for the band server (POST /BandServer/server/req.action, port 8003), the account,
 * profile, step and update server that net.RequestManager talks to. A small working replacement
 * on this machine: it keeps accounts, profiles, step records, band statistics and update files in
 * memory and answers every request from that state. stubs/hosts points the app's host names at it.
 *
 * Request: {"name":OP,"details":{...}}. Reply: {"name":OP,"result":0|code,"message":"...",
 * "details":{...}|[...]} (the envelope net.CustomTextHttpResponseHandler parses); b_download_version
 * answers with the file's bytes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and held only in memory, so it is shared by every caller in the process and
 * lost when the process ends. putUpdate, hold, release, resetRequests and statistics are public
 * static controls for the Java code that runs the server and cannot be reached through the request
 * protocol.
 */
public class BandServer {

    public static final int PORT = 8003;
    public static final String PATH = "/BandServer/server/req.action";

    public static final int OK = 0;
    public static final int ERR_EMAIL_TAKEN = 1001;
    public static final int ERR_NO_ACCOUNT = 1002;
    public static final int ERR_WRONG_PASSWORD = 1003;
    public static final int ERR_BAD_REQUEST = 1004;
    public static final int ERR_NO_USER = 1005;
    public static final int ERR_NO_VERSION = 1006;

    /** The DES key the app encrypts passwords with (Utils.SECRET_KEY; DES uses its first 8 bytes). */
    private static final String DES_KEY = "YOUR_DES_KEY";

    private static HttpServer sServer;

    private static class Account {
        int userid;
        String email;
        String password;
        int logged;
        JSONObject profile = new JSONObject();
    }

    private static class UpdateFile {
        String verno;
        int mustUpgrade;
        String comments;
        String fileName;
        String filePath;
        byte[] data;
    }

    private static final Map<String, Account> sByEmail = new HashMap<String, Account>();
    private static final Map<String, Account> sByThird = new HashMap<String, Account>();
    private static final Map<Integer, Account> sById = new HashMap<Integer, Account>();
    /** userid/serial -> runDate/statusNum/statusIndex -> step record */
    private static final Map<String, TreeMap<String, JSONObject>> sSteps = new HashMap<String, TreeMap<String, JSONObject>>();
    private static final List<JSONObject> sStatistics = new ArrayList<JSONObject>();
    private static final Map<String, UpdateFile> sUpdates = new HashMap<String, UpdateFile>();
    private static final List<String> sResetRequests = new ArrayList<String>();
    private static int sNextUserId = 1;
    private static volatile CountDownLatch sGate;

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        // another build's server may hold the port for a while on a shared machine: wait for it
        for (int tries = 0; sServer == null; tries++) {
            try {
                sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), PORT), 0);
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        sServer.createContext(PATH, BandServer::handle);
        sServer.setExecutor(Executors.newCachedThreadPool());
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /**
     * Puts an update file on the server: kind "b_check_newestapk" (app) or "b_check_newestband"
     * (firmware zip). The check ops answer with this version; b_download_version serves the bytes.
     */
    public static synchronized void putUpdate(String kind, String verno, int mustUpgrade, String comments,
            String fileName, byte[] data) {
        UpdateFile f = new UpdateFile();
        f.verno = verno;
        f.mustUpgrade = mustUpgrade;
        f.comments = comments;
        f.fileName = fileName;
        f.filePath = kind.equals("b_check_newestapk") ? "apk" : "band";
        f.data = data;
        sUpdates.put(kind, f);
    }

    /** Holds every reply until release() (at most 10 s): a slow network, to cancel a request in flight. */
    public static void hold() {
        sGate = new CountDownLatch(1);
    }

    public static void release() {
        CountDownLatch gate = sGate;
        sGate = null;
        if (gate != null) {
            gate.countDown();
        }
    }

    /** The emails a password reset was asked for, in order. */
    public static synchronized List<String> resetRequests() {
        return new ArrayList<String>(sResetRequests);
    }

    /** The band statistics records received, in order. */
    public static synchronized List<JSONObject> statistics() {
        return new ArrayList<JSONObject>(sStatistics);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            CountDownLatch gate = sGate;
            if (gate != null) {
                // Once hold() is called, each reply waits here until release() or for 10 s,
                // whichever comes first, and then the request is answered as usual.
                gate.await(10, TimeUnit.SECONDS);
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Charset charset = StandardCharsets.ISO_8859_1;
            if (contentType != null && contentType.toLowerCase().contains("charset=utf-8")) {
                charset = StandardCharsets.UTF_8;
            }
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), charset));
            String name = request.getString("name");
            JSONObject details = request.optJSONObject("details");
            if (details == null) {
                details = new JSONObject();
            }
            if ("b_download_version".equals(name)) {
                byte[] data = download(details);
                if (data == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", data);
                }
                return;
            }
            JSONObject reply = answer(name, details);
            reply.put("name", name);
            send(exchange, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            send(exchange, 503, "text/plain", new byte[0]);
        } catch (JSONException e) {
            try {
                send(exchange, 200, "application/json;charset=utf-8",
                        error(ERR_BAD_REQUEST, "bad request: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ignored) {
                send(exchange, 400, "text/plain", new byte[0]);
            }
        }
    }

    private static synchronized JSONObject answer(String name, JSONObject details) throws JSONException {
        switch (name) {
        case "b_checkEmail":
            if (sByEmail.containsKey(details.getString("email"))) {
                return error(ERR_EMAIL_TAKEN, "This email is already registered");
            }
            return ok(new JSONObject());
        case "b_register_by_email": {
            String email = details.getString("email");
            if (sByEmail.containsKey(email)) {
                return error(ERR_EMAIL_TAKEN, "This email is already registered");
            }
            String password = decryptPassword(details.getString("password"));
            if (password == null) {
                return error(ERR_BAD_REQUEST, "The password could not be read");
            }
            Account a = newAccount();
            a.email = email;
            a.password = password;
            sByEmail.put(email, a);
            return ok(new JSONObject().put("userid", a.userid));
        }
        case "b_login_by_email": {
            Account a = sByEmail.get(details.getString("email"));
            if (a == null) {
                return error(ERR_NO_ACCOUNT, "This email is not registered");
            }
            if (!a.password.equals(decryptPassword(details.getString("password")))) {
                return error(ERR_WRONG_PASSWORD, "Wrong password");
            }
            return ok(new JSONObject().put("userid", a.userid).put("logged", a.logged));
        }
        // An unknown third-party id creates an account on the spot, with no credential checked, so
        // the first login for any type and id pair always succeeds.
        case "b_login_by_third": {
            int type = details.getInt("userType");
            String id = details.getString("thirdPartno");
            if (type < 1 || type > 7 || id.isEmpty()) {
                return error(ERR_BAD_REQUEST, "Unknown account type");
            }
            String key = type + ":" + id;
            Account a = sByThird.get(key);
            if (a == null) {
                a = newAccount();
                sByThird.put(key, a);
            }
            return ok(new JSONObject().put("userid", a.userid).put("logged", a.logged));
        }
        case "b_resetpwd_by_email": {
            String email = details.getString("email");
            if (!sByEmail.containsKey(email)) {
                return error(ERR_NO_ACCOUNT, "This email is not registered");
            }
            // Only the email is recorded for resetRequests(); no mail is sent and the password
            // stays as it was.
            sResetRequests.add(email);
            return ok(new JSONObject());
        }
        case "b_input_personal_info": {
            Account a = sById.get(details.optInt("userid", -1));
            if (a == null) {
                return error(ERR_NO_USER, "Unknown user");
            }
            for (String key : new String[] {"avatar", "sex", "fullName", "targetSteps", "height", "weight", "birthday"}) {
                if (details.has(key)) {
                    a.profile.put(key, details.get(key));
                }
            }
            if (details.has("fullName")) {
                a.logged = 1;
            }
            return ok(new JSONObject().put("userid", a.userid));
        }
        case "b_get_personal_info": {
            Account a = sById.get(details.optInt("userid", -1));
            if (a == null) {
                return error(ERR_NO_USER, "Unknown user");
            }
            // Only the fields that earlier b_input_personal_info calls stored come back, so a new
            // account gets an empty details object.
            return ok(new JSONObject(a.profile.toString()));
        }
        case "b_record_steps": {
            if (!sById.containsKey(details.optInt("userid", -1))) {
                return error(ERR_NO_USER, "Unknown user");
            }
            TreeMap<String, JSONObject> records = stepsOf(details);
            JSONArray infos = details.getJSONArray("infos");
            for (int i = 0; i < infos.length(); i++) {
                JSONObject info = infos.getJSONObject(i);
                String key = info.getString("runDate") + "/" + info.getInt("statusNum") + "/"
                        + String.format("%05d", info.getInt("statusIndex")) + "/" + info.getInt("runType");
                records.put(key, info);
            }
            return ok(new JSONObject().put("count", records.size()));
        }
        case "b_get_steps": {
            if (!sById.containsKey(details.optInt("userid", -1))) {
                return error(ERR_NO_USER, "Unknown user");
            }
            String start = details.getString("startTime");
            String end = details.getString("endTime");
            JSONArray out = new JSONArray();
            for (JSONObject info : stepsOf(details).values()) {
                String runDate = info.getString("runDate");
                // Dates compare as strings with the end excluded: with startTime "2020-01-01" and
                // endTime "2020-01-03", a record dated "2020-01-03" is left out.
                if (runDate.compareTo(start) >= 0 && runDate.compareTo(end) < 0) {
                    out.put(info);
                }
            }
            return ok(out);
        }
        case "b_get_step_date": {
            if (!sById.containsKey(details.optInt("userid", -1))) {
                return error(ERR_NO_USER, "Unknown user");
            }
            TreeSet<String> dates = new TreeSet<String>();
            for (JSONObject info : stepsOf(details).values()) {
                dates.add(info.getString("runDate"));
            }
            return ok(new JSONArray(dates));
        }
        case "b_record_band_statistics": {
            if (details.optString("sn").isEmpty()) {
                return error(ERR_BAD_REQUEST, "No serial number");
            }
            sStatistics.add(details);
            return ok(new JSONObject().put("count", sStatistics.size()));
        }
        case "b_check_newestapk":
        case "b_check_newestband": {
            UpdateFile f = sUpdates.get(name);
            if (f == null) {
                return error(ERR_NO_VERSION, "No version available");
            }
            JSONObject out = new JSONObject();
            out.put("mustUpgrade", f.mustUpgrade);
            out.put("totalSize", f.data.length);
            out.put("verno", f.verno);
            out.put("createComments", f.comments);
            out.put("fileName", f.fileName);
            out.put("filePath", f.filePath);
            out.put("md5", md5(f.data));
            return ok(out);
        }
        default:
            return error(ERR_BAD_REQUEST, "Unknown request: " + name);
        }
    }

    private static synchronized byte[] download(JSONObject details) {
        for (UpdateFile f : sUpdates.values()) {
            // A file is found only when both fileName and filePath match the pair that the check
            // operations gave out; any other pair gives a 404.
            if (f.fileName.equals(details.optString("fileName")) && f.filePath.equals(details.optString("filePath"))) {
                return f.data;
            }
        }
        return null;
    }

    private static Account newAccount() {
        Account a = new Account();
        a.userid = sNextUserId++;
        sById.put(a.userid, a);
        return a;
    }

    private static TreeMap<String, JSONObject> stepsOf(JSONObject details) {
        String key = details.optInt("userid", -1) + "/" + details.optString("serial");
        TreeMap<String, JSONObject> records = sSteps.get(key);
        if (records == null) {
            records = new TreeMap<String, JSONObject>();
            sSteps.put(key, records);
        }
        return records;
    }

    /** Base64 of DES/ECB/PKCS5 with the first 8 bytes of the shared key, as Utils.encrypt makes it. */
    private static String decryptPassword(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object details) throws JSONException {
        return new JSONObject().put("result", OK).put("message", "").put("details", details);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("result", code).put("message", message);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
