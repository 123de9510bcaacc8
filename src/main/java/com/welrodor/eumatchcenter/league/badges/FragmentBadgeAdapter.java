/*
 * Turns a list of leagues into popup rows, picking a first, middle or last layout by position and
 * showing each league's name, live marker and today's fixture count. Each row's logo loads off the
 * UI thread. A placeholder drawable holding the default logo and a weak link to its load task goes
 * on the ImageView first. A later bind can then find and cancel a task for another league, and a
 * finished task applies its bitmap only if it is still the one attached to that view. Leagues with
 * a sub-league list use a bundled drawable named after their id. Other leagues read a saved
 * icon-size PNG, or else download the badge, scale it and save it.
 */
package com.welrodor.eumatchcenter.league.badges;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.ImageUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentBadgeAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, and read directly by getCount and getItem, so changes to the
     * list show on the next bind.
     */
    private ArrayList<League> leagues;
    private Fragment fragment;
    /**
     * Decoded once and shared by every placeholder drawable, so all rows still waiting for a badge
     * show this same bitmap.
     */
    private Bitmap defaultLogo;

    FragmentBadgeAdapter(Fragment fragment, ArrayList<League> data) {
        this.fragment = fragment;
        this.leagues = data;

        defaultLogo = BitmapFactory.decodeResource(fragment.getResources(),
                R.drawable.default_league_logo);
    }

    @Override
    public int getCount() {
        return leagues.size();
    }

    @Override
    public Object getItem(int i) {
        return leagues.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        // convertView is never reused, so each call inflates a new row. Its ImageView never
        // already holds a FragmentBadgeDrawable, which means loadLogo always starts a task here.
        LayoutInflater inflater = fragment.getLayoutInflater();

        // the first, last and middle items use different layouts
        if (position == 0) {
            // With a single league, position 0 is also getCount()-1, and the first-row layout
            // wins.
            rowView = inflater.inflate(R.layout.country_grid_popup_item_first, parent, false);
        } else if (position == getCount()-1) {
            rowView = inflater.inflate(R.layout.country_grid_popup_item_last, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.country_grid_popup_item_middle, parent, false);
        }

        League league = (League) getItem(position);

        // load league logo
        ImageView logoView = (ImageView) rowView.findViewById(R.id.flag);
        loadLogo(fragment, league, logoView);

        TextView nameView = (TextView) rowView.findViewById(R.id.country);
        nameView.setText(league.name);

        if (league.live) {
            rowView.findViewById(R.id.live_indicator).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.live_indicator).setVisibility(View.GONE);
        }

        // add today's fixture count

        TextView fixtureCountIndicator = (TextView) rowView.findViewById(R.id.fixture_count_indicator);

        if (league.todayFixtures > 0) {
            // Concatenating with "" turns the count into text, because setText(int) would treat
            // the number as a string resource id. A count of zero or below hides the indicator.
            fixtureCountIndicator.setText(league.todayFixtures+"");

            fixtureCountIndicator.setVisibility(View.VISIBLE);
        } else {
            fixtureCountIndicator.setVisibility(View.GONE);
        }

        return rowView;
    }

    private static class FragmentBadgeDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable does not keep a finished task alive. getTask returns null once the
         * task has been collected.
         */
        private final WeakReference<FragmentBadgeLoadTask> taskRef;

        FragmentBadgeDrawable(Resources res, Bitmap bitmap, FragmentBadgeLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        FragmentBadgeLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns whether a new load should start. A running task whose league has the same name as
     * the requested one is left alone and false comes back. Any other task is cancelled.
     * runningLeague is null when the task has not yet reached doInBackground.
     */
    private static boolean cancelPotentialDownload(League league, ImageView imageView) {
        FragmentBadgeLoadTask loadTask = getDownloadTask(imageView);

        if (loadTask != null) {
            League runningLeague = loadTask.league;
            if (runningLeague == null || !runningLeague.name.equals(league.name)) {
                loadTask.cancel(true);
            } else {
                // The same league is already being downloaded.
                return false;
            }
        }

        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    private static FragmentBadgeLoadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof FragmentBadgeDrawable) {
                FragmentBadgeDrawable downloadedDrawable = (FragmentBadgeDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    private void loadLogo(Fragment fragment, League league, ImageView logoView) {
        if (cancelPotentialDownload(league, logoView)) {
            FragmentBadgeLoadTask task = new FragmentBadgeLoadTask(fragment, logoView);
            FragmentBadgeDrawable downloadedDrawable = new FragmentBadgeDrawable(fragment.getResources(), defaultLogo, task);
            // The placeholder must be on the view before the task starts, so that onPostExecute
            // and later binds find this task through getDownloadTask. The thread pool lets several
            // badges load in parallel.
            logoView.setImageDrawable(downloadedDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, league);
        }
    }

    private static class FragmentBadgeLoadTask extends AsyncTask<League, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private final WeakReference<Fragment> fragmentRef;
        /**
         * Computed on the UI thread in the constructor, because requireContext throws if the
         * fragment is detached. The sub-league path then never touches the fragment.
         */
        private String badgeDir;
        private int badgeSize;
        private int iconSize;

        /**
         * Set in doInBackground and read on the UI thread by cancelPotentialDownload. It stays
         * null until the task runs.
         */
        League league;

        FragmentBadgeLoadTask(Fragment fragment, ImageView imageView) {
            imageRef = new WeakReference<>(imageView);
            fragmentRef = new WeakReference<>(fragment);

            badgeDir = fragment.requireContext().getFilesDir() + File.separator + "league_badges";
            badgeSize = ImageUtils.getBadgeSize(fragment.requireContext());

            iconSize = Math.round(fragment.getResources().getDimension(R.dimen.icon_size));
        }

        @Override
        protected Bitmap doInBackground(League... leagues) {
            league = leagues[0];

            if (league.leagues != null) {  // master league
                // get resource by name from string representing id
                Fragment fragment = fragmentRef.get();
                // Master leagues need the fragment's resources, so the lookup gives up when the
                // fragment is gone, or the activity from getActivity() is null or finishing.
                if (fragment == null) {
                    return null;
                }
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return null;
                }
                if (activity.isFinishing()) {
                    return null;
                }
                // Looks up a drawable named "_" followed by the id, so id 39 gives "_39".
                // getIdentifier returns 0 when no such drawable exists, and the method then falls
                // through to null.
                int id = fragment.getResources().getIdentifier("_" + league.id,
                        "drawable", activity.getPackageName());

                if (id != 0) {  // successfully found resource
                    return BitmapFactory.decodeResource(fragment.getResources(), id);
                }

            } else if (!league.badgeUrl.equals("empty")) {  // sub league with badge
                // get saved badge if it exists
                String fileName = badgeDir + File.separator + league.id + "_badge.png";
                // The icon-size copy is saved as <id>_badge.png. If that file exists, the network
                // is skipped entirely. If decoding fails, the result is null and the placeholder
                // stays.
                if (new File(fileName).exists()) {
                    try {
                        File f = new File(badgeDir + File.separator
                                + league.id + "_badge.png");
                        FileInputStream in = new FileInputStream(f);
                        Bitmap badge = BitmapFactory.decodeStream(in);
                        in.close();
                        return badge;

                    } catch (Exception e) {
                        System.out.println("ERROR LOADING LEAGUE BADGE FROM FILE: "
                                + e.getMessage());
                        return null;
                    }
                } else {
                    try {
                        // Any exception from the download, scaling or createScaledBitmap lands in
                        // the outer catch and yields null.
                        Bitmap originalBadge = ImageUtils.scaleBitmap(
                                NetworkUtils.downloadBitmap(league.badgeUrl), badgeSize, 0.85f);

                        try {
                            // The larger copy's name includes badgeSize, so id 7 at size 256
                            // becomes 7_badge_256.png. A failure to save is only logged and
                            // display continues.
                            fileName = badgeDir + File.separator + league.id + "_badge_" +
                                    badgeSize + ".png";

                            File f = new File(fileName);
                            FileUtils.saveBitmap(f, originalBadge);
                        } catch (Exception e) {
                            System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: "
                                    + e.getMessage());
                        }
                        // scale down to the icon size
                        Bitmap badge = Bitmap.createScaledBitmap(originalBadge,
                                iconSize, iconSize, true);
                        try {
                            fileName = badgeDir + File.separator + league.id + "_badge.png";

                            File f = new File(fileName);
                            // This copy, named <id>_badge.png, is the file the existence check
                            // above reads on the next load.
                            FileUtils.saveBitmap(f, badge);
                        } catch (Exception e) {
                            System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: "
                                    + e.getMessage());
                        }
                        return badge;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
            // Reached when a master league has no bundled drawable or a sub league's badgeUrl is
            // "empty". onPostExecute ignores null, so the default logo remains.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A cancelled task's result is dropped even if the decode finished.
            if (isCancelled()) { bitmap = null; }

            if (bitmap == null) { return; }

            ImageView imageView = imageRef.get();

            if (imageView == null) {
                return;
            }

            // Applies the bitmap only while this task is still attached. If the view was rebound
            // to another league, or its placeholder was already replaced, a late result cannot
            // overwrite it.
            FragmentBadgeLoadTask attachedTask = getDownloadTask(imageView);

            if (this == attachedTask) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
