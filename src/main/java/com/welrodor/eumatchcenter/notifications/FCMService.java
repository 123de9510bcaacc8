/*
 * Posts the notification settings JSON to the API's notifications endpoint. It then reads both the
 * HTTP status and the "status" field of the JSON answer to decide whether to copy that JSON into a
 * local file. The three exception types let the caller tell a refusal, a failure and a save with a
 * warning apart. Only the ok and warning paths write the file, so it holds text the server
 * accepted. readBackupSettings returns that text, or null before the first successful save.
 */
package com.welrodor.eumatchcenter.notifications;

import android.content.Context;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Saves the user's notification subscriptions with the app's API server and keeps the last saved
 * settings in files/notifications_settings.json, which the notification screen loads and
 * LeagueInfoActivity reads. This class is the only writer of that file, and it writes it only
 * after the server has saved the settings.
 */
public class FCMService {

    private final Context context;
    private final File settingsFile;

    public FCMService(Context context) {
        this.context = context;
        // The file is in the app's private files directory, so it stays until the app's data is
        // cleared.
        this.settingsFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "notifications_settings.json");
    }

    /**
     * Sends the settings (the JSON of NotificationsAdapter.toJson) to the server. When the server
     * saves them, with or without a warning, the same text is written to the local file.
     *
     * @throws SaveRejectedException the server refused the settings; nothing was saved
     * @throws SaveFailedException the server could not be reached or gave no usable answer, or the
     * local file could not be written
     * @throws SettingsWarningException the settings were saved, and the server sent a warning
     */
    public void backupSettings(String json) throws SaveRejectedException, SaveFailedException, SettingsWarningException {
        // Every failure path uses this one message, so the user sees the same text for a network,
        // answer or file error.
        String failedMessage = context.getString(R.string.notifSettingsSaveErr);
        // The key is sent in the query string, not in the JSON body.
        String url = NetworkUtils.getApiUrl(context) + "notifications?api_key=" + context.getString(R.string.api_key);

        int statusCode;
        JSONObject answer;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Both connecting and waiting for data give up after 10 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            HttpClient client = new DefaultHttpClient(httpParameters);

            HttpPost post = new HttpPost(url);
            // Encoding the body as UTF-8 keeps non-ASCII text in the JSON intact, and the content
            // type marks it as JSON.
            StringEntity body = new StringEntity(json, "UTF-8");
            body.setContentType("application/json");
            post.setEntity(body);

            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            // The answer must parse as a JSON object whatever the status. An empty or non-JSON
            // body, like a timeout or connection error, lands in the catch and becomes
            // SaveFailedException.
            answer = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            // The connection manager is shut down only after the body has been read into a string.
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SaveFailedException(failedMessage);
        }

        // optString gives an empty string when status is missing, which matches none of the cases
        // below and so ends as a failure.
        String status = answer.optString("status");
        // Example: status 200 with "warning" writes the file and then throws
        // SettingsWarningException. Status 200 with any other status text writes nothing and falls
        // to SaveFailedException.
        if (statusCode == HttpStatus.SC_OK && (status.equals("ok") || status.equals("warning"))) {
            try {
                // The write comes before the warning is thrown, so a caller catching
                // SettingsWarningException can rely on the file already holding json.
                FileUtils.writeFile(settingsFile, json);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SaveFailedException(failedMessage);
            }
            if (status.equals("warning")) {
                throw new SettingsWarningException(context.getString(R.string.notif_settings_saved_with_warning, answer.optString("message")));
            }
        } else if (statusCode == 400 && status.equals("rejected")) {
            // The server's message is placed inside the localized text, so the user sees the
            // reason for the refusal.
            throw new SaveRejectedException(context.getString(R.string.notif_settings_rejected, answer.optString("message")));
        } else {
            // Reached for every other combination, for example status 500, or status 400 whose
            // status text is not "rejected".
            throw new SaveFailedException(failedMessage);
        }
    }

    /**
     * @return the settings last saved by backupSettings, exactly as they were passed to it, or
     * null when none have been saved
     */
    public String readBackupSettings() throws IOException {
        // A missing file means no save has succeeded yet. A read error on an existing file still
        // propagates as IOException.
        if (!settingsFile.exists()) {
            return null;
        }
        return FileUtils.readFile(settingsFile.getAbsolutePath());
    }

    /**
     * The server refused the settings (a malformed body); they were not saved.
     */
    public static class SaveRejectedException extends Exception {
        public SaveRejectedException(String message) {
            super(message);
        }
    }

    /**
     * The settings could not be saved: no connection, an error status or an unreadable answer.
     */
    public static class SaveFailedException extends Exception {
        public SaveFailedException(String message) {
            super(message);
        }
    }

    /**
     * The settings were saved, but the server warned about them (for example an id it does not
     * know).
     */
    public static class SettingsWarningException extends Exception {
        public SettingsWarningException(String message) {
            super(message);
        }
    }
}
