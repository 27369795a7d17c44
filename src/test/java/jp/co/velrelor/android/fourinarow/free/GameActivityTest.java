/*
 * Plays whole games through GameActivity with touches, buttons and keys, and checks the board
 * cells, dialogs, result messages and the score store. Each test sets the player settings first,
 * builds the activity, and waits through AppTestBase.waitFor for the background work, treating an
 * enabled hint button as the human's turn. Games between two humans or two computers must leave
 * the score store untouched, while a human against a computer records one game and moves the
 * rating.
 */
package jp.co.velrelor.android.fourinarow.free;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.settings.ScoreStore;

import game.search.GameBoard;

public class GameActivityTest extends AppTestBase {

    /**
     * Player 1 moves first, so the wait ends when the first human can play.
     */
    private GameActivity start(String player1, String player2) {
        setPlayers(context, player1, player2, "player1");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> humanTurn(activity));
        return activity;
    }

    private static void move(GameActivity activity, int column) {
        int before = pieces(activity);
        drop(activity, column);
        // The wait ends once a piece was added and either a human may move again or a result
        // message shows; against a computer this includes its reply.
        waitFor(() -> pieces(activity) > before && (humanTurn(activity) || message(activity) != null));
    }

    private static int dialogShown(GameActivity activity) {
        return activity.findViewById(R.id.dialogContainer).getVisibility();
    }

    private static String dialogText(GameActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtDialogMsg)).getText().toString();
    }

    @Test
    public void twoHumansPlayToFourInARow() {
        GameActivity activity = start("human", "human");
        move(activity, 0);
        // The first piece lands in the bottom row, 5, as player 1's piece value 2.
        assertEquals(2, gameView(activity).getCell()[GameBoard.cellAt(0, 5)]);

        // New game, the Back button and the Back key ask first while the game is in progress.
        activity.findViewById(R.id.btnNewGame).performClick();
        assertEquals(View.VISIBLE, dialogShown(activity));
        assertEquals(activity.getString(R.string.game_dialog_confirm_abandon_game), dialogText(activity));
        activity.findViewById(R.id.btnDialogCancel).performClick();
        assertEquals(View.INVISIBLE, dialogShown(activity));
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, dialogShown(activity));
        // With the dialog up, the Back key is consumed and closes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, dialogShown(activity));

        // After the opening 0, player 1 keeps playing column 0 and gets four up it on its fourth
        // piece.
        for (int column : new int[] {1, 0, 1, 0, 1, 0}) {
            move(activity, column);
        }
        waitFor(() -> activity.getString(R.string.game_msg_player1_wins).equals(message(activity)));
        int[] line = ReflectionHelpers.getField(gameView(activity), "highlightCells");
        // The highlighted line is rows 2 to 5 of column 0, listed from the top.
        assertArrayEquals(new int[] {GameBoard.cellAt(0, 2), GameBoard.cellAt(0, 3), GameBoard.cellAt(0, 4), GameBoard.cellAt(0, 5)}, line);
        assertEquals(1, (int) ReflectionHelpers.getField(gameView(activity), "leftCount"));
        // A game between two humans is not recorded.
        assertEquals(0, ScoreStore.getGameCount(activity));

        // A finished game is left without asking.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void humanAgainstComputerUpdatesRating() {
        GameActivity activity = start("human", "cpu_01");
        while (message(activity) == null) {
            // Plays column 3, or the next column that still has room, wrapping after column 6,
            // until a result message shows.
            int column = 3;
            while (((GameBoard) ReflectionHelpers.getField(activity, "board")).dropCell(column) < 0) {
                column = (column + 1) % 7;
            }
            move(activity, column);
        }
        // One game against level 1 is recorded, so exactly one of its three counts is 1.
        assertEquals(1, ScoreStore.getGameCount(activity));
        int[] level1 = ScoreStore.getCpuScores(activity, 1);
        assertEquals(1, level1[0] + level1[1] + level1[2]);
        String rating = ReflectionHelpers.getField(gameView(activity), "messageLine2");
        // The second message line starts with the stored rating, which has moved away from the
        // starting 1000.
        assertTrue(rating, rating.startsWith("Rating: " + ScoreStore.getRate(activity)));
        assertNotEquals(1000, ScoreStore.getRate(activity));
    }

    @Test
    public void twoComputersPlayThroughWithoutRecording() {
        // Player 2 moves first here; with two computers the game runs to its end with no human
        // turn and nothing recorded.
        setPlayers(context, "cpu_01", "cpu_02", "player2");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> message(activity) != null);
        assertEquals(0, ScoreStore.getGameCount(activity));
        assertFalse(humanTurn(activity));
        assertTrue(((GameBoard) ReflectionHelpers.getField(activity, "board")).isOver());
    }

    @Test
    public void undoAndHintAskFirstThenStopRecording() {
        GameActivity activity = start("human", "cpu_01");
        // While the rating is at stake, a hint asks for confirmation first.
        activity.findViewById(R.id.btnHint).performClick();
        assertEquals(activity.getString(R.string.game_dialog_confirm_hint), dialogText(activity));
        activity.findViewById(R.id.btnDialogCancel).performClick();

        move(activity, 3);
        // The human's piece plus the computer's reply.
        assertEquals(2, pieces(activity));
        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(activity.getString(R.string.game_dialog_confirm_undo), dialogText(activity));
        activity.findViewById(R.id.btnDialogOk).performClick();
        // Both the computer's move and the human's are taken back.
        waitFor(() -> humanTurn(activity) && pieces(activity) == 0);
        // After an undo the game stops counting toward the score.
        assertFalse(ReflectionHelpers.getField(activity, "scoreSaving"));

        // No rating at stake any more, so the hint comes at once, as a disk above its column.
        activity.findViewById(R.id.btnHint).performClick();
        assertEquals(View.INVISIBLE, dialogShown(activity));
        // The hint shows as hoverCell set to a cell, with hoverPlayer 2, player 1's piece value.
        waitFor(() -> (int) ReflectionHelpers.getField(gameView(activity), "hoverCell") >= 0 && humanTurn(activity));
        assertEquals(2, (int) ReflectionHelpers.getField(gameView(activity), "hoverPlayer"));
    }

    @Test
    public void gameSurvivesRecreation() {
        setPlayers(context, "human", "human", "player1");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(() -> humanTurn(controller.get()));
        move(controller.get(), 2);
        move(controller.get(), 4);
        int[] before = gameView(controller.get()).getCell().clone();

        // Recreation must keep the board and whose turn it is.
        controller.recreate();
        GameActivity activity = controller.get();
        waitFor(() -> humanTurn(activity));
        assertArrayEquals(before, gameView(activity).getCell());
        move(activity, 2);
        // Column 2 already holds one piece in row 5, so the next lands in row 4.
        assertEquals(2, gameView(activity).getCell()[GameBoard.cellAt(2, 4)]);
    }
}
