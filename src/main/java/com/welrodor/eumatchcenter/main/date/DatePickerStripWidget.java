/*
 * Shows a strip with previous and next buttons around a date button whose label is the only record
 * of the selected day. Today, yesterday and tomorrow appear as string resources; any other day
 * appears as weekday, day and month, with no year. Stepping, the picker dialog and
 * setSelectedCalendar each read the current day back from that label through getSelectedCalendar,
 * write a new label, and call the OnDateChangedListener only when the day changed. Selectable days
 * run from seven days before today to fourteen days after. The label text is also what
 * instance-state saving keeps, and restoring it notifies the listener again.
 */
package com.welrodor.eumatchcenter.main.date;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

public class DatePickerStripWidget extends RelativeLayout {

    /**
     * Label format for every day other than today, yesterday and tomorrow. It has no year, so
     * getSelectedCalendar has to choose one when it reads the label back. Both formats take the
     * default locale at the moment the widget is built.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("E d MMM", Locale.getDefault());
    /** dateFormat with a year, to read the label in the current year (29 February included). */
    private SimpleDateFormat yearDateFormat = new SimpleDateFormat("E d MMM yyyy", Locale.getDefault());
    /**
     * Null until setOnDateChangedListener is called, and every path that notifies checks for null
     * first.
     */
    private OnDateChangedListener dateChangedListener;

    public DatePickerStripWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the strip layout as children of this view, which lets findViewById here and in
        // later methods find the three buttons.
        inflater.inflate(R.layout.widget_date_picker_strip, this);

        ImageButton prevDateBtn = (ImageButton) findViewById(R.id.prevDateBtn);
        // Final so that the click handlers can capture it; each handler passes it on so the called
        // method can relabel it.
        final Button datePickerBtn = (Button) findViewById(R.id.datePickerBtn);
        ImageButton nextDayBtn = (ImageButton) findViewById(R.id.nextDateBtn);

        prevDateBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goToPreviousDay(datePickerBtn);
            }

        });

        nextDayBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goToNextDay(datePickerBtn);
            }

        });

        datePickerBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(datePickerBtn);
            }

        });
    }

    /**
     * Moves the day read from the label by delta days and clamps the result to the pickable range.
     * With the label on the fourteen-day maximum, a delta of +1 gives day fifteen, which is after
     * maxDate and is replaced by maxDate, so the label stays on the last pickable day.
     */
    private void shiftSelectedDate(Button datePickerBtn, int delta) {
        Calendar minDate = getMinPickableCalendar();
        Calendar maxDate = getMaxPickableCalendar();
        Calendar selectedDate = getSelectedCalendar();
        // Cloned so that the add below leaves selectedDate untouched, because the change check at
        // the end still needs it.
        Calendar newDate = (Calendar) selectedDate.clone();
        newDate.add(Calendar.DATE, delta);
        if (newDate.after(maxDate)) {
            newDate = maxDate;
        } else if (newDate.before(minDate)) {
            newDate = minDate;
        }

        // getSelectedCalendar recognises these three labels only by exact string comparison, so
        // they have to be set from the same string resources.
        if (newDate.compareTo(DateUtils.today()) == 0) {
            datePickerBtn.setText(R.string.today);
        } else if (newDate.compareTo(DateUtils.yesterday()) == 0) {
            datePickerBtn.setText(R.string.yesterday);
        } else if (newDate.compareTo(DateUtils.tomorrow()) == 0) {
            datePickerBtn.setText(R.string.tomorrow);
        } else {
            datePickerBtn.setText(dateFormat.format(newDate.getTime()));
        }

        // Compares the day before and after the step. The listener receives the new day's Calendar
        // fields, with MONTH 0-based as Calendar keeps it.
        if (selectedDate.compareTo(newDate) != 0) {
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(this, newDate.get(Calendar.YEAR),
                        newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    private void showDatePicker(final Button datePickerBtn) {
        LocaleManager.getInstance(getContext()).applyLocale(getContext());
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starts from today() and sets only year, month and day, so the remaining fields
                // match those of DateUtils' values and compareTo can recognise today, yesterday or
                // tomorrow.
                Calendar newDate = DateUtils.today();
                newDate.set(year, monthOfYear, dayOfMonth);
                Calendar selectedDate = getSelectedCalendar();
                if (newDate.compareTo(DateUtils.today()) == 0) {
                    datePickerBtn.setText(R.string.today);
                } else if (newDate.compareTo(DateUtils.yesterday()) == 0) {
                    datePickerBtn.setText(R.string.yesterday);
                } else if (newDate.compareTo(DateUtils.tomorrow()) == 0) {
                    datePickerBtn.setText(R.string.tomorrow);
                } else {
                    datePickerBtn.setText(dateFormat.format(newDate.getTime()));
                }

                // selectedDate was read before the label was rewritten, so it still holds the
                // previous day.
                if (selectedDate.compareTo(newDate) != 0) {
                    if (dateChangedListener != null) {
                        // Passes on the dialog's own values; monthOfYear is 0-based like
                        // Calendar.MONTH.
                        dateChangedListener.onDateChanged(DatePickerStripWidget.this, year,
                                monthOfYear, dayOfMonth);
                    }
                }
            }
        };
        Calendar selectedDate = getSelectedCalendar();
        // The dialog opens on the day currently shown and allows only the same range that the
        // arrow buttons clamp to.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), listener,
                selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(getMinPickableCalendar().getTimeInMillis());
        dialog.getDatePicker().setMaxDate(getMaxPickableCalendar().getTimeInMillis());
        dialog.show();
    }

    private void goToNextDay(Button datePickerBtn) {
        shiftSelectedDate(datePickerBtn, 1);
    }

    private void goToPreviousDay(Button datePickerBtn) {
        shiftSelectedDate(datePickerBtn, -1);
    }

    /**
     * Fourteen days after today, built as a new Calendar on each call so callers may change it.
     */
    public Calendar getMaxPickableCalendar() {
        Calendar c = DateUtils.today();
        c.add(Calendar.DATE, 14);
        return c;
    }

    /**
     * Seven days before today, built fresh on each call.
     */
    public Calendar getMinPickableCalendar() {
        Calendar c = DateUtils.today();
        c.add(Calendar.DATE, -7);
        return c;
    }

    /**
     * Rebuilds the selected day from the label. The three relative strings map straight to
     * DateUtils values, and any other text is parsed with the current year appended.
     */
    public Calendar getSelectedCalendar() {
        Button datePickerBtn = (Button) findViewById(R.id.datePickerBtn);
        Calendar selectedDate;
        if (datePickerBtn.getText().equals(getContext().getString(R.string.yesterday))) {
            selectedDate = DateUtils.yesterday();
        } else if (datePickerBtn.getText().equals(getContext().getString(R.string.tomorrow))) {
            selectedDate = DateUtils.tomorrow();
        } else if (datePickerBtn.getText().equals(getContext().getString(R.string.today))) {
            selectedDate = DateUtils.today();
        } else {
            try {
                Date date = yearDateFormat.parse(datePickerBtn.getText() + " "
                        + DateUtils.today().get(Calendar.YEAR));
                selectedDate = DateUtils.today();
                int year = selectedDate.get(Calendar.YEAR);
                selectedDate.setTime(date);
                selectedDate.set(Calendar.YEAR, year);
                // the text has no year: pick the one that falls into the pickable range
                Calendar maxDate = getMaxPickableCalendar();
                Calendar minDate = getMinPickableCalendar();
                // For example, on 2 January a label for 30 December is first read in the current
                // year. That falls after the maximum of 16 January, so the year drops by one. A
                // date before the minimum moves a year forward instead.
                if (selectedDate.after(maxDate)) {
                    selectedDate.set(Calendar.YEAR, year - 1);
                } else if (selectedDate.before(minDate)) {
                    selectedDate.set(Calendar.YEAR, year + 1);
                }
                return selectedDate;
            } catch (ParseException e) {
                // unparseable text falls back to today
                selectedDate = DateUtils.today();
            }
        }
        return selectedDate;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state not written by onSaveInstanceState goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // The superclass has to receive its own part of the state, unwrapped from SavedState.
        super.onRestoreInstanceState(ss.getSuperState());
        Button datePickerBtn = (Button) findViewById(R.id.datePickerBtn);
        datePickerBtn.setText(ss.selectedDateText);
        // There is no comparison here, so a listener set before the restore is called on every
        // restore with the day derived from the restored text.
        if (dateChangedListener != null) {
            Calendar selectedDate = getSelectedCalendar();
            dateChangedListener.onDateChanged(this, selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        Button datePickerBtn = (Button) findViewById(R.id.datePickerBtn);
        // Only the label text is saved. A relative label such as today is therefore read as the
        // day on which it is restored.
        ss.selectedDateText = datePickerBtn.getText().toString();
        return ss;
    }

    /**
     * Parcelable wrapper that keeps the label text next to the superclass state.
     */
    static class SavedState extends BaseSavedState {
        String selectedDateText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order that writeToParcel writes: the superclass part first, then
            // the string.
            selectedDateText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(selectedDateText);
        }

        /**
         * Rebuilds SavedState from a Parcel through the private Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable
                .Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Walks the view tree with an explicit stack. Groups are only expanded, and only views
        // that are not ViewGroups get setEnabled, so this layout and any nested groups keep their
        // own enabled flag.
        Stack<View> descendants = new Stack<View>();
        descendants.push(this);
        while (!descendants.empty()) {
            View v = descendants.pop();
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    descendants.push(group.getChildAt(i));
                }
            } else {
                v.setEnabled(enabled);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnDateChangedListener(OnDateChangedListener listener) {
        dateChangedListener = listener;
    }

    /**
     * Sets the label, then calls the listener only when the date read from the label before it
     * differs from newDate.
     */
    public void setSelectedCalendar(Calendar newDate) {
        Button datePickerBtn = (Button) findViewById(R.id.datePickerBtn);
        Calendar selectedDate = getSelectedCalendar();
        if (newDate.compareTo(DateUtils.today()) == 0) {
            datePickerBtn.setText(R.string.today);
        } else if (newDate.compareTo(DateUtils.yesterday()) == 0) {
            datePickerBtn.setText(R.string.yesterday);
        } else if (newDate.compareTo(DateUtils.tomorrow()) == 0) {
            datePickerBtn.setText(R.string.tomorrow);
        } else {
            datePickerBtn.setText(dateFormat.format(newDate.getTime()));
        }

        if (selectedDate.compareTo(newDate) != 0) {
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(this, newDate.get(Calendar.YEAR),
                        newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    /**
     * Receives the year, the 0-based month and the day of month, as Calendar fields give them.
     */
    public interface OnDateChangedListener {

        void onDateChanged(DatePickerStripWidget view, int year, int monthOfYear, int dayOfMonth);

    }
}
