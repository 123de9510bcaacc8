package com.welrodor.eumatchcenter.notifications;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification configuration activity
 * Users can add country/league/team notifications here
 */
public class ActivityNotificationConfig extends AppCompatActivity {
    //Instance of ThemeManager
    ThemeManager themeManager;

    //actionbar/toolbar
    Toolbar toolbar;

    //Shown when there are no saved notifications
    LinearLayout emptyContainer;

    //ExpandableListView that will contain the notification groups (Country/League/Team)
    //and the notifications inside the groups
    ExpandableListView notifList;

    //Ad stuff
    LinearLayout bannerContainer;
    AdView adView;

    //Progress dialog to show while we're saving notifications
    ProgressDialog progressDialog;

    //Id of a league to preselect in the add league dialog, -1 if none was passed
    int addPreSelectedLeagueId = -1;
    //Set when the preselected league was added; the activity then returns result code 1
    boolean leagueAddedFromAdd = false;

    //Id of a league whose notification should be offered for deletion, -1 if none was passed
    int deletePreSelectedLeagueId = -1;
    //Set when the preselected league notification was deleted; the activity then returns result code 2
    boolean leagueDeleted = false;

    //Notification settings (json) being saved, kept so that a failed save can be retried
    String savedSettings;

    //country id-name sparse array
    static SparseArray<String> countryNames;

    //league id-countryId sparse array
    static SparseIntArray leagueCountryIds;
    //league id-name sparse array grouped in another sparse array grouped by countryId
    static SparseArray<SparseArray<String>> leagueNames;

    @Override
    public void onBackPressed() {
        //Get a reference to notifications adapter
        NotificationsAdapter notifAdapter = ((NotificationsAdapter) notifList.getExpandableListAdapter());

        //pop up a dialog to save notifications if there are unsaved changes
        //(there is no adapter while the notifications are still loading)
        if(notifAdapter != null && notifAdapter.hasUnsavedChanges()){
            //Before we do anything, let's first make sure the user is online
            if(!NetworkUtils.isOnline(this.getApplicationContext())){
                //Pop up the 'no internet connection dialog'
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNotificationConfig.this);
                // OK leaves without saving. No only closes the dialog, keeping the unsaved changes
                // on screen.
                builder.setTitle(R.string.noInternetConn)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.notif_settings_not_saved_continue)
                        .setCancelable(false)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //if the user presses ok, we finish the activity
                        //without saving notifications since there is no internet connection
                        finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            //Otherwise if the user is online, we will try to save the new settings to the notification service
            } else {
                //show a progress dialog to prevent the user from doing anything
                progressDialog = ProgressDialog.show(this, "", getString(R.string.savingPlsWaitMsg), true, true);

                // The snapshot is kept on the activity so the retry button in
                // SaveNotificationsTask can resend the same JSON.
                savedSettings = notifAdapter.toJson().toString();
                //call the save notif settings task with the current settings (json)
                new SaveNotificationsTask(ActivityNotificationConfig.this).execute(savedSettings);
            }
        } else finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Reload ad
        bannerContainer.setVisibility(View.GONE);
        // A new AdView is built so the smart banner size matches the new screen width. It is only
        // reached for configuration changes the activity handles itself; otherwise onCreate runs
        // again and loads the ad.
        bannerContainer.removeView(adView);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The new view reuses the layout id so later lookups by R.id.banner_adview find it.
        adView.setId(R.id.banner_adview);
        bannerContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                //Show ads
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Create the activity content
     * @param savedInstanceState Bundle sent to activity with parameters
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Apply the pre-selected locale (if any)
        LocaleManager.getInstance(this).applyLocale(this);
        //Get the theme
        themeManager = ThemeManager.getInstance(this);
        //Apply the pre-selected theme (if any)
        this.setTheme(themeManager.getStyleRes());

        // Locale and theme are applied before super.onCreate and setContentView so the inflated
        // views pick them up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_config);

        //Init the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.drawer_ic_notification);
        getSupportActionBar().setTitle(R.string.notifications);

        //Get the linear layout that will show when there are no notifications
        //Setting onclick listener to pop up the Add notification dialog
        emptyContainer = (LinearLayout) findViewById(R.id.notifEmptyContainer);
        emptyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNotificationDialog();
            }
        });

        //Get the ExpandableListView which will show the selected notifications list
        notifList = (ExpandableListView) findViewById(R.id.notifList);

        // -1 marks an extra that was not passed.
        Intent intent = getIntent();
        //Id of the league to preselect in the add league dialog (if passed)
        addPreSelectedLeagueId = intent.getIntExtra("addNotifDialogPreSelectedLeagueID", -1);
        //Id of the league whose notification should be offered for deletion (if passed)
        deletePreSelectedLeagueId = intent.getIntExtra("deleteDialogPreSelectedLeagueID", -1);

        //Start the task that loads the league info and the saved notifications
        new LoadNotificationsTask(this).execute();

        //Ad stuff
        //Find banner
        adView = (AdView) findViewById(R.id.banner_adview);
        //get banner container (parent)
        bannerContainer = (LinearLayout) adView.getParent();

        //Show ads after an AdListener reported a successful ad load
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                //Show ads
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });

        //Load ad
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu
        getMenuInflater().inflate(R.menu.notification_config_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_add_notif:
                showAddNotificationDialog();
                return true;
            case android.R.id.home:
                    onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates and shows an AlertDialog asking the user to choose
     * what type of notification they want to add
     */
    public void showAddNotificationDialog(){
        //Before we do anything, let's first make sure the user is online
        if(!NetworkUtils.isOnline(this.getApplicationContext())){
            //Pop up the 'no internet connection dialog'
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNotificationConfig.this);
            builder.setTitle(R.string.noInternetConn)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.plsEnableNetAndTryAgain)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //if ok pressed, we just dismiss so the user can try again
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        //Otherwise if the user is online, we'll show the 'add notification dialog'
        } else {
            //Setup the new dialog window
            final AlertDialog.Builder addNotificationDialogBuilder = new AlertDialog.Builder(ActivityNotificationConfig.this);

            //Show a dialog that asks the user to choose what type of notification they want to add
            //Each entry holds the icon and the label of a notification type
            @SuppressWarnings("unchecked")
            Pair<Integer, String> pairArray[] = new Pair[]{
                    new Pair<>(R.drawable.ic_country_notification, getResources().getString(R.string.Country)),
                    new Pair<>(R.drawable.ic_league_notification, getResources().getString(R.string.League)),
                    new Pair<>(R.drawable.ic_team_notification, getResources().getString(R.string.Team))
            };

            //Setup adapter for use with the listview inside the dialog box
            LeagueLogoAdapter adapter = new LeagueLogoAdapter(ActivityNotificationConfig.this, pairArray, false);

            addNotificationDialogBuilder
                    .setTitle(R.string.notifChooseTypeMsg)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The index follows the order of pairArray: 0 is country, 1 is league,
                            // 2 is team.
                            switch (which){
                                //If the user chose to add a country notification
                                case 0:
                                    //Create the dialog and set the on country selected listener
                                    CountryPickerDialog countryDial = new CountryPickerDialog();

                                    countryDial.setCountrySelectListener(new CountryPickerDialog.CountrySelectListener() {
                                        @Override
                                        public void onCountrySelected(int countryId) {
                                            //Add the selected country's notification to the listview
                                            //We can get the country name using the id
                                            ((NotificationsAdapter) notifList.getExpandableListAdapter())
                                                    .addNotification("country", 1, countryId, countryNames.get(countryId));
                                        }
                                    });
                                    //show the picker
                                    countryDial.show(ActivityNotificationConfig.this.getSupportFragmentManager(), "countryDialFrag");
                                    break;

                                //If the user chose to add a league notification
                                case 1:
                                    //Create the dialog and set the on league selected listener
                                    LeaguePickerDialog leagueDial = new LeaguePickerDialog();
                                    //Allow the user to cancel the dialog
                                    leagueDial.setCancelable(true);

                                    leagueDial.setLeagueSelectListener(new LeaguePickerDialog.LeagueSelectListener() {
                                        @Override
                                        public void onLeagueSelected(int countryId, int leagueId) {
                                            //Add the selected league's notification to the listview
                                            //The league name is found by looking up in leagueNames
                                            //inside the sparse array of the league's country
                                            ((NotificationsAdapter) notifList.getExpandableListAdapter())
                                                    .addNotification("league", 3, leagueId, leagueNames.get(countryId).get(leagueId));

                                            //Adding the league whose deletion was requested undoes that deletion
                                            if(leagueDeleted && leagueId == deletePreSelectedLeagueId){
                                                leagueDeleted = false;
                                            }
                                        }
                                    });

                                    //Show the picker
                                    leagueDial.show(getSupportFragmentManager(), "leagueDialFrag");
                                    break;

                                //If the user chose to add a team notification
                                case 2:
                                    //Create the dialog and set the on team selected listener
                                    AddNotificationTeamDialog teamDial = new AddNotificationTeamDialog();

                                    teamDial.setOnTeamSelectedListener(new AddNotificationTeamDialog.OnTeamChosenListener() {
                                        @Override
                                        public void onTeamChosen(int teamId, String teamName) {
                                            //Add the selected team's notification to the listview
                                            ((NotificationsAdapter) notifList.getExpandableListAdapter())
                                                    .addNotification("team", 5, teamId, teamName);
                                        }
                                    });
                                    //show the picker
                                    teamDial.show(ActivityNotificationConfig.this.getSupportFragmentManager(), "teamDialFrag");
                                    break;
                            }
                        }
                    });

            AlertDialog dialog = addNotificationDialogBuilder.create();
            dialog.show();
        }
    }


    /**
     * Save notification settings task
     * This task tries to save the notification preferences given to it
     * as json through the FCMService
     */
    public static class SaveNotificationsTask extends AsyncTask<String, Void, Pair<Integer, String>> {
        private final FCMService fcmService;
        private final WeakReference<ActivityNotificationConfig> activityRef;
        private final String errorMessage;

        public SaveNotificationsTask(ActivityNotificationConfig context) {
            // A weak reference keeps this task from holding a closed activity in memory while the
            // save runs.
            this.activityRef = new WeakReference<>(context);
            this.fcmService = new FCMService(context.getApplicationContext());
            // The message is resolved on the UI thread while the activity is known to exist.
            // doInBackground then needs no activity reference.
            this.errorMessage = context.getString(R.string.notifSettingsSaveErr);
        }

        /**
         * Saves the notification settings
         * @param input takes one string, the notification settings as json
         * @return 0 if the notification settings saved successfully, 1 if saving failed,
         * 2 if the save ended with a warning; the second value holds the message
         */
        @Override
        protected Pair<Integer, String> doInBackground(String... input) {
            try {
                // Each exception type is mapped to a code for onPostExecute: 1 is failure and 2 is
                // warning. Any other exception becomes a failure with the generic message resolved
                // in the constructor.
                fcmService.backupSettings(input[0]);
            } catch (FCMService.SaveRejectedException e) {
                return new Pair<>(1, e.getMessage()); // Saving failed
            } catch (FCMService.SaveFailedException e) {
                return new Pair<>(1, e.getMessage()); // Saving failed
            } catch (FCMService.SettingsWarningException e) {
                return new Pair<>(2, e.getMessage()); // Saving ended with a warning
            } catch (Exception e) {
                return new Pair<>(1, errorMessage); // Saving failed
            }

            return new Pair<>(0, ""); // Success
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> errCode) {
            final ActivityNotificationConfig activity = activityRef.get();
            // If the activity is gone or finishing, nothing is touched, including the progress
            // dialog.
            if (activity == null || activity.isFinishing()) return;

            //dismiss the progress dialog showing user we're saving configuration
            activity.progressDialog.dismiss();

            //The settings were saved
            if(errCode.first == 0){
                //Set the result code for the caller
                if(activity.addPreSelectedLeagueId > 0 && activity.leagueAddedFromAdd){
                    activity.setResult(1);
                } else if (activity.deletePreSelectedLeagueId > 0 && activity.leagueDeleted){
                    activity.setResult(2);
                }
                //close
                activity.finish();

                //Saving failed or ended with a warning
            } else {
                //Setup the new dialog window
                AlertDialog.Builder saveSettingsDialogBuilder = new AlertDialog.Builder(activity);

                if (errCode.first == 2) {
                    saveSettingsDialogBuilder.setTitle(R.string.saveWarining);
                } else {
                    saveSettingsDialogBuilder.setTitle(R.string.saveError);
                }
                // The server's message comes first, followed by the prompt to try saving again.
                saveSettingsDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(errCode.second + "\n" + activity.getString(R.string.attemptSaveSettingsAgain))
                        .setCancelable(false)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //if the user presses no we finish the activity
                                activity.finish();
                            }
                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //if ok pressed then create and launch the asynctask again
                        //show a progress dialog to prevent the user from doing anything
                        activity.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.savingPlsWaitMsg), true, true);
                        //run the save task again with the same settings
                        new SaveNotificationsTask(activity).execute(activity.savedSettings);
                    }
                });
                AlertDialog saveSettingsDialog = saveSettingsDialogBuilder.create();
                saveSettingsDialog.show();
            }
        }
    }


    /**
     * Background task that loads the available leagues from the internal leagues file
     * into the static sparsearrays and the currently saved notifications
     * through the FCMService into the adapter
     */
    public static class LoadNotificationsTask extends AsyncTask<Void, Void, Pair<Integer, String>> {
        //A reference to the activity
        private final WeakReference<ActivityNotificationConfig> activityRef;
        //important strings
        private final String leaguesFilePath;
        private final String loadErrorMessage;
        //A reference to the fcm service
        private final FCMService fcmService;
        //The adapter
        NotificationsAdapter adapter;
        //Position of the league to delete, -1 if it isn't among the league notifications
        int deletePosition = -1;

        public LoadNotificationsTask(ActivityNotificationConfig context) {
            activityRef = new WeakReference<>(context);
            fcmService = new FCMService(context.getApplicationContext());
            this.leaguesFilePath = context.getFilesDir().getAbsolutePath() + File.separator + "favourites_league_list.json";
            this.loadErrorMessage = context.getString(R.string.notifSettingsLoadErr);

            //Initialize the adapter
            adapter = new NotificationsAdapter(context);
        }

        @Override
        protected Pair<Integer, String> doInBackground(Void... input) {
            try {
                //Load league info from internal file into arrays
                String jString = FileUtils.readFile(leaguesFilePath);

                //Initialize the sparsearrays
                countryNames = new SparseArray<>();
                leagueCountryIds = new SparseIntArray();
                leagueNames = new SparseArray<>();

                JSONArray countryArray = new JSONObject(jString).getJSONArray("countries");
                for(int i = 0; i < countryArray.length(); i++){
                    JSONObject country = countryArray.getJSONObject(i);
                    JSONArray leagueArray = country.getJSONArray("leagues");
                    SparseArray<String> countryLeagueNames = new SparseArray<>();
                    //Add all available leagues for this country
                    for(int j = 0; j < leagueArray.length(); j++){
                        JSONObject league = leagueArray.getJSONObject(j);
                        countryLeagueNames.put(league.getInt("id"), league.getString("name"));

                        //Also, find the league id and country id, and put them both in the
                        //sparsearray leagueCountryIds
                        leagueCountryIds.put(league.getInt("id"), country.getInt("id"));
                    }
                    //put this country's name with an id lookup in the sparse array
                    countryNames.put(country.getInt("id"), country.getString("name"));

                    //put the country's league id/name sparse array in leagueNames
                    leagueNames.put(country.getInt("id"), countryLeagueNames);
                }


                //Load the saved notification settings into the adapter
                try {
                    String savedSettings = fcmService.readBackupSettings();
                    //Only try to convert the json if there are saved settings
                    if (savedSettings != null) adapter.fromJson(savedSettings);
                } catch (Exception ex) {
                    // The league arrays are already filled at this point. Any non-zero code still
                    // makes onPostExecute show the message and close the activity.
                    return new Pair<>(2, loadErrorMessage);
                }

            } catch (Exception e){
                //The league info couldn't be loaded
                System.out.println("ERROR LOADING LEAGUE INFO FROM FILE: ");
                e.printStackTrace();
                // Code 1 covers both an unreadable leagues file and malformed league JSON.
                return new Pair<>(1, loadErrorMessage);
            }
            return new Pair<>(0, ""); // Success
        }

        /**
         * @param errCode 0 if notifications were loaded successfully
         *                1 if the league info couldn't be loaded
         *                2 if the saved notification settings couldn't be loaded
         */
        @Override
        protected void onPostExecute(Pair<Integer, String> errCode) {
            super.onPostExecute(errCode);

            //Get a reference to the host activity, do nothing if it's gone
            final ActivityNotificationConfig activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            //Notifications loaded successfully
            if(errCode.first == 0){
                //Hide the progress spinner
                activity.findViewById(R.id.loadingBar).setVisibility(View.GONE);
                //Set the adapter with the loaded data to the ExpandableListView
                activity.notifList.setAdapter(adapter);

                //Show empty layout or expand groups if we have notifications to display
                if(adapter.getGroupCount() > 0){
                    //Show expandable list if we have notifications
                    activity.notifList.setVisibility(View.VISIBLE);

                    //expand the groups
                    for(int i = 0; i < adapter.getGroupCount(); i++){
                        activity.notifList.expandGroup(i);
                    }

                } else {
                    //If no notifications were loaded show the empty layout
                    activity.emptyContainer.setVisibility(View.VISIBLE);
                }

                //If a league to add was passed, show the league picker with it preselected
                if(activity.addPreSelectedLeagueId > -1){
                    //Create the league dialog fragment and show the league picker
                    LeaguePickerDialog leagueDialog = new LeaguePickerDialog(ActivityNotificationConfig.leagueCountryIds.get(activity.addPreSelectedLeagueId), activity.addPreSelectedLeagueId);

                    leagueDialog.setLeagueSelectListener(new LeaguePickerDialog.LeagueSelectListener() {
                        @Override
                        public void onLeagueSelected(int countryId, int leagueId) {
                            //Add the selected notification to the listview
                            //The league name is found by looking up in leagueNames
                            //inside the sparse array of the league's country
                            ((NotificationsAdapter)activity.notifList.getExpandableListAdapter())
                                    .addNotification("league", 3, leagueId, leagueNames.get(countryId).get(leagueId));

                            //Remember that a league was added from the preselected league dialog
                            activity.leagueAddedFromAdd = true;
                        }
                    });
                    leagueDialog.show(activity.getSupportFragmentManager(), "leagueDialFrag");
                    //Otherwise if a league id to delete was passed, we pop up a confirmation
                    //dialog asking the user if they want to delete the notification
                } else if (activity.deletePreSelectedLeagueId > -1){
                    //Find and get the position and name of the league notification to delete
                    String leagueName = "";

                    // The list is searched for the league passed in the intent. When nothing
                    // matches, leagueName stays empty in the confirmation message and
                    // deletePosition stays -1, so confirming deletes nothing.
                    for(int i = 0; adapter.itemsByType.get("league") != null && i < adapter.itemsByType.get("league").size(); i++){
                        if(adapter.itemsByType.get("league").get(i).id == activity.deletePreSelectedLeagueId){
                            deletePosition = i;
                            leagueName = adapter.itemsByType.get("league").get(i).name;
                            break;
                        }
                    }

                    //Show a confirmation box asking the user if they're sure they want to delete it
                    AlertDialog.Builder deleteConfirmationDialogBuilder = new AlertDialog.Builder(activity);
                    deleteConfirmationDialogBuilder.setTitle(R.string.deleteNotifQ)
                            .setIcon(android.R.drawable.ic_delete)
                            .setMessage(activity.getString(R.string.ywnlRcvNotifFor) + " " + leagueName + "!")
                            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //if cancel pressed, we just dismiss
                                    dialog.cancel();
                                }
                            }).setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //The league to delete isn't among the league notifications
                            if(deletePosition < 0) return;
                            //Delete the league notification at the position found above
                            adapter.itemsByType.get("league").remove(deletePosition);

                            //If we just deleted the last league notification
                            //we also need to check and remove the league type group
                            if(adapter.itemsByType.get("league").size() == 0){
                                for(int i = 0; i < adapter.groups.size(); i++){
                                    if(adapter.groups.get(i).type.equalsIgnoreCase("league")){
                                        adapter.groups.remove(i);
                                        break;
                                    }
                                }

                                //also check, if the group length is now 0, we show empty layout
                                if(adapter.groups.size() == 0){
                                    activity.emptyContainer.setVisibility(View.VISIBLE);
                                    activity.notifList.setVisibility(View.GONE);
                                }
                            }

                            //Refresh the expandablelist
                            adapter.notifyDataSetChanged();

                            //Remember the deletion so that result code 2 is set once the settings are saved
                            activity.leagueDeleted = true;
                        }
                    });
                    AlertDialog deleteNotificationDialog = deleteConfirmationDialogBuilder.create();
                    deleteNotificationDialog.show();
                }


            //There was an error loading notifications
            //show a dialog and close the activity
            } else {
                //Hide the progress spinner
                activity.findViewById(R.id.loadingBar).setVisibility(View.GONE);

                //Setup the new dialog window
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle("Error")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(errCode.second)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //if ok pressed then we close the activity
                                activity.finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }


    /**
     * Holds the group row's views in the row's tag so recycled rows skip findViewById.
     */
    private static class GroupViewHolder {
        TextView title;
        TextView counter;
    }


    /**
     * Custom ExpandableListAdapter class
     * This is the class that holds notification data for certain user choices
     * and displays them in an ExpandableListView
     */
    public static class NotificationsAdapter extends BaseExpandableListAdapter {
        //A reference to the context which instantiated this
        private final ActivityNotificationConfig activity;

        //The selected notification groups (country/league/team)
        private ArrayList<NotificationGroup> groups;

        //The selected items for each notification type: Country (1) / League (3) / Team (5)
        private HashMap<String, ArrayList<SelectedItem>> itemsByType;

        //Group labels by '<type>_notifications' key
        private final HashMap<String, String> typeLabels;

        //String 'Receiving notifications for' etc
        private final String notifFor;

        //String 'Limit reached' etc
        private final String limitReached;


        //This variable will hold a copy of the last saved preference json we've seen
        //If we check for unsaved changes at some point and the json returned from this
        //adapter doesn't match this one, then there are unsaved changes
        private String savedState;

        /**
         * Constructor: creates the adapter along with the group list and its items
         */
        public NotificationsAdapter(ActivityNotificationConfig context){
            activity = context;
            groups = new ArrayList<>();
            itemsByType = new HashMap<>();
            typeLabels = new HashMap<>();
            notifFor = context.getString(R.string.ywnlRcvNotifFor);
            limitReached = context.getString(R.string.limit_reached);

            typeLabels.put("country_notifications", context.getString(R.string.country_notifications));
            typeLabels.put("league_notifications", context.getString(R.string.league_notifications));
            typeLabels.put("team_notifications", context.getString(R.string.team_notifications));
        }

        /**
         * Add a notification to the group specified by its notifType and add the corresponding entry
         * to itemsByType or creates both itemsByType and the group if they don't exist.
         */
        public void addNotification(String type, int limit, int id, String name){
            NotificationGroup group = null;
            for(int i = 0; i < groups.size(); i++){
                if(groups.get(i).type.equalsIgnoreCase(type)){
                    group = groups.get(i);
                    break;
                }
            }
            //If group is null then we create it
            if(group == null){
                // The label key is the type plus "_notifications"; for example, "league" looks up
                // "league_notifications".
                group = new NotificationGroup(type, typeLabels.get(type + "_notifications"), limit);
                groups.add(group);
                // The itemsByType entry is created together with its group. Lookups by group.type
                // then never return null for a listed group.
                itemsByType.put(type, new ArrayList<SelectedItem>());
                //Sort the groups according to what their type is
                Collections.sort(groups);
            }
            // The limit is checked before duplicates. A full group shows the "limit reached" toast
            // even if the item is already in it.
            if(itemsByType.get(group.type).size() < limit){
                //Before actually adding it, we first check for duplicates of this notification
                //If it already exists, we shouldn't add in this case and show a toast
                if(!isDuplicate(group, id)){
                    itemsByType.get(group.type).add(new SelectedItem(id, name));

                    //If the item just added has a group type of 'country' we remove all league
                    //items from the itemsByType that belong to the same country, since they
                    //are covered by the country notification
                    if(group.type.equalsIgnoreCase("country")){
                        // A country notification covers all of that country's leagues. For
                        // example, adding country 5 removes every league whose leagueCountryIds
                        // entry is 5.
                        ArrayList<SelectedItem> leagues = itemsByType.get("league");
                        //there may be no league notifications
                        if(leagues != null){
                            //iterate every league and remove if it belongs to the country
                            //for which we added a notification
                            for(ListIterator<SelectedItem> iter = leagues.listIterator(); iter.hasNext(); ){
                                SelectedItem item = iter.next();
                                // SparseIntArray.get returns 0 for a league id it doesn't hold.
                                // Such a league is removed only when the added country id is 0.
                                if(leagueCountryIds.get(item.id) == id){
                                    iter.remove();
                                }
                            }
                            //If we have no leagues left we remove the
                            //group entirely along with the key from itemsByType
                            if(leagues.size() == 0){
                                // Unlike the delete button path, this removes the "league" key as
                                // well as its group.
                                itemsByType.remove("league");
                                for(int i = 0; i < groups.size(); i++){
                                    if(groups.get(i).type.equalsIgnoreCase("league")){
                                        groups.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //always refresh the expandable list after modifying its data
                    notifyDataSetChanged();
                    //expand the group we've just added the item to
                    activity.notifList.expandGroup(groups.indexOf(group));

                //if the item was a duplicate and the group is empty
                //(it was just created for it), remove it from both the groups and itemsByType
                } else if(itemsByType.get(group.type).size() == 0){
                    // The group was created above just for this item. Dropping it keeps an empty
                    // group from showing once the duplicate is rejected.
                    groups.remove(group);
                    itemsByType.remove(group.type);
                }
            } else {
                //Don't allow the user to exceed the limit of this specific group type. Show toast
                Toast.makeText(activity, group.label + " - " + limitReached + "!", Toast.LENGTH_SHORT).show();
            }

            //if the groups length is greater than 0, meaning we have notifications defined
            //We should hide the linear layout
            if(groups.size() > 0){
                // Any group at all replaces the empty layout with the list.
                activity.emptyContainer.setVisibility(View.GONE);
                activity.notifList.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Check if this group already contains a notification for this item in the itemsByType hashmap
         * If an item exists, show a toast saying that this notification already exists
         * Also, if the group type is league we also check if the user is also
         * following a country notification which matches the countryId of the league itemId
         * In this case we also show a toast saying they already have a notification
         * which contains this item and don't add it.
         * @param group the notification group
         * @param id the id parameter of the item we're trying to add
         * @return true if a duplicate and we shouldn't add, false if not a duplicate and we may proceed
         */
        public boolean isDuplicate(NotificationGroup group, int id){
            //iterate the list of notifications from the required type (given through group.type)
            for(SelectedItem item : itemsByType.get(group.type))
                //If an item with the exact same id is found that is already
                //in the selected items for this notification group type, we show a toast saying
                //the notification already exists for this item and return true
                if(item.id == id){
                    // A notification already in the same group is rejected with a toast.
                    Toast.makeText(activity, R.string.notifAlreadyExists, Toast.LENGTH_SHORT).show();
                    return true;
                }

            //If the group type is league we also check if the user is also
            //following a country notification which matches the countryId of the league itemId
            //In this case we also show a toast, letting the user know they're already receiving
            //a notification for this league through the country notification
            if(group.type.equalsIgnoreCase("league")){
                //get the country id for the league id of the notification
                //we're trying to add
                int leagueCountryId = leagueCountryIds.get(id);
                //get a list of country notifications
                ArrayList<SelectedItem> countryNotifs = itemsByType.get("country");
                //if we even have country notifications at all
                if(countryNotifs != null){
                    for(SelectedItem item : countryNotifs)
                        //If a country notification with the league's country id is found,
                        //we show a toast and return true (don't add the notification)
                        if(item.id == leagueCountryId){
                            // A league is also rejected when its country already has a
                            // notification.
                            Toast.makeText(activity, R.string.leagueAlreadyCoveredByCountryNotif, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                }
            }
            //No duplicate found, we may proceed to add to the itemsByType hashmap
            return false;
        }

        /**
         * This function checks to see if there are any unsaved changes to the
         * current notification preferences. The method uses the toJson method
         * @return true if there are unsaved changed, false otherwise
         */
        public boolean hasUnsavedChanges(){
            //First, if there is no saved state, but we have currently added
            //notification rules to our selections list then
            //this means there are unsaved changes
            if(savedState == null && groups.size() > 0){
                // With nothing saved before, any selected group counts as a change.
                return true;

                //Otherwise if savedState is a valid json object, we convert our current configuration
                //with toJson and compare the results. If they differ, we have unsaved changes
            } else if(savedState != null){
                //Convert the current configuration to json (valid json)
                String currentState = this.toJson().toString();
                //compare current config and saved settings, if they differ then return true (there are unsaved changes)
                return currentState != null && !currentState.equals(savedState);
            }

            //Nothing saved and nothing selected, so there is nothing to save
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are found through the group's type key in itemsByType, so every listed
            // group needs an entry there.
            return (groups != null && itemsByType != null) ? itemsByType.get(groups.get(groupPosition).type).get(childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is just its position within the group.
            return childPosition;
        }

        /**
         * Get child view
         * Shows the icon and the name of the notification item with a delete button
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            NotificationGroup group = (NotificationGroup) getGroup(groupPosition);
            SelectedItem item = (SelectedItem) getChild(groupPosition, childPosition);

            if (convertView == null) {
                // Child rows are inflated without attaching to the parent; the list adds them.
                convertView = activity.getLayoutInflater().inflate(R.layout.notif_child_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            //If it's a country notification group, we know that the item id
            //is really a country id. Use the countryId to find the resource drawable associated
            if(group.type.equalsIgnoreCase("country")){
                // A country icon is the drawable named "_" plus the country id; for example, id 12
                // looks up drawable "_12". A result of 0 means no such drawable exists.
                int resID = activity.getResources().getIdentifier("_" + item.id , "drawable", activity.getPackageName());
                if(resID != 0){
                    icon.setImageResource(resID);
                } else {
                    icon.setImageResource(R.drawable.default_league_logo);
                }

                //If it's a league notification, load the league badge from file
                //if it exists. Otherwise we use the default badge resource
            } else if (group.type.equalsIgnoreCase("league")) {
                // A league badge is read from files/league_badges/<id>_badge.png. When that file
                // is missing, the default logo is used.
                File badgeFile = new File(activity.getFilesDir() + File.separator + "league_badges" + File.separator + item.id + "_badge.png");
                if(badgeFile.exists()){
                    try {
                        //Load the league badge and then simply set it
                        FileInputStream in = new FileInputStream(badgeFile);
                        icon.setImageBitmap(BitmapFactory.decodeStream(in));
                        in.close();
                    } catch (Exception e) {
                        //print an error and use the default league icon
                        System.out.println("ERROR LOADING LEAGUE BADGE FROM FILE: " + e.getMessage());
                        icon.setImageResource(R.drawable.default_league_logo);
                    }
                } else {
                    //Just use the default logo if this league badge doesn't exist
                    icon.setImageResource(R.drawable.default_league_logo);
                }

                //Team notifications always use the team notification icon
            } else if (group.type.equalsIgnoreCase("team")) {
                icon.setImageResource(R.drawable.ic_team_notification);
            }

            //Set the displayed country/league/team name on the row view
            ((TextView) convertView.findViewById(R.id.text)).setText(item.name);

            //The delete button finds the clicked child from its row's position in the list
            ((LinearLayout) convertView.findViewById(R.id.deleteBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View childRowView) {
                    //Get the group and child position of the clicked row
                    int index = activity.notifList.getPositionForView((View) childRowView.getParent());

                    long pos = activity.notifList.getExpandableListPosition(index);
                    final int groupPos = ExpandableListView.getPackedPositionGroup(pos);
                    final int childPos = ExpandableListView.getPackedPositionChild(pos);
                    AlertDialog.Builder deleteConfirmationDialogBuilder = new AlertDialog.Builder(activity);
                    deleteConfirmationDialogBuilder.setTitle(R.string.deleteNotifQ)
                            .setIcon(android.R.drawable.ic_delete);
                    //Get the content from the child
                    deleteConfirmationDialogBuilder.setMessage(notifFor + " " + itemsByType.get(groups.get(groupPos).type).get(childPos).name + "!")
                            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //if cancel pressed, we just dismiss
                                    dialog.cancel();
                                }
                            }).setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //The group may be removed below, so remember its type
                            String type = groups.get(groupPos).type;
                            //Delete the notification from the adapter
                            SelectedItem item = itemsByType.get(groups.get(groupPos).type).remove(childPos);

                            // When a group's last item is removed, only the group is dropped. Its
                            // itemsByType key stays with an empty list until addNotification
                            // replaces it.
                            if(itemsByType.get(groups.get(groupPos).type).size() == 0){
                                //remove the group from the arraylist
                                groups.remove(groupPos);
                                //also check, if the group length is now 0, we show empty layout
                                if(groups.size() == 0){
                                    activity.emptyContainer.setVisibility(View.VISIBLE);
                                    activity.notifList.setVisibility(View.GONE);
                                }
                            }

                            //Deleting the league added from the preselected league dialog
                            //undoes that addition
                            if(activity.leagueAddedFromAdd && type.equalsIgnoreCase("league") &&
                                    item.id == activity.addPreSelectedLeagueId){
                                activity.leagueAddedFromAdd = false;
                            }

                            //Refresh the expandablelist
                            notifyDataSetChanged();
                        }
                    });
                    AlertDialog deleteNotificationDialog = deleteConfirmationDialogBuilder.create();
                    deleteNotificationDialog.show();
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (groups != null && itemsByType != null) ? itemsByType.get(groups.get(groupPosition).type).size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (groups != null) ? groups.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            return (groups != null) ? groups.size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            NotificationGroup group = (NotificationGroup) getGroup(groupPosition);
            GroupViewHolder row;
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated with attachToRoot false because the list attaches it itself.
                convertView = inf.inflate(R.layout.notif_group_item, parent, false);
                row = new GroupViewHolder();
                row.title = convertView.findViewById(R.id.text);
                row.counter = convertView.findViewById(R.id.counter);
                convertView.setTag(row);
            } else {
                row = (GroupViewHolder) convertView.getTag();
            }
            row.title.setText(group.label);
            // The counter shows items used over the group's limit, for example "2/3".
            row.counter.setText(itemsByType.get(group.type).size() + "/" + group.limit);
            return convertView;
        }

        /**
         * Get generated JSON from the adapter's listview data
         *
         * @return JSON containing all list notifications, null on error
         */
        public JSONObject toJson() {
            try {
                //set up the json to return with the groups at its base
                JSONObject settings = new JSONObject("{\"groups\":[]}");
                JSONArray rules = settings.getJSONArray("groups");

                //for each group
                for (NotificationGroup group : groups) {
                    JSONObject rule = new JSONObject();
                    rule.put("type", group.type);
                    JSONArray conditions = new JSONArray();
                    //for each item selected from this notification group,
                    for (SelectedItem item : itemsByType.get(group.type)) {
                        conditions.put(new JSONObject()
                                .put("id", item.id)
                                .put("name", item.name)
                        );
                    }
                    //create the notifications field (array) in the json group
                    rule.put("notifications", conditions);
                    //add the group json to the groups array
                    rules.put(rule);
                }
                return settings;
            } catch (JSONException e) {
                // Null is returned only when building the JSON throws.
                return null;
            }
        }

        /**
         * Load notification settings from JSON backup into the listview/arrays data
         *
         * The function will ensure the notifications added to each type don't exceed the
         * limit allowed per type.
         *
         * @param settings string JSON used to populate the notification list & adapter
         * @throws JSONException if the settings are malformed or lack a field
         */
        public void fromJson(String settings) throws JSONException {
            try {
                //create jsonobject
                JSONObject jsonSettings = new JSONObject(settings);
                //get the groups
                JSONArray rules = jsonSettings.getJSONArray("groups");
                //iterate every group
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    String type = rule.getString("type");

                    // These limits must match the ones passed to addNotification (country 1,
                    // league 3, team 5). Otherwise a loaded group and an added group of the same
                    // type would allow different counts.
                    int limit = 0;
                    if(type.equalsIgnoreCase("country")){
                        limit = 1;
                    } else if (type.equalsIgnoreCase("league")){
                        limit = 3;
                    } else if (type.equalsIgnoreCase("team")){
                        limit = 5;
                    }

                    //we'll make sure we create and add only the amount of notifications
                    //we can handle, which is lower or equal than what's stored or allowed
                    //for that notification group
                    JSONArray conditions = rule.getJSONArray("notifications");
                    // This caps each group at the smaller of its limit and the stored count. For
                    // example, 7 stored team entries with limit 5 load 5 items. An unknown type
                    // gets limit 0, so its group is added with no items.
                    int condLength = (limit < conditions.length()) ? limit : conditions.length();

                    //now add the notification group to the listview
                    groups.add(new NotificationGroup(type, typeLabels.get(type + "_notifications"), limit));

                    //Create and add the child items inside itemsByType using this group type
                    ArrayList<SelectedItem> groupItems = new ArrayList<>();
                    //iterate every allowed child in the group
                    for (int j = 0; j < condLength; j++) {
                        // Each stored condition needs an int "id" and a string "name". A missing
                        // field ends the whole load through the JSONException catch.
                        SelectedItem item = new SelectedItem(conditions.getJSONObject(j).getInt("id"), conditions.getJSONObject(j).getString("name"));
                        groupItems.add(item);
                    }

                    //Now put the group items in itemsByType with the right key
                    itemsByType.put(type, groupItems);
                }

                //at the end set the saved state of the adapter to the string passed
                savedState = settings.trim();
            } catch (JSONException e) {
                // Passed on, so that the load reports the error instead of partial settings.
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift when an item is removed, so they are declared
            // unstable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows can't be selected; the only row action is the delete button.
            return false;
        }
    }

    /**
     * Small object class used to hold information about a notification
     * group. Group names (labels) are from strings.xml
     * Type can be 'country' for notifications concerning a user-selected country id
     * Type can be 'league' for notifications concerning a user-selected league id
     * Type can be 'team' for notifications concerning a user-selected team id
     */
    private static class NotificationGroup implements Comparable<NotificationGroup> {
        /**
         * type is the lowercase key ("country", "league", "team"). It is also used for itemsByType
         * and for the label key.
         */
        String type, label;
        int limit;

        NotificationGroup(String type, String label, int limit) {
            this.type = type;
            this.label = label;
            this.limit = limit;
        }

        /**
         * Compare this group to another group and sort according to type
         * country is first
         * league is second
         * team is third
         * @param group the group we're comparing this group to/with
         * @return returns the integer value showing position of this group relative to the second group
         */
        @Override
        public int compareTo(NotificationGroup group){
            // Plain string order of the type keys gives the display order, because "country" <
            // "league" < "team" ('c' < 'l' < 't'). A new type key would be placed by its spelling
            // alone.
            return this.type.compareTo(group.type);
        }
    }

    /**
     * Small object class used to hold information about an item
     * which has been selected for notifications
     */
    private static class SelectedItem {
        int id;
        String name;

        SelectedItem(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
