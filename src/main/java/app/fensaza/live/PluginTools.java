package app.fensaza.live;

import android.content.Context;
import android.content.SharedPreferences;

public class PluginTools {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void setSetting(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getSetting(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /*
     * Formats a size in bytes, in steps of 1000 (si) or 1024.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
