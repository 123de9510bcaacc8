/*
 * Lets the user choose which countries and leagues are favourites. onCreate parses
 * favourites_league_list.json into Country and League objects and hands them to a
 * CountryFavouritesAdapter behind an ExpandableListView. Group clicks, child clicks and menu
 * actions go to the adapter's toggle and select methods and set the modified flag. On every pause
 * the favourites JSON and a filtered league_list.json, built from the adapter's countries, are
 * written to app storage, and a favouritesModified preference is set if anything was changed. A
 * bottom banner ad is loaded at creation and rebuilt on each configuration change.
 */
package com.welrodor.eumatchcenter;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesSettingsActivity extends AppCompatActivity {
    /**
     * Country ids in file order. A list group position N is mapped to a country through
     * countryIds.get(N) and then a lookup in countries, so both must stay in step.
     */
    ArrayList<Integer> countryIds;
    /**
     * Keyed by country id; LinkedHashMap keeps file order. A repeated id overwrites the map entry
     * but is kept twice in countryIds, so ids 5, 7, 5 give a list of three and a map of two.
     */
    Map<Integer,Country> countries;
    JSONObject favouritesJson;
    ExpandableListView countryList;
    private CountryFavouritesAdapter adapter;
    LinearLayout bannerContainer;
    AdView adView;
    /**
     * Set by any toggle or select/deselect action, even one the user later undoes; it is only read
     * in onPause.
     */
    boolean modified = false;


    /**
     * A country's displayed flag selects it as a whole, separately from each league's own flag; id
     * is assigned after construction in loadLeagues.
     */
    public class Country {
        String name;
        boolean displayed;
        int id;

        ArrayList<League> leagues;
        Country(String name, boolean displayed) {
            this.name = name;
            this.displayed = displayed;
            this.leagues = new ArrayList<League>();
        }
    }

    public class League {
        int id;
        String name;
        String badgeUrl;
        boolean displayed;
        public League (int id, String name, String badgeUrl, boolean displayed) {
            this.id = id;
            this.name = name;
            this.badgeUrl = badgeUrl;
            this.displayed = displayed;
        }
    }

    /**
     * The id, name, displayed and leagues keys of each country, and a league's id, name and
     * badge_url, are required. Any missing key or a read failure is caught and printed, which
     * stops loading and leaves countryIds and countries partly filled, or null if the failure
     * comes before they are created.
     */
    private void loadLeagues() {

        try {
            String json = FileUtils.readFile(getFilesDir().getAbsolutePath() + File.separator + "favourites_league_list.json");

            favouritesJson = new JSONObject(json);
            JSONArray countriesJson = favouritesJson.getJSONArray("countries");
            countryIds = new ArrayList<Integer>();
            countries = new LinkedHashMap<>();
            for (int i = 0; i < countriesJson.length(); i++) {
                JSONObject group = countriesJson.getJSONObject(i);
                countryIds.add(group.getInt("id"));
                Country country = new Country(group.getString("name"), group.getBoolean("displayed"));
                country.id = group.getInt("id");
                JSONArray leagues = group.getJSONArray("leagues");
                for (int j = 0; j < leagues.length(); j++) {
                    JSONObject item = leagues.getJSONObject(j);
                    // A league without a boolean displayed key counts as displayed.
                    boolean displayed = true;
                    try {
                        displayed = item.getBoolean("displayed");
                    } catch (JSONException ignored) {
                    }
                    country.leagues.add(
                            new League(item.getInt("id"), item.getString("name"),
                                    item.getString("badge_url"), displayed));
                }
                countries.put(countryIds.get(i), country);
            }

        } catch (Exception e) {
            System.out.println("ERROR LOADING LEAGUE INFO FROM FILE: " + e.getMessage());
        }
    }

    /**
     * Builds {"countries":[...]} from the adapter's current selection, in the order of its
     * countries map, and replaces league_list.json with it.
     */
    public void saveLeagueList() {
        try {
            JSONObject resultRoot = new JSONObject("{\"countries\":[]}");
            JSONArray jsonArray = resultRoot.getJSONArray("countries");
            for (Country country : adapter.getCountries().values()) {
                // A displayed country becomes one entry flagged isCountry true, holding only its
                // displayed leagues; a displayed country whose leagues are all hidden still gets
                // an entry with an empty leagues array.
                if (country.displayed) {
                    JSONObject newcountry = new JSONObject();
                    newcountry.put("id", country.id);
                    newcountry.put("name", country.name);
                    newcountry.put("isCountry", true);
                    JSONArray leagues = new JSONArray();
                    for (League league : country.leagues) {
                        if (league.displayed) {
                            JSONObject leagueEntry = new JSONObject();
                            leagueEntry.put("id", league.id);
                            leagueEntry.put("name", league.name);
                            leagueEntry.put("badge_url", league.badgeUrl);
                            leagues.put(leagueEntry);
                        }
                    }
                    newcountry.put("leagues", leagues);
                    jsonArray.put(newcountry);
                } else {
                    // country not selected as a whole: store its selected leagues individually
                    if (country.leagues.size() > 1) {
                        // A hidden country with zero or one league adds nothing. With two or more,
                        // each displayed league becomes its own top-level entry flagged isCountry
                        // false, so two of its three leagues shown give two league entries and no
                        // country entry.
                        for (League league : country.leagues) {
                            if (league.displayed) {
                                JSONObject leagueEntry = new JSONObject();
                                leagueEntry.put("name", league.name);
                                leagueEntry.put("isCountry", false);
                                leagueEntry.put("id", league.id);
                                leagueEntry.put("badge_url", league.badgeUrl);
                                jsonArray.put(leagueEntry);
                            }
                        }
                    }
                }
            }
            FileUtils.writeFile(getFilesDir() + "/league_list.json", resultRoot.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveFavourites() {
        try {
            // Writes favouritesJson as parsed at load time. If loading failed before parsing, it
            // is null, the exception is caught and printed, and nothing is written.
            FileUtils.writeFile(getFilesDir() + "/favourites_league_list.json", "" + favouritesJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The container is hidden and the old AdView destroyed before a fresh one with the same id
        // is added, so the smart banner size is measured again for the new configuration; the
        // container reappears only when the new ad loads.
        bannerContainer.setVisibility(View.GONE);
        bannerContainer.removeView(adView);
        adView.destroy();
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setId(R.id.banner_adview);
        bannerContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Locale and theme are applied before super.onCreate and setContentView so that the inflated
     * layout picks them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // LANGUAGE
        LocaleManager.getInstance(this)
                .applyLocale(this);

        // THEME
        setTheme(ThemeManager.getInstance(this).getStyleRes());

        // ACTIVITY CREATION
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites_settings);

        // TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_favourites);
            getSupportActionBar().setTitle(R.string.favourites);
        }


        // FAVOURITE LEAGUES STUFF
        loadLeagues();

        // Depends on loadLeagues having filled countryIds and countries first.
        adapter = new CountryFavouritesAdapter(this, countryIds, countries);


        countryList = (ExpandableListView) findViewById(R.id.country_list);
        countryList.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        countryList.setAdapter(adapter);

        countryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Only countries with at most one league are toggled by a header click; larger
                // ones are selected through their children. Returning false lets the list still
                // expand or collapse the group.
                if (countries.get(countryIds.get(groupPosition)).leagues.size() <= 1) {
                    adapter.toggleCountry(groupPosition);
                    modified = true;
                }
                return false;
            }
        });
        countryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Returning false keeps the list's default child-click handling.
                adapter.toggleLeague(groupPosition, childPosition);
                modified = true;
                return false;
            }
        });

        // ADS

        adView = (AdView) findViewById(R.id.banner_adview);
        // bannerContainer is taken from the layout here and reused by onConfigurationChanged,
        // which needs onCreate to have run first.
        bannerContainer = (LinearLayout) adView.getParent();
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The container keeps its layout visibility until an ad actually loads, then
                // slides in.
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });


        AdRequest adRequest = new AdRequest.Builder()

                .build();

        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fav_settings_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                adapter.selectAll();
                modified = true;
                return true;
            case R.id.action_deselect_all:
                adapter.deselectAll();
                modified = true;
                return true;
            // Finishing leads to onPause, which saves the selection.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the banner's resources along with the activity.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both files are rewritten on every pause, whether or not anything was changed.
        saveFavourites();
        saveLeagueList();
        if (modified) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("favouritesModified", true);
            // commit writes synchronously before onPause returns; the flag is only ever set to
            // true in this class.
            editor.commit();
        }
    }
}
