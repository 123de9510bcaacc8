/*
 * Shows one news article in a WebView under a toolbar titled with the league name and, if a cached
 * badge exists, the league badge. The intent supplies the league id, name and article URL. When
 * online, a cancellable progress dialog covers the load. The WebViewClient's onPageFinished adds
 * the page to the container and cancels the timeout timer. A Timer checks after 20 seconds and, if
 * the dialog is still up, runs FailedLoadTask to stop loading and show a failure message. Whether
 * the dialog is showing is the state both paths test before acting. A banner ad is revealed once
 * it loads.
 */
package com.welrodor.eumatchcenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.ImageUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class NewsArticleActivity extends AppCompatActivity {


    /**
     * Defaults to -1 when the intent has no "leagueID"; it is used only to build the badge file
     * name.
     */
    private int leagueId;
    private String leagueName;

    Context context;
    int badgeSize;
    WebView webView;
    LinearLayout articleContainer;

    private String articleUrl;
    private ProgressDialog loadingDialog;
    private Timer timeoutTimer;

    LinearLayout adContainer;
    AdView bannerAdView;
    /**
     * Set only by the ad listener, so onConfigurationChanged re-shows the container only after an
     * ad has arrived.
     */
    boolean adLoaded = false;


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The reverse slide matches the toolbar home button path in onOptionsItemSelected.
        overridePendingTransition (R.anim.in_from_left,R.anim.out_to_right);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);



        // Screen width is read again on every change, such as a rotation, and compared with the
        // banner's current width.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        // A banner wider than the new screen is hidden; for example, a 468 px banner on a 360 px
        // portrait screen goes GONE. Otherwise the container is shown again only if an ad has
        // loaded.
        if (bannerAdView.getWidth() > screenWidth ) {
            adContainer.setVisibility(View.GONE);
        }
        else if(adLoaded){
            adContainer.setVisibility(View.VISIBLE);
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        //set current locale and theme
        LocaleManager.getInstance(this).applyLocale(this);
        // Locale and theme are applied before super.onCreate so the layout is inflated with them.
        setTheme(ThemeManager.getInstance(this).getStyleRes());


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_article);

        Intent intent = getIntent();
        leagueId = intent.getIntExtra("leagueID", -1);
        leagueName = intent.getStringExtra("leagueName");
        articleUrl = intent.getStringExtra("articleURL");


        //set size of league badge image
        // The rounded size, computed as the league screen that saves the badge computes it, is part
        // of the cached file name, e.g. league 39 at size 48 reads league_badges/39_badge_48.png.
        this.badgeSize = ImageUtils.getBadgeSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        String leaguesLogosDir = NewsArticleActivity.this.getFilesDir() + File.separator + "league_badges";
        File file = new File(leaguesLogosDir + File.separator + leagueId + "_badge_" + this.badgeSize + ".png");

        // A missing badge file falls back to the app logo as the home indicator.
        if (file.exists()) {
            getSupportActionBar().setHomeAsUpIndicator(Drawable.createFromPath(NewsArticleActivity.this.getFilesDir() + File.separator + "league_badges" + File.separator + leagueId + "_badge_" + badgeSize + ".png"));

        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_logo);

        }

        getSupportActionBar().setTitle(leagueName);

        context = this;
        articleContainer = (LinearLayout) findViewById(R.id.article);
        // The WebView is built in code and attached only in onPageFinished, so a half-loaded page
        // is never placed in the layout.
        webView = new WebView(this);


        //check if device has active network connection
        boolean isConnected = NetworkUtils.isOnline(getApplicationContext());


        // Offline, only a message is shown: no dialog, no page load and no timer, so timeoutTimer
        // stays null.
        if (!isConnected){
            TextView tv = new TextView(this);
            tv.setText("Could not connect to the Internet.");
            tv.setTextAppearance(this, R.style.ContentFontStyle);
            articleContainer.addView(tv);
        }
        else{
            // The dialog is indeterminate and cancellable, and cancelling it, for example with
            // back, closes the whole activity.
            loadingDialog = ProgressDialog.show(this,"","Loading. Please Wait...",true,true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);

            WebViewClient webClient = new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The showing check makes the WebView get added once: after the first finish
                    // the dialog is dismissed, so later onPageFinished calls, such as redirects,
                    // or a finish after the failure path, add nothing.
                    if (loadingDialog.isShowing() && loadingDialog != null) {
                        articleContainer.addView(webView);
                        timeoutTimer.cancel();
                        loadingDialog.dismiss();
                    }

                }
            };

            this.webView.setWebViewClient(webClient);
            this.webView.loadUrl(articleUrl);

            // The Timer runs on its own thread with a first check at 20000 ms and a 20000 ms
            // period. The task cancels itself after starting FailedLoadTask, so the failure path
            // fires at most once. It also ends when onPageFinished or onDestroy cancels the timer.
            this.timeoutTimer = new Timer();
            //20 secs delay before checking if the article has loaded
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() { // checking if the progress dialog is still showing

                    if (loadingDialog.isShowing() && loadingDialog != null)
                    {
                        // FailedLoadTask has no background work; its onPostExecute is delivered on
                        // the main thread, where views may be changed, unlike this Timer thread.
                        new FailedLoadTask().execute();
                        cancel();
                    }

                }
            }, 20000,20000);



        }

        bannerAdView = (AdView) findViewById(R.id.banner_adview);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainer = (LinearLayout) bannerAdView.getParent();
                adContainer.setVisibility(View.VISIBLE);
                adLoaded = true;
                adContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(bannerAdView.getContext()));
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);



    }

    private class FailedLoadTask extends AsyncTask<Void,Void,Void> {


        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The page may have finished after the timer's check; it is then shown with no failure.
            if (!loadingDialog.isShowing()) {
                return;
            }
            // Loading stops so that a late page finish cannot appear under the failure message.
            webView.stopLoading();

            TextView tv = new TextView(context);
            tv.setText("Failed to load article.");
            tv.setTextAppearance(context, R.style.ContentFontStyle);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            articleContainer.addView(tv);


            // Dismissing here also makes the showing checks in onPageFinished and the timer fail
            // from now on.
            loadingDialog.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        // The timer exists only when the load started; its thread would outlive the activity.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // The toolbar home button, showing the badge or logo, leaves the screen like back,
                // with the same slide.
                finish();
                overridePendingTransition (R.anim.in_from_left,R.anim.out_to_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
