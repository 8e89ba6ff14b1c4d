/*
 * Lets several entries of a list preference be checked at once. The dialog's checked flags are
 * derived from the stored value when it is prepared, updated by each click, and read back when it
 * closes, so mChecked is state shared between the two overrides.
 */
package com.solrevo.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A list preference whose dialog lets several entries be checked. The chosen values are stored
 * joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {
    public static final String SEPARATOR = ";";
    private boolean[] mChecked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A value without separator is a single entry.
     */
    public static String[] parseStoredValue(String value) {
        // A plain split on the separator: "a;b" gives a and b, and an empty value gives one empty
        // string, which checks no entry unless an entry value is empty.
        return value.split(SEPARATOR);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        List<String> stored = Arrays.asList(parseStoredValue(getValue() == null ? "" : getValue()));
        mChecked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            mChecked[i] = stored.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        String value = "";
        CharSequence[] values = getEntryValues();
        // The result follows entry order, not click order, and is empty when nothing is checked; a
        // cancelled dialog returns above and keeps the old value.
        for (int i = 0; i < values.length; i++) {
            if (mChecked[i]) {
                value += (value.length() > 0 ? SEPARATOR : "") + values[i];
            }
        }
        if (callChangeListener(value)) {
            setValue(value);
        }
    }
}
