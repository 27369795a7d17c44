/*
 * Stores the sound setting, the vibration setting, the review countdown and the version code
 * recorded at first setup, in a private preferences file. The first getPrefs call opens the file.
 * If no version has been recorded, it runs initSettings, which wipes the file and writes the
 * current version plus the resolved defaults. The review countdown starts at 50. A prompt is due
 * at zero or below, and −999 switches prompting off.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.velrelor.android.fourinarow.free.R;

public class SettingsStore {

    private static SharedPreferences prefs;

    /**
     * The −999 sentinel is returned unchanged. Any other value drops by one and is saved, even
     * when it is already at or below zero.
     */
    public static int decrementReviewCountdown(Context ctx) {
        int reviewCountdown = getReviewCountdown(ctx);
        if (reviewCountdown != -999) {
            --reviewCountdown;
            setReviewCountdown(ctx, reviewCountdown);
        }
        return reviewCountdown;
    }

    public static int getCreateAppVersion(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getInt("CREATE_APP_VER", 0);
    }

    public static int getReviewCountdown(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getInt("review_countdown", 50);
    }

    private static SharedPreferences getPrefs(Context ctx) {
        if (prefs == null) {
            String name = ctx.getApplicationContext().getPackageName() + "_settings";
            // prefs is assigned before the version check, so the getPrefs calls made inside
            // initSettings find the field set and do not open the file again.
            prefs = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            if (getCreateAppVersion(ctx) == 0) {
                initSettings(ctx);
            }
        }
        return prefs;
    }

    public static String getSoundEffects(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        String sound = prefs.getString("sound_effects", "on");
        // A stored value with no entry in the sound resource arrays falls back to "on".
        if (getSoundLabel(ctx, sound) == null)
            sound = "on";
        return sound;
    }

    public static String getSoundLabel(Context ctx, String value) {
        String labels[] = ctx.getResources().getStringArray(R.array.sound_list_entries);
        String values[] = ctx.getResources().getStringArray(R.array.sound_list_entryvalues);
        String label = null;
        for (int i = 0; i < values.length; ++i) {
            if (value.equals(values[i])) {
                label = labels[i];
                break;
            }
        }
        return label;
    }

    public static String getVibrator(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getString("vibrator", "on_silent_mode");
    }

    public static String getVibratorLabel(Context ctx, String value) {
        String labels[] = ctx.getResources().getStringArray(R.array.vibrator_list_entries);
        String values[] = ctx.getResources().getStringArray(R.array.vibrator_list_entryvalues);
        String label = null;
        for (int i = 0; i < values.length; ++i) {
            if (value.equals(values[i])) {
                label = labels[i];
                break;
            }
        }
        return label;
    }

    public static void initSettings(Context ctx) {
        // The clear runs first, so the getters below return their defaults, which are then written
        // back explicitly.
        getPrefs(ctx).edit().clear().apply();
        setCreateAppVersion(ctx, CommonUtil.getVersionCode(ctx));
        setSoundEffects(ctx, getSoundEffects(ctx));
        setVibrator(ctx, getVibrator(ctx));
        setReviewCountdown(ctx, getReviewCountdown(ctx));
    }

    public static boolean shouldAskReview(Context ctx) {
        int countdown = getReviewCountdown(ctx);
        // Zero or below asks for a review, except the −999 sentinel.
        return countdown <= 0 && countdown != -999;
    }

    public static void setCreateAppVersion(Context ctx, int ver) {
        getPrefs(ctx).edit().putInt("CREATE_APP_VER", ver).apply();
    }

    public static void setReviewCountdown(Context ctx, int countdown) {
        getPrefs(ctx).edit().putInt("review_countdown", countdown).apply();
    }

    public static void setReviewCountdownDefault(Context ctx) {
        // Restarts the countdown at 25, half the first-run value.
        setReviewCountdown(ctx, 25);
    }

    public static void disableReview(Context ctx) {
        setReviewCountdown(ctx, -999);
    }

    public static void setSoundEffects(Context ctx, String sound) {
        getPrefs(ctx).edit().putString("sound_effects", sound).apply();
    }

    public static void setVibrator(Context ctx, String vibe) {
        getPrefs(ctx).edit().putString("vibrator", vibe).apply();
    }

}
