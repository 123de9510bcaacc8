/*
 * Supplies today's fixture data to the fragment: from a cached country_today_games.json when it is
 * under an hour old, and from the network otherwise. On completion it stores the JSON and time on
 * the fragment, clears every entry's counts and recomputes them through GameStatusUpdater, then
 * redraws the grid.
 */
package com.welrodor.eumatchcenter.league.badges;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class TodayGamesTask extends AsyncTask<Void, Void, JSONObject> {

    private final WeakReference<Fragment> fragmentRef;
    private final String url, cachePath;

    TodayGamesTask(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        cachePath = fragment.getActivity().getFilesDir().getAbsolutePath() + File.separator + "country_today_games.json";
        url = NetworkUtils.getApiUrl(fragment.getActivity()) + "country/today_games?api_key=" + fragment.getString(R.string.api_key);
    }

    /**
     * Returns null when the download gives null or anything throws, leaving the old cache file in
     * place.
     */
    private JSONObject fetchAndCache() {
        try {
            String json_string = NetworkUtils.downloadString(url);
            if(json_string != null) {
                // The raw text is cached only once it parses.
                JSONObject json = new JSONObject(json_string);
                FileUtils.writeFile(cachePath, json_string);
                return json;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        File file = new File(cachePath);

        // 3600000 ms is one hour. A fresh file that fails to read or parse gives null rather than
        // falling back to the network.
        if (file.exists() && (System.currentTimeMillis() - file.lastModified()) < 3600000) { //FILE EXISTS AND IS NOT OLDER THAN ONE HOUR
            try {
                return new JSONObject(FileUtils.readFile(cachePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else return fetchAndCache();

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        CountryLeaguesFragment fragment = (CountryLeaguesFragment) fragmentRef.get();
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            super.onPostExecute(result);

            // A null result keeps the previous JSON, counts and time, so refreshIfStale tries
            // again on its next call.
            if(result != null) {
                fragment.todayGamesJson = result;
                fragment.lastTodayGamesUpdateTime = System.currentTimeMillis();

                // Counts are cleared first because applyTodayGames only writes entries named in
                // the result.
                for (Map.Entry<Integer, League> entry : fragment.leagueMap.entrySet()) {
                    League league = entry.getValue();
                    league.resetTodayFixtures();
                }

                CountryLeaguesFragment.GameStatusUpdater updater = new CountryLeaguesFragment.GameStatusUpdater();
                updater.applyTodayGames(result, fragment.leagueMap);
            }

            ((LeagueBadgeAdapter) fragment.countryGridView.getAdapter()).notifyDataSetChanged();
        }
    }
}
