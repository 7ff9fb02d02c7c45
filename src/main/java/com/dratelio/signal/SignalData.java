/*
 * Holds one signal record and converts JSON into it. fromJson maps the server's snake_case fields
 * and uses defaults for missing ones, listFromJson applies that to an array, and
 * fromLanNotification builds an "alert" record from a LAN notification object. The display helpers
 * derive titles, direction labels and a one-line description from signalType, details, instrument
 * fields and price, and the notifier uses these for its notification text.
 */
package com.dratelio.signal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信号数据模型
 *
 * 映射 Signal Dispatch 的 JSON 响应格式
 */
public class SignalData {
    /**
     * Numeric id used in ACK URLs and for notification ids; 0 when the JSON has none.
     */
    public long id;
    public String signalId;
    public String userId;
    public String workflowId;
    public String nodeId;
    public String signalType;     // buy / sell / hold / alert
    public String instrument;
    public String instrumentName;
    public int direction;
    public double price;
    public int volume;
    public int confidence;
    /**
     * Stays null when fromJson sees an empty details string, which is why the alert getters check
     * for null.
     */
    public JSONObject details;
    public String status;
    public int deliverCount;
    public String createdAt;
    public String expiresAt;

    // UI 状态
    public boolean isRead = false;

    /** 从 Signal Dispatch JSON 解析 */
    public static SignalData fromJson(JSONObject json) throws JSONException {
        SignalData s = new SignalData();
        s.id = json.optLong("id", 0);
        s.signalId = json.optString("signal_id", "");
        s.userId = json.optString("user_id", "");
        s.workflowId = json.optString("workflow_id", "");
        s.nodeId = json.optString("node_id", "");
        s.signalType = json.optString("signal_type", "");
        s.instrument = json.optString("instrument", "");
        s.instrumentName = json.optString("instrument_name", "");
        s.direction = json.optInt("direction", 0);
        s.price = json.optDouble("price", 0);
        s.volume = json.optInt("volume", 0);
        s.confidence = json.optInt("confidence", 0);

        // details 以字符串形式读取后再解析
        String detailsStr = json.optString("details", "{}");
        // optString returns the value as text whether details was sent as a nested object or as a
        // JSON string, so both forms are parsed here; text that is not a JSON object yields an
        // empty object.
        if (!detailsStr.isEmpty()) {
            try {
                s.details = new JSONObject(detailsStr);
            } catch (JSONException e) {
                s.details = new JSONObject();
            }
        }

        // A missing status defaults to "new".
        s.status = json.optString("status", "new");
        s.deliverCount = json.optInt("deliver_count", 0);
        s.createdAt = json.optString("created_at", "");
        s.expiresAt = json.optString("expires_at", "");
        return s;
    }

    /** 从 JSON 数组批量解析 */
    public static List<SignalData> listFromJson(JSONArray arr) throws JSONException {
        List<SignalData> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            // Unlike the lenient field reads in fromJson, getJSONObject throws when an element is
            // not an object, which fails the whole batch.
            list.add(fromJson(arr.getJSONObject(i)));
        }
        return list;
    }

    /**
     * 从 LAN 通知创建一个 SignalData 用于展示
     *
     * 读取的字段：seq / source / title / content / level / createdAt
     * 这里将 LAN 通知映射为 alert 类型信号
     */
    public static SignalData fromLanNotification(JSONObject n) {
        SignalData s = new SignalData();
        // A notification with seq 57 gets id 57 and signalId "lan_alert_57"; without seq the
        // current time in milliseconds is used. Fields not set here, such as instrumentName, stay
        // null.
        s.id = n.optLong("seq", System.currentTimeMillis());
        s.signalId = "lan_alert_" + s.id;
        s.signalType = "alert";
        s.instrument = n.optString("source", "");
        s.createdAt = n.optString("createdAt", "");

        // 构造 details JSON
        s.details = new JSONObject();
        try {
            // The LAN title and content go into details, where getAlertTitle and getAlertContent
            // read them.
            s.details.putOpt("title", n.optString("title", ""));
            s.details.putOpt("content", n.optString("content", ""));
            s.details.putOpt("source", n.optString("source", ""));
            s.details.putOpt("level", n.optString("level", ""));
        } catch (JSONException e) { /* ignore */ }

        return s;
    }

    // ==================== 展示辅助 ====================

    /** 是否为预警类信号 */
    public boolean isAlert() {
        return "alert".equals(signalType);
    }

    /** 获取预警标题 */
    public String getAlertTitle() {
        if (details != null) {
            return details.optString("title", "");
        }
        return "";
    }

    /** 获取预警内容 */
    public String getAlertContent() {
        if (details != null) {
            return details.optString("content", "");
        }
        return "";
    }

    /** 获取方向文字（买入/卖出/预警/持有） */
    public String getDirectionText() {
        if ("buy".equals(signalType)) return "买入";
        if ("sell".equals(signalType)) return "卖出";
        if ("alert".equals(signalType)) return "预警";
        // Any other type, including "hold", null or an unrecognised value, is shown as 持有.
        return "持有";
    }

    /** 获取方向标签 */
    public String getDirectionTag() {
        if (signalType == null) return "hold";
        return signalType;
    }

    /** 获取简要描述（用于通知） */
    public String getShortDescription() {
        // Alerts take this early branch, so instrumentName is never read for records built by
        // fromLanNotification.
        if (isAlert()) {
            String title = getAlertTitle();
            return title.isEmpty() ? "预警通知" : title;
        }
        StringBuilder sb = new StringBuilder();
        // Uses the display name and falls back to the instrument code when the name is empty; the
        // price is added only when positive, e.g. instrument "ABC", type buy, price 12.5 gives
        // "ABC 买入 @12.50".
        sb.append(instrumentName.isEmpty() ? instrument : instrumentName);
        sb.append(" ").append(getDirectionText());
        if (price > 0) sb.append(String.format(" @%.2f", price));
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Signal{" + getShortDescription()
                + ", type=" + signalType + ", time=" + createdAt + "}";
    }
}
