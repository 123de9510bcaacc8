/*
 * An ArrayAdapter over the platform single-choice row. getView lets the superclass inflate or
 * recycle the CheckedTextView and bind its text. It then overwrites that text with the item's
 * label and sets the icon and checked state from the ChoiceItem. The check mark comes from each
 * item's own flag, not from the ListView's choice state.
 */
package com.welrodor.eumatchcenter.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Single-choice list of ChoiceItems, each row showing the item's icon (if any), its label and a
 * radio mark for checked.
 */
public class ChoiceAdapter extends ArrayAdapter<ChoiceAdapter.ChoiceItem> {

    public ChoiceAdapter(Context context, ChoiceItem[] items) {
        super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        ChoiceItem item = getItem(position);
        // Any label that is not a String is cast to Integer and used as a string resource id, so
        // other types throw ClassCastException.
        if (item.label instanceof String) {
            row.setText((String) item.label);
        } else {
            row.setText((Integer) item.label);
        }
        // A null icon becomes 0, which also clears any icon left on a recycled row.
        row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes != null ? item.iconRes : 0, 0, 0, 0);
        // At density 2.0 the gap between the icon and the text is 32px.
        row.setCompoundDrawablePadding(Math.round(16 * getContext().getResources().getDisplayMetrics().density));
        // The mark is set on every bind, so a recycled row never keeps the previous item's state.
        row.setChecked(item.checked);
        return row;
    }

    public static class ChoiceItem {
        /** Drawable id, or null for no icon. */
        public Integer iconRes;
        /** A String, or an Integer string resource id. */
        public Object label;
        public boolean checked;
        /** Optional menu resource id that the item stands for. */
        public Integer menuRes;

        public ChoiceItem(Integer iconRes, Object label, boolean checked) {
            this.iconRes = iconRes;
            this.label = label;
            this.checked = checked;
        }
    }
}
