/*
 * Builds each row in code, without layout XML: a horizontal LinearLayout holding an icon and a
 * label. A row is created once, and its views are reused through a RowViews tag when the list
 * recycles it. Every bind sets the row's view id to the item's key, and that is how the pickers'
 * listeners recover the key. The two setters change how icons are resolved or whether they show,
 * then notify the list so that visible rows bind again.
 */
package com.welrodor.eumatchcenter.notifications;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrodor.eumatchcenter.R;

/**
 * Rows of an icon and a name, for a dialog list or a Spinner. Each item is an (Integer key, name)
 * pair. A row's view id is its key and the name is in the TextView R.id.text, so a click or
 * selection listener reads the key with view.getId().
 *
 * The icon is the drawable "_" + key when prefixWithUnderscore is set (country flags and league
 * logos are named that way), otherwise the key is itself the drawable resource id. A missing
 * drawable shows the default league logo.
 */
public class LeagueLogoAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The array is held as given, not copied. first must be an Integer key, and second can be any
     * object whose String.valueOf is the label.
     */
    private final Pair[] items;
    private boolean prefixWithUnderscore;
    private boolean iconsVisible = true;

    public LeagueLogoAdapter(Context context, Pair[] items, boolean prefixWithUnderscore) {
        this.context = context;
        this.items = items;
        this.prefixWithUnderscore = prefixWithUnderscore;
    }

    public void setPrefixWithUnderscore(boolean prefixWithUnderscore) {
        this.prefixWithUnderscore = prefixWithUnderscore;
        notifyDataSetChanged();
    }

    public void setIconsVisible(boolean iconsVisible) {
        this.iconsVisible = iconsVisible;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    /**
     * The item's key.
     */
    @Override
    public long getItemId(int position) {
        // A Spinner passes this value as the id argument to onItemSelected, and the pickers cast
        // it back to int.
        return (Integer) items[position].first;
    }

    /**
     * Holds the row's views in its tag, so a recycled row skips the lookups.
     */
    private static class RowViews {
        ImageView icon;
        TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        if (convertView == null) {
            // Built from the parent's context, so the text takes the colours of the dialog or
            // spinner popup it is shown in.
            Context viewContext = parent.getContext();
            float density = viewContext.getResources().getDisplayMetrics().density;
            // Example at density 2.0: padding is 16px, the icon is 64px square and the minimum row
            // height is 96px.
            int padding = Math.round(8 * density);
            int iconSize = Math.round(32 * density);

            LinearLayout layout = new LinearLayout(viewContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setMinimumHeight(Math.round(48 * density));
            // Horizontal padding is twice the vertical padding: 16dp at the sides and 8dp at the
            // top and bottom.
            layout.setPadding(padding * 2, padding, padding * 2, padding);

            row = new RowViews();
            row.icon = new ImageView(viewContext);
            row.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMargins(0, 0, padding * 2, 0);
            layout.addView(row.icon, iconParams);

            row.text = new TextView(viewContext);
            row.text.setId(R.id.text);
            row.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // A width of 0 with weight 1 makes the label take all the width left after the icon.
            layout.addView(row.text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            layout.setTag(row);
            convertView = layout;
        } else {
            // The cast assumes every convertView was built by this method, so it always carries a
            // RowViews tag.
            row = (RowViews) convertView.getTag();
        }

        Pair item = items[position];
        int key = (Integer) item.first;
        // The id is set on every bind, not only at creation, because a recycled row still carries
        // the previous item's id.
        convertView.setId(key);
        row.text.setText(String.valueOf(item.second));

        if (iconsVisible) {
            int iconRes;
            if (prefixWithUnderscore) {
                // getIdentifier gives 0 when no drawable has that name.
                iconRes = context.getResources().getIdentifier("_" + key, "drawable", context.getPackageName());
            } else {
                // Without the prefix the key must be a drawable id. A key of 0 falls back to the
                // default logo below.
                iconRes = key;
            }
            row.icon.setImageResource(iconRes != 0 ? iconRes : R.drawable.default_league_logo);
            row.icon.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the label moves into the space the icon took.
            row.icon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
