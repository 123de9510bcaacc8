/*
 * Backs an expandable list where each group is a country and each child is one of its leagues,
 * each row with a checkbox for choosing favourites. Every toggle updates both the Country and
 * League objects in the map and the matching entries of the hosting FavouritesSettingsActivity's
 * favouritesJson, found by position, then calls notifyDataSetChanged so the rows redraw. Countries
 * with at most one league show no children, and their single league follows the country's
 * checkbox. League badges come from cached files in the app's league_badges folder, or
 * LeagueBadgeTask downloads them, saves them there and shows them if the row still belongs to that
 * league.
 */
package com.welrodor.eumatchcenter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.ImageUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CountryFavouritesAdapter extends BaseExpandableListAdapter {
	/**
	 * Cast to FavouritesSettingsActivity wherever the JSON or the modified flag is touched, so it
	 * must be of that type.
	 */
	private Activity activity;
	/**
	 * Gives the order of groups: group position n shows countries.get(countryIds.get(n)).
	 */
	private List<Integer> countryIds;
	private Map<Integer, FavouritesSettingsActivity.Country> countries;
	private String badgeDir;
	/**
	 * Left padding for league badges, so that child icons sit to the right of the group indicator
	 * column.
	 */
	private int indentPx;
	
	
	public CountryFavouritesAdapter(Activity activity, List<Integer> countryIds, Map<Integer, FavouritesSettingsActivity.Country> countries) {
		this.activity = activity;
		this.countryIds = countryIds;
		this.countries = countries;
		
		Drawable indent = activity.getResources().getDrawable(R.drawable.group_indicator_full);
 		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
 		// The indicator's width plus 10dp, e.g. a 32px indicator on a density 2.0 screen gives 32
 		// + 20 = 52px.
 		indentPx = indent.getIntrinsicWidth() + Math.round(10*metrics.density);
 		
 		// Folder where LeagueBadgeTask writes badges and getChildView reads them.
 		badgeDir = activity.getFilesDir() + File.separator + "league_badges";
	}
	
	
	/** Deselect all countries and leagues. **/
	public void deselectAll() {
		try {
			JSONArray countriesJson = ((FavouritesSettingsActivity) activity).favouritesJson.getJSONArray("countries");
			int count = 0;
			
			// Relies on countries.values() iterating in the same order as the JSON countries
			// array, since count is used as the JSON index.
			for (FavouritesSettingsActivity.Country country : countries.values()) {
				countriesJson.getJSONObject(count).put("displayed", false);
				country.displayed = false;

				
				// A country without a league list only has its own flag cleared.
				if (country.leagues != null) {
					for (int i = 0; i < country.leagues.size(); i++) {
						countriesJson.getJSONObject(count).getJSONArray("leagues").getJSONObject(i).put("displayed", false);
						country.leagues.get(i).displayed = false;
					}
				}
				
				count++;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
			
		notifyDataSetChanged();
	}
	
	
	public Map<Integer, FavouritesSettingsActivity.Country> getCountries() {
		return countries;
	}
	
	
	/** Select all countries and leagues. **/
	public void selectAll() {
		try {
			JSONArray countriesJson = ((FavouritesSettingsActivity) activity).favouritesJson.getJSONArray("countries");
			int count = 0;
			
			// Same positional pairing of map values and JSON entries as in deselectAll.
			for (FavouritesSettingsActivity.Country country : countries.values()) {
				countriesJson.getJSONObject(count).put("displayed", true);
				country.displayed = true;
				
				if (country.leagues != null) {
					for (int i = 0; i < country.leagues.size(); i++) {
						countriesJson.getJSONObject(count).getJSONArray("leagues").getJSONObject(i).put("displayed", true);
						country.leagues.get(i).displayed = true;
					}
				}
				
				count++;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		notifyDataSetChanged();
	}
	
	
	/** Toggle selection of the league at childPosition for the country at groupPosition in this.countries.
	 * @param groupPosition - the country in this.countries (expandable list)
	 * @param childPosition - the league in this.countries[groupPosition] (expandable list)
	 */
	public void toggleLeague(int groupPosition, int childPosition) {
		// groupPosition is mapped through countryIds for the objects but used directly as the JSON
		// array index, so both orders must agree.
		FavouritesSettingsActivity.Country country = countries.get(countryIds.get(groupPosition));
		country.leagues.get(childPosition).displayed = !country.leagues.get(childPosition).displayed;
		
		try {
			((FavouritesSettingsActivity) activity).favouritesJson.getJSONArray("countries").getJSONObject(groupPosition).getJSONArray("leagues").getJSONObject(childPosition).put("displayed", country.leagues.get(childPosition).displayed);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Loop through leagues to check if all deselected. If so, deselect the country as well
		boolean anyLeagueDisplayed = false;
		
		for (FavouritesSettingsActivity.League league : country.leagues) {
			if (league.displayed) {
				anyLeagueDisplayed = true;
				break;
			}
		}
		
		// Selecting a league never selects its country here; only clearing the last selected
		// league clears the country, e.g. unticking the only ticked league of three.
		if (anyLeagueDisplayed == false) {
			country.displayed = false;
			
			try {
				((FavouritesSettingsActivity) activity).favouritesJson.getJSONArray("countries").getJSONObject(groupPosition).put("displayed", false);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		notifyDataSetChanged();
	}


	/** ADAPTER METHODS **/
	
	public Object getChild(int groupPosition, int childPosition) {
		// Countries with one league or none expose no children, matching getChildrenCount
		// returning 0, so the list asks for none of their child rows.
		if (countries.get(countryIds.get(groupPosition)).leagues.size() > 1)
			return countries.get(countryIds.get(groupPosition)).leagues.get(childPosition);
		else return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parentView) {
		final FavouritesSettingsActivity.League league = (FavouritesSettingsActivity.League) getChild(groupPosition, childPosition);
		
		// Inflates only when there is no recycled row to reuse.
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.country_favourites_list_item, parentView, false);
		
		// Tag the view with the league ID so a recycled view doesn't receive another league's badge
		view.findViewById(R.id.flag).setTag(Integer.toString(league.id));
		
		/** Try to display league logo from file, if one exists, else show a default flag and try downloading. **/
		if (new File(badgeDir + File.separator + league.id + "_badge.png").exists()) {
			try {
				File file = new File(badgeDir + File.separator + league.id + "_badge.png");
				// The file holds the icon-sized copy that LeagueBadgeTask saves without a size
				// suffix.
				FileInputStream fis = new FileInputStream(file);
				((ImageView) view.findViewById(R.id.flag)).setImageBitmap(BitmapFactory.decodeStream(fis));
				fis.close();
				view.findViewById(R.id.flag).setPadding(indentPx, 0, 0, 0);
			}
			catch (Exception e) {
				// A failed read or decode falls back to the default logo without starting a
				// download.
				System.out.println("ERROR LOADING LEAGUE BADGE FROM FILE: " + e.getMessage());
				((ImageView) view.findViewById(R.id.flag)).setImageResource(R.drawable.default_league_logo);
			}
		}
		else {
			((ImageView) view.findViewById(R.id.flag)).setImageResource(R.drawable.default_league_logo);
			view.findViewById(R.id.flag).setPadding(indentPx, 0, 0, 0);
			
			// "empty" marks a league without a badge URL; otherwise, while the file is missing,
			// each bind of this row starts another download.
			if (league.badgeUrl.equals("empty") == false) {
				new LeagueBadgeTask(league.id, ((ImageView) view.findViewById(R.id.flag))).execute(league.badgeUrl);
			}
		}
		
		((TextView) view.findViewById(R.id.text)).setText(league.name);
		((CheckBox) view.findViewById(R.id.checkable)).setChecked(league.displayed);
		
		return view;
	}

	
	public int getChildrenCount(int groupPosition) {
		if (countries.get(countryIds.get(groupPosition)).leagues.size() > 1)
			return countries.get(countryIds.get(groupPosition)).leagues.size();
		else return 0;
	}

	
	public Object getGroup(int groupPosition) {
		return countries.get(countryIds.get(groupPosition));
	}

	
	public int getGroupCount() {
		return countryIds.size();
	}

	
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	
	public View getGroupView(final int position, boolean isExpanded, View view, ViewGroup parent) {
		FavouritesSettingsActivity.Country country = (FavouritesSettingsActivity.Country) getGroup(position);
		
		if (view == null) {
		    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		    view = inflater.inflate(R.layout.country_favourites_list_group_item, parent, false);
		}
		
		ImageView flag = (ImageView) view.findViewById(R.id.flag);
		// Flags are drawables named "_" plus the country id; getIdentifier returns 0 when none
		// exists, which selects the default logo.
		int flagResId = activity.getResources().getIdentifier("_" + country.id, "drawable", activity.getPackageName());
		
		if (flagResId > 0)
			flag.setBackgroundResource(flagResId);
		else flag.setBackgroundResource(R.drawable.default_league_logo);

		TextView text = (TextView) view.findViewById(R.id.text);
		text.setTypeface(null, Typeface.BOLD);
		text.setText(country.name);
		
		ImageView groupIndicator = (ImageView) view.findViewById(R.id.group_indicator);

		// One league or none means there is nothing to expand, so the empty indicator is drawn.
		if (country.leagues.size() <= 1) {
			groupIndicator.setBackgroundResource(R.drawable.group_indicator_empty);
		}
		else {
			if (isExpanded)
				groupIndicator.setBackgroundResource(R.drawable.group_indicator_expanded);
			else groupIndicator.setBackgroundResource(R.drawable.group_indicator_full);
		}
		
		// Set on every bind so the captured position matches the group a recycled view now shows;
		// a click also marks the activity's settings as modified.
		view.findViewById(R.id.checkable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCountry(position);
				((FavouritesSettingsActivity) activity).modified = true;
			}
		});
		
		((CheckBox) view.findViewById(R.id.checkable)).setChecked(country.displayed);
		
		return view;
	}
	
	
	/** Toggle selection of the country at the given group position **/
	public void toggleCountry(int groupPosition) {
		// Need to be selecting a league, if this country has multiple leagues
		FavouritesSettingsActivity.Country country = countries.get(countryIds.get(groupPosition));
		boolean anyLeagueDisplayed = false;
		
		for (FavouritesSettingsActivity.League league : country.leagues) {
			if (league.displayed) {
				anyLeagueDisplayed = true;
			}
		}
		
		// With several leagues and none chosen, the country stays unchanged and only a toast is
		// shown, e.g. for a country whose three leagues are all cleared.
		if (country.leagues.size() > 1 && anyLeagueDisplayed == false) {
			Toast.makeText(activity, "Please select at least one league in this country, before selecting the country itself.", Toast.LENGTH_LONG).show();
		}
		else {
			country.displayed = !country.displayed;
			
			try {
				// A single league is hidden as a child, so it mirrors the country's flag in both
				// the object and the JSON.
				if (country.leagues.size() == 1) {
					country.leagues.get(0).displayed = country.displayed;
					((FavouritesSettingsActivity) activity).favouritesJson.getJSONArray("countries").getJSONObject(groupPosition).getJSONArray("leagues").getJSONObject(0).put("displayed", country.displayed);
				}
				
				((FavouritesSettingsActivity) activity).favouritesJson.getJSONArray("countries").getJSONObject(groupPosition).put("displayed", country.displayed);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		notifyDataSetChanged();
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	/** ### Background task for downloading and caching a league badge onto the device's file system and displaying the badge in the given ImageView ### **/
	private class LeagueBadgeTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * A weak reference lets the row view be collected if the list goes away before the
		 * download ends.
		 */
		private final WeakReference<ImageView> imageRef;
		private int leagueId;
		
		LeagueBadgeTask(int leagueId, ImageView imageView) {
			this.leagueId = leagueId;
	        this.imageRef = new WeakReference<ImageView>(imageView);
	    }
		
		@Override
		protected Bitmap doInBackground(String... logoUrl) {
			try {
				// Runs off the main thread: it downloads, scales to the badge size from ImageUtils
				// and saves two copies. Any failure in downloading or scaling returns null.
				int size = ImageUtils.getBadgeSize(activity);
				Bitmap bitmap = NetworkUtils.downloadBitmap(logoUrl[0]);
				bitmap = ImageUtils.scaleBitmap(bitmap, size, 0.85f);
				
				// Save the downloaded and scaled bitmap onto the file system, with the "size" appended to the end of the file name e.g. _badge_128.png
				try {
					// Full-size copy named with the size, e.g. league 42 at size 128 gives
					// 42_badge_128.png.
					String filename = badgeDir + File.separator + leagueId + "_badge_" + size + ".png";
					FileUtils.saveBitmap(new File(filename), bitmap);
				}
				catch (Exception e) {
					System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: " + e.getMessage());
				}
				
				// Scale-down the bitmap to icon size for use in this adapter. This will be saved without the size appended, e.g. 42_badge.png
				int resizedSize = Math.round(activity.getResources().getDimension(R.dimen.icon_size));
				// The icon_size dimension is rounded to whole pixels and the bitmap is scaled to
				// that square, e.g. 48.0 gives 48x48.
				bitmap = Bitmap.createScaledBitmap(bitmap, resizedSize, resizedSize, true);
				
				// Save this smaller, resized version onto the file system to be shown in this adapter.
				try {
					String filename = badgeDir + File.separator + leagueId + "_badge.png";
					FileUtils.saveBitmap(new File(filename), bitmap);
				}
				catch (Exception e) {
					System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: " + e.getMessage());
				}

				// Returned even if either save failed, so the row still shows the badge this time.
				return bitmap;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			// Null means the download or scaling failed, and the view keeps the default logo.
			if (result == null)
				return;
			
			ImageView imageView = imageRef.get();
		    
			if (imageView == null)
		    	return;
			
			try {
				// Applies the badge only if the view's tag still names this league; a view
				// recycled for another league keeps its own image.
				if (imageView.getTag().equals(Integer.toString(leagueId))) {
					imageView.setImageBitmap(result);
					imageView.setPadding(indentPx, 0, 0, 0);
				}
			}
			catch (Exception e) {}
		}
	}
	
}
