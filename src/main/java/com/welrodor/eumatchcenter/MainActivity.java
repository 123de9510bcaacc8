/*
 * Hosts the app's main screen: a navigation drawer whose menu and content fragment change together
 * between a matches-by-date view and a countries-and-leagues view, with a banner ad below.
 * onCreate applies locale and theme before the layout is built. On a fresh start it shows the home
 * view stored under "homeView" in the "settings" preferences. After recreation it restores only
 * the drawer menu from the saved bundle, because the fragment manager brings back the fragment
 * itself. onSaveInstanceState writes the visible fragment's menu id under that same key. Drawer
 * items open the other screens, and a RESULT_OK from settings relaunches this activity so the new
 * choices take effect.
 */
package com.welrodor.eumatchcenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.welrodor.eumatchcenter.ads.AdsInitializer;
import com.welrodor.eumatchcenter.league.badges.CountryLeaguesFragment;
import com.welrodor.eumatchcenter.main.date.MatchesByDateFragment;
import com.welrodor.eumatchcenter.notifications.ActivityNotificationConfig;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.SettingsActivity;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.PlayServicesChecker;

import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Toolbar toolbar;
    ThemeManager themeManager;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    LinearLayout adContainer;
    AdView bannerAdView;


    /**
     * Pairs a drawer menu resource with its fragment: main_nav_drawer gives MatchesByDateFragment,
     * and any other id, including an unexpected stored value, gives CountryLeaguesFragment. The
     * menu id is also the value kept under "homeView".
     */
    private void showFragment(int menuResourceId) {

        Fragment fragment;

        if (menuResourceId == R.menu.main_nav_drawer) {
            fragment = MatchesByDateFragment.newInstance();
        } else {
            fragment = CountryLeaguesFragment.newInstance();
        }

        // The menu is cleared first because inflateMenu adds to the items already present, so
        // switching views without it would duplicate entries.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(menuResourceId);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Only the country view is tagged, so the favourites item can find it by
        // "FragmentMainByCountry"; replace removes whatever fragment occupied the container.
        transaction.replace(R.id.container, fragment, menuResourceId == R.menu.main_nav_drawer ? null : "FragmentMainByCountry");
        transaction.commit();
        this.drawerLayout.closeDrawers();

    }

    /**
     * Always returns true, so the tapped item is shown as selected; ids not listed fall through
     * with no action.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_calendar:
                showFragment(R.menu.main_nav_drawer);
                break;

            case R.id.action_countries_and_leagues:
                showFragment(R.menu.main_nav_drawer_by_country);
                break;

            case R.id.action_favourites:

                // The lookup is null when the date view is showing, and then the update check
                // below is skipped.
                CountryLeaguesFragment countryFragment = (CountryLeaguesFragment)
                        this.getSupportFragmentManager().findFragmentByTag("FragmentMainByCountry");

                //check if the league list is still being updated
                if (countryFragment != null &&
                        countryFragment.isVisible()) {

                    // While the country view is visible, favourites are blocked until its
                    // league-list task exists and has reached FINISHED; break leaves the switch
                    // before the favourites screen is started.
                    if (countryFragment.leagueListTask == null
                            || countryFragment.leagueListTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                        Toast toast = Toast.makeText(this,"Updating league list... Please try again in a second or two." ,
                                Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    }

                }


                Intent selectFavouritesActivityIntent = new Intent(MainActivity.this, FavouritesSettingsActivity.class);
                startActivity(selectFavouritesActivityIntent);

                break;

            case R.id.action_notifications:
                // The notification settings screen is opened only when Google Play services is
                // available; otherwise a toast explains why.
                if (!PlayServicesChecker.isAvailable(this)) {
                    Toast toast = Toast.makeText(this, R.string.googlePlayNotFoundNotifToastMsg, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent selectNotifActivityIntent = new Intent(MainActivity.this, ActivityNotificationConfig.class);
                    startActivity(selectNotifActivityIntent);
                }
                break;
            case R.id.action_settings:

                Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
                // Request code 1 is the value onActivityResult matches to decide on a relaunch.
                startActivityForResult(settingsActivityIntent, 1);

                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For RESULT_OK from settings, the activity restarts itself with its own intent. The
        // no-animation flag covers the entry and overridePendingTransition(0, 0) covers the exit,
        // so onCreate reapplies locale and theme with no visible transition. Other result codes
        // leave the screen as it is.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                //restart app
                Intent backupIntent = getIntent();
                startActivity(backupIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0, 0);


            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        this.drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Holds the stored home view; "homeView" is normalised to a menu id on the splash screen
        // before this activity starts.
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Locale and theme must be set before super.onCreate and setContentView so that inflated
        // views pick them up.
        LocaleManager.getInstance(this).applyLocale(this);

        themeManager = ThemeManager.getInstance(this);


        setTheme(themeManager.getStyleRes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_logo);

        }

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.navigationView = (NavigationView) findViewById(R.id.left_drawer);
        this.navigationView.setNavigationItemSelectedListener(this);
        ((NavigationView) findViewById(R.id.left_drawer)).setItemIconTintList(null);

        if (savedInstanceState == null) {

            //Show the home view stored in the settings
            int defaultHomeView = prefs.getInt("homeView", R.menu.main_nav_drawer);
            showFragment(defaultHomeView);

        } else {
            // Only the menu is rebuilt here. If the bundle lacks the key, for example because no
            // visible fragment was found when saving, the date menu is used.
            int savedHomeView = savedInstanceState.getInt("homeView", R.menu.main_nav_drawer);
            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(savedHomeView);
        }

        // The toggle must exist before onPostCreate, onOptionsItemSelected and
        // onConfigurationChanged run, since each of them calls it without a null check.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close);
        this.drawerLayout.addDrawerListener(this.drawerToggle);

        AdsInitializer.initialize(this);
        bannerAdView = (AdView) findViewById(R.id.banner_adview);
        // The ad container is shown only after an ad arrives, sliding in from the bottom; if no ad
        // loads, it keeps the visibility set in the layout.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainer = (LinearLayout) bannerAdView.getParent();
                adContainer.setVisibility(View.VISIBLE);
                adContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(bannerAdView.getContext()));
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        this.drawerToggle.syncState();
    }

    @Override
    public void onResume() {

        // Always call the superclass
        super.onResume();

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save which home view is currently shown

        List<Fragment> fragList = this.getSupportFragmentManager().getFragments();
        // The first fragment that is not hidden decides the saved value: a MatchesByDateFragment
        // stores the date menu, and any other fragment stores the country menu. With no fragments
        // nothing is saved.
        for (Fragment frag : fragList) {


            if (!frag.isHidden()) {
                if (frag instanceof MatchesByDateFragment) {
                    outState.putInt("homeView", R.menu.main_nav_drawer);

                } else {
                    outState.putInt("homeView", R.menu.main_nav_drawer_by_country);
                }

                break;
            }
        }


    }


}
