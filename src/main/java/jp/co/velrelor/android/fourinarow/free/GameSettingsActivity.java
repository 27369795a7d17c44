/*
 * Each spinner is preset from the value GameSettingsStore holds, looked up by position in a values
 * array. Nothing is stored until Start is pressed; then all three choices are saved and
 * GameActivity is opened.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import app.settings.GameSettingsStore;

/**
 * Game settings screen: both players and the first move, chosen from the arrays' labels.
 */
public class GameSettingsActivity
        extends FragmentActivity
{
    private Spinner select(int spinnerId, int valuesId, String value)
    {
        Spinner spinner = findViewById(spinnerId);
        // indexOf gives -1 for a stored value missing from the array, and Math.max then selects
        // the first entry.
        spinner.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(valuesId)).indexOf(value)));
        return spinner;
    }

    private String valueOf(Spinner spinner, int valuesId)
    {
        // The selected position indexes the values array directly, so the spinner's entries must
        // be in the same order as that array.
        return getResources().getStringArray(valuesId)[spinner.getSelectedItemPosition()];
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_settings);

        Spinner player1 = select(R.id.spnPlayer1, R.array.player_list_entryvalues, GameSettingsStore.getPlayer1(this));
        Spinner player2 = select(R.id.spnPlayer2, R.array.player_list_entryvalues, GameSettingsStore.getPlayer2(this));
        Spinner firstMove = select(R.id.spnFirstMove, R.array.first_move_list_entryvalues, GameSettingsStore.getFirstMove(this));

        ((Button)findViewById(R.id.btnStart)).setOnClickListener(view -> {
            // All three values are saved before the intent is sent, so GameActivity can read the
            // new choices.
            GameSettingsStore.setPlayer1(this, valueOf(player1, R.array.player_list_entryvalues));
            GameSettingsStore.setPlayer2(this, valueOf(player2, R.array.player_list_entryvalues));
            GameSettingsStore.setFirstMove(this, valueOf(firstMove, R.array.first_move_list_entryvalues));
            startActivity(new Intent(this, GameActivity.class));
        });
    }
}
