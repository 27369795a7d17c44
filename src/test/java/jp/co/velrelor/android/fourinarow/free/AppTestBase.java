/*
 * Base for the app's Robolectric tests: before each test it clears the stores' cached preferences
 * and the ad flag so no state leaks between tests. Helpers wait on the main looper for background
 * work, set the player settings, read GameView fields by reflection and send touches to drop
 * pieces. Subclasses use context for store calls and the activity helpers after building an
 * activity.
 */
package jp.co.velrelor.android.fourinarow.free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.settings.AdRequests;
import app.settings.GameSettingsStore;
import app.settings.ScoreStore;
import app.settings.SettingsStore;

/** Fresh stores for each test, and waits for the app's background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The test application, set fresh in freshStores.
     */
    protected Context context;

    @Before
    public void freshStores() {
        // The stores cache their preferences in static fields, which outlive a test's application.
        for (Class<?> store : new Class<?>[] {ScoreStore.class, SettingsStore.class, GameSettingsStore.class}) {
            // Nulling prefs makes each store load its preferences again from the new application.
            ReflectionHelpers.setStaticField(store, "prefs", null);
        }
        // The ad flag is static too, so each test starts with it cleared.
        AdRequests.setFlag(false);
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the background tasks work. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 30-second wall-clock limit, since background tasks run on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs main-thread work posted meanwhile, such as results handed back by
            // background tasks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // A short sleep gives background threads time before the next check.
            SystemClock.sleep(5);
        }
    }

    protected static void setPlayers(Context context, String player1, String player2, String firstMove) {
        GameSettingsStore.setPlayer1(context, player1);
        GameSettingsStore.setPlayer2(context, player2);
        GameSettingsStore.setFirstMove(context, firstMove);
    }

    protected static GameView gameView(Activity activity) {
        return activity.findViewById(R.id.gameView);
    }

    protected static boolean humanTurn(Activity activity) {
        return activity.findViewById(R.id.btnHint).isEnabled();
    }

    protected static String message(Activity activity) {
        return ReflectionHelpers.getField(gameView(activity), "message");
    }

    /** Touches the column on the board and lifts, as a player drops a piece. */
    protected static void drop(Activity activity, int column) {
        GameView view = gameView(activity);
        Rect grid = ReflectionHelpers.getField(view, "gridRect");
        int cellSize = ReflectionHelpers.getField(view, "cellSize");
        // Aims at the centre of the column's top cell; with grid left 0, cell size 100 and column
        // 2, x is 0 + 100 * 2.5 = 250.
        float x = grid.left + cellSize * (column + .5f);
        float y = grid.top + cellSize * .5f;
        // A down and an up at the same point, as a tap, both with zero event times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static int pieces(Activity activity) {
        int n = 0;
        for (int cell : gameView(activity).getCell()) {
            // 2 and 3 are the two players' pieces; an empty cell holds 1 and is not counted.
            if (cell == 2 || cell == 3) {
                n++;
            }
        }
        return n;
    }
}
