// Stand-in for the APK expansion downloader's text helpers (state strings from stubs/res, speed, time, progress).
package com.google.android.vending.expansion.downloader;

public class Helpers {
    private static final int[] STATE_STRINGS = {
        R.string.state_idle, R.string.state_fetching_url, R.string.state_connecting,
        R.string.state_downloading, R.string.state_completed, R.string.state_paused_network_unavailable,
        R.string.state_paused_by_request, R.string.state_paused_wifi_disabled_need_cellular_permission,
        R.string.state_paused_need_cellular_permission, R.string.state_paused_wifi_disabled,
        R.string.state_paused_need_wifi, R.string.state_paused_roaming,
        R.string.state_paused_network_setup_failure, R.string.state_paused_sdcard_unavailable,
        R.string.state_failed_unlicensed, R.string.state_failed_fetching_url,
        R.string.state_failed_sdcard_full, R.string.state_failed_canceled, R.string.state_failed,
    };

    public static int getDownloaderStringResourceIDFromState(int state) {
        // A state outside 1 to 19 throws ArrayIndexOutOfBoundsException here, where the library
        // falls back to an unknown-state string.
        return STATE_STRINGS[state - 1];
    }
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }
    public static String getTimeRemaining(long ms) {
        return String.format("%d:%02d", ms / 3600000, ms / 60000 % 60);
    }
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format("%.2f MB / %.2f MB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
