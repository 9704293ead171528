package com.cyvovik.bydautolock.bydapi;

import com.cyvovik.bydautolock.model.VehicleStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the vehicle cloud. Every call is a POST of a JSON object to {baseUrl}/api/...; the
 * cloud answers {"code":0,...} on success or {"code":N,"message":"..."} on failure. Calls after
 * login carry userId, signToken and encryToken; commands also carry the control PIN.
 *
 * Calls run on a shared worker pool and the callback is invoked there, never on the caller's
 * thread. A cloud failure reaches onError as "code: message" (e.g. "1033: 네트워크가 사용 중입니다"),
 * which is what MainActivity and StatusFetchPolicy match on.
 */
public class BydVehicleService {
    private static final int TIMEOUT_MS = 15_000;

    // Daemon threads, so a pending call never keeps the process alive.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "byd-cloud");
        t.setDaemon(true);
        return t;
    });

    private final BydConfig config;
    // Written by the worker on login and by the UI thread on restore, so kept volatile.
    private volatile String userId;
    private volatile String signToken;
    private volatile String encryToken;

    public BydVehicleService(BydConfig config) { this.config = config; }

    public void setUserId(String userId) { this.userId = userId; }
    public void setSignToken(String signToken) { this.signToken = signToken; }
    public String getSignToken() { return signToken; }
    public void setEncryToken(String encryToken) { this.encryToken = encryToken; }
    public String getEncryToken() { return encryToken; }

    /** Keeps the session tokens the cloud hands out and passes back the user id. */
    public void login(String user, String password, BydApiCallback<String> cb) {
        submit(cb, () -> {
            JSONObject req = new JSONObject();
            req.put("user", user);
            req.put("password", password);
            JSONObject res = post("/api/login", req);
            String id = res.getString("userId");
            signToken = res.getString("signToken");
            encryToken = res.getString("encryToken");
            userId = id;
            return id;
        });
    }

    /** The VINs of the logged-in account. */
    public void fetchVins(BydApiCallback<List<String>> cb) {
        submit(cb, () -> {
            JSONArray arr = post("/api/vins", session()).getJSONArray("vins");
            List<String> vins = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) vins.add(arr.getString(i));
            return vins;
        });
    }

    /**
     * The lock state stays UNKNOWN when the car did not report one; climate fields are filled
     * (with hasClimateInfo) only when it reported climate.
     */
    public void fetchVehicleStatus(String vin, BydApiCallback<VehicleStatus> cb) {
        submit(cb, () -> {
            JSONObject req = session();
            req.put("vin", vin);
            JSONObject res = post("/api/status", req);
            VehicleStatus s = new VehicleStatus();
            String lock = res.optString("lock", "");
            s.setLockState("LOCKED".equals(lock) ? VehicleStatus.LockState.LOCKED
                    : "UNLOCKED".equals(lock) ? VehicleStatus.LockState.UNLOCKED
                    : VehicleStatus.LockState.UNKNOWN);
            s.setBatteryPercentage(res.optInt("battery", 0));
            s.setDrivingRange(res.optDouble("range", 0));
            if (res.has("climateOn")) {
                s.setHasClimateInfo(true);
                s.setClimateOn(res.getBoolean("climateOn"));
                s.setInteriorTemperature(res.optDouble("climateTemp", 0));
            }
            s.setPowerGear(res.optInt("gear", -1));
            s.setEpb(res.optInt("epb", -1));
            s.setSpeed(res.optDouble("speed", 0));
            return s;
        });
    }

    public void lock(String vin, String pin, BydApiCallback<Boolean> cb) {
        submit(cb, () -> send(commandRequest(vin, pin, "LOCK")));
    }

    public void unlock(String vin, String pin, BydApiCallback<Boolean> cb) {
        submit(cb, () -> send(commandRequest(vin, pin, "UNLOCK")));
    }

    /** windLevel null leaves the fan to the car. */
    public void startClimate(String vin, double temperature, int minutes, int cycleMode, Integer windLevel,
                             String pin, BydApiCallback<Boolean> cb) {
        submit(cb, () -> {
            JSONObject req = commandRequest(vin, pin, "CLIMATE_ON");
            req.put("temperature", temperature);
            req.put("minutes", minutes);
            req.put("cycleMode", cycleMode);
            // A null level leaves the key out, and the car picks its own fan level.
            req.putOpt("windLevel", windLevel);
            return send(req);
        });
    }

    public void stopClimate(String vin, String pin, BydApiCallback<Boolean> cb) {
        submit(cb, () -> send(commandRequest(vin, pin, "CLIMATE_OFF")));
    }

    private JSONObject commandRequest(String vin, String pin, String command) throws Exception {
        JSONObject req = session();
        req.put("vin", vin);
        req.put("pin", pin);
        req.put("command", command);
        return req;
    }

    /** Sends one command; TRUE means the cloud accepted it, a refusal throws. */
    private Boolean send(JSONObject commandRequest) throws Exception {
        post("/api/command", commandRequest);
        return Boolean.TRUE;
    }

    /** A request body carrying the session; a missing token leaves its key out. */
    private JSONObject session() throws Exception {
        JSONObject req = new JSONObject();
        req.putOpt("userId", userId);
        req.putOpt("signToken", signToken);
        req.putOpt("encryToken", encryToken);
        return req;
    }

    /** Posts the body and returns the answer; a refusal by the cloud throws with "code: text". */
    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(config.getBaseUrl() + path).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(out);
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("서버 응답 " + status);
            JSONObject res;
            try (InputStream in = c.getInputStream()) {
                res = new JSONObject(readUtf8(in));
            }
            int code = res.optInt("code", -1);
            if (code != 0) throw new IOException(code + ": " + res.optString("message", "알 수 없는 오류"));
            return res;
        } finally {
            c.disconnect();
        }
    }

    private static String readUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    /** Runs the call on the worker pool; onSuccess is outside the try, so its own throws stay its own. */
    private static <T> void submit(BydApiCallback<T> cb, Call<T> call) {
        EXECUTOR.execute(() -> {
            T result;
            try {
                result = call.run();
            } catch (Exception e) {
                String msg = e.getMessage();
                cb.onError(msg == null || msg.isEmpty() ? "서버와 통신하지 못했습니다" : msg, e);
                return;
            }
            cb.onSuccess(result);
        });
    }
}
