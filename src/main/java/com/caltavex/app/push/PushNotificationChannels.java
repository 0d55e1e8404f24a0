/*
 * Creates the app's notification channels on API 26 and up: Xiaomi-family and OPPO-family devices
 * get a channel defined by vendor string resources, and all other devices share one
 * high-importance channel. createChannel returns early when the id already exists, so ensure can
 * run on every start and on each push init. The other public statics are thin wrappers over
 * NotificationChannel, Notification.Builder and AudioManager focus calls.
 */
package com.caltavex.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.caltavex.app.R;

public final class PushNotificationChannels {

    private PushNotificationChannels() {}

    private static void createChannel(Context context, String id, String name, String desc) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left as is; the settings below apply only on first creation,
        // after which its sound, vibration and importance are under the user's control.
        if (nm.getNotificationChannel(id) != null) return;

        NotificationChannel channel =
                new NotificationChannel(
                        id,
                        name,
                        NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(desc);
        channel.enableVibration(true);
        // Android reads the pattern as alternating off and on durations in milliseconds: 0 ms
        // wait, then 250 on, 250 off, 250 on.
        channel.setVibrationPattern(new long[] {0, 250, 250, 250});
        channel.enableLights(true);

        channel.setSound(
                android.media.RingtoneManager.getDefaultUri(
                        android.media.RingtoneManager.TYPE_NOTIFICATION),
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

        nm.createNotificationChannel(channel);
    }

    public static final String HONOR_HUAWEI_CHANNEL_ID = "caltavex_push_high";

    public static void ensure(Context context) {
        // Channels exist only from API 26; earlier versions return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Vendor checks return at the first match, so a Xiaomi device gets only its own channel
        // and never the shared one.
        if (PushVendorDetect.isXiaomiFamily()) {
            ensureXiaomi(context);
            return;
        }
        if (PushVendorDetect.isOppoFamily()) {
            ensureOppo(context);
            return;
        }
        ensureHonorHuawei(context);
    }

    /** 荣耀 / 华为 / vivo 及其他设备共用的通知渠道。*/
    private static void ensureHonorHuawei(Context context) {
        createChannel(context, HONOR_HUAWEI_CHANNEL_ID, "消息与提醒", "会员到期提醒、系统通知等");
    }

    private static void ensureOppo(Context context) {
        String id = context.getString(R.string.oppo_push_channel_id);
        // With no configured id, OPPO devices get no channel from this class at all, since ensure
        // returned before the shared one.
        if (id == null || id.isEmpty() || id.startsWith("YOUR_")) {
            return;
        }
        String name = context.getString(R.string.oppo_push_channel_name);
        String desc = context.getString(R.string.oppo_push_channel_desc);
        createChannel(context, id, name, desc == null ? "" : desc);
    }

    private static void ensureXiaomi(Context context) {
        String id = context.getString(R.string.xiaomi_mi_channel_id);
        // As with OPPO, an unset id leaves Xiaomi-family devices with no channel from this class.
        if (id == null || id.isEmpty() || id.startsWith("YOUR_")) {
            return;
        }
        String name = context.getString(R.string.xiaomi_mi_channel_name);
        String desc = context.getString(R.string.xiaomi_mi_channel_desc);
        createChannel(context, id, name, desc == null ? "" : desc);
    }

    // NotificationChannel and AudioFocusRequest need API 26+, so callers must check the SDK level
    // before using the helpers below.
    public static NotificationChannel createRealtimeChannel() {
        // IMPORTANCE_LOW shows without sound. Once a channel exists, recreating it with the same id
        // can't raise its importance.
        return new NotificationChannel("caltavex_realtime_translator", "实时语音翻译", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setRealtimeDescription(NotificationChannel channel) {
        channel.setDescription("保持后台与锁屏状态下的中英实时语音同传与播报");
    }

    /**
     * Stops this channel's notifications from adding a badge to the launcher icon.
     */
    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setLockscreenPrivate(NotificationChannel channel) {
        // VISIBILITY_PRIVATE hides the content on a secure lock screen.
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
    }

    public static android.media.AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // Other audio may keep playing at a lower volume.
        return new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    /**
     * Pass the same AudioFocusRequest to abandonAudioFocus later to release this focus.
     */
    public static void requestAudioFocus(android.media.AudioManager audioManager, android.media.AudioFocusRequest request) {
        audioManager.requestAudioFocus(request);
    }

    public static void abandonAudioFocus(android.media.AudioManager audioManager, android.media.AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    /**
     * Returns null while the realtime channel has not been created.
     */
    public static NotificationChannel getRealtimeChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("caltavex_realtime_translator");
    }

    public static void noOpFirst() {
    }

    public static NotificationChannel createHwPushChannel(String name) {
        // The id must stay equal to the one used in setHwPushChannelId.
        return new NotificationChannel("HwPushChannelID", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void noOpSecond() {
    }

    /**
     * Looks up the channel with id default, returning null if none exists.
     */
    public static NotificationChannel getDefaultChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("default");
    }

    /**
     * On API 26+ a notification whose channel id was never created is not shown, so the
     * HwPushChannelID channel must be registered first.
     */
    public static void setHwPushChannelId(android.app.Notification.Builder builder) {
        builder.setChannelId("HwPushChannelID");
    }

    public static NotificationChannel createHighImportanceChannel(String id, String name) {
        // IMPORTANCE_HIGH can show as a heads-up notification.
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Argument order differs from NotificationChannel's constructor: importance comes first here.
     */
    public static NotificationChannel createChannel(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static void setChannelDescription(String description, NotificationChannel channel) {
        channel.setDescription(description);
    }

    /**
     * Like the settings in createChannel above, lights and vibration take effect only if set
     * before the channel is registered.
     */
    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
