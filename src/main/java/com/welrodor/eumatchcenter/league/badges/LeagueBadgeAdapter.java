/*
 * Shows leagues in a grid, in the order given by an id list, with recycled cells that keep their
 * child views in a ViewHolder. Each cell shows the name in the theme's list color, plus a live
 * marker, today's fixture count and a group indicator. Logos come first from an in-memory LRU
 * cache keyed by league id. On a miss, the same placeholder-plus-task scheme starts a background
 * load. The task is an inner class, so it shares the adapter's context and cache and stores every
 * bitmap it produces, letting later binds set the logo at once.
 */
package com.welrodor.eumatchcenter.league.badges;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.ImageUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class LeagueBadgeAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Position maps to an id in this list, then to a League in the map. getCount reads the map's
	 * size while getItem indexes the list, so both must hold the same number of entries.
	 */
	private List<Integer> leagueIds;
	private Map<Integer, League> leagues;

	private Bitmap defaultLogo;
	private String badgeDir;
	private LruCache<String, Bitmap> bitmapCache;

	LeagueBadgeAdapter(Context context, List<Integer> leagueIds, Map<Integer, League> leagues) {
		this.context = context;
		this.leagueIds = leagueIds;
		this.leagues = leagues;

		defaultLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_league_logo);

		badgeDir = context.getFilesDir() + File.separator + "league_badges";

		// Example: a 256 MB heap is 262144 KB, so the cache gets 32768 KB. The 64 KB floor applies
		// only for tiny heaps, where 256 KB would give 32 and be raised to 64.
		int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

		int cacheSize = maxMemoryKb / 8;

		if (cacheSize < 64 && maxMemoryKb > 64) cacheSize = 64;

		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return value.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Stored as the cell's tag so recycled cells skip the findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView flagView;
		TextView countryView;
		TextView fixtureCountView;
		ImageView liveIndicatorView;
		ImageView groupIndicatorView;
	}

	@Override
	public int getCount() {
		return leagues.size();
	}

	@Override
	public Object getItem(int position) {
		return leagues.get(leagueIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    private static class BadgeDrawable extends BitmapDrawable {
        private final WeakReference<BadgeLoadTask> taskRef;

        BadgeDrawable(Resources res, Bitmap bitmap, BadgeLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        BadgeLoadTask getTask() {
            return taskRef.get();
        }
    }

    private static boolean cancelPotentialDownload(League league, ImageView imageView) {
        BadgeLoadTask loadTask = getDownloadTask(imageView);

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

    private static BadgeLoadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BadgeDrawable) {
                BadgeDrawable downloadedDrawable = (BadgeDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * A cache hit replaces any BadgeDrawable with a plain bitmap. A task still running for this
     * view then no longer matches in onPostExecute, and its result is dropped.
     */
    private void loadLogo(League league, ImageView logoView) {
        Bitmap logo = getCachedBitmap(String.valueOf(league.id));
        if (logo != null) {  // success
            logoView.setImageBitmap(logo);
        } else {  // need to load
            if (cancelPotentialDownload(league, logoView)) {
                BadgeLoadTask task = new BadgeLoadTask(logoView, badgeDir);
                BadgeDrawable downloadedDrawable = new BadgeDrawable(context.getResources(), defaultLogo, task);
                // Set before execution so getDownloadTask, here and in onPostExecute, can find the
                // task that owns this view.
                logoView.setImageDrawable(downloadedDrawable);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, league);
            }
        }
	}

    /**
     * Non-static so it can use the adapter's context and bitmapCache. It holds the adapter for as
     * long as it runs.
     */
    private class BadgeLoadTask extends AsyncTask<League, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private final String badgeDir;

        League league;

        BadgeLoadTask(ImageView imageView, String badgeDir) {
            imageRef = new WeakReference<>(imageView);
            this.badgeDir = badgeDir;
        }

        @Override
        protected Bitmap doInBackground(League... leagues) {
            league = leagues[0];

            if (league.leagues != null) {  // master league
                // get resource by name from string representing id
                int id = context.getResources().getIdentifier("_" + league.id, "drawable", context.getPackageName());

                if (id != 0) {  // successfully found resource
                    Bitmap badge = BitmapFactory.decodeResource(context.getResources(), id);

                    // cache bitmap
                    cacheBitmap(String.valueOf(league.id), badge);

                    return badge;
                }

            } else if (!league.badgeUrl.equals("empty")) {  // sub league with badge
                // get saved badge if it exists
                String fileName = badgeDir + File.separator + league.id + "_badge.png";
                if (new File(fileName).exists()) {
                    try {
                        File f = new File(fileName);
                        FileInputStream in = new FileInputStream(f);
                        Bitmap badge = BitmapFactory.decodeStream(in);
                        in.close();

                        // cache bitmap
                        cacheBitmap(String.valueOf(league.id), badge);

                        return badge;

                    } catch (Exception e) {
                        System.out.println("ERROR LOADING LEAGUE BADGE FROM FILE: " + e.getMessage());
                        // A saved file that fails to load returns null here instead of falling
                        // back to a download, and the placeholder stays.
                        return null;
                    }
                }

                try {
                    // download original badge for saving as high res
                    int maxSize = ImageUtils.getBadgeSize(context);
                    float factor = 0.85f;

                    Bitmap originalBadge = ImageUtils.scaleBitmap(
                            NetworkUtils.downloadBitmap(league.badgeUrl), maxSize, factor);

                    // save downloaded badge as high res
                    try {
                        // Example: id 7 with maxSize 256 is saved as 7_badge_256.png. A save
                        // failure is only logged.
                        fileName = badgeDir + File.separator + league.id + "_badge_" + maxSize + ".png";

                        File f = new File(fileName);
                        FileUtils.saveBitmap(f, originalBadge);
                    } catch (Exception e) {
                        System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: " + e.getMessage());
                    }

                    // create low res version for loading next time and for displaying
                    int iconSize = Math.round(context.getResources().getDimension(R.dimen.icon_size));

                    // The icon size comes from the dimension resource, in pixels, and is rounded
                    // to a whole number for the square scaled copy.
                    Bitmap badge = Bitmap.createScaledBitmap(originalBadge, iconSize, iconSize, true);

                    // save downloaded badge as low res
                    try {
                        // This name is the one the existence check reads, so the next load comes
                        // from disk.
                        fileName = badgeDir + File.separator + league.id + "_badge.png";

                        File f = new File(fileName);
                        FileUtils.saveBitmap(f, badge);
                    } catch (Exception e) {
                        System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: " + e.getMessage());
                    }

                    // cache bitmap
                    cacheBitmap(String.valueOf(league.id), badge);

                    return badge;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // A master league without a bundled drawable, or a badgeUrl of "empty", ends here with
            // no bitmap.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The result of a cancelled task is dropped.
            if (isCancelled()) { bitmap = null; }

            if (bitmap == null) { return; }

            ImageView imageView = imageRef.get();

            if (imageView == null) {
                return;
            }

            BadgeLoadTask attachedTask = getDownloadTask(imageView);

            // Only the task still attached to the view may set the bitmap, so a recycled cell
            // never shows another league's late result.
            if (this == attachedTask) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private void cacheBitmap(String key, Bitmap bitmap) {
        // Adds only when the key is absent, keeping the first bitmap stored for an id.
        if (getCachedBitmap(key) == null) { // adding bitmap to cache
            bitmapCache.put(key, bitmap);
        }
    }

    private Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		League league = (League) getItem(position);

		// Inflates and builds a holder only when there is no recycled cell. Otherwise the holder
		// comes back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.country_grid_item, parent, false);

			holder = new ViewHolder();
			holder.flagView = (ImageView) convertView.findViewById(R.id.flag);
			holder.countryView = (TextView) convertView.findViewById(R.id.country);
			holder.fixtureCountView = (TextView) convertView.findViewById(R.id.fixture_count_indicator);
            holder.liveIndicatorView = (ImageView) convertView.findViewById(R.id.live_indicator);
            holder.groupIndicatorView = (ImageView) convertView.findViewById(R.id.group_indicator);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // A recycled cell may still hold another league's BadgeDrawable. loadLogo cancels that
        // task or keeps it if the league name matches.
        loadLogo(league, holder.flagView);

        holder.countryView.setTypeface(null, Typeface.BOLD);

        holder.countryView.setText(league.name);

		// The theme color is looked up on every bind, so rows bound after a theme change pick up
		// the new color.
		holder.countryView.setTextColor(context.getResources().getColor(
				ThemeManager.getInstance(context).getTheme().getCountryListTextColor()));

		// set the live indicator
		if (league.live) {
            holder.liveIndicatorView.setVisibility(View.VISIBLE);
		} else {
            holder.liveIndicatorView.setVisibility(View.GONE);
		}

		// set today's fixture count indicator
		if (league.todayFixtures > 0) {
			// Concatenation makes text, which avoids setText(int) treating the count as a resource
			// id.
			holder.fixtureCountView.setText("" + league.todayFixtures);
			holder.fixtureCountView.setVisibility(View.VISIBLE);
		} else {
            holder.fixtureCountView.setVisibility(View.GONE);
		}

		// The full indicator appears only with more than one sub league. A null list, or one with
		// 0 or 1 entries, shows the empty one, so 3 sub leagues gives full and 1 gives empty.
		if (league.leagues == null) {
            holder.groupIndicatorView.setBackgroundResource(R.drawable.group_indicator_empty);
		} else if (league.leagues.size() > 1){
            holder.groupIndicatorView.setBackgroundResource(R.drawable.group_indicator_full);
		} else {
            holder.groupIndicatorView.setBackgroundResource(R.drawable.group_indicator_empty);
        }

		return convertView;
	}
}
