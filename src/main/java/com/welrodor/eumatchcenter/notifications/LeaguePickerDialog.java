/*
 * Two spinners are stacked in code. Choosing a country rebuilds the second spinner with that
 * country's leagues from ActivityNotificationConfig.leagueNames. The fragment's selected ids carry
 * the state: the country listener sets selectedCountryId and resets selectedLeagueId, the league
 * listener sets selectedLeagueId, and Add reads both. The preselected ids from the second
 * constructor pick the first country, and the league is picked each time that country's leagues
 * are loaded.
 */
package com.welrodor.eumatchcenter.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.welrodor.eumatchcenter.R;

/**
 * Lets the user pick a country, then one of its leagues, from ActivityNotificationConfig's
 * countryNames and leagueNames, and reports both ids to the listener when Add is pressed. The
 * (countryId, leagueId) constructor opens it with that country and league already selected.
 */
public class LeaguePickerDialog extends DialogFragment {

    public interface LeagueSelectListener {
        public void onLeagueSelected(int countryId, int leagueId);
    }

    /**
     * -1 means nothing chosen. The preselected league is selected whenever its country is.
     */
    private int preSelectedCountryId = -1;
    private int preSelectedLeagueId = -1;
    /**
     * Both selected ids stay -1 until a spinner reports a selection.
     */
    private int selectedCountryId = -1;
    private int selectedLeagueId = -1;

    /**
     * Must be set before Add is pressed with a league chosen, because onClick calls it directly.
     */
    private LeagueSelectListener leagueSelectListener;

    public LeaguePickerDialog() {
    }

    /**
     * The ids are stored in plain fields, not fragment arguments, so an instance built through the
     * empty constructor opens with nothing preselected.
     */
    public LeaguePickerDialog(int countryId, int leagueId) {
        this.preSelectedCountryId = countryId;
        this.preSelectedLeagueId = leagueId;
    }

    public void setLeagueSelectListener(LeagueSelectListener listener) {
        this.leagueSelectListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // At density 2.0 the padding is 32px. There is no bottom padding, so the spinners sit
        // directly above the dialog buttons.
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);

        LinearLayout dialogView = new LinearLayout(getActivity());
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setPadding(padding, padding, padding, 0);
        final Spinner countrySpinner = new Spinner(getActivity());
        final Spinner leagueSpinner = new Spinner(getActivity());
        dialogView.addView(countrySpinner);
        dialogView.addView(leagueSpinner);

        // The country spinner lists ActivityNotificationConfig.countryNames in index order, with
        // their flags.
        Pair<?,?>[] countries = new Pair<?,?>[ActivityNotificationConfig.countryNames.size()];
        for (int i = 0; i < ActivityNotificationConfig.countryNames.size(); i++) {
            countries[i] = new Pair<>(ActivityNotificationConfig.countryNames.keyAt(i), ActivityNotificationConfig.countryNames.valueAt(i));
        }
        countrySpinner.setAdapter(new LeagueLogoAdapter(getActivity(), countries, true));
        // indexOfKey gives a negative value when the id is not a key, so the spinner then stays on
        // its first country.
        int countryPosition = ActivityNotificationConfig.countryNames.indexOfKey(preSelectedCountryId);
        if (countryPosition >= 0) {
            countrySpinner.setSelection(countryPosition);
        }

        // A Spinner reports its initial selection to this listener after layout, so the league
        // list is filled without a tap.
        countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new country lists its own leagues and clears the league chosen before.
                if (selectedCountryId != (int) id) {
                    // id is the country key from LeagueLogoAdapter.getItemId.
                    selectedCountryId = (int) id;
                    selectedLeagueId = -1;

                    SparseArray<String> leagues = ActivityNotificationConfig.leagueNames.get(selectedCountryId);
                    Pair<?,?>[] leagueItems = new Pair<?,?>[leagues.size()];
                    for (int i = 0; i < leagues.size(); i++) {
                        leagueItems[i] = new Pair<>(leagues.keyAt(i), leagues.valueAt(i));
                    }
                    // Top leagues have logos among the drawables, named "_" plus the league id.
                    leagueSpinner.setAdapter(new LeagueLogoAdapter(getActivity(), leagueItems, true));
                    int leaguePosition = leagues.indexOfKey(preSelectedLeagueId);
                    if (leaguePosition >= 0) {
                        leagueSpinner.setSelection(leaguePosition);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        leagueSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // id is the league key from LeagueLogoAdapter.getItemId.
                selectedLeagueId = (int) id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Called when the league spinner loses its selection, for example when its list is
                // empty. Add then reports nothing.
                selectedLeagueId = -1;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_league)
                .setView(dialogView)
                .setPositiveButton(R.string.Add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Add with no league chosen closes the dialog without calling the
                        // listener.
                        if (selectedLeagueId != -1) {
                            leagueSelectListener.onLeagueSelected(selectedCountryId, selectedLeagueId);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
}
