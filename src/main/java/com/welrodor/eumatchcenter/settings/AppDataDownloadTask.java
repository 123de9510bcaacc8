/*
 * Downloads the country and league list from the API in the app's selected language. It stores the
 * list as a favourites file plus a filtered file of displayed leagues, and clears the cached match
 * infos, while a non-cancelable progress dialog is shown. The constructor captures the URL,
 * directories and language on the calling thread, so the background step needs no Activity. The
 * Activity is held weakly and used again only in onPreExecute and onPostExecute. On success the
 * language is saved to the settings preferences and the Activity finishes with RESULT_OK; on
 * failure a dialog offers a retry with a fresh task, or cancels the Activity.
 */
package com.welrodor.eumatchcenter.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.welrodor.eumatchcenter.FavouritesJson;
import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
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

class AppDataDownloadTask extends AsyncTask<Void, Void, Boolean> {
	
	private final String url;
	/**
	 * Captured at construction and written to preferences only on success, so the stored language
	 * changes only once its data has downloaded.
	 */
	private final String languageCode;
	private final String filesDir;
	private final String cacheDir;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Weak, so a running download does not keep a finished Activity in memory.
	 */
	private final WeakReference<AppCompatActivity> activityRef;

	AppDataDownloadTask(AppCompatActivity activity) {
		activityRef = new WeakReference<>(activity);
		url = NetworkUtils.getApiUrl(activity) + "country?api_key="
				+ activity.getString(R.string.api_key);
		filesDir = activity.getFilesDir().getAbsolutePath();
		cacheDir = activity.getCacheDir().getAbsolutePath();
		languageCode = LocaleManager.getInstance(activity.getBaseContext())
				.getLocale().getLanguage();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Any exception, including one rethrown from the merge branch, ends with the task
		// returning false.
		try {
			// Set the timeout in milliseconds until a connection is established
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet getRequest = new HttpGet(url);
			getRequest.addHeader("Accept-Language", languageCode);	// Specify app language in header
			HttpResponse getResponse = client.execute(getRequest);
			
			// A non-200 response fails the task before any stored file is touched.
			if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				client.getConnectionManager().shutdown();
				return false;
			}
			
			String responseString = EntityUtils.toString(getResponse.getEntity());
			client.getConnectionManager().shutdown();
			
			// With no favourites file yet, every league is marked displayed. Otherwise the new
			// list is merged with the existing one.
			if (!new File(filesDir + "/favourites_league_list.json").exists()) {
				JSONObject jo = new JSONObject(responseString);
				FavouritesJson.markAllDisplayed(jo);
				JSONObject jListFiltered = FavouritesJson.buildDisplayedList(jo);
				
				// The full list and its displayed-only subset are written as two separate files.
				FileUtils.writeFile(filesDir + "/favourites_league_list.json", jo.toString());
				FileUtils.writeFile(filesDir + "/league_list.json", jListFiltered.toString());
				
				// Clear match info directory by deleting and creating it
				FileUtils.clearDirectory(new File(cacheDir + File.separator + "match_infos"));
			} else {
				try {
					String jsonDataStringExisting = FileUtils.readFile(
							filesDir + File.separator + "favourites_league_list.json");
					JSONObject joExisting = new JSONObject(jsonDataStringExisting);
					
					JSONObject jo = new JSONObject(responseString);
					// Carries the existing displayed state into the freshly downloaded list, which
					// then replaces the old file.
					FavouritesJson.mergeDisplayed(jo, joExisting);
					
					FileUtils.writeFile(filesDir + "/favourites_league_list.json", jo.toString());
					JSONObject jListFiltered = FavouritesJson.buildDisplayedList(jo);
					FileUtils.writeFile(filesDir + "/league_list.json", jListFiltered.toString());
					
					// Clear match info directory by deleting and creating it
					FileUtils.clearDirectory(new File(cacheDir + File.separator + "match_infos"));
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrown so the outer handler returns false.
					throw e;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);
		final AppCompatActivity activity = activityRef.get();
		// If the Activity is gone or finishing, no preference is written and nothing is shown.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (success) {
			SharedPreferences prefs = activity.getApplicationContext()
				.getSharedPreferences("settings", Context.MODE_PRIVATE);
			// commit writes synchronously, before the Activity finishes; favouritesModified is set
			// to true together with the language.
			prefs.edit().putString("language", languageCode)
						.putBoolean("favouritesModified", true).commit();
			
			progressDialog.dismiss();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			progressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.Error)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.problem_downloading_app_data_try_again)
					.setCancelable(false);
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A new task is needed because an AsyncTask instance can run only
							// once; the new task shows its own progress dialog.
							new AppDataDownloadTask(activity).execute();
						}

					});
			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							activity.setResult(Activity.RESULT_CANCELED);
							activity.finish();
						}
					});

			builder.create().show();
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Activity activity = activityRef.get();
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loadingPlsWaitMsg), true, false);
		progressDialog.show();
	}
}
