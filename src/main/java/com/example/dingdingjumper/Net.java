/*
 * Sends one blocking HTTP request to the base address plus a path and parses the whole reply as
 * one JSON object. post and get only choose the method and body. request sets 8-second connect and
 * read timeouts, writes a UTF-8 JSON body when one is given, and always disconnects.
 */
package com.example.dingdingjumper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 后台接口：一次请求，返回 JSON。
 * 服务器地址取系统属性 api.base（运行和测试指向本机的替身服务器）。
 */
public class Net {

    /**
     * Read on every request, so changing the api.base system property redirects the next call
     * without a restart.
     */
    private static String base() {
        return System.getProperty("api.base", "https://api.example");
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        return request("POST", path, body.toString().getBytes("UTF-8"));
    }

    public static JSONObject get(String path) throws Exception {
        return request("GET", path, null);
    }

    // 出错状态码只要响应体是 JSON 也照常返回，其余一律抛异常
    private static JSONObject request(String method, String path, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // A status of 400 or above reads the error stream, so a 4xx or 5xx reply with a JSON
            // body returns normally and the caller must check ok. A null stream or a non-JSON body
            // throws.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) throw new Exception("HTTP " + conn.getResponseCode());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int len;
            while ((len = in.read(b)) > 0) buf.write(b, 0, len);
            in.close();
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
