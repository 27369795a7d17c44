/*
 * Builds one text block from ScoreStore: the rate, the game count, a line for each CPU level and a
 * total line. Reset asks for confirmation, clears the store and rebuilds the text.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.settings.CommonUtil;
import app.settings.GameSettingsStore;
import app.settings.ScoreStore;

/**
 * Score screen: what ScoreStore keeps, with a reset that asks first.
 */
public class ScoreActivity
        extends FragmentActivity
{
    private String formatLine(String label, int[] winLosDra)
    {
        // winLosDra holds wins, losses and draws at indexes 0, 1 and 2. A null percent is shown as
        // "-" instead of a number.
        Integer percent = ScoreStore.computePercent(winLosDra[0], winLosDra[1], winLosDra[2]);
        return getString(R.string.score_line, label, winLosDra[0], winLosDra[1], winLosDra[2],
                percent == null ? "-" : percent + "%");
    }

    private void showScores()
    {
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.score_rate, ScoreStore.getRate(this))).append('\n');
        text.append(getString(R.string.score_games, ScoreStore.getGameCount(this))).append("\n\n");
        // Levels run from 1 to 10. Each line is labelled by the player label of the CPU name
        // formatted for that level.
        for (int lv = 1; lv <= 10; ++lv)
        {
            String label = GameSettingsStore.getPlayerLabel(this, CommonUtil.formatCpuName(lv));
            text.append(formatLine(label, ScoreStore.getCpuScores(this, lv))).append('\n');
        }
        // The total line uses the same format, with the totals ScoreStore keeps.
        text.append(formatLine(getString(R.string.score_total), ScoreStore.getTotalScores(this)));
        ((TextView)findViewById(R.id.txtScores)).setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score);
        showScores();
        ((Button)findViewById(R.id.btnReset)).setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage(R.string.score_reset_confirm)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The whole text is rebuilt after the reset so the screen matches the cleared
                    // store. Cancel only closes the dialog.
                    ScoreStore.resetScores(this);
                    showScores();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }
}
