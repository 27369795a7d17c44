/*
 * Checks the store rules on the fresh preferences that AppTestBase sets up: which finished games
 * ScoreStore records and how the rate and counts move, how CommonUtil.createPlayers turns setting
 * strings into players, and how SettingsStore's countdown comes due and stops. Boards are built by
 * dropping pieces column by column, turns alternating from player 1.
 */
package app.settings;

import static org.junit.Assert.*;

import game.search.GameBoard;
import game.search.HumanPlayer;
import game.search.Player;
import game.search.SearchPlayer;

import jp.co.velrelor.android.fourinarow.free.AppTestBase;

import org.junit.Test;

public class StoreRulesTest extends AppTestBase {

    /**
     * dropCell turns each column into the cell its piece lands in, and play places it for the side
     * to move.
     */
    private static GameBoard board(int... columns) {
        GameBoard board = new GameBoard(2);
        for (int column : columns) {
            board.play(board.dropCell(column));
        }
        return board;
    }

    /**
     * The first player stacks four in column 0 while the other plays column 1, so the game ends on
     * the seventh move.
     */
    private static final int[] YELLOW_WINS = {0, 1, 0, 1, 0, 1, 0};

    @Test
    public void recordGameResultCountsHumanAgainstComputerOnly() {
        Player human = HumanPlayer.create("you");
        Player cpu = SearchPlayer.forLevel("cpu", 2);
        // Not over, two humans and two computers record nothing.
        assertFalse(ScoreStore.recordGameResult(context, board(0, 1), human, cpu));
        assertFalse(ScoreStore.recordGameResult(context, board(YELLOW_WINS), human, HumanPlayer.create("friend")));
        assertFalse(ScoreStore.recordGameResult(context, board(YELLOW_WINS), cpu, SearchPlayer.forLevel("cpu", 3)));
        assertEquals(0, ScoreStore.getGameCount(context));

        // Rate 1000 against level 2 (1050): a win gives (10000 + 1050 + 600) / 11 = 1059.
        assertTrue(ScoreStore.recordGameResult(context, board(YELLOW_WINS), human, cpu));
        assertEquals(1059, ScoreStore.getRate(context));
        // The human as player 2 loses to the same yellow four.
        assertTrue(ScoreStore.recordGameResult(context, board(YELLOW_WINS), cpu, human));
        // The same yellow four now counts as a loss for the human, so the rate falls below what
        // the win gave.
        assertTrue(ScoreStore.getRate(context) < 1059);
        // After a win, a loss and a draw against level 2, each of the three counts is 1, whatever
        // their order in the array.
        assertTrue(ScoreStore.recordGameResult(context, board(game.search.GameBoardTest.DRAW), human, cpu));
        assertArrayEquals(new int[] {1, 1, 1}, ScoreStore.getCpuScores(context, 2));
        assertArrayEquals(new int[] {1, 1, 1}, ScoreStore.getTotalScores(context));
        assertEquals(3, ScoreStore.getGameCount(context));
        assertEquals(Integer.valueOf(50), ScoreStore.computePercent(1, 1, 1));
        // With no games there is no percent; the score screen shows this as a dash.
        assertNull(ScoreStore.computePercent(0, 0, 0));
    }

    @Test
    public void createPlayersFillsAutoSlots() {
        // Two humans get default names by slot.
        Player[] humans = CommonUtil.createPlayers(context, "human", "human");
        assertEquals("Player 1", humans[0].getName());
        assertEquals("Player 2", humans[1].getName());

        // Beside a human, cpu_auto takes its level from the rate: 1000 is nearest level 1's 980.
        Player[] players = CommonUtil.createPlayers(context, "human", "cpu_auto");
        assertEquals("You", players[0].getName());
        assertEquals(1, ((SearchPlayer) players[1]).getLevel());
        assertEquals("CPU Level 1", players[1].getName());

        // The digits after cpu_ give the level, so cpu_07 becomes level 7 and the other slot stays
        // human.
        players = CommonUtil.createPlayers(context, "cpu_07", "human");
        assertEquals(7, ((SearchPlayer) players[0]).getLevel());
        assertEquals("CPU Level 7", players[0].getName());
        assertTrue(players[1].isHuman());
    }

    @Test
    public void reviewCountdownComesDueOnceAndStopsWhenDisabled() {
        // Default is 50; at 1 it is not yet due, one decrement brings it to 0, and shouldAskReview
        // then holds.
        assertEquals(50, SettingsStore.getReviewCountdown(context));
        SettingsStore.setReviewCountdown(context, 1);
        assertFalse(SettingsStore.shouldAskReview(context));
        assertEquals(0, SettingsStore.decrementReviewCountdown(context));
        assertTrue(SettingsStore.shouldAskReview(context));
        // The default after a reset is 25, below the starting 50.
        SettingsStore.setReviewCountdownDefault(context);
        assertEquals(25, SettingsStore.getReviewCountdown(context));
        SettingsStore.disableReview(context);
        // Once disabled, decrementing leaves -999 and it is never due again.
        assertEquals(-999, SettingsStore.decrementReviewCountdown(context));
        assertFalse(SettingsStore.shouldAskReview(context));
    }
}
