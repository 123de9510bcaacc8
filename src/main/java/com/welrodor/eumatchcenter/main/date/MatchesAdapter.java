/*
 * Feeds an ExpandableListView with one group per league and one child row per match, reusing row
 * views through view holders stored as tags. Child rows show a local kick-off time for fixtures, a
 * live icon with the minute or break status for matches in progress, and the status code for
 * finished ones, together with the most advanced score available. Group rows show a country flag
 * and the country and league names, and expand their own group whenever they are drawn.
 */
package com.welrodor.eumatchcenter.main.date;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrodor.eumatchcenter.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MatchesAdapter extends BaseExpandableListAdapter {

    private List<LeagueGroup> groups;
    private Context context;

    public MatchesAdapter(Context context, List<LeagueGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are plain positions, so they do not stay with an item across a new
        // data set.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).matches.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public class ChildViewHolder {
        TextView statusView;
        TextView homeTeamView;
        TextView awayTeamView;
        TextView scoreTypeView;
        TextView scoreView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Match match = (Match) getChild(groupPosition, childPosition);
        ChildViewHolder holder;

        // A view is inflated only when no recycled view is given; a recycled view carries its
        // holder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lv_child_matches_by_date, parent, false);
            holder = new ChildViewHolder();
            holder.statusView = convertView.findViewById(R.id.tvStatus);
            holder.homeTeamView = convertView.findViewById(R.id.tvHomeTeam);
            holder.awayTeamView = convertView.findViewById(R.id.tvAwayTeam);
            holder.scoreTypeView = convertView.findViewById(R.id.scoreTypeTV);
            holder.scoreView = convertView.findViewById(R.id.tvScore);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        Match.MatchStatus status = match.status;

        if (status == Match.MatchStatus.Fix) {
            // The start time is a UTC instant, and formatting it in the default zone shows local
            // time; for example, 18:00 UTC shows as 20:00 on a device two hours ahead.
            SimpleDateFormat viewDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            viewDateFormat.setTimeZone(TimeZone.getDefault());

            holder.statusView.setText(viewDateFormat.format(match.startTime));
            // Clears the live icon that a recycled row may still carry from an earlier live match.
            holder.statusView.setCompoundDrawables(null, null, null, null);
        } else if (!Match.finishedStatuses.contains(status)) {
            // Drawable resource shown next to matches in progress.
            holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_live_match, 0, 0, 0);

            // During half time or penalties there is no running minute, so the status name is
            // shown; otherwise the minute gets a trailing apostrophe, so 67 shows as 67'.
            if (Match.breakStatuses.contains(match.status)) {
                holder.statusView.setText(match.status.toString());
            } else {
                holder.statusView.setText(match.elapsedMinutes + "'");
            }
        } else {
            holder.statusView.setText(match.status.toString());
            // Clears any live icon left on a recycled row.
            holder.statusView.setCompoundDrawables(null, null, null, null);
        }

        holder.homeTeamView.setText(match.homeTeam);
        holder.awayTeamView.setText(match.awayTeam);

        // The label is set only for full-time matches, and penalties take precedence over extra
        // time, so a match with both scores shows the penalty label.
        if (match.status.equals(Match.MatchStatus.FT)) {
            if (match.penScore != null) {
                holder.scoreTypeView.setText(R.string.AP);
                holder.scoreTypeView.setVisibility(View.VISIBLE);
            } else if (match.etScore != null) {
                holder.scoreTypeView.setText(R.string.AET);
                holder.scoreTypeView.setVisibility(View.VISIBLE);
            } else {
                holder.scoreTypeView.setVisibility(View.GONE);
            }
        } else {
            holder.scoreTypeView.setVisibility(View.GONE);
        }

        // The score follows the same order for any status: penalty score, then extra-time score,
        // then regular score.
        if (match.penScore != null) {
            holder.scoreView.setText(match.penScore);
        } else if (match.etScore != null) {
            holder.scoreView.setText(match.etScore);
        } else {
            holder.scoreView.setText(match.score);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).matches.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    private class GroupViewHolder {
        ImageView flagImageView;
        TextView countryLeagueTV;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LeagueGroup leagueGroup = (LeagueGroup) getGroup(groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lv_header_matches_by_date, parent, false);
            holder = new GroupViewHolder();
            holder.flagImageView = convertView.findViewById(R.id.ivIcCountry);
            holder.countryLeagueTV = convertView.findViewById(R.id.tvCountryAndLeague);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // The flag drawable is found by name from the country ID, so country 12 looks up _12;
        // getIdentifier returns 0 when no such drawable exists.
        holder.flagImageView.setImageResource(context.getResources().getIdentifier("_" + leagueGroup.countryId, "drawable", context.getPackageName()));
        // The header reads country - league, and the group is then expanded on every draw, so all
        // leagues stay open.
        holder.countryLeagueTV.setText(leagueGroup.countryName + " - " + leagueGroup.leagueName);

        ((ExpandableListView) parent).expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
