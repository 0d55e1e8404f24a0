/*
 * Classifies the device vendor from Build.MANUFACTURER and Build.BRAND. A device belongs to a
 * family when either field matches.
 */
package com.caltavex.app.push;

import android.os.Build;

import java.util.Locale;

public final class PushVendorDetect {

    private PushVendorDetect() {}

    /**
     * Honor needs an exact case-insensitive match, unlike the other families, which match on
     * substrings.
     */
    public static boolean isHonor() {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER)
            || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isOppoFamily() {
        return matchesOppo(safe(Build.MANUFACTURER))
            || matchesOppo(safe(Build.BRAND));
    }

    public static boolean isVivoFamily() {
        return matchesVivo(safe(Build.MANUFACTURER))
            || matchesVivo(safe(Build.BRAND));
    }

    public static boolean isXiaomiFamily() {
        return matchesXiaomi(safe(Build.MANUFACTURER))
            || matchesXiaomi(safe(Build.BRAND));
    }

    /**
     * Substring match on the lowercased value. For example, "OnePlus" becomes "oneplus" and
     * matches.
     */
    private static boolean matchesOppo(String s) {
        if (s.isEmpty()) {
            return false;
        }
        return s.contains("oppo")
            || s.contains("oplus")
            || s.contains("oneplus")
            || s.contains("realme");
    }

    private static boolean matchesVivo(String s) {
        if (s.isEmpty()) {
            return false;
        }
        return s.contains("vivo") || s.contains("iqoo");
    }

    private static boolean matchesXiaomi(String s) {
        if (s.isEmpty()) {
            return false;
        }
        return s.contains("xiaomi")
            || s.contains("redmi")
            || s.contains("poco");
    }

    /**
     * Null becomes "", which every matcher rejects. Locale.US keeps lowercasing independent of the
     * device language; under a Turkish locale, "I" would otherwise lowercase to a dotless i.
     */
    private static String safe(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }
}
