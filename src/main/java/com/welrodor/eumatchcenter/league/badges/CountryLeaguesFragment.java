/*
 * Shows a grid of country and league badges and keeps their live and today-fixture markers
 * current. The entries come from league_list.json: leagueIds holds grid order and leagueMap maps
 * each id to its entry. A tap opens LeagueInfoActivity directly, or through a popup for a country
 * with several leagues. LiveCountriesTask and TodayGamesTask fetch status JSON in the background
 * and write it into the same League objects through GameStatusUpdater. Each also stores its JSON
 * and fetch time here, so the data survives recreation and refreshIfStale can skip fetches under a
 * minute old. LeagueListTask only rewrites the file, which loadLeagueInfo reads again on a later
 * view creation or when favouritesModified is set.
 */
package com.welrodor.eumatchcenter.league.badges;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;

import com.welrodor.eumatchcenter.LeagueInfoActivity;
import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryLeaguesFragment extends Fragment {

    /**
     * Grid position n shows the entry whose id is leagueIds.get(n); that id is the key into
     * leagueMap.
     */
    List<Integer> leagueIds;
    /**
     * Holds top-level entries only; sub-leagues are reached through a country's leagues list, so
     * their ids are not keys here.
     */
    Map<Integer, League> leagueMap;

    public LeagueListTask leagueListTask;

    GridView countryGridView;

    /**
     * Last status JSON received, kept so it can be reapplied after the entries are rebuilt and
     * saved across recreation; the times are System.currentTimeMillis of the last fetch, with 0
     * meaning never.
     */
    JSONObject liveLeagueJson = null, todayGamesJson = null;
    long lastLiveUpdateTime = 0L, lastTodayGamesUpdateTime = 0L;

    public CountryLeaguesFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds both collections from the file. The new list and map are allocated only after the
     * read, so a throwing read leaves the previous ones in place. A parse error partway through
     * keeps the entries parsed up to that point.
     */
    private void loadLeagueInfo() {
        try {
            String leagueListString = FileUtils.readFile(this.getActivity().getFilesDir().getAbsolutePath() + File.separator + "league_list.json");

            leagueIds = new ArrayList<>();
            leagueMap = new LinkedHashMap<>();

            JSONObject leagueListObject = new JSONObject(leagueListString);
            JSONArray countriesArray = leagueListObject.getJSONArray("countries");

            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject country = countriesArray.getJSONObject(i);
                League entry = new League(country.getString("name"));
                entry.id = country.getInt("id");
                // Countries get a sub-league list and no badge of their own; other entries keep
                // leagues null, which the click handler and GameStatusUpdater treat as a
                // standalone league.
                if (country.getBoolean("isCountry")) {
                    JSONArray leagueArray = country.getJSONArray("leagues");
                    entry.leagues = new ArrayList<>();
                    for (int j = 0; j < leagueArray.length(); j++) {
                        JSONObject league = leagueArray.getJSONObject(j);
                        League leagueObj = new League(league.getString("name"));
                        leagueObj.id = league.getInt("id");
                        leagueObj.badgeUrl = league.getString("badge_url");

                        entry.leagues.add(leagueObj);
                    }
                } else entry.badgeUrl = country.getString("badge_url");

                leagueIds.add(entry.id);
                leagueMap.put(entry.id, entry);
            }

        } catch (Exception e) {
            // Errors are only printed, so the fragment carries on with whatever was parsed before
            // the failure.
            System.out.println("ERROR LOADING LEAGUE INFO FROM FILE: ");
            e.printStackTrace();
        }
    }

    public static CountryLeaguesFragment newInstance() {
        return new CountryLeaguesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_by_country, container, false);

        // Must run before the adapter is built, because the adapter and the click handler both
        // read leagueIds and leagueMap.
        loadLeagueInfo();
        countryGridView = (GridView) view.findViewById(R.id.country_gridview);
        countryGridView.setAdapter(new LeagueBadgeAdapter(getContext(), leagueIds, leagueMap));
        countryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                League league = leagueMap.get(leagueIds.get(position));

                //LEAGUE LIST IS NULL -> THE CLICKED LEAGUE IS NOT A REAL COUNTRY
                if (league.leagues == null) {
                    Intent intent = new Intent(getActivity(), LeagueInfoActivity.class);
                    intent.putExtra("leagueName", league.name);
                    intent.putExtra("leagueID", league.id);
                    intent.putExtra("leagueBadgeURL", league.badgeUrl);
                    CountryLeaguesFragment.this.startActivity(intent);
                    CountryLeaguesFragment.this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                //ONLY ONE LEAGUE PRESENT -> THE CLICKED COUNTRY HAS ONLY ONE LEAGUE
                else if (league.leagues.size() == 1) {
                    League subLeague = league.leagues.get(0);

                    Intent intent = new Intent(getActivity(), LeagueInfoActivity.class);
                    intent.putExtra("leagueName", subLeague.name);
                    intent.putExtra("leagueID", subLeague.id);
                    intent.putExtra("leagueBadgeURL", subLeague.badgeUrl);
                    CountryLeaguesFragment.this.startActivity(intent);
                    CountryLeaguesFragment.this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                //MULTIPLE LEAGUES IN COUNTRY
                else {
                    // Several leagues: a popup anchored to the tapped cell lists them.
                    final ListPopupWindow dialog = new ListPopupWindow(getContext());
                    FragmentBadgeAdapter adapter = new FragmentBadgeAdapter(CountryLeaguesFragment.this, league.leagues);
                    dialog.setAdapter(adapter);
                    dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // The item is read from the popup's own adapter, because position here
                            // counts popup rows, not grid cells.
                            League subLeague = (League) adapterView.getAdapter().getItem(position);

                            Intent intent = new Intent(getActivity(), LeagueInfoActivity.class);
                            intent.putExtra("leagueName", subLeague.name);
                            intent.putExtra("leagueID", subLeague.id);
                            intent.putExtra("leagueBadgeURL", subLeague.badgeUrl);
                            CountryLeaguesFragment.this.startActivity(intent);
                            CountryLeaguesFragment.this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                            dialog.dismiss();
                        }
                    });
                    dialog.setAnchorView(view);
                    dialog.setModal(true);
                    dialog.show();
                    // Set after show(), because the popup's list view only exists once the popup
                    // has been shown.
                    dialog.getListView().setSelector(R.drawable.transparent_selector);
                }
            }
        });

        // After recreation, the saved JSON is reapplied to the freshly loaded entries, so the
        // markers appear without waiting for the network.
        if(savedInstanceState != null) {
            try {
                GameStatusUpdater updater = new GameStatusUpdater();
                String savedJson;
                if((savedJson = savedInstanceState.getString("liveLeagueDataJSON")) != null) {
                    liveLeagueJson = new JSONObject(savedJson);
                    lastLiveUpdateTime = System.currentTimeMillis();
                    updater.applyLiveStatus(liveLeagueJson, leagueMap);
                }
                if((savedJson = savedInstanceState.getString("todayGamesDataJSON")) != null) {
                    todayGamesJson = new JSONObject(savedJson);
                    updater.applyTodayGames(todayGamesJson, leagueMap);
                }
                // A time missing from the bundle reads as 0, so refreshIfStale below refetches
                // that feed at once.
                lastLiveUpdateTime = savedInstanceState.getLong("lastLiveLeagueUpdateTimeStamp");
                lastTodayGamesUpdateTime = savedInstanceState.getLong("lastTodayGamesUpdateTimeStamp");

                refreshIfStale();

            } catch (JSONException e) {
                // Unreadable saved state is ignored
            }
        }

        // Runs on every view creation, but it only rewrites league_list.json, so its result shows
        // on a later loadLeagueInfo call, not in this grid.
        leagueListTask = new LeagueListTask(CountryLeaguesFragment.this);
        leagueListTask.execute();

        return view;
    }

    /**
     * Starts a fetch for each feed last updated more than 60000 ms ago; a time of 0 always passes.
     * Example: live data fetched 45 s ago is skipped, while today data fetched 90 s ago is fetched
     * again. Both run on the thread pool so they do not queue behind LeagueListTask, which uses
     * execute().
     */
    public void refreshIfStale() {
        if((System.currentTimeMillis() - lastLiveUpdateTime) > 60000)
            new LiveCountriesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if((System.currentTimeMillis() - lastTodayGamesUpdateTime) > 60000)
            new TodayGamesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The entry list is rebuilt from the file only when this flag is true.
        if(sharedPreferences.getBoolean("favouritesModified", false)) {

            // Rebuilding creates new League objects with default status, so the cached JSON must
            // be reapplied before the grid gets its new adapter.
            loadLeagueInfo();
            GameStatusUpdater updater = new GameStatusUpdater();

            if(liveLeagueJson != null) {
                // Reapplying cached live data keeps its fetch time, so refreshIfStale below
                // refetches it once it is more than 60 s old.
                updater.applyLiveStatus(liveLeagueJson, leagueMap);
            }
            if(todayGamesJson != null)
                updater.applyTodayGames(todayGamesJson, leagueMap);

            // loadLeagueInfo replaced the list and map objects, and the old adapter was built from
            // the previous ones.
            countryGridView.setAdapter(new LeagueBadgeAdapter(getContext(), leagueIds, leagueMap));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Cleared only after the rebuild; commit writes synchronously, so the flag is already
            // off when this method returns.
            editor.putBoolean("favouritesModified", false);
            editor.commit();
        }
        refreshIfStale();
    }

    /**
     * Each feed's time is saved only together with its JSON, so a feed never fetched leaves no
     * time key and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if(liveLeagueJson != null){
            state.putLong("lastLiveLeagueUpdateTimeStamp", lastLiveUpdateTime);
            state.putString("liveLeagueDataJSON", liveLeagueJson.toString());
        }
        if(todayGamesJson != null) {
            state.putLong("lastTodayGamesUpdateTimeStamp", lastTodayGamesUpdateTime);
            state.putString("todayGamesDataJSON", todayGamesJson.toString());
        }
    }

    /**
     * Helper without state that writes feed JSON into League objects in place.
     */
    static class GameStatusUpdater {

        /**
         * Returns false for null input or a missing live_countries array, leaving the flags
         * untouched. Otherwise it first clears every live flag, so entries absent from the feed
         * end up not live, and returns true when the array is non-empty.
         */
        boolean applyLiveStatus(JSONObject liveLeagueObject, Map<Integer, League> leagueMap) {
            if (liveLeagueObject == null)
                return false;
            try {
                JSONArray liveCountries;
                liveCountries = liveLeagueObject.getJSONArray("live_countries");

                //RESET LIVE STATUS
                for (Map.Entry<Integer, League> entry : leagueMap.entrySet()) {
                    League league = entry.getValue();
                    league.live = false;
                    if (league.leagues != null) {
                        for (int i = 0; i < league.leagues.size(); i++)
                            league.leagues.get(i).live = false;
                    }
                }

                for (int i = 0; i < liveCountries.length(); i++) {
                    //LIVE MATCH IN COUNTRY DETECTED
                    try {
                        // If the id is not a key of leagueMap, each league_id under it is looked
                        // up as a top-level entry instead; this is how standalone leagues get
                        // marked.
                        League country = leagueMap.get(liveCountries.getJSONObject(i).getInt("id"));
                        JSONArray liveLeagues = liveCountries.getJSONObject(i).getJSONArray("live_leagues");

                        if (country == null) {  //THIS IS A LEAGUE, NOT A COUNTRY
                            for (int j = 0; j < liveLeagues.length(); j++) {
                                League league = leagueMap.get(liveLeagues.getJSONObject(j).getInt("league_id"));
                                if (league != null) {
                                    league.live = true;
                                }
                            }
                        } else {
                            country.live = true;
                            //LIVE MATCH IN LEAGUE DETECTED
                            for (int j = 0; j < liveLeagues.length(); j++) {
                                // Sub-leagues are matched by a linear scan of ids; a league_id
                                // with no match marks nothing.
                                for (int k = 0; k < country.leagues.size(); k++) {
                                    if (liveLeagues.getJSONObject(j).getInt("league_id") == country.leagues.get(k).id)
                                        country.leagues.get(k).live = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one entry is printed and skipped, so the rest of the array
                        // is still applied.
                        e.printStackTrace();
                    }
                }

                return liveCountries.length() > 0;  //IF ANY COUNTRY IS LIVE, RETURN TRUE
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Counts, for each league, the fixture_dates strings that fall on the device's current
         * local day and stores the count in todayFixtures; a country gets the sum over its listed
         * leagues. Counts of entries missing from the input are not cleared, so TodayGamesTask
         * resets them before calling. Returns true when the countries array is non-empty, and
         * false on a JSON error, which can leave earlier entries already updated.
         */
        boolean applyTodayGames(JSONObject todayGamesJson, Map<Integer, League> leagueMap) {
            try {
                //UPDATE COUNTRIES (COUNTRY LEAGUES FRAGMENT)
                JSONArray countriesArray = todayGamesJson.getJSONArray("countries");

                for (int i = 0; i < countriesArray.length(); i++) {
                    JSONObject country = countriesArray.getJSONObject(i);
                    JSONArray leagues = country.getJSONArray("leagues");
                    League countryEntry = leagueMap.get(country.getInt("id"));

                    if (countryEntry == null) { // THE GIVEN ID'S ARE ACTUALLY LEAGUES, NOT COUNTRIES
                        for (int j = 0; j < leagues.length(); j++) {
                            JSONObject league = leagues.getJSONObject(j);
                            League leagueEntry = leagueMap.get(league.getInt("league_id"));

                            // Leagues not in the grid are skipped.
                            if (leagueEntry == null)
                                continue;
                            JSONArray fixtureDates = league.getJSONArray("fixture_dates");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH),
                                    dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                            int todayFixturesCount = 0;

                            // Each string is read as UTC, reformatted in the device zone, and its
                            // date part compared with today's local date. Example: 23:30 UTC is
                            // 01:30 of the next day at UTC+2, so it counts towards that next day,
                            // not the UTC one.
                            for (int k = 0; k < fixtureDates.length(); k++) {
                                try {
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date fixtureDate = format.parse(fixtureDates.getString(k));
                                    format.setTimeZone(TimeZone.getDefault());
                                    if (format.format(fixtureDate).split(" ")[0].equals(dayFormat.format(Calendar.getInstance().getTime()))) {
                                        todayFixturesCount++;
                                    }
                                } catch (ParseException e) {
                                    // An unparseable date is skipped without being counted.
                                    e.printStackTrace();
                                }
                            }

                            leagueEntry.todayFixtures = todayFixturesCount;
                        }
                    } else {
                        // Reset here because the loop below only adds to it.
                        countryEntry.todayFixtures = 0;

                        for (int j = 0; j < leagues.length(); j++) {
                            JSONObject league = leagues.getJSONObject(j);
                            JSONArray fixtureDates = league.getJSONArray("fixture_dates");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH),
                                    dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                            int todayFixturesCount = 0;

                            for (int k = 0; k < fixtureDates.length(); k++) {
                                try {
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date fixtureDate = format.parse(fixtureDates.getString(k));
                                    format.setTimeZone(TimeZone.getDefault());
                                    if (format.format(fixtureDate).split(" ")[0].equals(dayFormat.format(Calendar.getInstance().getTime()))) {
                                        todayFixturesCount++;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            //UPDATE TODAYS FIXTURE COUNT FOR THE APPROPRIATE SUB LEAGUE
                            for (int k = 0; k < countryEntry.leagues.size(); k++) {
                                // Only the first sub-league with a matching id receives the count;
                                // a league_id not found in this country updates no sub-league but
                                // is still added to the country's sum.
                                if (countryEntry.leagues.get(k).id == league.getInt("league_id")) {
                                    countryEntry.leagues.get(k).todayFixtures = todayFixturesCount;
                                    break;
                                }
                            }

                            //UPDATE TODAY FIXTURE COUNT FOR THE APPROPRIATE COUNTRY
                            countryEntry.todayFixtures += todayFixturesCount;
                        }
                    }
                }

                // Reflects how many countries are in the input, not how many were matched.
                return countriesArray.length() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }
    }
}
