/*
 * Reads and writes the game setup choices, first move and both player slots, in a private
 * preferences file named after the package. It also maps stored values to display labels through
 * paired resource arrays. The preferences handle is opened on first use and cached in a static
 * field. The defaults are a human first player, "cpu_auto" as the second player and "alternate"
 * for the first move.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.velrelor.android.fourinarow.free.R;

public class GameSettingsStore {

    private static SharedPreferences prefs;

    public static String getFirstMove(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getString("first_move", "alternate");
    }

    /**
     * Labels and values are parallel arrays matched by index. Returns null when the value is not
     * listed, and throws if the value itself is null.
     */
    public static String getFirstMoveLabel(Context ctx, String value) {
        String labels[] = ctx.getResources().getStringArray(R.array.first_move_list_entries);
        String values[] = ctx.getResources().getStringArray(R.array.first_move_list_entryvalues);
        String label = null;
        for (int i = 0; i < values.length; ++i) {
            if (value.equals(values[i])) {
                label = labels[i];
                break;
            }
        }
        return label;
    }

    public static String getPlayer1(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getString("player1", "human");
    }

    public static String getPlayer2(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getString("player2", "cpu_auto");
    }

    public static String getPlayerLabel(Context ctx, String value) {
        String labels[] = ctx.getResources().getStringArray(R.array.player_list_entries);
        String values[] = ctx.getResources().getStringArray(R.array.player_list_entryvalues);
        String label = null;
        for (int i = 0; i < values.length; ++i) {
            if (value.equals(values[i])) {
                label = labels[i];
                break;
            }
        }
        return label;
    }

    private static SharedPreferences getPrefs(Context ctx) {
        // The first call opens the handle and later calls reuse it. The application context is
        // used because the handle lives in a static field.
        if (prefs == null) {
            String name = ctx.getApplicationContext().getPackageName() + "_game_settings";
            prefs = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void setFirstMove(Context ctx, String firstMove) {
        // apply() writes to disk in the background, but later reads through this handle see the
        // new value at once.
        getPrefs(ctx).edit().putString("first_move", firstMove).apply();
    }

    public static void setPlayer1(Context ctx, String p1) {
        getPrefs(ctx).edit().putString("player1", p1).apply();
    }

    public static void setPlayer2(Context ctx, String p2) {
        getPrefs(ctx).edit().putString("player2", p2).apply();
    }

}
