/*
 * Wraps the signal server's REST calls behind a lazily created singleton. fetchSignals and
 * fetchSignalCount build query URLs and go through doGet, acknowledge sends a JSON body through
 * doPut, and acknowledgeAll repeats acknowledge over a list. The public methods do not throw:
 * exceptions and non-2xx statuses become a JSON object with code -1 and a message, so callers
 * check the "code" field. A successful body is parsed as returned, and an empty one becomes
 * {"code":200,"message":"ok"}. Every request blocks and carries the device id header when one is
 * available.
 */
package com.dratelio.signal;

import com.dratelio.DeviceIdentity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signal API 客户端
 *
 * 封装 Signal Dispatch 服务的 HTTP REST API 调用
 * 所有方法都是同步阻塞的（在后台线程调用）
 */
public class SignalApiClient {

    private static SignalApiClient instance;

    private String serverUrl = "https://api.signal-dispatch.example:8080";
    private int connectTimeout = 5000;
    private int readTimeout = 10000;

    /**
     * Synchronized so concurrent first calls create a single instance; the server URL set on it is
     * shared by every caller.
     */
    public static synchronized SignalApiClient getInstance() {
        if (instance == null) {
            instance = new SignalApiClient();
        }
        return instance;
    }

    public void setServerUrl(String url) {
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        this.serverUrl = url;
    }

    public String getServerUrl() { return serverUrl; }

    // ==================== 信号拉取 ====================

    /**
     * 拉取信号列表
     *
     * @param userId 用户ID
     * @param since  起始时间，null 表示全部
     * @param status 状态过滤
     * @param limit  最大条数
     * @return 原始 JSON 响应
     */
    public JSONObject fetchSignals(String userId, String since, String status, int limit) {
        try {
            // Query values are URL-encoded and a null userId is sent as an empty user_id; for
            // example userId "u 1", since null, status "new" and limit 20 give
            // ".../api/client/signals?user_id=u+1&status=new&limit=20".
            StringBuilder url = new StringBuilder(serverUrl)
                    .append("/api/client/signals?user_id=").append(encodeParam(userId != null ? userId : ""));

            if (since != null && !since.isEmpty()) {
                url.append("&since=").append(encodeParam(since));
            }
            if (status != null && !status.isEmpty()) {
                url.append("&status=").append(encodeParam(status));
            }
            url.append("&limit=").append(limit);

            return doGet(url.toString());
        } catch (Exception e) {
            return errorResponse("fetchSignals failed: " + e.getMessage());
        }
    }

    /**
     * 获取信号数量
     */
    public JSONObject fetchSignalCount(String userId) {
        try {
            String url = serverUrl + "/api/client/signals/count?user_id=" + encodeParam(userId != null ? userId : "");
            return doGet(url);
        } catch (Exception e) {
            return errorResponse("fetchCount failed: " + e.getMessage());
        }
    }

    /**
     * 确认（ACK）单条信号
     */
    public JSONObject acknowledge(long signalId, String status) {
        try {
            String url = serverUrl + "/api/client/signals/" + signalId + "/ack";
            JSONObject body = new JSONObject();
            // A null status falls back to "read".
            body.put("status", status != null ? status : "read");
            return doPut(url, body);
        } catch (Exception e) {
            return errorResponse("acknowledge failed: " + e.getMessage());
        }
    }

    /**
     * 批量确认
     */
    public JSONObject acknowledgeAll(List<SignalData> signals) {
        // 逐条确认
        JSONObject result = successResponse();
        // Because result starts as a success object, an empty list returns code 200 without making
        // any request.
        for (SignalData s : signals) {
            // Every signal is still tried; the last failed ACK's response is returned, if any.
            JSONObject r = acknowledge(s.id, "read");
            if (r.optInt("code", -1) != 200) result = r;
        }
        return result;
    }

    // ==================== HTTP ====================

    private JSONObject doGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Accept", "application/json");

            String deviceId = DeviceIdentity.get();
            if (!deviceId.isEmpty()) {
                conn.setRequestProperty("X-Mobile-Device-Id", deviceId);
            }

            int code = conn.getResponseCode();
            // Any 2xx counts as success. The body is read only in this branch, so an error
            // status's body is discarded and replaced by "HTTP <code>".
            if (code >= 200 && code < 300) {
                return readResponse(conn);
            } else {
                return errorResponse("HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }

    private JSONObject doPut(String urlStr, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            String deviceId = DeviceIdentity.get();
            if (!deviceId.isEmpty()) {
                conn.setRequestProperty("X-Mobile-Device-Id", deviceId);
            }

            conn.setDoOutput(true);
            // The body is encoded once so the fixed streaming length matches the bytes actually
            // written, and the length is set before the output stream is opened.
            byte[] out = body.toString().getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(out.length);
            conn.getOutputStream().write(out);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();

            // The status is read only after the body has been written and its stream closed.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                return readResponse(conn);
            } else {
                return errorResponse("HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }

    private JSONObject readResponse(HttpURLConnection conn) throws Exception {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();

        String json = sb.toString();
        // An empty 2xx body counts as success instead of failing in the JSON parser.
        if (json.isEmpty()) return successResponse();
        return new JSONObject(json);
    }

    // ==================== 工具 ====================

    private String encodeParam(String s) {
        // If encoding throws, the raw string is used unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    private static JSONObject successResponse() {
        try { return new JSONObject("{\"code\":200,\"message\":\"ok\"}"); }
        catch (JSONException e) { return new JSONObject(); }
    }

    private static JSONObject errorResponse(String msg) {
        // Code -1 marks failures detected on the client, distinct from the "code" values the
        // server returns in its own bodies.
        try { return new JSONObject().put("code", -1).put("message", msg); }
        catch (JSONException e) { return new JSONObject(); }
    }
}
