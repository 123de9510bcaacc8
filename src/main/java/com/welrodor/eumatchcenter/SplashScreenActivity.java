/*
 * Entry screen that prepares stored data before MainActivity opens. On first run onCreate stores a
 * key taken from the app signature and normalises the "homeView" preference to a drawer menu id.
 * If both league_list.json and favourites_league_list.json already exist, it goes straight to
 * MainActivity. Otherwise it may store the device language and then runs DataDownloadTask, which
 * fetches the country and league list, writes both JSON files, and returns to the main thread.
 * There it either opens MainActivity after at least three seconds of splash or offers a retry. The
 * task holds the activity only weakly and drops its result if the activity is gone or finishing.
 */
package com.welrodor.eumatchcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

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

@SuppressWarnings("deprecation")
public class SplashScreenActivity extends Activity {

    /**
     * Set to System.nanoTime() just before the download starts, and read by onPostExecute to work
     * out the minimum splash time; it stays 0 when no download runs.
     */
    long startTime = 0;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Requests a 32-bit RGBA window format for the splash window.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Null until the first successful run stores the key.
        String encKey = prefs.getString("encKey", null);

        // Store a key derived from the app signature
        if (encKey == null) {
            try {

                PackageManager pm = getPackageManager();
                String packageName = getPackageName();
                int flags = PackageManager.GET_SIGNATURES;
                PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
                Signature[] signatures = packageInfo.signatures;


                // The first signature's character form is cut into characters 16–23 followed by
                // 0–7, giving a 16-character value; a signature shorter than 24 characters throws
                // and ends in the catch below.
                String encKeyStr = signatures[0].toCharsString();
                encKeyStr = encKeyStr.substring(16, 24) + encKeyStr.substring(0, 8);

                // commit writes synchronously, so the key is on disk before the activity moves on.
                editor.putString("encKey", encKeyStr).commit();

            } catch (Exception e) {
                // Any failure while getting the key shows a dialog that can't be dismissed, whose
                // OK closes the activity; show does not block, so onCreate carries on below.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.Error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // -1 marks a missing preference.
        int defaultHomeView = prefs.getInt("homeView", -1);

        // Values stored as string resource ids are mapped to the matching menu ids, for example
        // R.string.calendar becomes R.menu.main_nav_drawer. Any other value that is not already a
        // menu id, including -1, becomes the date menu. MainActivity passes this value straight to
        // showFragment.
        if (defaultHomeView == R.string.country_and_leagues) {
            editor.putInt("homeView", R.menu.main_nav_drawer_by_country).commit();
        } else if (defaultHomeView == R.string.calendar) {
            editor.putInt("homeView", R.menu.main_nav_drawer).commit();
        } else if (defaultHomeView != R.menu.main_nav_drawer_by_country &&
                defaultHomeView != R.menu.main_nav_drawer){
            editor.putInt("homeView", R.menu.main_nav_drawer).commit();
        }

        File leagueList = new File(getFilesDir().getAbsolutePath() + "/league_list.json");
        File userFavouritesLeagueList = new File(getFilesDir().getAbsolutePath() + "/favourites_league_list.json");

        // Both files must exist to skip the download; if either is missing, the whole list is
        // fetched again.
        if (leagueList.exists() && userFavouritesLeagueList.exists()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {


            //Attempting to set the default language to be the locale of user's phone
            if (!Locale.getDefault().getLanguage().equals(LocaleManager.DEFAULT_LOCALE.getLanguage())) {
                String[] supportedLanguageCodes = getResources().getStringArray(R.array.supported_language_codes);
                for (String code : supportedLanguageCodes) {
                    if (code.equals(Locale.getDefault().getLanguage())) {
                        if (!editor.putString("language", code).commit()) {
                            LocaleManager.getInstance(getBaseContext());
                        }
                        break;
                    }
                }


            }

            if (NetworkUtils.isOnline(getApplicationContext())) {
                startTime = System.nanoTime();
                String api_key = getString(R.string.api_key);
                // The request URL is the API base from NetworkUtils followed by "country?api_key="
                // and the key string resource.
                String url = NetworkUtils.getApiUrl(this) + "country?api_key=" + api_key;

                new DataDownloadTask(this, getFilesDir().getAbsolutePath(), url).execute();
                } else {
                    // Offline with no cached files, the app cannot continue, so the dialog's only
                    // button closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.noInternetConn)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.please_enable_network_conn_open_app_again)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();

                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }

        }


    /**
     * Static, so it holds no hidden reference to the activity; the weak reference lets a closed
     * splash screen be collected while the request runs.
     */
    private static class DataDownloadTask extends AsyncTask<Void, Void, Boolean>{

        private final WeakReference<SplashScreenActivity> activityRef;
        /**
         * Kept with dataDir so the retry button can build an identical task.
         */
        private String url;
        private final String dataDir;


        DataDownloadTask(SplashScreenActivity activity, String dataDir, String url){
            this.activityRef = new WeakReference<>(activity);
            this.dataDir = dataDir;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean downloadOp = true;
            try {

                HttpParams httpParams = new BasicHttpParams();
                // Connect and read each time out after 10 seconds; the timeout exception reaches
                // the outer catch and the result becomes false.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10*1000);
                HttpConnectionParams.setSoTimeout(httpParams,10*1000);

                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpGet httpGet = new HttpGet(url);

                // The header uses the device's default locale, not the "language" preference
                // stored above.
                final String currentLang = Locale.getDefault().getLanguage();

                httpGet.addHeader("Accept-Language", currentLang);

                HttpResponse res = httpClient.execute(httpGet);
                

                // Only a 200 response is processed; any other status closes the connection and
                // reports failure without writing either file.
                if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    String responseBody = EntityUtils.toString(res.getEntity());
                    httpClient.getConnectionManager().shutdown();

                    String filePath = dataDir + File.separator + "favourites_league_list.json";
                    File userFavouritesLeagueList = new File(filePath);

                    // When a favourites file exists, the fresh response and the saved JSON are
                    // passed to FavouritesJson.mergeDisplayed. The response is then written over
                    // the favourites file, and league_list.json is rebuilt from it.
                    if (userFavouritesLeagueList.exists()) {

                        try {
                            String savedJson = FileUtils.readFile(filePath);
                            JSONObject savedFavourites = new JSONObject(savedJson);

                            JSONObject apiResponse = new JSONObject(responseBody);
                            FavouritesJson.mergeDisplayed(apiResponse, savedFavourites);
                            //write modified favourites_league_list.json to internal storage
                            FileUtils.writeFile(filePath, apiResponse.toString());

                            JSONObject displayedLeagues = FavouritesJson.buildDisplayedList(apiResponse);
                            //save json object to file in internal storage
                            final String leagueListPath = dataDir + File.separator + "league_list.json";
                            FileUtils.writeFile(leagueListPath, displayedLeagues.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrowing sends any parse or file error to the outer catch, which
                            // turns it into a false result after the stack trace is printed.
                            throw e;
                        }
                    } else { //favourites_league_list.json does not exist

                            JSONObject apiResponse = new JSONObject(responseBody);
                            // On a first download every league in the response is marked through
                            // markAllDisplayed before both files are built and written.
                            FavouritesJson.markAllDisplayed(apiResponse);
                            JSONObject displayedLeagues = FavouritesJson.buildDisplayedList(apiResponse);
                            FileUtils.writeFile(filePath, apiResponse.toString());

                            final String leagueListPath = dataDir + File.separator + "/league_list.json";
                            FileUtils.writeFile(leagueListPath, displayedLeagues.toString());

                    }
                }
                else{
                    httpClient.getConnectionManager().shutdown();
                    downloadOp = false;
                }

            } catch (Exception e) {
                     e.printStackTrace();
                    downloadOp = false;
            }

                // True only for a 200 response whose parsing and both file writes completed
                // without an exception.
                return downloadOp;

        }

        @Override
        protected void onPostExecute(Boolean downloadOperationSucceeded) {
            super.onPostExecute(downloadOperationSucceeded);

            final SplashScreenActivity activity = activityRef.get();
            // A result arriving after the activity was destroyed or began finishing is dropped, so
            // no dialog or navigation is attached to a dead window.
            if (activity == null || activity.isFinishing()) return;

            //Keep the splash screen for at least 3 seconds before showing MainActivity
            if (downloadOperationSucceeded) {
                // Elapsed nanoseconds since the download began, used to pad the splash to three
                // seconds. For example, a 1.2 s download gives (3,000,000,000 − 1,200,000,000) /
                // 1,000,000 = 1800 ms of remaining delay.
                long timeForDownload = System.nanoTime() - activity.startTime;

                if (timeForDownload < 3000000000L) {
                    long timeout = (3000000000L - timeForDownload) / 1000000L;
                    System.out.println("Sleeping for " + timeout);
                    /* Start MainActivity and close this splash screen
                     * after the remaining time.*/
                    new Handler().postDelayed(new Runnable() {
                        // The Handler was created on the main thread in onPostExecute, so this
                        // runs there after the delay.
                        public void run() {
                            Intent mainIntent = new Intent(activity, MainActivity.class);
                            activity.startActivity(mainIntent);
                            activity.finish();
                        }
                    }, timeout);

                } else {

                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    activity.startActivity(mainIntent);
                    activity.finish();
                }

            } else {
                // On failure the user chooses: YES runs the download again and NO closes the app.
                // startTime is not reset, so a retry's minimum splash is measured from the first
                // attempt.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.Error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.problem_downloading_app_data_try_again)
                        .setCancelable(false)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A new task object is needed, because an AsyncTask instance can
                                // be executed only once.
                                new DataDownloadTask(activity, dataDir, url).execute();

                            }
                        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }



    }
}
