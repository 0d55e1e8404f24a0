package com.caltavex.app.push;

/**
 * NotificationChannel and AudioFocusRequest need API 26+, so callers must check the SDK level
 * before using these helpers.
 */
public abstract class PushNotificationChannels2 {

    public static android.app.NotificationChannel createRealtimeChannel() {
        // Importance 2 is IMPORTANCE_LOW, which shows without sound. Once a channel exists,
        // recreating it with the same id can't raise its importance.
        return new android.app.NotificationChannel("caltavex_realtime_translator", "实时语音翻译", 2);
    }

    public static void setRealtimeDescription(android.app.NotificationChannel channel) {
        channel.setDescription("保持后台与锁屏状态下的中英实时语音同传与播报");
    }

    public static void disableBadge(android.app.NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setLockscreenPrivate(android.app.NotificationChannel channel) {
        // 0 is VISIBILITY_PRIVATE, which hides the content on a secure lock screen.
        channel.setLockscreenVisibility(0);
    }

    public static android.media.AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // 3 is AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, so other audio may keep playing at a lower
        // volume.
        return new android.media.AudioFocusRequest.Builder(3);
    }

    public static void requestAudioFocus(android.media.AudioManager audioManager, android.media.AudioFocusRequest request) {
        audioManager.requestAudioFocus(request);
    }

    public static void abandonAudioFocus(android.media.AudioManager audioManager, android.media.AudioFocusRequest request) {
        // Must receive the same request object that was passed to requestAudioFocus.
        audioManager.abandonAudioFocusRequest(request);
    }

    public static android.app.NotificationChannel getRealtimeChannel(android.app.NotificationManager notificationManager) {
        // Returns null until the channel has been created.
        return notificationManager.getNotificationChannel("caltavex_realtime_translator");
    }

    public static void noOpFirst() {
    }

    public static android.app.NotificationChannel createHwPushChannel(String str) {
        // Importance 3 is IMPORTANCE_DEFAULT. The id must stay equal to the one used in
        // setHwPushChannelId.
        return new android.app.NotificationChannel("HwPushChannelID", str, 3);
    }

    public static void noOpSecond() {
    }

    public static android.app.NotificationChannel getDefaultChannel(android.app.NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("default");
    }

    public static void setHwPushChannelId(android.app.Notification.Builder builder) {
        builder.setChannelId("HwPushChannelID");
    }

    public static android.app.NotificationChannel createHighImportanceChannel(String str, String str2) {
        // Importance 4 is IMPORTANCE_HIGH, which can show as a heads-up notification.
        return new android.app.NotificationChannel(str, str2, 4);
    }

    public static android.app.NotificationChannel createChannel(int i, String str, String str2) {
        // Importance comes first here, unlike the constructor's argument order.
        return new android.app.NotificationChannel(str, str2, i);
    }

    public static void setChannelDescription(String description, android.app.NotificationChannel channel) {
        channel.setDescription(description);
    }

    public static void enableLights(android.app.NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableVibration(android.app.NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
