/*
 * Posts system notifications on the alert channel for fetched signals: a batch of one gets its own
 * notification, and a larger batch gets one combined summary. A single notification's id and
 * PendingIntent request code come from the signal id, so a later signal with the same id modulo
 * 1000 replaces an earlier one, while the summary always reuses one fixed id. Tapping opens
 * MainActivity. cancelAll clears the whole reserved id range.
 */
package com.dratelio.signal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dratelio.DrateLioApp;
import com.dratelio.MainActivity;

import java.util.List;

/**
 * 本地信号通知器
 *
 * 职责：
 *   1. 收到新信号 → 发送系统通知（通知栏）
 *   2. 单条信号 → 单条通知
 *   3. 多条信号 → 合并摘要通知
 */
public class SignalNotifier {

    private final Context context;

    /**
     * Single-signal notifications use ids 2000 to 2999 (2000 + id % 1000). The summary uses 3000,
     * so it never replaces a single signal's notification or its tap intent.
     */
    private static final int NOTIFICATION_BASE_ID = 2000;
    private static final int SUMMARY_NOTIFICATION_ID = NOTIFICATION_BASE_ID + 1000;

    public SignalNotifier(Context context) {
        this.context = context;
    }

    // ==================== 通知管理 ====================

    /**
     * 展示信号通知
     *
     * @param signals 本批次的信号列表
     * @param totalNewCount 总新信号数（可能多于 signals 长度）
     */
    public void notifyNewSignals(List<SignalData> signals, int totalNewCount) {
        // totalNewCount is used only for summaries; a batch of exactly one ignores it.
        if (signals == null || signals.isEmpty()) return;

        if (signals.size() == 1) {
            notifySingleSignal(signals.get(0));
        } else {
            notifyMultipleSignals(signals, totalNewCount);
        }
    }

    /** 单条信号通知 */
    private void notifySingleSignal(SignalData signal) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("signal_id", signal.signalId);

        // The request code equals the notification id (signal.id 1234 gives 2234).
        // FLAG_UPDATE_CURRENT refreshes the signal_id extra on an existing PendingIntent with that
        // code, and FLAG_IMMUTABLE declares the intent unmodifiable, which recent Android versions
        // require to be stated.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_BASE_ID + (int)(signal.id % 1000),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title;
        String text;

        if (signal.isAlert()) {
            // 预警通知格式
            title = signal.getAlertTitle().isEmpty() ? "预警通知" : signal.getAlertTitle();
            text = signal.getAlertContent();
        } else {
            // 交易信号通知格式
            title = "交易信号";
            text = signal.getShortDescription();
            if (signal.confidence > 0) {
                // Confidence 85 appends " (置信度 85%)", where "%%" produces the literal percent
                // sign; zero or negative confidence adds nothing.
                text += String.format(" (置信度 %d%%)", signal.confidence);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, DrateLioApp.CHANNEL_ALERT)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS);

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification rather than adding a new
        // one.
        nm.notify(NOTIFICATION_BASE_ID + (int)(signal.id % 1000), builder.build());
    }

    /** 多条信号合并通知 */
    private void notifyMultipleSignals(List<SignalData> signals, int totalCount) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The summary has no signal_id extra and uses slot 3000, outside the single signals' slots.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                SUMMARY_NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 构建摘要
        StringBuilder summary = new StringBuilder();
        // The collapsed text lists at most the first three descriptions joined by " | ", while the
        // expanded BigTextStyle lists every signal in the batch.
        for (int i = 0; i < Math.min(signals.size(), 3); i++) {
            if (i > 0) summary.append(" | ");
            summary.append(signals.get(i).getShortDescription());
        }
        // Three signals with totalCount 12 give "A | B | C ... 共12条"; five signals with totalCount
        // 5 show only the first three and no suffix.
        if (totalCount > signals.size()) {
            summary.append(String.format(" ... 共%d条", totalCount));
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, DrateLioApp.CHANNEL_ALERT)
                .setContentTitle("交易信号")
                .setContentText(summary.toString())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(buildDetailedContent(signals)))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(totalCount);

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(SUMMARY_NOTIFICATION_ID, builder.build());
    }

    /** 构建详细通知内容 */
    private String buildDetailedContent(List<SignalData> signals) {
        StringBuilder sb = new StringBuilder();
        sb.append("收到 ").append(signals.size()).append(" 条新信号:\n");
        for (SignalData s : signals) {
            sb.append("• ").append(s.getShortDescription());
            // The length check keeps substring in range; for a value shaped like
            // "YYYY-MM-DDTHH:MM:SS", characters 11 to 15 are "HH:MM".
            if (!s.createdAt.isEmpty() && s.createdAt.length() >= 16) {
                // 只取时间部分
                String timePart = s.createdAt.substring(11, 16); // HH:mm
                sb.append(" [").append(timePart).append("]");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /** 清除所有信号通知 */
    public void cancelAll() {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 只取消信号通知，不影响其他通知
        for (int id = NOTIFICATION_BASE_ID; id <= SUMMARY_NOTIFICATION_ID; id++) {
            // Cancels 1001 ids, 2000 through 3000 inclusive, which covers every single-signal slot
            // and the summary.
            nm.cancel(id);
        }
    }
}
