/*
 * Holds one league's matches for a date together with its country, forming one group of the list;
 * the match list starts empty and the loader fills it.
 */
package com.welrodor.eumatchcenter.main.date;

import java.util.LinkedList;

public class LeagueGroup {
    int leagueId;
    String leagueName;
    LinkedList<Match> matches;
    int countryId;
    String countryName;

    public LeagueGroup(int leagueId, String leagueName, int countryId, String countryName) {
        this.leagueId = leagueId;
        this.leagueName = leagueName;
        this.countryId = countryId;
        this.countryName = countryName;
        this.matches = new LinkedList<>();
    }
}
