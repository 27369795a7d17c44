/*
 * Keeps the player's rate, game count and per-level win, loss and draw tallies in a private
 * preferences file. recordGameResult handles a finished game between one human and one search
 * player. It reads the current rate and count, asks computeRates for the rate after a win, loss or
 * draw against that level, and writes the chosen rate, the next count and the level tally through
 * one editor. getTotalScores adds the tallies for levels 1 to 10.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import game.search.GameBoard;
import game.search.Player;
import game.search.SearchPlayer;

public class ScoreStore {

    private static SharedPreferences prefs;

    /**
     * Weights the current rate by the capped game count plus 10 against the opponent rate shifted
     * by 600. With rate 1000, opponent 1000 and count 0, a win gives (10000+1000+600)/11−1000 =
     * +54. A loss gives (10000+1000−600)/11−1000 = −55. A draw gives (54−55)/2 = 0 after integer
     * division, so the results are 1054, 945 and 1000.
     */
    private static int[] computeRates(int rtMine, int av_rtOtherPlayers, int gameCount) {
        int rateChanges[] = new int[2];

        int wn_m = 10;
        // The cap keeps the divisor at or below 111, so a single game always moves the rate
        // somewhat.
        if (gameCount > 100)
            gameCount = 100;
        rateChanges[0] = (rtMine * (gameCount + wn_m) + av_rtOtherPlayers + 600)
                / (gameCount + wn_m + 1) - rtMine;
        // A win never lowers the rate and a loss never raises it, even against a much weaker or
        // stronger opponent.
        if (rateChanges[0] < 0)
            rateChanges[0] = 0;

        rateChanges[1] = (rtMine * (gameCount + wn_m) + av_rtOtherPlayers - 600)
                / (gameCount + wn_m + 1) - rtMine;
        if (rateChanges[1] > 0)
            rateChanges[1] = 0;

        int[] result = new int[3];  // rate if won / lost / drawn
        result[2] = rtMine + (rateChanges[0] + rateChanges[1]) / 2;

        for (int i = 0; i < rateChanges.length; ++i)
            result[i] = rtMine + rateChanges[i];  // result[0] -> if win / result[1] -> if loss

        return result;
    }

    /**
     * A draw counts as half a win, and null is returned when no games have been played. For
     * example, 3 wins, 1 loss and 2 draws give 4/6·100, which rounds to 67.
     */
    public static Integer computePercent(int win, int los, int dra) {
        if (win + los + dra <= 0)
            return null;
        return Math.round((win + dra / 2f) / (win + los + dra) * 100f);
    }

    /**
     * Clears every key in this file, so the rate falls back to 1000 and the count to 0.
     */
    public static void resetScores(Context ctx) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.clear();
        editor.apply();
    }

    public static int getGameCount(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getInt("gameCount", 0);
    }

    public static int getRate(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getInt("rate", 1000);
    }

    public static int[] getTotalScores(Context ctx) {
        int result[] = new int[3]; // win/los/dra
        for (int lv = 1; lv <= 10; ++lv) {
            int[] r = getCpuScores(ctx, lv);
            result[0] += r[0];
            result[1] += r[1];
            result[2] += r[2];
        }
        return result;
    }

    public static int[] getCpuScores(Context ctx, int lv) {
        // Keys take the form "cpu_03.w", "cpu_03.l" and "cpu_03.d"; a missing key reads as 0.
        int[] win_los_dra = new int[]{
                getPrefs(ctx).getInt(String.format("cpu_%02d.w", lv), 0),
                getPrefs(ctx).getInt(String.format("cpu_%02d.l", lv), 0),
                getPrefs(ctx).getInt(String.format("cpu_%02d.d", lv), 0)
        };
        return win_los_dra;
    }

    private static SharedPreferences getPrefs(Context ctx) {
        if (prefs == null) {
            String name = ctx.getApplicationContext().getPackageName() + "_score";
            prefs = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static boolean recordGameResult(Context ctx,
                                           GameBoard board, Player p1, Player p2) {
        // Nothing is recorded for a null board or a winner value of 9.
        if (board == null || board.winner() == 9)
            return false;
        int lv;
        // only a computer player against a human player is counted
        if (p1.isComputer()) {
            lv = ((SearchPlayer) p1).getLevel();
            if (!p2.isHuman())
                return false;
        } else if (p2.isComputer()) {
            lv = ((SearchPlayer) p2).getLevel();
            if (!p1.isHuman())
                return false;
        } else
            return false;
        // won, lost, draw
        int winner = board.winner();
        int winLosDra;
        // 0 is a draw. 1 favours player 1 and −1 favours player 2, so the result counts as a win
        // for whichever side is human.
        if (winner == 0)
            winLosDra = 2;  // draw
        else if (winner == 1 && p1.isHuman() || winner == -1 && p2.isHuman())
            winLosDra = 0;  // won
        else
            winLosDra = 1;  // lost

        int rate = getRate(ctx);
        int count = getGameCount(ctx);
        int[] winLosDraLv = getCpuScores(ctx, lv);
        // The level's think time stands in as the opponent rate.
        int[] result = computeRates(rate, SearchPlayer.thinkTimeMillis(lv), count);
        int next_rate;
        if (winLosDra == 0) {
            next_rate = result[0];
            winLosDraLv[0]++;
        } else if (winLosDra == 1) {
            next_rate = result[1];
            winLosDraLv[1]++;
        } else {
            next_rate = result[2];
            winLosDraLv[2]++;
        }

        ++count;

        // The rate, the count and the level tally go through one editor, so they are applied
        // together.
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putInt("rate", next_rate);
        editor.putInt("gameCount", count);
        editor.putInt(String.format("cpu_%02d.w", lv), winLosDraLv[0]);
        editor.putInt(String.format("cpu_%02d.l", lv), winLosDraLv[1]);
        editor.putInt(String.format("cpu_%02d.d", lv), winLosDraLv[2]);
        editor.apply();
        return true;
    }

}
