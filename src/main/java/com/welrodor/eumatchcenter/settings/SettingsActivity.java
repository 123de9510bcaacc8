/*
 * Builds the settings screen with three IconListPreferenceWidget selectors, for theme, language
 * and home view, plus a banner ad. A theme or language choice restarts the activity, carrying the
 * two change flags in intent extras; the flags also survive recreation through the saved state
 * bundle. The flags decide what leaving the screen does. If nothing changed it returns
 * RESULT_CANCELED, a language change runs AppDataDownloadTask, and any other change returns
 * RESULT_OK.
 */
package com.welrodor.eumatchcenter.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.settings.IconListPreferenceWidget.OnItemChangeListener;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.ChoiceAdapter;
import com.welrodor.eumatchcenter.util.ChoiceAdapter.ChoiceItem;

import java.util.Locale;

/**
 * Activity with app settings
 */
public class SettingsActivity extends AppCompatActivity {
	
	LocaleManager localeManager;
	ThemeManager themeHelper;
	
	/**
	 * Set by any selector change; decides the result returned on back.
	 */
	private boolean settingsChanged = false;
	/**
	 * Set by a language change; leaving the screen then reloads data in the new language before
	 * finishing.
	 */
	private boolean languageChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final SharedPreferences prefs =
				getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		// Locale and theme are applied before super.onCreate and setContentView, so the inflated
		// views use them.
		localeManager = LocaleManager.getInstance(this);
		localeManager.applyLocale(this);
		
		themeHelper = ThemeManager.getInstance(this);
		setTheme(themeHelper.getStyleRes());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// Set custom toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {		// Turn on the Up button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		    getSupportActionBar().setDisplayShowTitleEnabled(true);
		    getSupportActionBar().setHomeAsUpIndicator(R.drawable.drawer_settings_icon);
			getSupportActionBar().setTitle(R.string.settings);
		}
		
		// Notify about settings change possibility when restoring
		if (savedInstanceState != null) {
			settingsChanged = savedInstanceState.getBoolean("settingsChanged");
			languageChanged = savedInstanceState.getBoolean("languageChanged");
		} else {
			// On a restart triggered by a selector, the flags come from the extras put on the
			// restart intent.
			Intent intent = getIntent();
			if (intent != null) {
				settingsChanged = intent.getBooleanExtra("settingsChanged", false);
				languageChanged = intent.getBooleanExtra("languageChanged", false);
			}
		}
		
		// THEME SELECTOR (Widget)
		final String[] themeIds = {"blue", "green", "green_white", "grey", "orange", "red"};
		// Shares index order with themeIds; the chosen index picks the preference value and the
		// theme id.
		ChoiceItem[] themes = new ChoiceItem[]{
			new ChoiceItem(R.drawable.theme_preview_blue, R.string.Blue, false),
			new ChoiceItem(R.drawable.theme_preview_green, R.string.Green, false),
			new ChoiceItem(R.drawable.theme_preview_green_white, R.string.Green_White, false),
			new ChoiceItem(R.drawable.theme_preview_grey, R.string.Grey, false),
			new ChoiceItem(R.drawable.theme_preview_orange, R.string.Orange, false),
			new ChoiceItem(R.drawable.theme_preview_red, R.string.Red, false) };
		ChoiceAdapter adapter = new ChoiceAdapter(this, themes);
		
		IconListPreferenceWidget themePreferenceWidget = (IconListPreferenceWidget) findViewById(R.id.themePreference);
		themePreferenceWidget.setAdapter(adapter);
		// The current theme's getThemeId() is used directly as the index into themes, so it has to
		// match this order.
		themePreferenceWidget.selectItem(themeHelper.getTheme().getThemeId(), true);
		themePreferenceWidget.setOnPreferenceChangeListener(new OnItemChangeListener() {

			public void onItemChanged(IconListPreferenceWidget view, int item) {
				// Saved and set on ThemeManager before the activity restarts.
				prefs.edit().putString("theme", themeIds[item]).apply();
				themeHelper.setTheme(SettingsActivity.this, themeIds[item]);
				settingsChanged = true;				
				
				// Restart activity
        		startActivity(getIntent()
        				.putExtra("settingsChanged", settingsChanged)
        				.putExtra("languageChanged", languageChanged)
        				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        		// The restart intent carries the flags so the new instance still knows what
        		// changed; no start animation and no exit transition make the restart look in
        		// place.
        		setResult(RESULT_OK);
        		finish();
        		SettingsActivity.this.overridePendingTransition(0, 0);
			}
		});
		
		// LANGUAGE SELECTOR (Widget)
		String currentLanguage = localeManager.getLocale().getLanguage();
		String[] languageCodes = getResources().getStringArray(R.array.supported_language_codes);
		final Locale[] supportedLocales = new Locale[languageCodes.length];
		ChoiceItem[] choices = new ChoiceItem[languageCodes.length];
		// Stays 0 when no supported code matches the current language.
		int currentLocaleIndex = 0;
		for (int i=0; i<languageCodes.length; i++) {
			supportedLocales[i] = new Locale(languageCodes[i]);
			// Each language is named in its own language with its first letter upper-cased, e.g.
			// "fr" gives "français", then "Français"; an empty display name would make charAt(0)
			// throw.
			String languageName = supportedLocales[i].getDisplayLanguage(supportedLocales[i]);
			languageName = Character.toUpperCase(languageName.charAt(0)) + languageName.substring(1);
			if (supportedLocales[i].getLanguage().equals(currentLanguage)) {
				currentLocaleIndex = i;
			}
			choices[i] = new ChoiceItem(null, languageName, false); 
		}
		
		IconListPreferenceWidget languagePreferenceWidget = (IconListPreferenceWidget) findViewById(R.id.languagePreference);
		languagePreferenceWidget.setIcon(R.drawable.drawer_ic_language);
		adapter = new ChoiceAdapter(this, choices);
		languagePreferenceWidget.setAdapter(adapter);
		languagePreferenceWidget.selectItem(currentLocaleIndex, true);
		languagePreferenceWidget.setOnPreferenceChangeListener(new OnItemChangeListener() {

			public void onItemChanged(IconListPreferenceWidget view, int item) {
				settingsChanged = true;
				languageChanged = true;
        		
            	// Only the in-memory locale changes here; the language preference is written by
            	// AppDataDownloadTask after its download succeeds.
            	localeManager.setLocale(getBaseContext(), supportedLocales[item]);
            	
        		// Restart activity
        		startActivity(getIntent()
        				.putExtra("settingsChanged", settingsChanged)
        				.putExtra("languageChanged", languageChanged)
        				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        		setResult(RESULT_OK);
        		finish();
        		SettingsActivity.this.overridePendingTransition(0, 0);
			}
		});
		
		// HOME VIEW SELECTOR (Widget)
		final ChoiceItem[] homeViews = new ChoiceItem[]{
				new ChoiceItem(R.drawable.ic_country_notification, R.string.country_and_leagues, false),
				new ChoiceItem(R.drawable.ic_drawer_calendar, R.string.calendar, false) };
		// The stored preference is the menu resource id, not the index.
		homeViews[0].menuRes = R.menu.main_nav_drawer_by_country;
		homeViews[1].menuRes = R.menu.main_nav_drawer;
		
		IconListPreferenceWidget homeViewPreferenceWidget = (IconListPreferenceWidget) findViewById(R.id.homeViewPreference);
		adapter = new ChoiceAdapter(this, homeViews);
		homeViewPreferenceWidget.setAdapter(adapter);
		
		// Defaults to main_nav_drawer, which is index 1; an id matching neither entry also leaves
		// index 1.
		int homeViewResId = prefs.getInt("homeView", R.menu.main_nav_drawer);
		int selectedViewIndex = 1;
		for (int i=0; i<homeViews.length; i++) {
			if (homeViewResId == homeViews[i].menuRes) {
				selectedViewIndex = i;
				break;
			}
		}
		homeViewPreferenceWidget.selectItem(selectedViewIndex, true);
		
		homeViewPreferenceWidget.setOnPreferenceChangeListener(new OnItemChangeListener() {

			public void onItemChanged(IconListPreferenceWidget view, int item) {
				// No restart here; only settingsChanged is set, so leaving returns RESULT_OK.
				prefs.edit().putInt("homeView", homeViews[item].menuRes).apply();
				settingsChanged = true;
			}
		});
				
		// BANNER AD
		final AdView adview = (AdView) findViewById(R.id.banner_adview);
	    adview.setAdListener(new AdListener() {
	    	@Override  
	    	public void onAdLoaded() {
	    		// The ad's parent layout is shown and slid in only once an ad has loaded.
	    		LinearLayout adLayout = (LinearLayout) adview.getParent();
	    		adLayout.setVisibility(View.VISIBLE);
	    		adLayout.startAnimation(AnimationUtils.makeInChildBottomAnimation(adview.getContext()));
	    	}
	    });
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adview.loadAd(adRequest);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
        	// Up follows the same result logic as the back button.
        	onBackPressed();	// Trigger back button
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	public void onBackPressed() {
		if (!settingsChanged) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (languageChanged) {
			// The task finishes the activity itself: with RESULT_OK on success, or RESULT_CANCELED
			// if the user declines a retry.
			new AppDataDownloadTask(SettingsActivity.this).execute();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Let next activity know that data might be updated
		state.putBoolean("settingsChanged", settingsChanged);
		state.putBoolean("languageChanged", languageChanged);
	}
}
