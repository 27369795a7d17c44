/*
 * Each spinner is bound to one setting: it is preset from the stored value, and every selection is
 * written back at once through a SettingsStore setter. No save button is needed.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.function.BiConsumer;

import android.content.Context;

import app.settings.SettingsStore;

/**
 * Settings screen: sound effects and vibration, stored as soon as they are chosen.
 */
public class SettingsActivity
        extends FragmentActivity
{
    private void bind(int spinnerId, int valuesId, String value, BiConsumer<Context, String> store)
    {
        // The array is read once and captured by the listener, which maps positions back to stored
        // values.
        String[] values = getResources().getStringArray(valuesId);
        Spinner spinner = findViewById(spinnerId);
        // A stored value that is not in the array gives -1, so the first entry is shown instead.
        spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(value)));
        // Spinner reports its initial selection to the listener once it is laid out. The shown
        // value is therefore stored once even if the user changes nothing.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The position indexes the values array, so the spinner's entries must be in
                    // the same order as that array.
                    store.accept(SettingsActivity.this, values[position]);
                }

                // When nothing is selected, nothing is stored and the previous value stays.
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The setter references fit BiConsumer<Context, String>, so one bind method serves both
        // settings.
        bind(R.id.spnSound, R.array.sound_list_entryvalues, SettingsStore.getSoundEffects(this), SettingsStore::setSoundEffects);
        bind(R.id.spnVibrator, R.array.vibrator_list_entryvalues, SettingsStore.getVibrator(this), SettingsStore::setVibrator);
    }
}
