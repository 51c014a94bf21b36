/*
 * Holds the device's licence state in the "license" preferences and judges it against the wall
 * clock. getStatus makes every decision. It first advances last_seen and records trial_start once.
 * It then checks, in order, the disabled flag, a clock set back, a stored expiry and the seven-day
 * trial, and returns 4, 3, 1 or 2, or 0 during the trial. activateWithServer and refreshAsync call
 * Net on a new thread, store accepted answers through saveActivation and post their results to the
 * main looper.
 */
package com.example.dingdingjumper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 本机授权：设备码、试用期、到期时间、激活码。
 * 状态：0 试用，1 已激活，2 已到期，3 时间被篡改，4 已禁用。
 */
public class LicenseManager {

    private static final String PREFS = "license";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long TRIAL_MS = 7 * DAY_MS;
    // 时钟比见过的最晚时间早过这个量，视为改过时间
    private static final long CLOCK_SLACK_MS = 10 * 60 * 1000;

    public interface ActivateCallback {
        void onResult(boolean ok, String message, String expiry, int days);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 每次安装生成一次：8 位大写字母和数字，同时是推荐码 */
    public static synchronized String getDeviceCode(Context context) {
        String code = prefs(context).getString("device_code", "");
        if (code.isEmpty()) {
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            SecureRandom rnd = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
            code = sb.toString();
            prefs(context).edit().putString("device_code", code).apply();
        }
        return code;
    }

    public static int getStatus(Context context) {
        SharedPreferences p = prefs(context);
        long now = System.currentTimeMillis();
        long lastSeen = p.getLong("last_seen", 0);
        // last_seen only moves forward and trial_start is written once. Both are applied before
        // any return, so a call advances them even when the result is disabled or tampered.
        SharedPreferences.Editor e = p.edit();
        if (now > lastSeen) e.putLong("last_seen", now);
        // 试用期从第一次调用算起
        if (!p.contains("trial_start")) e.putLong("trial_start", now);
        e.apply();
        if (p.getBoolean("disabled", false)) return 4;
        // Compares against last_seen as read before this call. Example: last_seen 12:11, now 12:00
        // and slack 10 minutes gives 12:00 < 12:01, so the result is 3; a time of 12:02 would
        // pass. last_seen is never lowered, so 3 persists until the clock is back within the
        // slack.
        if (now < lastSeen - CLOCK_SLACK_MS) return 3;
        String expiry = p.getString("expiry", "");
        if (!expiry.isEmpty()) {
            // A stored expiry replaces the trial check. expiryMs returns 0 for text it cannot
            // parse, and that reads as expired.
            return expiryMs(expiry) > now ? 1 : 2;
        }
        return now < p.getLong("trial_start", now) + TRIAL_MS ? 0 : 2;
    }

    public static long getRemainingMs(Context context) {
        // Status is computed first, so only trial (0) and active (1) give a positive remainder;
        // every other state gives 0. Calling this also updates last_seen.
        int st = getStatus(context);
        long now = System.currentTimeMillis();
        if (st == 1) return expiryMs(prefs(context).getString("expiry", "")) - now;
        if (st == 0) return prefs(context).getLong("trial_start", now) + TRIAL_MS - now;
        return 0;
    }

    public static void saveActivation(Context context, String expiry, int days, String code) {
        prefs(context).edit().putString("expiry", expiry).putInt("days", days)
                .putString("activation_code", code).apply();
    }

    public static String getActivationCode(Context context) {
        return prefs(context).getString("activation_code", "");
    }

    /** 输入激活码向服务器激活（子线程请求，回调在主线程） */
    public static void activateWithServer(final Context context, final String code, final ActivateCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String msg;
                String expiry = "";
                int days = 0;
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_code", getDeviceCode(context));
                    body.put("activation_code", code);
                    JSONObject r = Net.post("/api/activate", body);
                    ok = r.optBoolean("ok");
                    msg = r.optString("error", ok ? "" : "激活失败");
                    if (ok) {
                        expiry = r.optString("license_expiry", "");
                        days = r.optInt("days", 0);
                        // Saved on the worker thread before the callback is posted, so getStatus
                        // called from the callback already sees the new expiry.
                        saveActivation(context, expiry, days, code);
                    }
                } catch (Exception e) {
                    msg = "网络错误：激活失败，请检查网络";
                }
                final boolean fOk = ok;
                final String fMsg = msg;
                final String fExpiry = expiry;
                final int fDays = days;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(fOk, fMsg, fExpiry, fDays);
                    }
                });
            }
        }).start();
    }

    /** 向服务器同步授权；失败或被拒时保留本地记录，done 总在主线程执行 */
    public static void refreshAsync(final Context context, final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject r = Net.get("/api/license?device_code="
                            + URLEncoder.encode(getDeviceCode(context), "UTF-8"));
                    // A refused or failed call keeps the stored expiry and disabled flag. An ok
                    // answer with an empty license_expiry still rewrites disabled, which becomes
                    // false when the field is missing.
                    if (r.optBoolean("ok")) {
                        String expiry = r.optString("license_expiry", "");
                        if (!expiry.isEmpty()) {
                            saveActivation(context, expiry, r.optInt("days", 0),
                                    r.optString("activation_code", getActivationCode(context)));
                        }
                        prefs(context).edit().putBoolean("disabled", r.optBoolean("disabled")).apply();
                    }
                } catch (Exception ignored) {
                    // 保留本地记录
                }
                new Handler(Looper.getMainLooper()).post(done);
            }
        }).start();
    }

    // 服务器时间格式 yyyy-MM-dd HH:mm:ss；解析不了按已到期
    private static long expiryMs(String expiry) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // this method runs on both worker and main threads. The text is read in the device's
            // default time zone.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiry);
            return d.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
