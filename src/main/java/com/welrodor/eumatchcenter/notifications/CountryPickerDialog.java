/*
 * Builds a one-list dialog of countries from ActivityNotificationConfig.countryNames and draws
 * each row as a flag and a name through LeagueLogoAdapter. The rows are built in the sparse
 * array's index order, so the tapped row position maps back to a country id through
 * countryNames.keyAt before the listener is called. Cancel only closes the dialog and does not
 * call the listener.
 */
package com.welrodor.eumatchcenter.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import com.welrodor.eumatchcenter.R;

/**
 * Lists the countries of ActivityNotificationConfig.countryNames, each with its flag, and reports
 * the id of the one tapped to the listener.
 */
public class CountryPickerDialog extends DialogFragment {

    public interface CountrySelectListener {
        public void onCountrySelected(int countryId);
    }

    /**
     * Must be set before the dialog is shown, because a tap calls it directly.
     */
    private CountrySelectListener countrySelectListener;

    public void setCountrySelectListener(CountrySelectListener listener) {
        this.countrySelectListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The countries are listed in the order of the sparse array, which is by id.
        Pair<?,?>[] countries = new Pair<?,?>[ActivityNotificationConfig.countryNames.size()];
        // Each pair is (country id, country name). LeagueLogoAdapter casts the first element to
        // Integer, which the autoboxed int keys satisfy.
        for (int i = 0; i < ActivityNotificationConfig.countryNames.size(); i++) {
            countries[i] = new Pair<>(ActivityNotificationConfig.countryNames.keyAt(i), ActivityNotificationConfig.countryNames.valueAt(i));
        }
        // Flags are the drawables named "_" plus the country id.
        LeagueLogoAdapter adapter = new LeagueLogoAdapter(getActivity(), countries, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_country)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position. keyAt(which) gives the right id only
                        // while countryNames keeps the order it had when the rows were built.
                        countrySelectListener.onCountrySelected(ActivityNotificationConfig.countryNames.keyAt(which));
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the dialog without calling countrySelectListener.
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
}
