/*
 * Static helpers for the game app. They tear down view trees to release drawables and web content,
 * and turn stored player choices into a pair of Player objects with CPU levels kept in 1 to 10.
 * They also read this package's version data and check network, ringer, sound and vibration state.
 * createPlayers takes display names from GameSettingsStore and, for a human facing an unnamed CPU,
 * reads the player's rate from ScoreStore to pick the CPU level. The audio checks combine
 * SettingsStore values with the device ringer mode.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import game.search.Player;
import game.search.SearchPlayer;
import game.search.HumanPlayer;

import jp.co.velrelor.android.fourinarow.free.R;

public class CommonUtil {

    /**
     * Strips drawables from image views and seek bars, detaches and destroys web views, clears the
     * background and then recurses into children. Each recursive call has its own try, so a
     * failure in one child is logged and its siblings are still cleaned.
     */
    @SuppressLint("NewApi")
    public static void cleanupView(View view) {
        try {
            if (view instanceof ImageButton) {
                ImageButton v = (ImageButton) view;
                v.setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ImageView v = (ImageView) view;
                v.setImageDrawable(null);
            } else if (view instanceof SeekBar) {
                SeekBar v = (SeekBar) view;
                v.setProgressDrawable(null);
                v.setThumb(null);
            } else if (view instanceof WebView) {
                WebView v = (WebView) view;
                v.stopLoading();
                v.setWebChromeClient(null);
                v.setWebViewClient(null);

                // A null parent or a parent that is not a ViewGroup throws here; the empty catch
                // lets the background and child steps still run.
                try {
                    ViewGroup p = (ViewGroup) v.getParent();
                    p.removeView(v);
                    v.destroy();
                } catch (Exception ex) {
                }
            }

            // Runs for every view type, after the type-specific step above.
            view.setBackground(null);

            if (view instanceof ViewGroup) {
                ViewGroup p = (ViewGroup) view;

                // Backwards, so a WebView child that removes itself skips no sibling.
                for (int i = p.getChildCount() - 1; i >= 0; i--) {
                    View q = p.getChildAt(i);
                    cleanupView(q);
                }
            }
        } catch (Exception e) {
            Log.e("UtilCommon", "failed to cleanupView", e);
        }
    }

    /**
     * Parses the digits after the first four characters, so "cpu_07" gives 7. A null, short or
     * non-numeric string such as "cpu_auto" leaves 0, which clamps up to 1, and anything above 10
     * clamps to 10.
     */
    public static int parseLevel(String lvStr) {
        int lv = 0;
        try {
            lv = Integer.parseInt(lvStr.substring(4), 10);
        } catch (Exception e) {
        }
        if (lv < 1)
            lv = 1;
        else if (lv > 10)
            lv = 10;
        return lv;
    }

    /**
     * Clamps to 1–10 and zero-pads to two digits, so 3 becomes "cpu_03" and 12 becomes "cpu_10";
     * parseLevel reads these back.
     */
    public static String formatCpuName(int lv) {
        if (lv < 1)
            lv = 1;
        else if (lv > 10)
            lv = 10;
        return String.format("cpu_%02d", lv);
    }

    /**
     * A rate of 0 means a random level. Any other rate is compared with the think times of
     * successive levels.
     */
    private static Player createCpuPlayer(Context context, int rate) {
        int lv;
        if (rate == 0) {
            // level auto
            lv = 1 + (int) (Math.random() * 10.0);
            if (lv > 10)
                lv = 10;
        } else {
            // set level based on your record
            lv = 1;
            // Climbs to the first level whose think time is at least the rate, stopping at 10.
            while (lv < 10
                    && rate > SearchPlayer.thinkTimeMillis(lv))
                ++lv;
            // Steps back one level when the rate is nearer the lower neighbour. For example, if
            // level 3 is the first with a think time at or above the rate, and the rate is below
            // the average of the level 2 and level 3 think times, level 2 is used.
            if (lv > 1
                    && rate < (SearchPlayer.thinkTimeMillis(lv - 1) + SearchPlayer.thinkTimeMillis(lv)) / 2)
                --lv;
        }
        // The name is looked up by the formatted key, such as "cpu_02", and is null if the player
        // list has no such entry.
        String name = GameSettingsStore.getPlayerLabel(context, formatCpuName(lv));
        return SearchPlayer.forLevel(name, lv);
    }

    /**
     * Two "human" values give two humans with generic names. Otherwise each value becomes a human
     * labelled as the user, null for "cpu_auto", or a search player at the parsed level. The null
     * slots are then filled with CPU players.
     */
    public static Player[] createPlayers(Context context, String p1, String p2) {
        Player players[] = null;
        if ("human".equals(p1) && "human".equals(p2))
            players = new Player[]{
                    HumanPlayer.create(context.getString(R.string.player1)),
                    HumanPlayer.create(context.getString(R.string.player2))
            };
        else {
            Player chosen[] = new Player[2];
            int idx = 0;
            int lv;
            String name;
            for (String pv : new String[]{p1, p2}) {
                Player p = null;
                if ("human".equals(pv))
                    p = HumanPlayer.create(context.getString(R.string.player_you));
                else {
                    if ("cpu_auto".equals(pv))
                        p = null;
                    else {
                        name = GameSettingsStore.getPlayerLabel(context, pv);
                        try {
                            lv = parseLevel(pv);
                            p = SearchPlayer.forLevel(name, lv);
                        } catch (Exception e) {
                            p = null;
                        }
                    }
                }
                // Slot 0 is always p1 and slot 1 is always p2, so player order follows the
                // settings.
                chosen[idx++] = p;
            }

            // A null slot is a CPU still to be chosen. Two nulls give two random-level CPUs. A
            // null facing a human gets a level from the stored rate, and a null facing another CPU
            // gets a random level.
            if (chosen[0] == null) {
                if (chosen[1] == null) {
                    // two CPU players
                    players = new Player[]{
                            createCpuPlayer(context, 0),
                            createCpuPlayer(context, 0)
                    };
                } else if (chosen[1] instanceof HumanPlayer) {
                    // vs CPU player with your rate
                    players = new Player[]{
                            createCpuPlayer(context, ScoreStore.getRate(context)),
                            chosen[1]
                    };
                } else {
                    // CPU_auto
                    players = new Player[]{
                            createCpuPlayer(context, 0),
                            chosen[1]
                    };
                }
            } else if (chosen[1] == null) {
                if (chosen[0] instanceof HumanPlayer) {
                    players = new Player[]{
                            chosen[0],
                            createCpuPlayer(context, ScoreStore.getRate(context))
                    };
                } else {
                    // CPU_auto
                    players = new Player[]{
                            chosen[0],
                            createCpuPlayer(context, 0)
                    };
                }
            } else {
                // both players given
                players = chosen;
            }
        }
        return players;
    }

    public static String getAppName(Context ctx) {
        return ctx.getString(R.string.app_name);
    }

    /**
     * @param ctx context
     * @return package info
     */
    public static PackageInfo getPackageInfo(Context ctx) {
        // Returns null when the package manager cannot find this app's own package; other
        // exceptions propagate.
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    /**
     * @param ctx context
     * @return current version code, negetive value if failed
     */
    public static int getVersionCode(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        if (info == null)
            return -1;
        // From API 28 the long version code is read and cast to int, which keeps only its low 32
        // bits; older releases use the int field.
        return Build.VERSION.SDK_INT >= 28 ?
                (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * @param ctx context
     * @return current version name, null if failed
     */
    public static String getVersionName(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        if (info == null)
            return null;
        return info.versionName;
    }

    /**
     * @param ctx context
     * @return bool value
     */
    public static boolean isOnline(Context ctx) {
        // A null context is reported as offline.
        boolean status = false;
        if (ctx == null)
            return status;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return status;
            // Below API 23 the active network must be available and connected or connecting. From
            // API 23 it must report a cellular, Wi-Fi or Ethernet transport, so any other
            // transport counts as offline.
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isAvailable()
                        && ni.isConnectedOrConnecting())
                    status = true;
            } else {
                Network nw = cm.getActiveNetwork();
                if (nw == null)
                    return false;
                NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                if (nc == null)
                    return false;
                status = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        } catch (Exception e) {
            // Any exception while querying connectivity is logged and reported as offline.
            Log.e("UtilCommon", "failed to check isOnline", e);
            status = false;
        }
        return status;
    }

    /**
     * Vibrate mode counts as silent, the same as full silence.
     */
    public static boolean isSilentMode(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int m = am.getRingerMode();
        return (m == AudioManager.RINGER_MODE_SILENT || m == AudioManager.RINGER_MODE_VIBRATE);
    }

    public static boolean isSoundEnabled(Context ctx) {
        // Sound is on only when the stored setting is "on" and the ringer is in normal mode.
        return "on".equals(SettingsStore.getSoundEffects(ctx)) && !isSilentMode(ctx);
    }

    /**
     * The initial true is overwritten in every branch below.
     */
    public static boolean isVibrationEnabled(Context ctx) {
        boolean result = true;
        String v = SettingsStore.getVibrator(ctx);
        // "on_silent_mode" vibrates only while the ringer is silent or on vibrate. Any
        // unrecognised value vibrates only in normal ringer mode.
        if ("on".equals(v))
            result = true;
        else if ("off".equals(v))
            result = false;
        else if ("on_silent_mode".equals(v))
            result = isSilentMode(ctx);
        else
            result = !isSilentMode(ctx);
        return result;
    }

}
