/*
 * Checks the top menu: the rating shown and kept current on resume, the screen each button opens,
 * the store intents, the countdown dialog with its three answers, and when the finished-game ad
 * flag is consumed. Every test builds a fresh TopActivity over the cleared stores of AppTestBase.
 */
package jp.co.velrelor.android.fourinarow.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AdRequests;
import app.settings.ScoreStore;
import app.settings.SettingsStore;

import game.search.GameBoard;
import game.search.HumanPlayer;
import game.search.SearchPlayer;

public class TopActivityTest extends AppTestBase {

    /**
     * Clicks the button and returns the class named by the next started intent.
     */
    private Class<?> openedBy(TopActivity activity, int buttonId) throws ClassNotFoundException {
        activity.findViewById(buttonId).performClick();
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuShowsRatingAndOpensEachScreen() throws Exception {
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity activity = controller.get();
        TextView rate = activity.findViewById(R.id.txtMenuRate);
        // Fresh stores show the starting rate.
        assertEquals("1000", rate.getText().toString());

        assertEquals(GameSettingsActivity.class, openedBy(activity, R.id.btnPlayGame));
        assertEquals(ScoreActivity.class, openedBy(activity, R.id.btnScore));
        assertEquals(SettingsActivity.class, openedBy(activity, R.id.btnSettings));
        assertEquals(AboutActivity.class, openedBy(activity, R.id.btnAbout));

        activity.findViewById(R.id.btnRecommendUltima).performClick();
        // The recommend button sends a view intent with a fixed data string.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://dev?id=DEVELOPER_ID", store.getDataString());

        // A game finished meanwhile shows on the return.
        GameBoard board = new GameBoard(2);
        for (int column : new int[] {0, 1, 0, 1, 0, 1, 0}) {
            board.play(board.dropCell(column));
        }
        ScoreStore.recordGameResult(activity, board, HumanPlayer.create("you"), SearchPlayer.forLevel("cpu", 1));
        // A pause and resume rereads the rate, so the recorded win shows without rebuilding the
        // activity.
        controller.pause().resume();
        assertEquals(String.valueOf(ScoreStore.getRate(activity)), rate.getText().toString());
        assertNotEquals("1000", rate.getText().toString());

        activity.findViewById(R.id.btnQuit).performClick();
        assertTrue(activity.isFinishing());
    }

    private TopActivity answerReview(int button) {
        // At 1 the countdown reaches 0 on this start, so the dialog appears; the chosen button is
        // clicked and idling runs its handler.
        SettingsStore.setReviewCountdown(context, 1);
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void reviewRequestComesDueAndIsAnswered() {
        // Each start counts down, a recreate doesn't; nothing is asked before the countdown is due.
        Robolectric.buildActivity(TopActivity.class).setup().recreate();
        // Only the first start counted down, from 50 to 49.
        assertEquals(49, SettingsStore.getReviewCountdown(context));
        assertNull(ShadowAlertDialog.getLatestDialog());

        // The neutral answer sets the countdown back to the default 25.
        answerReview(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(25, SettingsStore.getReviewCountdown(context));

        // The negative answer disables it at -999, so it is never due again.
        answerReview(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-999, SettingsStore.getReviewCountdown(context));
        assertFalse(SettingsStore.shouldAskReview(context));

        // The positive answer disables it as well and opens the store details page for this
        // package.
        TopActivity activity = answerReview(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-999, SettingsStore.getReviewCountdown(context));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
    }

    @Test
    public void interstitialShowsOnlyOnReturnFromFinishedGame() {
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        // A plain resume shows nothing, even with the flag set.
        AdRequests.setFlag(true);
        controller.pause().resume();
        assertTrue(AdRequests.isFlagSet());

        // Starting a game and then coming back consumes the flag.
        controller.get().findViewById(R.id.btnPlayGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertFalse(AdRequests.isFlagSet());

        // Shown once: the next return, with a new finished game, needs a new load first.
        AdRequests.setFlag(true);
        controller.pause().resume();
        assertTrue(AdRequests.isFlagSet());
    }
}
