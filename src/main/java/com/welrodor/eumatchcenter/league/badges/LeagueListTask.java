/*
 * Downloads the league list in the background. When the server sends new content, it merges that
 * with the saved favourites list through FavouritesJson and rewrites both
 * favourites_league_list.json and the league_list.json that CountryLeaguesFragment reads. There is
 * no onPostExecute, so the grid changes only when that file is read again.
 */
package com.welrodor.eumatchcenter.league.badges;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;
import com.welrodor.eumatchcenter.FavouritesJson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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

public class LeagueListTask extends AsyncTask<Void, Void, Void> {
    private final String
            url,
            leagueListPath,
            favouritesPath;

    public LeagueListTask(Fragment fragment) {
        // The URL and paths are built on the calling thread, because the task keeps no fragment
        // reference for doInBackground to use.
        url = NetworkUtils.getApiUrl(fragment.getActivity()) + "country?api_key=" + fragment.getString(R.string.api_key);
        leagueListPath = fragment.getActivity().getFilesDir() + "/league_list.json";
        favouritesPath = fragment.getActivity().getFilesDir().getAbsolutePath() + File.separator + "favourites_league_list.json";
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Allows 5 s to connect and 5 s for each read.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpGet httpGet = new HttpGet(url);

            File leagueListFile = new File(leagueListPath);

            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", LocaleManager.DEFAULT_LOCALE);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The file's modification time tells the server what the app already has, formatted in
            // GMT as HTTP dates require. For a missing file, lastModified is 0, giving the epoch,
            // so any server copy counts as newer.
            httpGet.addHeader("If-Modified-Since",format.format(new Date(leagueListFile.lastModified())));
            httpGet.addHeader("Accept-Language", Locale.getDefault().getLanguage());

            HttpResponse response = httpClient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any other status, including 304 Not Modified, leaves both files as they are.
            if (statusCode == HttpStatus.SC_OK) {
                String json_string = EntityUtils.toString(response.getEntity());

                try {
                    // If the favourites file cannot be read or parsed, the catch below skips both
                    // writes, so league_list.json keeps its old content.
                    String savedFavouriteList = FileUtils.readFile(favouritesPath);
                    JSONObject favouriteListObject = new JSONObject(savedFavouriteList);

                    JSONObject leagueListObject = new JSONObject(json_string);
                    FavouritesJson.mergeDisplayed(leagueListObject, favouriteListObject);

                    // leagueListObject, after mergeDisplayed, goes to the favourites file; the
                    // file the grid reads gets only what buildDisplayedList produces from it.
                    FileUtils.writeFile(favouritesPath, leagueListObject.toString());
                    FileUtils.writeFile(leagueListFile, FavouritesJson.buildDisplayedList(leagueListObject).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            httpClient.getConnectionManager().shutdown();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
