/*
 * Renders a settings row with a title, a summary and an icon; tapping it opens a single-choice
 * dialog built from an ArrayAdapter of ChoiceItem. Choosing an entry updates the icon and summary
 * and moves the checked flag from the previous item to the new one through selectItem. It then
 * notifies an OnItemChangeListener with the chosen index. setAdapter has to be called before
 * selectItem or a tap, since both read the adapter.
 */
package com.welrodor.eumatchcenter.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.ChoiceAdapter;
import com.welrodor.eumatchcenter.util.ChoiceAdapter.ChoiceItem;

public class IconListPreferenceWidget extends RelativeLayout {
	private OnItemChangeListener	changeListener;
	private ArrayAdapter<ChoiceAdapter.ChoiceItem>	adapter;
	/**
	 * Index of the checked item; it starts at 0, so the first selectItem call unchecks item 0
	 * before checking its target.
	 */
	private int 					selectedIndex = 0;
	private Object 					title;	// Title as a String or an Integer string resource id

	public IconListPreferenceWidget(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater.from(context).inflate(
				R.layout.widet_icon_list_preference, this);

		// Dialog
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog();
			}
		});

		// Index 0 is the first attribute of the IconListPreferenceWidget styleable, read as the
		// title string; it stays null if the attribute is absent. recycle runs in finally, so the
		// TypedArray is released even if reading fails.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.IconListPreferenceWidget, 0, 0);
		try {
			title = attributes.getString(0);
		} finally {
			attributes.recycle();
		}
		((TextView) findViewById(R.id.title)).setText(getTitle());
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getTitle());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			// item is the tapped position in the dialog, which is also the adapter index.
			public void onClick(DialogInterface dialog, int item) {
				ChoiceItem element = adapter.getItem(item);
				if (element.iconRes != null) {
					findViewById(R.id.icon).setBackgroundResource(element.iconRes);	// Set icon on item choose if possible
				}
				// A label is either a String or an Integer string resource id; anything that is
				// not a String is cast to Integer.
				if (element.label instanceof String) {
					((TextView) findViewById(R.id.summary)).setText((String)element.label);
				} else {
					((TextView) findViewById(R.id.summary)).setText((Integer)element.label);
				}
				// Always passes checked=true, so the tapped item becomes the checked one.
				selectItem(item, true);

				if (changeListener != null) {
					// Called after the widget's state is updated, so the listener sees the new
					// selection.
					changeListener.onItemChanged(IconListPreferenceWidget.this, item);	// Notify listener
				}
			}
		}).create().show();
	}

	/**
	 * Resolves an Integer title through resources; otherwise it returns the String, or null when
	 * no title was set.
	 */
	private String getTitle() {
		if (title instanceof Integer) {
			return getResources().getString((Integer) title);
		}
		return (String) title;
	}

	public void selectItem(int index, boolean checked) {
		// When index equals selectedIndex, that item is unchecked here and checked again below.
		this.adapter.getItem(selectedIndex).checked = false;		// Uncheck previous selected item
		this.selectedIndex = index;									// Set selected index
		
		ChoiceItem element = this.adapter.getItem(index);
		element.checked = checked;									// Check new selected item
		if (element.iconRes != null) {
			setIcon(element.iconRes);								// Set icon of current item if possible
		}
		if (element.label instanceof String) {
			((TextView) findViewById(R.id.summary)).setText((String)element.label);
		} else {
			((TextView) findViewById(R.id.summary)).setText((Integer)element.label);
		}
	}

	public void setAdapter(ArrayAdapter<ChoiceItem> adapter) {
		this.adapter = adapter;
	}

	public void setIcon(Integer resourceId) {
		// null hides the icon view.
		if (resourceId == null) {
			findViewById(R.id.icon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.icon).setBackgroundResource(resourceId);
		}
	}

	public void setOnPreferenceChangeListener(OnItemChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setTitle(int titleRes) {
		// Stored boxed as an Integer, so getTitle resolves it as a resource id.
		this.title = titleRes;
		((TextView) findViewById(R.id.title)).setText(titleRes);
	}

	public void setTitle(String title) {
		this.title = title;
		((TextView) findViewById(R.id.title)).setText(title);
	}

	interface OnItemChangeListener {
		/**
		 * Called when the preference is changed.
		 * 
		 * @param view
		 *            The IconListPreferenceWidget whose item changed.
		 * @param item
		 *            Index of selected item (0 based).
		 */
		public abstract void onItemChanged(IconListPreferenceWidget view, int item);
	}
}
