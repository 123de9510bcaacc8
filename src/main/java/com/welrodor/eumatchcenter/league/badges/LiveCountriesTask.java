/*
 * Fetches the live-countries feed off the main thread, then on the main thread marks live entries
 * in the fragment's leagueMap and redraws the grid. It holds the fragment weakly, and on
 * completion does nothing if the fragment was collected or its activity is gone or finishing. The
 * JSON and time it stores on the fragment let refreshIfStale wait a minute before fetching again
 * and let the data survive recreation.
 */
package com.welrodor.eumatchcenter.league.badges;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class LiveCountriesTask extends AsyncTask<Void, Void, JSONObject> {

    private final WeakReference<Fragment> fragmentRef;
    private final String url;

    LiveCountriesTask(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        url = NetworkUtils.getApiUrl(fragment.getActivity()) + "country/live?api_key=" + fragment.getString(R.string.api_key);
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Allows 10 s to connect and 10 s for each read.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpGet httpget = new HttpGet(url);

            HttpResponse response = httpclient.execute(httpget);

            int status = response.getStatusLine().getStatusCode();

            // Non-200 responses and any exception give a null result.
            if (status == HttpStatus.SC_OK) {
                String json_string = EntityUtils.toString(response.getEntity());
                httpclient.getConnectionManager().shutdown();
                return new JSONObject(json_string);
            }
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        CountryLeaguesFragment fragment = (CountryLeaguesFragment) fragmentRef.get();
        // Needed because the task can finish after the user has left the screen.
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            super.onPostExecute(result);

            CountryLeaguesFragment.GameStatusUpdater updater = new CountryLeaguesFragment.GameStatusUpdater();
            // A null result leaves the flags unchanged, since applyLiveStatus returns at once; the
            // fetch time is still recorded, so the next attempt waits another minute.
            updater.applyLiveStatus(result, fragment.leagueMap);

            fragment.liveLeagueJson = result;
            fragment.lastLiveUpdateTime = System.currentTimeMillis();
            ((LeagueBadgeAdapter) fragment.countryGridView.getAdapter()).notifyDataSetChanged();
        }
    }
}
