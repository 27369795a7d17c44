/*
 * Checks the settings, score and about screens: spinner choices are written to the stores and
 * followed by CommonUtil, the score text is built from recorded games and cleared only after
 * confirmation, and the about screen shows the name and version. Each screen is built fresh over
 * the stores AppTestBase clears.
 */
package jp.co.velrelor.android.fourinarow.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.settings.CommonUtil;
import app.settings.GameSettingsStore;
import app.settings.ScoreStore;
import app.settings.SettingsStore;

import game.search.GameBoard;
import game.search.HumanPlayer;
import game.search.SearchPlayer;

public class ScreensTest extends AppTestBase {

    /**
     * Idling after setSelection lets the spinner's listener run and write the store.
     */
    private static void choose(android.app.Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gameSettingsAreStoredAndStartTheGame() {
        GameSettingsActivity activity = Robolectric.buildActivity(GameSettingsActivity.class).setup().get();
        // The stored defaults are preselected.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spnPlayer1)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spnPlayer2)).getSelectedItemPosition());
        // Position 11 of player 1 stores cpu_10, position 0 of player 2 stores human and
        // first-move position 1 stores player2, as the assertions below check.
        choose(activity, R.id.spnPlayer1, 11);
        choose(activity, R.id.spnPlayer2, 0);
        choose(activity, R.id.spnFirstMove, 1);
        activity.findViewById(R.id.btnStart).performClick();

        assertEquals("cpu_10", GameSettingsStore.getPlayer1(activity));
        assertEquals("human", GameSettingsStore.getPlayer2(activity));
        assertEquals("player2", GameSettingsStore.getFirstMove(activity));
        // Start opens the game screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void scoreScreenShowsScoresAndResetsAfterAsking() {
        GameBoard board = new GameBoard(2);
        // Player 1 gets four in column 0 on the seventh move, recorded as a human win over level
        // 3.
        for (int column : new int[] {0, 1, 0, 1, 0, 1, 0}) {
            board.play(board.dropCell(column));
        }
        ScoreStore.recordGameResult(context, board, HumanPlayer.create("you"), SearchPlayer.forLevel("cpu", 3));
        ScoreActivity activity = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        String scores = text(activity, R.id.txtScores);
        // The text starts with the rating and game count, has one line per level with wins,
        // losses, draws and a percent, a dash when that level has no games, and ends with the
        // total.
        assertTrue(scores, scores.startsWith("Rating: " + ScoreStore.getRate(context) + "\nGames: 1\n"));
        assertTrue(scores, scores.contains("CPU Level 3: 1 W / 0 L / 0 D (100%)"));
        assertTrue(scores, scores.contains("CPU Level 4: 0 W / 0 L / 0 D (-)"));
        assertTrue(scores, scores.endsWith("Total: 1 W / 0 L / 0 D (100%)"));

        activity.findViewById(R.id.btnReset).performClick();
        // Reset only opens a dialog, so nothing is cleared until its positive button is clicked.
        assertEquals(1, ScoreStore.getGameCount(context));
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ScoreStore.getGameCount(context));
        // After reset the rating is back at 1000 with no games.
        assertTrue(text(activity, R.id.txtScores).startsWith("Rating: 1000\nGames: 0\n"));
    }

    @Test
    public void settingsAreStoredAndFollowed() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Sound is on by default; spinner position 1 turns it off.
        assertTrue(CommonUtil.isSoundEnabled(activity));
        choose(activity, R.id.spnSound, 1);
        assertEquals("off", SettingsStore.getSoundEffects(activity));
        assertFalse(CommonUtil.isSoundEnabled(activity));

        // For the vibrator, position 0 is on and position 1 is off.
        choose(activity, R.id.spnVibrator, 0);
        assertEquals("on", SettingsStore.getVibrator(activity));
        assertTrue(CommonUtil.isVibrationEnabled(activity));
        choose(activity, R.id.spnVibrator, 1);
        assertFalse(CommonUtil.isVibrationEnabled(activity));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Four in a Row", text(activity, R.id.txtAppName));
        assertEquals("Version 1.0 (1)", text(activity, R.id.txtVersion));
    }
}
